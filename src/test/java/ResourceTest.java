import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The game's files are read from its own JAR, whichever loader runs it (here plain Java, not the emulator). */
public class ResourceTest {

    @Test
    public void aStringTableReadsTheGamesOwnFile() {
        // Entry 0 of the game's own string file.
        assertEquals("ui_exit", new StringTable("/imgui.scr").getString(0));
    }
}
