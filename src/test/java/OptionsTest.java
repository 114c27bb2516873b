/*
 * Two ordered tests change the Options with keys. After each change they check the two bytes kept
 * as record 1 of gamevil_pow_env. They then imitate a restart: the settings go back to cold
 * values, loadSettings runs, and the sound box and title play again.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/** The Options menu: changeOption with keys, kept in gamevil_pow_env and read back at a restart. */
@RunWith(Emu.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsTest {

    static byte[] stored() throws Exception {
        // Passing false opens the store without creating it, so a missing store throws instead of
        // being made empty.
        RecordStore store = RecordStore.openRecordStore("gamevil_pow_env", false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }

    /** Volume and speed set with keys are stored; a restart (cold values, loadSettings, sound box, title) keeps them. */
    @Test
    public void a_optionsAreKeptAcrossARestart() throws Exception {
        Play.toMainMenu();
        Play.press(Play.DOWN);
        Play.press(Play.FIRE);
        assertEquals(9, PowCanvas.menuState[0]);
        assertEquals(3, PowCanvas.menuCount);
        assertEquals(2, PowCanvas.speedSetting);
        Play.press(Play.DOWN);
        // Each DOWN moves one row: RIGHT raises the volume from 0 to 25, then the speed from 2 to
        // 3.
        Play.press(Play.RIGHT);
        Play.press(Play.DOWN);
        Play.press(Play.RIGHT);
        assertEquals(25, PowCanvas.volumeLevel);
        assertTrue("a volume above 0 turns the sound on", PowCanvas.soundOn);
        assertEquals(3, PowCanvas.speedSetting);
        // The record holds the volume and then the speed, and it is already written before the
        // menu is left.
        assertArrayEquals(new byte[] {25, 3}, stored());
        Play.press(Play.RIGHT_SOFT);
        assertEquals(5, PowCanvas.menuState[0]);
        Play.frames(2);
        // Cold values go in first, so only loadSettings can bring back 25 and 3; splash phase 1,
        // preset 40 and screen 0 replay the sound box.
        PowCanvas.volumeLevel = 0;
        PowCanvas.speedSetting = 2;
        PowCanvas.loadSettings();
        SplashScreen.splashPhase = 1;
        PowCanvas.messageBox.loadPreset(40);
        PowCanvas.screenState = 0;
        PowCanvas.redrawState = 1;
        Play.frames(3);
        Play.toMainMenu(true);
        assertTrue("sound yes at the restart", PowCanvas.soundOn);
        assertEquals("the stored volume, not the box's 75", 25, PowCanvas.volumeLevel);
        assertEquals(3, PowCanvas.speedSetting);
    }

    /** Volume wraps 0 <-> 100 in steps of 25 (0 turns the sound off), speed wraps 0..4, fire toggles the sound. */
    @Test
    public void b_optionValuesWrap() throws Exception {
        Play.press(Play.DOWN);
        Play.press(Play.FIRE);
        assertEquals(9, PowCanvas.menuState[0]);
        Play.press(Play.DOWN);
        // From 25, LEFT gives 0 and LEFT again wraps to 100, then RIGHT wraps to 0; the speed left
        // at 3 goes to 4, then 0, then back to 4.
        Play.press(Play.LEFT);
        assertEquals(0, PowCanvas.volumeLevel);
        assertFalse("volume 0 turns the sound off", PowCanvas.soundOn);
        Play.press(Play.LEFT);
        assertEquals(100, PowCanvas.volumeLevel);
        Play.press(Play.RIGHT);
        assertEquals(0, PowCanvas.volumeLevel);
        Play.press(Play.DOWN);
        Play.press(Play.RIGHT, 2);
        assertEquals(0, PowCanvas.speedSetting);
        Play.press(Play.LEFT);
        assertEquals(4, PowCanvas.speedSetting);
        assertArrayEquals(new byte[] {0, 4}, stored());
        Play.press(Play.DOWN);
        // DOWN from the speed row wraps to row 0, where fire toggles the sound.
        assertEquals(0, PowCanvas.menuState[1]);
        Play.press(Play.FIRE);
        assertTrue(PowCanvas.soundOn);
        Play.press(Play.FIRE);
        assertFalse(PowCanvas.soundOn);
    }
}
