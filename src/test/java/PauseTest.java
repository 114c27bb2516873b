/*
 * One test pauses the game through hideNotify. It checks that the menu music and the frames stop,
 * and that neither showNotify nor another key lifts the pause. It then resumes with fire, pauses
 * again, and resumes with '5'.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Pause: hideNotify shows the RESUME box and hides the sound; fire (or 5) resumes the game and its sound. */
@RunWith(Emu.class)
public class PauseTest {

    static Object player(String field) throws Exception {
        // Reads a private field of the SoundPlayer held in SoundHandler.sound by reflection,
        // because the player shows its state nowhere else.
        Field f = SoundPlayer.class.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(SoundHandler.sound);
    }

    static void resumeWith(int key) {
        // Keys go straight to keyPressed and are retried up to ten times, 400 ms apart, about 4 s
        // in all, because no frames run while paused.
        for (int i = 0; i < 10 && PowCanvas.paused; i++) {
            Main.gameScreen.keyPressed(key);
            Play.sleep(400);
        }
        assertFalse("resumed by " + key, PowCanvas.paused);
    }

    @Test
    public void hideNotifyPausesAndFireResumes() throws Exception {
        Play.toMainMenu(true);
        assertTrue("sound on", PowCanvas.soundOn);
        Play.frames(3);
        assertEquals("the menu music", 0, SoundHandler.currentMusic);
        // playingIndex 0 means the menu track is playing; after the pause it reads -1.
        assertEquals("the menu music plays", 0, player("playingIndex"));
        Main.gameScreen.hideNotify();
        Play.until("the pause", new Play.Condition() {
            public boolean holds() {
                return PowCanvas.paused;
            }
        });
        assertEquals("the sound stops with the pause", true, player("hidden"));
        assertEquals(-1, player("playingIndex"));
        Main.gameScreen.showNotify();
        Main.gameScreen.keyPressed(Play.DOWN);
        Play.sleep(500);
        assertTrue("showing the window or another key keeps RESUME up", PowCanvas.paused);
        int frame = PowCanvas.frameCounter;
        Play.sleep(300);
        assertEquals("no frame runs while paused", frame, PowCanvas.frameCounter);
        resumeWith(Play.FIRE);
        assertEquals("the sound resumes", false, player("hidden"));
        assertEquals("the menu music plays again", 0, player("playingIndex"));
        Play.frames(3);
        assertEquals(2, PowCanvas.screenState);
        assertEquals(5, PowCanvas.menuState[0]);
        // The DOWN pressed during the pause left the cursor on row 1.
        assertEquals("the key pressed while paused was not played", 1, PowCanvas.menuState[1]);
        Main.gameScreen.hideNotify();
        Play.until("the second pause", new Play.Condition() {
            public boolean holds() {
                return PowCanvas.paused;
            }
        });
        resumeWith('5');
    }
}
