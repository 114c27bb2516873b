/*
 * Drives the main menu's Exit entry end to end. It first answers No and checks that the box closes
 * back to the menu. It then answers Yes and checks that the exit screen holds for about 3 s before
 * the MIDlet ends. The end is detected by MicroEmulator's launcher object being replaced, and the
 * canvas then being hidden.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Exit: Exit -> "Exit Game?" (28, No first) -> Yes -> exit screen 12 -> after 3 s destroyApp and notifyDestroyed. */
@RunWith(Emu.class)
public class ExitTest {

    /** The emulator's launcher, which MicroEmulator starts anew when the MIDlet calls notifyDestroyed. */
    static Object launcher() {
        try {
            // The private static field is in the emulator's Common class, loaded by the parent of
            // the game's loader, so it needs setAccessible.
            Field field = PowCanvas.class.getClassLoader().getParent().loadClass("org.microemu.app.Common").getDeclaredField("launcher");
            field.setAccessible(true);
            return field.get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void exitShowsTheExitScreenThenEndsTheMidlet() {
        Play.toMainMenu();
        final Object launcher = launcher();
        // Two presses up from entry 1 wrap past 0 to entry 9, the Exit entry.
        Play.press(Play.UP, 2);
        assertEquals(9, PowCanvas.menuState[1]);
        Play.press(Play.FIRE);
        assertEquals(28, PowCanvas.messageBox.code);
        assertEquals("No first", 1, PowCanvas.messageBox.cursor);
        Play.press(Play.FIRE);
        assertEquals("No closes the box", 0, PowCanvas.messageBox.type);
        // Still on the main menu.
        assertEquals(2, PowCanvas.screenState);
        Play.press(Play.FIRE);
        Play.press(Play.LEFT);
        assertEquals(0, PowCanvas.messageBox.cursor);
        Play.press(Play.FIRE);
        assertEquals(12, PowCanvas.screenState);
        // Sleeps until 2.8 s after the exit screen began, 200 ms short of the 3 s mark.
        Play.sleep((int) (PowCanvas.exitStartTime + 2800 - System.currentTimeMillis()));
        assertEquals("still on the exit screen before 3 s", 12, PowCanvas.screenState);
        assertSame("not ended before 3 s", launcher, launcher());
        Play.until("notifyDestroyed", new Play.Condition() {
            public boolean holds() {
                // Identity comparison with the launcher saved before Yes was pressed.
                return launcher() != launcher;
            }
        });
        assertTrue(System.currentTimeMillis() - PowCanvas.exitStartTime > 3000);
        Play.until("the canvas hidden by the launcher", new Play.Condition() {
            public boolean holds() {
                return PowCanvas.paused;
            }
        });
    }
}
