import static org.junit.Assert.assertEquals;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

@RunWith(Emu.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FieldTest {

    static final GameState2 s = PowCanvas.state;

    static void p(String w) {
        System.out.println("FLD " + w + " scr=" + PowCanvas.screenState + " menu=" + PowCanvas.menuState[0] + "/" + PowCanvas.menuState[1]
            + " box=" + PowCanvas.messageBox.type + "/" + PowCanvas.messageBox.code + " units=" + PowCanvas.cursorSlotA + " cell=" + PowCanvas.activeCell
            + " stepC=" + PowCanvas.stepC + " pos=" + s.positions[0].x + "," + s.positions[0].y + " hp=" + s.hp + " q=" + PowCanvas.nodeValues[0] + "x" + PowCanvas.nodeValues[1]);
    }

    @Test
    public void a_explore() {
        Play.toMainMenu();
        Play.press(Play.FIRE);
        Play.until("info", new Play.Condition() { public boolean holds() { return PowCanvas.menuState[0] == 6; } });
        Play.press(Play.FIRE, 2);
        Play.press(Play.LEFT);
        Play.press(Play.FIRE);
        Play.press(Play.FIRE, 5);
        Play.press(Play.FIRE);
        Play.until("town", new Play.Condition() { public boolean holds() { return PowCanvas.messageBox.type == 0; } });
        p("town");
        for (int i = 0; i < 5; i++) { Play.press(Play.FIRE); p("f" + i); }
        for (int i = 0; i < 60 && PowCanvas.screenState != 3; i++) { Play.press(Play.LEFT_SOFT); Play.frames(3); }
        p("field");
        PowCanvas.hardMode = 1;
        s.attack = 500; s.maxHp = s.hp = 30000;
        for (int i = 0; i < 300; i++) {
            if (PowCanvas.messageBox.type != 0) { p("box"); Play.press(Play.FIRE); continue; }
            Play.press(Play.FIRE); if (i % 10 == 0) p("a" + i + " kills=" + s.killCount);
            if (PowCanvas.stepC == 1) break;
        }
        p("cleared exits=" + PowCanvas.cells[PowCanvas.activeCell].exits[3]);
        for (int i = 0; i < 60 && PowCanvas.activeCell == 0; i++) { Play.press(Play.RIGHT); p("r" + i); }
        for (int i = 0; i < 100; i++) { Play.frames(3); if (i % 10 == 0) p("w" + i); }
    }
}
