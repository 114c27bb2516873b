/**
 * A state holding a rectangle, a name and a count.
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
