/**
 * A text and a rect
 */
public final class TextRect {

    String name;
    public short weaponType, statKind, baseValue, valueRange, index;
}
