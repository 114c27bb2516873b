/*
 * Four ordered tests share one running game, so each one starts where the previous one stopped.
 * First, Continue is tried with no save. Next, a new game goes through name entry and stat points
 * into the town, and the town's Main Menu returns to the title menu, where Continue reloads that
 * save. Last, a save made in the field is continued back onto the stage. Keys go through Play,
 * which waits frames around each press, and the assertions read PowCanvas's static state directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/** New game (name entry 7, stat set-up 8, town 0) and Continue, with and without a save, into the town and into the field. */
@RunWith(Emu.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest {

    /** With no save, Continue does nothing: the main menu stays, no box opens. */
    @Test
    public void a_continueWithNoSaveDoesNothing() {
        Play.toMainMenu();
        assertFalse(PowCanvas.hasSaveData());
        // UP from row 1 lands on Continue, row 0, which does nothing without a save.
        assertEquals("the cursor starts on New Game", 1, PowCanvas.menuState[1]);
        Play.press(Play.UP);
        Play.press(Play.FIRE);
        Play.frames(3);
        assertEquals(2, PowCanvas.screenState);
        assertEquals(5, PowCanvas.menuState[0]);
        assertEquals(0, PowCanvas.messageBox.type);
        assertFalse(PowCanvas.hasSaveData());
        // Moving back to New Game means the next test's first fire starts a new game.
        Play.press(Play.DOWN);
    }

    /** A typed name (key codes, BackSpace, the grid, OK) and spent points reach the town, saved. */
    @Test
    public void b_newGameReachesTheTownWithTheTypedName() {
        Play.press(Play.FIRE);
        Play.until("the info page", new Play.Condition() {
            public boolean holds() {
                return PowCanvas.menuState[0] == 6;
            }
        });
        Play.press(Play.FIRE);
        assertEquals(7, PowCanvas.menuState[0]);
        // LEFT takes the letter cursor to the OK cell, 26; fire there with an empty name keeps
        // name entry open.
        Play.press(Play.LEFT);
        assertEquals("OK", 26, PowCanvas.letterCursor);
        Play.press(Play.FIRE);
        assertEquals("OK on an empty name stays", 7, PowCanvas.menuState[0]);
        assertEquals("", PowCanvas.textInput.getText());
        // Letters also arrive as key codes, and -8 erases the last one, so Z, H, X and then -8
        // leave "ZH".
        Play.press('Z');
        Play.press('H');
        Play.press('X');
        Play.press(-8);
        assertEquals("ZH", PowCanvas.textInput.getText());
        // RIGHT from OK moves onto the grid, and fire adds the "A" seen below; the typed 'o' keeps
        // its lower case.
        Play.press(Play.RIGHT);
        Play.press(Play.FIRE);
        Play.press('o');
        // Only four of the five Q presses fit, because ZHAo plus four letters reaches eight; the
        // four -8 presses then remove exactly those four.
        Play.press('Q', 5);
        assertEquals("eight letters at most", "ZHAoQQQQ", PowCanvas.textInput.getText());
        Play.press(-8, 4);
        Play.press(Play.LEFT);
        Play.press(Play.FIRE);
        assertEquals(8, PowCanvas.menuState[0]);
        assertEquals("ZHAo", PowCanvas.state.playerName);
        assertEquals(5, PowCanvas.state.statPoints);
        // Two fire presses on the first row raise baseAttack from 5 to 7, and the reset gives back
        // both the stat and the points.
        Play.press(Play.FIRE, 2);
        assertEquals(7, PowCanvas.state.baseAttack);
        Play.press(Play.RIGHT_SOFT);
        assertEquals("the right soft key resets", 5, PowCanvas.state.baseAttack);
        assertEquals(5, PowCanvas.state.statPoints);
        // One point goes on each of the first three rows and two go on the fourth, so statPoints
        // reaches 0 and the Continue? box opens.
        Play.press(Play.FIRE);
        Play.press(Play.DOWN);
        Play.press(Play.FIRE);
        Play.press(Play.DOWN);
        Play.press(Play.FIRE);
        Play.press(Play.DOWN);
        Play.press(Play.FIRE, 2);
        assertEquals(0, PowCanvas.state.statPoints);
        assertEquals("Continue?", 4, PowCanvas.messageBox.code);
        Play.press(Play.FIRE);
        TownTest.skipPrologue();
        Play.until("the town", new Play.Condition() {
            public boolean holds() {
                return PowCanvas.menuState[0] == 0 && PowCanvas.messageBox.type == 0;
            }
        });
        assertEquals(2, PowCanvas.screenState);
        assertEquals("ZHAo", PowCanvas.state.playerName);
        assertEquals(6, PowCanvas.state.baseAttack);
        assertEquals(5, PowCanvas.state.baseDefense);
        assertEquals(35, PowCanvas.state.baseMaxHp);
        assertEquals(16, PowCanvas.state.baseMaxMp);
        assertEquals(1, PowCanvas.state.level);
        assertEquals(116, PowCanvas.state.equipment[0].id);
        assertTrue("the set-up is saved", PowCanvas.hasSaveData());
    }

    /** Town "Main Menu" -> yes -> Continue loads the saved game into the town. */
    @Test
    public void c_continueGivesBackTheSavedGame() {
        Play.press(Play.UP);
        // Row 7 of the town menu is Main Menu, and its confirm box is code 5; LEFT then fire
        // answers yes.
        assertEquals(7, PowCanvas.menuState[1]);
        Play.press(Play.FIRE);
        assertEquals(5, PowCanvas.messageBox.code);
        Play.press(Play.LEFT);
        Play.press(Play.FIRE);
        Play.until("the main menu", new Play.Condition() {
            public boolean holds() {
                return PowCanvas.menuState[0] == 5 && PowCanvas.messageBox.type == 0;
            }
        });
        // Because the state is scrambled after leaving, each value checked below must come from
        // the save; gold changes from 999 back to 0.
        PowCanvas.state.playerName = "";
        PowCanvas.state.baseAttack = 1;
        PowCanvas.state.equipment[0].clear();
        PowCanvas.state.gold = 999;
        // With a save present, the cursor starts on Continue, row 0, unlike the first test.
        assertEquals(0, PowCanvas.menuState[1]);
        Play.press(Play.FIRE);
        Play.until("the town", new Play.Condition() {
            public boolean holds() {
                return PowCanvas.menuState[0] == 0;
            }
        });
        assertEquals("ZHAo", PowCanvas.state.playerName);
        assertEquals(6, PowCanvas.state.baseAttack);
        assertEquals(116, PowCanvas.state.equipment[0].id);
        assertEquals(0, PowCanvas.state.gold);
        assertEquals(1, PowCanvas.state.level);
    }

    /** A save in the field (room 0 cleared), Main Menu, Continue: the stage comes back, draws and takes keys to room 1. */
    @Test
    public void d_continueAfterAFieldSaveGoesBackToTheStage() {
        FieldTest.toField();
        // Attack 300 lets the fight clear room 0.
        PowCanvas.state.attack = 300;
        FieldTest.fight("room 0 cleared", FieldTest.CLEARED);
        Play.press(Play.RIGHT_SOFT);
        Play.press(Play.DOWN, 2);
        Play.press(Play.FIRE);
        assertEquals("saved", 0, PowCanvas.messageBox.code);
        Play.press(Play.FIRE);
        TownTest.boxClosed("the saved box");
        // Three rows below the save entry is Main Menu, which opens the same code 5 box as in the
        // town.
        Play.press(Play.DOWN, 3);
        Play.press(Play.FIRE);
        assertEquals(5, PowCanvas.messageBox.code);
        Play.press(Play.LEFT);
        Play.press(Play.FIRE);
        FieldTest.waitFor("the main menu", 2, 5);
        assertEquals(0, PowCanvas.menuState[1]);
        Play.press(Play.FIRE);
        FieldTest.waitFor("the stage", 3, -1);
        assertEquals(0, PowCanvas.activeCell);
        FieldTest.walkRightTo(1);
    }
}
