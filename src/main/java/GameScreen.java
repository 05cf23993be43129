import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * This canvas draws the game, and it also runs its own loop on the thread started by the
 * constructor. It receives command events as the listener for its commands.
 */
public class GameScreen extends Canvas implements Runnable, CommandListener {
    static int gameState;
    static int gameSubState;
    private static boolean pausedFlag;

    /**
     * The arguments are the MIDP constants FACE_SYSTEM (0), STYLE_PLAIN (0) and SIZE_SMALL (8).
     */
    static final Font smallFont = Font.getFont(0, 0, 8);

    private int scrollX;
    private int scrollY;

    private int screenId;
    private int animTick;

    private static int difficulty = 500;

    private int depthIndex;
    private int bonusStep;

    private Random random;

    private int frameCounter;
    private int blinkTimer;

    private static boolean blinking = true;

    Image splashImage;

    int fadeStep;
    int splashEnd = 0;
    private int frame;
    private int frames;

    private int menuOffsetW;

    private int bonusTimer;

    private Image hookImage;
    private boolean isLoaded;

    private int menuOffsetY;

    private int score;
    private int menuOffsetA;
    private boolean ascending;

    private Image bgImage;

    private Image[] menuImages;

    private MenuItem leftMenu;
    private String[] leftMenuItems = new String[]{"/CaiDan_Image/S1.png"};
    private String leftMenuTitle = "/CaiDan_Image/S1.crd";
    private int leftMenuIndex;
    private byte[] levelBytes;
    private MenuItem[] menuSprites;

    private String[] menuLabels2 = new String[]{"/M3.crd", "/M2.crd", "/M3.crd", "/M4.crd", "/M5.crd", "/M7.crd"};
    private String[] labels2 = new String[]{"/M3.png"};
    private String[] hintLabels = new String[]{"/BY2.png"};
    private String[] helpLabels = new String[]{"/BY3.png"};
    private String[] labels5 = new String[]{"/BY4.png"};
    private String[] labels6 = new String[]{"/M5.png"};


    private String[] buttonLabels = new String[]{"/M7.png"};
    private int[] spawnTimes;
    private int[] spawnCounts;
    private Image titleImage;
    private Image menuBgImage;
    private static int[] thresholds;
    private static String[] names;
    private int nameInputIndex;
    /**
     * Command type 2 is BACK and type 4 is OK in MIDP. Both commands have priority 1.
     */
    private static Command cancelCommand = new Command("H\u1ee7y b\u1ecf", 2, 1);
    private static Command okCommand = new Command("X\u00e1c \u0111\u1ecbnh", 4, 1);
    /**
     * The maximum size of 4 caps an entered name at four characters. Constraint 0 is ANY, so any
     * characters are accepted.
     */
    private static TextField nameField = new TextField("Nh\u1eadp t\u00ean:", "", 4, 0);
    private Form nameForm;
    private Image inputBgImage;
    private static int recordIndex;
    private static int recordScore;
    private static int recordLevel;
    static MenuItem[] sharedSprites;


    private String[] menuTitles = new String[]{"/M3.crd", "/M5.crd", "/M6.crd", "/DZY.crd"};

    private String[] menuIconsA = new String[]{"/BY3.png"};
    private String[] menuIconsB = new String[]{"/M5.png"};
    private String[] menuIconsC = new String[]{"/M6.png"};
    private String[] menuIconsD = new String[]{"/DZY.png"};
    private int introPhase;
    private int introPos;
    private int animFrame;
    private int menuMinY;
    private int menuMaxY;
    private MenuItem[] modeButtons;
    private static int selectedMode;


    private String[] modeButtonLabels = new String[]{"/UI_Image/mode_1.crd", "/UI_Image/mode_2.crd", "/UI_Image/mode_3.crd"};
    private String[] modeButtonKeys = new String[]{"/UI_Image/mode.png"};
    boolean[] modeButtonStates2;
    private Image challengeImage;
    private Image panelImage;
    private Image cursorImage;
    private Image frameImage;
    private Image iconImage;
    private Image overlayImage;


    /**
     * There are 30 {x, y} pairs in a fixed order, so any index into this table must stay within 0
     * to 29.
     */
    private int[][] tilePositions = new int[][]{{206, 10}, {176, 15}, {144, 21}, {126, 41}, {140, 65}, {144, 94}, {121, 108}, {86, 109}, {53, 113}, {28, 127}, {14, 151}, {17, 177}, {29, 201}, {58, 204}, {89, 184}, {118, 168}, {143, 156}, {175, 147}, {206, 150}, {227, 170}, {231, 205}, {210, 231}, {188, 255}, {157, 260}, {122, 248}, {90, 247}, {67, 261}, {72, 286}, {104, 301}, {135, 301}};

    private Image[] backgroundImages;
    private int[] bubbleX;
    private int[] bubbleY;
    /**
     * This is static, so every GameScreen shares the same pending list.
     */
    public static Vector pendingItems = new Vector<>();
    private Image mapImage;
    private static Image[] hudImages;
    private static int offsetX;
    private static int hudClipHeight;
    private static Image dashBar;
    private static Image arrowImage;
    private static Image arrowLeftImage;
    private static int arrowOffsetX;
    private static int arrowOffsetY;
    private static MenuItem activeSprite;

    private String[] titleNames = new String[]{"/pass.png"};
    private String titleName = "/pass.crd";
    private Image[] loadingImages;
    private static int menuIndex;
    private static int loadingHeight;
    private boolean loadingDone;
    private static int loadingProgress;
    private boolean showHelp;
    private int helpPage;
    public static int totalScore;
    private boolean timeStopped;
    private int timeStopTimer;
    private boolean dashing;
    private boolean recovering;
    public int growth;

    private int tileIndex;
    private MenuItem tile;
    private int tileCount;

    private MenuItem titleAnimation;
    private String[] secondaryFrames = new String[]{"/zhongdu.png"};
    private String secondaryName = "/zhongdu.crd";

    private int countLow;
    private int countRare;
    private int countMid;
    private int countSpecial;
    private int countExtra;

    private int level;

    private String[] animA = new String[]{"/M0.png"};
    private String[] animB = new String[]{"/M6.png"};
    private String[] animC = new String[]{"/M1.png"};
    private String[] titles = new String[]{"/DZY.png"};
    private String[] animNames = new String[]{"/M0.crd", "/M6.crd", "/M1.crd", "/DZY.crd"};

    static boolean jumpHeld;
    static boolean button3Held;
    static boolean button5Held;
    static boolean button6Held;
    static boolean button1Held;
    static boolean button4Held;
    static boolean button9Held;
    boolean gameStarted;
    boolean gamePaused;
    boolean isPlayerDead;
    private boolean isInvincible;
    private int enemyCount;
    private int[] enemyX;
    private int[] enemyY;
    private int enemyTimer;
    private int[] enemyTypes;
    private int spawnTimer;
    private int spawnDelay;
    private int spawnLimit = 4;
    private int[] spawnSlots;
    private GameObject[] creatures;
    private int creatureCount = 0;
    private int creatureTimer = 0;
    private static boolean recordLoaded = false;
    private static int recordCursor = 0;
    private Particle[] particles;

    private String[] spriteNameBuffer = new String[]{"/M2.png"};
    private static int[] itemCounts = new int[5];
    private static boolean itemsLoaded;
    private boolean itemMenuOpen;
    private int itemCursor;
    private int itemScroll;
    private Image digitsImage;
    private int itemTimer;
    public static int purchaseState = 0;
    private Particle[] effects;
    private static int[] effectTypes;
    private int[] effectX;
    private int[] effectY;
    private boolean[] effectActive;
    private boolean shaking;

    private int activeCount = 0;
    private boolean inkActive;
    private boolean stunned;
    private int inkTimer;
    private int stunTimer;
    private static byte[] levelData;
    private static byte[] waveData;
    private static byte[] speedTable = new byte[]{1, 2, 2, 2, 1, 1, 1, 1};
    private static byte[] sizeTable = new byte[]{1, 1, 1, 2, 1, 1, 1};
    static GameConfig config;
    private static int[] fishTypes;
    private static int[] fishSpeeds;
    private static int[] fishSizes;
    private static int[] fishScores;
    private static int[] fishFrames;
    private static int[] fishWidths;
    private static int[] fishHeights;
    private static int[] fishLayers;
    private static String[] fishImageNames;
    private static String[] fishAnimNames;
    private static String[] bossImageNames;
    private static String[] bossAnimNames;
    private static String[] itemImageNames;
    private static String[] itemAnimNames;
    private static int[] levelTargets;
    private static int[] levelTimes;
    private static int[] levelSpeeds;
    private static int[] levelCounts;
    private static int[] levelBonuses;
    private static int[] levelSpawns;
    private static int[] levelLimits;
    private static String[] levelTitles;
    private static String[] levelHints;
    private String[] textLines;
    private String messageText;
    private StringBuffer textBuffer;
    private int textScroll;
    private int textLineCount;
    private int textWidth;
    int dialogX;
    int dialogY;
    static String[] purchasePrompts = new String[]{"\n\u95ef\u5173\u5931\u8d25\uff0c\u662f\u5426\u590d\u6d3b\uff0c\u9700\u8981\u8017\u8d393000\u79ef\u5206\uff0c\u53ef\u83b7\u5f973\u6761\u751f\u547d\u5f53\u524d\u79ef\u5206\u548c\u6210\u957f\u5ea6\u5168\u90e8\u4fdd\u7559\uff0c\u8ba9\u60a8\u7ee7\u7eed\u6311\u6218\u672c\u5173\u5361\uff0c\u8d76\u5feb\u590d\u6d3b\u5427\uff01",
            "\nC\u1ea7n 5000 \u0111i\u1ec3m t\u00edch l\u0169y \u0111\u1ec3 mua 10 gi\u1edd d\u1eebng th\u1eddi gian ",
            "\nC\u1ea7n 5000 \u0111i\u1ec3m t\u00edch l\u0169y \u0111\u1ec3 mua 10 l\u1ea7n h\u00f3a th\u00e0nh ng\u01b0\u1eddi c\u00e1",
            "\n\u9886\u53d6\u8d85\u7ea7\u5927\u793c\u5305\u7684\u6d3b\u52a8\u5f00\u59cb\u5566\uff0c\u5185\u542b8\u4e2a\u53d8\u5f02\u836f\u5242\uff0c8\u4e2a\u65f6\u95f4\u505c\u6b62\uff0c3\u6761\u751f\u547d\uff0c\u4e00\u6b21\u8d2d\u4e70\uff0c\u8d85\u503c\u4eab\u53d7\uff0c\u673a\u4e0d\u53ef\u5931\u54e6\uff01\uff01\uff01",
            "\nC\u1ea7n 3000 \u0111i\u1ec3m t\u00edch l\u0169y \u0111\u1ec3 \u0111\u1ed5i 5 m\u1ea1ng s\u1ed1ng"};
    static String[] tips = new String[]{"B\u1ea5m ph\u00edm 1 \u0111\u1ec3 d\u1eebng th\u1eddi gian th\u1ef1c hi\u1ec7n m\u01b0u \u0111\u1ed3 \u0103n ch\u00fang ",
            "L\u00e0m th\u1ebf n\u00e0o \u0111\u1ec3 t\u1ed3n t\u1ea1i? Ch\u1ec9 c\u00f3 th\u1ec3 \u0103n th\u1eadt nhi\u1ec1u c\u00e1 nh\u1ecf \u0111\u1ec3 bi\u1ebfn th\u00e0nh con c\u00e1 b\u1ef1 ",
            "B\u1ea5m ph\u00edm 5 \u0111\u1ec3 t\u0103ng t\u1ed1c \u0111\u1ed9 l\u01b0\u1edbt v\u1ec1 ph\u00eda tr\u01b0\u1edbc",
            "Ch\u00fa \u00fd nh\u1eefng con m\u1ef1c, va ph\u1ea3i l\u00e0 ch\u00fang s\u1ebd x\u00ec m\u1ef1c \u0111en tr\u00ean m\u00e0n h\u00ecnh c\u1ee7a b\u1ea1n",
            "Ch\u00fa \u00fd va ph\u1ea3i nh\u1eefng qu\u1ea3 bom ng\u01b0 l\u00f4i s\u1ebd ch\u1ebft",
            "\u0102n \"c\u00e1 tia ch\u1edbp\" \u0111\u1ec3 t\u0103ng t\u1ed1c \u0111\u1ed9 di chuy\u1ec3n cho c\u00e1",
            "Ch\u00fa \u00fd \u0103n nh\u1ea7m c\u00e1 \u0111\u1ed9c b\u1ea1n s\u1ebd b\u1ecb cho\u00e1ng v\u00e1ng cho m\u00e0 xem",
            "Ch\u00fa \u00fd con ng\u1ecdc trai ch\u00fang s\u1ebd nha ng\u1ecdc khi \u0111\u00f3 nh\u1edb \u0103n \u0111\u1ec3 l\u1ea5y \u0111i\u1ec3m"};
    private static int tipIndex;
    static int currentLevel = 1;
    private Image tipImage;
    static MenuItem[] rightSprites;


    private String[] itemNames = new String[]{"/right_1.crd", "/right_2.crd", "/right_3.crd", "/right_4.crd", "/right_5.crd"};

    private String[] menuLabels = new String[]{"/right.png"};
    static int rightIndex;
    static Image helpImage;
    boolean[] levelUnlocked;
    MidiPlayer audio;
    boolean musicOn;
    static String helpText = "H\u01b0\u1edbng d\u1eabn:\n\n[Th\u1ee7 thu\u1eadt]\n> Ph\u00edm 3: Th\u00e0nh c\u00e1 b\u1ef1 \n> Ph\u00edm 1: D\u1eebng th\u1eddi gian\n> Ph\u00edm 5: T\u0103ng t\u1ed1c l\u01b0\u1edbt \n\n[Di chuy\u1ec3n]\n>Ph\u00edm 2: L\u00ean \n>Ph\u00edm 4: Tr\u00e1i\n>Ph\u00edm 6: Ph\u1ea3i\n>Ph\u00edm 8: Xu\u1ed1ng";

    private int menuOffset = 0;

    byte codeA = 21;
    byte codeB = 88;
    static String versionText;
    static String[] aboutLines;
    static String aboutText;
    private static boolean purchasePending = false;
    private static boolean purchaseDone = false;
    private static boolean purchaseFailed = false;
    private static long lastTime;
    private static long startTime;
    private static String[] resourceStrings = new String[20];
    private static byte[] data = new byte[4895];
    private int checkCounter = 0;


    private int blockSize;
    private long checkTime;
    private static long lastCheckTime;

    private static MIDlet midlet;
    private Image checkImage;
    private byte loadState = 2;
    private final byte[] sbox = new byte[256];

    private int sboxI;

    private int hash0;
    private int hash1;
    private int hash2;
    private int hash3;
    private int hash4;
    private int hashIndex;
    private long messageLength;
    private int bufferLength;
    private byte[] buffer;
    private int[] wordBuffer;
    private static int initState = 0;
    private static int checkHash0 = 251978846;
    private static long checkHash1 = -36140827;
    private static int checkHash2 = -72193853;
    private static long checkHash3 = 730647354;
    private static int checkHash4 = -2060640601;
    private static long checkHash5 = 19526;
    private static int checkHash6 = 2049040171;
    private static long checkHash7 = 1430561264;
    private static int checkHash8 = -2049230047;
    private static long checkHash9 = 1438022863;
    private static int checkHash10 = 1779230842;
    private static long checkHash11 = -694327262;
    private static int checkHash12 = -582408845;
    private static long checkHash13 = 466651345;
    private static int checkHash14 = -295401264;
    private static long checkHash15 = -1513168458;
    private static int checkHash16 = -1957789784;
    private static long checkHash17 = 19526;
    private static int checkHash18 = 640354244;
    private static long checkHash19 = 19526;

    static {
        Object unusedObject = null;
        byte[] unusedBuffer = new byte[4895];
        // Read the bundled /_bb resource into the shared data buffer
        try {
            // The leading slash makes the path absolute, so the resource is looked up from the
            // root of the jar rather than next to the String class. A missing resource gives null,
            // the read then throws, and the catch leaves data as allocated.
            InputStream resourceAsStream = "".getClass().getResourceAsStream("/_bb");
            // One read call fills at most data.length bytes, so a longer resource is cut off at
            // 4895 bytes. It may also return before the buffer is full, and it is called only once
            // here.
            resourceAsStream.read(data);
            resourceAsStream.close();
        } catch (Exception ignored) {
        }
    }


    /**
     * The saved settings are loaded first, before any of the state that follows is built.
     */
    public GameScreen() {
        splashEnd = 0;
        this.loadSettings();
        loadSettings2();
        // Both arrays are created with nine slots each before loadHighScores is called. Scores and
        // names share the same index.
        thresholds = new int[9];
        names = new String[9];
        loadHighScores();
        recovering = true;
        random = new Random();
        textBuffer = new StringBuffer();
        bonusStep = 0;
        SaveData.init();
        frame = 0;
        frames = 0;
        bonusTimer = 0;
        menuOffsetW = 0;
        scrollX = 0;
        scrollY = 0;
        frameCounter = 31;
        blinkTimer = 0;
        screenId = 20;
        loadMenuResources();
        initStars();
        initLeftMenu();
        initModeButtons();
        initBackgroundImages();
        initAnimSprites();
        loadSprites();
        loadLevels();
        // Every assignment in this block needs its array to be allocated first by the init and
        // load calls above. hudImages needs at least 14 slots, backgroundImages at least 4 and
        // loadingImages at least 2.
        try {
            backgroundImages[2] = Image.createImage("/BJ_Image/qipao_1.png");
            backgroundImages[3] = Image.createImage("/BJ_Image/qipao_2.png");
            hudImages[0] = Image.createImage("/UI_Image/kuang.png");
            hudImages[1] = Image.createImage("/UI_Image/shuzi.png");
            hudImages[2] = Image.createImage("/UI_Image/life.png");
            hudImages[3] = Image.createImage("/MJ1.png");
            hudImages[4] = Image.createImage("/UI_Image/wudi_2.png");
            hudImages[5] = Image.createImage("/UI_Image/tiao.png");
            hudImages[6] = Image.createImage("/UI_Image/wudi_1.png");
            hudImages[7] = Image.createImage("/UI_Image/yu_2.png");
            hudImages[8] = Image.createImage("/UI_Image/yu_3.png");
            hudImages[9] = Image.createImage("/UI_Image/pause.png");
            hudImages[10] = Image.createImage("/UI_Image/xitong.png");
            hudImages[11] = Image.createImage("/UI_Image/point.png");
            hudImages[12] = Image.createImage("/UI_Image/queding.png");
            hudImages[13] = Image.createImage("/UI_Image/wudi_3.png");
            arrowLeftImage = Image.createImage("/UI_Image/dianbo.png");
            arrowImage = Image.createImage("/UI_Image/fanhui.png");
            loadingImages[0] = Image.createImage("/UI_Image/pro_1.png");
            loadingImages[1] = Image.createImage("/UI_Image/pro_2.png");
            digitsImage = Image.createImage("/propnum.png");
            dashBar = Image.createImage("/DZY_time.png");
        } catch (IOException io) {
            io.printStackTrace();
        }
        // The image is loaded only when nothing has set it yet. A failed load is ignored and the
        // field stays null.
        if (hookImage == null) {
            try {
                hookImage = Image.createImage("/time.png");
            } catch (Exception ignored) {
            }
        }
        // These reads need arrowImage, loadingImages[0] and hudImages[5] to have loaded above. If
        // any of them is null, the constructor throws a NullPointerException here.
        arrowOffsetX = arrowImage.getWidth();
        arrowOffsetY = arrowImage.getHeight();
        menuIndex = loadingImages[0].getWidth();
        loadingHeight = loadingImages[0].getHeight();
        offsetX = hudImages[5].getWidth();
        hudClipHeight = hudImages[5].getHeight();
        audio = new MidiPlayer("/bg.mid", "audio/midi", true);
        // Full-screen mode is switched on before the game thread exists. That way the thread sees
        // the full canvas size from its first frame.
        setFullScreenMode(true);
        // This asks for the temporary objects left over from loading all the images to be
        // reclaimed before play begins.
        System.gc();
        // The thread is started last, once every field above is set. Starting it earlier would let
        // run() see a partly built screen.
        new Thread(this).start();
    }


}
