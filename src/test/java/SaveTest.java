/*
 * One test fills every field that saveGame writes with a distinct value, saves, scrambles the live
 * state, calls loadGame and compares each field. Items are kept twice: in the live arrays, which
 * loadGame overwrites, and in separate copies that hold the expected values. fill derives six Unit
 * values from one seed, and same compares them one by one.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

/** saveGame writes record 1 of gamevil_pow_data in the layout loadGame reads back, field by field. */
@RunWith(Emu.class)
public class SaveTest {

    /**
     * Seed 0 gives id 0, an empty slot, and any other seed gives id 100 + seed. For example, seed
     * 40 gives id 140, attack 120, defense 200, hp 580, mp 440 and enchant 4.
     */
    static void fill(Unit unit, int seed) {
        unit.id = (short) (seed == 0 ? 0 : 100 + seed);
        unit.attack = (short) (seed * 3);
        unit.defense = (short) (seed * 5);
        unit.hp = (short) (seed * 7 + 300);
        unit.mp = (short) (seed * 11);
        unit.enchant = (byte) (seed % 9);
    }

    static void same(String what, Unit expected, Unit actual) {
        assertEquals(what + " id", expected.id, actual.id);
        assertEquals(what + " attack", expected.attack, actual.attack);
        assertEquals(what + " defense", expected.defense, actual.defense);
        assertEquals(what + " hp", expected.hp, actual.hp);
        assertEquals(what + " mp", expected.mp, actual.mp);
        assertEquals(what + " enchant", expected.enchant, actual.enchant);
    }

    /** Distinctive values in every saved field come back from loadGame after the fields are scrambled. */
    @Test
    public void aSaveThenALoadGivesBackEveryField() {
        Play.toMainMenu();
        GameState2 s = PowCanvas.state;
        s.playerName = "Kongming";
        PowCanvas.stageInProgress = 1;
        PowCanvas.selectedArea = 3;
        PowCanvas.stageIndex = 4;
        PowCanvas.questProgress = 5;
        // These values do not fit in an int, one positive and one negative, so they show whether
        // the long fields survive at full width.
        PowCanvas.areaFlags = 35113052110447L;
        PowCanvas.revealedMissions = -1234567890123L;
        for (int i = 0; i < 8; i++) {
            PowCanvas.clearedMissions[i] = 1000 * i + 7;
        }
        PowCanvas.saveCounterA = 77;
        PowCanvas.endingsSeen = 123456;
        for (int i = 0; i < 44; i++) {
            PowCanvas.generals[0][i] = (short) (i + 1);
            PowCanvas.generals[1][i] = (short) (90 - i);
        }
        PowCanvas.generalCount = 17;
        // The expected pool is built apart from unitPool, because unitPool is set to null below
        // and loadGame has to rebuild it.
        Unit[] pool = new Unit[25];
        for (int i = 0; i < 25; i++) {
            fill(PowCanvas.unitPool[i] = new Unit(), i + 40);
            fill(pool[i] = new Unit(), i + 40);
        }
        PowCanvas.currentArea = 6;
        PowCanvas.cameraX = 10;
        PowCanvas.cameraY = 19;
        for (int i = 0; i < 22; i++) {
            s.masteries[i] = (short) (i * 5);
        }
        s.endingJob = 8;
        s.endingRank = 9;
        s.level = 42;
        s.baseAttack = 301;
        s.baseDefense = 302;
        s.baseMaxHp = 3003;
        s.hp = 2999;
        s.baseMaxMp = 404;
        s.mp = 401;
        s.gold = 9876543;
        s.points = 65432;
        s.exp = 1234567;
        s.killCount = 2500;
        s.statPoints = 33;
        s.questStage = 11;
        for (int i = 0; i < 5; i++) {
            s.skillSlots[i] = 12 + 3 * i;
        }
        for (int i = 0; i < 19; i++) {
            s.skillLevels[i] = i % 10;
        }
        Unit[] equipment = new Unit[9];
        for (int i = 0; i < 9; i++) {
            fill(s.equipment[i], i + 1);
            fill(equipment[i] = new Unit(), i + 1);
        }
        Unit[] inventory = new Unit[25];
        for (int i = 0; i < 25; i++) {
            // Slots 20 to 24 get seed 0 and stay empty, so empty slots must come back empty too.
            fill(s.inventory[i], i < 20 ? i + 10 : 0);
            fill(inventory[i] = new Unit(), i < 20 ? i + 10 : 0);
        }
        // Consumables keep only an id and a count, which are checked together with the skill slots
        // below.
        for (int i = 0; i < 5; i++) {
            s.consumables[i].id = (short) (i + 1);
            s.consumables[i].count = (short) (i + 3);
        }
        s.quickSlots[0] = 2;
        s.quickSlots[1] = 4;
        s.outfit = 3;
        // Timestamp 500000 with start 480000 makes the 20000 that later comes back as startTime.
        PowCanvas.timeStamps[0] = 500000L;
        PowCanvas.startTime = 480000L;
        PowCanvas.timerLong = 654321L;
        PowCanvas.bonusA = 21;
        PowCanvas.bonusB = 22;
        PowCanvas.dialogStep = 23;
        PowCanvas.stageProgress = 24;
        PowCanvas.finalScore = 7654321;
        // saveGame has to return 1 before the load is attempted.
        assertEquals(1, PowCanvas.mainScreen.saveGame());

        // resetPlayer and the zeroing that follows clear the values, so each value checked after
        // loadGame has to come from the record.
        PowCanvas.mainScreen.resetPlayer();
        PowCanvas.stageInProgress = PowCanvas.selectedArea = PowCanvas.stageIndex = PowCanvas.questProgress = 0;
        PowCanvas.saveCounterA = PowCanvas.finalScore = PowCanvas.cameraX = PowCanvas.cameraY = 0;
        PowCanvas.bonusA = PowCanvas.bonusB = PowCanvas.stageProgress = 0;
        PowCanvas.startTime = PowCanvas.timerLong = 0;
        // positions[0] is zeroed because the assertions expect loadGame to set it from the saved
        // camera.
        s.positions[0].x = s.positions[0].y = 0;
        s.hp = s.mp = s.killCount = 0;
        for (int i = 0; i < 25; i++) {
            // If loadGame did not create new units, a null here would throw in same.
            PowCanvas.unitPool[i] = null;
        }
        PowCanvas.mainScreen.loadGame();

        assertEquals("Kongming", s.playerName);
        assertEquals(1, PowCanvas.stageInProgress);
        assertEquals(3, PowCanvas.selectedArea);
        assertEquals(4, PowCanvas.stageIndex);
        assertEquals(5, PowCanvas.questProgress);
        assertEquals(35113052110447L, PowCanvas.areaFlags);
        assertEquals(-1234567890123L, PowCanvas.revealedMissions);
        for (int i = 0; i < 8; i++) {
            assertEquals("play time " + i, 1000 * i + 7, PowCanvas.clearedMissions[i]);
        }
        assertEquals(77, PowCanvas.saveCounterA);
        assertEquals(123456, PowCanvas.endingsSeen);
        for (int i = 0; i < 44; i++) {
            assertEquals("bonus " + i, i + 1, PowCanvas.generals[0][i]);
            assertEquals("bonus " + i, 90 - i, PowCanvas.generals[1][i]);
        }
        assertEquals(17, PowCanvas.generalCount);
        for (int i = 0; i < 25; i++) {
            same("shop " + i, pool[i], PowCanvas.unitPool[i]);
        }
        assertEquals(6, PowCanvas.currentArea);
        // 11 × 27 + 8 = 305 is expected for camera x 10, and 25 × 27 + 8 = 683 for camera y 19.
        assertEquals("the room centre of camera x 10", (7 + 4) * 27 + 8, s.positions[0].x);
        assertEquals("the room centre of camera y 19", (21 + 4) * 27 + 8, s.positions[0].y);
        for (int i = 0; i < 22; i++) {
            assertEquals("mastery " + i, i * 5, s.masteries[i]);
        }
        assertEquals(8, s.endingJob);
        assertEquals(9, s.endingRank);
        assertEquals(42, s.level);
        assertEquals(301, s.baseAttack);
        assertEquals(302, s.baseDefense);
        assertEquals(3003, s.baseMaxHp);
        assertEquals(2999, s.hp);
        assertEquals(404, s.baseMaxMp);
        assertEquals(401, s.mp);
        assertEquals(9876543, s.gold);
        assertEquals(65432, s.points);
        assertEquals(1234567, s.exp);
        assertEquals(2500, s.killCount);
        assertEquals(33, s.statPoints);
        assertEquals(11, s.questStage);
        for (int i = 0; i < 5; i++) {
            assertEquals("skill slot " + i, 12 + 3 * i, s.skillSlots[i]);
            assertEquals("potion " + i, i + 1, s.consumables[i].id);
            assertEquals("potion count " + i, i + 3, s.consumables[i].count);
        }
        for (int i = 0; i < 19; i++) {
            assertEquals("skill level " + i, i % 10, s.skillLevels[i]);
        }
        for (int i = 0; i < 9; i++) {
            same("equipment " + i, equipment[i], s.equipment[i]);
        }
        for (int i = 0; i < 25; i++) {
            same("inventory " + i, inventory[i], s.inventory[i]);
        }
        assertEquals(2, s.quickSlots[0]);
        assertEquals(4, s.quickSlots[1]);
        assertEquals(3, s.outfit);
        assertEquals("time since the start", 20000L, PowCanvas.startTime);
        assertEquals(654321L, PowCanvas.timerLong);
        assertEquals(21, PowCanvas.bonusA);
        assertEquals(22, PowCanvas.bonusB);
        assertEquals(23, PowCanvas.dialogStep);
        assertEquals(24, PowCanvas.stageProgress);
        assertEquals(7654321, PowCanvas.finalScore);
    }
}
