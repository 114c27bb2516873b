/**
 * A node of the map's script table: the first eight are buckets keyed by (x + y) & 7 of the
 * script's tile, the rest are chained after them; each points at a script in the map data.
 */
public final class Record {

    public short occupied, nextNode;
    public int scriptOffset;
}
