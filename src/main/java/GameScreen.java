/**
 * Runs the field screen of a room-based action game, where the player fights units, breaks
 * objects, collects drops and walks from room to room. Each frame, updateState sends control to
 * one of three places in priority order: an open message box, an open field menu (handleMenuKey),
 * or normal play through the map renderer. Normal play then calls advanceTurn, which copies slot
 * [0] of the player and unit arrays into slot [1] and steps the room-phase machine that leaveRoom
 * and scrollRoom continue. Hit tests pick a shape check by action id and lead into attackUnit,
 * damagePlayer or damageObject. Movement goes through moveWithCollision, which trims a step
 * against tiles (findFreeDistance), room edges (clampStepToRoom) and other bodies (avoidBodies).
 * Defeated units and broken objects call dropLoot and rollDrop, which fill up to ten pickup slots
 * that updatePickups collects and expires.
 */
public final class GameScreen extends PowCanvas {

    public GameScreen() {
        // Only passes main to the PowCanvas constructor; nothing else is set up here, so the
        // screen works entirely on shared and inherited state.
        super(main);
    }

    /**
     * Three modes, checked in priority order. Only normal play moves the player, runs advanceTurn
     * and lets the clock run (updateTimer(1) unless paused). The window modes pass 0, so
     * updateTimer moves startTime forward by the frame's gap and the shown time stands still while
     * a window is open.
     */
    public final void updateState() {
        // A nonzero message box type means a window is showing. It takes all input first, so an
        // open field menu underneath does not react until the box closes.
        if (messageBox.type != 0) {
            messageBox.update();
            drawScreenState();
            updateTimer(0);
            return;
        }
        // The field menu comes second. While it is open, player movement, advanceTurn and the
        // room-phase machine are all skipped.
        if (fieldMenu.menuPage != 0) {
            handleMenuKey();
            drawScreenState();
            updateTimer(0);
            return;
        }
        // Normal play moves the player before drawing, and draws before advanceTurn. That way this
        // frame's positions are on screen before they are copied into the previous-frame slots.
        mapRenderer.updatePlayer();
        drawScreenState();
        advanceTurn();
        if (!paused) {
            updateTimer(1);
        } else {
            updateTimer(0);
        }
    }

    /**
     * redraw picks the drawing scope. 1 repaints everything (background, the whole dirty grid,
     * scene, menu page and message window). 2 draws nothing. Any other value does the incremental
     * pass further down, which redraws only what is flagged.
     */
    public final void drawField(int redraw) {
        switch (redraw) {
            case 1:
                // playerFxMode holds the player's overlay kind of the last frame (set by MapRenderer, e.g. 1 in a dash); 0 makes drawBackground draw the buffered image
                playerFxMode = 0;
                drawBackground();
                // Flags all 81 cells of the 9x9 grid, so tile passes that read dirtyTiles, such as
                // drawDirtyItemTiles, repaint every cell over the fresh background.
                for (int y = 0; y < 9; y++) {
                    for (int x = 0; x < 9; x++) {
                        dirtyTiles[y][x] = 1;
                    }
                }
                mapRenderer.drawScene();
                // The menu and the message window are drawn after drawScene so they stay on top of
                // the freshly drawn field. The message window comes last and covers the menu when
                // both are open.
                if (fieldMenu.menuPage != 0) {
                    messageBox.drawFrame(170);
                    switch (fieldMenu.menuPage) {
                        case 1:
                            mainScreen.drawGameMenu();
                            break;
                        case 2:
                            // The items page draws its title with argument 0 on a full repaint and
                            // 1 on the incremental path. Its list is drawn in both paths.
                            mainScreen.drawGameItemsTitle(0);
                            mainScreen.drawGameItems();
                            break;
                        case 3:
                            mainScreen.drawGameOptions();
                            break;
                        case 4:
                            mainScreen.drawGameMenuPage4();
                            break;
                        default:
                            break;
                    }
                }
                if (messageBox.type != 0) {
                    messageBox.drawWindow();
                    mainScreen.drawResultExpBar();
                }
                return;
            case 2:
                return;
        }
        // Incremental pass. While a message box is open, only the box (when flagged dirty) and the
        // experience bar are redrawn, and the field scene is left as it is.
        if (messageBox.type != 0) {
            if (messageBox.dirty != 0) {
                messageBox.drawWindow();
            }
            mainScreen.drawResultExpBar();
            return;
        }
        if (fieldMenu.menuPage != 0) {
            // handleMenuKey sets menuDirty after a cursor or option change. Clearing it below
            // stops the page frame from being redrawn every frame.
            if (fieldMenu.menuDirty != 0) {
                switch (fieldMenu.menuPage) {
                    case 1:
                        messageBox.drawFrame(170);
                        mainScreen.drawGameMenu();
                        break;
                    case 2:
                        mainScreen.drawGameItemsTitle(1);
                        break;
                    case 3:
                        messageBox.drawFrame(170);
                        mainScreen.drawGameOptions();
                        break;
                    case 4:
                        messageBox.drawFrame(170);
                        mainScreen.drawGameMenuPage4();
                        break;
                    default:
                        break;
                }
                fieldMenu.menuDirty = 0;
            }
            // The item list on page 2 is redrawn every frame whether or not menuDirty is set.
            // Other pages draw only when flagged.
            if (fieldMenu.menuPage == 2) {
                mainScreen.drawGameItems();
                return;
            }
            return;
        }
        // With no window open, the scene is drawn incrementally every frame.
        mapRenderer.drawScene();
    }

    /**
     * Handles one pending key while the field menu is open. menuState[1] is the cursor row,
     * menuState[2] the scroll top, and menuCount the row count used for wrap-around. KEY_NUM8/-2
     * and KEY_NUM2/-1 step the row on pages 1 and 3. KEY_NUM6/-4 and KEY_NUM4/-3 step the row on
     * pages 2 and 4, or change the selected option on page 3. Star and pound bind the highlighted
     * item to a quick slot.
     */
    private void handleMenuKey() {
        // modeTable maps a main-page row to the sub-page it opens, with 0 meaning the row acts
        // directly. sizeTable gives that sub-page's row count. Row 1 opens page 3 with 3 rows, row
        // 3 opens page 2 with 5 rows, and row 4 opens page 4 with 3 rows.
        byte[] modeTable = {0, 3, 0, 2, 4, 0, 0};
        byte[] sizeTable = {0, 3, 0, 5, 3, 0, 0};
        switch (pendingKey) {
            // Key -7 toggles. On the main page it closes the menu and releases image slots 10 and
            // 17. On a sub-page it returns to page 1 with the cursor and scroll top that were
            // saved when the sub-page was entered.
            case -7:
                redrawState = 1;
                if (fieldMenu.menuPage == 1) {
                    images[10] = null;
                    images[17] = null;
                    fieldMenu.menuPage = 0;
                    playSound(-1);
                    return;
                }
                fieldMenu.menuPage = 1;
                menuState[1] = savedMenuCursors[0];
                menuState[2] = savedMenuTops[0];
                // The main page has seven rows, one for each entry of modeTable and sizeTable.
                menuCount = 7;
                break;
            case -5:
            case KEY_NUM5:
                // Special case: with menuState[0] equal to 10 and row 4 selected, the field is
                // left for screen state 2. The current screenState is kept in savedScreen first,
                // and menuState[0] and menuState[1] are rewritten to 5 and 3.
                if (fieldMenu.menuPage == 1 && menuState[0] == 10 && menuState[1] == 4) {
                    menuState[0] = 5;
                    menuState[1] = 3;
                    savedScreen = screenState;
                    screenState = 2;
                    mainScreen.leaveFieldForMenu();
                } else if (fieldMenu.menuPage == 1) {
                    // A row with a modeTable entry opens a sub-page. The main-page cursor and
                    // scroll top are saved first so key -7 can restore them, and the sub-page
                    // cursor starts at row 0.
                    if (modeTable[menuState[1]] != 0) {
                        fieldMenu.menuPage = modeTable[menuState[1]];
                        menuCount = sizeTable[menuState[1]];
                        redrawState = 1;
                        savedMenuCursors[0] = (short) menuState[1];
                        savedMenuTops[0] = (short) menuState[2];
                        menuState[1] = 0;
                        pendingDelay = 3;
                    } else {
                        switch (menuState[1]) {
                            // Row 0 closes the menu exactly as key -7 does on page 1, releasing
                            // the same two image slots.
                            case 0:
                                redrawState = 1;
                                images[10] = null;
                                images[17] = null;
                                fieldMenu.menuPage = 0;
                                playSound(-1);
                                break;
                            case 2:
                                // Row 2 saves only when no unit is active, no boss is spawned and
                                // the spawn queue head is 0; otherwise preset 7 is shown. A
                                // successful save shows preset 0, and a saveGame result of 0 shows
                                // nothing.
                                if (activeUnitCount <= 0 && bossSpawned == 0 && spawnQueue[0] == 0) {
                                    if (saveGame() != 0) {
                                        messageBox.loadPreset(0);
                                        break;
                                    }
                                } else {
                                    messageBox.loadPreset(7);
                                    break;
                                }
                                break;
                            case 5:
                                // Rows 5 and 6 only open message presets 5 and 28. Row 6 also asks
                                // for a full redraw.
                                messageBox.loadPreset(5);
                                break;
                            case 6:
                                messageBox.loadPreset(28);
                                redrawState = 1;
                                break;
                            default:
                                break;
                        }
                    }
                } else if (fieldMenu.menuPage == 3) {
                    // On the options page the confirm key changes the selected option the same way
                    // KEY_NUM6 does, by calling changeOption(1).
                    changeOption(1);
                    fieldMenu.menuDirty = 1;
                }
                break;
            case -4:
            case KEY_NUM6:
                switch (fieldMenu.menuPage) {
                    case 2:
                    case 4:
                        // Wraps forward: stepping past the last row goes back to 0. For example,
                        // with menuCount 5, row 4 goes to 0.
                        menuState[1]++;
                        if (menuState[1] >= menuCount) {
                            menuState[1] = 0;
                        }
                        fieldMenu.menuDirty = 1;
                        break;
                    case 3:
                        changeOption(1);
                        fieldMenu.menuDirty = 1;
                        break;
                    default:
                        break;
                }
                break;
            case -3:
            case KEY_NUM4:
                switch (fieldMenu.menuPage) {
                    case 2:
                    case 4:
                        // Wraps backward: below 0 the cursor jumps to menuCount - 1.
                        menuState[1]--;
                        if (menuState[1] < 0) {
                            menuState[1] = menuCount - 1;
                        }
                        fieldMenu.menuDirty = 1;
                        break;
                    case 3:
                        changeOption(0);
                        fieldMenu.menuDirty = 1;
                        break;
                    default:
                        break;
                }
                break;
            case -2:
            case KEY_NUM8:
                switch (fieldMenu.menuPage) {
                    case 1:
                    case 3:
                        menuState[1]++;
                        if (menuState[1] >= menuCount) {
                            menuState[1] = 0;
                        }
                        // On the options page, row 1 is skipped while sound is off, so the cursor
                        // jumps from row 0 to row 2.
                        if (menuState[1] == 1 && fieldMenu.menuPage == 3 && !soundOn) {
                            menuState[1] = 2;
                        }
                        // On the main page, row 2 (save) is skipped under the same conditions that
                        // refuse saving. Stepping forward from row 1 therefore lands on row 3.
                        if (menuState[1] == 2 && fieldMenu.menuPage == 1 && (activeUnitCount > 0 || bossSpawned != 0 || spawnQueue[0] != 0)) {
                            menuState[1]++;
                        }
                        // clampMenuScroll runs after both skip rules, so it sees the final cursor
                        // row.
                        clampMenuScroll();
                        fieldMenu.menuDirty = 1;
                        break;
                    default:
                        break;
                }
                break;
            case -1:
            case KEY_NUM2:
                switch (fieldMenu.menuPage) {
                    case 1:
                    case 3:
                        menuState[1]--;
                        if (menuState[1] < 0) {
                            menuState[1] = menuCount - 1;
                        }
                        // Moving backward, the skipped options row lands on 0 instead of 1.
                        if (menuState[1] == 1 && fieldMenu.menuPage == 3 && !soundOn) {
                            menuState[1] = 0;
                        }
                        // Moving backward past the blocked save row lands on row 1.
                        if (menuState[1] == 2 && fieldMenu.menuPage == 1 && (activeUnitCount > 0 || bossSpawned != 0 || spawnQueue[0] != 0)) {
                            menuState[1]--;
                        }
                        clampMenuScroll();
                        fieldMenu.menuDirty = 1;
                        break;
                    default:
                        break;
                }
                break;
            // Pound binds slot 1 and star binds slot 0, only on the items page. The return value
            // doubles as the redraw flag, so a refused bind asks for no redraw.
            case KEY_POUND:
                switch (fieldMenu.menuPage) {
                    case 2:
                        redrawState = assignQuickSlot(1);
                        break;
                    default:
                        break;
                }
                break;
            case KEY_STAR:
                switch (fieldMenu.menuPage) {
                    case 2:
                        redrawState = assignQuickSlot(0);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Binds the item at cursor row menuState[1] to quick slot slot (0 or 1). It returns 0 when the
     * row holds no item (id 0) or the item is already in that slot. If the item sits in the other
     * slot, the two slots swap, so one item never fills both. For example, slots {2, 5} with row 5
     * bound to slot 0 become {5, 2}.
     */
    static int assignQuickSlot(int slot) {
        if (state.consumables[menuState[1]].id == 0 || state.quickSlots[slot] == menuState[1]) {
            return 0;
        }
        // slot + 1 & 1 parses as (slot + 1) & 1 and names the other slot: 0 gives 1, and 1 gives
        // 0.
        if (menuState[1] == state.quickSlots[slot + 1 & 1]) {
            int id = state.quickSlots[slot];
            state.quickSlots[slot] = state.quickSlots[slot + 1 & 1];
            state.quickSlots[slot + 1 & 1] = id;
        } else {
            state.quickSlots[slot] = (byte) menuState[1];
        }
        return 1;
    }

    /**
     * Caps hp and mp at their maxima. Values below zero are left unchanged.
     */
    static void clampStats() {
        if (state.hp > state.maxHp) {
            state.hp = state.maxHp;
        }
        if (state.mp > state.maxMp) {
            state.mp = state.maxMp;
        }
    }

    /**
     * Absolute value, used by the overlap test and by the body-spacing loops in avoidBodies.
     */
    private static int abs(int a) {
        if (a < 0) {
            return -a;
        }
        return a;
    }

    /**
     * Axis-aligned overlap test on box centres. Two boxes overlap when the centre gap on each axis
     * is strictly less than half the summed sizes, with integer halving, so boxes that only touch
     * do not count. For example, 17x17 at x 0 and 18x18 at x 17 have centres 8 and 26, a gap of 18
     * and a limit of 17, so they do not overlap.
     */
    private boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        int halfW = (w1 + w2) / 2;
        int halfH = (h1 + h2) / 2;
        int dx = x1 + w1 / 2 - (x2 + w2 / 2);
        int dy = y1 + h1 / 2 - (y2 + h2 / 2);
        int absDx = abs(dx);
        int absDy = abs(dy);
        return absDx < halfW && absDy < halfH;
    }

    /**
     * Applies one hit to unit. action is the player's action id. -2 and -1 are effect hits aimed
     * from spriteData.position, 3 to 8 are plain attacks, and 12 to 14 and 20 to 30 are skills
     * scaled by skillLevels. Any other value deals no damage but still runs the hit reaction, the
     * target panel and a possible counterattack.
     */
    private void attackUnit(int unit, int action) {
        gameStates[unit].sparkKind = 1;
        // The unit turns on the eight-way grid toward where the blow came from: the player for
        // ordinary actions, the effect sprite for negative ones.
        if (action > -1) {
            gameStates[unit].facings[0] = gameStates[unit].moveDir = octantTo(gameStates[unit].positions[0], state.positions[0]);
        } else {
            gameStates[unit].facings[0] = gameStates[unit].moveDir = octantTo(gameStates[unit].positions[0], spriteData.position);
        }
        switch (action) {
            case -2:
                gameStates[unit].knockbackTicks = 2;
                // Effect -2 deals twice the player level, capped at 50, and knocks back for two
                // ticks. Level 20 deals 40; level 30 would give 60 and is capped to 50.
                gameStates[unit].hp -= state.level << 1 > 50 ? 50 : state.level << 1;
                playSound(4);
                break;
            case -1:
                // Effect -1 deals the player level, capped at 30, and adds no knockback.
                gameStates[unit].hp -= state.level > 30 ? 30 : state.level;
                playSound(3);
                break;
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8: {
                int dmg;
                // Plain attack: player attack plus buff minus the unit's defense and defense
                // bonus, with a minimum of 1. For example, 20 + 5 - 12 - 0 = 13, and any total of
                // 0 or less still deals 1.
                gameStates[unit].hp -= (dmg = state.attack + state.attackBuff - gameStates[unit].defense - gameStates[unit].defenseBonus) > 0 ? dmg : 1;
                break;
            }
            case 12:
            case 13:
            case 14:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30: {
                int dmg;
                // Skills add attack * skillLevel / divisor for that skill (index action - 12, 0 to
                // 18). With attack 20, skill level 3 and a divisor of 10, the bonus is 6, so
                // against defense 10 the hit is 20 + 0 + 6 - 10 = 16. The division happens before
                // the subtraction.
                gameStates[unit].hp -= (dmg = state.attack + state.attackBuff + state.attack * state.skillLevels[action - 12] / GameTables.attackDivisors[action - 12] - gameStates[unit].defense
                        - gameStates[unit].defenseBonus) > 0 ? dmg : 1;
                break;
            }
            default:
                break;
        }
        // A unit left at 0 hp starts the hit reaction at frame 3 instead of 0. When that animation
        // ends, updateUnits moves it to action 3.
        if (gameStates[unit].hp < 1) {
            gameStates[unit].hp = 0;
            gameStates[unit].actionFrames[0] = 3;
        } else {
            gameStates[unit].actionFrames[0] = 0;
        }
        // The panel shows the hp after this hit, because damage was applied above.
        showTargetPanel(unit);
        gameStates[unit].sparkPos = gameStates[unit].positions[0];
        // sparkPos is set to the unit's own position Point, not a copy, so the spark position
        // moves with the unit. sparkTimer -1 marks the spark as new.
        gameStates[unit].sparkTimer = -1;
        // Action 2 is the hit reaction. updateUnits pushes the unit back for as long as
        // knockbackTicks stays above 0.
        gameStates[unit].actionIds[0] = 2;
        // Unit types below 200 (the ones named from npcInfo) counterattack on 150 of 1000 rolls
        // when they survive, through chooseAttack in mode 1, which refuses buffs.
        if (gameStates[unit].unitType < 200 && randomBelow(1000) < 150 && gameStates[unit].hp > 0) {
            chooseAttack(unit, 1);
        }
    }

    /**
     * Picks a special action from one of the four npcInfo.choices entries, mapped to action id 5 +
     * choice. Heals (9 and 10) are allowed only below half hp and at most four times per unit.
     * Buffs (11 to 13) are refused in mode 1. A refused pick becomes action 1. The unit then faces
     * the player on the four-way grid.
     */
    private void chooseAttack(int unit, int mode) {
        gameStates[unit].actionIds[0] = (byte) (6 + npcInfo.choices[randomBelow(4)] - 1);
        if (gameStates[unit].actionIds[0] < 6 && gameStates[unit].actionIds[0] > 21) {
            gameStates[unit].actionIds[0] = 1;
        } else {
            switch (gameStates[unit].actionIds[0]) {
                case 9:
                case 10:
                    if (gameStates[unit].healCount > 3) {
                        gameStates[unit].actionIds[0] = 1;
                    } else if (gameStates[unit].maxHp >> 1 > gameStates[unit].hp) {
                        gameStates[unit].healCount++;
                    } else {
                        gameStates[unit].actionIds[0] = 1;
                    }
                    break;
                case 11:
                case 12:
                case 13:
                    if (mode != 0) {
                        gameStates[unit].actionIds[0] = 1;
                    }
                    break;
                default:
                    break;
            }
        }
        gameStates[unit].facings[0] = gameStates[unit].moveDir = directionTo(gameStates[unit].positions[0], state.positions[0]);
    }

    /**
     * Tests the player's current action against every present breakable that still has hp. Action
     * 13 uses a sprite box, 22 the side the player faces, 23 and 24 a 45-pixel circle, 25 a
     * rotating direction, and 26 and 27 a point ahead of the player. Actions 28 to 30 always hit,
     * and anything else needs the facing quadrant and the weapon's hitRange.
     */
    final void checkObjectHits() {
        // Scratch point for the reach position of actions 26 and 27, reused for each object.
        Point reach = new Point();
        for (int i = 0; i < breakableCount; i++) {
            if (breakables[i].present != 0 && breakables[i].hp > 0) {
                switch (state.actions[0]) {
                    case 13:
                        // The player's attack box takes its offset and size from the sprite
                        // tables, indexed by facing / 2. The object box is 18x18, starting 8
                        // pixels up and left of the object's pixel position.
                        if (rectsOverlap(state.positions[0].x + GameTables.spriteOffsetX[state.facing[0] >> 1], state.positions[0].y + GameTables.spriteOffsetY[state.facing[0] >> 1],
                                GameTables.spriteW[state.facing[0] >> 1], GameTables.spriteH[state.facing[0] >> 1], breakables[i].pixelPos.x - 8, breakables[i].pixelPos.y - 8,
                                18, 18)) {
                            damageObject(i);
                        }
                        break;
                    case 22:
                        // Action 22 only needs the object on the side the player faces (any
                        // sideways offset) and within the weapon's range.
                        if (isFacing(state.positions[0], breakables[i].pixelPos, state.facing[0]) != 0) {
                            hitObjectInRange(i, GameTables.hitRange[state.weaponType]);
                        }
                        break;
                    case 23:
                    case 24:
                        // Actions 23 and 24 hit in every direction within 45 pixels.
                        hitObjectInRange(i, 45);
                        break;
                    case 25:
                        // Action 25 sweeps: the tested direction is facing plus twice (frames /
                        // 2), so it turns two steps every two frames. Facing 2 at frame 5 tests (2
                        // + 4) & 7 = 6. directionTo returns only 0, 2, 4 or 6, so an odd sum never
                        // matches.
                        if ((state.facing[0] + (state.frames[0] >> 1 << 1) & 7) == directionTo(state.positions[0], breakables[i].pixelPos)) {
                            hitObjectInRange(i, GameTables.hitRange[state.weaponType]);
                        }
                        break;
                    case 26:
                    case 27:
                        // Actions 26 and 27 strike a fixed offset ahead of the player, picked by
                        // facing / 2. The object must be within 35 pixels of that point.
                        reach.x = (short) (state.positions[0].x + GameTables.rangeOffsetX[state.facing[0] >> 1]);
                        reach.y = (short) (state.positions[0].y + GameTables.rangeOffsetY[state.facing[0] >> 1]);
                        if (distanceBetween(reach, breakables[i].pixelPos) <= 35) {
                            damageObject(i);
                        }
                        break;
                    case 28:
                    case 29:
                    case 30:
                        // Actions 28 to 30 damage every present object, wherever it is.
                        damageObject(i);
                        break;
                    default:
                        // Default melee: the object must lie in the player's four-way facing
                        // quadrant and within the weapon's hitRange.
                        tryHitObject(i, GameTables.hitRange[state.weaponType]);
                        break;
                }
            }
        }
    }

    // Fills the HUD panel that shows the last unit hit.
    private static void showTargetPanel(int unit) {
        // panelShown makes drawHud show drawTargetPanel in place of the kill count. showTimer is
        // reset to 10 on every hit.
        targetInfo.panelShown = 1;
        targetInfo.showTimer = 10;
        targetInfo.targetLevel = gameStates[unit].level;
        // The bar width is hp scaled to 60 pixels. For example, 45 of 90 hp gives 30.
        targetInfo.hpBarWidth = (short) (gameStates[unit].hp * 60 / gameStates[unit].maxHp);
        if (gameStates[unit].unitType < 200) {
            targetInfo.label = npcInfo.name;
            return;
        }
        // Unit types 200 and above get half the bar width. Their name comes from unitTypeNames,
        // counted from type 201.
        targetInfo.hpBarWidth >>= 1;
        targetInfo.label = GameTables.unitTypeNames[gameStates[unit].unitType - 201];
    }

    /**
     * Returns 1 when to lies on the side dir faces, testing one axis only: 0 is +y, 2 is -x, 4 is
     * -y and 6 is +x. Any other dir, including the odd diagonals, returns 0.
     */
    private static byte isFacing(Point from, Point to, int dir) {
        switch (dir) {
            case 0:
                if (from.y < to.y) {
                    return 1;
                }
                break;
            case 2:
                if (from.x > to.x) {
                    return 1;
                }
                break;
            case 4:
                if (from.y > to.y) {
                    return 1;
                }
                break;
            case 6:
                if (from.x < to.x) {
                    return 1;
                }
                break;
            default:
                break;
        }
        return 0;
    }

    /**
     * Snaps the vector from from to to onto four directions by comparing dy with dx and -dx: 0 for
     * mostly +y, 2 for -x, 4 for -y and 6 for +x. Ties fall to the later branch. dx 5, dy 5 gives
     * 6, and a zero vector gives 4.
     */
    private static byte directionTo(Point from, Point to) {
        int dx = to.x - from.x;
        int dy = to.y - from.y;
        if (dy > dx) {
            if (dy > -dx) {
                return 0;
            }
            return 2;
        }
        if (dy > -dx) {
            return 6;
        }
        return 4;
    }

    /**
     * Eight-way version of directionTo, with borders at a 1:2 slope. Octant 0 is +y, 1 is -x +y, 2
     * is -x, 3 is -x -y, 4 is -y, 5 is +x -y, 6 is +x and 7 is +x +y. For example, dx -10, dy 10
     * gives 1; dx 10, dy 10 gives 7; dx 0, dy -10 gives 4.
     */
    private static byte octantTo(Point from, Point to) {
        int dx = to.x - from.x;
        int dy = to.y - from.y;
        if (dx + dx < dy) {
            if (dx + dx > -dy) {
                return 0;
            }
            if (-dx < dy + dy) {
                return 1;
            }
            if (dx < dy + dy) {
                return 2;
            }
            return 3;
        }
        if (dx + dx < -dy) {
            return 4;
        }
        if (-dx > dy + dy) {
            return 5;
        }
        if (dx > dy + dy) {
            return 6;
        }
        return 7;
    }

    // Integer distance between two points.
    private static int distanceBetween(Point a, Point b) {
        int dx = a.x - b.x;
        int dy = a.y - b.y;
        int squared = dx * dx + dy * dy;
        int absX = dx < 0 ? -dx : dx;
        int absY = dy < 0 ? -dy : dy;
        int root;
        // The search starts at the larger axis gap, which never exceeds the true distance, and
        // climbs in steps of 2 until root squared covers squared. The step back then gives the
        // ceiling of the square root. For dx 3, dy 4: squared is 25, root runs 4 then 6, steps
        // back to 5, and 25 is not below 25, so 5. Identical points give -1, which still passes
        // every < and <= range check in this class.
        for (root = absX > absY ? absX : absY; root * root < squared; root += 2) {
        }
        root--;
        if (root * root < squared) {
            root++;
        }
        return root;
    }

    /**
     * Melee test for the player: the unit must lie in the player's facing quadrant before the
     * range check. A diagonal player facing, set by octantTo, never matches, because directionTo
     * only returns even values.
     */
    private void tryHitUnit(int unit, int range) {
        if (state.facing[0] == directionTo(state.positions[0], gameStates[unit].positions[0])) {
            hitUnitInRange(unit, range);
        }
    }

    /**
     * The same quadrant-then-range test, from an enemy unit toward the player, using the unit's
     * own facing.
     */
    private void tryHitPlayer(int unit, int range) {
        if (gameStates[unit].facings[0] == directionTo(gameStates[unit].positions[0], state.positions[0])) {
            hitPlayerInRange(unit, range);
        }
    }

    /**
     * The same test against a breakable's pixel position. Here unit is a breakables index.
     */
    private void tryHitObject(int unit, int range) {
        if (state.facing[0] == directionTo(state.positions[0], breakables[unit].pixelPos)) {
            hitObjectInRange(unit, range);
        }
    }

    /**
     * Inclusive range check on centre distance: a target exactly range pixels away is still hit.
     */
    private void hitUnitInRange(int unit, int range) {
        if (distanceBetween(state.positions[0], gameStates[unit].positions[0]) <= range) {
            landHitOnUnit(unit);
        }
    }

    /**
     * The distance is symmetric, so measuring from the player to the attacker gives the same
     * result as the other way round.
     */
    private void hitPlayerInRange(int unit, int range) {
        if (distanceBetween(state.positions[0], gameStates[unit].positions[0]) <= range) {
            landHitOnPlayer(unit);
        }
    }

    private void hitObjectInRange(int unit, int range) {
        if (distanceBetween(state.positions[0], breakables[unit].pixelPos) <= range) {
            damageObject(unit);
        }
    }

    /**
     * Resolves a confirmed player hit on unit. Damage goes through attackUnit, then knockback and
     * effects are set per action, then the hit sound plays. Units with an action id above 5 cannot
     * be hit here.
     */
    private void landHitOnUnit(int unit) {
        // Reach point, filled only for actions 26 and 27.
        Point reach = new Point();
        if (gameStates[unit].actionIds[0] > 5) {
            return;
        }
        attackUnit(unit, state.actions[0]);
        // From the second combo hit on, plain attacks (ids below 12) knock back for one tick.
        // Skills set their own knockback in the switch below.
        if (state.comboCount > 1 && state.actions[0] < 12) {
            gameStates[unit].knockbackTicks = 1;
        }
        switch (state.actions[0]) {
            case 12:
                // Action 12 jumps the player's own animation to frame 5 and knocks the unit back
                // for two ticks.
                state.frames[0] = 5;
                gameStates[unit].knockbackTicks = 2;
                break;
            case 14:
            case 22:
                gameStates[unit].knockbackTicks = 2;
                break;
            case 20:
                // Action 20 picks spark kind 1 or 2 at random and cancels knockback.
                gameStates[unit].sparkKind = (byte) (randomBelow(2) + 1);
                gameStates[unit].knockbackTicks = 0;
                break;
            case 21:
                gameStates[unit].knockbackTicks = 5;
                break;
            // Case 24 falls through into 23 to also start the unit effect. In the same way, 25
            // falls into 29 and 27 falls into 26.
            case 24:
                gameStates[unit].knockbackTicks = 5;
            case 23:
                startUnitEffect(unit);
                break;
            case 25:
                gameStates[unit].knockbackTicks = 2;
            case 29:
                startUnitEffect(unit);
                break;
            case 27:
                gameStates[unit].knockbackTicks = 5;
            case 26:
                gameStates[unit].sparkKind = 2;
                reach.x = (short) (state.positions[0].x + GameTables.rangeOffsetX[state.facing[0] >> 1]);
                reach.y = (short) (state.positions[0].y + GameTables.rangeOffsetY[state.facing[0] >> 1]);
                // Actions 26 and 27 turn the unit toward the reach point in front of the player
                // instead of toward the player.
                gameStates[unit].facings[0] = gameStates[unit].moveDir = octantTo(gameStates[unit].positions[0], reach);
                break;
            default:
                break;
        }
        playSound(16);
    }

    /**
     * Enemy-side counterpart of landHitOnUnit. It sets the player's knockback or effect by the
     * unit's action id, then applies damage through damagePlayer, which also puts the player into
     * action 9.
     */
    private void landHitOnPlayer(int unit) {
        switch (gameStates[unit].actionIds[0]) {
            case 6:
                // Action 6 jumps the unit's own animation to frame 5 on contact.
                gameStates[unit].actionFrames[0] = 5;
                state.knockbackTicks = 2;
                break;
            case 8:
            case 16:
                state.knockbackTicks = 2;
                break;
            case 14:
                state.sparkShown = randomBelow(2) + 1;
                break;
            case 15:
                state.knockbackTicks = 5;
                break;
            case 18:
                // Case 18 falls through to 17 to start the player effect, and case 21 falls
                // through to 20.
                state.knockbackTicks = 5;
            case 17:
                startPlayerEffect();
                break;
            case 19:
                state.knockbackTicks = 2;
                startPlayerEffect();
                break;
            case 21:
                state.knockbackTicks = 5;
            case 20:
                state.sparkShown = 2;
                break;
            default:
                break;
        }
        damagePlayer(unit);
    }

    // Applies damage to the player; negative indices refer to projectiles.
    private void damagePlayer(int unit) {
        // unit 0 or above is a gameStates index. -3 to -1 come from updateProjectiles as i - 3, so
        // missiles[unit + 3] recovers missile slot 0 to 2.
        if (unit > -1) {
            // The player turns toward the attacker. intendedFacing is set too, so advanceTurn does
            // not turn the player back.
            state.facing[0] = state.intendedFacing = octantTo(state.positions[0], gameStates[unit].positions[0]);
            switch (gameStates[unit].actionIds[0]) {
                case 6:
                case 7:
                case 8:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21: {
                    int raw;
                    // Special actions 6 to 8 and 14 to 21 add attack / divisor from the same
                    // attackDivisors table the player skills use, indexed from action 6 here, with
                    // a minimum of 1. With attack 30, divisor 3, defense 15 and buff 5, the hit is
                    // 30 + 10 - 20 = 20.
                    int amount = (raw = gameStates[unit].attack + gameStates[unit].attackBonus + gameStates[unit].attack / GameTables.attackDivisors[gameStates[unit].actionIds[0] - 6] - state.defense
                            - state.defenseBuff) > 0 ? raw : 1;
                    // hp never goes below 0. A hit equal to the remaining hp sets it to exactly 0.
                    if (state.hp > amount) {
                        state.hp -= amount;
                        break;
                    }
                    state.hp = 0;
                    break;
                }
                default: {
                    int raw;
                    int amount = (raw = gameStates[unit].attack + gameStates[unit].attackBonus - state.defense - state.defenseBuff) > 0 ? raw : 1;
                    if (state.hp > amount) {
                        state.hp -= amount;
                        break;
                    }
                    state.hp = 0;
                    break;
                }
            }
        } else {
            // A missile hit turns the player toward the shot. travelDir doubled gives the
            // direction it flies, and + 4 reverses it. travelDir 1 (moving -x) gives (2 + 4) & 7 =
            // 6, facing +x.
            state.facing[0] = state.intendedFacing = (missiles[unit + 3].travelDir << 1) + 4 & 7;
            int raw;
            // Missile damage uses the attack stored at launch, without the shooter's attack bonus.
            int amount = (raw = missiles[unit + 3].shotAttack - state.defense - state.defenseBuff) > 0 ? raw : 1;
            if (state.hp > amount) {
                state.hp -= amount;
            } else {
                state.hp = 0;
            }
        }
        if (unit > -1) {
            showTargetPanel(unit);
        }
        // playerSparkPos shares the player's position Point, not a copy, so the spark moves with
        // the player.
        state.playerSparkPos = state.positions[0];
        state.sparkShown = 1;
        state.sparkTimer = -1;
        state.frames[0] = 0;
        // Action 9 is the player's hurt state. attackPlayerFromUnit and updateEnemyAI only allow a
        // few follow-up hits while it lasts.
        state.actions[0] = 9;
        // Knockback hits play sound 4, and others play 16.
        if (state.knockbackTicks != 0) {
            playSound(4);
        } else {
            playSound(16);
        }
        // At 0 hp the hurt action is replaced by action 10.
        if (state.hp < 1) {
            state.hp = 0;
            state.actions[0] = 10;
        }
    }

    /**
     * Shows the special effect on a unit and sets specialFxTimer to 7. advanceTurn counts it down
     * and frees the frames once it drops below 0. The frames are loaded only when not already
     * held, so repeated hits reuse them and only restart the timer.
     */
    private void startUnitEffect(int unit) {
        gameStates[unit].specialFxOn = 1;
        gameStates[unit].fxIndex = 0;
        specialFxTimer = 7;
        playSound(13);
        if (specialFxImageIds == null) {
            specialFxFrames = loadFrames(60);
            // The image ids are copied into a new array, unlike startPlayerEffect, which shares
            // the table array.
            specialFxImageIds = new byte[GameTables.specialEffectBytes.length];
            for (int i = 0; i < GameTables.specialEffectBytes.length; i++) {
                specialFxImageIds[i] = GameTables.specialEffectBytes[i];
            }
        }
    }

    /**
     * Player-side effect. statusEffect and statusFrame restart on every call, and the frames are
     * loaded only once. playerFxImageIds refers to the GameTables array itself rather than a copy.
     */
    private void startPlayerEffect() {
        state.statusEffect = 1;
        state.statusFrame = 0;
        playSound(13);
        if (playerFxImageIds == null) {
            playerFxSet = loadFrames(60);
            playerFxImageIds = GameTables.specialEffectBytes;
        }
    }

    /**
     * Breakables take the player's attack plus buff, with no defense and no minimum. When hp drops
     * below 1, a 12-frame break starts (counted down in drawPickups). The object's item-layer tile
     * is also cleared, so findFreeDistance stops treating it as blocked.
     */
    private void damageObject(int unit) {
        breakables[unit].hp -= state.attack + state.attackBuff;
        playSound(3);
        breakables[unit].hitSparkTimer = 2;
        if (breakables[unit].hp < 1) {
            breakables[unit].breakTimer = 12;
            // Row-major tile index: row * tilesWide + column.
            int tile = breakables[unit].tilePos.y * fieldMap.mapSize.tilesWide + breakables[unit].tilePos.x;
            fieldMap.tileData[fieldMap.itemLayer + tile] = 0;
        }
    }

    /**
     * Runs hit tests for every active unit that is alive, activated and not in a special action
     * (id 6 or above). source -1 or -2 is an effect sprite hitting within 35 pixels. Source 0
     * tests the player's current action with the same shape rules as checkObjectHits. Any other
     * source does nothing.
     */
    final void checkUnitHits(int source) {
        Point reach = new Point();
        for (int i = 0; i < activeUnitCount; i++) {
            short unit = activeUnits[i];
            if (gameStates[unit].hp > 0 && gameStates[unit].activated != 0 && gameStates[unit].actionIds[0] < 6) {
                switch (source) {
                    case -2:
                    case -1:
                        // Effect hits ignore facing. The effect id decides the damage in
                        // attackUnit.
                        if (distanceBetween(spriteData.position, gameStates[unit].positions[0]) <= 35) {
                            attackUnit(unit, spriteData.effectId);
                            playSound(4);
                        }
                        break;
                    case 0:
                        switch (state.actions[0]) {
                            case 13:
                                // The unit box here is 17x17, one pixel smaller than the 18x18 box
                                // used for breakables.
                                if (rectsOverlap(state.positions[0].x + GameTables.spriteOffsetX[state.facing[0] >> 1], state.positions[0].y + GameTables.spriteOffsetY[state.facing[0] >> 1],
                                        GameTables.spriteW[state.facing[0] >> 1], GameTables.spriteH[state.facing[0] >> 1], gameStates[unit].positions[0].x - 8,
                                        gameStates[unit].positions[0].y - 8, 17, 17)) {
                                    // Action 13 calls attackUnit directly. It skips the per-action
                                    // knockback of landHitOnUnit and uses sound 3 instead of 16.
                                    attackUnit(unit, state.actions[0]);
                                    playSound(3);
                                }
                                break;
                            case 22:
                                if (isFacing(state.positions[0], gameStates[unit].positions[0], state.facing[0]) != 0) {
                                    hitUnitInRange(unit, GameTables.hitRange[state.weaponType]);
                                }
                                break;
                            case 23:
                            case 24:
                                hitUnitInRange(unit, 45);
                                break;
                            case 25:
                                if ((state.facing[0] + (state.frames[0] >> 1 << 1) & 7) == directionTo(state.positions[0], gameStates[unit].positions[0])) {
                                    hitUnitInRange(unit, GameTables.hitRange[state.weaponType]);
                                }
                                break;
                            case 26:
                            case 27:
                                reach.x = (short) (state.positions[0].x + GameTables.rangeOffsetX[state.facing[0] >> 1]);
                                reach.y = (short) (state.positions[0].y + GameTables.rangeOffsetY[state.facing[0] >> 1]);
                                if (distanceBetween(reach, gameStates[unit].positions[0]) <= 35) {
                                    landHitOnUnit(unit);
                                }
                                break;
                            case 28:
                            case 29:
                            case 30:
                                landHitOnUnit(unit);
                                break;
                            default:
                                tryHitUnit(unit, GameTables.hitRange[state.weaponType]);
                                break;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * spawnQueue holds (unit type, count) pairs in order. While fewer mobile units are out than
     * the cell's spawnLimit, one unit of the head type spawns at a random spawn point and its
     * count drops by 1. At 0 the queue shifts by one pair. A head type of 0 means the queue is
     * empty.
     */
    final void spawnWaveUnit() {
        if (mobileUnitCount < cells[activeCell].spawnLimit) {
            switch (spawnQueue[0]) {
                case 0:
                    return;
                default: {
                    // Parsed as (type < 200 && battleStarted != 0) || no spawn points. Types below
                    // 200 are held back while battleStarted is set (removeUnit clears it), and
                    // nothing spawns without spawn points.
                    if (spawnQueue[0] < 200 && battleStarted != 0 || spawnPointCount == 0) {
                        break;
                    }
                    int spawnIndex = randomBelow(spawnPointCount);
                    mapRenderer.spawnUnit(spawnQueue[0], spawnPoints[spawnIndex].spawnX, spawnPoints[spawnIndex].spawnY, spawnPoints[spawnIndex].spawnSide);
                    spawnQueue[1]--;
                    if (spawnQueue[1] < 1) {
                        // Shifts every pair forward by two entries, so the next type and count
                        // move into slots 0 and 1.
                        for (int j = 0; j < 12; j++) {
                            spawnQueue[j] = spawnQueue[j + 2];
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Charges mp for skill actions 12 to 30: the base cost plus (skillLevel - 1) times the step
     * cost. Action 15 at level 3 costs 10 + 2 * 3 = 16. Returns the amount spent. It returns 0
     * when mp is short, and also for any other action, which costs nothing.
     */
    static int spendSkillMp(int action) {
        byte[] baseCost = {5, 6, 7, 10, 15, 7, 10, 10, 8, 9, 10, 5, 6, 7, 9, 12, 20, 20, 20};
        byte[] weaponCost = {3, 4, 5, 3, 4, 3, 3, 5, 3, 4, 5, 3, 4, 5, 5, 6, 5, 5, 5};
        int cost = 0;
        if (action >= 12 && action <= 30) {
            cost = baseCost[action - 12] + (state.skillLevels[action - 12] - 1) * weaponCost[action - 12];
        }
        // A skill costing more than the current mp spends nothing, and the call reports 0.
        if (cost > state.mp) {
            return 0;
        }
        state.mp -= cost;
        return cost;
    }

    /**
     * Returns 1 when the newest key (keyStack[0]) also appears in the previous two entries, or the
     * previous three when speedSetting is 3 or more. advanceTurn writes -1 into the newest slot
     * each turn, and -1 never counts as a press.
     */
    static int isKeyRepeated() {
        if (keyStack[0] > -1) {
            if (speedSetting >= 3) {
                if (keyStack[0] == keyStack[1] || keyStack[0] == keyStack[2] || keyStack[0] == keyStack[3]) {
                    return 1;
                }
                return 0;
            } else if (keyStack[0] == keyStack[1] || keyStack[0] == keyStack[2]) {
                return 1;
            }
        }
        return 0;
    }

    // Shrinks a step until the two probed map cells are passable.
    final int findFreeDistance(Point pos, int dist, int dir) {
        // Two probe cells per pass sit on the leading edge of a body box. The box reaches 12
        // pixels each way in x, and from 20 above to 6 below in y. The pixel edges divide by 27 to
        // give tile rows and columns.
        int[] cols = new int[2];
        int[] rows = new int[2];
        int[] tiles = new int[2];
        do {
            int blocked = 0;
            switch (dir) {
                case 0:
                    cols[0] = (pos.x - 12) / 27;
                    cols[1] = (pos.x + 12) / 27;
                    rows[0] = rows[1] = (pos.y + dist + 6) / 27;
                    break;
                case 2:
                    rows[0] = (pos.y - 20) / 27;
                    rows[1] = (pos.y + 6) / 27;
                    cols[0] = cols[1] = (pos.x + dist - 12) / 27;
                    break;
                case 4:
                    cols[0] = (pos.x - 12) / 27;
                    cols[1] = (pos.x + 12) / 27;
                    rows[0] = rows[1] = (pos.y + dist - 20) / 27;
                    break;
                case 6:
                    rows[0] = (pos.y - 20) / 27;
                    rows[1] = (pos.y + 6) / 27;
                    cols[0] = cols[1] = (pos.x + dist + 12) / 27;
                    break;
                default:
                    break;
            }
            // A cell blocks when bit 0 of its flag-layer entry is set or its item-layer entry is
            // nonzero. Both indices are clamped to the last tileData entry.
            for (int j = 0; j < 2; j++) {
                tiles[j] = rows[j] * fieldMap.mapSize.tilesWide + cols[j];
                if ((fieldMap.tileData[Math.min(fieldMap.flagLayer + tiles[j], fieldMap.tileData.length - 1)] & 1) != 0
                        || fieldMap.tileData[Math.min(fieldMap.itemLayer + tiles[j], fieldMap.tileData.length - 1)] != 0) {
                    blocked++;
                }
            }
            if (blocked == 0) {
                return dist;
            }
            // Each blocked pass shrinks the step by one pixel toward zero; only the second value
            // from stepTowardZero is used. A step of 5 is tried as 5, 4, 3 and so on until a free
            // spot is found, or 0 is returned.
            dist = stepTowardZero(blocked, dist)[1];
        } while (0 != dist);
        return 0;
    }

    /**
     * Moves both values one unit toward zero and returns them as {x, y}. A zero stays zero, so (3,
     * -2) gives (2, -1) and (0, 4) gives (0, 3).
     */
    private static int[] stepTowardZero(int x, int y) {
        if (x > 0) {
            x--;
        } else if (x < 0) {
            x++;
        }
        if (y > 0) {
            y--;
        } else if (y < 0) {
            y++;
        }
        int[] stepped = new int[2];
        stepped[0] = x;
        stepped[1] = y;
        return stepped;
    }

    /**
     * Clamps a step so the point stays inside the current room. While roomPhase is 1, it also
     * calls leaveRoom for the side that was crossed: 2 left, 4 right, 3 top, 1 bottom. The margins
     * keep x at least 12 pixels inside each side border and y at least 10 below the top. The
     * bottom limit is 10 pixels past the bottom border.
     */
    final int[] clampStepToRoom(Point pos, int dx, int dy) {
        short[] bound = {18, 144, 270, 396, 522, 648, 774, 900, 1026, 1152, 1278};
        for (int i = 0; i < 11; i++) {
            // The scaled borders are 27, 216, 405 and onward, each 189 pixels (seven 27-pixel
            // tiles) apart. The array is rebuilt on each call.
            bound[i] = (short) (bound[i] * 3 / 2);
        }
        Point moved = new Point();
        moved.x = (short) (pos.x + dx);
        moved.y = (short) (pos.y + dy);
        // For example, room x index 1 has borders 216 and 405, so x must stay within 228 to 393. A
        // step of -5 from x 230 becomes -2, and in phase 1 it calls leaveRoom(2).
        if (moved.x < bound[roomCoords.x] + 12) {
            dx = bound[roomCoords.x] + 12 - pos.x;
            if (roomPhase == 1) {
                leaveRoom(2);
            }
        } else if (moved.x > bound[roomCoords.x + 1] - 12) {
            dx = bound[roomCoords.x + 1] - 12 - pos.x;
            if (roomPhase == 1) {
                leaveRoom(4);
            }
        }
        if (moved.y < bound[roomCoords.y] + 10) {
            dy = bound[roomCoords.y] + 10 - pos.y;
            if (roomPhase == 1) {
                leaveRoom(3);
            }
        } else if (moved.y > bound[roomCoords.y + 1] + 10) {
            dy = bound[roomCoords.y + 1] + 10 - pos.y;
            if (roomPhase == 1) {
                leaveRoom(1);
            }
        }
        int[] clamped = new int[2];
        clamped[0] = dx;
        clamped[1] = dy;
        return clamped;
    }

    /**
     * Starts an exit only when roomPhaseTimer is negative and the active cell has an exit on that
     * side (exits index dir - 1). It records roomExitDir for scrollRoom, moves activeCell to the
     * neighbouring cell, releases the per-exit images in slots 21 to 24 that advanceTurn loads,
     * and resets roomAnimFrame.
     */
    private static void leaveRoom(int dir) {
        if (roomPhaseTimer < 0 && cells[activeCell].exits[dir - 1] != 0) {
            roomExitDir = (short) dir;
            switch (dir) {
                case 1:
                    // Cells form a grid tilesWide / 7 wide, so sides 1 and 3 move a whole row.
                    // With tilesWide 35 there are 5 cells per row, so side 1 adds 5.
                    activeCell += fieldMap.mapSize.tilesWide / 7;
                    break;
                case 2:
                    activeCell--;
                    break;
                case 3:
                    activeCell -= fieldMap.mapSize.tilesWide / 7;
                    break;
                case 4:
                    activeCell++;
                    break;
                default:
                    break;
            }
            for (int i = 0; i < 4; i++) {
                images[21 + i] = null;
            }
            roomAnimFrame = 0;
        }
    }

    // Looks for a side step around a blocking tile; 8 means a slide vector was set.
    static int findWalkDirection(Point pos, int dir, int unit) {
        // side is the step toward the tile ahead: +1 for directions 0 (+y) and 6 (+x), -1 for 2
        // and 4. Diagonal directions leave it at 0 and end up returning -1.
        int side = 0;
        int col = pos.x / 27;
        int row = pos.y / 27;
        int cell = col + row * fieldMap.mapSize.tilesWide;
        int[] open = {0, 0};
        int[] reachable = {1, 1};
        Point slide;
        // unit -1 means the player. The slide vector is written in place and read later by
        // moveWithCollision with direction 8.
        if (unit == -1) {
            slide = state.slideVector;
        } else {
            slide = gameStates[unit].slideVector;
        }
        switch (dir) {
            case 0:
            case 6:
                side = 1;
                break;
            case 2:
            case 4:
                side = -1;
                break;
            default:
                break;
        }
        switch (dir) {
            case 0:
            case 4: {
                int ahead = cell + fieldMap.mapSize.tilesWide * side;
                // If the tile straight ahead is open, the body is centred on its column instead.
                // slide.x moves it toward col * 27 + 8 by at most 3 pixels per call. In column 0,
                // x 20 gives -3 and x 10 gives -2.
                if (0 == (fieldMap.tileData[fieldMap.flagLayer + ahead] & 1) && 0 == fieldMap.tileData[fieldMap.itemLayer + ahead]) {
                    slide.y = 0;
                    int center = col * 27 + 8;
                    if (pos.x > center) {
                        if (pos.x - center > 3) {
                            slide.x = -3;
                        } else {
                            slide.x = (short) (center - pos.x);
                        }
                    } else if (center - pos.x > 3) {
                        slide.x = 3;
                    } else {
                        slide.x = (short) (center - pos.x);
                    }
                    return 8;
                }
                // Otherwise the row is scanned up to five tiles each way for an open tile whose
                // tile ahead is also open. A blocked tile ends that side's scan. The first side
                // found returns 6 (+x) or 2 (-x).
                for (int k = 1; k < 6; k++) {
                    if (col + k < fieldMap.mapSize.tilesWide) {
                        int next = cell + k;
                        if (0 == (fieldMap.tileData[fieldMap.flagLayer + next] & 1) && 0 == fieldMap.tileData[fieldMap.itemLayer + next] && reachable[0] != 0) {
                            int nextAhead = cell + k + fieldMap.mapSize.tilesWide * side;
                            if (0 == (fieldMap.tileData[fieldMap.flagLayer + nextAhead] & 1) && 0 == fieldMap.tileData[fieldMap.itemLayer + nextAhead]) {
                                open[0] = 1;
                            }
                        } else {
                            reachable[0] = 0;
                        }
                    }
                    if (col - k > -1) {
                        int next = cell - k;
                        if (0 == (fieldMap.tileData[fieldMap.flagLayer + next] & 1) && 0 == fieldMap.tileData[fieldMap.itemLayer + next] && reachable[1] != 0) {
                            int nextAhead = cell - k + fieldMap.mapSize.tilesWide * side;
                            if (0 == (fieldMap.tileData[fieldMap.flagLayer + nextAhead] & 1) && 0 == fieldMap.tileData[fieldMap.itemLayer + nextAhead]) {
                                open[1] = 1;
                            }
                        } else {
                            reachable[1] = 0;
                        }
                    }
                    if (open[0] != 0 && open[1] != 0) {
                        // Tie break when both sides open at the same distance: more than 8 pixels
                        // into the tile goes +x, otherwise -x.
                        if (pos.x - col * 27 > 8) {
                            return 6;
                        }
                        return 2;
                    }
                    if (open[0] != 0) {
                        return 6;
                    }
                    if (open[1] != 0) {
                        return 2;
                    }
                }
                break;
            }
            case 2:
            case 6: {
                int ahead = cell + side;
                // Horizontal moves centre the body on row * 27 + 20, by at most 4 pixels per call.
                if (0 == (fieldMap.tileData[fieldMap.flagLayer + ahead] & 1) && 0 == fieldMap.tileData[fieldMap.itemLayer + ahead]) {
                    slide.x = 0;
                    int center = row * 27 + 20;
                    if (pos.y > center) {
                        if (pos.y - center > 4) {
                            slide.y = -4;
                        } else {
                            slide.y = (short) (center - pos.y);
                        }
                    } else if (center - pos.y > 4) {
                        slide.y = 4;
                    } else {
                        slide.y = (short) (center - pos.y);
                    }
                    return 8;
                }
                // Same scan along the column, up to five tiles each way. It returns 0 (+y) or 4
                // (-y), and the tie break uses the offset within the row.
                for (int k = 1; k < 6; k++) {
                    if (row + k < fieldMap.mapSize.tilesHigh) {
                        int next = cell + k * fieldMap.mapSize.tilesWide;
                        if (0 == (fieldMap.tileData[fieldMap.flagLayer + next] & 1) && 0 == fieldMap.tileData[fieldMap.itemLayer + next] && reachable[0] != 0) {
                            int nextAhead = cell + k * fieldMap.mapSize.tilesWide + side;
                            if (0 == (fieldMap.tileData[fieldMap.flagLayer + nextAhead] & 1) && 0 == fieldMap.tileData[fieldMap.itemLayer + nextAhead]) {
                                open[0] = 1;
                            }
                        } else {
                            reachable[0] = 0;
                        }
                    }
                    if (row - k > -1) {
                        int next = cell - k * fieldMap.mapSize.tilesWide;
                        if (0 == (fieldMap.tileData[fieldMap.flagLayer + next] & 1) && 0 == fieldMap.tileData[fieldMap.itemLayer + next] && reachable[1] != 0) {
                            int nextAhead = cell - k * fieldMap.mapSize.tilesWide + side;
                            if (0 == (fieldMap.tileData[fieldMap.flagLayer + nextAhead] & 1) && 0 == fieldMap.tileData[fieldMap.itemLayer + nextAhead]) {
                                open[1] = 1;
                            }
                        } else {
                            reachable[1] = 0;
                        }
                    }
                    if (open[0] != 0 && open[1] != 0) {
                        if (pos.y - row * 27 > 8) {
                            return 0;
                        }
                        return 4;
                    }
                    if (open[0] != 0) {
                        return 0;
                    }
                    if (open[1] != 0) {
                        return 4;
                    }
                }
                break;
            }
            default:
                break;
        }
        // -1 means no usable tile within five on either side, or dir was diagonal.
        return -1;
    }

    /**
     * Looks up a step size in table row 0 or 1 for the step's magnitude. Magnitudes above 16 use
     * entry 16, and the sign is kept. slideStep(-5, 1) returns -7, and slideStep(3, 1) returns 4.
     */
    private static int slideStep(int index, int table) {
        byte[][] steps = {{0, 1, 1, 2, 3, 4, 4, 5, 6, 7, 7, 8, 8, 9, 10, 10, 11},
                {0, 2, 3, 4, 6, 7, 8, 9, 11, 13, 14, 16, 17, 18, 20, 21, 23}};
        if (index < 0) {
            return -steps[table][Math.min(16, -index)];
        }
        return steps[table][Math.min(16, index)];
    }

    // Moves a point with map, bounds and unit collision; returns the used direction, -1 or 9 when blocked.
    final int moveWithCollision(Point pos, int dx, int dy, int dir, int unit) {
        int stepX = 0;
        int stepY = 0;
        // Direction 8 takes its step from the slide vector and skips the tile probe. stepX and
        // stepY are filled from the vector in the switch below.
        if (dir == 8) {
            if (unit < 0) {
                dx = state.slideVector.x;
                dy = state.slideVector.y;
            } else {
                dx = gameStates[unit].slideVector.x;
                dy = gameStates[unit].slideVector.y;
            }
        } else {
            // Each axis is probed on its own with findFreeDistance, so stepX and stepY hold the
            // free part of dx and dy, and 0 when that axis is fully blocked.
            if (dx > 0) {
                stepX = findFreeDistance(pos, dx, 6);
            } else if (dx < 0) {
                stepX = findFreeDistance(pos, dx, 2);
            }
            if (dy > 0) {
                stepY = findFreeDistance(pos, dy, 0);
            } else if (dy < 0) {
                stepY = findFreeDistance(pos, dy, 4);
            }
        }
        switch (dir) {
            case 0:
            case 4:
                // A straight move fails with -1 when its own axis is blocked, and nothing moves.
                if (0 == stepY) {
                    return -1;
                }
                break;
            case 1:
                // Diagonals: if only one axis is free, the move turns into that axis with a step
                // from slideStep table 1, probed again. Direction 1 with x free and dx -3 tries
                // slideStep(-3, 1) = -4 as direction 2.
                if (stepX != 0 && stepY != 0) {
                    break;
                }
                if (stepX != 0) {
                    dir = 2;
                    stepX = findFreeDistance(pos, slideStep(dx, 1), 2);
                    break;
                }
                if (stepY != 0) {
                    dir = 0;
                    stepY = findFreeDistance(pos, slideStep(dy, 1), 0);
                    break;
                }
                // Both axes blocked on a diagonal: returns -1 with no movement.
                return -1;
            case 2:
            case 6:
                if (0 == stepX) {
                    return -1;
                }
                break;
            case 3:
                if (stepX != 0 && stepY != 0) {
                    break;
                }
                if (stepX != 0) {
                    dir = 2;
                    stepX = findFreeDistance(pos, slideStep(dx, 1), 2);
                    break;
                }
                if (stepY != 0) {
                    dir = 4;
                    stepY = findFreeDistance(pos, slideStep(dy, 1), 4);
                    break;
                }
                return -1;
            case 5:
                if (stepX != 0 && stepY != 0) {
                    break;
                }
                if (stepX != 0) {
                    dir = 6;
                    stepX = findFreeDistance(pos, slideStep(dx, 1), 6);
                    break;
                }
                if (stepY != 0) {
                    dir = 4;
                    stepY = findFreeDistance(pos, slideStep(dy, 1), 4);
                    break;
                }
                return -1;
            case 7:
                if (stepX != 0 && stepY != 0) {
                    break;
                }
                if (stepX != 0) {
                    dir = 6;
                    stepX = findFreeDistance(pos, slideStep(dx, 1), 6);
                    break;
                }
                if (stepY != 0) {
                    dir = 0;
                    stepY = findFreeDistance(pos, slideStep(dy, 1), 0);
                    break;
                }
                return -1;
            case 8: {
                Point slide;
                if (unit == -1) {
                    slide = state.slideVector;
                } else {
                    slide = gameStates[unit].slideVector;
                }
                // Direction 8 reports the axis it actually moves along, x before y.
                stepX = slide.x;
                stepY = slide.y;
                if (slide.x > 0) {
                    dir = 6;
                    break;
                }
                if (slide.x < 0) {
                    dir = 2;
                    break;
                }
                if (slide.y > 0) {
                    dir = 0;
                    break;
                }
                if (slide.y < 0) {
                    dir = 4;
                }
                break;
            }
            default:
                break;
        }
        // Room edges are applied after the tile probe, and body spacing last. clampStepToRoom can
        // also start a room exit.
        int[] clamped = clampStepToRoom(pos, stepX, stepY);
        int moveX = clamped[0];
        int moveY = clamped[1];
        if (moveX != 0 || moveY != 0) {
            int[] nudged = avoidBodies(pos, moveX, moveY, unit);
            moveX = nudged[0];
            moveY = nudged[1];
            // 9 means the room allowed a step but another body took all of it. The earlier -1
            // returns mean walls did. A step already zero after clamping still returns dir.
            if (moveX == 0 && moveY == 0) {
                return 9;
            }
        }
        pos.x += moveX;
        pos.y += moveY;
        return dir;
    }

    // Shortens a step that would bring a unit (or the player when unit < 0) too close to another body.
    private int[] avoidBodies(Point pos, int dx, int dy, int unit) {
        int steps = 0;
        Point moved = new Point();
        moved.x = (short) (pos.x + dx);
        moved.y = (short) (pos.y + dy);
        // For the player, every active unit not in action 3 is checked. For a unit, only the
        // player is checked, so units can overlap each other.
        if (unit <= -1) {
            for (int i = 0; i < activeUnitCount; i++) {
                short other = activeUnits[i];
                if (gameStates[other].actionIds[0] != 3) {
                    int dist = distanceBetween(moved, gameStates[other].positions[0]);
                    // A step is shortened only when it brings the body closer to the other one and
                    // ends less than 20 pixels away.
                    if (dist < distanceBetween(pos, gameStates[other].positions[0]) && dist < 20) {
                        int tries = 0;
                        do {
                            // Shrinks the step by one on each axis until the new spot is more than
                            // 27 pixels away on some axis, for at most 17 tries. A step of dx 4
                            // toward a unit 10 pixels ahead shrinks all the way to 0.
                            if (abs(moved.x - gameStates[other].positions[0].x) > 27 || abs(moved.y - gameStates[other].positions[0].y) > 27) {
                                break;
                            }
                            int[] stepped = stepTowardZero(dx, dy);
                            dx = stepped[0];
                            dy = stepped[1];
                            moved.x = (short) (pos.x + dx);
                            moved.y = (short) (pos.y + dy);
                        } while (++tries <= 16);
                    }
                }
            }
        } else {
            // A unit applies the same rule against the player only.
            int dist = distanceBetween(moved, state.positions[0]);
            if (dist < distanceBetween(pos, state.positions[0]) && dist < 20) {
                do {
                    if (abs(moved.x - state.positions[0].x) > 27 || abs(moved.y - state.positions[0].y) > 27) {
                        break;
                    }
                    int[] stepped = stepTowardZero(dx, dy);
                    dx = stepped[0];
                    dy = stepped[1];
                    moved.x = (short) (pos.x + dx);
                    moved.y = (short) (pos.y + dy);
                } while (++steps <= 16);
            }
        }
        int[] nudged = new int[2];
        nudged[0] = dx;
        nudged[1] = dy;
        return nudged;
    }

    /**
     * With aim assist on, turns the player toward the nearest living unit within 50 pixels on the
     * four-way grid. intendedFacing is set too, so advanceTurn keeps the turn.
     */
    final void aimAtNearest() {
        int nearest;
        if (aimAssist != 0 && (nearest = findNearest()) > -1) {
            state.facing[0] = state.intendedFacing = directionTo(state.positions[0], gameStates[nearest].positions[0]);
        }
    }

    /**
     * Returns the gameStates index of the closest unit with hp above 0 that is strictly within 50
     * pixels, or -1 if there is none. On a tie the earlier entry in activeUnits wins.
     */
    private int findNearest() {
        short nearest = -1;
        int dist = 50;
        for (int i = 0; i < activeUnitCount; i++) {
            short unit = activeUnits[i];
            int unitDist;
            if (dist > (unitDist = distanceBetween(gameStates[unit].positions[0], state.positions[0])) && gameStates[unit].hp > 0) {
                dist = unitDist;
                nearest = unit;
            }
        }
        return nearest;
    }

    /**
     * Picks a new behaviour for unit from one roll of randomBelow(1000). Types 201 and 203 wander
     * or close in, and strike straight away within 45 pixels. Type 202 starts action 1 and tries
     * to fire. Other types call chooseAttack on rolls under 150, start melee within 60 pixels on
     * rolls 150 to 349, and otherwise head toward the player.
     */
    private void updateEnemyAI(int unit) {
        // adjust turns a direction by -2 to +2 steps, with half its entries 0. It is indexed by
        // the low three bits of the roll.
        byte[] adjust = {-2, -1, 0, 0, 0, 0, 1, 2};
        int dist;
        int nearby;
        // nearby means within 90 pixels. It widens the approach share for types 201 and 203.
        if ((dist = distanceBetween(state.positions[0], gameStates[unit].positions[0])) < 90) {
            nearby = 1;
        } else {
            nearby = 0;
        }
        gameStates[unit].actionFrames[0] = 0;
        int choice = randomBelow(1000);
        // toward is the eight-way direction to the player, with a 27-pixel dead zone on each axis.
        byte toward = directionToPlayer(gameStates[unit].positions[0]);
        switch (gameStates[unit].unitType) {
            case 201:
            case 203:
                // Types 201 and 203 when nearby: rolls under 450 walk roughly toward the player,
                // 450 to 749 strike or approach, and 750 and up pick a random direction. When far:
                // rolls under 150 approach, and all others drift off the current facing.
                if (choice < 150 + nearby * 300) {
                    gameStates[unit].actionIds[0] = 0;
                    gameStates[unit].facings[0] = gameStates[unit].moveDir = (byte) (toward + adjust[choice & 7] & 7);
                    return;
                }
                if (choice < 850 - nearby * 100) {
                    if (nearby != 0) {
                        // A direct strike skips range shapes and frame timing; damagePlayer runs
                        // at once. It is not allowed while the player is hurt (9), down (10) or in
                        // a skill (12 and up).
                        if (dist <= 45 && state.actions[0] != 9 && state.actions[0] != 10 && state.actions[0] < 12) {
                            gameStates[unit].actionIds[0] = 1;
                            gameStates[unit].facings[0] = gameStates[unit].moveDir = directionTo(gameStates[unit].positions[0], state.positions[0]);
                            damagePlayer(unit);
                            return;
                        }
                        gameStates[unit].actionIds[0] = 0;
                        gameStates[unit].facings[0] = gameStates[unit].moveDir = (byte) (toward + adjust[choice & 7] & 7);
                        return;
                    }
                    gameStates[unit].actionIds[0] = 0;
                    gameStates[unit].facings[0] = gameStates[unit].moveDir = (byte) (gameStates[unit].facings[0] + adjust[choice & 7] & 7);
                    return;
                }
                gameStates[unit].actionIds[0] = 0;
                if (nearby != 0) {
                    // A nearby unit on a high roll picks any of the eight directions, using the
                    // roll's low three bits.
                    gameStates[unit].facings[0] = gameStates[unit].moveDir = (byte) (choice & 7);
                    return;
                }
                gameStates[unit].facings[0] = gameStates[unit].moveDir = (byte) (gameStates[unit].facings[0] + adjust[choice & 7] & 7);
                return;
            case 202:
                gameStates[unit].actionIds[0] = 1;
                // thinkTimer 15 makes the next decision come later than the usual 6 set in
                // updateUnits.
                gameStates[unit].thinkTimer = 15;
                fireProjectile(unit);
                return;
            default:
                if (choice < 150) {
                    chooseAttack(unit, 0);
                    return;
                }
                if (choice < 350) {
                    // Melee for other types is also allowed late in the player's hurt action, from
                    // frame 6 on. Types 201 and 203 never allow it during that action.
                    if (dist <= 60 && (state.actions[0] != 9 || state.frames[0] >= 6) && state.actions[0] != 10 && state.actions[0] < 12) {
                        gameStates[unit].actionIds[0] = 1;
                        gameStates[unit].facings[0] = gameStates[unit].moveDir = directionTo(gameStates[unit].positions[0], state.positions[0]);
                        return;
                    }
                } else {
                    gameStates[unit].moveDir = toward;
                    gameStates[unit].facings[0] = toward;
                }
                return;
        }
    }

    private static byte directionToPlayer(Point pos) {
        int dx = state.positions[0].x - pos.x;
        int dy = state.positions[0].y - pos.y;
        if (dx > 27) {
            if (dy > 27) {
                return 7;
            }
            if (dy < -27) {
                return 5;
            }
            return 6;
        }
        if (dx < -27) {
            if (dy > 27) {
                return 1;
            }
            if (dy < -27) {
                return 3;
            }
            return 2;
        }
        if (dy > 0) {
            return 0;
        }
        return 4;
    }

    /**
     * Launches a shot from unit into the first free of the three missile slots. The direction is
     * facing / 2 (0 +y, 1 -x, 2 -y, 3 +x, as moveProjectile moves them), and the start point is
     * offset by dxTable and dyTable. If all three slots are flying, nothing happens.
     */
    private static void fireProjectile(int unit) {
        byte[] dxTable = {-1, -15, -1, 5};
        byte[] dyTable = {-5, -13, -30, -13};
        int dir = gameStates[unit].facings[0] >> 1;
        for (int i = 0; i < 3; i++) {
            if (missiles[i].flying == 0) {
                missiles[i].flying = 1;
                // Both nodes start at the same point. updateProjectiles copies nodes[0] into
                // nodes[1] before each move.
                missiles[i].nodes[0].x = missiles[i].nodes[1].x = (short) (gameStates[unit].positions[0].x + dxTable[dir]);
                missiles[i].nodes[0].y = missiles[i].nodes[1].y = (short) (gameStates[unit].positions[0].y + dyTable[dir]);
                missiles[i].travelDir = (byte) dir;
                missiles[i].age = 0;
                missiles[i].shotAttack = gameStates[unit].attack;
                // Odd directions travel along x and get a wide, flat 11x2 box; even ones get a
                // tall 2x11 box.
                if ((dir & 1) != 0) {
                    missiles[i].boxWidth = 11;
                    missiles[i].boxHeight = 2;
                    return;
                }
                missiles[i].boxWidth = 2;
                missiles[i].boxHeight = 11;
                return;
            }
        }
    }

    /**
     * Per-frame unit step. It advances the animation, expires bonuses, and removes units whose
     * death animation ended. It reruns the AI when thinkTimer runs out while idle, moves the unit
     * for its action, and triggers attacks on the frames where each action can hurt. A frame id
     * above 200 in unitAnims marks the end of an animation.
     */
    final void updateUnits() {
        // pace is the divisor for buff actions 11, 12 and 13. For example, attack 50 under action
        // 11 gains 50 / 20 = 2 for 50 ticks.
        byte[] pace = {20, 20, 25};
        for (int i = 0; i < activeUnitCount; i++) {
            short unit = activeUnits[i];
            // Clamps the action id to the rows available for the current facing, so the frame
            // lookup below stays in range.
            gameStates[unit].actionIds[0] = Math.min(gameStates[unit].actionIds[0], gameStates[unit].unitAnims[gameStates[unit].facings[0]].length - 1);
            gameStates[unit].actionFrames[0]++;
            gameStates[unit].thinkTimer--;
            // The frame is read after actionFrames was incremented, so an action set to frame 0 is
            // first looked up at frame 1.
            short frameId = gameStates[unit].unitAnims[gameStates[unit].facings[0]][gameStates[unit].actionIds[0]][gameStates[unit].actionFrames[0]];
            // Bonus timers count down only while positive. Each bonus is cleared on the tick its
            // timer reaches 0.
            if (gameStates[unit].attackBonusTime > 0 && --gameStates[unit].attackBonusTime < 1) {
                gameStates[unit].attackBonus = 0;
            }
            if (gameStates[unit].defenseBonusTime > 0 && --gameStates[unit].defenseBonusTime < 1) {
                gameStates[unit].defenseBonus = 0;
            }
            // Action 3 is the death animation. When it ends the unit is removed. If that leaves no
            // mobile units, the queue is empty and the unit was not type 202, the room phase is
            // set to 4 (timer 22) after a boss spawn, or 3 (timer 5) otherwise. advanceTurn turns
            // those into message presets 10 and 9.
            if (gameStates[unit].actionIds[0] == 3) {
                if (frameId > 200) {
                    removeUnit(unit);
                    // gameStates[unit] is still readable after removeUnit, which only clears inUse
                    // and leaves unitType as it was.
                    if (mobileUnitCount < 1 && 0 == spawnQueue[0] && gameStates[unit].unitType != 202) {
                        if (bossSpawned != 0) {
                            roomPhase = 4;
                            roomPhaseTimer = 22;
                        } else {
                            roomPhase = 3;
                            roomPhaseTimer = 5;
                        }
                    }
                }
            } else {
                // When any other animation ends, the unit returns to idle (0), or goes to death
                // (3) if its hp ran out.
                if (frameId > 200) {
                    if (gameStates[unit].hp < 1) {
                        gameStates[unit].actionIds[0] = 3;
                    } else {
                        gameStates[unit].actionIds[0] = 0;
                    }
                    gameStates[unit].actionFrames[0] = 0;
                    if (gameStates[unit].unitType < 200) {
                        unitFxSet = null;
                        unitFxImageIds = null;
                    }
                }
                // thinkTimer counts down every frame. At 0 the unit becomes activated and, if
                // idle, gets a new AI decision; the timer restarts at 6.
                if (gameStates[unit].thinkTimer < 1) {
                    gameStates[unit].activated = 1;
                    gameStates[unit].thinkTimer = 6;
                    if (gameStates[unit].actionIds[0] == 0) {
                        updateEnemyAI(unit);
                    }
                }
                // Type 202 never moves; it only turns to face the player, in the else branch
                // further down.
                if (gameStates[unit].unitType != 202) {
                    int heading = gameStates[unit].moveDir;
                    if (gameStates[unit].activated != 0) {
                        int dy = 0;
                        int dx = 0;
                        switch (gameStates[unit].actionIds[0]) {
                            case 0:
                                // Action 0 walks one full table step along moveDir. Attacks 1, 4
                                // and 5 creep forward a third of a step along the facing.
                                dx = GameTables.stepX[heading];
                                dy = GameTables.stepY[heading];
                                break;
                            case 1:
                            case 4:
                            case 5:
                                dx = GameTables.stepX[gameStates[unit].facings[0]] / 3;
                                dy = GameTables.stepY[gameStates[unit].facings[0]] / 3;
                                break;
                            case 2:
                                // Hit reaction: while knockbackTicks last, the unit is pushed four
                                // steps per tick opposite its moveDir, which attackUnit pointed at
                                // the attacker. After that, frame 1 alone gives a 3/4 step back.
                                if (gameStates[unit].knockbackTicks > 0) {
                                    gameStates[unit].knockbackTicks--;
                                    heading = heading + 4 & 7;
                                    dx = GameTables.stepX[heading] << 2;
                                    dy = GameTables.stepY[heading] << 2;
                                    break;
                                }
                                if (gameStates[unit].actionFrames[0] == 1) {
                                    heading = gameStates[unit].moveDir + 4 & 7;
                                    dx = GameTables.stepX[heading] * 3 / 4;
                                    dy = GameTables.stepY[heading] * 3 / 4;
                                    break;
                                }
                                dy = 0;
                                dx = 0;
                                break;
                            case 6:
                                // Action 6 dashes four steps per frame on frames 3 to 5.
                                if (gameStates[unit].actionFrames[0] > 2 && gameStates[unit].actionFrames[0] < 6) {
                                    dx = GameTables.stepX[gameStates[unit].facings[0]] << 2;
                                    dy = GameTables.stepY[gameStates[unit].facings[0]] << 2;
                                }
                                break;
                            case 7:
                                // Action 7 moves directly on frames 5 to 7 with tile and room
                                // clamping, but without body spacing or detours. It then zeroes dx
                                // and dy so the general move below is skipped.
                                if (gameStates[unit].actionFrames[0] > 4 && gameStates[unit].actionFrames[0] < 8) {
                                    int dashX = GameTables.stepX[gameStates[unit].facings[0]] << 2;
                                    int dashY = GameTables.stepY[gameStates[unit].facings[0]] << 2;
                                    if (dashX > 0) {
                                        dashX = findFreeDistance(gameStates[unit].positions[0], dashX, 6);
                                    } else if (dashX < 0) {
                                        dashX = findFreeDistance(gameStates[unit].positions[0], dashX, 2);
                                    }
                                    if (dashY > 0) {
                                        dashY = findFreeDistance(gameStates[unit].positions[0], dashY, 0);
                                    } else if (dashY < 0) {
                                        dashY = findFreeDistance(gameStates[unit].positions[0], dashY, 4);
                                    }
                                    int[] clamped = clampStepToRoom(gameStates[unit].positions[0], dashX, dashY);
                                    gameStates[unit].positions[0].x += clamped[0];
                                    gameStates[unit].positions[0].y += clamped[1];
                                    dy = 0;
                                    dx = 0;
                                }
                                break;
                            case 8:
                                // Action 8 walks one step per frame on frames 1 to 8.
                                if (gameStates[unit].actionFrames[0] > 0 && gameStates[unit].actionFrames[0] < 9) {
                                    dx = GameTables.stepX[gameStates[unit].facings[0]];
                                    dy = GameTables.stepY[gameStates[unit].facings[0]];
                                }
                                break;
                            case 14:
                                // Action 14 walks on even frames only.
                                if (0 == (gameStates[unit].actionFrames[0] & 1)) {
                                    dx = GameTables.stepX[gameStates[unit].facings[0]];
                                    dy = GameTables.stepY[gameStates[unit].facings[0]];
                                }
                                break;
                            default:
                                dy = 0;
                                dx = 0;
                                break;
                        }
                        if (dx != 0 || dy != 0) {
                            int moveResult;
                            if (gameStates[unit].unitType == 203) {
                                // Large units are moved from a shifted anchor point.
                                Point[] nodes = gameStates[unit].positions;
                                // The anchor is pushed 10 pixels toward the leading side for the
                                // collision test, then pulled back by the same amount, so only the
                                // real step stays. Headings 3 and 5 shift x only, and heading 4
                                // shifts nothing.
                                switch (heading) {
                                    case 0:
                                        nodes[0].y += 10;
                                        nodes[1].y += 10;
                                        break;
                                    case 1:
                                        nodes[0].x -= 10;
                                        nodes[1].x -= 10;
                                        nodes[0].y += 10;
                                        nodes[1].y += 10;
                                        break;
                                    case 2:
                                        nodes[0].x -= 10;
                                        nodes[1].x -= 10;
                                        break;
                                    case 3:
                                        nodes[0].x -= 10;
                                        nodes[1].x -= 10;
                                        break;
                                    case 5:
                                        nodes[0].x += 10;
                                        nodes[1].x += 10;
                                        break;
                                    case 6:
                                        nodes[0].x += 10;
                                        nodes[1].x += 10;
                                        break;
                                    case 7:
                                        nodes[0].x += 10;
                                        nodes[1].x += 10;
                                        nodes[0].y += 10;
                                        nodes[1].y += 10;
                                        break;
                                    default:
                                        break;
                                }
                                moveResult = moveWithCollision(nodes[0], dx, dy, heading, unit);
                                switch (heading) {
                                    case 0:
                                        nodes[0].y -= 10;
                                        nodes[1].y -= 10;
                                        break;
                                    case 1:
                                        nodes[0].x += 10;
                                        nodes[1].x += 10;
                                        nodes[0].y -= 10;
                                        nodes[1].y -= 10;
                                        break;
                                    case 2:
                                        nodes[0].x += 10;
                                        nodes[1].x += 10;
                                        break;
                                    case 3:
                                        nodes[0].x += 10;
                                        nodes[1].x += 10;
                                        break;
                                    case 5:
                                        nodes[0].x -= 10;
                                        nodes[1].x -= 10;
                                        break;
                                    case 6:
                                        nodes[0].x -= 10;
                                        nodes[1].x -= 10;
                                        break;
                                    case 7:
                                        nodes[0].x -= 10;
                                        nodes[1].x -= 10;
                                        nodes[0].y -= 10;
                                        nodes[1].y -= 10;
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                moveResult = moveWithCollision(gameStates[unit].positions[0], dx, dy, heading, unit);
                            }
                            // Only idle walking on a straight heading looks for a detour after
                            // moveWithCollision returned -1. The detour is another
                            // moveWithCollision call in the direction findWalkDirection chose,
                            // which is 8 for a centring slide.
                            switch (gameStates[unit].actionIds[0]) {
                                case 0:
                                    switch (heading) {
                                        case 0:
                                        case 2:
                                        case 4:
                                        case 6: {
                                            int detour;
                                            if (moveResult == -1 && (detour = findWalkDirection(gameStates[unit].positions[0], gameStates[unit].moveDir, unit)) != -1) {
                                                moveWithCollision(gameStates[unit].positions[0], GameTables.stepX[detour], GameTables.stepY[detour], detour, unit);
                                            }
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        switch (gameStates[unit].actionIds[0]) {
                            case 1:
                            case 4:
                            case 5:
                                // Attacks hurt only on set frames: 1, 4 and 5 on frame 1; 6 on
                                // frames 3 to 5; 7 on 5 to 7; 8 on even frames 2 to 8; 14 and 19
                                // on odd frames; 15, 17 and 18 on frame 5; 16 on frame 6; 20 and
                                // 21 on frame 8.
                                if (gameStates[unit].actionFrames[0] == 1) {
                                    attackPlayerFromUnit(unit);
                                }
                                break;
                            case 6:
                                if (gameStates[unit].actionFrames[0] > 2 && gameStates[unit].actionFrames[0] < 6) {
                                    attackPlayerFromUnit(unit);
                                }
                                break;
                            case 7:
                                if (gameStates[unit].actionFrames[0] > 4 && gameStates[unit].actionFrames[0] < 8) {
                                    attackPlayerFromUnit(unit);
                                }
                                break;
                            case 8:
                                switch (gameStates[unit].actionFrames[0]) {
                                    case 2:
                                    case 4:
                                    case 6:
                                    case 8:
                                        attackPlayerFromUnit(unit);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 9:
                            case 10:
                                // Heals land on frame 11. Action 9 restores 20% of maxHp and
                                // action 10 restores 50%, capped at maxHp. With maxHp 80, action 9
                                // gains 16.
                                if (gameStates[unit].actionFrames[0] == 11) {
                                    gameStates[unit].hp += gameStates[unit].maxHp * (gameStates[unit].actionIds[0] == 9 ? 20 : 50) / 100;
                                    if (gameStates[unit].hp > gameStates[unit].maxHp) {
                                        gameStates[unit].hp = gameStates[unit].maxHp;
                                    }
                                }
                                break;
                            case 11:
                            case 12:
                            case 13:
                                // Buffs land on frame 11 for 50 ticks, with a minimum of 1 point.
                                // Action 11 raises attack, 12 raises defense, and 13 raises both.
                                if (gameStates[unit].actionFrames[0] == 11) {
                                    if (gameStates[unit].actionIds[0] != 12) {
                                        gameStates[unit].attackBonus = (short) (gameStates[unit].attack / pace[gameStates[unit].actionIds[0] - 11]);
                                        if (gameStates[unit].attackBonus < 1) {
                                            gameStates[unit].attackBonus = 1;
                                        }
                                        gameStates[unit].attackBonusTime = 50;
                                    }
                                    if (gameStates[unit].actionIds[0] != 11) {
                                        gameStates[unit].defenseBonus = (short) (gameStates[unit].defense / pace[gameStates[unit].actionIds[0] - 11]);
                                        if (gameStates[unit].defenseBonus < 1) {
                                            gameStates[unit].defenseBonus = 1;
                                        }
                                        gameStates[unit].defenseBonusTime = 50;
                                    }
                                }
                                break;
                            case 14:
                                if ((gameStates[unit].actionFrames[0] & 1) != 0) {
                                    attackPlayerFromUnit(unit);
                                }
                                break;
                            case 15:
                                if (gameStates[unit].actionFrames[0] == 5) {
                                    attackPlayerFromUnit(unit);
                                }
                                break;
                            case 16:
                                if (gameStates[unit].actionFrames[0] == 6) {
                                    attackPlayerFromUnit(unit);
                                }
                                break;
                            case 17:
                            case 18:
                                if (gameStates[unit].actionFrames[0] == 5) {
                                    attackPlayerFromUnit(unit);
                                }
                                break;
                            case 19:
                                if ((gameStates[unit].actionFrames[0] & 1) != 0) {
                                    attackPlayerFromUnit(unit);
                                }
                                break;
                            case 20:
                            case 21:
                                if (gameStates[unit].actionFrames[0] == 8) {
                                    attackPlayerFromUnit(unit);
                                }
                                break;
                            default:
                                break;
                        }
                    } else {
                        // A unit that is not yet activated walks one table step per frame along
                        // moveDir, with no collision check.
                        gameStates[unit].positions[0].x += GameTables.stepX[heading];
                        gameStates[unit].positions[0].y += GameTables.stepY[heading];
                    }
                } else {
                    gameStates[unit].facings[0] = gameStates[unit].moveDir = directionTo(gameStates[unit].positions[0], state.positions[0]);
                }
            }
        }
    }

    /**
     * Enemy counterpart of checkUnitHits case 0. While the player is free (action below 12, and
     * not 9 or 10), the shape test depends on the unit's action. While the player is hurt (9),
     * only actions 8, 14, 20 and 21 can land follow-up hits. A downed player (10), or one in a
     * skill (12 and up), is not hit.
     */
    private void attackPlayerFromUnit(int unit) {
        Point reach = new Point();
        if (state.actions[0] != 9 && state.actions[0] != 10) {
            if (state.actions[0] < 12) {
                switch (gameStates[unit].actionIds[0]) {
                    case 7:
                        // Action 7 tests the unit's sprite box against a 17x17 box around the
                        // player. It calls damagePlayer directly, skipping landHitOnPlayer's
                        // knockback.
                        if (rectsOverlap(gameStates[unit].positions[0].x + GameTables.spriteOffsetX[gameStates[unit].facings[0] >> 1],
                                gameStates[unit].positions[0].y + GameTables.spriteOffsetY[gameStates[unit].facings[0] >> 1], GameTables.spriteW[gameStates[unit].facings[0] >> 1],
                                GameTables.spriteH[gameStates[unit].facings[0] >> 1], state.positions[0].x - 8, state.positions[0].y - 8, 17, 17)) {
                            damagePlayer(unit);
                            return;
                        }
                        break;
                    case 16:
                        if (isFacing(gameStates[unit].positions[0], state.positions[0], gameStates[unit].facings[0]) != 0) {
                            // Enemy ranges come from enemyHitRange for the npcInfo weapon type,
                            // whichever unit is attacking.
                            hitPlayerInRange(unit, GameTables.enemyHitRange[npcInfo.weaponType]);
                            return;
                        }
                        break;
                    case 17:
                    case 18:
                        // Actions 17 and 18 hit in every direction within 45 pixels.
                        hitPlayerInRange(unit, 45);
                        return;
                    case 19:
                        if ((gameStates[unit].facings[0] + (gameStates[unit].actionFrames[0] >> 1 << 1) & 7) == directionTo(gameStates[unit].positions[0], state.positions[0])) {
                            hitPlayerInRange(unit, GameTables.enemyHitRange[npcInfo.weaponType]);
                            return;
                        }
                        break;
                    case 20:
                    case 21:
                        reach.x = (short) (gameStates[unit].positions[0].x + GameTables.rangeOffsetX[gameStates[unit].facings[0] >> 1]);
                        reach.y = (short) (gameStates[unit].positions[0].y + GameTables.rangeOffsetY[gameStates[unit].facings[0] >> 1]);
                        if (distanceBetween(reach, state.positions[0]) <= 35) {
                            landHitOnPlayer(unit);
                            return;
                        }
                        break;
                    default:
                        tryHitPlayer(unit, GameTables.enemyHitRange[npcInfo.weaponType]);
                        return;
                }
            }
        } else if (state.actions[0] == 9) {
            switch (gameStates[unit].actionIds[0]) {
                case 8:
                case 14:
                    tryHitPlayer(unit, GameTables.enemyHitRange[npcInfo.weaponType]);
                    return;
                case 20:
                case 21:
                    reach.x = (short) (gameStates[unit].positions[0].x + GameTables.rangeOffsetX[state.facing[0] >> 1]);
                    reach.y = (short) (gameStates[unit].positions[0].y + GameTables.rangeOffsetY[state.facing[0] >> 1]);
                    if (distanceBetween(reach, state.positions[0]) <= 35) {
                        landHitOnPlayer(unit);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Removes unit from activeUnits and scores it. Types below 200 score level * 2, release their
     * weapon image (unless the player uses the same weapon type), body sheet and animation frames
     * 3 to 8, and clear battleStarted. Other types score their level. Type 203 counts as three
     * kills.
     */
    private void removeUnit(int unit) {
        for (int i = 0; i < activeUnitCount; i++) {
            if (activeUnits[i] == unit) {
                int effect;
                // The drop table is 0 for types 200 and up, and 1 or 2 for the others, depending
                // on whether a boss has spawned.
                if (gameStates[unit].unitType < 200) {
                    if (bossSpawned != 0) {
                        effect = 2;
                    } else {
                        effect = 1;
                    }
                    finalScore += gameStates[unit].level << 1;
                    if (npcInfo.weaponType != state.weaponType) {
                        images[40 + npcInfo.weaponType] = null;
                    }
                    npcBodySheets[1] = null;
                    for (int j = 3; j < 9; j++) {
                        animFrames[j] = null;
                    }
                    battleStarted = 0;
                } else {
                    effect = 0;
                    finalScore += gameStates[unit].level;
                }
                // Loot is rolled at the unit's position before the unit leaves the list.
                dropLoot(effect, gameStates[unit].positions[0]);
                if (gameStates[unit].unitType == 203) {
                    state.killCount += 3;
                } else {
                    state.killCount++;
                }
                // Shifts later entries down one place to close the gap left by the removed unit.
                for (int k = i; k < 6; k++) {
                    activeUnits[k] = activeUnits[k + 1];
                }
                gameStates[unit].inUse = 0;
                activeUnitCount--;
                // mobileUnitCount leaves out type 202, matching the spawn limit check in
                // spawnWaveUnit.
                if (gameStates[unit].unitType != 202) {
                    mobileUnitCount--;
                }
                return;
            }
        }
    }

    /**
     * Exchange sort of activeUnits by ascending y of each unit's position, so entries further down
     * the list have equal or larger y.
     */
    static void sortUnits() {
        if (activeUnitCount != 0) {
            for (int i = 0; i < activeUnitCount - 1; i++) {
                for (int j = i + 1; j < activeUnitCount; j++) {
                    if (gameStates[activeUnits[i]].positions[0].y > gameStates[activeUnits[j]].positions[0].y) {
                        short temp = activeUnits[i];
                        activeUnits[i] = activeUnits[j];
                        activeUnits[j] = temp;
                    }
                }
            }
        }
    }

    /**
     * Collects any pickup within 20 pixels of the player when addItem accepts it, and shows the
     * item message for ids 101 to 9999. Every live pickup loses one tick per frame and disappears
     * at 0. dropId 0 marks a free slot.
     */
    final void updatePickups() {
        for (int i = 0; i < pickupCount; i++) {
            if (pickups[i].dropId != 0) {
                if (distanceBetween(state.positions[0], pickups[i].dropPos) < 20 && addItem(pickups[i].dropId, 1) != 0) {
                    // playerAura flags the collection for this frame; advanceTurn clears it each
                    // turn.
                    playerAura = 1;
                    if (pickups[i].dropId > 100 && pickups[i].dropId < 10000) {
                        mainScreen.loadItem(pickups[i].dropId);
                        messageBox.loadPreset(13);
                    }
                    pickups[i].dropId = 0;
                }
                pickups[i].lifeTicks--;
                if (pickups[i].lifeTicks < 1) {
                    pickups[i].dropId = 0;
                }
            }
        }
    }

    final void updateProjectiles() {
        for (int i = 0; i < 3; i++) {
            if (missiles[i].flying != 0) {
                // nodes[1] keeps the position from before this frame's move.
                missiles[i].nodes[1].x = missiles[i].nodes[0].x;
                missiles[i].nodes[1].y = missiles[i].nodes[0].y;
                // The missile box is placed 8 pixels below its node, and tested against the
                // player's 17x18 body box from 12 left and 20 above the player's position.
                if (rectsOverlap(missiles[i].nodes[0].x, missiles[i].nodes[0].y + 8, missiles[i].boxWidth, missiles[i].boxHeight, state.positions[0].x - 12,
                        state.positions[0].y - 20, 17, 18)) {
                    // A hit on a player who is not in a skill ends the missile and damages the
                    // player with index i - 3. During skills the missile passes through and keeps
                    // going.
                    if (state.actions[0] < 12) {
                        mapRenderer.eraseProjectiles();
                        missiles[i].flying = 0;
                        damagePlayer(i - 3);
                    } else {
                        advanceProjectile(i);
                    }
                } else {
                    advanceProjectile(i);
                }
            }
        }
    }

    /**
     * Freezes missiles during parts of the player's skill animations, judged by last frame's
     * action and frame: 26 and 27 on frames 2 to 8, 28 from frame 4, 29 from frame 7, and 30 on
     * frames 4 to 14.
     */
    private void advanceProjectile(int projectile) {
        switch (state.actions[1]) {
            case 26:
            case 27:
                if (state.frames[1] > 1 && state.frames[1] < 9) {
                    return;
                }
                break;
            case 28:
                if (state.frames[1] > 3) {
                    return;
                }
                break;
            case 29:
                if (state.frames[1] > 6) {
                    return;
                }
                break;
            case 30:
                if (state.frames[1] > 3 && state.frames[1] < 15) {
                    return;
                }
                break;
            default:
                break;
        }
        moveProjectile(projectile);
    }

    private static void moveProjectile(int projectile) {
        // Moves 12 pixels per frame and stops the missile when age reaches 23, so it makes at most
        // 22 moves, or 264 pixels.
        if (++missiles[projectile].age > 22) {
            missiles[projectile].flying = 0;
            return;
        }
        switch (missiles[projectile].travelDir) {
            case 0:
                missiles[projectile].nodes[0].y += 12;
                return;
            case 1:
                missiles[projectile].nodes[0].x -= 12;
                return;
            case 2:
                missiles[projectile].nodes[0].y -= 12;
                return;
            case 3:
                missiles[projectile].nodes[0].x += 12;
                break;
            default:
                break;
        }
    }

    /**
     * End-of-frame bookkeeping for normal play. It copies this frame's player and unit values into
     * slot [1], applies the requested facing, counts down buffs, shifts the key history, expires
     * the unit effect and steps the room phase. During skills 28 to 30 the phase does not advance;
     * its timer is forced to 0 so it acts as soon as the skill ends.
     */
    private void advanceTurn() {
        state.positions[1].x = state.positions[0].x;
        state.positions[1].y = state.positions[0].y;
        state.tilePositions[1].x = state.tilePositions[0].x;
        state.tilePositions[1].y = state.tilePositions[0].y;
        state.facing[1] = state.facing[0];
        // A facing change requested during the frame through intendedFacing takes effect here.
        state.facing[0] = state.intendedFacing;
        state.actions[1] = state.actions[0];
        state.frames[1] = state.frames[0];
        state.ticksSinceAttack++;
        playerAura = 0;
        // playerAura stays on while either buff is running, and is cleared at the start of every
        // turn.
        if (state.attackBuffTime > 0) {
            if (--state.attackBuffTime < 1) {
                state.attackBuff = 0;
            }
            playerAura = 1;
        }
        if (state.defenseBuffTime > 0) {
            if (--state.defenseBuffTime < 1) {
                state.defenseBuff = 0;
            }
            playerAura = 1;
        }
        // The key history shifts one step. Slot 0 is reset to -1 (no key) for the next input.
        keyStack[4] = keyStack[3];
        keyStack[3] = keyStack[2];
        keyStack[2] = keyStack[1];
        keyStack[1] = keyStack[0];
        keyStack[0] = -1;
        inputLatch = 0;
        fullScreenSkill = 0;
        // specialFxTimer starts at 7 in startUnitEffect. The effect frames are released once it
        // falls below 0.
        if (specialFxImageIds != null) {
            specialFxTimer--;
            if (specialFxTimer < 0) {
                specialFxFrames = null;
                specialFxImageIds = null;
            }
        }
        // Each active unit's position, facing, action and frame are copied into slot [1], the same
        // way as the player's.
        for (int i = 0; i < activeUnitCount; i++) {
            short unit = activeUnits[i];
            gameStates[unit].positions[1].x = gameStates[unit].positions[0].x;
            gameStates[unit].positions[1].y = gameStates[unit].positions[0].y;
            gameStates[unit].facings[1] = gameStates[unit].facings[0];
            gameStates[unit].actionIds[1] = gameStates[unit].actionIds[0];
            gameStates[unit].actionFrames[1] = gameStates[unit].actionFrames[0];
        }
        if (state.actions[0] != 28 && state.actions[0] != 29 && state.actions[0] != 30) {
            // Phase 1 waits for an exit. On the frame the timer first reaches exactly 0, it loads
            // an image for each open exit and sets the timer to -1, which leaveRoom requires.
            // Phases 2, 3 and 4 show message presets 8, 9 and 10 once, then return to phase 0.
            if (roomPhase != 0) {
                if (roomPhaseTimer < 1) {
                    switch (roomPhase) {
                        case 1:
                            // An exit has started: switch to the room-scroll screen (state 4) and
                            // leave the phase machine.
                            if (roomExitDir != 0) {
                                screenState = 4;
                                roomPhase = 0;
                                roomAnimFrame = 1;
                            }
                            if (0 == roomPhaseTimer) {
                                roomAnimFrame = 2;
                                for (int i = 0; i < 4; i++) {
                                    if (cells[activeCell].exits[i] != 0) {
                                        // The exit images come from uiImages strings 17 to 20, one
                                        // for each side whose exit flag is set.
                                        images[21 + i] = loadImage(uiImages.getString(17 + i));
                                    }
                                }
                                roomPhaseTimer--;
                                return;
                            }
                            break;
                        case 2:
                            messageBox.loadPreset(8);
                            roomPhase = 0;
                            return;
                        case 3:
                            messageBox.loadPreset(9);
                            roomPhase = 0;
                            return;
                        case 4:
                            messageBox.loadPreset(10);
                            roomPhase = 0;
                            break;
                        default:
                            break;
                    }
                    return;
                }
                // Until it reaches 0, the timer drops by one each frame. In phase 3, all sound
                // stops on the frame it hits 0.
                roomPhaseTimer--;
                if (roomPhase == 3 && roomPhaseTimer == 0 && SoundHandler.sound != null) {
                    PowCanvas.stopSoundAll();
                }
            }
            return;
        }
        if (roomPhase != 0) {
            roomPhaseTimer = 0;
        }
    }

    /**
     * timeStamps[1] holds the previous call's time. With active set and a gap of at most one
     * second, elapsedSeconds is recomputed from startTime; otherwise the gap is added to
     * startTime. For example, with startTime 0, calls at 5000 and 5400 give 5 seconds, and a 3000
     * ms stall after that adds 3000 to startTime.
     */
    final void updateTimer(int active) {
        timeStamps[0] = currentTime();
        if (active != 0 && timeStamps[0] - timeStamps[1] <= 1000L) {
            elapsedSeconds = (int) ((timeStamps[0] - startTime) / 1000L);
        } else {
            // Time spent paused or stalled is not counted.
            startTime += timeStamps[0] - timeStamps[1];
        }
        timeStamps[1] = timeStamps[0];
    }

    final void scrollRoom() {
        // The camera is counted in tiles, so moving it by 7 shifts the view by one room. With
        // roomAnimFrame at 1, as advanceTurn sets it, one call adds 6 and the transition finishes
        // in that same call.
        switch (roomExitDir) {
            case 1:
                cameraY += 7;
                roomAnimFrame += 6;
                mapRenderer.buildMapView(gridSize.x, gridSize.y, cameraX, cameraY, 0);
                break;
            case 2:
                cameraX -= 7;
                roomAnimFrame += 6;
                mapRenderer.buildMapView(gridSize.x, gridSize.y, cameraX, cameraY, 0);
                break;
            case 3:
                cameraY -= 7;
                roomAnimFrame += 6;
                mapRenderer.buildMapView(gridSize.x, gridSize.y, cameraX, cameraY, 0);
                break;
            case 4:
                cameraX += 7;
                roomAnimFrame += 6;
                mapRenderer.buildMapView(gridSize.x, gridSize.y, cameraX, cameraY, 0);
                break;
            default:
                break;
        }
        // Copies the rebuilt map image to the screen. A zero step through clampStepToRoom then
        // pulls the player inside the new room's margins.
        drawImageRegion(images[7], viewOffsetX, viewOffsetY, screenSize.x, screenSize.y, gridOffset.x, gridOffset.y);
        int[] clamped = clampStepToRoom(state.positions[0], 0, 0);
        state.positions[0].x += clamped[0];
        state.positions[0].y += clamped[1];
        mapRenderer.drawActors();
        if (roomAnimFrame > 1) {
            playSound(-1);
        }
        // Finishing returns to the field screen and sets phase 2 with timer 1. advanceTurn counts
        // that timer down and shows message preset 8 on the following frame.
        if (roomAnimFrame > 6) {
            screenState = 3;
            redrawState = 1;
            roomExitDir = 0;
            roomsVisited++;
            roomPhase = 2;
            roomPhaseTimer = 1;
            collectGarbage();
        }
        roomAnimFrame++;
    }

    final void drawSpark(int index, int x, int y) {
        // Draws spark frame index from sheet 43 with its anchor on x, y. Unlike the other sprite
        // draws here, it does not mark tiles dirty.
        drawViewRegion(images[43], x - sparkFrames[index].anchorX, y - sparkFrames[index].anchorY, sparkFrames[index].width,
                sparkFrames[index].height, sparkFrames[index].srcX, sparkFrames[index].srcY);
    }

    final void drawPlayerWeapon(int x, int y, SpriteBounds frame) {
        // Draws from sheet 40 + weaponType at screen position x, y.
        drawViewRegion(images[40 + state.weaponType], x - frame.anchorX, y - frame.anchorY, frame.width, frame.height, frame.srcX, frame.srcY);
        // Marks the covered area dirty in map coordinates, from the player's position, so the next
        // frame repaints it.
        MapRenderer.markDirty(state.positions[0].x - frame.anchorX, state.positions[0].y - frame.anchorY, frame.width, frame.height);
    }

    /**
     * Draws a two-part swing effect for a unit (unit 0 or above) or for the player (unit -1).
     * Frames are laid out six per facing pair, at (facing / 2) * 6 + phase * 2, and the two parts
     * use index and index + 1. Facing 6 with phase 1 draws frames 20 and 21.
     */
    final void drawAttackEffect(int unit, int phase) {
        Point origin;
        int facing;
        if (unit > -1) {
            origin = gameStates[unit].positions[0];
            // Action 19 for units and 25 for the player rotate the facing exactly as their hit
            // tests do.
            if (gameStates[unit].actionIds[0] == 19) {
                facing = gameStates[unit].facings[0] + (gameStates[unit].actionFrames[0] >> 1 << 1) & 7;
            } else {
                facing = gameStates[unit].facings[0];
            }
        } else {
            origin = state.positions[0];
            if (state.actions[0] == 25) {
                facing = state.facing[0] + (state.frames[0] >> 1 << 1) & 7;
            } else {
                facing = state.facing[0];
            }
        }
        int index = (facing >> 1) * 6 + (phase << 1);
        // viewOrigin turns map coordinates into screen coordinates. The dirty mark below stays in
        // map coordinates.
        int screenX = origin.x - viewOrigin.x;
        int screenY = origin.y - viewOrigin.y;
        for (int k = 0; k < 2; k++) {
            drawViewRegion(images[42], screenX - swingFxFrames[index].anchorX, screenY - swingFxFrames[index].anchorY, swingFxFrames[index].width,
                    swingFxFrames[index].height, swingFxFrames[index].srcX, swingFxFrames[index].srcY);
            MapRenderer.markDirty(origin.x - swingFxFrames[index].anchorX, origin.y - swingFxFrames[index].anchorY, swingFxFrames[index].width,
                    swingFxFrames[index].height);
            index++;
        }
    }

    /**
     * Repaints item-layer tiles in the cells flagged in dirtyTiles. Cells are indexed
     * [row][column] across the view grid and offset by the camera in tiles, and empty item cells
     * are skipped.
     */
    final void drawDirtyItemTiles() {
        for (int x = 0; x < gridSize.x; x++) {
            for (int y = 0; y < gridSize.y; y++) {
                if (dirtyTiles[y][x] != 0) {
                    int cell = (cameraY + y) * fieldMap.mapSize.tilesWide + cameraX + x;
                    if (fieldMap.tileData[fieldMap.itemLayer + cell] != 0) {
                        // Item ids are 1-based. viewTileSlots maps each id to a 1-based slot in
                        // viewTileImages.
                        int tile = viewTileSlots[fieldMap.tileData[fieldMap.itemLayer + cell] - 1] - 1;
                        drawViewRegion(viewTileImages[tile], (cameraX + x) * 27 - viewOrigin.x, (cameraY + y) * 27 - viewOrigin.y, 27, 27, 0, 0);
                    }
                }
            }
        }
    }

    final void drawPickups() {
        for (int i = 0; i < pickupCount; i++) {
            if (pickups[i].dropId != 0) {
                // Each pickup is centred on dropPos. The source column in its sheet is iconIndex *
                // width.
                drawViewRegion(pickups[i].image, pickups[i].dropPos.x - viewOrigin.x - (pickups[i].width >> 1),
                        pickups[i].dropPos.y - viewOrigin.y - (pickups[i].height >> 1), pickups[i].width, pickups[i].height,
                        pickups[i].width * pickups[i].iconIndex, 0);
                MapRenderer.markDirty(pickups[i].dropPos.x - (pickups[i].width >> 1), pickups[i].dropPos.y - (pickups[i].height >> 1), pickups[i].width, pickups[i].height);
            }
        }
        for (int i = 0; i < breakableCount; i++) {
            if (breakables[i].present != 0 && breakables[i].breakTimer != 0) {
                breakables[i].breakTimer--;
                // A breaking object blinks by switching between its own tile image and the
                // background image 7 every two frames.
                if ((breakables[i].breakTimer & 2) != 0) {
                    drawViewRegion(viewTileImages[breakables[i].imageSlot], breakables[i].tilePos.x * 27 - viewOrigin.x, breakables[i].tilePos.y * 27 - viewOrigin.y, 27, 27,
                            0, 0);
                } else {
                    int screenX = breakables[i].tilePos.x * 27 - viewOrigin.x;
                    int screenY = breakables[i].tilePos.y * 27 - viewOrigin.y;
                    if (images[7] == null || screenX + gridOffset.x < 0) {
                        return;
                    }
                    if (screenX + gridOffset.x > images[7].getWidth()) {
                        return;
                    }
                    drawViewRegion(images[7], screenX, screenY, 27, 27, screenX + gridOffset.x, screenY + gridOffset.y);
                }
                // breakTimer was set to 12 by damageObject. At 0, drop table 3 is rolled once and
                // the object is marked absent.
                if (0 == breakables[i].breakTimer) {
                    dropLoot(3, breakables[i].pixelPos);
                    breakables[i].present = 0;
                }
            }
        }
    }

    // Places a rolled drop at the given spot if it is on screen and the tile is free.
    private void dropLoot(int table, Point at) {
        short x = at.x;
        short y;
        // Loot appears only at spots strictly between 27 and 162 pixels from viewOrigin on both
        // axes.
        if ((y = at.y) > viewOrigin.y + 27 && y < viewOrigin.y + 162 && x > viewOrigin.x + 27 && x < viewOrigin.x + 162) {
            short drop;
            if ((drop = rollDrop(table)) != 0) {
                int cell = y / 27 * fieldMap.mapSize.tilesWide + x / 27;
                // No loot is placed on a tile whose flag bit 0 is set, the same bit
                // findFreeDistance treats as blocking.
                if (0 == (fieldMap.tileData[fieldMap.flagLayer + cell] & 1)) {
                    int slot;
                    // Takes the first free slot of the ten. When all are taken, the drop is lost.
                    for (slot = 0; slot < 10 && pickups[slot].dropId != 0; slot++) {
                    }
                    if (slot > 9) {
                        return;
                    }
                    pickups[slot].dropId = drop;
                    if (pickups[slot].dropPos == null) {
                        pickups[slot].dropPos = new Point();
                    }
                    pickups[slot].dropPos.x = x;
                    pickups[slot].dropPos.y = y;
                    // updatePickups removes the pickup after 75 ticks unless it is collected
                    // first.
                    pickups[slot].lifeTicks = 75;
                    pickups[slot].height = 28;
                    pickups[slot].width = 28;
                    // Ids above 10000 use image 32 at its own size. Ids 101 to 10000 use icon 11
                    // of image 0, and ids 1 to 100 use icon id - 1 of image 0, both at 28x28.
                    if (drop > 10000) {
                        pickups[slot].image = images[32];
                        pickups[slot].iconIndex = 0;
                        pickups[slot].width = (short) images[32].getWidth();
                        pickups[slot].height = (short) images[32].getHeight();
                    } else if (drop > 100) {
                        pickups[slot].image = images[0];
                        pickups[slot].iconIndex = 11;
                    } else {
                        pickups[slot].image = images[0];
                        pickups[slot].iconIndex = (short) (drop - 1);
                    }
                    // pickupCount grows only when a slot at or beyond the current count is used,
                    // so the update and draw loops cover every slot ever filled.
                    if (slot >= pickupCount) {
                        pickupCount++;
                    }
                }
            }
        }
    }

    /**
     * Rolls a drop id from table 0 to 4. A dropChance percent roll comes first. If it passes, an
     * itemChance percent roll gives a graded item, and a failed second roll gives a small id from
     * 1 to 11. If the first roll fails, there is still a 25 in 100 chance of id 10020, or 10040
     * when aimAssist is 0. 0 means no drop.
     */
    final short rollDrop(int table) {
        byte[] dropChance = {5, 10, 20, 5, 100};
        byte[] itemChance = {10, 30, 60, 1, 100};
        byte[] levelSteps = {69, 44, 24, 9, 0};
        byte[][] tiers = {{0, 0, 33, 77, 100}, {5, 30, 55, 80, 100}, {30, 60, 90, 100, 100}, {40, 80, 100, 100, 100},
                {80, 100, 100, 100, 100}};
        if (randomBelow(100) < dropChance[table]) {
            if (randomBelow(100) < itemChance[table]) {
                // The tier follows player level: above 69 uses row 0, 45 to 69 row 1, 25 to 44 row
                // 2, 10 to 24 row 3, and 1 to 9 row 4. A level of 0 or below returns 0.
                for (int tier = 0; tier < 5; tier++) {
                    if (state.level > levelSteps[tier]) {
                        int roll = randomBelow(100);
                        // Rows are cumulative percent thresholds. At level 30 (row 2), a roll of
                        // 70 first falls below 90, giving grade 2 and an id of 103 + 5 * (0 to
                        // 19), so 103 to 198.
                        for (int k = 0; k < 5; k++) {
                            if (roll < tiers[tier][k]) {
                                return (short) (101 + k + 5 * randomBelow(20));
                            }
                        }
                    }
                }
                return 0;
            }
            return (short) (randomBelow(11) + 1);
        }
        if (randomBelow(100) < 25) {
            return (short) (10020 + (aimAssist ^ 1) * 20);
        }
        return 0;
    }

    /**
     * Draws the two quick-slot items beside midX near the bottom: the icon from image 0 at column
     * id - 1, a badge from image 20, and the stack count. The sign factor 2 * i - 1 puts slot 0 on
     * the left (icon at midX - 72) and slot 1 on the right (icon at midX + 44). A slot whose item
     * id is 0 is skipped.
     */
    private void drawQuickSlots() {
        for (int i = 0; i < 2; i++) {
            if (state.consumables[state.quickSlots[i]].id != 0) {
                drawRegion(midX + (2 * i - 1) * (44 + 28 * (1 - i) + 0), canvasSize.y - 33 - 0 - 17, 28, 28, images[0],
                        (state.consumables[state.quickSlots[i]].id - 1) * 28, 0);
                drawRegion(midX + (2 * i - 1) * (38 + 11 * (1 - i) + 0), canvasSize.y - 16 - 0 - 17, 11, 12, images[20], 98, 0);
                drawSmallNumber(state.consumables[state.quickSlots[i]].count, midX + (2 * i - 1) * (28 + 10 * i + 0), canvasSize.y - 18 - 0 - 17);
            }
        }
    }

    final void drawHud() {
        mapRenderer.drawBallLevels();
        // While a target panel is flagged it replaces the kill counter in the top right.
        if (targetInfo.panelShown != 0) {
            drawTargetPanel();
        } else {
            drawSmallNumber(state.shownKillCount, screenSize.x - 4 - 7, 20);
        }
        drawQuickSlots();
        drawTime(0, 5, elapsedSeconds);
        // Soft-key labels are drawn only on the field screen (state 3) with no message box. Set 9
        // is used while the menu is open, and set 1 otherwise.
        if (screenState == 3 && messageBox.type == 0) {
            if (fieldMenu.menuPage != 0) {
                drawSoftKeyLabels(-1, 9);
                return;
            }
            drawSoftKeyLabels(-1, 1);
        }
    }

    /**
     * Right-aligns the target's name 8 pixels from the edge. It is drawn four times in the black
     * font at one-pixel offsets, then once in white on top, giving an outline. The level badge and
     * number follow.
     */
    private void drawTargetPanel() {
        lastText = trimRight(targetInfo.label);
        int x = screenSize.x - fontWhite.measureChars(targetInfo.label.toCharArray(), 0, targetInfo.label.length()) - 8;
        ClipCanvas.setFont(fontBlack);
        drawTextLeftAt(targetInfo.label, x, 3);
        drawTextLeftAt(targetInfo.label, x - 1, 2);
        drawTextLeftAt(targetInfo.label, x + 1, 2);
        drawTextLeftAt(targetInfo.label, x, 1);
        ClipCanvas.setFont(fontWhite);
        drawTextLeftAt(targetInfo.label, x, 2);
        lastText = formatNumber(targetInfo.targetLevel);
        drawViewRegion(images[31], screenSize.x - images[31].getWidth() - 27 - 5 - 7, 2 + fontWhite.getHeight(), images[31].getWidth(),
                images[31].getHeight(), 0, 0);
        drawNumber(targetInfo.targetLevel, screenSize.x - 15, 1 + fontWhite.getHeight() + 17, 9, 12, images[20], 0, 0, -1);
        if (targetInfo.hpBarWidth > 0) {
            // The hp bar is at most 62 pixels wide. Each of the four fills is inset or thinner
            // than the last, from the black border to a single bright top line.
            Rect destRect = new Rect(screenSize.x - 62 + viewOffsetX - 7, 2 + fontWhite.getHeight() + 12 + viewOffsetY, targetInfo.hpBarWidth > 62 ? 62 : targetInfo.hpBarWidth, 7);
            fillRectArea(destRect, rgb(0, 0, 0));
            destRect.y++;
            destRect.height = 5;
            destRect.x++;
            destRect.width -= 2;
            fillRectArea(destRect, rgb(107, 0, 0));
            destRect.y++;
            destRect.height = 3;
            fillRectArea(destRect, rgb(181, 0, 0));
            destRect.y++;
            destRect.height = 1;
            fillRectArea(destRect, rgb(255, 73, 0));
        }
        // Marks a 68x40 area at the view's top right dirty so the panel area is repainted on later
        // frames.
        MapRenderer.markDirty(viewOrigin.x + 170, viewOrigin.y, 68, 40);
    }

    // per-frame work of the room-scroll screen (screenState 4); scrollRoom() does all of it
    final void updateRoomScroll() {
    }

    /**
     * advanceTurn resets it to 0 each turn; nothing else in this class writes or reads it.
     */
    static int inputLatch;
    // 0 normal field drawing; MapRenderer sets 1/2 during full-screen skills
    static int fullScreenSkill;
    // rooms entered through an exit this stage
    static int roomsVisited;
    // set to 3 when a menu page opens
    static int pendingDelay;
}
