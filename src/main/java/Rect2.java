/** The panel of the unit last hit (PowCanvas.targetInfo): its name, level and hp bar. */
public final class Rect2 {

    public short showTimer;
    public short targetLevel;
    /**
     * Starts as an empty string rather than null.
     */
    String label = "";
    public short hpBarWidth;
    public short height;
    public short panelShown;
}
