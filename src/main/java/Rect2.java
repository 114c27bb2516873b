public final class Rect2 {

    public short left;
    public short top;
    String label = "";
    public short width;
    public short height;
    public short mode;
}
