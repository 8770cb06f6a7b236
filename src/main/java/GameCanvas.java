/*
 * Runs a 176x204 canvas game on a 6x6 board, together with its title menu, text pages, high
 * scores, network lobby and online match. Two sides of twelve pieces move one square at a time,
 * and each piece has one of three types that beat each other in a cycle. A timer task fires every
 * 83 ms to advance animations and countdowns, move the phone's side and poll the server. paint
 * draws the current screenState into a shared offscreen image, and keyPressed sends keys to one
 * handler per screen. Screen changes go from switchScreen through a KeyInput wipe and startTask's
 * worker thread to changeScreen, and all these paths share state through static and instance
 * fields.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * One canvas serves every screen. Its run() method is the body of the HTTP request thread used by
 * screen 33, which is why the class implements Runnable.
 */
public final class GameCanvas extends Canvas implements Runnable {

    public MainMidlet midlet;
    public PlayerInfo player;
    public Timer timer;

    /**
     * Pause menu choice from 0 to 3, wrapped by the pause keys. On confirm, 0 closes the menu, 1
     * toggles sound, 2 leaves for the menu or lobby, and 3 exits.
     */
    public byte pauseMenuIndex;
    /**
     * Set to 1 when a soft key opens the pause menu and back to 0 when it closes. renderScene
     * draws the menu and its sword only at 1, and draws a plain pause caption at 2.
     */
    public byte pauseMode;
    /**
     * Main menu cursor over menuItems. handleMenuKey wraps it from the first entry to the last and
     * back, and its value on confirm picks the action.
     */
    public byte mainMenuIndex;
    /**
     * The menu entry whose label is actually drawn. The timer copies mainMenuIndex or
     * pauseMenuIndex into it only while selectorSlideX is 0, so the label changes while the
     * selector cover is fully closed.
     */
    public byte shownMenuIndex;
    // frame counter driving the animations
    public static int tick;
    /**
     * Frame counter of the pause effect. Opening runs it from 0 to 12 (a growing rectangle, then
     * the sword sliding in), and the menu shows at 12. Closing bumps it from 0 to 12 and clears
     * paused on 12.
     */
    public static int pauseEffectStep;
    /**
     * Pieces left on each side, 12 after resetGame. Losing the general sets a count straight to 0,
     * and when either count reaches 0 the timer ends the match through autoPlacing and
     * resultDelay.
     */
    public static int enemyPieceCount;
    /**
     * Fights, mines and poison each take one from these counts. On the result board renderScene
     * hides a side's pieces once its count is 0 or below.
     */
    public static int myPieceCount;
    /**
     * Vertical shift of the scrolling text pages, 0 or negative in steps of 120 px (six 20 px
     * lines). handleScrollKey changes it, and drawHelpScreen derives the first visible line from
     * it.
     */
    public static int scrollOffset;
    /**
     * On screen 60 the timer lowers scrollOffset by 2 px a tick while scrollOffset is above this
     * value.
     */
    public static int boardOffsetY;
    /**
     * Starts at 1 and rises each time the turn passes to the other side. A turn with turnCount % 5
     * == 0 is a box turn, and % 5 == 4 resets dropOffset so the next box can fall.
     */
    public static int turnCount;
    /**
     * The player's turn clock in ticks. At 0 the timer starts the turn by setting 252, about 21 s
     * at 83 ms a tick. It counts down only while no fight, tie or pending tie choice is in
     * progress.
     */
    public static int turnTimer;
    /**
     * Ticks left to deploy, 252 after reset. If it runs out with no general chosen, the timer
     * picks one at random.
     */
    public static int deployTimer;
    /**
     * Ticks left to choose a new type after a tie, 150 when the tie starts. At 0 the current
     * attackerType is taken as if fire were pressed.
     */
    public static int tiePickTimer;
    // 6x6 board, indexed [row][column]
    // tens digit of a cell holds its owner
    public static int[][] board;
    public static int[][] boardAux;
    /**
     * Cursor square, 0 to 5 on each axis. Arrow keys wrap it at the board edges. During a move it
     * marks the moving piece's source square.
     */
    public static int cursorCol = 0;
    public static int cursorRow = 0;
    /**
     * Stays -1 until a piece is picked. While a move is being aimed it holds the target column,
     * and targetRow holds the target row.
     */
    public static int targetCol = -1;
    public static int targetRow = -1;
    /**
     * Title screen slide distances in pixels. changeScreen(11) sets titleSlideY, centerSlideY,
     * dragState and dragOffset to 450, 360, 270 and 180, and drawTitleScreen lowers each by about
     * 46 a frame to 0, so the pieces arrive one after another.
     */
    public static int titleSlideY = 0;
    public static int centerSlideY = 0;
    /**
     * The help and high score screens reuse dragState as the corner figure's slide distance and
     * dragOffset as the count of frames it has rested.
     */
    public static int dragState = 0;
    public static int dragOffset = 0;
    // Loading progress, 0 to 100.
    public static int loadProgress;
    /**
     * Drawing target of every draw method. It belongs to offscreenImage, which is created once for
     * the class, and paint copies that image to the screen at the end of each frame.
     */
    public static Graphics graphics;
    public static Image offscreenImage;
    public static Image talkImage;
    public static Image talkImage2;
    public static Image cloakImage;
    public static Image backgroundImage;
    public static Image robeImage;
    public static Image battleBackgroundImage;
    public static Image blueBackImage;
    public static Image goldBackImage;
    public static Image effectsOutImage;
    public static Image redFacingImage;
    public static Image boxItemsImage;
    public static Image bottomBanner;
    public static Image titleImage;
    public static Image infoSideImage;
    public static Image infoSideImage2;
    public static Image markerImage;
    public static Image redImage;
    public static Image yellowImage;
    public static Image blueImage;
    public static Image swordImage;
    public static Image swordCoverImage;
    public static Image lightImage;
    public static Image fightArrowImage;
    public static Image fightBackgroundImage;
    /**
     * Four arrow sprites cut from the LRUD data. Index 0 is drawn above lists, 1 below them, 2 to
     * the right of a choice and 3 to its left.
     */
    public static Image[] arrowImages;
    /**
     * Four 34x22 corner sprites that drawBorder places inside the frame's corners.
     */
    public static Image[] borderFrames;
    /**
     * One label image per piece type 0 to 2 for the attacker, drawn while the battle opens.
     * effectImagesB holds the defender's labels in the same order.
     */
    public static Image[] effectImages;
    public static Image[] effectImagesB;
    /**
     * Sprite strips per piece type 0 to 2, each with four poses cut through attackWidths and
     * attackOffsets. attackImages draw the player's fighter on the left and defenseImages the
     * enemy's on the right.
     */
    public static Image[] attackImages;
    public static Image[] defenseImages;

    /**
     * True whenever pieces are not being moved: from resetGame through deployment, and again once
     * a side has no pieces. It selects renderScene's deploy and result drawing and the timer's
     * deploy and result branch.
     */
    public static boolean autoPlacing;
    /**
     * Set when the player picks one of his pieces. The arrow keys then move targetCol and
     * targetRow instead of the cursor.
     */
    public static boolean pieceSelected;
    /**
     * Marks a move that lands on a piece of the other side, so the slide ends in a fight. The end
     * of the move clears it.
     */
    public static boolean captureFlag;

    /**
     * Lines of the help, notice or tutorial text on show, filled by loadHelpText and dropped by
     * releaseImages.
     */
    public String[] contentLines;
    /**
     * Nine main menu labels. Entry 3 is the sound label, which is rewritten when sound is toggled
     * and also shown by the pause menu. changeScreen(12) builds the array only once.
     */
    public String[] menuItems;

    /**
     * While set, the timer skips its screen work, except that on the board screens it animates the
     * pause menu selector. renderScene plays the pause effect while it is set.
     */
    public boolean paused;
    /**
     * True while the pause effect opens, false while it plays the closing effect.
     */
    public boolean pauseOpening;
    /**
     * False from switchScreen until the wipe that reveals the new screen finishes. Menus ignore
     * keys, and the corner figures stay still, until it is true again.
     */
    public boolean screenShown;
    /**
     * One-shot input gate. Animations and accepted key presses clear it, and the end of the
     * animation sets it again, so each key acts once per step.
     */
    public boolean inputReady;
    /**
     * Direction of the menu selector slide: true while the cover opens toward 90, false while it
     * closes toward 0.
     */
    public boolean selectorOpening = false;
    /**
     * Whose move it is. Flipping it ends a turn, and turnCount rises whenever the flip hands the
     * turn to the other side.
     */
    public boolean myTurn;
    /**
     * Outcome flags of the fight or mine in the move in progress. The end of the move takes a
     * piece from the losing side and clears both flags.
     */
    public boolean enemyPieceLost;
    public boolean myPieceLost;
    /**
     * askSkipTutorial shows the skip prompt at the start of a game while the tutorial is not done.
     * skipTutorialChosen is the highlighted answer.
     */
    public boolean askSkipTutorial;
    public boolean skipTutorialChosen;

    /**
     * Current screen code, which paint, keyPressed and the timer all branch on. The codes are 11
     * intro, 12 main menu, 20 exit splash, 30 between screens, 31 to 34 loading and request
     * screens, 35 lobby, and 41, 42 and 60 scrolling text pages. The rest are 43 and 44 before the
     * login form, 50 high scores, 90 the game against the phone and 91 the online game.
     */
    public int screenState;
    /**
     * Offsets of the wobbling captions, stepped each frame around a small loop within -1 to 1 px.
     */
    public int wobbleX = 0;
    public int wobbleY = 0;
    /**
     * Which coloured figure the help and high score screens show in the corner: 0, 1 or 2.
     */
    public int cornerImageIndex = 0;
    /**
     * Menu selector cover position, from 0 (closed) to 90 (open). The timer steps it by 31 px
     * opening and 30 px closing.
     */
    public int selectorSlideX = 0;
    /**
     * Grey level of the growing rectangle while the pause effect opens.
     */
    public int fadeColor;
    /**
     * Ticks until the result screen after a match ends. It is 100 at the end and acts when it
     * reaches 1.
     */
    public int resultDelay;
    /**
     * Message bar layout: 0 centres textLines on x 88, and any other value left-aligns them at x
     * 40.
     */
    public int alignMode;
    /**
     * Owner digits of the two sides. resetGame always sets 1 for the player and 2 for the other
     * side, matching the tens digit of the board values.
     */
    public int myCellType;
    public int enemyCellType;
    /**
     * Slide steps left for the moving piece, from 4 down to 0. 0 means no move is animating, and
     * setting 2 resumes a slide after a tie.
     */
    public int moveSlideStep;
    /**
     * Ticks before the phone moves, set to 8 at each turn change. The phone acts when it reaches
     * 1, and its move sets it to 0.
     */
    public int aiMoveDelay;
    /**
     * Frames of the start banner after deployment, set to 12 when play begins.
     */
    public int countdown;
    /**
     * Tie state: 5 when a tie starts, counted down to 1 by renderScene and held there, and 0 when
     * there is no tie. A non-zero value stops the move from completing.
     */
    public int tieDelay;
    /**
     * Box content from 1 to 5, matching performAction's list: 1 star (fights as rank 5), 2 empty,
     * 3 transform, 4 mine, 5 poison.
     */
    public int boxItem;
    /**
     * Box drop state: 0 before a drop in this five-turn cycle, 170 down to 1 while the box falls
     * and waits to be used, and -1 once it is used or has expired.
     */
    public int dropOffset;
    /**
     * Frames left of the battle animation, 24 at the start of a fight. The move slide waits while
     * it is above 0.
     */
    public int battleFrame;
    /**
     * Pose column used while the fighters approach: 0, then 1, then 2.
     */
    public int animStage;
    /**
     * Left and right fighter x positions during the battle animation.
     */
    public int leftSlideX;
    public int rightSlideX;
    /**
     * Squares of the fighters, the generals, the star pieces and the mines of each side. -1 marks
     * none, and -2 in myGeneral means the player has not chosen a general yet.
     */
    public int myFighterCol;
    public int myFighterRow;
    public int enemyFighterCol;
    public int enemyFighterRow;
    public int myGeneralCol;
    public int myGeneralRow;
    public int enemyGeneralCol;
    public int enemyGeneralRow;
    public int myStarCol;
    public int myStarRow;
    public int enemyStarCol;
    public int enemyStarRow;
    public int myMineCol;
    public int myMineRow;
    public int enemyMineCol;
    public int enemyMineRow;
    /**
     * Square of the timed mine or poison arrow. It is animated while attackTimer counts and
     * cleared to -1 when the arrow ends.
     */
    public int attackCol;
    public int attackRow;
    /**
     * Ticks to the next arrow step: 6 after a mine, 4 after poison, then 2 per step. It is 0 when
     * no arrow runs.
     */
    public int attackTimer;
    /**
     * Fight types of the two pieces, 0 to 2, or 5 for a star piece.
     */
    public int myFighterType;
    public int enemyFighterType;
    /**
     * The type the other side picked after a tie, or -1 when none is waiting. renderScene uses it
     * once and resets it.
     */
    public int enemyTieType;
    /**
     * Transform flight counter. It is 20 when the item is used, counts down to 11 where it waits
     * for the choice, and then runs from 8 down to 0 on the way back.
     */
    public int attackFrame;
    /**
     * Arrow row and stage: 2 for a mine and 3 for poison, raised by one each step. The cell is
     * cleared at 4, and the arrow ends after 10.
     */
    public int attackDirection;
    public int flyOffsetX;
    public int flyOffsetY;
    public int flyStep;
    /**
     * Type chosen for the tied or transformed piece, 0 to 2, cycled by the left and right keys.
     */
    public int attackerType;
    /**
     * Square of the piece that will take attackerType.
     */
    public int attackTargetCol;
    public int attackTargetRow;
    /**
     * Clip width and x offset into the fighter strips for each type and pose, at index type * 4 +
     * pose. resetGame fills both arrays.
     */
    public int[] attackWidths;
    public int[] attackOffsets;
    public int scrollIndex;
    public int scrollCount;
    /**
     * Created on the intro screen and used for deals, box contents, the phone's moves and the
     * corner figures. Screens that draw from it need the intro to have run first.
     */
    public Random random;
    /**
     * The two lines of the message bar at the bottom of the board. resetGame creates them as empty
     * strings.
     */
    public String[] textLines;
    /**
     * Server connection for the lobby and the online game. The constructor picks its class.
     */
    public NetworkClient session;
    public String titleText;
    public String messageText;
    public String inputText;
    public String resultText;
    /**
     * Ten name slots; slotValues holds the value for the same index, and selectedPlayer indexes
     * both, so it must stay within 0..9.
     */
    public String[] slotNames = {"", "", "", "", "", "", "", "", "", ""};
    /**
     * Value shown next to each slot name in the lobby popup.
     */
    public int[] slotValues = new int[10];
    public int bonus = 0;
    /**
     * drawLobby reads entries chatScroll through 9, so this array must keep ten entries.
     */
    public String[] chatLines = {"", "", "", "", "", "", "", "", "", ""};
    public static MidiPlayer midiPlayer;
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
     * Last error text. It is appended to the login and register forms and copied to serverMessage.
     */
    public String errorText = "";
    public String nickname;
    public String opponentName;
    /**
     * Text of the error panel that paint shows while errorTimer counts down.
     */
    public String serverMessage;
    public String chatMessage;
    /**
     * Number of valid entries in slotNames, from the last list reply. The lobby draws and selects
     * only these.
     */
    public static int itemCount = 0;
    /**
     * Non-zero when the friend list has another page. The next request then starts 10 entries
     * later.
     */
    public static int hasMorePages = 0;
    /**
     * 1 or 2, from the reply to our layout request. Seat 1 moves first, and the two seats decode
     * the layout push in opposite orders.
     */
    public static int seat = 0;
    public int myScore = 0;
    public int wins = 0;
    public int matches = 0;
    public int winRate = 0;
    public int myRank = 0;
    public int challengePanelPhase = -1;
    /**
     * The other player's answer to our challenge, from 3002: 0 accepted, 2 timed out, and any
     * other value refused.
     */
    public int challengeAnswer = -1;
    /**
     * Room of the online match, sent with every game message. It is 0 before a room is assigned.
     */
    public int roomId = 0;
    /**
     * Move pushed by the server, in the opponent's coordinates. All four are 6 when the turn
     * passed without a move.
     */
    public int moveFromCol = -1;
    public int moveFromRow = -1;
    public int moveToCol = -1;
    public int moveToRow = -1;
    /**
     * Seat that made the last pushed move or action. Our own echoes are ignored by comparing it
     * with seat.
     */
    public int lastMover = 0;
    /**
     * Pushed item use: its type and square, mirrored into our coordinates, plus the new type for a
     * transform.
     */
    public int actionType = 0;
    public int actionX = -1;
    public int actionY = -1;
    public int transformType = 0;
    /**
     * Frames the error panel stays up, 60 per error.
     */
    public int errorTimer = 0;
    /**
     * Frames the chat box stays up, 60 per message.
     */
    public int chatTimer = 0;
    /**
     * Top five names and scores from the 1005 reply.
     */
    public String[] topNames;
    public int[] topScores;
    /**
     * Top-left pixel of the cell being drawn: 17 + 24 * col and 3 + 24 * row. For example, column
     * 2, row 3 gives (65, 75).
     */
    public int drawX;
    public int drawY;
    /**
     * Vertical offset into a piece sprite sheet: 96 px per type band, and 32 px per pose frame
     * within a band.
     */
    public int rankOffset;
    /**
     * Notice page, 0 or 1, with seven lines each.
     */
    public int noticePage = 0;
    /**
     * Running y position while the chat lines are drawn.
     */
    public int msgLimit;
    public int statsPanelPhase = 0;
    public int rankingPanelPhase = 0;
    // lobby menu entries
    public String[] lobbyMenuItems = {"\u7f16\u8f91\u77ed\u4fe1", "\u6211\u7684\u72b6\u6001", "\u81ea\u52a8\u6bd4\u8d5b",
            "\u66f4\u65b0\u5217\u8868", "\u641c\u7d22\u73a9\u5bb6", "\u597d\u53cb\u5217\u8868",
            "\u6dfb\u52a0\u597d\u53cb", "\u5220\u9664\u597d\u53cb", "\u6bd4\u8d5b\u60c5\u51b5", "\u540d\u4eba\u5802",
            "\u9000\u51fa"};
    /**
     * Local copy of the challenge setting shown in the status line. Each successful 1006 reply
     * toggles it.
     */
    public boolean acceptingChallenges = true;
    /**
     * Fetched once per canvas instead of on every paint; wrapText measures with this font.
     */
    public Font smallBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    /**
     * Lines from the last wrapText call in drawParagraph.
     */
    public Vector messageList;
    /**
     * Value popup width step (1 to 5) and the frames it has left.
     */
    public int animStep = 1;
    public int animTimer = 0;
    /**
     * Lobby menu state: the open flag, the chosen entry, and that entry's row in the seven-row
     * window.
     */
    public boolean lobbyMenuOpen = false;
    /**
     * True when the player list tab is active, false for the chat channel tab.
     */
    public boolean challengerTab = false;
    /**
     * Set while our challenge waits for an answer. It blocks a second challenge request.
     */
    public boolean challengePending = false;
    /**
     * Highlighted button in the incoming challenge prompt: accept when true.
     */
    public boolean acceptChosen = false;
    public byte lobbyMenuIndex = 0;
    public byte lobbyMenuRow = 0;
    /**
     * Highlighted entry in the player list, from 0 to itemCount - 1.
     */
    public byte selectedPlayer = 0;
    /**
     * First chat line drawn. drawLobby clamps it to 0..8.
     */
    public byte chatScroll = 0;
    // The form or request in progress, 0 when none; 12 while a typed name waits to be sent.
    public byte lobbyAction = 0;
    /**
     * Offset sent with the 1002 list request. It rises by 10 for each further page and returns to
     * 0 on the last.
     */
    public int listOffset = 0;
    /**
     * Frames of blinking. The status line is hidden on odd values.
     */
    public int blinkTimer = 0;
    /**
     * Pop-up phase counters (replyPanelPhase, startPanelPhase, challengePanelPhase, and also
     * statsPanelPhase and rankingPanelPhase): 0 or below draws nothing, 1 to 4 grow a bar and
     * advance one step a frame, and 5 holds the panel.
     */
    public int replyPanelPhase = -1;
    /**
     * Frames before an open lobby panel closes. The timer counts it down, and the panels close
     * when it is 1.
     */
    public int panelTimeout = 0;
    public int startPanelPhase = -1;
    /**
     * Set once our layout is sent in the online game. Deployment keys then stop, and the waiting
     * banner shows until the opponent's layout arrives.
     */
    public boolean layoutSent = false;
    /**
     * Set after our tie choice is sent online. The slide stays at step 2 until the opponent's
     * choice arrives in enemyTieType.
     */
    public boolean tieChoiceSent = false;
    /**
     * Builds the 12 type digits of rows 4 and 5, each followed by '|', for the layout message. It
     * is emptied after every send so digits never pile up.
     */
    public StringBuffer boardDigits = new StringBuffer();
    /**
     * Count of the picked piece's neighbours that are off the board or held by own pieces.
     */
    public byte blockedSides = 0;
    /**
     * The destination of the player's last move; -1 in a single game until the first move.
     */
    public int lastMoveCol = -1;
    public int lastMoveRow = -1;
    /**
     * The only thread allowed to carry run() through. Replacing or clearing it cancels the running
     * request.
     */
    public Thread requestThread;
    public String dialogTitle = "";
    public String dialogSubtitle = "";
    public String dialogText = "";
    /**
     * Kind of HTTP request run() makes, from 1 to 4. 4 is the invitation, set by the main menu.
     */
    public int dialogStyle = 1;
    /**
     * Deal chances left: 4 after reset, lowered by each redeal. 1 means the general is being
     * chosen, and 0 means deployment is over.
     */
    public int deployCount;
    /**
     * Frames of the turn banner, 10 at the start of each player turn.
     */
    public int turnBannerTimer;
    /**
     * Marks that the automatic poison already took one piece in the current scan.
     */
    public boolean cellFound = false;
    /**
     * Shows the help box over the board. While it is set, the game logic and the move slide stop.
     */
    public boolean helpShown = false;
    /**
     * Tutorial step from 1 to 8 that picks the text on page 90. Stages 7 and 8 advance on confirm,
     * and reaching 9 marks the tutorial done.
     */
    public byte tutorialStep = 0;
    /**
     * Set when the tutorial page (90) is loaded; a key press clears it.
     */
    public boolean hasMoreText;
    /**
     * Set by handleResponse and run() when a request failed.
     */
    public boolean hasError;
    /**
     * Set when a challenge was accepted, by us or by the other side. The lobby then moves to the
     * online game once its panel closes.
     */
    public boolean accepted;
    /**
     * While set, the timer polls the game pushes (code 200) every 12 ticks in the online game.
     */
    public boolean boardReady;
    /**
     * Shows the search panel in the lobby until a list reply or an error arrives.
     */
    public boolean searching;
    /**
     * Set after handleResponse stores an error, and cleared by a 2003 push.
     */
    public boolean alertPending;
    public boolean playing = false;
    public boolean chatSent;
    /**
     * Device platform string, sent in every server message.
     */
    public String platform;
    public String httpUrl;
    public String socketUrl;
    public String chatText;

    /**
     * Creates the shared offscreen buffer, starts the frame timer, and sets up the music player
     * and the server session.
     */
    public GameCanvas(MainMidlet midlet) {
        this.midlet = midlet;
        // graphics is static, so only the first canvas makes the 176x204 buffer.
        if (graphics == null) {
            offscreenImage = Image.createImage(176, 204);
            graphics = offscreenImage.getGraphics();
        }
        // timer is an instance field, so each new canvas schedules its own task.
        if (timer == null) {
            timer = new Timer();
            // Game tick, roughly 12 times per second
            timer.schedule(new TimerTask() {

                // Each tick does one piece of work for the current screen, then checks the
                // KeyInput wipe and repaints.
                public final void run() {
                    // Screen 30 is the moment between screens inside startTask, so no tick work
                    // runs then.
                    if (!paused && screenState != 30) {
                        // Wrapping to 49 instead of 0 keeps tick above small thresholds such as
                        // the intro's tick > 12, so the prompt does not vanish on the wrap.
                        if (++GameCanvas.tick == 9999) {
                            GameCanvas.tick = 49;
                        }
                        // Every 100 ticks, roughly eight seconds, the garbage collector is asked
                        // to run.
                        if (GameCanvas.tick % 100 == 0) {
                            System.gc();
                        }
                        // Menus, lobby and other screens take this branch. So do the board screens
                        // while the help box or the skip prompt is up, which freezes play until it
                        // closes.
                        if (screenState != 90 && screenState != 91 || helpShown || askSkipTutorial) {
                            if (screenState == 12) {
                                // Slide example: closing from 90 gives 60, 30 and 0, and the
                                // opening flag is set. Opening then gives 31, 62 and 93, which is
                                // clamped to 90 and sets inputReady. One selection change
                                // therefore takes eight ticks.
                                if (!inputReady && screenShown) {
                                    if (selectorOpening) {
                                        if (selectorSlideX < 90) {
                                            selectorSlideX += 31;
                                        } else if (selectorSlideX > 90) {
                                            selectorSlideX = 90;
                                            inputReady = true;
                                        }
                                    } else if (selectorSlideX > 0) {
                                        selectorSlideX -= 30;
                                    } else if (selectorSlideX == 0) {
                                        selectorOpening = true;
                                    }
                                }
                                if (shownMenuIndex != mainMenuIndex && selectorSlideX == 0) {
                                    shownMenuIndex = mainMenuIndex;
                                }
                                repaint();
                            } else if (screenState != 11 && screenState != 50 && screenState != 70) {
                                // Lobby: every 12 ticks, about once a second, one server push is
                                // read. With code 300 neither wait loop in handleResponse sleeps,
                                // so the timer thread is not held up.
                                if (screenState == 35) {
                                    if (GameCanvas.tick % 12 == 0) {
                                        handleResponse(300);
                                    }
                                    // Phase 0 means a key or the timeout closed the panel. Setting
                                    // -1 hides it for good, and an accepted challenge then starts
                                    // the online game.
                                    if (replyPanelPhase == 0 || startPanelPhase == 0) {
                                        replyPanelPhase = -1;
                                        startPanelPhase = -1;
                                        if (accepted) {
                                            accepted = false;
                                            switchScreen(91);
                                        }
                                    }
                                    // Lobby panels close on the frame this reaches 1, so it stops
                                    // there until a new panel sets 60.
                                    if (panelTimeout > 0) {
                                        panelTimeout--;
                                    }
                                    repaint();
                                } else if (screenState != 31) {
                                    if (screenState == 60) {
                                        if (GameCanvas.scrollOffset > GameCanvas.boardOffsetY) {
                                            GameCanvas.scrollOffset -= 2;
                                            repaint();
                                            serviceRepaints();
                                        }
                                    } else if (screenState == 20) {
                                        // Exit splash: the timer thread itself sleeps 2 s and then
                                        // ends the application.
                                        try {
                                            Thread.sleep(2000L);
                                        } catch (Exception exception) {
                                        }
                                        midlet.destroyApp(false);
                                        midlet.notifyDestroyed();
                                    }
                                } else {
                                    // During loading the midlet's GameLoop canvas may still be on
                                    // show, so it is repainted as well.
                                    if (midlet.gameLoop != null) {
                                        midlet.gameLoop.repaint();
                                    }
                                    repaint();
                                }
                            } else {
                                repaint();
                            }
                        } else {
                            // Online game: the game pushes are polled every 12 ticks once
                            // boardReady is set.
                            if (GameCanvas.tick % 12 == 0 && screenState == 91 && boardReady) {
                                handleResponse(200);
                            }
                            if (!autoPlacing) {
                                // Play continues only while both sides have pieces. Otherwise the
                                // else branch below ends the match.
                                if (GameCanvas.myPieceCount > 0 && GameCanvas.enemyPieceCount > 0) {
                                    // Mine example: attackDirection 2 with attackTimer 6 counts
                                    // five ticks to 1, then sets direction 3 and timer 2. The next
                                    // step makes the direction 4 and empties the square. It then
                                    // climbs by one every two ticks until it passes 10, when the
                                    // arrow and its square are cleared. Poison starts at 3 with
                                    // timer 4.
                                    if (attackTimer > 1) {
                                        attackTimer--;
                                        if (attackTimer == 1) {
                                            if (attackDirection > 1) {
                                                attackDirection++;
                                                if (attackDirection == 4) {
                                                    // If the emptied square held that side's general,
                                                    // the side loses at once.
                                                    if (GameCanvas.board[attackRow][attackCol] % 100 / 10 == myCellType) {
                                                        if (myGeneralCol == attackCol && myGeneralRow == attackRow) {
                                                            GameCanvas.myPieceCount = 0;
                                                            textLines[0] = "我方将军被";
                                                            textLines[1] = "困进陷阱!";
                                                        }
                                                    } else if (GameCanvas.board[attackRow][attackCol] % 100 / 10 == enemyCellType) {
                                                        if (enemyGeneralCol == attackCol && enemyGeneralRow == attackRow) {
                                                            GameCanvas.enemyPieceCount = 0;
                                                            textLines[0] = "敌方将军被";
                                                            textLines[1] = "困进陷阱!";
                                                        }
                                                    }
                                                    GameCanvas.board[attackRow][attackCol] = 0;
                                                } else if (attackDirection > 10) {
                                                    attackDirection = 0;
                                                    attackRow = -1;
                                                    attackCol = -1;
                                                }
                                            }
                                            // attackDirection is 0 only after the arrow ends, so
                                            // the countdown stops then.
                                            attackTimer = attackDirection > 0 ? 2 : 0;
                                        }
                                    }
                                    // Box drops and the phone's moves happen only against the
                                    // phone. Online, both come from server pushes.
                                    if (screenState != 91) {
                                        if (GameCanvas.turnCount % 5 == 4) {
                                            dropOffset = 0;
                                        }
                                        if (GameCanvas.turnCount % 5 == 0 && dropOffset == 0
                                                && myTurn) {
                                            dropOffset = 170;
                                            inputReady = false;
                                            // Math.abs folds negative remainders onto positive
                                            // ones, so remainder 0 comes up about half as often as
                                            // the others. 0 gives the star, 2, 4 and 6 the
                                            // transform, 3, 5 and 7 the mine, 9 poison, and 1 and
                                            // 8 the empty box.
                                            switch (Math.abs(random.nextInt() % 10)) {
                                                default:
                                                    boxItem = 2;
                                                    break;
                                                case 0:
                                                    boxItem = 1;
                                                    break;
                                                case 2:
                                                case 4:
                                                case 6:
                                                    boxItem = 3;
                                                    break;
                                                case 3:
                                                case 5:
                                                case 7:
                                                    boxItem = 4;
                                                    break;
                                                case 9:
                                                    boxItem = 5;
                                                    break;
                                            }
                                            // Poison would take one of the player's last pieces,
                                            // so with fewer than two pieces the box is empty
                                            // instead.
                                            if (boxItem == 5 && GameCanvas.myPieceCount < 2) {
                                                boxItem = 2;
                                            }
                                        } else if (GameCanvas.turnCount % 5 == 0 && aiMoveDelay == 1
                                                && !myTurn) {
                                            performAction(2);
                                            performAction(1);
                                        } else if (aiMoveDelay == 1 && !myTurn) {
                                            performAction(1);
                                        }
                                    }
                                    // It stops at 1, and performAction(1) sets it to 0, so the
                                    // phone moves once per turn.
                                    if (aiMoveDelay > 1) {
                                        aiMoveDelay--;
                                    }
                                    // dropOffset stays at 1 from landing until the item is used or
                                    // expires. The item message is therefore rewritten every tick
                                    // until then, left-aligned.
                                    if (dropOffset == 1) {
                                        switch (boxItem) {
                                            case 1:
                                                textLines[0] = "幸运星: 进入";
                                                textLines[1] = "无敌状态";
                                                break;
                                            case 3:
                                                textLines[0] = "转型: 转换";
                                                textLines[1] = "其属性";
                                                break;
                                            case 4:
                                                textLines[0] = "地雷: 请摆";
                                                textLines[1] = "放地雷";
                                                break;
                                            case 5:
                                                textLines[0] = "毒药: 牺牲";
                                                textLines[1] = "一位烈士！";
                                                break;
                                            default:
                                                textLines[0] = "空箱子: 你没";
                                                textLines[1] = "有发现什么";
                                                break;
                                        }
                                        alignMode = 1;
                                    }
                                    if (GameCanvas.tiePickTimer > 0) {
                                        GameCanvas.tiePickTimer--;
                                        // Below 121 ticks the remaining seconds are shown once
                                        // every 12 ticks, so 120 ticks shows 10.
                                        if (GameCanvas.tiePickTimer < 121 && GameCanvas.tick % 12 == 0) {
                                            textLines[1] = "在 "
                                                    + (GameCanvas.tiePickTimer / 12) + " 秒内选定";
                                        }
                                        // Time ran out. The current attackerType is placed as a
                                        // revealed own piece (10 + type), and the slide resumes at
                                        // step 2 to fight again, the same as pressing fire.
                                        if (GameCanvas.tiePickTimer == 0) {
                                            GameCanvas.board[attackTargetRow][attackTargetCol] = attackerType + 10;
                                            tieDelay = 0;
                                            textLines[0] = "";
                                            textLines[1] = "";
                                            moveSlideStep = 2;
                                            captureFlag = true;
                                            // Online, the choice is sent as 2003 with the type and
                                            // the tied square. The last two fields carry the
                                            // move's target square on our turn, or the tied square
                                            // again otherwise.
                                            if (screenState == 91) {
                                                session.send("q=2003|"
                                                        + player.username + "|" + player.password
                                                        + "|" + platform + "|"
                                                        + player.userId + "|" + roomId
                                                        + "|" + attackerType + "|"
                                                        + attackTargetCol + "|" + attackTargetRow
                                                        + "|" + (myTurn ? GameCanvas.targetCol : attackTargetCol)
                                                        + "|" + (myTurn ? GameCanvas.targetRow : attackTargetRow)
                                                        + "|");
                                                tieChoiceSent = true;
                                                boardReady = true;
                                            }
                                        }
                                    }
                                    // While the other side moves, the bar names whose turn it is.
                                    // Against the phone this is shown only during its delay.
                                    if (!myTurn) {
                                        if (screenState == 91) {
                                            textLines[0] = "轮到 " + opponentName + " ...";
                                            textLines[1] = "";
                                        } else if (aiMoveDelay > 1) {
                                            textLines[0] = "敌方行动...";
                                            textLines[1] = "";
                                        }
                                        alignMode = 0;
                                    } else if (GameCanvas.turnTimer == 0) {
                                        textLines[0] = "轮到您";
                                        textLines[1] = "";
                                        turnBannerTimer = 10;
                                        alignMode = 0;
                                        GameCanvas.turnTimer = 252;
                                    } else if (GameCanvas.turnTimer > 0 && tieDelay == 0 && battleFrame == 0 && !tieChoiceSent) {
                                        GameCanvas.turnTimer--;
                                        // Five ticks before the end, an unused box item expires.
                                        // Poison is then applied to the first own non-general
                                        // piece in row order, and a transform flight is cut to its
                                        // last five steps.
                                        if (GameCanvas.turnTimer == 5 && dropOffset > 0) {
                                            if (boxItem == 5) {
                                                cellFound = false;
                                                for (int row = 0; row < 6; row++) {
                                                    for (int col = 0; col < 6; col++) {
                                                        if (GameCanvas.board[row][col] % 100 / 10 == myCellType
                                                                && (col != myGeneralCol || row != myGeneralRow)
                                                                && !cellFound) {
                                                            GameCanvas.board[row][col] = 0;
                                                            GameCanvas.myPieceCount--;
                                                            if (screenState == 91) {
                                                                session.send("q=2004|"
                                                                        + player.username + "|"
                                                                        + player.password + "|"
                                                                        + platform + "|"
                                                                        + player.userId + "|"
                                                                        + roomId + "|"
                                                                        + boxItem + "|"
                                                                        + col + "|"
                                                                        + row + "|"
                                                                        + 0 + "|");
                                                            }
                                                            cellFound = true;
                                                        }
                                                    }
                                                }
                                            }
                                            if (attackFrame > 5) {
                                                attackFrame = 5;
                                            }
                                            if (dropOffset != 0) {
                                                dropOffset = -1;
                                            }
                                        } else if (GameCanvas.turnTimer <= 0 && attackDirection < 2) {
                                            if (screenState == 91) {
                                                session.send("q=2002|"
                                                        + player.username + "|" + player.password
                                                        + "|" + platform + "|"
                                                        + player.userId + "|" + roomId
                                                        + "|" + 6 + "|"
                                                        + 6 + "|" + 6
                                                        + "|" + 6 + "|");
                                            }
                                            myTurn = false;
                                            if (!myTurn) {
                                                GameCanvas.turnCount++;
                                            }
                                            aiMoveDelay = 8;
                                            if (dropOffset != 0) {
                                                dropOffset = -1;
                                            }
                                        } else if (GameCanvas.turnTimer <= 12) {
                                            textLines[0] = "时间到!";
                                            textLines[1] = "";
                                            alignMode = 0;
                                        }
                                    }
                                } else {
                                    GameCanvas.autoPlacing = true;
                                    resultDelay = 100;
                                }
                            } else {
                                // Deployment clock. If it runs out before a general is chosen, a
                                // random general is picked in column 0 to 4 of row 4 or 5.
                                if (GameCanvas.deployTimer > 0) {
                                    GameCanvas.deployTimer--;
                                    if (GameCanvas.deployTimer == 0 && myGeneralCol == -2
                                            && myGeneralRow == -2) {
                                        myGeneralCol = Math.abs(random.nextInt() % 5);
                                        myGeneralRow = 4 + Math.abs(random.nextInt() % 2);
                                        if (screenState != 91) {
                                            deployCount = 0;
                                            GameCanvas.deployTimer = 0;
                                            countdown = 12;
                                            GameCanvas.autoPlacing = false;
                                        } else {
                                            // The layout message lists the types in rows 4 and 5
                                            // from left to right, each followed by '|', then the
                                            // general's column and row. The other seat decodes it
                                            // in handleResponse's 2001 branch.
                                            for (int row = 4; row < 6; row++) {
                                                for (int col = 0; col < 6; col++) {
                                                    boardDigits.append(GameCanvas.board[row][col] % 10);
                                                    boardDigits.append('|');
                                                }
                                            }
                                            session.send("q=2001|"
                                                    + player.username + "|" + player.password
                                                    + "|" + platform + "|"
                                                    + player.userId + "|" + roomId
                                                    + "|" + boardDigits
                                                    + myGeneralCol + "|" + myGeneralRow
                                                    + "|");
                                            layoutSent = true;
                                            boardDigits.delete(0, boardDigits.length());
                                        }
                                    }
                                }
                                // Result delay. At 1 an online match goes back to the lobby. A
                                // game against the phone saves the score, adding one match win if
                                // pieces remain and their count to the score, and then opens the
                                // high scores.
                                if (resultDelay > 0) {
                                    resultDelay--;
                                    if (resultDelay == 1) {
                                        if (screenState == 91) {
                                            switchScreen(35);
                                        } else {
                                            player.save(player.matchScore + (GameCanvas.myPieceCount > 0 ? 1 : 0),
                                                    player.score + (GameCanvas.myPieceCount > 0 ? GameCanvas.myPieceCount : 0),
                                                    player.tutorialDone, 0, player.coins, player.username);
                                            switchScreen(50);
                                        }
                                        resultDelay = 0;
                                    }
                                }
                            }
                            repaint();
                        }
                    } else if (screenState == 90 || screenState == 91) {
                        if (pauseMode == 1 && GameCanvas.pauseEffectStep >= 12) {
                            if (!inputReady) {
                                if (selectorOpening) {
                                    if (selectorSlideX < 90) {
                                        selectorSlideX += 31;
                                    } else if (selectorSlideX > 90) {
                                        selectorSlideX = 90;
                                        inputReady = true;
                                    }
                                } else if (selectorSlideX > 0) {
                                    selectorSlideX -= 30;
                                } else if (selectorSlideX == 0) {
                                    selectorOpening = true;
                                }
                            }
                            if (shownMenuIndex != pauseMenuIndex && selectorSlideX == 0) {
                                shownMenuIndex = pauseMenuIndex;
                            }
                        }
                        repaint();
                    }
                    // poll returns 1 when the wipe finishes. A target of 0 means the new screen
                    // was just revealed (changeScreen asks for that), so ticks restart and input
                    // opens. Any other target is a screen requested by switchScreen, whose work
                    // startTask now runs.
                    if (KeyInput.poll() == 1) {
                        if (KeyInput.targetScreen == 0) {
                            if (screenState == 90 || screenState == 91) {
                                pauseOpening = false;
                            }
                            GameCanvas.tick = 0;
                            screenShown = true;
                        } else if (screenState != 31) {
                            startTask(KeyInput.targetScreen);
                        }
                    }
                    repaint();
                }
            }, 0L, 83L);
        }
        // Full-screen mode hands the whole display to paint.
        setFullScreenMode(true);
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        graphics.setColor(0, 0, 0);
        // One MIDI player is shared through a static field.
        midiPlayer = new MidiPlayer();
        midiPlayer.setVolume(0, 50);
        // The server address comes from the application property server and is also stored in
        // NetworkClient.
        httpUrl = NetworkClient.url = midlet.getAppProperty("server");
        socketUrl = "socket://203.0.113.10:9202";
        chatText = "10763";
        platform = System.getProperty("microedition.platform");
        // Use the socket client when the platform supports socket connections
        try {
            Class.forName("javax.microedition.io.SocketConnection");
            // Any failure here, including a missing socket class, falls back to the plain
            // NetworkClient.
            session = (NetworkClient) Class.forName("f").newInstance();
        } catch (Exception e) {
            session = new NetworkClient();
        }
    }

    /**
     * Draws the current screen into the offscreen image, then the wipe, any error panel and a
     * black frame, and finally copies the image to the screen in one call.
     */
    public final void paint(Graphics screen) {
        graphics.setClip(0, 0, 176, 204);
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        if (screenState == 90 || screenState == 91) {
            renderScene();
        } else if (screenState == 11 || screenState == 12) {
            drawTitleScreen();
        } else if (screenState == 31 || screenState == 33 || screenState == 32 || screenState == 34) {
            drawLoadingScreen();
        } else if (screenState == 42 || screenState == 41 || screenState == 60) {
            drawHelpScreen();
        } else if (screenState == 35) {
            drawLobby();
        } else if (screenState == 50) {
            drawHighscores();
        } else if (screenState == 44) {
            drawTutorial();
        } else if (screenState == 43) {
            drawRegisterSuccess();
        } else if (screenState == 20) {
            drawSplash();
        }
        // The wipe overlay is left out on the loading screen.
        if (screenState != 31) {
            KeyInput.drawOverlay(graphics, 176, 204);
        }
        // The error panel stays for errorTimer frames. When it closes during an online game, the
        // player is sent back to the lobby.
        if (errorTimer > 0) {
            drawPanel(21, 52, 134, 100);
            drawMessage(serverMessage);
            errorTimer--;
            if (errorTimer == 0) {
                serverMessage = "";
                if (screenState == 91) {
                    hasError = false;
                    switchScreen(35);
                }
            }
        }
        // A one-pixel black frame goes around the whole image last.
        graphics.setClip(0, 0, 176, 204);
        graphics.setColor(0, 0, 0);
        graphics.drawRect(0, 0, 175, 203);
        screen.drawImage(offscreenImage, 0, 0, 0);
    }

    // Fills contentLines with the text for the given help, about or tutorial screen
    private void loadHelpText(int page) {
        // Pages 41, 42 and 44 always replace contentLines. Page 90 depends on tutorialStep, and
        // any other page leaves contentLines unchanged.
        switch (page) {
            case 41:
                contentLines = new String[]{
                    "游戏的目标是",
                    "打败对手的将",
                    "军.在游戏开始",
                    "时选定你的将",
                    "军,并不惜代价",
                    "保护好他! 谁先",
                    "击败对手的将",
                    "军谁就赢了!",
                    " ",
                    "所有的武士都",
                    "来自 3 个不同",
                    "的部落, 天界部",
                    "落, 菲尼克斯部",
                    "落和神圣部落.",
                    "每个部落都有",
                    "其独立的武功",
                    "类型.天界部落",
                    "的龙拳, 菲尼克",
                    "斯部落的菲尼",
                    "克斯之剑, 神圣",
                    "部落的无量神",
                    "掌.每个部落的",
                    "武功都有其优",
                    "势和劣势:",
                    "天界部落的龙",
                    "拳专克菲尼克",
                    "斯部落的菲尼",
                    "克斯之剑, 菲尼",
                    "克斯部落的菲",
                    "尼克斯之剑专",
                    "克神圣部落的",
                    "无量神掌, 神圣",
                    "部落的无量神",
                    "掌专克天界部",
                    "落的龙拳, 要玩",
                    "好这个游戏, 你",
                    "必须知道记住",
                    "每个部落的优",
                    "势和劣势, 以及",
                    "他们之间的联",
                    "系. 每隔一段时",
                    "间, 双方都会得",
                    "到相应的补给",
                    "箱子, 每个箱子",
                    "里有不同的物",
                    "品, 有好的物品,",
                    "当然也有坏的.",
                    "",
                    "按键设置",
                    "2 - 上",
                    "4 - 左",
                    "6 - 右",
                    "8 - 下",
                    "5 - 选定"
                };
                break;

            case 42:
                contentLines = new String[]{
                    "",
                    "",
                    "",
                    "",
                    "网址:",
                    "www.gamehub.example",
                    "",
                    "",
                    "",
                    "",
                    "WAP:",
                    "play.gamehub.example"
                };
                break;

            case 44:
                contentLines = new String[]{
                    "本游戏为",
                    "GameHub社区联机",
                    "游戏,可与再线",
                    "好友进行对战,",
                    "请在进行游戏",
                    "前注册GameHub",
                    "账户,此账户还",
                    "可用于登录web/wap",
                    "网站:",
                    "play.gamehub.example",
                    "谢谢你对GameHub",
                    "社区的支持.",
                    ""
                };
                break;

            case 90:
                // Tutorial text for the current tutorial step; other steps keep the previous text
                if (this.tutorialStep == 1) {
                    contentLines = new String[]{
                        "欢迎你!这个教",
                        "程可以帮助你",
                        "理解如何玩这",
                        "个游戏."
                    };
                } else if (this.tutorialStep == 2) {
                    contentLines = new String[]{
                        "在游戏开始前,",
                        "你可以在有限",
                        "的时间里洗牌",
                        "三次,结束后按",
                        "'完成'键."
                    };
                } else if (this.tutorialStep == 3) {
                    contentLines = new String[]{
                        "现在你必须选",
                        "定一个士兵作",
                        "为你的将军,将",
                        "军身穿黄色披",
                        "风,注意!你的将",
                        "军不能死!"
                    };
                } else if (this.tutorialStep == 4) {
                    contentLines = new String[]{
                        "让我们移动你",
                        "的士兵开始游",
                        "戏吧.按键 5 选定",
                        "你的士兵.然后",
                        "选定你想移动",
                        "的方向."
                    };
                } else if (this.tutorialStep == 5) {
                    contentLines = new String[]{
                        "当你与敌人相",
                        "遇,战斗就开始",
                        "了!"
                    };
                } else if (this.tutorialStep == 6) {
                    contentLines = new String[]{
                        "如果双方角色",
                        "为同一类型,将",
                        "会是平局,你需",
                        "要重新选择一",
                        "个新的类型的",
                        "士兵继续决战."
                    };
                } else if (this.tutorialStep == 7) {
                    contentLines = new String[]{
                        "每 5 个回合,箱子",
                        "里的奖励物品",
                        "会掉落一次.不",
                        "同的奖励物品",
                        "有不同的功能,",
                        "请好好利用他们!"
                    };
                } else if (this.tutorialStep == 8) {
                    contentLines = new String[]{
                        "就这样吧!让我",
                        "们开始决战吧!"
                    };
                }
                // The help box shows four lines at a time, so longer text starts on its first
                // page.
                if (contentLines.length > 4) {
                    hasMoreText = true;
                } else {
                    hasMoreText = false;
                }
                return;
        }
    }

        // Waits for the server's answer to the given request and applies it to the game state.
        public final void handleResponse(int code)
        {
                this.hasError = false;
                int retries = 0;
                int status = 0;
                // code never changes inside this loop, so any code other than 200 or 300 keeps
                // sleeping in 2 s steps until NetworkClient.idle is set.
                while ((!NetworkClient.idle) && (code != 200) && (code != 300))
                {
                        try
                        {
                                Thread.sleep(2000L);
                        } catch (Exception e) {
                        }
                        System.gc();
                }
                // Polls every 2 s while the request state is 0 or below. -1 takes the error text
                // from NetworkClient, 200 and 300 stop at once without waiting, and any other code
                // gives up after 21 sleeps, about 42 s. If the state is already positive, the loop
                // is skipped and status stays 0.
                while (NetworkClient.state(code) <= 0)
                {
                        status = NetworkClient.state(code);
                        if (NetworkClient.state(code) == -1)
                        {
                                this.errorText = NetworkClient.lastError();
                                this.hasError = true;
                                this.errorTimer = 60;
                                this.serverMessage = this.errorText;
                                status = 1;
                                break;
                        }
                        if ((code == 200) || (code == 300))
                        {
                                this.hasError = false;
                                break;
                        }
                        try
                        {
                                Thread.sleep(2000L);
                        } catch (Exception e) {
                        }
                        if (++retries > 20)
                        {
                                this.errorText = "服务器无响应.";
                                this.hasError = true;
                                this.errorTimer = 60;
                                this.serverMessage = this.errorText;
                                status = 1;
                                break;
                        }
                }

                if (!this.hasError)
                {
                        try
                        {
                                // For pushes, an answer waiting on queue 100 is read first.
                                // Otherwise, if nothing has arrived on the asked queue, the call
                                // returns without reading.
                                int fetchCode = code;
                                if ((code == 200) || (code == 300))
                                {
                                        if (NetworkClient.state(100) == 1) {
                                                fetchCode = 100;
                                        }
                                        if (fetchCode != 100)
                                        {
                                                if (NetworkClient.state(code) != 1) {
                                                        return;
                                                }
                                        }
                                }
                                // Replies are pipe-separated. parts[0] is the code, parts[1] the
                                // status (200 on success), and parts[2] the push type or first
                                // value.
                                String[] parts = NetworkClient.fetch(fetchCode);
                                if ((Integer.parseInt(parts[0]) != code) && (code != 200) && (code != 300))
                                {
                                        // The request in progress is dropped and the error shown.
                                        this.searching = false;
                                        this.lobbyAction = 0;
                                        this.hasError = true;
                                        this.errorText = "错误数据";
                                        this.errorTimer = 60;
                                        this.serverMessage = this.errorText;
                                }
                                else if (parts[0].equals("200"))
                                {
                                        if (parts[2].equals("2001"))
                                        {
                                                // Layout push: parts[3] to parts[26] hold 24 type
                                                // digits, 12 per side, and parts[27] packs both
                                                // generals as four digits. The opponent's digits go
                                                // in reverse order into rows 1 and 0, which mirrors
                                                // their board onto ours.
                                                int k = 3;
                                                if (seat == 1)
                                                {
                                                        for (int row = 4; row < 6; row++)
                                                                for (int col = 0; col < 6; col++)
                                                                {
                                                                        // 110 + type marks our pieces with the 100 flag, and
                                                                        // 120 + type marks the opponent's. A fight clears
                                                                        // the flag.
                                                                        board[row][col] = (110 + Integer.parseInt(parts[k]));
                                                                        k++;
                                                                }
                                                        for (int row = 1; row >= 0; row--)
                                                                for (int col = 5; col >= 0; col--)
                                                                {
                                                                        board[row][col] = (120 + Integer.parseInt(parts[k]));
                                                                        k++;
                                                                }
                                                        // For seat 1, parts[27] of 2415 puts our general at
                                                        // column 2, row 4, and the opponent's at column 5 -
                                                        // 1 = 4, row 5 - 5 = 0.
                                                        this.myGeneralCol = (Integer.parseInt(parts[27]) / 1000);
                                                        this.myGeneralRow = (Integer.parseInt(parts[27]) % 1000 / 100);
                                                        this.enemyGeneralCol = (5 - Integer.parseInt(parts[27]) % 100 / 10);
                                                        this.enemyGeneralRow = (5 - Integer.parseInt(parts[27]) % 10);
                                                        // Seat 1 moves first.
                                                        this.myTurn = true;
                                                }
                                                else if (seat == 2)
                                                {
                                                        for (int row = 1; row >= 0; row--)
                                                                for (int col = 5; col >= 0; col--)
                                                                {
                                                                        board[row][col] = (120 + Integer.parseInt(parts[k]));
                                                                        k++;
                                                                }
                                                        for (int row = 4; row < 6; row++)
                                                                for (int col = 0; col < 6; col++)
                                                                {
                                                                        board[row][col] = (110 + Integer.parseInt(parts[k]));
                                                                        k++;
                                                                }
                                                        this.enemyGeneralCol = (5 - Integer.parseInt(parts[27]) / 1000);
                                                        this.enemyGeneralRow = (5 - Integer.parseInt(parts[27]) % 1000 / 100);
                                                        this.myGeneralCol = (Integer.parseInt(parts[27]) % 100 / 10);
                                                        this.myGeneralRow = (Integer.parseInt(parts[27]) % 10);
                                                        this.myTurn = false;
                                                        // Seat 2 waits first, and its cursor will start at
                                                        // column 0, row 4.
                                                        this.lastMoveCol = 0;
                                                        this.lastMoveRow = 4;
                                                }
                                                // Both layouts are in, so deployment ends and the
                                                // start banner runs.
                                                this.deployCount = 0;
                                                deployTimer = 0;
                                                this.countdown = 12;
                                                autoPlacing = false;
                                                this.layoutSent = false;
                                        }
                                        else if (parts[2].equals("2002"))
                                        {
                                                this.moveFromCol = Integer.parseInt(parts[3]);
                                                this.moveFromRow = Integer.parseInt(parts[4]);
                                                this.moveToCol = Integer.parseInt(parts[5]);
                                                this.moveToRow = Integer.parseInt(parts[6]);
                                                this.lastMover = Integer.parseInt(parts[7]);
                                                // all coordinates 6: no move, the turn changes
                                                if ((this.moveFromCol == 6) && (this.moveFromRow == 6) && (this.moveToCol == 6) && (this.moveToRow == 6) && (this.lastMover != seat))
                                                {
                                                        this.myTurn = (!this.myTurn);
                                                        this.aiMoveDelay = 8;
                                                        turnTimer = 0;
                                                        this.inputReady = true;
                                                        pieceSelected = false;
                                                        tiePickTimer = 0;
                                                        captureFlag = false;
                                                        this.enemyPieceLost = false;
                                                        this.myPieceLost = false;
                                                        if (!this.myTurn) {
                                                                turnCount++;
                                                        }
                                                }
                                                // A real move by the opponent. The -1 checks skip
                                                // unset values, and a source equal to the target is
                                                // ignored. Coordinates are mirrored with 5 - n.
                                                if ((this.moveFromCol != -1) && (this.moveFromRow != -1) && (this.moveToCol != -1) && (this.moveToRow != -1) && (this.lastMover != seat)
                                                                && ((this.moveFromCol != this.moveToCol) || (this.moveFromRow != this.moveToRow)))
                                                {
                                                        // the opponent's board is mirrored
                                                        cursorCol = (5 - this.moveFromCol);
                                                        cursorRow = (5 - this.moveFromRow);
                                                        targetCol = (5 - this.moveToCol);
                                                        targetRow = (5 - this.moveToRow);
                                                        // The board still shows the pieces before
                                                        // the move here, so this tests what stood
                                                        // on the destination square.
                                                        if (board[targetRow][targetCol] % 100 / 10 == this.myCellType) {
                                                                captureFlag = true;
                                                        }
                                                        this.moveSlideStep = 4;
                                                }
                                        }
                                        else if (parts[2].equals("2003"))
                                        {
                                                // parts[3 - seat + 2] is parts[5 - seat]: seat 1
                                                // reads parts[4], and seat 2 reads parts[3].
                                                this.enemyTieType = Integer.parseInt(parts[3 - seat + 2]);
                                                this.tieChoiceSent = false;
                                                this.alertPending = false;
                                        }
                                        else if (parts[2].equals("2004"))
                                        {
                                                // Item push: parts[3] is the item, parts[4] and
                                                // parts[5] the square, parts[6] the new type for a
                                                // transform, and parts[7] the seat.
                                                this.actionType = Integer.parseInt(parts[3]);
                                                this.lastMover = Integer.parseInt(parts[7]);
                                                if (this.lastMover != seat)
                                                {
                                                        this.actionX = (5 - Integer.parseInt(parts[4]));
                                                        this.actionY = (5 - Integer.parseInt(parts[5]));
                                                        if (this.actionType == 1)
                                                        {
                                                                this.enemyStarCol = this.actionX;
                                                                this.enemyStarRow = this.actionY;
                                                                // A star marks that piece as rank 5 and adds the 100
                                                                // flag when it is missing.
                                                                if (board[this.enemyStarRow][this.enemyStarCol] < 100) {
                                                                        board[this.enemyStarRow][this.enemyStarCol] += 100;
                                                                }
                                                        }
                                                        else if (this.actionType == 3)
                                                        {
                                                                this.transformType = Integer.parseInt(parts[6]);
                                                                // A transform writes the new type as a flagged enemy
                                                                // piece, 120 + type.
                                                                board[this.actionY][this.actionX] = (120 + this.transformType);
                                                        }
                                                        else if (this.actionType == 4)
                                                        {
                                                                this.enemyMineCol = this.actionX;
                                                                this.enemyMineRow = this.actionY;
                                                        }
                                                        else if (this.actionType == 5)
                                                        {
                                                                this.attackCol = this.actionX;
                                                                this.attackRow = this.actionY;
                                                                this.attackDirection = 3;
                                                                this.attackTimer = 4;
                                                                // Removal empties the cell and
                                                                // lowers enemyPieceCount once for
                                                                // each removal message.
                                                                board[this.attackRow][this.attackCol] = 0;
                                                                this.textLines[0] = "";
                                                                this.textLines[1] = "";
                                                                enemyPieceCount--;
                                                        }
                                                }
                                        }
                                        else if (parts[2].equals("2005"))
                                        {
                                                // Box push: parts[3] is seat 1's item and parts[4]
                                                // seat 2's, so parts[seat + 2] is ours.
                                                this.boxItem = Integer.parseInt(parts[(seat + 2)]);
                                                this.dropOffset = 170;
                                                this.inputReady = false;
                                                // Item 5 (poison) becomes 2 (an empty box) while
                                                // myPieceCount is below 2.
                                                if ((this.boxItem == 5) && (myPieceCount < 2)) {
                                                        this.boxItem = 2;
                                                }
                                        }
                                        else if (parts[2].equals("2006"))
                                        {
                                                Integer.parseInt(parts[3]);
                                        }
                                        else if (parts[2].equals("2007"))
                                        {
                                                Integer.parseInt(parts[3]);
                                                // The opponent left. Their count drops to 0, so the
                                                // match ends as won, and the result delay returns to
                                                // the lobby.
                                                enemyPieceCount = 0;
                                                this.layoutSent = false;
                                                this.resultDelay = 100;
                                                this.deployCount = 0;
                                                autoPlacing = true;
                                                this.playing = false;
                                                this.textLines[0] = (this.opponentName + " 已");
                                                this.textLines[1] = "离开游戏.";
                                        }
                                        else if ((parts[2].equals("2008")) && (Integer.parseInt(parts[4]) != seat))
                                        {
                                                // Chat push from the other seat. It shows for 60
                                                // frames with the received-message balloon.
                                                this.chatMessage = unescape(parts[3]);
                                                this.chatSent = false;
                                                this.chatTimer = 60;
                                        }
                                }
                                else if (parts[0].equals("300"))
                                {
                                        if (parts[2].equals("3001"))
                                        {
                                                // Incoming challenge: opens the accept prompt with a
                                                // 60-frame timeout.
                                                this.opponentName = parts[3];
                                                this.panelTimeout = 60;
                                                this.challengePanelPhase = 1;
                                                this.searching = false;
                                        }
                                        else if (parts[2].equals("3002"))
                                        {
                                                this.opponentName = parts[3];
                                                this.challengeAnswer = Integer.parseInt(parts[4]);
                                                // challengeAnswer 0 is an accepted challenge, and
                                                // 2 leaves the waiting room. The room id comes
                                                // from parts[5].
                                                if (this.challengeAnswer == 0) {
                                                        this.accepted = true;
                                                }
                                                if (this.challengeAnswer == 2) {
                                                        this.challengePending = false;
                                                }
                                                this.replyPanelPhase = 1;
                                                this.panelTimeout = 60;
                                                this.searching = false;
                                                this.roomId = Integer.parseInt(parts[5]);
                                        }
                                        else if ((parts[2].equals("3003")) || (parts[2].equals("3004")))
                                        {
                                                // add the line to the first free slot, or scroll when all are full
                                                for (int k = 0; k < 10; k++)
                                                {
                                                        if (this.chatLines[k].equals(""))
                                                        {
                                                                this.chatLines[k] = unescape(parts[3]);
                                                                break;
                                                        }
                                                        if (k == 9)
                                                        {
                                                                for (int n = 0; n < 10; n++) {
                                                                        if (n != 9) {
                                                                                this.chatLines[n] = this.chatLines[(n + 1)];
                                                                        } else {
                                                                                this.chatLines[n] = unescape(parts[3]);
                                                                        }
                                                                }
                                                        }
                                                }
                                        }
                                }
                                else if (parts[1].equals("200"))
                                {
                                        // These replies need no local change.
                                        if ((parts[0].equals("1003")) || (parts[0].equals("1004")) || (parts[0].equals("2003")) || (parts[0].equals("2004")) || (parts[0].equals("2006")) || (parts[0].equals("3001")) || (parts[0].equals("3003")) || (parts[0].equals("3004"))) {
                                        }
                                        else if (parts[0].equals("2008"))
                                        {
                                                this.chatSent = true;
                                                this.chatTimer = 60;
                                        }
                                        else if (parts[0].equals("111"))
                                        {
                                                // parts[2] of the login reply is the nickname.
                                                // startTask opens the new-user form when it is
                                                // empty.
                                                this.nickname = parts[2];
                                        }
                                        else if (parts[0].equals("102"))
                                        {
                                        }
                                        else if (parts[0].equals("1001"))
                                        {
                                                // Entries arrive as name/value pairs, with entry k
                                                // at parts[3 + 2k] and parts[4 + 2k]. slotNames is
                                                // reset to 10 empty strings, so slots past itemCount
                                                // stay blank.
                                                itemCount = Integer.parseInt(parts[2]);
                                                this.slotNames = new String[] { "", "", "", "", "", "", "", "", "", "" };
                                                for (int k = 0; k < itemCount; k++)
                                                {
                                                        this.slotNames[k] = parts[(3 + k * 2)];
                                                        this.slotValues[k] = Integer.parseInt(parts[(4 + k * 2)]);
                                                }
                                                if (itemCount > 0)
                                                {
                                                        this.animTimer = 30;
                                                        this.animStep = 1;
                                                }
                                                this.searching = false;
                                        }
                                        else if (parts[0].equals("1002"))
                                        {
                                                itemCount = Integer.parseInt(parts[2]);
                                                // Ten slots again, as the selection and the friend
                                                // forms index them
                                                this.slotNames = new String[] { "", "", "", "", "", "", "", "", "", "" };
                                                for (int k = 0; k < itemCount; k++)
                                                {
                                                        this.slotNames[k] = parts[(3 + k * 2)];
                                                        this.slotValues[k] = Integer.parseInt(parts[(4 + k * 2)]);
                                                }
                                                if (itemCount > 0)
                                                {
                                                        this.animTimer = 30;
                                                        this.animStep = 1;
                                                }
                                                hasMorePages = Integer.parseInt(parts[(itemCount * 2 + 3)]);
                                                if (hasMorePages == 0) {
                                                        this.listOffset = 0;
                                                } else {
                                                        this.listOffset += 10;
                                                }
                                                this.searching = false;
                                                this.lobbyAction = 0;
                                        }
                                        else if (parts[0].equals("1005"))
                                        {
                                                // Ranking reply: our score and rank, then five name
                                                // and score pairs from parts[4].
                                                this.myScore = Integer.parseInt(parts[2]);
                                                this.myRank = Integer.parseInt(parts[3]);
                                                this.topNames = new String[5];
                                                this.topScores = new int[5];
                                                for (int k = 0; k < 5; k++)
                                                {
                                                        this.topNames[k] = parts[(4 + k * 2)];
                                                        this.topScores[k] = Integer.parseInt(parts[(5 + k * 2)]);
                                                }
                                                this.rankingPanelPhase = 5;
                                        }
                                        else if (parts[0].equals("1006"))
                                        {
                                                // Each successful 1006 reply flips
                                                // acceptingChallenges, so the local flag follows
                                                // the count of successful replies, not a value sent
                                                // by the server.
                                                this.acceptingChallenges = (!this.acceptingChallenges);
                                                this.blinkTimer = 30;
                                                this.lobbyAction = 0;
                                        }
                                        else if (parts[0].equals("1007"))
                                        {
                                                // Stats reply: nickname, score, wins, matches and
                                                // bonus. The win rate is in whole percent, so 3 wins
                                                // of 8 matches gives 37. With 0 matches the previous
                                                // rate stays.
                                                this.nickname = parts[2];
                                                this.myScore = Integer.parseInt(parts[3]);
                                                this.wins = Integer.parseInt(parts[4]);
                                                this.matches = Integer.parseInt(parts[5]);
                                                if (this.matches > 0) {
                                                        this.winRate = (this.wins * 100 / this.matches);
                                                }
                                                this.bonus = Integer.parseInt(parts[6]);
                                                this.statsPanelPhase = 5;
                                        }
                                        else if (parts[0].equals("2001"))
                                        {
                                                // Our seat comes in the reply to our own layout
                                                // request.
                                                seat = Integer.parseInt(parts[2]);
                                        }
                                        else if ((parts[0].equals("3002")) && (this.roomId == 0))
                                        {
                                                // The first 3002 reply carries the room id. If the
                                                // challenge was accepted, the start panel opens.
                                                this.roomId = Integer.parseInt(parts[2]);
                                                if (this.accepted)
                                                {
                                                        this.startPanelPhase = 1;
                                                        this.panelTimeout = 60;
                                                }
                                        }
                                }
                                else
                                {
                                        // A status other than 200: parts[2] is the server's error
                                        // text.
                                        this.searching = false;
                                        this.lobbyAction = 0;
                                        this.hasError = true;
                                        this.errorText = parts[2];
                                        this.errorTimer = 60;
                                        this.serverMessage = this.errorText;
                                        if (this.challengePending) {
                                                this.challengePending = false;
                                        }
                                }
                        } catch (Exception e) {
                                // A missing field or a number that does not parse ends here as
                                // invalid data.
                                this.searching = false;
                                this.lobbyAction = 0;
                                this.hasError = true;
                                this.errorText = "数据无效";
                                this.errorTimer = 60;
                                this.serverMessage = this.errorText;
                        }
                }
                else if (status == 0)
                {
                        this.hasError = false;
                }
                // alertPending records that this call ended with an error.
                if (this.hasError) {
                        this.alertPending = true;
                }
        }

        // Escapes control and separator characters before text is sent.
        public static String escape(String s)
        {
                // Example: "a|b;c%" becomes "alb:c%25". The pipe separates message fields, so it
                // and the semicolon are replaced. unescape restores only the four backslash
                // sequences.
                int length = s.length();
                String out = "";
                for (int i = 0; i < length; i++)
                {
                        char ch = s.charAt(i);
                        if (ch == '\t') {
                                out = out + "\\t";
                        } else if (ch == '\n') {
                                out = out + "\\n";
                        } else if (ch == '\r') {
                                out = out + "\\r";
                        } else if (ch == '\\') {
                                out = out + "\\\\";
                        } else if (ch == '|') {
                                out = out + "l";
                        } else if (ch == ';') {
                                out = out + ":";
                        } else if (ch == '%') {
                                out = out + "%25";
                        } else if (ch == '&') {
                                out = out + "%26";
                        } else {
                                out = out + ch;
                        }
                }
                return out;
        }

        // Turns the escape sequences \t, \n, \r and \\ back into characters.
        private static String unescape(String s)
        {
                int length = s.length();
                String out = "";
                // The loop steps two characters over an escape pair. For a plain character the i--
                // makes the step one. For example, the four characters a, backslash, n, b give a,
                // a newline, b.
                for (int i = 0; i < length; i += 2)
                {
                        if (s.charAt(i) == '\\' && s.charAt(i + 1) == 't') {
                                out = out + '\t';
                        } else if (s.charAt(i) == '\\' && s.charAt(i + 1) == 'n') {
                                out = out + '\n';
                        } else if (s.charAt(i) == '\\' && s.charAt(i + 1) == 'r') {
                                out = out + '\r';
                        } else if (s.charAt(i) == '\\' && s.charAt(i + 1) == '\\') {
                                out = out + '\\';
                        } else {
                                out = out + s.charAt(i);
                                i--;
                        }
                }
                return out;
        }

        /**
         * Replaces the display with a login form held by the midlet. Its commands go to the
         * midlet's listener, which reads usernameField and passwordField.
         */
        public final void showLoginForm()
        {
                // The name allows up to 27 characters and the password up to 12.
                this.midlet.usernameField = new TextField("名称:", this.player.username, 27, TextField.ANY);
                this.midlet.passwordField = new TextField("密码:", this.player.password, 12, TextField.PASSWORD);
                this.midlet.loginForm = new Form("登录");
                this.midlet.loginForm.append(this.midlet.usernameField);
                this.midlet.loginForm.append(this.midlet.passwordField);
                if (this.hasError) {
                        this.midlet.loginForm.append("\n错误: " + this.errorText);
                }
                this.midlet.loginForm.append(" 更多信息请访问  http://games.example");
                this.midlet.loginForm.addCommand(this.midlet.loginCommand);
                this.midlet.loginForm.addCommand(this.midlet.freeRegisterCommand);
                this.midlet.loginForm.addCommand(this.midlet.autoSaveCommand);
                this.midlet.loginForm.addCommand(this.midlet.cancelCommand);
                this.midlet.loginForm.setCommandListener(this.midlet);
                this.midlet.display.setCurrent(this.midlet.loginForm);
        }

        public final void showNewUserForm()
        {
                // lobbyAction 12 marks the new-user form. The nickname is limited to 6 characters.
                this.lobbyAction = 12;
                this.midlet.messageField = new TextField("昵称:", "", 6, TextField.ANY);
                this.midlet.loginForm = new Form("新用户");
                this.midlet.loginForm.append(this.midlet.messageField);
                this.midlet.loginForm.append("更多信息请访问  http://games.example");
                if (this.hasError) {
                        this.midlet.loginForm.append("\n错误: " + this.errorText);
                }
                this.midlet.loginForm.addCommand(this.midlet.sendCommand);
                this.midlet.loginForm.addCommand(this.midlet.cancelCommand);
                this.midlet.loginForm.setCommandListener(this.midlet);
                this.midlet.display.setCurrent(this.midlet.loginForm);
        }

    // Runs the request or loading work for the given screen on its own thread,
    // then switches to the resulting screen.
    public final void startTask(final int screen)
    {
        // screenState 30 makes the timer skip its work. paint has no branch for 30, so the last
        // frame stays up until screenState changes below.
        paused = true;
        screenState = 30;
        paused = false;
        // Screens that load images or talk to the server show the loading bar (31). The login task
        // 34 uses 32, which also draws a cancel label.
        if(screen == 90 || screen == 11 || screen == 35 || screen == 91 || screen == 36 || screen == 43)
            screenState = 31;
        else
        if(screen == 34)
            screenState = 32;
        // The work runs on its own thread, so the blocking waits in handleResponse do not stop the
        // timer or the drawing.
        Thread worker = new Thread()
        {
            public final void run()
            {
                try
                {
                    // Board screens free the previous screen's images, then load the game's
                    // images, raising loadProgress in steps of 20 for the loading bar. Images that
                    // are already loaded are kept.
                    if(nextScreen == 90 || nextScreen == 91)
                    {
                        releaseImages();
                        try
                        {
                            GameCanvas.loadProgress = 0;
                            if(battleBackgroundImage == null)
                                battleBackgroundImage = Image.createImage("/Battlebg.png");
                            if(backgroundImage == null)
                                backgroundImage = Image.createImage("/Background.png");
                            if(effectsOutImage == null)
                                effectsOutImage = Image.createImage("/Effectsout.png");
                            GameCanvas.loadProgress = 20;
                            if(blueBackImage == null)
                                blueBackImage = Image.createImage("/BlueBack.png");
                            if(goldBackImage == null)
                                goldBackImage = Image.createImage("/GoldBack.png");
                            if(robeImage == null)
                                robeImage = Image.createImage("/Robe.png");
                            GameCanvas.loadProgress = 40;
                            if(redFacingImage == null)
                                redFacingImage = Image.createImage("/RedFacing.png");
                            if(attackImages == null)
                            {
                                attackImages = new Image[3];
                                attackImages[0] = Image.createImage("/SiccorFight.png");
                                attackImages[1] = Image.createImage("/PaperFight.png");
                                attackImages[2] = Image.createImage("/RockFight.png");
                            }
                            if(defenseImages == null)
                            {
                                defenseImages = new Image[3];
                                defenseImages[0] = Image.createImage("/SiccorFightb.png");
                                defenseImages[1] = Image.createImage("/PaperFightb.png");
                                defenseImages[2] = Image.createImage("/RockFightb.png");
                            }
                            if(effectImages == null)
                            {
                                effectImages = new Image[3];
                                effectImages[0] = Image.createImage("/Effects2.png");
                                effectImages[1] = Image.createImage("/Effects1.png");
                                effectImages[2] = Image.createImage("/Effects3.png");
                            }
                            if(effectImagesB == null)
                            {
                                effectImagesB = new Image[3];
                                effectImagesB[0] = Image.createImage("/Effects2b.png");
                                effectImagesB[1] = Image.createImage("/Effects1b.png");
                                effectImagesB[2] = Image.createImage("/Effects3b.png");
                            }
                            GameCanvas.loadProgress = 60;
                            if(infoSideImage == null)
                                infoSideImage = Image.createImage("/Infoside.png");
                            if(markerImage == null)
                                markerImage = Image.createImage("/Marker.png");
                            if(boxItemsImage == null)
                                boxItemsImage = Image.createImage("/Effects.png");
                            if(cloakImage == null)
                                cloakImage = Image.createImage("/Cloakhide.png");
                            GameCanvas.loadProgress = 80;
                            if(talkImage == null)
                                talkImage = Image.createImage("/Talk.png");
                            if(talkImage2 == null)
                                talkImage2 = Image.createImage("/Talk2.png");
                            if(infoSideImage2 == null)
                                infoSideImage2 = Image.createImage("/Infoside2.png");
                            if(fightBackgroundImage == null)
                                fightBackgroundImage = Image.createImage("/Fightbg.png");
                            if(fightArrowImage == null)
                                fightArrowImage = Image.createImage("/Fightarrow.png");
                            if(arrowImages == null)
                            {
                                arrowImages = new Image[4];
                                byte pBytes[] = ImageLoader.loadBytes("/LRUD.p");
                                byte dBytes[] = ImageLoader.loadBytes("/LRUD.d");
                                arrowImages[0] = ImageLoader.createImage(7, 7, 6, dBytes, pBytes, 0, 0, 0, 0);
                                arrowImages[1] = ImageLoader.createImage(7, 7, 6, dBytes, pBytes, 0, 2, 0, 0);
                                arrowImages[2] = ImageLoader.createImage(7, 7, 6, dBytes, pBytes, 0, 1, 0, 0);
                                arrowImages[3] = ImageLoader.createImage(7, 7, 6, dBytes, pBytes, 0, 3, 0, 0);
                            }
                            GameCanvas.loadProgress = 100;
                            // Online game: pending requests are dropped, and the game poll is sent
                            // repeatedly with the room id.
                            if(nextScreen == 91)
                            {
                                session.cancelPending();
                                NetworkClient.resetQueue();
                                session.sendRepeated("q=200|" + player.username + "|" + player.password + "|" + platform + "|" + player.userId + "|" + roomId + "|", 10);
                            }
                        }
                        catch(Exception ex) { }
                    }
                    else
                    if(nextScreen == 43)
                    {
                        // Register: sends the 110 request and waits for it. handleResponse blocks
                        // this worker until the reply arrives or about 42 s pass. On failure the
                        // register form shows again, and the menu follows behind it.
                        errorTimer = 0;
                        session.send("q=110|" + player.username + "|" + player.password + "|" + platform + "|" + player.userId + "|");
                        handleResponse(110);
                        if(hasError)
                        {
                            showRegisterForm();
                            nextScreen = 12;
                            hasError = false;
                        } else
                        {
                            nextScreen = 43;
                        }
                    }
                    else
                    if(nextScreen == 34)
                    {
                        // Login: sends the 111 request and waits. On failure the login form shows
                        // again.
                        errorTimer = 0;
                        session.send("q=111|" + player.username + "|" + player.password + "|" + platform + "|" + player.userId + "|");
                        handleResponse(111);
                        if(hasError)
                        {
                            showLoginForm();
                        } else
                        {
                            // A successful login is saved with the player's current scores.
                            player.save(player.matchScore, player.score, player.tutorialDone, 0, player.coins, player.username);
                            // An empty reply message sends the user to the new-user form;
                            // otherwise nextScreen becomes 35 and the block below continues.
                            if(nickname == "")
                                showNewUserForm();
                            else
                                nextScreen = 35;
                        }
                    }
                    else
                    if(nextScreen == 36)
                    {
                        // Logout: lobbyAction is 11 while the 102 request is answered. The session
                        // then closes, the chat is cleared, and the main menu follows.
                        lobbyAction = 11;
                        session.cancelPending();
                        session.send("q=102|" + player.username + "|" + player.password + "|" + platform + "|" + player.userId + "|");
                        handleResponse(102);
                        session.close();
                        for(int j = 0; j < 10; j++)
                            chatLines[j] = "";
                        nextScreen = 12;
                    }
                    // This is a separate if, not part of the chain above, so a successful 34
                    // branch that sets nextScreen to 35 runs this block in the same thread.
                    if(nextScreen == 35)
                    {
                        try
                        {
                            // Lobby: loads its images and clears the chat and room, then sends any
                            // waiting name and requests the player list.
                            releaseImages();
                            if(backgroundImage == null)
                                backgroundImage = Image.createImage("/Mainlogo3.png");
                            if(arrowImages == null)
                            {
                                arrowImages = new Image[4];
                                byte pBytes[] = ImageLoader.loadBytes("/LRUD.p");
                                byte dBytes[] = ImageLoader.loadBytes("/LRUD.d");
                                arrowImages[0] = ImageLoader.createImage(7, 7, 6, dBytes, pBytes, 0, 0, 0, 0);
                                arrowImages[1] = ImageLoader.createImage(7, 7, 6, dBytes, pBytes, 0, 2, 0, 0);
                                arrowImages[2] = ImageLoader.createImage(7, 7, 6, dBytes, pBytes, 0, 1, 0, 0);
                                arrowImages[3] = ImageLoader.createImage(7, 7, 6, dBytes, pBytes, 0, 3, 0, 0);
                            }
                        }
                        catch(Exception ex) { }
                        for(int j = 0; j < 10; j++)
                            chatLines[j] = "";
                        roomId = 0;
                        errorTimer = 0;
                        // Value 12 means a typed name is waiting; it is sent before the 1001
                        // request, and success returns lobbyAction to 0.
                        if(lobbyAction == 12)
                        {
                            if(escape(midlet.messageField.getString().trim()) != "")
                                session.send("q=1004|" + player.username + "|" + player.password + "|" + platform + "|" + player.userId + "|" + escape(midlet.messageField.getString()) + "|");
                            handleResponse(1004);
                            if(hasError)
                            {
                                // On failure the form is shown again and nextScreen 34 makes
                                // changeScreen return to that screen.
                                showNewUserForm();
                                nextScreen = 34;
                            } else
                            {
                                lobbyAction = 0;
                            }
                        }
                        // If the name request above failed, hasError is still true here, so the
                        // 1001 step is skipped and the thread ends with nextScreen 34.
                        if(!hasError)
                        {
                            // The fixed fields 8, 0 and 0 go after the user id.
                            session.send("q=1001|" + player.username + "|" + player.password + "|" + platform + "|" + player.userId + "|8|0|0|");
                            handleResponse(1001);
                            if(!hasError)
                            {
                                // With the list loaded, lobby polling starts: pending requests are
                                // dropped and 300 is sent repeatedly.
                                session.cancelPending();
                                NetworkClient.resetQueue();
                                session.sendRepeated("q=300|" + player.username + "|" + player.password + "|" + platform + "|" + player.userId + "|0|", 10);
                            }
                            if(hasError)
                                nextScreen = 12;
                        }
                    }
                }
                catch(Exception ex) { }
                // Runs even after a swallowed exception, so the worker always ends by switching to
                // whatever nextScreen holds at that point, not necessarily the requested screen.
                changeScreen(nextScreen);
            }

            // The screen the worker ends on. The branches above may change it.
            public int nextScreen;

            {
                
                // An anonymous class has no constructor, so this initializer copies the requested
                // screen.
                nextScreen = screen;
            }
        };
        worker.start();
    }

    // Covers the screen with the wipe, which then starts the task for the given screen.
    public final void switchScreen(int screen)
    {
        screenShown = false;
        // KeyInput runs the full-screen wipe. When it ends, the timer sees poll() return 1 with
        // this screen as the target and calls startTask(screen).
        KeyInput.setArea(0, 0, 176, 204, 6, screen);
    }

    // Transition to a given screen state, release old resources,
    // load assets for the new screen.
    public final void changeScreen(int screen)
    {
        // Entering a game resets the board and clears any lobby action.
        if(screen == 90 || screen == 91)
        {
            lobbyAction = 0;
            resetGame();
        }
        if(screen == 11)
        {
            try
            {
                Thread.sleep(30L);
            }
            catch(Exception ex) { }
            String gid = "";
            try
            {
                // Player ids come from the application properties gid and uid; if reading fails,
                // the player gets whatever gid was read and an empty uid.
                gid = midlet.getAppProperty("gid");
                player = new PlayerInfo(gid, midlet.getAppProperty("uid"));
            }
            catch(Exception e)
            {
                player = new PlayerInfo(gid, "");
            }
            try
            {
                if(backgroundImage == null)
                    backgroundImage = Image.createImage("/Mainlogo3.png");
                if(titleImage == null)
                    titleImage = Image.createImage("/Mtitle.png");
                if(bottomBanner == null)
                    bottomBanner = Image.createImage("/Ozura.png");
                if(redImage == null)
                    redImage = Image.createImage("/Red.png");
                if(yellowImage == null)
                    yellowImage = Image.createImage("/Yellow.png");
                if(blueImage == null)
                    blueImage = Image.createImage("/Blue.png");
                if(arrowImages == null)
                {
                    arrowImages = new Image[4];
                    byte pBytes[] = ImageLoader.loadBytes("/LRUD.p");
                    byte dBytes[] = ImageLoader.loadBytes("/LRUD.d");
                    arrowImages[0] = ImageLoader.createImage(7, 7, 6, dBytes, pBytes, 0, 0, 0, 0);
                    arrowImages[1] = ImageLoader.createImage(7, 7, 6, dBytes, pBytes, 0, 2, 0, 0);
                    arrowImages[2] = ImageLoader.createImage(7, 7, 6, dBytes, pBytes, 0, 1, 0, 0);
                    arrowImages[3] = ImageLoader.createImage(7, 7, 6, dBytes, pBytes, 0, 3, 0, 0);
                }
            }
            catch(Exception exception)
            {
                System.out.println("Image not found\n" + exception);
            }
            try
            {
                Thread.sleep(30L);
            }
            catch(Exception ex) { }
            // The intro starts track 0 of the music.
            midiPlayer.playTrack(0, 50, 0, -1);

            // Seeds the generator that later screens use to pick the corner image.
            random = new Random(System.currentTimeMillis());
            // Staggered starts: each value drops about 46 px a frame, so the pieces slide in one
            // after another, with the title last.
            dragOffset = 180;
            dragState = 270;
            centerSlideY = 360;
            titleSlideY = 450;
            tick = 0;
            System.gc();
            // The display switches to this canvas, and GameLoop's logo and the midlet's gameLoop
            // reference are dropped.
            midlet.display.setCurrent(midlet.gameCanvas);
            GameLoop.companyLogo = null;
            midlet.gameLoop = null;
        }
        else
        if(screen == 12)
        {
            // Menu: the selector starts closed at 0 and opens on the timer, and inputReady stays
            // false until it reaches 90.
            selectorSlideX = 0;
            try
            {
                releaseImages();
                if(backgroundImage == null)
                    backgroundImage = Image.createImage("/Mainlogo3.png");
                if(titleImage == null)
                    titleImage = Image.createImage("/Mtitle.png");
                if(bottomBanner == null)
                    bottomBanner = Image.createImage("/Ozura.png");
                if(redImage == null)
                    redImage = Image.createImage("/Red.png");
                if(yellowImage == null)
                    yellowImage = Image.createImage("/Yellow.png");
                if(blueImage == null)
                    blueImage = Image.createImage("/Blue.png");
                if(swordImage == null)
                    swordImage = Image.createImage("/Sword.png");
                if(swordCoverImage == null)
                    swordCoverImage = Image.createImage("/Swordcover.png");
                if(lightImage == null)
                    lightImage = Image.createImage("/Light.png");
                if(borderFrames == null)
                {
                    borderFrames = new Image[4];
                    byte pBytes[] = ImageLoader.loadBytes("/Border.p");
                    byte dBytes[] = ImageLoader.loadBytes("/Border.d");
                    for(int i = 0; i < 4; i++)
                        borderFrames[i] = ImageLoader.createImage(34, 22, 3, dBytes, pBytes, 0, i * 2, 0, 0);
                }
                if(arrowImages == null)
                {
                    arrowImages = new Image[4];
                    byte pBytes[] = ImageLoader.loadBytes("/LRUD.p");
                    byte dBytes[] = ImageLoader.loadBytes("/LRUD.d");
                    arrowImages[0] = ImageLoader.createImage(7, 7, 6, dBytes, pBytes, 0, 0, 0, 0);
                    arrowImages[1] = ImageLoader.createImage(7, 7, 6, dBytes, pBytes, 0, 2, 0, 0);
                    arrowImages[2] = ImageLoader.createImage(7, 7, 6, dBytes, pBytes, 0, 1, 0, 0);
                    arrowImages[3] = ImageLoader.createImage(7, 7, 6, dBytes, pBytes, 0, 3, 0, 0);
                }
            }
            catch(Exception exception1)
            {
                System.out.println("Image not found\n" + exception1);
            }
            // The labels are built only once, so the sound label keeps its state. On later visits
            // track 0 restarts instead.
            if(menuItems != null)
                midiPlayer.playTrack(0, 50, 0, -1);
            else
                menuItems = (new String[] {
                    "\u5355\u4eba\u6e38\u620f", "\u8054\u673a\u6e38\u620f", "\u9ad8\u5206\u699c", "\u58f0\u97f3(\u5f00)", "\u516c\u53f8\u4fe1\u606f", "\u5e2e\u52a9", "Mostar\u4e3b\u9875", "\u9080\u8bf7", "\u9000\u51fa"
                });
            // All the intro slides are zeroed, so the menu draws its pieces in place.
            wobbleX = wobbleY = 0;
            dragOffset = 0;
            dragState = titleSlideY = centerSlideY = 0;
            selectorOpening = true;
            inputReady = false;
            tick = 0;
            autoPlacing = false;
        }
        else
        if (screen == 44)
        {
            // The notice always opens on its first page.
            loadHelpText(screen);
            noticePage = 0;
        }
        else
        if(screen == 42 || screen == 41 || screen == 60 || screen == 50 || screen == 70)
        {
            releaseImages();
            if(screen != 50 && screen != 70)
                loadHelpText(screen);
            try
            {
                if(screen == 42 && GameLoop.companyLogo == null)
                    GameLoop.companyLogo = Image.createImage("/CompanyLogo.i");
            }
            catch(Exception ex) { }
            // The corner figure starts 180 px left of the right edge and slides into place from
            // there.
            dragState = 180;
            dragOffset = 0;
            wobbleX = wobbleY = 0;
            inputReady = true;
            // random is only created in the screen 11 branch, so this screen needs that branch to
            // have run first. The remainders 0, 1 and 2 pick corner images 1, 2 and
            // 0.
            switch(Math.abs(random.nextInt() % 3))
            {
            case 0:
                cornerImageIndex = 1;
                break;

            case 1:
                cornerImageIndex = 2;
                break;

            default:
                cornerImageIndex = 0;
                break;
            }
            pauseMenuIndex = 0;
            scrollOffset = 0;
            try
            {
                if(backgroundImage == null)
                    backgroundImage = Image.createImage("/Mainlogo3.png");
                if(titleImage == null)
                    titleImage = Image.createImage("/Mtitle.png");
                if(borderFrames == null)
                {
                    borderFrames = new Image[4];
                    byte pBytes[] = ImageLoader.loadBytes("/Border.p");
                    byte dBytes[] = ImageLoader.loadBytes("/Border.d");
                    for(int i = 0; i < 4; i++)
                        borderFrames[i] = ImageLoader.createImage(34, 22, 3, dBytes, pBytes, 0, i * 2, 0, 0);
                }
                if(arrowImages == null)
                {
                    arrowImages = new Image[4];
                    byte pBytes[] = ImageLoader.loadBytes("/LRUD.p");
                    byte dBytes[] = ImageLoader.loadBytes("/LRUD.d");
                    arrowImages[0] = ImageLoader.createImage(7, 7, 6, dBytes, pBytes, 0, 0, 0, 0);
                    arrowImages[1] = ImageLoader.createImage(7, 7, 6, dBytes, pBytes, 0, 2, 0, 0);
                    arrowImages[2] = ImageLoader.createImage(7, 7, 6, dBytes, pBytes, 0, 1, 0, 0);
                    arrowImages[3] = ImageLoader.createImage(7, 7, 6, dBytes, pBytes, 0, 3, 0, 0);
                }
                if(redImage == null)
                    redImage = Image.createImage("/Red.png");
                if(yellowImage == null)
                    yellowImage = Image.createImage("/Yellow.png");
                if(blueImage == null)
                    blueImage = Image.createImage("/Blue.png");
            }
            catch(Exception ex) { }
            tick = 0;
        }
        else
        if(screen == 33)
        {
            // The request screen runs run() on a new thread, which becomes requestThread.
            requestThread = new Thread(this);
            requestThread.start();
        }
        else
        if(screen == 35)
        {
            // Lobby: opens on the player tab, with every panel and the menu closed.
            challengerTab = true;
            lobbyMenuOpen = false;
            selectedPlayer = chatScroll = 0;
            listOffset = 0;
            acceptingChallenges = true;
            rankingPanelPhase = 0;
            statsPanelPhase = 0;
            challengePanelPhase = -1;
            blinkTimer = 0;
            challengePending = false;
            acceptChosen = false;
            replyPanelPhase = startPanelPhase = -1;
            accepted = false;
        }
        else
        if(screen == 20)
            try
            {
                // Exit splash: the logo images are loaded, and the timer ends the application two
                // seconds after this screen shows.
                releaseImages();
                GameLoop.companyLogo = Image.createImage("/CompanyLogo.i");
                GameLoop.companyLogoCaption = Image.createImage("/CompanyLogo2.png");
                midiPlayer.loadTracks();
            }
            catch(Exception ex) { }
        // Screen 20 keeps the current wipe; every other screen is revealed by a full 176x204 wipe.
        if (screen != 20)
        {
            KeyInput.setArea(0, 0, 176, 204, 6, 0);
        }
        // screenState changes only after loading, so paint and the timer never see the new screen
        // without its images.
        screenState = screen;
        repaint();
        serviceRepaints();
        System.gc();
    }

    /**
     * Drops references only, and only to the fields listed; talkImage, talkImage2, effectsOutImage,
     * swordImage, swordCoverImage, lightImage and fightArrowImage survive, so the null checks in
     * the loaders keep the loaded copies.
     */
    public final void releaseImages()
    {
        try
        {
            
            if (backgroundImage != null)
            {
                backgroundImage = null;
            }
            if (arrowImages != null)
            {
                for(int i = 0; i < 4; i++)
                    arrowImages[i] = null;
    
                arrowImages = null;
            }
            if (attackImages != null)
            {
                for(int i = 0; i < 3; i++)
                    attackImages[i] = null;
    
                attackImages = null;
            }
            if (defenseImages != null)
            {
                for(int i = 0; i < 3; i++)
                    defenseImages[i] = null;
    
                defenseImages = null;
            }
            if (borderFrames != null)
            {
                for(int i = 0; i < 4; i++)
                    borderFrames[i] = null;
    
                borderFrames = null;
            }
            if (effectImages != null)
            {
                effectImages[0] = null;
                effectImages[1] = null;
                effectImages[2] = null;
                effectImages = null;
            }
            if (effectImagesB != null)
            {
                effectImagesB[0] = null;
                effectImagesB[1] = null;
                effectImagesB[2] = null;
                effectImagesB = null;
            }
            if (fightBackgroundImage != null)
                fightBackgroundImage = null;
            if (infoSideImage2 != null)
                infoSideImage2 = null;
            if (cloakImage != null)
                cloakImage = null;
            if (boxItemsImage != null)
                boxItemsImage = null;
            if (battleBackgroundImage != null)
                battleBackgroundImage = null;
            if (blueBackImage != null)
                blueBackImage = null;
            if (goldBackImage != null)
                goldBackImage = null;
            if (robeImage != null)
                robeImage = null;
            if (redFacingImage != null)
                redFacingImage = null;
            if (infoSideImage != null)
                infoSideImage = null;
            if (yellowImage != null)
                yellowImage = null;
            if (markerImage != null)
                markerImage = null;
            if (redImage != null)
                redImage = null;
            if (bottomBanner != null)
                bottomBanner = null;
            if (blueImage != null)
                blueImage = null;
            if (borderFrames != null)
                borderFrames = null;
            if (contentLines != null)
                contentLines = null;
            if (titleImage != null)
                titleImage = null;
        }
        catch(Exception ex)
        {
        }
        // A collection is requested once the references are gone.
        System.gc();
    }

    // Draws one frame: the board with its move and battle animations, the result and deploy
    // screens, the pause menu, the message bar and the help box.
    private void renderScene() {
        try {
            // Every narrowed clip below is reset to this full 176x204 area; a drawImage after a
            // narrowed clip without the reset would be cut off.
            graphics.setClip(0, 0, 176, 204);
            // Background first, then the message bar band from y 166 with its red rules and the
            // two side pieces.
            graphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(255, 245, 214);
            graphics.fillRect(0, 166, 176, 36);
            graphics.setColor(197, 0, 0);
            graphics.fillRect(0, 167, 176, 1);
            graphics.fillRect(0, 200, 176, 1);
            graphics.drawImage(infoSideImage, 0, 164, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(infoSideImage2, 166, 164, Graphics.TOP | Graphics.LEFT);
            // The skip prompt replaces the board while it is up.
            if (this.askSkipTutorial) {
                graphics.setColor(255, 245, 214);
                graphics.fillRect(0, 62, 176, 80);
                graphics.setColor(197, 0, 0);
                graphics.drawRect(0, 62, 176, 80);
                TextDrawer.drawOutlined("\u7565\u8fc7\u6559\u7a0b?", 88, 74, 2, 1);
                TextDrawer.drawOutlined("\u662f", 88, 100, 2, 1);
                TextDrawer.drawOutlined("\u5426", 88, 125, 2, 1);
                // The frame sits on the first option at y 91 when skipTutorialChosen is set, and 25
                // px lower on the second otherwise.
                graphics.drawRect(3, 91 + (this.skipTutorialChosen ? 0 : 25), 169, 21);
            } else if (!autoPlacing) {
                for (int row = 0; row < 6; ++row) {
                    for (int col = 0; col < 6; ++col) {
                        this.drawX = 17 + col * 24;
                        this.drawY = 3 + row * 24;
                        // Band choice: own pieces use band type, with or without the flag.
                        // Unflagged enemy pieces use band type + 1, and flagged enemy pieces band
                        // 0. For example, own 112 and enemy 21 both give 192 px, and enemy 121
                        // gives 0.
                        if (board[row][col] != 0) {
                            if (board[row][col] % 100 / 10 == this.myCellType) {
                                this.rankOffset = board[row][col] % 10 * 96;
                            } else if (board[row][col] / 10 == this.enemyCellType) {
                                this.rankOffset = (board[row][col] % 10 + 1) * 96;
                            } else if (board[row][col] % 100 / 10 == this.enemyCellType) {
                                this.rankOffset = 0;
                            }
                            // moveSlideStep counts down while the piece on the cursor square slides
                            // toward the destination (targetCol, targetRow). The shift is 7 px
                            // per step, so moveSlideStep 4, 3, 2 and 1 give 7, 14, 21 and 28 px.
                            if (this.moveSlideStep > 0 && col == cursorCol && row == cursorRow) {
                                if (cursorCol > targetCol) {
                                    this.drawX -= 7 * (5 - this.moveSlideStep);
                                } else if (cursorCol < targetCol) {
                                    this.drawX += 7 * (5 - this.moveSlideStep);
                                } else if (cursorRow > targetRow) {
                                    this.drawY -= 7 * (5 - this.moveSlideStep);
                                } else if (cursorRow < targetRow) {
                                    this.drawY += 7 * (5 - this.moveSlideStep);
                                }
                                if (tutorialStep == 4 && captureFlag && moveSlideStep == 4) {
                                    tutorialStep = 5;
                                    loadHelpText(90);
                                    helpShown = true;
                                }
                                // The slide uses frames 32 and 64 of the band, so the piece steps
                                // while it moves.
                                if (this.moveSlideStep == 4 || this.moveSlideStep == 1) {
                                    this.rankOffset += 32;
                                } else if (this.moveSlideStep == 2 || this.moveSlideStep == 3) {
                                    this.rankOffset += 64;
                                }
                                // The slide holds while the battle plays or the help box is up.
                                if (battleFrame == 0 && !helpShown) {
                                    --this.moveSlideStep;
                                }
                                // moveSlideStep is pinned at 2 after the decrement, so the step at
                                // moveSlideStep 1 below cannot run until enemyTieType is set or
                                // tieChoiceSent drops.
                                if (screenState == 91 && enemyTieType == -1 && tieChoiceSent) {
                                    this.moveSlideStep = 2;
                                }
                                // Resolves the fight on the last slide step. On the player's turn,
                                // myFighter* holds the source square and enemyFighter* the
                                // destination; on the other turn the roles swap.
                                if (captureFlag && this.moveSlideStep == 1 && battleFrame == 0 && !helpShown) {
                                    if (myTurn) {
                                        enemyFighterCol = targetCol;
                                        enemyFighterRow = targetRow;
                                        myFighterCol = cursorCol;
                                        myFighterRow = cursorRow;
                                    } else {
                                        myFighterCol = targetCol;
                                        myFighterRow = targetRow;
                                        enemyFighterCol = cursorCol;
                                        enemyFighterRow = cursorRow;
                                    }
                                    // The squares at (myStarCol, myStarRow) and (enemyStarCol,
                                    // enemyStarRow) fight as rank 5. Once fought, their markers
                                    // become -1, so each counts only once.
                                    if (myFighterRow == myStarRow && myFighterCol == myStarCol) {
                                        myFighterType = 5;
                                        myStarCol = -1;
                                        myStarRow = -1;
                                    } else {
                                        myFighterType = board[myFighterRow][myFighterCol] % 10;
                                    }
                                    if (enemyFighterRow == enemyStarRow && enemyFighterCol == enemyStarCol) {
                                        enemyFighterType = 5;
                                        enemyStarCol = -1;
                                        enemyStarRow = -1;
                                    } else if (enemyTieType >= 0) {
                                        enemyFighterType = enemyTieType;
                                        board[enemyFighterRow][enemyFighterCol] = enemyTieType + 20;
                                        enemyTieType = -1;
                                    } else {
                                        enemyFighterType = board[enemyFighterRow][enemyFighterCol] % 10;
                                    }
                                    // Against the phone, an enemy attacker that is still flagged
                                    // is re-typed just under half the time. The draw must exceed
                                    // 50, which 49 of the values 0 to 99 do. It gets the type that
                                    // beats the player's fighter: 0 meets 2, 1 meets 0, 2 meets 1.
                                    if (!myTurn && board[enemyFighterRow][enemyFighterCol] > 100 && screenState != 91 && Math.abs(random.nextInt() % 100) > 50) {
                                        switch (myFighterType) {
                                            case 0:
                                                enemyFighterType = 2;
                                                break;
                                            case 1:
                                                enemyFighterType = 0;
                                                break;
                                            case 2:
                                                enemyFighterType = 1;
                                                break;
                                            default:
                                                break;
                                        }
                                        board[enemyFighterRow][enemyFighterCol] = enemyFighterType + 20;
                                    }
                                    // Rank 5 beats any real rank and turns into the rank that beats
                                    // its opponent: enemyFighterType 0 gives 2, 1 gives 0, 2 gives
                                    // 1. It is written back with side 1. The next branch does the
                                    // same for a rank-5 enemy piece, with side 2.
                                    if (myFighterType == 5 && enemyFighterType != 5) {
                                        enemyPieceLost = true;
                                        if (enemyFighterType == 0) {
                                            myFighterType = 2;
                                        } else if (enemyFighterType == 1) {
                                            myFighterType = 0;
                                        } else {
                                            myFighterType = 1;
                                        }
                                        board[myFighterRow][myFighterCol] = myFighterType + 10;
                                    } else if (enemyFighterType == 5 && myFighterType != 5) {
                                        myPieceLost = true;
                                        if (myFighterType == 0) {
                                            enemyFighterType = 2;
                                        } else if (myFighterType == 1) {
                                            enemyFighterType = 0;
                                        } else {
                                            enemyFighterType = 1;
                                        }
                                        board[enemyFighterRow][enemyFighterCol] = enemyFighterType + 20;
                                    } else if (myFighterType == enemyFighterType) {
                                        if (myFighterType == 5) {
                                            myFighterType = 0;
                                            enemyFighterType = 0;
                                        }
                                        tieDelay = 5;
                                        attackerType = myFighterType;
                                        tiePickTimer = 150;
                                        textLines[0] = "\u8bf7\u5728 10 \u79d2";
                                        textLines[1] = "\u5185\u9009\u5b9a...";
                                        alignMode = 0;
                                        attackTargetCol = myFighterCol;
                                        attackTargetRow = myFighterRow;
                                        // The phone picks its new type now. Online the pick
                                        // arrives as a 2003 push, so polling is enabled.
                                        if (screenState != 91) {
                                            performAction(4);
                                        } else {
                                            boardReady = true;
                                        }
                                    } else if (myFighterType == 0 && enemyFighterType == 1 || myFighterType == 1 && enemyFighterType == 2 || myFighterType == 2 && enemyFighterType == 0) {
                                        enemyPieceLost = true;
                                    } else {
                                        myPieceLost = true;
                                    }
                                    if (myTurn) {
                                        targetCol = enemyFighterCol;
                                        targetRow = enemyFighterRow;
                                        cursorCol = myFighterCol;
                                        cursorRow = myFighterRow;
                                    } else {
                                        targetCol = myFighterCol;
                                        targetRow = myFighterRow;
                                        cursorCol = enemyFighterCol;
                                        cursorRow = enemyFighterRow;
                                    }
                                    // A fight reveals both pieces, so their 100 flags are removed.
                                    if (board[enemyFighterRow][enemyFighterCol] > 100) {
                                        board[enemyFighterRow][enemyFighterCol] -= 100;
                                    }
                                    if (board[myFighterRow][myFighterCol] > 100) {
                                        board[myFighterRow][myFighterCol] -= 100;
                                    }
                                    // Starts the 24-frame battle, and the slide waits until it
                                    // ends.
                                    battleFrame = 24;
                                }
                                // The move completes on the frame moveSlideStep reaches 0, but not
                                // while a tie is pending. A tie sets neither enemyPieceLost nor
                                // myPieceLost, so only plain moves and decided fights get here.
                                if (this.moveSlideStep == 0 && this.tieDelay == 0) {
                                    if (this.enemyPieceLost || this.myPieceLost || !captureFlag) {
                                        // The winning piece takes the other square.
                                        if (myTurn) {
                                            if (this.myPieceLost) {
                                                board[cursorRow][cursorCol] = board[targetRow][targetCol];
                                            } else {
                                                board[targetRow][targetCol] = board[cursorRow][cursorCol];
                                            }
                                        } else {
                                            if (this.enemyPieceLost) {
                                                board[cursorRow][cursorCol] = board[targetRow][targetCol];
                                            } else {
                                                board[targetRow][targetCol] = board[cursorRow][cursorCol];
                                            }
                                        }
                                        graphics.setClip(this.drawX, this.drawY, 20, 32);
                                        switch (board[targetRow][targetCol] / 10) {
                                            case 1:
                                            case 11: {
                                                if (this.myStarCol == targetCol && this.myStarRow == targetRow && tick % 4 > 1) {
                                                    graphics.drawImage(goldBackImage, this.drawX, this.drawY - this.rankOffset, Graphics.TOP | Graphics.LEFT);
                                                    break;
                                                }
                                                graphics.drawImage(blueBackImage, this.drawX, this.drawY - this.rankOffset, Graphics.TOP | Graphics.LEFT);
                                                break;
                                            }
                                            case 2:
                                            case 12: {
                                                graphics.drawImage(redFacingImage, this.drawX, this.drawY - this.rankOffset, Graphics.TOP | Graphics.LEFT);
                                                break;
                                            }
                                            default:
                                                break;
                                        }
                                        graphics.setClip(0, 0, 176, 204);
                                        if (board[row][col] / 10 == this.myCellType + 10) {
                                            graphics.setClip(this.drawX + 1, this.drawY + 14, 18, 14);
                                            graphics.drawImage(cloakImage, this.drawX + 1, this.drawY + 14, Graphics.TOP | Graphics.LEFT);
                                            graphics.setClip(0, 0, 176, 204);
                                        }
                                        if (this.myGeneralCol == col && this.myGeneralRow == row && board[row][col] % 100 / 10 == this.myCellType) {
                                            graphics.setClip(this.drawX + 1, this.drawY + 15, 18, 14);
                                            graphics.drawImage(robeImage, this.drawX + 1 - (tick % 4 > 1 ? 0 : 18), this.drawY + 15, Graphics.TOP | Graphics.LEFT);
                                            graphics.setClip(0, 0, 176, 204);
                                        }
                                        // The general's marker follows its piece only while the
                                        // source still holds that side's piece, which happens when
                                        // the piece moved freely or won.
                                        if (this.myGeneralCol == cursorCol && this.myGeneralRow == cursorRow && board[cursorRow][cursorCol] % 100 / 10 == this.myCellType) {
                                            this.myGeneralCol = targetCol;
                                            this.myGeneralRow = targetRow;
                                        } else if (this.enemyGeneralCol == cursorCol && this.enemyGeneralRow == cursorRow && board[cursorRow][cursorCol] % 100 / 10 == this.enemyCellType) {
                                            this.enemyGeneralCol = targetCol;
                                            this.enemyGeneralRow = targetRow;
                                        }
                                    }
                                    // The source square is emptied last, after the winner was
                                    // copied.
                                    board[cursorRow][cursorCol] = 0;
                                    // Star markers move with the square whether or not their piece
                                    // won.
                                    if (this.myStarCol == cursorCol && this.myStarRow == cursorRow) {
                                        this.myStarCol = targetCol;
                                        this.myStarRow = targetRow;
                                    } else if (this.enemyStarCol == cursorCol && this.enemyStarRow == cursorRow) {
                                        this.enemyStarCol = targetCol;
                                        this.enemyStarRow = targetRow;
                                    }
                                    // Landing on (enemyMineCol, enemyMineRow) with an own piece, or
                                    // on (myMineCol, myMineRow) with an enemy piece, sets the
                                    // outcome flag. It also starts the 6-tick arrow on that square.
                                    // The marker is cleared, so this fires once.
                                    if (this.enemyMineCol == targetCol && this.enemyMineRow == targetRow && board[targetRow][targetCol] % 100 / 10 == this.myCellType) {
                                        this.myPieceLost = true;
                                        this.attackDirection = 2;
                                        this.attackCol = this.enemyMineCol;
                                        this.attackRow = this.enemyMineRow;
                                        this.enemyMineCol = -1;
                                        this.enemyMineRow = -1;
                                        this.attackTimer = 6;
                                    } else if (this.myMineCol == targetCol && this.myMineRow == targetRow && board[targetRow][targetCol] % 100 / 10 == this.enemyCellType) {
                                        this.enemyPieceLost = true;
                                        this.attackDirection = 2;
                                        this.attackCol = this.myMineCol;
                                        this.attackRow = this.myMineRow;
                                        this.myMineCol = -1;
                                        this.myMineRow = -1;
                                        this.attackTimer = 6;
                                    }
                                    // Each side's score drops by one per lost piece, and straight
                                    // to 0 when the lost piece is the tracked one. For the enemy,
                                    // the losing square is the destination on the player's turn and
                                    // the source otherwise, which is why the checked square depends
                                    // on myTurn.
                                    if (this.enemyPieceLost) {
                                        enemyPieceCount--;
                                        if (this.enemyGeneralCol == targetCol && this.enemyGeneralRow == targetRow && myTurn || this.enemyGeneralCol == cursorCol && this.enemyGeneralRow == cursorRow && !myTurn) {
                                            enemyPieceCount = 0;
                                        }
                                    }
                                    if (this.myPieceLost) {
                                        myPieceCount--;
                                        if (this.myGeneralCol == cursorCol && this.myGeneralRow == cursorRow && myTurn || this.myGeneralCol == targetCol && this.myGeneralRow == targetRow && !myTurn) {
                                            myPieceCount = 0;
                                        }
                                    }
                                    // End of the move: the turn passes and every per-move flag is
                                    // reset.
                                    cursorRow = targetRow;
                                    cursorCol = targetCol;
                                    myTurn = !myTurn;
                                    aiMoveDelay = 8;
                                    turnTimer = 0;
                                    inputReady = true;
                                    pieceSelected = false;
                                    tiePickTimer = 0;
                                    captureFlag = false;
                                    enemyPieceLost = false;
                                    myPieceLost = false;
                                    // Online, polling resumes for the next move.
                                    if (screenState == 91) {
                                        boardReady = true;
                                    }
                                    if (!myTurn) {
                                        turnCount++;
                                    }
                                    // On the player's turn the cursor starts at (lastMoveCol,
                                    // lastMoveRow), or at column 0, row 4 while those are -1.
                                    if (myTurn) {
                                        cursorRow = lastMoveRow == -1 ? 4 : lastMoveRow;
                                        cursorCol = lastMoveCol == -1 ? 0 : lastMoveCol;
                                    }
                                }
                            }
                            // board / 10 is 1 or 11 for own pieces (11 when flagged) and 2 or 12
                            // for enemy pieces. The 20x32 clip shows one frame of the band.
                            graphics.setClip(this.drawX, this.drawY, 20, 32);
                            switch (board[row][col] / 10) {
                                case 1:
                                case 11: {
                                    // The rank-5 piece blinks, because tick % 4 > 1 shows
                                    // the badge on 2 of every 4 frames.
                                    if (this.myStarCol == col && this.myStarRow == row && tick % 4 > 1) {
                                        graphics.drawImage(goldBackImage, this.drawX, this.drawY - this.rankOffset, Graphics.TOP | Graphics.LEFT);
                                        break;
                                    }
                                    graphics.drawImage(blueBackImage, this.drawX, this.drawY - this.rankOffset, Graphics.TOP | Graphics.LEFT);
                                    break;
                                }
                                case 2:
                                case 12: {
                                    graphics.drawImage(redFacingImage, this.drawX, this.drawY - this.rankOffset, Graphics.TOP | Graphics.LEFT);
                                    break;
                                }
                                default:
                                    break;
                            }
                            graphics.setClip(0, 0, 176, 204);
                            // Flagged own pieces get the cloak overlay on their lower half.
                            if (board[row][col] / 10 == this.myCellType + 10) {
                                graphics.setClip(this.drawX + 1, this.drawY + 14, 18, 14);
                                graphics.drawImage(cloakImage, this.drawX + 1, this.drawY + 14, Graphics.TOP | Graphics.LEFT);
                                graphics.setClip(0, 0, 176, 204);
                            }
                            if (this.myGeneralCol == col && this.myGeneralRow == row) {
                                graphics.setClip(this.drawX + 1, this.drawY + 15, 18, 14);
                                // robeImage holds two 18 px frames side by side, and the -18
                                // shift swaps them every 2 frames.
                                graphics.drawImage(robeImage, this.drawX + 1 - (tick % 4 > 1 ? 0 : 18), this.drawY + 15, Graphics.TOP | Graphics.LEFT);
                                graphics.setClip(0, 0, 176, 204);
                            }
                        }
                        // While the drop arrow runs, the cursor uses the frames at 40/60 px
                        // instead of 0/20. tick % 6 > 3 shows the first frame on 2 of every
                        // 6 frames.
                        if (this.dropOffset > 0) {
                            if (cursorCol == col && cursorRow == row) {
                                graphics.setClip(this.drawX, this.drawY + 18, 20, 15);
                                graphics.drawImage(markerImage, this.drawX - (tick % 6 > 3 ? 40 : 60), this.drawY + 18, Graphics.TOP | Graphics.LEFT);
                                graphics.setClip(0, 0, 176, 204);
                            }
                        } else {
                            if (cursorCol == col && cursorRow == row) {
                                graphics.setClip(this.drawX, this.drawY + 18, 20, 15);
                                graphics.drawImage(markerImage, this.drawX - (tick % 6 > 3 ? 0 : 20), this.drawY + 18, Graphics.TOP | Graphics.LEFT);
                                graphics.setClip(0, 0, 176, 204);
                            }
                            // The aimed square shows the second pair of marker frames.
                            if (pieceSelected && targetCol == col && targetRow == row) {
                                graphics.setClip(this.drawX, this.drawY + 18, 20, 15);
                                graphics.drawImage(markerImage, this.drawX - (tick % 6 > 3 ? 40 : 60), this.drawY + 18, Graphics.TOP | Graphics.LEFT);
                                graphics.setClip(0, 0, 176, 204);
                            }
                        }
                        // A timed arrow uses the 32 px row chosen by attackDirection; otherwise
                        // the (myMineCol, myMineRow) square shows row 0. The continue keeps a
                        // square from getting both.
                        if (this.attackCol == col && this.attackRow == row && this.attackTimer > 0) {
                            // Each arrow row is 32 px tall and attackDirection - 1 picks the row,
                            // so a mine at direction 2 shows row 1 and later rows play as the
                            // counter climbs.
                            graphics.setClip(col * 24 + 14, row * 24 + 3, 34, 32);
                            graphics.drawImage(fightArrowImage, col * 24 + 12, row * 24 + 3 - (this.attackDirection - 1) * 32, Graphics.TOP | Graphics.LEFT);
                            graphics.setClip(0, 0, 176, 204);
                            continue;
                        }
                        // The player's own mine stays visible on its square. The other side's mine
                        // is not drawn here.
                        if (this.myMineCol != col || this.myMineRow != row) continue;
                        graphics.setClip(col * 24 + 14, row * 24 + 3, 34, 32);
                        graphics.drawImage(fightArrowImage, col * 24 + 12, row * 24 + 3, Graphics.TOP | Graphics.LEFT);
                        graphics.setClip(0, 0, 176, 204);
                    }
                }
                // The box falls only on box turns. On its first frame (170) a running tutorial
                // jumps to step 7.
                if (this.dropOffset > 0 && turnCount % 5 == 0) {
                    if (tutorialStep > 0 && tutorialStep < 9 && this.dropOffset == 170) {
                        tutorialStep = 7;
                        loadHelpText(90);
                        helpShown = true;
                    }
                    // Drop example: dropOffset goes 170, 135, 100, 65, 30, then -5, which is
                    // clamped to 1. The box appears at y 4 and lands at y 173 after six frames.
                    graphics.setClip(15, 174 - this.dropOffset, 20, 20);
                    // boxItem picks the 20 px frame: 1 gives offset 0, and 2 gives -20.
                    graphics.drawImage(boxItemsImage, 15 - (this.boxItem - 1) * 20, 174 - this.dropOffset, Graphics.TOP | Graphics.LEFT);
                    this.dropOffset -= 35;
                    if (this.dropOffset < 1) {
                        this.dropOffset = 1;
                        if (!pauseOpening) {
                            inputReady = true;
                        }
                    }
                }
                if (battleFrame > 0 && !helpShown) {
                    if (battleFrame == 24) {
                        // The fighters start off screen and close in. Thirteen frames of ±3 (24 to
                        // 12) take leftSlideX from -40 to -1 and rightSlideX from 161 to 122. Frame
                        // 11 moves them to 5 and 116, and frame 10 to 12 and 79. From 9 down they
                        // drift 1 px per frame, and the loser is pushed back 3 px net per frame.
                        this.leftSlideX = -40;
                        this.rightSlideX = 161;
                    }
                    // The battle band opens as a 4 px strip (frames 24 to 22), then 16 px (frame
                    // 21), then the full 68 px.
                    if (battleFrame > 21) {
                        graphics.setClip(0, 96, 176, 4);
                    } else if (battleFrame > 20) {
                        graphics.setClip(0, 92, 176, 16);
                    } else {
                        graphics.setClip(0, 62, 176, 68);
                    }
                    graphics.drawImage(battleBackgroundImage, 0, 62, Graphics.TOP | Graphics.LEFT);
                    if (battleFrame > 11) {
                        this.animStage = 0;
                        this.leftSlideX += 3;
                        this.rightSlideX -= 3;
                    } else if (battleFrame > 10) {
                        this.animStage = 1;
                        this.leftSlideX += 6;
                        this.rightSlideX -= 6;
                    } else if (battleFrame > 9) {
                        this.animStage = 2;
                        this.leftSlideX += 7;
                        this.rightSlideX -= 37;
                    } else {
                        ++this.leftSlideX;
                        --this.rightSlideX;
                        if (battleFrame < 13) {
                            if (this.enemyPieceLost) {
                                this.rightSlideX += 4;
                            }
                            if (this.myPieceLost) {
                                this.leftSlideX -= 4;
                            }
                        }
                    }
                    // During a tie the fighters stand in fixed places and meet at x 88.
                    if (this.tieDelay > 0 && battleFrame <= 9) {
                        this.leftSlideX = 88 - this.attackWidths[this.myFighterType * 4 + 2];
                        this.rightSlideX = 88;
                    }
                    if (battleFrame > 9) {
                        // The attacker label's right edge sits at (20 -
                        // battleFrame) * 10, which is -40 at frame 24 and 100 at frame 10; the
                        // defender label mirrors it from the right.
                        graphics.drawImage(effectImages[this.myFighterType], 0 + (20 - battleFrame) * 10, 65, Graphics.TOP | Graphics.RIGHT);
                        graphics.drawImage(effectImagesB[this.enemyFighterType], 176 - (20 - battleFrame) * 10, 65, Graphics.TOP | Graphics.LEFT);
                        graphics.setClip(this.leftSlideX, 65, this.attackWidths[this.myFighterType * 4 + this.animStage], 60);
                        graphics.drawImage(attackImages[this.myFighterType], this.leftSlideX - this.attackOffsets[this.myFighterType * 4 + this.animStage], 65, Graphics.TOP | Graphics.LEFT);
                        graphics.setClip(this.rightSlideX, 65, this.attackWidths[this.enemyFighterType * 4 + this.animStage], 60);
                        graphics.drawImage(defenseImages[this.enemyFighterType], this.rightSlideX - this.attackOffsets[this.enemyFighterType * 4 + this.animStage], 65, Graphics.TOP | Graphics.LEFT);
                    } else {
                        // Below frame 10 the loser shows entry 3: my fighter when only
                        // myPieceLost is set, the enemy fighter when only enemyPieceLost is set.
                        graphics.setClip(this.leftSlideX, 65, this.attackWidths[this.myFighterType * 4 + (!this.enemyPieceLost && this.myPieceLost ? 3 : 2)], 60);
                        graphics.drawImage(attackImages[this.myFighterType], this.leftSlideX - this.attackOffsets[this.myFighterType * 4 + (!this.enemyPieceLost && this.myPieceLost ? 3 : 2)], 65, Graphics.TOP | Graphics.LEFT);
                        graphics.setClip(this.rightSlideX, 65, this.attackWidths[this.enemyFighterType * 4 + (!this.myPieceLost && this.enemyPieceLost ? 3 : 2)], 60);
                        graphics.drawImage(defenseImages[this.enemyFighterType], this.rightSlideX - this.attackOffsets[this.enemyFighterType * 4 + (!this.myPieceLost && this.enemyPieceLost ? 3 : 2)], 65, Graphics.TOP | Graphics.LEFT);
                    }
                    graphics.setClip(0, 0, 176, 204);
                    if (--battleFrame <= 0) {
                        battleFrame = 0;
                    }
                    // Frames 9 and 7 flash the whole screen white for the hit.
                    if (battleFrame == 9 || battleFrame == 7) {
                        graphics.setColor(255, 255, 255);
                        graphics.fillRect(0, 0, 176, 204);
                    }
                }
                // Resetting moveSlideStep to 1 holds the mover at its last slide step. The board
                // pass drops it to 0 before the fight check, so the fight is not run again. This
                // block never takes tieDelay below 1, so the tie screen stays until it is
                // reset.
                if (this.tieDelay > 0 && battleFrame == 0) {
                    this.moveSlideStep = 1;
                    // Fires once per tie, on the frame tieDelay is still 5.
                    if (tutorialStep > 0 && tutorialStep < 9 && tutorialStep != 6 && this.tieDelay == 5) {
                        tutorialStep = 6;
                        loadHelpText(90);
                        helpShown = true;
                    }
                    graphics.setClip(0, 62, 176, 68);
                    graphics.drawImage(battleBackgroundImage, 0, 62, Graphics.TOP | Graphics.LEFT);
                    // (176 - width) >> 1 centres the tied piece's sprite, so a width of 40 gives x
                    // 68.
                    graphics.setClip(176 - this.attackWidths[this.attackerType * 4] >> 1, 65, this.attackWidths[this.attackerType * 4], 60);
                    graphics.drawImage(attackImages[this.attackerType], 176 - this.attackWidths[this.attackerType * 4] >> 1, 65, Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(0, 0, 176, 204);
                    // The arrows bob 0 to 2 px outward with tick % 3.
                    graphics.drawImage(arrowImages[3], 43 - tick % 3, 95, Graphics.TOP | Graphics.RIGHT);
                    graphics.drawImage(arrowImages[2], 133 + tick % 3, 95, Graphics.TOP | Graphics.LEFT);
                    if (this.tieDelay > 1) {
                        --this.tieDelay;
                    }
                }
                // attackFrame carries the chosen piece out to the banner and back. Above 11,
                // flyStep = 20 - attackFrame steps from 0 to 8 toward (78, 68), that is x 38 +
                // 8*5 and y 60 + 8. At 11 the count stops here and the arrows show. From 10 down
                // the piece runs back with flyStep = attackFrame.
                if (this.attackFrame > 0) {
                    this.drawX = 17 + this.attackTargetCol * 24;
                    this.drawY = 3 + this.attackTargetRow * 24;
                    // For a piece at column 2, row 4 (drawX 65, drawY 99), the x step is (65 - 38)
                    // / 8 = 3, so eight steps reach only 24. The flyStep 8 case sets the exact 27
                    // and 39, and the piece ends at (78, 68).
                    if (this.attackFrame > 10) {
                        if (this.attackFrame > 11) {
                            this.flyStep = 20 - this.attackFrame;
                            this.flyOffsetX = (this.drawX - 38) / 8 * this.flyStep;
                            this.flyOffsetY = (this.drawY - 60) / 8 * this.flyStep;
                            --this.attackFrame;
                            if (this.flyStep == 8) {
                                this.flyOffsetX = this.drawX - 38;
                                this.flyOffsetY = this.drawY - 60;
                            }
                        }
                        // While attackFrame is above 18 only a 20 px strip of the band is redrawn;
                        // after that, the full 68 px.
                        if (this.attackFrame > 18) {
                            graphics.setClip(0, 65, 176, 20);
                        } else {
                            graphics.setClip(0, 47, 176, 68);
                        }
                        graphics.drawImage(battleBackgroundImage, 0, 47, Graphics.TOP | Graphics.LEFT);
                        graphics.setClip(this.drawX - this.flyOffsetX + this.flyStep * 5, this.drawY - this.flyOffsetY + this.flyStep, 20, 32);
                        // Band attackerType * 96 draws the piece with the tied rank, frame 0.
                        graphics.drawImage(blueBackImage, this.drawX - this.flyOffsetX + this.flyStep * 5, this.drawY - this.flyOffsetY + this.flyStep - this.attackerType * 96, Graphics.TOP | Graphics.LEFT);
                        graphics.setClip(0, 0, 176, 204);
                        // attackFrame 11 is the waiting point. The arrows show there while the
                        // player picks the new type.
                        if (this.attackFrame == 11) {
                            graphics.drawImage(arrowImages[3], 61 - tick % 3, 76, Graphics.TOP | Graphics.LEFT);
                            graphics.drawImage(arrowImages[2], 108 + tick % 3, 76, Graphics.TOP | Graphics.LEFT);
                        }
                    } else {
                        this.flyStep = this.attackFrame;
                        if (this.attackFrame > 0) {
                            this.flyOffsetX = (this.drawX - 38) / 8 * this.flyStep;
                            this.flyOffsetY = (this.drawY - 60) / 8 * this.flyStep;
                            --this.attackFrame;
                            // On the last step the piece is written back with rank attackerType, side 1
                            // and the 100 flag, so attackerType 2 gives 112. When screenState is 91 the
                            // choice is also sent as pipe-separated fields ending in a pipe.
                            if (this.attackFrame == 0) {
                                this.dropOffset = -1;
                                this.textLines[0] = "\u8f6e\u5230\u60a8";
                                this.textLines[1] = "";
                                this.alignMode = 0;
                                board[this.attackTargetRow][this.attackTargetCol] = this.attackerType + 110;
                                if (screenState == 91) {
                                    this.session.sendMessage("q=2004|" + this.player.username + "|" + this.player.password + "|" + this.platform + "|" + this.player.userId + "|" + this.roomId + "|" + this.boxItem + "|" + this.attackTargetCol + "|" + this.attackTargetRow + "|" + this.attackerType + "|");
                                }
                            }
                        }
                        // The full band stays while the piece flies back. After the last step only
                        // a strip is redrawn.
                        if (this.attackFrame > 0) {
                            graphics.setClip(0, 47, 176, 68);
                        } else {
                            graphics.setClip(0, 65, 176, 20);
                        }
                        graphics.drawImage(battleBackgroundImage, 0, 47, Graphics.TOP | Graphics.LEFT);
                        graphics.setClip(this.drawX - this.flyOffsetX + this.flyStep * 5, this.drawY - this.flyOffsetY + this.flyStep, 20, 32);
                        graphics.drawImage(blueBackImage, this.drawX - this.flyOffsetX + this.flyStep * 5, this.drawY - this.flyOffsetY + this.flyStep - this.attackerType * 96, Graphics.TOP | Graphics.LEFT);
                        graphics.setClip(0, 0, 176, 204);
                    }
                }
                if (turnTimer > 0) {
                    // This shows (turnTimer - 12) / 12: 132 shows 10, and anything from 13 to 23
                    // shows 0.
                    TextDrawer.drawOutlined(String.valueOf((turnTimer - 12) / 12), 5, 20, 3, 0);
                }
                // The start banner runs for 12 frames, with two light streaks crossing at 20 and 5
                // px a frame.
                if (countdown > 0) {
                    for (int i = 0; i < 4; ++i) {
                        graphics.drawImage(fightBackgroundImage, i * 44, 79, Graphics.TOP | Graphics.LEFT);
                    }
                    graphics.drawImage(lightImage, tick * 20 % 176, 82, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(lightImage, tick * 5 % 176, 82, Graphics.TOP | Graphics.LEFT);
                    TextDrawer.drawOutlined("\u5f00\u59cb", 88, 87, 3, 1);
                    // Fires once, on the frame the countdown reaches 0, and only from tutorialStep
                    // 3.
                    if (--countdown == 0 && tutorialStep == 3) {
                        tutorialStep = 4;
                        loadHelpText(90);
                        helpShown = true;
                    }
                }
                if (this.paused) {
                    if (this.pauseOpening) {
                        // A grey rect grows, centred on (88, 102), while fading to white. With s =
                        // 2 << (pauseEffectStep + 1) it is 2s wide and 4s tall: 8x16 at step 0 and
                        // 256x512 at step 5, which covers the screen. The grey level (e + 1) * 255
                        // / 6 runs from 42 to 255.
                        if (pauseEffectStep < 6) {
                            this.fadeColor = (pauseEffectStep + 1) * 255 / 6;
                            graphics.setColor(this.fadeColor, this.fadeColor, this.fadeColor);
                            graphics.fillRect(88 - (2 << pauseEffectStep + 1), 102 - (2 << pauseEffectStep + 1) * 2, 2 << pauseEffectStep + 1 << 1, 2 << pauseEffectStep + 1 << 2);
                            ++pauseEffectStep;
                            inputReady = false;
                        } else if (pauseEffectStep < 12) {
                            // Opening steps 6 to 11: the screen fades from white to (235, 220,
                            // 190). The sword slides from x -150 to 0, and its cover from 195 to
                            // 45, plus selectorSlideX.
                            graphics.setColor(255 - (pauseEffectStep - 6) * 4, 255 - (pauseEffectStep - 6) * 7, 255 - (pauseEffectStep - 6) * 13);
                            graphics.fillRect(0, 0, 176, 204);
                            graphics.drawImage(swordImage, -180 + (pauseEffectStep - 5) * 30, 102, Graphics.TOP | Graphics.LEFT);
                            graphics.drawImage(swordCoverImage, 45 + this.selectorSlideX + 150 - (pauseEffectStep - 6) * 30, 110, Graphics.TOP | Graphics.LEFT);
                            ++pauseEffectStep;
                            inputReady = false;
                        } else if (pauseEffectStep == 12) {
                            graphics.setColor(230, 210, 175);
                            graphics.fillRect(0, 0, 176, 204);
                        }
                    } else {
                        // pauseEffectStep is bumped first, so the fade covers steps 1 to 5 and runs
                        // from (202, 184, 154) to (90, 80, 66).
                        ++pauseEffectStep;
                        if (pauseEffectStep < 6) {
                            graphics.setColor(230 - pauseEffectStep * 28, 210 - pauseEffectStep * 26, 176 - pauseEffectStep * 22);
                            graphics.fillRect(0, 0, 176, 204);
                            graphics.drawImage(swordImage, -pauseEffectStep * 45, 102, Graphics.TOP | Graphics.LEFT);
                            graphics.drawImage(swordCoverImage, 45 + pauseEffectStep * 45, 110, Graphics.TOP | Graphics.LEFT);
                        } else if (pauseEffectStep < 12) {
                            graphics.setColor(0, 0, 0);
                            // Closing steps 6 to 11: a black band centred on y 102 narrows. It is
                            // 128 px tall at step 6 and 8 px at step 10.
                            graphics.fillRect(0, 102 - (2 << 10 - pauseEffectStep) * 2, 176, 2 << 10 - pauseEffectStep << 2);
                        } else if (pauseEffectStep == 12) {
                            this.paused = false;
                        }
                    }
                }
                // The menu appears only after the effect reaches 12. shownMenuIndex 0 to 3
                // picks the label, with label 1 taken from menuItems[3].
                if (this.pauseMode == 1 && pauseEffectStep >= 12) {
                    graphics.drawImage(swordImage, 0, 99, Graphics.TOP | Graphics.LEFT);
                    TextDrawer.drawOutlined(this.shownMenuIndex == 0 ? "\u7ee7\u7eed" : (this.shownMenuIndex == 1 ? this.menuItems[3] : (this.shownMenuIndex == 2 ? "\u4e3b\u83dc\u5355" : "\u9000\u51fa")), 88, 113, 2, 1);
                    graphics.drawImage(swordCoverImage, this.selectorSlideX + 45, 107, Graphics.TOP | Graphics.LEFT);
                    TextDrawer.drawOutlined("\u9009\u62e9", 5, 191, 1, 0);
                    TextDrawer.drawOutlined("\u53d6\u6d88", 171, 191, 1, 2);
                } else if (this.pauseMode == 2) {
                    TextDrawer.drawOutlined("\u6682\u505c", 88, 102, 2, 1);
                    TextDrawer.drawOutlined("\u7ee7\u7eed", 5, 191, 1, 0);
                }
            } else {
                for (int row = 0; row < 6; ++row) {
                    for (int col = 0; col < 6; ++col) {
                        this.drawX = 17 + col * 24;
                        this.drawY = 3 + row * 24;
                        if (board[row][col] != 0) {
                            if (board[row][col] % 100 / 10 == this.myCellType) {
                                this.rankOffset = board[row][col] % 10 * 96;
                            } else if (board[row][col] / 10 == this.enemyCellType) {
                                this.rankOffset = (board[row][col] % 10 + 1) * 96;
                            } else if (board[row][col] % 100 / 10 == this.enemyCellType) {
                                this.rankOffset = 0;
                            }
                            // With deployCount 0 this is the result board. Pieces step through
                            // frames 0, 32, 64, 64 and 32 over five ticks, then rest for five.
                            if (this.deployCount == 0) {
                                if (tick % 10 == 1 || tick % 10 == 4) {
                                    this.rankOffset += 32;
                                } else if (tick % 10 == 2 || tick % 10 == 3) {
                                    this.rankOffset += 64;
                                }
                            }
                            graphics.setClip(this.drawX, this.drawY, 20, 32);
                            switch (board[row][col] / 10) {
                                case 1:
                                case 11: {
                                    // A side with no pieces left is not drawn.
                                    if (myPieceCount <= 0) break;
                                    graphics.drawImage(blueBackImage, this.drawX, this.drawY - this.rankOffset, Graphics.TOP | Graphics.LEFT);
                                    break;
                                }
                                case 2:
                                case 12: {
                                    if (enemyPieceCount <= 0) break;
                                    graphics.drawImage(redFacingImage, this.drawX, this.drawY - this.rankOffset, Graphics.TOP | Graphics.LEFT);
                                    break;
                                }
                                default:
                                    break;
                            }
                            graphics.setClip(0, 0, 176, 204);
                            // While the general is being chosen (deployCount 1), the robe shows on
                            // the cursor square as a preview.
                            if (this.deployCount == 1 && cursorCol == col && cursorRow == row) {
                                graphics.setClip(this.drawX + 1, this.drawY + 15, 18, 14);
                                graphics.drawImage(robeImage, this.drawX + 1 - (tick % 4 > 1 ? 0 : 18), this.drawY + 15, Graphics.TOP | Graphics.LEFT);
                                graphics.setClip(0, 0, 176, 204);
                            }
                        }
                    }
                }
                if (!helpShown) {
                    // Online, once our layout is sent, the waiting banner shows the opponent's
                    // name.
                    if (this.layoutSent) {
                        for (int i = 0; i < 4; ++i) {
                            graphics.drawImage(fightBackgroundImage, i * 44, 79, Graphics.TOP | Graphics.LEFT);
                        }
                        graphics.drawImage(lightImage, tick * 20 % 176, 82, Graphics.TOP | Graphics.LEFT);
                        graphics.drawImage(lightImage, tick * 5 % 176, 82, Graphics.TOP | Graphics.LEFT);
                        TextDrawer.drawOutlined("\u7b49\u5f85 " + this.opponentName, 88, 89, 2, 1);
                    }
                    // The soft-key labels follow deployCount: above 1 gives two labels, 0 or below
                    // gives the result screen, and 1 gives one label unless layoutSent is set.
                    if (this.deployCount > 1) {
                        TextDrawer.drawOutlined("\u6d17\u724c", 8, 192, 1, 0);
                        TextDrawer.drawOutlined("\u5b8c\u6210", 168, 192, 1, 2);
                    } else if (this.deployCount <= 0) {
                        for (int i = 0; i < 4; ++i) {
                            graphics.drawImage(fightBackgroundImage, i * 44, 79, Graphics.TOP | Graphics.LEFT);
                        }
                        graphics.drawImage(lightImage, tick * 20 % 176, 82, Graphics.TOP | Graphics.LEFT);
                        graphics.drawImage(lightImage, tick * 5 % 176, 82, Graphics.TOP | Graphics.LEFT);
                        TextDrawer.drawOutlined(myPieceCount > 0 ? "\u4f60\u80dc\u5229\u4e86" : "\u654c\u4eba\u80dc\u5229\u4e86", 88, 87, 3, 1);
                        if (screenState != 91) {
                            TextDrawer.drawOutlined("\u91cd\u542f", 8, 192, 1, 0);
                        }
                        TextDrawer.drawOutlined("\u7ed3\u675f", 168, 192, 1, 2);
                    } else if (!this.layoutSent) {
                        TextDrawer.drawOutlined("\u9009\u62e9", 8, 192, 1, 0);
                    }
                    // Deploy seconds: (252 - 12) / 12 shows 20 at the start.
                    if (deployTimer > 0) {
                        TextDrawer.drawOutlined(String.valueOf((deployTimer - 12) / 12), 88, 72, 3, 1);
                    }
                }
            }
            // The message bar and the chat box draw over the board except while paused or while
            // help is open.
            if (!this.paused && !helpShown) {
                this.drawMessageLines(this.textLines);
                // chatTimer is a frame count, and the box stays up until it has been counted down
                // to 0.
                if (this.chatTimer > 0) {
                    graphics.setColor(255, 245, 215);
                    graphics.fillRect(31, 51, 114, 80);
                    graphics.setColor(0, 0, 0);
                    graphics.drawRect(30, 50, 115, 81);
                    // chatSent picks both the image and its position.
                    graphics.drawImage(this.chatSent ? talkImage : talkImage2, this.chatSent ? 45 : 110, this.chatSent ? 131 : 37, Graphics.TOP | Graphics.LEFT);
                    this.drawParagraph(this.chatMessage, 36, 55, 2);
                    --this.chatTimer;
                }
            }
            if (helpShown && !pauseOpening && !paused) {
                graphics.setColor(255, 245, 214);
                graphics.fillRect(20, 18, 136, 134);
                graphics.setColor(120, 0, 0);
                graphics.drawRect(20, 18, 136, 134);
                // Up to four lines fit; longer help text is shown in two pages.
                int end = this.contentLines.length;
                int start = 0;
                if (end > 4) {
                    if (hasMoreText) {
                        start = 0;
                        end = 4;
                    } else {
                        start = 4;
                        end = this.contentLines.length;
                    }
                }
                for (int line = start; line < end; ++line) {
                    TextDrawer.drawOutlined(this.contentLines[line], 88, 28 + (line - start) * 20, 1, 1);
                }
                TextDrawer.drawOutlined("\u7ee7\u7eed", 88, 139, 1, 1);
            }
        }
        catch (Exception ex) {
            // A drawing failure prints its message at the top of the frame.
            TextDrawer.drawOutlined("" + ex.getMessage(), 88, 5, 1, 1);
        }
    }

    private void drawMessageLines(String text[])
    {
        // The turn banner shows for turnBannerTimer frames, using one per call, and only while
        // countdown is 0 and layoutSent is false.
        if(turnBannerTimer > 0 && countdown == 0 && !layoutSent)
        {
            for(int i = 0; i < 4; i++)
                graphics.drawImage(fightBackgroundImage, i * 44, 89, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(lightImage, tick * 20 % 176, 92, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(lightImage, tick * 5 % 176, 92, Graphics.TOP | Graphics.LEFT);
            TextDrawer.drawOutlined("\u8F6E\u5230\u60A8", 88, 97, 3, 1);
            turnBannerTimer--;
        }
        if(text[0] != null)
            TextDrawer.drawOutlined(text[0], alignMode != 0 ? 40 : 88, 172 + (text[1].equals("") ? 7 : 0), 2, alignMode == 0 ? 1 : 0);
        if(text[1] != null)
            TextDrawer.drawOutlined(text[1], alignMode != 0 ? 40 : 88, 192, 2, alignMode == 0 ? 1 : 0);
    }

    private void drawTitleScreen()
    {
        // 88 is half the 176 px width, so these images are centred.
        graphics.drawImage(backgroundImage, 88, 0, Graphics.TOP | Graphics.HCENTER);
        graphics.drawImage(bottomBanner, 88, 194, Graphics.TOP | Graphics.HCENTER);
        // Screen 11 is the intro, where the pieces slide in and the prompt wobbles. Screen 12 is
        // the menu with the selector.
        if(screenState == 11)
        {
            graphics.drawImage(titleImage, 88, 3 - titleSlideY, Graphics.TOP | Graphics.HCENTER);
            graphics.drawImage(redImage, 4 + dragState, 62, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(yellowImage, 171 - dragOffset, 77, Graphics.TOP | Graphics.RIGHT);
            graphics.drawImage(blueImage, 83, 76 + centerSlideY, Graphics.TOP | Graphics.HCENTER);
            // wobble the caption around a small square
            if(wobbleX == 0 && wobbleY == 0)
            {
                // The offsets run (0,0), (-1,1), (0,-1), (-1,0), (1,1) and back to (0,0), a
                // five-frame loop.
                wobbleY++;
                wobbleX--;
            } else
            if(wobbleX == -1 && wobbleY == 1)
            {
                wobbleY -= 2;
                wobbleX++;
            } else
            if(wobbleX == 0 && wobbleY == -1)
            {
                wobbleY++;
                wobbleX--;
            } else
            if(wobbleX == -1 && wobbleY == 0)
            {
                wobbleX += 2;
                wobbleY++;
            } else
            if(wobbleX == 1 && wobbleY == 1)
            {
                wobbleX--;
                wobbleY--;
            }
            // The prompt appears after 12 ticks, about one second.
            if(tick > 12)
                TextDrawer.drawOutlined("\u4EFB\u610F\u952E", 88 + wobbleX, 164 + wobbleY, 2, 1);
            // slide the title pieces into place
            if(dragState > 0)
                dragState -= 46;
            else
            if(dragState < 0)
                dragState = 0;
            // Each slide drops 46 px a frame, and an overshoot below 0 is clamped on the next
            // frame: 180 gives 134, 88, 42, -4, then 0.
            if(dragOffset > 0)
                dragOffset -= 46;
            else
            if(dragOffset < 0)
                dragOffset = 0;
            if(centerSlideY > 0)
                centerSlideY -= 46;
            else
            if(centerSlideY < 0)
                centerSlideY = 0;
            // titleSlideY lifts the title by that many pixels, and below 180 it loses one extra
            // pixel a frame: 270 → 225 → 180 → 134 → 88 → 42 → -4 → 0.
            if(titleSlideY > 0)
            {
                titleSlideY -= 45;
                if(titleSlideY < 180)
                    titleSlideY--;
            } else
            if(titleSlideY < 0)
                titleSlideY = 0;
        } else
        {
            if(tick % 1 == 0)
                if(wobbleX == 0 && wobbleY == 0)
                    wobbleY++;
                else
                if(wobbleX == 0 && wobbleY == 1)
                    wobbleX++;
                else
                if(wobbleX == 1 && wobbleY == 1)
                    wobbleY--;
                else
                if(wobbleX == 1 && wobbleY == 0)
                    wobbleX--;
            graphics.drawImage(titleImage, 88, 3, Graphics.TOP | Graphics.HCENTER);
            graphics.drawImage(redImage, 4 + dragState, 62, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(yellowImage, 171 - dragOffset, 77, Graphics.TOP | Graphics.RIGHT);
            graphics.drawImage(blueImage, 83, 76 + centerSlideY, Graphics.TOP | Graphics.HCENTER);
            graphics.drawImage(swordImage, 0, 160, Graphics.TOP | Graphics.LEFT);
            // The label follows shownMenuIndex, which changes only while the selector is closed.
            TextDrawer.drawOutlined(menuItems[shownMenuIndex], 88, 174, 2, 1);
            // While selectorSlideX is 90, lightImage flashes for 3 of every 15 ticks at x = 46, 81
            // or 116, stepping with tick % 3.
            if(selectorSlideX == 90 && tick % 15 < 3)
                graphics.drawImage(lightImage, 46 + tick % 3 * 35, 170, Graphics.TOP | Graphics.LEFT);
            // The cover slides right over the sword as selectorSlideX grows from 0 to 90.
            graphics.drawImage(swordCoverImage, 44 + selectorSlideX, 168, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws the red double frame, the header band, thin rules under it and at the foot, and the
     * four corner sprites. The help and high score screens use it.
     */
    private static void drawBorder() {
        graphics.setColor(157, 0, 0);
        graphics.drawRect(1, 1, 173, 201);
        graphics.drawRect(4, 4, 167, 195);
        graphics.setColor(237, 0, 0);
        graphics.drawRect(2, 2, 171, 199);
        graphics.drawRect(3, 3, 170, 198);
        graphics.setColor(255, 155, 155);
        graphics.drawRect(2, 2, 170, 198);
        graphics.setColor(170, 0, 0);
        graphics.fillRect(5, 5, 166, 25);
        graphics.fillRect(9, 31, 160, 1);
        graphics.fillRect(9, 33, 160, 1);
        graphics.fillRect(9, 196, 160, 3);
        graphics.fillRect(9, 194, 160, 1);
        graphics.setColor(255, 181, 181);
        graphics.fillRect(9, 30, 160, 1);
        graphics.fillRect(9, 32, 160, 1);
        graphics.fillRect(9, 197, 160, 1);
        graphics.fillRect(9, 195, 160, 1);
        // borderFrames 0, 2, 3 and 1 hang inward at the top-left, top-right, bottom-left and
        // bottom-right.
        graphics.drawImage(borderFrames[0], 5, 29, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(borderFrames[2], 171, 29, Graphics.TOP | Graphics.RIGHT);
        graphics.drawImage(borderFrames[3], 5, 199, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawImage(borderFrames[1], 171, 199, Graphics.BOTTOM | Graphics.RIGHT);
    }

    private void drawTutorial()
    {
        graphics.setColor(255, 245, 214);
        graphics.fillRect(0, 0, 176, 204);
        TextDrawer.drawOutlined("\u6559\u7A0B", 88, 10, 3, 1);
        for(int line = noticePage * 7; line < noticePage * 7 + 7 && line < contentLines.length; line++)
            TextDrawer.drawOutlined(contentLines[line], 88, 40 + (line - noticePage * 7) * 20, 1, 1);

        if(noticePage != 0)
            graphics.drawImage(arrowImages[3], 78 - tick % 2, 196, Graphics.BOTTOM | Graphics.RIGHT);
        if(noticePage != 1)
            graphics.drawImage(arrowImages[2], 98 + tick % 2, 196, Graphics.BOTTOM | Graphics.LEFT);
        TextDrawer.drawOutlined((noticePage + 1) + "/2", 88, 189, 1, 1);
        TextDrawer.drawOutlined("\u7EE7\u7EED", 176, 189, 1, 2);
    }

    /**
     * A black screen with two outlined captions.
     */
    private void drawRegisterSuccess()
    {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, 176, 204);
        drawOutlinedString("\u6210\u529F\u6CE8\u518C", 88, 102, Graphics.BOTTOM | Graphics.HCENTER);
        drawOutlinedString("\u4EFB\u610F\u952E", 88, 184, Graphics.BOTTOM | Graphics.HCENTER);
    }

    /**
     * Shows the saved match wins and score with wobbling numbers, and a corner figure that slides
     * in, rests, then leaves.
     */
    private void drawHighscores()
    {
        graphics.drawImage(backgroundImage, 88, 0, Graphics.TOP | Graphics.HCENTER);
        drawBorder();
        TextDrawer.drawOutlined("\u9AD8\u5206\u699C", 88, 10, 3, 1);
        // cornerImageIndex 0, 1 and any other value pick blueImage, redImage and
        // yellowImage. A positive dragState shifts the image left of
        // the right edge.
        graphics.drawImage(cornerImageIndex != 0 ? cornerImageIndex != 1 ? yellowImage : redImage : blueImage, 176 - dragState, 183, Graphics.BOTTOM | Graphics.RIGHT);
        // The figure moves only after the wipe has revealed the screen. It slides right 46 px a
        // frame to rest at 0 and rests for 12 frames counted in dragOffset. It then hops 5 px left
        // and keeps sliding right, off the screen.
        if(screenShown)
            if(dragOffset < 12)
            {
                if(dragState > 0)
                    dragState -= 46;
                else
                if(dragState <= 0)
                {
                    dragState = 0;
                    dragOffset++;
                }
            } else
            if(dragOffset >= 12)
                if(dragState == 0)
                    dragState += 5;
                else
                    dragState -= 46;
        if(wobbleX == 0 && wobbleY == 0)
        {
            wobbleY++;
            wobbleX--;
        } else
        if(wobbleX == -1 && wobbleY == 1)
        {
            wobbleY -= 2;
            wobbleX++;
        } else
        if(wobbleX == 0 && wobbleY == -1)
        {
            wobbleY++;
            wobbleX--;
        } else
        if(wobbleX == -1 && wobbleY == 0)
        {
            wobbleX += 2;
            wobbleY++;
        } else
        if(wobbleX == 1 && wobbleY == 1)
        {
            wobbleX--;
            wobbleY--;
        }
        TextDrawer.drawOutlined("\u6BD4\u8D5B\u5F97\u5206:", 20, 70, 1, 0);
        TextDrawer.drawOutlined(String.valueOf(player.matchScore), 45 + wobbleX, 90 + wobbleY, 2, 1);
        TextDrawer.drawOutlined("\u5F97\u5206:", 20, 125, 1, 0);
        TextDrawer.drawOutlined(String.valueOf(player.score), 45 + wobbleX, 145 + wobbleY, 2, 1);
        // Right after a won game against the phone, while autoPlacing is still set, the gains
        // already saved show beside the totals: +1 win and the remaining pieces.
        if(autoPlacing && myPieceCount > 0)
        {
            TextDrawer.drawOutlined("(+1)", 55 + TextDrawer.stringWidth(String.valueOf(player.matchScore), 2) / 2, 90, 2, 0);
            TextDrawer.drawOutlined("(+" + myPieceCount + ")", 55 + TextDrawer.stringWidth(String.valueOf(player.score), 2) / 2, 145, 2, 0);
        }
        TextDrawer.drawOutlined("\u8FD4\u56DE", 173, 191, 2, 2);
    }

    /**
     * Draws the lobby: chat on the left, the player list on the right and a status line at the
     * foot. Whichever menu and panels are open go on top, and each panel advances its own phase
     * per frame.
     */
    private void drawLobby()
    {
        graphics.drawImage(backgroundImage, 88, 0, Graphics.TOP | Graphics.HCENTER);
        graphics.setColor(255, 83, 83);
        graphics.drawRect(1, 1, 173, 201);
        graphics.fillRect(115, 1, 1, 180);
        graphics.fillRect(1, 183, 174, 1);
        graphics.fillRect(116, 1, 1, 183);
        graphics.setColor(128, 0, 0);
        graphics.drawRect(2, 2, 113, 180);
        graphics.drawRect(117, 2, 56, 180);
        graphics.drawRect(2, 184, 171, 17);
        // The pressed look marks the active tab, which is the channel tab when challengerTab is
        // false.
        drawButton(3, 3, 111, 20, "\u9891\u9053", !challengerTab);
        drawButton(118, 3, 54, 20, "\u6311\u6218\u8005", challengerTab);
        msgLimit = 21;
        // Clamping chatScroll to 0..8 means at least the last two chat buffers are drawn. msgLimit
        // is the running y, starting at 21 below the tabs, and each paragraph returns the y for
        // the next one.
        if(chatScroll <= 0)
            chatScroll = 0;
        else
        if(chatScroll > 8)
            chatScroll = 8;
        for(int line = chatScroll; line < 10; line++)
            msgLimit = drawParagraph(chatLines[line], 7, msgLimit, 1);

        if(lobbyMenuOpen)
        {
            graphics.setColor(255, 245, 214);
            graphics.fillRect(0, 0, 113, 201);
            graphics.setColor(197, 0, 0);
            graphics.drawRect(1, 1, 112, 200);
            TextDrawer.drawOutlined("\u83DC\u5355", 30, 9, 3, 0);
            // Seven rows are shown starting at index lobbyMenuIndex - lobbyMenuRow, and
            // lobbyMenuRow is the highlighted row. lobbyMenuItems therefore needs at least
            // lobbyMenuIndex - lobbyMenuRow + 7 entries. The highlighted row is drawn a second time
            // in style 2 over its box.
            for(int i = 0; i < 7; i++)
            {
                TextDrawer.drawOutlined(lobbyMenuItems[i + (lobbyMenuIndex - lobbyMenuRow)], 5, 46 + 20 * i, 1, 0);
                if(i == lobbyMenuRow)
                {
                    graphics.drawRect(3, 37 + 20 * i, 108, 20);
                    TextDrawer.drawOutlined(lobbyMenuItems[i + (lobbyMenuIndex - lobbyMenuRow)], 5, 46 + 20 * i, 2, 0);
                }
            }
            if(arrowImages != null)
            {
                if(lobbyMenuIndex > 0)
                    graphics.drawImage(arrowImages[0], 56, 28, Graphics.TOP | Graphics.HCENTER);
                if(lobbyMenuIndex < lobbyMenuItems.length - 1)
                    graphics.drawImage(arrowImages[1], 56, 182, Graphics.TOP | Graphics.HCENTER);
            }
        }
        drawScoreList();
        // Stats panel: phases 1 to 3 grow a bar 20 px a frame around y 102. Phase 4 shows the
        // empty panel with a loading caption and holds until the 1007 reply sets 5.
        if(statsPanelPhase > 0)
            if(statsPanelPhase < 5)
            {
                if(statsPanelPhase < 4)
                {
                    graphics.setColor(170, 0, 0);
                    graphics.fillRect(21, 102 - statsPanelPhase * 10, 134, statsPanelPhase * 20);
                    statsPanelPhase++;
                } else
                {
                    drawPanel(21, 32, 134, 140);
                }
                TextDrawer.drawOutlined("\u8BFB\u53D6\u4E2D...", 88, 102, 2, 1);
            } else
            if(statsPanelPhase == 5)
            {
                drawPanel(21, 32, 134, 140);
                TextDrawer.drawOutlined(nickname, 88, 40, 2, 1);
                TextDrawer.drawOutlined("\u6BD4\u8D5B:", 29, 68, 2, 0);
                TextDrawer.drawOutlined(String.valueOf(matches), 147, 68, 2, 2);
                TextDrawer.drawOutlined("\u83B7\u80DC:", 29, 88, 2, 0);
                TextDrawer.drawOutlined(String.valueOf(wins), 147, 88, 2, 2);
                TextDrawer.drawOutlined("\u5F97\u5206:", 29, 108, 2, 0);
                TextDrawer.drawOutlined(String.valueOf(myScore), 147, 108, 2, 2);
                TextDrawer.drawOutlined("\u80DC\u7387:", 29, 128, 2, 0);
                TextDrawer.drawOutlined(String.valueOf(winRate), 147, 128, 2, 2);
                TextDrawer.drawOutlined("\u70B9\u6570:", 29, 148, 2, 0);
                TextDrawer.drawOutlined(String.valueOf(bonus), 147, 148, 2, 2);
            }
        // Same phases as statsPanelPhase, with the bar growing 40 px a frame. At phase 3 it is 120
        // px tall from y = 42, inside the 160 px panel at y = 22.
        if(rankingPanelPhase > 0)
            if(rankingPanelPhase < 5)
            {
                if(rankingPanelPhase < 4)
                {
                    graphics.setColor(170, 0, 0);
                    graphics.fillRect(21, 102 - rankingPanelPhase * 20, 134, rankingPanelPhase * 40);
                    rankingPanelPhase++;
                } else
                {
                    drawPanel(21, 22, 134, 160);
                }
                TextDrawer.drawOutlined("\u8FDE\u63A5\u4E2D...", 88, 102, 2, 1);
            } else
            if(rankingPanelPhase == 5)
            {
                drawPanel(21, 22, 134, 160);
                TextDrawer.drawOutlined("\u524D5\u540D", 88, 31, 3, 1);
                // topNames and topScores need at least five entries.
                for(int i = 0; i < 5; i++)
                {
                    TextDrawer.drawOutlined((i + 1) + ". ", 29, 58 + i * 20, 2, 0);
                    TextDrawer.drawOutlined(topNames[i], 48, 58 + i * 20, 2, 0);
                    TextDrawer.drawOutlined(String.valueOf(topScores[i]), 147, 58 + i * 20, 2, 2);
                }

                TextDrawer.drawOutlined("\u60A8\u6392\u884C " + myRank, 88, 163, 2, 1);
            }
        // While a search runs, or the status toggle is pending (lobbyAction 2), a small panel
        // shows. One to three dots cycle with tick % 3, but only after the caption used when
        // searching is false.
        if(searching || lobbyAction == 2)
        {
            drawPanel(28, 82, 120, 40);
            TextDrawer.drawOutlined(searching ? "\u641C\u7D22\u4E2D" : "\u66FF\u6362\u4E2D" + (tick % 3 != 0 ? tick % 3 != 1 ? "..." : ".." : "."), 88, 97, 2, 1);
        }
        // startPanelPhase, replyPanelPhase and challengePanelPhase grow a bar 10 px a frame around
        // y = 102. At 5 they draw a 60 px panel at y = 72, which closes on the frame where
        // panelTimeout equals 1, or on a key.
        if(startPanelPhase > 0)
            if(startPanelPhase < 5)
            {
                graphics.setColor(170, 0, 0);
                graphics.fillRect(21, 102 - startPanelPhase * 5, 134, startPanelPhase * 10);
                startPanelPhase++;
            } else
            if(startPanelPhase == 5)
            {
                drawPanel(21, 72, 134, 60);
                TextDrawer.drawOutlined("\u6E38\u620F\u5F00\u59CB\u4E2D...", 28, 97, 2, 0);
                if(panelTimeout == 1)
                    startPanelPhase = 0;
            }
        if(replyPanelPhase > 0)
            if(replyPanelPhase < 5)
            {
                graphics.setColor(170, 0, 0);
                graphics.fillRect(21, 102 - replyPanelPhase * 5, 134, replyPanelPhase * 10);
                replyPanelPhase++;
            } else
            if(replyPanelPhase == 5)
            {
                drawPanel(21, 72, 134, 60);
                if(challengeAnswer == 2)
                {
                    TextDrawer.drawOutlined("\u9080\u8BF7\u8D85\u65F6", 28, 97, 2, 0);
                } else
                {
                    TextDrawer.drawOutlined(opponentName + " \u5DF2" + (challengeAnswer != 0 ? "\u62D2\u7EDD" : "\u63A5\u53D7"), 28, 87, 2, 0);
                    TextDrawer.drawOutlined("\u6311\u6218!", 28, 112, 2, 0);
                }
                if(panelTimeout == 1)
                {
                    // Closing this panel also clears challengePending, so the status line leaves
                    // its waiting text.
                    replyPanelPhase = 0;
                    challengePending = false;
                }
            }
        if(challengePanelPhase > 0)
            if(challengePanelPhase < 5)
            {
                graphics.setColor(170, 0, 0);
                graphics.fillRect(21, 102 - challengePanelPhase * 5, 134, challengePanelPhase * 10);
                challengePanelPhase++;
            } else
            if(challengePanelPhase == 5)
            {
                drawPanel(21, 72, 134, 60);
                // accept / refuse buttons, the chosen one drawn pressed
                graphics.setColor(acceptChosen ? 121 : 255, acceptChosen ? 0 : 174, acceptChosen ? 0 : 174);
                graphics.fillRect(28, 110, 53, 1);
                graphics.fillRect(28, 110, 1, 13);
                graphics.fillRect(93, 123, 53, 1);
                graphics.fillRect(146, 110, 1, 14);
                graphics.setColor(acceptChosen ? 255 : 121, acceptChosen ? 174 : 0, acceptChosen ? 174 : 0);
                graphics.fillRect(28, 123, 53, 1);
                graphics.fillRect(81, 110, 1, 14);
                graphics.fillRect(93, 110, 53, 1);
                graphics.fillRect(93, 110, 1, 13);
                TextDrawer.drawOutlined(opponentName + " \u6311\u6218\u4F60!", 28, 85, 2, 0);
                TextDrawer.drawOutlined("\u63A5\u53D7", 30, 112, acceptChosen ? 2 : 1, 0);
                TextDrawer.drawOutlined("\u62D2\u7EDD", 146, 112, acceptChosen ? 1 : 2, 2);
                // If panelTimeout reaches 1 while the prompt is still open, a 3002 request with the
                // field 1 and opponentName is sent without any key press, and the prompt closes.
                if(panelTimeout == 1)
                {
                    session.send("q=3002|" + player.username + "|" + player.password + "|" + platform + "|" + player.userId + "|1|" + opponentName + "|");
                    challengePanelPhase = 0;
                }
            }
        if(!lobbyMenuOpen)
        {
            // The status line reads as waiting while our challenge is pending; otherwise it shows
            // the challenge setting.
            if(blinkTimer % 2 == 0)
                TextDrawer.drawOutlined("\u72B6\u6001 : " + (challengePending ? "\u7B49\u5F85\u4E2D..." : acceptingChallenges ? "\u63A5\u53D7\u6311\u6218" : "\u62D2\u7EDD\u6311\u6218"), 88, 191, 2, 1);
            if(blinkTimer > 0)
                blinkTimer--;
            TextDrawer.drawOutlined("?", 7, 192, 2, 0);
        }
    }

    /**
     * Fills a dark red box with four nested outlines in alternating shades.
     */
    private static void drawPanel(int x, int y, int w, int h)
    {
        graphics.setColor(170, 0, 0);
        graphics.fillRect(x, y, w, h);
        graphics.setColor(157, 0, 0);
        graphics.drawRect(x, y, w, h);
        graphics.setColor(255, 155, 155);
        graphics.drawRect(x + 1, y + 1, w - 2, h - 2);
        graphics.setColor(237, 0, 0);
        graphics.drawRect(x + 2, y + 2, w - 4, h - 4);
        graphics.setColor(128, 0, 0);
        graphics.drawRect(x + 3, y + 3, w - 6, h - 6);
    }

    // breaks the text at spaces into centred lines of at most about 14 characters
    private static void drawMessage(String text)
    {
        int len = text.length();
        int index = 0;
        int y = 72;
        try
        {
            while(index < len)
                if(index + 14 < len)
                {
                    // The break falls at the last space at or before index + 14, and that space is
                    // dropped. With spaces at 10 and 20 in 30 characters, the lines are 0..9 and
                    // 11..19, then the rest from 21; with no space there, the line is cut after 14
                    // characters. Lines are 20 px apart from y = 72.
                    int space = text.lastIndexOf(32, index + 14);
                    int end = space < index ? index + 14 : space;
                    TextDrawer.drawOutlined(text.substring(index, end), 88, y, 2, 1);
                    index = end == space ? space + 1 : end;
                    y += 20;
                } else
                {
                    TextDrawer.drawOutlined(text.substring(index), 88, y, 2, 1);
                    index = len;
                }

            graphics.setClip(0, 0, 176, 204);
        }
        catch(Exception e) { }
    }

    // Splits text into lines no wider than maxWidth, breaking at spaces and newlines
    // and cutting words that are too long on their own.
    private Vector wrapText(String text, int maxWidth)
    {
        // Until the first space or newline, each character goes straight into line, and line is
        // pushed once it is already wider than maxWidth, so text without spaces wraps by
        // character. After that, characters collect in word, and each separator tries to append
        // the word to line.
        Vector lines = new Vector();
        String line = "";
        String word = "";
        String piece = "";
        int afterFirstWord = 0;
        for (int pos = 0; pos < text.length(); pos++)
        {
            char ch = text.charAt(pos);
            if (ch != ' ' && ch != '\n' && afterFirstWord == 0)
            {
                if (smallBoldFont.stringWidth(line) > maxWidth)
                {
                    lines.addElement(line);
                    line = "" + ch;
                }
                else
                {
                    line = line + ch;
                }
            }
            else if (afterFirstWord == 1 && ch != ' ' && ch != '\n')
            {
                word = word + ch;
            }
            if (afterFirstWord == 1 && (ch == ' ' || ch == '\n'))
            {
                if (smallBoldFont.stringWidth(line + " " + word) > maxWidth)
                {
                    lines.addElement(line);
                    line = word;
                    word = "";
                    // A word wider than maxWidth on its own is cut. Characters go into piece until
                    // it overflows, the part before the overflowing character is pushed, and the
                    // rest becomes line again.
                    while (smallBoldFont.stringWidth(line) > maxWidth)
                    {
                        for (int k = 0; k < line.length(); k++)
                        {
                            piece = piece + line.charAt(k);
                            if (smallBoldFont.stringWidth(piece) > maxWidth)
                            {
                                lines.addElement(piece.substring(0, k));
                                piece = "";
                                line = line.substring(k, line.length());
                                break;
                            }
                        }
                    }
                }
                else
                {
                    line = line + " " + word;
                    word = "";
                }
            }
            if (afterFirstWord == 0 && (ch == ' ' || ch == '\n'))
            {
                afterFirstWord = 1;
            }
        }
        // The last word has no separator after it, so it is placed here. The final line is then
        // cut like an overlong word and added if it is not empty.
        if (smallBoldFont.stringWidth(line + " " + word) > maxWidth)
        {
            lines.addElement(line);
            line = word;
            word = "";
        }
        if (word.length() != 0)
        {
            line = line + " " + word;
        }
        if (line.length() != 0)
        {
            while (smallBoldFont.stringWidth(line) > maxWidth)
            {
                for (int k = 0; k < line.length(); k++)
                {
                    piece = piece + line.charAt(k);
                    if (smallBoldFont.stringWidth(piece) > maxWidth)
                    {
                        lines.addElement(piece.substring(0, k));
                        piece = "";
                        line = line.substring(k, line.length());
                        break;
                    }
                }
            }
            lines.addElement(line);
        }
        return lines;
    }

    // Draws wrapped text and returns the y position below it.
    private int drawParagraph(String text, int x, int y, int style)
    {
        // Style 1 draws a chat line in dark red in the left lobby panel, wrapped at 112 px. Other
        // styles draw in black in the chat box, wrapped at 84 px. Lines are 20 px apart with 5 px
        // between paragraphs, so two lines from y 21 draw at 21 and 41 and return 66.
        int lineY = y;
        try
        {
            if (style == 1)
            {
                graphics.setClip(0, 20, 112, 170);
                graphics.setColor(128, 0, 0);
                messageList = wrapText(text, 112);
            }
            else
            {
                graphics.setClip(30, 50, 114, 80);
                graphics.setColor(0, 0, 0);
                messageList = wrapText(text, 84);
            }
            for (int k = 0; k < messageList.size(); k++)
            {
                graphics.drawString(messageList.elementAt(k).toString(), x, lineY, Graphics.TOP | Graphics.LEFT);
                lineY += 20;
            }
            graphics.setClip(0, 0, 176, 204);
        }
        catch (Exception e) {}
        return lineY + 5;
    }

    private void drawScoreList()
    {
        graphics.setColor(128, 0, 0);
        // Names are listed 18 px apart from y 27 in the right panel. The selected one is boxed
        // only on the player tab.
        for (int k = 0; k < itemCount; k++)
        {
            graphics.drawString(slotNames[k], 120, 27 + k * 18, Graphics.TOP | Graphics.LEFT);
            if (k == selectedPlayer && challengerTab)
            {
                graphics.drawRect(118, 25 + 18 * k, 54, 18);
            }
        }
        // the value popup grows to the left of the selected entry
        if (itemCount > 0 && animTimer > 0 && challengerTab)
        {
            // The popup widens by 7 px each frame up to 35 px (animStep 5). The value is drawn
            // only once it is full width, and the popup stays for as long as animTimer lasts.
            graphics.drawRect(118 - animStep * 7, 25 + 18 * selectedPlayer, animStep * 7, 15);
            graphics.setColor(255, 244, 205);
            graphics.fillRect(119 - animStep * 7, 26 + 18 * selectedPlayer, animStep * 7, 14);
            graphics.setColor(128, 0, 0);
            if (animStep == 5)
            {
                graphics.drawString(slotValues[selectedPlayer] + "", 116, 26 + selectedPlayer * 18, Graphics.TOP | Graphics.RIGHT);
            }
            if (animStep < 5)
            {
                animStep++;
            }
            animTimer--;
        }
    }

    private static void drawButton(int x, int y, int width, int height, String label, boolean pressed)
    {
        // A pressed button has a dark outer and a light inner outline, and an unpressed one the
        // reverse. The label is centred on half the width.
        if (pressed)
        {
            graphics.setColor(121, 0, 0);
        }
        else
        {
            graphics.setColor(255, 174, 174);
        }
        graphics.drawRect(x, y, width, height);
        if (pressed)
        {
            graphics.setColor(255, 174, 174);
        }
        else
        {
            graphics.setColor(121, 0, 0);
        }
        graphics.drawRect(x + 1, y + 1, width - 1, height - 1);
        graphics.fillRect(x, height + 4, width + 1, 1);
        graphics.setColor(170, 0, 0);
        graphics.fillRect(x + 1, y + 1, width - 1, height - 1);
        TextDrawer.drawOutlined(label, x + 1 + width / 2, y + 9, 2, 1);
    }

    private void drawHelpScreen()
    {
        graphics.drawImage(backgroundImage, 88, 0, Graphics.TOP | Graphics.HCENTER);
        drawBorder();
        // move the heading offset around a small loop each frame
        if (wobbleX == 0 && wobbleY == 0)
        {
            wobbleY++;
            wobbleX--;
        }
        else if (wobbleX == -1 && wobbleY == 1)
        {
            wobbleY -= 2;
            wobbleX++;
        }
        else if (wobbleX == 0 && wobbleY == -1)
        {
            wobbleY++;
            wobbleX--;
        }
        else if (wobbleX == -1 && wobbleY == 0)
        {
            wobbleX += 2;
            wobbleY++;
        }
        else if (wobbleX == 1 && wobbleY == 1)
        {
            wobbleX--;
            wobbleY--;
        }
        TextDrawer.drawOutlined(screenState == 42 ? "\u516c\u53f8\u4fe1\u606f" : "\u8bf4\u660e\u4e66", 88, 10, 3, 1);
        // A smaller dragState moves the image right.
        graphics.drawImage(cornerImageIndex == 0 ? blueImage : cornerImageIndex == 1 ? redImage : yellowImage, 176 - dragState, 183, Graphics.BOTTOM | Graphics.RIGHT);
        if (screenShown)
        {
            if (dragOffset < 12)
            {
                if (dragState <= 0)
                {
                    dragState = 0;
                    dragOffset++;
                }
                else
                {
                    dragState -= 46;
                }
            }
            else
            {
                if (dragState == 0)
                {
                    dragState += 5;
                }
                else
                {
                    dragState -= 46;
                }
            }
        }
        if (GameLoop.companyLogo != null)
        {
            graphics.drawImage(GameLoop.companyLogo, 88, 40, Graphics.TOP | Graphics.HCENTER);
        }
        int lastLine = -scrollOffset / 20 + 7;
        if (lastLine > contentLines.length)
        {
            lastLine = contentLines.length;
        }
        for (int line = -scrollOffset / 20; line < lastLine; line++)
        {
            // a line following an empty one is drawn as a heading
            if (line != 0 && contentLines[line - 1].equals(""))
            {
                TextDrawer.drawOutlined(contentLines[line], 12 + wobbleX, 51 + 20 * line + scrollOffset - 1 + wobbleY, 2, 0);
            }
            else
            {
                TextDrawer.drawOutlined(contentLines[line], 20, 53 + 20 * line + scrollOffset, 1, 0);
            }
        }
        // The down arrow shows while lines remain below the window; otherwise the up arrow shows
        // once the page is scrolled.
        if (6 - scrollOffset / 20 < contentLines.length - 1)
        {
            graphics.drawImage(arrowImages[1], 84, 194, Graphics.TOP | Graphics.LEFT);
        }
        else if (scrollOffset < 0)
        {
            graphics.drawImage(arrowImages[0], 84, 194, Graphics.TOP | Graphics.LEFT);
        }
        TextDrawer.drawOutlined("\u8fd4\u56de", 173, 191, 2, 2);
    }

    private void drawLoadingScreen()
    {
        graphics.setColor(255, 250, 211);
        graphics.fillRect(0, 0, 176, 204);
        if (screenState == 31 || screenState == 34 || screenState == 32)
        {
            // waitText ends in three dots. tick % 12 / 3 shows 0 to 3 of them, each count for
            // three ticks.
            String waitText = "\u8bf7\u7b49\u5f85...";
            TextDrawer.drawOutlined("\u8bfb\u53d6\u4e2d", 88, 64, 2, 1);
            // the trailing dots appear one by one
            TextDrawer.drawOutlined(waitText.substring(0, waitText.length() - 3 + tick % 12 / 3), 88, 87, 1, 1);
            graphics.drawImage(swordImage, 88, 102, Graphics.TOP | Graphics.HCENTER);
            if (tick % 15 < 3)
            {
                graphics.drawImage(lightImage, 46 + tick % 3 * 35, 112, Graphics.TOP | Graphics.LEFT);
            }
            // The cover slides over the sword with loadProgress: 0 puts it at x 44, and 100 at x
            // 174.
            graphics.drawImage(swordCoverImage, 44 + loadProgress * 130 / 100, 110, Graphics.TOP | Graphics.LEFT);
            if (screenState == 32)
            {
                TextDrawer.drawOutlined("\u53d6\u6d88", 173, 192, 1, 2);
            }
        }
        if (screenState == 33)
        {
            // Inside this branch screenState is 33, so the title sits at y 72 in style 1.
            TextDrawer.drawOutlined(dialogTitle, 87, 102 - (screenState == 31 ? 0 : 30), screenState == 31 ? 2 : 1, 1);
            if (dialogStyle != 1)
            {
                TextDrawer.drawOutlined(dialogSubtitle, 87, 90, 2, 1);
            }
            try
            {
                int length = dialogText.length();
                int lineOffset = 0;
                // Five characters narrower than the screen; a glyph width of 7 gives 176 / 7 - 5 =
                // 20.
                int charsPerLine = 176 / TextDrawer.glyphWidth - 5;
                int start = 0;
                // break the message at spaces, or at '@' when a line has no space
                while (start < length)
                {
                    if (start + charsPerLine < length)
                    {
                        int breakAt;
                        String part;
                        if ((breakAt = dialogText.lastIndexOf(' ', start + charsPerLine)) < start)
                        {
                            breakAt = dialogText.lastIndexOf('@', start + charsPerLine);
                            if (breakAt < start)
                            {
                                breakAt = start + charsPerLine - 1;
                            }
                            part = dialogText.substring(start, breakAt + 1);
                        }
                        else
                        {
                            part = dialogText.substring(start, breakAt);
                        }
                        TextDrawer.drawOutlined(part, 87, 108 + lineOffset - (dialogStyle == 1 ? 12 : 0), 1, 1);
                        start = breakAt + 1;
                        lineOffset += 20;
                        continue;
                    }
                    TextDrawer.drawOutlined(dialogText.substring(start), 87, 108 + lineOffset - (dialogStyle == 1 ? 12 : 0), 1, 1);
                    start = length;
                }
            }
            catch (Exception e) {}
            TextDrawer.drawOutlined("\u53d6\u6d88", 173, 192, 1, 2);
        }
    }

    /**
     * Exit splash: the two logo images on white, one above and one below y 102.
     */
    private static void drawSplash()
    {
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 0, 176, 204);
        graphics.drawImage(GameLoop.companyLogo, 88, 97, Graphics.BOTTOM | Graphics.HCENTER);
        graphics.drawImage(GameLoop.companyLogoCaption, 88, 107, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Draws the text four times, each offset by one pixel, in dark red, then once in the face
     * colour, which gives a one-pixel outline.
     */
    private static void drawOutlinedString(String text, int x, int y, int anchor)
    {
        graphics.setColor(124, 2, 4);
        graphics.drawString(text, x - 1, y, anchor);
        graphics.drawString(text, x, y - 1, anchor);
        graphics.drawString(text, x + 1, y, anchor);
        graphics.drawString(text, x, y + 1, anchor);
        graphics.setColor(255, 245, 214);
        graphics.drawString(text, x, y, anchor);
    }

    public final void showRegisterForm()
    {
        // The form is rebuilt on each call, so earlier input is dropped. Both fields take at most
        // 12 characters.
        midlet.registerNameField = new TextField("\u540d\u79f0:", "", 12, TextField.ANY);
        midlet.passwordField = new TextField("\u5bc6\u7801:", "", 12, TextField.PASSWORD);
        midlet.registerForm = new Form("\u6ce8\u518c\u9875\u9762");
        midlet.registerForm.append(midlet.registerNameField);
        midlet.registerForm.append(midlet.passwordField);
        if (hasError)
        {
            midlet.registerForm.append("\n\u9519\u8bef: " + errorText);
        }
        midlet.registerForm.addCommand(midlet.submitCommand);
        midlet.registerForm.addCommand(midlet.cancelRegisterCommand);
        midlet.registerForm.setCommandListener(midlet);
        midlet.display.setCurrent(midlet.registerForm);
    }

    private void handleMenuKey(int keyCode)
    {
        // Any key on the intro goes to the menu. On the menu, keys count only once the wipe has
        // revealed it.
        int gameAction = getGameAction(keyCode);
        if (screenState == 11)
        {
            switchScreen(12);
            return;
        }
        if (screenShown)
        {
            // The confirm keys are fire, 5 and the soft key codes -21, 21, -23 and 23. Other keys
            // may move the selection.
            if (gameAction != FIRE && keyCode != KEY_NUM5 && keyCode != -21 && keyCode != 21 && keyCode != -23 && keyCode != 23)
            {
                if ((gameAction == LEFT || keyCode == KEY_NUM4 || gameAction == UP || keyCode == KEY_NUM2) && inputReady)
                {
                    // mainMenuIndex is a byte, so 0 - 1 gives -1, which wraps to the last entry.
                    mainMenuIndex--;
                    if (mainMenuIndex < 0)
                    {
                        mainMenuIndex = (byte) (menuItems.length - 1);
                    }
                }
                else
                {
                    if (!((gameAction == RIGHT || keyCode == KEY_NUM6 || gameAction == DOWN || keyCode == KEY_NUM8) && inputReady))
                    {
                        // Other keys, or any move while inputReady is false, leave without a
                        // repaint.
                        return;
                    }
                    mainMenuIndex++;
                    if (mainMenuIndex > menuItems.length - 1)
                    {
                        mainMenuIndex = 0;
                    }
                }
                selectorOpening = false;
                // Allows one step per press until inputReady is set true again.
                inputReady = false;
            }
            else
            {
                // Entries in order: a game against the phone, the notice before login, high
                // scores, the sound toggle, the company logo page, the help page, a platform
                // request, the invite form, and otherwise exit.
                if (mainMenuIndex == 0)
                {
                    switchScreen(90);
                }
                else if (mainMenuIndex == 1)
                {
                    switchScreen(44);
                }
                else if (mainMenuIndex == 2)
                {
                    switchScreen(50);
                }
                else if (mainMenuIndex == 3)
                {
                    try
                    {
                        // Sound toggle: the label in menuItems[3] and GameData.soundEnabled change
                        // together, and track 0 stops or restarts.
                        if (GameData.soundEnabled)
                        {
                            midiPlayer.stopTrack(0, 0);
                            GameData.soundEnabled = !GameData.soundEnabled;
                            menuItems[3] = "\u58f0\u97f3(\u5173)";
                        }
                        else
                        {
                            menuItems[3] = "\u58f0\u97f3(\u5f00)";
                            GameData.soundEnabled = !GameData.soundEnabled;
                            midiPlayer.playTrack(0, 50, 0, -1);
                        }
                    }
                    catch (Exception e) {}
                }
                else if (mainMenuIndex == 4)
                {
                    switchScreen(42);
                }
                else if (mainMenuIndex == 5)
                {
                    switchScreen(41);
                }
                else if (mainMenuIndex == 6)
                {
                    try
                    {
                        midlet.platformRequest("http://games.example/index-wap.php?MISC_MID=1");
                    }
                    catch (Exception e) {}
                }
                else if (mainMenuIndex == 7)
                {
                    // Set before the invite form is shown. The number takes up to 27 characters and
                    // the message up to 40.
                    dialogStyle = 4;
                    midlet.inviteePhoneField = new TextField("\u60a8\u670b\u53cb\u7684\u7535\u8bdd\u53f7\u7801:", midlet.inviteePhone, 27, TextField.PHONENUMBER);
                    midlet.inviteMessageField = new TextField("\u4fe1\u606f:", midlet.inviteMessage, 40, TextField.ANY);
                    midlet.inviteForm = new Form("\u9080\u8bf7");
                    midlet.inviteForm.append(midlet.inviteePhoneField);
                    midlet.inviteForm.append(midlet.inviteMessageField);
                    midlet.inviteForm.append("\u6ce8\u610f: \u9080\u8bf7\u4f60\u7684\u670b\u53cb\u4e0b\u8f7d\u6b64\u6e38\u620f");
                    midlet.inviteForm.addCommand(midlet.inviteCommand);
                    midlet.inviteForm.addCommand(midlet.cancelCommand);
                    midlet.inviteForm.setCommandListener(midlet);
                    midlet.display.setCurrent(midlet.inviteForm);
                }
                else
                {
                    // The exit entry starts its task directly, without a wipe.
                    startTask(20);
                }
            }
            repaint();
        }
    }

    private void handleSoftKey(int keyCode)
    {
        // Only the back key codes -22 and 22 act; they return to the main menu.
        getGameAction(keyCode);
        if (keyCode == -22 || keyCode == 22)
        {
            switchScreen(12);
        }
    }

    /**
     * Key handling is modal: the first active state wins, in the order challenge, reply and start
     * panels, stats panel, ranking panel, menu, then the channel or challenger tab. Each key press
     * is handled by exactly one branch and then returns, so a pending challenge hides every other
     * key binding.
     */
    private void handleLobbyKey(int keyCode) {
        int gameAction = this.getGameAction(keyCode);
        if (this.challengePanelPhase > 0) {
            if (gameAction == LEFT || keyCode == KEY_NUM4 || gameAction == RIGHT || keyCode == KEY_NUM6) {
                this.acceptChosen = !this.acceptChosen;
                return;
            }
            if (keyCode == KEY_NUM5 || gameAction == FIRE || keyCode ==  -21 || keyCode == 21 || keyCode ==  -23 || keyCode == 23) {
                // accepted stays set until the game starts, so later replies also report 0.
                if (this.acceptChosen) {
                    this.accepted = true;
                }
                // The answer field is 0 for accept and 1 for refuse.
                this.session.send("q=3002|" + this.player.username + "|" + this.player.password + "|" + this.platform + "|" + this.player.userId + "|" + (this.accepted ? 0 : 1) + "|" + this.opponentName + "|");
                // The player tab loses focus after answering.
                this.challengerTab = false;
                this.challengePanelPhase = 0;
                return;
            }
        } else if (this.replyPanelPhase > 0 || this.startPanelPhase > 0) {
            if (keyCode ==  KEY_NUM5 || gameAction == FIRE ||  keyCode ==  -21 || keyCode == 21 ||  keyCode ==  -23 || keyCode == 23 ||  keyCode ==  -22 || keyCode == 22) {
                this.replyPanelPhase = 0;
                this.startPanelPhase = 0;
                // Dismissing the panel also clears challengePending, which lets a new 3001 request
                // be sent.
                this.challengePending = false;
                return;
            }
        } else if (this.statsPanelPhase > 0) {
            if (keyCode ==  -22 || keyCode == 22 ||  keyCode ==  -21 || keyCode == 21 ||  keyCode ==  -23 || keyCode == 23|| keyCode ==  KEY_NUM5 || gameAction == FIRE) {
                this.statsPanelPhase = 0;
                return;
            }
        } else if (this.rankingPanelPhase > 0) {
            if (keyCode ==  -22 || keyCode == 22 ||  keyCode ==  -21 || keyCode == 21 ||  keyCode ==  -23 || keyCode == 23|| keyCode ==  KEY_NUM5 || gameAction == FIRE ) {
                this.rankingPanelPhase = 0;
                return;
            }
        } else if (this.lobbyMenuOpen ) {
            // back key closes the menu
            if ( keyCode == -22 || keyCode == 22) {
                this.lobbyMenuOpen = false;
                this.selectedPlayer = 0;
                return;
            }
            // up
            if (gameAction == UP || keyCode == KEY_NUM2) {
                if (this.lobbyMenuIndex > 0) {
                    --this.lobbyMenuIndex;
                }
                // lobbyMenuRow follows lobbyMenuIndex but is clamped to 0..6 on its own, so the two
                // can diverge near the end of the menu.
                if (this.lobbyMenuRow > 0) {
                    --this.lobbyMenuRow;
                }
                return;
            }
            // down
            if (gameAction == DOWN || keyCode == KEY_NUM8) {
                if (this.lobbyMenuIndex < this.lobbyMenuItems.length - 1) {
                    ++this.lobbyMenuIndex;
                }
                if (this.lobbyMenuRow < 6) {
                    ++this.lobbyMenuRow;
                }
                return;

            }
            // confirm the selected menu entry
            if (gameAction == FIRE || keyCode == KEY_NUM5 ||  keyCode ==  -21 || keyCode == 21 || keyCode ==  -23 || keyCode == 23 ) {
                // lobbyAction records which action is in progress so later handling can tell the
                // replies and form submissions apart.
                if (this.lobbyMenuIndex == 3) {
                    // Entry 3 refreshes the list with 1001 and fields 8, 2 and 0, and the search
                    // panel shows until the reply.
                    this.lobbyAction = 6;
                    this.session.send("q=1001|" + this.player.username + "|" + this.player.password + "|" + this.platform + "|" + this.player.userId + "|8|2|0|");
                    this.lobbyMenuOpen = false;
                    this.searching = true;
                    return;
                }
                if (this.lobbyMenuIndex == 0) {
                    // Entry 0 opens a 50-character message form, and lobbyAction 1 records its
                    // purpose.
                    this.lobbyAction = 1;
                    // The text field is limited to 50 characters.
                    this.midlet.messageField = new TextField("\u4fe1\u606f:", "", 50, TextField.ANY);
                    this.midlet.loginForm = new Form("\u53d1\u9001\u4fe1\u606f");
                    this.midlet.loginForm.append(this.midlet.messageField);

                    this.midlet.loginForm.addCommand(this.midlet.sendCommand);
                    this.midlet.loginForm.addCommand(this.midlet.cancelCommand);

                    this.midlet.loginForm.setCommandListener(this.midlet);
                    this.midlet.display.setCurrent(this.midlet.loginForm);
                    return;
                }
                if (this.lobbyMenuIndex == 1) {
                    this.lobbyAction = 2;
                    // Entry 1 sends the current setting, 1 while accepting challenges. The reply
                    // flips acceptingChallenges.
                    this.session.send("q=1006|" + this.player.username + "|" + this.player.password + "|" + this.platform + "|" + this.player.userId + "|" + (this.acceptingChallenges ? 1 : 0) + "|");
                    return;
                }
                if (this.lobbyMenuIndex == 2) {
                    // Entry 2 asks the server for an opponent (3001 with 0 and 0) unless a
                    // challenge is already waiting.
                    if (!this.challengePending) {
                        this.lobbyAction = 3;
                        this.session.send("q=3001|" + this.player.username + "|" + this.player.password + "|" + this.platform + "|" + this.player.userId + "|0|0|");
                        this.blinkTimer = 30;
                        this.lobbyMenuOpen = false;
                        this.challengePending = true;
                        this.searching = true;

                    }
                    return;
                }

                // Entry 4 opens a 6-character name form for a player search.
                if (this.lobbyMenuIndex == 4) {
                    this.lobbyAction = 5;
                    this.midlet.messageField = new TextField("\u73a9\u5bb6\u540d\u79f0:", "", 6, TextField.ANY);
                    this.midlet.loginForm = new Form("\u641c\u7d22\u73a9\u5bb6");
                    this.midlet.loginForm.append(this.midlet.messageField);
                    this.midlet.loginForm.addCommand(this.midlet.sendCommand);
                    this.midlet.loginForm.addCommand(this.midlet.cancelCommand);
                    this.midlet.loginForm.setCommandListener(this.midlet);
                    this.midlet.display.setCurrent(this.midlet.loginForm);
                    return;

                }
                if (this.lobbyMenuIndex == 5) {
                    // Entry 5 requests the friend list page that starts at listOffset.
                    this.lobbyAction = 4;
                    this.session.send("q=1002|" + this.player.username + "|" + this.player.password + "|" + this.platform + "|" + this.player.userId + "|8|" + this.listOffset + "|");
                    this.lobbyMenuOpen = false;
                    this.searching = true;
                    return;
                }
                if (this.lobbyMenuIndex == 6 || this.lobbyMenuIndex == 7){
                            // Entry 6 gives lobbyAction 7 and entry 7 gives 8.
                            this.lobbyAction = (byte)(this.lobbyMenuIndex + 1);
                            if (this.lobbyMenuIndex == 6) {
                                this.midlet.loginForm = new Form("\u52a0\u5165\u6218\u53cb");
                            } else {
                                this.midlet.loginForm = new Form("\u53bb\u9664\u6218\u53cb");
                            }
                            this.midlet.messageField = new TextField("\u73a9\u5bb6\u540d\u79f0:", this.slotNames[this.selectedPlayer], 6, TextField.ANY);
                            this.midlet.loginForm.append(this.midlet.messageField);
                            this.midlet.loginForm.addCommand(this.midlet.sendCommand);
                            this.midlet.loginForm.addCommand(this.midlet.cancelCommand);
                            this.midlet.loginForm.setCommandListener(this.midlet);
                            this.midlet.display.setCurrent(this.midlet.loginForm);
                    return;

                  }
                // Entry 8 asks for our stats with 1007.
                if (this.lobbyMenuIndex == 8) {
                    this.lobbyAction = 9;
                    this.session.send("q=1007|" + this.player.username + "|" + this.player.password + "|" + this.platform + "|" + this.player.userId + "|");
                    // Setting statsPanelPhase makes the stats panel branch take the next confirm or
                    // back key.
                    this.statsPanelPhase = 1;
                    return;
                }
                // Entry 9 asks for the top five with 1005.
                if (this.lobbyMenuIndex == 9) {
                    this.lobbyAction = 10;
                    this.session.send("q=1005|" + this.player.username + "|" + this.player.password + "|" + this.platform + "|" + this.player.userId + "|");
                    // rankingPanelPhase takes over key handling in the same way until it is
                    // dismissed.
                    this.rankingPanelPhase = 1;
                    return;
                }
                // Entry 10 logs out through screen 36.
                if (this.lobbyMenuIndex == 10) {
                    this.switchScreen(36);
                    return;
                }
            }
            return;
        } else {
            // soft keys open the menu
            if (keyCode ==  -21 || keyCode == 21 || keyCode ==  -23 || keyCode == 23 ) {
                this.lobbyMenuOpen = true;
                this.lobbyMenuIndex = 0;
                this.lobbyMenuRow = 0;
                return;
            }
            // left/right toggles between the channel and challenger tabs
            if (gameAction == LEFT || keyCode == KEY_NUM4 || gameAction == RIGHT || keyCode == KEY_NUM6) {
                this.challengerTab = !this.challengerTab;
                return;
            }

            // up
            if (gameAction == UP || keyCode == KEY_NUM2) {
                // selectedPlayer is a byte, and wrapping goes to the last listed entry. Each move
                // restarts the value popup.
                if (this.challengerTab) {
                    --this.selectedPlayer;
                    if (this.selectedPlayer < 0) {
                        this.selectedPlayer = (byte)(itemCount > 0 ? itemCount - 1 : 0);
                    }
                    this.animStep = 1;
                    this.animTimer = 30;
                } else {
                    // chatScroll is clamped to 0..9, matching the ten chat lines.
                    --this.chatScroll;
                    if (this.chatScroll < 0) {
                        this.chatScroll = 0;
                    }
                }
                return;

            }
            // down
            if (gameAction == DOWN || keyCode == KEY_NUM8) {
                if (this.challengerTab) {
                    ++this.selectedPlayer;
                    if (this.selectedPlayer > itemCount - 1) {
                        this.selectedPlayer = 0;
                    }
                    this.animStep = 1;
                    this.animTimer = 30;
                } else {
                    ++this.chatScroll;
                    if (this.chatScroll > 9) {
                        this.chatScroll = 9;
                    }
                }
                return;
            }
            if (gameAction == FIRE || keyCode == KEY_NUM5) {
                // Fire on the player tab challenges the selected name with 3001 and field 1,
                // unless a challenge is pending or the slot is empty.
                if (!this.challengePending && this.challengerTab && !this.slotNames[this.selectedPlayer].equals("")) {
                    this.session.send("q=3001|" + this.player.username + "|" + this.player.password + "|" + this.platform + "|" + this.player.userId + "|1|" + this.slotNames[this.selectedPlayer] + "|");
                    this.blinkTimer = 30;
                    this.challengePending = true;
                }
                return;
            }

        }
    }

    /**
     * Back returns to the menu, and on screen 60 a soft key starts a game against the phone. Up
     * and down scroll six lines (120 px) at a time.
     */
    private void handleScrollKey(int keyCode) {
        if (keyCode ==  -22 || keyCode == 22) {
            switchScreen(12);
            return;
        }
        if ((keyCode ==  -21 || keyCode == 21 ||keyCode ==  -23 || keyCode == 23) && screenState == 60) {
            switchScreen(90);
            return;
        }
        int gameAction=this.getGameAction(keyCode);
        if (gameAction == DOWN || keyCode == KEY_NUM8) {
            // Down works only while a line exists after the window. Page 42 has 12 lines, so from
            // 0 it moves once (7 < 12) and then stops (13 is not below 12).
            if (7 - scrollOffset / 20 < this.contentLines.length) {
                scrollOffset -= 120;
            }
        } else if ((gameAction == UP || keyCode == KEY_NUM2) && scrollOffset < 0) {
            scrollOffset += 120;
        }
        repaint();
        serviceRepaints();
    }

    private void showChatForm() {

         // lobbyAction 13 tells this chat submission apart from the menu's own chat form, which
         // uses lobbyAction 1.
         this.lobbyAction = 13;
        this.midlet.messageField = new TextField("\u4fe1\u606f:", "",
                50, TextField.ANY);
        this.midlet.loginForm = new Form("\u53d1\u9001\u4fe1\u606f");
        this.midlet.loginForm.append(this.midlet.messageField);

        this.midlet.loginForm.addCommand(this.midlet.sendCommand);
        this.midlet.loginForm.addCommand(this.midlet.cancelCommand);

        this.midlet.loginForm.setCommandListener(this.midlet);
        this.midlet.display.setCurrent(this.midlet.loginForm);
    }

    // Handles a key press on the board, in the pause menu and on the other overlays. A cell value
    // is read three ways: % 100 / 10 gives the owner, % 10 gives the piece type, and 100 or more
    // marks a flagged cell. For example, 112 is owner 1, type 2, flagged.
    private void handleKeyEvent(int keyCode)
    {
        int gameAction = getGameAction(keyCode);
        // pauseMode 0 is the board, 1 is the pause menu, and any other value is an overlay that
        // only closes.
        if (pauseMode == 0)
        {
            // Skip prompt: up and down toggle the answer, and a confirm key closes the prompt and
            // shows the redeal count.
            if (askSkipTutorial)
            {
                if (keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE ||
                        keyCode == -21 || keyCode == 21 ||
                        keyCode == -23 || keyCode == 23)
                {
                    // Fire with skipTutorialChosen set only closes the prompt. Without it, the help
                    // sequence starts at stage 1.
                    if (skipTutorialChosen)
                        helpShown = false;
                    else
                    {
                        helpShown = true;
                        tutorialStep = 1;
                        loadHelpText(90);
                    }
                    askSkipTutorial = false;
                    // deployCount is 4 after resetGame, so the bar offers 3 redeals.
                    textLines[0] = "您有 " + (deployCount - 1) + " 次机";
                    textLines[1] = "会重新排阵";
                    return;
                } else if (gameAction == Canvas.UP || keyCode == Canvas.KEY_NUM2 ||
                        gameAction == Canvas.DOWN || keyCode == Canvas.KEY_NUM8)
                {
                    skipTutorialChosen = !skipTutorialChosen;
                    return;
                }
            } else if (helpShown)
            {
                // Help box: a confirm shows the second page first when there is one. Step 1 moves
                // to step 2 and steps 7 and 8 advance, while any other step just closes the box,
                // so play runs until the next trigger.
                if (keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE)
                {
                    if (hasMoreText)
                        hasMoreText = false;
                    else if (tutorialStep == 1)
                    {
                        tutorialStep = 2;
                        loadHelpText(90);
                    } else if (tutorialStep == 7 || tutorialStep == 8)
                    {
                        tutorialStep++;
                        loadHelpText(90);
                        if (tutorialStep == 9)
                        {
                            player.tutorialDone = 1;
                            helpShown = false;
                        }
                    } else
                        helpShown = false;
                }
            } else if (deployCount > 1 && !layoutSent)
            {
                // Redeal with a soft key: rows 4 and 5 get new random types, and one chance is
                // used. With 1 left the player chooses the general.
                if (keyCode == -21 || keyCode == 21 || keyCode == -23 || keyCode == 23)
                {
                    fillRows(4);
                    deployCount--;
                    if (deployCount == 1)
                    {
                        if (tutorialStep == 2)
                        {
                            tutorialStep = 3;
                            loadHelpText(90);
                            helpShown = true;
                        }
                        textLines[0] = "选定你的将军";
                        textLines[1] = "";
                    } else
                    {
                        textLines[0] = "您有 " + (deployCount - 1) + " 次机";
                        textLines[1] = "会重新排阵";
                    }
                    alignMode = 0;
                    return;
                } else if (keyCode == -22 || keyCode == 22)
                {
                    deployCount = 1;
                    if (tutorialStep == 2)
                    {
                        tutorialStep = 3;
                        loadHelpText(90);
                        helpShown = true;
                    }
                    textLines[0] = "选定你的将军";
                    textLines[1] = "";
                    alignMode = 0;
                    return;
                }
            } else if (deployCount > 0 && !layoutSent)
            {
                // Choosing the general: confirm takes the cursor square. Online the layout is sent
                // and the player waits; against the phone, play starts at once with the start
                // banner.
                if (gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5 ||
                        keyCode == -21 || keyCode == 21 || keyCode == -23 || keyCode == 23)
                {
                    myGeneralCol = cursorCol;
                    myGeneralRow = cursorRow;
                    if (screenState == 91)
                    {
                        for (int i = 4; i < 6; i++)
                            for (int j = 0; j < 6; j++)
                            {
                                boardDigits.append(board[i][j] % 10);
                                boardDigits.append('|');
                            }
                        session.send("q=2001|"
                                + player.username + "|" + player.password + "|" + platform + "|"
                                + player.userId + "|" + roomId + "|" + boardDigits
                                + myGeneralCol + "|" + myGeneralRow + "|");
                        layoutSent = true;
                        textLines[0] = "按键 1 聊天";
                        textLines[1] = "";
                        boardDigits.delete(0, boardDigits.length());
                        return;
                    }
                    deployCount = 0;
                    deployTimer = 0;
                    countdown = 12;
                    autoPlacing = false;
                    return;
                }
                if (gameAction == Canvas.LEFT || keyCode == Canvas.KEY_NUM4)
                {
                    cursorCol--;
                    if (cursorCol < 0)
                    {
                        cursorCol = 5;
                        return;
                    }
                } else if (gameAction == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6)
                {
                    cursorCol++;
                    if (cursorCol > 5)
                    {
                        cursorCol = 0;
                        return;
                    }
                } else if (gameAction == Canvas.UP || keyCode == Canvas.KEY_NUM2 ||
                        gameAction == Canvas.DOWN || keyCode == Canvas.KEY_NUM8)
                {
                    // Rows 4 and 5 map to each other (9 - 4 = 5), so the cursor alternates between
                    // the two deployment rows. The layout message sends the same two rows.
                    cursorRow = 9 - cursorRow;
                    return;
                }
            } else if ((keyCode != -21 && keyCode != 21 && keyCode != -23 && keyCode != 23) || autoPlacing)
            {
                // Tie pick: left and right cycle the type, and fire confirms. Confirming writes
                // the type as a revealed own piece (10 + type) and sets moveSlideStep 2, so the
                // fight runs again.
                if (tieDelay > 0 && tiePickTimer > 0)
                {
                    if (gameAction == Canvas.LEFT || keyCode == Canvas.KEY_NUM4)
                    {
                        attackerType--;
                        if (attackerType < 0)
                        {
                            attackerType = 2;
                            return;
                        }
                    } else if (gameAction == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6)
                    {
                        attackerType++;
                        if (attackerType > 2)
                        {
                            attackerType = 0;
                            return;
                        }
                    } else if (gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5)
                    {
                        board[attackTargetRow][attackTargetCol] = attackerType + 10;
                        tieDelay = 0;
                        textLines[0] = "";
                        textLines[1] = "";
                        tiePickTimer = 0;
                        tieChoiceSent = false;
                        moveSlideStep = 2;
                        captureFlag = true;
                        if (screenState == 91)
                        {
                            // When myTurn is set, the message carries the picked move target.
                            // Otherwise it repeats the placed cell's column and row.
                            session.send("q=2003|" + player.username + "|" + player.password + "|" + platform + "|" + player.userId + "|" + roomId + "|" + attackerType + "|" + attackTargetCol + "|" + attackTargetRow + "|" + (myTurn ? targetCol : attackTargetCol) + "|" + (myTurn ? targetRow : attackTargetRow) + "|");
                            tieChoiceSent = true;
                            return;
                        }
                    }
                } else
                {
                    if (keyCode == Canvas.KEY_NUM1 && screenState == 91)
                    {
                        showChatForm();
                        return;
                    }
                    // A shown chat message is dismissed by any confirm or back key before board
                    // input resumes.
                    if (chatTimer > 0)
                    {
                        if (keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE ||
                                keyCode == -21 || keyCode == 21 || keyCode == -23 || keyCode == 23 ||
                                keyCode == -22 || keyCode == 22)
                        {
                            chatTimer = 0;
                            return;
                        }
                    } else if (!autoPlacing && myTurn)
                    {
                        // Board keys wait for inputReady and for the turn banner to finish.
                        if (inputReady && turnBannerTimer == 0)
                        {
                            // While a box dropped this turn, keys use its item instead of moving
                            // pieces.
                            if (dropOffset > 0)
                            {
                                // Action 2 needs no cell, so the next key ends the selection.
                                if (boxItem == 2 && dropOffset == 1)
                                {
                                    textLines[0] = "轮到您";
                                    textLines[1] = "";
                                    alignMode = 0;
                                    dropOffset = -1;
                                    return;
                                }
                                // Transform: left and right cycle the new type while the piece
                                // waits in the banner, and fire (attackFrame 8) sends it back.
                                if (attackFrame > 0)
                                {
                                    if (gameAction == Canvas.LEFT || keyCode == Canvas.KEY_NUM4)
                                    {
                                        attackerType--;
                                        if (attackerType < 0)
                                            attackerType = 2;
                                    } else if (gameAction == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6)
                                    {
                                        attackerType++;
                                        if (attackerType > 2)
                                            attackerType = 0;
                                    } else if (gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5)
                                        attackFrame = 8;
                                } else
                                {
                                    // Fire counts only while turnTimer is above 12. Later
                                    // presses fall through to cursor movement.
                                    if ((gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) && turnTimer > 12)
                                    {
                                        if (board[cursorRow][cursorCol] % 100 / 10 == myCellType)
                                        {
                                            // Star: the piece fights as rank 5 next time and gets
                                            // the 100 flag.
                                            if (boxItem == 1)
                                            {
                                                myStarCol = cursorCol;
                                                myStarRow = cursorRow;
                                                if (board[cursorRow][cursorCol] < 100)
                                                    board[cursorRow][cursorCol] += 100;
                                                if (screenState == 91)
                                                    session.send("q=2004|" + player.username + "|" + player.password + "|" + platform + "|" + player.userId + "|" + roomId + "|" + boxItem + "|" + myStarCol + "|" + myStarRow + "|0|");
                                                dropOffset = -1;
                                            } else if (boxItem == 3)
                                            {
                                                attackTargetCol = cursorCol;
                                                attackTargetRow = cursorRow;
                                                attackFrame = 20;
                                                attackerType = board[cursorRow][cursorCol] % 10;
                                            } else if (boxItem == 4)
                                            {
                                                myMineCol = cursorCol;
                                                myMineRow = cursorRow;
                                                if (screenState == 91)
                                                    session.send("q=2004|" + player.username + "|" + player.password + "|" + platform + "|" + player.userId + "|" + roomId + "|" + boxItem + "|" + myMineCol + "|" + myMineRow + "|0|");
                                                dropOffset = -1;
                                            } else if (boxItem == 5 &&
                                                    (cursorCol != myGeneralCol || cursorRow != myGeneralRow))
                                            {
                                                attackCol = cursorCol;
                                                attackRow = cursorRow;
                                                attackDirection = 3;
                                                attackTimer = 4;
                                                // Each use of action 5 costs one point of
                                                // myPieceCount.
                                                myPieceCount--;
                                                dropOffset = -1;
                                                if (screenState == 91)
                                                    session.send("q=2004|" + player.username + "|" + player.password + "|" + platform + "|" + player.userId + "|" + roomId + "|" + boxItem + "|" + attackCol + "|" + attackRow + "|0|");
                                            }
                                        } else if (boxItem == 4 && board[cursorRow][cursorCol] == 0)
                                        {
                                            myMineCol = cursorCol;
                                            myMineRow = cursorRow;
                                            if (screenState == 91)
                                                session.send("q=2004|" + player.username + "|" + player.password + "|" + platform + "|" + player.userId + "|" + roomId + "|" + boxItem + "|" + myMineCol + "|" + myMineRow + "|0|");
                                            dropOffset = -1;
                                        }
                                        // Any fire press that gets past turnTimer resets the
                                        // prompt, even when no action applied to the cell.
                                        textLines[0] = "轮到您";
                                        textLines[1] = "";
                                        alignMode = 0;
                                        return;
                                    }
                                    if (gameAction == Canvas.LEFT || keyCode == Canvas.KEY_NUM4)
                                    {
                                        cursorCol--;
                                        if (cursorCol < 0)
                                        {
                                            cursorCol = 5;
                                            return;
                                        }
                                    } else if (gameAction == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6)
                                    {
                                        cursorCol++;
                                        if (cursorCol > 5)
                                        {
                                            cursorCol = 0;
                                            return;
                                        }
                                    } else if (gameAction == Canvas.UP || keyCode == Canvas.KEY_NUM2)
                                    {
                                        cursorRow--;
                                        if (cursorRow < 0)
                                        {
                                            cursorRow = 5;
                                            return;
                                        }
                                    } else if (gameAction == Canvas.DOWN || keyCode == Canvas.KEY_NUM8)
                                    {
                                        cursorRow++;
                                        if (cursorRow > 5)
                                        {
                                            cursorRow = 0;
                                            return;
                                        }
                                    }
                                }
                            } else if (!pieceSelected)
                            {
                                // Only a piece with the player's owner digit can be picked. Its
                                // position seeds targetCol and targetRow, so aiming starts on the
                                // piece itself.
                                if ((gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) &&
                                        board[cursorRow][cursorCol] % 100 / 10 == myCellType)
                                {
                                    pieceSelected = true;
                                    targetRow = cursorRow;
                                    targetCol = cursorCol;
                                    // count the sides that are blocked by the edge or by own pieces
                                    blockedSides = 0;
                                    if (cursorRow + 1 >= 6 || board[cursorRow + 1][cursorCol] % 100 / 10 == myCellType)
                                        blockedSides++;
                                    if (cursorRow - 1 < 0 || board[cursorRow - 1][cursorCol] % 100 / 10 == myCellType)
                                        blockedSides++;
                                    if (cursorCol + 1 >= 6 || board[cursorRow][cursorCol + 1] % 100 / 10 == myCellType)
                                        blockedSides++;
                                    if (cursorCol - 1 < 0 || board[cursorRow][cursorCol - 1] % 100 / 10 == myCellType)
                                        blockedSides++;
                                    // All four sides are blocked, so there is no legal move. The
                                    // pick is undone and pieceSelected is cleared.
                                    if (blockedSides == 4)
                                    {
                                        pieceSelected = false;
                                        textLines[0] = "这块已经";
                                        textLines[1] = "不能行动";
                                        return;
                                    }
                                    textLines[0] = "";
                                    textLines[1] = "";
                                    return;
                                }
                                if (gameAction == Canvas.LEFT || keyCode == Canvas.KEY_NUM4)
                                {
                                    cursorCol--;
                                    if (cursorCol < 0)
                                    {
                                        cursorCol = 5;
                                        return;
                                    }
                                } else if (gameAction == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6)
                                {
                                    cursorCol++;
                                    if (cursorCol > 5)
                                    {
                                        cursorCol = 0;
                                        return;
                                    }
                                } else if (gameAction == Canvas.UP || keyCode == Canvas.KEY_NUM2)
                                {
                                    cursorRow--;
                                    if (cursorRow < 0)
                                    {
                                        cursorRow = 5;
                                        return;
                                    }
                                } else if (gameAction == Canvas.DOWN || keyCode == Canvas.KEY_NUM8)
                                {
                                    cursorRow++;
                                    if (cursorRow > 5)
                                    {
                                        cursorRow = 0;
                                        return;
                                    }
                                }
                            } else if (inputReady)
                            {
                                // Aiming: the target moves one square per key and stops at the
                                // board edges.
                                if (gameAction == Canvas.LEFT || keyCode == Canvas.KEY_NUM4)
                                {
                                    targetCol--;
                                    if (targetCol < 0)
                                        targetCol = 0;
                                } else if (gameAction == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6)
                                {
                                    targetCol++;
                                    if (targetCol > 5)
                                        targetCol = 5;
                                } else if (gameAction == Canvas.UP || keyCode == Canvas.KEY_NUM2)
                                {
                                    targetRow--;
                                    if (targetRow < 0)
                                        targetRow = 0;
                                } else if (gameAction == Canvas.DOWN || keyCode == Canvas.KEY_NUM8)
                                {
                                    targetRow++;
                                    if (targetRow > 5)
                                        targetRow = 5;
                                }
                                // a move goes to one orthogonally adjacent cell not held by the player
                                if (board[targetRow][targetCol] % 100 / 10 != myCellType &&
                                        (((targetRow == cursorRow + 1 || targetRow == cursorRow - 1) && targetCol == cursorCol) ||
                                                ((targetCol == cursorCol + 1 || targetCol == cursorCol - 1) && targetRow == cursorRow)))
                                {
                                    // Clearing inputReady blocks further board keys until it is
                                    // set again, so one move is sent only once.
                                    inputReady = false;
                                    // Online, the move is sent as 2002 with the source and target
                                    // squares.
                                    if (screenState == 91)
                                        session.send("q=2002|" + player.username + "|" + player.password + "|" + platform + "|" + player.userId + "|" + roomId + "|" + cursorCol + "|" + cursorRow + "|" + targetCol + "|" + targetRow + "|");
                                    moveSlideStep = 4;
                                    // Owner 2 is the other side, so the move ends in a fight.
                                    if (board[targetRow][targetCol] % 100 / 10 == 2)
                                        captureFlag = true;
                                    lastMoveCol = targetCol;
                                    lastMoveRow = targetRow;
                                    return;
                                }
                                // Fire while the target is still on the piece drops the selection.
                                // A target stopped on an own piece makes no move, and a further
                                // key can carry it two squares away, where nothing is accepted
                                // until it comes back.
                                if (targetRow == cursorRow && targetCol == cursorCol &&
                                        (gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5))
                                {
                                    pieceSelected = false;
                                    return;
                                }
                            }
                        }
                    } else if (autoPlacing && !layoutSent)
                    {
                        // Result phase online: any key goes back to the lobby.
                        if (screenState == 91)
                        {
                            switchScreen(35);
                            return;
                        }
                        // A key during the wipe to the result, from here or from the timer, is
                        // ignored: that result is saved already.
                        if (!screenShown)
                            return;
                        // The win count rises by one only when myPieceCount is positive, and a
                        // negative myPieceCount adds nothing to the score.
                        player.save(player.matchScore + (myPieceCount > 0 ? 1 : 0),
                                player.score + (myPieceCount > 0 ? myPieceCount : 0),
                                player.tutorialDone, 0, player.coins, player.username);
                        resultDelay = 0;
                        // Soft keys restart a game against the phone, and any other key opens the
                        // high scores.
                        if (keyCode != -21 && keyCode != 21 &&
                                keyCode != -23 && keyCode != 23)
                        {
                            switchScreen(50);
                            return;
                        }
                        resetGame();
                        return;
                    }
                }
            } else if (inputReady)
            {
                // A soft key during play opens the pause menu, with the effect from step 0, the
                // first entry and the selector closed.
                pauseEffectStep = 0;
                pauseOpening = true;
                pauseMenuIndex = 0;
                pauseMode = 1;
                paused = true;
                selectorSlideX = 0;
                shownMenuIndex = 0;
                selectorOpening = false;
                inputReady = false;
                repaint();
                serviceRepaints();
                return;
            }
        } else if (pauseMode == 1)
        {
            if (inputReady)
            {
                // Menu keys act only while inputReady is set, and each accepted key clears it.
                // The back key closes the menu and sets inputReady again so the board takes keys.
                if (keyCode == -22 || keyCode == 22)
                {
                    pauseOpening = false;
                    pauseEffectStep = 0;
                    pauseMode = 0;
                    repaint();
                    serviceRepaints();
                    inputReady = true;
                    return;
                }
                if ((gameAction == Canvas.LEFT || keyCode == Canvas.KEY_NUM4 || gameAction == Canvas.UP || keyCode == Canvas.KEY_NUM2) &&
                        inputReady)
                {
                    pauseMenuIndex--;
                    if (pauseMenuIndex < 0)
                    {
                        pauseMenuIndex = 3;
                    }
                    selectorOpening = false;
                    inputReady = false;
                    repaint();
                    serviceRepaints();
                    return;
                } else if ((gameAction == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6 || gameAction == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) &&
                        inputReady)
                {
                    pauseMenuIndex++;
                    if (pauseMenuIndex > 3)
                    {
                        pauseMenuIndex = 0;
                    }
                    selectorOpening = false;
                    inputReady = false;
                    repaint();
                    serviceRepaints();
                    return;
                } else if (keyCode == -21 || keyCode == 21 ||
                        keyCode == -23 || keyCode == 23 ||
                        gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5)
                {
                    // Continue closes the menu and hands keys back to the board.
                    if (pauseMenuIndex == 0)
                    {
                        pauseOpening = false;
                        pauseEffectStep = 0;
                        pauseMode = 0;
                        inputReady = true;
                    } else
                    {
                        if (pauseMenuIndex == 1)
                        {
                            try
                            {
                                // Sound toggle; its label is menuItems[3].
                                if (GameData.soundEnabled)
                                {
                                    midiPlayer.stopTrack(0, 0);
                                    GameData.soundEnabled = !GameData.soundEnabled;
                                    menuItems[3] = "声音(关)";
                                } else
                                {
                                    menuItems[3] = "声音(开)";
                                    GameData.soundEnabled = !GameData.soundEnabled;
                                    midiPlayer.playTrack(0, 50, 0, -1);
                                }
                                return;
                            } catch (Exception e)
                            {
                                return;
                            }
                        }
                        // Main menu entry: online it logs out through screen 36, otherwise it
                        // returns to the menu screen.
                        if (pauseMenuIndex == 2)
                        {
                            if (screenState == 91)
                            {
                                switchScreen(36);
                            } else
                            {
                                switchScreen(12);
                            }
                        } else
                        {
                            // Exit online: the session is reopened to send the 102 request and
                            // closed after the answer, then the exit task runs.
                            if (screenState == 91)
                            {
                                session.open();
                                session.send("q=102|"
                                        + player.username + "|" + player.password + "|" + platform + "|"
                                        + player.userId + "|");
                                handleResponse(102);
                                session.close();
                            }
                            startTask(20);
                        }
                    }
                }
            }
        } else
        {
            // Any other key leaves the overlay open and inputReady untouched.
            if (keyCode == -22 || keyCode == 22)
            {
                pauseOpening = false;
                pauseEffectStep = 0;
                pauseMode = 0;
                repaint();
                serviceRepaints();
            } else if (keyCode == -21 || keyCode == 21 ||
                    keyCode == -23 || keyCode == 23)
            {
                pauseOpening = false;
                pauseEffectStep = 0;
                pauseMode = 0;
            } else
            {
                return;
            }
            inputReady = true;
        }
    }

    /**
     * Runs one network exchange per requestThread and shows its progress in dialogTitle,
     * dialogSubtitle and dialogText; dialogStyle picks the request, the wait time and the next
     * screen. A thread stops at any check where it is no longer requestThread, so replacing
     * requestThread cancels it; a return inside the try still closes the streams and connection in
     * the finally.
     */
    public final void run() {
        // Establishing HTTP connection
        dialogTitle   = "\u8fde\u63a5\u4e2d...";
        dialogSubtitle = "";
        dialogText     = "";
        repaint();
        hasError = false;
        // This thread compares itself with requestThread before each step.
        Thread thread = Thread.currentThread();

        String url = "";
        String body = "";
        // Read URL property and build the request body
        try {
            // Only the invitation (style 4) sets a URL and a body: the property url2, and a form
            // body with the game id, the user id and the encoded phone number and message.
            if (dialogStyle == 4)
                url = midlet.getAppProperty("url2");
            if (dialogStyle == 4)
                body = "m=Event&c=FInvite&gid=" + midlet.getAppProperty("gid")
                     + "&uid=" + player.userId
                     + "&fhp=" + formEncode(midlet.inviteePhone)
                     + "&msg=" + formEncode(midlet.inviteMessage);
        } catch (Exception e) {
            dialogTitle = "\u8ba4\u8bc1\u5931\u8d25 ";
            try { dialogText = midlet.getAppProperty("email"); } catch (Exception ex) {}
            repaint();
            hasError = true;
        }
        if (!hasError) {
            HttpConnection
                connection = null;
            InputStream
                input = null;
            OutputStream
                output = null;
            // Open connection and post the request
            try {
                // Posts with a fixed If-Modified-Since date, a MIDP user agent and form encoding.
                connection = (HttpConnection) Connector.open(url);
                connection.setRequestMethod(HttpConnection.POST);
                connection.setRequestProperty("IF-Modified-Since", "20 Nov 2001 16:33:19 GMT");
                connection.setRequestProperty("User-Agent",   "Profile/MIDP-1.0 Configuration/CLDC-1.0");
                connection.setRequestProperty("Content-Language", "en-US");
                connection.setRequestProperty("Content-Type",  "application/x-www-form-urlencoded");
                if (thread != requestThread)
                    return;
                try {
                    output = connection.openOutputStream();
                    if (thread != requestThread) return;
                    if (body != null)
                        output.write(body.getBytes());
                } catch (IOException e) {
                    // A write failure is rethrown with a connection error text and caught by the
                    // outer handler.
                    throw new IOException("\u8fde\u63a5\u9519\u8bef.");
                } finally {
                    try { if (output != null) output.close(); output = null; }
                    catch (IOException ioe) { output = null; }
                }
                if (thread != requestThread) return;
                if (connection.getResponseCode() == HttpConnection.HTTP_OK) {
                    dialogTitle = "\u8d44\u6599\u68c0\u7d22...";
                    repaint();
                    input = connection.openInputStream();
                    if (thread != requestThread) return;
                    if (input != null) {
                        // Try to read response
                        try {
                            StringBuffer
                            buffer = new StringBuffer();
                            int read;
                            String response;
                            // Bytes are read one at a time and widened to chars.
                            while ((read = input.read()) != -1)
                                buffer.append((char) read);
                            response = buffer.toString();
                            // Split off the message after '|'
                            try {
                                int separator;
                                // The body has the form code|message. The text before the first
                                // '|' is the result code, and the rest goes to dialogText.
                                if ((separator = response.indexOf('|')) != -1) {
                                    response = buffer.toString().substring(0, separator);
                                    dialogText = buffer.toString().substring(separator + 1);
                                }
                            } catch (Exception e) {
                                System.out.println("Data passing error!!!");
                            }
                            // Parse result code
                            int result;
                            if ((result = Integer.parseInt(response)) == 0) {
                                // Code 0 clears the stored number and PIN, which the save below
                                // then writes; an invitation sends neither, so it keeps them.
                                if (dialogStyle != 4) {
                                    player.username = "";
                                    player.password = "";
                                }
                                if (dialogStyle == 1)
                                    dialogTitle = "\u53f7\u7801\u65e0\u6548"; // "Number invalid"
                                else
                                    dialogTitle = "\u8ba4\u8bc1\u5931\u8d25 "; // "Authentication failed"
                                try { dialogText = midlet.getAppProperty("email"); } catch (Exception e) {}
                                hasError = true;
                            } else if (result > 100) {
                                dialogTitle = "\u60a8\u6392\u884c:";  // "You are rank:"
                                dialogSubtitle = "100 \u540d\u4ee5\u540e"; // "after 100"
                            } else if (dialogStyle == 4) {
                                // Invitation succeeded
                                dialogTitle = "\u6210\u529f\u9080\u8bf7";
                                dialogText = "\u4f60\u5df2\u7ecf\u6210\u529f\u9080\u8bf7\u4e86\u4f60\u7684\u670b\u53cb,\u4f60\u670b\u53cb\u5c06\u5f97\u5230\u4e00\u6761\u9080\u8bf7\u4fe1\u606f.";
                            }
                            int ranked;
                            // The ranked flag saved with the player is 1 only for style 3 with a
                            // non-zero result.
                            if (dialogStyle == 3 && result != 0)
                                ranked = 1;
                            else
                                ranked = 0;
                            player.save(player.matchScore, player.score, player.tutorialDone, ranked, player.coins, player.username);
                        } catch (Exception e) {
                            dialogTitle = "\u8d44\u6599\u8bfb\u53d6\u5931\u8d25.";
                            try { dialogText = midlet.getAppProperty("email"); } catch (Exception ex) {}
                            hasError = true;
                        }
                        repaint();
                    } else {
                        dialogTitle = "\u8fde\u63a5\u9519\u8bef.";
                        try { dialogText = midlet.getAppProperty("email"); } catch (Exception e) {}
                        hasError = true;
                    }
                } else {
                    dialogTitle = "\u8fde\u63a5\u9519\u8bef.";
                    try { dialogText = midlet.getAppProperty("email"); } catch (Exception e) {}
                    hasError = true;
                }
            } catch (Exception e) {
                dialogTitle = "\u8fde\u63a5\u9519\u8bef.";
                try { dialogText = midlet.getAppProperty("email"); } catch (Exception x) {}
                hasError = true;
            } finally {
                try {
                    if (connection != null) connection.close();
                    if (input != null) input.close();
                    if (output != null) output.close();
                } catch (Exception e) {}
            }
            repaint();
        }

        if (thread != requestThread) return;
        // A failed request of style 1 or 2 also clears the stored credentials.
        if (hasError && dialogStyle < 3) {
            player.username = "";
            player.password = "";
            player.save(player.matchScore, player.score, player.tutorialDone, 0, player.coins, player.username);
        }

        int delay;
        // Wait before moving on: 10 s after a style 1 error, 5 s after a style 2 error, none after
        // a style 2 success, and 3 s otherwise.
        if (dialogStyle == 1 && hasError)
            delay = 10000;
        else if (dialogStyle == 2) {
            if (hasError)
                delay = 5000;
            else
                delay = 0;
        } else
            delay = 3000;

        try {
            Thread.sleep(delay);
        } catch (Exception e) {}

        if (thread != requestThread) return;
        if (dialogStyle == 2 && !hasError) {
            dialogStyle = 3;
            // Replacing requestThread before the start means this thread fails every later check.
            requestThread = new Thread(this);
            requestThread.start();
        } else {
            int screen;
            // The invitation returns to the main menu, and the other styles show the high scores.
            if (dialogStyle == 4)
                screen = 12;
            else
                screen = 50;
            switchScreen(screen);
        }
        System.gc();
    }

    /**
     * Percent-encodes a form value. Letters, digits and -_.* stay, a space becomes '+', other
     * characters below 0x80 become %XX, and characters from 0x80 up pass through unchanged. For
     * example, "a b&" gives "a+b%26". A null value yields the text null.
     */
    private static String formEncode(String s) {
        if (s == null)
            return "null";
        String hex = "0123456789ABCDEF";
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= 0x80 || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                    || (c >= '0' && c <= '9') || "-_.*".indexOf(c) >= 0) {
                sb.append(c);
            } else if (c == ' ') {
                sb.append('+');
            } else {
                sb.append('%');
                sb.append(hex.charAt((c >> 4) & 0xF));
                sb.append(hex.charAt(c & 0xF));
            }
        }
        return sb.toString();
    }

    // Hands each screen's keys to the handler written for it.
    protected void keyPressed(int keyCode) {
        if (screenState == 11 || screenState == 12) {
            handleMenuKey(keyCode);
        } else if (screenState == 90 || screenState == 91) {
            handleKeyEvent(keyCode);
        } else if (screenState == 35) {
            handleLobbyKey(keyCode);
        } else if (screenState == 41 || screenState == 42 || screenState == 60) {
            handleScrollKey(keyCode);
        } else if (screenState == 50) {
            handleSoftKey(keyCode);
        } else if (screenState == 44) {
            // The two notice pages, then the login form
            if (getGameAction(keyCode) == LEFT || keyCode == KEY_NUM4) {
                noticePage = 0;
            } else if (noticePage == 0) {
                noticePage = 1;
            } else {
                showLoginForm();
            }
        } else if (screenState == 43) {
            showLoginForm();
        } else if (screenState == 33 && (keyCode == -22 || keyCode == 22)) {
            // A new requestThread value stops the running request
            requestThread = null;
            switchScreen(12);
        }
    }

    // Starts a new game: both sides' pieces, the generals still to be picked and the counters
    // that renderScene, the timer and the key handler read.
    public final void resetGame() {
        // A fresh board for each game: rows 0 and 1 get the other side's flagged pieces (120 +
        // type), and rows 4 and 5 the player's (110 + type).
        board = new int[6][6];
        fillRows(0);
        fillRows(4);
        myCellType = 1;
        enemyCellType = 2;
        myPieceCount = 12;
        enemyPieceCount = 12;
        // Three redeals, then the general is picked before deployTimer runs out
        deployCount = 4;
        // 252 ticks is about 21 s, and the shown count starts at 20.
        deployTimer = 252;
        // -2 marks a general not yet chosen. The other side's general is drawn at random in row 0
        // or 1.
        myGeneralCol = -2;
        myGeneralRow = -2;
        enemyGeneralCol = Math.abs(random.nextInt() % 6);
        enemyGeneralRow = Math.abs(random.nextInt() % 2);
        cursorCol = 0;
        cursorRow = 4;
        // -1 clears every square marker.
        targetCol = targetRow = lastMoveCol = lastMoveRow = -1;
        myStarCol = myStarRow = enemyStarCol = enemyStarRow = -1;
        myMineCol = myMineRow = enemyMineCol = enemyMineRow = attackCol = attackRow = enemyTieType = -1;
        attackTimer = attackDirection = attackFrame = 0;
        moveSlideStep = battleFrame = dropOffset = countdown = resultDelay = turnBannerTimer = 0;
        aiMoveDelay = tieDelay = tiePickTimer = turnTimer = chatTimer = 0;
        // The player moves first, and the box drops every fifth turn
        turnCount = 1;
        myTurn = true;
        pieceSelected = captureFlag = enemyPieceLost = myPieceLost = tieChoiceSent = layoutSent = false;
        helpShown = paused = pauseOpening = false;
        // The online match polls its pushes from the start
        inputReady = boardReady = true;
        pauseMode = 0;
        tutorialStep = 0;
        autoPlacing = true;
        // The skip prompt appears while the tutorial is not done.
        askSkipTutorial = player.tutorialDone == 0;
        textLines = new String[] {"", ""};
        // The fight sprites are strips of four 40 px poses per type
        attackWidths = new int[12];
        attackOffsets = new int[12];
        for (int i = 0; i < 12; i++) {
            attackWidths[i] = 40;
            attackOffsets[i] = i % 4 * 40;
        }
    }

    // Deals random types into two rows: the player's rows 4 and 5, or the phone's rows 0 and 1.
    public final void fillRows(int row) {
        for (int r = row; r < row + 2; r++) {
            for (int col = 0; col < 6; col++) {
                // For example, fillRows(0) fills rows 0 and 1 with 120, 121 or 122, and
                // fillRows(4) fills rows 4 and 5 with 110 to 112. The first row chosen decides the
                // owner.
                board[r][col] = (row < 2 ? 120 : 110) + Math.abs(random.nextInt() % 3);
            }
        }
    }

    // The phone's turn: 1 moves one of its pieces, but not one that poison or a mine is taking,
    // to an adjacent square that it does not hold,
    // 2 uses the box it drew on one of its squares, 4 picks its new type after a tie.
    public final void performAction(int action) {
        // The random start spreads the scans so the same piece is not always favoured.
        int start = Math.abs(random.nextInt() % 144);
        if (action == 1) {
            aiMoveDelay = 0;
            for (int k = 0; k < 144; k++) {
                // Index decode: cell = index / 4 (0 to 35), column cell % 6, row index / 24, and
                // direction index % 4 (right, left, down, up). For example, 57 is cell 14, which
                // is column 2, row 2, with direction 1, a move left.
                int col = (start + k) % 144 / 4 % 6;
                int row = (start + k) % 144 / 24;
                int dir = (start + k) % 4;
                int toCol = col + (dir == 0 ? 1 : (dir == 1 ? -1 : 0));
                int toRow = row + (dir == 2 ? 1 : (dir == 3 ? -1 : 0));
                // The first legal move from the start is taken: an own piece not on the arrow
                // square, with a target on the board that the phone does not hold.
                if (board[row][col] % 100 / 10 == enemyCellType && (col != attackCol || row != attackRow)
                        && toCol >= 0 && toCol < 6 && toRow >= 0 && toRow < 6
                        && board[toRow][toCol] % 100 / 10 != enemyCellType) {
                    cursorCol = col;
                    cursorRow = row;
                    targetCol = toCol;
                    targetRow = toRow;
                    // A target held by the player means a fight.
                    captureFlag = board[toRow][toCol] % 100 / 10 == myCellType;
                    moveSlideStep = 4;
                    return;
                }
            }
            // No piece can move, so the turn passes back
            myTurn = true;
            // turnTimer 0 starts the player's clock on the next tick.
            turnTimer = 0;
        } else if (action == 2) {
            // 1 lucky star, 2 empty, 3 transform, 4 mine on an empty square, 5 poison
            int item = 1 + Math.abs(random.nextInt() % 5);
            // Scans the 36 squares from the same random start, and the first square that fits
            // takes the item. Mines need an empty square; the others need a phone piece, and
            // poison skips the general and needs at least two pieces. The empty box takes the
            // first phone piece and changes nothing, and if no square fits the item is lost.
            for (int k = 0; k < 36; k++) {
                int col = (start + k) % 36 % 6;
                int row = (start + k) % 36 / 6;
                if ((item == 4 ? board[row][col] != 0 : board[row][col] % 100 / 10 != enemyCellType)
                        || item == 5 && (enemyPieceCount < 2 || col == enemyGeneralCol && row == enemyGeneralRow)) {
                    continue;
                }
                if (item == 1) {
                    enemyStarCol = col;
                    enemyStarRow = row;
                    if (board[row][col] < 100) {
                        board[row][col] += 100;
                    }
                } else if (item == 3) {
                    board[row][col] = 120 + Math.abs(random.nextInt() % 3);
                } else if (item == 4) {
                    enemyMineCol = col;
                    enemyMineRow = row;
                } else if (item == 5) {
                    attackCol = col;
                    attackRow = row;
                    attackDirection = 3;
                    attackTimer = 4;
                    enemyPieceCount--;
                }
                return;
            }
        } else if (action == 4) {
            // The tie pick is random, 0 to 2, and is read when the fight resolves again.
            enemyTieType = Math.abs(random.nextInt() % 3);
        }
    }
}
