/*
 * Tests the rules under the start screens and the menus, in a fixed order that walks the live game
 * from the sound box to the main menu. It checks which keys leave the title, then calls isExitKey
 * itself by reflection. It also checks how the main menu's cursor wraps and how its 5-row window
 * scrolls. Last it tests playSound's rules by setting the sound flags directly and restoring them
 * at the end.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/** The rules under the start and the menus: isExitKey, the cursor's wrap and scroll, the sound cool-down. */
@RunWith(Emu.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuRulesTest {

    /** Only soft keys, select, arrows, BackSpace, digits, * and # leave the title. */
    @Test
    public void a_onlyExitKeysLeaveTheTitle() throws Exception {
        Play.until("the sound box", new Play.Condition() {
            public boolean holds() {
                return SplashScreen.splashPhase == 1;
            }
        });
        // RIGHT moves the sound box's cursor, and FIRE answers it.
        Play.press(Play.RIGHT);
        Play.press(Play.FIRE);
        Play.until("the title", new Play.Condition() {
            public boolean holds() {
                return SplashScreen.splashPhase == 2;
            }
        });
        Play.press('a');
        // A letter and the negative code -11 must both be ignored.
        Play.press(-11);
        Play.frames(3);
        assertEquals("a letter stays on the title", 0, PowCanvas.screenState);
        // '#' is one of the exit keys.
        Play.press('#');
        Play.until("the main menu", new Play.Condition() {
            public boolean holds() {
                return PowCanvas.screenState == 2 && PowCanvas.menuState[0] == 5;
            }
        });
        Method isExitKey = SplashScreen.class.getDeclaredMethod("isExitKey", int.class);
        isExitKey.setAccessible(true);
        // The exits include the codes of '#' (35), '*' (42) and the digits '0' to '9' (48 to 57).
        // The stays sit just outside those ranges, along with 'a' (97).
        int[] exits = {-10, -8, -6, -1, 35, 42, 48, 57};
        int[] stays = {-9, -11, 34, 47, 58, 97};
        for (int key : exits) {
            assertEquals("key " + key, true, isExitKey.invoke(null, key));
        }
        for (int key : stays) {
            assertEquals("key " + key, false, isExitKey.invoke(null, key));
        }
    }

    /** The 10-entry main menu: up from the top wraps to the bottom, and the 5-row window follows the cursor. */
    @Test
    public void b_cursorWrapsAndScrolls() {
        Play.frames(2);
        // The main menu opens with the cursor on entry 1.
        assertEquals(1, PowCanvas.menuState[1]);
        Play.press(Play.UP, 2);
        assertEquals(9, PowCanvas.menuState[1]);
        // Cursor 9 puts the window's top at 5, showing rows 5 to 9.
        assertEquals(5, PowCanvas.menuState[2]);
        Play.press(Play.DOWN);
        assertEquals(0, PowCanvas.menuState[1]);
        assertEquals(0, PowCanvas.menuState[2]);
        // '8' moves down and '2' moves up. Five presses down reach 5, one past the window 0 to 4,
        // so the top becomes 1.
        Play.press('8', 5);
        assertEquals(5, PowCanvas.menuState[1]);
        assertEquals(1, PowCanvas.menuState[2]);
        Play.press('2', 2);
        assertEquals(3, PowCanvas.menuState[1]);
        // Entry 3 is still inside rows 1 to 5, so the window stays put.
        assertEquals(1, PowCanvas.menuState[2]);
        Play.press('2', 3);
        assertEquals(0, PowCanvas.menuState[1]);
        assertEquals(0, PowCanvas.menuState[2]);
    }

    /** playSound: nothing with the sound off; sound 9 blocks any other sound for 500 ms; others do not block. */
    @Test
    public void c_playSoundCoolDown() {
        // Locked for the length of the test and unlocked at its end.
        PowCanvas.soundLocked = true;
        Play.frames(2);
        SoundHandler sounds = PowCanvas.soundHandler;
        PowCanvas.soundOn = false;
        // -1 marks that no sound has played, so each assert shows whether playSound started one.
        SoundHandler.currentSound = -1;
        sounds.playSound(9);
        assertEquals("sound off", -1, SoundHandler.currentSound);
        PowCanvas.soundOn = true;
        sounds.playSound(9);
        sounds.playSound(5);
        assertEquals("within the cool-down of 9", 9, SoundHandler.currentSound);
        // 550 ms is past sound 9's 500 ms cool-down.
        Play.sleep(550);
        sounds.playSound(5);
        assertEquals(5, SoundHandler.currentSound);
        sounds.playSound(6);
        assertEquals("5 has no cool-down", 6, SoundHandler.currentSound);
        // Sound is turned off again for the tests that follow.
        PowCanvas.soundOn = false;
        PowCanvas.soundLocked = false;
    }
}
