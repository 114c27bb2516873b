/**
 * A tile on the edge of the current room where a unit can come in, and the side it comes from.
 */
public final class CharTriple {

    public char spawnX;
    public char spawnY;
    public char spawnSide;
}
