/** A rectangle in screen pixels. */
public final class Rect {

    public int x;
    public int y;
    public int width;
    public int height;

    /**
     * Stores the given position and size unchanged, without rejecting negative width or height.
     */
    public Rect(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.width = w;
        this.height = h;
    }
}
