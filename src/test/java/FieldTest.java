/*
 * Plays the first stages through from the town as an ordered story, with every test running on the
 * same live game state. The a_ to g_ prefixes with NAME_ASCENDING fix the order, and each test
 * starts where the previous one left the game. The helpers press keys and wait for screens,
 * enemies, rooms and boxes by polling PowCanvas statics. The final test calls private GameScreen
 * rules directly through method handles.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/** A stage from the town: fights, a room cleared and left, the in-game save, the boss won, a stage lost; the field rules. */
@RunWith(Emu.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FieldTest {

    /**
     * The player's state object; tests change its attack, defense and HP to make fights short and
     * safe.
     */
    static final GameState2 s = PowCanvas.state;

    /**
     * A negative menu means any menu page will do; the two frames after the match let the new
     * screen settle before the next key.
     */
    static void waitFor(String what, final int screen, final int menu) {
        Play.until(what, new Play.Condition() {
            public boolean holds() {
                // messageBox.type 0 means no box is open.
                return PowCanvas.screenState == screen && (menu < 0 || PowCanvas.menuState[0] == menu) && PowCanvas.messageBox.type == 0;
            }
        });
        Play.frames(2);
    }

    /** Town: Field -> area -> stage -> its text -> accept (preset 6) -> the field. */
    static void toField() {
        // Each FIRE goes one menu deeper: Field, area, stage, then the stage text box, preset 6.
        Play.press(Play.FIRE);
        assertEquals(1, PowCanvas.menuState[0]);
        assertTrue("an area to go to", PowCanvas.menuCount > 0);
        Play.press(Play.FIRE);
        assertEquals(2, PowCanvas.menuState[0]);
        Play.press(Play.FIRE);
        assertEquals(3, PowCanvas.menuState[0]);
        Play.press(Play.FIRE);
        assertEquals(6, PowCanvas.messageBox.code);
        Play.press(Play.FIRE);
        waitFor("the field", 3, 4);
    }

    /** Fire (with the aim assist) until the condition holds; boxes are answered by the same key, but no key goes while a box is on its way (roomPhase 2-4), which it would close unseen, or while one closes (timer 2 or less), which the next screen would take. */
    static void fight(String what, Play.Condition done) {
        // At most 1500 rounds. Every third round (i % 3 == 2) steps toward the nearest enemy
        // instead of firing, so enemies out of reach get closer.
        for (int i = 0; i < 1500 && !done.holds(); i++) {
            // Parsed as roomPhase > 1 || (box open && timer <= 2); either case only lets a frame
            // pass.
            if (PowCanvas.roomPhase > 1 || PowCanvas.messageBox.type != 0 && PowCanvas.messageBox.timer <= 2) {
                Play.frames(1);
                continue;
            }
            Play.press(i % 3 == 2 ? towardNearest() : Play.FIRE);
        }
        assertTrue(what, done.holds());
    }

    /** A step toward the nearest enemy when it stands out of reach, else fire. */
    static int towardNearest() {
        // Scans the 7 unit slots for the in-use one nearest the player by Manhattan distance.
        int dx = 0, dy = 0, best = Integer.MAX_VALUE;
        for (int i = 0; i < 7; i++) {
            if (PowCanvas.gameStates[i].inUse != 0) {
                int x = PowCanvas.gameStates[i].positions[0].x - s.positions[0].x;
                int y = PowCanvas.gameStates[i].positions[0].y - s.positions[0].y;
                if (Math.abs(x) + Math.abs(y) < best) {
                    best = Math.abs(x) + Math.abs(y);
                    dx = x;
                    dy = y;
                }
            }
        }
        // No enemy, or one within 40 px, means fire.
        if (best < 40 || best == Integer.MAX_VALUE) {
            return Play.FIRE;
        }
        // Steps on the axis with the larger gap, and a tie goes vertical. For example, dx 30 and
        // dy -50 gives UP.
        return Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? Play.RIGHT : Play.LEFT) : (dy > 0 ? Play.DOWN : Play.UP);
    }

    /** Mission success answered, and the result boxes, up to the world map (screen 5): a key a box, none while one closes (timer 2 or less). */
    static void toResult() {
        // This press answers the mission success box.
        Play.press(Play.FIRE);
        Play.until("the result", new Play.Condition() {
            public boolean holds() {
                // The condition presses once per check for every open box past code 10 whose timer
                // is above 2, until the world map, screen 5, shows.
                if (PowCanvas.messageBox.type != 0 && PowCanvas.messageBox.code > 10 && PowCanvas.messageBox.timer > 2) {
                    Play.press(Play.FIRE);
                }
                return PowCanvas.screenState == 5;
            }
        });
        Play.frames(2);
    }

    static void walkRightTo(final int cell) {
        // At most 600 frames. RIGHT goes only while actions[0] is 0 and the field is shown, so no
        // key lands during a room scroll.
        for (int i = 0; i < 600 && PowCanvas.activeCell != cell; i++) {
            if (s.actions[0] == 0 && PowCanvas.screenState == 3) {
                Play.press(Play.RIGHT);
            }
            Play.frames(1);
        }
        waitFor("room " + cell, 3, -1);
        assertEquals(cell, PowCanvas.activeCell);
    }

    /**
     * Room phase 1 with no box open means the last enemy is down and its message is answered.
     */
    static final Play.Condition CLEARED = new Play.Condition() {
        public boolean holds() {
            return PowCanvas.roomPhase == 1 && PowCanvas.messageBox.type == 0;
        }
    };

    /**
     * Returns the highest slot whose HP fell below the snapshot, or -1 if none did.
     */
    static int hitUnit(int[] hp) {
        int hit = -1;
        for (int i = 0; i < 7; i++) {
            if (PowCanvas.gameStates[i].inUse != 0 && PowCanvas.gameStates[i].hp < hp[i]) {
                hit = i;
            }
        }
        return hit;
    }

    static int[] snapshot() {
        int[] hp = new int[7];
        for (int i = 0; i < 7; i++) {
            // Unused slots record 0, so they can never count as hit.
            hp[i] = PowCanvas.gameStates[i].inUse != 0 ? PowCanvas.gameStates[i].hp : 0;
        }
        return hp;
    }

    /**
     * Total exp from level 1, so gains compare across level-ups. Level n needs n*n*20 + n*30: 50
     * for level 1, 140 for level 2, 270 for level 3. At level 3 with exp 7 the total is 50 + 140 +
     * 7 = 197.
     */
    static int expTotal() {
        int total = s.exp;
        for (int level = 1; level < s.level; level++) {
            total += level * level * 20 + level * 30;
        }
        return total;
    }

    /** A new game reaches the town, and the first stage of the first area starts from its menus in room 0. */
    @Test
    public void a_stageStartsFromTheTown() {
        TownTest.toTown();
        toField();
        assertEquals(0, PowCanvas.stageIndex);
        assertEquals(0, PowCanvas.activeCell);
        // Positions are in pixels: tiles are 27 px, and y is offset by 6 px.
        assertEquals(PowCanvas.stages[0].tileX, s.positions[0].x / 27);
        assertEquals(PowCanvas.stages[0].tileY, (s.positions[0].y - 6) / 27);
        assertEquals(0, PowCanvas.roomPhase);
        Play.until("enemies at the door", new Play.Condition() {
            public boolean holds() {
                return PowCanvas.activeUnitCount > 0;
            }
        });
        Play.frames(2);
        GameState unit = PowCanvas.gameStates[PowCanvas.activeUnits[0]];
        // positions[0] and [1] must be separate objects, or saving the last position would also
        // change the new one.
        assertNotSame("a unit's last position kept apart from its new one", unit.positions[0], unit.positions[1]);
        assertNotSame("the player's too", s.positions[0], s.positions[1]);
    }

    /** While enemies remain the in-game menu's cursor passes over Save; fire on the Items page's last slot keeps the stage. */
    @Test
    public void b_saveIsRefusedWhileEnemiesRemain() {
        Play.press(Play.RIGHT_SOFT);
        assertEquals(1, PowCanvas.fieldMenu.menuPage);
        assertEquals(0, PowCanvas.menuState[1]);
        // From entry 0, two presses down land on 3, because Save (entry 2) is passed over.
        Play.press(Play.DOWN, 2);
        assertEquals("Save skipped", 3, PowCanvas.menuState[1]);
        Play.press(Play.FIRE);
        assertEquals(2, PowCanvas.fieldMenu.menuPage);
        // Entry 4 is the Items page's last slot.
        Play.press(Play.LEFT);
        assertEquals(4, PowCanvas.menuState[1]);
        Play.press(Play.FIRE);
        assertEquals("still in the field", 3, PowCanvas.screenState);
        Play.press(Play.RIGHT_SOFT);
        assertEquals(1, PowCanvas.fieldMenu.menuPage);
        // Each RIGHT_SOFT backs out one page, down to page 0, the field.
        Play.press(Play.RIGHT_SOFT);
        assertEquals(0, PowCanvas.fieldMenu.menuPage);
    }

    /** An enemy's blow takes attack - defense from the player's HP; the player's blow takes attack - defense from the enemy's. */
    @Test
    public void c_damageIsDealtAndTaken() {
        // With defense 0 and 5000 HP, a blow's damage is the raw attack and cannot kill.
        s.defense = 0;
        s.maxHp = s.hp = 5000;
        int hp = s.hp;
        // Waits up to 400 frames for the first blow.
        for (int i = 0; i < 400 && s.hp == hp; i++) {
            Play.frames(1);
        }
        int taken = hp - s.hp;
        boolean matched = false;
        for (int i = 0; i < 7; i++) {
            GameState unit = PowCanvas.gameStates[i];
            // The damage must match some in-use unit's attack plus bonus, floored at 1.
            matched |= unit.inUse != 0 && taken == Math.max(1, unit.attack + unit.attackBonus);
        }
        assertTrue("taken " + taken, matched);
        PowCanvas.aimAssist = 1;
        // Attack 2 keeps the enemy alive, so the HP drop stays measurable.
        s.attack = 2;
        int hit = -1;
        int[] before = null;
        for (int i = 0; i < 600 && hit < 0; i++) {
            // A snapshot each frame pins the drop to the frame where the blow landed.
            before = snapshot();
            if (i % 4 == 0) {
                // Calls keyPressed directly, every fourth frame, so that only Play.frames advances
                // the game.
                Main.gameScreen.keyPressed(Play.FIRE);
            }
            Play.frames(1);
            hit = hitUnit(before);
        }
        assertTrue("a blow landed", hit >= 0);
        GameState unit = PowCanvas.gameStates[hit];
        // Damage is attack minus defense and its bonus, floored at 1. For example, defense 3 gives
        // 2 - 3 = -1, so 1.
        assertEquals(Math.max(1, 2 - unit.defense - unit.defenseBonus), before[hit] - unit.hp);
    }

    /** Killing the last enemy opens the room's exits (not before), and walking through the right one scrolls to room 1. */
    @Test
    public void d_roomClearedOpensItsExits() {
        // Twelve steps right stay in room 0 and at x 204 or less: the exit is shut while enemies
        // remain.
        Play.press(Play.RIGHT, 12);
        assertEquals(0, PowCanvas.activeCell);
        assertTrue(s.positions[0].x <= 204);
        // Attack 300 ends each enemy in one or a few blows.
        s.attack = 300;
        int kills = s.killCount;
        fight("room 0 cleared", CLEARED);
        assertTrue(s.killCount > kills);
        assertEquals(0, PowCanvas.mobileUnitCount);
        assertEquals(0, PowCanvas.spawnQueue[0]);
        Play.until("the door icon", new Play.Condition() {
            public boolean holds() {
                // Image slot 24 (21 + 3) is filled once the door icon is loaded.
                return PowCanvas.images[21 + 3] != null;
            }
        });
        Play.press(Play.RIGHT_SOFT);
        // With the room cleared, Save at entry 2 is no longer skipped.
        Play.press(Play.DOWN, 2);
        assertEquals(2, PowCanvas.menuState[1]);
        Play.press(Play.FIRE);
        // Code 0 is the saved message.
        assertEquals("saved", 0, PowCanvas.messageBox.code);
        assertTrue(PowCanvas.messageBox.type != 0);
        Play.press(Play.FIRE);
        Play.until("the menu closed", new Play.Condition() {
            public boolean holds() {
                // RIGHT_SOFT only while a page is open and no box is showing.
                if (PowCanvas.fieldMenu.menuPage != 0 && PowCanvas.messageBox.type == 0) {
                    Play.press(Play.RIGHT_SOFT);
                }
                return PowCanvas.fieldMenu.menuPage == 0;
            }
        });
        int cameraX = PowCanvas.cameraX;
        walkRightTo(1);
        // The camera moves 7 units per room scroll.
        assertEquals(cameraX + 7, PowCanvas.cameraX);
    }

    /** Rooms 1 and 2; the boss shows its name (screen 5) and fights; its death wins the stage: exp, gold, mastery, back to town. */
    @Test
    public void e_bossBeatenWinsTheStage() {
        // Starts in room 1, where the last test left the player.
        fight("room 1 cleared", CLEARED);
        walkRightTo(2);
        fight("the boss", new Play.Condition() {
            public boolean holds() {
                return PowCanvas.screenState == 5;
            }
        });
        // The boss's name screen sets these three flags to 1.
        assertEquals(1, PowCanvas.battleState);
        assertEquals(1, PowCanvas.bossSpawned);
        assertEquals(1, PowCanvas.battleStarted);
        Play.press(Play.FIRE);
        assertEquals(3, PowCanvas.screenState);
        // Checked while the boss is on screen.
        drawsOnlyItsOwnEffect();
        int exp = expTotal();
        // masteryIndex counts from 1, so 1 is subtracted to index the array.
        int mastery = s.masteries[PowCanvas.stages[0].masteryIndex - 1];
        fight("mission success", new Play.Condition() {
            public boolean holds() {
                return PowCanvas.messageBox.code == 10;
            }
        });
        assertEquals(0, PowCanvas.battleStarted);
        int gold = s.gold;
        toResult();
        assertEquals(2, PowCanvas.battleState);
        // Gold reward is the stage's rewardLevel times 150.
        assertEquals(gold + PowCanvas.stages[0].rewardLevel * 150, s.gold);
        // The exp gained equals twice killCount.
        assertEquals(s.killCount << 1, expTotal() - exp);
        assertEquals(mastery + 5, s.masteries[PowCanvas.stages[0].masteryIndex - 1]);
        Play.press(Play.FIRE);
        waitFor("the town", 2, 0);
        // The 5-row window starts at menuState[2] and must contain the cursor.
        assertTrue("the cursor on a row shown", PowCanvas.menuState[1] >= PowCanvas.menuState[2] && PowCanvas.menuState[1] < PowCanvas.menuState[2] + 5);
    }

    /** Paused, the boss is drawn with an effect (action 6, frame 3), then with none: the second draw takes no effect from the first. */
    static void drawsOnlyItsOwnEffect() {
        GameState boss = null;
        for (int i = 0; i < 7; i++) {
            // The boss is the last in-use slot with unitType below 200.
            if (PowCanvas.gameStates[i].inUse != 0 && PowCanvas.gameStates[i].unitType < 200) {
                boss = PowCanvas.gameStates[i];
            }
        }
        // hideNotify pauses the game, so its thread does not change the boss while it is drawn
        // here.
        Main.gameScreen.hideNotify();
        Play.until("the pause", new Play.Condition() {
            public boolean holds() {
                return PowCanvas.paused;
            }
        });
        int action = boss.actionIds[0];
        byte frame = boss.actionFrames[0];
        boss.actionIds[0] = 6;
        boss.actionFrames[0] = 3;
        // Draws with action 6 at frame 3, which turns the effect mode on.
        PowCanvas.mapRenderer.drawActors();
        assertEquals("its effect", 1, PowCanvas.unitFxMode);
        boss.actionIds[0] = 0;
        boss.actionFrames[0] = 0;
        // The same boss with action 0 must turn the mode off again, not keep it from the last
        // draw.
        PowCanvas.mapRenderer.drawActors();
        assertEquals("no effect", 0, PowCanvas.unitFxMode);
        // Restores the boss's action before play resumes.
        boss.actionIds[0] = action;
        boss.actionFrames[0] = frame;
        PauseTest.resumeWith(Play.FIRE);
    }

    /** After Yellow Plains (area 2) the list offers Chang Ban (area 6); a stage won there leaves an area list too. */
    @Test
    public void f_aWonStageLeavesAnAreaList() {
        toField();
        // The stage won in e_ unlocks area 6, now the selected area.
        assertEquals(6, PowCanvas.areaIds[PowCanvas.selectedArea]);
        s.attack = 300;
        s.maxHp = s.hp = 5000;
        // Rooms 0 and 1 are cleared and left, then the fight goes on in room 2 until the win.
        for (int cell = 1; cell < 3; cell++) {
            fight("room cleared", CLEARED);
            walkRightTo(cell);
        }
        fight("mission success", new Play.Condition() {
            public boolean holds() {
                return PowCanvas.messageBox.code == 10;
            }
        });
        toResult();
        Play.press(Play.FIRE);
        waitFor("the town", 2, 0);
        Play.press(Play.FIRE);
        assertEquals(1, PowCanvas.menuState[0]);
        assertTrue("an area to go to after area 6", PowCanvas.menuCount > 0);
        // Backs out of the area list.
        Play.press(Play.RIGHT_SOFT);
    }

    /** HP 0 loses the stage (preset 22): no gold, back to the town menu. */
    @Test
    public void f_zeroHpLosesTheStage() {
        toField();
        int gold = s.gold;
        // One HP with no defense: the next blow ends the stage.
        s.hp = 1;
        s.defense = 0;
        Play.until("mission fail", new Play.Condition() {
            public boolean holds() {
                return PowCanvas.messageBox.code == 22;
            }
        });
        // HP stops at 0.
        assertEquals(0, s.hp);
        Play.press(Play.FIRE);
        waitFor("the town", 2, 0);
        assertEquals(gold, s.gold);
    }

    static MethodHandle hidden(String name, Class<?>... types) throws Exception {
        // Opens a private GameScreen method. Instance methods take the receiver as their first
        // invoke argument; directionTo is invoked without one, so it is static.
        Method method = GameScreen.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return MethodHandles.lookup().unreflect(method);
    }

    static Point point(int x, int y) {
        Point p = new Point();
        // Coordinates are cast to short.
        p.x = (short) x;
        p.y = (short) y;
        return p;
    }

    /** rectsOverlap, directionTo, moveWithCollision (walls, a diagonal slide, the player in the way), drop ranges, exp and level-up. */
    @Test
    public void g_rules() throws Throwable {
        GameScreen game = PowCanvas.gameScreen;
        MethodHandle overlap = hidden("rectsOverlap", int.class, int.class, int.class, int.class, int.class, int.class, int.class, int.class);
        // Overlapping edges touch: the second box at 9,9 overlaps the first from 0 to 10. Boxes
        // that only touch at 10 do not overlap.
        assertEquals(true, (boolean) overlap.invoke(game, 0, 0, 10, 10, 9, 9, 10, 10));
        assertEquals(false, (boolean) overlap.invoke(game, 0, 0, 10, 10, 10, 0, 10, 10));
        assertEquals(false, (boolean) overlap.invoke(game, 0, 0, 10, 10, 0, -10, 10, 10));
        MethodHandle direction = hidden("directionTo", Point.class, Point.class);
        Point from = point(50, 50);
        // From (50,50), the larger gap picks the axis: y larger gives 0, x smaller gives 2, y
        // smaller gives 4, x larger gives 6.
        assertEquals(0, (byte) direction.invoke(from, point(52, 60)));
        assertEquals(2, (byte) direction.invoke(from, point(40, 48)));
        assertEquals(4, (byte) direction.invoke(from, point(45, 30)));
        assertEquals(6, (byte) direction.invoke(from, point(60, 55)));
        assertEquals("a tie goes right", 6, (byte) direction.invoke(from, point(60, 60)));

        // Room at the origin, no active units, and the player at (150,60) as the obstacle for the
        // last move.
        PowCanvas.roomCoords.x = PowCanvas.roomCoords.y = 0;
        PowCanvas.roomPhase = 0;
        PowCanvas.activeUnitCount = 0;
        s.positions[0].x = 150;
        s.positions[0].y = 60;
        Point pos = point(100, 100);
        // A free move returns the direction given and moves the point in full.
        assertEquals(6, game.moveWithCollision(pos, 4, 0, 6, -1));
        assertEquals(104, pos.x);
        pos = point(40, 100);
        assertEquals("up to the wall", 2, game.moveWithCollision(pos, -4, 0, 2, -1));
        // Only 1 px of the 4 could be moved before the wall.
        assertEquals(39, pos.x);
        assertEquals("against the wall", -1, game.moveWithCollision(pos, -4, 0, 2, -1));
        assertEquals(39, pos.x);
        // Blocked on x, the diagonal move still goes down: it returns 0 and y grows.
        assertEquals("slides down", 0, game.moveWithCollision(pos, -3, 3, 1, -1));
        assertEquals(39, pos.x);
        assertTrue(pos.y > 100);
        pos = point(132, 60);
        // The player at x 150 blocks the move from 132; the call returns 9 and x stays put. Its
        // last argument is 0 here and -1 elsewhere.
        assertEquals("the player in the way", 9, game.moveWithCollision(pos, 4, 0, 6, 0));
        assertEquals(132, pos.x);

        int[] kinds = new int[4];
        // Runs level 1, then level 80 (1 + 79).
        for (int level = 1; level < 100; level += 79) {
            s.level = level;
            for (int i = 0; i < 3000; i++) {
                int drop = game.rollDrop(0);
                int boss = game.rollDrop(4);
                // Boss drops are in 101 to 200. (boss - 101) % 5 is below 2 exactly at level 1.
                assertTrue(boss + "", boss > 100 && boss <= 200 && ((boss - 101) % 5 < 2) == (level == 1));
                if (drop > 10000) {
                    // 10020 when aimAssist is 1, as c_ set it, and 10040 when it is 0.
                    assertEquals(10020 + 20 * (PowCanvas.aimAssist ^ 1), drop);
                }
                assertTrue(drop + "", drop == 0 || drop <= 11 || drop > 100 && drop <= 200 || drop > 10000);
                // Counted as none, small, ranged 101 to 200, and above 10000; each kind must show
                // up in the 6000 rolls.
                kinds[drop == 0 ? 0 : drop <= 11 ? 1 : drop <= 200 ? 2 : 3]++;
            }
        }
        for (int kind = 0; kind < 4; kind++) {
            assertTrue("drop kind " + kind, kinds[kind] > 0);
        }

        s.level = 1;
        s.exp = 0;
        s.statPoints = 0;
        assertEquals(0, PowCanvas.addExperience(49));
        assertEquals(49, s.exp);
        // 49 + 1 = 50 reaches level 1's 50, so one level-up. Exp goes back to 0, and 3 stat points
        // are given per level.
        assertEquals(1, PowCanvas.addExperience(1));
        assertEquals(2, s.level);
        assertEquals(0, s.exp);
        assertEquals(3, s.statPoints);
        // 417 = 140 for level 2 + 270 for level 3 + 7 left over, so two levels, exp 7 and 9
        // points.
        assertEquals(2, PowCanvas.addExperience(140 + 270 + 7));
        assertEquals(4, s.level);
        assertEquals(7, s.exp);
        assertEquals(9, s.statPoints);
    }
}
