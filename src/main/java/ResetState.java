/**
 * The item tooltip: its box, its text, the x the text is drawn at and whether it scrolls.
 */
public final class ResetState {

    public byte scrolling;
    Rect bounds = new Rect(0, 0, 0, 0);
    String text;
    public short textX;

    /** Resets this to a clean state. */
    public final void reset() {
        scrolling = 0;
        bounds.x = 0;
        bounds.y = 0;
        bounds.width = 0;
        bounds.height = 0;
        text = "";
        textX = 0;

    }
}
