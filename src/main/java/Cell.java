/**
 * A room (7x7 tiles) of the stage map: PowCanvas.cells[20], filled by MapRenderer.loadCells
 * (19 bytes per room in the level data file).
 */
public final class Cell {

    /** Open exits: 0 down, 1 left, 2 up, 3 right. */
    public short[] exits = new short[4];
    public short kind;
    public short enemyKind, enemyLevel, enemyCount;
    public short eliteKind, eliteLevel, eliteCount;
    public short bossKind, bossLevel, bossCount;
    public short itemKind, itemLevel, itemCount;
    public short eventFlags;
    /** NPC met in this room (0 = none). */
    public short npcId;

    /** Battle chained after this room's (MessageBox code 9); no room record sets it, so it stays 0. */
    public short next;
}
