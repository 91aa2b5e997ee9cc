/*
 * Runs a full-screen MIDP game. run() steps scripts, repaints about every 34 ms, starts queued
 * MIDI and advances the logo screen. paint() derives each frame's key presses from a held-key
 * bitmask and dispatches on screenId, which setState changes. In play state 4 it moves the hero
 * from keys, ticks creature AI, tests attack and effect boxes against bodies, collects loot and
 * fires map triggers, then draws the tile map through a wrapping back buffer placed by a smoothed
 * camera. Stages are rebuilt by reloadStage when a screen transition ends, scripts run through
 * Stage, and saves go through RecordStore records.
 */
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.media.MediaException;
import javax.microedition.media.control.VolumeControl;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

/**
 * Single canvas object. The constructor stores it in instance, and static code reaches instance
 * members through that field: readImage fills instance.crcTable and loadScript hands instance to
 * Stage.
 */
public final class GameCanvas extends FullCanvas implements Runnable {

    /**
     * Shared UI drawer, created with this canvas and started by the constructor. Menus, panels,
     * labels, text boxes and the chapter menu are all drawn through it.
     */
    public static UiDraw dialog;
    /**
     * Screen that owns each frame of state 4 while inGame is set. The constructor installs a
     * ShopScreen, and several paths cast this field back to ShopScreen to reach its menus.
     */
    public DialogListener screen;
    private static GameCanvas instance;
    /**
     * Number of main-menu rows. initConfig sets it to 5 + theme, and paint state 3 spaces the rows
     * by 180 / (optionCount - 1), so it must stay at least 2.
     */
    private static int optionCount = 5;
    /**
     * Main-menu row indexes for each action. initConfig reassigns them per theme, so they are not
     * final, and paint state 3 compares menuIndex against them.
     */
    private static int MENU_GET_INIT_GAME = 0;
    private static int MENU_SETTINGS = 1;
    private static int MENU_HELP = 2;
    private static int MENU_ABOUT = 3;
    private static int MENU_QUIT = 4;
    private static int MENU_TO_BE_CONTINUED = 5;
    private static int MENU_MORE_GAMES = 6;
    private static int MENU_MORE_GAMES_CONFIRM = 7;
    /**
     * Picks one of the main-menu layouts in initConfig. Under layout 1 a more-games row sits at
     * index 1, between start and settings.
     */
    private static int theme = 0;
    private static boolean flagA = false;
    private static boolean flagB = false;
    private static boolean flagC = false;
    private static boolean flagD = false;
    /**
     * Lets nextMoreLabel hand out label 10 on its first call and label 6 afterwards. initConfig
     * sets it to true before building the menu.
     */
    private static boolean firstMoreLabel = false;
    private static boolean disable = false;
    /**
     * Label index for each main-menu row, used to pick entries of dialog.labels. In paint, label 7
     * gets a highlight style, and labels of 5 or more are drawn with frame 0 unless their row is
     * selected.
     */
    private static byte[] menuItems;
    /**
     * Target of the platform request made by the more-games row and by the exit screens. Choosing
     * the confirm variant of a more-games row replaces it with defaultUrl before the confirm
     * screen opens it.
     */
    private static String pendingUrl = "";
    private static String CATEGORY = "";
    /**
     * Logo sequence shown in state 18. logoTime holds the seconds each logo stays up, logoColor
     * its background fill, and logoPaths its image. The arrays have five entries, but only the
     * first logoCount are read.
     */
    private static int logoCount = 1;
    private static int currentLogo = 0;
    private static byte[] logoTime = new byte[5];
    private static int[] logoColor = new int[5];
    private static String[] logoPaths;
    private Image[] logoImages;
    /**
     * Condition of run()'s loop. Clearing it ends the loop, after which run() destroys the MIDlet.
     */
    private static boolean keepRunning = true;
    /**
     * Set by hideNotify and cleared by showNotify. While it is set, run() only yields, so nothing
     * is repainted or stepped.
     */
    private static boolean paused = false;
    /**
     * Frame counter, incremented once per run() iteration. keyPressed stores it per key, so
     * keyIntervals measure repeat gaps in frames, not milliseconds.
     */
    private static long keyClock = 0L;
    /**
     * Time of the last forced garbage collection. run() forces at most one every 5000 ms.
     */
    private static long lastGcTime = 0L;
    /**
     * System time taken at the top of each run() frame. Timers for skills, loot, messages and the
     * ticker compare against it, so they advance in whole frames.
     */
    public static long frameTime;
    public static int cursor = 0;
    /**
     * Frame counter for blinking text. State 5 draws its prompt only when blinkCounter % 6 is 2, 3
     * or 4, that is three frames out of six.
     */
    public static int blinkCounter;
    /**
     * While set, paint state 4 hands the frame to screen instead of the map. initGameState sets it
     * and toggleBoard clears it.
     */
    public static boolean inGame = false;
    /**
     * Script interpreter. loadScript creates it lazily, and the end-of-session reset sets it back
     * to null, so every user checks for null first.
     */
    public static Stage scriptEngine;
    public static boolean sceneReady = false;
    /**
     * Handles returned by Stage.load. Slot 0 holds the scene script /SCRIPT_N.XSE and slot 1 the
     * common branch script. -1 marks an empty slot, which loadScript will not deactivate.
     */
    private static int[] scriptSlots = new int[2];
    /**
     * Choice rows kept by setOptions, compacted so that entries 0 to choiceCount - 1 are valid.
     * playNext uses them as row numbers of Config.choiceTable.
     */
    private byte[] choiceIndexes;
    private byte choiceCount;
    /**
     * Highlighted row of the choice list. Moving down wraps to 0, while moving up stops at 0.
     */
    private int choiceCursor;
    /**
     * Handle of the script most recently activated. It is stopped before another one is activated,
     * and resumeScript reactivates it.
     */
    public static int currentScript;
    /**
     * Number N of the /SCRIPT_N.XSE file held in slot 0. Saves store it, and loading a save
     * reloads that scene file.
     */
    public static int sceneScript = 0;
    /**
     * Scene saved by playNext when a choice jumps into another scene file, so restoreScene can
     * reload it. -1 means nothing is saved.
     */
    private static int pendingScene = -1;
    /**
     * playEvent keeps stepping the engine on the calling thread for as long as this stays true.
     * playScript sets it in mode 1.
     */
    public static boolean eventRunning = false;
    /**
     * Graphics of the paint call in progress, kept so that static drawing helpers can reach it.
     * MIDP only guarantees it while paint runs.
     */
    public static Graphics screenGraphics;
    /**
     * Current state of paint's state machine. 0 loads data, 3 is the main menu, 4 play, 7 respawn,
     * 8 new game, 9 cutscene, 18 logos, 22 a screen transition, 23 the music prompt, and 30 and 31
     * the exit screens.
     */
    public static int screenId = 0;
    /**
     * screenId before the last setState. State 24 and the end of a screen transition return to it.
     */
    private static int previousState;
    private int tickCount = 0;
    private static int scrollX = 0;
    private static int scrollY = 0;
    private int touchX;
    private int touchY;
    private boolean needsTranslateSync = false;
    private static int lastKey = -1;
    public static int gameMode = 0;
    public static int difficulty = 1;
    private static int columnsPerRow = 4;
    private static int rowsPerPage = 4;
    private static long skillStartTime = 0L;
    private static Image bufferImage;
    public static final Font font;
    public static final int fontHeight;
    public static final int charWidth;
    private static final String[] menuTitles;
    public static final String[] dialogLabels;
    public String title;
    public String message;
    private static String pendingText;
    /**
     * Cursor on the current screen. setState resets it to 0, so callers that need another value,
     * such as -1 for the settings screen, assign it after setState.
     */
    public static int menuIndex;
    /**
     * Shared index whose meaning depends on the state: the save slot (0 or 1) in states 1, 2 and
     * 12, the key cell (0 to 11) in state 13, and the help page count in state 15, which
     * paintOverlay sets from UiDraw.pageCount.
     */
    static int slotIndex;
    public boolean noticePending = false;
    /**
     * Scripted action that updatePending waits for. -1 means none, -2 stands the hero once, and 0
     * to 6 select a completion test. playScript mode 0 sets it to -2.
     */
    public static int pendingAction;
    public static boolean showHint;
    /**
     * Up to three units moving under script control toward their moveTarget. addUnit drops any
     * beyond the third, and updatePending removes each one when it arrives.
     */
    private static Unit[] units;
    private static int partySize;
    private int scrollOffset;
    private int scrollStep = 20;
    public static int score;
    public static boolean autoSave;
    private static boolean saveDirty;
    public static boolean saveLoaded;
    private boolean redraw = false;
    /**
     * Per-key frame stamp of the last press and the gap since the one before, indexed by the log2
     * of the key's mask. Nineteen entries cover masks up to 262144, which is 2 to the 18th.
     */
    private static long[] keyLastTimes;
    private static long[] keyIntervals;
    private static int timerIndex;
    private static int timerCount;
    private static int timerMode;
    private static boolean timerPaused;
    public static boolean musicOn;
    public static boolean soundOn;
    /**
     * MIDI tracks unpacked from /sd.hy by loadMusicData. run() indexes it with midiIndex when it
     * builds a player.
     */
    private static byte[][] midiData;
    private static Player midiPlayer;
    /**
     * Track last requested through playMusic, kept even while music is off so that raising the
     * volume can restart it. -1 means none.
     */
    public static int midiIndex;
    /**
     * Set by playMusic and consumed by run(), so the Player is always created on the game thread
     * between frames and not inside paint.
     */
    private static boolean midiPending;
    /**
     * Chapter labels for the chapter menu, which lists the first chapterCount + 1 of them, or only
     * the first when firstChapterOnly is set.
     */
    private static String[] chapterNames;
    /**
     * Per-chapter warp data read by warpToStage: stage id, spawn x, spawn y, facing and music
     * track. Row 1, for example, sends the hero to stage 9 at (70, 330) facing 3 with track 2.
     */
    private static short[][] chapterData;
    public static int[] chapterMaps;
    /**
     * Stage rows built by initStageTable. selectStage sets it back to null after reading one row,
     * so the table only exists briefly.
     */
    public static String[][] stageTable;
    private static byte[] mapData;
    private static byte[] mapFlags;
    private static int mapWidth;
    private static int mapHeight;
    private static int tileCols;
    private static int tileRows;
    private static int tileSize;
    private static Image tileImage;
    private static int tileImageCols;
    private static Image overlayTiles;
    private static int overlayCols;
    /**
     * First two type bytes of the current map header. loadMap turns them into the tile sheets for
     * layer A and layer B.
     */
    private static int mapTypeA;
    private static int mapTypeB;
    public static byte direction;
    /**
     * Highest chapter index reachable from the chapter menu, which shows chapterCount + 1 entries.
     * A save stores it.
     */
    public static int chapterCount;
    public static int mapX;
    public static int mapY;
    /**
     * Stage the hero returns to after death and after loading a save. selectStage only overwrites
     * it while stagePending is set and stageLocked is clear.
     */
    public static int mapId;
    public static boolean mapChanged;
    public static String mapName;
    /**
     * Wrapping tile cache, created once by createBackBuffer. drawTiles paints into it through
     * backBufG, and drawViewport copies the visible window from it.
     */
    private static Image backBuffer;
    private static Graphics backGraphics;
    private static int backWidth;
    private static int backHeight;
    private static boolean backValid;
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    private static int oldViewX;
    private static int oldViewY;
    private static int shakeX;
    private static int shakeY;
    public static int screenWidth;
    public static int screenHeight;
    private static int shakeTime;
    private static int flashTime;
    private static int flashColor;
    private static int fadeLevel;
    private static boolean focusLock;
    private static Unit focusUnit;
    private static boolean focusSmooth;
    private static int targetX;
    private static int targetY;
    private static int targetSpeed;
    private static int cameraSmoothFactor;
    private static Random random;
    public static boolean menuOpen;
    public static boolean shopOpen;
    public static boolean inEvent;
    public static boolean mapOpen;
    private static boolean taskListOpen;
    public static boolean inMenu;
    /**
     * When set, chapter menus list only the first chapter. Loading a save sets it when
     * chapterCount is 0, and a new game sets it unconditionally.
     */
    public static boolean firstChapterOnly;
    private static boolean helpOpen;
    public static boolean statusOpen;
    private static boolean tradeOpen;
    private static boolean firstRun;
    /**
     * Hero and party state, including stats, items, flags, tasks and the hero's unit. Most play
     * code reaches it without a null check, so it must exist before state 4 runs.
     */
    public static Config player;
    public static GameData gameData;
    private Actor currentActor;
    public static Unit heroUnit;
    public static Unit allyUnit;
    public static Unit guardUnit;
    public static Unit enemyUnit;
    public static Unit bossUnit;
    public static Unit npcUnit;
    public static Unit mountUnit;
    public static Unit targetUnit;
    public Image logoImage;
    private Image[] menuImages = new Image[6];
    public Image[] iconImages = new Image[13];
    private Image frameImage;
    private Image panelImage;
    public Image[] faceImages = new Image[5];
    public static Image cursorImage;
    private Image mapImage;
    private Image[] buttonImages = new Image[2];
    private Image titleImage;
    /**
     * Twelve action-to-key masks. Paint reads [0] to [3] for the four directions, [4] for attack,
     * [7] and [8] for the item keys, [9] for the task hint and [10] for the skill. The values here
     * are defaults that the key-binding record may replace.
     */
    private static int[] keyBindings;
    /**
     * Copy of keyBindings taken by copyKeyBindings before a save or when no saved bindings exist.
     */
    private static int[] keyStates;
    /**
     * Key masks laid out as the 3-by-4 grid of state 13, indexed by slotIndex: keys 1 to 9, then
     * *, 0 and #.
     */
    private static int[] keyBindingSource;
    private static int keyFlags;
    private long[] keyTimes = new long[256];
    private static long lastKeyTime;
    public static int pendingSlot;
    private static boolean keyRepeat;
    public static boolean keyEnabled;
    private String inputText;
    private boolean inputActive;
    private long inputTime;
    private int inputCursor;
    public static Actor[] actors;
    /**
     * Creatures of the current stage, one per id in creatureIds. Each unit's slot records its
     * index here, so slot numbers double as entity indexes for loot and triggers.
     */
    public static Creature[] entities;
    /**
     * Holds flying effects. updateActors tests each one against bodies, and reloadStage resets it.
     */
    public static EffectManager effectManager;
    private static boolean effectsPaused;
    /**
     * Growable list of unit indexes that become creatures. refreshUnits appends to it, loadActors
     * consumes it, and resetCreatureIds empties it with room for 5 again.
     */
    private static short[] creatureIds;
    private static int creatureIdCap;
    private static int effectCount;
    private static short[][][] animations;
    private static int[] animFrames;
    private static int animDelay;
    /**
     * Entity indexes of creatures whose loot lies on the ground. At most 20 are kept, and
     * pendingCount says how many are valid.
     */
    private static short[] pendingIds;
    public static int eventFlagCount;
    public Image[] arrowIcons = new Image[2];
    private static long messageTime;
    private static boolean messageShown;
    private static String messageText;
    public static boolean showMessages;
    private static boolean messagePending;
    private static boolean messageBlink;
    public static boolean autoMode;
    private int messageLine;
    private static boolean tipShown;
    private static long skillDuration;
    private byte[] saveHeader = new byte[4];
    private static boolean saveExists;
    public static short dayCount;
    private static short hour;
    private static short minute;
    public static short weather;
    private static boolean nightMode;
    private static boolean rainMode;
    /**
     * Sprite sets. Each row starts with its id, followed by sprite ids at the odd positions.
     * loadResourceMask marks those sprite ids for loading. selectSpriteSet refuses a row whose
     * first sprite id is 1, which excludes row 0.
     */
    public static final byte[][] spriteSets;
    private Vector pendingEvents = new Vector<>();
    private static int eventIndex;
    private static int eventTimer;
    private static int eventType;
    private boolean acceptInput = true;
    public static int saveSlot;
    public static int musicVolume;
    public static int soundVolume;
    public static int vibration;
    /**
     * Shared handle used by every save helper. Each call opens and closes it, so no store stays
     * open between calls.
     */
    private static RecordStore recordStore;
    public static String recordName;
    private static short[] itemCounts;
    public static short[] itemIds;
    private static int shopIndex;
    private static int shopPage;
    private static int shopCount;
    private static boolean shopSelling;
    private static int listTop;
    private static int listSize;
    /**
     * Experience, three attributes, bonus attack and bonus defense read from a save's state
     * record. Paint state 2 applies them after the hero's defaults are restored.
     */
    private static int[] savedStats;
    private static int listCursor;
    private static String tipText;
    private static int tipIndex;
    /**
     * Hero level shown for each save slot, or -1 when the slot is empty. The loader record stores
     * both values, and saving or deleting a slot rewrites them.
     */
    private static int[] slotLevels;
    /**
     * Frame count of each transition type, copied into transitionSpeed. Types 0 to 4 take 8, 10,
     * 10, 16 and 16 frames.
     */
    private static final byte[] transitionTable;
    /**
     * When true, every transition picks type 0 to 4 at random.
     */
    private static boolean randomTransition;
    private static int blinkPhase;
    private static int fadeAlpha;
    private static int fadeStepSize;
    private static int transitionStep;
    /**
     * Fill colour of the transition patterns. -16777216 is 0xFF000000, opaque black.
     */
    private static int transitionColor;
    private static int fadeTimer;
    private static boolean fading;
    private static int transitionState;
    /**
     * While set, transitions print a loading caption at the bottom centre of the screen.
     */
    public static boolean loadingShown;
    private static int transitionX;
    private static int transitionY;
    private static boolean transitionDone;
    public static boolean questActive;
    public static boolean questDone;
    public static boolean bossActive;
    public static boolean bossDefeated;
    public static int questId;
    /**
     * Lines of the message box, split on '|' by setMessageLines and drawn 24 pixels apart by
     * paintMessage.
     */
    private static Vector messageLines;
    private static int questLogTop;
    private static int questLogCursor;
    private static int questTimer;
    private static int questStep;
    private static boolean questShown;
    private static boolean questUpdated;
    private static int[] counters;
    private int dialogPage = 0;
    private static boolean tutorialShown;
    /**
     * Load handshake. flags[3] is 1 while a save's records are read and 2 once their data waits to
     * be applied. States 2 and 8 apply the data when they see 2.
     */
    private static int[] flags;
    private static int pendingTaskId;
    public static boolean tutorialEnabled;
    /**
     * Six background layers, each stored as {x, y, image index, scroll mode, direction}. An image
     * index of -1 marks an empty layer, and resetLayer restores the default {0, 0, -1, 1, 2}.
     */
    private static int[][] scrollLayers;
    /**
     * Images that setLayer can load, addressed by a layer's image index.
     */
    public static String[] imagePaths;
    private static int moveImageCount;
    private static Image[] layerImages;
    public static int moveFrame;
    private int marginX = 32;
    private int marginY = 35;
    private int contentWidth = 320 - (marginX << 1);
    private int contentHeight = 240 - (marginY << 1) - 2;
    private boolean contentVisible;
    private static short[][] tileAttributes;
    private static DataInputStream dataStream;
    // PNG file signature and IHDR chunk tag
    private static int pngSignatureHigh;
    private static int pngSignatureLow;
    private static int ihdrType;
    private static boolean checkPng;
    public static int frameIndex;
    public static short[] frameData;
    private int frameDelay = 10;
    /**
     * Scratch boxes and corner points shared by all collision helpers. Each helper overwrites
     * them, so a caller's values can be replaced by any helper it calls.
     */
    private static short[] heroRect;
    private static short[] cornerBuf;
    private static short[] attackBox;
    private static short[] boxA;
    private static short[] boxB;
    private static short[] targetRectA;
    private static short[] targetRectB;
    private static short[] attackTopLeft;
    private static short[] attackBottomRight;
    private static short[] axisA;
    private static short[] axisB;
    private static int barCount;
    /**
     * Filled by probeMove for resolveSlide and scanEdge. bounds holds the pixel box, cells the
     * tile of each edge, offsets each edge's pixel position within its tile, baseTile the tile
     * column and row the move scans along, and edgeFree whether each side lane is still open.
     */
    private int[] bounds;
    private int[] cells;
    private int[] offsets;
    private int[] baseTile;
    private int selectedRow;
    private int selectedColumn;
    private boolean[] edgeFree;
    private int cellX;
    private int cellY;
    private int cellWidth;
    private int cellHeight;
    private int cellCols;
    private int cellRows;
    private int cellGap;
    private int cellOffset;
    private int cellScroll;
    private int cellCursor;
    private int cellCount;
    private int cellSelected;
    private static Image screenshot;
    private static boolean screenshotTaken;
    private static final String[] exitLines;
    private static int exitLineCount;
	private static String defaultUrl = "";
	private static long lastFrameTime = 0L;
	public static int selectedIndex = 0;
	private int rotationAngle = 0;
	/**
	 * Graphics translation captured at the first paint. applyCamera returns to it every frame
	 * before adding shake, so shake offsets never accumulate.
	 */
	private int baseTranslateX;
	private int baseTranslateY;
	/**
	 * Active fade type. -1 means none, fillFadeType fills a grey level, and 0 draws a frame of
	 * uiSprite. drawFade sets it back to -1 once fadeStep reaches fadeLimit.
	 */
	private static int fadeType = -1;
	public static int fillFadeType = 1;
	public String helpText;
	public String contactInfo;
	/**
	 * Height of the cinematic bars in pixels, from 0 to barMaxHeight. drawLetterbox changes it by
	 * one pixel per frame.
	 */
	private int barHeight;
	private int barMaxHeight = 20;
	private static boolean loadingFlag;
	private boolean pauseScreenShown = false;
	/**
	 * Keys currently held, one bit each, kept by keyPressed and keyReleased.
	 */
	private static int keysDown;
	/**
	 * Snapshot of keysDown at the previous paint. Comparing against it turns held keys into press
	 * events.
	 */
	private static int keysLast;
	/**
	 * Keys that went down since the previous paint. wasKeyPressed and anyKeyPressed test it, so a
	 * press counts for exactly one frame unless clearKeys erases it first.
	 */
	private static int keysPressed;
	/**
	 * Set when key code 9312 arrives. While it stays set, paint draws a black banner with a
	 * message across the top of the screen.
	 */
	private static boolean circledKeyUsed;
	public static boolean musicEnabled;
	/**
	 * Chapter of the current stage, parsed from stageTable column 2. The # key only opens the
	 * board when it is above -1.
	 */
	public static int stageChapter;
	/**
	 * Map pixel shown at the screen's top-left corner. It is negative when a map narrower or
	 * shorter than the screen is centred, and then the border fills use -cameraLeft and -cameraTop
	 * as margin sizes.
	 */
	public static int cameraLeft;
	public static int cameraTop;
	public static boolean dialogOpen;
	public static boolean boardOpen;
	private static boolean backHintOnly;
	/**
	 * Enemy most recently hit by the hero. Its health is drawn as a small bar at the top right,
	 * and it is cleared when it dies or the stage reloads.
	 */
	private Actor focusActor;
	public static Unit iconSet;
	public static Unit npc;
	public static Unit npcData;
	public static Image overlayImage;
	/**
	 * Stops the next selectStage from overwriting mapId. A new game sets it so that stage 0 does
	 * not become the return stage.
	 */
	private static boolean stageLocked;
	private long messageStart;
	public static Actor[] heroSide;
	/**
	 * Set by reloadStage for stages 2 to 5, which draw extra scenery through sceneRenderer.
	 */
	private static boolean useAltScene;
	private static int creatureIdCount;
	private static boolean messageVisible;
	public static boolean resumePending;
	/**
	 * Ensures one press of the attack key starts one attack. Turning the hero clears it, and
	 * starting an attack or levelling up sets it.
	 */
	static boolean attackStarted;
	/**
	 * Set while a started attack connects. It keeps player.busy true, which blocks the soft-key
	 * menus and level-up handling.
	 */
	private static boolean actionPending;
	public static boolean highLevelFlag;
	/**
	 * Battle action chosen this frame: 0 the first item key, 1 the skill, 2 the second item key,
	 * -1 none.
	 */
	private int pendingSkillAction;
	/**
	 * True from the start of a skill until skillDuration has passed. Meanwhile movement uses a
	 * fixed 3-pixel step and rage drains every frame.
	 */
	private static boolean skillCasting;
	private static int effectCounter;
	public static String saveStoreName;
	/**
	 * Inventory rows of five shorts (slot, item code, level, extra, count). initGame seeds it, a
	 * save's item record replaces it, and applyItemTable applies it.
	 */
	private static short[] itemTable;
	private static int savedHp;
	private static int savedRage;
	private static int gold;
	private static String savedTaskHint;
	/**
	 * When set, paint state 4 skips input, actor updates and the dialog layer, and only draws the
	 * map.
	 */
	private static boolean blocked;
	/**
	 * Frames counted since the last fade-in, which sets it to 0. Actors update only once it passes
	 * 1, so the first frame after a stage appears is skipped.
	 */
	private static int idleCounter;
	private static boolean messageActive;
	/**
	 * Set while a notice waits for the player. Actors stop updating, triggers are skipped and the
	 * hero cannot act.
	 */
	public static boolean awaitingMessage;
	public static boolean cutsceneActive;
	/**
	 * Importance of the open message. 0 means none and 1 normal. 2 and 3 keep the box open until a
	 * key press resumes the script. showHint and showEventMessage never replace a 2 or 3.
	 */
	private static int messagePriority;
	/**
	 * Text colour selector of paintMessage: 1 gives 0xF81919, 2 gives 0x9A2DFF, 3 gives 0xFFF5A0
	 * and any other value black.
	 */
	private static int messageColor;
	/**
	 * Box placement of paintMessage: 0 is centred and grows, 1 is at the top, 2 above the lower
	 * HUD, and 3 a one-line banner at the top right.
	 */
	private static int messagePosition;
	private static boolean continueShown;
	private static boolean redrawScene;
	/**
	 * Makes the next paint, or the end of a reset, release every scroll layer before drawing.
	 */
	public static boolean deferredFree;
	/**
	 * Number of scroll layers in use. paintLayers draws entries 0 to layerCount - 1 and fills
	 * black when it is 0.
	 */
	public static int layerCount;
	private boolean confirmFlag;
	private static int loadTick;
	private static Image exitImage;
	/**
	 * Moves the exit screen from its question to its second page, which lists exitLines.
	 */
	private static boolean exitPending;
    private byte modeByte;

    /**
     * Screen shake. resetShake(d) sets the limit to 2d, and applyCamera counts up to it,
     * offsetting the view randomly on odd counts, so d of the 2d frames are shaken.
     */
    private static int shakeCounter = 0;
    private static int shakeLimit = 0;

    /**
     * Fade progress. Starting both at 4 means no fade runs until startFade resets the step to 0.
     */
    private static int fadeStep = 0x4;
    private static int fadeLimit = 0x4;
    /**
     * Command-icon strip, loaded on first use by drawCommandIcon.
     */
    private static Image backdrop;
    public static boolean actionDone = false;
    private static int unitCount;

    /**
     * Index into Unit.pool of the unit that pendingAction 4 waits on.
     */
    public static int unitIndex = 0;

    public static boolean loading = false;
    /**
     * Makes the next stopMusic leave the player running once, then clears itself.
     */
    public static boolean skipStop = false;
    /**
     * Music volume step from 0 to 8. 0 means no music is queued. Any other value becomes a
     * VolumeControl level of musicMode × 12, so step 4 gives 48.
     */
    public static byte musicMode = 0;
    /**
     * Two bytes per map cell, one for layer A and one for layer B, in row order. drawTiles decodes
     * them.
     */
    private static byte[] mapAllData;
    /**
     * One byte per map cell, in row order. measureDash treats 1 as solid, and getMapCell users
     * treat both 0 and 1 as blocking.
     */
    private static byte[] tileData;
    /**
     * Tile sheets of layers A and B, and how many 16-pixel tiles fit across each. Both may be the
     * same image when the map names one type.
     */
    private static Image tileSheetA;
    private static int tileSheetColsA;
    private static Image tileSheetB;
    private static int tileSheetColsB;

    public static byte stageLevel;
    public static int currentStage;
    public static boolean stagePending = false;
    public static String stageName;
    /**
     * Point the camera moves toward, in map pixels of the screen's top-left corner.
     */
    private static int targetOffsetX;
    private static int targetOffsetY;
    public static Unit uiSprite;
    public static Unit currentUnit;
    public static boolean needsRedraw = false;
    public static boolean autoAttack = false;
    public static short[] defaultSpawn;
    /**
     * Rows of shorts read from /fo.hy by loadGameData. drawHelpScreen uses row 65 and getShortRow
     * exposes the rest.
     */
    private static short[][] textTable;
    /**
     * Tile size in pixels. loadMap fixes both at 16, so shiftX is 4 and pixel-to-tile conversions
     * are shifts by 4.
     */
    private static int tileW;
    private static int tileH;
    private static int shiftX;
    private static Graphics backBufG;
    /**
     * Back buffer size: the screen plus up to two tiles, rounded down to whole tiles. With
     * 16-pixel tiles, (320 + 31) & ~15 gives 336 and (240 + 31) & ~15 gives 256.
     */
    private static int backBufXExtend;
    private static int backBufYExtend;
    /**
     * Forces drawViewport to repaint the whole visible tile range once, for example after an
     * instant camera jump.
     */
    private static boolean firstDraw;
    /**
     * Tile range currently painted in the back buffer. drawViewport compares it with the new range
     * and repaints only the difference.
     */
    private static int cachedTileLeft;
    private static int cachedTileTop;
    private static int cachedTileRight;
    private static int cachedTileBottom;
    /**
     * Visible map size in pixels: the screen size, or the map size when the map is smaller than
     * the screen.
     */
    private static int mapDrawWidth;
    private static int mapDrawHeight;
    /**
     * Set to 1 when the map is narrower (or shorter) than the screen, so drawViewport blacks out
     * the margins around it.
     */
    private static int showSideBorders;
    private static int showTopBottomBorders;
    /**
     * Allowed range of cameraLeft and cameraTop. For a small map both limits equal the centring
     * offset, which pins the camera.
     */
    private static int cameraMinX;
    private static int mapMaxXOffset;
    private static int cameraMinY;
    private static int mapMaxYOffset;

    // Camera
    private static int cameraMode;
    /**
     * Makes the next updateCamera jump straight to the target and repaint the whole buffer.
     */
    private static boolean cameraInstant;
    private static Unit cameraTrackTarget;
    private static boolean cameraReverse;
    /**
     * Largest step in pixels that updateCamera moves the camera per axis in one frame.
     */
    private static int cameraSpeed;
    public static Unit panelAux;
    public static Unit panelExtra;
    public static Unit hero;

    // Menu images
    private Image[] itemIcons = new Image[6];
    private Image[] barIcons = new Image[3];
    public Image[] npcImages = new Image[13];
    private Image statusIcons;
    private Image bannerImage;
    public Image[] fontImages = new Image[5];
    private Image logoBottomImg;
    private Image[] titleImages = new Image[2];
    private Image barImage;

    /**
     * Bit n requests sprite n. setLoadedFlag sets bits, and Sprite.loadMask receives the result.
     */
    private static long spriteMask;
    public static Unit[] gameObjects;
    /**
     * Three-level table read from /ai.hy. loadActors gives each creature row params[4] as its
     * animTable.
     */
    private static short[][][] aiTable;
    public static boolean cameraFlag;


    private static int[] cooldowns = new int[5];
    public static MapData mapInfo;
    public static boolean running = false;
    /**
     * Suppresses the kill reward of a boss whose death just started its story script. updateActors
     * clears it after each dead creature is handled.
     */
    private static boolean skipKillReward;
    public static Spawner spawner = Spawner.getInstance();
    /**
     * Number of valid entries in pendingIds, from 0 to 20.
     */
    public static int pendingCount;
    public Image[] arrowImages = new Image[2];
    private static boolean skillStarted;
    private static boolean groupFlag;
    public static int goldRate = 1;

   private static int frameTick = 0;
   public static Stage activeView;
   public static boolean autoPlay = false;
   private byte keyState;
   private static SceneRenderer sceneRenderer;
   public static boolean roundStarted;
   /**
    * dashing is set while a dash animation plays, and dashMoving while the hero also travels
    * during it. updateDash clears both when the animation ends.
    */
   private static boolean dashing;
   private static boolean dashMoving;
   /**
    * Dash variant. 1 makes hits from sourceless attack units fire event 114 on the enemy; -1 is
    * set when a dash ends.
    */
   private int dashMode;
   private static boolean hintShown;
   /**
    * Per-edge offsets (left, top, right, bottom) added to the hero's attack box while dashing,
    * which stretches it along the dash direction.
    */
   private byte[] dashStretch = new byte[4];
   /**
    * Set by scheduleLoad. The stage is rebuilt by reloadStage only once the covering transition
    * completes, so the swap is never visible.
    */
   private static boolean needsReload;
   /**
    * Stage, spawn point, music track and flags waiting for reloadStage. A spawn of (-1, -1) means
    * the stage's own start point.
    */
   public static short loadStage;
   private static short spawnX;
   private static short spawnY;
   public static short stageMusic;
   private static boolean pendingSpecialMode;
   private static boolean heroHidden;
   /**
    * Actors that currently touch other units. tryJoinGroup adds to it, pruneGroups drops stale
    * entries and flushGroups empties it.
    */
   private Vector contactGroups = new Vector();
   /**
    * Clear distance in pixels ahead of the hero, measured by measureDash and consumed by
    * updateDash and hitUnit.
    */
   private static int dashDistance;
   /**
    * Hero y at the start of a dash. hitUnit uses it for the facing test, so an upward dash still
    * hits only targets it started below.
    */
   private static int dashStartY;
   private static int savedStage;
   private static boolean savedSpecialMode;

    public static int candidateCount;
    /**
     * Edges of blocking units found by measureDash. candidateCount says how many of the 64 entries
     * are valid.
     */
    public static short[] candidates = new short[64];
    private byte stateFlag;
    /**
     * Cleared while the hero stands on a chapter-menu or shop trigger, so each of those fires once
     * per entry, not every frame.
     */
    private boolean canTrigger = true;
    private static int playerX;
    private static int savedCol;
    private static int savedRow;
    private static boolean playerVisible;
    private static int playTime;
    /**
     * True from startTransition until a fade-in finishes. processTriggers does nothing during that
     * time.
     */
    private static boolean inTransition;
    private static boolean messageOpen;
    /**
     * Set on every frame the hero stands on a talk trigger. paintMessage then holds the box open
     * and clears the flag again.
     */
    private static boolean messageHover;

	/**
	 * Checked when a fade-out completes: the whole session is torn down and the main menu is
	 * rebuilt.
	 */
	public static boolean resetRequested;

	/**
	 * Pattern of the current transition, 0 to 7, drawn by paintTransition.
	 */
	private static int transitionType;

	/**
	 * 0 while a transition uncovers the screen (fade-in) and 1 while it covers it (fade-out).
	 */
	private static int transitionDir;

	/**
	 * Frames the transition lasts, from transitionTable. transitionProgress counts up to it, by
	 * transitionStep per frame.
	 */
	private static int transitionSpeed;

	private static int transitionProgress;

	/**
	 * Frames the message box has been at full width. The box closes once it exceeds 30, unless the
	 * message is held.
	 */
	private static int messageTimer;

	/**
	 * Current width of the message box. For position 0 it grows by 8 pixels a frame before
	 * snapping to full width.
	 */
	private static int messageWidth;

	public static int messageY;

	/**
	 * Width in pixels of the widest message line. The box is 20 pixels wider.
	 */
	private static int messageMaxWidth;
	private int messageScroll = 0;
  /**
   * State id of the settings screen.
   */
  private static final int MENU_SOUND = 11;
  /**
   * State id of the confirmation screen shown before leaving for the more-games link.
   */
  private static final int MENU_QUIT_CONFIRM = 20;
  /**
   * Becomes 1 once readImage has filled crcTable, so the table is computed at most once.
   */
  private static int crcTableReady;
  private long[] crcTable = new long[256];
  /**
   * Text area inside the margins: 320 - 2 × 32 = 256 pixels wide and 240 - 2 × 35 - 2 = 168 high.
   */
  private int innerWidth = 320 - (marginX << 1);
  private int innerHeight = 240 - (marginY << 1) - 2;
  /**
   * Stream that openStream opens and closeStream closes. readImage and skipImage read consecutive
   * image entries from it.
   */
  private static DataInputStream resourceStream;
  private static boolean hasPalette;
	private boolean tickerVisible;
	private int messageX;
	/**
	 * How far, in pixels, two boxes may overlap across the direction of travel while resolveSlide
	 * still sidesteps instead of stopping.
	 */
	private int slideMargin = 10;
	/**
	 * Tile row or column of the nearest blocker found so far. resolveSlide and scanEdge keep it up
	 * to date.
	 */
	private int edgePos;
	/**
	 * Direction that resolveSlide reports, 0 up, 1 down, 2 left or 3 right. It changes to a side
	 * when the move becomes a sidestep.
	 */
	private int edgeSide;
	/**
	 * Half sizes, centres, centre distances and half-size sums of the mover's box and a blocking
	 * box, as computed by resolveSlide.
	 */
	private int halfDx1;
	private int halfDy1;
	private int halfDx2;
	private int halfDy2;
	private int centerX1;
	private int centerY1;
	private int centerX2;
	private int centerY2;
	private int spanX;
	private int spanY;
	private int sumX;
	private int sumY;

    static {
        Font.getDefaultFont();
        // Face 0, style 0 and size 8 are FACE_SYSTEM, STYLE_PLAIN and SIZE_SMALL in MIDP's Font.
        // This font is used for all canvas-drawn strings.
        font = Font.getFont(0, 0, 8);
        Font.getFont(0, 0, 0);
        Font.getFont(0, 0, 16);
        fontHeight = font.getHeight();
        // Width of one CJK ideograph in the game font. Chinese text boxes are sized in multiples
        // of it.
        charWidth = font.charWidth('\u6211');
        // Screen titles by index. paint passes entries 1 to 4 to paintScreen as the headings of
        // the save, settings, help and about screens.
        menuTitles = new String[]{"\u5f00\u59cb\u6e38\u620f", "\u9009\u62e9\u5b58\u6863", "\u6e38\u620f\u8bbe\u7f6e",
                "\u6e38\u620f\u5e2e\u52a9", "\u6e38\u620f\u5173\u4e8e", "\u66f4\u591a\u7cbe\u5f69",
                "\u9000\u51fa\u6e38\u620f"};
        dialogLabels = new String[]{"\u8d2d\u4e70\u7269\u54c1", "\u51fa\u552e\u7269\u54c1", "\u53d6\u6d88", "\u786e\u5b9a",
                "\u5f00\u542f", "\u5173\u95ed", "\u786e\u5b9a\u5f3a\u5316\u8fd9\u4ef6\u88c5\u5907\uff1f",
                "\u662f\u5426\u8981\u5f3a\u5316\uff1f", "\u662f", "\u5426"};
        pendingText = null;
        menuIndex = 0;
        slotIndex = -1;
        pendingAction = -1;
        showHint = false;
        units = new Unit[3];
        partySize = 0;
        autoSave = false;
        saveDirty = false;
        saveLoaded = false;
        keyLastTimes = new long[19];
        keyIntervals = new long[19];
        timerIndex = 0;
        timerCount = 0;
        timerMode = 0;
        timerPaused = false;
        musicOn = false;
        musicMode = 0;
        soundOn = true;
        midiIndex = -1;
        // Six chapter labels, matching the six rows of chapterData and chapterMaps.
        chapterNames = new String[]{"\u864e\u7262", "\u5b98\u6e21", "\u8bb8\u90fd", "\u65b0\u91ce", "\u6c5f\u590f",
                "\u8346\u5dde"};
        // Rows read by warpToStage: {stage, spawn x, spawn y, facing, music}.
        chapterData = new short[][]{{0, 80, 140, 3, 1}, {9, 70, 330, 3, 2}, {18, 250, 280, 3, 1}, {27, 190, 320, 1, 2},
                {36, 285, 320, 1, 1}, {45, 250, 280, 3, 2}};
        chapterMaps = new int[]{604, 604, 703, 504, 406, 607};
        stageTable = null;
        direction = 0;
        chapterCount = 0;
        mapX = 0;
        mapY = 0;
        mapId = 0;
        mapChanged = false;
        cameraSmoothFactor = 4;
        random = new Random();
        menuOpen = false;
        shopOpen = false;
        inEvent = false;
        mapOpen = false;
        taskListOpen = false;
        inMenu = false;
        firstChapterOnly = false;
        helpOpen = false;
        statusOpen = false;
        tradeOpen = false;
        firstRun = true;
        // Default bindings. For example, [0] = 4 is key 2 for up and [4] = 32 is key 5 for attack.
        // keyCodeToMask produces these bits.
        keyBindings = new int[]{4, 256, 16, 64, 32, 2, 8, 128, 512, 2048, 1, 1024};
        keyStates = new int[12];
        // Keypad order of the key grid: masks 2 to 512 are keys 1 to 9, followed by 2048 (*), 1
        // (0) and 1024 (#).
        keyBindingSource = new int[]{2, 4, 8, 16, 32, 64, 128, 256, 512, 2048, 1, 1024};
        keyFlags = 0;
        pendingSlot = -1;
        keyRepeat = false;
        keyEnabled = true;
        sceneRenderer = new SceneRenderer();
        effectsPaused = false;
        creatureIds = new short[5];
        creatureIdCap = 5;
        animFrames = new int[2];
        animDelay = 200;
        int[] ids = {2001, 1011, 3001, 2001, 3009, 1012};
        pendingIds = new short[20];
        eventFlagCount = 0;
        showMessages = true;
        messagePending = false;
        messageBlink = false;
        autoMode = false;
        tipShown = false;
        skillDuration = 5000L;
        saveExists = false;
        rainMode = false;
        spriteSets = new byte[][]{{0, 1}, {1, 46}, {2, 47}, {3, 48}, {4, 49}, {5, 50}, {6, 51}};
        eventIndex = 0;
        eventTimer = 0;
        saveSlot = 0;
        musicVolume = 1;
        soundVolume = 1;
        vibration = 1;
        savedStats = new int[6];
        tipIndex = -1;
        slotLevels = new int[]{-1, -1};
        // Frames per transition type; see the transitionTable field.
        transitionTable = new byte[]{8, 10, 10, 16, 16, 8, 8, 8};
        randomTransition = true;
        blinkPhase = -2;
        fadeStepSize = 16;
        transitionStep = 1;
        // 0xFF000000, opaque black.
        transitionColor = -16777216;
        fading = false;
        transitionState = 0;
        loadingShown = true;
        transitionX = 0;
        transitionY = 0;
        transitionDone = false;
        questActive = false;
        questDone = false;
        bossActive = false;
        bossDefeated = false;
        messageLines = new Vector<>();
        questLogTop = 0;
        questTimer = 0;
        questStep = 0;
        questShown = false;
        questUpdated = false;
        counters = new int[5];
        tutorialShown = false;
        flags = new int[4];
        pendingTaskId = -1;
        tutorialEnabled = false;
        // Six layers in the empty default state: image -1, mode 1, direction 2.
        scrollLayers = new int[][]{{0, 0, -1, 1, 2}, {0, 0, -1, 1, 2}, {0, 0, -1, 1, 2}, {0, 0, -1, 1, 2}, {0, 0, -1, 1, 2},
                {0, 0, -1, 1, 2}};
        imagePaths = new String[]{"/move_0.png", "/move_1.png"};
        moveImageCount = 5;
        layerImages = new Image[5];
        moveFrame = 0;
        dataStream = null;
        pngSignatureHigh = -1991225785;
        pngSignatureLow = 218765834;
        ihdrType = 1229472850;
        checkPng = true;
        heroRect = new short[4];
        cornerBuf = new short[4];
        attackBox = new short[4];
        boxA = new short[2];
        boxB = new short[2];
        targetRectA = new short[2];
        targetRectB = new short[2];
        attackTopLeft = new short[2];
        attackBottomRight = new short[2];
        axisA = new short[2];
        axisB = new short[2];
        barCount = 0;
        screenshot = null;
        screenshotTaken = false;
        // The array is assigned and measured in one step. drawExitConfirm centres exitLineCount
        // lines around y = 110.
        exitLineCount = (exitLines = new String[]{"\u66f4\u591a\u7cbe\u5f69\u6e38\u620f", "\u5c3d\u5728\u6e38\u620f\u9891\u9053",
                "wap.games.example"}).length;
    }

    /**
     * Builds scratch arrays, registers the singleton, installs the shop screen and the UI drawer,
     * applies initConfig, and registers one EffectManager with EffectSystem before starting the
     * drawer.
     */
    public GameCanvas() {
        new GameThread(this);
        bounds = new int[4];
        cells = new int[4];
        offsets = new int[4];
        baseTile = new int[2];
        edgeFree = new boolean[2];
        // Assigned before initConfig and before the drawer is created, so static code reached from
        // here can already use getInstance.
        instance = this;
        gameData = GameData.getInstance();
        screen = new ShopScreen();
        dialog = new UiDraw(this);
        initConfig();
        // Makes the first paint record the Graphics translation that applyCamera returns to.
        needsTranslateSync = true;
        EffectSystem.init();
        EffectSystem.register(effectManager = new EffectManager());
        dialog.start();
    }

    public static GameCanvas getInstance() {
        return instance;
    }

    /**
     * Fills the logo list and lays out the main menu for the chosen theme. Under theme 1 the rows
     * are start, more games, settings, help, about and quit, so optionCount is 6 and MENU_SETTINGS
     * is 2.
     */
    private void initConfig() {
        // 初始化 主题
        theme = 1;

        pendingUrl = "http://games.example/gamecms/go/jpgd";
        firstMoreLabel = true;
        logoCount = 1;
        currentLogo = 0;
        // The first logo stays up for 2 seconds on a white (0xffffff) background.
        logoTime[0] = 2;
        logoColor[0] = 0xffffff;

        logoPaths = new String[logoCount];
        logoPaths[0] = "/logo/hytx.png";
        logoImages = new Image[logoCount];
        for (int numOfLogo = 0; numOfLogo < logoCount; numOfLogo++)
        {
            // loadImage returns null for a missing file, and state 18 then draws only the
            // background fill.
            logoImages[numOfLogo] = loadImage(logoPaths[numOfLogo]);
        }

        //主界面选项
        optionCount = 5 + theme;
        // With theme 1, optionCount is 6, matching the six entries of menuItems.
        if (theme == 1)
        {
            MENU_GET_INIT_GAME = 0;
            MENU_SETTINGS = 2;
            MENU_HELP = 3;
            MENU_ABOUT = 4;
            MENU_MORE_GAMES = 1;
            MENU_QUIT = 5;
            MENU_TO_BE_CONTINUED = 6;

            // This is the first nextMoreLabel call after firstMoreLabel was set, so row 1 gets
            // label 10.
            menuItems = new byte[] {0, nextMoreLabel(), 1, 2, 3, 4};
            return;
        }
        if (theme != 0)
        {
            if (theme == 2)
            {
                MENU_GET_INIT_GAME = 0;
                MENU_SETTINGS = 1;
                MENU_HELP = 2;
                MENU_ABOUT = 3;
                MENU_MORE_GAMES = 4;
                MENU_MORE_GAMES_CONFIRM = 5;
                MENU_QUIT = 6;
                MENU_TO_BE_CONTINUED = 7;

                // The first call here yields 10 and the second 6, so the two more-games rows get
                // different labels.
                menuItems = new byte[] {0, 1, 2, 3, nextMoreLabel(), nextMoreLabel(), 4};
                return;
            }
            if (theme == 3)
            {
                MENU_GET_INIT_GAME = 0;
                MENU_SETTINGS = 1;
                MENU_HELP = 2;
                MENU_ABOUT = 3;
                MENU_MORE_GAMES = 16;
                MENU_MORE_GAMES_CONFIRM = 6;
                MENU_QUIT = 7;
                MENU_TO_BE_CONTINUED = 8;

                menuItems = new byte[] {0, 1, 2, 3, nextMoreLabel(), nextMoreLabel(), nextMoreLabel(), 4};
                return;
            }
        }
        // Fallback layout without a more-games row: five rows in their plain order.
        MENU_GET_INIT_GAME = 0;
        MENU_SETTINGS = 1;
        MENU_HELP = 2;
        MENU_ABOUT = 3;
        MENU_QUIT = 4;
        MENU_TO_BE_CONTINUED = 5;
        menuItems = new byte[] {0, 1, 2, 3, 4};
    }

    // the first call yields item 10, every later call item 6
    private static byte nextMoreLabel() {
        // Returns label 10 once after initConfig resets the flag, then label 6 on every later
        // call.
        if (firstMoreLabel) {
            firstMoreLabel = false;
            return 10;
        }
        return 6;
    }

    /**
     * Game loop on the thread GameCanvas was built with. It is synchronized on the canvas, so
     * other synchronized methods of this object wait while it runs. Each iteration paints one
     * frame, then waits until the frame's deadline.
     */
    public final synchronized void run() {
        while (keepRunning) {
            // While the app is hidden, nothing is stepped or painted; the loop only yields until
            // showNotify clears paused.
            if (paused) {
                Thread.yield();
                continue;
            }
            // While the current script is not reported ready, the engine gets 10 steps per frame
            // before painting.
            if (scriptEngine != null)
                if (!isScriptReady(currentScript))
                    scriptEngine.step(10);
            frameTime = System.currentTimeMillis();
            // Frames are paced to 34 ms, or 84 ms when UiDraw.slowMode is 1.
            long deadline;
            if (UiDraw.slowMode == 1) {
                deadline = frameTime + 34L + 50L;
            } else {
                deadline = frameTime + 34L;
            }
            // serviceRepaints blocks until paint has run, so the rest of this iteration always
            // sees the frame's results.
            repaint();
            serviceRepaints();

            // Only in play state 4, and at most every 5 s: a collection is forced when free memory
            // drops below a quarter of the total heap.
            if (System.currentTimeMillis() - lastGcTime > 5000L && screenId == 4)
            {
                if (Runtime.getRuntime().freeMemory() < Runtime.getRuntime().totalMemory() / 4L)
                {
                    lastGcTime = System.currentTimeMillis();
                    System.gc();
                    sleepMillis(10);
                }
            }
            // The MIDI player is built here, on the game thread, because playMusic only sets the
            // request flag. A failure in any step leaves the track silent, and the request is
            // cleared either way so it is not retried every frame.
            if (midiPending) {
                try {
                    InputStream content;
                    midiPlayer = Manager.createPlayer(content = new ByteArrayInputStream(midiData[midiIndex]), "audio/midi");
                    midiPlayer.prefetch();
                    switch (musicMode) {
                        case 0:
                            break;
                        default:
                            // musicMode 4 gives a volume level of 48 and the maximum of 8 gives
                            // 96, inside VolumeControl's range of 0 to 100.
                            applyVolume(musicMode * 12);
                            break;
                    }
                    // A loop count of -1 repeats the track until it is stopped.
                    midiPlayer.setLoopCount(-1);
                    midiPlayer.start();
                    content.close();
                } catch (Exception e) {
                }
                midiPending = false;
            }

            // Busy-wait with yield until the frame's deadline, which keeps the frame rate steady
            // when paint finishes early.
            while (System.currentTimeMillis() < deadline) {
                Thread.yield();
            }
            keyClock += 1L;
            blinkCounter++;
            // logo screen: hold each logo for its time, then go to the main menu
            if (screenId == 18) {
                // The hold time comes from logoTime in seconds, so logo 0 stays for 2000 ms. After
                // the last logo the music prompt, state 23, follows.
                long stateTime = System.currentTimeMillis() + ((currentLogo < logoCount) ? logoTime[currentLogo] * 1000 : 2000);
                repaint();
                serviceRepaints();
                while (System.currentTimeMillis() < stateTime) {
                    Thread.yield();
                }
                if (++currentLogo >= logoCount) {
                    setState(23);
                }
            }
        }
        // Reached only once keepRunning is cleared by the exit screens or a platform request. The
        // MIDlet is then destroyed from this thread.
        Midlet.instance.destroyApp(true);
        Midlet.instance = null;
    }

    /**
     * Sleep that swallows interruption, used to pace transitions and to give the collector time
     * after System.gc.
     */
    public static void sleepMillis(int millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception ex) {
        }
    }

    // 初始化游戏状态
    private void initGameState() {
        // Marks the session as in-game, so paint state 4 hands frames to screen, then releases the
        // shop screen's resources.
        inGame = true;
        ShopScreen.getInstance().release();
        switch (screenId) {
            // Only in play state 4: the screen is re-initialised, the hero is reset to chapter 0
            // on map 1, and each creature's target is applied again, dropping targets that are no
            // longer alive.
            case 4:
                clearKeys();
                startScreen();
                player.chapter = 0;
                player.mapId = 1;
                player.lastMapId = player.mapId;
                player.reset();
                prepareScene();
                for (int i = 0; i < entities.length; i++) {
                    Creature creature = entities[i];
                    creature.setTarget(creature.getTarget(), creature.state, false);
                    creature.refresh();
                    if (creature.getTarget() != null && !creature.getTarget().alive) {
                        creature.clearTarget();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Creates the shop screen on first use and re-initialises it each time.
     */
    private void startScreen() {
        if (screen == null) {
            screen = new ShopScreen();
        }
        screen.init();
    }

    public final void reloadScreen() {
        initGameState();
        ((ShopScreen) screen).buildLayouts();
    }

    /**
     * Opens the chapter menu with as many names as are unlocked. With chapterCount 2 it lists the
     * first three, and arraycopy needs that count to be at most the six names.
     */
    public static void showChapterMenu() {
        UiDraw.closeAll();
        inMenu = true;
        int chapters = firstChapterOnly ? 1 : chapterCount + 1;
        String[] menuList = new String[chapters];
        System.arraycopy(chapterNames, 0, menuList, 0, chapters);
        UiDraw.showMenu("`sH请选择章节`d", menuList, 156, 18, false);
    }

    /**
     * Toggles the board. The first call enters it and builds stageTable for it; the next call
     * leaves it and drops the table again.
     */
    public final void toggleBoard() {
        if (!inGame) {
            initGameState();
            inEvent = true;
            initStageTable();
            ((ShopScreen) screen).openBoard();
            return;
        }
        inGame = false;
        inEvent = false;
        boardOpen = false;
        stageTable = null;
    }

    /**
     * Reloads the scene that playNext put aside, if any, and marks the slot empty.
     */
    public final void restoreScene() {
        if (pendingScene != -1) {
            sceneScript = pendingScene;
            pendingScene = -1;
            loadScene(0);
        }
    }

    /**
     * Reactivates the current script, but only when the engine reports it ready. Transitions,
     * cutscene bars, messages and updatePending call it to hand control back.
     */
    public static void resumeScript() {
        if (isScriptReady(currentScript)) {
            scriptEngine.activate(currentScript);
        }
    }

    public static boolean isScriptReady(int script)
    {
        // Without an engine this reports not ready, so run() skips stepping and resumeScript does
        // nothing.
        if (scriptEngine == null)
        {
            return false;
        }
        return Stage.isReady(script);
    }

    private static void stopScript(int script) {
        if (scriptEngine == null) {
            return;
        }
        scriptEngine.deactivate(script);
    }

    /**
     * Reloads slot 0 with /SCRIPT_<sceneScript>.XSE whatever mode is passed. A load error is
     * printed and leaves sceneReady false.
     */
    public static void loadScene(int mode) { //AVG
        sceneReady = false;
        try {
            loadScript(0, sceneScript);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 加载脚本
    private static void loadScript(int mode, int name) throws IOException {
        // The engine is created and started on first use, with this canvas as its host.
        if (scriptEngine == null) {
            scriptEngine = new Stage(instance);
            scriptEngine.init();
            scriptEngine.start();
        }
        // loading script(s) #0, 脚本
        if (mode == 0) {
            // The old scene script is deactivated and unloaded before its replacement loads.
            // Callers that start a new session set the slot to -1 first, so no stale handle is
            // touched.
            if (scriptSlots[0] > -1) {
                scriptEngine.deactivate(scriptSlots[0]);
                Stage.unload(scriptSlots[0]);
            }
            scriptSlots[0] = scriptEngine.load("/SCRIPT_" + name + ".XSE", 0, 0);
            // Scripts load inactive. They wait until playScript or playNext activates them at a
            // label.
            scriptEngine.deactivate(scriptSlots[0]);
            return;
        }
        // loading script(s) #1, for 分支剧情
        if (mode == 1) {
            // Mode 1 loads the common script into slot 1 without unloading the previous one, and
            // the name argument is not used.
            scriptSlots[1] = scriptEngine.load("/COMMON.XSE", 0, 1);
            scriptEngine.deactivate(scriptSlots[1]);
        }
    }

    // 播放脚本
    static void playScript(int mode, int id) { //AVG
        // Mode 0 runs a scene event: the shop screen is suspended, the event is recorded and
        // pendingAction becomes -2, so updatePending stands the hero once. This happens even when
        // no engine exists yet.
        if (mode == 0) {
            ShopScreen.getInstance().suspend();
            Config.currentEvent = id;
            pendingAction = -2;
        }
        if (scriptEngine == null) return;
        stopScript(currentScript);
        // Scene playback resets the hero, then activates slot 0 and jumps to the label Config
        // gives for the event id.
        if (mode == 0) {
            player.reset();
            currentScript = scriptSlots[0];
            scriptEngine.activate(scriptSlots[0]);
            scriptEngine.jumpTo(scriptSlots[0], Config.sceneLabel(id));
            return;
        }
        // for 分支剧情
        if (mode == 1) {
            // Mode 1 runs a branch event from the common script and raises eventRunning, which
            // playEvent waits on.
            currentScript = scriptSlots[1];
            scriptEngine.activate(scriptSlots[1]);
            scriptEngine.jumpTo(scriptSlots[1], Config.eventLabel(id));
            eventRunning = true;
        }
    }

    // 播放分支剧情
    public final void playEvent(int id) {
        // Runs a branch event to completion on the calling thread. The engine is stepped in a
        // tight loop until eventRunning is cleared, so nothing is painted meanwhile.
        playScript(1, id);
        System.out.println("runEvent=========" + id);
        while (eventRunning) {
            scriptEngine.step(10);
        }
        scriptEngine.deactivate(1);
    }

    private void playNext(int slot) {
        // Choice table row: column 0 is the event id and column 2 the scene file that contains its
        // label. The current scene is saved in pendingScene before another one loads.
        Config.currentEvent = Config.choiceTable[choiceIndexes[slot]][0];
        short nCurSlot = Config.choiceTable[choiceIndexes[slot]][2];
        if (sceneScript != nCurSlot) {
            pendingScene = sceneScript;
            sceneScript = nCurSlot;
            loadScene(0);
        }
        stopScript(currentScript);
        currentScript = scriptSlots[0];
        scriptEngine.activate(scriptSlots[0]);
        scriptEngine.jumpTo(scriptSlots[0], Config.choiceLabel(choiceIndexes[slot]));
    }

    final void setOptions(byte[][] options) {
        // Drops options whose second byte is 3. Two or more remaining choices open the list in
        // paint state 4, a single choice plays at once, and none closes the choice.
        choiceIndexes = new byte[options.length];
        choiceCount = 0;
        for (int i = 0; i < options.length; i++) {
            if (options[i][1] != 3)
                choiceIndexes[choiceCount++] = options[i][0];
        }
        if (choiceCount > 1) {
            choiceCursor = 0;
            taskListOpen = true;
            return;
        }
        if (choiceCount == 1) {
            playNext(0);
            return;
        }
        player.closeChoice();
    }

    public static void setState(int state) {
        // Records the outgoing state for states that return, and puts the cursor back to 0.
        previousState = screenId;
        screenId = state;
        menuIndex = 0;
    }

	/**
	 * Platform paint callback: one frame of the state machine. After key edges are derived, the
	 * switch on screenId draws and handles input for the current state. Then the overlays shared
	 * by all states are drawn in order: messages, soft-key icons, the reward bar, the transition
	 * and the key banner.
	 */
	protected final void paint(Graphics canvasGraphics) {
		// Runs only on the first paint after construction, to capture the translation that
		// applyCamera restores.
		if (needsTranslateSync) {
			needsTranslateSync = false;
			baseTranslateX = canvasGraphics.getTranslateX();
			baseTranslateY = canvasGraphics.getTranslateY();
		}
		screenGraphics = canvasGraphics;
		// keys that went down since the previous frame
		keysPressed = ~keysLast & keysDown;
		keysLast = keysDown;
		// Shown after hideNotify. Any key press restarts the last track and clears keys, so the
		// same press does not act in the game.
		if (pauseScreenShown) {
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, 320, 240);
			screenGraphics.setColor(0xffffff);
			screenGraphics.setFont(font);
			screenGraphics.drawString("游戏暂停!", 160, 115, Graphics.HCENTER | Graphics.BOTTOM);
			screenGraphics.drawString("按任意键进入游戏", 160, 125, Graphics.HCENTER | Graphics.TOP);
			if (anyKeyPressed()) {
				pauseScreenShown = false;
				playMusic(midiIndex);
				clearKeys();
			}
			return;
		}
		// Scroll layers are released at the top of the frame, before anything can draw them.
		if (deferredFree) {
			deferredFree = false;
			for (int index = 0; index < layerCount; index++) {
				resetLayer(index);
			}
			layerCount = 0;
		}
		switch (screenId) {
		// One-time load: UI data and texts, music, then saved key bindings; then the title screen
		// with track 0.
		case 0:
			loadGameData();
			initText();
			loadMusicData();
			// If the key-binding store is empty, loadRecordStore snapshots the defaults through
			// copyKeyBindings.
			loadRecordStore("ZhenII_KeyValue_hytx");
			setState(5);
			playMusic(0);
			break;
		case 1:
			paintScreen(canvasGraphics, menuTitles[1]);
			// Mask 16388 is 16384 or 4 (up arrow or key 2), 33024 is 32768 or 256 (down or key 8),
			// 131072 the left soft key, 65568 is 65536 or 32 (fire or key 5), and 262144 the right
			// soft key, as keyCodeToMask assigns them.
			if (wasKeyPressed(16388) || wasKeyPressed(33024)) {
				confirmFlag = !confirmFlag;
			} else if (wasKeyPressed(131072) || wasKeyPressed(65568)) {
				// Only when the confirm row is chosen: the selected slot's store is deleted and
				// the slot levels are reloaded for the slot list.
				if (confirmFlag) {
					deleteRecordStore(slotIndex == 0 ? "ZhenII_1_hytx" : "ZhenII_2_hytx");
					setMessageLines("\u5220\u9664\u6210\u529f", 1, 0);
					loadRecordStore("ZhenII_Loader_hytx");
				}
				setState(12);
			} else if (wasKeyPressed(262144)) {
				menuIndex = 0;
				setState(12);
			}
			break;
		// Slot action menu: row 0 loads the slot or starts a new game in it, row 1 asks to delete
		// it.
		case 2:
			paintScreen(canvasGraphics, menuTitles[1]);
			if (wasKeyPressed(16388)) {
				if (--menuIndex < 0) {
					menuIndex = 1;
				}
			} else if (wasKeyPressed(33024)) {
				if (++menuIndex > 1) {
					menuIndex = 0;
				}
			} else if (wasKeyPressed(131072) || wasKeyPressed(65568)) {
				if (menuIndex == 0) {
					String recordName = slotIndex == 0 ? "ZhenII_1_hytx" : "ZhenII_2_hytx";
					saveStoreName = recordName;
					// flags[3] brackets the load, 1 while records are read and 2 once they are
					// ready. The block below applies them on this same frame.
					if (hasRecordStore(recordName)) {
						menuIndex = 0;
						slotIndex = -1;
						flags[3] = 1;
						initGame();
						loadRecordStore(recordName);
						flags[3] = 2;
						deferredFree = true;
					} else {
						// An empty slot starts a new session; its store name stays in
						// saveStoreName for later saves.
						initGame();
						initializeGameSession();
					}
				} else {
					confirmFlag = false;
					setState(1);
				}
			} else if (wasKeyPressed(262144)) {
				menuIndex = 0;
				setState(12);
			}
			// Applies a loaded save. Item definitions load before the inventory table, defaults
			// are restored before the saved stats override them, and equipment is applied before
			// stats are recalculated.
			if (flags[3] == 2) {
				releaseScene();
				awaitingMessage = false;
				cutsceneActive = false;
				loadPlayData();
				applyItemTable(itemTable);
				player.restoreDefaults();
				player.hp = savedHp;
				player.rage = savedRage;
				player.experience = savedStats[0];
				player.setAttributes(savedStats[1], savedStats[2], savedStats[3]);
				player.bonusAttack = savedStats[4];
				player.bonusDefense = savedStats[5];
				player.gold = gold;
				player.applyEquipment();
				player.refreshStats();
				// With no chapter unlocked beyond the first, the chapter menu shows only one
				// entry.
				firstChapterOnly = chapterCount == 0;
				Config.battleMode = false;
				player.taskHint = savedTaskHint;
				savedTaskHint = null;
				setState(4);
				try {
					// Handles of the previous session are dropped so loadScript does not
					// deactivate or unload them.
					scriptSlots[0] = -1;
					scriptSlots[1] = -1;
					loadScript(0, sceneScript);
				} catch (Exception ex) {
				}
				midiIndex = 1;
				// Play continues from the saved mapId with track 1. The stage itself loads only
				// when the covering transition ends.
				scheduleLoad(mapId, -1, -1, (short) midiIndex, false, false);
			}
			clearKeys();
			break;
		case 3: {
			Graphics gfx = screenGraphics;
			drawSceneLayers(gfx, 1);
			// Rows are spread over 180 pixels. With six rows the spacing is 36, so rows sit at y =
			// 25, 61, 97, 133, 169 and 205.
			int spacing = 180 / (optionCount - 1);
			for (int row = 0; row < optionCount; row++) {
				int frame;
				if (row == menuIndex) {
					UiDraw.drawUnitFrame(gfx, iconSet, 118, ((25 + (spacing * row)) - 4), 3, 0, false, false);
					frame = 2;
				} else {
					UiDraw.drawUnitFrame(gfx, iconSet, 118, ((25 + (spacing * row)) - 4), 3, 1, false, false);
					frame = 0;
				}
				Sprite.resetClip(gfx);
				if (menuItems[row] == 7) {
					if (row != menuIndex) {
						frame = 0;
					}
					dialog.drawHighlightLabel(dialog.labels[7], gfx, 14, 125, ((25 + (spacing * row)) - 2), frame, 0);
				} else {
					if (row != menuIndex && menuItems[row] >= 5) {
						frame = 0;
					}

					// Row 1 is drawn with frame 1 whether or not it is selected.
					if (row == 1) {
						frame = 1;
					}

					dialog.drawLabel(dialog.labels[menuItems[row]], gfx, 14,
							132, (25 + (spacing * row)), frame, 0);
				}
			}

			if (!blocked) {
				if (wasKeyPressed(16388)) {
					if (--menuIndex < 0) {
						menuIndex = optionCount - 1;
					}
				} else if (wasKeyPressed(33024)) {
					if (++menuIndex > optionCount - 1) {
						menuIndex = 0;
					}
				} else if (wasKeyPressed(131072) || wasKeyPressed(65568)) {
					// Start and continue both go to the slot list with slot 0 selected.
					if (menuIndex == 0) {
						slotIndex = 0;
						setState(12);
						releaseMenuResources();
					} else if (menuIndex == MENU_TO_BE_CONTINUED) {
						slotIndex = 0;
						setState(12);
						releaseMenuResources();
					} else if (menuIndex == MENU_SETTINGS) {
						setState(MENU_SOUND);
						releaseMenuResources();
						menuIndex = -1;
						slotIndex = 0;
					} else if (menuIndex == MENU_HELP) {
						initText();
						setState(15);
						noticePending = true;
						menuIndex = 0;
					} else if (menuIndex == MENU_ABOUT) {
						initText();
						setState(16);
						noticePending = true;
						menuIndex = 0;
					} else if (menuIndex == MENU_MORE_GAMES || menuIndex == MENU_MORE_GAMES_CONFIRM) {
						try {
							if (menuIndex == MENU_MORE_GAMES) {
								openUrl(pendingUrl);
							} else if (menuIndex == MENU_MORE_GAMES_CONFIRM) {
								setState(MENU_QUIT_CONFIRM);
								noticePending = true;
								menuIndex = 0;
								pendingUrl = defaultUrl;
							}
						} catch (Exception e) {
						}
					} else if (menuIndex == MENU_QUIT) {
						// The exit picture is loaded only when quit is chosen; choosing to stay
						// frees it again.
						exitImage = loadImage("/logo/last.png");
						setState(30);
						menuIndex = 0;
					}
				}
			}
			clearKeys();
			break;
		}
		case 4: {
			if (overlayImage != null) {
				overlayImage = null;
			}
			backHintOnly = false;
			// Bars left over from a cutscene shrink by one pixel per frame. The map is drawn, but
			// no input or actor update runs until they are gone.
			if (barHeight > 0) {
				drawGame();
				drawLetterbox(screenGraphics, false);
				return;
			}
			// A key that completes or dismisses a message is consumed here, before it can act in
			// the game.
			checkMessageInput();
			// While a screen owns the frame, the map is drawn underneath only when needsRedraw
			// asks for it.
			if (inGame) {
				screen.update();
				updateCamera();
				Graphics gfx = screenGraphics;
				if (needsRedraw) {
					needsRedraw = false;
					drawViewport(cameraLeft, cameraTop);
					MapView.draw(gfx, cameraLeft, cameraTop);
				}
				screen.paint(screenGraphics);
				break;
			}
			// Choice list. Confirm plays the highlighted choice and back closes the list. Both
			// reset the cursor.
			if (taskListOpen) {
				Graphics gfx = screenGraphics;
				if (wasKeyPressed(131072) || wasKeyPressed(65568)) {
					playNext(choiceCursor);
					choiceCursor = 0;
					taskListOpen = false;
				} else if (wasKeyPressed(262144)) {
					choiceCursor = 0;
					taskListOpen = false;
				} else if (wasKeyPressed(33024)) {
					choiceCursor++;
					if (choiceCursor > choiceCount - 1) {
						choiceCursor = 0;
					}
				} else if (wasKeyPressed(16388)) {
					choiceCursor--;
					if (choiceCursor < 0) {
						choiceCursor = 0;
					}
				}
				// The box is eight glyphs plus 20 pixels wide and 24 pixels per choice plus 10
				// high, so three choices make it 82 pixels tall, centred on the screen.
				int w = (charWidth << 3) + 20;
				int h = (24 * choiceCount) + 10;
				int x = (320 - w) >> 1;
				int y = (240 - h) >> 1;
				dialog.drawPanel(gfx, 1, x, y, w, h, -1);
				for (int i = 0; i < choiceCount; i++) {
					int color = i == choiceCursor ? 0xff0000 : 0;
					gfx.setClip(x, y, w, h);
					TextDraw.drawText(gfx, "<任务>" + choiceIndexes[i], color, 0xff0000, x, y + 8 + (i * TextDraw.lineHeight),
							w, TextDraw.lineHeight, 0, 3);
				}
				break;
			}
			// Translation is reset and shake applied before anything of the play frame is drawn.
			applyCamera(screenGraphics);
			UiDraw.beginFrame();
			Graphics gfx = screenGraphics;
			if (!blocked) {
				// Creature AI waits for the second frame after a fade-in and pauses while a notice
				// is open. Setting the counter to 6 keeps it past the threshold afterwards.
				if (!awaitingMessage && ++idleCounter > 1) {
					idleCounter = 6;
					updateActors();
				}
				updateCamera();
				turn: {
					if (screenId == 4) {
						player.update(frameTime);
						processTriggers();
						// Once the death animation has finished, casting is cancelled and the
						// respawn state takes over; the rest of the turn is skipped.
						if (player.dying) {
							if (player.currentAnim().finished) {
								player.dying = false;
								skillCasting = false;
								setState(7);
								break turn;
							}
						} else {
							// Battle keys map to choices: keyBindings[7] gives 0 (item slot 7),
							// [10] gives 1 (the skill) and [8] gives 2 (item slot 8). Each choice
							// produces an action code or -1.
							if (Config.battleMode) {
								int result;
								search: {
									int choice;
									if (wasKeyPressed(keyBindings[7])) {
										choice = 0;
									} else if (wasKeyPressed(keyBindings[10])) {
										choice = 1;
									} else if (wasKeyPressed(keyBindings[8])) {
										choice = 2;
									} else {
										result = -1;
										break search;
									}
									int skillIndex = Config.skillSlots[choice][1];
									switch (choice) {
									case 1:
										player.inputMode = 1;
										if (!player.canUseSkill) {
											showHint("\u65e0\u6cd5\u4f7f\u7528\u6280\u80fd\uff01", 1);
											result = -1;
											break;
										}
										if (player.skills[skillIndex].ready) {
											// A skill needs it to be ready and rage within 2 of
											// the maximum.
											if (player.rage < player
													.maxRage() - 2) {
												showHint("\u6012\u6c14\u672a\u6ee1", 1);
												result = -1;
												break;
											}
											clearKeys();
											player.busy = false;
											attackStarted = false;
											actionPending = false;
											player.face(player.direction);
											// The cast lasts skillDuration (5000 ms) from now and
											// makes the skill not ready.
											skillCasting = true;
											skillStarted = false;
											skillStartTime = frameTime;
											choice = 1;
											player.skills[skillIndex].ready = false;
											result = choice;
										} else {
											showHint("\u65e0\u6cd5\u4f7f\u7528\u6280\u80fd\uff01", 1);
											result = -1;
										}
										break;
									case 2: {
										player.inputMode = 1;
										Item item;
										// The second item needs a count above 0, its ready flag
										// and no cast in progress. Using it consumes one and
										// starts a 5000 ms cooldown.
										if ((item = player.getItem(8)).count() > 0 && item.isReady && !skillCasting) {
											clearKeys();
											player.action = player.direction;
											player.busy = false;
											actionPending = false;
											attackStarted = false;
											item.isReady = false;
											item.timeout = 5000L;
											skillStarted = false;
											item.setCount(item.count() - 1);
											choice = 2;
											result = choice;
										} else {
											showHint("\u65e0\u6cd5\u4f7f\u7528\u9053\u5177\uff01", 1);
											choice = -1;
											result = choice;
										}
										break;
									}
									default: {
										Item item = player.getItem(7);
										// The first item is spent through useItem and then waits
										// 300 ms.
										if (player.useItem(7, player) && item.isReady) {
											item.isReady = false;
											item.timeout = 300L;
											result = choice;
										} else {
											showHint("\u65e0\u6cd5\u4f7f\u7528\u9053\u5177\uff01", 1);
											result = -1;
										}
										break;
									}
									}
								}
								pendingSkillAction = result;

								// While casting, each frame drains 10% of maximum rage, for
								// example 10 of 100. When skillDuration has passed, casting ends
								// and enemy attacks are checked at once.
								if (skillCasting) {
									if (frameTime - skillStartTime > skillDuration) {
										player.inputMode = 1;
										skillCasting = false;
										player.currentAnim().finished = true;
										player.setCasting(false);
										checkHits();
									} else {
										player.addRage(-((player.maxRage() * 10) / 100));
										player.setCasting(true);
										playSkillAction(1);
										player.performAction();
									}
								}
							}
							// An item or skill chosen this frame runs immediately, unless a cast
							// is in progress.
							if (!Config.battleMode || pendingSkillAction <= -1 || skillCasting) {
								if (skillCasting) {
									player.busy = false;
								}
							} else {
								player.setCasting(false);
								playSkillAction(pendingSkillAction);
								player.performAction();
							}
							// The attack key starts one attack per press. If the swing connects,
							// measureDash sizes the dash, and level 9 or higher raises
							// highLevelFlag.
							if (!skillCasting && player.canAttack && (isKeyAny(keyBindings[4]) || isKeyAny(0x10000)) && !player.busy
									&& Config.battleMode) {
								if (!attackStarted) {
									int skill = player.attackPose();
									player.playAnimation(Unit.units[selectedIndex], skill, true);
									attackStarted = true;
									player.action = -4;
									player.startAttack();
									if (player.hitTarget()) {
										actionPending = true;
										effectCounter = 0;
										measureDash();
										if (player.level >= 9) {
											highLevelFlag = true;
										}
									}
								}
							} else if (isKeyDown(keyBindings[3])
									|| isKeyDown(8192)) {
								pickUpLoot();
								if (player.busy) {
									player.canAttack = false;
									attackStarted = true;
									player.busy = false;
								} else if (skillCasting
										|| (player.direction == 3 && player
												.currentAnim().pose == 3)) {
									if (player.canMove) {
										int moveCommand;
										if (skillCasting) {
											moveCommand = canSlideTo(player.currentAnim(), 3, 3, true);
										} else {
											moveCommand = canSlideTo(player.currentAnim(), 3, player.currentAnim().speed, true);
										}
										// canSlideTo returns a packed direction and distance,
										// which moveActor unpacks.
										moveActor(player, moveCommand);
									} else {
										showHint("\u65e0\u6cd5\u79fb\u52a8\uff01", 1);
									}
								} else {
									player.face(3);
									attackStarted = false;
									player.playAnimation(Unit.units[Config.heroIndex], 3, true);
								}
							} else if (isKeyDown(keyBindings[2])
									|| isKeyDown(4096)) {
								pickUpLoot();
								if (player.busy) {
									player.canAttack = false;
									attackStarted = true;
									player.busy = false;
								} else if (skillCasting
										|| (player.direction == 2 && player
												.currentAnim().pose == 2)) {
									if (player.canMove) {
										int moveCommand;
										if (skillCasting) {
											moveCommand = canSlideTo(player.currentAnim(), 2, 3, true);
										} else {
											moveCommand = canSlideTo(player.currentAnim(), 2, player.currentAnim().speed, true);
										}
										moveActor(player, moveCommand);
									} else {
										showHint("\u65e0\u6cd5\u79fb\u52a8\uff01", 1);
									}
								} else {
									player.face(2);
									attackStarted = false;
									player.playAnimation(Unit.units[Config.heroIndex], 2, true);
								}
							} else if (isKeyDown(keyBindings[0])
									|| isKeyDown(16384)) {
								pickUpLoot();
								if (player.busy) {
									player.canAttack = false;
									attackStarted = true;
									player.busy = false;
								} else if (skillCasting
										|| (player.direction == 0 && player
												.currentAnim().pose == 0)) {
									if (player.canMove) {
										int moveCommand;
										if (skillCasting) {
											moveCommand = canSlideTo(player.currentAnim(), 0, 3, true);
										} else {
											moveCommand = canSlideTo(player.currentAnim(), 0, player.currentAnim().speed, true);
										}
										moveActor(player, moveCommand);
									} else {
										showHint("\u65e0\u6cd5\u79fb\u52a8\uff01", 1);
									}
								} else {
									player.face(0);
									attackStarted = false;
									player.playAnimation(Unit.units[Config.heroIndex], 0, true);
								}
							} else if (isKeyDown(keyBindings[1])
									|| isKeyDown(32768)) {
								pickUpLoot();
								if (player.busy) {
									player.canAttack = false;
									attackStarted = true;
									player.busy = false;
								} else if (skillCasting
										|| (player.direction == 1 && player
												.currentAnim().pose == 1)) {
									if (player.canMove) {
										int moveCommand;
										if (skillCasting) {
											moveCommand = canSlideTo(player.currentAnim(), 1, 3, true);
										} else {
											moveCommand = canSlideTo(player.currentAnim(), 1, player.currentAnim().speed, true);
										}
										moveActor(player, moveCommand);
									} else {
										showHint("\u65e0\u6cd5\u79fb\u52a8\uff01", 1);
									}
								} else {
									player.face(1);
									attackStarted = false;
									player.playAnimation(Unit.units[Config.heroIndex], 1, true);
								}
							} else if (wasKeyPressed(keyBindings[9]) && !player.busy) {
								player.direction = 1;
								player.lastDirection = player.direction;
								player.action = player.direction;
								if (player.taskHint != null) {
									showNotice("\u63d0\u793a\uff1a" + player.taskHint);
								} else {
									showNotice("\u63d0\u793a\uff1a\u4f60\u5f53\u524d\u6ca1\u6709\u63a5\u5230\u4efb\u4f55\u4efb\u52a1\uff01");
								}
							} else if (wasKeyPressed(1024)) {
								if (stageChapter > -1) {
									toggleBoard();
								}
							} else {
								// With no key, the hero idles and any dash in progress advances.
								player.currentAnim().idle = true;
								updateDash();
							}
						}
						// Drawing order: tiles first, then attacks are resolved against bodies,
						// the hero is animated, overlay sprites are drawn, and any fade goes on
						// top.
						drawViewport(cameraLeft, cameraTop);
						updateActors(screenGraphics);
						player.animate();
						player.tick(System.currentTimeMillis());
						// rotationAngle advances by 20 degrees per frame and wraps after passing
						// 360.
						if (rotationAngle > 360) {
							rotationAngle -= 360;
						}
						rotationAngle += 20;
						MapView.draw(screenGraphics, cameraLeft, cameraTop);
						drawFade(screenGraphics);
						if (!awaitingMessage && !player.dying) {
							if (player.hasTrigger()) {
								if (!triggerDone()) {
									runTrigger();
								}
								if (player.triggerCount() == 0) {
									player.clearTrigger();
								}
							}
							// Pose 20 of Config.poseTable for the hero's type is the casting pose.
							// Casting is switched off once that animation finishes.
							byte castAnim = Config.poseTable[20][player.typeIndex()];
							if (player.currentAnim().pose == castAnim && player.currentAnim().finished) {
								player.setCasting(false);
							}
						}
						if (Config.battleMode) {
							drawActors();
						}
						// Enemy attacks are checked every frame, and contacts that no longer
						// overlap are dropped.
						checkHits();
						pruneGroups();
						// The hero counts as busy during menus, pending attacks, hurt time,
						// cutscenes and action codes -4 and -5. Busy blocks new attacks and picks
						// up the next move as a cancel.
						if (inMenu || actionPending || player.isHurt() || cutsceneActive
								|| player.action == -4 || player.direction == -5) {
							player.busy = true;
						} else {
							player.busy = false;
						}
						player.updateTimers(frameTime);
					}
				}
				drawHud(gfx);
				if (focusActor != null && !focusActor.equals(player.linkedActor)) {
					int current = focusActor.hp;
					int max = focusActor.maxHp;
					Sprite.resetClip(gfx);
					// The bar is 40 pixels wide with 38 inside, so 50 of 100 health fills 19
					// pixels.
					drawProgressBar(gfx, 278, 30, 40, 5, (current * 38) / max);
				}
				if (useAltScene) {
					sceneRenderer.draw(gfx, npcData.frames, cameraLeft,
							cameraTop);
				}
			} else {
				updateCamera();
				drawViewport(cameraLeft, cameraTop);
				MapView.draw(screenGraphics, cameraLeft, cameraTop);
			}
			// the chapter menu answers its soft keys (left confirms, right goes back) before the map's own menus take them
			if (inMenu && wasKeyPressed(131072 | 262144)) {
				dialog.paintDialog(screenGraphics);
			}
			if (!cutsceneActive) {
				// Soft keys open menus only when no direction was pressed this frame. Left opens
				// the menu unless a level-up is pending; right opens the dialog while the hero is
				// alive.
				if (screenId == 4 && !actionPending && !cutsceneActive && !blocked
						&& !wasKeyPressed(4112) && !wasKeyPressed(8256)
						&& !wasKeyPressed(16388) && !wasKeyPressed(33024)) {
					if (wasKeyPressed(131072)) {
						if (!blocked && !player.canLevelUp()) {
							initGameState();
							menuOpen = true;
							((ShopScreen) screen).selectedMenu = 0;
							((ShopScreen) screen).buildLayouts();
							menuIndex = 0;
							slotIndex = -1;
						}
					} else if (wasKeyPressed(262144) && player.hp > 0) {
						initGameState();
						dialogOpen = true;
						needsRedraw = true;
						((ShopScreen) screen).selectedMenu = 0;
					}
				}
			}
			if (!blocked) {
				dialog.paintDialog(screenGraphics);
			}
			// Level-up: the hero stops in battle, plays the level-up pose, and has stats
			// recalculated and health and rage refilled. Returning early skips the loading resume
			// below until the next frame.
			if (!actionPending && player.canLevelUp() && screenId == 4) {
				if (Config.battleMode) {
					player.move(0, 0, true);
				}
				byte levelUpAnim = Config.poseTable[22][0];
				player.playAnimation(Unit.units[selectedIndex], levelUpAnim, true);
				player.levelUp();
				attackStarted = true;
				player.action = -4;
				showHint("\u5347\u7ea7", 2);
				pendingAction = -2;
				player.recalcStats();
				player.restoreHp();
				player.restoreRage();
				player.clearEffects();
				player.busy = false;
				return;
			}
			// One-shot resume after a load: the hero continues on the first ordinary play frame.
			if (loading) {
				loading = false;
				resumePending = false;
				player.resume();
			}
			break;
		}
		case 5: {
			Graphics gfx = screenGraphics;
			drawSceneLayers(gfx, 0);
			// The prompt appears once the title animation (pose 1) has finished, blinking on three
			// frames of six. Only after that does any key lead to the main menu.
			if (npc.pose == 1 && npc.finished) {
				gfx.setClip(0, 200, 320, 30);
				if (blinkCounter % 6 > 1 && blinkCounter % 6 < 5) {
					TextDraw.drawText(gfx, "请按任意键继续", 0xffffff, 0, 0, 200, 320, 30, 495, 3);
				}
				continueShown = true;
			}
			if (anyKeyPressed() && continueShown) {
				setState(3);
				releaseMenuResources();
				loadRecordStore("ZhenII_Loader_hytx");
			}
			clearKeys();
			break;
		}
		case 7: {
			Graphics gfx = screenGraphics;
			updateCamera();
			drawViewport(cameraLeft, cameraTop);
			MapView.draw(gfx, cameraLeft, cameraTop);
			// Respawn: contacts and messages are cleared, the hero is revived with skills reset,
			// and the last mapId reloads behind a transition.
			loadingFlag = true;
			if (true != false) {
				flushGroups();
				awaitingMessage = false;
				cutsceneActive = false;
				UiDraw.clearCache();
				player.action = 0;
				respawn();
				loadingFlag = false;
				player.revive();
				player.resetSkills();
				player.refreshSkills();
				scheduleLoad(mapId, -1, -1, (short) midiIndex, false, false);
			}
			break;
		}
		case 8:
			// Opening scene of a new game. Scroll layers draw while redrawScene is set, and the
			// scripted action is advanced without drawing the map.
			if (redrawScene) {
				Graphics graphics = canvasGraphics;
				paintLayers(graphics);
				if (pendingTaskId > -1) {
					MapView.draw(graphics, 0, 0);
				}
				updatePending(false);
			}
			dialog.paintDialog(screenGraphics);
			drawFade(screenGraphics);
			// Once flags[3] is 2, the first stage is built. Map data, back buffer, view and
			// waypoints come first, the sprite mask before the hero attaches, and the creatures
			// after refreshUnits has collected them.
			if (flags[3] == 2) {
				releaseScene();
				loadPlayData();
				messageStart = frameTime;
				firstChapterOnly = true;
				stageLocked = true;
				pendingSlot = -1;
				awaitingMessage = false;
				cutsceneActive = false;
				Config.freshStart = true;
				Config.battleMode = false;
				Unit.loadLevel(0);
				selectStage(0);
				loadMap(Unit.mapIndex);
				createBackBuffer();
				initMapView();
				assignWaypoints();
				loadResourceMask();
				updateWaypoints();
				// The hero attaches to the unit at Config.heroIndex and starts at that unit's
				// start point.
				if (player == null) {
					player = new Config(Unit.units[Config.heroIndex]);
				} else {
					player.attach(Unit.units[Config.heroIndex]);
				}
				player.currentAnim().hidden = false;
				player.setPosition(Unit.units[Config.heroIndex].startX, Unit.units[Config.heroIndex].startY);
				if (Config.battleMode) {
					player.enterBattle();
				}
				player.placeOnMap();
				heroSide = new Actor[2];
				heroSide[0] = player;
				// A new game starts with only the first chapter unlocked.
				chapterCount = 0;
				setCameraTarget(Unit.units[0], false, true);
				refreshUnits();
				loadActors(creatureIdCount, creatureIds);
				resetCreatureIds();
				playMusic(1);
				applyItemTable(itemTable);
				player.restoreDefaults();
				player.applyEquipment();
				player.refreshSkills();
				player.refreshStats();
				player.restoreHp();
				setState(4);
				startTransition(true);
				// Scene 1 is positioned at its label and slot 0 deactivated at once. The fade-in's
				// end reactivates it through resumeScript.
				playScript(0, 1);
				stopScript(scriptSlots[0]);
			}
			clearKeys();
			break;
		case 9:
			// Cutscene state: any cast is cancelled. The bars grow one pixel per frame and the
			// script resumes when they are nearly full.
			if (skillCasting) {
				player.setCasting(false);
			}
			skillCasting = false;
			applyCamera(screenGraphics);
			if (barHeight < barMaxHeight) {
				drawGame();
				drawHud(canvasGraphics);
				drawLetterbox(screenGraphics, true);
				// At barMaxHeight - 1, that is 19 of 20, the script is resumed for the frame that
				// completes the bars.
				if (barHeight >= barMaxHeight - 1) {
					resumeScript();
				}
				break;
			}
			checkMessageInput();
			// updatePending draws the scene and reports when the action the script waits on is
			// complete.
			updatePending(true);
			drawLetterbox(screenGraphics, true);
			dialog.paintDialog(screenGraphics);
			if (fadeType == fillFadeType) {
				drawFade(screenGraphics);
			}
			break;
		case MENU_SOUND:
			paintScreen(canvasGraphics, menuTitles[2]);
			// With menuIndex -1 the left and right keys (masks 4112 and 8256) change musicMode
			// within 0 to 8 and restart the track. Raising it also enables music.
			if (menuIndex == -1) {
				if (wasKeyPressed(4112)) {
					if (slotIndex == 0) {
						if (--musicMode < 0) {
							musicMode = 0;
						}
						playMusic(midiIndex);
					}
				} else if (wasKeyPressed(8256)) {
					if (slotIndex == 0) {
						musicEnabled = true;
						if (musicMode < 8) {
							musicMode++;
							playMusic(midiIndex);
						}
					}
				} else if (wasKeyPressed(262144)) {
					menuIndex = 0;
					slotIndex = 0;
					setState(3);
				}
			} else if (!wasKeyPressed(131072) && !wasKeyPressed(65568)) {
				if (wasKeyPressed(262144)) {
					menuIndex = -1;
				}
			} else {
				// Confirming outside volume mode snapshots the bindings and writes them to the
				// key-binding store.
				copyKeyBindings();
				saveRecord("ZhenII_KeyValue_hytx");
				menuIndex = -1;
			}
			clearKeys();
			break;
		case 12:
			paintScreen(canvasGraphics, menuTitles[1]);
			// Save slot list with two slots that wrap: up from slot 0 goes to slot 1. Confirm
			// opens the slot's action menu.
			if (wasKeyPressed(16388)) {
				counters[3] = 1;
				if (--slotIndex < 0) {
					slotIndex = 1;
				}
			} else if (wasKeyPressed(33024)) {
				counters[3] = 1;
				if (++slotIndex > 1) {
					slotIndex = 0;
				}
			} else if (wasKeyPressed(131072) || wasKeyPressed(65568)) {
				setState(2);
			} else if (wasKeyPressed(262144)) {
				releaseMenuResources();
				setState(3);
				menuIndex = 0;
			}
			clearKeys();
			break;
		case 13:
			paintScreen(canvasGraphics, menuTitles[2]);
			// Key grid of 3 columns by 4 rows over slotIndex 0 to 11, with wrapping. Left from
			// column 0 adds 2, up from row 0 adds 9, so up from cell 1 lands on cell 10.
			if (menuIndex == -1) {
				if (wasKeyPressed(4112)) {
					if (slotIndex % 3 == 0) {
						slotIndex += 2;
					} else {
						slotIndex--;
					}
				} else if (wasKeyPressed(8256)) {
					if (slotIndex % 3 == 2) {
						slotIndex -= 2;
					} else {
						slotIndex++;
					}
				} else if (wasKeyPressed(16388)) {
					if (slotIndex / 3 == 0) {
						slotIndex += 9;
					} else {
						slotIndex -= 3;
					}
				} else if (wasKeyPressed(33024)) {
					if (slotIndex / 3 == 3) {
						slotIndex -= 9;
					} else {
						slotIndex += 3;
					}
				} else if (wasKeyPressed(131072) || wasKeyPressed(65568)) {
					menuIndex = 0;
				} else if (wasKeyPressed(262144)) {
					saveRecord("ZhenII_KeyValue_hytx");
					slotIndex = 0;
					setState(MENU_SOUND);
					menuIndex = -1;
				}
			} else {
				if (wasKeyPressed(16388)) {
					if (--menuIndex < 0) {
						menuIndex = 0;
					}
				} else if (wasKeyPressed(33024)) {
					if (++menuIndex > 11) {
						menuIndex = 11;
					}
				} else if (wasKeyPressed(131072) || wasKeyPressed(65568)) {
					// Assigning a key first unbinds it from every other action, so one key never
					// drives two actions. For example, giving key 5 (mask 32) to action 7 leaves
					// action 4 with mask 0.
					int slot = menuIndex;
					int key = keyBindingSource[slotIndex];
					for (int idx = 0; idx < keyBindings.length; idx++) {
						if (keyBindings[idx] == key) {
							keyBindings[idx] = 0;
						}
					}
					keyBindings[slot] = key;
					menuIndex = -1;
				} else if (wasKeyPressed(262144)) {
					menuIndex = -1;
				}
			}
			clearKeys();
			break;
		// Help pages: left and right step through slotIndex pages with wrapping, and back returns
		// to the main menu.
		case 15:
			paintScreen(canvasGraphics, menuTitles[3]);
			if (wasKeyPressed(4112)) {
				if (--menuIndex < 0) {
					menuIndex = slotIndex - 1;
				}
			} else if (wasKeyPressed(8256)) {
				if (++menuIndex > slotIndex - 1) {
					menuIndex = 0;
				}
			} else if (!wasKeyPressed(131072) && wasKeyPressed(262144)) {
				UiDraw.clearCache();
				helpText = null;
				contactInfo = null;
				setState(3);
				menuIndex = 0;
			}
			clearKeys();
			break;
		case 16:
			paintScreen(canvasGraphics, menuTitles[4]);
			if (!wasKeyPressed(4112) && !wasKeyPressed(8256) && !wasKeyPressed(131072) && wasKeyPressed(262144)) {
				UiDraw.clearCache();
				helpText = null;
				contactInfo = null;
				setState(3);
				menuIndex = 0;
			}
			clearKeys();
			break;
		// Logo screen. run() holds each logo for its time and then advances currentLogo, so this
		// state only draws.
		case 18: {
			Graphics gfx = screenGraphics;
			if (currentLogo < logoCount) {
				fillScreen(gfx, logoColor[currentLogo]);
				if (logoImages[currentLogo] != null) {
					Sprite.drawFullImage(gfx, logoImages[currentLogo], 0, 160, 120, Graphics.HCENTER | Graphics.VCENTER);
				}
			}
			break;
		}
		case MENU_QUIT_CONFIRM:
			paintScreen(canvasGraphics, "提示");
			// Confirm leaves the game: the loop is stopped and the platform opens the link.
			if (wasKeyPressed(131072)) {
				keepRunning = false;
				try {
					Midlet.instance.platformRequest(pendingUrl);
				} catch (Exception ex) {
				}
			} else if (wasKeyPressed(262144)) {
				UiDraw.clearCache();
				setState(3);
				menuIndex = 0;
			}
			clearKeys();
			break;
		case 23: {
			Graphics gfx;
			fillScreen(gfx = screenGraphics, 0);
			TextDraw.drawText(gfx, "开启音乐？", 0xffffff, 0, 0, 0, 320, 240, 495, 3);
			TextDraw.drawText(gfx, "是", 0xffffff, 0, 0, 0, 320, 240, 495, 36);
			TextDraw.drawText(gfx, "否", 0xffffff, 0, 0, 0, 320, 240, 495, 40);
			// Yes sets music to step 4; no turns music off. Both continue to the loading state 0.
			if (wasKeyPressed(131072)) {
				musicEnabled = true;
				musicMode = 4;
				setState(0);
			} else if (wasKeyPressed(262144)) {
				musicEnabled = false;
				musicMode = 0;
				setState(0);
			}
			break;
		}
		case 24: {
			Graphics gfx = screenGraphics;
			// Shows a wait panel. Once loadTick has passed 1, equipment is applied, a success
			// message is shown unless a held message is open, and the previous state returns.
			int ticks = loadTick++;
			Graphics graphics = gfx;
			int boxW = (charWidth * 5) + 20;
			int boxX = (320 - boxW) >> 1;
			dialog.drawPanel(graphics, 1, boxX, 103, boxW, 34, -1);
			Sprite.resetClip(graphics);
			TextDraw.drawText(graphics, "请稍候...", 7287808, 16777121, boxX + 5, 108, boxW - 10, 24, 0, 3);
			if (ticks > 1) {
				player.applyEquipment();
				if (messagePriority != 3 && messagePriority != 2) {
					setMessageLines("成功装备", 1, 0);
					messagePosition = 0;
					messageColor = 1;
				}
				setState(previousState);
			}
			clearKeys();
			break;
		}
		case 30:
			drawExitConfirm(screenGraphics);
			// Left soft key keeps playing; right soft key moves to the second exit page.
			if (wasKeyPressed(131072)) {
				setState(3);
				exitImage = null;
			} else if (wasKeyPressed(262144)) {
				exitPending = true;
				setState(31);
			}
			break;
		case 31:
			drawExitConfirm(screenGraphics);
			// On the second page, left opens the link and right stops the loop, which ends the
			// app.
			if (wasKeyPressed(131072)) {
				openUrl(pendingUrl);
			} else if (wasKeyPressed(262144)) {
				keepRunning = false;
			}
			break;
		default:
			break;
		}
		// Overlays drawn after every state's own content.
		if (messageActive) {
			paintMessage(screenGraphics);
		}
		Graphics gfx = screenGraphics;
		// Soft-key icons: index 0 at the left corner and index 1 at the right, shown according to
		// which menus are open in state 4.
		switch (screenId) {
		case 2:
		case 12:
		case 13:
			drawCommandIcon(gfx, 0, 0);
			drawCommandIcon(gfx, 1, 1);
			break;
		case 4:
			if (dialogOpen) {
				if (ShopScreen.mode != 8 && !boardOpen) {
					drawCommandIcon(gfx, 0, 0);
				}
				drawCommandIcon(gfx, 1, 1);
			} else if (boardOpen) {
				drawCommandIcon(gfx, 1, 1);
			} else if (ShopScreen.shopMode) {
				if (ShopScreen.getInstance().cursor > -1) {
					drawCommandIcon(gfx, 0, 0);
				}
				drawCommandIcon(gfx, 1, 1);
			} else if (backHintOnly) {
				drawCommandIcon(gfx, 1, 1);
			} else if (menuOpen && UiDraw.mode != 3) {
				if (ShopScreen.inSubMenu) {
					drawCommandIcon(gfx, 0, 0);
				}
				drawCommandIcon(gfx, 1, 1);
			}
			break;
		case MENU_SOUND:
		case 15:
		case 16:
			drawCommandIcon(gfx, 1, 1);
			break;
		case MENU_QUIT_CONFIRM:
			drawCommandIcon(gfx, 0, 0);
			drawCommandIcon(gfx, 1, 1);
			break;
		default:
			break;
		}
		Graphics barGfx = screenGraphics;
		// Reward bar: one line at y = 40, kept for 2000 ms after showReward.
		if (messageVisible) {
			if (frameTime - messageTime > 2000L) {
				messageVisible = false;
			}
			int barH = TextDraw.lineHeight + 8;
			Sprite.setClip(barGfx, 0, 40, 320, barH);
			TextDraw.drawBox(barGfx, 1, 41, 318, barH - 2, 0xfffff5a0);
			barGfx.setColor(0xb0b0ad);
			barGfx.fillRect(1, 41, 318, 1);
			barGfx.fillRect(1, 40 + barH - 2, 318, 1);
			barGfx.setColor(0);
			barGfx.drawRect(0, 40, 319, barH - 1);
			TextDraw.drawText(barGfx, messageText, 0, 0, 0, 40, 320, barH, 0, 3);
		}
		if (messageOpen) {
			paintMessage(screenGraphics);
		}
		// The transition is painted over everything else, so it hides the state underneath.
		paintTransition(screenGraphics);
		if (circledKeyUsed) {
			gfx = screenGraphics;
			if (circledKeyUsed) {
				gfx.setClip(0, 0, 320, 35);
				gfx.setColor(0);
				gfx.fillRect(0, 0, 320, 30);
				gfx.setColor(0xffffff);
				gfx.drawString("请双击左下角按键切换至数字键盘", 160, 2,
						Graphics.HCENTER | Graphics.TOP);
			}
		}
	}

    /**
     * Starts a shake of d shaken frames, spread over 2d calls to applyCamera.
     */
    public static void resetShake(int d) {
        shakeCounter = 0;
        shakeLimit   = d * 2;
    }

    /**
     * Restores the base translation, then on odd shake counts offsets by 1 to 3 pixels in x and 4
     * to 8 in y.
     */
    private void applyCamera(Graphics surface) {
        int translateX = surface.getTranslateX(), translateY = surface.getTranslateY();
        surface.translate(baseTranslateX - translateX, baseTranslateY - translateY);
        if (shakeCounter % 2 == 1) {
            surface.translate(randomRange(0x1, 0x3), randomRange(0x4, 0x8));
        }

        if (shakeCounter < shakeLimit) {
            shakeCounter++;
        }
    }

    /**
     * Starts a fade that lasts duration frames. drawFade advances it one step per call.
     */
    public static void startFade(int duration, int type) {
        fadeStep = 0;
        fadeLimit = duration;
        fadeType = type;
    }

    /**
     * Fill fade: the grey level starts at 255 (white) and drops by 2 per frame, reaching 127 at
     * step 64 and black from step 128. Type 0 draws a frame of uiSprite instead, except on stage
     * 0.
     */
    private static void drawFade(Graphics currentScreenGraphics) {
        if (fadeStep < fadeLimit) {
            int fadeValue;
            if ((fadeValue = 255 - (fadeStep << 1)) < 0) {
                fadeValue = 0;
            }
            if (fadeType == fillFadeType) {
                fillScreen(currentScreenGraphics, fadeValue << 16 | fadeValue << 8 | fadeValue);
            } else if (fadeType == 0 && currentStage != 0) {
                UiDraw.drawUnitFrame(currentScreenGraphics, uiSprite, 160, 120, 1, 0, false, false);
            }
            fadeStep++;
            return;
        }
        fadeType = -1;
    }

    /**
     * Icons are 19 by 19 pixels, side by side in /command.png. Normally they sit at y = 220 in the
     * bottom corners (x = 1 or 300); with a menu, board or shop open they move up to y = 202 at x
     * = 73 or 226.
     */
    private static void drawCommandIcon(Graphics surface, int iconIndex, int iconSide) {
        if (backdrop == null) {
            backdrop = loadImage("/command.png");
        }
        int i = 220;
        int j;

        if (iconSide == 0) {
            j = 1;
        } else {
            j = 300;
        }

        if (menuOpen || boardOpen || ShopScreen.shopMode) {
            i = 202;
            if (iconSide == 0) {
                j = 73;
            } else {
                j = 226;
            }
        }

        Sprite.drawTransformed(surface, backdrop, iconIndex * 19, 0, 19, 19, 0, j, i);
    }

    /**
     * Draws text row 65 as a bordered box over most of the screen. x, y and page are not read.
     */
    public static void drawHelpScreen(Graphics surface, int x, int y, int page)
    {
        Sprite.resetClip(surface);
        dialog.drawTextBox(surface, textTable[65], 2, 5, 5, 310, 230, 40, true);
    }

    /**
     * Help and about texts for states 15 and 16. Backquote sequences are markup read by the text
     * drawer.
     */
    public final void initText() {
        helpText = "`sH<特殊功能介绍>`d\n自动使用药品：当主角生命值不足时，系统会自动使用背包内的药品为主角恢复生命。\n强化：通过强化石可对武器的威力进行强化，从而使武器威力翻倍。\n`sH<游戏操作>`d\n左软键：菜单，确定\n右软键：系统，返回\n行走：方向键或数字键2468\n攻击：确认键或5键\n触发对话：确认键或5键\n\n7键：烤肉快捷键\n9键：使用战神之石\n0键：无双快捷键\n*键：任务提示\n#键：小地图快捷键";

        contactInfo = "内容提供:\n示例工作室\n示例发行方代理发行\n客服联系人:王明\n电话:0000000000\nemail: support@mail.example\n";
    }

    /**
     * True only outside menus, dialogs, loading and the respawn state.
     */
    public static boolean isIdle() {
        if (!menuOpen && !dialogOpen && !loading && screenId != 7) {
            return true;
        }
        return false;
    }

    /**
     * Keeps at most three units; later ones are ignored.
     */
    public static void addUnit(Unit walker) {
        if (unitCount > 2) {
            return;
        }
        units[unitCount] = walker;
        unitCount++;
    }

    public static boolean canContinue() {
        if (screenId == 9) {
            return false;
        }
        return true;
    }

    /**
     * Bars of barHeight at the top and bottom edges, growing or shrinking by one pixel per call.
     * From 0, full height takes 20 frames.
     */
    private void drawLetterbox(Graphics surface, boolean grow) {
        surface.setClip(0, 0, 320, 240);
        surface.setColor(0);
        surface.fillRect(0, 0, 320, barHeight);
        surface.fillRect(0, 240 - barHeight, 320, barHeight);
        if (grow) {
            if (barHeight < barMaxHeight) {
                barHeight++;
            }
        } else if (barHeight > 0) {
            barHeight--;
        }
    }

    /**
     * Draws the map, or the scroll layers when any exist, without input or actors.
     */
    private void drawGame() {
        updateCamera();
        if (layerCount > 0) {
            paintLayers(screenGraphics);
        } else {
            drawViewport(cameraLeft, cameraTop);
            MapView.draw(screenGraphics, cameraLeft, cameraTop);
        }
    }

    /**
     * Stops the current script and resets the bars, so the cutscene state grows them from 0.
     */
    public final void enterStage() {
        stopScript(currentScript);
        barHeight = 0;
    }

    // Advances the pending scripted action and resumes the script once it is done.
    private void updatePending(boolean drawScene) {
        // When drawScene is set, the scene is drawn first: the layers alone if any exist,
        // otherwise the tiles, hero and overlay.
        if (drawScene) {
            updateCamera();

            if (layerCount > 0) {
                paintLayers(screenGraphics);
                return;
            }
            drawViewport(cameraLeft, cameraTop);
            if (player != null) {
                player.paint();
            }
            MapView.draw(screenGraphics, cameraLeft, cameraTop);
        }
        switch (pendingAction) {
            // -2 stands the hero once. This happens when the hero is drawn, and the wait ends
            // without resuming the script.
            case -2:
                if (drawScene) {
                    if (player != null) {
                        player.mode = 0;
                        player.setActive(false);
                        player.paint();
                        standHero();
                    }
                }
                pendingAction = -1;
                break;
            // 0 waits for currentUnit's animation to finish.
            case 0:
                currentUnit.update();
                if (currentUnit.finished) {
                    actionDone = true;
                }
                break;
            case 1:
                // 1 waits until the camera has reached its target, after the target is clamped to
                // the same range the camera is.
                int c = clamp(targetOffsetX, cameraMinX, mapMaxXOffset);
                int d = clamp(targetOffsetY, cameraMinY, mapMaxYOffset);

                if (cameraLeft == c && cameraTop == d) {
                    actionDone = true;
                }
                break;
            case 2:
                // 2 moves each scripted unit toward moveTarget by at most moveTarget[2] pixels per
                // axis per frame. From (10, 10) to (20, 10) at speed 4 it passes 14 and 18 before
                // arriving. Arrived units leave the list, and the wait ends when the list is
                // empty.
                for (int i = 0; i < unitCount; i++) {
                    Unit unit;
                    if ((unit = units[i]).moveTarget[0] == unit.posX && unit.moveTarget[1] == unit.posY) {
                        int arrivedIndex = i;

                        if (i < unitCount - 1) {
                            units[arrivedIndex] = null;

                            System.arraycopy(units, arrivedIndex + 1, units, arrivedIndex, unitCount - arrivedIndex - 1);
                            units[unitCount - 1] = null;
                            unitCount--;
                        } else {
                            units[arrivedIndex] = null;
                            unitCount--;
                        }

                        // An arriving hero unit hands its position to the player and stands; a
                        // unit with a follower moves the follower onto itself and faces its
                        // direction.
                        if (unit.equals(player.getHero())) {
                            player.setPosition(unit.posX, unit.posY);
                            autoAttack = false;
                            standHero();
                        } else if (unit.follower != null) {
                            unit.follower.setPosition(unit.posX, unit.posY);
                            unit.setAnimation(4 + unit.follower.direction, true);
                        } else if (player.getHero().equals(unit)) {
                            standHero();
                        }
                    }
                    unit.posX = clamp(unit.moveTarget[0], unit.posX - unit.moveTarget[2], unit.posX + unit.moveTarget[2]);
                    unit.posY = clamp(unit.moveTarget[1], unit.posY - unit.moveTarget[2], unit.posY + unit.moveTarget[2]);
                }
                if (unitCount <= 0) {
                    actionDone = true;
                }
                break;
            // 3 waits until no notice is open.
            case 3:
                if (!awaitingMessage) {
                    actionDone = true;
                }
                break;
            case 4:
                Unit u = Unit.pool[unitIndex];
                if (u.finished || u.removed) {
                    actionDone = true;
                }
                break;
            case 5:
                if (shakeCounter >= shakeLimit) {
                    actionDone = true;
                }
                break;
            case 6:
                // Fade is done.
                if (fadeStep >= fadeLimit) {
                    actionDone = true;
                }
                break;
            default:
                break;
        }
        // Any completed wait clears the action and hands control back to the script.
        if (actionDone) {
            pendingAction = -1;
            resumeScript();
        }
    }

    private static void fillScreen(Graphics surface, int fillColor) {
        Sprite.resetClip(surface);
        surface.setColor(fillColor);
        surface.fillRect(0, 0, 320, 240);
    }

    /**
     * Black fill; the last argument is not read.
     */
    private static void fillArea(Graphics surface, int areaX, int areaY, int areaWidth, int areaHeight, int k) {
        Sprite.resetClip(surface);
        surface.setColor(0);
        surface.fillRect(areaX, areaY, areaWidth, areaHeight);
    }

    private void initGame() {
        // Starting inventory: five shorts per row, namely slot, item code (group × 1000 + number),
        // level, extra and count. The row 1, 2000, 1, -1, 1, for example, puts item 0 of group 2
        // at level 1 into slot 1.
        itemTable = new short[]{
                0, 1000, 7, -1, 1,
                1, 2000, 1, -1, 1,
                2, 3000, 1, -1, 1,
                7, 1, 0, -1, 10,
                8, 3, 0, -1, 3,
                9, 5000, 0, -1, 0,
                0xa, 5001, 0, -1, 0,
                0xb, 5002, 0, -1, 0,
                0xc, 1000, 7, -1, 1,
                0x14, 2000, 1, -1, 1,
                0x18, 3000, 1, -1, 1
        };

        defaultSpawn = new short[]{0};
        // A new session resets the shop screen and game state, and loads the common branch script
        // into slot 1.
        startScreen();
        GameState.reset();
        try {
            loadScript(1, -1);
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        if (player == null) {
            player = new Config();
        }

        player.init();
    }

    /**
     * Marks the loaded data ready, frees layers, covers the screen and halts the current script.
     * Paint state 8 then builds the first stage.
     */
    public static void startGame() {
        flags[3] = 2;
        deferredFree = true;
        startTransition(false);
        scriptEngine.halt(currentScript);
    }

    // Each entry is five shorts: slot, item code, level, extra value, count.
    private static void applyItemTable(short[] itemRows) {
        // Splits each item code into group and number: 2000 gives group 2, item 0. A code of -1
        // empties the slot. The count is stored as a byte, so counts above 127 do not survive.
        int m = itemRows.length;

        for (int k = 0; k < m; k += 5) {
            short slot;
            player.slotIndex = slot = itemRows[k];
            short itemCode;

            if ((itemCode = itemRows[(k + 1)]) > -1) {
                short itemLevel = itemRows[(k + 2)];
                short itemExtra = itemRows[(k + 3)];

                player.createItem(itemCode / 1000, itemCode % 1000);

                player.slots[slot].setLevel(itemLevel);
                player.slots[slot].setExtra(itemExtra);
                player.slots[slot].setCount((byte) itemRows[(k + 4)]);
            } else {
                player.slots[slot] = null;
            }
        }
    }

    /**
     * Called when the app is hidden: music stops, the loop pauses, and the next paint shows the
     * pause screen with a map redraw.
     */
    protected final void hideNotify() {
        stopMusic();
        paused = true;
        pauseScreenShown = true;
        needsRedraw = true;
    }

    protected final void showNotify() {
        paused = false;
    }

    public final void keyPressed(int keyCode) {
        // Each key sets one bit in keysDown. The frame gap since its previous press is stored
        // under log2 of its bit. An unmapped key gives mask 0, which log2 files under entry 0, the
        // entry of key 0.
        int i = keyCodeToMask(keyCode);
        circledKeyUsed = (keyCode == 9312);
        keysDown |= i;

        int j = log2(i);

        keyIntervals[j] = (keyClock - keyLastTimes[j]);
        keyLastTimes[j] = keyClock;
    }

    protected final void keyReleased(int keyCode) {
        // Clears only this key's bit, so other held keys stay down.
        int i = keyCodeToMask(keyCode);
        keysDown &= (i ^ 0xFFFFFFFF);
    }

    public static boolean isKeyDown(int keyMask) {
        if ((keysDown & keyMask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * True for one paint only, the frame after the key went down.
     */
    public static boolean wasKeyPressed(int keyMask) {
        if ((keysPressed & keyMask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Covers both held keys and keys pressed this frame, so a tap between two frames still counts.
     */
    public static boolean isKeyAny(int keyMask) {
        if (((keysDown | keysPressed) & keyMask) != 0) {
            return true;
        }
        return false;
    }

    private static boolean anyKeyPressed() {
        if (keysPressed != 0) {
            return true;
        }
        return false;
    }

    /**
     * Forgets held keys as well. A key that stays down is not seen again until it is released and
     * pressed anew.
     */
    public static void clearKeys() {
        keysDown = 0;
        keysLast = 0;
        keysPressed = 0;
    }

    // Maps a key code to its bit in the key masks.
    private static int keyCodeToMask(int keyCode) {
        // Negative codes are the navigation and soft keys, 48 to 57 are the digits '0' to '9', 35
        // is '#' and 42 is '*'. Some lower-case letter codes share a digit's bit ('r' with '1',
        // for example). Each key gets a distinct power of two, so masks can be ORed together.
        switch (keyCode) {
            case -7:
                return 262144;
            case -6:
                return 131072;
            case -5:
                return 65536;
            case -4:
                return 8192;
            case -3:
                return 4096;
            case -2:
                return 32768;
            case -1:
                return 16384;
            case 35:
            case 106:
                return 1024;
            case 42:
            case 117:
                return 2048;
            case 48:
            case 109:
                return 1;
            case 49:
            case 114:
                return 2;
            case 50:
            case 116:
                return 4;
            case 51:
            case 121:
                return 8;
            case 52:
            case 102:
                return 16;
            case 53:
            case 103:
                return 32;
            case 54:
            case 104:
                return 64;
            case 55:
            case 118:
                return 128;
            case 56:
            case 98:
                return 256;
            case 57:
            case 110:
                return 512;
            default:
                return 0;
        }
    }

    private static void loadMusicData() {
        try {
            short count;
            // /sd.hy holds a compact count, then count + 1 unsigned-short offsets, then the tracks
            // back to back. Offsets {0, 1200, 3000}, for example, give two tracks of 1200 and 1800
            // bytes. Any failure leaves midiData unset.
            DataInputStream bs = new DataInputStream("/sd.hy".getClass().getResourceAsStream("/sd.hy"));
            int[] offsets = new int[(count = readCompactUnsignedShort(bs)) + 1];
            for (int j = 0; j <= count; j++) {
                offsets[j] = bs.readUnsignedShort();
            }

            midiData = new byte[count][];
            for (int j = 0; j < count; j++) {
                midiData[j] = new byte[offsets[j + 1] - offsets[j]];
                bs.read(midiData[j], 0, midiData[j].length);
            }

            bs.close();
        } catch (Exception e) {
        }
    }

    /**
     * Records the track even while music is disabled. When music is enabled it stops the current
     * player and, unless musicMode is 0, asks run() to start the new track.
     */
    public static void playMusic(int track) {
        if (track < 0) {
            return;
        }
        midiIndex = track;
        if (!musicEnabled) {
            return;
        }
        stopMusic();
        if (musicMode == 0) {
            return;
        }
        midiPending = true;
    }

    /**
     * Sets the level on the player's VolumeControl and unmutes it. Players without the control are
     * left as they are.
     */
    private static void applyVolume(int vol) {
        try {
            VolumeControl vc;
            if ((midiPlayer != null) && ((vc = (VolumeControl) midiPlayer.getControl("VolumeControl")) != null)) {
                vc.setLevel(vol);
                vc.setMute(false);
            }
        } catch (Exception e) {
        }
    }

    /**
     * State 400 is Player.STARTED, so only a running player is stopped before every player is
     * closed and dropped. When skipStop is set, the player is kept once instead.
     */
    private static void stopMusic() {
        if (skipStop) {
            skipStop = false;
        } else {
            try {
                if(midiPlayer != null) {
                    if(midiPlayer.getState() == 400) {
                        midiPlayer.stop();
                    }
                    midiPlayer.close();
                    midiPlayer = null;
                }
            } catch (MediaException e) {
            }
        }
    }

    // Builds the stage table once: name, level, chapter and further per-stage settings.
    public static void initStageTable() {
        // Column 0 is the stage name, 1 its level and 2 its chapter (-1 for none). The row index
        // is the stage id given to selectStage.
        if (stageTable != null) return;
        stageTable = (new String[][]{
                {"\u8425\u5be8", "1", "0", "002", "n", "-1", "0001"},
                {"\u6218\u573a", "1", "0", "102", "w", "-1", "0101"},
                {"\u6218\u573a", "3", "0", "202", "w", "-1", "0101"},
                {"\u6c5c\u6c34", "4", "0", "302", "b", "-1", "0101"},
                {"\u6218\u573a", "7", "0", "402", "w", "-1", "0101"},
                {"\u6218\u573a", "9", "0", "502", "w", "-1", "1110"},
                {"\u6218\u573a", "10", "0", "503", "w", "-1", "1000"},
                {"\u864e\u7262", "6", "0", "501", "b", "-1", "1010"},
                {"\u5185\u57ce", "10", "0", "500", "b", "-1", "0010"},

                {"\u5b98\u6e21", "10", "1", "001", "w", "-1", "0001"},
                {"\u6218\u573a", "11", "1", "101", "w", "-1", "0101"},
                {"\u6218\u573a", "12", "1", "201", "b", "-1", "0101"},
                {"\u6218\u573a", "13", "1", "301", "w", "-1", "0101"},
                {"\u6218\u573a", "14", "1", "401", "w", "-1", "1111"},
                {"\u6218\u573a", "16", "1", "501", "b", "-1", "0100"},
                {"\u6218\u573a", "18", "1", "402", "w", "-1", "1010"},
                {"\u4e4c\u5de2", "20", "1", "403", "b", "-1", "1000"},
                {"\u5927\u8425", "20", "1", "400", "b", "-1", "0010"},

                {"\u8bb8\u90fd", "21", "2", "001", "n", "-1", "0001"},
                {"\u6218\u573a", "21", "2", "101", "w", "-1", "0101"},
                {"\u6218\u573a", "19", "2", "201", "b", "-1", "0101"},
                {"\u6218\u573a", "24", "2", "301", "w", "-1", "0101"},
                {"\u6218\u573a", "26", "2", "401", "b", "-1", "0101"},
                {"\u6218\u573a", "25", "2", "501", "b", "-1", "0101"},
                {"\u6218\u573a", "27", "2", "601", "w", "-1", "1100"},
                {"\u6218\u573a", "29", "2", "602", "w", "-1", "0010"},
                {"\u53e4\u57ce", "32", "2", "600", "b", "-1", "0010"},
                {"\u65b0\u91ce", "31", "3", "003", "n", "-1", "0001"},
                {"\u6218\u573a", "32", "3", "103", "w", "-1", "0101"},
                {"\u6218\u573a", "34", "3", "203", "w", "-1", "1100"},
                {"\u6218\u573a", "35", "3", "202", "w", "-1", "1010"},
                {"\u6218\u573a", "36", "3", "201", "b", "-1", "0011"},
                {"\u6218\u573a", "38", "3", "301", "w", "-1", "1101"},
                {"\u535a\u671b", "42", "3", "401", "b", "-1", "0100"},
                {"\u6218\u573a", "39", "3", "300", "w", "-1", "0010"},
                {"\u6218\u573a", "42", "6", "000", "w", "-1", "0010"},
                {"\u6c5f\u590f", "41", "4", "003", "n", "-1", "0001"},
                {"\u6218\u573a", "42", "4", "103", "w", "-1", "0101"},
                {"\u6218\u573a", "43", "4", "203", "w", "-1", "1110"},
                {"\u6218\u573a", "44", "4", "202", "w", "-1", "1010"},
                {"\u6218\u573a", "45", "4", "201", "w", "-1", "1010"},
                {"\u6218\u573a", "46", "4", "204", "w", "-1", "1010"},
                {"\u6218\u573a", "48", "4", "205", "w", "-1", "1001"},
                {"\u5357\u8425", "51", "4", "305", "b", "-1", "0100"},
                {"\u5317\u8425", "47", "4", "200", "b", "-1", "0010"},

                {"\u8346\u5dde", "50", "5", "005", "n", "-1", "0001"},
                {"\u9ea6\u57ce", "52", "5", "105", "w", "-1", "1101"},
                {"\u6218\u573a", "54", "5", "205", "w", "-1", "0101"},
                {"\u6a0a\u57ce", "56", "5", "305", "w", "-1", "0101"},
                {"\u5185\u57ce", "58", "5", "405", "w", "-1", "1111"},
                {"\u57ce\u5916", "60", "5", "104", "b", "-1", "1010"},
                {"\u8425\u5be8", "62", "5", "404", "b", "-1", "0010"},
                {"\u8425\u5be8", "64", "5", "406", "b", "-1", "1000"},
                {"\u4e3b\u8425", "69", "5", "505", "b", "-1", "0100"},
                {"\u6218\u573a", "68", "5", "102", "w", "-1", "1010"},
                {"\u6218\u573a", "72", "5", "103", "n", "-1", "1010"},
                {"\u6218\u573a", "78", "5", "101", "b", "-1", "1010"},
                {"\u6218\u573a", "75", "5", "100", "b", "-1", "0010"},
                {"PK\u573a", "21", "-1", "001", "w", "-1", "0101"},
                {"SPK1", "22", "-1", "000", "b", "-1", "0001"},
        });
    }

    private static void loadMap(int mapNumber) {
        try {
            int l;
            int i;
            int swapped;
            // /m/mapN.hy starts with a count byte and that many type bytes, of which only the
            // first two are kept. Then come width and height as shorts, width × height × 2 layer
            // bytes, and width × height tile bytes. A failure keeps the previous map fields.
            DataInputStream dataInputStream = new DataInputStream(openResource(new StringBuffer().append("/m/map").append(mapNumber).append(".hy").toString()));
            l = dataInputStream.readByte();
            mapTypeA = -1;
            mapTypeB = -1;
            for (i = 0; i < l; i++) {
                if (i == 0) {
                    mapTypeA = dataInputStream.readByte();
                } else if (i == 1) {
                    mapTypeB = dataInputStream.readByte();
                } else {
                    dataInputStream.readByte();
                }
            }
            int typeA = mapTypeA;
            int typeB = mapTypeB;
            swapped = 0;
            int[] sheetIds;
            // Tile sheets are requested in ascending order.
            if (typeA > typeB) {
                sheetIds = new int[]{typeB, typeA};
                swapped = 1;
            } else if (typeA == typeB) {
                sheetIds = new int[]{
                        typeA
                };
            } else {
                sheetIds = new int[]{typeA, typeB};
            }
            // /ti.hy packs 18 tile images; loadImages keeps only the requested ones.
            Image[] image = loadImages("/ti.hy", sheetIds, 18);
            if (sheetIds.length == 1) {
                tileSheetB = image[0];
                tileSheetA = tileSheetB;
            } else if (swapped != 0) {
                tileSheetA = image[1];
                tileSheetB = image[0];
            } else {
                tileSheetA = image[0];
                tileSheetB = image[1];
            }
            mapWidth = dataInputStream.readShort();
            mapHeight = dataInputStream.readShort();
            tileW = (16);
            tileH = (16);
            shiftX = (log2(tileW));
            tileSheetColsA = (tileSheetA.getWidth() >> shiftX);
            tileSheetColsB = (tileSheetB.getWidth() >> shiftX);
            // Shifting by one doubles width × height, giving two layer bytes per cell.
            mapAllData = new byte[mapWidth * mapHeight << 1];
            tileData = new byte[mapWidth * mapHeight];
            dataInputStream.readFully(mapAllData);
            dataInputStream.readFully(tileData);
            dataInputStream.close();
        } catch (Exception e) {
        }
    }

    private void selectStage(int stageId) {
        if (stagePending && !stageLocked) {
            stagePending = false;
            mapId = stageId;
        }
        stagePending = false;
        initStageTable();
        // Stage level and chapter are parsed from the row, and the name is announced in the
        // top-right banner. The table is dropped afterwards and rebuilt on the next call.
        stageLevel = (byte) (Integer.parseInt(stageTable[stageId][1]) - 0);
        stageChapter = (byte) (Integer.parseInt(stageTable[stageId][2]) - 0);
        currentStage = (byte) stageId;
        stageName = stageTable[stageId][0];
        showEventMessage(stageName);
        stageLocked = false;
        stageTable = null;
    }

    private static void createBackBuffer() {
        // Created once and reused for every later map, so every map uses the same 336 by 256
        // buffer.
        if (backBuffer != null) return;

        // Calculate buffer dimensions with screen dimensions
        backBufXExtend = (320 + (tileW << 1) - 1) & (~(tileW - 1));
        backBufYExtend = (240 + (tileH << 1) - 1) & (~(tileH - 1));

        backBuffer = Image.createImage(backBufXExtend, backBufYExtend);
        backBufG = backBuffer.getGraphics();
        firstDraw = true;
    }

    // Redraws newly exposed tile rows/columns into the wrapping buffer, then blits it to the screen
    private static void drawViewport(int startPixelX, int startPixelY) {
        // Moving one tile right, from cached tiles 0–20 to 1–21, repaints only column 21. Moving
        // left from 1–21 to 0–20 repaints only column 0. Rows work the same way.
        int startTileX = startPixelX >> shiftX;
        int startTileY = startPixelY >> shiftX;
        int endTileX = (startPixelX + mapDrawWidth) >> shiftX;
        int endTileY = (startPixelY + mapDrawHeight) >> shiftX;

        if (firstDraw) {
            firstDraw = false;
            drawTiles(startTileX, startTileY, endTileX, endTileY);
            cachedTileLeft = startTileX;
            cachedTileTop = startTileY;
            cachedTileRight = endTileX;
            cachedTileBottom = endTileY;
        } else {
            if (cachedTileLeft != startTileX || cachedTileRight != endTileX) {
                int fromX;
                int toX;
                if (cachedTileLeft >= startTileX && cachedTileRight >= endTileX) {
                    fromX = startTileX;
                    toX = cachedTileLeft - 1;
                } else {
                    fromX = cachedTileRight + 1;
                    toX = endTileX;
                }
                drawTiles(fromX, startTileY, toX, endTileY);
                cachedTileLeft = startTileX;
                cachedTileRight = endTileX;
            }
            if (cachedTileTop != startTileY || cachedTileBottom != endTileY) {
                int fromY;
                int toY;
                if (cachedTileTop >= startTileY && cachedTileBottom >= endTileY) {
                    fromY = startTileY;
                    toY = cachedTileTop - 1;
                } else {
                    fromY = cachedTileBottom + 1;
                    toY = endTileY;
                }
                drawTiles(startTileX, fromY, endTileX, toY);
                cachedTileTop = startTileY;
                cachedTileBottom = endTileY;
            }
        }

        int backBufW = backBufXExtend;
        int backBufH = backBufYExtend;
        // Buffer coordinates wrap, so the visible window can cross the buffer's edges and is
        // copied in up to four pieces.
        int srcStartX = startPixelX % backBufW;
        int srcStartY = startPixelY % backBufH;
        int srcEndX = (startPixelX + mapDrawWidth) % backBufW;
        int srcEndY = (startPixelY + mapDrawHeight) % backBufH;

        if (srcEndX > srcStartX) {
            if (srcEndY > srcStartY) {
                Sprite.drawTransformed(screenGraphics, backBuffer, srcStartX, srcStartY, 320, 240, 0, 0, 0);
            } else {
                Sprite.drawTransformed(screenGraphics, backBuffer, srcStartX, srcStartY, 320, (240 - srcEndY), 0, 0, 0);
                Sprite.drawTransformed(screenGraphics, backBuffer, srcStartX, 0, 320, srcEndY, 0, 0, (240 - srcEndY));
            }
        } else {
            if (srcEndY > srcStartY) {
                Sprite.drawTransformed(screenGraphics, backBuffer, srcStartX, srcStartY, (320 - srcEndX), 240, 0, 0, 0);
                Sprite.drawTransformed(screenGraphics, backBuffer, 0, srcStartY, srcEndX, 240, 0, (320 - srcEndX), 0);
            } else {
                Sprite.drawTransformed(screenGraphics, backBuffer, srcStartX, srcStartY, (320 - srcEndX), (240 - srcEndY), 0, 0, 0);
                Sprite.drawTransformed(screenGraphics, backBuffer, srcStartX, 0, (320 - srcEndX), srcEndY, 0, 0, (240 - srcEndY));
                Sprite.drawTransformed(screenGraphics, backBuffer, 0, srcStartY, srcEndX, (240 - srcEndY), 0, (320 - srcEndX), 0);
                Sprite.drawTransformed(screenGraphics, backBuffer, 0, 0, srcEndX, srcEndY, 0, (320 - srcEndX), (240 - srcEndY));
            }
        }

        // For maps smaller than the screen, -cameraLeft and -cameraTop are the margins, which are
        // filled black on both sides.
        if (showSideBorders == 1) {
            fillArea(screenGraphics, 0, 0, -cameraLeft, 240, 0);
            fillArea(screenGraphics, 320 + cameraLeft, 0, -cameraLeft, 240, 0);
        }

        if (showTopBottomBorders == 1) {
            fillArea(screenGraphics, 0, 0, 320, -cameraTop, 0);
            fillArea(screenGraphics, 0, 240 + cameraTop, 320, -cameraTop, 0);
        }
    }

    // Each map cell holds two layer bytes: bit 7/6 = flips, low 6 bits = tile index, 255 = empty
    private static void drawTiles(int tileStartX, int tileStartY, int tileEndX, int tileEndY) {
        // Negative start tiles are clipped to 0, and the end is shifted by the same amount, so the
        // number of tiles drawn stays the same.
        int endTileX = tileEndX;
        if (endTileX < 0) endTileX = 0;
        int lastTileX;
        if (tileStartX < 0) {
            int originalStartX = tileStartX;
            tileStartX = 0;
            lastTileX = endTileX - originalStartX;
        } else {
            lastTileX = endTileX;
        }

        int endTileY = tileEndY;
        if (endTileY < 0) endTileY = 0;
        int lastTileY;
        if (tileStartY < 0) {
            int originalStartY = tileStartY;
            tileStartY = 0;
            lastTileY = endTileY - originalStartY;
        } else {
            lastTileY = endTileY;
        }

        // Each cell takes two bytes. mapStep skips from the end of one drawn row to the start of
        // the next.
        int mapIndex = (tileStartY * mapWidth + tileStartX) << 1;
        int mapStep = ((mapWidth - 1) - lastTileX + tileStartX) << 1;

        int backBufW = backBufXExtend;
        int backBufH = backBufYExtend;
        // Tiles land at buffer positions modulo the buffer size; each step wraps back to 0 past
        // the edge.
        int screenY = (tileStartY << shiftX) % backBufH;
        int screenX = (tileStartX << shiftX) % backBufW;

        for (int ty = tileStartY; ty <= lastTileY; ty++) {
            int curScreenX = screenX;
            for (int tx = tileStartX; tx <= lastTileX; tx++) {
                // These checks stop reading beyond the layer data on rows past the bottom of the
                // map.
                if (mapIndex >= mapAllData.length) continue;
                int data1 = mapAllData[mapIndex++] & 255;
                if (mapIndex >= mapAllData.length) continue;
                int data2 = mapAllData[mapIndex++] & 255;

                if (data1 != 255) {
                    int transform = Sprite.flipFlags((data1 & 128) != 0, (data1 & 64) != 0);
                    int tileIdx;
                    int srcX = ((tileIdx = data1 & 63) % tileSheetColsA) << shiftX;
                    int srcY = (tileIdx / tileSheetColsA) << shiftX;
                    Sprite.drawTransformed(backBufG, tileSheetA, srcX, srcY, tileW, tileH, transform, curScreenX, screenY);
                }
                if (data2 != 255) {
                    int transform = Sprite.flipFlags((data2 & 128) != 0, (data2 & 64) != 0);
                    int tileIdx;
                    int srcX = ((tileIdx = data2 & 63) % tileSheetColsB) << shiftX;
                    int srcY = (tileIdx / tileSheetColsB) << shiftX;
                    Sprite.drawTransformed(backBufG, tileSheetB, srcX, srcY, tileW, tileH, transform, curScreenX, screenY);
                }
                curScreenX += tileW;
                if (curScreenX >= backBufW) curScreenX -= backBufW;
            }
            mapIndex += mapStep;
            screenY += tileH;
            if (screenY >= backBufH) screenY -= backBufH;
        }
    }

    private static void initMapView() {
        cameraMinX = 0;
        cameraMinY = 0;
        // The largest offset is the map size minus the screen minus 1. A 40 by 30 tile map gives
        // 640 - 320 - 1 = 319 and 480 - 240 - 1 = 239.
        mapMaxXOffset = (mapWidth << shiftX) - 320 - 1;
        mapMaxYOffset = (mapHeight << shiftX) - 240 - 1;

        // Maps smaller than the screen are centered with borders
        if ((mapWidth << 4) <= 320) {
            mapDrawWidth = (mapWidth << 4);
            cameraLeft = -((320 - mapDrawWidth) >> 1);
            mapMaxXOffset = cameraLeft;
            cameraMinX = cameraLeft;
            showSideBorders = 1;
        } else {
            mapDrawWidth = 320;
            showSideBorders = 0;
        }

        if ((mapHeight << 4) <= 240) {
            mapDrawHeight = (mapHeight << 4);
            cameraTop = -((240 - mapDrawHeight) >> 1);
            mapMaxYOffset = cameraTop;
            cameraMinY = cameraTop;
            showTopBottomBorders = 1;
        } else {
            mapDrawHeight = 240;
            showTopBottomBorders = 0;
        }

        Sprite.resetClip(backBufG);
        TextDraw.fillRect(backBufG, 0, 0, 320, 240, 0x80000000);
    }

    private static void clampCamera() {
        // Keeps the camera inside the range initMapView computed.
        cameraLeft = clamp(cameraLeft, cameraMinX, mapMaxXOffset);
        cameraTop = clamp(cameraTop, cameraMinY, mapMaxYOffset);
    }

    /**
     * Mode 0: the camera follows the given unit. An instant move snaps on the next update.
     */
    public static void setCameraTarget(Unit kind, boolean reverse, boolean instant) {
        cameraMode = 0;
        cameraTrackTarget = kind;
        cameraReverse = reverse;
        cameraInstant = instant;
    }

    /**
     * Mode 1: the camera moves to a fixed point at x pixels per frame.
     */
    public static void setCameraPosition(int startX, int startY, int x, boolean reverse) {
        cameraMode = 1;
        targetOffsetX = startX;
        targetOffsetY = startY;
        cameraSpeed = x;
        cameraInstant = false;
    }

    public static void resetCameraSpeed() {
        cameraSpeed = cameraSmoothFactor;
    }

    public static void setCameraSmoothFactor(int factor) {
        cameraSmoothFactor = factor;
    }

    /**
     * In follow mode the target is the unit at the screen centre (160, 120). Each call moves at
     * most cameraSpeed pixels per axis: at 100 with target 130 and speed 4, the camera goes to
     * 104.
     */
    private static void updateCamera() {
        if (cameraMode == 0) {
            targetOffsetX = cameraTrackTarget.x - 160;
            targetOffsetY = cameraTrackTarget.y - 120;
            cameraSpeed = cameraSmoothFactor;
        }

        if (cameraInstant) {
            cameraInstant = false;
            cameraLeft = targetOffsetX;
            cameraTop = targetOffsetY;
            firstDraw = true;
        } else {
            cameraLeft = clamp(targetOffsetX, cameraLeft - cameraSpeed, cameraLeft + cameraSpeed);
            cameraTop = clamp(targetOffsetY, cameraTop - cameraSpeed, cameraTop + cameraSpeed);
        }

        clampCamera();
    }

    /**
     * Each reader turns checked stream errors into unchecked ones, so callers need no try block.
     */
    public static int readInt(DataInputStream in) {
        try {
            return in.readInt();
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    public static long readLong(DataInputStream in) {
        try {
            return in.readLong();
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    public static short readShort(DataInputStream in) {
        try {
            return in.readShort();
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    public static int readUnsignedShort(DataInputStream in) {
        try {
            return in.readUnsignedShort();
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    public static byte readByte(DataInputStream in) {
        try {
            return in.readByte();
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    public static int readUnsignedByte(DataInputStream in) {
        try {
            return in.readUnsignedByte();
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    // Signed value in one byte (7-bit) or two bytes (15-bit)
    public static short readCompactShort(DataInputStream in) {
        // One-byte values carry bit 6 as the sign: 0x05 reads as 5, and 0x45 as 65472 + 5, which
        // is -59 as a short.
        try {
            int first;
            return (short) (((first = in.readUnsignedByte()) & 0x80) == 0
                    ? (((first & 64) == 0) ? (int) (first & 63) : (65472 + (first & 63)))
                    : ((((first & 64) << 9) + ((first & 127) << 8)) + in.readUnsignedByte()));
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    // Unsigned value in one byte (7-bit) or two bytes (15-bit)
    public static short readCompactUnsignedShort(DataInputStream in) {
        // One-byte values are below 128: 0x7F reads as 127. With the high bit set, 0x81 0x02 reads
        // as (1 << 8) + 2 = 258.
        try {
            int first;
            return (short) ((((first = in.readUnsignedByte()) & 0x80) == 0) ?
                    (int) (first & 127) : ((((first & 127) << 8) + in.readUnsignedByte())));
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    // Positions the stream at the start of entry 'index' and returns its length
    public static int seekEntry(DataInputStream in, int index) {
        // The table holds an int count and count + 1 int offsets. Entry index spans from
        // offset[index] to offset[index + 1], counted from the end of the table, so the stream
        // ends up positioned at the entry's data.
        try {
            int count = in.readInt();
            in.skip(index << 2);
            int offset = in.readInt();
            int length = in.readInt() - offset;
            in.skip((count - index - 1) << 2);
            in.skip(offset);
            return length;
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * Callers pass (target, current - speed, current + speed) to step a value toward a target by
     * at most speed.
     */
    private static int clamp(int x, int lowest, int highest) {
        if (x > highest) return highest;
        if (x < lowest) return lowest;
        return x;
    }

    /**
     * Inclusive at both ends, in either order: randomRange(3, 1) returns 1, 2 or 3.
     */
    public static int randomRange(int startNum, int endNum) {
        if (endNum == startNum) return startNum;
        int tempEnd = endNum;
        int tempStart = startNum;
        if (endNum < startNum) {
            tempStart = endNum;
            tempEnd = startNum;
        }

        int r = random.nextInt();
        if (r < 0) r = -r;
        return r % (tempEnd - tempStart + 1) + tempStart;
    }

    // Integer floor of log2(x)
    private static int log2(int x) {
        // Binary search over the bit position, narrowing the threshold by 8, 4, 2 and 1 bits. 4096
        // gives 12 and 262144 gives 18; zero and negative inputs give 0.
        int threshold;
        int bits;
        if (x >= 65536) {
            bits = 16;
            threshold = 16777216;
        } else {
            threshold = 256;
            bits = 0;
        }
        if (x >= threshold) {
            bits += 8;
            threshold <<= 4;
        } else {
            threshold >>= 4;
        }
        if (x >= threshold) {
            bits += 4;
            threshold <<= 2;
        } else {
            threshold >>= 2;
        }
        if (x >= threshold) {
            bits += 2;
            threshold <<= 1;
        } else {
            threshold >>= 1;
        }
        if (x >= threshold) {
            bits++;
        }
        return bits;
    }

    // Approximate length of the vector (x, y) using shifts only
    private static int approxDistance(int x, int y) {
        // Computes about 0.961 × the larger plus 0.398 × the smaller component (246/256 and
        // 102/256). For (3, 4): (984 + 306) >> 8 = 5.
        if (x < 0) x = -x;
        if (y < 0) y = -y;

        int high, low;
        if (x < y) {
            low = x;
            high = y;
        } else {
            low = y;
            high = x;
        }

        return (((high << 8) + (high << 3) - (high << 4) - (high << 1) + (low << 7) - (low << 5) + (low << 3) - (low << 1)) >> 8);
    }

    /**
     * x + y - 0.625 × the smaller component, with integer shifts. For (3, 4) that is 7 - 1 = 6,
     * since the 1/4 and 1/8 terms of 3 round to 0.
     */
    public static int roughDistance(int x, int y) {
        if (x < 0) x = -x;
        if (y < 0) y = -y;

        int low;
        if (x > y) {
            low = y;
        } else {
            low = x;
        }

        return x + y - (low >> 1) - (low >> 2) + (low >> 3);
    }

    /**
     * Copies the current bindings into keyStates.
     */
    private static void copyKeyBindings() {
        System.arraycopy(keyBindings, 0, keyStates, 0, keyBindings.length);
    }

    /**
     * Returns null for a missing or unreadable image, and the draw helpers simply skip null
     * images.
     */
    public static Image loadImage(String pngFile) {
        try {
            return Image.createImage(pngFile);
        } catch (Exception nullImages) {
            return null;
        }
    }

    // ===== loadGameData — loads general game data =====
    private void loadGameData() {
        dialog.loadResources();
        try {
            // /fo.hy holds a short count and count index shorts (skipped), then rows that each
            // begin with a compact length and continue with compact values.
            String path = "/fo.hy";
            DataInputStream in = new DataInputStream(path.getClass().getResourceAsStream(path));
            short count = in.readShort();
            textTable = new short[count][];
            in.skip(count << 1);
            for (int i = 0; i < count; i++) {
                short len = readCompactUnsignedShort(in);
                textTable[i] = new short[len];
                for (int j = 0; j < len; j++) {
                    textTable[i][j] = readCompactUnsignedShort(in);
                }
            }
            in.close();
        } catch (Exception readError) {
        }

        // The logos are no longer needed once loading starts.
        for (int i = 0; i < logoCount; i++) {
            logoImages[i] = null;
        }
        if (logoBottomImg == null) {
            logoBottomImg = loadImage("/title_logo.png");
        }

        // Units used by the title screen, the HUD and scripted drawing.
        iconSet = new Unit();
        panelExtra = new Unit();
        uiSprite = new Unit();
        currentUnit = new Unit();
        hero = new Unit();
        npc = new Unit();
        panelAux = new Unit();

        spriteMask = 0L;
        // Sprites 3, 4, 41 and 42 are the ones requested for the menus.
        setLoadedFlag(3);
        setLoadedFlag(4);
        setLoadedFlag(41);
        setLoadedFlag(42);
        Sprite.loadMask(0L | spriteMask);
        clearCounters();
    }

    private void initializeGameSession() {
        // Fresh session: scene 0 is reloaded into a clean slot, the load handshake is reset, and
        // the opening state 8 starts at scene 0.
        releaseScene();

        try {
            scriptSlots[0] = -1;
            scriptSlots[1] = -1;
            sceneScript = 0;
            loadScript(0, sceneScript);
        } catch (Exception ex) {
        }

        flags[0] = 0;
        flags[1] = 0;
        flags[2] = 0;
        flags[3] = 0;
        pendingSlot = -1;
        redrawScene = true;
        clearCounters();
        setState(8);
        playScript(0, 0);
    }

    /**
     * Bits above 63 would wrap in the long mask, so sprite ids must stay below 64.
     */
    private static void setLoadedFlag(int bit) {
        spriteMask |= 1L << bit;
    }

    private void loadPlayData() {
        try {
            String path = "/ai.hy";
            // /ai.hy: a short count and skipped index shorts, then for each entry a row count and
            // rows of compact values.
            DataInputStream in = new DataInputStream(path.getClass().getResourceAsStream(path));
            short count = in.readShort();
            aiTable = new short[count][][];
            in.skip(count << 1);
            for (int i = 0; i < count; i++) {
                short rows = readCompactUnsignedShort(in);
                aiTable[i] = new short[rows][];
                for (int j = 0; j < rows; j++) {
                    short len = readCompactUnsignedShort(in);
                    aiTable[i][j] = new short[len];
                    for (int k = 0; k < len; k++) {
                        aiTable[i][j][k] = readCompactUnsignedShort(in);
                    }
                }
            }
            in.close();
        } catch (Exception readError) {
        }
        // Digit fonts and HUD images used during play.
        fontImages[0] = loadImage("/num_small.png");
        fontImages[1] = loadImage("/num_large.png");
        fontImages[2] = loadImage("/num_mid.png");
        fontImages[3] = loadImage("/num_big.png");
        fontImages[4] = loadImage("/num_level.png");
        if (bannerImage == null) {
            bannerImage = loadImage("/zhan.png");
        }
        titleImages[0] = loadImage("/c1.png");
        titleImages[1] = loadImage("/c2.png");
        statusIcons = loadImage("/status_icon.png");
        if (barImage == null) {
            barImage = loadImage("/blood.png");
        }
        Item.load("/ed.hy");
        if (npcData == null) {
            npcData = new Unit();
        }
        initHud();
    }

    public final void releaseItemIcons() {
        for (int i = 0; i < itemIcons.length; i++) {
            itemIcons[i] = null;
        }
    }

    public final void loadItemIcons() {
        for (int i = 0; i < itemIcons.length; i++) {
            itemIcons[i] = loadImage(new StringBuffer().append("/itemicon_").append(i).append(".png").toString());
        }
    }

    private void releaseScene() {
        // After a loaded save, only the icon set is released. Otherwise the title units are
        // released and every dialog closed.
        if (flags[3] != 2) {
            Sprite.release(panelAux.spriteId);
            Sprite.release(npc.spriteId);
            Sprite.release(panelExtra.spriteId);
            Sprite.release(uiSprite.spriteId);
            UiDraw.closeAll();
        } else {
            Sprite.release(iconSet.spriteId);
            iconSet = null;
        }
        if (deferredFree) {
            deferredFree = false;
            for (int i = 0; i < layerCount; i++) {
                resetLayer(i);
            }
            layerCount = 0;
        }
        logoBottomImg = null;
        npc = null;
        panelAux = null;
        backdrop = null;
        counters = null;
        // A collection with a 100 ms pause follows the release.
        System.gc();
        sleepMillis(100);
        counters = new int[5];
    }

    /**
     * One-pixel border, white inside, and a red fill of fill pixels from the left. Callers pass at
     * most width - 2.
     */
    public static void drawProgressBar(Graphics graphics, int x, int y, int width, int height, int fill) {
        graphics.setClip(x, y, width, height);
        graphics.setColor(530710);
        graphics.drawRect(x, y, width - 1, height - 1);
        graphics.setColor(16777215);
        graphics.fillRect(x + 1, y + 1, width - 2, height - 2);
        graphics.setColor(16057857);
        graphics.fillRect(x + 1, y + 1, fill, height - 2);
    }

    /**
     * Icons are 16 pixels wide in one strip per sheet. Frame n is shifted left by n × 16 and
     * clipped to 14 by 14 at x + 1.
     */
    public final void drawItemIcon(Graphics graphics, int frame, int x, int y, int sheet) {
        graphics.setClip(x + 1, y + 1, 14, 14);
        if (itemIcons[sheet] == null) {
            itemIcons[sheet] = loadImage(new StringBuffer().append("/itemicon_").append(sheet).append(".png").toString());
        }
        Sprite.drawFullImage(graphics, itemIcons[sheet], 0, x - (frame << 4), y, 20);
    }

    public final void drawItemSlot(Graphics graphics, int frame, int x, int y, int width, int height, int sheet) {
        graphics.setClip(x + 1, y + 1, width - 2, height - 2);
        Sprite.drawFullImage(graphics, itemIcons[sheet], 0, x - frame * width, y, 20);
    }

    public static void drawBgImage(Graphics graphics, int x, int y, int width, int height) {
        if (overlayImage != null) {
            Sprite.drawFullImage(graphics, overlayImage, 0, x, y, 36);
        }
    }

    /**
     * Images load on first use from /b/b<index+1>.png. Anchor 33 is HCENTER | BOTTOM.
     */
    public final void drawNpcImage(Graphics graphics, int index, int x, int y) {
        if (npcImages[index] == null) {
            npcImages[index] = loadImage(new StringBuffer().append("/b/b").append(index + 1).append(".png").toString());
        }
        Sprite.resetClip(graphics);
        Sprite.drawFullImage(graphics, npcImages[index], 0, x, y, 33);
    }

    public final void drawMpIcon(Graphics graphics, int index, int x, int y) {
        if (barIcons[index] == null) {
            barIcons[index] = loadImage(new StringBuffer().append("/mp").append(index).append(".png").toString());
        }
        Sprite.drawFullImage(graphics, barIcons[index], 0, x + 3, y, 3);
    }

    // Status icons are 9x9 cells, 5 per row
    public final void drawStatusIcon(Graphics graphics, int icon, int x, int y, int transform) {
        // Icon 7, for example, is column 2 and row 1, at (18, 9).
        if (statusIcons == null) {
            statusIcons = loadImage("/status_icon.png");
        }
        Sprite.drawTransformed(graphics, statusIcons, icon % 5 * 9, icon / 5 * 9, 9, 9, transform, x, y);
    }

    /**
     * A fresh array of five and a zero count prepare creatureIds for the next stage.
     */
    private static void resetCreatureIds() {
        creatureIds = null;
        creatureIds = new short[5];
        creatureIdCap = 5;
        creatureIdCount = 0;
    }

    public static void clearObjectFlags() {
        if (gameObjects == null) {
            return;
        }
        for (int i = 0; i < gameObjects.length; i++) {
            gameObjects[i].triggered = false;
        }
    }

    // Angle in degrees from one unit to another
    public static int angleBetween(Unit from, Unit to) {
        // approxDistance and the y delta give a base angle, and the quadrant mirrors it: 180 minus
        // it, plus 180, or 360 minus it.
        int dx = to.x - from.x;
        int dy = to.y - from.y;
        int distance = approxDistance(dx, dy);
        int quadrant = quadrantOf(dx, dy);
        int angle = Util.angleFromDistance(distance, dy);
        switch (quadrant) {
            case 2:
                angle = 180 - angle;
                break;
            case 3:
                angle += 180;
                break;
            case 4:
                angle = 360 - angle;
                break;
            default:
                break;
        }
        return angle;
    }

    /**
     * Same as angleBetween, for a vector.
     */
    public static int angleOf(int dx, int dy) {
        int distance = approxDistance(dx, dy);
        int quadrant = quadrantOf(dx, dy);
        int angle = Util.angleFromDistance(distance, dy);
        switch (quadrant) {
            case 2:
                angle = 180 - angle;
                break;
            case 3:
                angle += 180;
                break;
            case 4:
                angle = 360 - angle;
                break;
            default:
                break;
        }
        return angle;
    }

    public static Sprite getSceneSprite() {
        return Unit.players[Config.currentPlayer].sprite;
    }

    private static void loadActors(int count, short[] ids) {
        // Builds one creature per collected unit id. Type params[0] of 17, 18 or 19 makes a
        // Turret.
        entities = new Creature[count];

        effectManager.bind(getSceneSprite(), 0, true, true);
        effectManager.reset();

        for (int i = 0; i < entities.length; i++) {
            Unit unit;
            (unit = Unit.units[ids[i]]).active = true;
            unit.slot = (short) i;

            if (unit.params == null || (unit.params[0] != 17 && unit.params[0] != 18 && unit.params[0] != 19)) {
                entities[i] = new Creature(unit);
                entities[i].state = 2;
                entities[i].movetype = 1;

                // a negative parameter marks an elite creature
                if (entities[i].unit().params[1] < 0) {
                    entities[i].rank = 4;
                    entities[i].unit().params[1] = (short) Math.abs(entities[i].unit().params[1] + 1);
                }
            } else {
                entities[i] = new Turret(unit, unit.params[0]);
                entities[i].movetype = 1;
                entities[i].unit().params[1] = (short) Math.abs(entities[i].unit().params[1] + 1);
            }

            entities[i].unit().renderMode = 2;
            entities[i].setDirection(unit.orientation % 4);
            entities[i].setPosition(unit.x, unit.y);
            entities[i].setType(unit.params[0]);
            entities[i].setLevelData(unit.params[2]);
            entities[i].setSkill(unit.params[5]);
            entities[i].setDrop(unit.params[6]);
            // Path state is cleared so that each creature plans its first route afresh.
            entities[i].pathList = null;
            entities[i].pathCost = null;
            entities[i].pathParent = null;
            entities[i].pathOpen = null;
            entities[i].pathStep = -1;
            entities[i].pathFromX = -1;
            entities[i].pathFromY = -1;
            entities[i].pathToX = -1;
            entities[i].pathToY = -1;
            entities[i].pathNextX = -1;
            entities[i].pathNextY = -1;

            spawner.applyStats(entities[i], Creature.spawnLevel(), unit.params[1]);

            int flagIndex = player.indexOfFlag(Config.flagFor(entities[i].eventId));
            byte trigger = entities[i].triggerType;

            // A creature in state 9 becomes the player's boss when its event flag is absent, or
            // present but not at index 0 and with a trigger type other than 9 or 17.
            if (entities[i].state == 9 && (flagIndex < 0 || flagIndex > 0 && trigger != 9 && trigger != 17)) {
                player.bossCreature = entities[i];
            }

            entities[i].setupAi();
            entities[i].setFacing(entities[i].unit().orientation);

            short gfxId = unit.params[4];

            // A non-negative params[4] selects the creature's animation table in aiTable.
            if (gfxId >= 0) {
                entities[i].animTable = aiTable[gfxId];
            }

            checkActorTrigger(entities[i]);
        }

        // Path buffers shared during spawning are released once every creature is set up.
        Spawner.tempPathList = null;
        Spawner.tempPathCost = null;
        Spawner.tempPathParent = null;
        Spawner.tempPathOpen = null;

        MapData.setStage(1);
    }

    /**
     * Runs one frame of creature logic. Deaths, rewards and respawns are handled first, then the
     * state machine of every creature that is alive and enabled.
     */
    private void updateActors() {
        if (entities == null) {
            return;
        }

        for (int i = 0; i < entities.length; i++) {
            if (entities[i] == null) {
                continue;
            }

            entities[i].tick(frameTime);

            checkActorTrigger(entities[i]);

            Creature creature = entities[i];
            creature.updateStatus();

            // 0: the creature takes part in this frame, 1: it is dead or waiting to respawn
            int status;
            lifeCheck: {
                // Alive and not yet marked dead.
                if (creature.hp > 0 && !creature.dead) {
                    status = 0;
                } else if (creature.hp <= 0) {
                    if (creature.rank == 4 || creature.rank == 20 || creature.rank == 9) {
                        player.bossKills++;
                    }
                    creature.hp = creature.maxHp();
                    creature.dead = true;
                    creature.alerted = false;
                    creature.clearTarget();
                    creature.clearPath();
                    creature.resetAction();
                    if (creature.state != 4 && creature.state != 20) {
                        creature.unit().active = false;
                        creature.playAnimation(creature.unit(), creature.deathAnim(), false);
                    } else {
                        creature.unit().active = false;
                        creature.vanish();
                    }
                    if (creature.equals(focusActor)) {
                        focusActor = null;
                    }
                    status = 1;
                } else {
                    // Dead with its death animation finished: story kinds start scripts whose flag
                    // is not yet set. Kind 6 also ends the battle, and a boss or elite with an
                    // event first enters the cutscene state.
                    if (creature.unit().animDone) {
                        if (creature.unit().unitType != 5) {
                            creature.unit().disabled = true;
                        }
                        creature.resetAction();
                        creature.unit().animDone = false;
                        short kind = creature.unit().params[0];

                        if (creature.unit().params[0] == 6) {
                            if (player.indexOfFlag(Config.flagFor(creature.eventId)) < 0) {
                                short eventId = creature.eventId;
                                player.current = player.baseDirection();
                                standHero();
                                player.endBattle();
                                groupFlag = false;
                                playScript(0, eventId);
                            }
                        } else if (creature.unit().params[0] == 9) {
                            short eventId = creature.eventId;
                            player.current = player.baseDirection();
                            standHero();
                            groupFlag = false;
                            int flagIndex = player.indexOfFlag(Config.flagFor(eventId));
                            if (eventId > -1 && flagIndex < 0) {
                                playScript(0, eventId);
                            }
                        } else if (creature.rank == 4 || creature.rank == 20 || creature.rank == 9) {
                            short eventId = creature.eventId;
                            skipKillReward = true;
                            int flagIndex = player.indexOfFlag(Config.flagFor(eventId));
                            if (eventId > -1 && flagIndex < 0) {
                                setState(9);
                                enterStage();
                                player.current = player.baseDirection();
                                standHero();
                                creature.resolveEvent();
                                groupFlag = false;
                                player.inputLock = 0;
                                player.setControl(false);
                                player.saveState();
                                standHero();
                                playScript(0, eventId);
                            }
                        }

                        // Kill reward: kill count, experience, and possibly a drop if the creature
                        // has no unfinished event.
                        if (!skipKillReward) {
                            if (creature.movetype == 1) {
                                short killId = creature.unit().params[3];
                                player.addKill(killId, 1);
                                if (creature.exp > 0) {
                                    player.addExp(creature.exp);
                                }
                                if (creature.eventId <= -1 || creature.unit().params[5] <= -1
                                        || player.indexOfFlag(Config.flagFor(creature.eventId)) >= 0) {
                                    short dropParam = creature.unit().params[1];
                                    // Drop chance: a roll from 0 to 100 at or below dropRate +
                                    // luck × 10. A rate of 20 with luck 1 succeeds on 31 of the
                                    // 101 rolls.
                                    if (randomRange(0, 100) <= creature.dropRate + player.luck * 10) {
                                        int dropX = creature.unit().x;
                                        int dropY = creature.unit().y;
                                        if (pendingCount < 20) {
                                            // A boss whose event is done drops gold on rolls below
                                            // 600 of 0 to 1000, otherwise one or two of item 0 to
                                            // 2. Ordinary creatures drop gold on rolls below 700.
                                            int roll = randomRange(0, 1000);
                                            boolean isBoss = creature.rank == 4 || creature.rank == 20
                                                    || creature.rank == 9;
                                            if (isBoss && dropParam > 0) {
                                                if (player.indexOfFlag(Config.flagFor(creature.eventId)) > -1) {
                                                    if (roll < 600) {
                                                        dropGold(creature);
                                                    } else {
                                                        creature.lootId = (short) randomRange(0, 2);
                                                        creature.lootCount = (byte) randomRange(1, 2);
                                                        creature.lootTaken = false;
                                                        creature.showLoot(creature.lootId, true);
                                                    }
                                                }
                                            } else if (roll < 700) {
                                                dropGold(creature);
                                            }
                                            // Loot lies at the body for 20 units of life, in a
                                            // 17-pixel box, and is listed in pendingIds while
                                            // there is room.
                                            if (creature.lootId > -2) {
                                                creature.lootX = (short) dropX;
                                                creature.lootY = (short) dropY;
                                                creature.lootLife = 20;
                                                creature.lootTime = frameTime;
                                                creature.lootWidth = 17;
                                                creature.lootHeight = 17;
                                                creature.unit().dropped = true;
                                                short slot = creature.unit().slot;
                                                if (pendingCount < 20) {
                                                    pendingIds[pendingCount] = (short) slot;
                                                    pendingCount++;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        skipKillReward = false;

                        // These kinds, and creatures with a negative respawn delay, stay dead. The
                        // rest record their time of death.
                        if (kind == 3 || kind == 4 || kind == 5 || kind == 9 || kind == 200 || kind == 17
                                || creature.respawnDelay() < 0L) {
                            status = 1;
                            break lifeCheck;
                        }
                        creature.markDeath(frameTime);
                    }

                    // A due respawn clears the loot, restores health and plays spawn animation 17.
                    // Elites come back as ordinary creatures.
                    if (creature.canRespawn() && creature.respawnDue(frameTime) && creature.state != 4
                            && creature.state != 20 && creature.state != 9) {
                        releasePending(creature.unit().slot);
                        creature.hideLoot();
                        creature.unit().disabled = false;
                        creature.restoreHp();
                        creature.dead = false;
                        creature.spawning = true;
                        creature.playAnimation(creature.unit(), 17, false);
                        if (creature.rank == 4 || creature.rank == 20) {
                            creature.rank = -1;
                        }
                        status = 0;
                    } else {
                        status = 1;
                    }
                }
            }

            // Only live, enabled creatures act, and state 9 acts even while disabled.
            if (status == 0 && (!entities[i].unit().disabled || entities[i].state == 9)) {
                // A spawning creature stays frozen until its spawn animation ends, then plays its
                // appear animation and gets a fresh path.
                if (entities[i].spawning) {
                    if (!entities[i].unit().animDone) {
                        continue;
                    }
                    entities[i].spawning = false;
                    entities[i].unit().active = true;
                    entities[i].playAnimation(entities[i].unit(), entities[i].spawnAnim(), false);
                    resetCreaturePath(entities[i]);
                }

                if (entities[i].paused || !entities[i].awake) {
                    if (entities[i].unit().animDone) {
                        entities[i].idle(entities[i].current);
                    }
                } else if (entities[i].stunTime > 0) {
                    entities[i].updateStun();
                } else if (!entities[i].busy()) {
                    switch (entities[i].state) {
                        default:
                            break;

                        // Chase: with no reachable target, creatures of movetype 1 walk home,
                        // whose Manhattan distance becomes returnDistance, and the others go idle.
                        case 1: {
                            Actor target;

                            if ((target = entities[i].findTarget()) == null
                                    || !entities[i].canReach(this, target, 2, true)) {
                                if (entities[i].movetype == 1) {
                                    entities[i].returnDistance = Math.abs(entities[i].unit().x - entities[i].homeX())
                                            + Math.abs(entities[i].unit().y - entities[i].homeY());
                                    entities[i].setMoveMode(2);
                                    entities[i].state = 3;
                                } else {
                                    entities[i].returnDistance = 0;
                                    entities[i].setMoveMode(1);
                                    entities[i].state = 2;
                                    entities[i].idleSince = frameTime;
                                }

                                entities[i].alerted = false;
                            } else {
                                entities[i].attack(this, target, false);
                            }
                            break;
                        }

                        // Patrol: movetype 0 scans other creatures and the rest scan the hero
                        // side. A target switches the creature to chase.
                        case 2: {
                            Actor[] candidates;

                            if (entities[i].movetype == 0) {
                                candidates = entities;
                            } else {
                                candidates = heroSide;
                            }

                            if (!entities[i].scanTargets(this, candidates, 2, false)) {
                                if (entities[i].movetype == 0) {
                                    entities[i].attack(this, null, true);
                                } else {
                                    entities[i].wander(this);
                                }
                            } else {
                                entities[i].state = 1;
                                entities[i].resetPath();
                            }
                            break;
                        }

                        // Walk home: returnDistance shrinks by the creature's speed each frame.
                        // Being alerted on the way resumes the chase.
                        case 3:
                            if (entities[i].returnDistance <= 0) {
                                entities[i].state = 2;
                                entities[i].movedelay = true;
                                entities[i].stopMoving();
                                entities[i].resetPath();
                            } else {
                                entities[i].walkHome(this);
                                entities[i].returnDistance -= entities[i].speed();

                                if (entities[i].alerted) {
                                    entities[i].state = 1;
                                }
                            }
                            break;

                        case 4:
                        case 20:
                            entities[i].updateBoss();
                            break;

                        case 9: {
                            Config hero;

                            if ((hero = player) != null) {
                                entities[i].attack(this, hero, false);
                            }

                            break;
                        }

                        // Fixed shooter: the first live hero-side unit within 100 is targeted. The
                        // shot spawns 40 pixels above the shooter's feet, aimed through dy + 40 to
                        // compensate.
                        case 15: {
                            Actor shooter = entities[i];

                            if (shooter.unit().animDone) {
                                shooter.unit().animDone = false;
                                shooter.unit().setAnimation(((Creature) shooter).standAnim(shooter.current), false);
                            }

                            if (((Creature) shooter).targetUnitId <= -1) {
                                for (int n = 0; n < heroSide.length; n++) {
                                    if (heroSide[n] != null && !heroSide[n].unit().disabled) {
                                        if (((Creature) shooter).attackReady(frameTime)) {
                                            Unit targetUnit = heroSide[n].unit();
                                            int dx = targetUnit.x - shooter.unit().x;
                                            int dy = targetUnit.y - shooter.unit().y;

                                            if (approxDistance(dx, dy) < 100) {
                                                player.setInCombat(true);
                                                Sprite sprite = getSceneSprite();
                                                effectManager.spawn(shooter, shooter.unit().x, shooter.unit().y - 40,
                                                        angleOf(dx, dy + 40), 6, 0, false, sprite, -1);
                                            }
                                        }
                                        break;
                                    }
                                }
                            }
                            break;
                        }

                        // Spread shooter: range 150; the shot lands within ±15 pixels of the
                        // target with up to ±15 degrees of error.
                        case 16: {
                            Actor shooter = entities[i];

                            if (shooter.unit().animDone) {
                                shooter.unit().animDone = false;
                                shooter.unit().setAnimation(((Creature) shooter).standAnim(shooter.current), false);
                            }

                            if (((Creature) shooter).targetUnitId <= -1) {
                                for (int n = 0; n < heroSide.length; n++) {
                                    if (heroSide[n] != null && !heroSide[n].unit().disabled) {
                                        if (((Creature) shooter).attackReady(frameTime)) {
                                            Unit targetUnit = heroSide[n].unit();
                                            int dx = targetUnit.x - shooter.unit().x;
                                            int dy = targetUnit.y - shooter.unit().y;

                                            if (approxDistance(dx, dy) < 150) {
                                                player.setInCombat(true);
                                                shooter.unit().setAnimation(((Creature) shooter).attackAnim(shooter.current), false);
                                                Sprite sprite;
                                                short effectId = (sprite = shooter.unit().sprite).effectId;
                                                effectManager.spawn(shooter, targetUnit.x + randomRange(-15, 15),
                                                        targetUnit.y, angleOf(dx, dy) + randomRange(-15, 15), 0, 0, false,
                                                        sprite, effectId);
                                            }
                                        }
                                        break;
                                    }
                                }
                            }
                            break;
                        }
                    }

                    entities[i].afterUpdate();
                }
            }
        }
    }

    /**
     * Applies a creature's trigger type and may wake it. Every call first marks the unit active.
     * Types that fire change it to 1, which does nothing afterwards.
     */
    private static void checkActorTrigger(Creature creature) {
        byte trigger = creature.triggerType;
        creature.unit().active = true;

        switch (trigger) {
            case 1:
                return;

            // Type 2 follows the alert of the entity stored at this unit's slot.
            case 2:
                if (creature.unit().disabled && creature.targetUnitId >= 1) {
                    short slot = creature.unit().slot;
                    if (entities[slot].alerted) {
                        creature.alerted = true;
                        creature.state = 1;
                        return;
                    }
                }
                break;

            // Types 3 and 4 revive a disabled creature once the slot's entity is alerted and its
            // animation has ended.
            case 3:
                if (!creature.dead && creature.unit().disabled) {
                    short slot = creature.unit().slot;
                    if (entities[slot].alerted && entities[slot].unit().animDone) {
                        creature.unit().disabled = false;
                        creature.restoreHp();
                        creature.dead = false;
                        creature.spawning = true;
                        creature.playAnimation(creature.unit(), 17, false);
                        creature.state = 1;
                        return;
                    }
                }
                break;

            case 4:
                if (creature.unit().disabled) {
                    short slot = creature.unit().slot;
                    if (entities[slot].alerted && entities[slot].unit().animDone) {
                        creature.unit().disabled = false;
                        creature.restoreHp();
                        creature.dead = false;
                        creature.spawning = true;
                        creature.playAnimation(creature.unit(), 17, true);
                        creature.state = 1;
                        return;
                    }
                }
                break;

            // Type 5 appears while its task is taken and unfinished.
            case 5: {
                int taskIndex;
                if (!creature.dead && (taskIndex = player.findTask(creature.eventId)) >= 0
                        && !player.taskDone(taskIndex)) {
                    creature.triggerType = 1;
                    creature.unit().active = true;
                    creature.unit().disabled = false;
                    creature.restoreHp();
                    creature.dead = false;
                    creature.spawning = true;
                    creature.playAnimation(creature.unit(), 17, false);
                    creature.state = 2;
                    return;
                }
                break;
            }

            case 6:
                if (!creature.dead && !creature.unit().disabled) {
                    creature.triggerType = 1;
                    creature.unit().active = true;
                    creature.unit().disabled = false;
                    creature.restoreHp();
                    creature.dead = false;
                    creature.state = 2;
                    return;
                }
                break;

            // Type 7 appears once requiredFlag is in the player's flags.
            case 7:
                if (player.indexOfFlag(creature.requiredFlag) >= 0) {
                    creature.triggerType = 1;
                    creature.unit().active = true;
                    creature.unit().disabled = false;
                    creature.restoreHp();
                    creature.dead = false;
                    creature.spawning = true;
                    creature.playAnimation(creature.unit(), 17, false);

                    if (creature.state != 9) {
                        creature.state = 2;
                    }
                }
                break;

            // Type 9 shows only until its event flag is set; afterwards the unit is disabled.
            case 9:
                if (!creature.dead && !creature.unit().disabled) {
                    if (player.indexOfFlag(Config.flagFor(creature.eventId)) < 0) {
                        creature.triggerType = 1;
                        creature.unit().active = true;
                        creature.unit().disabled = false;
                        creature.restoreHp();
                        creature.dead = false;

                        if (creature.state != 9) {
                            creature.state = 2;
                            return;
                        }
                        break;
                    }
                    creature.unit().disabled = true;
                    return;
                }
                break;

            default:
                break;
        }
    }

    private static void dropGold(Creature creature) {
        // Gold is level × 5 / 3 + 5, so level 6 gives 15. Ranks 4 and 20 triple it to 45, and a
        // loot bonus of 20 raises that to 45 × 120 / 100 = 54.
        int amount = creature.level * 5 / 3 + 5;
        if (amount < 1) {
            amount = 1;
        }

        if (creature.rank == 4 || creature.rank == 20) {
            amount *= 3;
        }

        amount = amount * (100 + player.lootBonus) / 100;

        // a loot id of -1 stands for money
        creature.lootId = -1;
        creature.lootCount = amount;
        creature.lootTaken = false;
        creature.showLoot(creature.lootId, true);
    }

    public static void releasePending(int actorId) {
        for (int i = 0; i < pendingCount; i++) {
            if (actorId == pendingIds[i]) {
                removePendingAt(i);
            }
        }
    }

    private static void removePendingAt(int i) {
        // Hides the loot and closes the gap in the 20-entry list.
        entities[pendingIds[i]].hideLoot();

        if (i < 19) {
            System.arraycopy(pendingIds, i + 1, pendingIds, i, 19 - i);
        }

        pendingCount--;
    }

    // picks up the first dropped loot that the hero touches
    private void pickUpLoot() {
        // The hero's frame box is compared with a 20 by 21 box around each loot point, from x - 10
        // to x + 10 and from y - 16 to y + 5.
        short[] heroBox = heroRect;

        Unit heroUnit;
        System.arraycopy(
                (heroUnit = player.unit()).sprite.getFrameBox(heroUnit.frame),
                0,
                heroBox,
                0,
                heroBox.length);

        for (int i = 0; i < pendingCount; i++) {
            Creature creature = entities[pendingIds[i]];
            short[] heroMin = boxA;
            short[] heroMax = boxB;
            short[] lootMin = targetRectA;
            short[] lootMax = targetRectB;

            setPoint(heroMin, heroUnit.x + heroBox[0], heroUnit.y + heroBox[1]);
            setPoint(heroMax, heroUnit.x + heroBox[2], heroUnit.y + heroBox[3]);
            setPoint(lootMin, creature.lootX - 10, creature.lootY - 16);
            setPoint(lootMax, creature.lootX + 10, creature.lootY + 5);

            if (overlaps(heroMin, heroMax, lootMin, lootMax)) {
                // Gold is added at once. Items are taken only if the bag accepts them, and group 0
                // items 0 to 2 are picked up without a message.
                if (creature.lootId == -1) {
                    player.addGold(creature.lootCount);
                    removePendingAt(i);
                    showReward(creature.lootId, creature.lootId, creature.lootCount);
                    return;
                }
                if (creature.lootId > -1
                        && player.addItem(creature.lootId / 1000, creature.lootId % 1000, creature.lootCount)) {
                    removePendingAt(i);
                    int type = creature.lootId / 1000;
                    int id = creature.lootId % 1000;
                    if (type != 0 || id != 0 && id != 1 && id != 2) {
                        showReward(type, id, creature.lootCount);
                    }
                    creature.lootTaken = false;
                }
                return;
            }
        }
    }

    private void loadMagImages() {
        for (int i = 0; i < arrowImages.length; i++) {
            arrowImages[i] = loadImage(new StringBuffer().append("/mag_").append(i).append(".png").toString());
        }
    }

    /**
     * Gold is shown as count × (100 + lootBonus) / 100 × goldRate × goldMultiplier / 10. With
     * count 15, no bonus, rate 1 and multiplier 10 that is 15. A result of 0 hides the bar.
     */
    private static void showReward(int type, int id, int count) {
        messageVisible = true;
        messageTime = frameTime;

        if (type < 0) {
            if (count * (100 + player.lootBonus) / 100 * goldRate * player.goldMultiplier / 10 > 0) {
                messageText = new StringBuffer().append("\u83b7\u5f97 \u94f6\u4e24")
                        .append(count * (100 + player.lootBonus) / 100 * goldRate * player.goldMultiplier / 10).toString();
            } else {
                messageVisible = false;
            }
        } else {
            messageText = new StringBuffer().append("\u83b7\u5f97 ").append(Item.nameOf(type, id)).append(" x").append(count).append("\u4e2a").toString();
        }
    }

    // the high nibble selects the direction (0 up, 1 down, 2 left, 3 right), the low 12 bits the distance
    public static void moveActor(Actor actor, int command) {
        // For example, 0x3005 moves the actor 5 pixels right. The distance fits in 12 bits, so at
        // most 4095.
        switch ((command & 61440) >> 12) {
            case 0:
                actor.shiftY(-(command & 4095));
                break;

            case 1:
                actor.shiftY(command & 4095);
                break;

            case 2:
                actor.shiftX(-(command & 4095));
                break;

            case 3:
                actor.shiftX(command & 4095);
                break;

            default:
                break;
        }
    }

    /**
     * 0 starts the first item's scene. 1 speaks the skill line and fires event 113 once per cast.
     * 2 speaks, spawns effect 10 at the screen centre, fires event 7 and makes every creature
     * non-aggressive.
     */
    private void playSkillAction(int skillAction) {
        byte line;
        switch (skillAction) {
            case 0:
                player.startScene(0, 1, true);
                break;

            case 1:
                if (!skillStarted) {
                    line = Config.dialogs[23][0];
                    player.say(Unit.units[selectedIndex], line, true);
                    skillStarted = true;
                    player.inputLock = -4;
                    player.triggerEvent(113);
                    return;
                }
                break;

            case 2:
                if (!skillStarted) {
                    line = Config.dialogs[24][0];
                    player.say(Unit.units[selectedIndex], line, true);
                    skillStarted = true;
                    player.inputLock = -4;
                    effectCounter = 0;

                    effectManager.spawn(player, 160 + cameraLeft, 120 + cameraTop, 0, 0, 0, false,
                            getSceneSprite(), 10);

                    player.triggerEvent(7);

                    if (entities != null) {
                        for (int i = 0; i < entities.length; i++) {
                            entities[i].aggressive = false;
                        }
                    }
                    return;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Creatures are drawn before the hero, so the hero appears on top.
     */
    private static void drawActors() {
        if (entities == null) {
            return;
        }

        for (int i = 0; i < entities.length; i++) {
            entities[i].draw(screenGraphics, cameraLeft, cameraTop);
        }

        player.draw(screenGraphics, cameraLeft, cameraTop);
    }

    private boolean checkPartyMembers() {
        // True when any party member touches its partner unit.
        boolean triggered = false;
        for (int i = 0; i < player.partySize(); i++) {
            Creature member;
            Unit partner = (member = entities[player.partyMember(i)]).partner();
            if (touchesPartner(member, partner)) {
                triggered = true;
            }
        }
        return triggered;
    }

   /**
    * Tests one effect against the opposing side. The hero's effects hit creatures; creature
    * effects hit the hero side, except while the hero is invulnerable. Effects with a zero-size
    * frame box hit nothing.
    */
   private boolean checkEffectHits(Actor owner, ActionState effect) {
      boolean hit = false;
      short[] box = cornerBuf;
      short[] topLeft = boxA;
      short[] bottomRight = boxB;
      short[] targetTopLeft = targetRectA;
      short[] targetBottomRight = targetRectB;
      if (effect.getAnimation() == null) {
         return false;
      } else {
         try {
            System.arraycopy(effect.getAnimation().getFrameSourceBox(effect.getFrame()), 0, box, 0, box.length);
         } catch(Exception e) {
         }

         setPoint(topLeft, effect.getX() + box[0], effect.getY() + box[1]);
         setPoint(bottomRight, effect.getX() + box[2], effect.getY() + box[3]);
         if(samePoint(topLeft, bottomRight)) {
            return false;
         } else {
            Actor[] targets;
            if(owner.team == 0) {
               targets=entities;
            } else {
               targets=heroSide;
               if (player.isInvulnerable(frameTime)) {
                  return false;
               }
            }

            for(int i = 0; i < targets.length; ++i) {
               if(targets[i] != null && !targets[i].getUnit().hidden && owner.team != targets[i].team) {
                  Unit unit=targets[i].getUnit();
                  setPoint(targetTopLeft, unit.x + unit.boxX1, unit.y + unit.boxY1);
                  setPoint(targetBottomRight, unit.x + unit.boxX2, unit.y + unit.boxY2);
                  if(overlaps(topLeft, bottomRight, targetTopLeft, targetBottomRight) && !dashMoving) {
                     targets[i].onHitBy(this, owner);
                     targets[i].showHitAt(unit.x, unit.y - 30);
                     hit=true;
                     // A type-2 effect other than effect 10 ends at its first hit.
                     if(effect.getAnimation().type == 2 && effect.getEffectNumber() != 10) {
                        effect.finish();
                     }

                     int hurtAnim=targets[i].getHurtAnim();
                     // The hero takes damage and either dies or starts hurt time. Creatures get
                     // the attacker recorded, hurt time equal to their hurt animation's length,
                     // and damage.
                     if(targets[i] instanceof Config) {
                        player.takeDamage(1, 1, true);
                        if (player.isDying()) {
                           player.die();
                           continue;
                        }

                        player.setHurt(true);
                     } else {
                        owner.hitState = 2;
                        ((Creature)targets[i]).setAttacker(owner);
                        int frames=unit.animation.getTileCount(hurtAnim);
                        ((Creature)targets[i]).setHurtTime(frames);
                        ((Creature)targets[i]).startHurt();
                        ((Creature)targets[i]).hurt = true;
                        ((Creature)targets[i]).takeDamage(1, 1, true);
                        if (!((Creature)targets[i]).isAlive()) {
                           continue;
                        }
                     }

                     targets[i].setAnimation(unit, hurtAnim, true);
                  }
               }
            }

            return hit;
         }
      }
   }

   private boolean checkHits() {
      boolean hit=false;

      // Attackers whose swing animation has ended and whose countdown is -1 settle and are
      // released from the hero's attacker list. The rest get a hit test.
      for(int i = 0; i < player.getAttackerCount(); ++i) {
         Creature enemy;
         Unit attack;
         if((attack=(enemy=entities[player.getAttackerIndex(i)]).getAttackUnit()).animDone && enemy.attackCountdown == -1) {
            if(!enemy.dead) {
               enemy.turnTo(enemy.facing);
               enemy.getUnit().settled = true;
            }

            enemy.setStopped(true);
            enemy.setRecovering(true);
            player.removeAttacker(i);
            if(i <= 0) {
               return hit;
            }

            --i;
         }

         if(tryHitFrom(enemy, attack)) {
            hit=true;
         }
      }

      return hit;
   }

   /**
    * Each attack unit hits at most once (hasHit). Attack type 2 uses the target's frame box;
    * others use its fixed box.
    */
   private boolean tryHitFrom(Creature attacker, Unit attack) {
      boolean hit=false;
      short[] box=cornerBuf;
      short[] bodyBox=heroRect;
      short[] topLeft=boxA;
      short[] bottomRight=boxB;
      short[] targetTopLeft=targetRectA;
      short[] targetBottomRight=targetRectB;
      if(!attack.hidden && !attack.hasHit) {
         System.arraycopy(attack.animation.getFrameSourceBox(attack.frame), 0, box, 0, box.length);
         setPoint(topLeft, attack.x + box[0], attack.y + box[1]);
         setPoint(bottomRight, attack.x + box[2], attack.y + box[3]);
         if(samePoint(topLeft, bottomRight)) {
            return false;
         } else {
            for(int i=0; i < heroSide.length; ++i) {
               if(heroSide[i] != null && !heroSide[i].getUnit().hidden) {
                  Unit target=heroSide[i].getUnit();
                  if(attacker.getAttackType() == 2) {
                     System.arraycopy(target.animation.getFrameBox(target.frame), 0, bodyBox, 0, bodyBox.length);
                     setPoint(targetTopLeft, target.x + bodyBox[0], target.y + bodyBox[1]);
                     setPoint(targetBottomRight, target.x + bodyBox[2], target.y + bodyBox[3]);
                  } else {
                     setPoint(targetTopLeft, target.x + target.boxX1, target.y + target.boxY1);
                     setPoint(targetBottomRight, target.x + target.boxX2, target.y + target.boxY2);
                  }

                  // An upward swing (facing 0) lands only when the attack's y is at or below the
                  // target's bottom edge, so it cannot hit targets behind the attacker.
                  if((attacker.facing != 0 || attack.y >= targetBottomRight[1]) && overlaps(topLeft, bottomRight, targetTopLeft, targetBottomRight)) {
                     heroSide[i].onHitBy(this, attacker);
                     heroSide[i].showHitAt(target.x, target.y - 30);
                     hit=true;
                     attack.hasHit = true;
                     int hurtAnim=heroSide[i].getHurtAnim();
                     // slot 0 always holds the player
                     if(i == 0) {
                        player.takeDamage(1, 1, true);
                        if(player.mode == -4) {
                           continue;
                        }

                        player.setHurt(true);
                     } else {
                        if(attacker.kind == 4 || attacker.kind == 20) {
                           player.companion.hitState = 2;
                           ((Creature)heroSide[i]).setAttacker(player.companion);
                        } else {
                           attacker.hitState = 2;
                           ((Creature)heroSide[i]).setAttacker(attacker);
                        }

                        int frames=target.animation.getTileCount(hurtAnim);
                        ((Creature)heroSide[i]).setHurtTime(frames);
                        ((Creature)heroSide[i]).startHurt();
                        ((Creature)heroSide[i]).hurt = true;
                        ((Creature)heroSide[i]).takeDamage(1, 1, true);
                        if (!((Creature)heroSide[i]).isAlive()) {
                           continue;
                        }
                     }

                     heroSide[i].setAnimation(target, hurtAnim, true);
                  }
               }
            }

            return hit;
         }
      } else {
         return false;
      }
   }

   private void updateActors(Graphics graphics) {
      // Resolves hero-side hits for this frame: projectile units (hidden ones are removed), the
      // hero's own body, the hero's effects, and then every effect against the opposing side.
      player.updateAttacks();

      for(int i=0; i < Config.getAttacks().size(); ++i) {
         Unit attack;
         if((attack=(Unit)Config.getAttacks().elementAt(i)).hidden) {
            Config.getAttacks().removeElementAt(i);
         } else {
            this.hitUnit(attack, (Actor)null);
         }
      }

      this.hitUnit(player.getUnit(), player);

      for(int i=0; i < effectManager.effects.size(); ++i) {
         ActionState effect;
         Actor owner;
         if((owner=(effect=(ActionState)effectManager.effects.elementAt(i)).getOwner()) instanceof Config) {
            Actor source=player;
            if(entities != null && !effect.isSpent()) {
               short[] box=attackBox;
               short[] topLeft=attackTopLeft;
               short[] bottomRight=attackBottomRight;
               short[] targetTopLeft=targetRectA;
               short[] targetBottomRight=targetRectB;
               if(effect.getAnimation() != null) {
                  short[] effectBox = new short[4];
                  // Effect 10 of type 2 uses a 320 by 240 box centred on itself, which hits every
                  // enemy on screen.
                  if(effect.getAnimation().type == 2 && effect.getEffectNumber() == 10) {
                     effectBox[0] = -160;
                     effectBox[1] = -120;
                     effectBox[2] = 160;
                     effectBox[3] = 120;
                  } else {
                     effectBox = effect.getAnimation().getFrameSourceBox(effect.getFrame());
                  }

                  System.arraycopy(effectBox, 0, box, 0, box.length);
                  if(box[0] != box[2] || box[1] != box[3]) {
                     setPoint(topLeft, effect.getX() + box[0], effect.getY() + box[1]);
                     setPoint(bottomRight, effect.getX() + box[2], effect.getY() + box[3]);

                     for(int j = 0; j < entities.length; ++j) {
                        Creature enemy;
                        Unit body=(enemy=entities[j]).getUnit();
                        // Each enemy is hit once per effect through effectHit. Dead, hidden and
                        // inactive bodies are skipped.
                        if(enemy.team != 0 && !enemy.effectHit && !enemy.dead && !body.hidden && body.active) {
                           setPoint(targetTopLeft, body.x + body.boxX1, body.y + body.boxY1);
                           setPoint(targetBottomRight, body.x + body.boxX2, body.y + body.boxY2);
                           if(overlaps(topLeft, bottomRight, targetTopLeft, targetBottomRight)) {
                              int hurtTime=4;
                              // Bosses (kinds 4, 9, 20) keep their animation and get 4 frames of
                              // hurt time. Others play their hurt animation for its full length.
                              if(enemy.kind != 4 && enemy.kind != 9 && enemy.kind != 20 && enemy.isAlive()) {
                                 int hurtAnim=enemy.getHurtAnim();
                                 body.setAnimation(hurtAnim, true);
                                 hurtTime = body.animation.getTileCount(hurtAnim);
                              }

                              enemy.setHurtTime(hurtTime);
                              enemy.startHurt();
                              enemy.hurt = true;
                              enemy.effectHit = true;
                              if(source != null && source instanceof Creature) {
                                 enemy.takeDamage(1, 1, true);
                              } else {
                                 enemy.takeDamage(1, 0, true);
                              }

                              if(source != null) {
                                 source.hitState = 2;
                                 enemy.setAttacker(source);
                                 this.focusActor = enemy;
                              }

                              enemy.onHitBy(this, source);
                              enemy.showHitAt(body.x, body.y - enemy.getHeight());
                           }
                        }
                     }
                  }
               }
            }
         }
      }

      if(effectManager != null) {
         boolean removedAny = false;
         for(int i = 0; i < effectManager.effects.size(); ++i) {
            ActionState effect;
            // Moving effects that hit are removed. Effects of type 9 and stationary ones stay.
            if(checkEffectHits((effect=(ActionState)effectManager.effects.elementAt(i)).getOwner(), effect) && effect.getAnimation().type != 9 && (effect.getSpeedX() != 0 || effect.getSpeedY() != 0)) {
               effectManager.effects.removeElementAt(i);
               removedAny = true;
            }
         }
      }

   }

   /**
    * Tests one attacking unit against every enemy. When its source is a creature whose animation
    * has ended, the creature settles and nothing is tested.
    */
   private void hitUnit(Unit unit, Actor source) {
      if(entities != null && unit != null) {
         short[] box=attackBox;
         short[] bodyBox=heroRect;
         short[] topLeft=attackTopLeft;
         short[] bottomRight=attackBottomRight;
         short[] targetTopLeft=targetRectA;
         short[] targetBottomRight=targetRectB;
         System.arraycopy(unit.animation.getFrameSourceBox(unit.frame), 0, box, 0, box.length);
         Creature creature;
         if(source != null && source instanceof Creature && unit.animDone) {
            if(!(creature=(Creature)source).dead) {
               creature.turnTo(creature.facing);
               creature.getUnit().settled = true;
            }

            creature.setStopped(true);
            creature.setRecovering(true);
         } else if(box[0] != box[2] || box[1] != box[3]) {
            // The box is stretched only for the hero's own attack during a dash or charge; other
            // attacks use the frame box as it is.
            if (!dashMoving && !Config.charging || source == null || !player.equals(source)) {
               setPoint(topLeft, unit.x + box[0], unit.y + box[1]);
               setPoint(bottomRight, unit.x + box[2], unit.y + box[3]);
            }
            else{
               byte[] offsets = this.dashStretch;
               if(dashMoving) {
                  // stretch the box along the movement direction
                  byte step = (byte)((dashDistance<<6)/100);
                  switch(player.moveDir) {
                  case 0:
                     offsets[0] = 0;
                     offsets[1] = 0;
                     offsets[2] = 0;
                     offsets[3] = (byte)step;
                     break;
                  case 1:
                     offsets[0] = 0;
                     offsets[1] = (byte)(-step);
                     offsets[2] = 0;
                     offsets[3] = 0;
                     break;
                  case 2:
                     offsets[0] = 0;
                     offsets[1] = 0;
                     offsets[2] = (byte)step;
                     offsets[3] = 0;
                     break;
                  case 3:
                     offsets[0] = (byte)(-step);
                     offsets[1] = 0;
                     offsets[2] = 0;
                     offsets[3] = 0;
                     break;
                  default:
                     break;
                  }
               }

               setPoint(topLeft, unit.x + box[0] + offsets[0], unit.y + box[1] + offsets[1]);
               setPoint(bottomRight, unit.x + box[2] + offsets[2], unit.y + box[3] + offsets[3]);
            }

            boolean hit = false;

            for(int i=0; i < entities.length; ++i) {
               Creature enemy;
               Unit body=(enemy=entities[i]).getUnit();
               if(enemy.team != 0 && !unit.hasHit && !enemy.dead && !body.hidden && body.active) {
                  if(source != null && source.getAttackType() == 2) {
                     System.arraycopy(body.animation.getFrameBox(body.frame), 0, bodyBox, 0, bodyBox.length);
                     setPoint(targetTopLeft, body.x + bodyBox[0], body.y + bodyBox[1]);
                     setPoint(targetBottomRight, body.x + bodyBox[2], body.y + bodyBox[3]);
                  } else {
                     setPoint(targetTopLeft, body.x + body.boxX1, body.y + body.boxY1);
                     setPoint(targetBottomRight, body.x + body.boxX2, body.y + body.boxY2);
                  }

                  // The hero's body hits facing up only from at or below the target's bottom edge,
                  // using the dash's start y while dashing.
                  if((!player.getUnit().equals(unit) || player.moveDir != 0 || (dashMoving?dashStartY:unit.y) >= targetBottomRight[1]) && overlaps(topLeft, bottomRight, targetTopLeft, targetBottomRight)) {
                     int hurtTime=4;
                     if(enemy.kind != 4 && enemy.kind != 9 && enemy.kind != 20 && enemy.isAlive()) {
                        int hurtAnim=enemy.getHurtAnim();
                        body.setAnimation(hurtAnim, true);
                        hurtTime = body.animation.getTileCount(hurtAnim);
                     }

                     enemy.setHurtTime(hurtTime);
                     enemy.startHurt();
                     enemy.hurt = true;
                     if(source != null && source instanceof Creature) {
                        enemy.takeDamage(1, 1, true);
                     } else {
                        enemy.takeDamage(1, 0, true);
                     }

                     if(source != null) {
                        source.hitState = 2;
                        enemy.setAttacker(source);
                        this.focusActor = enemy;
                     }

                     // Skill 41 on a full-health non-boss enemy fires event 26 and ends the skill
                     // and the scan.
                     if(player.skill == 41 && source != null && player.equals(source)) {
                        hit = true;
                        if(enemy.health == enemy.getMaxHealth() && (enemy.kind != 4 && enemy.kind != 20)) {
                           player.skill = -1;
                           enemy.triggerEvent(this, player, 26, 0, 0);
                           break;
                        }
                     } else {
                        // Units without a source fire event 114 during a type 1 dash. Hits with a
                        // source show a hint once and report the hit to the enemy.
                        if(source == null) {
                           if(dashMode == 1) {
                              enemy.triggerEvent(this, player, 114, 0, player.getPower());
                           }
                        } else {
                           if(!hintShown) {
                              player.showHint = true;
                           }

                           enemy.onHitBy(this, source);
                           enemy.showHitAt(body.x, body.y - enemy.getHeight());
                        }

                        hit = true;
                     }
                  }
               }
            }

            if(hit) {
               unit.hasHit = true;
            }
         }

      }
   }

   /**
    * Knockback: the target moves along the attacker's direction by its knockback distance, cut
    * short by walls and units.
    */
   public final void applyHit(Actor attacker, Actor target) {
      target.setStatus(8);
      int move=canMoveTo(target.getUnit(), attacker.getDirection(), target.getUnit().knockback);
      target.stopMotion();
      moveActor(target, move);
   }

   /**
    * Facings 0 to 3 map to standing animations 4 to 7. Busy heroes and mode -4 keep their current
    * animation.
    */
   public static void standHero() {
      if (!player.isBusy() && player.mode != -4) {
         if(player.facing == 3) {
            player.setAnimation(Unit.units[Config.spawnPoint], 7, false);
         } else if(player.facing == 2) {
            player.setAnimation(Unit.units[Config.spawnPoint], 6, false);
         } else if(player.facing == 0) {
            player.setAnimation(Unit.units[Config.spawnPoint], 4, false);
         } else if(player.facing == 1) {
            player.setAnimation(Unit.units[Config.spawnPoint], 5, false);
         }
      }
   }

   private void updateDash() {
      // While a dash plays with movement, the hero advances each frame by a share of dashDistance.
      // With speed 1, frame delay 2 and a 50-pixel dash that is (50 << 6) / 200 = 16 pixels.
      player.updateMove();
      if(dashing) {
         if(dashMoving) {
            int delay;
            if ((delay = player.getUnit().animation.getFrameDelay(player.getUnit().animId, player.getUnit().speed)) < 1) {
               delay = 1;
            }

            switch(player.getUnit().speed) {
            case 1:
               moveActor(player, player.moveDir << 12 | (dashDistance << 6) / (delay * 100));
               break;
            case 2:
            case 3:
               moveActor(player, player.moveDir << 12 | (dashDistance << 4) / (delay * 100));
               break;
            case 4:
               moveActor(player, player.moveDir << 12 | (dashDistance << 2) / (delay * 100));
               break;
            default:
               break;
            }

            // The camera follows along the dash axis by dashDistance divided by the animation's
            // frame count per frame.
            int step = dashDistance / player.getUnit().animation.getTileCount(player.getUnit().animId);
            switch(player.moveDir) {
            case 0:
               cameraTop = clamp(targetOffsetY, cameraTop - step, cameraTop + step);
               clampCamera();
               break;
            case 1:
               cameraTop = clamp(targetOffsetY, cameraTop - step, cameraTop + step);
               clampCamera();
               break;
            case 2:
               cameraLeft = clamp(targetOffsetX, cameraLeft - step, cameraLeft + step);
               clampCamera();
               if(player.getUnit().x - cameraLeft <= 64) {
               }
               break;
            case 3:
               cameraLeft = clamp(targetOffsetX, cameraLeft - step, cameraLeft + step);
               clampCamera();
               break;
            default:
               break;
            }
         }

         // When the dash animation ends, the hero recovers, faces the dash direction, joins any
         // units it now touches, and the camera returns to smooth follow.
         if(player.getUnit().animDone) {
            player.endMove();
            this.dashMode = -1;
            player.skill = -1;
            if(player.mode == -4) {
               player.recover();
            }

            player.face(player.moveDir);
            dashing = false;
            standHero();
            player.getUnit().settled = true;
            if (dashMoving) {
               tryJoinGroup(player);
            }

            dashMoving = false;
            dashDistance = 0;
            roundStarted = true;
            cameraSpeed = cameraSmoothFactor;
            setCameraTarget(player.getUnit(), true, false);
         }
      }

   }

   /**
    * Covers the screen and records the target. reloadStage runs when the cover completes, which
    * keeps the rebuild hidden.
    */
   public static void scheduleLoad(int stage, int x, int y, int point, boolean resume, boolean skip) {
      startTransition(false);
      needsReload = true;
      loadStage = (short)stage;
      spawnX = (short)x;
      spawnY = (short)y;
      stageMusic = (short)point;
      pendingSpecialMode = resume;
      heroHidden = skip;
   }

   /**
    * Rebuilds the stage at the end of a covering transition, then starts the uncovering one.
    * During the new-game state 8 only the level and hero are reloaded; otherwise everything of the
    * old stage is released first.
    */
   public final void reloadStage() {
      SceneRenderer.objects.removeAllElements();
      int stage;
      short x;
      short point;
      if(screenId == 8) {
         startTransition(true);
         stopMusic();
         needsReload = false;
         stage = loadStage;
         playMusic(x = stageMusic);
         clearKeys();
         Cache.clear();
         Sprite.unloadAll();
         Unit.loadLevel(stage);
         loadResourceMask();
         player.attach(Unit.units[Config.spawnPoint]);
         player.getUnit().hidden = heroHidden;
         setCameraTarget(player.getUnit(), false, true);
         refreshUnits();
         clearKeys();
      } else {
         stopMusic();
         needsReload = false;
         stage = loadStage;
         x = spawnX;
         short y = spawnY;
         playMusic(point = stageMusic);
         clearKeys();
         Cache.clear();
         ShopScreen.getInstance().release();
         pendingCount = 0;
         // Creatures, effects, contacts, tiles and NPC images of the old stage are released before
         // the collection, so the new stage loads into free memory.
         if(entities != null) {
            for(int i = 0; i < entities.length; ++i) {
               entities[i].release();
            }
         }

         focusActor = null;
         entities = null;
         Pool.clear();
         effectManager.reset();
         contactGroups.removeAllElements();
         player.companion = null;
         player.clearTargets();
         player.resetStats();
         tileSheetA = null;
         tileSheetB = null;
         mapAllData = null;
         tileData = null;
         player.resetAnimation();

         int i;
         for(i = 0; i < npcImages.length; ++i) {
            npcImages[i] = null;
         }

         for(i = 0; i < barIcons.length; ++i) {
            barIcons[i] = null;
         }

         Sprite.unloadAll();
         System.gc();
         sleepMillis(100);
         player.setActive(false);
         savedStage = stage;
         // Special mode is switched to the requested value, and the common script is reloaded for
         // it.
         savedSpecialMode = Config.specialMode;
         Config.specialMode = pendingSpecialMode;

         try {
            if(Config.specialMode) {
               loadScript(1, -1);
               Spawner.appliedIndex = -1;
            }
         } catch(Exception e) {
            e.printStackTrace();
         }

         // Load order: level units, stage row, waypoints, map data, back buffer, view, then
         // sprites. The hero, creatures and transition come after.
         Unit.loadLevel(stage);
         selectStage(stage);
         assignWaypoints();
         updateWaypoints();
         loadMap(Unit.mapId);
         createBackBuffer();
         initMapView();
         loadResourceMask();
         // Stages 2 and 3 use the early scenery, and 4 and 5 the late scenery.
         if(stage != 2 && stage != 3) {
            if(stage != 4 && stage != 5) {
               useAltScene = false;
            } else {
               useAltScene = true;
               sceneRenderer.prepareLateStage(npcData.animation);
            }
         } else {
            useAltScene = true;
            sceneRenderer.prepareEarlyStage(npcData.animation);
         }

         if(heroSide == null) {
            heroSide = new Actor[2];
         }

         heroSide[0] = player;
         heroSide[1] = null;
         selectedIndex = 0;
         player.attach(Unit.units[Config.spawnPoint]);
         player.getUnit().hidden = heroHidden;
         // A spawn of (-1, -1) keeps the stage's own start point for the hero.
         if(x == -1 && y == -1) {
            player.setPosition(Unit.units[Config.spawnPoint].x, Unit.units[Config.spawnPoint].y);
         } else {
            player.setPosition(x, y);
         }

         player.mode = 0;
         player.resetState();
         setCameraTarget(player.getUnit(), false, true);
         refreshUnits();
         standHero();
         resetHero();
         loadActors(creatureIdCount, creatureIds);
         resetCreatureIds();
         startTransition(true);
         clearKeys();
         if (Config.specialMode) {
            player.startSpecialMode();
         }

      }
   }

   /**
    * Requests sprites 44, 3, 4 and 52, the current sprite set, 45 on stages 2 to 5, and 1 and 31
    * in special mode. An invalid sprite set falls back to set 1.
    */
   private static void loadResourceMask() {
      spriteMask = 0L;
      setLoadedFlag(44);
      setLoadedFlag(3);
      setLoadedFlag(4);
      int spriteSet = 1;
      if(Unit.spriteSet >= 1 && Unit.spriteSet <= spriteSets.length - 1) {
         spriteSet = Unit.spriteSet;
      } else {
         Unit.spriteSet = 1;
      }

      int length = spriteSets[spriteSet].length;

      for(int i = 1; i < length; i += 2) {
         setLoadedFlag(spriteSets[spriteSet][i]);
      }

      setLoadedFlag(52);
      int mode = currentStage;
      if(mode == 2 || mode == 3 || mode == 4 || mode == 5) {
         setLoadedFlag(45);
      }

      if(Config.specialMode) {
         setLoadedFlag(1);
         setLoadedFlag(31);
      }

      Sprite.loadMask(Unit.baseMask | spriteMask);
      Unit.applyLoaded();
   }

   /**
    * Ids past the table fall back to set 1. Switching releases the old set's first sprite and
    * loads the new ids: row {1, 46} loads [46].
    */
   public static void selectSpriteSet(int id) {
      if(id >= spriteSets.length) {
         id = 1;
      }

      if(id != Unit.spriteSet && spriteSets[id][1] != 1) {
         Sprite.release(spriteSets[Unit.spriteSet][1]);
         Unit.spriteSet = id;
         int length = spriteSets[Unit.spriteSet].length;
         int[] ids = new int[length / 2];
         int count = 0;

         for(int i = 1; i < length; i += 2) {
            ids[count] = spriteSets[Unit.spriteSet][i];
            ++count;
         }

         Sprite.loadSprites(ids);
      }
   }

   /**
    * In special mode, active scripted non-zero units are collected as creature ids, and the list
    * grows by 5 when full. Hidden pickups reappear while the player lacks their item.
    */
   private static void refreshUnits() {
      for (int i = 0; i < Unit.count; ++i) {
         Unit unit = Unit.units[i];
         if (Config.specialMode && unit.scripted && unit.active && unit.kind != 0) {
            int index = i;
            if (creatureIdCount >= creatureIdCap) {
               short[] grown = new short[creatureIdCount + 5];
               System.arraycopy(creatureIds, 0, grown, 0, creatureIdCount);
               creatureIds = new short[creatureIdCount + 5];
               creatureIds = grown;
               creatureIdCap = creatureIdCount + 5;
            }

            creatureIds[creatureIdCount] = (short)index;
            ++creatureIdCount;
         }

         if(unit.scripted && unit.hidden && unit.params != null) {
            // Type 16 checks params[6], 15 params[3] through toItemId, 11 params[2] (turning into
            // type 1), and 9 params[5]. Type 17 instead shows once the player has params[5]'s
            // item.
            if(unit.params[0] == 16) {
               if(player.indexOfItem(unit.params[6]) < 0 && unit.params[6] != -1) {
                  unit.hidden = false;
               }
            } else if(unit.params[0] == 15) {
               if(player.indexOfItem(Config.toItemId(unit.params[3])) < 0 && unit.params[3] != -1) {
                  unit.hidden = false;
               }
            } else if(unit.params[0] == 11) {
               if(player.indexOfItem(unit.params[2]) < 0 && unit.params[2] != -1) {
                  unit.params[0] = 1;
                  unit.hidden = false;
               }
            } else if(unit.params[0] == 9) {
               if(player.indexOfItem(unit.params[5]) < 0 && unit.params[5] != -1) {
                  unit.hidden = false;
               }
            } else if(unit.params[0] == 17 && player.indexOfItem(Config.toItemId(unit.params[5])) > -1) {
               unit.hidden = false;
            }
         }

         // Every unit with an animation restarts its current one.
         if(unit.animation != null) {
            unit.setAnimation(unit.animId, true);
         }
      }

   }

   /**
    * Clears hurt, movement, animation and dash state, and restores the normal camera speed.
    */
   private static void resetHero() {
      player.setActive(false);
      player.setHurt(false);
      player.stopMoving();
      player.resetAnimation();
      dashing = false;
      dashMoving = false;
      dashDistance = 0;
      roundStarted = true;
      cameraSpeed = cameraSmoothFactor;
   }

    /**
     * Edges are inclusive: boxes from (0, 0) to (10, 10) and from (10, 5) to (20, 15) overlap at x
     * = 10.
     */
    private static boolean overlaps(short[] aTopLeft, short[] aBottomRight, short[] bTopLeft, short[] bBottomRight) {
        if (bBottomRight[1] >= aTopLeft[1] && bTopLeft[1] <= aBottomRight[1] && bBottomRight[0] >= aTopLeft[0] && bTopLeft[0] <= aBottomRight[0]) {
            return true;
        }
        return false;
    }

    // Sends a command to a unit; the player's own unit is commanded through
    // the player instead.
    public static void commandUnit(Unit unit, int facingDir) {
        // facingDir + 4 selects the same standing animations standHero uses.
        if (player.unit().equals(unit)) {
            player.applyCommand(facingDir);
            standHero();
            return;
        }
        unit.setAction(facingDir + 4, true);
    }

    public static void commandUnitMode(Unit unit, int mode) {
        if (player.unit().equals(unit)) {
            player.applyMode(mode);
            return;
        }
        unit.setAction(mode + 0, true);
    }

    // Picks one of four directions from the dominant axis of a vector:
    // 3/2 for positive/negative x, 1/0 for positive/non-positive y, and -1
    // for a zero vector.
    public static int directionOf(int dx, int dy) {
        // Ties between |dx| and |dy| go to the vertical branch, so (3, -3) gives 0.
        if (dx == 0 && dy == 0) {
            return -1;
        }
        if (Math.abs(dx) > Math.abs(dy)) {
            if (dx > 0) {
                return 3;
            }
            return 2;
        }
        if (dy > 0) {
            return 1;
        }
        return 0;
    }

    private void queueGroup(Actor group) {
        contactGroups.addElement(group);
    }

    private void removeGroupAt(int index) {
        contactGroups.removeElementAt(index);
    }

    /**
     * Removes every contact in both directions, then empties the list. The decrements keep the
     * scan on the element that slides into the removed place.
     */
    private void flushGroups() {
        for (int index = 0; index < contactGroups.size(); index++) {
            Actor actor = (Actor) contactGroups.elementAt(index);
            for (int slot = 0; slot < actor.contacts.size(); slot++) {
                Unit unit = (Unit) actor.contacts.elementAt(slot);
                actor.removeContactAt(slot--);
                if (unit.equals(player.unit())) {
                    player.removeContact(actor.unit());
                } else if (unit.entityIndex >= 0) {
                    if (entities != null && unit.entityIndex < entities.length) {
                        entities[unit.entityIndex].removeContact(actor.unit());
                    }
                }
            }
            removeGroupAt(index--);
        }
    }

    /**
     * Compares with equals, so an actor is queued at most once.
     */
    private boolean containsGroup(Actor actor) {
        for (int index = 0; index < contactGroups.size(); index++) {
            Actor actor2;
            if ((actor2 = (Actor) contactGroups.elementAt(index)).equals(actor)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drops contacts whose units no longer overlap, on both sides, and then groups left without
     * contacts.
     */
    private void pruneGroups() {
        for (int index = 0; index < contactGroups.size(); index++) {
            Actor actor;
            if ((actor = (Actor) contactGroups.elementAt(index)) == null) {
                removeGroupAt(index);
            }
            for (int slot = 0; slot < actor.contacts.size(); slot++) {
                Unit unit = (Unit) actor.contacts.elementAt(slot);
                if (!collides(actor.unit(), unit)) {
                    actor.removeContactAt(slot--);
                    if (unit != null) {
                        if (unit.equals(player.unit())) {
                            player.removeContact(actor.unit());
                        } else if (unit.entityIndex >= 0) {
                            if (unit.entityIndex < entities.length) {
                                entities[unit.entityIndex].removeContact(actor.unit());
                            }
                        }
                    }
                }
            }
            if (actor.contacts.size() == 0) {
                removeGroupAt(index--);
            }
        }
    }

    // Tests whether the hitboxes of two units overlap at their current
    // positions and frames.
    private boolean collides(Unit unit, Unit other) {
        // Inactive units never collide. Both boxes come from the units' current sprite frames.
        if (unit != null && other != null) {
            if (!unit.inactive && !other.inactive) {
                short[] heroRect = GameCanvas.heroRect;
                short[] cornerBuf = GameCanvas.cornerBuf;
                System.arraycopy(unit.sprite.getFrameBox(unit.frame), 0, heroRect, 0, heroRect.length);
                System.arraycopy(other.sprite.getFrameBox(other.frame), 0, cornerBuf, 0, cornerBuf.length);
                short[] boxA;
                setPoint(boxA = GameCanvas.boxA, unit.x + heroRect[0], unit.y + heroRect[1]);
                short[] boxB;
                setPoint(boxB = GameCanvas.boxB, unit.x + heroRect[2], unit.y + heroRect[3]);
                short[] targetRectA;
                setPoint(targetRectA = GameCanvas.targetRectA, other.x + cornerBuf[0], other.y + cornerBuf[1]);
                short[] targetRectB;
                setPoint(targetRectB = GameCanvas.targetRectB, other.x + cornerBuf[2], other.y + cornerBuf[3]);
                if (overlaps(boxA, boxB, targetRectA, targetRectB)) {
                    return true;
                }
                return false;
            }
        } else {
            return false;
        }
        return false;
    }

    /**
     * Type 1 actors only test against the hero; others test every enabled, joinable World unit.
     * Contacts are recorded on both sides and the actor is queued when anything touched.
     */
    public final void tryJoinGroup(Actor actor) {
        boolean hit = false;
        if (actor.type == 1) {
            if (collides(actor.unit(), player.unit())) {
                actor.addContact(player.unit());
                player.addContact(actor.unit());
                if (!containsGroup(player)) {
                    queueGroup(player);
                }
                hit = true;
            }
        } else {
            int index = 0;
            while (index < World.objectCount) {
                Unit otherUnit;
                if ((World.objects[index] instanceof Unit) && (otherUnit = (Unit) World.objects[index]).enabled && otherUnit.joinable && !otherUnit.inactive && !otherUnit.equals(actor.unit())) {
                    if (collides(actor.unit(), otherUnit)) {
                        actor.addContact(otherUnit);
                        if (otherUnit.equals(player.unit())) {
                            player.addContact(actor.unit());
                            if (!containsGroup(player)) {
                                queueGroup(player);
                            }
                        } else {
                            if (otherUnit.entityIndex >= 0) {
                                int id = otherUnit.entityIndex;
                                entities[id].addContact(actor.unit());
                                if (!containsGroup(entities[id])) {
                                    queueGroup((Actor) entities[id]);
                                }
                            }
                        }
                        hit = true;
                    }
                }
                index++;
            }
        }
        if (hit) {
            for (int index = 0; index < contactGroups.size(); index++) {
                Actor actor2;
                if ((actor2 = (Actor) contactGroups.elementAt(index)).equals(actor)) {
                    return;
                }
            }
            queueGroup(actor);
        }
    }

    // Measures how far the player can move in its facing direction before
    // reaching a solid tile or the edge of another blocking unit, and stores
    // that distance in dashDistance.
    private void measureDash() {
        // For each facing, starts from the hero's leading frame-box edge, scans the tiles in the
        // box's span for the first solid one (tileData 1) and pulls the reach to that tile's near
        // side. Then blocking units inside the swept area can shorten it; the closest edge wins.
        short[] heroRect = GameCanvas.heroRect;
        System.arraycopy(player.unit().sprite.getFrameBox(player.unit().frame), 0, heroRect, 0, heroRect.length);
        short[] cornerBuf = GameCanvas.cornerBuf;
        short[] boxA = GameCanvas.boxA;
        short[] boxB = GameCanvas.boxB;
        short[] targetRectA = GameCanvas.targetRectA;
        short[] targetRectB = GameCanvas.targetRectB;

        dashStartY = player.unit().y;

        if (player.facing == 2) {
            int edgeX = player.posX() + heroRect[0];
            int edgeY = player.posY() + heroRect[3];
            int reachX = player.posX() + heroRect[0];
            int reachY = player.posY() + heroRect[1];
            if (reachX < 0) {
                reachX = 0;
            }
            int minTileX = reachX / 16;
            int minTileY = reachY / 16;
            int maxTileX = edgeX / 16;
            int maxTileY = edgeY % 16 == 0 ? edgeY / 16 - 1 : edgeY / 16;
            boolean found = false;
            for (int tx = maxTileX; tx >= minTileX; tx--) {
                for (int ty = maxTileY; ty >= minTileY; ty--) {
                    if (tileData[tx + ty * mapWidth] == 1) {
                        reachX = tx + 1 << 4;
                        found = true;
                        break;
                    }
                }
                if (found) {
                    break;
                }
            }
            candidateCount = 0;
            for (int whoIdx = 0; whoIdx < Unit.count; whoIdx++) {
                Unit who;
                if (!(who = Unit.all[whoIdx]).inactive && who.blocking && !who.equals(player.unit())) {
                    System.arraycopy(who.sprite.getFrameBox(who.frame), 0, cornerBuf, 0, cornerBuf.length);
                    setPoint(boxA, reachX, reachY);
                    setPoint(boxB, edgeX, edgeY);
                    setPoint(targetRectA, who.x + cornerBuf[0], who.y + cornerBuf[1]);
                    setPoint(targetRectB, who.x + cornerBuf[2], who.y + cornerBuf[3]);
                    if (!samePoint(targetRectA, targetRectB) && overlaps(boxA, boxB, targetRectA, targetRectB)) {
                        candidates[candidateCount] = (short) (who.x + cornerBuf[2]);
                        candidateCount++;
                    }
                }
            }
            int nearest = edgeX - reachX;
            for (int k = 0; k < candidateCount; k++) {
                short candidate;
                int distance;
                if ((distance = Math.abs((candidate = candidates[k]) - edgeX)) < nearest) {
                    nearest = distance;
                    reachX = candidate;
                }
            }
            dashDistance = edgeX - reachX;
            return;
        }
        if (player.facing == 3) {
            int edgeX = player.posX() + heroRect[2];
            int edgeY = player.posY() + heroRect[1];
            int reachX = player.posX() + heroRect[2];
            int reachY = player.posY() + heroRect[3];
            if (reachX > mapWidth << 4) {
                reachX = mapWidth << 4;
            }
            int maxTileX = reachX % 16 == 0 ? reachX / 16 - 1 : reachX / 16;
            int maxTileY = reachY % 16 == 0 ? reachY / 16 - 1 : reachY / 16;
            int minTileX = edgeX % 16 == 0 ? edgeX / 16 - 1 : edgeX / 16;
            int minTileY = edgeY / 16;
            boolean found = false;
            for (int tx = minTileX; tx <= maxTileX; tx++) {
                for (int ty = minTileY; ty <= maxTileY; ty++) {
                    if (tileData[tx + ty * mapWidth] == 1) {
                        // Facing right, a solid tile in column 10 sets the reach to its left side
                        // at x = 160.
                        reachX = tx << 4;
                        found = true;
                        break;
                    }
                }
                if (found) {
                    break;
                }
            }
            candidateCount = 0;
            for (int whoIdx = 0; whoIdx < Unit.count; whoIdx++) {
                Unit who;
                if (!(who = Unit.all[whoIdx]).inactive && who.blocking && !who.equals(player.unit())) {
                    System.arraycopy(who.sprite.getFrameBox(who.frame), 0, cornerBuf, 0, cornerBuf.length);
                    setPoint(boxA, edgeX, edgeY);
                    setPoint(boxB, reachX, reachY);
                    setPoint(targetRectA, who.x + cornerBuf[0], who.y + cornerBuf[1]);
                    setPoint(targetRectB, who.x + cornerBuf[2], who.y + cornerBuf[3]);
                    if (!samePoint(targetRectA, targetRectB) && overlaps(boxA, boxB, targetRectA, targetRectB)) {
                        candidates[candidateCount] = (short) (who.x + cornerBuf[0]);
                        candidateCount++;
                    }
                }
            }
            int nearest = reachX - edgeX;
            for (int k = 0; k < candidateCount; k++) {
                short candidate;
                int distance;
                if ((distance = Math.abs((candidate = candidates[k]) - edgeX)) < nearest) {
                    nearest = distance;
                    reachX = candidate;
                }
            }
            dashDistance = reachX - edgeX;
            return;
        }
        if (player.facing == 0) {
            int edgeX = player.posX() + heroRect[2];
            int edgeY = player.posY() + heroRect[1];
            int reachX = player.posX() + heroRect[0];
            int reachY;
            if ((reachY = player.posY() + heroRect[1]) < 0) {
                reachY = 0;
            }
            int minTileX = reachX / 16;
            int minTileY = reachY / 16;
            int maxTileX = edgeX % 16 == 0 ? edgeX / 16 - 1 : edgeX / 16;
            int maxTileY = edgeY / 16;
            boolean found = false;
            for (int ty = maxTileY; ty >= minTileY; ty--) {
                for (int tx = maxTileX; tx >= minTileX; tx--) {
                    if (tileData[tx + ty * mapWidth] == 1) {
                        reachY = ty + 1 << 4;
                        found = true;
                        break;
                    }
                }
                if (found) {
                    break;
                }
            }
            candidateCount = 0;
            for (int whoIdx = 0; whoIdx < Unit.count; whoIdx++) {
                Unit who;
                if (!(who = Unit.all[whoIdx]).inactive && who.blocking && !who.equals(player.unit())) {
                    System.arraycopy(who.sprite.getFrameBox(who.frame), 0, cornerBuf, 0, cornerBuf.length);
                    setPoint(boxA, reachX, reachY);
                    setPoint(boxB, edgeX, edgeY);
                    setPoint(targetRectA, who.x + cornerBuf[0], who.y + cornerBuf[1]);
                    setPoint(targetRectB, who.x + cornerBuf[2], who.y + cornerBuf[3]);
                    if (!samePoint(targetRectA, targetRectB) && overlaps(boxA, boxB, targetRectA, targetRectB)) {
                        candidates[candidateCount] = (short) (who.y + cornerBuf[3]);
                        candidateCount++;
                    }
                }
            }
            int nearest = edgeY - reachY;
            for (int k = 0; k < candidateCount; k++) {
                short candidate;
                int distance;
                if ((distance = Math.abs((candidate = candidates[k]) - edgeY)) < nearest) {
                    nearest = distance;
                    reachY = candidate;
                }
            }
            dashDistance = edgeY - reachY;
            return;
        }
        if (player.facing == 1) {
            int edgeX = player.posX() + heroRect[0];
            int edgeY = player.posY() + heroRect[3];
            int reachX = player.posX() + heroRect[2];
            int reachY;
            if ((reachY = player.posY() + heroRect[3]) > mapHeight << 4) {
                reachY = mapHeight << 4;
            }
            int maxTileX = reachX % 16 == 0 ? reachX / 16 - 1 : reachX / 16;
            int maxTileY = reachY % 16 == 0 ? reachY / 16 - 1 : reachY / 16;
            int minTileX = edgeX / 16;
            int minTileY = edgeY % 16 == 0 ? edgeY / 16 - 1 : edgeY / 16;
            boolean found = false;
            for (int ty = minTileY; ty <= maxTileY; ty++) {
                for (int tx = minTileX; tx <= maxTileX; tx++) {
                    if (tileData[tx + ty * mapWidth] == 1) {
                        reachY = ty << 4;
                        found = true;
                        break;
                    }
                }
                if (found) {
                    break;
                }
            }
            candidateCount = 0;
            for (int whoIdx = 0; whoIdx < Unit.count; whoIdx++) {
                Unit who;
                if (!(who = Unit.all[whoIdx]).inactive && who.blocking && !who.equals(player.unit())) {
                    System.arraycopy(who.sprite.getFrameBox(who.frame), 0, cornerBuf, 0, cornerBuf.length);
                    setPoint(boxA, edgeX, edgeY);
                    setPoint(boxB, reachX, reachY);
                    setPoint(targetRectA, who.x + cornerBuf[0], who.y + cornerBuf[1]);
                    setPoint(targetRectB, who.x + cornerBuf[2], who.y + cornerBuf[3]);
                    if (!samePoint(targetRectA, targetRectB) && overlaps(boxA, boxB, targetRectA, targetRectB)) {
                        candidates[candidateCount] = (short) (who.y + cornerBuf[1]);
                        candidateCount++;
                    }
                }
            }
            int nearest = reachY - edgeY;
            for (int k = 0; k < candidateCount; k++) {
                short candidate;
                int distance;
                if ((distance = Math.abs((candidate = candidates[k]) - edgeY)) < nearest) {
                    nearest = distance;
                    reachY = candidate;
                }
            }
            dashDistance = reachY - edgeY;
            return;
        }
    }

    /**
     * A null waypoint list counts as empty.
     */
    private static int waypointCount(Unit unit) {
        if (unit.waypoints == null) {
            return 0;
        }
        return unit.waypoints.length;
    }

    // Sets the state of the waypoint with the given id, appending it when the
    // unit does not have it yet.
    private static void addWaypoint(Unit unit, int id, int value) {
        // Updates in place when the id is present. Otherwise the array grows by one row: {{3, 0}}
        // plus id 5 with value 2 gives {{3, 0}, {5, 2}}.
        if (unit == null) {
            return;
        }
        int index;
        byte[][] rows;
        int search;
        if (unit.waypoints == null) {
            unit.waypoints = new byte[1][2];
            unit.waypoints[0][0] = (byte) id;
            unit.waypoints[0][1] = (byte) value;
        } else {
            rows = unit.waypoints;
            int wanted = id;
            search = 0;

            while (true) {
                if (search >= rows.length) {
                    index = -1;
                    break;
                }
                if (rows[search][0] == wanted) {
                    index = search;
                    break;
                }
                ++search;
            }
            int argIndex = index;
            if (index > -1) {
                unit.waypoints[argIndex][1] = (byte) value;
            } else {
                rows = new byte[unit.waypoints.length + 1][2];
                System.arraycopy(unit.waypoints, 0, rows, 0, unit.waypoints.length);
                rows[unit.waypoints.length][0] = (byte) id;
                rows[unit.waypoints.length][1] = (byte) value;
                unit.waypoints = null;
                unit.waypoints = rows;
            }
        }
    }

    // Units of type 1 with the marked flag, and seven-parameter units of
    // type 11, carry waypoints.
    private static boolean carriesWaypoints(Unit unit) {
        // Other units carry no waypoints.
        if (unit.params.length != 7 && unit.params[0] == 1 && unit.marked || unit.params.length == 7 && unit.params[0] == 11) {
            return true;
        }
        return false;
    }

    /**
     * Gives each carrier a waypoint, with state 0, for every target row whose column 3 equals its
     * params[1].
     */
    private static void assignWaypoints() {
        if (Config.targets == null) {
            return;
        }
        for (int i = 0; i < Unit.activeCount; ++i) {
            Unit carrier;
            if (carriesWaypoints(carrier = Unit.all[Unit.activeIndices[i]])) {
                for (int d = 0; d < Config.targets.length; ++d) {
                    if (Config.targets[d][3] == carrier.params[1]) {
                        addWaypoint(carrier, d, 0);
                    }
                }
            }
        }
    }

    /**
     * Recomputes every waypoint's state. A waypoint is removed once the player has its first id.
     * It becomes 3 while a required second id is missing, and 1 when the first id has no slot.
     * Active tasks then mark their target waypoint 2 on the owning unit.
     */
    public static void updateWaypoints() {
        for (int slot = 0; slot < Unit.activeCount; ++slot) {
            Unit unit;
            if (carriesWaypoints(unit = Unit.all[Unit.activeIndices[slot]]) && unit.waypoints != null) {
                byte target;
                for (int i = 0; i < waypointCount(unit); ++i) {
                    target = unit.waypoints[i][0];
                    short firstId = Config.targets[target][0];
                    short secondId = Config.targets[target][1];
                    unit.waypoints[i][1] = 0;
                    if (secondId != -1 && player.findIndex(secondId) <= -1 || player.findIndex(firstId) >= 0) {
                        if (player.findIndex(firstId) > -1) {
                            int removeAt = i;
                            Unit owner = unit;
                            int count;
                            if ((count = waypointCount(unit)) == 1 && removeAt == 0) {
                                owner.waypoints = null;
                            } else {
                                byte[][] shrunk = new byte[count - 1][2];
                                System.arraycopy(owner.waypoints, removeAt + 1, owner.waypoints, removeAt, count - removeAt - 1);
                                System.arraycopy(owner.waypoints, 0, shrunk, 0, shrunk.length);
                                owner.waypoints = null;
                                owner.waypoints = shrunk;
                            }
                        } else {
                            unit.waypoints[i][1] = 3;
                        }
                    } else if (player.findSlot(firstId) < 0) {
                        unit.waypoints[i][1] = 1;
                    }
                }
            }
        }

        for (int queueIdx = 0; queueIdx < player.taskCount; ++queueIdx) {
            if (player.tasks[queueIdx].active) {
                int ownerId = player.tasks[queueIdx].ownerId;
                int search = 0;

                Unit owner;
                while (true) {
                    if (search >= Unit.activeCount) {
                        owner = null;
                        break;
                    }

                    Unit candidate;
                    if (carriesWaypoints(candidate = Unit.all[Unit.activeIndices[search]]) && ownerId == candidate.params[1]) {
                        owner = candidate;
                        break;
                    }

                    ++search;
                }

                addWaypoint(owner, player.tasks[queueIdx].targetIndex, 2);
            }
        }
    }

    /**
     * Looks up the bag item for a group and kind through bagSlot; group 0 has only kind 3, in slot
     * 8.
     */
    private static Item bagItem(int group, int kind) {
        Item item = null;
        int index = bagSlot(group, kind);
        if (group == 0) {
            if (kind == 3) {
                item = player.item(8);
            }
        } else if (group == 1) {
            item = player.item(index);
        } else if (group == 2) {
            item = player.item(index);
        } else if (group == 3) {
            item = player.item(index);
        } else if (group == 5) {
            item = player.item(index);
        } else if (group == 4) {
            item = player.item(index);
        }
        return item;
    }

    /**
     * Slot bases: group 5 starts at 9, 1 at 12, 2 at 20, 3 at 24 and 4 at 28, so item code 2003
     * lives in slot 23. For group 0 with a kind other than 3, calling this grants one of the item
     * and returns -1.
     */
    private static int bagSlot(int group, int kind) {
        int index = -1;
        if (group == 0) {
            if (kind != 3) {
                player.gainItem(group, kind, 1);
            }
        } else if (group == 1) {
            index = kind + 12;
        } else if (group == 2) {
            index = kind + 20;
        } else if (group == 3) {
            index = kind + 24;
        } else if (group == 5) {
            index = kind + 9;
        } else if (group == 4) {
            index = kind + 28;
        }
        return index;
    }

    // Checks the hero against every active trigger unit and runs the trigger's effect.
    private void processTriggers() {
        // Nothing fires during transitions or while a shop is open. found tracks whether the hero
        // stands on a once-per-entry trigger.
        if (!inTransition && !ShopScreen.shopMode) {
        boolean found = false;
        for (int i = 0; i < Unit.activeCount; ++i) {
            Unit trigger;
            if ((trigger = Unit.units[Unit.activeIds[i]]).active) {
                // Type 0: pickup on touch, collected once. Afterwards its script in params[1]
                // plays unless the player already holds the matching key item.
                if (trigger.params[0] == 0) {
                    if (collides(player.getHero(), trigger, 0)) {
                        found = true;
                        short itemData;
                        if ((itemData = trigger.params[3]) > -1 && !trigger.triggered) {
                            Item.markCollected(0, GameCanvas.currentStage, itemData);
                            int category = itemData / 1000;
                            int index = itemData % 1000;
                            int bagSlot = GameCanvas.bagSlot(category, index);
                            Item ownedItem;
                            if ((ownedItem = GameCanvas.bagItem(category, index)) == null && category != 0) {
                                player.addItem(category, index, bagSlot);
                                Item gained;
                                (gained = player.getItem(bagSlot)).setCount(1);
                                trigger.triggered = true;
                                setMessageLines(new StringBuffer().append("您获得").append(gained.getName()).toString(), 1, 0);
                            } else if ((category == 0 && index == 3) || category == 5) {
                                // Stackable pickups (group 0 kind 3, and group 5) add one up to
                                // 99.
                                if (ownedItem.getCount() < 99) {
                                    ownedItem.addCount(1);
                                    trigger.triggered = true;
                                    setMessageLines(new StringBuffer().append("您获得").append(ownedItem.getName()).toString(), 1, 0);
                                } else {
                                    trigger.triggered = true;
                                    setMessageLines("无法获取！", 1, 0);
                                }
                            } else if (category == 0) {
                                trigger.triggered = true;
                            } else {
                                trigger.triggered = true;
                                setMessageLines("该物品已获得!!!", 1, 0);
                            }
                        }
                        // Once collected, or when it carries no item, the trigger is consumed by
                        // setting its type to -1.
                        if (trigger.params[3] == -1 || player.indexOfItem(trigger.params[3]) >= 0) {
                            trigger.params[0] = -1;
                            int keySlot;
                            if ((keySlot = player.indexOfItem(Config.keyItemFor(trigger.params[1]))) < 0) {
                                Config.pendingScript = trigger.params[1];
                                player.resumeState = player.snapshot();
                                standHero();
                                actionPending = false;
                                playScript(0, Config.pendingScript);
                                break;
                            }
                        }
                    }
                } else if (trigger.params[0] == 2 && !trigger.triggered) {
                    if (trigger.state == 11 && trigger.finished) {
                        trigger.triggered = true;
                    }
                    if ((wasKeyPressed(keyBindings[4]) || wasKeyPressed(65536)) && collides(player.getHero(), trigger, 0)) {
                        short itemData;
                        int category = (itemData = trigger.params[3]) / 1000;
                        int index = itemData % 1000;
                        int bagSlot = GameCanvas.bagSlot(category, index);
                        Item ownedItem = GameCanvas.bagItem(category, index);
                        if (trigger.typeId == 31 && trigger.state == 10) {
                            clearKeys();
                            trigger.setState(11, true);
                            trigger.collidable = false;
                            if (ownedItem == null && category != 0) {
                                player.addItem(category, index, bagSlot);
                                Item gained;
                                (gained = player.getItem(bagSlot)).setCount(1);
                                trigger.triggered = true;
                                setMessageLines(new StringBuffer().append("您获得").append(gained.getName()).toString(), 1, 0);
                            } else if (category == 0 && index == 1) {
                                Item gained;
                                (gained = player.getItem(7)).addCount(1);
                                setMessageLines(new StringBuffer().append("您获得").append(gained.getName()).toString(), 1, 0);
                            } else if ((category == 0 && index == 3) || category == 5) {
                                ownedItem.addCount(1);
                                trigger.triggered = true;
                                setMessageLines(new StringBuffer().append("您获得").append(ownedItem.getName()).toString(), 1, 0);
                            } else if (category != 0) {
                                setMessageLines("该物品已获得!!!", 1, 0);
                            }
                            Item.markCollected(2, GameCanvas.currentStage, itemData);
                        }
                        int keySlot;
                        if ((keySlot = player.indexOfItem(Config.keyItemFor(trigger.params[1]))) < 0) {
                            Config.pendingScript = trigger.params[1];
                            player.resumeState = player.snapshot();
                            GameCanvas.standHero();
                            actionPending = false;
                            playScript(0, Config.pendingScript);
                            break;
                        }
                    }
                } else if (trigger.params[0] == 1) {
                    if (collides(player.getHero(), trigger, 1)) {
                        if (Config.eventPrompt == null) {
                            Config.initPrompt();
                        }
                        if ((wasKeyPressed(keyBindings[4]) || wasKeyPressed(65536)) && !GameCanvas.cutsceneActive && isScriptReady(GameCanvas.currentScript)) {
                            Config.eventId = trigger.params[1];
                            if (trigger.script == null) {
                                player.runDefaultEvent();
                            } else {
                                playTriggerScript(trigger.script);
                                player.eventSource = trigger;
                                player.resumeState = player.snapshot();
                                Config.eventPrompt = null;
                            }
                        } else if (!GameCanvas.cutsceneActive && !GameCanvas.messageOpen) {
                            GameCanvas.messageHover = true;
                            Config.eventId = trigger.params[1];
                            GameCanvas.showEventMessage(Config.getEventText());
                        }
                    } else if (Config.eventPrompt != null) {
                        Config.eventPrompt = null;
                    }
                } else {
                    // Type 3 opens the chapter menu once per entry.
                    if (trigger.params[0] == 3 && !trigger.triggered) {
                        if (!collides(player.getHero(), trigger, 0)) {
                            continue;
                        }
                        found = true;
                        if (this.canTrigger) {
                            GameCanvas.inMenu = true;
                            int num = GameCanvas.firstChapterOnly ? 1 : GameCanvas.chapterCount + 1;
                            String[] chapterList = new String[num];
                            System.arraycopy(GameCanvas.chapterNames, 0, chapterList, 0, num);
                            UiDraw.showMenu("`sH请选择章节`d", chapterList, 156, 18, false);
                        }
                    } else if (trigger.params[0] == 40 && !trigger.triggered) {
                        if (!collides(player.getHero(), trigger, 0)) {
                            continue;
                        }
                        found = true;
                        if (this.canTrigger && trigger.typeId == 53 && (trigger.params[2] == 1 || trigger.params[2] == 2)) {
                            short itemData = trigger.params[2];
                            Unit unit = trigger;
                            GameCanvas canvas = this;
                            initGameState();
                            inEvent = true;
                            ((ShopScreen) canvas.screen).replacing = true;
                            ((ShopScreen) canvas.screen).enterShop();
                        } else if (this.canTrigger && trigger.typeId == 53) {
                            short itemData = trigger.params[2];
                            Unit unit = trigger;
                            short itemCode;
                            int category = (itemCode = Item.eventItems[itemData]) / 1000;
                            int index = itemCode % 1000;
                            player.giveItem(category, index, 1, 8, -1);
                            unit.triggered = true;
                            unit.params[0] = -1;
                            short stockIndex;
                            if ((stockIndex = unit.params[2]) != -1) {
                                Item.eventItems[stockIndex] = -1;
                            }
                            GameCanvas.showPriorityMessage(new StringBuffer().append("获得|").append(Item.nameOf(category, index)).toString(), 2);
                        } else if (this.canTrigger && trigger.typeId == 31) {
                            short itemData = trigger.params[2];
                            Unit unit = trigger;
                            GameCanvas canvas = this;
                            initGameState();
                            inEvent = true;
                            ((ShopScreen) canvas.screen).openTrade(unit, itemData, false);
                        }
                    } else if (trigger.params[0] == 4) {
                        // Type 4: a door that opens when exactly one of item params[1] is
                        // consumed.
                        if ((wasKeyPressed(keyBindings[4]) || wasKeyPressed(65536)) && collides(player.getHero(), trigger, 0) && trigger.params[0] == 4) {
                            if (player.consumeItem(trigger.params[1], 1) == 1) {
                                Item.markCollected(4, GameCanvas.currentStage, trigger.params[1]);
                                trigger.params[0] = -1;
                                trigger.setState(0, true);
                                trigger.collidable = false;
                            }
                        }
                    } else if (trigger.params[0] == 6 && !trigger.triggered) {
                        if (!collides(player.getHero(), trigger, 0)) {
                            continue;
                        }
                        GameCanvas.setCameraPosition(GameCanvas.cameraLeft, GameCanvas.cameraTop, GameCanvas.cameraSmoothFactor, false);
                        player.setFacing(trigger.params[4]);
                        scheduleLoad(trigger.params[1], trigger.params[2], trigger.params[3], trigger.params[5], trigger.warpFlag, false);
                    }
                }
            }
        }
        // canTrigger stays false while the hero stands on any such trigger, so menus and shops
        // open once per entry.
        if (found) {
            this.canTrigger = false;
        } else {
            this.canTrigger = true;
        }
        } // end if (!inTransition)
    }

    /**
     * Mode 0 uses the trigger's fixed box and mode 1 its current frame's source box. A mover with
     * an empty frame box touches nothing.
     */
    private boolean collides(Unit mover, Unit trigger, int mode) {
        short[] cornerBuf = GameCanvas.cornerBuf;
        short[] boxA = GameCanvas.boxA;
        short[] boxB = GameCanvas.boxB;
        short[] targetRectA = GameCanvas.targetRectA;
        short[] targetRectB = GameCanvas.targetRectB;
        System.arraycopy(mover.animation.getFrameBox(mover.frame), 0, cornerBuf, 0, cornerBuf.length);
        setPoint(boxA, mover.x + cornerBuf[0], mover.y + cornerBuf[1]);
        setPoint(boxB, mover.x + cornerBuf[2], mover.y + cornerBuf[3]);
        if (samePoint(boxA, boxB)) {
            return false;
        }
        if (mode == 0) {
            setPoint(targetRectA, trigger.x + trigger.boxLeft, trigger.y + trigger.boxTop);
            setPoint(targetRectB, trigger.x + trigger.boxRight, trigger.y + trigger.boxBottom);
        } else {
            short[] heroRect = GameCanvas.heroRect;
            System.arraycopy(trigger.animation.getFrameSourceBox(trigger.frame), 0, heroRect, 0, heroRect.length);
            setPoint(targetRectA, trigger.x + heroRect[0], trigger.y + heroRect[1]);
            setPoint(targetRectB, trigger.x + heroRect[2], trigger.y + heroRect[3]);
        }
        if (overlaps(boxA, boxB, targetRectA, targetRectB)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Chapters beyond the unlocked range go to the last row; with chapterCount 1, chapter 4
     * becomes 5.
     */
    public static void warpToStage(int chapter) {
        inMenu = false;
        setCameraPosition(cameraLeft, cameraTop, cameraSmoothFactor, false);
        if (chapter >= chapterCount + 1) {
            chapter = chapterData.length - 1;
        }
        short chapterStage = chapterData[chapter][0];
        short chapterX = chapterData[chapter][1];
        short chapterY = chapterData[chapter][2];
        short startFacing = chapterData[chapter][3];
        short chapterMusic = chapterData[chapter][4];
        player.setFacing(startFacing);
        scheduleLoad(chapterStage, chapterX, chapterY, chapterMusic, false, false);
    }

    /**
     * Opening with create set to true means probing creates an empty store, which reports false.
     */
    private static boolean hasRecordStore(String storeName) {
        boolean available = true;
        try {
            recordStore = RecordStore.openRecordStore(storeName, true);
            if (recordStore.getNumRecords() < 1) {
                available = false;
            }
        } catch (Exception exception) {
            available = false;
        } finally {
            try {
                recordStore.closeRecordStore();
            } catch (Exception e) {
                /* squashed */
            }
        }
        return available;
    }

    /**
     * Deleting a slot marks its level -1 and rewrites the loader record.
     */
    private static void deleteRecordStore(String storeName) {
        try {
            RecordStore.deleteRecordStore(storeName);
            if (storeName.equals("ZhenII_1_hytx")) {
                slotLevels[0] = -1;
                saveRecord("ZhenII_Loader_hytx");
            } else if (storeName.equals("ZhenII_2_hytx")) {
                slotLevels[1] = -1;
                saveRecord("ZhenII_Loader_hytx");
            }
        } catch (Exception exception) {
            // Do nothing on deletion failure
        }
    }

    /**
     * The key-binding and loader stores keep one record each. Slot stores keep records 1 to 5:
     * items, flags, events, NPCs and state.
     */
    public static boolean loadRecordStore(String storeName) {
        try {
            recordStore = RecordStore.openRecordStore(storeName, true);
            if (recordStore.getNumRecords() < 1) {
                if (storeName.equals("ZhenII_KeyValue_hytx")) {
                    copyKeyBindings();
                }
            } else if (storeName.equals("ZhenII_KeyValue_hytx")) {
                int recordSize = recordStore.getRecordSize(1);
                if (recordSize != 0) {
                    byte[] data = recordStore.getRecord(1);
                    try {
                        ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
                        DataInputStream dataStream = new DataInputStream(byteStream);
                        for (int i = 0; i < 12; i++) {
                            keyBindings[i] = dataStream.readInt();
                        }
                        dataStream.close();
                        byteStream.close();
                    } catch (IOException ioException) {
                        ioException.printStackTrace();
                    }
                }
            } else if (storeName.equals("ZhenII_Loader_hytx")) {
                int recordSize = recordStore.getRecordSize(1);
                if (recordSize != 0) {
                    byte[] data = recordStore.getRecord(1);
                    restoreLoaderRecord(data);
                }
            } else {
                for (int i = 1; i < recordStore.getNumRecords() + 1; i++) {
                    int recordSize = recordStore.getRecordSize(i);
                    if (recordSize != 0) {
                        byte[] data = recordStore.getRecord(i);
                        switch (i) {
                            case 1:
                                loadItemData(data);
                                break;
                            case 2:
                                loadFlags(data);
                                break;
                            case 3:
                                loadEventList(data);
                                break;
                            case 4:
                                loadNpcList(data);
                                break;
                            case 5:
                                loadGameState(data);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
            recordStore.closeRecordStore();
            System.gc();
            sleepMillis(100);
        } catch (Exception exception) {
            // Errors are ignored; the result is always true
            try {
                recordStore.closeRecordStore();
            } catch (Exception closed) {
            }
        }
        return true;
    }

    /**
     * An int count of shorts, followed by the shorts. A count of 0 keeps the current table.
     */
    private static void loadItemData(byte[] data) {
        try {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            DataInputStream dataStream = new DataInputStream(byteStream);
            int count = dataStream.readInt();
            if (count > 0) {
                itemTable = new short[count];
                for (int i = 0; i < count; i++) {
                    itemTable[i] = dataStream.readShort();
                }
            }
            dataStream.close();
            byteStream.close();
        } catch (IOException ioException) {
            // Do nothing on error
        }
    }

    /**
     * Five shorts per item, so 3 items write a count of 15, which is what loadItemData expects.
     */
    private static byte[] saveItemData() {
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteStream);
            int count = 0;
            for (int i = 0; i < Config.maxItems; i++) {
                if (player.items[i] != null) {
                    count++;
                }
            }
            dataStream.writeInt(count * 5);
            for (int i = 0; i < Config.maxItems; i++) {
                if (player.items[i] != null) {
                    dataStream.writeShort(i);
                    dataStream.writeShort(player.items[i].getCategory() * 1000 + player.items[i].getNumber());
                    dataStream.writeShort(player.items[i].getLevel());
                    dataStream.writeShort(player.items[i].getState());
                    dataStream.writeShort(player.items[i].getCount());
                }
            }
            return byteStream.toByteArray();
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Exactly player.flags.length shorts, in order.
     */
    private static void loadFlags(byte[] data) {
        try {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            DataInputStream dataStream = new DataInputStream(byteStream);
            for (int i = 0; i < player.flags.length; i++) {
                player.flags[i] = dataStream.readShort();
            }
            dataStream.close();
            byteStream.close();
        } catch (IOException ioException) {
            // Do nothing on error
        }
    }

    private static byte[] saveFlags() {
        ByteArrayOutputStream byteStream = null;
        try {
            byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteStream);
            for (int i = 0; i < player.flags.length; i++) {
                dataStream.writeShort(player.flags[i]);
            }
        } catch (IOException ioException) {
            // Do nothing on error
        }
        return byteStream.toByteArray();
    }

    /**
     * An int count followed by that many event ids.
     */
    private static void loadEventList(byte[] data) {
        try {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            DataInputStream dataStream = new DataInputStream(byteStream);
            int count = dataStream.readInt();
            player.eventTotal = count;
            if (count > 0) {
                player.eventCount = count;
                player.eventIds = new short[count];
                for (int i = 0; i < count; i++) {
                    player.eventIds[i] = dataStream.readShort();
                }
            }
            dataStream.close();
            byteStream.close();
        } catch (IOException ioException) {
            // Do nothing on error
        }
    }

    private static byte[] saveEventList() {
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteStream);
            dataStream.writeInt(player.eventCount);
            for (int i = 0; i < player.eventCount; i++) {
                dataStream.writeShort(player.eventIds[i]);
            }
            return byteStream.toByteArray();
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Per NPC: id, type, name, text, state, visibility, then waypoint count and four ints per
     * waypoint, home x and y, action count and four ints per action.
     */
    private static void loadNpcList(byte[] data) {
        try {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            DataInputStream dataStream = new DataInputStream(byteStream);
            int count = dataStream.readInt();
            player.npcTotal = count;
            if (count > 0) {
                player.npcCount = count;
                player.npcs = new NpcRecord[count];
                for (int i = 0; i < count; i++) {
                    player.npcs[i] = new NpcRecord();
                    player.npcs[i].id = dataStream.readInt();
                    player.npcs[i].type = dataStream.readInt();
                    player.npcs[i].name = dataStream.readUTF();
                    player.npcs[i].text = dataStream.readUTF();
                    player.npcs[i].state = dataStream.readInt();
                    player.npcs[i].visible = dataStream.readBoolean();
                    int waypointCount = dataStream.readInt();
                    player.npcs[i].count = waypointCount;
                    if (waypointCount > 0) {
                        player.npcs[i].waypointX = new int[waypointCount];
                        player.npcs[i].waypointY = new int[waypointCount];
                        player.npcs[i].waypointDir = new int[waypointCount];
                        player.npcs[i].waypointDelay = new int[waypointCount];
                        for (int j = 0; j < waypointCount; j++) {
                            player.npcs[i].waypointX[j] = dataStream.readInt();
                            player.npcs[i].waypointY[j] = dataStream.readInt();
                            player.npcs[i].waypointDir[j] = dataStream.readInt();
                            player.npcs[i].waypointDelay[j] = dataStream.readInt();
                        }
                    }
                    player.npcs[i].homeX = dataStream.readInt();
                    player.npcs[i].homeY = dataStream.readInt();
                    int actionCount = dataStream.readInt();
                    player.npcs[i].actionCount = actionCount;
                    if (actionCount > 0) {
                        player.npcs[i].actions = new int[actionCount][4];
                    }
                    for (int j = 0; j < actionCount; j++) {
                        player.npcs[i].actions[j][0] = dataStream.readInt();
                        player.npcs[i].actions[j][1] = dataStream.readInt();
                        player.npcs[i].actions[j][2] = dataStream.readInt();
                        player.npcs[i].actions[j][3] = dataStream.readInt();
                    }
                }
            }
            dataStream.close();
            byteStream.close();
        } catch (IOException ioException) {
            // Do nothing on error
        }
    }

    /**
     * Writes the same layout loadNpcList reads, field for field.
     */
    private static byte[] saveNpcList() {
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteStream);
            dataStream.writeInt(player.npcCount);
            for (int i = 0; i < player.npcCount; i++) {
                dataStream.writeInt(player.npcs[i].id);
                dataStream.writeInt(player.npcs[i].type);
                dataStream.writeUTF(player.npcs[i].name);
                dataStream.writeUTF(player.npcs[i].text);
                dataStream.writeInt(player.npcs[i].state);
                dataStream.writeBoolean(player.npcs[i].visible);
                int waypointCount = player.npcs[i].count;
                dataStream.writeInt(waypointCount);
                for (int j = 0; j < waypointCount; j++) {
                    dataStream.writeInt(player.npcs[i].waypointX[j]);
                    dataStream.writeInt(player.npcs[i].waypointY[j]);
                    dataStream.writeInt(player.npcs[i].waypointDir[j]);
                    dataStream.writeInt(player.npcs[i].waypointDelay[j]);
                }
                dataStream.writeInt(player.npcs[i].homeX);
                dataStream.writeInt(player.npcs[i].homeY);
                int actionCount = player.npcs[i].actionCount;
                dataStream.writeInt(actionCount);
                for (int j = 0; j < actionCount; j++) {
                    dataStream.writeInt(player.npcs[i].actions[j][0]);
                    dataStream.writeInt(player.npcs[i].actions[j][1]);
                    dataStream.writeInt(player.npcs[i].actions[j][2]);
                    dataStream.writeInt(player.npcs[i].actions[j][3]);
                }
            }
            return byteStream.toByteArray();
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Fields must be read in exactly the order buildStateRecord writes them.
     */
    private static void loadGameState(byte[] data) {
        try {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            DataInputStream dataStream = new DataInputStream(byteStream);
            playerX = dataStream.readInt();
            savedCol = dataStream.readInt();
            savedRow = dataStream.readInt();
            playerVisible = dataStream.readBoolean();
            savedHp = dataStream.readInt();
            savedRage = dataStream.readInt();
            savedStats[0] = dataStream.readInt();
            savedStats[1] = dataStream.readInt();
            savedStats[2] = dataStream.readInt();
            savedStats[3] = dataStream.readInt();
            savedStats[4] = dataStream.readInt();
            savedStats[5] = dataStream.readInt();
            gold = dataStream.readInt();
            sceneScript = dataStream.readInt();
            chapterCount = dataStream.readInt();
            mapId = dataStream.readInt();
            player.level = dataStream.readInt();
            player.experience = dataStream.readInt();
            dataStream.readInt(); // value not used
            playTime = dataStream.readInt();
            for (int i = 0; i < Item.eventItems.length; i++) {
                Item.eventItems[i] = dataStream.readShort();
            }
            for (int i = 0; i < Item.itemFlags.length; i++) {
                for (int j = 0; j < Item.itemFlags[i].length; j++) {
                    Item.itemFlags[i][j] = dataStream.readShort();
                }
            }
            // An empty string stands for no task hint.
            savedTaskHint = dataStream.readUTF();
            if (savedTaskHint.equals("")) {
                savedTaskHint = null;
            }
            dataStream.close();
            byteStream.close();
        } catch (IOException ioException) {
            // Do nothing on error
        }
    }

	/**
	 * Position and visibility, then health, rage, experience, attributes, bonuses and gold, then
	 * scene, chapters, map, level, experience again, track and play time. Then the item tables,
	 * and the task hint with "" for none.
	 */
	private static byte[] buildStateRecord() {
		byte[] bytes = null;
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(buffer);
			out.writeInt(playerX);
			out.writeInt(savedCol);
			out.writeInt(savedRow);
			out.writeBoolean(playerVisible);
			
			out.writeInt(player.hp);
			out.writeInt(player.rage);
			out.writeInt(player.experience);
			out.writeInt(player.strength);
			out.writeInt(player.agility);
			out.writeInt(player.vitality);
			out.writeInt(player.bonusAttack);
			out.writeInt(player.bonusDefense);
			out.writeInt(player.gold);
			
			out.writeInt(sceneScript);
			out.writeInt(chapterCount);
			out.writeInt(mapId);
			out.writeInt(player.level);
			out.writeInt(player.experience);
			out.writeInt(midiIndex);
			out.writeInt(playTime);
			
			for (int i = 0; i < Item.quantities.length; i++) {
				out.writeShort(Item.quantities[i]);
			}
			for (int i = 0; i < Item.slotData.length; i++) {
				for (int j = 0; j < Item.slotData[i].length; j++) {
					out.writeShort(Item.slotData[i][j]);
				}
			}
			if (player.taskHint != null) {
				out.writeUTF(player.taskHint);
			} else {
				out.writeUTF("");
			}
			bytes = buffer.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bytes;
	}

	/**
	 * Twelve ints, 48 bytes.
	 */
	private static byte[] buildKeyRecord() {
		ByteArrayOutputStream buffer = null;
		try {
			buffer = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(buffer);
			for (int i = 0; i < 12; i++) {
				out.writeInt(keyBindings[i]);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return buffer.toByteArray();
	}

	/**
	 * Reads one int per save slot.
	 */
	private static void restoreLoaderRecord(byte[] bytes) {
		try {
			ByteArrayInputStream buffer = new ByteArrayInputStream(bytes);
			DataInputStream in = new DataInputStream(buffer);
			for (int i = 0; i < slotLevels.length; i++) {
				slotLevels[i] = in.readInt();
			}
			in.close();
			buffer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static byte[] buildLoaderRecord() {
		ByteArrayOutputStream buffer = null;
		try {
			buffer = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(buffer);
			for (int i = 0; i < slotLevels.length; i++) {
				out.writeInt(slotLevels[i]);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return buffer.toByteArray();
	}
	/**
	 * Single-record stores update record 1 or add it. Slot stores update existing records and add
	 * missing ones. addRecord assigns ids in sequence, so a new store gets ids 1 to 5 in order.
	 * Saving a slot also records its level in the loader store.
	 */
	public static boolean saveRecord(String name) {
		try {
			byte[] bytes;
			recordStore = RecordStore.openRecordStore(name, true);
			boolean needsInit = false;
			int numRecords;
			if ((numRecords = recordStore.getNumRecords()) < 1) {
				needsInit = true;
			}
			if (name.equals("ZhenII_KeyValue_hytx")) {
				bytes = buildKeyRecord();
				if (needsInit) {
					recordStore.addRecord(bytes, 0, bytes.length);
				} else {
					recordStore.setRecord(1, bytes, 0, bytes.length);
				}
			} else if (name.equals("ZhenII_Loader_hytx")) {
				bytes = buildLoaderRecord();
				if (needsInit) {
					recordStore.addRecord(bytes, 0, bytes.length);
				} else {
					recordStore.setRecord(1, bytes, 0, bytes.length);
				}
			} else {
				// a game slot is stored as five records
				for (int recordIndex = 1; recordIndex < 6; recordIndex++) {
					bytes = null;
					switch (recordIndex) {
					case 1:
						bytes = saveItemData();
						break;
					case 2:
						bytes = saveFlags();
						break;
					case 3:
						bytes = saveEventList();
						break;
					case 4:
						bytes = saveNpcList();
						break;
					case 5:
						savedCol = (short) player.getPosition().col;
						savedRow = (short) player.getPosition().row;
						bytes = buildStateRecord();
						break;
					default:
						break;
					}
					if (bytes != null) {
						if (recordIndex <= numRecords) {
							recordStore.setRecord(recordIndex, bytes, 0, bytes.length);
						} else {
							recordStore.addRecord(bytes, 0, bytes.length);
						}
					}
				}
			}
			recordStore.closeRecordStore();
			if (name.equals("ZhenII_1_hytx")) {
				slotLevels[0] = player.level;
				saveRecord("ZhenII_Loader_hytx");
			} else {
				if (name.equals("ZhenII_2_hytx")) {
					slotLevels[1] = player.level;
					saveRecord("ZhenII_Loader_hytx");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				recordStore.closeRecordStore();
			} catch (Exception closed) {
			}
		}
		return true;
	}

	/**
	 * Covering (fadeIn false) shows a random tip unless pendingSlot is set and moves to state 22,
	 * remembering the state to return to. Uncovering closes the tip and restarts the actor delay.
	 * Either way the pattern is picked and its frame count set.
	 */
	static void startTransition(boolean fadeIn) {
		inTransition = true;
		if (!fadeIn) {
			if (pendingSlot == -1) {
				String[] texts = { "5键攻击敌人，按住可以连续攻击。",
						"7键可以快速吃烤肉回血。", "0键为无双快捷键。", "9键可以使用战神之石施放大招。",
						"#键（井号键）为小地图。", "*键（星号键）为任务提示。", "血量低于40%时会自动补给。",
						"武器等级越高，连击数越多。", "武器强化到9级，可获得终极攻击招式。",
						"关闭音乐可使游戏更流畅。", "商店中物品会随游戏进度而增加。",
						"装备宝物可以获得附加属性。", "装备最高可强化到9级。", "游戏中可以随时保存游戏。",
						"读取进度或死亡后，从城镇继续游戏。"

				};
				tipText = texts[randomRange(0, texts.length - 1)];
				UiDraw.showText(" ", tipText, 5, 24, 310, 240, 0xAFFF7A, false);
			}
			setState(22);
		} else {
			UiDraw.closeText();
		}
		if (fadeIn) {
			idleCounter = 0;
		}
		transitionDir = fadeIn ? 0 : 1;
		transitionProgress = 0;
		if (randomTransition) {
			transitionType = randomRange(0, 4);
		}
		if (transitionType != -1) {
			transitionSpeed = transitionTable[transitionType];
		}
	}

	/**
	 * Draws one frame of the running transition. When it completes, a cover returns from state 22
	 * and performs any pending reload or reset, and an uncover resumes the script.
	 */
	private void paintTransition(Graphics graphics) {
		
		if (inTransition) {
			Sprite.resetClip(graphics);
			switch (transitionType) {
			// Grid of 24-pixel squares that shrink while uncovering. With speed 8, progress 4
			// gives 12-pixel squares.
			case 0: {
				int size;
				if (transitionDir == 0) {
					size = (24 * (transitionSpeed - transitionProgress))
							/ transitionSpeed;
				} else {
					size = (24 * transitionProgress) / transitionSpeed;
				}
				for (int row = 10; row >= 0; row--) {
					for (int col = 13; col >= 0; col--) {
						TextDraw.fillRect(graphics, col * 24 + (24 - size) / 2, row * 24
								+ (24 - size) / 2, size, size, transitionColor);
					}
				}
				break;
			}
			// Bars from the top and bottom, each up to 121 pixels, so together they cover all 240
			// rows.
			case 1: {
				int height;
				if (transitionDir == 0) {
					height = 240 * (transitionSpeed - transitionProgress)
							/ (transitionSpeed << 1) + 1;
				} else {
					height = 240 * (transitionProgress) / (transitionSpeed << 1)
							+ 1;
				}
				TextDraw.fillRect(graphics, 0, 0, 320, height, transitionColor);
				TextDraw.fillRect(graphics, 0, 240 - height, 320, height, transitionColor);
				break;
			}
			case 2: {
				int width;
				if (transitionDir == 0) {
					width = (320 * (transitionSpeed - transitionProgress))
							/ (transitionSpeed << 1);
				} else {
					width = (320 * transitionProgress) / (transitionSpeed << 1);
				}
				TextDraw.fillRect(graphics, 0, 0, width, 240, transitionColor);
				TextDraw.fillRect(graphics, 320 - width, 0, width, 240, transitionColor);
				break;
			}
			// Staggered strips: row r starts at progress r and finishes 6 frames later at speed
			// 16, because the divisor is speed - 10.
			case 3:
				for (int row = 0; row <= 10; row++) {
					int size = (24 * (transitionProgress - row))
							/ (transitionSpeed - 10);
					if (transitionDir == 0) {
						TextDraw.fillRect(graphics, 0, row * 24 + size, 320,
								24 - (size), transitionColor);
					} else {
						TextDraw.fillRect(graphics, 0, row * 24, 320, size,
								transitionColor);
					}
				}
				break;
			case 4:
				for (int col = 0; col <= 10; col++) {
					int size = (32 * (transitionProgress - col))
							/ (transitionSpeed - 10);
					if (transitionDir == 0) {
						TextDraw.fillRect(graphics, (col << 5) + size, 0, 32
								- (size), 240, transitionColor);
					} else {
						TextDraw.fillRect(graphics, col << 5, 0, size, 240,
								transitionColor);
					}
				}
				break;
			case 7: {
				int cell = 320 / transitionSpeed;
				if (320 % transitionSpeed != 0) {
					cell++;
				}
				for (int col = transitionSpeed; --col >= 0;) {
					for (int row = 0; row <= 240
							/ cell + 1; row++) {
						int x;
						int y;
						int w;
						int h;
						if (transitionDir == 0) {
							int offset = -transitionProgress << 1;
							x = (cell >> 1) + col * cell - (cell
									- (cell - offset - (transitionSpeed - col << 1) < 0 ? 0 : cell - offset - (transitionSpeed - col << 1)) >> 1);
							y = (cell >> 1) + row * cell - (cell
									- (cell - offset - (transitionSpeed - col << 1) < 0 ? 0 : cell - offset - (transitionSpeed - col << 1)) >> 1);
							w = cell - (cell - offset - (transitionSpeed - col << 1) < 0 ? 0 : cell - offset - (transitionSpeed - col << 1));
							h = cell - (cell - offset - (transitionSpeed - col << 1) < 0 ? 0 : cell - offset - (transitionSpeed - col << 1));
						} else {
							int offset = (transitionProgress) << 1;
							x = (cell >> 1) + col * cell
									- ((offset - (col << 1) < 0 ? 0 : offset - (col << 1)) >> 1);
							y = (cell >> 1) + row * cell
									- ((offset - (col << 1) < 0 ? 0 : offset - (col << 1)) >> 1);
							w = offset - (col << 1) < 0 ? 0 : offset - (col << 1);
							h = offset - (col << 1) < 0 ? 0 : offset - (col << 1);
						}
						TextDraw.fillRect(graphics, x, y, w, h, 0);
					}
				}
			}
				// no break: continues into case 5
			case 5: {
				int alpha;
				if (transitionDir == 0) {
					alpha = 255 * (transitionSpeed - transitionProgress)
							/ transitionSpeed;
				} else {
					alpha = 255 * transitionProgress / transitionSpeed;
				}
				if (alpha < 0) {
					alpha = 0;
				} else if (alpha > 255) {
					alpha = 255;
				}
				TextDraw.fillRect(graphics, 0, 0, 320, 240, (alpha << 24)
						| (transitionColor & 0xFFFFFF));
				break;
			}
			// Ellipse of up to 480 by 360 pixels, which reaches past the screen's corners.
			case 6: {
				int arcWidth;
				int arcHeight;
				if (transitionDir == 0) {
					arcWidth = (960 * (transitionSpeed
							- transitionProgress) / (transitionSpeed << 1));
					arcHeight = (720 * (transitionSpeed - transitionProgress))
							/ (transitionSpeed << 1);
				} else {
					arcWidth = (960 * transitionProgress)
							/ (transitionSpeed << 1);
					arcHeight = (720 * transitionProgress)
							/ (transitionSpeed << 1);
				}
				graphics.setColor(transitionColor);
				graphics.fillArc(320 - arcWidth >> 1,
						240 - arcHeight >> 1, arcWidth, arcHeight, 0,
						360);
				break;
			}
			default:
				transitionProgress = transitionSpeed;
				break;
			}
			// Once the cover is mostly in place (after 8 frames, or 4 for short transitions), the
			// tip dialog is painted over it.
			if (transitionDir == 1
					&& transitionProgress > (transitionSpeed > 8 ? 8 : 4)) {
				Sprite.resetClip(graphics);
				dialog.paint(graphics);
			}
			if (loadingShown) {
				Sprite.resetClip(graphics);
				TextDraw.drawString(graphics, "载入中", 0xE98006, 0, 320 >> 1, 240 - 10,
						0, 0, 0, 33);
			}
			if (transitionProgress > transitionSpeed) {
				if (transitionDir == 1) {
					if (screenId == 22) {
						setState(previousState);
					}
					if (needsReload) {
						reloadStage();
					}
					// Full reset: every stage, script and image resource is released, the player
					// is discarded, then menu data reloads and the main menu fades in.
					if (resetRequested) {
						stopMusic();
						midiIndex = -1;
						if (deferredFree) {
							deferredFree = false;
							for (int i = 0; i < layerCount; i++) {
								resetLayer(i);
							}
							layerCount = 0;
						}
						ShopScreen.getInstance().release();
						awaitingMessage = false;
						deferredFree = false;
						UiDraw.closeText();
						scriptEngine.init();
						scriptEngine = null;
						statusIcons = null;
						textTable = null;
						aiTable = null;
						for (int i = 0; i < fontImages.length; i++) {
							fontImages[i] = null;
						}
						bannerImage = null;
						barImage = null;
						for (int i = 0; i < itemIcons.length; i++) {
							itemIcons[i] = null;
						}
						logoImage = null;
						overlayImage = null;
						currentUnit = null;
						for (int i = 0; i < arrowImages.length; i++) {
							arrowImages[i] = null;
						}
						Sprite.unloadAll();
						Effects.clear();
						cameraTrackTarget = null;
						tileSheetA = null;
						tileSheetB = null;
						mapAllData = null;
						tileData = null;
						pendingCount = 0;
						for (int i = 0; i < entities.length; i++) {
							entities[i].release();
						}
						entities = null;
						player.release();
						player.resetState();
						heroSide = null;
						player = null;
						backBufG = null;
						backBuffer = null;
						firstDraw = false;
						System.gc();
						sleepMillis(100);
						messageScroll = 0;
						loadGameData();
						playMusic(0);
						setState(3);
						clearCounters();
						flags[0] = 0;
						flags[1] = 0;
						flags[2] = 0;
						flags[3] = 0;
						playTime = -1;
						loadRecordStore("ZhenII_Loader_hytx");
						startTransition(true);
						resetRequested = false;
					} else {
						if (screenId == 7) {
							startTransition(true);
							setState(4);
						}
					}
				} else {
					resumeScript();
					inTransition = false;
					pendingSlot = -1;
					clearKeys();
				}
			} else {
				// One step per frame, plus a 20 ms sleep, so a 16-frame transition lasts 18 frames
				// from 0 to past the end.
				transitionProgress += transitionStep;
			}
			sleepMillis(20);
		}
	}

	/**
	 * Opens a blocking notice. Actors and triggers wait until it closes, and in auto mode the hero
	 * is stopped.
	 */
	public static void showNotice(String text) {
		messageY = -300;
		UiDraw.showMessage(null, text, -1);
		awaitingMessage = true;
		cutsceneActive = true;
		if (Config.autoMode) {
			player.state = 1;
			player.moving = false;
			player.refreshState(false);
			skillStarted = true;
			standHero();
		}
	}

	/**
	 * Splits on '|': "a|bc" gives "a" and "bc", a trailing "a|" gives only "a", and empty text
	 * gives no lines. Colour and position go back to 0, so callers set them afterwards.
	 */
	public static void setMessageLines(String text, int priority, int extra) {
		messageLines.removeAllElements();
		messagePriority = priority;
		messageTimer = 0;
		messageWidth = 0;
		messageOpen = true;
		char[] chars = text.toCharArray();
		int start = 0;
		int maxW = 0;
		for (int idx = 0; idx < chars.length; idx++) {
			if (chars[idx] == '|') {
				String line = String.valueOf(chars, start,
						idx - start);
				messageLines.addElement(line);
				if (TextDraw.stringWidth(line) > maxW) {
					maxW = TextDraw.stringWidth(line);
				}
				if (idx >= chars.length - 1) {
					break;
				}
				start = idx + 1;
			}
			if (idx == chars.length - 1) {
				String line = String.valueOf(chars, start,
						idx - start + 1);
				messageLines.addElement(line);
				if (TextDraw.stringWidth(line) > maxW) {
					maxW = TextDraw.stringWidth(line);
				}
			}
		}
		messageMaxWidth = maxW;
		messageColor = 0;
		messagePosition = 0;
	}

	private static void paintMessage(Graphics graphics) {

		// Two lines with a widest line of 100 pixels make a 120 by 58 box. Fixed positions use at
		// least 75 pixels of width.
		int boxW = messageMaxWidth + 20;
		int boxH = 24 * messageLines.size() + 10;

		int boxX;
		int boxY;
		if (messagePosition == 1) {
			boxW = boxW < 75 ? 75 : boxW;
			boxX = 320 - boxW >> 1;
			boxY = 6 - 1;
			messageWidth = boxW;
		} else if (messagePosition == 2) {
			boxW = boxW < 75 ? 75 : boxW;
			boxX = 320 - boxW >> 1;
			boxY = 160 - 4 - boxH;
			messageWidth = boxW;
		} else if (messagePosition == 3) {
			boxW = boxW < 75 ? 75 : boxW;
			boxX = 320 - boxW - 2;
			boxY = 3 - 1;
			messageWidth = boxW;
		} else {
			// The centred box grows 8 pixels per frame until it passes the widest line, then snaps
			// to full width.
			if ((messageWidth += 8) > messageMaxWidth) {
				messageWidth = boxW;
			}
			boxX = 320 - messageWidth >> 1;
			boxY = 240 - boxH >> 1;
		}

		int color;
		if (messageColor == 1) {
			color = 0xF81919;
		} else if (messageColor == 2) {
			color = 0x9A2DFF;
		} else if (messageColor == 3) {
			color = 0xFFF5A0;
		} else {
			color = 0;
		}

		int textY;
		if (messagePosition == 3) {
			dialog.drawFrame(graphics, 4, boxX, boxY, messageWidth, fontHeight
					+ 4, -1);
			color = 0xFFFFFF;
			textY = boxY - 6;
		} else {
			textY = boxY;
			dialog.drawFrame(graphics, 2, boxX, boxY, messageWidth, boxH, -1);
		}

		Sprite.setClip(graphics, boxX, boxY, messageWidth, boxH);

		graphics.setColor(color);
		graphics.setFont(font);
		for (int line = 0; line < messageLines.size(); line++) {
			if (!((String) messageLines.elementAt(line)).equals("")) {
				graphics.drawString(
						(String) messageLines.elementAt(line),
						boxX + (boxW >> 1), textY + 6 + 1 + line
								* 24 + (24 - TextDraw.lineHeight >> 1),
						Graphics.HCENTER | Graphics.TOP);
			}
		}
		if (messageHover) {
			messageTimer = 30;
		}
		// The timer runs only at full width. The box closes after 31 such frames unless it is
		// hovered or held (priority 2 or 3).
		if (messageWidth == boxW) {
			messageTimer++;
		}
		if (messageTimer > 30 && !messageHover && messagePriority != 2
				&& messagePriority != 3) {
			messageTimer = 0;
			messageOpen = false;
			needsRedraw = true;
			messagePriority = 0;
			messageLines.removeAllElements();
		}
		messageHover = false;
	}
	/**
	 * A key press first completes the growth and a second one expires the box. Held messages
	 * instead resume the script.
	 */
	private static void checkMessageInput() {
		if (messageOpen && messagePosition == 0 && anyKeyPressed()) {
			if (messageWidth < messageMaxWidth + 10) {
				messageWidth = messageMaxWidth + 10;
			} else {
				messageTimer = 30;
			}
			if (messagePriority == 2 || messagePriority == 3) {
				messagePriority = 0;
				resumeScript();
			}
			clearKeys();
		}
	}

	/**
	 * Colored hint above the lower HUD. It is skipped while a held message is open.
	 */
	public static void showHint(String text, int color) {
		if (messagePriority != 3 && messagePriority != 2) {
			setMessageLines(text, 1, 0);
			GameCanvas.messageColor = color;
			messagePosition = 2;
		}		
	}

	/**
	 * Replaces the current message only when at least as important.
	 */
	public static void showPriorityMessage(String text, int priority) {
		if (priority >= messagePriority) {
			setMessageLines(text, priority, 0);
		}
	}

	/**
	 * Top-right banner in colour 2, skipped while a held message is open.
	 */
	private static void showEventMessage(String text) {
		if (messagePriority != 3 && messagePriority != 2) {
			setMessageLines(text, 1, 0);
			messageColor = 2;
			messagePosition = 3;
		}
	}

	private static void clearCounters() {
		for (int i = 0; i < counters.length; i++) {
			counters[i] = 0;
		}
		continueShown = false;
	}

	/**
	 * The image loads once per index and stays cached until resetLayer drops it. layerCount is not
	 * changed here.
	 */
	public static void setLayer(int slot, int x, int y, int imageIndex,
			int scrollMode, int scrollDir) {
		int[] layerData = scrollLayers[slot];
		layerData[0] = x;
		layerData[1] = y;
		layerData[2] = imageIndex;
		layerData[3] = scrollMode;
		layerData[4] = scrollDir;
		if (layerImages[imageIndex] == null) {
			layerImages[imageIndex] = loadImage(imagePaths[imageIndex]);
		}
	}

  /**
   * Drops the layer's image and restores the empty default.
   */
  private static void resetLayer(int layerSlot)
  {
    if ((scrollLayers[layerSlot][2] > -1) && (layerImages[scrollLayers[layerSlot][2]] != null))
      layerImages[scrollLayers[layerSlot][2]] = null;
    scrollLayers[layerSlot][0] = 0;
    scrollLayers[layerSlot][1] = 0;
    scrollLayers[layerSlot][2] = -1;
    scrollLayers[layerSlot][3] = 1;
    scrollLayers[layerSlot][4] = 2;
  }

  /**
   * Scroll mode 0 loops, mode 2 scrolls until the image's edge lines up with the screen, and other
   * modes stay still. Mode 0 leftward with a 640-pixel image steps x down by 1 and resets to -320
   * once it falls below -960. With no layers the screen is filled black.
   */
  private void paintLayers(Graphics surface)
  {
    Sprite.resetClip(surface);
    if (layerCount > 0)
    {
      for (int layerIndex = 0; layerIndex < layerCount; layerIndex++)
      {
        if (scrollLayers[layerIndex][2] == -1)
        {
          continue;
        }
        int scrollDir = scrollLayers[layerIndex][4];
        int layerImage = scrollLayers[layerIndex][2];
        int scrollMode = scrollLayers[layerIndex][3];
        int imageWidth = layerImages[layerImage].getWidth();
        int imageHeight = layerImages[layerImage].getHeight();
        switch (scrollMode)
        {
        default:
          break;
        case 0:
          switch (scrollDir)
          {
          case 0:
            scrollLayers[layerIndex][1] = (--scrollLayers[layerIndex][1] < -((imageHeight << 1) - 240) ? -(imageHeight - 240) : scrollLayers[layerIndex][1]);
            break;
          case 1:
            scrollLayers[layerIndex][1] = (++scrollLayers[layerIndex][1] > (imageHeight << 1) - 240 ? 0 : scrollLayers[layerIndex][1] - (imageHeight - 240));
            break;
          case 2:
            scrollLayers[layerIndex][0] = (--scrollLayers[layerIndex][0] < -((imageWidth << 1) - 320) ? -(imageWidth - 320) : scrollLayers[layerIndex][0]);
            break;
          case 3:
            scrollLayers[layerIndex][0] = (++scrollLayers[layerIndex][0] > (imageWidth << 1) - 320 ? 0 : scrollLayers[layerIndex][0] - (imageWidth - 320));
            break;
          default:
            scrollLayers[layerIndex][0] = (scrollLayers[layerIndex][1] = 0);
          }
          break;
        case 2:
          switch (scrollDir)
          {
          case 0:
            if (scrollLayers[layerIndex][1] >= 240 - imageHeight)
              scrollLayers[layerIndex][1] = (--scrollLayers[layerIndex][1] < -((imageHeight << 1) - 240) ? -(imageHeight - 240) : scrollLayers[layerIndex][1]);
            break;
          case 1:
            if (scrollLayers[layerIndex][1] <= 240 - imageHeight)
              scrollLayers[layerIndex][1] = (++scrollLayers[layerIndex][1] > (imageHeight << 1) - 240 ? 0 : scrollLayers[layerIndex][1] - (imageHeight - 240));
            break;
          case 2:
            if (scrollLayers[layerIndex][0] >= 320 - imageWidth)
              scrollLayers[layerIndex][0] = (--scrollLayers[layerIndex][0] < -((imageWidth << 1) - 320) ? -(imageWidth - 320) : scrollLayers[layerIndex][0]);
            break;
          case 3:
            if (scrollLayers[layerIndex][0] <= 320 - imageWidth)
              scrollLayers[layerIndex][0] = (++scrollLayers[layerIndex][0] > (imageWidth << 1) - 320 ? 0 : scrollLayers[layerIndex][0] - (imageWidth - 320));
            break;
          default:
            scrollLayers[layerIndex][0] = (scrollLayers[layerIndex][1] = 0);
          }
        }
        surface.drawImage(layerImages[layerImage], scrollLayers[layerIndex][0], scrollLayers[layerIndex][1], 20);
      }
    }
    else
    {
      surface.setColor(0);
      surface.fillRect(0, 0, 320, 240);
    }
  }

  /**
   * The help text opens once, and the page count is stored in slotIndex for the page keys.
   */
  public final void paintOverlay(Graphics surface)
  {
    if (this.noticePending)
    {
      this.noticePending = false;
      UiDraw.showText(null, this.helpText, this.marginX + 5, this.marginY + 5, this.innerWidth - 10, this.innerHeight - 10, 16777215, true);
      slotIndex = UiDraw.pageCount;
    }
    dialog.drawText(surface);
  }

  /**
   * Draws the shared background, then the content of the menu state in screenId.
   */
  private void paintScreen(Graphics surface, String boxText)
  {
    Sprite.resetClip(surface);
    Sprite.drawFullImage(surface, this.logoBottomImg, 0, 0, 0, 20);
    if (screenId == MENU_SOUND)
    {
      drawMessageBox(surface, boxText);
      Sprite.resetClip(surface);
      TextDraw.drawString(surface, "音乐控制", 16777215, 16777215, 160, 121, 0, 0, 0, 33);
      UiDraw.drawSoundControl(surface, 160, 126, 0);
      return;
    }
    if (screenId == 15)
    {
      drawMessageBox(surface, boxText);
      paintOverlay(surface);
      return;
    }
    if (screenId == 16)
    {
      drawMessageBox(surface, boxText);
      if (this.noticePending)
      {
        this.noticePending = false;
        UiDraw.showText(null, this.contactInfo, this.marginX + 5, this.marginY + 5, this.innerWidth - 10, this.innerHeight - 10, 16777215, true);
      }
      dialog.drawText(surface);
      return;
    }
    if (screenId == MENU_QUIT_CONFIRM)
    {
      drawMessageBox(surface, boxText);
      if (this.noticePending)
      {
        this.noticePending = false;
        UiDraw.showText(null, "即将离开游戏，请确认…", this.marginX + 5, this.marginY + 5, this.innerWidth - 10, this.innerHeight - 10, 16777215, true);
      }
      dialog.drawText(surface);
      return;
    }
    if (screenId == 12)
    {
      dialog.drawPanel(surface, 6, 105, 86, 110, 68, -1);
      int firstLevel;
      // Empty slots show label 33 and the slot number instead of a level.
      int firstLabel = (firstLevel = slotLevels[0]) < 0 ? 33 : 0;
      boolean highlighted = slotIndex == 0;
      if (firstLabel == 0)
        dialog.drawValue(surface, firstLevel, 175, 103, 0, 0, highlighted ? 6 : 3);
      else
        dialog.drawValue(surface, 1, 175, 103, 0, 0, highlighted ? 6 : 3);
      drawOption(surface, 148, 105, highlighted, firstLabel);
      int secondLevel;
      int secondLabel = (secondLevel = slotLevels[1]) < 0 ? 33 : 0;
      highlighted = slotIndex == 1;
      if (secondLabel == 0)
        dialog.drawValue(surface, secondLevel, 175, 121, 50, 0, highlighted ? 6 : 3);
      else
        dialog.drawValue(surface, 2, 175, 121, 50, 0, highlighted ? 6 : 3);
      drawOption(surface, 148, 123, highlighted, secondLabel);
    }
    else if (screenId == 1)
    {
      dialog.drawPanel(surface, 6, 80, 65, 160, 110, -1);
      Sprite.resetClip(surface);
      dialog.drawLabel(surface, 36, 3, 165, 88, 0, 3);
      drawOption(surface, 160, 110, this.confirmFlag, 44);
      drawOption(surface, 160, 140, !this.confirmFlag, 45);
      if (hero != null)
      {
        hero.setAction(5, false);
        hero.draw(surface, 192, 120 + (this.confirmFlag ? 0 : 30), false, false, hero.action, 0);
        hero.restoreAction();
      }
    }
    else if (screenId == 2)
    {
      dialog.drawPanel(surface, 6, 105, 86, 110, 68, -1);
      drawOption(surface, 157, 105, menuIndex == 0, 34);
      drawOption(surface, 157, 123, menuIndex == 1, 35);
    }
  }

  /**
   * Style 6 marks the highlighted option; others use style 3.
   */
  private static void drawOption(Graphics surface, int x, int y, boolean highlighted, int labelId)
  {
    int i = 3;
    if (highlighted)
      i = 6;
    dialog.drawLabel(surface, labelId, i, x, y + 5, 0, 3);
  }

  public static short[] getShortRow(int rowId)
  {
    return textTable[rowId];
  }

  public static final InputStream openResource(String path)
  {
    return path.getClass().getResourceAsStream(path);
  }

  /**
   * Walks all 18 entries of the pack in order, decoding the requested ids and skipping the rest.
   * The result follows the order of imageIds, not file order. The count argument is not read.
   */
  private static Image[] loadImages(String path, int[] imageIds, int count)
  {
    Image[] loadedImages = new Image[imageIds.length];
    openStream(path);
    for (int i = 0; i < 18; i++)
    {
      int k = 0;
      while (true)
      {
        if (k >= imageIds.length)
        {
          k = -1;
          break;
        }
        if (i == imageIds[k])
        {
          break;
        }
        k++;
      }
      if (k != -1)
        loadedImages[k] = readImage();
      else
        skipImage();
    }
    closeStream();
    return loadedImages;
  }

  public static void openStream(String path)
  {
    resourceStream = new DataInputStream(path.getClass().getResourceAsStream(path));
  }

  /**
   * Each entry starts with a 4-byte big-endian length, which is skipped over.
   */
  public static void skipImage()
  {
    try
    {
      byte[] sizeBytes = new byte[4];
      resourceStream.read(sizeBytes);
      int i = getInt(sizeBytes, 0);
      resourceStream.skip(i);
    }
    catch (Exception e)
    {
    }
  }

  // Rebuilds a PNG file around the packed image data; a non-zero palette size adds a PLTE chunk.
  public static Image readImage()
  {
    // Entry layout: length, width and height shorts, a palette-size byte, then the packed bytes.
    // The PNG header fields are written around those bytes: signature, a header length of 13,
    // width, height, bit depth 8 at byte 24, and the colour type with zero compression, filter and
    // interlace bytes from byte 25.
    Image pngImage = null;
    byte[] pngBytes = null;
    byte[] sizeBytes = new byte[4];
    try
    {
      resourceStream.read(sizeBytes);
      int pngLength = getInt(sizeBytes, 0);
      short imageWidth = resourceStream.readShort();
      short imageHeight = resourceStream.readShort();
      int paletteSize;
      if (hasPalette = (paletteSize = resourceStream.readByte() & 0xFF) != 0)
      {
        // With a palette, 48 bytes are added, the header CRC is computed here, the palette chunk
        // length is paletteSize × 3 at byte 33 (16 entries give 48), and the packed bytes start at
        // byte 41.
        pngLength += 48;
        pngBytes = new byte[pngLength];
        resourceStream.read(pngBytes, 41, pngLength - 41 - 12);
        putInt(pngBytes, 0, pngSignatureHigh);
        putInt(pngBytes, 4, pngSignatureLow);
        putInt(pngBytes, 8, 13);
        putInt(pngBytes, 12, ihdrType);
        putInt(pngBytes, 16, imageWidth);
        putInt(pngBytes, 20, imageHeight);
        pngBytes[24] = 8;
        putInt(pngBytes, 25, 50331648);
        byte[] ihdr = buildHeader(imageWidth, imageHeight);
        int n = ihdr.length;
        // CRC-32 table, built once
        if (crcTableReady == 0)
        {
          for (int tableIndex = 0; tableIndex < 256; tableIndex++)
          {
            long crcEntry = tableIndex;
            for (int bitIndex = 0; bitIndex < 8; bitIndex++)
              if ((int)(crcEntry & 1L) != 0)
                crcEntry = 3988292384L ^ crcEntry >> 1;
              else
                crcEntry >>= 1;
            instance.crcTable[tableIndex] = crcEntry;
          }
          crcTableReady = 1;
        }
        // Standard CRC-32 over the header's type and data, starting from all ones and inverted at
        // the end.
        long crc = 4294967295L;
        for (int byteIndex = 0; byteIndex < n; byteIndex++)
          crc = instance.crcTable[((int)(crc ^ ihdr[byteIndex]) & 0xFF)] ^ crc >> 8;
        putInt(pngBytes, 29, (int)(crc ^ 0xFFFFFFFFL));
        putInt(pngBytes, 33, paletteSize * 3);
        putInt(pngBytes, 37, 1347179589);
        // The last 12 bytes are an empty closing chunk: a zero length, then its type and fixed
        // CRC.
        putInt(pngBytes, pngLength - 12, 0);
        putInt(pngBytes, pngLength - 8, 1229278788);
        putInt(pngBytes, pngLength - 4, -1371381630);
      }
      else
      {
        // Without a palette, 35 bytes are added and the packed bytes start at byte 28, ending
        // before the 12-byte closing chunk.
        pngLength += 35;
        pngBytes = new byte[pngLength];
        resourceStream.read(pngBytes, 28, pngLength - 28 - 12);
        putInt(pngBytes, 0, pngSignatureHigh);
        putInt(pngBytes, 4, pngSignatureLow);
        putInt(pngBytes, 8, 13);
        putInt(pngBytes, 12, ihdrType);
        putInt(pngBytes, 16, imageWidth);
        putInt(pngBytes, 20, imageHeight);
        pngBytes[24] = 8;
        putInt(pngBytes, 25, 100663296);
        putInt(pngBytes, pngLength - 12, 0);
        putInt(pngBytes, pngLength - 8, 1229278788);
        putInt(pngBytes, pngLength - 4, -1371381630);
      }
      pngImage = Image.createImage(pngBytes, 0, pngLength);
    }
    catch (Exception e)
    {
    }
    catch (Throwable thrown)
    {
    }
    return pngImage;
  }

  /**
   * Closes the pack stream and gives the collector time to reclaim the decoding buffers.
   */
  public static void closeStream()
  {
    try
    {
      resourceStream.close();
      resourceStream = null;
      System.gc();
      sleepMillis(100);
    }
    catch (IOException e)
    {
    }
  }

  // IHDR chunk type and data, used for the header CRC
  private static byte[] buildHeader(int imageWidth, int imageHeight)
  {
    byte[] ihdr = new byte[17];
    putInt(ihdr, 0, ihdrType);
    putInt(ihdr, 4, imageWidth);
    putInt(ihdr, 8, imageHeight);
    ihdr[12] = 8;
    if (hasPalette)
      putInt(ihdr, 13, 50331648);
    else
      putInt(ihdr, 13, 100663296);
    return ihdr;
  }

  /**
   * Big-endian, most significant byte first.
   */
  private static void putInt(byte[] dest, int destOffset, int intValue)
  {
    dest[destOffset] = (byte)(intValue >>> 24);
    dest[(destOffset + 1)] = (byte)(intValue >>> 16);
    dest[(destOffset + 2)] = (byte)(intValue >>> 8);
    dest[(destOffset + 3)] = (byte)intValue;
  }

  /**
   * Decodes bytes 0 to 3 as a big-endian int. Both callers pass offset 0.
   */
  private static int getInt(byte[] sourceBytes, int sourceOffset)
  {
    return sourceBytes[0] << 24 & 0xFF000000 | sourceBytes[1] << 16 & 0xFF0000 | sourceBytes[2] << 8 & 0xFF00 | sourceBytes[3] & 0xFF;
  }

  /**
   * Cells outside the map read as 0, which movement treats as blocking, so the map border acts as
   * a wall. -1 is returned on error.
   */
  private static int getMapCell(int tileX, int tileY)
  {
    try
    {
      return tileX < 0 || tileX > mapWidth - 1 || tileY < 0 || tileY > mapHeight - 1 ? 0 : tileData[(tileX + tileY * mapWidth)];
    }
    catch (Exception e)
    {
    }
    return -1;
  }

  /**
   * Allows corner sliding, used for the hero's own moves.
   */
  private int canSlideTo(Unit movingUnit, int heading, int moveDist, boolean cornerSlide)
  {
    return probeMove(movingUnit, heading, moveDist, true);
  }

  /**
   * No corner sliding, used for knockback.
   */
  public final int canMoveTo(Unit movingUnit, int heading, int moveDist)
  {
    return probeMove(movingUnit, heading, moveDist, false);
  }

  /**
   * Coordinates are truncated to shorts.
   */
  private static void setPoint(short[] outPoint, int pointX, int pointY)
  {
    outPoint[0] = (short)pointX;
    outPoint[1] = (short)pointY;
  }

  /**
   * Equal corners mean an empty frame box, which the callers skip.
   */
  private static boolean samePoint(short[] pointA, short[] pointB)
  {
    if ((pointA[0] == pointB[0]) && (pointA[1] == pointB[1]))
      return true;
    return false;
  }

  /**
   * Screen y grows downward: 1 is up-right, 2 up-left, 3 down-left and 4 down-right. (0, 0) gives
   * 0.
   */
  private static int quadrantOf(int deltaX, int deltaY)
  {
    if ((deltaX >= 0) && (deltaY < 0))
      return 1;
    if ((deltaX < 0) && (deltaY <= 0))
      return 2;
    if ((deltaX <= 0) && (deltaY > 0))
      return 3;
    if ((deltaX > 0) && (deltaY >= 0))
      return 4;
    return 0;
  }

  private int probeMove(Unit movingUnit, int heading, int moveDist, boolean cornerSlide)
  {
    // A box from (x - 6, y - 20) to (x + 6, y), with x = 40 and y = 100, gives bounds (34, 80, 46,
    // 100), cells (2, 5, 2, 6) and offsets (2, 0, 14, 4).
    System.arraycopy(movingUnit.animation.getCollisionBox(movingUnit.action), 0, heroRect, 0, heroRect.length);
    this.bounds[0] = (movingUnit.x + heroRect[0]);
    this.bounds[1] = (movingUnit.y + heroRect[1]);
    this.bounds[2] = (movingUnit.x + heroRect[2]);
    this.bounds[3] = (movingUnit.y + heroRect[3]);
    int i = this.bounds[2] & 0xF;
    int j = this.bounds[3] & 0xF;
    this.cells[0] = (this.bounds[0] >> 4);
    this.cells[1] = (this.bounds[1] >> 4);
    this.cells[2] = (this.bounds[2] >> 4);
    this.cells[3] = (this.bounds[3] >> 4);
    this.baseTile[0] = (movingUnit.x >> 4);
    this.baseTile[1] = (movingUnit.y + (heroRect[1] >> 1) >> 4);
    this.offsets[0] = (this.bounds[0] & 0xF);
    this.offsets[1] = (this.bounds[1] & 0xF);
    this.offsets[2] = i;
    this.offsets[3] = j;
    return resolveSlide(movingUnit, heading, moveDist, cornerSlide);
  }
// Game canvas: slide resolution against map tiles and other units, the on-screen
// HUD with its scrolling tip bar, the exit confirmation screen and the helper that
// opens a URL.


	// Returns the slide direction (0..3) in bits 12 and up and the allowed distance in the low bits.
	private int resolveSlide(Unit actor, int dir, int dist, boolean allowCorner) {
		// Each direction first walks tiles from the box edge toward the target along baseTile's
		// lane, stopping at a blocking tile or at a closed side lane found by scanEdge. The
		// allowed distance is the gap to the nearest blocker. Units blocking the shifted box then
		// shorten the move or turn it into a one-pixel sidestep.
		boolean hitWall;
		boolean hitEdge;
		switch (dir) {
			case 0: {
				int endY = bounds[1] - dist >> 4;
				if (endY < 0) {
					endY = 0;
				}
				int cellSpan = cells[1] - endY;
				hitWall = false;
				hitEdge = false;
				edgeFree[0] = true;
				edgeFree[1] = true;
				edgePos = endY;
				edgeSide = 0;

				for (int i = 0; i < cellSpan; i++) {
					int tx = baseTile[0];
					int ty = cells[1] - 1 - i;
					int cell;
					if ((cell = getMapCell(tx, ty)) == 1 || cell == 0) {
						hitWall = true;
						if (edgePos < ty) {
							edgePos = ty;
						}
						break;
					}

					if (scanEdge(tx, ty, 1)) {
						hitEdge = true;
						break;
					}
				}

				// When the box edge already touches the blocked tile, the move is refused, unless
				// only one side lane is closed: then the unit sidesteps one pixel toward the open
				// side, if corners are allowed.
				if (offsets[1] == 0 && edgePos == cells[1] - 1 && (hitWall || hitEdge)) {
					if (allowCorner && !hitWall && edgeFree[0] && !edgeFree[1]) {
						edgeSide = 2;
						return resolveSlide(actor, edgeSide, 1, false);
					}

					if (allowCorner && !hitWall && !edgeFree[0] && edgeFree[1]) {
						edgeSide = 3;
						return resolveSlide(actor, edgeSide, 1, false);
					}

					return 0;
				}

				if (hitWall || hitEdge) {
					++edgePos;
				}

				if (edgePos > cells[1]) {
					edgePos = cells[1];
				}

				// Box top at y = 80 (cell 5, offset 0) with a wall in row 3: edgePos becomes 4 and
				// the gap is 0 + (5 - 4) × 16 = 16, so a 20-pixel move is cut to 16.
				int distToWall = offsets[1] + (cells[1] - edgePos << 4);
				if (distToWall < dist) {
					dist = distToWall;
				}
				break;
			}
			case 1: {
				int endY = bounds[3] + dist >> 4;
				if (endY > mapHeight - 1) {
					endY = mapHeight - 1;
				}

				int cellSpan = endY - cells[3];
				hitWall = false;
				hitEdge = false;
				edgeFree[0] = true;
				edgeFree[1] = true;
				edgePos = endY;
				edgeSide = 1;

				for (int i = 0; i < cellSpan; i++) {
					int tx = baseTile[0];
					int ty = cells[3] + 1 + i;
					int cell;
					if ((cell = getMapCell(tx, ty)) == 1 || cell == 0) {
						hitWall = true;
						if (edgePos > ty) {
							edgePos = ty;
						}
						break;
					}

					if (scanEdge(tx, ty, 1)) {
						hitEdge = true;
						break;
					}
				}

				if (offsets[3] == 15 && edgePos == cells[3] + 1 && (hitWall || hitEdge)) {
					if (allowCorner && !hitWall && edgeFree[0] && !edgeFree[1]) {
						edgeSide = 2;
						return resolveSlide(actor, edgeSide, 1, false);
					}

					if (allowCorner && !hitWall && !edgeFree[0] && edgeFree[1]) {
						edgeSide = 3;
						return resolveSlide(actor, edgeSide, 1, false);
					}

					return 0;
				}

				if (hitWall || hitEdge) {
					--edgePos;
				}

				if (edgePos < cells[3]) {
					edgePos = cells[3];
				}

				// Moving down, the gap is measured from the box's bottom pixel (15 - offset) to
				// the first blocked row.
				int distToWall = 15 - offsets[3] + (edgePos - cells[3] << 4);
				if (distToWall < dist) {
					dist = distToWall;
				}
				break;
			}
			case 2: {
				int endX = bounds[0] - dist >> 4;
				if (endX < 0) {
					endX = 0;
				}

				int cellSpan = cells[0] - endX;
				hitWall = false;
				hitEdge = false;
				edgeFree[0] = true;
				edgeFree[1] = true;
				edgePos = endX;
				edgeSide = 2;

				for (int i = 0; i < cellSpan; i++) {
					int tx = cells[0] - 1 - i;
					int ty = baseTile[1];
					int cell;
					if ((cell = getMapCell(tx, ty)) == 1 || cell == 0) {
						hitWall = true;
						if (edgePos < tx) {
							edgePos = tx;
						}
						break;
					}

					if (scanEdge(tx, ty, 0)) {
						hitEdge = true;
						break;
					}
				}

				if (offsets[0] == 0 && edgePos == cells[0] - 1 && (hitWall || hitEdge)) {
					if (allowCorner && !hitWall && edgeFree[0] && !edgeFree[1]) {
						edgeSide = 0;
						return resolveSlide(actor, edgeSide, 1, false);
					}

					if (allowCorner && !hitWall && !edgeFree[0] && edgeFree[1]) {
						edgeSide = 1;
						return resolveSlide(actor, edgeSide, 1, false);
					}

					return 0;
				}

				if (hitWall || hitEdge) {
					++edgePos;
				}

				if (edgePos > cells[0]) {
					edgePos = cells[0];
				}

				int distToWall = offsets[0] + (cells[0] - edgePos << 4);
				if (distToWall < dist) {
					dist = distToWall;
				}
				break;
			}
			case 3: {
				int endX = bounds[2] + dist >> 4;
				if (endX > mapWidth - 1) {
					endX = mapWidth - 1;
				}

				int cellSpan = endX - cells[2];
				hitWall = false;
				hitEdge = false;
				edgeFree[0] = true;
				edgeFree[1] = true;
				edgePos = endX;
				edgeSide = 3;

				for (int i = 0; i < cellSpan; i++) {
					int tx = cells[2] + 1 + i;
					int ty = baseTile[1];
					int cell;
					if ((cell = getMapCell(tx, ty)) == 1 || cell == 0) {
						hitWall = true;
						if (edgePos > tx) {
							edgePos = tx;
						}
						break;
					}

					if (scanEdge(tx, ty, 0)) {
						hitEdge = true;
						break;
					}
				}

				if (offsets[2] == 15 && edgePos == cells[2] + 1 && (hitWall || hitEdge)) {
					if (allowCorner && !hitWall && edgeFree[0] && !edgeFree[1]) {
						edgeSide = 0;
						return resolveSlide(actor, edgeSide, 1, false);
					}

					if (allowCorner && !hitWall && !edgeFree[0] && edgeFree[1]) {
						edgeSide = 1;
						return resolveSlide(actor, edgeSide, 1, false);
					}

					return 0;
				}

				if (hitWall || hitEdge) {
					--edgePos;
				}

				if (edgePos < cells[2]) {
					edgePos = cells[2];
				}

				int distToWall = 15 - offsets[2] + (edgePos - cells[2] << 4);
				if (distToWall < dist) {
					dist = distToWall;
				}
			}
		}

		// Moves of zero distance skip the unit test and return just the direction.
		int encodedResult = edgeSide << 12;
		if (dist == 0) {
			return encodedResult | dist;
		} else {
			int offsetX = 0;
			int offsetY = 0;
			switch (encodedResult) {
				case 0:
					offsetY = -dist;
					break;
				case 4096:
					offsetY = dist;
					break;
				case 8192:
					offsetX = -dist;
					break;
				case 12288:
					offsetX = dist;
			}

			short[] box = cornerBuf;
			short[] myTL = boxA;
			short[] myBR = boxB;
			short[] otherTL = targetRectA;
			short[] otherBR = targetRectB;
			setPoint(myTL, bounds[0] + offsetX, bounds[1] + offsetY);
			setPoint(myBR, bounds[2] + offsetX, bounds[3] + offsetY);
			int minDistance = dist;

			for (int idx = 0; idx < Unit.count; ++idx) {
				Unit other = Unit.units[idx];
				// Creatures ignore units of their own team entity, and the hero ignores its
				// allies.
				if (!other.removed && !other.equals(actor) && (!actor.equals(player.getActor()) ? actor.teamIndex < 0 || !entities[actor.teamIndex].contains(other) : !player.isAlly(other))) {
					System.arraycopy(other.animation.getFrameBox(other.frame), 0, box, 0, box.length);
					setPoint(otherTL, other.x + box[0], other.y + box[1]);
					setPoint(otherBR, other.x + box[2], other.y + box[3]);
					// A unit blocks when collidable, or when it blocks hostiles and both factions
					// are non-negative and differ.
					if (!samePoint(otherTL, otherBR) && overlaps(myTL, myBR, otherTL, otherBR) && (other.collidable || other.blocksHostile && (actor.faction >= 0 && other.faction >= 0 && (actor.faction == other.faction ? false : actor.faction != 2 || other.faction != 2)))) {
						halfDx1 = myBR[0] - myTL[0] >> 1;
						halfDy1 = myBR[1] - myTL[1] >> 1;
						halfDx2 = otherBR[0] - otherTL[0] >> 1;
						halfDy2 = otherBR[1] - otherTL[1] >> 1;
						centerX1 = myTL[0] + halfDx1;
						centerY1 = myTL[1] + halfDy1;
						centerX2 = otherTL[0] + halfDx2;
						centerY2 = otherTL[1] + halfDy2;
						spanX = Math.abs(centerX2 - centerX1);
						spanY = Math.abs(centerY2 - centerY1);
						sumX = halfDx1 + halfDx2;
						sumY = halfDy1 + halfDy2;
						setPoint(axisA, centerX1, centerY1);
						setPoint(axisB, centerX2, centerY2);
						short[] fromCenter = axisA;
						short[] toCenter = axisB;
						int dx = toCenter[0] - fromCenter[0];
						int dy = toCenter[1] - fromCenter[1];
						// Quadrant of the blocker relative to the mover, in packed form: 8192
						// up-right, 12288 up-left, 0 down-left, 4096 down-right, -1 on an axis.
						int otherQuadrant = dx > 0 && dy < 0 ? 8192 : (dx < 0 && dy < 0 ? 12288 : (dx < 0 && dy > 0 ? 0 : (dx > 0 && dy > 0 ? 4096 : -1)));
						int result;
						switch (encodedResult) {
							case 0: {
								// If the blocker leaves room, the move shrinks to that room. If
								// the boxes barely overlap sideways (less than slideMargin), the
								// result names a sidestep: moving up past a blocker to the
								// up-right gives 12288, a step left.
								int overlapDepth = otherBR[1] - myTL[1] + 1;
								if (overlapDepth < dist) {
									result = dist - overlapDepth;
								} else if (otherQuadrant == 8192 && sumX - spanX < slideMargin) {
									result = 12288;
								} else {
									result = otherQuadrant == 12288 && sumX - spanX < slideMargin ? 16384 : 0;
								}
								break;
							}
							case 4096: {
								int overlapDepth = myBR[1] - otherTL[1] + 1;
								if (overlapDepth < dist) {
									result = dist - overlapDepth;
								} else if (otherQuadrant == 0 && sumX - spanX < slideMargin) {
									result = 16384;
								} else {
									result = otherQuadrant == 4096 && sumX - spanX < slideMargin ? 12288 : 0;
								}
								break;
							}
							case 8192: {
								int overlapDepth = otherBR[0] - myTL[0] + 1;
								if (overlapDepth < dist) {
									result = dist - overlapDepth;
								} else if (otherQuadrant == 12288 && sumY - spanY < slideMargin) {
									result = 8192;
								} else {
									result = otherQuadrant == 0 && sumY - spanY < slideMargin ? 4096 : 0;
								}
								break;
							}
							case 12288: {
								int overlapDepth = myBR[0] - otherTL[0] + 1;
								if (overlapDepth < dist) {
									result = dist - overlapDepth;
								} else if (otherQuadrant == 8192 && sumY - spanY < slideMargin) {
									result = 8192;
								} else {
									result = otherQuadrant == 4096 && sumY - spanY < slideMargin ? 4096 : 0;
								}
								break;
							}
							default:
								result = 0;
						}

						int nudge = result;
						if ((result & 61440) != 0) {
							if (!allowCorner) {
								return encodedResult;
							}

							// A packed sidestep minus 4096, shifted by 12, gives the direction:
							// 12288 becomes 2 and 16384 becomes 3. Without corner sliding the move
							// is refused.
							return resolveSlide(actor, nudge - 4096 >> 12, 1, false);
						}

						// A remaining distance whose low four bits are zero, 0 included, stops the
						// move.
						if ((nudge & 15) == 0) {
							return encodedResult;
						}

						if (nudge < minDistance) {
							minDistance = nudge;
						}
					}
				}
			}

			return encodedResult | minDistance;
		}
	}

	/**
	 * Walks each side lane of the box, from its own edge column (or row) toward the scan lane at
	 * tileX (or tileY). The first blocking tile closes that lane and pulls edgePos to the scanned
	 * row or column. axis 1 is for vertical moves.
	 */
	private boolean scanEdge(int tileX, int tileY, int axis) {
		boolean blocked = false;

		int pos;
		if (axis == 1) {
			for (pos = cells[0]; edgeFree[0] && pos < tileX; ++pos) {
				int cell;
				if ((cell = getMapCell(pos, tileY)) == 1 || cell == 0) {
					edgeFree[0] = false;
					if (edgeSide == 0) {
						if (edgePos < tileY) {
							edgePos = tileY;
						}
					} else if (edgePos > tileY) {
						edgePos = tileY;
					}

					blocked = true;
					break;
				}
			}

			for (pos = cells[2]; edgeFree[1] && pos > tileX; --pos) {
				int cell;
				if ((cell = getMapCell(pos, tileY)) == 1 || cell == 0) {
					edgeFree[1] = false;
					if (edgeSide == 0) {
						if (edgePos < tileY) {
							edgePos = tileY;
						}
					} else if (edgePos > tileY) {
						edgePos = tileY;
					}

					blocked = true;
					break;
				}
			}
		} else {
			for (pos = cells[1]; edgeFree[0] && pos < tileY; ++pos) {
				int cell;
				if ((cell = getMapCell(tileX, pos)) == 1 || cell == 0) {
					edgeFree[0] = false;
					if (edgeSide == 2) {
						if (edgePos < tileX) {
							edgePos = tileX;
						}
					} else if (edgePos > tileX) {
						edgePos = tileX;
					}

					blocked = true;
					break;
				}
			}

			for (pos = cells[3]; edgeFree[1] && pos > tileY; --pos) {
				int cell;
				if ((cell = getMapCell(tileX, pos)) == 1 || cell == 0) {
					edgeFree[1] = false;
					if (edgeSide == 2) {
						if (edgePos < tileX) {
							edgePos = tileX;
						}
					} else if (edgePos > tileX) {
						edgePos = tileX;
					}

					blocked = true;
					break;
				}
			}
		}

		return blocked;
	}

	/**
	 * Skipped while a save slot is pending. Draws the tip ticker, the combo banner, the cast bar,
	 * and, unless the hero is under it, the lower HUD with bars and quick slots.
	 */
	private void drawHud(Graphics g) {
		if (pendingSlot != -1) {
			return;
		}

		// Every 200 000 ms a random tip starts scrolling from x = 320 at one pixel per frame. It
		// stops once it is past its own width plus 10, so a 200-pixel tip scrolls for 531 frames.
		if (frameTime - messageStart > 200000L) {
			tickerVisible = true;
			messageStart = frameTime;
			messageScroll = 320;
			String newMessage = "\u6b66\u5668\u5f3a\u5316\u52309\u7ea7\uff0c\u53ef\u83b7\u5f97\u7ec8\u6781\u653b\u51fb\u62db\u5f0f\u3002";
			String newMessage2 = "\u8d85\u7ea7\u5f3a\u5316\u77f3\u53ef\u4ee5100%\u5f3a\u5316\u6210\u529f\u3002";
			String[] messages = new String[] {
					"\u9632\u5177\u53ef\u5728\u968f\u8eab\u5546\u5e97\u4e2d\u8d2d\u4e70\u3002",
					"*\u952e\uff08\u661f\u53f7\u952e\uff09\u4e3a\u4efb\u52a1\u63d0\u793a\u3002",
					"\u5546\u5e97\u4e2d\u7269\u54c1\u4f1a\u968f\u6e38\u620f\u8fdb\u5ea6\u800c\u589e\u52a0\u3002",
					newMessage,
					"\u5f3a\u5316\u77f3\u53ef\u5728\u968f\u8eab\u5546\u5e97\u8d2d\u4e70\u3002",
					newMessage2
			};
			message = messages[randomRange(0, messages.length - 1)];
			messageX = -(TextDraw.stringWidth(message) + 10);
		}
		final int offsetX = 1;
		final int textOffset = 0;
		if (tickerVisible && message != null) {
			--messageScroll;
			if (messageScroll < messageX) {
				tickerVisible = false;
			}
			int tickerHeight = TextDraw.lineHeight + 8;
			int tickerY = 240 - tickerHeight - 34;
			Sprite.setClip(g, 0, tickerY, 320, tickerHeight);
			TextDraw.fillPanel(g, offsetX, tickerY + 1, 320 - (offsetX << 1), tickerHeight - 2, -2656);
			g.setColor(11579565);
			g.fillRect(offsetX, tickerY + 1, 320 - (offsetX << 1), 1);
			g.fillRect(offsetX, tickerY + tickerHeight - 2, 320 - (offsetX << 1), 1);
			g.setColor(0);
			g.drawRect(textOffset, tickerY, 320 - 2 * textOffset - 1, tickerHeight - 1);
			TextDraw.drawText(g, message, 0, 0, textOffset + messageScroll, tickerY, 0, tickerHeight, 0, 6);
		}

		if (Config.comboCount >= 1) {
			Sprite.setClip(g, 160, 60, 160, 120);
			Sprite.drawFullImage(g, bannerImage, 0, 318, 60, 24);
			dialog.drawNumber(g, Config.comboCount, 284, 70, 3, 1);
			// maxCombo keeps the highest combo seen.
			Config.maxCombo = Config.maxCombo > Config.comboCount ? Config.maxCombo : Config.comboCount;
		}

		UiDraw.drawUnitFrame(g, uiSprite, 320, 0, 1, 1, false, false);
		if (player.cast != null && !player.cast.hidden && player.cast.progress > 0) {
			int current = player.cast.progress;
			int max = player.cast.duration;
			Sprite.resetClip(g);
			drawProgressBar(g, 75, 198, 170, 5, current * 168 / max);
		}

		// The lower HUD is hidden while the player's unit stands behind it.
		if (player.getActor().y <= cameraTop + 240 - 30) {
			int barWidth = 85;
			int fixedHeight = 3;
			// Bars are 85 pixels wide. The shift by 6 keeps precision: health 37 of 120 gives (85
			// × 37 << 6) / 120 >> 6 = 26.
			int hpBarWidth = ((barWidth * player.hp << 6) / player.getMaxHp() >> 6);
			int mpBarWidth = ((barWidth * player.mp << 6) / player.getMaxMp() >> 6);
			int totalExp = player.getExpToNext();
			// A zero experience requirement is raised to 1, so the division below never divides by
			// zero.
			if (totalExp < 1) {
				totalExp = 1;
			}
			int xpBarWidth = barWidth * player.getExp() * 100 / totalExp / 100;

			for (int i = 0; i < 3; ++i) {
				int currentValue;
				if (i == 0) {
					currentValue = hpBarWidth;
				} else if (i == 1) {
					currentValue = mpBarWidth;
				} else {
					currentValue = xpBarWidth;
				}

				Sprite.drawTransformed(g, barImage, 0, i * 3, currentValue, fixedHeight, 0, 45, 8 + i * 10);
			}

			UiDraw.drawUnitFrame(g, uiSprite, 42, 5, 2, 0, false, false);
			Sprite.setClip(g, 0, 0, 320, 50);
			UiDraw.drawFrame(g, 0, 0, 1, 1, false, false);
			Sprite.setClip(g, 0, 190, 320, 50);
			Sprite.drawFullImage(g, titleImages[0], 0, offsetX + 4 + textOffset, 238, 36);
			Sprite.drawFullImage(g, titleImages[1], 0, 320 - (offsetX + textOffset + 4), 238, 40);
			int centralX = 160;
			int centralY = 240;
			Sprite.resetClip(g);
			UiDraw.drawFrame(g, centralX, centralY, 1, 3, false, false);

			// Quick slots sit 22 pixels apart from x = 160. Item slots whose item is gone are
			// reset to type 0.
			for (int i = 0; i < 3; ++i) {
				int[] skill = Config.quickSlots[i];
				int skillType = skill[0];
				int skillIdx = skill[1];
				int xPos = centralX + i * 22;
				if (skillType == 2) {
					Item it;
					if ((it = player.getItem(skillIdx)) != null) {
						if (!it.showCount) {
							dialog.drawIcon(g, xPos, 210, 20, it.iconCol, it.iconRow);
						} else {
							dialog.drawNumber(g, it.getCount(), xPos - 1, 210, 0, 0);
						}
					} else {
						skill[0] = 0;
					}
				} else if (skillType == 1) {
					Skill skillItem = player.skills[skillIdx];
					Sprite.setClip(g, xPos, 210, 22, 22);
					if (!skillItem.showCount) {
						dialog.drawIcon(g, xPos, 210, 20, skillItem.iconCol, skillItem.iconRow);
					}
				}
			}

		}
	}

	/**
	 * Title background. Mode 0 also animates the three title units one frame each.
	 */
	private void drawSceneLayers(Graphics g, int layerMode) {
		Sprite.drawFullImage(g, logoBottomImg, 0, 160, 120, 3);
		if (layerMode == 0) {
			iconSet.setAction(0, false);
			iconSet.draw(g, 160, 120, false, false, iconSet.frame, 0);
			iconSet.frameChanged = false;
			iconSet.updateFrame();
			panelAux.setAction(0, false);
			panelAux.draw(g, 160, 120, false, false, panelAux.frame, 0);
			panelAux.frameChanged = false;
			panelAux.updateFrame();
			npc.setAction(1, false);
			npc.draw(g, 160, 120, false, false, npc.frame, 0);
			npc.frameChanged = false;
			npc.updateFrame();
		}

	}

	public static void drawMessageBox(Graphics g, String text) {
		UiDraw.dimScreen(g);
		TextDraw.drawText(g, text, 16777215, 16711926, 113, 4, 95, 30, 0, 3);
	}

	private static void drawExitConfirm(Graphics g) {
		fillScreen(g, 0);
		Sprite.drawFullImage(g, exitImage, 0, 160, 120, 3);
		g.setColor(16777215);
		if (!exitPending) {
			g.drawString("\u786e\u8ba4\u9000\u51fa", 160 - (charWidth << 1), 120, 20);
			drawSoftKeys(g, "\u5426", "\u662f");
			return;
		}
		for (int i = 0; i < exitLineCount; i++) {
			g.drawString(exitLines[i], 160, 110 - ((exitLineCount >> 1) - i) * 25, 33);
		}
		drawSoftKeys(g, "\u786e\u5b9a", "\u9000\u51fa");
	}

	/**
	 * Left label in green at the bottom-left, right label in red at the bottom-right.
	 */
	private static void drawSoftKeys(Graphics g, String leftLabel, String rightLabel) {
		drawSoftKeyLabel(g, leftLabel, 2, 238, 36, 65280);
		drawSoftKeyLabel(g, rightLabel, 318, 238, 40, 16711680);
	}

	private static void drawSoftKeyLabel(Graphics g, String text, int x, int y, int anchor, int color) {
		g.setFont(font);
		g.setColor(color);
		g.drawString(text, x, 238, anchor);
	}

	/**
	 * The loop is stopped before the platform request, so the app winds down after handing over
	 * the link.
	 */
	private void openUrl(String url) {
		try {
			keepRunning = false;
			Midlet.instance.platformRequest(url);
			return;
		} catch (Exception e) {
			return;
		}
	}
    // the purchase state of the game: 0 unpaid
    public static int billingMode;

    private static void releaseMenuResources() {
        UiDraw.clearCache();
    }

    // the HUD of a new session: no combo, the tip ticker from its start
    private void initHud() {
        Config.comboCount = 0;
        messageScroll = 0;
    }

    // the map behind an opened menu is drawn once more
    private void prepareScene() {
        needsRedraw = true;
    }

    // the hero's death: loot and attackers are let go before the stage is entered again
    private static void respawn() {
        pendingCount = 0;
        player.clearTargets();
        player.resetState();
    }

    private static void resetCreaturePath(Creature creature) {
        creature.resetPath();
        creature.idleSince = frameTime;
    }

    /**
     * Checked throwables are wrapped with only their text, and the original cause is not kept.
     */
    private static RuntimeException rethrowUnchecked(Throwable thrown) {
        return thrown instanceof RuntimeException ? (RuntimeException) thrown : new RuntimeException(thrown.toString());
    }

    private static boolean triggerDone() {
        return true;
    }

    private static void runTrigger() {
    }

    private boolean touchesPartner(Creature member, Unit partner) {
        return collides(member.unit(), partner);
    }

    /**
     * The script object must be a Short holding an event id.
     */
    private static void playTriggerScript(Object script) {
        playScript(0, ((Short) script).intValue());
    }
}
