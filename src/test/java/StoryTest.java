import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/** The map screen (5) and the story screen (10): pages turned by keys, the skip, the page ranges of updateStory. */
@RunWith(Emu.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {

    /**
     * Waits for the given screen, then lets two more frames run before the caller reads state or
     * presses keys.
     */
    static void screen(String what, final int screen) {
        Play.until(what, new Play.Condition() {
            public boolean holds() {
                return PowCanvas.screenState == screen;
            }
        });
        Play.frames(2);
    }

    static void page(final int tick) {
        Play.until("page " + tick, new Play.Condition() {
            public boolean holds() {
                return PowCanvas.storyLine == tick;
            }
        });
    }

    /** Waits until a text page is typed out and waits for its 15 frames, then fire turns it within 4 frames. */
    static void hurry(int tick) {
        Play.until("the page typed", new Play.Condition() {
            public boolean holds() {
                return PowCanvas.storyPageTimer > 8;
            }
        });
        Play.press(Play.FIRE);
        Play.frames(2);
        // The page must turn exactly once, from tick to tick + 1.
        assertEquals("fire turns the page", tick + 1, PowCanvas.storyLine);
    }

    /** A new game's set-up confirmed: the prologue (story 100, labelled "Prologue"); the left soft key turns a scene page,
     *  fire hurries a text page, and on a text page it skips to the end: the town menu. */
    @Test
    public void a_prologueAfterANewGame() {
        TownTest.toPrologue();
        screen("the prologue", 10);
        assertEquals(100, PowCanvas.storyNumber);
        assertEquals("Prologue", 1, PowCanvas.prologueFlag);
        assertEquals(0, PowCanvas.storyLine);
        // Pages 0 and 1 are scene pages turned by the left soft key; page 2 is the first text
        // page.
        Play.press(Play.LEFT_SOFT);
        page(1);
        Play.press(Play.LEFT_SOFT);
        page(2);
        assertTrue(PowCanvas.dialogTexts[0].startsWith("[Master] "));
        hurry(2);
        // On a text page the left soft key ends the story at once instead of turning one page.
        Play.press(Play.LEFT_SOFT);
        screen("the town", 2);
        assertEquals(0, PowCanvas.menuState[0]);
        // Leaving the story drops its message table.
        assertNull(PowCanvas.messageTable);
    }

    /** Town "Map": the arrows move the view a room (7 tiles) within the map's edges; fire goes back to the town menu. */
    @Test
    public void b_map() {
        // Starts where a_ left off, the town menu with the cursor on its first entry;
        // NAME_ASCENDING keeps that order. Five downs pick Map.
        Play.press(Play.DOWN, 5);
        Play.press(Play.FIRE);
        screen("the map", 5);
        // Half the visible grid width in tiles, used for the right-edge check below.
        int half = PowCanvas.gridSize.x >> 1;
        int width = PowCanvas.fieldMap.mapSize.tilesWide;
        assertEquals(0, PowCanvas.cameraX);
        assertEquals(0, PowCanvas.cameraY);
        // At the top left corner, up and left leave the camera at 0, 0.
        Play.press(Play.UP);
        Play.press(Play.LEFT);
        assertEquals("the top left corner holds", 0, PowCanvas.cameraX + PowCanvas.cameraY);
        Play.press(Play.RIGHT);
        assertEquals(7, PowCanvas.cameraX);
        // Eight more steps run into the right edge: the camera stops at the last step of 7 that
        // keeps cameraX + half inside the map.
        Play.press(Play.RIGHT, 8);
        assertTrue(PowCanvas.cameraX + half < width && PowCanvas.cameraX + 7 + half >= width);
        int right = PowCanvas.cameraX;
        Play.press(Play.LEFT);
        assertEquals(right - 7, PowCanvas.cameraX);
        Play.press(Play.FIRE);
        screen("the town", 2);
        assertEquals(0, PowCanvas.menuState[0]);
        // Back in the town, the cursor stays on the Map entry.
        assertEquals(5, PowCanvas.menuState[1]);
    }

    /** A page turn: prologue text pages before ranges[1], scene pages up to ranges[2], the completion page there
     *  (preset 27 for a reward), then the menu; an epilogue has its text pages after ranges[1] and no completion page. */
    @Test
    public void c_updateStoryPageRanges() {
        PowCanvas game = PowCanvas.mainScreen;
        PowCanvas.messageTable = new StringTable("/" + PowCanvas.dataFiles.getString(64));
        PowCanvas.prologueFlag = 0;
        PowCanvas.storyNumber = 1;
        // With these ranges the test expects page 1 as a text page, pages 2 and 3 as scene pages
        // and page 4 as the completion page.
        PowCanvas.storyRanges = new int[] {4, 6, 8};
        PowCanvas.storyExitMenu = 0;
        PowCanvas.storyLine = 0;
        for (int tick = 1; tick <= 3; tick++) {
            PowCanvas.storyPageTimer = 1;
            game.updateStory();
            assertEquals(tick, PowCanvas.storyLine);
            if (tick < 2) {
                assertTrue(PowCanvas.dialogTexts[PowCanvas.storyPhase].startsWith("[A] "));
            } else {
                assertEquals("a scene page scrolls from the bottom", 230, PowCanvas.storyOffsets[0]);
            }
        }
        // The reward is set only for the completion turn and cleared right after, so no later turn
        // sees it.
        PowCanvas.rewardItemId = 502;
        PowCanvas.storyPageTimer = 1;
        game.updateStory();
        assertEquals(27, PowCanvas.messageBox.code);
        assertEquals("Catherine's scarf", PowCanvas.messageBox.lines[0]);
        assertEquals("Mission", PowCanvas.textLines[0][0]);
        PowCanvas.rewardItemId = 0;
        // The reward box has to be closed before the next turn leaves the story.
        Play.press(Play.FIRE);
        TownTest.boxClosed("the reward box");
        PowCanvas.storyPageTimer = 1;
        game.updateStory();
        // The turn after the completion page goes to the town menu (screen 2) and drops the
        // message table.
        assertNull(PowCanvas.messageTable);
        assertEquals(0, PowCanvas.menuState[0]);
        assertEquals(2, PowCanvas.screenState);

        PowCanvas.messageTable = new StringTable("/" + PowCanvas.dataFiles.getString(63));
        // Prologue flag 1, story 100: page 1 is a scene page, and pages 2 and 3 are text pages
        // filling dialogTexts 0 and 1.
        PowCanvas.prologueFlag = 1;
        PowCanvas.storyNumber = 100;
        PowCanvas.storyRanges = new int[] {0, 2, 13};
        PowCanvas.storyLine = 0;
        PowCanvas.storyPageTimer = 1;
        game.updateStory();
        assertEquals(230, PowCanvas.storyOffsets[0]);
        PowCanvas.storyPageTimer = 1;
        game.updateStory();
        assertTrue(PowCanvas.dialogTexts[0].startsWith("[Master] "));
        PowCanvas.storyPageTimer = 1;
        game.updateStory();
        assertTrue(PowCanvas.dialogTexts[1].startsWith("[A] "));
        PowCanvas.rewardItemId = 502;
        // Jumps to the page before ranges[2] = 13. With prologueFlag 1 that turn shows no reward
        // box even with rewardItemId set, and goes straight to the menu.
        PowCanvas.storyLine = 12;
        PowCanvas.storyPageTimer = 1;
        game.updateStory();
        PowCanvas.rewardItemId = 0;
        assertEquals(0, PowCanvas.messageBox.type);
        assertNull(PowCanvas.messageTable);
        assertEquals(0, PowCanvas.menuState[0]);
    }

    /** Cheng Du 2, the last stage of the last area: from the acceptance straight to the field, won there, and its ending
     *  (story 0, labelled "Epilogue") read page by page, the reward box, then the town menu. */
    @Test
    public void d_endingAfterTheLastStage() {
        GameState2 s = PowCanvas.state;
        // Relies on c_ having left the town menu; the presses below pick the last stage of area 4.
        PowCanvas.currentArea = 4;
        Play.press(Play.FIRE);
        assertEquals(1, PowCanvas.menuState[0]);
        Play.press(Play.DOWN);
        Play.press(Play.FIRE);
        Play.press(Play.DOWN);
        Play.press(Play.FIRE);
        Play.press(Play.FIRE);
        assertEquals(6, PowCanvas.messageBox.code);
        Play.press(Play.FIRE);
        // Screen 3 right after the acceptance box: this stage has no story before it.
        assertEquals("no story before the stage", 3, PowCanvas.screenState);
        assertEquals("Cheng Du 2", 19, PowCanvas.stageRecords[PowCanvas.stageIndex]);
        // Aim assist and raised stats keep the fights short.
        PowCanvas.aimAssist = 1;
        s.maxHp = s.hp = 30000;
        s.attack = 3000;
        // Rooms 0 and 1 are cleared and walked out of; the fight in room 2 ends the stage and
        // opens the ending.
        for (int room = 1; room < 3; room++) {
            FieldTest.fight("room cleared", FieldTest.CLEARED);
            FieldTest.walkRightTo(room);
        }
        FieldTest.fight("the ending", new Play.Condition() {
            public boolean holds() {
                return PowCanvas.screenState == 10;
            }
        });
        assertEquals(0, PowCanvas.storyNumber);
        assertEquals("Epilogue", 0, PowCanvas.prologueFlag);
        assertEquals("[A] Cheng Du is taken. The war is over at last.", PowCanvas.dialogTexts[PowCanvas.storyPhase]);
        // Page 0 of the ending is a text page, which fire turns to page 1; after that the left
        // soft key turns each page.
        hurry(0);
        Play.press(Play.LEFT_SOFT);
        page(2);
        Play.press(Play.LEFT_SOFT);
        page(3);
        Play.press(Play.LEFT_SOFT);
        page(4);
        // Page 4 is the completion page with the reward box.
        assertEquals("the reward box", 27, PowCanvas.messageBox.code);
        Play.press(Play.FIRE);
        TownTest.boxClosed("the reward box");
        Play.press(Play.LEFT_SOFT);
        screen("the town", 2);
        assertEquals(0, PowCanvas.menuState[0]);
        assertEquals(0, PowCanvas.storyExitMenu);
    }
}
