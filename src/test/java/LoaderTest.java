/*
 * Checks the game's own readers against values in the shipped data files: string tables by index,
 * record tables by row and field, sprite frames, a map with its room cells, and the area list.
 * These run on the live game and set its statics (fieldMap, stageIndex, currentArea) along the
 * way.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The game's own loaders read the shipped files, in the layouts they parse, to the values the files hold. */
@RunWith(Emu.class)
public class LoaderTest {

    @Test
    public void stringTablesGiveEachEntryBetweenItsOffsets() {
        // Each table gives an entry by index, and the indices need not be small, as with entry 46.
        assertEquals("ui_exit", new StringTable("/imgui.scr").getString(0));
        assertEquals("npc.bin", new StringTable("/edat.scr").getString(46));
        StringTable labels = new StringTable("/labels.scr");
        assertEquals("Continue", labels.getString(0));
        assertEquals("New Game", labels.getString(1));
    }

    @Test
    public void dataTablesGiveLittleEndianFieldsAndTrimmedNames() {
        DataTable weapons = new DataTable("/weapon.dat");
        assertEquals("Short Sword", weapons.getString(0, 0));
        // Field numbers are per row; for example, field 3 of weapon row 0 holds 4.
        assertEquals(4, weapons.getInt(0, 3));
        assertEquals(3, weapons.getInt(0, 4));
        DataTable armours = new DataTable("/armour.dat");
        assertEquals("Cloth Robe", armours.getString(0, 0));
        assertEquals(3, armours.getInt(0, 3));
        assertEquals(10, armours.getInt(0, 4));
    }

    @Test
    public void framesMapRoomsAndAreasLoad() {
        // Frame set 45 holds 255 frames.
        SpriteBounds[] frames = Main.gameScreen.loadFrames(45);
        assertEquals(255, frames.length);
        assertEquals(16, frames[0].width);
        assertEquals(22, frames[0].anchorY);

        PowCanvas.fieldMap = PowCanvas.mapRenderer.loadMap(1);
        assertEquals(23, PowCanvas.fieldMap.mapSize.tilesWide);
        assertEquals(9, PowCanvas.fieldMap.mapSize.tilesHigh);
        PowCanvas.stageIndex = 0;
        // stageIndex is set first, so the cells loaded are stage 0's.
        PowCanvas.mapRenderer.loadCells(2);
        // Room 0's exit 1 holds 0, and room 1's holds 1.
        assertEquals(0, PowCanvas.cells[0].exits[1]);
        assertEquals(1, PowCanvas.cells[1].exits[1]);

        PowCanvas.currentArea = 0;
        // Reads the areas reachable from currentArea 0.
        Main.gameScreen.loadAreaList();
        assertEquals(2, PowCanvas.areaCount);
        assertEquals("Yellow Plains", PowCanvas.areaNames[0]);
        assertEquals(2, PowCanvas.areaStageCounts[0]);
    }
}
