/*
 * Runs the game on a full-screen canvas. A game thread in run() takes the key that keyPressed
 * queued, updates the splash or online screen, and then forces a synchronous paint, in which
 * drawScreen updates and draws the active screen according to screenState. State lives in public
 * static fields shared with the screen classes, so screenState, redrawState, menuState and the key
 * fields are the contract between them. Pause requests from visibility changes are only recorded
 * and are applied by the game thread between frames. Shared helpers cover resource and
 * tinted-image loading, the little-endian save record that loadGame and saveGame walk in the same
 * order, packed text tables, items, story and dialogue paging, and clipped drawing.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class PowCanvas extends Canvas implements Runnable, GameTables
{
  /**
   * Screen objects are created once at the end of initGame. splashScreen is the exception:
   * showSplash creates it lazily on the first splash frame, and updateInput forwards splash keys
   * only once it exists.
   */
  public static MainScreen mainScreen = null;
  public static GameScreen gameScreen = null;
  public static MapRenderer mapRenderer = null;
  public static OnlineScreen onlineScreen = null;
  public static SplashScreen splashScreen = null;
  public static SoundHandler soundHandler = null;
  /**
   * Filled in by initGame from the application properties. A missing property makes trim or
   * parseInt throw, and the catch then supplies a built-in value.
   */
  public static String appVersion;
  /**
   * True only when the property equals "TRUE" exactly. It then raises gold and stats in
   * startNewLevel, sets gold in loadGame, and unlocks every skill level in resetPlayer.
   */
  public static boolean cheatEnabled;
  public static boolean fullVersion;
  public static String serverHost;
  public static int serverPort;
  public static String moreGamesUrl;
  public static String multiplayUrl;
  public static Rect clipRect = new Rect(0, 0, 0, 0);
  public static boolean soundLocked = false;
  /**
   * Becomes true once more than two frames have run. Until then, onVisibilityChanged drops every
   * pause request, so early show/hide notifications cannot pause a half-initialised game.
   */
  public static boolean ready = false;
  public static Graphics graphics;
  public static Main main;
  public static Thread gameThread = null;
  public static Font fontWhite = null;
  public static Font fontBlack = null;
  public static Font fontRed = null;
  public static Font fontGray = null;
  public static Random random;
  public static TextInput textInput;
  public static StringTable uiImages;
  public static StringTable charImages;
  public static StringTable effectImages;
  public static StringTable tileImages;
  public static StringTable dataFiles;
  public static StringTable mapDataFiles;
  public static StringTable gameStrings;
  public static DataTable[] dataTables = new DataTable[3];
  public static StringTable messageTable;
  public static int screenWidth;
  public static int screenHeight;
  public static int centerX;
  public static int centerY;
  /**
   * Incremented once per unpaused frame and reset to 0 if it overflows, so modulo tests such as
   * frameCounter % 4 < 2 in blink effects never see a negative value.
   */
  public static int frameCounter = 0;
  public static int drawColor = 0;
  /**
   * Cursor of the letter grid: 0-25 are A-Z and 26 is OK. Position 27 of the 2x14 grid is empty,
   * and moveLetterCursor never leaves the cursor there.
   */
  public static int letterCursor = 0;
  /**
   * A pause change is requested by setting pendingPause with pendingPausedState, and run applies
   * it through applyPause after the frame. paused is therefore only changed on the game thread,
   * never in the middle of a paint.
   */
  public static boolean pendingPause = false;
  public static boolean pendingPausedState = false;
  public static boolean paused = false;
  /**
   * Number of frames during which pause requests are ignored. unlockPause sets it to 3 and run
   * decrements it once per unpaused frame.
   */
  private static int pauseCooldown = 0;
  private static boolean pauseLocked = false;
  public static long exitStartTime;
  public static Image[] viewTileImages = new Image[1];
  public static Image bannerImage;
  /**
   * Selects what drawScreen updates and draws. The values handled here are 0 splash, 2 menus, 3
   * field play, 4 room scroll, 5 world map, 10 story, 11 online and 12 exit.
   */
  public static int screenState;
  public static int savedScreen = -1;
  /**
   * screenState at the end of the previous frame. When it differs from the current state, run
   * discards that frame's key so a press meant for one screen does not act on the next.
   */
  public static int lastScreenState = -1;
  /**
   * screenSize is the current view: 240x243 during field play with viewOffsetY 16, and the full
   * canvas otherwise. canvasSize always holds the canvas itself.
   */
  public static Point screenSize = new Point();
  public static Point canvasSize = new Point();
  public static Point roomCoords = new Point();
  /**
   * gridSize counts the 27-pixel tiles that cover the field view, rounded up to an odd number.
   * gridOffset is the pixel margin that centres that grid on the view; both are set by initActors.
   */
  public static Point gridSize = new Point();
  public static Point gridOffset = new Point();
  public static int cameraX;
  public static int cameraY;
  public static Point viewOrigin = new Point();
  public static int mapIndex;
  /**
   * -999 means no key. storeKey writes queuedKey on the UI thread, run copies it into pendingKey
   * at the start of the frame, and both are cleared again, so each key is handled in at most one
   * frame.
   */
  public static int pendingKey = -999;
  public static int queuedKey = -999;
  /**
   * Last direction key pressed. drawScreen resets it to -999 after every frame, so screens see a
   * direction for a single frame only.
   */
  public static int lastKey;
  /**
   * 1 requests a full redraw on the next paint and is reset to 0 by drawScreenState. 2 requests
   * the partial menu redraw, and 0 means the normal per-frame update.
   */
  public static int redrawState;
  public static int playerFxMode;
  public static short roomExitDir;
  public static short roomPhaseTimer;
  public static short roomPhase;
  public static short roomAnimFrame;
  public static byte currentArea;
  public static byte stageCleared;
  /**
   * Reset to -1 in every slot by resetKeys.
   */
  public static int[] keyStack = new int[5];
  /**
   * Fixed-purpose image slots. The code here uses 7 for the back buffer, 17 for arrows, 19 and 20
   * for the digit sheets, 30 for the title, 32 for the gold icon, 34 for the loading picture and
   * 35 for the credits picture.
   */
  public static Image[] images = new Image[45];
  public static Graphics bufferGraphics;
  public static Image titleBarImage;
  public static Image startPrompt;
  public static Image[] frameImages = new Image[6];
  public static int loopIndex;
  public static GameState2 state = new GameState2();
  public static ItemSlot[] breakables = new ItemSlot[15];
  public static short breakableCount;
  public static Frame[] pickups = new Frame[10];
  public static short pickupCount;
  public static SpriteCache fieldMap = new SpriteCache();
  /**
   * Image of the save record. saveOffset is the shared read and write cursor that every read* and
   * write* helper advances. loadSettings also borrows saveOffset to hold the length of the
   * settings record.
   */
  public static byte[] saveBuffer = new byte[2000];
  public static int saveOffset;
  public static Record[] scriptNodes = new Record[50];
  public static short nextScriptNode;
  public static short[] viewTileSlots = new short[240];
  public static short menuScroll;
  public static short menuScrollTarget;
  /**
   * [0] is the id of the open menu, [1] the cursor row and [2] the first visible row.
   * clampMenuScroll keeps the cursor within five rows of the top.
   */
  public static int[] menuState = new int[4];
  public static int menuCount;
  public static int storyExitMenu;
  /**
   * Cursor and top row remembered per menu id; restoreMenu copies them back into menuState.
   */
  public static short[] savedMenuCursors = new short[30];
  public static short[] savedMenuTops = new short[30];
  public static BytePair fieldMenu = new BytePair();
  public static MessageBox messageBox = new MessageBox();
  public static String[] dialogText = new String[2];
  public static byte[] dataBlockA;
  public static byte[] dataBlockB;
  public static byte[] dataBlockC;
  public static TextRect weaponInfo = new TextRect();
  public static ItemInfo armorInfo = new ItemInfo();
  public static Metrics accessoryInfo = new Metrics();
  public static int playTicks;
  public static short viewOffsetX;
  public static short viewOffsetY;
  public static int midX;
  public static int midY;
  public static boolean soundOn = false;
  public static short volumeLevel;
  public static short speedSetting;
  public static long lastVolumeTime;
  public static short stageInProgress;
  public static short selectedArea;
  public static String statusLabel;
  public static short stageIndex;
  public static String currentStageName;
  public static short questProgress;
  /**
   * Two independent text slots, each filled by wrapText with up to 120 lines. lineCounts holds the
   * index of the last line, not the number of lines.
   */
  public static String[][] textLines = new String[2][120];
  public static byte[] lineCounts = new byte[2];
  public static int areaCount;
  /**
   * Filled by loadAreaList: up to six area ids with their names, first stage index and stage
   * count. Slots whose id is 0 are skipped and not counted.
   */
  public static short[] areaIds = new short[6];
  public static String[] areaNames = new String[6];
  public static short[] areaStageStarts = new short[6];
  public static short[] areaStageCounts = new short[6];
  public static long areaFlags;
  public static long revealedMissions;
  /**
   * Bit sets that saveGame stores as 32-bit ints, so only their low 32 bits survive a save and
   * load.
   */
  public static long[] clearedMissions = new long[8];
  public static CharStats[] stages = new CharStats[5];
  public static String[] stageNames = new String[5];
  public static short[] stageRecords = new short[5];
  public static GlyphInfo npcInfo = new GlyphInfo();
  public static int lineWidth;
  public static String[] activeList;
  public static ResetState tooltip = new ResetState();
  public static short dialogKind;
  public static short dialogStep;
  public static short dialogLine;
  public static short talkNpcId;
  public static short dialogTurn;
  public static short[] dialogX = new short[2];
  public static short[] dialogY = new short[2];
  public static short dialogCurX;
  public static short dialogIndex;
  public static short dialogOffsetX;
  public static short dialogOffsetY;
  public static short dialogSlot;
  public static short storyPageTimer;
  public static Rect2 targetInfo = new Rect2();
  public static SpriteData spriteData = new SpriteData();
  public static long startTime;
  /**
   * timeStamps[0] is the current stage's start time. saveGame stores timeStamps[0] - startTime,
   * and startNewLevel turns that stored amount back into a start time when a saved stage resumes.
   */
  public static long[] timeStamps = new long[2];
  public static int elapsedSeconds;
  public static int saveCounterA;
  public static short[] expBarMarks = new short[3];
  public static short expBarStep;
  /**
   * Story line bounds relative to the first line of the story's group: [1] splits text pages from
   * credit-style pages, and [2] is the end. They are set by startStory and read by updateStory and
   * drawScreenState.
   */
  public static int[] storyRanges = new int[3];
  public static short prologueFlag;
  public static int endingsSeen;
  public static short storyNumber;
  public static short rewardItemId;
  public static short hiddenMissionId;
  public static short creditsTick;
  public static short extraA;
  public static short extraB;
  public static short playerAura;
  public static short comboA = 0;
  public static short comboB = 0;
  public static short comboC = 0;
  public static long timerLong;
  public static short stageProgress;
  public static Image shadowImage;
  public static Image[] npcBodySheets = new Image[2];
  public static Image[] monsterImages = new Image[2];
  public static SpriteBounds[][] animFrames = new SpriteBounds[9][];
  public static CharTriple[] spawnPoints = new CharTriple[28];
  public static short spawnPointCount;
  public static short[][] roomReach = new short[7][7];
  public static GameState[] gameStates = new GameState[7];
  public static short[] activeUnits = new short[7];
  public static short activeUnitCount;
  public static short mobileUnitCount;
  public static short playerAuraDrawn;
  public static AnimInfo[] missiles = new AnimInfo[3];
  public static short[] spawnQueue = new short[14];
  /**
   * 9x9 flags matching the 9x9 tile grid. drawScreenState sets all of them before the world map
   * scene is drawn.
   */
  public static short[][] dirtyTiles = new short[9][9];
  public static short[][][] actorFrameSets = new short[8][4][];
  public static short[][][] actorStatSets = new short[8][4][];
  public static short[][][] actorSprites = new short[8][22][];
  public static short[][][] actorFrameSetsB = new short[8][][];
  public static short[][][] actorStatSetsB = new short[8][][];
  public static short[][][] actorSpritesB = new short[8][][];
  public static short[][][][] animTables = new short[4][][][];
  public static int tileCountA;
  public static int tileCountB;
  public static Cell[] cells = new Cell[20];
  public static short activeCell;
  public static SpriteBounds[] auraFrames;
  public static Image effectImage;
  public static SpriteBounds[][] basicWeaponFrames = new SpriteBounds[2][];
  public static SpriteBounds[][] skillWeaponFrames = new SpriteBounds[2][];
  public static SpriteBounds[] swingFxFrames;
  public static SpriteBounds[] sparkFrames;
  public static SpriteBounds[] attackFxSet;
  public static byte[] playerFxImageIds;
  public static SpriteBounds[] playerFxSet;
  public static short playerFxFirst;
  public static byte[] unitFxImageIds;
  public static SpriteBounds[] unitFxSet;
  public static short unitFxFirst;
  public static byte[] specialFxImageIds;
  public static SpriteBounds[] specialFxFrames;
  public static short specialFxTimer;
  public static short playerFxCount;
  public static short unitAura;
  public static Image unitFxImage;
  public static SpriteBounds[] unitFxFrames;
  public static short unitFxMode;
  public static Image playerFxImage;
  public static SpriteBounds[] attackFxFrames;
  /**
   * generals[0] holds npc ids and generals[1] the matching friendship value, with generalCount
   * entries in use. saveGame and loadGame store 44 of the 45 pairs.
   */
  public static short[][] generals = new short[3][45];
  public static short generalCount;
  public static short[] shotCounts = new short[2];
  public static int finalScore;
  public static DataTable extraTable;
  public static StringTable textTable;
  public static String lastText;
  public static short spareLevel;
  public static short reserveLevel;
  public static String[] dialogTexts = new String[2];
  public static int[] attackScore = new int[2];
  public static int[] defenseScore = new int[2];
  public static int[] speedScore = new int[2];
  public static int[] storyOffsets = new int[2];
  public static int[] barPos = new int[2];
  public static int[] creditsTopLine = new int[2];
  public static int storyLine;
  public static int storyScene;
  public static int unusedTimer;
  public static short storyPhase;
  public static short phaseB;
  public static short phaseC;
  public static short phaseD;
  /**
   * List state of the item screens. [0] selects the source list, [18] is the cursor used when
   * selectedUnit gets -1, and [27] chooses equipment over inventory in modes 2 and 3.
   */
  public static int[] itemMenuState = new int[32];
  /**
   * Slots 0-7 hold the consumables set by initShop and 8-24 the weapons rolled by rollShopItems.
   * All 25 are written to and read from the save record.
   */
  public static Unit[] unitPool = new Unit[25];
  /**
   * Entry 1 records that the three item tables in dataTables have been loaded.
   */
  public static boolean[] loadedFlags = new boolean[16];
  public static Image sceneImage;
  public static int[] slotIndices = new int[4];
  public static Point[] points = new Point[3];
  public static Unit unitTemp = new Unit();
  public static short bonusA;
  public static short bonusB;
  public static String[] labelStrings = new String[30];
  public static String[] menuTitles = new String[1];
  public static String[] menuHelp = new String[6];
  public static String[] menuPrompts = new String[1];
  public static String[] menuDescs = new String[1];
  public static String[] menuChoices = new String[1];
  public static String[] menuSubtitles = new String[1];
  public static String[] menuExtras = new String[1];
  public static String[] itemLabels = new String[4];
  public static String[] skillNames = new String[2];
  public static String[] messageLines = new String[7];
  public static String[] menuBoxes = new String[5];
  public static String[] menuHints = new String[5];
  /**
   * Cleared when paint starts and set when it ends; waitForRepaint polls it to know that the
   * frame's paint has finished.
   */
  public static boolean paintDone = false;
  /**
   * Loop flag of run.
   */
  public static boolean running = true;
  public static long lastFrameTime;
  public boolean minimized = false;
  public static Image overlayImage = null;
  public static Image shadeImage = null;
  public static int overlayTimer = 0;

  public PowCanvas(Main main)
  {
    PowCanvas.main = main;
    // Full-screen mode is set before the first size read so that getWidth and getHeight report the
    // display area without the title and soft-key bars.
    setFullScreenMode(true);
    updateScreenSize();
  }

  public static void resetKeys()
  {
    // mapIndex chooses the map that initMap loads on the next stage start.
    mapIndex = 1;
    pendingKey = -999;
    redrawState = 1;
    currentArea = 0;
    // -1 marks an empty slot.
    keyStack[0] = keyStack[1] = keyStack[2] = keyStack[3] = keyStack[4] = -1;
  }

  public final void updateScreenSize()
  {
    screenWidth = getWidth();
    screenHeight = getHeight();
    // Integer halves round down: a height of 321 gives centerY 160.
    centerX = screenWidth / 2;
    centerY = screenHeight / 2;
  }

  public final void initGame() {
    updateScreenSize();

    // The four fonts share one glyph sheet and its metrics and differ only in the last argument, a
    // 0xRRGGBB colour such as 16777215 (0xFFFFFF) for white or 0 for black.
    fontWhite = new Font("/0_font.png", 8, 17, 9, 16777215);
    fontBlack = new Font("/0_font.png", 8, 17, 9, 0);
    fontRed = new Font("/0_font.png", 8, 17, 9, 16400640);
    fontGray = new Font("/0_font.png", 8, 17, 9, 6579300);

    // Name tables indexed by number; later code looks up image and data file names through
    // getString(index).
    uiImages = new StringTable("/imgui.scr");
    dataFiles = new StringTable("/edat.scr");
    mapDataFiles = new StringTable("/mdat_QVGA.scr");
    charImages = new StringTable("/imgchar.scr");
    effectImages = new StringTable("/imgeff.scr");
    tileImages = new StringTable("/imgtile.scr");
    gameStrings = new StringTable("/gamestr.scr");
    resetKeys();

    // A missing version property makes trim throw, which leaves appVersion empty.
    try {
      appVersion = main.getAppProperty("MIDlet-Version").trim(); } catch (Exception e) {
      appVersion = "";
    }

    // The server host, port and the two links come from application properties. The parseInt and
    // trim calls throw on a missing value, and the catch then sets the fallback.
    try { serverHost = main.getAppProperty("GAMEVIL_SERVER").trim(); } catch (Exception e) {
      serverHost = "game.portal.example";
    }
    try { serverPort = Integer.parseInt(main.getAppProperty("GAMEVIL_PORT")); } catch (Exception e) {
      serverPort = 28230;
    }
    try { moreGamesUrl = main.getAppProperty("GAMEVIL_MOREGAMES").trim(); } catch (Exception e) {
      moreGamesUrl = "http://apps.portal.example/moregames/index2.php?bid=POW_";
    }
    try { multiplayUrl = main.getAppProperty("GAMEVIL_MULTIPLAY").trim(); } catch (Exception e) {
      multiplayUrl = "http://game.portal.example/moregames/pow_multiplayer.php";
    }
    // equals on a null property throws, so a missing property also lands in the catch and disables
    // the flag.
    try {
      if (main.getAppProperty("GAMEVIL_CHEAT").equals("TRUE"))
        cheatEnabled = true;
      else {
        cheatEnabled = false;
      }
    }
    catch (Exception e)
    {
      cheatEnabled = false;
    }
    fullVersion = false;

    // Both sizes start as the full canvas; startNewLevel later shrinks screenSize to the field
    // view.
    canvasSize.x = ((short)screenWidth);
    canvasSize.y = ((short)screenHeight);
    screenSize.x = ((short)screenWidth);
    screenSize.y = ((short)screenHeight);
    viewOffsetX = 0;
    viewOffsetY = 0;

    // midY rounds up for odd heights, unlike centerY: a height of 321 gives 160 and then 161.
    midX = screenSize.x >> 1;
    midY = screenSize.y >> 1;
    if (screenHeight % 2 == 1) ++midY;

    // clearCachedImages resets speedSetting to 2, so it must run before loadSettings, or the saved
    // speed would be overwritten.
    clearCachedImages();
    screenState = 0;
    redrawState = 1;
    areaCount = 0;

    loadSettings();

    state.initArrays();

    random = new Random();

    // drawSoftKeyLabels reads this image's size, so it has to be loaded before any soft-key label
    // is drawn.
    bannerImage = loadImage("softbg");

    soundHandler = new SoundHandler(main);

    onlineScreen = new OnlineScreen();
    // The online screen's session object is installed right after the screen is created, before
    // any frame can call onlineScreen.tick.
    OnlineScreen.session = new TradeScreen();

    // mainScreen is reached statically by helpers such as loadItemKind, requiredLevel and
    // addExperience, so none of them may run before initGame has returned.
    mainScreen = new MainScreen();
    gameScreen = new GameScreen();
    mapRenderer = new MapRenderer();
  }

  /**
   * Runs on the UI thread; storeKey only records the code, and the game thread acts on it during
   * the next frame.
   */
  public void keyPressed(int keyCode) { storeKey(keyCode);
  }

  public final void updateInput() {
    // No key this frame.
    if(pendingKey == -999)
      return;
    // While paused, only key code -5 or the 5 key resumes, through the same request path as a
    // visibility change. Every other key is dropped.
    if(paused)
    {
      if((pendingKey == -5) || (pendingKey == KEY_NUM5))
        onVisibilityChanged(false);
      pendingKey = -999;
      return;
    }

    // Only the splash and online screens take keys here. The other screens read pendingKey in
    // their own update methods, which run inside paint.
    switch(screenState)
    {
    case 0:
      if(splashScreen != null) {
        splashScreen.handleInput();
        return;
      }
      break;

    case 11:
      // Keys are ignored while the online screen is busy.
      if(!OnlineScreen.busy)
        onlineScreen.handleKey(pendingKey);
      break;

    default:
      break;
    }
  }

  public static void debugLog(String msg)
  {
    System.out.println(new StringBuffer().append(" ").append(msg).toString());
  }

  /**
   * Synchronized so that the paused screen and a frame cannot be drawn at once. paintDone is
   * cleared first so that waitForRepaint keeps waiting until this call returns.
   */
  public synchronized void paint(Graphics g) { paintDone = false;
    graphics = g;
    // Later drawing helpers go through ClipCanvas, so they are pointed at this Graphics before
    // anything is drawn.
    ClipCanvas.captureGraphics(g);

    if (paused)
    {
      ClipCanvas.fillRect(0, 0, screenWidth, screenHeight, 0);

      messageBox.drawFrame(10);
      ClipCanvas.setFont(fontWhite);
      // The label is drawn at midY - 8 plus viewOffsetY, inside the frame drawn just above.
      int y = midY - 5 - 10;
      ClipCanvas.drawString("RESUME", centerX, y + viewOffsetY + 7, Graphics.HCENTER);

      paintDone = true;
      return;
    }

    // drawScreen both advances the active screen and draws it, so game logic runs once per paint.
    drawScreen();

    paintDone = true; }

  public void run()
  {
    // Loading happens on the game thread before the first frame.
    initGame();
    lastFrameTime = System.currentTimeMillis();
    while (running) {
      try {
        lastFrameTime = System.currentTimeMillis();

        // While paused, the loop only polls keys, redraws the pause screen and applies a pending
        // resume, every 100 ms.
        if (paused) {
          updateInput();
          repaint(0, 0, screenWidth, screenHeight);
          serviceRepaints();
          pendingKey = -999;
          if (pendingPause) {
            applyPause(pendingPausedState);
            pendingPause = false;
          }
          sleepMillis(100);
        } else {
          // A key pressed on the previous screen is discarded on the first frame after screenState
          // changes; otherwise the queued key becomes this frame's key.
          if (lastScreenState != screenState) pendingKey = -999; else {
            pendingKey = queuedKey;
          }
          queuedKey = -999;

          ++frameCounter; if (frameCounter < 0) frameCounter = 0;
          // Pause requests stay blocked until the cooldown reaches 0.
          if (pauseCooldown > 0) --pauseCooldown;
          updateInput();

          if (soundHandler != null) soundHandler.updateSound();
          // Blocks until paint has run drawScreen, so the screen update finishes before the online
          // tick and the pause change below.
          waitForRepaint();

          onlineScreen.tick();
          pendingKey = -999;
          // The pause change is applied only after the frame has been painted.
          if (pendingPause) {
            applyPause(pendingPausedState);
            pendingPause = false;
          }

          // Sleeps for what is left of the frame delay, but never less than 20 ms. If the table
          // gives 80 and the frame took 30 ms, the loop sleeps 50; if it took 70, 10 is not above
          // 20 and it sleeps 20. Field play (state 3) uses the player's speed setting, other
          // screens entry 2.
          long now = System.currentTimeMillis();
          int delay;
          if ((delay = (screenState == 3 ? GameTables.FRAME_DELAYS[speedSetting] : GameTables.FRAME_DELAYS[2]) - (int)(now - lastFrameTime)) > 20)
            sleepMillis(delay);
          else {
            sleepMillis(20);
          }

          // From the third frame on, pause requests are accepted.
          if (frameCounter > 2) {
            ready = true;
          }
          lastScreenState = screenState;
        }
      } catch (Exception e) {
        // A failing frame is logged and the loop carries on with the next one.
        debugLog(new StringBuffer().append("--run:").append(e).toString());
      }
    }
  }

  public final void waitForRepaint() {
    // serviceRepaints normally waits for the paint itself; the loop also covers a paint that has
    // not finished when it returns, polling paintDone every 20 ms.
    repaint();
    serviceRepaints();
    while (!paintDone)
      sleepMillis(20);
  }

  public static void sleepMillis(int millis)
  {
    try {
      // The thread yields before sleeping, and an interruption simply ends the sleep early.
      Thread.yield();
      Thread.sleep(millis);
    } catch (Exception e) {
    }
  }

  public void hideNotify()
  {
    // Every visibility change is routed through onVisibilityChanged, which decides whether a pause
    // is actually requested.
    onVisibilityChanged(true);
  }

  public void showNotify()
  {
    onVisibilityChanged(true);
  }

  public final void onVisibilityChanged(boolean paused) {
    // minimized records a pause request made during field play and is cleared on any resume
    // request. It is set even when the request itself is ignored below.
    if ((paused) && (screenState == 3))
      minimized = true;
    else if (!paused) {
      minimized = false;
    }
    // No request is made when the state would not change, while pausing is locked, or during the
    // cooldown after unlockPause.
    if ((PowCanvas.paused == paused) || (pauseLocked) || (pauseCooldown > 0)) {
      return;
    }

    // The request is also dropped before the application has started and before the third frame.
    if ((!Main.started) || (!ready)) return;
    pendingPause = true;
    pendingPausedState = paused;
  }

  public final void applyPause(boolean paused)
  {
    // Pausing drops the current key and hides sound.
    PowCanvas.paused = paused;
    if (PowCanvas.paused) {
      pendingKey = -999;
      if (soundHandler != null) SoundHandler.sound.hide();
    } else {
      // On resume the thread waits 300 ms, then forces a full redraw of both the game and the
      // online screen and shows sound again.
      sleepMillis(300);
      redrawState = 1;
      if (onlineScreen != null) OnlineScreen.requestRedraw();
      SoundHandler.sound.show();
      // Menu 4 on the menu screen is redrawn with the partial mode 2 instead of a full redraw.
      if ((screenState == 2) && (menuState[0] == 4)) redrawState = 2;
    }
  }

  public static void lockPause() {
    // Blocks pause requests until unlockPause.
    pauseLocked = true;
  }

  public static void unlockPause() {
    pauseLocked = false;
    // Pause requests stay blocked for three more frames after unlocking.
    pauseCooldown = 3;
  }

  static void clearCachedImages()
  {
    int i;
    for (i = 0; i < 2; ++i) {
      npcBodySheets[i] = null;
    }
    for (i = 0; i < 9; ++i) {
      animFrames[i] = null;
    }
    for (i = 0; i < images.length; ++i) {
      images[i] = null;
    }
    // The chained assignment clears both weapon frame tables for both weapon types.
    skillWeaponFrames[1] = (skillWeaponFrames[0] = (basicWeaponFrames[1] = basicWeaponFrames[0] = null));
    swingFxFrames = null;
    effectImage = null;
    sparkFrames = null;
    attackFxSet = null;
    playerFxSet = null;
    unitFxSet = null;
    specialFxFrames = null;
    fieldMap.tileData = null;
    spriteData.frameImageIds = null;
    spriteData.parts = null;
    state.frameSets = (state.basicBodyFrames = null);
    state.bodySheet = null;
    state.iconImage = null;
    dataBlockB = null;
    dataBlockC = null;
    dataBlockA = null;

    stageProgress = 0;
    messageBox.type = 0;
    // Speed 2 is also the entry of FRAME_DELAYS used outside field play.
    speedSetting = 2;

    for (i = 0; i < 30; ++i) {
      savedMenuCursors[i] = 0;
      savedMenuTops[i] = 0;
    }

    // Fresh info objects, so no item data from an earlier load remains readable.
    weaponInfo = new TextRect();
    armorInfo = new ItemInfo();
    accessoryInfo = new Metrics();
  }

  // Loads the item and returns field 1 of its table: the weapon type of a weapon, the equipment slot of armour or an accessory.
  static byte loadItemKind(int itemId)
  {
    // loadItem fills weaponInfo, armorInfo or accessoryInfo, so the fields returned below are only
    // valid after this call. Ids below 100 still go through it and then return 1.
    mainScreen.loadItem(itemId);

    if (itemId < 100) return 1;

    if (itemId < 300) return (byte)weaponInfo.weaponType;

    if (itemId < 500) return armorInfo.slot;

    return accessoryInfo.slot;
  }

  final void startNewLevel() {
    // Equipment slot 0 holds the weapon, and its kind, 0 or 1, indexes the two-entry weapon frame
    // arrays loaded below.
    state.weaponType = loadItemKind(state.equipment[0].id);
    stopSoundAll();
    releaseFieldImages();
    mainScreen.releaseMenuImages();
    loadFrameImages();
    // The field view is 240x243 pixels, drawn 16 pixels below the top of the canvas.
    screenSize.x = 240;
    screenSize.y = 243;

    viewOffsetX = 0;
    viewOffsetY = 16;
    screenState = 3;
    roomPhase = 2;
    roomPhaseTimer = 1;
    stageCleared = 0;
    playerFxMode = 0;
    finalScore = 0;
    int loadFromSave;

    // A saved stage keeps the positions read by loadGame. A new stage puts both position entries
    // on the stage's start tile in 27-pixel tiles: tile (3, 5) gives pixel (93, 155).
    if (stageInProgress != 0) {
      loadFromSave = 1;
    } else {
      state.positions[0].x = (state.positions[1].x = (short)(stages[stageIndex].tileX * 27 + 12));
      state.positions[0].y = (state.positions[1].y = (short)(stages[stageIndex].tileY * 27 + 20));

      questProgress = 1;
      saveCounterA = 0;
      loadFromSave = 0;
    }
    // Combat counters, buffs and animation state start fresh on every stage, saved or not.
    state.shownKillCount = 0;
    state.actions[1] = (state.actions[0] = 0);
    state.frames[1] = (state.frames[0] = 0);
    state.facing[1] = (state.facing[0] = 0);
    state.comboCount = 0;
    state.ticksSinceAttack = 20;
    state.sparkShown = 0;
    state.knockbackTicks = 0;
    state.killCount = 0;
    state.sparkTimer = 0;
    state.attackBuff = 0;
    state.defenseBuff = 0;
    state.attackBuffTime = 0;
    state.defenseBuffTime = 0;
    state.statusEffect = 0;

    // recomputeTotals also refills hp and mp to their new maxima.
    recomputeTotals();

    // With the cheat property, gold and every base and current stat are overwritten after the
    // totals are computed.
    if (cheatEnabled) {
      state.gold = 500000;
      state.maxHp = (state.hp = state.baseMaxHp = state.baseAttack = state.attack = state.baseDefense = state.defense = state.maxMp = state.mp = state.baseMaxMp = 2000);
    }

    unitAura = 0;
    playerFxCount = 1;
    fieldMenu.menuPage = 0;
    targetInfo.panelShown = 0;
    spriteData.frameIndex = 0;
    playerAura = 0;
    playerAuraDrawn = 0;
    playerFxImageIds = null;
    unitFxImageIds = null;
    specialFxImageIds = null;
    // Frames 82 and 83 are loaded only if missing; loadStageImages reloads them anyway.
    for (int i = 0; i < 2; ++i) {
      if (animFrames[i] == null) animFrames[i] = loadFrames(82 + i);
    }
    // For a saved stage, initMap passes 1 on to buildMapView as its last argument.
    initMap(loadFromSave);
    loadStageImages();
    // Weapon frame tables sit four entries apart: weapon type 0 uses tables 87 and 89, type 1 uses
    // 91 and 93.
    basicWeaponFrames[state.weaponType] = loadFrames(87 + (state.weaponType << 2));
    state.skillBodyFrames = loadFrames(51 + state.outfit);
    state.shadowFrames = loadFrames(46);
    skillWeaponFrames[state.weaponType] = loadFrames(89 + (state.weaponType << 2));
    images[40 + state.weaponType] = loadImage(charImages.getString(42 + state.weaponType));
    swingFxFrames = loadFrames(86);
    loadEffectImage();
    auraFrames = loadFrames(98);
    effectImage = loadImage(effectImages.getString(44));
    sparkFrames = loadFrames(55);
    images[43] = loadImage(effectImages.getString(0));
    attackFxSet = loadFrames(56);
    images[44] = loadImage(effectImages.getString(1));
    images[31] = loadImage(uiImages.getString(52));
    shadowImage = loadImage(charImages.getString(45));
    // Resuming converts the stored elapsed time back into a start time: if 90000 ms were saved,
    // startTime becomes now minus 90000. A new stage starts the clock now and marks the stage as
    // in progress for saveGame.
    if (stageInProgress != 0) {
      timeStamps[0] = timeStamps[1] = currentTime();
      startTime = timeStamps[0] - startTime;
    } else {
      long now = currentTime();
      timeStamps[1] = now;
      timeStamps[0] = now;
      startTime = now;
      stageInProgress = 1;
    }
    elapsedSeconds = 0;
  }

  final void loadEffectImage() {
    // Image slot 42 holds effect entry 2; releaseFieldImages clears it again.
    images[42] = loadImage(effectImages.getString(2));
  }

  final void loadStageImages() {
    // The two monster sheets come from char image entries 56 and 57. A stage with a non-zero
    // palette recolours both through loadTintedImage.
    int[] imageIds = {56, 57};
    for (int i = 0; i < imageIds.length; i++) {
      if (stages[stageIndex].palette != 0) {
        monsterImages[i] = null;
        // The frame tables are cleared with the sheets and reloaded below, so they always match
        // the current stage.
        animFrames[i] = null;
        monsterImages[i] = loadTintedImage(charImages.getString(imageIds[i]), stages[stageIndex].palette);
      } else {
        monsterImages[i] = null;
        animFrames[i] = null;
        monsterImages[i] = loadImage(charImages.getString(imageIds[i]));
      }
      if (animFrames[i] == null) {
        animFrames[i] = loadFrames(82 + i);
      }
    }
  }

  // Replaces five palette colours in the PNG's PLTE chunk and rewrites the chunk CRC.
  static Image loadTintedImage(String name, int palette) {
    // The PNG is read as raw bytes so its palette can be edited before decoding. Palette 0 decodes
    // it unchanged.
    byte[] data = ResourceLoader.readResource(new StringBuffer().append("/").append(name).append(".png").toString());
    if (palette == 0) {
      return Image.createImage(data, 0, data.length);
    }
    // Row 0 holds the colours searched for in the image, and rows 1-3 the replacement colours for
    // palettes 1-3. Each row has five RGB entries.
    int[][][] colors = {{{236, 211, 197}, {205, 143, 128}, {129, 81, 69}, {104, 60, 49}, {79, 39, 29}},
        {{226, 205, 178}, {196, 179, 152}, {180, 142, 122}, {135, 111, 47}, {93, 73, 49}},
        {{174, 225, 242}, {101, 156, 195}, {61, 102, 139}, {43, 78, 115}, {45, 45, 84}},
        {{162, 199, 159}, {135, 156, 119}, {86, 123, 98}, {33, 98, 63}, {51, 51, 51}}};
    int length = data.length;
    int chunkStart = 0;
    // Finds the first "PLTE" chunk type; chunkStart points at its 'P'.
    for (int i = 0; i <= length - 4; i++) {
      if (data[i] == 'P' && data[i + 1] == 'L' && data[i + 2] == 'T' && data[i + 3] == 'E') {
        chunkStart = i;
        break;
      }
    }
    // The chunk length is the big-endian field just before the type; only its low 16 bits are
    // read.
    int chunkLength = data[chunkStart - 1] & 0xff | data[chunkStart - 2] << 8 & 0xff00;
    // For each of the five shades, the first RGB triple in the chunk data equal to the row 0
    // colour is overwritten with the palette's colour. A shade that does not occur is left alone.
    for (int shade = 0; shade < 5; shade++) {
      for (int pos = chunkStart + 4; pos <= chunkStart + chunkLength - 3; pos++) {
        if (data[pos] == (byte) (colors[0][shade][0] & 0xff) && data[pos + 1] == (byte) (colors[0][shade][1] & 0xff)
            && data[pos + 2] == (byte) (colors[0][shade][2] & 0xff)) {
          data[pos] = (byte) (colors[palette][shade][0] & 0xff);
          data[pos + 1] = (byte) (colors[palette][shade][1] & 0xff);
          data[pos + 2] = (byte) (colors[palette][shade][2] & 0xff);
          break;
        }
      }
    }
    // The chunk's CRC covers its type and data, chunkLength + 4 bytes from chunkStart. The new
    // value is written big-endian into the four bytes after the data, where PNG keeps it, so the
    // edited palette is accepted when the image is decoded.
    long crc = ClipCanvas.crc32(data, chunkStart, chunkLength + 4);
    data[chunkStart + chunkLength + 4] = (byte) (crc >> 24 & 0xffL);
    data[chunkStart + chunkLength + 5] = (byte) (crc >> 16 & 0xffL);
    data[chunkStart + chunkLength + 6] = (byte) (crc >> 8 & 0xffL);
    data[chunkStart + chunkLength + 7] = (byte) (crc & 0xffL);
    return Image.createImage(data, 0, data.length);
  }

  final void initMap(int skipItems) {
    // A black screen with the loading picture, images[34], is drawn centred while the map loads.
    fillCanvas(0, 0, 0);
    drawImageRegion(images[34], canvasSize.x / 2 - images[34].getWidth() / 2, canvasSize.y / 2 - images[34].getHeight() / 2, images[34].getWidth(),
        images[34].getHeight(), 0, 0);
    redrawState = 1;
    MapRenderer.reset();
    // Centres the camera on the middle tile of the 7-tile block that holds the player, with tiles
    // counted from 1. Tile x 10 with a 9-tile grid gives (9 / 7) * 7 + 4 = 11, minus 4, so cameraX
    // is 7.
    cameraX = (state.tilePositions[0].x - 1) / 7 * 7 + 4 - (gridSize.x >> 1);
    cameraY = (state.tilePositions[0].y - 1) / 7 * 7 + 4 - (gridSize.y >> 1);
    // Both tile position entries start equal.
    state.tilePositions[1].x = state.tilePositions[0].x;
    state.tilePositions[1].y = state.tilePositions[0].y;
    // The map must be loaded before the area's cells and before the visible view is built from it.
    fieldMap = mapRenderer.loadMap(mapIndex);
    mapRenderer.loadCells(areaIds[selectedArea]);
    mapRenderer.buildMapView(gridSize.x, gridSize.y, cameraX, cameraY, skipItems);
  }

  static long currentTime() {
    return System.currentTimeMillis();
  }

  final void loadAreaList() {
    // The area table uses 38-byte records. The current area's record starts at 38 * currentArea +
    // 30, and the six sub-area ids are read from offset 10 within it.
    byte[] data = loadDataFile(48);
    int base = 38 * currentArea + 40;
    areaCount = 0;
    for (int i = 0; i < 6; i++) {
      // Each id is one byte, so an id from 128 up would read as negative and be skipped as if it
      // were 0.
      areaIds[i] = (short) data[base + i];
      if (areaIds[i] > 0) {
        // The name is up to 30 bytes, ending at the first zero byte. The stage start and the stage
        // count are the record's bytes 36 and 37.
        int offset = 38 * areaIds[i] + 10;
        int length;
        for (length = 0; length < 30 && data[offset + length] != 0; length++) {}
        areaNames[i] = decodeUtf(data, offset, offset + length);
        areaStageStarts[i] = (short) data[offset + 36];
        areaStageCounts[i] = (short) data[offset + 37];
        areaCount++;
      }
    }
    // The menu shows the area names read here.
    menuCount = areaCount;
    activeList = areaNames;
  }

  final void loadStageText() {
    currentStageName = stageNames[stageIndex];
    // The stage's text entry is the area's first stage plus stageIndex, expanded by composeText.
    byte[] text = composeText(loadDataFile(56), areaStageStarts[selectedArea] + stageIndex);
    int length;
    // The expanded text ends at its first zero byte; only that part is wrapped, at 190 pixels,
    // into text slot 0.
    for (length = 0; length < text.length && text[length] != 0; length++) {}
    byte[] trimmed = new byte[length];
    System.arraycopy(text, 0, trimmed, 0, length);
    wrapText(trimmed, 190, 0);
  }

  // Builds an entry of the table; an entry starting with digits fills the '(...)' parts
  // of that template entry with its own '|'-separated values.
  final byte[] composeText(byte[] data, int index) {
    // The table starts with a little-endian entry count, followed by count + 1 little-endian
    // offsets; entry i runs from offsets[i] to offsets[i + 1]. The buffers allow at most 109
    // entries and 1500 bytes per entry, and their zero fill acts as the terminator.
    int[] offsets = new int[110];
    byte[] entry = new byte[1500];
    byte[] source = new byte[1500];
    byte[] result = new byte[1500];
    char[] digits = new char[3];
    int digitCount = 0;
    int[] starts = {0, 0};
    int[] ends = {0, 0};
    int count = data[0] & 0xff | data[1] << 8 & 0xff00;
    for (int i = 0; i < count + 1; i++) {
      offsets[i] = data[2 + i * 2] & 0xff | data[2 + i * 2 + 1] << 8 & 0xff00;
    }
    System.arraycopy(data, offsets[index], entry, 0, offsets[index + 1] - offsets[index]);
    digits[2] = '\0';
    digits[1] = '\0';
    digits[0] = '\0';
    // Up to three leading digits name a template entry. The values then start after the digits and
    // one separator byte.
    for (int i = 0; i < 3 && (entry[i] >= '0' && entry[i] <= '9'); i++) {
      digits[i] = (char) entry[i];
      digitCount++;
    }
    if (digitCount != 0) {
      starts[0] = ends[0] = digitCount + 1;
      // With a template, "12 x|y|" applied to template "A(1)B(2)C" yields "AxByC": each bracketed
      // part is replaced by the next '|'-separated value.
      int template = parseDigits(digits);
      System.arraycopy(data, offsets[template], source, 0, offsets[template + 1] - offsets[template]);
    } else {
      // Without leading digits the entry is its own source, and its brackets are only dropped:
      // "ab(cd)ef" yields "abcdef".
      System.arraycopy(entry, 0, source, 0, 1500);
    }
    while (source[ends[1]] != 0) {
      // Text before the bracket is appended first, then either the next value or the bracket's own
      // content.
      if (source[ends[1]] == '(') {
        byte[] appended = appendBytes(result, source, starts[1], ends[1]);
        starts[1] = ends[1] + 1;
        if (digitCount != 0) {
          // The template's bracketed text is skipped, and ends[0] moves past the next '|' in the
          // entry.
          starts[1] = ends[1] = skipTo(source, ends[1], ')');
          ends[0] = skipTo(entry, ends[0], '|');
          result = appendBytes(appended, entry, starts[0], ends[0] - 1);
          starts[0] = ends[0];
          continue;
        }
        ends[1] = skipTo(source, ends[1], ')');
        result = appendBytes(appended, source, starts[1], ends[1] - 1);
        starts[1] = ends[1];
        continue;
      }
      ends[1]++;
    }
    // The text after the last bracket is appended up to the terminator.
    return appendBytes(result, source, starts[1], ends[1]);
  }

  static byte[] appendBytes(byte[] target, byte[] source, int from, int to) {
    // Appends at the first zero byte of target, so target must be zero-filled past its text and
    // the copied bytes must not be zero.
    int end;
    for (end = 0; end < target.length && target[end] != 0; end++) {}
    System.arraycopy(source, from, target, end, to - from);
    return target;
  }

  static int skipTo(byte[] data, int start, char stop) {
    // Bytes with the high bit set are stepped over in pairs, so a two-byte character is never
    // taken for the stop character.
    int count = 0;
    while (data[start + count] != stop && data[start + count] != 0) {
      if ((data[start + count] & 0x80) != 0) {
        count += 2;
        continue;
      }
      count++;
    }
    // Returns the index just past the stop character, or just past the terminator if the stop
    // character is missing.
    return start + count + 1;
  }

  static void drawTextLeft(int x, int y, String text) {
    if (text != null) {
      ClipCanvas.drawString(text, x, y, 0);
    }
  }

  public static void drawTextCenter(int x, int y, String text) {
    if (text != null) {
      ClipCanvas.drawString(text, x, y, Graphics.HCENTER);
    }
  }

  final void buildTitleImage() {
    // The title is built once from four 80-pixel strips, title_1 to title_4, stacked into a
    // 240x320 image.
    if (images[30] == null) {
      images[30] = Image.createImage(240, 320);
      Graphics g = images[30].getGraphics();
      for (int i = 0; i < 4; i++) {
        g.drawImage(loadImage(new StringBuffer().append("title_").append(i + 1).toString()), 0, 80 * i, Graphics.TOP | Graphics.LEFT);
      }
    }
  }

  final void loadMenuImages() {
    loopIndex = 0;
    // Menu images 26-29 come from UI entries 73-76; the shared loopIndex field is the counter.
    while (loopIndex < 4) {
      images[26 + loopIndex] = loadImage(uiImages.getString(73 + loopIndex));
      loopIndex++;
    }
    loadMenuIcons();
  }

  static void loadSettings() {
    // Settings are two bytes: the volume and then the game speed.
    byte[] data = new byte[2];
    try {
      RecordStore store;
      if ((store = RecordStore.openRecordStore("gamevil_pow_env", false)) == null || store.getNumRecords() < 1) {
        store.closeRecordStore();
        return;
      }
      // saveOffset temporarily holds the record length, and the values are used only if the record
      // has at least two bytes.
      saveOffset = (data = store.getRecord(1)).length;
      store.closeRecordStore();
    } catch (Exception e) {}
    if (saveOffset >= 2) {
      volumeLevel = (short) data[0];
      speedSetting = (short) data[1];
    }
  }

  static void saveSettings() {
    byte[] data = new byte[2];
    data[0] = (byte) volumeLevel;
    data[1] = (byte) speedSetting;
    try {
      RecordStore store;
      // The store is created if missing; a new store first gets a record added, and record 1 is
      // then overwritten every time.
      if ((store = RecordStore.openRecordStore("gamevil_pow_env", true)).getNumRecords() == 0) {
        store.addRecord(data, 0, data.length);
      }
      store.setRecord(1, data, 0, data.length);
      store.closeRecordStore();
    } catch (Exception e) {
    }
  }

  static void clampMenuScroll() {
    // Keeps five rows visible: with cursor 7 and top 0, the top becomes 3; with cursor 2 and top
    // 4, the top becomes 2.
    if (menuState[1] < menuState[2]) {
      menuState[2] = menuState[1];
      return;
    }
    if (menuState[1] > menuState[2] + 4) {
      menuState[2] = menuState[1] - 4;
    }
  }

  final void drawImageRegion(Image image, int x, int y, int width, int height, int srcX, int srcY) {
    drawRegion(x, y, width, height, image, srcX, srcY);
  }

  // Returns the index-th part of a '|'-separated string.
  static String splitField(String text, int index) {
    // "|" is appended so the last field is terminated as well. For "a|b|c" and index 1, start is
    // set after the first '|' and end at the second, giving "b". Index 0 gives "a", and an index
    // past the last field gives an empty string.
    if (text == null) {
      return null;
    }
    int found = 0;
    int start = 0;
    int end = 0;
    int separators = 0;
    String padded = new StringBuffer().append(text).append("|").toString();
    for (int i = 0; i < padded.length(); i++) {
      if (padded.charAt(i) == '|') {
        separators++;
      }
      if (found == 0 && separators == index) {
        if (separators == 0) {
          start = i;
        } else {
          start = i + 1;
        }
        found = 1;
      } else if (found != 0 && separators == index + 1) {
        end = i;
        break;
      }
    }
    return padded.substring(start, end);
  }

  static void drawTextAt(int x, int y, String text) {
    ClipCanvas.drawString(text, x, y, 0);
  }

  final void drawPanel(int x, int y, int width, int height) {
    // The box is drawn one pixel inside the given rectangle, and its outer shadow rings use the
    // last colour.
    drawBorderedBox(x + 1, y + 1, width - 2, height - 2, 0, 0, 10000536, true);
  }

  final int drawCenteredPanel(int y, int width, int height) {
    // Centred on a fixed 240-pixel width: a width of 200 gives x = 20.
    int x = 240 - width >> 1;
    drawPanel(x, y, width, height);
    return x;
  }

  final void drawMoneyBox(int amount, int y) {
    // The 200-pixel panel's centre is its x plus 100. The number's width is estimated as 7 per
    // digit, 4 per group separator and 15 pixels more.
    int left = drawCenteredPanel(y, 200, 22);
    int digits = 0;
    int rest = amount;
    do {
      digits++;
    } while ((rest /= 10) > 0);
    left += 100;
    // For 12345 the width is 35 + 4 + 15 = 54. With the panel at x 20, the number starts at 93 and
    // its right edge is drawn at 157.
    int width = digits * 7 + (digits - 1) / 3 * 4 + 12 + 3;
    int start = left - (width >> 1);
    y += 6;
    drawGroupedNumber(amount, start + width + 10, y);
    // The gold icon is placed from midX regardless of the number's width.
    drawViewRegion(images[32], midX - 69, y - 5, images[32].getWidth(), images[32].getHeight(), 0, 0);
  }

  final void drawGold(int y) {
    drawMoneyBox(state.gold, y);
  }

  static short toShort(byte low, byte high) {
    // Little-endian: toShort(0x34, 0x12) is 0x1234.
    return (short) (low & 0xff | (high & 0xff) << 8);
  }

  final void drawGoldBar() {
    short[] offsets = {7, 14, 21, 32, 39, 46, 57, 64, 71, 82};
    int rest = state.gold;
    drawFrame(midX - 70, midY - 80 + viewOffsetY, 140, 22, false);
    int digits;
    // digits ends as the number of digits minus one, capped at 9: 12345 gives 4, so offsets[4] =
    // 39 shifts the number's right edge.
    for (digits = 0; digits < 9; digits++) {
      rest /= 10;
      if (0 == rest) {
        break;
      }
    }
    drawGroupedNumberView(state.gold, midX + (offsets[digits] >> 1) + 16 - viewOffsetX, midY - 76, 0);
    drawViewRegion(images[32], midX - 69 - viewOffsetX, midY - 80, images[32].getWidth(), images[32].getHeight(), 0, 0);
  }

  final void setTooltip(int id, int x, int y, int width, int height) {
    short attack = 0;
    short defense = 0;
    short hp = 0;
    short mp = 0;
    short enchant = 0;
    short level = 0;
    String extra = "";
    // The tooltip's bounds are set even when no text results. Ids encode the source: 1000+i is
    // equipment slot i, 1100+i inventory slot i, 1200+i consumable slot i, and 2000+n skill n.
    tooltip.bounds.x = x;
    tooltip.bounds.y = y;
    tooltip.bounds.width = width;
    tooltip.bounds.height = height;
    tooltip.text = "";
    if (id > 999) {
      if (id < 1100) {
        // requiredLevel also sets tooltip.text to the item's name, so the stat parts below are
        // appended to that name.
        level = requiredLevel(state.equipment[id - 1000].id);
        attack = state.equipment[id - 1000].attack;
        defense = state.equipment[id - 1000].defense;
        hp = state.equipment[id - 1000].hp;
        mp = state.equipment[id - 1000].mp;
        enchant = (short) state.equipment[id - 1000].enchant;
        extra = specialItemText(state.equipment[id - 1000].id);
      } else if (id < 1200) {
        level = requiredLevel(state.inventory[id - 1100].id);
        attack = state.inventory[id - 1100].attack;
        defense = state.inventory[id - 1100].defense;
        hp = state.inventory[id - 1100].hp;
        mp = state.inventory[id - 1100].mp;
        enchant = (short) state.inventory[id - 1100].enchant;
        extra = specialItemText(state.inventory[id - 1100].id);
      } else if (id < 2000) {
        tooltip.text = potionDescription(state.consumables[id - 1200].id);
      } else {
        tooltip.text = skillDescription(id - 2000);
      }
    }
    // Parts are appended only for non-zero values, each after " / ".
    if (tooltip.text != "") {
      if (extra != "") {
        tooltip.text = new StringBuffer().append(tooltip.text).append(extra).toString();
      }
      if (attack != 0) {
        tooltip.text = new StringBuffer().append(tooltip.text).append(" / ATK+").append(attack).toString();
      }
      if (defense != 0) {
        tooltip.text = new StringBuffer().append(tooltip.text).append(" / DEF+").append(defense).toString();
      }
      if (hp != 0) {
        tooltip.text = new StringBuffer().append(tooltip.text).append(" / HP+").append(hp).toString();
      }
      if (mp != 0) {
        tooltip.text = new StringBuffer().append(tooltip.text).append(" / MP+").append(mp).toString();
      }
      if (enchant != 0) {
        tooltip.text = new StringBuffer().append(tooltip.text).append(" / Enchanted Lv").append(enchant).toString();
      }
      if (level != 0) {
        tooltip.text = new StringBuffer().append(tooltip.text).append(" / Available at Lv").append(level).toString();
      }
      // Text wider than the box scrolls, starting 20 pixels in; otherwise it sits one pixel inside
      // the left edge.
      lineWidth = textWidth(tooltip.text);
      if (lineWidth > width - 2) {
        tooltip.scrolling = 1;
        tooltip.textX = (short) (x + 20);
        return;
      }
      tooltip.scrolling = 0;
      tooltip.textX = (short) (x + 1);
    }
  }

  final String skillDescription(int skill) {
    String text = "";
    // Skill ids start at 12, so id 12 is entry 0. Entry n of text file 54 is the skill's name and
    // entry n + 19 its description.
    skill -= 12;
    if (skill >= 0 && skill <= 18) {
      byte[] nameBytes = loadTextBytes(54, skill);
      String name = decodeUtf(nameBytes, 0, nameBytes.length);
      String result;
      if (state.skillLevels[skill] != 0) {
        byte[] descBytes = loadTextBytes(54, skill + 19);
        result = new StringBuffer().append(name).append(" / Lv").append(state.skillLevels[skill]).append(" ")
            .append(decodeUtf(descBytes, 0, descBytes.length)).toString();
      } else {
        result = new StringBuffer().append(name).append(" / (Not Available)").toString();
      }
      return result;
    }
    return text;
  }

  final String potionDescription(int id) {
    String text = "";
    // Potion ids start at 1. Ids 1-9 form three stats with three recovery sizes each: id 5 is
    // index 4, percent entry 4 % 3 = 1 of stat 4 / 3 = 1. Ids 10 and 11 use text entries 33 and
    // 34.
    if (--id >= 0 && id <= 10) {
      String result;
      if (id < 9) {
        result = new StringBuffer().append(GameTables.POTION_NAMES[id]).append(" / Recover ").append(GameTables.RECOVER_PERCENTS[id % 3])
            .append("% of total ").append(GameTables.RECOVER_STATS[id / 3]).toString();
      } else {
        byte[] descBytes = loadTextBytes(54, 24 + id);
        result = new StringBuffer().append(GameTables.POTION_NAMES[id]).append(" / ").append(decodeUtf(descBytes, 0, descBytes.length)).toString();
      }
      return result;
    }
    return text;
  }

  static String specialItemText(int id) {
    // Fixed suffixes for a few item ids; any other id adds nothing.
    switch (id) {
      case 434:
        return " / Hp 5 Increased";
      case 435:
        return " / MP 3 Increased";
      case 436:
        return " / DEF 1 Increased";
      case 437:
        return " / ATK 1 Increased";
      case 502:
        return " / Catherine's scarf";
      case 504:
        return " / all General Visiting";
      default:
        return "";
    }
  }

  static short requiredLevel(int id) {
    // Sets tooltip.text to the item's name as a side effect, which setTooltip relies on. Weapons
    // take their level from WEAPON_LEVELS by id % 5; ids of 100 or below return 0.
    mainScreen.loadItem(id);
    if (id > 500) {
      tooltip.text = accessoryInfo.name;
      return accessoryInfo.requiredLevel;
    }
    if (id > 300) {
      tooltip.text = armorInfo.name;
      return armorInfo.requiredLevel;
    }
    if (id > 100) {
      tooltip.text = weaponInfo.name;
      return (short) GameTables.WEAPON_LEVELS[id % 5];
    }
    return 0;
  }

  final void drawBackground() {
    // Mode 0 copies the back buffer, images[7], shifted by gridOffset. Mode 1 is plain black and
    // mode 2 plain white.
    switch (playerFxMode) {
      case 0:
        fillView(0, 0, 0);
        drawImageRegion(images[7], viewOffsetX, viewOffsetY, screenSize.x, screenSize.y, gridOffset.x, gridOffset.y);
        return;
      case 1:
        fillView(0, 0, 0);
        return;
      case 2:
        fillView(255, 255, 255);
        break;
      default:
        break;
    }
  }

  final void fillView(int red, int green, int blue) {
    ClipCanvas.fillRect(viewOffsetX, viewOffsetY, screenSize.x, screenSize.y, rgb(red, green, blue));
  }

  static String formatNumber(int value) {
    // Digits are collected right to left, and a comma follows digit i when (i + 1) % 3 equals
    // length % 3. For 1234567 the length is 7, so commas follow digits 0 and 3: "1,234,567".
    int length = Integer.toString(value).length();
    int[] digits = new int[length];
    for (int i = 0; i < length; i++) {
      digits[length - i - 1] = value % 10;
      value /= 10;
    }
    String text = "";
    for (int i = 0; i < length; i++) {
      text = new StringBuffer().append(text).append(digits[i]).toString();
      if (length % 3 == (i + 1) % 3 && i != length - 1) {
        text = new StringBuffer().append(text).append(",").toString();
      }
    }
    return text;
  }

  static void describeItem(Unit unit, boolean showPrice, int mode) {
    // The tooltip is cleared before the item is described in a 200x22 box.
    tooltip.reset();
    mainScreen.describeItem(unit, 0, 0, 200, 22, mode, showPrice);
  }

  static Unit unitFromSlot(ConsumableSlot slot) {
    Unit unit = new Unit();
    unit.clear();
    unit.id = slot.id;
    // The stack count travels in the attack field of the temporary unit.
    unit.attack = slot.count;
    return unit;
  }

  final Unit selectedUnit(int index) {
    Unit unit = new Unit();
    // -1 means the list's current cursor.
    if (index == -1) {
      index = itemMenuState[18];
    }
    // Mode 0 is the shop pool; mode 1 lists the five consumable slots first and then the
    // inventory; modes 2 and 3 show inventory or equipment. Any other mode returns a new empty
    // unit.
    switch (itemMenuState[0]) {
      case 0:
        unit = unitPool[index];
        break;
      case 1:
        if (index < 5) {
          unit = unitFromSlot(state.consumables[index]);
          break;
        }
        unit = state.inventory[index - 5];
        break;
      case 2:
      case 3:
        if (itemMenuState[27] == 0) {
          unit = state.inventory[index];
          break;
        }
        unit = state.equipment[index];
        break;
      default:
        break;
    }
    return unit;
  }

  final int pickChoice(int mode) {
    int count;
    // Counts the choices up to the first zero, at most four.
    for (count = 0; count < 4 && '\0' != npcInfo.choices[count]; count++) {}
    if (mode != 0) {
      char choice;
      // With a mode, random draws repeat until the choice is 16 or less, so at least one such
      // choice must exist.
      while ((choice = npcInfo.choices[randomBelow(count)]) > '\u0010') {}
      return choice;
    }
    return npcInfo.choices[randomBelow(count)];
  }

  static void fillRectArea(Rect rect, int color) {
    if (rect != null) {
      ClipCanvas.fillRect(rect.x, rect.y, rect.width, rect.height, color);
    }
  }

  static void drawRectArea(Rect rect, int color) {
    if (rect != null) {
      ClipCanvas.drawRect(rect.x, rect.y, rect.width, rect.height, color);
    }
  }

  static void drawBox(Rect rect, int borderColor, int fillColor) {
    ClipCanvas.fillRect(rect.x, rect.y, rect.width, rect.height, fillColor);
    ClipCanvas.drawRect(rect.x, rect.y, rect.width, rect.height, borderColor);
  }

  final void drawScreenState() {
    // A full redraw runs once and resets the flag, so the branches below draw whole screens while
    // the normal path only updates.
    if (redrawState == 1) {
      redrawState = 0;
      switch (screenState) {
        case 0:
          showSplash();
          return;
        case 2:
          mainScreen.draw(1);
          return;
        case 3:
          gameScreen.drawField(1);
          return;
        case 4:
          gameScreen.scrollRoom();
          return;
        case 5:
          playerFxMode = 0; // MapRenderer leaves the player's overlay kind here; 0 makes drawBackground draw the buffered image
          drawBackground();
          // All 81 cells of the 9x9 grid are marked so the scene is fully redrawn.
          for (int i = 0; i < 81; i++) {
            dirtyTiles[i / 9][i % 9] = 1;
          }
          mapRenderer.drawScene();
          mainScreen.drawWorldMap();
          return;
        case 6:
        case 8:
        case 9:
          return;
        case 10:
          // Story text pages are the lines before the split, and prologue text pages the lines
          // from the split on. Any other line is a credit-style page.
          if (prologueFlag == 0 && storyLine < storyRanges[1] - storyRanges[0] || prologueFlag != 0 && storyLine >= storyRanges[1] - storyRanges[0]) {
            mainScreen.drawStoryBackground();
            ClipCanvas.setFont(fontWhite);
            if (prologueFlag != 0) {
              drawTextRow("Prologue", 2 - viewOffsetY, 9);
            } else {
              drawTextRow("Epilogue", 2 - viewOffsetY, 9);
            }
            mainScreen.drawStoryScene(storyScene);
            if (storyOffsets[0] > 0) {
              MainScreen.drawStoryText(0, 0, 1);
            }
            if (storyOffsets[1] > 0) {
              MainScreen.drawStoryText(1, 0, 1);
            }
            drawSkipLabel(1);
          } else {
            drawStoryCredits();
          }
          if (messageBox.type != 0) {
            messageBox.drawWindow();
          }
          break;
        case 12:
          drawExitScreen();
          return;
        default:
          break;
      }
      return;
    }
    // The partial redraw applies only to the menu screen.
    if (redrawState == 2) {
      switch (screenState) {
        case 2:
          mainScreen.draw(2);
          return;
        default:
          return;
      }
    }
    switch (screenState) {
      // Normal per-frame path.
      case 0:
        showSplash();
        return;
      case 2:
        mainScreen.draw(0);
        return;
      case 3:
        gameScreen.drawField(0);
        return;
      case 4:
        gameScreen.scrollRoom();
        gameScreen.updateRoomScroll();
        return;
      case 5:
        mainScreen.updateWorldMap();
        return;
      case 6:
        return;
      case 8:
        return;
      case 9:
        return;
      case 10:
        // A story message box is drawn if it can be cancelled. Otherwise the frame does nothing,
        // which holds the story until the box closes.
        if (messageBox.type != 0) {
          if (messageBox.cancelable != 0) {
            messageBox.drawWindow();
            return;
          }
          break;
        }
        updateStory();
        break;
      default:
        break;
    }
  }

  final void updateStory() {
    // While the page timer runs, a key cuts the remaining wait to at most 3 frames, and reaching 0
    // moves to the next line.
    if (storyPageTimer > 0) {
      storyPageTimer--;
      if (pendingKey != -999 && storyPageTimer > 3) {
        storyPageTimer = 3;
      }
      if (0 == storyPageTimer) {
        storyLine++;
        if (storyLine < storyRanges[2] - storyRanges[0]) {
          mapRenderer.loadStoryLine(storyLine);
        } else if (0 == prologueFlag && storyExitMenu == 0 && storyLine == storyRanges[2] - storyRanges[0]) {
          if (rewardItemId != 0 || hiddenMissionId != 0) {
            messageBox.loadPreset(27);
          }
          mapRenderer.loadStoryLine(storyLine);
        } else {
          // Otherwise the story ends: the message table is released and the menu screen returns to
          // storyExitMenu with its saved cursor, using cursor 0 for menu 0.
          messageTable.release();
          messageTable = null;
          menuHints[1] = "";
          menuHints[0] = "";
          initMenu(2);
          loadMenuImages();
          menuState[0] = storyExitMenu;
          images[35] = null;
          restoreMenu();
          if (menuState[0] == 0) {
            menuState[1] = 0;
          }
          screenState = 2;
          menuScrollTarget = 0;
          menuScroll = 0;
        }
        redrawState = 1;
      }
    } else if (0 == prologueFlag && storyLine < storyRanges[1] - storyRanges[0] || prologueFlag != 0 && storyLine >= storyRanges[1] - storyRanges[0]) {
      // Text pages are typed out. Once the text is complete, the timer is set to 15 frames, or
      // left at 0 while a key is down.
      MainScreen.drawStoryText(storyPhase, storyOffsets[storyPhase], 0);
      if (dialogTexts[storyPhase].length() <= storyOffsets[storyPhase]) {
        if (pendingKey != -999) {
          storyPageTimer = 0;
        } else {
          storyPageTimer = 15;
        }
      }
    } else {
      drawStoryCredits();
      // Credit pages run in phases: phase 0 waits three ticks; phase 1 scrolls up 2 pixels a frame
      // and, once the offset falls below -28, moves it down 22 and advances the top line; phase 2
      // ends the page after four ticks.
      creditsTick++;
      switch (storyPhase) {
        case 0:
          if (creditsTick > 3) {
            storyPhase++;
            creditsTick = 0;
          }
          break;
        case 1:
          storyOffsets[0] -= 2;
          if (storyOffsets[0] < -28) {
            storyOffsets[0] += 22;
            creditsTopLine[0]++;
            // When the top line passes the last line, the final page ends through the timer and
            // other pages go to phase 2.
            if (lineCounts[0] < creditsTopLine[0]) {
              if (storyLine == storyRanges[2] - storyRanges[0]) {
                storyPageTimer = 3;
              } else {
                storyPhase++;
              }
            }
            creditsTick = 1;
          }
          break;
        case 2:
          if (creditsTick > 4) {
            storyPageTimer = 3;
          }
          break;
        default:
          break;
      }
    }
    if (pendingKey == -6) {
      storyPageTimer = 1;
      if (prologueFlag != 0) {
        if (storyLine >= storyRanges[1] - storyRanges[0]) {
          storyLine = 100;
          return;
        }
      } else if (storyLine < storyRanges[1] - storyRanges[0]) {
        storyLine = storyRanges[1] - storyRanges[0] - 1;
      }
    }
  }

  final void fillCanvas(int red, int green, int blue) {
    ClipCanvas.fillRect(0, 0, canvasSize.x, canvasSize.y, rgb(red, green, blue));
  }

  final void drawStoryCredits() {
    // Phases 0 and 2 show the credits picture on ticks 1-3 only. The final page omits the picture
    // during scrolling.
    fillCanvas(0, 0, 0);
    switch (storyPhase) {
      case 0:
      case 2:
        if (creditsTick > 0 && creditsTick < 4) {
          drawViewRegion(images[35], midX - (images[35].getWidth() >> 1), midY - (images[35].getHeight() >> 1), images[35].getWidth(),
              images[35].getHeight(), 0, 0);
        }
        break;
      case 1:
        {
          int y = storyOffsets[0];
          if (storyLine != storyRanges[2] - storyRanges[0]) {
            drawViewRegion(images[35], midX - (images[35].getWidth() >> 1), midY - (images[35].getHeight() >> 1), images[35].getWidth(),
                images[35].getHeight(), 0, 0);
          }
          int line = creditsTopLine[0];
          // Lines are 22 pixels apart, from the scroll offset down to y 230.
          for (; line <= lineCounts[0] && y <= 230; y += 22, line++) {
            int alpha;
            // Alpha drops by 16 per pixel outside the band midY ± 72. Full alpha uses the white
            // font and any reduced alpha the gray or black one.
            if (y > midY + 72) {
              alpha = 255 - (y - (midY + 72) << 4);
            } else if (y < midY - 72) {
              alpha = 255 - (midY - 72 - y << 4);
            } else {
              alpha = 255;
            }
            // A black copy is drawn 1 pixel below, and another 1 up and 1 right, before the
            // coloured text, so each line gets a dark edge.
            ClipCanvas.setFont(fontBlack);
            drawTextRow(textLines[0][line], y + 1, 30);
            drawTextCentered(textLines[0][line], y - 1, 1);
            if (alpha == 255) {
              ClipCanvas.setFont(fontWhite);
            } else if (alpha == 0) {
              ClipCanvas.setFont(fontBlack);
            } else {
              ClipCanvas.setFont(fontGray);
            }
            drawTextRow(textLines[0][line], y, 30);
          }
          break;
        }
      default:
        break;
    }
    drawSkipLabel(2);
  }

  final void drawSkipLabel(int mode) {
    drawSoftKeyLabels(0, -1);
  }

  final byte[] loadTextBytes(int file, int index) {
    return loadText(file, index).getBytes();
  }

  static String loadText(int file, int index) {
    // The table is opened for this one string and released right away, so repeated calls reread
    // the file.
    StringTable table = new StringTable(new StringBuffer().append("/").append(dataFiles.getString(file)).toString());
    String text = table.getString(index);
    table.release();
    return text;
  }

  static int textWidth(String text) {
    return fontWhite.measureString(text);
  }

  static void recomputeTotals() {
    // Sums the stats of the nine equipment slots that hold an item. With base attack 5 and a
    // weapon giving 12, attack becomes 17.
    state.equipMp = 0;
    state.equipHp = 0;
    state.equipDefense = 0;
    state.equipAttack = 0;
    for (int i = 0; i < 9; i++) {
      if (state.equipment[i].id != 0) {
        state.equipAttack += state.equipment[i].attack;
        state.equipDefense += state.equipment[i].defense;
        state.equipHp += state.equipment[i].hp;
        state.equipMp += state.equipment[i].mp;
      }
    }
    state.attack = state.baseAttack + state.equipAttack;
    state.defense = state.baseDefense + state.equipDefense;
    // Also refills hp and mp to the new maxima.
    state.maxHp = state.hp = state.baseMaxHp + state.equipHp;
    state.maxMp = state.mp = state.baseMaxMp + state.equipMp;
  }

  // Moves the cursor of the 27-key letter grid (A-Z and OK).
  public static int moveLetterCursor(int keyCode) {
    // Right moves +1 and wraps from OK (26) through the gap to A. Left from A lands on the gap and
    // is moved to OK. Up and down move 14 positions around the 28-slot ring: from N (13), down
    // lands on 27 and is moved to 26.
    if (keyCode != -7 && keyCode != -5 && keyCode != KEY_NUM5) {
      if (keyCode != -1 && keyCode != KEY_NUM2) {
        if (keyCode != -2 && keyCode != KEY_NUM8) {
          if (keyCode != -3 && keyCode != KEY_NUM4) {
            if (keyCode == -4 || keyCode == KEY_NUM6) {
              letterCursor = (letterCursor + 28 + 1) % 28;
              if (letterCursor == 27) {
                letterCursor = 0;
              }
            }
          } else {
            letterCursor = (letterCursor + 28 - 1) % 28;
          }
        } else {
          letterCursor = (letterCursor + 28 + 14) % 28;
        }
      } else {
        letterCursor = (letterCursor + 28 - 14) % 28;
      }
    }
    if (letterCursor == 27) {
      letterCursor = 26;
    }
    return keyCode;
  }

  public static void drawLetterGrid(int cursor, int y) {
    int left = centerX - 71;
    String[] letters = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S",
        "T", "U", "V", "W", "X", "Y", "Z", "OK"};
    // Two rows of 14 cells, 10 pixels wide and 17 high, with the OK cell fixed at the right of the
    // second row.
    ClipCanvas.fillRect(left, y, 142, 34, 0);
    ClipCanvas.fillRect(left + 123, y + 18, 19, 15, 255);
    // The cursor highlight blinks, shown on two frames out of four.
    if (frameCounter % 4 < 2) {
      if (cursor == 26) {
        ClipCanvas.fillRect(left + 123, y + 18, 19, 15, 16711680);
      } else {
        ClipCanvas.fillRect(left + 2 + 10 * (cursor % 14), y + 1 + 17 * (cursor / 14), 10, 15, 16711680);
      }
    }
    ClipCanvas.setFont(fontWhite);
    for (int i = 0; i < letters.length; i++) {
      int shift;
      if (i == 8) {
        shift = 1;
      } else if (i == 26) {
        shift = 1;
      } else {
        shift = 0;
      }
      ClipCanvas.drawString(letters[i], left + 3 + i % 14 * 10 + shift, y + 17 * (i / 14), 0);
    }
  }

  static int digitCount(int value) {
    // 0-9 gives 1 and 10-99 gives 2, capped at 5 for values of 10000 and more.
    int[] limits = {10, 100, 1000, 10000};
    int count;
    for (count = 0; count < 4 && value >= limits[count]; count++) {}
    return count + 1;
  }

  final void drawSmallNumber(int value, int x, int y) {
    drawNumber(value, x, y, 9, 12, images[20], 0, 0, 0);
  }

  final void drawNumber(int value, int x, int y, int width, int height, Image image, int srcX, int srcY, int gap) {
    // Digits are drawn right to left ending at x, each width + gap apart. Zero draws a single 0
    // glyph, and negative values draw nothing.
    if (value >= 0 && image != null) {
      int left = x - width;
      if (value > 0) {
        while (value > 0) {
          drawRegion(left, y, width, height, image, srcX + width * (value % 10), srcY);
          value /= 10;
          left -= width + gap;
        }
        return;
      }
      drawRegion(left, y, width, height, image, srcX, srcY);
    }
  }

  final void drawArrow(int direction, int x, int y) {
    int srcY;
    int srcX;
    int width;
    int height;
    // The arrow sheet holds up and down arrows 10x16 at x 0 and 9, and left and right arrows 16x10
    // at (20, 0) and (20, 9). Other directions draw nothing.
    switch (direction) {
      case 0:
        srcY = 0;
        srcX = 0;
        width = 10;
        height = 16;
        break;
      case 1:
        srcX = 9;
        srcY = 0;
        width = 10;
        height = 16;
        break;
      case 2:
        srcX = 20;
        srcY = 0;
        width = 16;
        height = 10;
        break;
      case 3:
        srcX = 20;
        srcY = 9;
        width = 16;
        height = 10;
        break;
      default:
        return;
    }
    drawRegion(x + viewOffsetX, y + viewOffsetY, width, height, images[17], srcX, srcY);
  }

  void playSound(int id) {
    if (soundHandler != null) {
      soundHandler.playSound(id);
    }
  }

  final void drawScreen() {
    switch (screenState) {
      case 0:
        drawScreenState();
        break;
      case 2:
        // Entering a menu plays that menu's music if it is not already playing, except in menu 20
        // or while sound is locked.
        if (soundHandler != null && menuState[0] < 29 && SoundHandler.currentMusic != GameTables.MENU_MUSIC[menuState[0]] && menuState[0] != 20 && !soundLocked) {
          playSound(GameTables.MENU_MUSIC[menuState[0]]);
        }
        // An open message box takes the frame's update in place of the menu.
        if (messageBox.type != 0) {
          messageBox.update();
        } else {
          mainScreen.update();
        }
        drawScreenState();
        break;
      case 3:
        gameScreen.updateState();
        break;
      case 4:
        drawScreenState();
        gameScreen.updateTimer(0);
        break;
      case 5:
        drawScreenState();
        gameScreen.updateTimer(0);
        break;
      case 10:
        if (messageBox.type != 0) {
          messageBox.update();
        }
        drawScreenState();
        break;
      case 11:
        if (onlineScreen != null) {
          OnlineScreen.paintScreen();
        }
        break;
      case 12:
        drawScreenState();
        // The exit screen stays for three seconds, then the application is destroyed.
        if (System.currentTimeMillis() - exitStartTime > 3000L) {
          main.destroyApp(true);
          main.notifyDestroyed();
        }
        return;
      default:
        break;
    }
    // The online overlay is drawn over any screen while it is busy.
    if (onlineScreen != null && OnlineScreen.busy) {
      onlineScreen.paintOverlay();
    }
    lastKey = -999;
  }

  static void showSplash() {
    if (splashScreen == null) {
      splashScreen = new SplashScreen();
    }
    splashScreen.update();
  }

  void storeKey(int keyCode) {
    // Key code -10 is ignored.
    if (keyCode == -10) {
      return;
    }
    // While paused the key goes straight to pendingKey, because the paused loop does not copy
    // queuedKey.
    if (paused) {
      pendingKey = keyCode;
      return;
    }
    queuedKey = keyCode;
    // Direction keys, arrow codes or 2/4/6/8, are also kept in lastKey.
    switch (keyCode) {
      case -4:
      case -3:
      case -2:
      case -1:
      case KEY_NUM2:
      case KEY_NUM4:
      case KEY_NUM6:
      case KEY_NUM8:
        lastKey = keyCode;
        break;
      default:
        break;
    }
  }

  public final Image loadImage(String name) {
    // Memory is collected before and after decoding. Any failure, including running out of memory,
    // returns null, so callers must handle a missing image.
    collectGarbage();
    String path = new StringBuffer().append("/").append(name).append(".png").toString();
    Image image;
    try {
      image = Image.createImage(path);
    } catch (Throwable e) {
      System.out.println(new StringBuffer().append("======== createMixImage failuer :").append(name).toString());
      return null;
    }
    collectGarbage();
    return image;
  }

  public static void collectGarbage() {
    System.gc();
  }

  public static void clearScreen(int color) {
    ClipCanvas.fillRect(0, 0, screenWidth, screenHeight, color);
  }

  final void drawTitle() {
    if (images[30] == null) {
      return;
    }
    drawRegion(0, 0, canvasSize.x, canvasSize.y, images[30], 0, 0);
    // The title bar and start prompt are loaded on first use and then kept.
    if (titleBarImage == null) {
      titleBarImage = loadImage(uiImages.getString(36));
    }
    drawRegion(midX - 66 + viewOffsetX, canvasSize.y - 20, 132, 14, titleBarImage, 0, 0);
    if (startPrompt == null) {
      startPrompt = loadImage(uiImages.getString(42));
    }
    // The prompt blinks, visible three frames in six, and only on the splash screen.
    if (frameCounter % 6 < 3 && screenState == 0) {
      drawRegion(midX - 55 + viewOffsetX, canvasSize.y - 60, 110, 14, startPrompt, 0, 0);
    }
  }

  final void drawImageFile(String name, int x, int y, int width, int height, int srcX, int srcY) {
    Image image;
    if ((image = loadImage(name)) != null) {
      drawRegion(x, y, width, height, image, srcX, srcY);
    }
  }

  final void initActors() {
    // Each of the eight facings picks its per-side animation through FACING_SIDES. The B tables
    // alias the same arrays, so a change through one is seen through the other.
    for (int i = 0; i < 8; i++) {
      state.standAnim[i] = GameTables.STAND_ANIM[GameTables.FACING_SIDES[i]];
      state.walkAnim[i] = GameTables.WALK_ANIM[GameTables.FACING_SIDES[i]];
      state.runAnim[i] = GameTables.RUN_ANIM[GameTables.FACING_SIDES[i]];
      state.hurtAnim[i] = GameTables.HURT_ANIM[GameTables.FACING_SIDES[i]];
      state.hitAnim[i] = GameTables.HIT_ANIM[GameTables.FACING_SIDES[i]];
      state.guardAnim[i] = GameTables.GUARD_ANIM[GameTables.FACING_SIDES[i]];
      state.jumpAnim[i] = GameTables.JUMP_ANIM[GameTables.FACING_SIDES[i]];
      state.fallAnim[i] = GameTables.FALL_ANIM[GameTables.FACING_SIDES[i]];
      state.dashAnim[i] = GameTables.DASH_ANIM[GameTables.FACING_SIDES[i]];
      state.downAnim[i] = GameTables.DOWN_ANIM[GameTables.FACING_SIDES[i]];
      state.defeatAnim[i] = GameTables.DEFEAT_ANIM;
      state.specialAnim[i] = (short[]) GameTables.SPECIAL_ANIM[GameTables.FACING_SIDES[i]];
      state.skillStartAnim[i] = GameTables.SKILL_START_ANIM[GameTables.FACING_SIDES[i]];
      state.skillLoopAnim[i] = GameTables.SKILL_LOOP_ANIM[GameTables.FACING_SIDES[i]];
      state.skillEndAnim[i] = GameTables.SKILL_END_ANIM[GameTables.FACING_SIDES[i]];
      state.castAnim[i] = GameTables.CAST_ANIM;
      state.comboFirstAnim[i] = GameTables.COMBO_FIRST_ANIM[GameTables.FACING_SIDES[i]];
      state.comboSecondAnim[i] = GameTables.COMBO_SECOND_ANIM[GameTables.FACING_SIDES[i]];
      state.comboThirdAnim[i] = GameTables.COMBO_THIRD_ANIM[GameTables.FACING_SIDES[i]];
      state.chargeAnim[i] = GameTables.CHARGE_ANIM;
      state.winAnim[i] = GameTables.WIN_ANIM[GameTables.FACING_SIDES[i]];
      state.deathAnim[i] = GameTables.DEATH_ANIM[GameTables.FACING_SIDES[i]];
      state.restAnim[i] = GameTables.REST_ANIM;
      state.talkAnim[i] = GameTables.TALK_ANIM;
      state.sitAnim[i] = GameTables.SIT_ANIM;
      actorFrameSets[i][0] = GameTables.UNIT_WALK_FRAMES[GameTables.FACING_SIDES[i]];
      actorFrameSets[i][1] = GameTables.UNIT_ATTACK_FRAMES[GameTables.FACING_SIDES[i]];
      actorFrameSets[i][2] = GameTables.UNIT_HURT_FRAMES[GameTables.FACING_SIDES[i]];
      actorFrameSets[i][3] = GameTables.UNIT_DYING_FRAMES[GameTables.FACING_SIDES[i]];
      actorFrameSetsB[i] = actorFrameSets[i];
      actorStatSets[i][0] = GameTables.ARCHER_WALK_FRAMES[GameTables.FACING_SIDES[i]];
      actorStatSets[i][1] = GameTables.ARCHER_SHOOT_FRAMES[GameTables.FACING_SIDES[i]];
      actorStatSets[i][2] = GameTables.ARCHER_HURT_FRAMES[GameTables.FACING_SIDES[i]];
      actorStatSets[i][3] = GameTables.ARCHER_DYING_FRAMES[GameTables.FACING_SIDES[i]];
      actorStatSetsB[i] = actorStatSets[i];
      actorSprites[i][0] = GameTables.UNIT_WALK_FRAMES[GameTables.FACING_SIDES[i]];
      actorSprites[i][1] = GameTables.BOSS_ATTACK_FRAMES[GameTables.FACING_SIDES[i]];
      actorSprites[i][2] = GameTables.BOSS_HURT_FRAMES[GameTables.FACING_SIDES[i]];
      actorSprites[i][3] = GameTables.EMPTY_FRAMES;
      actorSprites[i][4] = GameTables.BOSS_ATTACK_FRAMES[GameTables.FACING_SIDES[i]];
      actorSprites[i][5] = GameTables.BOSS_ATTACK_FRAMES[GameTables.FACING_SIDES[i]];
      actorSprites[i][6] = GameTables.SKILL_START_ANIM[GameTables.FACING_SIDES[i]];
      actorSprites[i][7] = GameTables.SKILL_LOOP_ANIM[GameTables.FACING_SIDES[i]];
      actorSprites[i][8] = GameTables.SKILL_END_ANIM[GameTables.FACING_SIDES[i]];
      actorSprites[i][9] = GameTables.CAST_ANIM;
      actorSprites[i][10] = GameTables.CAST_ANIM;
      actorSprites[i][11] = GameTables.CAST_ANIM;
      actorSprites[i][12] = GameTables.CAST_ANIM;
      actorSprites[i][13] = GameTables.CAST_ANIM;
      actorSprites[i][14] = GameTables.COMBO_FIRST_ANIM[GameTables.FACING_SIDES[i]];
      actorSprites[i][15] = GameTables.COMBO_SECOND_ANIM[GameTables.FACING_SIDES[i]];
      actorSprites[i][16] = GameTables.COMBO_THIRD_ANIM[GameTables.FACING_SIDES[i]];
      actorSprites[i][17] = GameTables.CHARGE_ANIM;
      actorSprites[i][18] = GameTables.CHARGE_ANIM;
      actorSprites[i][19] = GameTables.WIN_ANIM[GameTables.FACING_SIDES[i]];
      actorSprites[i][20] = GameTables.DEATH_ANIM[GameTables.FACING_SIDES[i]];
      actorSprites[i][21] = GameTables.DEATH_ANIM[GameTables.FACING_SIDES[i]];
      actorSpritesB[i] = actorSprites[i];
    }
    // Unit kinds 0 and 2 share the same frame sets.
    animTables[0] = actorFrameSetsB;
    animTables[1] = actorStatSetsB;
    animTables[2] = actorFrameSetsB;
    animTables[3] = actorSpritesB;
    // actionAnims maps action codes to per-facing tables; several codes share one table.
    state.actionAnims[0] = state.standAnim;
    state.actionAnims[1] = state.walkAnim;
    state.actionAnims[2] = state.runAnim;
    state.actionAnims[3] = state.hitAnim;
    state.actionAnims[4] = state.guardAnim;
    state.actionAnims[5] = state.jumpAnim;
    state.actionAnims[6] = state.fallAnim;
    state.actionAnims[7] = state.dashAnim;
    state.actionAnims[8] = state.downAnim;
    state.actionAnims[9] = state.hurtAnim;
    state.actionAnims[10] = state.defeatAnim;
    state.actionAnims[11] = state.specialAnim;
    state.actionAnims[12] = state.skillStartAnim;
    state.actionAnims[13] = state.skillLoopAnim;
    state.actionAnims[14] = state.skillEndAnim;
    state.actionAnims[15] = state.castAnim;
    state.actionAnims[16] = state.castAnim;
    state.actionAnims[17] = state.castAnim;
    state.actionAnims[18] = state.castAnim;
    state.actionAnims[19] = state.castAnim;
    state.actionAnims[20] = state.comboFirstAnim;
    state.actionAnims[21] = state.comboSecondAnim;
    state.actionAnims[22] = state.comboThirdAnim;
    state.actionAnims[23] = state.chargeAnim;
    state.actionAnims[24] = state.chargeAnim;
    state.actionAnims[25] = state.winAnim;
    state.actionAnims[26] = state.deathAnim;
    state.actionAnims[27] = state.deathAnim;
    state.actionAnims[28] = state.restAnim;
    state.actionAnims[29] = state.talkAnim;
    state.actionAnims[30] = state.sitAnim;
    screenSize.x = 240;
    screenSize.y = 243;
    // Grid size in 27-pixel tiles, rounded up to an odd count.
    gridSize.x = (short) (screenSize.x / 27 + (screenSize.x % 27 > 0 ? 1 : 0));
    // With the 240x243 view, 240 / 27 = 8 rounds up to 9 and 243 / 27 = 9, both odd. gridOffset
    // becomes (243 - 240) >> 1 = 1 and (243 - 243) >> 1 = 0.
    gridSize.x += (gridSize.x & 1) > 0 ? 0 : 1;
    gridSize.y = (short) (screenSize.y / 27 + (screenSize.y % 27 > 0 ? 1 : 0));
    gridSize.y += (gridSize.y & 1) > 0 ? 0 : 1;
    gridOffset.x = (short) (gridSize.x * 27 - screenSize.x >> 1);
    gridOffset.y = (short) (gridSize.y * 27 - screenSize.y >> 1);
    // Outside the field, the view is the full canvas again.
    screenSize.x = canvasSize.x;
    screenSize.y = canvasSize.y;
    viewOffsetX = 0;
    viewOffsetY = 0;
    loadCommonImages();
    resetKeys();
    playSound(-1);
    stageInProgress = 0;
    initMenu(0);
    // Opens menu 5 with 10 items, and puts the cursor on row 1 when there is no save.
    menuState[0] = 5;
    menuCount = 10;
    messageBox.cursor = 0;
    loadGame();
    screenState = 2;
    if (!hasSaveData()) {
      menuState[1] = 1;
    }
  }

  final void loadGame() {
    // Bytes 0-1 hold the used length, little-endian; 0 means no save, and only compactInventory
    // then runs.
    saveOffset = 0;
    try {
      RecordStore store;
      if ((store = RecordStore.openRecordStore("gamevil_pow_data", false)) == null || store.getNumRecords() < 1) {
        store.closeRecordStore();
        return;
      }
      saveBuffer = store.getRecord(1);
      store.closeRecordStore();
      saveOffset = saveBuffer[0] & 0xff | saveBuffer[1] << 8 & 0xff00;
    } catch (Exception e) {}
    if (saveOffset != 0) {
      byte[] reserved = new byte[16];
      int nameLength;
      // The name is up to 8 bytes at offset 2, ending at the first space, so a name containing a
      // space is cut there.
      for (nameLength = 0; nameLength < 8 && saveBuffer[2 + nameLength] != 32; nameLength++) {}
      byte[] name = new byte[nameLength];
      for (int i = 0; i < nameLength; i++) {
        name[i] = saveBuffer[2 + i];
      }
      state.playerName = decodeUtf(name, 0, nameLength);
      stageInProgress = (short) saveBuffer[18];
      // Fields from byte 19 on must be read in exactly the order saveGame writes them.
      saveOffset = 19;
      selectedArea = (short) readByte();
      stageIndex = (short) readByte();
      questProgress = (short) readByte();
      areaFlags = readLong();
      revealedMissions = readLong();
      for (int i = 0; i < 8; i++) {
        clearedMissions[i] = readInt();
      }
      saveCounterA = readInt();
      endingsSeen = readInt();
      for (int i = 0; i < 44; i++) {
        generals[0][i] = (short) readByte();
        generals[1][i] = (short) readByte();
      }
      generalCount = (short) readByte();
      for (int i = 0; i < 25; i++) {
        unitPool[i] = readUnit();
      }
      currentArea = readByte();
      state.positions[0].x = readShort();
      state.positions[0].y = readShort();
      // The saved pixel position is snapped to tile 4 of its 7-tile block plus 8 pixels: 297 gives
      // 297 / 27 = 11, 11 / 7 * 7 + 4 = 11, 11 * 27 + 8 = 305.
      state.positions[0].x = (short) ((state.positions[0].x / 27 / 7 * 7 + 4) * 27 + 8);
      state.positions[0].y = (short) ((state.positions[0].y / 27 / 7 * 7 + 4) * 27 + 8);
      for (int i = 0; i < 22; i++) {
        state.masteries[i] = (short) readByte();
      }
      state.endingJob = (short) readByte();
      state.endingRank = (short) readByte();
      state.level = readByte();
      state.baseAttack = readShort();
      state.baseDefense = readShort();
      state.baseMaxHp = readShort();
      state.hp = readShort();
      state.baseMaxMp = readShort();
      state.mp = readShort();
      state.gold = readInt();
      if (cheatEnabled) {
        state.gold = 555000;
      }
      state.points = readInt();
      state.exp = readInt();
      state.killCount = readShort();
      state.statPoints = readShort();
      state.questStage = readByte();
      for (int i = 0; i < 5; i++) {
        state.skillSlots[i] = readByte();
      }
      for (int i = 0; i < 19; i++) {
        state.skillLevels[i] = readByte();
      }
      for (int i = 0; i < 9; i++) {
        state.equipment[i] = readUnit();
      }
      for (int i = 0; i < 25; i++) {
        state.inventory[i] = readUnit();
      }
      for (int i = 0; i < 5; i++) {
        state.consumables[i].id = readShort();
        state.consumables[i].count = (short) readByte();
      }
      state.quickSlots[0] = readByte();
      state.quickSlots[1] = readByte();
      state.outfit = readByte();
      // startTime receives the stored elapsed time; startNewLevel turns it back into a start time.
      startTime = readInt();
      timerLong = readInt();
      bonusA = (short) readByte();
      bonusB = (short) readByte();
      dialogStep = (short) readByte();
      stageProgress = (short) readByte();
      // The 16 reserved bytes are read and discarded, like the four ints at the end.
      for (int i = 0; i < 16; i++) {
        reserved[i] = readByte();
      }
      finalScore = readInt();
      for (int i = 0; i < 4; i++) {
        readInt();
      }
    }
    compactInventory();
  }

  static long readLong() {
    // Little-endian; the top byte keeps its sign.
    long value = saveBuffer[saveOffset + 0] & 0xffL | saveBuffer[saveOffset + 1] << 8 & 0xff00L | saveBuffer[saveOffset + 2] << 16 & 0xff0000L
        | saveBuffer[saveOffset + 3] << 24 & 0xff000000L | (long) saveBuffer[saveOffset + 4] << 32 & 0xff00000000L
        | (long) saveBuffer[saveOffset + 5] << 40 & 0xff0000000000L | (long) saveBuffer[saveOffset + 6] << 48 & 0xff000000000000L
        | (long) saveBuffer[saveOffset + 7] << 56 & ~0xffffffffffffffL;
    saveOffset += 8;
    return value;
  }

  static int readInt() {
    // Little-endian; the top byte keeps its sign, so bytes ff ff ff ff read as -1.
    int value = saveBuffer[saveOffset] & 0xff | saveBuffer[saveOffset + 1] << 8 & 0xff00 | saveBuffer[saveOffset + 2] << 16 & 0xff0000 | saveBuffer[saveOffset + 3] << 24 & ~0xffffff;
    saveOffset += 4;
    return value;
  }

  static short readShort() {
    short value = (short) (saveBuffer[saveOffset] & 0xff | saveBuffer[saveOffset + 1] << 8 & 0xff00);
    saveOffset += 2;
    return value;
  }

  static byte readByte() {
    // Signed: a stored 200 reads back as -56.
    byte value = (byte) (saveBuffer[saveOffset] & 0xff);
    saveOffset++;
    return value;
  }

  final Unit readUnit() {
    // A unit takes 11 bytes: five shorts and an enchant byte, in the order writeUnit uses.
    Unit unit = new Unit();
    unit.id = readShort();
    unit.attack = readShort();
    unit.defense = readShort();
    unit.hp = readShort();
    unit.mp = readShort();
    unit.enchant = readByte();
    return unit;
  }

  final void loadCommonImages() {
    // Slot 34 is the loading picture drawn by initMap, 19 and 20 are the large and small digit
    // sheets, and 32 is the gold icon.
    images[34] = loadImage(uiImages.getString(22));
    images[19] = loadImage(uiImages.getString(24));
    images[20] = loadImage(uiImages.getString(25));
    images[0] = loadImage(uiImages.getString(48));
    images[32] = loadImage(uiImages.getString(37));
  }

  final void loadFrameImages() {
    int[] imageIds = {79, 61, 82, 78, 83, 81};
    for (int i = 0; i < 6; i++) {
      frameImages[i] = loadImage(uiImages.getString(imageIds[i]));
    }
  }

  final void releaseFrameImages() {
    for (int i = 0; i < 6; i++) {
      frameImages[i] = null;
    }
    collectGarbage();
  }

  /**
   * Reads a whole data file named by entry index of the data table.
   */
  public static byte[] loadDataFile(int index) {
    return ResourceLoader.readResource(new StringBuffer().append("/").append(dataFiles.getString(index)).toString());
  }

  final void initMenu(int mode) {
    // Field images are released and the back buffer, images[7], is created once at canvas size.
    releaseFieldImages();
    releaseMenuIcons();
    if (images[7] == null) {
      images[7] = Image.createImage(canvasSize.x, canvasSize.y);
    }
    bufferGraphics = images[7].getGraphics();
    stageInProgress = 0;
    menuState[2] = 0;
    menuState[1] = 0;
    messageBox.type = 0;
    // The three item data blocks are reloaded on every menu entry.
    dataBlockA = loadDataFile(47);
    dataBlockC = loadDataFile(49);
    dataBlockB = loadDataFile(51);
    loadLabels();
    images[17] = loadImage(uiImages.getString(27));
    drawMenuBackground(mode);
    compactInventory();
  }

  final void loadMenuIcons() {
    // Menu icons 1-3 and the scene picture; releaseMenuIcons drops them again.
    images[1] = loadImage(uiImages.getString(21));
    images[2] = loadImage(uiImages.getString(46));
    images[3] = loadImage(uiImages.getString(43));
    sceneImage = loadImage(uiImages.getString(38));
  }

  final void releaseMenuIcons() {
    images[1] = null;
    images[2] = null;
    images[3] = null;
    sceneImage = null;
    collectGarbage();
  }

  static void loadLabels() {
    // One table supplies all labels: 0-29 general labels, 30-35 help, 36-41 single texts, 42-45
    // item labels, 46-47 skill names, 48-54 message lines and 55-59 box texts.
    StringTable table = new StringTable(new StringBuffer().append("/").append(dataFiles.getString(69)).toString());
    for (int i = 0; i < 30; i++) {
      labelStrings[i] = table.getString(i);
      if (i < 7) {
        messageLines[i] = table.getString(i + 48);
      }
      if (i < 6) {
        menuHelp[i] = table.getString(i + 30);
      }
      if (i < 5) {
        menuBoxes[i] = table.getString(i + 55);
      }
      if (i < 4) {
        itemLabels[i] = table.getString(i + 42);
      }
      if (i < 2) {
        skillNames[i] = table.getString(i + 46);
      }
    }
    menuTitles[0] = table.getString(36);
    menuPrompts[0] = table.getString(37);
    menuExtras[0] = table.getString(38);
    menuDescs[0] = table.getString(39);
    menuChoices[0] = table.getString(40);
    menuSubtitles[0] = table.getString(41);
    table.release();
  }

  final void drawMenuBackground(int mode) {
    // Mode 1 keeps the existing back buffer.
    if (mode == 1) {
      return;
    }
    // Drawing goes into the back buffer until the screen's Graphics is captured again at the end.
    ClipCanvas.captureGraphics(bufferGraphics);
    images[11] = loadImage(uiImages.getString(60));
    images[12] = loadImage(uiImages.getString(61));
    images[16] = loadImage(uiImages.getString(63));
    images[9] = loadImage(uiImages.getString(59));
    int width = images[9].getWidth();
    int height = images[9].getHeight();
    // The tile rows alternate a 31-pixel left shift and run one row past the bottom edge.
    for (int row = 0; row * height < canvasSize.y + height; row++) {
      for (int col = 0; col < 4; col++) {
        drawToBuffer(images[9], 0, 0, (row & 1) * -31 + col * width, row * height, width, height);
      }
    }
    for (int i = 0; i < 4; i++) {
      // One copy of each edge piece per quarter of the canvas, plus the header centred at the top.
      drawToBuffer(images[12], 0, 0, (canvasSize.x - images[12].getWidth()) * (i / 2), canvasSize.y / 2 * (i % 2), images[12].getWidth(),
          images[12].getHeight());
    }
    for (int i = 0; i < 4; i++) {
      drawToBuffer(images[11], 0, 0, canvasSize.x / 2 * (i % 2), (canvasSize.y - images[11].getHeight()) * (i / 2), images[11].getWidth(),
          images[11].getHeight());
    }
    drawToBuffer(images[16], 0, 0, (canvasSize.x >> 1) - images[16].getWidth() / 2, 0, images[16].getWidth(), images[16].getHeight());
    images[11] = null;
    images[12] = null;
    images[16] = null;
    images[9] = null;
    ClipCanvas.captureGraphics(graphics);
  }

  // Moves inventory entries forward so that empty slots come last.
  final void compactInventory() {
    // Each empty slot takes the next filled slot after it, keeping the order: [A, 0, 0, B, C]
    // becomes [A, B, C, 0, 0].
    for (int i = 0; i < 24; i++) {
      if (state.inventory[i].id == 0) {
        for (int j = i + 1; j < 25; j++) {
          if (state.inventory[j].id != 0) {
            swapUnits(state.inventory[i], state.inventory[j]);
            break;
          }
        }
      }
    }
  }

  final void swapUnits(Unit first, Unit second) {
    // Fields are copied, so the Unit objects stay in their array slots.
    Unit temp;
    copyUnit(temp = new Unit(), first);
    copyUnit(first, second);
    copyUnit(second, temp);
  }

  static void copyUnit(Unit target, Unit source) {
    target.id = source.id;
    target.attack = source.attack;
    target.defense = source.defense;
    target.hp = source.hp;
    target.mp = source.mp;
    target.enchant = source.enchant;
  }

  final void releaseFieldImages() {
    // Drops every field-only image and frame table, then restores the full-canvas view.
    basicWeaponFrames[0] = null;
    basicWeaponFrames[1] = null;
    state.skillBodyFrames = null;
    state.shadowFrames = null;
    skillWeaponFrames[0] = null;
    skillWeaponFrames[1] = null;
    images[40] = null;
    images[41] = null;
    if (viewTileImages != null) {
      for (int i = 0; i < viewTileImages.length; i++) {
        viewTileImages[i] = null;
      }
      viewTileImages = null;
    }
    swingFxFrames = null;
    images[42] = null;
    sparkFrames = null;
    images[43] = null;
    effectImage = null;
    auraFrames = null;
    attackFxSet = null;
    images[44] = null;
    images[31] = null;
    specialFxFrames = null;
    playerFxSet = null;
    npcBodySheets[1] = null;
    for (int i = 0; i < 2; i++) {
      monsterImages[i] = null;
    }
    for (int i = 0; i < 9; i++) {
      animFrames[i] = null;
    }
    shadowImage = null;
    screenSize.x = canvasSize.x;
    screenSize.y = canvasSize.y;
    viewOffsetX = 0;
    viewOffsetY = 0;
  }

  public static void drawRegion(int x, int y, int width, int height, Image image, int srcX, int srcY) {
    // All image drawing goes through ClipCanvas, which draws the given source region.
    ClipCanvas.drawImageClipped(image, x, y, width, height, srcX, srcY);
  }

  // Draws the part of the region that lies inside the view.
  public final void drawViewRegion(Image image, int x, int y, int width, int height, int srcX, int srcY) {
    // Edges outside the view give negative overshoots that shrink the region and shift its source.
    // With x -5 and width 20, 15 pixels are drawn at the view's left edge from srcX + 5. Nothing
    // is drawn when nothing is inside.
    int clipTop = y;
    if (y > 0) {
      clipTop = 0;
    }
    int clipBottom;
    if ((clipBottom = screenSize.y - y - height) > 0) {
      clipBottom = 0;
    }
    int clipLeft = x;
    if (x > 0) {
      clipLeft = 0;
    }
    int clipRight;
    if ((clipRight = screenSize.x - x - width) > 0) {
      clipRight = 0;
    }
    if (height + clipTop + clipBottom > 0 && width + clipLeft + clipRight > 0) {
      drawRegion(x + viewOffsetX - clipLeft, y - clipTop + viewOffsetY, width + clipLeft + clipRight, height + clipTop + clipBottom, image, srcX - clipLeft, srcY - clipTop);
    }
  }

  public static void drawToBuffer(Image image, int srcX, int srcY, int x, int y, int width, int height) {
    // Same as drawRegion with a different argument order; it draws into whatever Graphics
    // ClipCanvas holds.
    ClipCanvas.drawImageClipped(image, x, y, width, height, srcX, srcY);
  }

  static void stopSoundAll() {
    SoundHandler.stopSound();
  }

  static void releasePlayerImages() {
    state.basicBodyFrames = null;
    state.frameSets = null;
    state.bodySheet = null;
    state.iconImage = null;
  }

  final void changeOption(int direction) {
    // Rows: 0 toggles sound, 1 changes the volume, 2 changes the game speed. Every change is saved
    // immediately.
    switch (menuState[1]) {
      case 0:
        soundOn = !soundOn;
        if (soundOn) {
          playSound(8);
          break;
        }
        stopSoundAll();
        break;
      case 1:
        if (direction == 1) {
          // Volume moves in steps of 25: up from 100 wraps to 0 and down from 0 wraps to 100.
          // Volume 0 turns sound off.
          volumeLevel += 25;
          if (volumeLevel > 100) {
            volumeLevel = 0;
          }
        } else if (direction == 0) {
          volumeLevel -= 25;
          if (volumeLevel < 0 || volumeLevel > 100) {
            volumeLevel = 100;
          }
        }
        if (volumeLevel == 0) {
          soundOn = false;
          stopSoundAll();
          break;
        }
        if (volumeLevel > 0) {
          soundOn = true;
          // The preview sound plays at most once every 300 ms.
          if (System.currentTimeMillis() - lastVolumeTime > 300L) {
            lastVolumeTime = System.currentTimeMillis();
            playSound(8);
          }
        }
        break;
      case 2:
        // Speed cycles through 0-4 in either direction.
        if (direction != 0) {
          speedSetting++;
          if (speedSetting > 4) {
            speedSetting = 0;
          }
          break;
        }
        speedSetting--;
        if (speedSetting < 0) {
          speedSetting = 4;
        }
        break;
      default:
        break;
    }
    saveSettings();
  }

  static void selectMenuList() {
    // Points the menu at the list for the open menu. Menu 7 clears the player name instead.
    switch (menuState[0]) {
      case 0:
        activeList = menuTitles;
        return;
      case 1:
        menuCount = areaCount;
        activeList = areaNames;
        return;
      case 2:
        menuCount = areaStageCounts[selectedArea];
        activeList = stageNames;
        return;
      case 7:
        state.playerName = null;
        return;
      case 10:
        activeList = menuPrompts;
        return;
      case 13:
        activeList = menuChoices;
        images[39] = null;
        break;
      default:
        break;
    }
  }

  final void releaseGameImages() {
    // Besides images, this also drops the menu images and restores the full-canvas view.
    releasePlayerImages();
    images[4] = null;
    if (viewTileImages != null) {
      for (int i = 0; i < viewTileImages.length; i++) {
        viewTileImages[i] = null;
      }
      viewTileImages = null;
    }
    images[9] = null;
    images[11] = null;
    images[12] = null;
    images[16] = null;
    mainScreen.releaseMenuImages();
    for (int i = 0; i < 5; i++) {
      images[35 + i] = null;
    }
    for (int i = 0; i < 4; i++) {
      images[21 + i] = null;
    }
    screenSize.x = canvasSize.x;
    screenSize.y = canvasSize.y;
    viewOffsetX = 0;
    viewOffsetY = 0;
  }

  final void startDialog() {
    // Counters are reset and the first box is placed before the line is chosen. A line of 200 or
    // more means selectDialog left for the menu, and no text is built.
    dialogTurn = 0;
    dialogOffsetX = 0;
    dialogOffsetY = 0;
    dialogSlot = 0;
    storyPageTimer = 0;
    placeDialog();
    selectDialog();
    if (dialogLine < 200) {
      buildDialogText(dialogLine);
    }
  }

  // Puts the speaker in brackets before the line and replaces each '&' with the speaker's name.
  final void buildDialogText(int index) {
    // The dialogue file for the kind uses the same count and offset layout as composeText.
    String speaker = "";
    int[] offsets = new int[60];
    String[] parts = new String[2];
    short slot = dialogSlot;
    // Odd turns speak for the other side and even turns for the player; placeDialog has already
    // advanced the turn.
    if ((dialogTurn & 1) != 0) {
      switch (dialogKind) {
        case 0:
          speaker = stageNames[stageIndex];
          break;
        case 1:
          speaker = npcInfo.name;
          break;
        case 2:
          if (stageCleared != 0) {
            loadNpc(stages[stageIndex].npcId);
            speaker = npcInfo.name;
            break;
          }
          loadNpc(cells[activeCell].npcId);
          speaker = npcInfo.name;
          break;
        default:
          break;
      }
    } else {
      speaker = state.playerName;
    }
    byte[] data = loadDataFile(57 + dialogKind);
    int count = data[0] & 0xff | data[1] << 8 & 0xff00;
    for (int i = 0; i < count + 1; i++) {
      offsets[i] = data[2 + i * 2] & 0xff | data[2 + i * 2 + 1] << 8 & 0xff00;
    }
    parts[0] = decodeUtf(data, offsets[index], offsets[index + 1]);
    // "Hi & there" with speaker Bob becomes "[Bob] Hi Bob there": text before each '&' and the
    // name are appended, then the tail after the last '&'.
    parts[1] = new StringBuffer().append("[").append(speaker).append("] ").toString();
    lineWidth = parts[0].length();
    int start = 0;
    for (int i = 0; i < lineWidth; i++) {
      if (parts[0].charAt(i) == '&') {
        if (start != i) {
          parts[1] = new StringBuffer().append(parts[1]).append(parts[0].substring(start, i)).toString();
          debugLog("=========================check this 96430jfds");
        }
        parts[1] = new StringBuffer().append(parts[1]).append(speaker).toString();
        start = i + 1;
      }
    }
    String text = "";
    for (int i = 0; i < parts[0].length(); i++) {
      if (parts[0].charAt(i) != '&') {
        text = new StringBuffer().append(text).append(parts[0].charAt(i)).toString();
      }
    }
    parts[0] = text;
    if (start < lineWidth) {
      parts[1] = new StringBuffer().append(parts[1]).append(parts[0].substring(parts[0].length() - (lineWidth - start))).toString();
    }
    // Wrapped at 150 pixels into the box's text slot.
    wrapText(parts[1].getBytes(), 150, slot);
  }

  final void selectDialog() {
    switch (dialogKind) {
      case 0:
        // Stage talk uses line (step - 1) * 2 for steps 1-10. After that, a random even line from
        // 20 to 54 is used and the step is held at 11.
        if (dialogStep > 10) {
          dialogStep = 11;
          dialogLine = (short) (randomRange(0, 18) + 10 << 1);
          return;
        }
        dialogLine = (short) (dialogStep - 1 << 1);
        return;
      case 1:
        MainScreen.setupTalk(talkNpcId, -5);
        dialogLine = 21;
        return;
      case 2:
        {
          short npc;
          if (stageCleared != 0) {
            npc = stages[stageIndex].npcId;
          } else {
            npc = cells[activeCell].npcId;
          }
          if (0 == npc) {
            redrawState = 1;
            initMenu(2);
            loadMenuImages();
            menuState[0] = 0;
            menuCount = GameTables.MENU_ITEM_COUNTS[menuState[0]];
            activeList = menuTitles;
            dialogLine = 200;
            screenState = 2;
            menuScrollTarget = 0;
            menuScroll = 0;
            return;
          }
          MainScreen.setupTalk(npc, 5);
          finalScore = npc;
          int bonus;
          // Friendship picks the line in steps of ten: 47 gives 4 * 5 = 20, and anything of 100 or
          // more is treated as 95, giving 45.
          if ((bonus = friendshipOf(npc)) >= 100) {
            bonus = 95;
          }
          dialogLine = (short) (bonus / 10 * 5);
          break;
        }
      default:
        break;
    }
  }

  static int friendshipOf(int npc) {
    int i;
    // Unknown npcs have friendship 0.
    for (i = 0; i < generalCount && generals[0][i] != npc; i++) {}
    if (i == generalCount) {
      return 0;
    }
    return generals[1][i];
  }

  static void placeDialog() {
    dialogTurn++;
    // Non-stage talk always sits at the bottom. Stage talk alternates between (midX - 43, midY -
    // 64) on odd turns and (midX - 98, midY + 36) on even turns.
    if (dialogKind != 0) {
      dialogX[dialogSlot] = 60;
      dialogY[dialogSlot] = (short) (screenSize.y - 39);
    } else if ((dialogTurn & 1) != 0) {
      dialogX[dialogSlot] = (short) (midX - 60 + 15 + 2);
      dialogY[dialogSlot] = (short) (midY - 64);
    } else {
      dialogX[dialogSlot] = (short) (midX - 60 - 40 + 2);
      dialogY[dialogSlot] = (short) (midY - 73 + 107 + 2);
    }
    dialogIndex = 0;
    dialogCurX = dialogX[dialogSlot];
  }

  final void loadNpc(int id) {
    // Npc records are 23 bytes each, starting at byte 14, with ids counted from 1. The name is up
    // to 11 bytes and ends at a zero byte.
    byte[] data = loadDataFile(46);
    int offset = 23 * (id - 1) + 14;
    npcInfo.name = "";
    int length;
    for (length = 0; length < 11 && data[offset + length] != 0; length++) {}
    npcInfo.name = decodeUtf(data, offset, offset + length);
    npcInfo.kind = (char) data[offset + 11];
    npcInfo.weaponType = (char) data[offset + 11 + 2];
    npcInfo.choices[0] = (char) data[offset + 11 + 3];
    npcInfo.choices[1] = (char) data[offset + 11 + 4];
    npcInfo.choices[2] = (char) data[offset + 11 + 5];
    npcInfo.choices[3] = (char) data[offset + 11 + 6];
    npcInfo.attack = (char) data[offset + 11 + 7];
    npcInfo.defense = (char) data[offset + 11 + 8];
    npcInfo.agility = (char) data[offset + 11 + 9];
    npcInfo.hp = (char) data[offset + 11 + 10];
    npcInfo.mp = (char) data[offset + 11 + 11];
    // The weapon type is flipped, so 0 and 1 swap.
    npcInfo.weaponType = (char) (npcInfo.weaponType + 1 & 1);
  }

  static void restoreMenu() {
    // Restores the item count, cursor and top row for the open menu, and forces a full redraw.
    menuCount = GameTables.MENU_ITEM_COUNTS[menuState[0]];
    menuState[1] = savedMenuCursors[menuState[0]];
    menuState[2] = savedMenuTops[menuState[0]];
    redrawState = 1;
  }

  public static int randomRange(int low, int high) {
    // Returns low to high - 1: randomRange(0, 18) is 0-17. An empty range returns low, because the
    // modulus is at least 1.
    high--;
    return low + Math.abs(random.nextInt() % Math.max(high - low + 1, 1));
  }

  public final int randomBelow(int limit) {
    return randomRange(0, limit);
  }

  public static void drawTextCentered(String text, int y, int offsetX) {
    // Text is drawn 2 pixels lower, centred on midX in view coordinates.
    y += 2;
    ClipCanvas.drawString(text, midX + viewOffsetX + offsetX, y + viewOffsetY, Graphics.HCENTER);
  }

  public final void drawTextRow(String text, int y, int unused) {
    drawTextCentered(text, y, 0);
  }

  public static void drawTextCenteredAt(String text, int x, int y) {
    ClipCanvas.drawString(text, x + viewOffsetX, y + viewOffsetY, Graphics.HCENTER);
  }

  static void drawTextLeftAt(String text, int x, int y) {
    ClipCanvas.drawString(text, x + viewOffsetX, y + viewOffsetY, 0);
  }

  final void drawFrame(int x, int y, int width, int height, boolean shadow) {
    drawBorderedBox(x, y, width, height, 0, 5263440, 16777215, shadow);
  }

  static void drawBorderedBox(int x, int y, int width, int height, int fillColor, int borderColor, int shadowColor, boolean shadow) {
    // With a shadow, two rings in the shadow colour are drawn outside the border. The border is a
    // pair of rectangles, one wider and one taller, whose corners are left open, and the inside is
    // then filled.
    Rect rect = new Rect(0, 0, 0, 0);
    if (shadow) {
      rect.x = x - 2;
      rect.width = width + 4;
      rect.y = y - 1;
      rect.height = height + 2;
      ClipCanvas.drawRect(rect.x, rect.y, rect.width, rect.height, shadowColor);
      rect.x++;
      rect.width -= 2;
      rect.y--;
      rect.height += 2;
      ClipCanvas.drawRect(rect.x, rect.y, rect.width, rect.height, shadowColor);
    }
    rect.x = x - 1;
    rect.width = width + 2;
    rect.y = y;
    rect.height = height;
    ClipCanvas.drawRect(rect.x, rect.y, rect.width, rect.height, borderColor);
    rect.x++;
    rect.width -= 2;
    rect.y--;
    rect.height += 2;
    ClipCanvas.drawRect(rect.x, rect.y, rect.width, rect.height, borderColor);
    rect.y++;
    rect.height -= 2;
    ClipCanvas.fillRect(rect.x, rect.y, rect.width, rect.height, fillColor);
  }

  final void drawDigit(int digit, int x, int y) {
    // Digits 10x14 sit side by side in sheet 19.
    drawViewRegion(images[19], x, y, 10, 14, 10 * digit, 0);
  }

  // Draws a number right-aligned at x with a separator every three digits.
  final void drawGroupedNumber(int value, int x, int y) {
    // Right-aligned ending at x, 10 pixels per digit, with the separator glyph from sheet x 100
    // before every third digit. 1234567 draws 7, 6, 5, separator, 4, 3, 2, separator, 1.
    int count = 0;
    do {
      if (count > 0 && count % 3 == 0) {
        x -= 4;
        drawRegion(x, y, 5, 14, images[19], 100, 0);
      }
      x -= 10;
      drawRegion(x, y, 10, 14, images[19], value % 10 * 10, 0);
      count++;
    } while ((value /= 10) > 0);
  }

  final int drawGroupedNumberView(int value, int x, int y, int alignLeft) {
    // With alignLeft, x is first moved to the right edge: 9 per digit plus 4 per separator. 12345
    // moves it 45 + 4 = 49 pixels. The right edge is returned.
    if (alignLeft != 0) {
      int groups = 0;
      int rest = value / 10;
      x += 9;
      while (rest > 0) {
        rest /= 10;
        groups++;
        x += 9;
        if (groups % 3 == 0) {
          x += 4;
        }
      }
    }
    int right = x;
    int count = 0;
    do {
      if (count % 3 == 0 && count != 0) {
        x -= 4;
        drawViewRegion(images[19], x, y, 5, 14, 100, 0);
      }
      x -= 9;
      drawViewRegion(images[19], x, y, 10, 14, value % 10 * 10, 0);
      count++;
    } while ((value /= 10) > 0);
    return right;
  }

  final void drawIcon(int x, int y, int index) {
    drawViewRegion(images[20], x, y, 9, 12, index * 9, 0);
  }

  static int decimalDigits(int value) {
    int count = 1;
    for (int limit = 10; value >= limit; limit *= 10) {
      count++;
    }
    return count;
  }

  final void drawTime(int x, int y, int seconds) {
    int[] offsets = {0, 9, 25, 34};
    // Draws mm:ss: 754 seconds gives 1, 2 : 3, 4, with digits at x+10, +19, +35 and +44 and the
    // colon at x+30.
    int[] digits = {seconds / 600 % 10, seconds / 60 % 10, seconds % 60 / 10, seconds % 10};
    for (int i = 0; i < 4; i++) {
      drawDigit(digits[i], x + offsets[i] + 10, y);
    }
    drawViewRegion(images[19], x + 20 + 10, y, 4, 14, 115, 0);
  }

  static int rgb(int red, int green, int blue) {
    // rgb(255, 0, 0) gives 0xFF0000.
    return (red & 0xff) << 16 | (green & 0xff) << 8 | blue & 0xff;
  }

  static boolean hasSaveData() {
    try {
      RecordStore store;
      // Opening with create set makes an empty store if none exists; only a store with a record
      // counts as a save.
      if ((store = RecordStore.openRecordStore("gamevil_pow_data", true)).getNumRecords() != 0) {
        store.closeRecordStore();
        return true;
      }
      store.closeRecordStore();
      return false;
    } catch (Exception e) {
      return false;
    }
  }

  final int saveGame() {
    char[] reserved = new char[16];
    byte[] nameBytes = state.playerName.getBytes();
    // The name takes bytes 2-9, cut to 8 bytes and padded with spaces.
    for (int i = 0; i < 8; i++) {
      if (i < nameBytes.length) {
        saveBuffer[2 + i] = nameBytes[i];
      } else {
        saveBuffer[2 + i] = 32;
      }
    }
    saveBuffer[18] = (byte) stageInProgress;
    saveOffset = 19;
    writeByte(selectedArea);
    writeByte(stageIndex);
    writeByte(questProgress);
    writeLong(areaFlags);
    writeLong(revealedMissions);
    for (int i = 0; i < 8; i++) {
      writeInt((int) clearedMissions[i]);
    }
    writeInt(saveCounterA);
    writeInt(endingsSeen);
    for (int i = 0; i < 44; i++) {
      writeByte(generals[0][i]);
      writeByte(generals[1][i]);
    }
    writeByte(generalCount);
    for (int i = 0; i < 25; i++) {
      writeUnit(unitPool[i]);
    }
    writeByte(currentArea);
    // The camera is stored as the pixel of tile 4 in its 7-tile block: cameraX 10 gives (12 / 7 *
    // 7 + 4) * 27 = 297.
    writeShort(((cameraX + 2) / 7 * 7 + 4) * 27);
    writeShort(((cameraY + 2) / 7 * 7 + 4) * 27);
    for (int i = 0; i < 22; i++) {
      writeByte(state.masteries[i]);
    }
    writeByte(state.endingJob);
    writeByte(state.endingRank);
    writeByte(state.level);
    writeShort(state.baseAttack);
    writeShort(state.baseDefense);
    writeShort(state.baseMaxHp);
    writeShort(state.hp);
    writeShort(state.baseMaxMp);
    writeShort(state.mp);
    writeInt(state.gold);
    writeInt(state.points);
    writeInt(state.exp);
    writeShort(state.killCount);
    writeShort(state.statPoints);
    writeByte(state.questStage);
    for (int i = 0; i < 5; i++) {
      writeByte(state.skillSlots[i]);
    }
    for (int i = 0; i < 19; i++) {
      writeByte(state.skillLevels[i]);
    }
    for (int i = 0; i < 9; i++) {
      writeUnit(state.equipment[i]);
    }
    for (int i = 0; i < 25; i++) {
      writeUnit(state.inventory[i]);
    }
    for (int i = 0; i < 5; i++) {
      writeShort(state.consumables[i].id);
      writeByte(state.consumables[i].count);
    }
    writeByte(state.quickSlots[0]);
    writeByte(state.quickSlots[1]);
    writeByte(state.outfit);
    // The elapsed time of the stage is stored, not the start time.
    writeInt((int) (timeStamps[0] - startTime));
    writeInt((int) timerLong);
    writeByte(bonusA);
    writeByte(bonusB);
    writeByte(dialogStep);
    writeByte(stageProgress);
    // The 16 reserved bytes are always zero.
    for (int i = 0; i < 16; i++) {
      writeByte(reserved[i]);
    }
    writeInt(finalScore);
    for (int i = 0; i < 4; i++) {
      writeInt(0);
    }
    // The used length goes into bytes 0-1, while the whole 2000-byte buffer is stored as record 1.
    saveBuffer[0] = (byte) (saveOffset & 0xff);
    saveBuffer[1] = (byte) (saveOffset >> 8 & 0xff);
    try {
      RecordStore store;
      if ((store = RecordStore.openRecordStore("gamevil_pow_data", true)).getNumRecords() == 0) {
        store.addRecord(saveBuffer, 0, saveBuffer.length);
      }
      store.setRecord(1, saveBuffer, 0, saveBuffer.length);
      store.closeRecordStore();
    } catch (Exception e) {
      // A failed write returns 0; otherwise the result says whether the store now holds a record.
      return 0;
    }
    int saved;
    if (hasSaveData()) {
      saved = 1;
    } else {
      saved = 0;
    }
    return saved;
  }

  static void writeLong(long value) {
    // All write helpers store little-endian and advance saveOffset, mirroring the read helpers.
    saveBuffer[saveOffset] = (byte) (value & 0xffL);
    saveBuffer[saveOffset + 1] = (byte) (value >> 8 & 0xffL);
    saveBuffer[saveOffset + 2] = (byte) (value >> 16 & 0xffL);
    saveBuffer[saveOffset + 3] = (byte) (value >> 24 & 0xffL);
    saveBuffer[saveOffset + 4] = (byte) (value >> 32 & 0xffL);
    saveBuffer[saveOffset + 5] = (byte) (value >> 40 & 0xffL);
    saveBuffer[saveOffset + 6] = (byte) (value >> 48 & 0xffL);
    saveBuffer[saveOffset + 7] = (byte) (value >> 56 & 0xffL);
    saveOffset += 8;
  }

  static void writeInt(int value) {
    saveBuffer[saveOffset] = (byte) (value & 0xff);
    saveBuffer[saveOffset + 1] = (byte) (value >> 8 & 0xff);
    saveBuffer[saveOffset + 2] = (byte) (value >> 16 & 0xff);
    saveBuffer[saveOffset + 3] = (byte) (value >> 24 & 0xff);
    saveOffset += 4;
  }

  static void writeShort(int value) {
    saveBuffer[saveOffset] = (byte) (value & 0xff);
    saveBuffer[saveOffset + 1] = (byte) (value >> 8 & 0xff);
    saveOffset += 2;
  }

  static void writeByte(int value) {
    saveBuffer[saveOffset] = (byte) (value & 0xff);
    saveOffset++;
  }

  final void writeUnit(Unit unit) {
    writeShort(unit.id);
    writeShort(unit.attack);
    writeShort(unit.defense);
    writeShort(unit.hp);
    writeShort(unit.mp);
    writeByte(unit.enchant);
  }

  final void exitGame() {
    // The exit screen shows for three seconds, measured in drawScreen from exitStartTime.
    screenState = 12;
    redrawState = 1;
    areaCount = 0;
    stopSoundAll();
    exitStartTime = System.currentTimeMillis();
  }

  final void drawExitScreen() {
    if (frameCounter == 2 || frameCounter == 5) {
      stopSoundAll();
    }
    clearScreen(0);
    Image image;
    // The picture is loaded on every frame. Its top 20 rows are drawn at the centre and the next
    // 22 rows at the bottom.
    int width = (image = loadImage(uiImages.getString(0))).getWidth();
    drawRegion(centerX - width / 2, centerY - 10, width, 20, image, 0, 0);
    drawRegion(centerX - width / 2, screenHeight - 24, width, 22, image, 0, 20);
  }

  public static int charWidth(byte value) {
    return fontWhite.getCharWidth((char) value);
  }

  // Decodes modified UTF-8 bytes by prefixing the length expected by readUTF.
  public static String decodeUtf(byte[] data, int start, int end) {
    // readUTF expects a two-byte big-endian length before the modified UTF-8 bytes, so one is
    // built in front of a copy. Malformed input returns null.
    String text = null;
    try {
      int length;
      byte[] buffer;
      (buffer = new byte[(length = end - start) + 2])[0] = (byte) (length >> 8 & 0xff);
      buffer[1] = (byte) (length & 0xff);
      System.arraycopy(data, start, buffer, 2, length);
      ByteArrayInputStream stream = new ByteArrayInputStream(buffer, 0, buffer.length);
      DataInputStream input;
      text = (input = new DataInputStream(stream)).readUTF();
      stream.close();
      input.close();
    } catch (Exception e) {}
    return text;
  }

  static void drawSoftKeyLabels(int left, int right) {
    // No labels are drawn while a message box is open.
    if (messageBox.type != 0) {
      return;
    }
    int width = bannerImage.getWidth();
    int height = bannerImage.getHeight();
    String prefix = "";
    if (left != -1) {
      ClipCanvas.setFont(fontWhite);
      ClipCanvas.drawImage(bannerImage, 0, screenHeight - height);
      String label = new StringBuffer().append(prefix).append(GameTables.SOFTKEY_LABELS[left]).toString();
      // A label estimated wider than the banner (10 pixels per character plus a margin) gets the
      // banner drawn again, shifted by the overflow, with black patches hiding the seam, and the
      // text centred across both.
      int overflow = label.length() * 10 + 4 - bannerImage.getWidth();
      if (overflow > 0) {
        ClipCanvas.fillRect(width - 8, screenHeight - height + 2, 8, 13, 0);
        ClipCanvas.drawImage(bannerImage, overflow, screenHeight - height);
        ClipCanvas.fillRect(overflow, screenHeight - height + 2, 8, 13, 0);
        ClipCanvas.drawString(label, (width + overflow) / 2, screenHeight - height, Graphics.HCENTER);
      } else {
        ClipCanvas.drawString(label, width / 2, screenHeight - height, Graphics.HCENTER);
      }
    }
    if (right != -1) {
      ClipCanvas.setFont(fontWhite);
      ClipCanvas.drawImage(bannerImage, screenWidth - width, screenHeight - height);
      String label = new StringBuffer().append(prefix).append(GameTables.SOFTKEY_LABELS[right]).toString();
      int overflow = label.length() * 10 + 15 - bannerImage.getWidth();
      if (overflow > 0) {
        ClipCanvas.fillRect(screenWidth - width, screenHeight - height + 2, 8, 13, 0);
        ClipCanvas.drawImage(bannerImage, screenWidth - width - overflow, screenHeight - height);
        ClipCanvas.fillRect(screenWidth - overflow - 8, screenHeight - height + 2, 8, 13, 0);
        ClipCanvas.drawString(label, screenWidth - (width + overflow) / 2, screenHeight - height, Graphics.HCENTER);
        return;
      }
      ClipCanvas.drawString(label, screenWidth - width / 2, screenHeight - height, Graphics.HCENTER);
    }
  }

  // Adds experience and returns the number of levels gained.
  static int addExperience(int gained) {
    // Needed amounts come ten at a time from levelUpExp, fetched again after every ten levels
    // gained in this call. With 0 exp, a gain of 150 and needs of 100 and 200, one level is gained
    // and 50 exp remain.
    int[] table = new int[10];
    int levels = 0;
    int exp = gained + state.exp;
    while (true) {
      int slot;
      if ((slot = levels % 10) == 0) {
        table = mainScreen.levelUpExp();
      }
      int needed;
      if (exp < (needed = table[slot])) {
        state.exp = exp;
        return levels;
      }
      exp -= needed;
      state.level++;
      // Each level also gives 3 stat points.
      state.statPoints += 3;
      levels++;
    }
  }

  // Splits text into lines of at most maxWidth pixels, breaking at spaces and at '|'.
  final int wrapText(byte[] text, int maxWidth, int slot) {
    // Widths are summed per byte with the white font. A space or '|' reached while the line is
    // already at least maxWidth wide breaks at the last space, or at the current byte if there is
    // none, and the scan resumes after it. '|' otherwise always ends a line.
    int lineStart = 0;
    int lastSpace = 0;
    int width = 0;
    int lines = 0;
    lineCounts[slot] = 0;
    textLines[slot] = new String[120];
    for (int i = 0; i <= text.length; i++) {
      if (i != text.length) {
        width += charWidth(text[i]);
        if (text[i] != 32 && text[i] != 124 || width - charWidth(text[i]) < maxWidth) {
          if (text[i] == 32) {
            lastSpace = i;
          } else if (text[i] == 124) {
            textLines[slot][lines] = decodeUtf(text, lineStart, i);
            lines++;
            lineStart = lastSpace = i + 1;
            width = 0;
          }
        } else {
          if (lastSpace < lineStart) {
            lastSpace = i;
          }
          textLines[slot][lines] = decodeUtf(text, lineStart, lastSpace);
          lines++;
          i = (lineStart = lastSpace + 1) - 1;
          width = 0;
        }
      } else if (width > maxWidth) {
        textLines[slot][lines] = decodeUtf(text, lineStart, lastSpace);
        lines++;
        textLines[slot][lines] = decodeUtf(text, lastSpace + 1, i);
        lines++;
      } else if (lastSpace != text.length - 1) {
        textLines[slot][lines] = decodeUtf(text, lineStart, i);
        lines++;
      }
    }
    // lineCounts holds the index of the last line.
    if (lines >= 1) {
      lineCounts[slot] = (byte) (lines - 1);
    }
    return 1;
  }

  final void drawOutline(int x, int y, int width, int height, int red, int green, int blue) {
    setColor(red, green, blue);
    // The four edges are drawn so no corner pixel is drawn twice.
    drawLine(x, y, x + width - 1, y);
    drawLine(x, y + 1, x, y + height - 1);
    drawLine(x + width - 1, y, x + width - 1, y + height - 1);
    drawLine(x + 1, y + height - 1, x + width - 2, y + height - 1);
  }

  static String trimRight(String text) {
    int i;
    // An all-space string gives "".
    for (i = text.length() - 1; i >= 0 && text.charAt(i) == ' '; i--) {}
    if (i < 0) {
      return "";
    }
    return text.substring(0, i + 1);
  }

  static String cutAtControl(String text) {
    int length = text.length();
    int i;
    // Returns the text before the first character below ' ', such as a newline.
    for (i = 0; i < length && text.charAt(i) >= ' '; i++) {}
    if (i == 0) {
      return "";
    }
    return text.substring(0, i);
  }

  static String firstWord(String text) {
    int length = text.length();
    int i;
    // Returns the text before the first space.
    for (i = 0; i < length && text.charAt(i) != ' '; i++) {}
    if (i == 0) {
      return "";
    }
    return text.substring(0, i);
  }

  final void drawSlot(int x, int y) {
    // A 30x30 frame with open corners around a black 28x28 inside.
    Rect rect = new Rect(x + 1, y + 1, 28, 28);
    drawRoundedOutline(x, y, 30, 30, 80, 80, 80);
    ClipCanvas.fillRect(rect.x, rect.y, rect.width, rect.height, 0);
  }

  final void drawDarkPanel(int x, int y, int width, int height) {
    Rect rect = new Rect(x + 1, y + 1, width - 2, height - 2);
    drawRoundedOutline(x, y, width, height, 152, 152, 152);
    ClipCanvas.fillRect(rect.x, rect.y, rect.width, rect.height, 0);
  }

  final void drawRoundedOutline(int x, int y, int width, int height, int red, int green, int blue) {
    setColor(red, green, blue);
    // Open corners give the outline rounded corners; the next method adds an inner dot at each
    // corner.
    drawLine(x + 1, y, x + width - 2, y);
    drawLine(x, y + 1, x, y + height - 2);
    drawLine(x + width - 1, y + 1, x + width - 1, y + height - 2);
    drawLine(x + 1, y + height - 1, x + width - 2, y + height - 1);
  }

  final void drawRoundedCornerOutline(int x, int y, int width, int height, int red, int green, int blue) {
    setColor(red, green, blue);
    drawLine(x + 1, y, x + width - 2, y);
    drawLine(x, y + 1, x, y + height - 2);
    drawLine(x + width - 1, y + 1, x + width - 1, y + height - 2);
    drawLine(x + 1, y + height - 1, x + width - 2, y + height - 1);
    drawDot(x + 1, y + 1);
    drawDot(x + width - 2, y + 1);
    drawDot(x + 1, y + height - 2);
    drawDot(x + width - 2, y + height - 2);
  }

  final void setColor(int red, int green, int blue) {
    drawColor = rgb(red, green, blue);
  }

  static void drawLine(int x1, int y1, int x2, int y2) {
    ClipCanvas.drawLine(x1, y1, x2, y2, drawColor);
  }

  final void drawDot(int x, int y) {
    // A two-pixel diagonal from (x, y) to (x + 1, y + 1).
    drawLine(x, y, x + 1, y + 1);
  }

  final void startNewGame() {
    mainScreen.resetNewGame();
    // Opens menu 29 with the cursor on row 1.
    menuState[0] = 29;
    menuCount = GameTables.MENU_ITEM_COUNTS[menuState[0]];
    menuState[1] = 1;
    state.outfit = 0;
    resetPlayer();
  }

  final void resetPlayer() {
    stageInProgress = 0;
    dialogStep = 0;
    // New games start with this fixed set of area flags.
    areaFlags = 35113052110447L;
    revealedMissions = 0L;
    endingsSeen = 0;
    currentArea = 0;
    state.outfit = 0;
    state.playerName = "";
    for (int i = 0; i < 45; i++) {
      generals[1][i] = 0;
      generals[0][i] = 0;
    }
    generalCount = 0;
    for (int i = 0; i < 8; i++) {
      clearedMissions[i] = 0L;
    }
    state.level = 1;
    resetStats();
    state.points = 0;
    state.gold = 0;
    state.exp = 0;
    state.questStage = 0;
    for (int i = 0; i < 22; i++) {
      state.masteries[i] = 0;
    }
    state.endingJob = 0;
    state.endingRank = 0;
    for (int i = 0; i < 5; i++) {
      state.skillSlots[i] = 0;
      state.consumables[i].id = 0;
      state.consumables[i].count = 0;
    }
    for (int i = 0; i < 19; i++) {
      state.skillLevels[i] = 0;
    }
    // Skills 0 and 5 start at level 1 and sit in the first two skill slots as ids 12 and 17.
    state.skillLevels[0] = 1;
    state.skillLevels[5] = 1;
    state.skillSlots[0] = 12;
    state.skillSlots[1] = 17;
    if (cheatEnabled) {
      for (int i = 0; i < 19; i++) {
        state.skillLevels[i] = 1;
      }
      state.skillLevels[18] = 1;
    }
    for (int i = 0; i < 9; i++) {
      state.equipment[i].clear();
    }
    for (int i = 0; i < 25; i++) {
      state.inventory[i].clear();
    }
    // The starting weapon, id 116, is added to inventory and then swapped into equipment slot 0.
    addItem(116, 0);
    swapUnits(state.equipment[0], state.inventory[0]);
    state.quickSlots[0] = 0;
    state.quickSlots[1] = 1;
  }

  static void resetStats() {
    // Base stats of a new character; hp and mp start full.
    state.baseAttack = 5;
    state.baseDefense = 4;
    state.baseMaxHp = 30;
    state.hp = 30;
    state.baseMaxMp = 10;
    state.mp = 10;
    state.statPoints = 5;
    redrawState = 1;
  }

  // Ids below 100 are consumables (with randomize 0 the selected one is used up),
  // below 10000 items, and larger values add gold.
  final int addItem(int id, int randomize) {
    // With randomize 0, a consumable id uses up one from the selected slot and clears it at zero.
    // Otherwise it goes to the slot already holding the id, which fails at 5, or to the first
    // empty slot.
    int slot = 0;
    if (id < 100) {
      if (randomize == 0) {
        if (--state.consumables[spriteData.selectedSlot].count < 1) {
          state.consumables[spriteData.selectedSlot].id = 0;
        }
        return 1;
      }
      int free = -1;
      slot = 0;
      while (slot < 5) {
        if (state.consumables[slot].id != id) {
          if (0 == state.consumables[slot].id && free < 0) {
            free = slot;
          }
          slot++;
          continue;
        }
        if (state.consumables[slot].count > 4) {
          return 0;
        }
        break;
      }
      if (free > -1 && slot > 4) {
        slot = free;
      }
      if (slot > 4) {
        return 0;
      }
    } else if (id < 10000) {
      // Items go into the first empty inventory slot; a full inventory returns 0.
      for (slot = 0; slot < 25 && 0 != state.inventory[slot].id; slot++) {}
      if (slot > 24) {
        return 0;
      }
      state.inventory[slot].id = (short) id;
      state.inventory[slot].attack = 0;
      state.inventory[slot].defense = 0;
      state.inventory[slot].hp = 0;
      state.inventory[slot].mp = 0;
      state.inventory[slot].enchant = 0;
    }
    if (id < 10000) {
      mainScreen.loadItem(id);
    }
    if (id < 100) {
      state.consumables[slot].id = (short) id;
      state.consumables[slot].count++;
    } else if (id < 300) {
      short value;
      // Random weapons get base plus 0 to range; otherwise exactly the base. The item's stat kind
      // picks the field that receives the value.
      if (randomize != 0) {
        value = (short) (weaponInfo.baseValue + randomBelow(weaponInfo.valueRange + 1));
      } else {
        value = weaponInfo.baseValue;
      }
      switch (weaponInfo.statKind) {
        case 0:
          state.inventory[slot].attack = value;
          break;
        case 1:
          state.inventory[slot].defense = value;
          break;
        case 2:
          state.inventory[slot].hp = value;
          break;
        case 3:
          state.inventory[slot].mp = value;
          break;
        default:
          break;
      }
    } else if (id < 500) {
      state.inventory[slot].attack = armorInfo.attack;
      state.inventory[slot].defense = (short) armorInfo.defense;
      state.inventory[slot].hp = armorInfo.hp;
      state.inventory[slot].mp = (short) armorInfo.mp;
    } else if (id < 10000) {
      state.inventory[slot].attack = accessoryInfo.attack;
      state.inventory[slot].defense = (short) accessoryInfo.defense;
      state.inventory[slot].hp = accessoryInfo.hp;
      state.inventory[slot].mp = (short) accessoryInfo.mp;
    } else {
      // Gold ids add the amount above 10000: 10500 adds 500.
      state.gold += id - 10000;
    }
    return 1;
  }

  static void initShop() {
    // Slots 0-7 hold consumable ids 1-6, 10 and 11.
    for (int i = 0; i < 8; i++) {
      if (unitPool[i] == null) {
        unitPool[i] = new Unit();
      }
    }
    unitPool[0].id = 1;
    unitPool[1].id = 2;
    unitPool[2].id = 3;
    unitPool[3].id = 4;
    unitPool[4].id = 5;
    unitPool[5].id = 6;
    unitPool[6].id = 10;
    unitPool[7].id = 11;
  }

  final void rollShopItems() {
    int[] ids = new int[17];
    loadItemTables();
    for (int i = 0; i < 17; i++) {
      // Ids are 101 + 5 * (0-19) + rarity: a base step of 3 with rarity 2 gives 118. They are then
      // sorted ascending, stopping when a pass makes no swap.
      ids[i] = 101 + 5 * randomRange(0, 20) + rollRarity(randomRange(0, 100));
    }
    for (int i = 16; i > 0; i--) {
      int swapped = 0;
      for (int j = 0; j < i; j++) {
        if (ids[j] > ids[j + 1]) {
          int temp = ids[j];
          ids[j] = ids[j + 1];
          ids[j + 1] = temp;
          swapped = 1;
        }
      }
      if (swapped == 0) {
        break;
      }
    }
    for (int i = 0; i < 17; i++) {
      unitPool[8 + i] = createUnit(ids[i]);
    }
  }

  static boolean loadItemTables() {
    int[] files = {47, 51, 49};
    // The three item tables are loaded once; entry 1 of loadedFlags is set only after all three.
    if (!loadedFlags[1]) {
      for (int i = 0; i < 3; i++) {
        if (dataTables[i] == null) {
          dataTables[i] = new DataTable(new StringBuffer().append("/").append(dataFiles.getString(files[i])).toString());
        }
        if (dataTables[i] == null) {
          return false;
        }
      }
      loadedFlags[1] = true;
      return true;
    }
    return true;
  }

  // Picks a rarity 0-4 from the drop rates of the player's level tier, one rate per byte.
  static int rollRarity(int roll) {
    // The tier is the number of level thresholds reached, and it must be at least 1. Each byte of
    // the rate word, lowest first, is a cumulative percentage. With rates 60, 25, 10, 4 a roll of
    // 70 passes 60 but not 85, so the rarity is 1.
    int total = 0;
    int tier;
    for (tier = 0; tier < 5 && state.level >= GameTables.LEVEL_THRESHOLDS[tier]; tier++) {}
    int rates = GameTables.DROP_RATES[tier - 1];
    int rarity = 0;
    for (; rarity < 4 && roll >= (total += rates & 0xff); rates >>= 8, rarity++) {}
    return rarity;
  }

  final Unit createUnit(int id) {
    Unit unit = new Unit();
    int[] values = new int[5];
    unit.id = (short) id;
    unit.enchant = 0;
    // Weapons read stat kind, base and range from columns 2-4 of row id - 101 and get base + 0 to
    // range - 1 in that stat.
    if (id < 300) {
      for (int i = 0; i < 3; i++) {
        values[i] = dataTables[0].getInt(id - 101, 2 + i);
      }
      if (values[0] == 0) {
        unit.attack = (short) (values[1] + randomBelow(values[2]));
        return unit;
      }
      if (values[0] == 1) {
        unit.defense = (short) (values[1] + randomBelow(values[2]));
        return unit;
      }
      if (values[0] == 2) {
        unit.hp = (short) (values[1] + randomBelow(values[2]));
        return unit;
      }
      if (values[0] == 3) {
        unit.mp = (short) (values[1] + randomBelow(values[2]));
      }
      return unit;
    }
    // Armour rows start at id 301 and accessory rows at 501. Both read four fixed stats from
    // columns 2-5.
    if (id < 500) {
      for (int i = 0; i < 4; i++) {
        values[i] = dataTables[1].getInt(id - 301, 2 + i);
      }
      unit.attack = (short) values[0];
      unit.defense = (short) values[1];
      unit.hp = (short) values[2];
      unit.mp = (short) values[3];
      return unit;
    }
    for (int i = 0; i < 4; i++) {
      values[i] = dataTables[2].getInt(id - 501, 2 + i);
    }
    unit.attack = (short) values[0];
    unit.defense = (short) values[1];
    unit.hp = (short) values[2];
    unit.mp = (short) values[3];
    return unit;
  }

  final void loadPlayerImages() {
    // Outfit selects the body sheet and frame table.
    releasePlayerImages();
    state.bodySheet = loadImage(charImages.getString(46 + state.outfit));
    state.basicBodyFrames = loadFrames(47 + state.outfit);
    state.iconImage = loadImage(charImages.getString(44));
    state.frameSets = loadFrames(45);
  }

  final SpriteBounds[] loadFrames(int index) {
    int offset = 1;
    byte[] data;
    // Byte 0 is the frame count, followed by 12 bytes per frame: six little-endian shorts for
    // source x and y, width, height and the two anchor values.
    SpriteBounds[] frames = new SpriteBounds[(data = ResourceLoader.readResource(new StringBuffer().append("/").append(mapDataFiles.getString(index)).toString()))[0] & 0xff];
    for (int i = 0; i < (data[0] & 0xff); i++) {
      frames[i] = new SpriteBounds();
      frames[i].srcX = toShort(data[offset], data[offset + 1]);
      frames[i].srcY = toShort(data[offset + 2], data[offset + 3]);
      frames[i].width = toShort(data[offset + 4], data[offset + 5]);
      frames[i].height = toShort(data[offset + 6], data[offset + 7]);
      frames[i].anchorX = toShort(data[offset + 8], data[offset + 9]);
      frames[i].anchorY = toShort(data[offset + 10], data[offset + 11]);
      offset += 12;
    }
    return frames;
  }

  static short unsignedByte(byte value) {
    return (short) (value & 0xff);
  }

  final void startStory(int story, int afterStage) {
    storyNumber = (short) story;
    int file;
    // Every six stories share one text file. Their ranges are taken relative to the group's first
    // entry, STORY_RANGES[story / 6 * 12]: story 7 uses file 65 and entries 14-16 minus entry 12.
    if (story < 100) {
      prologueFlag = 0;
      file = 64 + story / 6;
      for (int i = 0; i < 3; i++) {
        storyRanges[i] = GameTables.STORY_RANGES[(story << 1) + i] - GameTables.STORY_RANGES[story / 6 * 12];
      }
      // Story 3 after a stage without item 502 in inventory gets empty ranges and moves to area 4.
      if (story == 3 && afterStage != 0 && 0 == findInventory(502)) {
        storyRanges[2] = 0;
        storyRanges[1] = 0;
        storyRanges[0] = 0;
        currentArea = 4;
      }
      storyScene = -1;
    } else {
      prologueFlag = 1;
      file = 63;
      storyRanges[0] = 0;
      storyRanges[1] = 2;
      storyRanges[2] = 13;
      storyScene = 0;
      activeList = menuTitles;
      storyExitMenu = 0;
    }
    // An already loaded message table is reused.
    if (messageTable == null) {
      messageTable = new StringTable(new StringBuffer().append("/").append(dataFiles.getString(file)).toString());
    }
    menuHints[1] = "";
    menuHints[0] = "";
    storyOffsets[1] = 0;
    storyOffsets[0] = 0;
    storyLine = 0;
    storyPageTimer = 0;
    storyPhase = 0;
    mapRenderer.loadStoryLine(storyLine);
    if (0 == prologueFlag) {
      drawMenuBackground(1);
    }
    screenState = 10;
    playSound(2);
    redrawState = 1;
  }

  static int findInventory(int id) {
    // Returns the slot number from 1, or 0 when the item is absent.
    for (int i = 0; i < 25; i++) {
      if (state.inventory[i].id == id) {
        return i + 1;
      }
    }
    return 0;
  }

  static String gameString(int index) {
    return gameStrings.getString(index);
  }

  static int parseDigits(char[] digits) {
    String text = "";
    // Uses the leading digits only; with no digit, parseInt throws NumberFormatException.
    for (int i = 0; i < digits.length && (digits[i] >= '0' && digits[i] <= '9'); i++) {
      text = new StringBuffer().append(text).append(digits[i]).toString();
    }
    return Integer.parseInt(text);
  }

  public static int keyDigit(int keyCode) {
    int digit;
    // Number keys map to their digit and any other key to -1.
    switch (keyCode) {
      case KEY_NUM0:
        digit = 0;
        break;
      case KEY_NUM1:
        digit = 1;
        break;
      case KEY_NUM2:
        digit = 2;
        break;
      case KEY_NUM3:
        digit = 3;
        break;
      case KEY_NUM4:
        digit = 4;
        break;
      case KEY_NUM5:
        digit = 5;
        break;
      case KEY_NUM6:
        digit = 6;
        break;
      case KEY_NUM7:
        digit = 7;
        break;
      case KEY_NUM8:
        digit = 8;
        break;
      case KEY_NUM9:
        digit = 9;
        break;
      default:
        digit = -1;
        break;
    }
    return digit;
  }
  // 1 = aim assist (the player turns to the nearest enemy at an attack), for half the gold and exp of a stage.
  public static int aimAssist = 0;
  // A general (unit type below 200) is in the field / the stage's boss has come.
  public static short battleStarted;
  public static short bossSpawned;
  // Why screen 5 is shown over the field: 1 = a boss appeared, 2 = the stage is over.
  public static int battleState;

  // MessageBox's talk / visit / result state (codes 11, 14, 16; presets 15, 16, 27).
  public static int timeBonus;
  public static short talkCount;
  public static short talkTopic;
  public static String[] talkHistory = new String[2];
  public static short visitCount;
  public static short friendMaxed;
  public static short friendIndex;
  public static short generalSlot;
  public static String[] missionNames = new String[1];
}
