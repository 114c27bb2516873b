public final class AnimInfo {
    byte type;
    Point[] nodes = new Point[2];
    byte flags;
    byte mode;
    byte count;
    short length;
    byte extra;

    public AnimInfo() {
        nodes[0] = new Point();
        nodes[1] = new Point();
    }
}
