import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The start: splash, the sound question, the title, the main menu. */
@RunWith(Emu.class)
public class StartTest {

    @Test
    public void theStartReachesTheMainMenuWithSoundOff() {
        Play.toMainMenu();
        // The start is expected to end with sound refused at volume 0 and ten main-menu entries.
        assertFalse("sound was refused", PowCanvas.soundOn);
        assertEquals(0, PowCanvas.volumeLevel);
        assertEquals(10, PowCanvas.menuCount);
    }
}
