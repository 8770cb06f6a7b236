import java.util.Random;
import java.util.Timer;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    public MainMidlet midlet;
    public PlayerInfo player;
    public Timer timer;

    /**
     * Byte fields only hold values from -128 to 127, and adding past 127 wraps to a negative
     * number.
     */
    public byte menuIndex;
    public byte animPhase;
    public byte animPhase2;
    public byte displayedDirection;
    /**
     * Static fields are shared by every GameCanvas and by any class that reads them. A new canvas
     * does not reset them, so their values carry over until they are assigned again.
     */
    public static int tick;
    public static int elapsedSeconds;
    public static int cellWidth;
    public static int bonusScore;
    public static int scrollOffset;
    public static int boardOffsetY;
    public static int gameMode;
    public static int scrollY;
    public static int boardLimit;
    public static int idleTicks;
    public static int[][] board;
    public static int[][] boardAux;
    public static int cursorCol = 0;
    public static int cursorRow = 0;
    /**
     * These start at -1, which is never a valid array index, unlike the fields that default to 0.
     */
    public static int lastIndex = -1;
    public static int currentPage = -1;
    public static int hintX = 0;
    public static int centerSlideY = 0;
    public static int dragState = 0;
    public static int dragOffset = 0;
    public static int bonusRound;
    public static Graphics graphics;
    public static Image backgroundImage;
    public static Image logoImage;
    public static Image iconImage;
    public static Image avatarImage;
    public static Image backgroundImage2;
    public static Image bannerImage;
    public static Image bannerImage2;
    public static Image blueBackImage;
    public static Image badgeImage;
    public static Image arrowImage;
    public static Image medalImage;
    public static Image arrowImage2;
    public static Image bottomBanner;
    public static Image crownImage;
    public static Image buttonLeftImage;
    public static Image buttonRightImage;
    public static Image cursorImage;
    public static Image barImage;
    public static Image helpTabImage;
    public static Image blueImage;
    public static Image fontImageB;
    public static Image cursorImage2;
    public static Image blinkImage;
    public static Image fightArrowImage;
    public static Image bannerStripImage;
    public static Image[] arrowImages;
    public static Image[] avatarFrames;
    public static Image[] buttonFrames;
    public static Image[] effectImagesB;
    public static Image[] attackImages;
    public static Image[] defenseImages;

    public static boolean autoPlacing;
    public static boolean waiting;
    public static boolean captureFlag;

    public String[] contentLines;
    public String[] menuItems;

    public boolean paused;
    public boolean friendsOpen;
    public boolean animating;
    public boolean needsRedraw;
    public boolean busy = false;
    public boolean blackTurn;
    public boolean animating2;
    public boolean gameOver;
    public boolean exitRequested;
    public boolean confirmFlag;

    public int screenState;
    public int cursorDx = 0;
    public int cursorDy = 0;
    public int highscoreTab = 0;
    public int cursorX = 0;
    public int fadeColor;
    public int delayTimer;
    public int alignMode;
    public int myCellType;
    public int enemyCellType;
    public int friendCount;
    public int pendingAction;
    public int countdown;
    public int pendingAction2;
    public int aiWins;
    public int dropOffset;
    public int battleFrame;
    public int animStage;
    public int leftSlideX;
    public int matchId;
    public int matchRound;
    public int matchScore;
    public int dstCol;
    public int dstRow;
    public int rowSpan;
    public int cursorY;
    public int enemyCursorX;
    public int coinAmount;
    public int energyAmount;
    public int expAmount;
    public int cellX;
    public int cellY;
    public int attackValue;
    public int bestRow;
    public int markX;
    public int luckValue;
    public int attackCol;
    public int attackRow;
    public int attackTimer;
    public int armorValue;
    public int menuIndex2;
    public int aiLevel;
    public int attackFrame;
    public int attackDirection;
    public int costPoints;
    public int shakeY;
    public int shakeStep;
    public int attackerType;
    public int attackTargetCol;
    public int attackTargetRow;
    public int[] attackWidths;
    public int[] attackOffsets;
    public int scrollIndex;
    public int scrollCount;
    /**
     * Random, the friend arrays, messageList and the other object fields without initializers stay
     * null until something assigns them.
     */
    public Random random;
    public String[] textLines;
    public SessionData session;
    public String titleText;
    public String messageText;
    public String inputText;
    public String resultText;
    /**
     * These three slot arrays are parallel and each holds ten entries; keep their lengths equal so
     * one index is valid in all of them. The names start as empty strings, not null, so
     * concatenating an unset slot gives no "null" text.
     */
    public String[] slotNames = {"", "", "", "", "", "", "", "", "", ""};
    public int[] slotValues = new int[10];
    public int bonus = 0;
    public String[] slotTexts = {"", "", "", "", "", "", "", "", "", ""};
    /**
     * A separate GameRecord is created for each canvas when it is constructed.
     */
    public GameRecord record = new GameRecord();
    public static SharedState sharedState;
    public boolean requestPending = false;
    public byte requestType = 0;
    public boolean responseReady = false;
    public boolean soundEnabled;
    public boolean vibrationEnabled;
    public boolean loggedIn;
    public boolean registered;
    public boolean inviteShown;
    public boolean chatOpen;
    /**
     * This starts as an empty string, not null, so appending to it is always possible.
     */
    public String inputBuffer = "";
    public String opponentName;
    public String opponentInfo;
    public String serverMessage;
    public String noticeText;
    public static int itemCount = 0;
    public static int sessionB = 0;
    public static int menuTicks = 0;
    public int roomNo = 0;
    public int wins = 0;
    public int matches = 0;
    public int winRate = 0;
    public int maxPlayers = 0;
    /**
     * These fields start at -1 rather than 0, so a non-negative value here has been set since
     * construction.
     */
    public int challengeTimer = -1;
    public int joinMode = -1;
    public int hasSave = 0;
    public int pendingMessage = -1;
    public int pendingMatch = -1;
    public int dstX = -1;
    public int dstY = -1;
    public int lastMover = 0;
    public int actionType = 0;
    public int actionX = -1;
    public int actionY = -1;
    public int menuPage = 0;
    public int errorTimer = 0;
    public int menuSelection = 0;
    public String[] friendNames;
    public int[] friendIds;
    public int drawX;
    public int drawY;
    public int rankOffset;
    public int choiceIndex = 0;
    public int msgLimit;
    public int flashTimer = 0;
    public int connectPhase = 0;
    // lobby menu entries
    public String[] lobbyMenuItems = {"\u7f16\u8f91\u77ed\u4fe1", "\u6211\u7684\u72b6\u6001", "\u81ea\u52a8\u6bd4\u8d5b",
            "\u66f4\u65b0\u5217\u8868", "\u641c\u7d22\u73a9\u5bb6", "\u597d\u53cb\u5217\u8868",
            "\u6dfb\u52a0\u597d\u53cb", "\u5220\u9664\u597d\u53cb", "\u6bd4\u8d5b\u60c5\u51b5", "\u540d\u4eba\u5802",
            "\u9000\u51fa"};
    public boolean firstShow = true;
    /**
     * In MIDP these arguments are FACE_SYSTEM (0), STYLE_BOLD (1) and SIZE_SMALL (8). The font is
     * fetched once per canvas instead of on every paint.
     */
    public Font smallBoldFont = Font.getFont(0, 1, 8);
    public Vector messageList;
    public int animStep = 1;
    public int animTimer = 0;
    public boolean keyUpHeld = false;
    public boolean keyDownHeld = false;
    public boolean keyLeftHeld = false;
    public boolean keyRightHeld = false;
    public byte inputMode = 0;
    public byte inputCursor = 0;
    public byte dialogType = 0;
    public byte listMode = 0;
    public byte retryCount = 0;
    public int pingTime = 0;
    public int blinkTimer = 0;
    public int delayA = -1;
    public int bannerTimer = 0;
    public int delayB = -1;
    public boolean gameReady = false;
    public boolean cleared = false;
    /**
     * StringBuffer methods are synchronized, which matters because this class is Runnable and may
     * be touched from its own thread.
     */
    public StringBuffer boardDigits = new StringBuffer();
    public byte colorMode = 0;
    public int animFrom = -1;
    public int animTo = -1;
    /**
     * This class implements Runnable, so this thread field can hold the thread that runs it.
     */
    public Thread gameThread;
    public String dialogTitle = "";
    public String dialogSubtitle = "";
    public String cacheText = "";
    public int dialogStyle = 1;
}
