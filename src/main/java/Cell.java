/**
 * A room (7x7 tiles) of the stage map: PowCanvas.cells[20], filled by MapRenderer.loadCells
 * (19 bytes per room in the level data file).
 */
public final class Cell {

    /** Open exits: 0 down, 1 left, 2 up, 3 right. */
    public short[] exits = new short[4];
    /** Most units (archers aside) on the field at once while the room's waves spawn. */
    public short spawnLimit;
    /** The room's waves, spawned in order: unit type and how many (PowCanvas.spawnQueue). */
    public short wave1Type, wave1Count;
    /**
     * Waves 2 to 6 use the same type and count pair as wave 1 and spawn after the ones above them,
     * in field order.
     */
    public short wave2Type, wave2Count;
    public short wave3Type, wave3Count;
    public short wave4Type, wave4Count;
    public short wave5Type, wave5Count;
    public short wave6Type, wave6Count;
    public short eventFlags;
    /** NPC met in this room (0 = none). */
    public short npcId;

    /** Battle chained after this room's (MessageBox code 9); no room record sets it, so it stays 0. */
    public short next;
}
