public final class Rect2 {

    public short showTimer;
    public short targetLevel;
    String label = "";
    public short hpBarWidth;
    public short height;
    public short barShown;
}
