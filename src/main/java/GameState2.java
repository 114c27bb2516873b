/*
 * Holds the player's run-time state in public fields: base, equipment and current stats, buffs
 * with timers, skill and quick-slot tables, equipment and inventory slots, per-direction animation
 * frame tables, and the sprite frame data and images used to draw the body. Object arrays start
 * out filled with null, so initArrays() must run once before any code reads equipment, inventory,
 * consumables, positions, tilePositions, slideVector or playerSparkPos. Other classes read and
 * write the fields directly, and no method here checks ranges.
 */
import javax.microedition.lcdui.Image;

/**
 * Game state values and data tables; {@link #initArrays()} allocates the object slots.
 */
public final class GameState2 {

    /**
     * Two-entry Point arrays whose elements stay null until initArrays() fills them.
     */
    public Point[] positions = new Point[2];
    public Point[] tilePositions = new Point[2];
    public int intendedFacing;
    /**
     * facing, actions and frames, like positions, hold exactly two entries each.
     */
    public int[] facing = new int[2];
    public int[] actions = new int[2];
    public short[] frames = new short[2];
    /**
     * Fixed at 22 entries; an index of 22 or more throws ArrayIndexOutOfBoundsException.
     */
    public short[] masteries = new short[22];
    public short cursorX;
    public short cursorY;
    public Point slideVector;
    public String playerName;
    public int weaponType;
    public int outfit;
    public int baseAttack;
    public int baseDefense;
    public int baseMaxHp;
    public int baseMaxMp;
    public int maxHp;
    public int hp;
    public int maxMp;
    public int mp;
    public int attack;
    public int defense;
    public int equipAttack;
    public int equipDefense;
    public int equipHp;
    public int equipMp;
    public int points;
    public int killCount;
    public int statPoints;
    public int questStage;
    public int endingJob;
    public int endingRank;
    public int shownKillCount;
    public int comboCount;
    public int ticksSinceAttack;
    public int sparkShown;
    public int knockbackTicks;
    public int sparkTimer;
    public int attackBuff;
    public int level;
    public int gold;
    Point playerSparkPos;
    public int defenseBuff;
    public int attackBuffTime;
    public int exp;
    public int defenseBuffTime;
    /**
     * Five skill slots against 19 per-skill levels; the two tables are sized independently of each
     * other.
     */
    public int[] skillSlots = new int[5];
    public int[] skillLevels = new int[19];
    /**
     * Nine equipment and 25 inventory Unit slots; initArrays() gives each element its own Unit, so
     * no two slots share an object.
     */
    Unit[] equipment = new Unit[9];
    Unit[] inventory = new Unit[25];
    ConsumableSlot[] consumables = new ConsumableSlot[5];
    public int[] quickSlots = new int[2];
    /**
     * The outer index has 31 entries whose inner arrays are null until assigned; the 8-row tables
     * below have the [dir][frame] shape of one entry.
     */
    public short[][][] actionAnims = new short[31][][];
    public short[][] standAnim = new short[8][];
    /**
     * Tables declared with a second size, such as walkAnim with 4 frames per row, start with
     * zero-filled rows, while those declared as new short[8][] hold null rows until assigned.
     */
    public short[][] walkAnim = new short[8][4];
    public short[][] runAnim = new short[8][2];
    public short[][] hurtAnim = new short[8][2];
    public short[][] hitAnim = new short[8][2];
    public short[][] guardAnim = new short[8][3];
    public short[][] jumpAnim = new short[8][3];
    public short[][] fallAnim = new short[8][3];
    public short[][] dashAnim = new short[8][3];
    public short[][] downAnim = new short[8][7];
    public short[][] defeatAnim = new short[8][];
    public short[][] specialAnim = new short[8][];
    public short[][] skillStartAnim = new short[8][];
    public short[][] skillLoopAnim = new short[8][];
    public short[][] skillEndAnim = new short[8][];
    public short[][] castAnim = new short[8][];
    public short[][] comboFirstAnim = new short[8][];
    public short[][] comboSecondAnim = new short[8][];
    public short[][] comboThirdAnim = new short[8][];
    public short[][] chargeAnim = new short[8][];
    public short[][] winAnim = new short[8][];
    public short[][] deathAnim = new short[8][];
    public short[][] restAnim = new short[8][];
    public short[][] talkAnim = new short[8][];
    public short[][] sitAnim = new short[8][];
    public int statusEffect;
    SpriteBounds[] skillBodyFrames;
    SpriteBounds[] shadowFrames;
    SpriteBounds[] basicBodyFrames;
    SpriteBounds[] frameSets;
    Image bodySheet;
    Image iconImage;

    /**
     * Gives each object slot a fresh instance; calling it again replaces every slot, discarding
     * the contents of equipment, inventory and consumables along with the positions.
     */
    public final void initArrays() {
        for (int i = 0; i < 9; i++)  equipment[i]  = new Unit();
        for (int i = 0; i < 25; i++) inventory[i] = new Unit();
        for (int i = 0; i < 5; i++)  consumables[i]       = new ConsumableSlot();
        for (int i = 0; i < 2; i++)  positions[i]  = new Point();
        for (int i = 0; i < 2; i++)  tilePositions[i] = new Point();
        slideVector  = new Point();
        playerSparkPos  = new Point();
    }
    /** Body frame shown this frame (actionAnims[action][dir][frame]). */
    public int bodyFrame;
    /** Frame of the status effect drawn on the player while statusEffect != 0. */
    public int statusFrame;
    /** Set when a warrior has been collected. */
    public int warriorBonus;
    /** Gift chosen for a general (MessageBox code 16 clears it). */
    public int selectedGift;
}
