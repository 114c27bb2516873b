import javax.microedition.lcdui.Image;

/**
 * Game state values and data tables; {@link #initArrays()} allocates the object slots.
 */
public final class GameState2 {

    public Point[] slotStates = new Point[2];
    public Point[] slotFlags = new Point[2];
    public int slotCursorX;
    public int[] slotQty = new int[2];
    public int[] slotType = new int[2];
    public short[] slotMapX = new short[2];
    public short[] slotTile = new short[22];
    public short cursorX;
    public short cursorY;
    public Point statusFlags;
    public String statusLabel;
    public int characterId;
    public int classId;
    public int spriteId;
    public int rideId;
    public int petId;
    public int partyCount;
    public int maxHp;
    public int hp;
    public int maxMp;
    public int mp;
    public int attack;
    public int defense;
    public int magic;
    public int magicDef;
    public int intelligence;
    public int isSpeed;
    public int magicRes;
    public int mysteryStat;
    public int skillPoint;
    public int equipState;
    public int animFrame;
    public int invincibleStep;
    public int direction;
    public int moveState;
    public int stepFrame;
    public int slotCursorY;
    public int slotPage;
    public int selectedSlot;
    public int mapWidth;
    public int level;
    public int gold;
    Point anchorPoint;
    public int mapHeight;
    public int stepCount;
    public int exp;
    public int nextExp;
    public int[] partyIds = new int[5];
    public int[] equipIds = new int[19];
    SpriteState[] leftTextTiles = new SpriteState[9];
    SpriteState[] inventory = new SpriteState[25];
    EffectSlot[] statBars = new EffectSlot[5];
    public int[] capText = new int[2];
    public short[][][] moduleTables = new short[31][][];
    public short[][] tileData = new short[8][];
    public short[][] statTable1 = new short[8][4];
    public short[][] statTable2 = new short[8][2];
    public short[][] statTable3 = new short[8][2];
    public short[][] statTable4 = new short[8][2];
    public short[][] statTable5 = new short[8][3];
    public short[][] statTable6 = new short[8][3];
    public short[][] statTable7 = new short[8][3];
    public short[][] statTable8 = new short[8][3];
    public short[][] statTable9 = new short[8][7];
    public short[][] imageData = new short[8][];
    public short[][] soundData = new short[8][];
    public short[][] mapData = new short[8][];
    public short[][] pathData = new short[8][];
    public short[][] monsterData = new short[8][];
    public short[][] bossData = new short[8][];
    public short[][] npcData = new short[8][];
    public short[][] eventData = new short[8][];
    public short[][] fxData = new short[8][];
    public short[][] bgData = new short[8][];
    public short[][] uiData = new short[8][];
    public short[][] scriptData = new short[8][];
    public short[][] textData = new short[8][];
    public short[][] stageData = new short[8][];
    public short[][] extraData = new short[8][];
    public int mapName;
    SpriteBounds[] rectArray2;
    SpriteBounds[] rectArray3;
    SpriteBounds[] rectArray4;
    SpriteBounds[] rectArray5;
    Image backgroundImage;
    Image imageRef;

    public final void initArrays() {
        for (int i = 0; i < 9; i++)  leftTextTiles[i]  = new SpriteState();
        for (int i = 0; i < 25; i++) inventory[i] = new SpriteState();
        for (int i = 0; i < 5; i++)  statBars[i]       = new EffectSlot();
        for (int i = 0; i < 2; i++)  slotStates[i]  = new Point();
        for (int i = 0; i < 2; i++)  slotFlags[i] = new Point();
        statusFlags  = new Point();
        anchorPoint  = new Point();
    }
}
