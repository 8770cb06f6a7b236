import java.util.Timer;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * Canvas holding the board, turn and lobby state. Many game fields are static, so all instances
 * share one board, one seat and one set of counters.
 */
public final class GameCanvas extends Canvas implements Runnable
{
        public MainMidlet midlet;
        public Profile profile;
        public Timer timer;
        public byte gameMode;
        public byte subMode;
        public static int remainingCount;
        public static int level;
        public static int frameCount;
        public static int turnCount;
        public static int moveStep;
        public static int gameTick;
        public static int animFrame;
        // 6x6 board, indexed [row][column]
        public static int[][] board;
        public static int fromX = 0;
        public static int fromY = 0;
        public static int toX = -1;
        public static int toY = -1;
        public static int scrollOffset;
        public static Image[] images;
        public static boolean gameOver;
        public static boolean selected;
        public static boolean targetOwned;
        public boolean turnChanged;
        public boolean myTurn;
        public boolean pieceSelected;
        public boolean targetSelected;
        public int endTimer;
        public int mySide;
        public int moveAnim;
        public int passAnim;
        public int startAnim;
        public int result;
        public int resultTimer;
        public int homeX;
        public int homeY;
        public int enemyHomeX;
        public int enemyHomeY;
        public int flipX;
        public int flipY;
        public int selectX;
        public int selectY;
        public int removeX;
        public int removeY;
        public int removeTimer;
        public int opponentValue;
        public int removeEffect;
        public int menuIndex;
        public String[] messageLines;
        public String[] listNames = {"", "", "", "", "", "", "", "", "", ""};
        public int[] listValues = new int[10];
        public int rank = 0;
        public String[] chatLines = {"", "", "", "", "", "", "", "", "", ""};
        public boolean playing = false;
        public boolean hasError;
        public boolean isCreator;
        public boolean chatSent;
        public boolean alertPending;
        public boolean waiting;
        public String errorText = "";
        public String nickName;
        public String opponentName;
        public String lastMessage;
        public String chatMessage;
        public static int listCount = 0;
        public static int moreFlag = 0;
        public static int seat = 0;
        public int score = 0;
        public int wins = 0;
        public int gamesPlayed = 0;
        public int winRate = 0;
        public int position = 0;
        public int joinResult = -1;
        public int roomState = -1;
        public int roomId = 0;
        /**
         * Coordinates as received, before mirroring. -1 means none, and 6 in all four marks a
         * pass.
         */
        public int rawFromX = -1;
        public int rawFromY = -1;
        public int rawToX = -1;
        public int rawToY = -1;
        public int senderSeat = 0;
        public int actionType = 0;
        public int actionX = -1;
        public int actionY = -1;
        public int actionPiece = 0;
        public int errorTimer = 0;
        public int chatTimer = 0;
        public String[] topNames;
        public int[] topScores;
        public int infoTimer = 0;
        public int topTimer = 0;
        public boolean enabled = true;
        public int listPage = 1;
        public int listTimer = 0;
        public boolean waitingRoom = false;
        public byte screen = 0;
        public int listOffset = 0;
        public int toggleTimer = 0;
        public int roomJoined = -1;
        public int noticeTimer = 0;
        public int startNotice = -1;
        public boolean paused = false;
        public boolean awaitingReply = false;
        public int cursorX = -1;
        public int cursorY = -1;

        // Waits for the server's answer to the given request and applies it to the game state.
        public final void handleResponse(int code)
        {
                // hasError is cleared first, so only this response decides the outcome.
                this.hasError = false;
                int retries = 0;
                int status = 0;
                // code never changes inside this loop, so any code other than 200 or 300 keeps
                // sleeping in 2 s steps until NetClient.closed is set.
                while ((!NetClient.closed) && (code != 200) && (code != 300))
                {
                        try
                        {
                                Thread.currentThread();
                                Thread.sleep(2000L);
                        } catch (Exception e) {
                        }
                        System.gc();
                }
                // Polls every 2 s while the request state is 0 or below. -1 takes the error text
                // from NetClient, 200 and 300 stop at once without waiting, and any other code
                // gives up after 21 sleeps, about 42 s. If the state is already positive, the loop
                // is skipped and status stays 0.
                while (NetClient.state(code) <= 0)
                {
                        status = NetClient.state(code);
                        if (NetClient.state(code) == -1)
                        {
                                this.errorText = NetClient.lastError();
                                this.hasError = true;
                                this.errorTimer = 60;
                                this.lastMessage = this.errorText;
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
                                Thread.currentThread();
                                Thread.sleep(2000L);
                        } catch (Exception e) {
                        }
                        if (++retries > 20)
                        {
                                this.errorText = "服务器无响应.";
                                this.hasError = true;
                                this.errorTimer = 60;
                                this.lastMessage = this.errorText;
                                status = 1;
                                break;
                        }
                }

                if (!this.hasError)
                {
                        try
                        {
                                int fetchCode = code;
                                if ((code == 200) || (code == 300))
                                {
                                        // For 200 and 300, a ready reply to 100 is read first.
                                        // Otherwise the method returns without reading anything
                                        // when nothing is ready for code, and alertPending is left
                                        // as it was.
                                        if (NetClient.state(100) == 1) {
                                                fetchCode = 100;
                                        }
                                        if (fetchCode != 100)
                                        {
                                                if (NetClient.state(code) != 1) {
                                                        return;
                                                }
                                                fetchCode = code;
                                        }
                                }
                                String[] parts = NetClient.fetch(fetchCode);
                                // For a direct request, the first field must echo the requested
                                // code. Pushed 200 and 300 messages skip this check.
                                if ((Integer.parseInt(parts[0]) != code) && (code != 200) && (code != 300))
                                {
                                        // Clearing waiting and screen returns the interface to
                                        // screen 0 along with the error.
                                        this.waiting = false;
                                        this.screen = 0;
                                        this.hasError = true;
                                        this.errorText = "错误数据";
                                        this.errorTimer = 60;
                                        this.lastMessage = this.errorText;
                                }
                                else if (parts[0].equals("200"))
                                {
                                        if (parts[2].equals("2001"))
                                        {
                                                // parts[3] to parts[26] hold 24 pieces. The first 12
                                                // always belong to seat 1 and the last 12 to seat 2,
                                                // so each seat fills the two blocks in a different
                                                // order. Own pieces get 110 plus the value and go
                                                // into rows 4 and 5. The opponent's get 120 plus the
                                                // value and are filled from the far corner
                                                // backwards, which turns them by 180 degrees.
                                                int k = 3;
                                                // A seat other than 1 or 2, such as the initial 0
                                                // before the 2001 reply sets it, leaves the board
                                                // untouched. The per-game values below are still
                                                // reset.
                                                if (seat == 1)
                                                {
                                                        for (int row = 4; row < 6; row++)
                                                                for (int col = 0; col < 6; col++)
                                                                {
                                                                        board[row][col] = (110 + Integer.parseInt(parts[k]));
                                                                        k++;
                                                                }
                                                        for (int row = 1; row >= 0; row--)
                                                                for (int col = 5; col >= 0; col--)
                                                                {
                                                                        board[row][col] = (120 + Integer.parseInt(parts[k]));
                                                                        k++;
                                                                }
                                                        // parts[27] packs both home squares into four
                                                        // digits. Thousands and hundreds give seat 1's X and
                                                        // Y, and tens and units give seat 2's. For 1234,
                                                        // seat 1 gets home (1,2) and enemy home (5-3, 5-4) =
                                                        // (2,1).
                                                        this.homeX = (Integer.parseInt(parts[27]) / 1000);
                                                        this.homeY = (Integer.parseInt(parts[27]) % 1000 / 100);
                                                        this.enemyHomeX = (5 - Integer.parseInt(parts[27]) % 100 / 10);
                                                        this.enemyHomeY = (5 - Integer.parseInt(parts[27]) % 10);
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
                                                        // Seat 2 reads the same four digits the other way
                                                        // round and mirrors seat 1's pair. For 1234, enemy
                                                        // home is (5-1, 5-2) = (4,3) and home is (3,4).
                                                        this.enemyHomeX = (5 - Integer.parseInt(parts[27]) / 1000);
                                                        this.enemyHomeY = (5 - Integer.parseInt(parts[27]) % 1000 / 100);
                                                        this.homeX = (Integer.parseInt(parts[27]) % 100 / 10);
                                                        this.homeY = (Integer.parseInt(parts[27]) % 10);
                                                        this.myTurn = false;
                                                        // Seat 1 always moves first. Seat 2 starts waiting
                                                        // with its cursor on column 0 of row 4, the upper
                                                        // row of its own pieces.
                                                        this.cursorX = 0;
                                                        this.cursorY = 4;
                                                }
                                                // These per-game values are reset for both seats.
                                                this.menuIndex = 0;
                                                gameTick = 0;
                                                this.startAnim = 12;
                                                gameOver = false;
                                                this.paused = false;
                                        }
                                        else if (parts[2].equals("2002"))
                                        {
                                                this.rawFromX = Integer.parseInt(parts[3]);
                                                this.rawFromY = Integer.parseInt(parts[4]);
                                                this.rawToX = Integer.parseInt(parts[5]);
                                                this.rawToY = Integer.parseInt(parts[6]);
                                                this.senderSeat = Integer.parseInt(parts[7]);
                                                // all coordinates 6: no move, the turn changes
                                                if ((this.rawFromX == 6) && (this.rawFromY == 6) && (this.rawToX == 6) && (this.rawToY == 6) && (this.senderSeat != seat))
                                                {
                                                        this.myTurn = (!this.myTurn);
                                                        this.passAnim = 8;
                                                        moveStep = 0;
                                                        this.turnChanged = true;
                                                        selected = false;
                                                        animFrame = 0;
                                                        targetOwned = false;
                                                        this.pieceSelected = false;
                                                        this.targetSelected = false;
                                                        if (!this.myTurn) {
                                                                // turnCount rises once for each pass that hands the
                                                                // turn to the opponent.
                                                                turnCount++;
                                                        }
                                                }
                                                // Only the opponent's moves are applied, because the
                                                // server also echoes this client's own. A move needs
                                                // all four coordinates set and two different
                                                // squares, which also keeps the 6,6,6,6 pass out of
                                                // this block.
                                                if ((this.rawFromX != -1) && (this.rawFromY != -1) && (this.rawToX != -1) && (this.rawToY != -1) && (this.senderSeat != seat)
                                                                && ((this.rawFromX != this.rawToX) || (this.rawFromY != this.rawToY)))
                                                {
                                                        // the opponent's board is mirrored
                                                        fromX = (5 - this.rawFromX);
                                                        fromY = (5 - this.rawFromY);
                                                        toX = (5 - this.rawToX);
                                                        toY = (5 - this.rawToY);
                                                        // The board still shows the position before the move
                                                        // here, so this tests what stood on the destination
                                                        // square.
                                                        if (board[toY][toX] % 100 / 10 == this.mySide) {
                                                                targetOwned = true;
                                                        }
                                                        this.moveAnim = 4;
                                                }
                                        }
                                        else if (parts[2].equals("2003"))
                                        {
                                                // 3 - seat + 2 picks the other seat's field: seat 1
                                                // reads parts[4] and seat 2 reads parts[3].
                                                this.opponentValue = Integer.parseInt(parts[3 - seat + 2]);
                                                this.awaitingReply = false;
                                                this.alertPending = false;
                                        }
                                        else if (parts[2].equals("2004"))
                                        {
                                                this.actionType = Integer.parseInt(parts[3]);
                                                this.senderSeat = Integer.parseInt(parts[7]);
                                                if (this.senderSeat != seat)
                                                {
                                                        // Action coordinates are mirrored the same way as
                                                        // moves, so the opponent's (0,5) lands on (5,0).
                                                        this.actionX = (5 - Integer.parseInt(parts[4]));
                                                        this.actionY = (5 - Integer.parseInt(parts[5]));
                                                        if (this.actionType == 1)
                                                        {
                                                                this.flipX = this.actionX;
                                                                this.flipY = this.actionY;
                                                                // A flip adds 100 only to values below 100, so a
                                                                // repeated flip leaves the cell unchanged.
                                                                if (board[this.flipY][this.flipX] < 100) {
                                                                        board[this.flipY][this.flipX] += 100;
                                                                }
                                                        }
                                                        else if (this.actionType == 3)
                                                        {
                                                                this.actionPiece = Integer.parseInt(parts[6]);
                                                                // A placed piece is always written as an opponent
                                                                // piece: 120 plus the value in parts[6].
                                                                board[this.actionY][this.actionX] = (120 + this.actionPiece);
                                                        }
                                                        else if (this.actionType == 4)
                                                        {
                                                                this.selectX = this.actionX;
                                                                this.selectY = this.actionY;
                                                        }
                                                        else if (this.actionType == 5)
                                                        {
                                                                this.removeX = this.actionX;
                                                                this.removeY = this.actionY;
                                                                this.removeEffect = 3;
                                                                this.removeTimer = 4;
                                                                // Removal empties the cell and lowers remainingCount
                                                                // once for each removal message.
                                                                board[this.removeY][this.removeX] = 0;
                                                                this.messageLines[0] = "";
                                                                this.messageLines[1] = "";
                                                                remainingCount--;
                                                        }
                                                }
                                        }
                                        else if (parts[2].equals("2005"))
                                        {
                                                // seat + 2 picks this seat's own field: seat 1 reads
                                                // parts[3] and seat 2 reads parts[4].
                                                this.result = Integer.parseInt(parts[(seat + 2)]);
                                                this.resultTimer = 170;
                                                this.turnChanged = false;
                                                // Result 5 is reported as 2 while level is below 2.
                                                if ((this.result == 5) && (level < 2)) {
                                                        this.result = 2;
                                                }
                                        }
                                        else if (parts[2].equals("2006"))
                                        {
                                                Integer.parseInt(parts[3]);
                                                int k = 0;
                                        }
                                        else if (parts[2].equals("2007"))
                                        {
                                                Integer.parseInt(parts[3]);
                                                int k = 0;
                                                // The opponent leaving ends the game at once. The
                                                // remaining count is cleared and the leave notice
                                                // goes into both message lines.
                                                remainingCount = 0;
                                                this.paused = false;
                                                this.endTimer = 100;
                                                this.menuIndex = 0;
                                                gameOver = true;
                                                this.playing = false;
                                                this.messageLines[0] = (this.opponentName + " 已");
                                                this.messageLines[1] = "离开游戏.";
                                        }
                                        else if ((parts[2].equals("2008")) && (Integer.parseInt(parts[4]) != seat))
                                        {
                                                // Chat is shown only when parts[4], the sender's
                                                // seat, is not this client's seat.
                                                this.chatMessage = unescape(parts[3]);
                                                this.chatSent = false;
                                                this.chatTimer = 60;
                                        }
                                }
                                else if (parts[0].equals("300"))
                                {
                                        if (parts[2].equals("3001"))
                                        {
                                                this.opponentName = parts[3];
                                                this.noticeTimer = 60;
                                                this.joinResult = 1;
                                                this.waiting = false;
                                        }
                                        else if (parts[2].equals("3002"))
                                        {
                                                this.opponentName = parts[3];
                                                this.roomState = Integer.parseInt(parts[4]);
                                                // roomState 0 marks this client as the room creator,
                                                // and 2 leaves the waiting room. The room id comes
                                                // from parts[5].
                                                if (this.roomState == 0) {
                                                        this.isCreator = true;
                                                }
                                                if (this.roomState == 2) {
                                                        this.waitingRoom = false;
                                                }
                                                this.roomJoined = 1;
                                                this.noticeTimer = 60;
                                                this.waiting = false;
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
                                                        // This shift runs only when slot 9 is also taken.
                                                        // Lines move up by one, the oldest line in slot 0 is
                                                        // dropped, and the new line goes into slot 9.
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
                                                if (parts[2].equals("3004")) {
                                                        Object o = null;
                                                }
                                        }
                                }
                                else if (parts[1].equals("200"))
                                {
                                        // From here on these are replies to this client's own
                                        // requests: parts[0] echoes the request code and parts[1]
                                        // holds 200 on success. The codes listed in this condition
                                        // need no further handling.
                                        if ((parts[0].equals("1003")) || (parts[0].equals("1004")) || (parts[0].equals("2003")) || (parts[0].equals("2004")) || (parts[0].equals("2006")) || (parts[0].equals("3001")) || (parts[0].equals("3003")) || (parts[0].equals("3004"))) {
                                        }
                                        else if (parts[0].equals("2008"))
                                        {
                                                this.chatSent = true;
                                                this.chatTimer = 60;
                                        }
                                        else if (parts[0].equals("111"))
                                        {
                                                this.nickName = parts[2];
                                        }
                                        else if (parts[0].equals("102"))
                                        {
                                        }
                                        else if (parts[0].equals("1001"))
                                        {
                                                // Entries arrive as name/value pairs, with entry k
                                                // at parts[3 + 2k] and parts[4 + 2k]. listNames is
                                                // reset to 10 empty strings, so slots past listCount
                                                // stay blank.
                                                listCount = Integer.parseInt(parts[2]);
                                                this.listNames = new String[] { "", "", "", "", "", "", "", "", "", "" };
                                                for (int k = 0; k < listCount; k++)
                                                {
                                                        this.listNames[k] = parts[(3 + k * 2)];
                                                        this.listValues[k] = Integer.parseInt(parts[(4 + k * 2)]);
                                                }
                                                if (listCount > 0)
                                                {
                                                        this.listTimer = 30;
                                                        this.listPage = 1;
                                                }
                                                this.waiting = false;
                                        }
                                        else if (parts[0].equals("1002"))
                                        {
                                                listCount = Integer.parseInt(parts[2]);
                                                // Here listNames has exactly listCount entries,
                                                // while listValues keeps its 10 slots.
                                                this.listNames = new String[listCount];
                                                for (int k = 0; k < listCount; k++)
                                                {
                                                        this.listNames[k] = parts[(3 + k * 2)];
                                                        this.listValues[k] = Integer.parseInt(parts[(4 + k * 2)]);
                                                }
                                                if (listCount > 0)
                                                {
                                                        this.listTimer = 30;
                                                        this.listPage = 1;
                                                }
                                                // The more flag follows the last pair, so with 3
                                                // entries it is parts[9]. A nonzero flag moves
                                                // listOffset on by a page of 10, and zero returns to
                                                // the start.
                                                moreFlag = Integer.parseInt(parts[(listCount * 2 + 3)]);
                                                if (moreFlag == 0) {
                                                        this.listOffset = 0;
                                                } else {
                                                        this.listOffset += 10;
                                                }
                                                this.waiting = false;
                                                this.screen = 0;
                                        }
                                        else if (parts[0].equals("1005"))
                                        {
                                                this.score = Integer.parseInt(parts[2]);
                                                this.position = Integer.parseInt(parts[3]);
                                                // Five name/score pairs follow, in parts[4] to
                                                // parts[13].
                                                this.topNames = new String[5];
                                                this.topScores = new int[5];
                                                for (int k = 0; k < 5; k++)
                                                {
                                                        this.topNames[k] = parts[(4 + k * 2)];
                                                        this.topScores[k] = Integer.parseInt(parts[(5 + k * 2)]);
                                                }
                                                this.topTimer = 5;
                                        }
                                        else if (parts[0].equals("1006"))
                                        {
                                                // Each successful 1006 reply flips enabled, so the
                                                // local flag follows the count of successful
                                                // replies, not a value sent by the server.
                                                this.enabled = (!this.enabled);
                                                this.toggleTimer = 30;
                                                this.screen = 0;
                                        }
                                        else if (parts[0].equals("1007"))
                                        {
                                                this.nickName = parts[2];
                                                this.score = Integer.parseInt(parts[3]);
                                                this.wins = Integer.parseInt(parts[4]);
                                                this.gamesPlayed = Integer.parseInt(parts[5]);
                                                // winRate is a whole percent, truncated: 7 wins in 9
                                                // games gives 77. With no games played, the previous
                                                // winRate stays.
                                                if (this.gamesPlayed > 0) {
                                                        this.winRate = (this.wins * 100 / this.gamesPlayed);
                                                }
                                                this.rank = Integer.parseInt(parts[6]);
                                                this.infoTimer = 5;
                                        }
                                        else if (parts[0].equals("2001"))
                                        {
                                                // seat is static and is set by this reply. The 2001
                                                // board setup depends on it being 1 or 2.
                                                seat = Integer.parseInt(parts[2]);
                                        }
                                        else if ((parts[0].equals("3002")) && (this.roomId == 0))
                                        {
                                                // Only the first room id is taken. Once roomId is
                                                // nonzero, later 3002 replies are ignored.
                                                this.roomId = Integer.parseInt(parts[2]);
                                                if (this.isCreator)
                                                {
                                                        this.startNotice = 1;
                                                        this.noticeTimer = 60;
                                                }
                                        }
                                }
                                else
                                {
                                        // Any other status in parts[1] means the request failed.
                                        // parts[2] carries the server's error text, and the
                                        // waiting state and waiting room are dropped.
                                        this.waiting = false;
                                        this.screen = 0;
                                        this.hasError = true;
                                        this.errorText = parts[2];
                                        this.errorTimer = 60;
                                        this.lastMessage = this.errorText;
                                        if (this.waitingRoom) {
                                                this.waitingRoom = false;
                                        }
                                }
                        } catch (Exception e) {
                                // A missing or non-numeric field ends up here, so a short or
                                // malformed message becomes a generic error rather than an
                                // exception thrown to the caller.
                                this.waiting = false;
                                this.screen = 0;
                                this.hasError = true;
                                this.errorText = "数据无效";
                                this.errorTimer = 60;
                                this.lastMessage = this.errorText;
                        }
                }
                else if (status == 0)
                {
                        this.hasError = false;
                }
                // Every error path above ends here with alertPending set. The early return for an
                // empty 200 or 300 poll skips this.
                if (this.hasError) {
                        this.alertPending = true;
                }
        }

        // Escapes control and separator characters before text is sent.
        public static String escape(String s)
        {
                // An empty input gives an empty string.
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
                                out = out + "\\";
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
                // Each pass steps two characters to consume an escape pair. For any other
                // character, i-- takes one step back, so the loop advances by one. A backslash
                // followed by n becomes a single newline, and "ab" stays "ab".
                for (int i = 0; i < length; i++, i++)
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

        public final void showLoginForm()
        {
                // The name allows up to 27 characters and the password up to 12. Constraint 0
                // accepts any text.
                this.midlet.nameField = new TextField("名称:", this.profile.userName, 27, 0);
                // 65536: password input
                this.midlet.passwordField = new TextField("密码:", this.profile.password, 12, 65536);
                this.midlet.form = new Form("登录");
                this.midlet.form.append(this.midlet.nameField);
                this.midlet.form.append(this.midlet.passwordField);
                // The last error from handleResponse is shown under the fields, so calling this
                // after a failed request displays it.
                if (this.hasError) {
                        this.midlet.form.append("\n错误: " + this.errorText);
                }
                this.midlet.form.append(" 更多信息请访问  http://games.example");
                this.midlet.form.addCommand(this.midlet.loginCommand);
                this.midlet.form.addCommand(this.midlet.newUserCommand);
                this.midlet.form.addCommand(this.midlet.helpCommand);
                this.midlet.form.addCommand(this.midlet.exitCommand);
                this.midlet.form.setCommandListener(this.midlet);
                this.midlet.display.setCurrent(this.midlet.form);
        }

        public final void showNewUserForm()
        {
                // screen 12 marks the new-user form. The nickname is limited to 6 characters.
                this.screen = 12;
                this.midlet.nickField = new TextField("昵称:", "", 6, 0);
                this.midlet.form = new Form("新用户");
                this.midlet.form.append(this.midlet.nickField);
                this.midlet.form.append("更多信息请访问  http://games.example");
                if (this.hasError) {
                        this.midlet.form.append("\n错误: " + this.errorText);
                }
                this.midlet.form.addCommand(this.midlet.submitCommand);
                this.midlet.form.addCommand(this.midlet.exitCommand);
                this.midlet.form.setCommandListener(this.midlet);
                this.midlet.display.setCurrent(this.midlet.form);
        }
}
