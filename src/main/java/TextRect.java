/**
 * A weapon (item ids 100-299) read by MainScreen.loadItem: its name, weapon type, the stat it
 * raises and that stat's base value plus the range of its random part.
 */
public final class TextRect {

    String name;
    public short weaponType, statKind, baseValue, valueRange, index;
}
