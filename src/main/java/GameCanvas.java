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

public final class GameCanvas extends FullCanvas implements Runnable {
    public static UiDraw dialog;
    public DialogListener screen;
    private static GameCanvas instance;
    private static int optionCount = 5;
    private static int MENU_GET_INIT_GAME = 0;
    private static int MENU_REGISTROU = 1;
    private static int MENU_HELP = 2;
    private static int MENU_ABOUT = 3;
    private static int MENU_MORE_JOYS = 4;
    private static int MENU_TO_BE_CONTINUED = 5;
    private static int MENU_EXIT_GAME = 6;
    private static int MENU_SHOW_PRECESS = 7;
    private static int theme = 0;
    private static boolean flagA = false;
    private static boolean flagB = false;
    private static boolean flagC = false;
    private static boolean flagD = false;
    private static boolean flagE = false;
    private static boolean disable = false;
    private static byte[] menuItems;
    private static String SERVER_URL = "";
    private static String CATEGORY = "";
    private static int logoCount = 1;
    private static int logoIndex = 0;
    private static byte[] logoTime = new byte[5];
    private static int[] logoColor = new int[5];
    private static String[] logoPaths;
    private Image[] logoImages;
    private static boolean flag = true;
    private static boolean paused = false;
    private static long keyClock = 0L;
    private static long lastGcTime = 0L;
    public static long lastTickTime;
    public static int cursor = 0;
    public static int blinkCounter;
    public static boolean inGame = false;
    public static Stage scriptEngine;
    public static boolean sceneReady = false;
    private static int[] savedSlots = new int[2];
    private byte[] choiceIndexes;
    private byte phase;
    private int choiceCursor;
    public static int currentScript;
    public static int currentSlot = 0;
    private static int pendingScene = -1;
    public static boolean eventRunning = false;
    public static Graphics screenGraphics;
    public static int screenId = 0;
    private static int previousState;
    private int tickCount = 0;
    private static int scrollX = 0;
    private static int scrollY = 0;
    private int touchX;
    private int touchY;
    private boolean initialized = false;
    private static int lastKey = -1;
    public static int gameMode = 0;
    public static int difficulty = 1;
    private static int columnsPerRow = 4;
    private static int rowsPerPage = 4;
    private static long time = 0L;
    private static Image bufferImage;
    public static final Font FONT;
    public static final int FONT_HEIGHT;
    public static final int CHAR_WIDTH;
    private static final String[] MENU_LABELS;
    public static final String[] CONFIRM_LABELS;
    public String title;
    public String message;
    private static String pendingText;
    public static int menuIndex;
    private static int selectedIndex;
    public boolean loading = false;
    public static int optionSix;
    public static boolean showHint;
    private static Unit[] partyUnits;
    private static int partySize;
    private int scrollOffset;
    private int scrollStep = 20;
    public static int score;
    public static boolean autoSave;
    private static boolean saveDirty;
    public static boolean saveLoaded;
    private boolean redraw = false;
    private static long[] timers;
    private static long[] timerStarts;
    private static int timerIndex;
    private static int timerCount;
    private static int timerMode;
    private static boolean timerPaused;
    public static boolean musicOn;
    public static byte musicMode;
    public static boolean soundOn;
    private static byte[][] midiData;
    private static Player midiPlayer;
    public static int midiIndex;
    private static boolean midiPending;
    private static String[] chapterNames;
    private static short[][] chapterPositions;
    public static int[] chapterMaps;
    public static String[][] chapterOptions;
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
    private static int cameraX;
    private static int cameraY;
    public static byte direction;
    public static int chapterCount;
    public static int mapX;
    public static int mapY;
    public static int mapId;
    public static boolean mapChanged;
    public static String mapName;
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
    private static int fadeStep;
    private static boolean focusLock;
    private static Unit focusUnit;
    private static boolean focusSmooth;
    private static int targetX;
    private static int targetY;
    private static int targetSpeed;
    private static int cameraSpeed;
    private static Random random;
    public static boolean menuOpen;
    public static boolean shopOpen;
    public static boolean inEvent;
    public static boolean mapOpen;
    private static boolean dialogOpen;
    public static boolean inMenu;
    public static boolean allUnlocked;
    private static boolean helpOpen;
    public static boolean statusOpen;
    private static boolean tradeOpen;
    private static boolean firstRun;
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
    private Image[] arrowImages = new Image[3];
    public Image[] iconImages = new Image[13];
    private Image frameImage;
    private Image panelImage;
    public Image[] faceImages = new Image[5];
    public static Image cursorImage;
    private Image mapImage;
    private Image[] buttonImages = new Image[2];
    private Image titleImage;
    private static int[] keyMasks;
    private static int[] keyStates;
    private static int[] keyBits;
    private static int keyFlags;
    private long[] keyTimes = new long[256];
    private static long lastKeyTime;
    public static int pressedKey;
    private static boolean keyRepeat;
    public static boolean keyEnabled;
    private String inputText;
    private boolean inputActive;
    private long inputTime;
    private int inputCursor;
    public static Actor[] actors;
    public static Creature[] creatures;
    public static EffectManager effects;
    private static SceneData sceneData;
    private static boolean effectsPaused;
    private static short[] effectIds;
    private static int effectCapacity;
    private static int effectCount;
    private static short[][][] animations;
    private static int[] animFrames;
    private static int animDelay;
    private static short[] eventFlags;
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
    private static long tipDuration;
    private byte[] saveHeader = new byte[4];
    private static boolean saveExists;
    public static short dayCount;
    private static short hour;
    private static short minute;
    public static short weather;
    private static boolean nightMode;
    private static boolean rainMode;
    public static final byte[][] SHORTCUT_KEYS;
    private Vector pendingEvents = new Vector<>();
    private static int eventIndex;
    private static int eventTimer;
    private static int eventType;
    private boolean acceptInput = true;
    public static int saveSlot;
    public static int musicVolume;
    public static int soundVolume;
    public static int vibration;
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
    private static int[] listValues;
    private static int listCursor;
    private static String tipText;
    private static int tipIndex;
    private static int[] selection;
    private static final byte[] ITEM_SIZES;
    private static boolean blinkOn;
    private static int blinkPhase;
    private static int fadeAlpha;
    private static int fadeStepSize;
    private static int fadeDirection;
    private static int fadeColor;
    private static int fadeTimer;
    private static boolean fading;
    private static int transitionState;
    public static boolean transitionEnabled;
    private static int transitionX;
    private static int transitionY;
    private static boolean transitionDone;
    public static boolean questActive;
    public static boolean questDone;
    public static boolean bossActive;
    public static boolean bossDefeated;
    public static int questId;
    private static Vector questLog;
    private static int questLogTop;
    private static int questLogCursor;
    private static int questTimer;
    private static int questStep;
    private static boolean questShown;
    private static boolean questUpdated;
    private static int[] questValues;
    private int dialogPage = 0;
    private static boolean tutorialShown;
    private static int[] tutorialRect;
    private static int tutorialStep;
    public static boolean tutorialEnabled;
    private static int[][] moveStates;
    public static String[] moveImagePaths;
    private static int moveImageCount;
    private static Image[] moveImages;
    public static int moveFrame;
    private int marginX = 32;
    private int marginY = 35;
    private int contentWidth = 320 - (marginX << 1);
    private int contentHeight = 240 - (marginY << 1) - 2;
    private boolean contentVisible;
    private static short[][] tileAttributes;
    private static DataInputStream dataStream;
    // PNG file signature and IHDR chunk tag
    private static int pngSignature1;
    private static int pngSignature2;
    private static int pngHeaderChunk;
    private static boolean checkPng;
    public static int frameIndex;
    public static short[] frameData;
    private int frameDelay = 10;
    private static short[] boxX;
    private static short[] boxY;
    private static short[] boxSize;
    private static short[] barX;
    private static short[] barY;
    private static short[] barWidth;
    private static short[] barHeight;
    private static short[] barValue;
    private static short[] barMax;
    private static short[] barColor;
    private static short[] barBorder;
    private static int barCount;
    private int[] panelX;
    private int[] panelY;
    private int[] panelWidth;
    private int[] panelHeight;
    private int selectedRow;
    private int selectedColumn;
    private boolean[] panelOpen;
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
    private static final String[] MORE_GAMES_TEXT;
    private static int moreGamesLineCount;

    static {
        Font.getDefaultFont();
        FONT = Font.getFont(0, 0, 8);
        Font.getFont(0, 0, 0);
        Font.getFont(0, 0, 16);
        FONT_HEIGHT = FONT.getHeight();
        CHAR_WIDTH = FONT.charWidth('\u6211');
        MENU_LABELS = new String[]{"\u5f00\u59cb\u6e38\u620f", "\u9009\u62e9\u5b58\u6863", "\u6e38\u620f\u8bbe\u7f6e",
                "\u6e38\u620f\u5e2e\u52a9", "\u6e38\u620f\u5173\u4e8e", "\u66f4\u591a\u7cbe\u5f69",
                "\u9000\u51fa\u6e38\u620f"};
        CONFIRM_LABELS = new String[]{"\u8d2d\u4e70\u7269\u54c1", "\u51fa\u552e\u7269\u54c1", "\u53d6\u6d88", "\u786e\u5b9a",
                "\u5f00\u542f", "\u5173\u95ed", "\u786e\u5b9a\u5f3a\u5316\u8fd9\u4ef6\u88c5\u5907\uff1f",
                "\u662f\u5426\u8981\u5f3a\u5316\uff1f", "\u662f", "\u5426"};
        pendingText = null;
        menuIndex = 0;
        selectedIndex = -1;
        optionSix = -1;
        showHint = false;
        partyUnits = new Unit[3];
        partySize = 0;
        autoSave = false;
        saveDirty = false;
        saveLoaded = false;
        timers = new long[19];
        timerStarts = new long[19];
        timerIndex = 0;
        timerCount = 0;
        timerMode = 0;
        timerPaused = false;
        musicOn = false;
        musicMode = 0;
        soundOn = true;
        midiIndex = -1;
        chapterNames = new String[]{"\u864e\u7262", "\u5b98\u6e21", "\u8bb8\u90fd", "\u65b0\u91ce", "\u6c5f\u590f",
                "\u8346\u5dde"};
        chapterPositions = new short[][]{{0, 80, 140, 3, 1}, {9, 70, 330, 3, 2}, {18, 250, 280, 3, 1}, {27, 190, 320, 1, 2},
                {36, 285, 320, 1, 1}, {45, 250, 280, 3, 2}};
        chapterMaps = new int[]{604, 604, 703, 504, 406, 607};
        chapterOptions = null;
        direction = 0;
        chapterCount = 0;
        mapX = 0;
        mapY = 0;
        mapId = 0;
        mapChanged = false;
        cameraSpeed = 4;
        random = new Random();
        menuOpen = false;
        shopOpen = false;
        inEvent = false;
        mapOpen = false;
        dialogOpen = false;
        inMenu = false;
        allUnlocked = false;
        helpOpen = false;
        statusOpen = false;
        tradeOpen = false;
        firstRun = true;
        keyMasks = new int[]{4, 256, 16, 64, 32, 2, 8, 128, 512, 2048, 1, 1024};
        keyStates = new int[12];
        keyBits = new int[]{2, 4, 8, 16, 32, 64, 128, 256, 512, 2048, 1, 1024};
        keyFlags = 0;
        pressedKey = -1;
        keyRepeat = false;
        keyEnabled = true;
        sceneData = new SceneData();
        effectsPaused = false;
        effectIds = new short[5];
        effectCapacity = 5;
        animFrames = new int[2];
        animDelay = 200;
        int[] ids = {2001, 1011, 3001, 2001, 3009, 1012};
        eventFlags = new short[20];
        eventFlagCount = 0;
        showMessages = true;
        messagePending = false;
        messageBlink = false;
        autoMode = false;
        tipShown = false;
        tipDuration = 5000L;
        saveExists = false;
        rainMode = false;
        SHORTCUT_KEYS = new byte[][]{{0, 1}, {1, 46}, {2, 47}, {3, 48}, {4, 49}, {5, 50}, {6, 51}};
        eventIndex = 0;
        eventTimer = 0;
        saveSlot = 0;
        musicVolume = 1;
        soundVolume = 1;
        vibration = 1;
        listValues = new int[6];
        tipIndex = -1;
        selection = new int[]{-1, -1};
        ITEM_SIZES = new byte[]{8, 10, 10, 16, 16, 8, 8, 8};
        blinkOn = true;
        blinkPhase = -2;
        fadeStepSize = 16;
        fadeDirection = 1;
        fadeColor = -16777216;
        fading = false;
        transitionState = 0;
        transitionEnabled = true;
        transitionX = 0;
        transitionY = 0;
        transitionDone = false;
        questActive = false;
        questDone = false;
        bossActive = false;
        bossDefeated = false;
        questLog = new Vector<>();
        questLogTop = 0;
        questTimer = 0;
        questStep = 0;
        questShown = false;
        questUpdated = false;
        questValues = new int[5];
        tutorialShown = false;
        tutorialRect = new int[4];
        tutorialStep = -1;
        tutorialEnabled = false;
        moveStates = new int[][]{{0, 0, -1, 1, 2}, {0, 0, -1, 1, 2}, {0, 0, -1, 1, 2}, {0, 0, -1, 1, 2}, {0, 0, -1, 1, 2},
                {0, 0, -1, 1, 2}};
        moveImagePaths = new String[]{"/move_0.png", "/move_1.png"};
        moveImageCount = 5;
        moveImages = new Image[5];
        moveFrame = 0;
        dataStream = null;
        pngSignature1 = -1991225785;
        pngSignature2 = 218765834;
        pngHeaderChunk = 1229472850;
        checkPng = true;
        boxX = new short[4];
        boxY = new short[4];
        boxSize = new short[4];
        barX = new short[2];
        barY = new short[2];
        barWidth = new short[2];
        barHeight = new short[2];
        barValue = new short[2];
        barMax = new short[2];
        barColor = new short[2];
        barBorder = new short[2];
        barCount = 0;
        screenshot = null;
        screenshotTaken = false;
        moreGamesLineCount = (MORE_GAMES_TEXT = new String[]{"\u66f4\u591a\u7cbe\u5f69\u6e38\u620f", "\u5c3d\u5728\u6e38\u620f\u9891\u9053",
                "wap.games.example"}).length;
    }

    public GameCanvas() {
        new GameThread(this);
        panelX = new int[4];
        panelY = new int[4];
        panelWidth = new int[4];
        panelHeight = new int[2];
        panelOpen = new boolean[2];
        instance = this;
        gameData = GameData.getInstance();
        screen = new ShopScreen();
        dialog = new UiDraw(this);
        initConfig();
        initialized = true;
        EffectSystem.init();
        EffectSystem.register(effects = new EffectManager());
        dialog.start();
    }

    public static GameCanvas getInstance() {
        return instance;
    }

    private void initConfig() {
        // 初始化 主题
        theme = 1;

        SERVER_URL = "http://games.example/gamecms/go/jpgd";
        flagE = true;
        logoCount = 1;
        logoIndex = 0;
        logoTime[0] = 2;
        logoColor[0] = 0xffffff;

        logoPaths = new String[logoCount];
        logoPaths[0] = "/logo/hytx.png";
        logoImages = new Image[logoCount];
        for (int numOfLogo = 0; numOfLogo < logoCount; numOfLogo++)
        {
            logoImages[numOfLogo] = loadImage(logoPaths[numOfLogo]);
        }

        //主界面选项
        optionCount = 5 + theme;
        if (theme == 1)
        {
            MENU_GET_INIT_GAME = 0;
            MENU_REGISTROU = 2;
            MENU_HELP = 3;
            MENU_ABOUT = 4;
            MENU_EXIT_GAME = 1;
            MENU_MORE_JOYS = 5;
            MENU_TO_BE_CONTINUED = 6;

            menuItems = new byte[] {0, getCHAIXIN(), 1, 2, 3, 4};
            return;
        }
        if (theme != 0)
        {
            if (theme == 2)
            {
                MENU_GET_INIT_GAME = 0;
                MENU_REGISTROU = 1;
                MENU_HELP = 2;
                MENU_ABOUT = 3;
                MENU_EXIT_GAME = 4;
                MENU_SHOW_PRECESS = 5;
                MENU_MORE_JOYS = 6;
                MENU_TO_BE_CONTINUED = 7;

                menuItems = new byte[] {0, 1, 2, 3, getCHAIXIN(), getCHAIXIN(), 4};
                return;
            }
            if (theme == 3)
            {
                MENU_GET_INIT_GAME = 0;
                MENU_REGISTROU = 1;
                MENU_HELP = 2;
                MENU_ABOUT = 3;
                MENU_EXIT_GAME = 16;
                MENU_SHOW_PRECESS = 6;
                MENU_MORE_JOYS = 7;
                MENU_TO_BE_CONTINUED = 8;

                menuItems = new byte[] {0, 1, 2, 3, getCHAIXIN(), getCHAIXIN(), getCHAIXIN(), 4};
                return;
            }
        }
        MENU_GET_INIT_GAME = 0;
        MENU_REGISTROU = 1;
        MENU_HELP = 2;
        MENU_ABOUT = 3;
        MENU_MORE_JOYS = 4;
        MENU_TO_BE_CONTINUED = 5;
        menuItems = new byte[] {0, 1, 2, 3, 4};
    }

    // the first call yields item 10, every later call item 6
    private static byte getCHAIXIN() {
        if (flagE) {
            flagE = false;
            return 10;
        }
        return 6;
    }

    public final synchronized void run() {
        while (flag) {
            if (paused) {
                Thread.yield();
                continue;
            }
            if (scriptEngine != null)
                if (!isScriptReady(currentScript))
                    scriptEngine.step(10);
            lastTickTime = System.currentTimeMillis();
            long deadline;
            if (UiDraw.slowMode == 1) {
                deadline = lastTickTime + 34L + 50L;
            } else {
                deadline = lastTickTime + 34L;
            }
            repaint();
            serviceRepaints();

            if (System.currentTimeMillis() - lastGcTime > 5000L && screenId == 4)
            {
                if (Runtime.getRuntime().freeMemory() < Runtime.getRuntime().totalMemory() / 4L)
                {
                    lastGcTime = System.currentTimeMillis();
                    System.gc();
                    sleepMillis(10);
                }
            }
            if (midiPending) {
                try {
                    InputStream content;
                    midiPlayer = Manager.createPlayer(content = new ByteArrayInputStream(midiData[midiIndex]), "audio/midi");
                    midiPlayer.prefetch();
                    switch (musicMode) {
                        case 0:
                            break;
                        default:
                            applyVolume(musicMode * 12);
                            break;
                    }
                    midiPlayer.setLoopCount(-1);
                    midiPlayer.start();
                    content.close();
                } catch (Exception localException) {
                }
                midiPending = false;
            }

            while (System.currentTimeMillis() < deadline) {
                Thread.yield();
            }
            keyClock += 1L;
            blinkCounter++;
            // logo screen: hold each logo for its time, then go to the main menu
            if (screenId == 18) {
                long stateTime = System.currentTimeMillis() + ((logoIndex < logoCount) ? logoTime[logoIndex] * 1000 : 2000);
                repaint();
                serviceRepaints();
                while (System.currentTimeMillis() < stateTime) {
                    Thread.yield();
                }
                if (++logoIndex >= logoCount) {
                    setState(23);
                }
            }
        }
        Midlet.instance.destroyApp(true);
        Midlet.instance = null;
    }

    public static void sleepMillis(int millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception ex) {
        }
    }

    // 初始化游戏状态
    private void initGameState() {
        inGame = true;
        ShopScreen.getInstance().release();
        switch (screenId) {
            case 4:
                clearKeys();
                startScreen();
                player.chapter = 0;
                player.mapId = 1;
                player.lastMapId = player.mapId;
                player.reset();
                prepareScene();
                for (int i = 0; i < creatures.length; i++) {
                    Creature creature = creatures[i];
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

    private void startScreen() {
        if (screen == null) {
            screen = new ShopScreen();
        }
        screen.init();
    }

    public final void reloadScreen() {
        initGameState();
        ((ShopScreen) screen).refresh();
    }

    public static void showChapterMenu() {
        UiDraw.closeAll();
        inMenu = true;
        int chapters = allUnlocked ? 1 : chapterCount + 1;
        String[] menuList = new String[chapters];
        System.arraycopy(chapterNames, 0, menuList, 0, chapters);
        UiDraw.showMenu("`sH请选择章节`d", menuList, 156, 18, false);
    }

    public final void togglePause() {
        if (!inGame) {
            initGameState();
            inEvent = true;
            initStageTable();
            ((ShopScreen) screen).showPause();
            return;
        }
        inGame = false;
        inEvent = false;
        chapterOptions = null;
    }

    public final void restoreScene() {
        if (pendingScene != -1) {
            currentSlot = pendingScene;
            pendingScene = -1;
            loadScene(0);
        }
    }

    public static void resumeScript() {
        if (isScriptReady(currentScript)) {
            scriptEngine.activate(currentScript);
        }
    }

    public static boolean isScriptReady(int script)
    {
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

    public static void loadScene(int mode) { //AVG
        sceneReady = false;
        try {
            loadScript(0, currentSlot);
        } catch (Exception localException1) {
            localException1.printStackTrace();
        }
    }

    // 加载脚本
    private static void loadScript(int mode, int name) throws IOException {
        if (scriptEngine == null) {
            scriptEngine = new Stage(instance);
            scriptEngine.init();
            scriptEngine.start();
        }
        // loading script(s) #0, 脚本
        if (mode == 0) {
            if (savedSlots[0] > -1) {
                scriptEngine.deactivate(savedSlots[0]);
                Stage.unload(savedSlots[0]);
            }
            savedSlots[0] = scriptEngine.load("/SCRIPT_" + name + ".XSE", 0, 0);
            scriptEngine.deactivate(savedSlots[0]);
            return;
        }
        // loading script(s) #1, for 分支剧情
        if (mode == 1) {
            savedSlots[1] = scriptEngine.load("/COMMON.XSE", 0, 1);
            scriptEngine.deactivate(savedSlots[1]);
        }
    }

    // 播放脚本
    private static void playScript(int mode, int id) { //AVG
        if (mode == 0) {
            ShopScreen.getInstance().suspend();
            Config.currentEvent = id;
            optionSix = -2;
        }
        if (scriptEngine == null) return;
        stopScript(currentScript);
        if (mode == 0) {
            player.reset();
            currentScript = savedSlots[0];
            scriptEngine.activate(savedSlots[0]);
            scriptEngine.jumpTo(savedSlots[0], Config.sceneLabel(id));
            return;
        }
        // for 分支剧情
        if (mode == 1) {
            currentScript = savedSlots[1];
            scriptEngine.activate(savedSlots[1]);
            scriptEngine.jumpTo(savedSlots[1], Config.eventLabel(id));
            eventRunning = true;
        }
    }

    // 播放分支剧情
    public final void playEvent(int id) {
        playScript(1, id);
        System.out.println("runEvent=========" + id);
        while (eventRunning) {
            scriptEngine.step(10);
        }
        scriptEngine.deactivate(1);
    }

    private void playNext(int slot) {
        Config.currentEvent = Config.choiceTable[choiceIndexes[slot]][0];
        short nCurSlot = Config.choiceTable[choiceIndexes[slot]][2];
        if (currentSlot != nCurSlot) {
            pendingScene = currentSlot;
            currentSlot = nCurSlot;
            loadScene(0);
        }
        stopScript(currentScript);
        currentScript = savedSlots[0];
        scriptEngine.activate(savedSlots[0]);
        scriptEngine.jumpTo(savedSlots[0], Config.choiceLabel(choiceIndexes[slot]));
    }

    private void setOptions(byte[][] options) {
        choiceIndexes = new byte[options.length];
        phase = 0;
        for (int i = 0; i < options.length; i++) {
            if (options[i][1] != 3)
                choiceIndexes[phase++] = options[i][0];
        }
        phase = 0;
        if (phase > 1) {
            choiceCursor = 0;
            dialogOpen = true;
            return;
        }
        if (phase == 1) {
            playNext(0);
            return;
        }
        player.closeChoice();
    }

    public static void setState(int state) {
        previousState = screenId;
        screenId = state;
        menuIndex = 0;
    }
}
