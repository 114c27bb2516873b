/**
 * The in-game menu over the field: the page shown and whether it must be drawn again.
 */
public final class BytePair {

    byte menuPage;
    byte menuDirty;
}
