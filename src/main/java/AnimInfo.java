/** A shot fired by an archer unit (PowCanvas.missiles), flying until it hits the player or ages out. */
public final class AnimInfo {
    byte flying;
    /**
     * Both points are allocated in the constructor, so neither is ever null.
     */
    Point[] nodes = new Point[2];
    byte travelDir;
    byte age;
    byte boxWidth;
    short shotAttack;
    byte boxHeight;

    public AnimInfo() {
        nodes[0] = new Point();
        nodes[1] = new Point();
    }
}
