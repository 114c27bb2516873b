public final class GameScreen extends PowCanvas {

    public GameScreen() {
        super(owner);
    }

    public final void updateState() {
        if (commandQueue.pending != 0) {
            commandQueue.clear();
            ((PowCanvas) this).updateScreenState();
            updateTimer(0);
            return;
        }
        if (menuState.mode != 0) {
            handleMenuKey();
            ((PowCanvas) this).updateScreenState();
            updateTimer(0);
            return;
        }
        gfx.endFrame();
        ((PowCanvas) this).updateScreenState();
        advanceTurn();
        if (!super.paused) {
            updateTimer(1);
        } else {
            updateTimer(0);
        }
    }

    public final void changeMode(int index) {
        switch (index) {
            case 1:
                ((PowCanvas) this).clearCachedImages();
                for (int y = 0; y < 9; y++) {
                    for (int x = 0; x < 9; x++) {
                        revealed[y][x] = 1;
                    }
                }
                gfx.beginFrame();
                if (menuState.mode != 0) {
                    commandQueue.queue(170);
                    switch (menuState.mode) {
                        case 1:
                            screenController.drawTitle();
                            break;
                        case 2:
                            screenController.openMenu(0);
                            screenController.drawBattle();
                            break;
                        case 3:
                            screenController.setupCharacters();
                            break;
                        case 4:
                            screenController.loadMapScene();
                            break;
                        default:
                            break;
                    }
                }
                if (commandQueue.pending != 0) {
                    commandQueue.flush();
                    screenController.drawScreen();
                }
                return;
            case 2:
                return;
        }
        if (commandQueue.pending != 0) {
            if (commandQueue.sent != 0) {
                commandQueue.flush();
            }
            screenController.drawScreen();
            return;
        }
        if (menuState.mode != 0) {
            if (menuState.dirty != 0) {
                switch (menuState.mode) {
                    case 1:
                        commandQueue.queue(170);
                        screenController.drawTitle();
                        break;
                    case 2:
                        screenController.openMenu(1);
                        break;
                    case 3:
                        commandQueue.queue(170);
                        screenController.setupCharacters();
                        break;
                    case 4:
                        commandQueue.queue(170);
                        screenController.loadMapScene();
                        break;
                    default:
                        break;
                }
                menuState.dirty = 0;
            }
            if (menuState.mode == 2) {
                screenController.drawBattle();
                return;
            }
            return;
        }
        gfx.beginFrame();
    }

    private void handleMenuKey() {
        byte[] modeTable = {0, 3, 0, 2, 4, 0, 0};
        byte[] sizeTable = {0, 3, 0, 5, 3, 0, 0};
        switch (keyCode) {
            case -7:
                redraw = 1;
                if (menuState.mode == 1) {
                    images[10] = null;
                    images[17] = null;
                    menuState.mode = 0;
                    ((PowCanvas) this).playSound(-1);
                    return;
                }
                menuState.mode = 1;
                cursor[1] = savedX[0];
                cursor[2] = savedY[0];
                menuSize = 7;
                break;
            case -5:
            case 53:
                if (cursor[0] == 10 && cursor[1] == 4) {
                    cursor[0] = 5;
                    cursor[1] = 3;
                    prevScreenState = screenState;
                    screenState = 2;
                    screenController.clearCache();
                } else if (menuState.mode == 1) {
                    if (modeTable[cursor[1]] != 0) {
                        menuState.mode = modeTable[cursor[1]];
                        menuSize = sizeTable[cursor[1]];
                        redraw = 1;
                        savedX[0] = (short) cursor[1];
                        savedY[0] = (short) cursor[2];
                        cursor[1] = 0;
                        pendingDelay = 3;
                    } else {
                        switch (cursor[1]) {
                            case 0:
                                redraw = 1;
                                images[10] = null;
                                images[17] = null;
                                menuState.mode = 0;
                                ((PowCanvas) this).playSound(-1);
                                break;
                            case 2:
                                if (unitCount <= 0 && specialCount == 0 && statusEffects[0] == 0) {
                                    if (((PowCanvas) this).saveGame() != 0) {
                                        commandQueue.send(0);
                                        break;
                                    }
                                } else {
                                    commandQueue.send(7);
                                    break;
                                }
                                break;
                            case 5:
                                commandQueue.send(5);
                                break;
                            case 6:
                                commandQueue.send(28);
                                redraw = 1;
                                break;
                            default:
                                break;
                        }
                    }
                } else if (menuState.mode == 3) {
                    ((PowCanvas) this).setMenuIndex(1);
                    menuState.dirty = 1;
                }
                break;
            case -4:
            case 54:
                switch (menuState.mode) {
                    case 2:
                    case 4:
                        cursor[1]++;
                        if (cursor[1] >= menuSize) {
                            cursor[1] = 0;
                        }
                        menuState.dirty = 1;
                        break;
                    case 3:
                        ((PowCanvas) this).setMenuIndex(1);
                        menuState.dirty = 1;
                        break;
                    default:
                        break;
                }
                break;
            case -3:
            case 52:
                switch (menuState.mode) {
                    case 2:
                    case 4:
                        cursor[1]--;
                        if (cursor[1] < 0) {
                            cursor[1] = menuSize - 1;
                        }
                        menuState.dirty = 1;
                        break;
                    case 3:
                        ((PowCanvas) this).setMenuIndex(0);
                        menuState.dirty = 1;
                        break;
                    default:
                        break;
                }
                break;
            case -2:
            case 56:
                switch (menuState.mode) {
                    case 1:
                    case 3:
                        cursor[1]++;
                        if (cursor[1] >= menuSize) {
                            cursor[1] = 0;
                        }
                        if (cursor[1] == 1 && menuState.mode == 3 && !hasItems) {
                            cursor[1] = 2;
                        }
                        if (cursor[1] == 2 && menuState.mode == 1 && (unitCount > 0 || specialCount != 0 || statusEffects[0] != 0)) {
                            cursor[1]++;
                        }
                        levelIndex();
                        menuState.dirty = 1;
                        break;
                    default:
                        break;
                }
                break;
            case -1:
            case 50:
                switch (menuState.mode) {
                    case 1:
                    case 3:
                        cursor[1]--;
                        if (cursor[1] < 0) {
                            cursor[1] = menuSize - 1;
                        }
                        if (cursor[1] == 1 && menuState.mode == 3 && !hasItems) {
                            cursor[1] = 0;
                        }
                        if (cursor[1] == 2 && menuState.mode == 1 && (unitCount > 0 || specialCount != 0 || statusEffects[0] != 0)) {
                            cursor[1]--;
                        }
                        levelIndex();
                        menuState.dirty = 1;
                        break;
                    default:
                        break;
                }
                break;
            case 35:
                switch (menuState.mode) {
                    case 2:
                        redraw = cycleSlot(1);
                        break;
                    default:
                        break;
                }
                break;
            case 42:
                switch (menuState.mode) {
                    case 2:
                        redraw = cycleSlot(0);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    static int cycleSlot(int slot) {
        if (player.slots[cursor[1]].id == 0 || player.equipIds[slot] == cursor[1]) {
            return 0;
        }
        if (cursor[1] == player.equipIds[slot + 1 & 1]) {
            int id = player.equipIds[slot];
            player.equipIds[slot] = player.equipIds[slot + 1 & 1];
            player.equipIds[slot + 1 & 1] = id;
        } else {
            player.equipIds[slot] = (byte) cursor[1];
        }
        return 1;
    }

    static void clampStats() {
        if (player.hp > player.maxHp) {
            player.hp = player.maxHp;
        }
        if (player.mp > player.maxMp) {
            player.mp = player.maxMp;
        }
    }

    private static int abs(int a) {
        if (a < 0) {
            return -a;
        }
        return a;
    }

    private boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        int halfW = (w1 + w2) / 2;
        int halfH = (h1 + h2) / 2;
        int dx = x1 + w1 / 2 - (x2 + w2 / 2);
        int dy = y1 + h1 / 2 - (y2 + h2 / 2);
        int absDx = abs(dx);
        int absDy = abs(dy);
        return absDx < halfW && absDy < halfH;
    }

    private void attackUnit(int unit, int attack) {
        units[unit].state = 1;
        if (attack > -1) {
            units[unit].dirs[0] = units[unit].dir = octantTo(units[unit].pos[0], player.pos[0]);
        } else {
            units[unit].dirs[0] = units[unit].dir = octantTo(units[unit].pos[0], target.pos);
        }
        switch (attack) {
            case -2:
                units[unit].moveType = 2;
                units[unit].hp -= player.luck << 1 > 50 ? 50 : player.luck << 1;
                ((PowCanvas) this).playSound(4);
                break;
            case -1:
                units[unit].hp -= player.luck > 30 ? 30 : player.luck;
                ((PowCanvas) this).playSound(3);
                break;
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8: {
                int dmg;
                units[unit].hp -= (dmg = player.attack + player.bonus - units[unit].defense - units[unit].defBonus) > 0 ? dmg : 1;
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
                units[unit].hp -= (dmg = player.attack + player.bonus + player.attack * player.weaponLevels[attack - 12] / GameTables.attackDivisors[attack - 12] - units[unit].defense
                        - units[unit].defBonus) > 0 ? dmg : 1;
                break;
            }
            default:
                break;
        }
        if (units[unit].hp < 1) {
            units[unit].hp = 0;
            units[unit].frame[0] = 3;
        } else {
            units[unit].frame[0] = 0;
        }
        applyUnitStats(unit);
        units[unit].hitPos = units[unit].pos[0];
        units[unit].targetIdx = -1;
        units[unit].action[0] = 2;
        if (units[unit].kind < 200 && ((PowCanvas) this).randomIndex(1000) < 150 && units[unit].hp > 0) {
            chooseAttack(unit, 1);
        }
    }

    private void chooseAttack(int unit, int mode) {
        units[unit].action[0] = (byte) (6 + tables.dropRoll[((PowCanvas) this).randomIndex(4)] - 1);
        if (units[unit].action[0] < 6 && units[unit].action[0] > 21) {
            units[unit].action[0] = 1;
        } else {
            switch (units[unit].action[0]) {
                case 9:
                case 10:
                    if (units[unit].healCount > 3) {
                        units[unit].action[0] = 1;
                    } else if (units[unit].maxHp >> 1 > units[unit].hp) {
                        units[unit].healCount++;
                    } else {
                        units[unit].action[0] = 1;
                    }
                    break;
                case 11:
                case 12:
                case 13:
                    if (mode != 0) {
                        units[unit].action[0] = 1;
                    }
                    break;
                default:
                    break;
            }
        }
        units[unit].dirs[0] = units[unit].dir = directionTo(units[unit].pos[0], player.pos[0]);
    }

    final void checkHits() {
        Point reach = new Point();
        for (int i = 0; i < enemyTotal; i++) {
            if (enemies[i].active != 0 && enemies[i].hp > 0) {
                switch (player.state[0]) {
                    case 13:
                        if (rectsOverlap(player.pos[0].x + GameTables.spriteOffsetX[player.dir[0] >> 1], player.pos[0].y + GameTables.spriteOffsetY[player.dir[0] >> 1],
                                GameTables.spriteW[player.dir[0] >> 1], GameTables.spriteH[player.dir[0] >> 1], enemies[i].pos.x - 8, enemies[i].pos.y - 8,
                                18, 18)) {
                            damageUnit(i);
                        }
                        break;
                    case 22:
                        if (isFacing(player.pos[0], enemies[i].pos, player.dir[0]) != 0) {
                            strikeUnit(i, GameTables.hitRange[player.stageId]);
                        }
                        break;
                    case 23:
                    case 24:
                        strikeUnit(i, 45);
                        break;
                    case 25:
                        if ((player.dir[0] + (player.frame[0] >> 1 << 1) & 7) == directionTo(player.pos[0], enemies[i].pos)) {
                            strikeUnit(i, GameTables.hitRange[player.stageId]);
                        }
                        break;
                    case 26:
                    case 27:
                        reach.x = (short) (player.pos[0].x + GameTables.rangeOffsetX[player.dir[0] >> 1]);
                        reach.y = (short) (player.pos[0].y + GameTables.rangeOffsetY[player.dir[0] >> 1]);
                        if (distanceToSquare(reach, enemies[i].pos) <= 35) {
                            damageUnit(i);
                        }
                        break;
                    case 28:
                    case 29:
                    case 30:
                        damageUnit(i);
                        break;
                    default:
                        tryHitAt(i, GameTables.hitRange[player.stageId]);
                        break;
                }
            }
        }
    }

    // Fills the HUD panel that shows the last unit hit.
    private static void applyUnitStats(int unit) {
        dropTable.flag = 1;
        dropTable.kind = 10;
        dropTable.count = units[unit].reward;
        dropTable.value = (short) (units[unit].hp * 60 / units[unit].maxHp);
        if (units[unit].kind < 200) {
            dropTable.name = tables.name;
            return;
        }
        dropTable.value >>= 1;
        dropTable.name = GameTables.specialName[units[unit].kind - 201];
    }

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
    private static int distanceToSquare(Point a, Point b) {
        int dx = a.x - b.x;
        int dy = a.y - b.y;
        int squared = dx * dx + dy * dy;
        int absX = dx < 0 ? -dx : dx;
        int absY = dy < 0 ? -dy : dy;
        int root;
        for (root = absX > absY ? absX : absY; root * root < squared; root += 2) {
        }
        root--;
        if (root * root < squared) {
            root++;
        }
        return root;
    }

    private void tryAttackAt(int unit, int range) {
        if (player.dir[0] == directionTo(player.pos[0], units[unit].pos[0])) {
            approachUnit(unit, range);
        }
    }

    private void tryDefendAt(int unit, int range) {
        if (units[unit].dirs[0] == directionTo(units[unit].pos[0], player.pos[0])) {
            tryRangedAt(unit, range);
        }
    }

    private void tryHitAt(int unit, int range) {
        if (player.dir[0] == directionTo(player.pos[0], enemies[unit].pos)) {
            strikeUnit(unit, range);
        }
    }

    private void approachUnit(int unit, int range) {
        if (distanceToSquare(player.pos[0], units[unit].pos[0]) <= range) {
            finishAttack(unit);
        }
    }

    private void tryRangedAt(int unit, int range) {
        if (distanceToSquare(player.pos[0], units[unit].pos[0]) <= range) {
            applyRangedEffect(unit);
        }
    }

    private void strikeUnit(int unit, int range) {
        if (distanceToSquare(player.pos[0], enemies[unit].pos) <= range) {
            damageUnit(unit);
        }
    }

    private void finishAttack(int unit) {
        Point reach = new Point();
        if (units[unit].action[0] > 5) {
            return;
        }
        attackUnit(unit, player.state[0]);
        if (player.combo > 1 && player.state[0] < 12) {
            units[unit].moveType = 1;
        }
        switch (player.state[0]) {
            case 12:
                player.frame[0] = 5;
                units[unit].moveType = 2;
                break;
            case 14:
            case 22:
                units[unit].moveType = 2;
                break;
            case 20:
                units[unit].state = (byte) (((PowCanvas) this).randomIndex(2) + 1);
                units[unit].moveType = 0;
                break;
            case 21:
                units[unit].moveType = 5;
                break;
            case 24:
                units[unit].moveType = 5;
            case 23:
                beginSpecial(unit);
                break;
            case 25:
                units[unit].moveType = 2;
            case 29:
                beginSpecial(unit);
                break;
            case 27:
                units[unit].moveType = 5;
            case 26:
                units[unit].state = 2;
                reach.x = (short) (player.pos[0].x + GameTables.rangeOffsetX[player.dir[0] >> 1]);
                reach.y = (short) (player.pos[0].y + GameTables.rangeOffsetY[player.dir[0] >> 1]);
                units[unit].dirs[0] = units[unit].dir = octantTo(units[unit].pos[0], reach);
                break;
            default:
                break;
        }
        if (units[unit].moveType != 0) {
        }
        ((PowCanvas) this).playSound(16);
    }

    private void applyRangedEffect(int unit) {
        switch (units[unit].action[0]) {
            case 6:
                units[unit].frame[0] = 5;
                player.stunTime = 2;
                break;
            case 8:
            case 16:
                player.stunTime = 2;
                break;
            case 14:
                player.stunCount = ((PowCanvas) this).randomIndex(2) + 1;
                break;
            case 15:
                player.stunTime = 5;
                break;
            case 18:
                player.stunTime = 5;
            case 17:
                openMenuPanel();
                break;
            case 19:
                player.stunTime = 2;
                openMenuPanel();
                break;
            case 21:
                player.stunTime = 5;
            case 20:
                player.stunCount = 2;
                break;
            default:
                break;
        }
        setPlayerCursor(unit);
    }

    // Applies damage to the player; negative indices refer to projectiles.
    private void setPlayerCursor(int unit) {
        if (unit > -1) {
            player.dir[0] = player.dirNext = octantTo(player.pos[0], units[unit].pos[0]);
            switch (units[unit].action[0]) {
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
                    int amount = (raw = units[unit].power + units[unit].atkBonus + units[unit].power / GameTables.attackDivisors[units[unit].action[0] - 6] - player.defense
                            - player.defBonus) > 0 ? raw : 1;
                    if (player.hp > amount) {
                        player.hp -= amount;
                        break;
                    }
                    player.hp = 0;
                    break;
                }
                default: {
                    int raw;
                    int amount = (raw = units[unit].power + units[unit].atkBonus - player.defense - player.defBonus) > 0 ? raw : 1;
                    if (player.hp > amount) {
                        player.hp -= amount;
                        break;
                    }
                    player.hp = 0;
                    break;
                }
            }
        } else {
            player.dir[0] = player.dirNext = (minions[unit + 3].dir << 1) + 4 & 7;
            int raw;
            int amount = (raw = minions[unit + 3].damage - player.defense - player.defBonus) > 0 ? raw : 1;
            if (player.hp > amount) {
                player.hp -= amount;
            } else {
                player.hp = 0;
            }
        }
        if (unit > -1) {
            applyUnitStats(unit);
        }
        player.prevPos = player.pos[0];
        player.stunCount = 1;
        player.turnTimer = -1;
        player.frame[0] = 0;
        player.state[0] = 9;
        if (player.stunTime != 0) {
            ((PowCanvas) this).playSound(4);
        } else {
            ((PowCanvas) this).playSound(16);
        }
        if (player.hp < 1) {
            player.hp = 0;
            player.state[0] = 10;
        }
    }

    private void beginSpecial(int unit) {
        units[unit].abilityTimer = 1;
        units[unit].abilityStep = 0;
        shakeTimer = 7;
        ((PowCanvas) this).playSound(13);
        if (shakeFrames == null) {
            shakeDuration = ((PowCanvas) this).loadFrames(60);
            shakeFrames = new byte[GameTables.mapData.length];
            for (int i = 0; i < GameTables.mapData.length; i++) {
                shakeFrames[i] = GameTables.mapData[i];
            }
        }
    }

    private void openMenuPanel() {
        player.flashTimer = 1;
        player.flashStep = 0;
        ((PowCanvas) this).playSound(13);
        if (flashFrames == null) {
            flashDuration = ((PowCanvas) this).loadFrames(60);
            flashFrames = GameTables.mapData;
        }
    }

    private void damageUnit(int unit) {
        enemies[unit].hp -= player.attack + player.bonus;
        ((PowCanvas) this).playSound(3);
        enemies[unit].flash = 2;
        if (enemies[unit].hp < 1) {
            enemies[unit].anim = 12;
            int tile = enemies[unit].tile.y * mapGrid.size.x + enemies[unit].tile.x;
            mapGrid.tiles[mapGrid.offset + tile] = 0;
        }
    }

    final void scanUnits(int source) {
        Point reach = new Point();
        for (int i = 0; i < unitCount; i++) {
            short unit = unitOrder[i];
            if (units[unit].hp > 0 && units[unit].alive != 0 && units[unit].action[0] < 6) {
                switch (source) {
                    case -2:
                    case -1:
                        if (distanceToSquare(target.pos, units[unit].pos[0]) <= 35) {
                            attackUnit(unit, target.kind);
                            ((PowCanvas) this).playSound(4);
                        }
                        break;
                    case 0:
                        switch (player.state[0]) {
                            case 13:
                                if (rectsOverlap(player.pos[0].x + GameTables.spriteOffsetX[player.dir[0] >> 1], player.pos[0].y + GameTables.spriteOffsetY[player.dir[0] >> 1],
                                        GameTables.spriteW[player.dir[0] >> 1], GameTables.spriteH[player.dir[0] >> 1], units[unit].pos[0].x - 8,
                                        units[unit].pos[0].y - 8, 17, 17)) {
                                    attackUnit(unit, player.state[0]);
                                    ((PowCanvas) this).playSound(3);
                                }
                                break;
                            case 22:
                                if (isFacing(player.pos[0], units[unit].pos[0], player.dir[0]) != 0) {
                                    approachUnit(unit, GameTables.hitRange[player.stageId]);
                                }
                                break;
                            case 23:
                            case 24:
                                approachUnit(unit, 45);
                                break;
                            case 25:
                                if ((player.dir[0] + (player.frame[0] >> 1 << 1) & 7) == directionTo(player.pos[0], units[unit].pos[0])) {
                                    approachUnit(unit, GameTables.hitRange[player.stageId]);
                                }
                                break;
                            case 26:
                            case 27:
                                reach.x = (short) (player.pos[0].x + GameTables.rangeOffsetX[player.dir[0] >> 1]);
                                reach.y = (short) (player.pos[0].y + GameTables.rangeOffsetY[player.dir[0] >> 1]);
                                if (distanceToSquare(reach, units[unit].pos[0]) <= 35) {
                                    finishAttack(unit);
                                }
                                break;
                            case 28:
                            case 29:
                            case 30:
                                finishAttack(unit);
                                break;
                            default:
                                tryAttackAt(unit, GameTables.hitRange[player.stageId]);
                                break;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    final void tickEffects() {
        if (turnTimer < stages[stageIndex].time) {
            switch (statusEffects[0]) {
                case 0:
                    return;
                default: {
                    if (statusEffects[0] < 200 && effectCount != 0 || budget == 0) {
                        break;
                    }
                    int i = ((PowCanvas) this).randomIndex(budget);
                    gfx.drawEffectSprite(statusEffects[0], spawnPoints[i].x, spawnPoints[i].y, spawnPoints[i].type);
                    statusEffects[1]--;
                    if (statusEffects[1] < 1) {
                        for (int i2 = 0; i2 < 12; i2++) {
                            statusEffects[i2] = statusEffects[i2 + 2];
                        }
                    }
                    break;
                }
            }
        }
    }

    static int spendBudget(int stage) {
        byte[] baseCost = {5, 6, 7, 10, 15, 7, 10, 10, 8, 9, 10, 5, 6, 7, 9, 12, 20, 20, 20};
        byte[] weaponCost = {3, 4, 5, 3, 4, 3, 3, 5, 3, 4, 5, 3, 4, 5, 5, 6, 5, 5, 5};
        int cost = 0;
        if (stage >= 12 && stage <= 30) {
            cost = baseCost[stage - 12] + (player.weaponLevels[stage - 12] - 1) * weaponCost[stage - 12];
        }
        if (cost > player.mp) {
            return 0;
        }
        player.mp -= cost;
        return cost;
    }

    static int findRepeatedChoice() {
        if (choices[0] > -1) {
            if (choiceCount >= 3) {
                if (choices[0] == choices[1] || choices[0] == choices[2] || choices[0] == choices[3]) {
                    return 1;
                }
                return 0;
            } else if (choices[0] == choices[1] || choices[0] == choices[2]) {
                return 1;
            }
        }
        return 0;
    }

    // Shrinks a step until the two probed map cells are passable.
    final int findFreeDistance(Point a, int dist, int dir) {
        int[] cols = new int[2];
        int[] rows = new int[2];
        int[] cells = new int[2];
        do {
            int blocked = 0;
            switch (dir) {
                case 0:
                    cols[0] = (a.x - 12) / 27;
                    cols[1] = (a.x + 12) / 27;
                    rows[0] = rows[1] = (a.y + dist + 6) / 27;
                    break;
                case 2:
                    rows[0] = (a.y - 20) / 27;
                    rows[1] = (a.y + 6) / 27;
                    cols[0] = cols[1] = (a.x + dist - 12) / 27;
                    break;
                case 4:
                    cols[0] = (a.x - 12) / 27;
                    cols[1] = (a.x + 12) / 27;
                    rows[0] = rows[1] = (a.y + dist - 20) / 27;
                    break;
                case 6:
                    rows[0] = (a.y - 20) / 27;
                    rows[1] = (a.y + 6) / 27;
                    cols[0] = cols[1] = (a.x + dist + 12) / 27;
                    break;
                default:
                    break;
            }
            for (int j = 0; j < 2; j++) {
                cells[j] = rows[j] * mapGrid.size.x + cols[j];
                if ((mapGrid.tiles[Math.min(mapGrid.flagOffset + cells[j], mapGrid.tiles.length - 1)] & 1) != 0
                        || mapGrid.tiles[Math.min(mapGrid.offset + cells[j], mapGrid.tiles.length - 1)] != 0) {
                    blocked++;
                }
            }
            if (blocked == 0) {
                return dist;
            }
            int[] r = offsetStep(blocked, dist);
            dist = r[1];
        } while (0 != dist);
        return 0;
    }

    private static int[] offsetStep(int x, int y) {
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
        int[] r = new int[2];
        r[0] = x;
        r[1] = y;
        return r;
    }

    final int[] clampPosition(Point a, int dx, int dy) {
        short[] bound = {18, 144, 270, 396, 522, 648, 774, 900, 1026, 1152, 1278};
        for (int i = 0; i < 11; i++) {
            bound[i] = (short) (bound[i] * 3 / 2);
        }
        Point m = new Point();
        m.x = (short) (a.x + dx);
        m.y = (short) (a.y + dy);
        if (m.x < bound[mapCell.x] + 12) {
            dx = bound[mapCell.x] + 12 - a.x;
            if (edgeState == 1) {
                pushMapEdge(2);
            }
        } else if (m.x > bound[mapCell.x + 1] - 12) {
            dx = bound[mapCell.x + 1] - 12 - a.x;
            if (edgeState == 1) {
                pushMapEdge(4);
            }
        }
        if (m.y < bound[mapCell.y] + 10) {
            dy = bound[mapCell.y] + 10 - a.y;
            if (edgeState == 1) {
                pushMapEdge(3);
            }
        } else if (m.y > bound[mapCell.y + 1] + 10) {
            dy = bound[mapCell.y + 1] + 10 - a.y;
            if (edgeState == 1) {
                pushMapEdge(1);
            }
        }
        int[] r = new int[2];
        r[0] = dx;
        r[1] = dy;
        return r;
    }

    private static void pushMapEdge(int dir) {
        if (edgeCooldown < 0 && stages[stageIndex].exits[dir - 1] != 0) {
            edgeDir = (short) dir;
            switch (dir) {
                case 1:
                    stageIndex += mapGrid.size.x / 7;
                    break;
                case 2:
                    stageIndex--;
                    break;
                case 3:
                    stageIndex -= mapGrid.size.x / 7;
                    break;
                case 4:
                    stageIndex++;
                    break;
                default:
                    break;
            }
            for (int i = 0; i < 4; i++) {
                images[21 + i] = null;
            }
            fadeTimer = 0;
        }
    }

    // Looks for a side step around a blocking tile; 8 means a slide vector was set.
    static int findWalkDirection(Point pos, int dir, int unit) {
        int side = 0;
        int col = pos.x / 27;
        int row = pos.y / 27;
        int cell = col + row * mapGrid.size.x;
        int[] open = {0, 0};
        int[] reachable = {1, 1};
        new Point();
        Point slide;
        if (unit == -1) {
            slide = player.target;
        } else {
            slide = units[unit].target;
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
                int ahead = cell + mapGrid.size.x * side;
                if (0 == (mapGrid.tiles[mapGrid.flagOffset + ahead] & 1) && 0 == mapGrid.tiles[mapGrid.offset + ahead]) {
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
                for (int k = 1; k < 6; k++) {
                    if (col + k < mapGrid.size.x) {
                        int next = cell + k;
                        if (0 == (mapGrid.tiles[mapGrid.flagOffset + next] & 1) && 0 == mapGrid.tiles[mapGrid.offset + next] && reachable[0] != 0) {
                            int nextAhead = cell + k + mapGrid.size.x * side;
                            if (0 == (mapGrid.tiles[mapGrid.flagOffset + nextAhead] & 1) && 0 == mapGrid.tiles[mapGrid.offset + nextAhead]) {
                                open[0] = 1;
                            }
                        } else {
                            reachable[0] = 0;
                        }
                    }
                    if (col - k > -1) {
                        int next = cell - k;
                        if (0 == (mapGrid.tiles[mapGrid.flagOffset + next] & 1) && 0 == mapGrid.tiles[mapGrid.offset + next] && reachable[1] != 0) {
                            int nextAhead = cell - k + mapGrid.size.x * side;
                            if (0 == (mapGrid.tiles[mapGrid.flagOffset + nextAhead] & 1) && 0 == mapGrid.tiles[mapGrid.offset + nextAhead]) {
                                open[1] = 1;
                            }
                        } else {
                            reachable[1] = 0;
                        }
                    }
                    if (open[0] != 0 && open[1] != 0) {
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
                if (0 == (mapGrid.tiles[mapGrid.flagOffset + ahead] & 1) && 0 == mapGrid.tiles[mapGrid.offset + ahead]) {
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
                for (int k = 1; k < 6; k++) {
                    if (row + k < mapGrid.size.y) {
                        int next = cell + k * mapGrid.size.x;
                        if (0 == (mapGrid.tiles[mapGrid.flagOffset + next] & 1) && 0 == mapGrid.tiles[mapGrid.offset + next] && reachable[0] != 0) {
                            int nextAhead = cell + k * mapGrid.size.x + side;
                            if (0 == (mapGrid.tiles[mapGrid.flagOffset + nextAhead] & 1) && 0 == mapGrid.tiles[mapGrid.offset + nextAhead]) {
                                open[0] = 1;
                            }
                        } else {
                            reachable[0] = 0;
                        }
                    }
                    if (row - k > -1) {
                        int next = cell - k * mapGrid.size.x;
                        if (0 == (mapGrid.tiles[mapGrid.flagOffset + next] & 1) && 0 == mapGrid.tiles[mapGrid.offset + next] && reachable[1] != 0) {
                            int nextAhead = cell - k * mapGrid.size.x + side;
                            if (0 == (mapGrid.tiles[mapGrid.flagOffset + nextAhead] & 1) && 0 == mapGrid.tiles[mapGrid.offset + nextAhead]) {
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
        return -1;
    }

    private static int tableLookup(int index, int table) {
        byte[][] t = {{0, 1, 1, 2, 3, 4, 4, 5, 6, 7, 7, 8, 8, 9, 10, 10, 11},
                {0, 2, 3, 4, 6, 7, 8, 9, 11, 13, 14, 16, 17, 18, 20, 21, 23}};
        if (index < 0) {
            return -t[table][Math.min(16, -index)];
        }
        return t[table][Math.min(16, index)];
    }

    // Moves a point with map, bounds and unit collision; returns the used direction, -1 or 9 when blocked.
    final int moveWithCollision(Point a, int dx, int dy, int dir, int unit) {
        int stepX = 0;
        int stepY = 0;
        if (dir == 8) {
            if (unit < 0) {
                dx = player.target.x;
                dy = player.target.y;
            } else {
                dx = units[unit].target.x;
                dy = units[unit].target.y;
            }
        } else {
            if (dx > 0) {
                stepX = findFreeDistance(a, dx, 6);
            } else if (dx < 0) {
                stepX = findFreeDistance(a, dx, 2);
            }
            if (dy > 0) {
                stepY = findFreeDistance(a, dy, 0);
            } else if (dy < 0) {
                stepY = findFreeDistance(a, dy, 4);
            }
        }
        switch (dir) {
            case 0:
            case 4:
                if (0 == stepY) {
                    return -1;
                }
                break;
            case 1:
                if (stepX != 0 && stepY != 0) {
                    break;
                }
                if (stepX != 0) {
                    dir = 2;
                    stepX = findFreeDistance(a, tableLookup(dx, 1), 2);
                    break;
                }
                if (stepY != 0) {
                    dir = 0;
                    stepY = findFreeDistance(a, tableLookup(dy, 1), 0);
                    break;
                }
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
                    stepX = findFreeDistance(a, tableLookup(dx, 1), 2);
                    break;
                }
                if (stepY != 0) {
                    dir = 4;
                    stepY = findFreeDistance(a, tableLookup(dy, 1), 4);
                    break;
                }
                return -1;
            case 5:
                if (stepX != 0 && stepY != 0) {
                    break;
                }
                if (stepX != 0) {
                    dir = 6;
                    stepX = findFreeDistance(a, tableLookup(dx, 1), 6);
                    break;
                }
                if (stepY != 0) {
                    dir = 4;
                    stepY = findFreeDistance(a, tableLookup(dy, 1), 4);
                    break;
                }
                return -1;
            case 7:
                if (stepX != 0 && stepY != 0) {
                    break;
                }
                if (stepX != 0) {
                    dir = 6;
                    stepX = findFreeDistance(a, tableLookup(dx, 1), 6);
                    break;
                }
                if (stepY != 0) {
                    dir = 0;
                    stepY = findFreeDistance(a, tableLookup(dy, 1), 0);
                    break;
                }
                return -1;
            case 8: {
                new Point();
                Point slide;
                if (unit == -1) {
                    slide = player.target;
                } else {
                    slide = units[unit].target;
                }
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
        int[] e = clampPosition(a, stepX, stepY);
        int moveX = e[0];
        int moveY = e[1];
        if (moveX != 0 || moveY != 0) {
            int[] e2 = nudgeUnit(a, moveX, moveY, unit);
            moveX = e2[0];
            moveY = e2[1];
            if (moveX == 0 && moveY == 0) {
                return 9;
            }
        }
        a.x += moveX;
        a.y += moveY;
        return dir;
    }

    // Shortens a step that would bring a unit (or the player when unit < 0) too close to another body.
    private int[] nudgeUnit(Point a, int dx, int dy, int unit) {
        int steps = 0;
        Point m = new Point();
        m.x = (short) (a.x + dx);
        m.y = (short) (a.y + dy);
        if (unit <= -1) {
            for (int i = 0; i < unitCount; i++) {
                short other = unitOrder[i];
                if (units[other].action[0] != 3) {
                    int dist = distanceToSquare(m, units[other].pos[0]);
                    if (dist < distanceToSquare(a, units[other].pos[0]) && dist < 20) {
                        int tries = 0;
                        do {
                            if (abs(m.x - units[other].pos[0].x) > 27 || abs(m.y - units[other].pos[0].y) > 27) {
                                break;
                            }
                            int[] stepped = offsetStep(dx, dy);
                            dx = stepped[0];
                            dy = stepped[1];
                            m.x = (short) (a.x + dx);
                            m.y = (short) (a.y + dy);
                        } while (++tries <= 16);
                    }
                }
            }
        } else {
            int dist = distanceToSquare(m, player.pos[0]);
            if (dist < distanceToSquare(a, player.pos[0]) && dist < 20) {
                do {
                    if (abs(m.x - player.pos[0].x) > 27 || abs(m.y - player.pos[0].y) > 27) {
                        break;
                    }
                    int[] stepped = offsetStep(dx, dy);
                    dx = stepped[0];
                    dy = stepped[1];
                    m.x = (short) (a.x + dx);
                    m.y = (short) (a.y + dy);
                } while (++steps <= 16);
            }
        }
        int[] r = new int[2];
        r[0] = dx;
        r[1] = dy;
        return r;
    }

    final void aimAtNearest() {
        int nearest;
        if (cursorActive != 0 && (nearest = findNearest()) > -1) {
            player.dir[0] = player.dirNext = directionTo(player.pos[0], units[nearest].pos[0]);
        }
    }

    private int findNearest() {
        short nearest = -1;
        int dist = 50;
        for (int i = 0; i < unitCount; i++) {
            short unit = unitOrder[i];
            int dist1;
            if (dist > (dist1 = distanceToSquare(units[unit].pos[0], player.pos[0])) && units[unit].hp > 0) {
                dist = dist1;
                nearest = unit;
            }
        }
        return nearest;
    }

    private void updateEnemyAI(int unit) {
        byte[] adjust = {-2, -1, 0, 0, 0, 0, 1, 2};
        int dist;
        int nearby;
        if ((dist = distanceToSquare(player.pos[0], units[unit].pos[0])) < 90) {
            nearby = 1;
        } else {
            nearby = 0;
        }
        units[unit].frame[0] = 0;
        int choice = ((PowCanvas) this).randomIndex(1000);
        byte toward = directionFacing(units[unit].pos[0]);
        switch (units[unit].kind) {
            case 201:
            case 203:
                if (choice < 150 + nearby * 300) {
                    units[unit].action[0] = 0;
                    units[unit].dirs[0] = units[unit].dir = (byte) (toward + adjust[choice & 7] & 7);
                    return;
                }
                if (choice < 850 - nearby * 100) {
                    if (nearby != 0) {
                        if (dist <= 45 && player.state[0] != 9 && player.state[0] != 10 && player.state[0] < 12) {
                            units[unit].action[0] = 1;
                            units[unit].dirs[0] = units[unit].dir = directionTo(units[unit].pos[0], player.pos[0]);
                            setPlayerCursor(unit);
                            return;
                        }
                        units[unit].action[0] = 0;
                        units[unit].dirs[0] = units[unit].dir = (byte) (toward + adjust[choice & 7] & 7);
                        return;
                    }
                    units[unit].action[0] = 0;
                    units[unit].dirs[0] = units[unit].dir = (byte) (units[unit].dirs[0] + adjust[choice & 7] & 7);
                    return;
                }
                units[unit].action[0] = 0;
                if (nearby != 0) {
                    units[unit].dirs[0] = units[unit].dir = (byte) (choice & 7);
                    return;
                }
                units[unit].dirs[0] = units[unit].dir = (byte) (units[unit].dirs[0] + adjust[choice & 7] & 7);
                return;
            case 202:
                units[unit].action[0] = 1;
                units[unit].spriteCycle = 15;
                spawnMinion(unit);
                return;
            default:
                if (choice < 150) {
                    chooseAttack(unit, 0);
                    return;
                }
                if (choice < 350) {
                    if (dist <= 60 && (player.state[0] != 9 || player.frame[0] >= 6) && player.state[0] != 10 && player.state[0] < 12) {
                        units[unit].action[0] = 1;
                        units[unit].dirs[0] = units[unit].dir = directionTo(units[unit].pos[0], player.pos[0]);
                        return;
                    }
                } else {
                    units[unit].dir = toward;
                    units[unit].dirs[0] = toward;
                }
                return;
        }
    }

    private static byte directionFacing(Point a) {
        int dx = player.pos[0].x - a.x;
        int dy = player.pos[0].y - a.y;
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

    private static void spawnMinion(int unit) {
        byte[] dxTable = {-1, -15, -1, 5};
        byte[] dyTable = {-5, -13, -30, -13};
        int dir = units[unit].dirs[0] >> 1;
        for (int i = 0; i < 3; i++) {
            if (minions[i].active == 0) {
                minions[i].active = 1;
                minions[i].pos[0].x = minions[i].pos[1].x = (short) (units[unit].pos[0].x + dxTable[dir]);
                minions[i].pos[0].y = minions[i].pos[1].y = (short) (units[unit].pos[0].y + dyTable[dir]);
                minions[i].dir = (byte) dir;
                minions[i].age = 0;
                minions[i].damage = units[unit].power;
                if ((dir & 1) != 0) {
                    minions[i].width = 11;
                    minions[i].height = 2;
                    return;
                }
                minions[i].width = 2;
                minions[i].height = 11;
                return;
            }
        }
    }

    final void updateUnits() {
        byte[] pace = {20, 20, 25};
        for (int i = 0; i < unitCount; i++) {
            short unit = unitOrder[i];
            units[unit].action[0] = Math.min(units[unit].action[0], units[unit].frames[units[unit].dirs[0]].length - 1);
            units[unit].frame[0]++;
            units[unit].spriteCycle--;
            short frameId = units[unit].frames[units[unit].dirs[0]][units[unit].action[0]][units[unit].frame[0]];
            if (units[unit].bonusTimer > 0 && --units[unit].bonusTimer < 1) {
                units[unit].atkBonus = 0;
            }
            if (units[unit].defTimer > 0 && --units[unit].defTimer < 1) {
                units[unit].defBonus = 0;
            }
            if (units[unit].action[0] == 3) {
                if (frameId > 200) {
                    removeUnit(unit);
                    if (turnTimer < 1 && 0 == statusEffects[0] && units[unit].kind != 202) {
                        if (specialCount != 0) {
                            edgeState = 4;
                            edgeCooldown = 22;
                        } else {
                            edgeState = 3;
                            edgeCooldown = 5;
                        }
                    }
                }
            } else {
                if (frameId > 200) {
                    if (units[unit].hp < 1) {
                        units[unit].action[0] = 3;
                    } else {
                        units[unit].action[0] = 0;
                    }
                    units[unit].frame[0] = 0;
                    if (units[unit].kind < 200) {
                        fadeB = null;
                        fadeA = null;
                    }
                }
                if (units[unit].spriteCycle < 1) {
                    units[unit].alive = 1;
                    units[unit].spriteCycle = 6;
                    if (units[unit].action[0] == 0) {
                        updateEnemyAI(unit);
                    }
                }
                if (units[unit].kind != 202) {
                    int heading = units[unit].dir;
                    if (units[unit].alive != 0) {
                        int dy = 0;
                        int dx = 0;
                        switch (units[unit].action[0]) {
                            case 0:
                                dx = GameTables.stepX[heading];
                                dy = GameTables.stepY[heading];
                                break;
                            case 1:
                            case 4:
                            case 5:
                                dx = GameTables.stepX[units[unit].dirs[0]] / 3;
                                dy = GameTables.stepY[units[unit].dirs[0]] / 3;
                                break;
                            case 2:
                                if (units[unit].moveType > 0) {
                                    units[unit].moveType--;
                                    heading = heading + 4 & 7;
                                    dx = GameTables.stepX[heading] << 2;
                                    dy = GameTables.stepY[heading] << 2;
                                    break;
                                }
                                if (units[unit].frame[0] == 1) {
                                    heading = units[unit].dir + 4 & 7;
                                    dx = GameTables.stepX[heading] * 3 / 4;
                                    dy = GameTables.stepY[heading] * 3 / 4;
                                    break;
                                }
                                dy = 0;
                                dx = 0;
                                break;
                            case 6:
                                if (units[unit].frame[0] > 2 && units[unit].frame[0] < 6) {
                                    dx = GameTables.stepX[units[unit].dirs[0]] << 2;
                                    dy = GameTables.stepY[units[unit].dirs[0]] << 2;
                                }
                                break;
                            case 7:
                                if (units[unit].frame[0] > 4 && units[unit].frame[0] < 8) {
                                    int dx2 = GameTables.stepX[units[unit].dirs[0]] << 2;
                                    int dy2 = GameTables.stepY[units[unit].dirs[0]] << 2;
                                    if (dx2 > 0) {
                                        dx2 = findFreeDistance(units[unit].pos[0], dx2, 6);
                                    } else if (dx2 < 0) {
                                        dx2 = findFreeDistance(units[unit].pos[0], dx2, 2);
                                    }
                                    if (dy2 > 0) {
                                        dy2 = findFreeDistance(units[unit].pos[0], dy2, 0);
                                    } else if (dy2 < 0) {
                                        dy2 = findFreeDistance(units[unit].pos[0], dy2, 4);
                                    }
                                    int[] e = clampPosition(units[unit].pos[0], dx2, dy2);
                                    int dx3 = e[0];
                                    int dy3 = e[1];
                                    units[unit].pos[0].x += dx3;
                                    units[unit].pos[0].y += dy3;
                                    dy = 0;
                                    dx = 0;
                                }
                                break;
                            case 8:
                                if (units[unit].frame[0] > 0 && units[unit].frame[0] < 9) {
                                    dx = GameTables.stepX[units[unit].dirs[0]];
                                    dy = GameTables.stepY[units[unit].dirs[0]];
                                }
                                break;
                            case 14:
                                if (0 == (units[unit].frame[0] & 1)) {
                                    dx = GameTables.stepX[units[unit].dirs[0]];
                                    dy = GameTables.stepY[units[unit].dirs[0]];
                                }
                                break;
                            default:
                                dy = 0;
                                dx = 0;
                                break;
                        }
                        if (dx != 0 || dy != 0) {
                            int result;
                            if (units[unit].kind == 203) {
                                // Large units are moved from a shifted anchor point.
                                Point[] a = units[unit].pos;
                                switch (heading) {
                                    case 0:
                                        a[0].y += 10;
                                        a[1].y += 10;
                                        break;
                                    case 1:
                                        a[0].x -= 10;
                                        a[1].x -= 10;
                                        a[0].y += 10;
                                        a[1].y += 10;
                                        break;
                                    case 2:
                                        a[0].x -= 10;
                                        a[1].x -= 10;
                                        break;
                                    case 3:
                                        a[0].x -= 10;
                                        a[1].x -= 10;
                                        break;
                                    case 5:
                                        a[0].x += 10;
                                        a[1].x += 10;
                                        break;
                                    case 6:
                                        a[0].x += 10;
                                        a[1].x += 10;
                                        break;
                                    case 7:
                                        a[0].x += 10;
                                        a[1].x += 10;
                                        a[0].y += 10;
                                        a[1].y += 10;
                                        break;
                                    default:
                                        break;
                                }
                                result = moveWithCollision(a[0], dx, dy, heading, unit);
                                switch (heading) {
                                    case 0:
                                        a[0].y -= 10;
                                        a[1].y -= 10;
                                        break;
                                    case 1:
                                        a[0].x += 10;
                                        a[1].x += 10;
                                        a[0].y -= 10;
                                        a[1].y -= 10;
                                        break;
                                    case 2:
                                        a[0].x += 10;
                                        a[1].x += 10;
                                        break;
                                    case 3:
                                        a[0].x += 10;
                                        a[1].x += 10;
                                        break;
                                    case 5:
                                        a[0].x -= 10;
                                        a[1].x -= 10;
                                        break;
                                    case 6:
                                        a[0].x -= 10;
                                        a[1].x -= 10;
                                        break;
                                    case 7:
                                        a[0].x -= 10;
                                        a[1].x -= 10;
                                        a[0].y -= 10;
                                        a[1].y -= 10;
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                result = moveWithCollision(units[unit].pos[0], dx, dy, heading, unit);
                            }
                            switch (units[unit].action[0]) {
                                case 0:
                                    switch (heading) {
                                        case 0:
                                        case 2:
                                        case 4:
                                        case 6: {
                                            int detour;
                                            if (result == -1 && (detour = findWalkDirection(units[unit].pos[0], units[unit].dir, unit)) != -1) {
                                                moveWithCollision(units[unit].pos[0], GameTables.stepX[detour], GameTables.stepY[detour], detour, unit);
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
                        switch (units[unit].action[0]) {
                            case 1:
                            case 4:
                            case 5:
                                if (units[unit].frame[0] == 1) {
                                    attackPlayerFromUnit(unit);
                                }
                                break;
                            case 6:
                                if (units[unit].frame[0] > 2 && units[unit].frame[0] < 6) {
                                    attackPlayerFromUnit(unit);
                                }
                                break;
                            case 7:
                                if (units[unit].frame[0] > 4 && units[unit].frame[0] < 8) {
                                    attackPlayerFromUnit(unit);
                                }
                                break;
                            case 8:
                                switch (units[unit].frame[0]) {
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
                                if (units[unit].frame[0] == 11) {
                                    units[unit].hp += units[unit].maxHp * (units[unit].action[0] == 9 ? 20 : 50) / 100;
                                    if (units[unit].hp > units[unit].maxHp) {
                                        units[unit].hp = units[unit].maxHp;
                                    }
                                }
                                break;
                            case 11:
                            case 12:
                            case 13:
                                if (units[unit].frame[0] == 11) {
                                    if (units[unit].action[0] != 12) {
                                        units[unit].atkBonus = (short) (units[unit].power / pace[units[unit].action[0] - 11]);
                                        if (units[unit].atkBonus < 1) {
                                            units[unit].atkBonus = 1;
                                        }
                                        units[unit].bonusTimer = 50;
                                    }
                                    if (units[unit].action[0] != 11) {
                                        units[unit].defBonus = (short) (units[unit].defense / pace[units[unit].action[0] - 11]);
                                        if (units[unit].defBonus < 1) {
                                            units[unit].defBonus = 1;
                                        }
                                        units[unit].defTimer = 50;
                                    }
                                }
                                break;
                            case 14:
                                if ((units[unit].frame[0] & 1) != 0) {
                                    attackPlayerFromUnit(unit);
                                }
                                break;
                            case 15:
                                if (units[unit].frame[0] == 5) {
                                    attackPlayerFromUnit(unit);
                                }
                                break;
                            case 16:
                                if (units[unit].frame[0] == 6) {
                                    attackPlayerFromUnit(unit);
                                }
                                break;
                            case 17:
                            case 18:
                                if (units[unit].frame[0] == 5) {
                                    attackPlayerFromUnit(unit);
                                }
                                break;
                            case 19:
                                if ((units[unit].frame[0] & 1) != 0) {
                                    attackPlayerFromUnit(unit);
                                }
                                break;
                            case 20:
                            case 21:
                                if (units[unit].frame[0] == 8) {
                                    attackPlayerFromUnit(unit);
                                }
                                break;
                            default:
                                break;
                        }
                    } else {
                        units[unit].pos[0].x += GameTables.stepX[heading];
                        units[unit].pos[0].y += GameTables.stepY[heading];
                    }
                } else {
                    units[unit].dirs[0] = units[unit].dir = directionTo(units[unit].pos[0], player.pos[0]);
                }
            }
        }
    }

    private void attackPlayerFromUnit(int unit) {
        Point reach = new Point();
        if (player.state[0] != 9 && player.state[0] != 10) {
            if (player.state[0] < 12) {
                switch (units[unit].action[0]) {
                    case 7:
                        if (rectsOverlap(units[unit].pos[0].x + GameTables.spriteOffsetX[units[unit].dirs[0] >> 1],
                                units[unit].pos[0].y + GameTables.spriteOffsetY[units[unit].dirs[0] >> 1], GameTables.spriteW[units[unit].dirs[0] >> 1],
                                GameTables.spriteH[units[unit].dirs[0] >> 1], player.pos[0].x - 8, player.pos[0].y - 8, 17, 17)) {
                            setPlayerCursor(unit);
                            return;
                        }
                        break;
                    case 16:
                        if (isFacing(units[unit].pos[0], player.pos[0], units[unit].dirs[0]) != 0) {
                            tryRangedAt(unit, GameTables.enemyHitRange[tables.id]);
                            return;
                        }
                        break;
                    case 17:
                    case 18:
                        tryRangedAt(unit, 45);
                        return;
                    case 19:
                        if ((units[unit].dirs[0] + (units[unit].frame[0] >> 1 << 1) & 7) == directionTo(units[unit].pos[0], player.pos[0])) {
                            tryRangedAt(unit, GameTables.enemyHitRange[tables.id]);
                            return;
                        }
                        break;
                    case 20:
                    case 21:
                        reach.x = (short) (units[unit].pos[0].x + GameTables.rangeOffsetX[units[unit].dirs[0] >> 1]);
                        reach.y = (short) (units[unit].pos[0].y + GameTables.rangeOffsetY[units[unit].dirs[0] >> 1]);
                        if (distanceToSquare(reach, player.pos[0]) <= 35) {
                            applyRangedEffect(unit);
                            return;
                        }
                        break;
                    default:
                        tryDefendAt(unit, GameTables.enemyHitRange[tables.id]);
                        return;
                }
            }
        } else if (player.state[0] == 9) {
            switch (units[unit].action[0]) {
                case 8:
                case 14:
                    tryDefendAt(unit, GameTables.enemyHitRange[tables.id]);
                    return;
                case 20:
                case 21:
                    reach.x = (short) (units[unit].pos[0].x + GameTables.rangeOffsetX[player.dir[0] >> 1]);
                    reach.y = (short) (units[unit].pos[0].y + GameTables.rangeOffsetY[player.dir[0] >> 1]);
                    if (distanceToSquare(reach, player.pos[0]) <= 35) {
                        applyRangedEffect(unit);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void removeUnit(int unit) {
        for (int i = 0; i < unitCount; i++) {
            if (unitOrder[i] == unit) {
                int effect;
                if (units[unit].kind < 200) {
                    if (specialCount != 0) {
                        effect = 2;
                    } else {
                        effect = 1;
                    }
                    score += units[unit].reward << 1;
                    if (tables.id != player.stageId) {
                        images[40 + tables.id] = null;
                    }
                    extraImages[1] = null;
                    for (int j = 3; j < 9; j++) {
                        effectImages[j] = null;
                    }
                    effectCount = 0;
                } else {
                    effect = 0;
                    score += units[unit].reward;
                }
                attackEffect(effect, units[unit].pos[0]);
                if (units[unit].kind == 203) {
                    player.kills += 3;
                } else {
                    player.kills++;
                }
                for (int j2 = i; j2 < 6; j2++) {
                    unitOrder[j2] = unitOrder[j2 + 1];
                }
                units[unit].active = 0;
                unitCount--;
                if (units[unit].kind != 202) {
                    turnTimer--;
                }
                return;
            }
        }
    }

    static void sortUnits() {
        if (unitCount != 0) {
            for (int i = 0; i < unitCount - 1; i++) {
                for (int j = i + 1; j < unitCount; j++) {
                    if (units[unitOrder[i]].pos[0].y > units[unitOrder[j]].pos[0].y) {
                        short temp = unitOrder[i];
                        unitOrder[i] = unitOrder[j];
                        unitOrder[j] = temp;
                    }
                }
            }
        }
    }

    final void tickCooldowns() {
        for (int i = 0; i < pickupCount; i++) {
            if (pickups[i].value != 0) {
                if (distanceToSquare(player.pos[0], pickups[i].pos) < 20 && ((PowCanvas) this).applyTileEffect(pickups[i].value, 1) != 0) {
                    hudDirty = 1;
                    if (pickups[i].value > 100 && pickups[i].value < 10000) {
                        screenController.addItem(pickups[i].value);
                        commandQueue.send(13);
                    }
                    pickups[i].value = 0;
                }
                pickups[i].life--;
                if (pickups[i].life < 1) {
                    pickups[i].value = 0;
                }
            }
        }
    }

    final void updateProjectile() {
        for (int i = 0; i < 3; i++) {
            if (minions[i].active != 0) {
                minions[i].pos[1].x = minions[i].pos[0].x;
                minions[i].pos[1].y = minions[i].pos[0].y;
                if (rectsOverlap(minions[i].pos[0].x, minions[i].pos[0].y + 8, minions[i].width, minions[i].height, player.pos[0].x - 12,
                        player.pos[0].y - 20, 17, 18)) {
                    if (player.state[0] < 12) {
                        gfx.flashScreen();
                        minions[i].active = 0;
                        setPlayerCursor(i - 3);
                    } else {
                        advanceEffect(i);
                    }
                } else {
                    advanceEffect(i);
                }
            }
        }
    }

    private void advanceEffect(int i) {
        switch (player.state[1]) {
            case 26:
            case 27:
                if (player.frame[1] > 1 && player.frame[1] < 9) {
                    return;
                }
                break;
            case 28:
                if (player.frame[1] > 3) {
                    return;
                }
                break;
            case 29:
                if (player.frame[1] > 6) {
                    return;
                }
                break;
            case 30:
                if (player.frame[1] > 3 && player.frame[1] < 15) {
                    return;
                }
                break;
            default:
                break;
        }
        stepEffect(i);
    }

    private static void stepEffect(int i) {
        if (++minions[i].age > 22) {
            minions[i].active = 0;
            return;
        }
        switch (minions[i].dir) {
            case 0:
                minions[i].pos[0].y += 12;
                return;
            case 1:
                minions[i].pos[0].x -= 12;
                return;
            case 2:
                minions[i].pos[0].y -= 12;
                return;
            case 3:
                minions[i].pos[0].x += 12;
                break;
            default:
                break;
        }
    }

    private void advanceTurn() {
        player.pos[1] = player.pos[0];
        player.offset[1] = player.offset[0];
        player.dir[1] = player.dir[0];
        player.dir[0] = player.dirNext;
        player.state[1] = player.state[0];
        player.frame[1] = player.frame[0];
        player.turns++;
        hudDirty = 0;
        if (player.bonusTimer > 0) {
            if (--player.bonusTimer < 1) {
                player.bonus = 0;
            }
            hudDirty = 1;
        }
        if (player.defBonusTimer > 0) {
            if (--player.defBonusTimer < 1) {
                player.defBonus = 0;
            }
            hudDirty = 1;
        }
        choices[4] = choices[3];
        choices[3] = choices[2];
        choices[2] = choices[1];
        choices[1] = choices[0];
        choices[0] = -1;
        inputLatch = 0;
        renderFlag = 0;
        if (shakeFrames != null) {
            shakeTimer--;
            if (shakeTimer < 0) {
                shakeDuration = null;
                shakeFrames = null;
            }
        }
        for (int i = 0; i < unitCount; i++) {
            short unit = unitOrder[i];
            units[unit].pos[1] = units[unit].pos[0];
            units[unit].dirs[1] = units[unit].dirs[0];
            units[unit].action[1] = units[unit].action[0];
            units[unit].frame[1] = units[unit].frame[0];
        }
        if (player.state[0] != 28 && player.state[0] != 29 && player.state[0] != 30) {
            if (edgeState != 0) {
                if (edgeCooldown < 1) {
                    switch (edgeState) {
                        case 1:
                            if (edgeDir != 0) {
                                screenState = 4;
                                edgeState = 0;
                                fadeTimer = 1;
                            }
                            if (0 == edgeCooldown) {
                                fadeTimer = 2;
                                for (int i = 0; i < 4; i++) {
                                    if (stages[stageIndex].exits[i] != 0) {
                                        images[21 + i] = ((PowCanvas) this).loadImage(assets.get(17 + i));
                                    }
                                }
                                edgeCooldown--;
                                return;
                            }
                            break;
                        case 2:
                            commandQueue.send(8);
                            edgeState = 0;
                            return;
                        case 3:
                            commandQueue.send(9);
                            edgeState = 0;
                            return;
                        case 4:
                            commandQueue.send(10);
                            edgeState = 0;
                            break;
                        default:
                            break;
                    }
                    return;
                }
                edgeCooldown--;
                if (edgeState == 3 && edgeCooldown == 0 && bgm != null) {
                    PowCanvas.stopMusic();
                }
            }
            return;
        }
        if (edgeState != 0) {
            edgeCooldown = 0;
        }
    }

    final void updateTimer(int active) {
        frameTimes[0] = currentTime();
        if (active != 0 && frameTimes[0] - frameTimes[1] <= 1000L) {
            elapsedSeconds = (int) ((frameTimes[0] - timeBase) / 1000L);
        } else {
            // Time spent paused or stalled is not counted.
            timeBase += frameTimes[0] - frameTimes[1];
        }
        frameTimes[1] = frameTimes[0];
    }

    final void scrollRoom() {
        switch (edgeDir) {
            case 1:
                viewTileY += 7;
                fadeTimer += 6;
                gfx.loadArea(viewSize.x, viewSize.y, viewTileX, viewTileY, 0);
                break;
            case 2:
                viewTileX -= 7;
                fadeTimer += 6;
                gfx.loadArea(viewSize.x, viewSize.y, viewTileX, viewTileY, 0);
                break;
            case 3:
                viewTileY -= 7;
                fadeTimer += 6;
                gfx.loadArea(viewSize.x, viewSize.y, viewTileX, viewTileY, 0);
                break;
            case 4:
                viewTileX += 7;
                fadeTimer += 6;
                gfx.loadArea(viewSize.x, viewSize.y, viewTileX, viewTileY, 0);
                break;
            default:
                break;
        }
        ((PowCanvas) this).drawImage(images[7], scrollX, scrollY, screenSize.x, screenSize.y, bgOffset.x, bgOffset.y);
        int[] clamped = clampPosition(player.pos[0], 0, 0);
        player.pos[0].x += clamped[0];
        player.pos[0].y += clamped[1];
        gfx.refresh();
        if (fadeTimer > 1) {
            ((PowCanvas) this).playSound(-1);
        }
        if (fadeTimer > 6) {
            screenState = 3;
            redraw = 1;
            edgeDir = 0;
            roomsVisited++;
            edgeState = 2;
            edgeCooldown = 1;
            ((PowCanvas) this).onRoomEntered();
        }
        fadeTimer++;
    }

    final void drawExtraFrame(int index, int x, int y) {
        ((PowCanvas) this).drawImageClipped(images[43], x - extraFrames[index].anchorX, y - extraFrames[index].anchorY, extraFrames[index].width,
                extraFrames[index].height, extraFrames[index].srcX, extraFrames[index].srcY);
    }

    final void drawPlayerSprite(int x, int y, SpriteFrame frame) {
        ((PowCanvas) this).drawImageClipped(images[40 + player.stageId], x - frame.anchorX, y - frame.anchorY, frame.width, frame.height, frame.srcX, frame.srcY);
        MapRenderer.markRevealed(player.pos[0].x - frame.anchorX, player.pos[0].y - frame.anchorY, frame.width, frame.height);
    }

    final void drawAttackEffect(int unit, int phase) {
        Point origin;
        int facing;
        if (unit > -1) {
            origin = units[unit].pos[0];
            if (units[unit].action[0] == 19) {
                facing = units[unit].dirs[0] + (units[unit].frame[0] >> 1 << 1) & 7;
            } else {
                facing = units[unit].dirs[0];
            }
        } else {
            origin = player.pos[0];
            if (player.state[0] == 25) {
                facing = player.dir[0] + (player.frame[0] >> 1 << 1) & 7;
            } else {
                facing = player.dir[0];
            }
        }
        int index = (facing >> 1) * 6 + (phase << 1);
        int screenX = origin.x - camera.x;
        int screenY = origin.y - camera.y;
        for (int k = 0; k < 2; k++) {
            ((PowCanvas) this).drawImageClipped(images[42], screenX - attackFrames[index].anchorX, screenY - attackFrames[index].anchorY, attackFrames[index].width,
                    attackFrames[index].height, attackFrames[index].srcX, attackFrames[index].srcY);
            MapRenderer.markRevealed(origin.x - attackFrames[index].anchorX, origin.y - attackFrames[index].anchorY, attackFrames[index].width,
                    attackFrames[index].height);
            index++;
        }
    }

    final void drawDirtyTiles() {
        for (int x = 0; x < viewSize.x; x++) {
            for (int y = 0; y < viewSize.y; y++) {
                if (revealed[y][x] != 0) {
                    int cell = (viewTileY + y) * mapGrid.size.x + viewTileX + x;
                    if (mapGrid.tiles[mapGrid.offset + cell] != 0) {
                        int tile = tileMap[mapGrid.tiles[mapGrid.offset + cell] - 1] - 1;
                        ((PowCanvas) this).drawImageClipped(tileImages[tile], (viewTileX + x) * 27 - camera.x, (viewTileY + y) * 27 - camera.y, 27, 27, 0, 0);
                    }
                }
            }
        }
    }

    final void drawPickups() {
        for (int i = 0; i < pickupCount; i++) {
            if (pickups[i].value != 0) {
                ((PowCanvas) this).drawImageClipped(pickups[i].image, pickups[i].pos.x - camera.x - (pickups[i].width >> 1),
                        pickups[i].pos.y - camera.y - (pickups[i].height >> 1), pickups[i].width, pickups[i].height,
                        pickups[i].width * pickups[i].frame, 0);
                MapRenderer.markRevealed(pickups[i].pos.x - (pickups[i].width >> 1), pickups[i].pos.y - (pickups[i].height >> 1), pickups[i].width, pickups[i].height);
            }
        }
        for (int i = 0; i < enemyTotal; i++) {
            if (enemies[i].active != 0 && enemies[i].anim != 0) {
                enemies[i].anim--;
                if ((enemies[i].anim & 2) != 0) {
                    ((PowCanvas) this).drawImageClipped(tileImages[enemies[i].tileImage], enemies[i].tile.x * 27 - camera.x, enemies[i].tile.y * 27 - camera.y, 27, 27,
                            0, 0);
                } else {
                    int screenX = enemies[i].tile.x * 27 - camera.x;
                    int screenY = enemies[i].tile.y * 27 - camera.y;
                    if (images[7] == null || screenX + bgOffset.x < 0) {
                        return;
                    }
                    if (screenX + bgOffset.x > images[7].getWidth()) {
                        return;
                    }
                    ((PowCanvas) this).drawImageClipped(images[7], screenX, screenY, 27, 27, screenX + bgOffset.x, screenY + bgOffset.y);
                }
                if (0 == enemies[i].anim) {
                    attackEffect(3, enemies[i].pos);
                    enemies[i].active = 0;
                }
            }
        }
    }

    // Places a rolled drop at the given spot if it is on screen and the tile is free.
    private void attackEffect(int table, Point at) {
        short x = at.x;
        short y;
        if ((y = at.y) > camera.y + 27 && y < camera.y + 162 && x > camera.x + 27 && x < camera.x + 162) {
            short drop;
            if ((drop = rollDrop(table)) != 0) {
                int cell = y / 27 * mapGrid.size.x + x / 27;
                if (0 == (mapGrid.tiles[mapGrid.flagOffset + cell] & 1)) {
                    int slot;
                    for (slot = 0; slot < 10 && pickups[slot].value != 0; slot++) {
                    }
                    if (slot > 9) {
                        return;
                    }
                    pickups[slot].value = drop;
                    if (pickups[slot].pos == null) {
                        pickups[slot].pos = new Point();
                    }
                    pickups[slot].pos.x = x;
                    pickups[slot].pos.y = y;
                    pickups[slot].life = 75;
                    Pickup pickup = pickups[slot];
                    pickups[slot].height = 28;
                    pickup.width = 28;
                    if (drop > 10000) {
                        pickups[slot].image = images[32];
                        pickups[slot].frame = 0;
                        pickups[slot].width = (short) images[32].getWidth();
                        pickups[slot].height = (short) images[32].getHeight();
                    } else if (drop > 100) {
                        pickups[slot].image = images[0];
                        pickups[slot].frame = 11;
                    } else {
                        pickups[slot].image = images[0];
                        pickups[slot].frame = (short) (drop - 1);
                    }
                    if (slot >= pickupCount) {
                        pickupCount++;
                    }
                }
            }
        }
    }

    final short rollDrop(int table) {
        byte[] dropChance = {5, 10, 20, 5, 100};
        byte[] itemChance = {10, 30, 60, 1, 100};
        byte[] levelSteps = {69, 44, 24, 9, 0};
        byte[][] tiers = {{0, 0, 33, 77, 100}, {5, 30, 55, 80, 100}, {30, 60, 90, 100, 100}, {40, 80, 100, 100, 100},
                {80, 100, 100, 100, 100}};
        if (((PowCanvas) this).randomIndex(100) < dropChance[table]) {
            if (((PowCanvas) this).randomIndex(100) < itemChance[table]) {
                for (int tier = 0; tier < 5; tier++) {
                    if (player.luck > levelSteps[tier]) {
                        int roll = ((PowCanvas) this).randomIndex(100);
                        for (int k = 0; k < 5; k++) {
                            if (roll < tiers[tier][k]) {
                                return (short) (101 + k + 5 * ((PowCanvas) this).randomIndex(20));
                            }
                        }
                    }
                }
                return 0;
            }
            return (short) (((PowCanvas) this).randomIndex(11) + 1);
        }
        if (((PowCanvas) this).randomIndex(100) < 25) {
            return (short) (10020 + (cursorActive ^ 1) * 20);
        }
        return 0;
    }

    private void drawLives() {
        for (int i = 0; i < 2; i++) {
            if (player.slots[player.equipIds[i]].id != 0) {
                drawIconImage(hudCenterX + (2 * i - 1) * (44 + 28 * (1 - i) + 0), canvasSize.y - 33 - 0 - 17, 28, 28, images[0],
                        (player.slots[player.equipIds[i]].id - 1) * 28, 0);
                drawIconImage(hudCenterX + (2 * i - 1) * (38 + 11 * (1 - i) + 0), canvasSize.y - 16 - 0 - 17, 11, 12, images[20], 98, 0);
                ((PowCanvas) this).drawNumber(player.slots[player.equipIds[i]].count, hudCenterX + (2 * i - 1) * (28 + 10 * i + 0), canvasSize.y - 18 - 0 - 17);
            }
        }
    }

    final void drawHud() {
        gfx.update();
        if (dropTable.flag != 0) {
            paintDrop();
        } else {
            ((PowCanvas) this).drawNumber(player.status, screenSize.x - 4 - 7, 20);
        }
        drawLives();
        ((PowCanvas) this).drawBar(0, 5, elapsedSeconds);
        if (screenState == 3 && commandQueue.pending == 0) {
            if (menuState.mode != 0) {
                drawHelper(-1, 9);
                return;
            }
            drawHelper(-1, 1);
        }
    }

    private void paintDrop() {
        dropText = formatDrop(dropTable.name);
        int x = screenSize.x - font.measureChars(dropTable.name.toCharArray(), 0, dropTable.name.length()) - 8;
        ClipCanvas.setFont(fontShadow);
        drawText(dropTable.name, x, 3);
        drawText(dropTable.name, x - 1, 2);
        drawText(dropTable.name, x + 1, 2);
        drawText(dropTable.name, x, 1);
        ClipCanvas.setFont(font);
        drawText(dropTable.name, x, 2);
        dropText = formatValue(dropTable.count);
        ((PowCanvas) this).drawImageClipped(images[31], screenSize.x - images[31].getWidth() - 27 - 5 - 7, 2 + font.getHeight(), images[31].getWidth(),
                images[31].getHeight(), 0, 0);
        ((PowCanvas) this).drawIcon(dropTable.count, screenSize.x - 15, 1 + font.getHeight() + 17, 9, 12, images[20], 0, 0, -1);
        if (dropTable.value > 0) {
            Rect destRect = new Rect(screenSize.x - 62 + scrollX - 7, 2 + font.getHeight() + 12 + scrollY, dropTable.value > 62 ? 62 : (int) dropTable.value, 7);
            fillRect(destRect, makeColor(0, 0, 0));
            destRect.y++;
            destRect.h = 5;
            destRect.x++;
            destRect.w -= 2;
            fillRect(destRect, makeColor(107, 0, 0));
            destRect.y++;
            destRect.h = 3;
            fillRect(destRect, makeColor(181, 0, 0));
            destRect.y++;
            destRect.h = 1;
            fillRect(destRect, makeColor(255, 73, 0));
        }
        MapRenderer.markRevealed(camera.x + 170, camera.y, 68, 40);
    }
}
