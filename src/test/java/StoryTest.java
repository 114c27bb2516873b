import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/** The map screen (5) and the story screen (10): pages turned by keys, the skip, the page ranges. */
@RunWith(Emu.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {

    static void dbg(String w) {
        System.out.println("DBG " + w + " screen=" + PowCanvas.screenState + " menu=" + PowCanvas.menuState[0] + "/" + PowCanvas.menuState[1]
                + " cam=" + PowCanvas.cameraX + "," + PowCanvas.cameraY + " grid=" + PowCanvas.gridSize.x + "," + PowCanvas.gridSize.y
                + " tick=" + PowCanvas.stageTick + " ev=" + PowCanvas.eventTimer + " phase=" + PowCanvas.phase + " r="
                + PowCanvas.stageRanges[0] + "," + PowCanvas.stageRanges[1] + "," + PowCanvas.stageRanges[2] + " t0=" + PowCanvas.dialogTexts[0]
                + " t1=" + PowCanvas.dialogTexts[1] + " box=" + PowCanvas.messageBox.type + "/" + PowCanvas.messageBox.code);
    }

    @Test
    public void a_map() {
        TownTest.toTown();
        Play.press(Play.DOWN, 5);
        Play.press(Play.FIRE);
        Play.until("the map", new Play.Condition() {
            public boolean holds() {
                return PowCanvas.screenState == 5;
            }
        });
        Play.frames(3);
        dbg("map " + PowCanvas.spriteCache.owner.first + "x" + PowCanvas.spriteCache.owner.second);
        int[] keys = {Play.RIGHT, Play.RIGHT, Play.DOWN, Play.LEFT, Play.UP, Play.UP, Play.LEFT, Play.LEFT};
        for (int k : keys) {
            Play.press(k);
            dbg("key " + k);
        }
        Play.press(Play.FIRE);
        Play.frames(3);
        dbg("left");
    }

    @Test
    public void b_prologue() {
        Play.press(Play.UP, 5);
        Play.press(Play.FIRE);
        dbg("areas");
        Play.press(Play.FIRE);
        dbg("stages");
        Play.press(Play.FIRE);
        dbg("text");
        Play.press(Play.FIRE);
        dbg("preset");
        Play.press(Play.FIRE);
        for (int i = 0; i < 150 && PowCanvas.screenState != 3; i++) {
            Play.frames(1);
            dbg("f" + i);
        }
    }
}
