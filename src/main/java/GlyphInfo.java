/**
 * The NPC or general read by PowCanvas.loadNpc: name, sprite set, weapon, the skills it
 * picks from and its base stats.
 */
public final class GlyphInfo {

    String name;
    public char weaponType, mp;
    /**
     * Always four slots. These fields are char, so they hold unsigned 16-bit values.
     */
    public char[] choices = new char[4];
    public char kind;
    public char attack;
    public char defense;
    public char agility;
    public char hp;
}
