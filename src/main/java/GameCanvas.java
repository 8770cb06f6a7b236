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
import javax.microedition.midlet.MIDlet;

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
    // frame counter driving the animations
    public static int tick;
    public static int elapsedSeconds;
    public static int cellWidth;
    public static int bonusScore;
    public static int scrollOffset;
    public static int boardOffsetY;
    /**
     * Static, so one value is shared by every GameCanvas instance.
     */
    public static int gameMode;
    public static int scrollY;
    public static int boardLimit;
    public static int idleTicks;
    // 6x6 board, indexed [row][column]
    // tens digit of a cell holds its owner
    public static int[][] board;
    public static int[][] boardAux;
    /**
     * Cursor column and row stay in 0..5. The key handlers wrap them at the edges rather than
     * clamping.
     */
    public static int cursorCol = 0;
    public static int cursorRow = 0;
    /**
     * These start at -1, which is never a valid array index, unlike the fields that default to 0.
     */
    /**
     * Stays -1 until a piece is picked. While a move is being aimed it holds the target column,
     * and currentPage holds the target row.
     */
    public static int lastIndex = -1;
    public static int currentPage = -1;
    public static int hintX = 0;
    public static int centerSlideY = 0;
    public static int dragState = 0;
    public static int dragOffset = 0;
    // Loading progress, 0 to 100.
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
    public NetworkClient session;
    public String titleText;
    public String messageText;
    public String inputText;
    public String resultText;
    /**
     * These three slot arrays are parallel and each holds ten entries; keep their lengths equal so
     * one index is valid in all of them. The names start as empty strings, not null, so
     * concatenating an unset slot gives no "null" text.
     */
    /**
     * Ten name slots; slotValues holds the value for the same index.
     */
    /**
     * Ten entries, one per list item; dialogType indexes this array, so it must stay within 0..9.
     */
    public String[] slotNames = {"", "", "", "", "", "", "", "", "", ""};
    public int[] slotValues = new int[10];
    public int bonus = 0;
    /**
     * drawMainMenu reads entries listMode through 9, so this array must keep ten entries.
     */
    public String[] slotTexts = {"", "", "", "", "", "", "", "", "", ""};
    public static MidiPlayer sharedState;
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
    /**
     * Coordinates as received, before mirroring. -1 means none, and 6 in all four marks a
     * pass.
     */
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
    /**
     * System face, bold, small; wrapText measures with this font.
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
    // 12 while a name typed in the input field waits to be sent.
    public byte retryCount = 0;
    public int pingTime = 0;
    public int blinkTimer = 0;
    /**
     * Pop-up phase counters (delayA, delayB, challengeTimer, and also flashTimer and
     * connectPhase): 0 or below draws nothing, 1 to 4 grow a bar and advance one step a frame, and
     * 5 holds the panel.
     */
    public int delayA = -1;
    public int bannerTimer = 0;
    public int delayB = -1;
    public boolean gameReady = false;
    public boolean cleared = false;
    /**
     * StringBuffer methods are synchronized, which matters because this class is Runnable and may
     * be touched from its own thread.
     */
    /**
     * Reused buffer for the layout message. It must be emptied after every send, or the next
     * layout would be appended to the old one.
     */
    public StringBuffer boardDigits = new StringBuffer();
    public byte colorMode = 0;
    /**
     * Stays -1 until the first accepted move, then holds that move's destination column and row.
     */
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
    public int deployCount;
    public int aliveCount;
    public boolean cellFound = false;
    public boolean confirmingDeploy = false;
    /**
     * Tutorial step from 1 to 8 that picks the text on page 90; a byte is wide enough for that
     * range. Stages 7 and 8 advance on confirm, and reaching 9 marks the tutorial done.
     */
    public byte deployStage = 0;
    /**
     * Recomputed only when the tutorial page (90) is loaded.
     */
    public boolean hasMoreText;
    public boolean hasError;
    public boolean accepted;
    public boolean boardReady;
    public boolean busy2;
    public boolean alertPending;
    public boolean playing = false;
    public boolean chatSent;
    public String platform;
    public String httpUrl;
    public String socketUrl;
    public String chatText;

    public GameCanvas(MainMidlet midlet) {
        this.midlet = midlet;
        if (graphics == null) {
            backgroundImage = Image.createImage(176, 204);
            graphics = backgroundImage.getGraphics();
        }
        if (timer == null) {
            timer = new Timer();
            // Game tick, roughly 12 times per second
            timer.schedule(new TimerTask() {

                public final void run() {
                    if (!paused && screenState != 30) {
                        if (++GameCanvas.tick == 9999) {
                            GameCanvas.tick = 49;
                        }
                        if (GameCanvas.tick % 100 == 0) {
                            System.gc();
                        }
                        if (screenState != 90 && screenState != 91 || confirmingDeploy || exitRequested) {
                            if (screenState == 12) {
                                if (!needsRedraw && animating) {
                                    if (busy) {
                                        if (cursorX < 90) {
                                            cursorX += 31;
                                        } else if (cursorX > 90) {
                                            cursorX = 90;
                                            needsRedraw = true;
                                        }
                                    } else if (cursorX > 0) {
                                        cursorX -= 30;
                                    } else if (cursorX == 0) {
                                        busy = true;
                                    }
                                }
                                if (displayedDirection != animPhase2 && cursorX == 0) {
                                    displayedDirection = animPhase2;
                                }
                                repaint();
                            } else if (screenState != 11 && screenState != 50 && screenState != 70) {
                                if (screenState == 35) {
                                    if (GameCanvas.tick % 12 == 0) {
                                        handleResponse(300);
                                    }
                                    if (delayA == 0 || delayB == 0) {
                                        delayA = -1;
                                        delayB = -1;
                                        if (accepted) {
                                            accepted = false;
                                            showMenu(91);
                                        }
                                    }
                                    if (bannerTimer > 0) {
                                        bannerTimer--;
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
                                        try {
                                            Thread.currentThread();
                                            Thread.sleep(2000L);
                                        } catch (Exception exception) {
                                        }
                                        midlet.destroyApp(false);
                                        midlet.notifyDestroyed();
                                    }
                                } else {
                                    if (midlet.gameLoop != null) {
                                        midlet.gameLoop.repaint();
                                    }
                                    repaint();
                                }
                            } else {
                                repaint();
                            }
                        } else {
                            if (GameCanvas.tick % 12 == 0 && screenState == 91 && boardReady) {
                                handleResponse(200);
                            }
                            if (!autoPlacing) {
                                if (GameCanvas.bonusScore > 0 && GameCanvas.cellWidth > 0) {
                                    if (attackTimer > 1) {
                                        attackTimer--;
                                        if (attackTimer == 1) {
                                            if (attackDirection > 1) {
                                                attackDirection++;
                                                if (attackDirection == 4) {
                                                    if (GameCanvas.board[attackRow][attackCol] % 100 / 10 == myCellType) {
                                                        if (rowSpan == attackCol && cursorY == attackRow) {
                                                            GameCanvas.bonusScore = 0;
                                                            textLines[0] = "我方将军被";
                                                            textLines[1] = "困进陷阱!";
                                                        }
                                                    } else if (GameCanvas.board[attackRow][attackCol] % 100 / 10 == enemyCellType) {
                                                        if (enemyCursorX == attackCol && coinAmount == attackRow) {
                                                            GameCanvas.cellWidth = 0;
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
                                            attackTimer = attackDirection > 0 ? 2 : 0;
                                        }
                                    }
                                    if (screenState != 91) {
                                        if (GameCanvas.gameMode % 5 == 4) {
                                            dropOffset = 0;
                                        }
                                        if (GameCanvas.gameMode % 5 == 0 && dropOffset == 0
                                                && blackTurn) {
                                            dropOffset = 170;
                                            needsRedraw = false;
                                            switch (Math.abs(random.nextInt() % 10)) {
                                                default:
                                                    aiWins = 2;
                                                    break;
                                                case 0:
                                                    aiWins = 1;
                                                    break;
                                                case 2:
                                                case 4:
                                                case 6:
                                                    aiWins = 3;
                                                    break;
                                                case 3:
                                                case 5:
                                                case 7:
                                                    aiWins = 4;
                                                    break;
                                                case 9:
                                                    aiWins = 5;
                                                    break;
                                            }
                                            if (aiWins == 5 && GameCanvas.bonusScore < 2) {
                                                aiWins = 2;
                                            }
                                        } else if (GameCanvas.gameMode % 5 == 0 && pendingAction == 1
                                                && !blackTurn) {
                                            performAction(2);
                                            performAction(1);
                                        } else if (pendingAction == 1 && !blackTurn) {
                                            performAction(1);
                                        }
                                    }
                                    if (pendingAction > 1) {
                                        pendingAction--;
                                    }
                                    if (dropOffset == 1) {
                                        switch (aiWins) {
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
                                    if (GameCanvas.idleTicks > 0) {
                                        GameCanvas.idleTicks--;
                                        if (GameCanvas.idleTicks < 121 && GameCanvas.tick % 12 == 0) {
                                            textLines[1] = new StringBuffer().append("在 ")
                                                    .append(GameCanvas.idleTicks / 12).append(" 秒内选定").toString();
                                        }
                                        if (GameCanvas.idleTicks == 0) {
                                            GameCanvas.board[attackTargetRow][attackTargetCol] = attackerType + 10;
                                            pendingAction2 = 0;
                                            textLines[0] = "";
                                            textLines[1] = "";
                                            friendCount = 2;
                                            captureFlag = true;
                                            if (screenState == 91) {
                                                session.send(new StringBuffer().append("q=2003|")
                                                        .append(player.username).append("|").append(player.password)
                                                        .append("|").append(platform).append("|")
                                                        .append(player.userId).append("|").append(hasSave)
                                                        .append("|").append(attackerType).append("|")
                                                        .append(attackTargetCol).append("|").append(attackTargetRow)
                                                        .append("|").append(blackTurn ? GameCanvas.lastIndex : attackTargetCol)
                                                        .append("|").append(blackTurn ? GameCanvas.currentPage : attackTargetRow)
                                                        .append("|").toString());
                                                cleared = true;
                                                boardReady = true;
                                            }
                                        }
                                    }
                                    if (!blackTurn) {
                                        if (screenState == 91) {
                                            textLines[0] = new StringBuffer().append("轮到 ").append(opponentInfo).append(" ...").toString();
                                            textLines[1] = "";
                                        } else if (pendingAction > 1) {
                                            textLines[0] = "敌方行动...";
                                            textLines[1] = "";
                                        }
                                        alignMode = 0;
                                    } else if (GameCanvas.scrollY == 0) {
                                        textLines[0] = "轮到您";
                                        textLines[1] = "";
                                        aliveCount = 10;
                                        alignMode = 0;
                                        GameCanvas.scrollY = 252;
                                    } else if (GameCanvas.scrollY > 0 && pendingAction2 == 0 && battleFrame == 0 && !cleared) {
                                        GameCanvas.scrollY--;
                                        if (GameCanvas.scrollY == 5 && dropOffset > 0) {
                                            if (aiWins == 5) {
                                                cellFound = false;
                                                for (int row = 0; row < 6; row++) {
                                                    for (int col = 0; col < 6; col++) {
                                                        if (GameCanvas.board[row][col] % 100 / 10 == myCellType
                                                                && (col != rowSpan || row != cursorY)
                                                                && !cellFound) {
                                                            GameCanvas.board[row][col] = 0;
                                                            GameCanvas.bonusScore--;
                                                            if (screenState == 91) {
                                                                session.send(new StringBuffer().append("q=2004|")
                                                                        .append(player.username).append("|")
                                                                        .append(player.password).append("|")
                                                                        .append(platform).append("|")
                                                                        .append(player.userId).append("|")
                                                                        .append(hasSave).append("|")
                                                                        .append(aiWins).append("|")
                                                                        .append(col).append("|")
                                                                        .append(row).append("|")
                                                                        .append(0).append("|").toString());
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
                                        } else if (GameCanvas.scrollY <= 0 && attackDirection < 2) {
                                            if (screenState == 91) {
                                                session.send(new StringBuffer().append("q=2002|")
                                                        .append(player.username).append("|").append(player.password)
                                                        .append("|").append(platform).append("|")
                                                        .append(player.userId).append("|").append(hasSave)
                                                        .append("|").append(6).append("|")
                                                        .append(6).append("|").append(6)
                                                        .append("|").append(6).append("|")
                                                        .toString());
                                            }
                                            blackTurn = false;
                                            if (!blackTurn) {
                                                GameCanvas.gameMode++;
                                            }
                                            pendingAction = 8;
                                            if (dropOffset != 0) {
                                                dropOffset = -1;
                                            }
                                        } else if (GameCanvas.scrollY <= 12) {
                                            textLines[0] = "时间到!";
                                            textLines[1] = "";
                                            alignMode = 0;
                                        }
                                    }
                                } else {
                                    GameCanvas.autoPlacing = true;
                                    delayTimer = 100;
                                }
                            } else {
                                if (GameCanvas.boardLimit > 0) {
                                    GameCanvas.boardLimit--;
                                    if (GameCanvas.boardLimit == 0 && rowSpan == -2
                                            && cursorY == -2) {
                                        rowSpan = Math.abs(random.nextInt() % 5);
                                        cursorY = 4 + Math.abs(random.nextInt() % 2);
                                        if (screenState != 91) {
                                            deployCount = 0;
                                            GameCanvas.boardLimit = 0;
                                            countdown = 12;
                                            GameCanvas.autoPlacing = false;
                                        } else {
                                            for (int row = 4; row < 6; row++) {
                                                for (int col = 0; col < 6; col++) {
                                                    boardDigits.append(GameCanvas.board[row][col] % 10);
                                                    boardDigits.append('|');
                                                }
                                            }
                                            session.send(new StringBuffer().append("q=2001|")
                                                    .append(player.username).append("|").append(player.password)
                                                    .append("|").append(platform).append("|")
                                                    .append(player.userId).append("|").append(hasSave)
                                                    .append("|").append(boardDigits).append("")
                                                    .append(rowSpan).append("|").append(cursorY)
                                                    .append("|").toString());
                                            gameReady = true;
                                            boardDigits.delete(0, boardDigits.length());
                                        }
                                    }
                                }
                                if (delayTimer > 0) {
                                    delayTimer--;
                                    if (delayTimer == 1) {
                                        if (screenState == 91) {
                                            showMenu(35);
                                        } else {
                                            player.save(player.matchScore + (GameCanvas.bonusScore > 0 ? 1 : 0),
                                                    player.score + (GameCanvas.bonusScore > 0 ? GameCanvas.bonusScore : 0),
                                                    player.tutorialDone, 0, player.coins, player.username);
                                            showMenu(50);
                                        }
                                        delayTimer = 0;
                                    }
                                }
                            }
                            repaint();
                        }
                    } else if (screenState == 90 || screenState == 91) {
                        if (animPhase == 1 && GameCanvas.elapsedSeconds >= 12) {
                            if (!needsRedraw) {
                                if (busy) {
                                    if (cursorX < 90) {
                                        cursorX += 31;
                                    } else if (cursorX > 90) {
                                        cursorX = 90;
                                        needsRedraw = true;
                                    }
                                } else if (cursorX > 0) {
                                    cursorX -= 30;
                                } else if (cursorX == 0) {
                                    busy = true;
                                }
                            }
                            if (displayedDirection != menuIndex && cursorX == 0) {
                                displayedDirection = menuIndex;
                            }
                        }
                        repaint();
                    }
                    if (KeyInput.poll() == 1) {
                        if (KeyInput.keyCode == 0) {
                            if (screenState == 90 || screenState == 91) {
                                friendsOpen = false;
                            }
                            GameCanvas.tick = 0;
                            animating = true;
                        } else if (screenState != 31) {
                            startTask(KeyInput.keyCode);
                        }
                    }
                    repaint();
                }
            }, 0L, 83L);
        }
        setFullScreenMode(true);
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        graphics.setColor(0, 0, 0);
        sharedState = new MidiPlayer();
        sharedState.setVolume(0, 50);
        httpUrl = NetworkClient.url = midlet.getAppProperty("server");
        socketUrl = "socket://203.0.113.10:9202";
        chatText = "10763";
        platform = System.getProperty("microedition.platform");
        // Use the socket client when the platform supports socket connections
        try {
            Class.forName("javax.microedition.io.SocketConnection");
            session = (NetworkClient) Class.forName("f").newInstance();
        } catch (Exception e) {
            session = new NetworkClient();
        }
    }

    public final void paint(Graphics screen) {
        graphics.setClip(0, 0, 176, 204);
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        if (screenState == 90 || screenState == 91) {
            renderScene();
        } else if (screenState == 11 || screenState == 12) {
            drawGame();
        } else if (screenState == 31 || screenState == 33 || screenState == 32 || screenState == 34) {
            drawLoadingScreen();
        } else if (screenState == 42 || screenState == 41 || screenState == 60) {
            drawHelpScreen();
        } else if (screenState == 35) {
            drawMainMenu();
        } else if (screenState == 50) {
            drawHighscores();
        } else if (screenState == 44) {
            drawTutorial();
        } else if (screenState == 43) {
            drawRegisterSuccess();
        } else if (screenState == 20) {
            drawSplash();
        }
        if (screenState != 31) {
            KeyInput.drawOverlay(graphics, 176, 204);
        }
        if (errorTimer > 0) {
            drawPanel(21, 52, 134, 100);
            drawMessage(serverMessage);
            errorTimer--;
            if (errorTimer == 0) {
                serverMessage = "";
                if (screenState == 91) {
                    hasError = false;
                    showMenu(35);
                }
            }
        }
        graphics.setClip(0, 0, 176, 204);
        graphics.setColor(0, 0, 0);
        graphics.drawRect(0, 0, 175, 203);
        screen.drawImage(backgroundImage, 0, 0, 0);
    }

    // Fills contentLines with the text for the given help, about or tutorial screen
    private void loadHelpText(int page) {
        // Page numbers other than 41, 42, 44 and 90 leave contentLines unchanged.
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
                // Empty entries still count as lines, so the four blanks before each label push it
                // further down the list.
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
                if (this.deployStage == 1) {
                    contentLines = new String[]{
                        "欢迎你!这个教",
                        "程可以帮助你",
                        "理解如何玩这",
                        "个游戏."
                    };
                } else if (this.deployStage == 2) {
                    contentLines = new String[]{
                        "在游戏开始前,",
                        "你可以在有限",
                        "的时间里洗牌",
                        "三次,结束后按",
                        "'完成'键."
                    };
                } else if (this.deployStage == 3) {
                    contentLines = new String[]{
                        "现在你必须选",
                        "定一个士兵作",
                        "为你的将军,将",
                        "军身穿黄色披",
                        "风,注意!你的将",
                        "军不能死!"
                    };
                } else if (this.deployStage == 4) {
                    contentLines = new String[]{
                        "让我们移动你",
                        "的士兵开始游",
                        "戏吧.按键 5 选定",
                        "你的士兵.然后",
                        "选定你想移动",
                        "的方向."
                    };
                } else if (this.deployStage == 5) {
                    contentLines = new String[]{
                        "当你与敌人相",
                        "遇,战斗就开始",
                        "了!"
                    };
                } else if (this.deployStage == 6) {
                    contentLines = new String[]{
                        "如果双方角色",
                        "为同一类型,将",
                        "会是平局,你需",
                        "要重新选择一",
                        "个新的类型的",
                        "士兵继续决战."
                    };
                } else if (this.deployStage == 7) {
                    contentLines = new String[]{
                        "每 5 个回合,箱子",
                        "里的奖励物品",
                        "会掉落一次.不",
                        "同的奖励物品",
                        "有不同的功能,",
                        "请好好利用他们!"
                    };
                } else if (this.deployStage == 8) {
                    contentLines = new String[]{
                        "就这样吧!让我",
                        "们开始决战吧!"
                    };
                }
                // The four-line threshold decides whether this tutorial text flags more to show:
                // step 2 has five lines, so hasMoreText becomes true, while step 1 has exactly
                // four and leaves it false.
                if (contentLines.length > 4) {
                    hasMoreText = true;
                } else {
                    hasMoreText = false;
                }
                // The tutorial page returns here, and it alone updates hasMoreText; pages 41, 42
                // and 44 leave the flag as it was.
                return;
        }
    }

    /**
     * Canvas holding the board, turn and lobby state. Many game fields are static, so all instances
     * share one board, one seat and one set of counters.
     */
        // Waits for the server's answer to the given request and applies it to the game state.
        public final void handleResponse(int code)
        {
                // hasError is cleared first, so only this response decides the outcome.
                this.hasError = false;
                int retries = 0;
                int status = 0;
                // code never changes inside this loop, so any code other than 200 or 300 keeps
                // sleeping in 2 s steps until NetworkClient.closed is set.
                while ((!NetworkClient.closed) && (code != 200) && (code != 300))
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
                // from NetworkClient, 200 and 300 stop at once without waiting, and any other code
                // gives up after 21 sleeps, about 42 s. If the state is already positive, the loop
                // is skipped and status stays 0.
                while (NetworkClient.state(code) <= 0)
                {
                        status = NetworkClient.state(code);
                        if (NetworkClient.state(code) == -1)
                        {
                                this.inputBuffer = NetworkClient.lastError();
                                this.hasError = true;
                                this.errorTimer = 60;
                                this.serverMessage = this.inputBuffer;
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
                                this.inputBuffer = "服务器无响应.";
                                this.hasError = true;
                                this.errorTimer = 60;
                                this.serverMessage = this.inputBuffer;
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
                                        if (NetworkClient.state(100) == 1) {
                                                fetchCode = 100;
                                        }
                                        if (fetchCode != 100)
                                        {
                                                if (NetworkClient.state(code) != 1) {
                                                        return;
                                                }
                                                fetchCode = code;
                                        }
                                }
                                String[] parts = NetworkClient.fetch(fetchCode);
                                // For a direct request, the first field must echo the requested
                                // code. Pushed 200 and 300 messages skip this check.
                                if ((Integer.parseInt(parts[0]) != code) && (code != 200) && (code != 300))
                                {
                                        // Clearing waiting and screen returns the interface to
                                        // screen 0 along with the error.
                                        this.busy2 = false;
                                        this.retryCount = 0;
                                        this.hasError = true;
                                        this.inputBuffer = "错误数据";
                                        this.errorTimer = 60;
                                        this.serverMessage = this.inputBuffer;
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
                                                if (menuTicks == 1)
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
                                                        this.rowSpan = (Integer.parseInt(parts[27]) / 1000);
                                                        this.cursorY = (Integer.parseInt(parts[27]) % 1000 / 100);
                                                        this.enemyCursorX = (5 - Integer.parseInt(parts[27]) % 100 / 10);
                                                        this.coinAmount = (5 - Integer.parseInt(parts[27]) % 10);
                                                        this.blackTurn = true;
                                                }
                                                else if (menuTicks == 2)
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
                                                        this.enemyCursorX = (5 - Integer.parseInt(parts[27]) / 1000);
                                                        this.coinAmount = (5 - Integer.parseInt(parts[27]) % 1000 / 100);
                                                        this.rowSpan = (Integer.parseInt(parts[27]) % 100 / 10);
                                                        this.cursorY = (Integer.parseInt(parts[27]) % 10);
                                                        this.blackTurn = false;
                                                        // Seat 1 always moves first. Seat 2 starts waiting
                                                        // with its cursor on column 0 of row 4, the upper
                                                        // row of its own pieces.
                                                        this.animFrom = 0;
                                                        this.animTo = 4;
                                                }
                                                // These per-game values are reset for both seats.
                                                this.deployCount = 0;
                                                boardLimit = 0;
                                                this.countdown = 12;
                                                autoPlacing = false;
                                                this.gameReady = false;
                                        }
                                        else if (parts[2].equals("2002"))
                                        {
                                                this.pendingMessage = Integer.parseInt(parts[3]);
                                                this.pendingMatch = Integer.parseInt(parts[4]);
                                                this.dstX = Integer.parseInt(parts[5]);
                                                this.dstY = Integer.parseInt(parts[6]);
                                                this.lastMover = Integer.parseInt(parts[7]);
                                                // all coordinates 6: no move, the turn changes
                                                if ((this.pendingMessage == 6) && (this.pendingMatch == 6) && (this.dstX == 6) && (this.dstY == 6) && (this.lastMover != menuTicks))
                                                {
                                                        this.blackTurn = (!this.blackTurn);
                                                        this.pendingAction = 8;
                                                        scrollY = 0;
                                                        this.needsRedraw = true;
                                                        waiting = false;
                                                        idleTicks = 0;
                                                        captureFlag = false;
                                                        this.animating2 = false;
                                                        this.gameOver = false;
                                                        if (!this.blackTurn) {
                                                                // gameMode rises once for each pass that hands the
                                                                // turn to the opponent.
                                                                gameMode++;
                                                        }
                                                }
                                                // Only the opponent's moves are applied, because the
                                                // server also echoes this client's own. A move needs
                                                // all four coordinates set and two different
                                                // squares, which also keeps the 6,6,6,6 pass out of
                                                // this block.
                                                if ((this.pendingMessage != -1) && (this.pendingMatch != -1) && (this.dstX != -1) && (this.dstY != -1) && (this.lastMover != menuTicks)
                                                                && ((this.pendingMessage != this.dstX) || (this.pendingMatch != this.dstY)))
                                                {
                                                        // the opponent's board is mirrored
                                                        cursorCol = (5 - this.pendingMessage);
                                                        cursorRow = (5 - this.pendingMatch);
                                                        lastIndex = (5 - this.dstX);
                                                        currentPage = (5 - this.dstY);
                                                        // The board still shows the maxPlayers before the move
                                                        // here, so this tests what stood on the destination
                                                        // square.
                                                        if (board[currentPage][lastIndex] % 100 / 10 == this.myCellType) {
                                                                captureFlag = true;
                                                        }
                                                        this.friendCount = 4;
                                                }
                                        }
                                        else if (parts[2].equals("2003"))
                                        {
                                                // 3 - seat + 2 picks the other seat's field: seat 1
                                                // reads parts[4] and seat 2 reads parts[3].
                                                this.aiLevel = Integer.parseInt(parts[3 - menuTicks + 2]);
                                                this.cleared = false;
                                                this.alertPending = false;
                                        }
                                        else if (parts[2].equals("2004"))
                                        {
                                                this.actionType = Integer.parseInt(parts[3]);
                                                this.lastMover = Integer.parseInt(parts[7]);
                                                if (this.lastMover != menuTicks)
                                                {
                                                        // Action coordinates are mirrored the same way as
                                                        // moves, so the opponent's (0,5) lands on (5,0).
                                                        this.actionX = (5 - Integer.parseInt(parts[4]));
                                                        this.actionY = (5 - Integer.parseInt(parts[5]));
                                                        if (this.actionType == 1)
                                                        {
                                                                this.cellX = this.actionX;
                                                                this.cellY = this.actionY;
                                                                // A flip adds 100 only to values below 100, so a
                                                                // repeated flip leaves the cell unchanged.
                                                                if (board[this.cellY][this.cellX] < 100) {
                                                                        board[this.cellY][this.cellX] += 100;
                                                                }
                                                        }
                                                        else if (this.actionType == 3)
                                                        {
                                                                this.menuPage = Integer.parseInt(parts[6]);
                                                                // A placed piece is always written as an opponent
                                                                // piece: 120 plus the value in parts[6].
                                                                board[this.actionY][this.actionX] = (120 + this.menuPage);
                                                        }
                                                        else if (this.actionType == 4)
                                                        {
                                                                this.markX = this.actionX;
                                                                this.luckValue = this.actionY;
                                                        }
                                                        else if (this.actionType == 5)
                                                        {
                                                                this.attackCol = this.actionX;
                                                                this.attackRow = this.actionY;
                                                                this.attackDirection = 3;
                                                                this.attackTimer = 4;
                                                                // Removal empties the cell and lowers cellWidth
                                                                // once for each removal message.
                                                                board[this.attackRow][this.attackCol] = 0;
                                                                this.textLines[0] = "";
                                                                this.textLines[1] = "";
                                                                cellWidth--;
                                                        }
                                                }
                                        }
                                        else if (parts[2].equals("2005"))
                                        {
                                                // seat + 2 picks this seat's own field: seat 1 reads
                                                // parts[3] and seat 2 reads parts[4].
                                                this.aiWins = Integer.parseInt(parts[(menuTicks + 2)]);
                                                this.dropOffset = 170;
                                                this.needsRedraw = false;
                                                // Result 5 is reported as 2 while level is below 2.
                                                if ((this.aiWins == 5) && (bonusScore < 2)) {
                                                        this.aiWins = 2;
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
                                                cellWidth = 0;
                                                this.gameReady = false;
                                                this.delayTimer = 100;
                                                this.deployCount = 0;
                                                autoPlacing = true;
                                                this.playing = false;
                                                this.textLines[0] = (this.opponentInfo + " 已");
                                                this.textLines[1] = "离开游戏.";
                                        }
                                        else if ((parts[2].equals("2008")) && (Integer.parseInt(parts[4]) != menuTicks))
                                        {
                                                // Chat is shown only when parts[4], the sender's
                                                // seat, is not this client's seat.
                                                this.noticeText = unescape(parts[3]);
                                                this.chatSent = false;
                                                this.menuSelection = 60;
                                        }
                                }
                                else if (parts[0].equals("300"))
                                {
                                        if (parts[2].equals("3001"))
                                        {
                                                this.opponentInfo = parts[3];
                                                this.bannerTimer = 60;
                                                this.challengeTimer = 1;
                                                this.busy2 = false;
                                        }
                                        else if (parts[2].equals("3002"))
                                        {
                                                this.opponentInfo = parts[3];
                                                this.joinMode = Integer.parseInt(parts[4]);
                                                // joinMode 0 marks this client as the room creator,
                                                // and 2 leaves the waiting room. The room id comes
                                                // from parts[5].
                                                if (this.joinMode == 0) {
                                                        this.accepted = true;
                                                }
                                                if (this.joinMode == 2) {
                                                        this.keyLeftHeld = false;
                                                }
                                                this.delayA = 1;
                                                this.bannerTimer = 60;
                                                this.busy2 = false;
                                                this.hasSave = Integer.parseInt(parts[5]);
                                        }
                                        else if ((parts[2].equals("3003")) || (parts[2].equals("3004")))
                                        {
                                                // add the line to the first free slot, or scroll when all are full
                                                for (int k = 0; k < 10; k++)
                                                {
                                                        if (this.slotTexts[k].equals(""))
                                                        {
                                                                this.slotTexts[k] = unescape(parts[3]);
                                                                break;
                                                        }
                                                        // This shift runs only when slot 9 is also taken.
                                                        // Lines move up by one, the oldest line in slot 0 is
                                                        // dropped, and the new line goes into slot 9.
                                                        if (k == 9)
                                                        {
                                                                for (int n = 0; n < 10; n++) {
                                                                        if (n != 9) {
                                                                                this.slotTexts[n] = this.slotTexts[(n + 1)];
                                                                        } else {
                                                                                this.slotTexts[n] = unescape(parts[3]);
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
                                                this.menuSelection = 60;
                                        }
                                        else if (parts[0].equals("111"))
                                        {
                                                this.opponentName = parts[2];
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
                                                this.busy2 = false;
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
                                                // The more flag follows the last pair, so with 3
                                                // entries it is parts[9]. A nonzero flag moves
                                                // pingTime on by a page of 10, and zero returns to
                                                // the start.
                                                sessionB = Integer.parseInt(parts[(itemCount * 2 + 3)]);
                                                if (sessionB == 0) {
                                                        this.pingTime = 0;
                                                } else {
                                                        this.pingTime += 10;
                                                }
                                                this.busy2 = false;
                                                this.retryCount = 0;
                                        }
                                        else if (parts[0].equals("1005"))
                                        {
                                                this.roomNo = Integer.parseInt(parts[2]);
                                                this.maxPlayers = Integer.parseInt(parts[3]);
                                                // Five name/score pairs follow, in parts[4] to
                                                // parts[13].
                                                this.friendNames = new String[5];
                                                this.friendIds = new int[5];
                                                for (int k = 0; k < 5; k++)
                                                {
                                                        this.friendNames[k] = parts[(4 + k * 2)];
                                                        this.friendIds[k] = Integer.parseInt(parts[(5 + k * 2)]);
                                                }
                                                this.connectPhase = 5;
                                        }
                                        else if (parts[0].equals("1006"))
                                        {
                                                // Each successful 1006 reply flips enabled, so the
                                                // local flag follows the count of successful
                                                // replies, not a value sent by the server.
                                                this.firstShow = (!this.firstShow);
                                                this.blinkTimer = 30;
                                                this.retryCount = 0;
                                        }
                                        else if (parts[0].equals("1007"))
                                        {
                                                this.opponentName = parts[2];
                                                this.roomNo = Integer.parseInt(parts[3]);
                                                this.wins = Integer.parseInt(parts[4]);
                                                this.matches = Integer.parseInt(parts[5]);
                                                // winRate is a whole percent, truncated: 7 wins in 9
                                                // games gives 77. With no games played, the previous
                                                // winRate stays.
                                                if (this.matches > 0) {
                                                        this.winRate = (this.wins * 100 / this.matches);
                                                }
                                                this.bonus = Integer.parseInt(parts[6]);
                                                this.flashTimer = 5;
                                        }
                                        else if (parts[0].equals("2001"))
                                        {
                                                // seat is static and is set by this reply. The 2001
                                                // board setup depends on it being 1 or 2.
                                                menuTicks = Integer.parseInt(parts[2]);
                                        }
                                        else if ((parts[0].equals("3002")) && (this.hasSave == 0))
                                        {
                                                // Only the first room id is taken. Once hasSave is
                                                // nonzero, later 3002 replies are ignored.
                                                this.hasSave = Integer.parseInt(parts[2]);
                                                if (this.accepted)
                                                {
                                                        this.delayB = 1;
                                                        this.bannerTimer = 60;
                                                }
                                        }
                                }
                                else
                                {
                                        // Any other status in parts[1] means the request failed.
                                        // parts[2] carries the server's error text, and the
                                        // waiting state and waiting room are dropped.
                                        this.busy2 = false;
                                        this.retryCount = 0;
                                        this.hasError = true;
                                        this.inputBuffer = parts[2];
                                        this.errorTimer = 60;
                                        this.serverMessage = this.inputBuffer;
                                        if (this.keyLeftHeld) {
                                                this.keyLeftHeld = false;
                                        }
                                }
                        } catch (Exception e) {
                                // A missing or non-numeric field ends up here, so a short or
                                // malformed message becomes a generic error rather than an
                                // exception thrown to the caller.
                                this.busy2 = false;
                                this.retryCount = 0;
                                this.hasError = true;
                                this.inputBuffer = "数据无效";
                                this.errorTimer = 60;
                                this.serverMessage = this.inputBuffer;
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
                this.midlet.usernameField = new TextField("名称:", this.player.username, 27, 0);
                // 65536: password input
                this.midlet.passwordField = new TextField("密码:", this.player.password, 12, 65536);
                this.midlet.loginForm = new Form("登录");
                this.midlet.loginForm.append(this.midlet.usernameField);
                this.midlet.loginForm.append(this.midlet.passwordField);
                // The last error from handleResponse is shown under the fields, so calling this
                // after a failed request displays it.
                if (this.hasError) {
                        this.midlet.loginForm.append("\n错误: " + this.inputBuffer);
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
                // screen 12 marks the new-user form. The nickname is limited to 6 characters.
                this.retryCount = 12;
                this.midlet.messageField = new TextField("昵称:", "", 6, 0);
                this.midlet.loginForm = new Form("新用户");
                this.midlet.loginForm.append(this.midlet.messageField);
                this.midlet.loginForm.append("更多信息请访问  http://games.example");
                if (this.hasError) {
                        this.midlet.loginForm.append("\n错误: " + this.inputBuffer);
                }
                this.midlet.loginForm.addCommand(this.midlet.sendCommand);
                this.midlet.loginForm.addCommand(this.midlet.cancelCommand);
                this.midlet.loginForm.setCommandListener(this.midlet);
                this.midlet.display.setCurrent(this.midlet.loginForm);
        }

    // Main game canvas: screen changes, background network tasks and image loading.
    // Runs the request or loading work for the given screen on its own thread,
    // then switches to the resulting screen.
    public final void startTask(final int i)
    {
        // paused is true only while the state becomes the generic loading screen 30.
        paused = true;
        screenState = 30;
        paused = false;
        // These tasks show loading screen 31 and task 34 shows 32; all others stay on 30 until the
        // worker finishes.
        if(i == 90 || i == 11 || i == 35 || i == 91 || i == 36 || i == 43)
            screenState = 31;
        else
        if(i == 34)
            screenState = 32;
        // Image loading and network replies block, so they run on this worker while the loading
        // screen is up.
        Thread worker = new Thread()
        {
            public final void run()
            {
                try
                {
                    if(code == 90 || code == 91)
                    {
                        releaseImages();
                        try
                        {
                            // Loading progress for the loading screen, raised in steps of 20 until
                            // everything is loaded.
                            GameCanvas.bonusRound = 0;
                            if(bannerImage2 == null)
                                bannerImage2 = Image.createImage("/Battlebg.png");
                            if(backgroundImage2 == null)
                                backgroundImage2 = Image.createImage("/Background.png");
                            if(arrowImage == null)
                                arrowImage = Image.createImage("/Effectsout.png");
                            GameCanvas.bonusRound = 20;
                            if(blueBackImage == null)
                                blueBackImage = Image.createImage("/BlueBack.png");
                            if(badgeImage == null)
                                badgeImage = Image.createImage("/GoldBack.png");
                            if(bannerImage == null)
                                bannerImage = Image.createImage("/Robe.png");
                            GameCanvas.bonusRound = 40;
                            if(medalImage == null)
                                medalImage = Image.createImage("/RedFacing.png");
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
                            if(buttonFrames == null)
                            {
                                buttonFrames = new Image[3];
                                buttonFrames[0] = Image.createImage("/Effects2.png");
                                buttonFrames[1] = Image.createImage("/Effects1.png");
                                buttonFrames[2] = Image.createImage("/Effects3.png");
                            }
                            if(effectImagesB == null)
                            {
                                effectImagesB = new Image[3];
                                effectImagesB[0] = Image.createImage("/Effects2b.png");
                                effectImagesB[1] = Image.createImage("/Effects1b.png");
                                effectImagesB[2] = Image.createImage("/Effects3b.png");
                            }
                            GameCanvas.bonusRound = 60;
                            if(buttonLeftImage == null)
                                buttonLeftImage = Image.createImage("/Infoside.png");
                            if(cursorImage == null)
                                cursorImage = Image.createImage("/Marker.png");
                            if(arrowImage2 == null)
                                arrowImage2 = Image.createImage("/Effects.png");
                            if(avatarImage == null)
                                avatarImage = Image.createImage("/Cloakhide.png");
                            GameCanvas.bonusRound = 80;
                            if(logoImage == null)
                                logoImage = Image.createImage("/Talk.png");
                            if(iconImage == null)
                                iconImage = Image.createImage("/Talk2.png");
                            if(buttonRightImage == null)
                                buttonRightImage = Image.createImage("/Infoside2.png");
                            if(bannerStripImage == null)
                                bannerStripImage = Image.createImage("/Fightbg.png");
                            if(fightArrowImage == null)
                                fightArrowImage = Image.createImage("/Fightarrow.png");
                            if(arrowImages == null)
                            {
                                arrowImages = new Image[4];
                                byte pBytes[] = ImageLoader.loadBytes("/LRUD.p");
                                byte dBytes[] = ImageLoader.loadBytes("/LRUD.d");
                                // Four 7x7 frames from one .p/.d pair; array slots 1 and 2 take
                                // source frames 2 and 1, so the slot order differs from the file
                                // order.
                                arrowImages[0] = ImageLoader.createImage(7, 7, 6, dBytes, pBytes, 0, 0, 0, 0);
                                arrowImages[1] = ImageLoader.createImage(7, 7, 6, dBytes, pBytes, 0, 2, 0, 0);
                                arrowImages[2] = ImageLoader.createImage(7, 7, 6, dBytes, pBytes, 0, 1, 0, 0);
                                arrowImages[3] = ImageLoader.createImage(7, 7, 6, dBytes, pBytes, 0, 3, 0, 0);
                            }
                            GameCanvas.bonusRound = 100;
                            // Only 91 restarts the repeating request; 90 loads the same images and
                            // sends nothing.
                            if(code == 91)
                            {
                                // Pending requests and the static queue are cleared first so the
                                // repeated request does not mix with earlier traffic.
                                session.cancelPending();
                                NetworkClient.resetQueue();
                                session.sendRepeated((new StringBuffer()).append("q=200|").append(player.username).append("|").append(player.password).append("|").append(platform).append("|").append(player.userId).append("|").append(hasSave).append("|").toString(), 10);
                            }
                        }
                        catch(Exception ex) { }
                    }
                    else
                    if(code == 43)
                    {
                        errorTimer = 0;
                        session.send((new StringBuffer()).append("q=110|").append(player.username).append("|").append(player.password).append("|").append(platform).append("|").append(player.userId).append("|").toString());
                        handleResponse(110);
                        // A failed 110 request falls back to screen 12 and clears the flag so
                        // later requests start clean.
                        if(hasError)
                        {
                            showRegisterForm();
                            code = 12;
                            hasError = false;
                        } else
                        {
                            code = 43;
                        }
                    }
                    else
                    if(code == 34)
                    {
                        errorTimer = 0;
                        session.send((new StringBuffer()).append("q=111|").append(player.username).append("|").append(player.password).append("|").append(platform).append("|").append(player.userId).append("|").toString());
                        handleResponse(111);
                        if(hasError)
                        {
                            showLoginForm();
                        } else
                        {
                            player.save(player.matchScore, player.score, player.tutorialDone, 0, player.coins, player.username);
                            // An empty reply message sends the user to the new-user form;
                            // otherwise code becomes 35 and the block below continues.
                            if(opponentName == "")
                                showNewUserForm();
                            else
                                code = 35;
                        }
                    }
                    else
                    if(code == 36)
                    {
                        // Set before leaving so that state 12, which the 35 block waits for,
                        // cannot be matched afterwards.
                        retryCount = 11;
                        session.cancelPending();
                        session.send((new StringBuffer()).append("q=102|").append(player.username).append("|").append(player.password).append("|").append(platform).append("|").append(player.userId).append("|").toString());
                        handleResponse(102);
                        // The connection is closed after the 102 reply is handled, and the chat
                        // buffers are emptied so a later session starts blank.
                        session.close();
                        for(int j = 0; j < 10; j++)
                            slotTexts[j] = "";
                        code = 12;
                    }
                    // This is a separate if, not part of the chain above, so a successful 34
                    // branch that sets code to 35 runs this block in the same thread.
                    if(code == 35)
                    {
                        try
                        {
                            releaseImages();
                            if(backgroundImage2 == null)
                                backgroundImage2 = Image.createImage("/Mainlogo3.png");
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
                            slotTexts[j] = "";
                        hasSave = 0;
                        errorTimer = 0;
                        // Value 12 means a typed name is waiting; it is sent before the 1001
                        // request, and success returns retryCount to 0.
                        if(retryCount == 12)
                        {
                            if(escape(midlet.messageField.getString().trim()) != "")
                                session.send((new StringBuffer()).append("q=1004|").append(player.username).append("|").append(player.password).append("|").append(platform).append("|").append(player.userId).append("|").append(escape(midlet.messageField.getString())).append("|").toString());
                            handleResponse(1004);
                            if(hasError)
                            {
                                // On failure the form is shown again and code 34 makes
                                // changeScreen return to that screen.
                                showNewUserForm();
                                code = 34;
                            } else
                            {
                                retryCount = 0;
                            }
                        }
                        // If the name request above failed, hasError is still true here, so the
                        // 1001 step is skipped and the thread ends with code 34.
                        if(!hasError)
                        {
                            // The fixed fields 8, 0 and 0 go after the session id.
                            session.send((new StringBuffer()).append("q=1001|").append(player.username).append("|").append(player.password).append("|").append(platform).append("|").append(player.userId).append("|8|0|0|").toString());
                            handleResponse(1001);
                            if(!hasError)
                            {
                                session.cancelPending();
                                NetworkClient.resetQueue();
                                // A new repeating 300 request replaces whatever was queued; it is
                                // only started after 1001 succeeds.
                                session.sendRepeated((new StringBuffer()).append("q=300|").append(player.username).append("|").append(player.password).append("|").append(platform).append("|").append(player.userId).append("|0|").toString(), 10);
                            }
                            if(hasError)
                                code = 12;
                        }
                    }
                }
                catch(Exception ex) { }
                // Runs even after a swallowed exception, so the worker always ends by switching to
                // whatever code holds at that point, not necessarily the requested screen.
                changeScreen(code);
            }

            public int code;

            {
                
                // Copies the requested screen into the worker; run() may overwrite it so that
                // changeScreen receives the screen the request outcome calls for.
                code = i;
            }
        };
        worker.start();
    }

    // Stops the animation and resets the input area with the given selection.
    public final void showMenu(int selection)
    {
        animating = false;
        // Same 176x204 key area that changeScreen sets, but keeping the given selection instead of
        // 0.
        KeyInput.setArea(0, 0, 176, 204, 6, selection);
    }

    // Transition to a given screen state, release old resources,
    // load assets for the new screen.
    public final void changeScreen(int status)
    {
        // Both 90 and 91 reset the game before the shared screen change below.
        if(status == 90 || status == 91)
        {
            retryCount = 0;
            resetGame();
        }
        if(status == 11)
        {
            try
            {
                // Short pauses around the startup loading let other threads run.
                Thread.currentThread();
                Thread.sleep(30L);
            }
            catch(Exception ex) { }
            String str = "";
            String str2 = null;
            try
            {
                // Player ids come from the application properties gid and uid; if reading fails,
                // the player gets whatever gid was read (empty string if none) and an empty uid.
                MIDlet mit = (MIDlet) midlet;
                str = mit.getAppProperty("gid");
                String str3 = mit.getAppProperty("uid");
                player = new PlayerInfo(str, str3);
            }
            catch(Exception e)
            {
                player = new PlayerInfo(str, "");
            }
            try
            {
                // Startup does not release images first; only missing ones are loaded.
                if(backgroundImage2 == null)
                    backgroundImage2 = Image.createImage("/Mainlogo3.png");
                if(crownImage == null)
                    crownImage = Image.createImage("/Mtitle.png");
                if(bottomBanner == null)
                    bottomBanner = Image.createImage("/Ozura.png");
                if(barImage == null)
                    barImage = Image.createImage("/Red.png");
                if(helpTabImage == null)
                    helpTabImage = Image.createImage("/Yellow.png");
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
                System.out.println((new StringBuffer()).append("Image not found\n").append(exception).toString());
            }
            try
            {
                Thread.currentThread();
                Thread.sleep(30L);
            }
            catch(Exception ex) { }
            sharedState.playTrack(0, 50, 0, -1);

            // Seeds the generator that later screens use to pick the high score tab.
            random = new Random(System.currentTimeMillis());
            // Start values spaced 90 apart.
            dragOffset = 180;
            dragState = 270;
            centerSlideY = 360;
            hintX = 450;
            tick = 0;
            System.gc();
            // After the game canvas is current, the logo image and the loop reference are dropped
            // so they can be collected.
            midlet.display.setCurrent(midlet.gameCanvas);
            GameLoop.companyLogo = null;
            midlet.gameLoop = null;
        }
        else
        if(status == 12)
        {
            cursorX = 0;
            try
            {
                releaseImages();
                if(backgroundImage2 == null)
                    backgroundImage2 = Image.createImage("/Mainlogo3.png");
                if(crownImage == null)
                    crownImage = Image.createImage("/Mtitle.png");
                if(bottomBanner == null)
                    bottomBanner = Image.createImage("/Ozura.png");
                if(barImage == null)
                    barImage = Image.createImage("/Red.png");
                if(helpTabImage == null)
                    helpTabImage = Image.createImage("/Yellow.png");
                if(blueImage == null)
                    blueImage = Image.createImage("/Blue.png");
                if(fontImageB == null)
                    fontImageB = Image.createImage("/Sword.png");
                if(cursorImage2 == null)
                    cursorImage2 = Image.createImage("/Swordcover.png");
                if(blinkImage == null)
                    blinkImage = Image.createImage("/Light.png");
                if(avatarFrames == null)
                {
                    avatarFrames = new Image[4];
                    byte pBytes[] = ImageLoader.loadBytes("/Border.p");
                    byte dBytes[] = ImageLoader.loadBytes("/Border.d");
                    for(int i = 0; i < 4; i++)
                        avatarFrames[i] = ImageLoader.createImage(34, 22, 3, dBytes, pBytes, 0, i * 2, 0, 0);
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
                System.out.println((new StringBuffer()).append("Image not found\n").append(exception1).toString());
            }
            // The menu list is built only on the first visit; every later visit plays the sound
            // instead.
            if(menuItems != null)
                sharedState.playTrack(0, 50, 0, -1);
            else
                menuItems = (new String[] {
                    "\u5355\u4eba\u6e38\u620f", "\u8054\u673a\u6e38\u620f", "\u9ad8\u5206\u699c", "\u58f0\u97f3(\u5f00)", "\u516c\u53f8\u4fe1\u606f", "\u5e2e\u52a9", "Mostar\u4e3b\u9875", "\u9080\u8bf7", "\u9000\u51fa"
                });
            cursorDx = cursorDy = 0;
            dragOffset = 0;
            dragState = hintX = centerSlideY = 0;
            busy = true;
            needsRedraw = false;
            tick = 0;
            autoPlacing = false;
        }
        else
        if (status == 44)
        {
            // Help screen 44 keeps the current images and only loads its text.
            loadHelpText(status);
            choiceIndex = 0;
        }
        else
        if(status == 42 || status == 41 || status == 60 || status == 50 || status == 70)
        {
            releaseImages();
            // Screens 50 and 70 share this setup but have no help text.
            if(status != 50 && status != 70)
                loadHelpText(status);
            try
            {
                // The company logo is loaded only for screen 42, and only when it is absent.
                if(status == 42 && GameLoop.companyLogo == null)
                    GameLoop.companyLogo = Image.createImage("/CompanyLogo.i");
            }
            catch(Exception ex) { }
            dragState = 180;
            dragOffset = 0;
            cursorDx = cursorDy = 0;
            needsRedraw = true;
            // random is only created in the status 11 branch, so this screen needs that branch to
            // have run first. The remainders 0, 1 and 2 pick tabs 1, 2 and 0; Math.abs keeps
            // negative remainders in range.
            switch(Math.abs(random.nextInt() % 3))
            {
            case 0:
                highscoreTab = 1;
                break;

            case 1:
                highscoreTab = 2;
                break;

            default:
                highscoreTab = 0;
                break;
            }
            menuIndex = 0;
            scrollOffset = 0;
            try
            {
                if(backgroundImage2 == null)
                    backgroundImage2 = Image.createImage("/Mainlogo3.png");
                if(crownImage == null)
                    crownImage = Image.createImage("/Mtitle.png");
                if(avatarFrames == null)
                {
                    avatarFrames = new Image[4];
                    byte pBytes[] = ImageLoader.loadBytes("/Border.p");
                    byte dBytes[] = ImageLoader.loadBytes("/Border.d");
                    for(int i = 0; i < 4; i++)
                        avatarFrames[i] = ImageLoader.createImage(34, 22, 3, dBytes, pBytes, 0, i * 2, 0, 0);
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
                if(barImage == null)
                    barImage = Image.createImage("/Red.png");
                if(helpTabImage == null)
                    helpTabImage = Image.createImage("/Yellow.png");
                if(blueImage == null)
                    blueImage = Image.createImage("/Blue.png");
            }
            catch(Exception ex) { }
            tick = 0;
        }
        else
        if(status == 33)
        {
            // Each visit to 33 starts a new thread running this canvas's run().
            gameThread = null;
            gameThread = new Thread(this);
            gameThread.start();
        }
        else
        if(status == 35)
        {
            keyDownHeld = true;
            keyUpHeld = false;
            dialogType = 0;
            // dialogType and listMode are both reset; the line above is overwritten at once.
            dialogType = listMode = 0;
            pingTime = 0;
            firstShow = true;
            connectPhase = 0;
            flashTimer = 0;
            // -1 and the delays' -1 mark them as not running.
            challengeTimer = -1;
            blinkTimer = 0;
            keyLeftHeld = false;
            keyRightHeld = false;
            delayA = delayB = -1;
            accepted = false;
        }
        else
        if(status == 20)
            try
            {
                // Startup logos and sound are loaded after the other images are released.
                releaseImages();
                GameLoop.companyLogo = Image.createImage("/CompanyLogo.i");
                GameLoop.companyLogo2 = Image.createImage("/CompanyLogo2.png");
                sharedState.loadTracks();
            }
            catch(Exception ex) { }
        // Screen 20 keeps the current key area; every other screen gets the full 176x204 area with
        // selection 0.
        if (status != 20)
        {
            KeyInput.setArea(0, 0, 176, 204, 6, 0);
        }
        // The state changes only after the assets are loaded, then serviceRepaints waits for the
        // paint to finish.
        screenState = status;
        repaint();
        serviceRepaints();
        System.gc();
    }

    /**
     * Drops references only, and only to the fields listed; logoImage, iconImage, arrowImage,
     * fontImageB, cursorImage2, blinkImage and fightArrowImage survive, so the null checks in the
     * loaders keep the loaded copies.
     */
    public final void releaseImages()
    {
        try
        {
            
            if (backgroundImage2 != null)
            {
                backgroundImage2 = null;
            }
            if (arrowImages != null)
            {
                // The loop bounds match the array sizes the loaders create: four arrow or avatar
                // frames, three attack or defense images.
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
            if (avatarFrames != null)
            {
                for(int i = 0; i < 4; i++)
                    avatarFrames[i] = null;
    
                avatarFrames = null;
            }
            if (buttonFrames != null)
            {
                buttonFrames[0] = null;
                buttonFrames[1] = null;
                buttonFrames[2] = null;
                buttonFrames = null;
            }
            if (effectImagesB != null)
            {
                effectImagesB[0] = null;
                effectImagesB[1] = null;
                effectImagesB[2] = null;
                effectImagesB = null;
            }
            if (bannerStripImage != null)
                bannerStripImage = null;
            if (buttonRightImage != null)
                buttonRightImage = null;
            if (avatarImage != null)
                avatarImage = null;
            if (arrowImage2 != null)
                arrowImage2 = null;
            if (bannerImage2 != null)
                bannerImage2 = null;
            if (blueBackImage != null)
                blueBackImage = null;
            if (badgeImage != null)
                badgeImage = null;
            if (bannerImage != null)
                bannerImage = null;
            if (medalImage != null)
                medalImage = null;
            if (buttonLeftImage != null)
                buttonLeftImage = null;
            if (helpTabImage != null)
                helpTabImage = null;
            if (cursorImage != null)
                cursorImage = null;
            if (barImage != null)
                barImage = null;
            if (bottomBanner != null)
                bottomBanner = null;
            if (blueImage != null)
                blueImage = null;
            if (avatarFrames != null)
                avatarFrames = null;
            if (contentLines != null)
                contentLines = null;
            if (crownImage != null)
                crownImage = null;
        }
        catch(Exception ex)
        {
        }
        // Collects right after unlinking so the following loads have the freed heap.
        System.gc();
    }

    /**
     * Screen and game state for the board game. Many fields are static, so every instance shares the
     * board, cursor, scores and images. renderScene reads board as board[row][col] over 6 rows and 6
     * columns.
     */
    // Draws one frame: the board with its move and battle animations, the result and deploy
    // screens, the pause menu, the message bar and the help box.
    private void renderScene() {
        try {
            // Every narrowed clip below is reset to this full 176x204 area; a drawImage after a
            // narrowed clip without the reset would be cut off. Anchor 20 is TOP|LEFT.
            graphics.setClip(0, 0, 176, 204);
            graphics.drawImage(backgroundImage2, 0, 0, 20);
            graphics.setColor(255, 245, 214);
            graphics.fillRect(0, 166, 176, 36);
            graphics.setColor(197, 0, 0);
            graphics.fillRect(0, 167, 176, 1);
            graphics.fillRect(0, 200, 176, 1);
            graphics.drawImage(buttonLeftImage, 0, 164, 20);
            graphics.drawImage(buttonRightImage, 166, 164, 20);
            if (this.exitRequested) {
                graphics.setColor(255, 245, 214);
                graphics.fillRect(0, 62, 176, 80);
                graphics.setColor(197, 0, 0);
                graphics.drawRect(0, 62, 176, 80);
                TextDrawer.drawOutlined("\u7565\u8fc7\u6559\u7a0b?", 88, 74, 2, 1);
                TextDrawer.drawOutlined("\u662f", 88, 100, 2, 1);
                TextDrawer.drawOutlined("\u5426", 88, 125, 2, 1);
                // The frame sits on the first option at y 91 when confirmFlag is set, and 25 px
                // lower on the second otherwise.
                graphics.drawRect(3, 91 + (this.confirmFlag ? 0 : 25), 169, 21);
            } else if (!autoPlacing) {
                for (int i = 0; i < 6; ++i) {
                    for (int i2 = 0; i2 < 6; ++i2) {
                        // Cells are 24 px apart from (17, 3), so column 5, row 5 lands at (137,
                        // 123). Pieces are 20x32, so they overlap the cell above.
                        this.drawX = 17 + i2 * 24;
                        this.drawY = 3 + i * 24;
                        if (board[i][i2] != 0) {
                            if (board[i][i2] % 100 / 10 == this.myCellType) {
                                // Each sprite sheet holds one 96 px band per rank, with 32 px
                                // frames inside it. Drawing at drawY - rankOffset through a 32 px
                                // clip picks the frame. Own pieces use band rank, unflagged enemy
                                // pieces use rank + 1, and flagged enemy pieces use band 0. With
                                // myCellType 1, value 12 gives 192.
                                this.rankOffset = board[i][i2] % 10 * 96;
                            } else if (board[i][i2] / 10 == this.enemyCellType) {
                                this.rankOffset = (board[i][i2] % 10 + 1) * 96;
                            } else if (board[i][i2] % 100 / 10 == this.enemyCellType) {
                                this.rankOffset = 0;
                            }
                            // friendCount counts down while the piece on the cursor square slides
                            // toward the destination (lastIndex, currentPage). The shift is 7 px
                            // per step, so friendCount 4, 3, 2 and 1 give 7, 14, 21 and 28 px.
                            if (this.friendCount > 0 && i2 == cursorCol && i == cursorRow) {
                                if (cursorCol > lastIndex) {
                                    this.drawX -= 7 * (5 - this.friendCount);
                                } else if (cursorCol < lastIndex) {
                                    this.drawX += 7 * (5 - this.friendCount);
                                } else if (cursorRow > currentPage) {
                                    this.drawY -= 7 * (5 - this.friendCount);
                                } else if (cursorRow < currentPage) {
                                    this.drawY += 7 * (5 - this.friendCount);
                                }
                                if (deployStage == 4 && captureFlag && friendCount == 4) {
                                    deployStage = 5;
                                    loadHelpText(90);
                                    confirmingDeploy = true;
                                }
                                // Adding 32 for steps 4 and 1 and 64 for steps 2 and 3 gives a
                                // walk cycle inside the rank band.
                                if (this.friendCount == 4 || this.friendCount == 1) {
                                    this.rankOffset += 32;
                                } else if (this.friendCount == 2 || this.friendCount == 3) {
                                    this.rankOffset += 64;
                                }
                                // The slide holds still while the battle banner runs or the help
                                // box is up.
                                if (battleFrame == 0 && !confirmingDeploy) {
                                    --this.friendCount;
                                }
                                // friendCount is pinned at 2 after the decrement, so the step at
                                // friendCount 1 below cannot run until aiLevel is set or cleared
                                // drops.
                                if (screenState == 91 && aiLevel == -1 && cleared) {
                                    this.friendCount = 2;
                                }
                                // Resolves the fight on the last slide step. On black's turn,
                                // match* holds the source square and dst* the destination; on the
                                // other turn the roles swap.
                                if (captureFlag && this.friendCount == 1 && battleFrame == 0 && !confirmingDeploy) {
                                    if (blackTurn) {
                                        dstCol = lastIndex;
                                        dstRow = currentPage;
                                        matchRound = cursorCol;
                                        matchScore = cursorRow;
                                    } else {
                                        matchRound = lastIndex;
                                        matchScore = currentPage;
                                        dstCol = cursorCol;
                                        dstRow = cursorRow;
                                    }
                                    // The squares at (energyAmount, expAmount) and (cellX, cellY)
                                    // fight as rank 5. Once fought, their markers become -1, so
                                    // each counts only once.
                                    if (matchScore == expAmount && matchRound == energyAmount) {
                                        armorValue = 5;
                                        energyAmount = -1;
                                        expAmount = -1;
                                    } else {
                                        armorValue = board[matchScore][matchRound] % 10;
                                    }
                                    if (dstRow == cellY && dstCol == cellX) {
                                        menuIndex2 = 5;
                                        cellX = -1;
                                        cellY = -1;
                                    } else if (aiLevel >= 0) {
                                        menuIndex2 = aiLevel;
                                        board[dstRow][dstCol] = aiLevel + 20;
                                        aiLevel = -1;
                                    } else {
                                        menuIndex2 = board[dstRow][dstCol] % 10;
                                    }
                                    if (!blackTurn && board[dstRow][dstCol] > 100 && screenState != 91 && Math.abs(random.nextInt() % 100) > 50) {
                                        switch (armorValue) {
                                            case 0:
                                                menuIndex2 = 2;
                                                break;
                                            case 1:
                                                menuIndex2 = 0;
                                                break;
                                            case 2:
                                                menuIndex2 = 1;
                                                break;
                                            default:
                                                break;
                                        }
                                        board[dstRow][dstCol] = menuIndex2 + 20;
                                    }
                                    // Rank 5 beats any real rank and turns into the rank that
                                    // beats its opponent: menuIndex2 0 gives 2, 1 gives 0, 2 gives 1.
                                    // It is written back with side 1. The next branch does the
                                    // same for a rank-5 dst piece, with side 2.
                                    if (armorValue == 5 && menuIndex2 != 5) {
                                        animating2 = true;
                                        if (menuIndex2 == 0) {
                                            armorValue = 2;
                                        } else if (menuIndex2 == 1) {
                                            armorValue = 0;
                                        } else {
                                            armorValue = 1;
                                        }
                                        board[matchScore][matchRound] = armorValue + 10;
                                    } else if (menuIndex2 == 5 && armorValue != 5) {
                                        gameOver = true;
                                        if (armorValue == 0) {
                                            menuIndex2 = 2;
                                        } else if (armorValue == 1) {
                                            menuIndex2 = 0;
                                        } else {
                                            menuIndex2 = 1;
                                        }
                                        board[dstRow][dstCol] = menuIndex2 + 20;
                                    } else if (armorValue == menuIndex2) {
                                        if (armorValue == 5) {
                                            armorValue = 0;
                                            menuIndex2 = 0;
                                        }
                                        pendingAction2 = 5;
                                        attackerType = armorValue;
                                        idleTicks = 150;
                                        textLines[0] = "\u8bf7\u5728 10 \u79d2";
                                        textLines[1] = "\u5185\u9009\u5b9a...";
                                        alignMode = 0;
                                        attackTargetCol = matchRound;
                                        attackTargetRow = matchScore;
                                        if (screenState != 91) {
                                            performAction(4);
                                        } else {
                                            boardReady = true;
                                        }
                                    } else if (armorValue == 0 && menuIndex2 == 1 || armorValue == 1 && menuIndex2 == 2 || armorValue == 2 && menuIndex2 == 0) {
                                        animating2 = true;
                                    } else {
                                        gameOver = true;
                                    }
                                    if (blackTurn) {
                                        lastIndex = dstCol;
                                        currentPage = dstRow;
                                        cursorCol = matchRound;
                                        cursorRow = matchScore;
                                    } else {
                                        lastIndex = matchRound;
                                        currentPage = matchScore;
                                        cursorCol = dstCol;
                                        cursorRow = dstRow;
                                    }
                                    // Both fighters lose the 100 flag, so each is drawn with its
                                    // rank from now on.
                                    if (board[dstRow][dstCol] > 100) {
                                        board[dstRow][dstCol] -= 100;
                                    }
                                    if (board[matchScore][matchRound] > 100) {
                                        board[matchScore][matchRound] -= 100;
                                    }
                                    // Starts the 24-frame battle banner.
                                    battleFrame = 24;
                                }
                                // The move completes on the frame friendCount reaches 0, but not
                                // while a tie is pending. A tie sets neither animating2 nor
                                // gameOver, so only plain moves and decided fights get here.
                                if (this.friendCount == 0 && this.pendingAction2 == 0) {
                                    if (this.animating2 || this.gameOver || !captureFlag) {
                                        // The winning piece takes the other square.
                                        if (blackTurn) {
                                            if (this.gameOver) {
                                                board[cursorRow][cursorCol] = board[currentPage][lastIndex];
                                            } else {
                                                board[currentPage][lastIndex] = board[cursorRow][cursorCol];
                                            }
                                        } else {
                                            if (this.animating2) {
                                                board[cursorRow][cursorCol] = board[currentPage][lastIndex];
                                            } else {
                                                board[currentPage][lastIndex] = board[cursorRow][cursorCol];
                                            }
                                        }
                                        graphics.setClip(this.drawX, this.drawY, 20, 32);
                                        switch (board[currentPage][lastIndex] / 10) {
                                            case 1:
                                            case 11: {
                                                if (this.energyAmount == lastIndex && this.expAmount == currentPage && tick % 4 > 1) {
                                                    graphics.drawImage(badgeImage, this.drawX, this.drawY - this.rankOffset, 20);
                                                    break;
                                                }
                                                graphics.drawImage(blueBackImage, this.drawX, this.drawY - this.rankOffset, 20);
                                                break;
                                            }
                                            case 2:
                                            case 12: {
                                                graphics.drawImage(medalImage, this.drawX, this.drawY - this.rankOffset, 20);
                                                break;
                                            }
                                            default:
                                                break;
                                        }
                                        graphics.setClip(0, 0, 176, 204);
                                        if (board[i][i2] / 10 == this.myCellType + 10) {
                                            graphics.setClip(this.drawX + 1, this.drawY + 14, 18, 14);
                                            graphics.drawImage(avatarImage, this.drawX + 1, this.drawY + 14, 20);
                                            graphics.setClip(0, 0, 176, 204);
                                        }
                                        if (this.rowSpan == i2 && this.cursorY == i && board[i][i2] % 100 / 10 == this.myCellType) {
                                            graphics.setClip(this.drawX + 1, this.drawY + 15, 18, 14);
                                            graphics.drawImage(bannerImage, this.drawX + 1 - (tick % 4 > 1 ? 0 : 18), this.drawY + 15, 20);
                                            graphics.setClip(0, 0, 176, 204);
                                        }
                                        if (this.rowSpan == cursorCol && this.cursorY == cursorRow && board[cursorRow][cursorCol] % 100 / 10 == this.myCellType) {
                                            this.rowSpan = lastIndex;
                                            this.cursorY = currentPage;
                                        } else if (this.enemyCursorX == cursorCol && this.coinAmount == cursorRow && board[cursorRow][cursorCol] % 100 / 10 == this.enemyCellType) {
                                            this.enemyCursorX = lastIndex;
                                            this.coinAmount = currentPage;
                                        }
                                    }
                                    board[cursorRow][cursorCol] = 0;
                                    if (this.energyAmount == cursorCol && this.expAmount == cursorRow) {
                                        this.energyAmount = lastIndex;
                                        this.expAmount = currentPage;
                                    } else if (this.cellX == cursorCol && this.cellY == cursorRow) {
                                        this.cellX = lastIndex;
                                        this.cellY = currentPage;
                                    }
                                    // Landing on (markX, luckValue) with an own piece, or on
                                    // (attackValue, bestRow) with an enemy piece, sets the outcome
                                    // flag. It also starts the 6-tick arrow on that square. The
                                    // marker is cleared, so this fires once.
                                    if (this.markX == lastIndex && this.luckValue == currentPage && board[currentPage][lastIndex] % 100 / 10 == this.myCellType) {
                                        this.gameOver = true;
                                        this.attackDirection = 2;
                                        this.attackCol = this.markX;
                                        this.attackRow = this.luckValue;
                                        this.markX = -1;
                                        this.luckValue = -1;
                                        this.attackTimer = 6;
                                    } else if (this.attackValue == lastIndex && this.bestRow == currentPage && board[currentPage][lastIndex] % 100 / 10 == this.enemyCellType) {
                                        this.animating2 = true;
                                        this.attackDirection = 2;
                                        this.attackCol = this.attackValue;
                                        this.attackRow = this.bestRow;
                                        this.attackValue = -1;
                                        this.bestRow = -1;
                                        this.attackTimer = 6;
                                    }
                                    // Each side's score drops by one per lost piece, and straight
                                    // to 0 when the lost piece is the tracked one. The losing
                                    // square is the destination on black's turn and the source
                                    // otherwise, which is why the checked square depends on
                                    // blackTurn.
                                    if (this.animating2) {
                                        cellWidth--;
                                        if (this.enemyCursorX == lastIndex && this.coinAmount == currentPage && blackTurn || this.enemyCursorX == cursorCol && this.coinAmount == cursorRow && !blackTurn) {
                                            cellWidth = 0;
                                        }
                                    }
                                    if (this.gameOver) {
                                        bonusScore--;
                                        if (this.rowSpan == cursorCol && this.cursorY == cursorRow && blackTurn || this.rowSpan == lastIndex && this.cursorY == currentPage && !blackTurn) {
                                            bonusScore = 0;
                                        }
                                    }
                                    // End of move: the cursor moves to the destination, the turn
                                    // passes, and all per-move state resets.
                                    cursorRow = currentPage;
                                    cursorCol = lastIndex;
                                    blackTurn = !blackTurn;
                                    pendingAction = 8;
                                    scrollY = 0;
                                    needsRedraw = true;
                                    waiting = false;
                                    idleTicks = 0;
                                    captureFlag = false;
                                    animating2 = false;
                                    gameOver = false;
                                    if (screenState == 91) {
                                        boardReady = true;
                                    }
                                    if (!blackTurn) {
                                        gameMode++;
                                    }
                                    // On black's turn the cursor starts at (animFrom, animTo), or
                                    // at column 0, row 4 while those are -1.
                                    if (blackTurn) {
                                        cursorRow = animTo == -1 ? 4 : animTo;
                                        cursorCol = animFrom == -1 ? 0 : animFrom;
                                    }
                                }
                            }
                            graphics.setClip(this.drawX, this.drawY, 20, 32);
                            switch (board[i][i2] / 10) {
                                case 1:
                                case 11: {
                                    // The rank-5 piece blinks, because tick % 4 > 1 shows
                                    // the badge on 2 of every 4 frames.
                                    if (this.energyAmount == i2 && this.expAmount == i && tick % 4 > 1) {
                                        graphics.drawImage(badgeImage, this.drawX, this.drawY - this.rankOffset, 20);
                                        break;
                                    }
                                    graphics.drawImage(blueBackImage, this.drawX, this.drawY - this.rankOffset, 20);
                                    break;
                                }
                                case 2:
                                case 12: {
                                    graphics.drawImage(medalImage, this.drawX, this.drawY - this.rankOffset, 20);
                                    break;
                                }
                                default:
                                    break;
                            }
                            graphics.setClip(0, 0, 176, 204);
                            if (board[i][i2] / 10 == this.myCellType + 10) {
                                graphics.setClip(this.drawX + 1, this.drawY + 14, 18, 14);
                                graphics.drawImage(avatarImage, this.drawX + 1, this.drawY + 14, 20);
                                graphics.setClip(0, 0, 176, 204);
                            }
                            if (this.rowSpan == i2 && this.cursorY == i) {
                                graphics.setClip(this.drawX + 1, this.drawY + 15, 18, 14);
                                // bannerImage holds two 18 px frames side by side, and the -18
                                // shift swaps them every 2 frames.
                                graphics.drawImage(bannerImage, this.drawX + 1 - (tick % 4 > 1 ? 0 : 18), this.drawY + 15, 20);
                                graphics.setClip(0, 0, 176, 204);
                            }
                        }
                        // While the drop arrow runs, the cursor uses the frames at 40/60 px
                        // instead of 0/20. tick % 6 > 3 shows the first frame on 2 of every
                        // 6 frames.
                        if (this.dropOffset > 0) {
                            if (cursorCol == i2 && cursorRow == i) {
                                graphics.setClip(this.drawX, this.drawY + 18, 20, 15);
                                graphics.drawImage(cursorImage, this.drawX - (tick % 6 > 3 ? 40 : 60), this.drawY + 18, 20);
                                graphics.setClip(0, 0, 176, 204);
                            }
                        } else {
                            if (cursorCol == i2 && cursorRow == i) {
                                graphics.setClip(this.drawX, this.drawY + 18, 20, 15);
                                graphics.drawImage(cursorImage, this.drawX - (tick % 6 > 3 ? 0 : 20), this.drawY + 18, 20);
                                graphics.setClip(0, 0, 176, 204);
                            }
                            if (waiting && lastIndex == i2 && currentPage == i) {
                                graphics.setClip(this.drawX, this.drawY + 18, 20, 15);
                                graphics.drawImage(cursorImage, this.drawX - (tick % 6 > 3 ? 40 : 60), this.drawY + 18, 20);
                                graphics.setClip(0, 0, 176, 204);
                            }
                        }
                        // A timed arrow uses the 32 px row chosen by attackDirection; otherwise
                        // the (attackValue, bestRow) square shows row 0. The continue keeps a
                        // square from getting both.
                        if (this.attackCol == i2 && this.attackRow == i && this.attackTimer > 0) {
                            graphics.setClip(i2 * 24 + 14, i * 24 + 3, 34, 32);
                            graphics.drawImage(fightArrowImage, i2 * 24 + 12, i * 24 + 3 - (this.attackDirection - 1) * 32, 20);
                            graphics.setClip(0, 0, 176, 204);
                            continue;
                        }
                        if (this.attackValue != i2 || this.bestRow != i) continue;
                        graphics.setClip(i2 * 24 + 14, i * 24 + 3, 34, 32);
                        graphics.drawImage(fightArrowImage, i2 * 24 + 12, i * 24 + 3, 20);
                        graphics.setClip(0, 0, 176, 204);
                    }
                }
                // This runs only when gameMode is a multiple of 5, 0 included. dropOffset falls
                // 35 per frame: 170, 135, 100, 65 and 30 put the arrow at y 4, 39, 74, 109 and
                // 144. It then clamps to 1 and stays at y 173. The help check needs exactly 170,
                // so it fires on the first frame only.
                if (this.dropOffset > 0 && gameMode % 5 == 0) {
                    if (deployStage > 0 && deployStage < 9 && this.dropOffset == 170) {
                        deployStage = 7;
                        loadHelpText(90);
                        confirmingDeploy = true;
                    }
                    graphics.setClip(15, 174 - this.dropOffset, 20, 20);
                    // aiWins picks the 20 px frame: 1 gives offset 0, and 2 gives -20.
                    graphics.drawImage(arrowImage2, 15 - (this.aiWins - 1) * 20, 174 - this.dropOffset, 20);
                    this.dropOffset -= 35;
                    if (this.dropOffset < 1) {
                        this.dropOffset = 1;
                        if (!friendsOpen) {
                            needsRedraw = true;
                        }
                    }
                }
                // The banner opens from frame 24 downward: frames 24 to 22 show a 4 px strip,
                // frame 21 a 16 px strip, and later frames the full 68 px panel.
                if (battleFrame > 0 && !confirmingDeploy) {
                    if (battleFrame == 24) {
                        // The fighters start off screen and close in. Thirteen frames of ±3 (24 to
                        // 12) take leftSlideX from -40 to -1 and matchId from 161 to 122. Frame 11
                        // moves them to 5 and 116, and frame 10 to 12 and 79. From 9 down they
                        // drift 1 px per frame, and the loser is pushed back 3 px net per frame.
                        this.leftSlideX = -40;
                        this.matchId = 161;
                    }
                    if (battleFrame > 21) {
                        graphics.setClip(0, 96, 176, 4);
                    } else if (battleFrame > 20) {
                        graphics.setClip(0, 92, 176, 16);
                    } else {
                        graphics.setClip(0, 62, 176, 68);
                    }
                    graphics.drawImage(bannerImage2, 0, 62, 20);
                    if (battleFrame > 11) {
                        this.animStage = 0;
                        this.leftSlideX += 3;
                        this.matchId -= 3;
                    } else if (battleFrame > 10) {
                        this.animStage = 1;
                        this.leftSlideX += 6;
                        this.matchId -= 6;
                    } else if (battleFrame > 9) {
                        this.animStage = 2;
                        this.leftSlideX += 7;
                        this.matchId -= 37;
                    } else {
                        ++this.leftSlideX;
                        --this.matchId;
                        if (battleFrame < 13) {
                            if (this.animating2) {
                                this.matchId += 4;
                            }
                            if (this.gameOver) {
                                this.leftSlideX -= 4;
                            }
                        }
                    }
                    if (this.pendingAction2 > 0 && battleFrame <= 9) {
                        // attackWidths and attackOffsets hold 4 entries per rank: stages 0 to 2
                        // for the approach and entry 3 for the losing pose. In a tie both sprites
                        // meet at x 88.
                        this.leftSlideX = 88 - this.attackWidths[this.armorValue * 4 + 2];
                        this.matchId = 88;
                    }
                    if (battleFrame > 9) {
                        // Anchor 24 is TOP|RIGHT. The attacker label's right edge sits at (20 -
                        // battleFrame) * 10, which is -40 at frame 24 and 100 at frame 10; the
                        // defender label mirrors it from the right.
                        graphics.drawImage(buttonFrames[this.armorValue], 0 + (20 - battleFrame) * 10, 65, 24);
                        graphics.drawImage(effectImagesB[this.menuIndex2], 176 - (20 - battleFrame) * 10, 65, 20);
                        graphics.setClip(this.leftSlideX, 65, this.attackWidths[this.armorValue * 4 + this.animStage], 60);
                        graphics.drawImage(attackImages[this.armorValue], this.leftSlideX - this.attackOffsets[this.armorValue * 4 + this.animStage], 65, 20);
                        graphics.setClip(this.matchId, 65, this.attackWidths[this.menuIndex2 * 4 + this.animStage], 60);
                        graphics.drawImage(defenseImages[this.menuIndex2], this.matchId - this.attackOffsets[this.menuIndex2 * 4 + this.animStage], 65, 20);
                    } else {
                        // Below frame 10 the loser shows entry 3: the match sprite when only
                        // gameOver is set, the dst sprite when only animating2 is set.
                        graphics.setClip(this.leftSlideX, 65, this.attackWidths[this.armorValue * 4 + (!this.animating2 && this.gameOver ? 3 : 2)], 60);
                        graphics.drawImage(attackImages[this.armorValue], this.leftSlideX - this.attackOffsets[this.armorValue * 4 + (!this.animating2 && this.gameOver ? 3 : 2)], 65, 20);
                        graphics.setClip(this.matchId, 65, this.attackWidths[this.menuIndex2 * 4 + (!this.gameOver && this.animating2 ? 3 : 2)], 60);
                        graphics.drawImage(defenseImages[this.menuIndex2], this.matchId - this.attackOffsets[this.menuIndex2 * 4 + (!this.gameOver && this.animating2 ? 3 : 2)], 65, 20);
                    }
                    graphics.setClip(0, 0, 176, 204);
                    if (--battleFrame <= 0) {
                        battleFrame = 0;
                    }
                    // This test comes after the decrement, so the white flash lands on the frames
                    // drawn at 10 and 8.
                    if (battleFrame == 9 || battleFrame == 7) {
                        graphics.setColor(255, 255, 255);
                        graphics.fillRect(0, 0, 176, 204);
                    }
                }
                // Resetting friendCount to 1 holds the mover at its last slide step. The board
                // pass drops it to 0 before the fight check, so the fight is not run again. This
                // block never takes pendingAction2 below 1, so the tie screen stays until it is
                // reset.
                if (this.pendingAction2 > 0 && battleFrame == 0) {
                    this.friendCount = 1;
                    // Fires once per tie, on the frame pendingAction2 is still 5.
                    if (deployStage > 0 && deployStage < 9 && deployStage != 6 && this.pendingAction2 == 5) {
                        deployStage = 6;
                        loadHelpText(90);
                        confirmingDeploy = true;
                    }
                    graphics.setClip(0, 62, 176, 68);
                    graphics.drawImage(bannerImage2, 0, 62, 20);
                    // The minus binds tighter than >>, so this is (176 - w) >> 1, which centres
                    // the sprite; w 40 gives x 68.
                    graphics.setClip(176 - this.attackWidths[this.attackerType * 4] >> 1, 65, this.attackWidths[this.attackerType * 4], 60);
                    graphics.drawImage(attackImages[this.attackerType], 176 - this.attackWidths[this.attackerType * 4] >> 1, 65, 20);
                    graphics.setClip(0, 0, 176, 204);
                    // The arrows bob 0 to 2 px outward with tick % 3.
                    graphics.drawImage(arrowImages[3], 43 - tick % 3, 95, 24);
                    graphics.drawImage(arrowImages[2], 133 + tick % 3, 95, 20);
                    if (this.pendingAction2 > 1) {
                        --this.pendingAction2;
                    }
                }
                // attackFrame carries the chosen piece out to the banner and back. Above 11,
                // shakeStep = 20 - attackFrame steps from 0 to 8 toward (78, 68), that is x 38 +
                // 8*5 and y 60 + 8. At 11 the count stops here and the arrows show. From 10 down
                // the piece runs back with shakeStep = attackFrame.
                if (this.attackFrame > 0) {
                    this.drawX = 17 + this.attackTargetCol * 24;
                    this.drawY = 3 + this.attackTargetRow * 24;
                    if (this.attackFrame > 10) {
                        if (this.attackFrame > 11) {
                            this.shakeStep = 20 - this.attackFrame;
                            // The division truncates, so the steps can fall short, and step 8
                            // snaps to the exact offset. For column 3, drawX is 89 and (89 - 38) /
                            // 8 = 6, so step 4 draws at x 89 - 24 + 20 = 85.
                            this.costPoints = (this.drawX - 38) / 8 * this.shakeStep;
                            this.shakeY = (this.drawY - 60) / 8 * this.shakeStep;
                            --this.attackFrame;
                            if (this.shakeStep == 8) {
                                this.costPoints = this.drawX - 38;
                                this.shakeY = this.drawY - 60;
                            }
                        }
                        // The panel is a 20 px strip for attackFrame 20 and 19, and it closes back
                        // to that strip at 0.
                        if (this.attackFrame > 18) {
                            graphics.setClip(0, 65, 176, 20);
                        } else {
                            graphics.setClip(0, 47, 176, 68);
                        }
                        graphics.drawImage(bannerImage2, 0, 47, 20);
                        graphics.setClip(this.drawX - this.costPoints + this.shakeStep * 5, this.drawY - this.shakeY + this.shakeStep, 20, 32);
                        // Band attackerType * 96 draws the piece with the tied rank, frame 0.
                        graphics.drawImage(blueBackImage, this.drawX - this.costPoints + this.shakeStep * 5, this.drawY - this.shakeY + this.shakeStep - this.attackerType * 96, 20);
                        graphics.setClip(0, 0, 176, 204);
                        if (this.attackFrame == 11) {
                            graphics.drawImage(arrowImages[3], 61 - tick % 3, 76, 20);
                            graphics.drawImage(arrowImages[2], 108 + tick % 3, 76, 20);
                        }
                    } else {
                        this.shakeStep = this.attackFrame;
                        if (this.attackFrame > 0) {
                            this.costPoints = (this.drawX - 38) / 8 * this.shakeStep;
                            this.shakeY = (this.drawY - 60) / 8 * this.shakeStep;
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
                                    this.session.sendMessage("q=2004|" + this.player.username + "|" + this.player.password + "|" + this.platform + "|" + this.player.userId + "|" + this.hasSave + "|" + this.aiWins + "|" + this.attackTargetCol + "|" + this.attackTargetRow + "|" + this.attackerType + "|");
                                }
                            }
                        }
                        if (this.attackFrame > 0) {
                            graphics.setClip(0, 47, 176, 68);
                        } else {
                            graphics.setClip(0, 65, 176, 20);
                        }
                        graphics.drawImage(bannerImage2, 0, 47, 20);
                        graphics.setClip(this.drawX - this.costPoints + this.shakeStep * 5, this.drawY - this.shakeY + this.shakeStep, 20, 32);
                        graphics.drawImage(blueBackImage, this.drawX - this.costPoints + this.shakeStep * 5, this.drawY - this.shakeY + this.shakeStep - this.attackerType * 96, 20);
                        graphics.setClip(0, 0, 176, 204);
                    }
                }
                if (scrollY > 0) {
                    // This shows (scrollY - 12) / 12: 132 shows 10, and anything from 13 to 23
                    // shows 0.
                    TextDrawer.drawOutlined(String.valueOf((scrollY - 12) / 12), 5, 20, 3, 0);
                }
                if (countdown > 0) {
                    for (int i = 0; i < 4; ++i) {
                        graphics.drawImage(bannerStripImage, i * 44, 79, 20);
                    }
                    graphics.drawImage(blinkImage, tick * 20 % 176, 82, 20);
                    graphics.drawImage(blinkImage, tick * 5 % 176, 82, 20);
                    TextDrawer.drawOutlined("\u5f00\u59cb", 88, 87, 3, 1);
                    // Fires once, on the frame the countdown reaches 0, and only from deployStage
                    // 3.
                    if (--countdown == 0 && deployStage == 3) {
                        deployStage = 4;
                        loadHelpText(90);
                        confirmingDeploy = true;
                    }
                }
                if (this.paused) {
                    if (this.friendsOpen) {
                        // A grey rect grows, centred on (88, 102), while fading to white. With s =
                        // 2 << (elapsedSeconds + 1) it is 2s wide and 4s tall: 8x16 at step 0 and
                        // 256x512 at step 5, which covers the screen. The grey level (e + 1) * 255
                        // / 6 runs from 42 to 255.
                        if (elapsedSeconds < 6) {
                            this.fadeColor = (elapsedSeconds + 1) * 255 / 6;
                            graphics.setColor(this.fadeColor, this.fadeColor, this.fadeColor);
                            graphics.fillRect(88 - (2 << elapsedSeconds + 1), 102 - (2 << elapsedSeconds + 1) * 2, 2 << elapsedSeconds + 1 << 1, 2 << elapsedSeconds + 1 << 2);
                            ++elapsedSeconds;
                            needsRedraw = false;
                        } else if (elapsedSeconds < 12) {
                            graphics.setColor(255 - (elapsedSeconds - 6) * 4, 255 - (elapsedSeconds - 6) * 7, 255 - (elapsedSeconds - 6) * 13);
                            graphics.fillRect(0, 0, 176, 204);
                            graphics.drawImage(fontImageB, -180 + (elapsedSeconds - 5) * 30, 102, 20);
                            graphics.drawImage(cursorImage2, 45 + this.cursorX + 150 - (elapsedSeconds - 6) * 30, 110, 20);
                            ++elapsedSeconds;
                            needsRedraw = false;
                        } else if (elapsedSeconds == 12) {
                            graphics.setColor(230, 210, 175);
                            graphics.fillRect(0, 0, 176, 204);
                        }
                    } else {
                        // elapsedSeconds is bumped first, so the fade covers steps 1 to 5 and runs
                        // from (202, 184, 154) to (90, 80, 66).
                        ++elapsedSeconds;
                        if (elapsedSeconds < 6) {
                            graphics.setColor(230, 210, 175);
                            graphics.setColor(230 - elapsedSeconds * 28, 210 - elapsedSeconds * 26, 176 - elapsedSeconds * 22);
                            graphics.fillRect(0, 0, 176, 204);
                            graphics.drawImage(fontImageB, 0 - elapsedSeconds * 45, 102, 20);
                            graphics.drawImage(cursorImage2, 45 + elapsedSeconds * 45, 110, 20);
                        } else if (elapsedSeconds < 12) {
                            graphics.setColor(0, 0, 0);
                            // A black band centred on y 102 shrinks to height 8 << (10 - e): 128
                            // px at step 6 and 8 px at step 10. At step 11 the shift count -1 is
                            // read as 31, and 2 << 31 is 0, so nothing is drawn.
                            graphics.fillRect(0, 102 - (2 << 10 - elapsedSeconds) * 2, 176, 2 << 10 - elapsedSeconds << 2);
                        } else if (elapsedSeconds == 12) {
                            this.paused = false;
                        }
                    }
                }
                // The menu appears only after the effect reaches 12. displayedDirection 0 to 3
                // picks the label, with label 1 taken from menuItems[3].
                if (this.animPhase == 1 && elapsedSeconds >= 12) {
                    graphics.drawImage(fontImageB, 0, 99, 20);
                    TextDrawer.drawOutlined(this.displayedDirection == 0 ? "\u7ee7\u7eed" : (this.displayedDirection == 1 ? this.menuItems[3] : (this.displayedDirection == 2 ? "\u4e3b\u83dc\u5355" : "\u9000\u51fa")), 88, 113, 2, 1);
                    graphics.drawImage(cursorImage2, 0 + this.cursorX + 45, 107, 20);
                    TextDrawer.drawOutlined("\u9009\u62e9", 5, 191, 1, 0);
                    TextDrawer.drawOutlined("\u53d6\u6d88", 171, 191, 1, 2);
                } else if (this.animPhase == 2) {
                    TextDrawer.drawOutlined("\u6682\u505c", 88, 102, 2, 1);
                    TextDrawer.drawOutlined("\u7ee7\u7eed", 5, 191, 1, 0);
                }
            } else {
                for (int i = 0; i < 6; ++i) {
                    for (int i1 = 0; i1 < 6; ++i1) {
                        this.drawX = 17 + i1 * 24;
                        this.drawY = 3 + i * 24;
                        if (board[i][i1] != 0) {
                            if (board[i][i1] % 100 / 10 == this.myCellType) {
                                this.rankOffset = board[i][i1] % 10 * 96;
                            } else if (board[i][i1] / 10 == this.enemyCellType) {
                                this.rankOffset = (board[i][i1] % 10 + 1) * 96;
                            } else if (board[i][i1] % 100 / 10 == this.enemyCellType) {
                                this.rankOffset = 0;
                            }
                            // With no move in progress, the idle animation runs on 4 of every 10
                            // frames.
                            if (this.deployCount == 0) {
                                if (tick % 10 == 1 || tick % 10 == 4) {
                                    this.rankOffset += 32;
                                } else if (tick % 10 == 2 || tick % 10 == 3) {
                                    this.rankOffset += 64;
                                }
                            }
                            graphics.setClip(this.drawX, this.drawY, 20, 32);
                            switch (board[i][i1] / 10) {
                                case 1:
                                case 11: {
                                    if (bonusScore <= 0) break;
                                    graphics.drawImage(blueBackImage, this.drawX, this.drawY - this.rankOffset, 20);
                                    break;
                                }
                                case 2:
                                case 12: {
                                    if (cellWidth <= 0) break;
                                    graphics.drawImage(medalImage, this.drawX, this.drawY - this.rankOffset, 20);
                                    break;
                                }
                                default:
                                    break;
                            }
                            graphics.setClip(0, 0, 176, 204);
                            if (this.deployCount == 1 && cursorCol == i1 && cursorRow == i) {
                                graphics.setClip(this.drawX + 1, this.drawY + 15, 18, 14);
                                graphics.drawImage(bannerImage, this.drawX + 1 - (tick % 4 > 1 ? 0 : 18), this.drawY + 15, 20);
                                graphics.setClip(0, 0, 176, 204);
                            }
                        }
                    }
                }
                if (!confirmingDeploy) {
                    if (this.gameReady) {
                        for (int i = 0; i < 4; ++i) {
                            graphics.drawImage(bannerStripImage, i * 44, 79, 20);
                        }
                        graphics.drawImage(blinkImage, tick * 20 % 176, 82, 20);
                        graphics.drawImage(blinkImage, tick * 5 % 176, 82, 20);
                        TextDrawer.drawOutlined("\u7b49\u5f85 " + this.opponentInfo, 88, 89, 2, 1);
                    }
                    // The soft-key labels follow deployCount: above 1 gives two labels, 0 or below
                    // gives the result screen, and 1 gives one label unless gameReady is set.
                    if (this.deployCount > 1) {
                        TextDrawer.drawOutlined("\u6d17\u724c", 8, 192, 1, 0);
                        TextDrawer.drawOutlined("\u5b8c\u6210", 168, 192, 1, 2);
                    } else if (this.deployCount <= 0) {
                        for (int i = 0; i < 4; ++i) {
                            graphics.drawImage(bannerStripImage, i * 44, 79, 20);
                        }
                        graphics.drawImage(blinkImage, tick * 20 % 176, 82, 20);
                        graphics.drawImage(blinkImage, tick * 5 % 176, 82, 20);
                        TextDrawer.drawOutlined(bonusScore > 0 ? "\u4f60\u80dc\u5229\u4e86" : "\u654c\u4eba\u80dc\u5229\u4e86", 88, 87, 3, 1);
                        if (screenState != 91) {
                            TextDrawer.drawOutlined("\u91cd\u542f", 8, 192, 1, 0);
                        }
                        TextDrawer.drawOutlined("\u7ed3\u675f", 168, 192, 1, 2);
                    } else if (!this.gameReady) {
                        TextDrawer.drawOutlined("\u9009\u62e9", 8, 192, 1, 0);
                    }
                    if (boardLimit > 0) {
                        TextDrawer.drawOutlined(String.valueOf((boardLimit - 12) / 12), 88, 72, 3, 1);
                    }
                }
            }
            if (!this.paused && !confirmingDeploy) {
                this.drawMessageLines(this.textLines);
                // menuSelection is a frame count, and the box stays up until it has been counted down
                // to 0.
                if (this.menuSelection > 0) {
                    graphics.setColor(255, 245, 215);
                    graphics.fillRect(31, 51, 114, 80);
                    graphics.setColor(0, 0, 0);
                    graphics.drawRect(30, 50, 115, 81);
                    // chatSent picks both the image and its position.
                    graphics.drawImage(this.chatSent ? logoImage : iconImage, this.chatSent ? 45 : 110, this.chatSent ? 131 : 37, 20);
                    this.drawParagraph(this.noticeText, 36, 55, 2);
                    --this.menuSelection;
                }
            }
            if (confirmingDeploy && !friendsOpen && !paused) {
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
            // Concatenating with "" turns a null message into the text "null" instead of throwing.
            // Any exception ends this frame's drawing at that point.
            TextDrawer.drawOutlined("" + ex.getMessage(), 88, 5, 1, 1);
        }
    }

    // ---------------------------------------------------------------------------
    // GameCanvas - the Canvas the game draws its screens on: title, tutorial,
    // high scores, the lobby with its chat, menus and pop-up panels.
    // ---------------------------------------------------------------------------
    private void drawMessageLines(String text[])
    {
        // The turn banner shows for aliveCount frames, using one per call, and only while
        // countdown is 0 and gameReady is false.
        if(aliveCount > 0 && countdown == 0 && !gameReady)
        {
            for(int i = 0; i < 4; i++)
                graphics.drawImage(bannerStripImage, i * 44, 89, 20);
            // The two glow copies move 20 and 5 px per tick and wrap at the 176 px width. The four
            // 44 px bar tiles span exactly that width.
            graphics.drawImage(blinkImage, tick * 20 % 176, 92, 20);
            graphics.drawImage(blinkImage, tick * 5 % 176, 92, 20);
            TextDrawer.drawOutlined("\u8F6E\u5230\u60A8", 88, 97, 3, 1);
            aliveCount--;
        }
        // alignMode 0 centres both lines on x = 88; any other value starts them at x = 40. An
        // empty text[1] moves the first line down 7 px. text[1] must not be null while text[0] is
        // set, because equals is called on it.
        if(text[0] != null)
            TextDrawer.drawOutlined(text[0], alignMode != 0 ? 40 : 88, 172 + (text[1].equals("") ? 7 : 0), 2, alignMode == 0 ? 1 : 0);
        if(text[1] != null)
            TextDrawer.drawOutlined(text[1], alignMode != 0 ? 40 : 88, 192, 2, alignMode == 0 ? 1 : 0);
    }

    private void drawGame()
    {
        // Anchor 17 is TOP|HCENTER and 88 is half the 176 px width, so these images are centred.
        graphics.drawImage(backgroundImage2, 88, 0, 17);
        graphics.drawImage(bottomBanner, 88, 194, 17);
        if(screenState == 11)
        {
            graphics.drawImage(crownImage, 88, 3 - hintX, 17);
            graphics.drawImage(barImage, 4 + dragState, 62, 20);
            graphics.drawImage(helpTabImage, 171 - dragOffset, 77, 24);
            graphics.drawImage(blueImage, 83, 76 + centerSlideY, 17);
            // wobble the caption around a small square
            if(cursorDx == 0 && cursorDy == 0)
            {
                cursorDy++;
                cursorDx--;
            } else
            if(cursorDx == -1 && cursorDy == 1)
            {
                cursorDy--;
                cursorDy--;
                cursorDx++;
            } else
            if(cursorDx == 0 && cursorDy == -1)
            {
                cursorDy++;
                cursorDx--;
            } else
            if(cursorDx == -1 && cursorDy == 0)
            {
                cursorDx++;
                cursorDx++;
                cursorDy++;
            } else
            if(cursorDx == 1 && cursorDy == 1)
            {
                cursorDx--;
                cursorDy--;
            }
            // The key prompt appears only once tick passes 12.
            if(tick > 12)
                TextDrawer.drawOutlined("\u4EFB\u610F\u952E", 88 + cursorDx, 164 + cursorDy, 2, 1);
            // slide the title pieces into place
            if(dragState > 0)
                dragState -= 46;
            else
            if(dragState < 0)
                dragState = 0;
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
            // hintX lifts the title by that many pixels, and below 180 it loses one extra pixel a
            // frame: 270 → 225 → 180 → 134 → 88 → 42 → -4 → 0.
            if(hintX > 0)
            {
                hintX -= 45;
                if(hintX < 180)
                    hintX--;
            } else
            if(hintX < 0)
                hintX = 0;
        } else
        {
            // Four-frame cycle (0,0) → (0,1) → (1,1) → (1,0) → (0,0). The offsets are shared with
            // the title wobble, and a pair off this cycle stays put.
            if(tick % 1 == 0)
                if(cursorDx == 0 && cursorDy == 0)
                    cursorDy++;
                else
                if(cursorDx == 0 && cursorDy == 1)
                    cursorDx++;
                else
                if(cursorDx == 1 && cursorDy == 1)
                    cursorDy--;
                else
                if(cursorDx == 1 && cursorDy == 0)
                    cursorDx--;
            graphics.drawImage(crownImage, 88, 3, 17);
            graphics.drawImage(barImage, 4 + dragState, 62, 20);
            graphics.drawImage(helpTabImage, 171 - dragOffset, 77, 24);
            graphics.drawImage(blueImage, 83, 76 + centerSlideY, 17);
            graphics.drawImage(fontImageB, 0, 160, 20);
            TextDrawer.drawOutlined(menuItems[displayedDirection], 88, 174, 2, 1);
            // While cursorX is 90, blinkImage flashes for 3 of every 15 ticks at x = 46, 81 or 116,
            // stepping with tick % 3.
            if(cursorX == 90 && tick % 15 < 3)
                graphics.drawImage(blinkImage, 46 + tick % 3 * 35, 170, 20);
            graphics.drawImage(cursorImage2, 44 + cursorX, 168, 20);
        }
    }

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
        // Anchors 20, 24, 36 and 40 are TOP|LEFT, TOP|RIGHT, BOTTOM|LEFT and BOTTOM|RIGHT, so
        // avatarFrames 0, 2, 3 and 1 hang inward at the top-left, top-right, bottom-left and
        // bottom-right.
        graphics.drawImage(avatarFrames[0], 5, 29, 20);
        graphics.drawImage(avatarFrames[2], 171, 29, 24);
        graphics.drawImage(avatarFrames[3], 5, 199, 36);
        graphics.drawImage(avatarFrames[1], 171, 199, 40);
    }

    private void drawTutorial()
    {
        graphics.setColor(255, 245, 214);
        graphics.fillRect(0, 0, 176, 204);
        TextDrawer.drawOutlined("\u6559\u7A0B", 88, 10, 3, 1);
        for(int line = choiceIndex * 7; line < choiceIndex * 7 + 7 && line < contentLines.length; line++)
            TextDrawer.drawOutlined(contentLines[line], 88, 40 + (line - choiceIndex * 7) * 20, 1, 1);

        // The arrow left of the page number is hidden on page 0, the one right of it on page 1.
        // tick % 2 nudges each by 1 px.
        if(choiceIndex != 0)
            graphics.drawImage(arrowImages[3], 78 - tick % 2, 196, 40);
        if(choiceIndex != 1)
            graphics.drawImage(arrowImages[2], 98 + tick % 2, 196, 36);
        TextDrawer.drawOutlined((new StringBuffer()).append(choiceIndex + 1).append("/2").toString(), 88, 189, 1, 1);
        TextDrawer.drawOutlined("\u7EE7\u7EED", 176, 189, 1, 2);
    }

    private void drawRegisterSuccess()
    {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, 176, 204);
        drawOutlinedString("\u6210\u529F\u6CE8\u518C", 88, 102, 33);
        drawOutlinedString("\u4EFB\u610F\u952E", 88, 184, 33);
    }

    private void drawHighscores()
    {
        graphics.drawImage(backgroundImage2, 88, 0, 17);
        drawBorder();
        TextDrawer.drawOutlined("\u9AD8\u5206\u699C", 88, 10, 3, 1);
        // highscoreTab 0, 1 and any other value pick blueImage, barImage and
        // helpTabImage. Anchor 40 is BOTTOM|RIGHT, so a positive dragState moves the image in
        // from the right edge.
        graphics.drawImage(highscoreTab != 0 ? highscoreTab != 1 ? helpTabImage : barImage : blueImage, 176 - dragState, 183, 40);
        // While dragOffset is below 12, dragState slides to 0 at 46 px a frame, and dragOffset
        // then counts frames at rest. From 12 on, dragState goes 0 → 5 → -41 → -87, so x = 176 -
        // dragState grows and the image leaves to the right until these fields are reset.
        if(animating)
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
        if(cursorDx == 0 && cursorDy == 0)
        {
            cursorDy++;
            cursorDx--;
        } else
        if(cursorDx == -1 && cursorDy == 1)
        {
            cursorDy--;
            cursorDy--;
            cursorDx++;
        } else
        if(cursorDx == 0 && cursorDy == -1)
        {
            cursorDy++;
            cursorDx--;
        } else
        if(cursorDx == -1 && cursorDy == 0)
        {
            cursorDx++;
            cursorDx++;
            cursorDy++;
        } else
        if(cursorDx == 1 && cursorDy == 1)
        {
            cursorDx--;
            cursorDy--;
        }
        TextDrawer.drawOutlined("\u6BD4\u8D5B\u5F97\u5206:", 20, 70, 1, 0);
        TextDrawer.drawOutlined(String.valueOf(player.matchScore), 45 + cursorDx, 90 + cursorDy, 2, 1);
        TextDrawer.drawOutlined("\u5F97\u5206:", 20, 125, 1, 0);
        TextDrawer.drawOutlined(String.valueOf(player.score), 45 + cursorDx, 145 + cursorDy, 2, 1);
        if(autoPlacing && bonusScore > 0)
        {
            // Centre 45 plus half the number's width is its right edge; starting at 55 leaves a 10
            // px gap.
            TextDrawer.drawOutlined("(+1)", 55 + TextDrawer.stringWidth(String.valueOf(player.matchScore), 2) / 2, 90, 2, 0);
            TextDrawer.drawOutlined((new StringBuffer()).append("(+").append(bonusScore).append(")").toString(), 55 + TextDrawer.stringWidth(String.valueOf(player.score), 2) / 2, 145, 2, 0);
        }
        TextDrawer.drawOutlined("\u8FD4\u56DE", 173, 191, 2, 2);
    }

    private void drawMainMenu()
    {
        graphics.drawImage(backgroundImage2, 88, 0, 17);
        graphics.setColor(255, 83, 83);
        graphics.drawRect(1, 1, 173, 201);
        graphics.fillRect(115, 1, 1, 180);
        graphics.fillRect(1, 183, 174, 1);
        graphics.fillRect(116, 1, 1, 183);
        graphics.setColor(128, 0, 0);
        graphics.drawRect(2, 2, 113, 180);
        graphics.drawRect(117, 2, 56, 180);
        graphics.drawRect(2, 184, 171, 17);
        drawButton(3, 3, 111, 20, "\u9891\u9053", !keyDownHeld);
        drawButton(118, 3, 54, 20, "\u6311\u6218\u8005", keyDownHeld);
        msgLimit = 21;
        // Clamping listMode to 0..8 means at least the last two chat buffers are drawn. msgLimit
        // is the running y, starting at 21 below the tabs, and each paragraph returns the y for
        // the next one.
        if(listMode <= 0)
            listMode = 0;
        else
        if(listMode > 8)
            listMode = 8;
        for(int line = listMode; line < 10; line++)
            msgLimit = drawParagraph(slotTexts[line], 7, msgLimit, 1);

        if(keyUpHeld)
        {
            graphics.setColor(255, 245, 214);
            graphics.fillRect(0, 0, 113, 201);
            graphics.setColor(197, 0, 0);
            graphics.drawRect(1, 1, 112, 200);
            TextDrawer.drawOutlined("\u83DC\u5355", 30, 9, 3, 0);
            // Seven rows are shown starting at index inputMode - inputCursor, and inputCursor is
            // the highlighted row. lobbyMenuItems therefore needs at least inputMode - inputCursor + 7
            // entries. The highlighted row is drawn a second time in style 2 over its box.
            for(int i = 0; i < 7; i++)
            {
                TextDrawer.drawOutlined(lobbyMenuItems[i + (inputMode - inputCursor)], 5, 46 + 20 * i, 1, 0);
                if(i == inputCursor)
                {
                    graphics.drawRect(3, 37 + 20 * i, 108, 20);
                    TextDrawer.drawOutlined(lobbyMenuItems[i + (inputMode - inputCursor)], 5, 46 + 20 * i, 2, 0);
                }
            }
            if(arrowImages != null)
            {
                if(inputMode > 0)
                    graphics.drawImage(arrowImages[0], 56, 28, 17);
                if(inputMode < lobbyMenuItems.length - 1)
                    graphics.drawImage(arrowImages[1], 56, 182, 17);
            }
        }
        drawScoreList();
        // Phases 1 to 3 grow the bar 20 px a frame and advance by themselves. Phase 4 holds the
        // panel with the loading text until another value is set, and phase 5 shows the stats.
        if(flashTimer > 0)
            if(flashTimer < 5)
            {
                if(flashTimer < 4)
                {
                    graphics.setColor(170, 0, 0);
                    graphics.fillRect(21, 102 - flashTimer * 10, 134, flashTimer * 20);
                    flashTimer++;
                } else
                {
                    drawPanel(21, 32, 134, 140);
                }
                TextDrawer.drawOutlined("\u8BFB\u53D6\u4E2D...", 88, 102, 2, 1);
            } else
            if(flashTimer == 5)
            {
                drawPanel(21, 32, 134, 140);
                TextDrawer.drawOutlined(opponentName, 88, 40, 2, 1);
                TextDrawer.drawOutlined("\u6BD4\u8D5B:", 29, 68, 2, 0);
                TextDrawer.drawOutlined(String.valueOf(matches), 147, 68, 2, 2);
                TextDrawer.drawOutlined("\u83B7\u80DC:", 29, 88, 2, 0);
                TextDrawer.drawOutlined(String.valueOf(wins), 147, 88, 2, 2);
                TextDrawer.drawOutlined("\u5F97\u5206:", 29, 108, 2, 0);
                TextDrawer.drawOutlined(String.valueOf(roomNo), 147, 108, 2, 2);
                TextDrawer.drawOutlined("\u80DC\u7387:", 29, 128, 2, 0);
                TextDrawer.drawOutlined(String.valueOf(winRate), 147, 128, 2, 2);
                TextDrawer.drawOutlined("\u70B9\u6570:", 29, 148, 2, 0);
                TextDrawer.drawOutlined(String.valueOf(bonus), 147, 148, 2, 2);
            }
        // Same phases as flashTimer, with the bar growing 40 px a frame. At phase 3 it is 120 px
        // tall from y = 42, inside the 160 px panel at y = 22.
        if(connectPhase > 0)
            if(connectPhase < 5)
            {
                if(connectPhase < 4)
                {
                    graphics.setColor(170, 0, 0);
                    graphics.fillRect(21, 102 - connectPhase * 20, 134, connectPhase * 40);
                    connectPhase++;
                } else
                {
                    drawPanel(21, 22, 134, 160);
                }
                TextDrawer.drawOutlined("\u8FDE\u63A5\u4E2D...", 88, 102, 2, 1);
            } else
            if(connectPhase == 5)
            {
                drawPanel(21, 22, 134, 160);
                TextDrawer.drawOutlined("\u524D5\u540D", 88, 31, 3, 1);
                // friendNames and friendIds need at least five entries.
                for(int i = 0; i < 5; i++)
                {
                    TextDrawer.drawOutlined((new StringBuffer()).append(i + 1).append(". ").toString(), 29, 58 + i * 20, 2, 0);
                    TextDrawer.drawOutlined(friendNames[i], 48, 58 + i * 20, 2, 0);
                    TextDrawer.drawOutlined(String.valueOf(friendIds[i]), 147, 58 + i * 20, 2, 2);
                }

                TextDrawer.drawOutlined((new StringBuffer()).append("\u60A8\u6392\u884C ").append(maxPlayers).toString(), 88, 163, 2, 1);
            }
        if(busy2 || retryCount == 2)
        {
            drawPanel(28, 82, 120, 40);
            // tick % 3 of 0, 1 and 2 gives one, two and three dots.
            TextDrawer.drawOutlined(busy2 ? "\u641C\u7D22\u4E2D" : (new StringBuffer()).append("\u66FF\u6362\u4E2D").append(tick % 3 != 0 ? tick % 3 != 1 ? "..." : ".." : ".").toString(), 88, 97, 2, 1);
        }
        // delayB, delayA and challengeTimer grow a bar 10 px a frame around y = 102. At 5 they
        // draw a 60 px panel at y = 72, and that panel closes only on a frame where bannerTimer
        // equals 1.
        if(delayB > 0)
            if(delayB < 5)
            {
                graphics.setColor(170, 0, 0);
                graphics.fillRect(21, 102 - delayB * 5, 134, delayB * 10);
                delayB++;
            } else
            if(delayB == 5)
            {
                drawPanel(21, 72, 134, 60);
                TextDrawer.drawOutlined("\u6E38\u620F\u5F00\u59CB\u4E2D...", 28, 97, 2, 0);
                if(bannerTimer == 1)
                    delayB = 0;
            }
        if(delayA > 0)
            if(delayA < 5)
            {
                graphics.setColor(170, 0, 0);
                graphics.fillRect(21, 102 - delayA * 5, 134, delayA * 10);
                delayA++;
            } else
            if(delayA == 5)
            {
                drawPanel(21, 72, 134, 60);
                if(joinMode == 2)
                {
                    TextDrawer.drawOutlined("\u9080\u8BF7\u8D85\u65F6", 28, 97, 2, 0);
                } else
                {
                    TextDrawer.drawOutlined((new StringBuffer()).append(opponentInfo).append(" \u5DF2").append(joinMode != 0 ? "\u62D2\u7EDD" : "\u63A5\u53D7").toString(), 28, 87, 2, 0);
                    TextDrawer.drawOutlined("\u6311\u6218!", 28, 112, 2, 0);
                }
                if(bannerTimer == 1)
                {
                    // Closing this panel also clears keyLeftHeld, so the status line leaves its
                    // waiting text.
                    delayA = 0;
                    keyLeftHeld = false;
                }
            }
        if(challengeTimer > 0)
            if(challengeTimer < 5)
            {
                graphics.setColor(170, 0, 0);
                graphics.fillRect(21, 102 - challengeTimer * 5, 134, challengeTimer * 10);
                challengeTimer++;
            } else
            if(challengeTimer == 5)
            {
                drawPanel(21, 72, 134, 60);
                // accept / refuse buttons, the chosen one drawn pressed
                graphics.setColor(keyRightHeld ? 121 : 255, keyRightHeld ? 0 : 174, keyRightHeld ? 0 : 174);
                graphics.fillRect(28, 110, 53, 1);
                graphics.fillRect(28, 110, 1, 13);
                graphics.fillRect(93, 123, 53, 1);
                graphics.fillRect(146, 110, 1, 14);
                graphics.setColor(keyRightHeld ? 255 : 121, keyRightHeld ? 174 : 0, keyRightHeld ? 174 : 0);
                graphics.fillRect(28, 123, 53, 1);
                graphics.fillRect(81, 110, 1, 14);
                graphics.fillRect(93, 110, 53, 1);
                graphics.fillRect(93, 110, 1, 13);
                TextDrawer.drawOutlined((new StringBuffer()).append(opponentInfo).append(" \u6311\u6218\u4F60!").toString(), 28, 85, 2, 0);
                TextDrawer.drawOutlined("\u63A5\u53D7", 30, 112, keyRightHeld ? 2 : 1, 0);
                TextDrawer.drawOutlined("\u62D2\u7EDD", 146, 112, keyRightHeld ? 1 : 2, 2);
                // If bannerTimer reaches 1 while the prompt is still open, a 3002 request with the
                // field 1 and opponentInfo is sent without any key press, and the prompt closes.
                if(bannerTimer == 1)
                {
                    session.send((new StringBuffer()).append("q=3002|").append(player.username).append("|").append(player.password).append("|").append(platform).append("|").append(player.userId).append("|1|").append(opponentInfo).append("|").toString());
                    challengeTimer = 0;
                }
            }
        if(!keyUpHeld)
        {
            // While blinkTimer counts down, the status line shows on even values only; once it
            // reaches 0 it stays on.
            if(blinkTimer % 2 == 0)
                TextDrawer.drawOutlined((new StringBuffer()).append("\u72B6\u6001 : ").append(keyLeftHeld ? "\u7B49\u5F85\u4E2D..." : firstShow ? "\u63A5\u53D7\u6311\u6218" : "\u62D2\u7EDD\u6311\u6218").toString(), 88, 191, 2, 1);
            if(blinkTimer > 0)
                blinkTimer--;
            TextDrawer.drawOutlined("?", 7, 192, 2, 0);
        }
    }

    /**
     * The fill comes first, then four outlines each inset 1 px. drawRect covers w + 1 by h + 1
     * pixels, so drawPanel(21, 72, 134, 60) fills x 21..154 and outlines to 155.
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

    /**
     * Canvas that draws the menu, help, loading, status and score screens on a 176 by 204 area; the
     * drawing state is kept in static fields shared by the helpers.
     */
    // Splits text into lines no wider than maxWidth, breaking at spaces and newlines
    // and cutting words that are too long on their own.
    private Vector wrapText(String text, int maxWidth)
    {
        Vector lines = new Vector();
        String line = "";
        String word = "";
        String piece = "";
        int afterFirstWord = 0;
        for (int pos = 0; pos < text.length(); pos++)
        {
            char ch = text.charAt(pos);
            // Until the first space or newline, characters go straight onto the line. The width
            // test runs before the append, so a line can end up one character wider than maxWidth.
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
            // From the first separator on, each completed word is added to the current line, or
            // starts a new line if it would not fit.
            if (afterFirstWord == 1 && (ch == ' ' || ch == '\n'))
            {
                if (smallBoldFont.stringWidth(line + " " + word) > maxWidth)
                {
                    lines.addElement(line);
                    line = word;
                    word = "";
                    // A single word wider than maxWidth is cut into pieces. Each piece grows one
                    // character at a time until it is too wide.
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
        // Flush the last word, which has no separator after it. Empty text gives an empty Vector.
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
        int lineY = y;
        try
        {
            // Style 1 uses a 112 px wide red column; any other style uses a black 84 px column.
            // Lines are 20 px apart.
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
                graphics.drawString(messageList.elementAt(k).toString(), x, lineY, 20);
                lineY += 20;
            }
            // Restore the full-screen clip so later drawing is not cut off.
            graphics.setClip(0, 0, 176, 204);
        }
        catch (Exception e) {}
        // Add a 5 px gap below the text. If drawing throws, the y reached so far is returned.
        return lineY + 5;
    }

    private void drawScoreList()
    {
        graphics.setColor(128, 0, 0);
        for (int k = 0; k < itemCount; k++)
        {
            // Entries are 18 px apart from y 27; the box marks the selected one.
            graphics.drawString(slotNames[k], 120, 27 + k * 18, 20);
            if (k == dialogType && keyDownHeld)
            {
                graphics.drawRect(118, 25 + 18 * k, 54, 18);
            }
        }
        // the value popup grows to the left of the selected entry
        if (itemCount > 0 && animTimer > 0 && keyDownHeld)
        {
            // The popup widens by 7 px each frame up to 35 px (animStep 5). The value is drawn
            // only once it is full width, and the popup stays for as long as animTimer lasts.
            graphics.drawRect(118 - animStep * 7, 25 + 18 * dialogType, animStep * 7, 15);
            graphics.setColor(255, 244, 205);
            graphics.fillRect(119 - animStep * 7, 26 + 18 * dialogType, animStep * 7, 14);
            graphics.setColor(128, 0, 0);
            if (animStep == 5)
            {
                graphics.drawString(slotValues[dialogType] + "", 116, 26 + dialogType * 18, 24);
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
        // Light and dark edges swap when pressed, so the button looks raised or sunk.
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
        graphics.drawImage(backgroundImage2, 88, 0, 17);
        drawBorder();
        // move the heading offset around a small loop each frame
        if (cursorDx == 0 && cursorDy == 0)
        {
            cursorDy++;
            cursorDx--;
        }
        else if (cursorDx == -1 && cursorDy == 1)
        {
            cursorDy -= 2;
            cursorDx++;
        }
        else if (cursorDx == 0 && cursorDy == -1)
        {
            cursorDy++;
            cursorDx--;
        }
        else if (cursorDx == -1 && cursorDy == 0)
        {
            cursorDx += 2;
            cursorDy++;
        }
        else if (cursorDx == 1 && cursorDy == 1)
        {
            cursorDx--;
            cursorDy--;
        }
        TextDrawer.drawOutlined(screenState == 42 ? "\u516c\u53f8\u4fe1\u606f" : "\u8bf4\u660e\u4e66", 88, 10, 3, 1);
        // Anchor 40 is bottom-right, so a smaller dragState moves the image left.
        graphics.drawImage(highscoreTab == 0 ? blueImage : highscoreTab == 1 ? barImage : helpTabImage, 176 - dragState, 183, 40);
        if (animating)
        {
            // Slide in 46 px per frame, clamp at 0, and hold for 12 frames. Then nudge out by 5
            // and move 46 px per frame to the right, past the edge.
            if (dragOffset < 12)
            {
                if (dragState <= 0)
                {
                    dragState = 0;
                    dragOffset++;
                }
                else
                {
                    dragState = dragState - 46;
                }
            }
            else
            {
                if (dragState == 0)
                {
                    dragState = dragState + 5;
                }
                else
                {
                    dragState = dragState - 46;
                }
            }
        }
        if (GameLoop.companyLogo != null)
        {
            graphics.drawImage(GameLoop.companyLogo, 88, 40, 17);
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
                TextDrawer.drawOutlined(contentLines[line], 12 + cursorDx, 51 + 20 * line + scrollOffset - 1 + cursorDy, 2, 0);
            }
            else
            {
                TextDrawer.drawOutlined(contentLines[line], 20, 53 + 20 * line + scrollOffset, 1, 0);
            }
        }
        // Down arrow while lines remain below the window, otherwise up arrow once scrolled.
        if (6 - scrollOffset / 20 < contentLines.length - 1)
        {
            graphics.drawImage(arrowImages[1], 84, 194, 20);
        }
        else if (scrollOffset < 0)
        {
            graphics.drawImage(arrowImages[0], 84, 194, 20);
        }
        TextDrawer.drawOutlined("\u8fd4\u56de", 173, 191, 2, 2);
    }

    private void drawLoadingScreen()
    {
        graphics.setColor(255, 250, 211);
        graphics.fillRect(0, 0, 176, 204);
        if (screenState == 31 || screenState == 34 || screenState == 32)
        {
            String waitText = "\u8bf7\u7b49\u5f85...";
            TextDrawer.drawOutlined("\u8bfb\u53d6\u4e2d", 88, 64, 2, 1);
            // the trailing dots appear one by one
            TextDrawer.drawOutlined(waitText.substring(0, waitText.length() - 3 + tick % 12 / 3), 88, 87, 1, 1);
            graphics.drawImage(fontImageB, 88, 102, 17);
            // The spark shows on 3 of every 15 frames, at x 46, 81 or 116.
            if (tick % 15 < 3)
            {
                graphics.drawImage(blinkImage, 46 + tick % 3 * 35, 112, 20);
            }
            // Maps 0..100 onto x 44..174; bonusRound 50 gives 44 + 6500 / 100 = 109.
            graphics.drawImage(cursorImage2, 44 + bonusRound * 130 / 100, 110, 20);
            if (screenState == 32)
            {
                TextDrawer.drawOutlined("\u53d6\u6d88", 173, 192, 1, 2);
            }
        }
        if (screenState == 33)
        {
            // Inside this block screenState is 33, so the title is drawn at y 72 in size 1.
            TextDrawer.drawOutlined(dialogTitle, 87, 102 - (screenState == 31 ? 0 : 30), screenState == 31 ? 2 : 1, 1);
            if (dialogStyle != 1)
            {
                TextDrawer.drawOutlined(dialogSubtitle, 87, 90, 2, 1);
            }
            try
            {
                int length = cacheText.length();
                int lineOffset = 0;
                // Five characters narrower than the screen; a charWidth of 8 gives 176 / 8 - 5 =
                // 17.
                int charsPerLine = 176 / TextDrawer.fontScale - 5;
                int start = 0;
                // break the message at spaces, or at '@' when a line has no space
                while (start < length)
                {
                    if (start + charsPerLine < length)
                    {
                        int breakAt;
                        String part;
                        // A space break drops the space. An '@' break keeps the '@' at the end of
                        // the part. With neither, the cut is exactly charsPerLine characters.
                        if ((breakAt = cacheText.lastIndexOf(' ', start + charsPerLine)) < start)
                        {
                            breakAt = cacheText.lastIndexOf('@', start + charsPerLine);
                            if (breakAt < start)
                            {
                                breakAt = start + charsPerLine - 1;
                            }
                            part = cacheText.substring(start, breakAt + 1);
                        }
                        else
                        {
                            part = cacheText.substring(start, breakAt);
                        }
                        // In message mode 1 there is no subtitle, so lines move up 12 px.
                        TextDrawer.drawOutlined(part, 87, 108 + lineOffset - (dialogStyle == 1 ? 12 : 0), 1, 1);
                        start = breakAt + 1;
                        lineOffset += 20;
                        continue;
                    }
                    TextDrawer.drawOutlined(cacheText.substring(start), 87, 108 + lineOffset - (dialogStyle == 1 ? 12 : 0), 1, 1);
                    start = length;
                }
            }
            catch (Exception e) {}
            TextDrawer.drawOutlined("\u53d6\u6d88", 173, 192, 1, 2);
        }
    }

    private static void drawSplash()
    {
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 0, 176, 204);
        graphics.drawImage(GameLoop.companyLogo, 88, 97, 33);
        graphics.drawImage(GameLoop.companyLogo2, 88, 107, 17);
    }

    private static void drawOutlinedString(String text, int x, int y, int anchor)
    {
        // Four copies offset by 1 px make a dark outline, and the light copy goes on top. The
        // color stays light afterwards.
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
        // The form is rebuilt on each call, so earlier input is dropped. 65536 is the PASSWORD
        // constraint; both fields take at most 12 characters.
        midlet.registerNameField = new TextField("\u540d\u79f0:", "", 12, 0);
        midlet.passwordField = new TextField("\u5bc6\u7801:", "", 12, 65536);
        midlet.registerForm = new Form("\u6ce8\u518c\u9875\u9762");
        midlet.registerForm.append(midlet.registerNameField);
        midlet.registerForm.append(midlet.passwordField);
        // The error line appears only after a failed attempt.
        if (hasError)
        {
            midlet.registerForm.append("\n\u9519\u8bef: " + inputBuffer);
        }
        midlet.registerForm.addCommand(midlet.submitCommand);
        midlet.registerForm.addCommand(midlet.cancelRegisterCommand);
        midlet.registerForm.setCommandListener(midlet);
        midlet.display.setCurrent(midlet.registerForm);
    }

    private void handleMenuKey(int keyCode)
    {
        int gameAction = getGameAction(keyCode);
        // On screen 11 any key goes to screen 12.
        if (screenState == 11)
        {
            showMenu(12);
            return;
        }
        if (animating)
        {
            // FIRE, '5' and codes 21, -21, 23, -23 activate the item; any other key may move the
            // selection.
            if (gameAction != FIRE && keyCode != 53 && keyCode != -21 && keyCode != 21 && keyCode != -23 && keyCode != 23)
            {
                // '4', '2', LEFT and UP move back; '6', '8', RIGHT and DOWN move forward. Both
                // ends wrap around.
                if ((gameAction == LEFT || keyCode == 52 || gameAction == UP || keyCode == 50) && needsRedraw)
                {
                    animPhase2--;
                    if (animPhase2 < 0)
                    {
                        animPhase2 = (byte) (menuItems.length - 1);
                    }
                }
                else
                {
                    if (!((gameAction == RIGHT || keyCode == 54 || gameAction == DOWN || keyCode == 56) && needsRedraw))
                    {
                        // Other keys, or any move while needsRedraw is false, leave without a repaint.
                        return;
                    }
                    animPhase2++;
                    if (animPhase2 > menuItems.length - 1)
                    {
                        animPhase2 = 0;
                    }
                }
                busy = false;
                // Allows one step per press until needsRedraw is set true again.
                needsRedraw = false;
            }
            else
            {
                if (animPhase2 == 0)
                {
                    showMenu(90);
                    animPhase2 = 0;
                }
                else if (animPhase2 == 1)
                {
                    showMenu(44);
                }
                else if (animPhase2 == 2)
                {
                    showMenu(50);
                }
                else if (animPhase2 == 3)
                {
                    try
                    {
                        // Playback is stopped before the sound is disabled. When enabling, the
                        // flag is flipped before play(-1). The label follows the new state.
                        if (GameData.soundEnabled)
                        {
                            sharedState.stopTrack(0, 0);
                            GameData.soundEnabled = !GameData.soundEnabled;
                            menuItems[3] = "\u58f0\u97f3(\u5173)";
                        }
                        else
                        {
                            menuItems[3] = "\u58f0\u97f3(\u5f00)";
                            GameData.soundEnabled = !GameData.soundEnabled;
                            sharedState.playTrack(0, 50, 0, -1);
                        }
                    }
                    catch (Exception e) {}
                }
                else if (animPhase2 == 4)
                {
                    showMenu(42);
                }
                else if (animPhase2 == 5)
                {
                    showMenu(41);
                }
                else if (animPhase2 == 6)
                {
                    try
                    {
                        midlet.platformRequest("http://games.example/index-wap.php?MISC_MID=1");
                    }
                    catch (Exception e) {}
                }
                else if (animPhase2 == 7)
                {
                    // Set before the invite form is shown. Constraint 3 is PHONENUMBER; the number
                    // takes up to 27 characters and the message up to 40.
                    dialogStyle = 4;
                    midlet.inviteeField = new TextField("\u60a8\u670b\u53cb\u7684\u7535\u8bdd\u53f7\u7801:", midlet.inviteeName, 27, 3);
                    midlet.inviteMessageField = new TextField("\u4fe1\u606f:", midlet.inviteMessage, 40, 0);
                    midlet.inviteForm = new Form("\u9080\u8bf7");
                    midlet.inviteForm.append(midlet.inviteeField);
                    midlet.inviteForm.append(midlet.inviteMessageField);
                    midlet.inviteForm.append("\u6ce8\u610f: \u9080\u8bf7\u4f60\u7684\u670b\u53cb\u4e0b\u8f7d\u6b64\u6e38\u620f");
                    midlet.inviteForm.addCommand(midlet.inviteCommand);
                    midlet.inviteForm.addCommand(midlet.cancelCommand);
                    midlet.inviteForm.setCommandListener(midlet);
                    midlet.display.setCurrent(midlet.inviteForm);
                }
                else
                {
                    // Index 8 and above opens screen 20.
                    startTask(20);
                }
            }
            repaint();
        }
    }

    private void handleSoftKey(int keyCode)
    {
        getGameAction(keyCode);
        // Only codes 22 and -22 act here; they go to screen 12.
        if (keyCode == -22 || keyCode == 22)
        {
            showMenu(12);
        }
    }

    /**
     * Key handling is modal: the first active state wins, in the order challenge, delays, flash,
     * connect phase, menu, then the base list or page view.
     */
    /**
     * Each key press is handled by exactly one branch and then returns, so a pending challenge
     * hides every other key binding.
     */
    private void handleKey2(int keyCode) {
        int ga = this.getGameAction(keyCode);
        if (this.challengeTimer > 0) {
            // While a challenge is pending, left/right only toggles the choice; nothing is sent
            // until it is confirmed.
            if (ga == 2 || keyCode == '4' || ga == 5 || keyCode == '6') {
                this.keyRightHeld = !this.keyRightHeld;
                return;
            }
            if (keyCode == '5' || ga == 8 || keyCode ==  -21 || keyCode == 21 || keyCode ==  -23 || keyCode == 23) {
                // accepted is only set here, never cleared, so once a challenge is accepted later
                // replies also report 0.
                if (this.keyRightHeld) {
                    this.accepted = true;
                }
                // The last field is 0 for accepted and 1 for declined.
                this.session.send("q=3002|" + this.player.username + "|" + this.player.password + "|" + this.platform + "|" + this.player.userId + "|" + (this.accepted ? 0 : 1) + "|" + this.opponentInfo + "|");
                this.keyDownHeld = false;
                this.challengeTimer = 0;
                return;
            }
        } else if (this.delayA > 0 || this.delayB > 0) {
            if (keyCode ==  '5' || ga == 8 ||  keyCode ==  -21 || keyCode == 21 ||  keyCode ==  -23 || keyCode == 23 ||  keyCode ==  -22 || keyCode == 22) {
                this.delayA = 0;
                this.delayB = 0;
                // Dismissing the delay also clears keyLeftHeld, which lets a new 3001 request be
                // sent.
                this.keyLeftHeld = false;
                return;
            }
        } else if (this.flashTimer > 0) {
            if (keyCode ==  -22 || keyCode == 22 ||  keyCode ==  -21 || keyCode == 21 ||  keyCode ==  -23 || keyCode == 23|| keyCode ==  '5' || ga == 8) {
                this.flashTimer = 0;
                return;
            }
        } else if (this.connectPhase > 0) {
            if (keyCode ==  -22 || keyCode == 22 ||  keyCode ==  -21 || keyCode == 21 ||  keyCode ==  -23 || keyCode == 23|| keyCode ==  '5' || ga == 8 ) {
                this.connectPhase = 0;
                return;
            }
        } else if (this.keyUpHeld ) {
            // back key closes the menu
            if ( keyCode == -22 || keyCode == 22) {
                this.keyUpHeld = false;
                this.dialogType = 0;
                return;
            }
            // up
            if (ga == 1 || keyCode == '2') {
                if (this.inputMode > 0) {
                    --this.inputMode;
                }
                // inputCursor follows inputMode but is clamped to 0..6 on its own, so the two can
                // diverge near the end of the menu.
                if (this.inputCursor > 0) {
                    --this.inputCursor;
                }
                return;
            }
            // down
            if (ga == 6 || keyCode == '8') {
                if (this.inputMode < this.lobbyMenuItems.length - 1) {
                    ++this.inputMode;
                }
                if (this.inputCursor < 6) {
                    ++this.inputCursor;
                }
                return;

            }
            // confirm the selected menu entry
            if (ga == 8 || keyCode == '5' ||  keyCode ==  -21 || keyCode == 21 || keyCode ==  -23 || keyCode == 23 ) {
                // retryCount records which action is in progress so later handling can tell the
                // replies and form submissions apart.
                if (this.inputMode == 3) {
                    this.retryCount = 6;
                    this.session.send("q=1001|" + this.player.username + "|" + this.player.password + "|" + this.platform + "|" + this.player.userId + "|8|2|0|");
                    this.keyUpHeld = false;
                    this.busy2 = true;
                    return;
                }
                if (this.inputMode == 0) {
                    this.retryCount = 1;
                    // The text field is limited to 50 characters with no input constraint (0 is
                    // TextField.ANY).
                    this.midlet.messageField = new TextField("\u4fe1\u606f:", "", 50, 0);
                    this.midlet.loginForm = new Form("\u53d1\u9001\u4fe1\u606f");
                    this.midlet.loginForm.append(this.midlet.messageField);

                    this.midlet.loginForm.addCommand(this.midlet.sendCommand);
                    this.midlet.loginForm.addCommand(this.midlet.cancelCommand);

                    this.midlet.loginForm.setCommandListener(this.midlet);
                    this.midlet.display.setCurrent(this.midlet.loginForm);
                    return;
                }
                if (this.inputMode == 1) {
                    this.retryCount = 2;
                    this.session.send("q=1006|" + this.player.username + "|" + this.player.password + "|" + this.platform + "|" + this.player.userId + "|" + (this.firstShow ? 1 : 0) + "|");
                    return;
                }
                if (this.inputMode == 2) {
                    // This guard keeps a second 3001 request from being sent while the first reply
                    // is still pending.
                    if (!this.keyLeftHeld) {
                        this.retryCount = 3;
                        this.session.send("q=3001|" + this.player.username + "|" + this.player.password + "|" + this.platform + "|" + this.player.userId + "|0|0|");
                        this.blinkTimer = 30;
                        this.keyUpHeld = false;
                        this.keyLeftHeld = true;
                        this.busy2 = true;

                    }
                    return;
                }

                if (this.inputMode == 4) {
                    this.retryCount = 5;
                    // Player names are limited to 6 characters.
                    this.midlet.messageField = new TextField("\u73a9\u5bb6\u540d\u79f0:", "", 6, 0);
                    this.midlet.loginForm = new Form("\u641c\u7d22\u73a9\u5bb6");
                    this.midlet.loginForm.append(this.midlet.messageField);
                    this.midlet.loginForm.addCommand(this.midlet.sendCommand);
                    this.midlet.loginForm.addCommand(this.midlet.cancelCommand);
                    this.midlet.loginForm.setCommandListener(this.midlet);
                    this.midlet.display.setCurrent(this.midlet.loginForm);
                    return;

                }
                if (this.inputMode == 5) {
                    this.retryCount = 4;
                    this.session.send("q=1002|" + this.player.username + "|" + this.player.password + "|" + this.platform + "|" + this.player.userId + "|8|" + this.pingTime + "|");
                    this.keyUpHeld = false;
                    this.busy2 = true;
                    return;
                }
                if (this.inputMode == 6 || this.inputMode == 7){
                            // Entry 6 gives retryCount 7 and entry 7 gives 8; the cast is needed
                            // because the sum is an int.
                            this.retryCount = (byte)(this.inputMode + 1);
                            if (this.inputMode == 6) {
                                this.midlet.loginForm = new Form("\u52a0\u5165\u6218\u53cb");
                            } else {
                                this.midlet.loginForm = new Form("\u53bb\u9664\u6218\u53cb");
                            }
                            // The field is prefilled with the name of the currently selected list
                            // item.
                            this.midlet.messageField = new TextField("\u73a9\u5bb6\u540d\u79f0:", this.slotNames[this.dialogType], 6, 0);
                            this.midlet.loginForm.append(this.midlet.messageField);
                            this.midlet.loginForm.addCommand(this.midlet.sendCommand);
                            this.midlet.loginForm.addCommand(this.midlet.cancelCommand);
                            this.midlet.loginForm.setCommandListener(this.midlet);
                            this.midlet.display.setCurrent(this.midlet.loginForm);
                    return;

                  }
                if (this.inputMode == 8) {
                    this.retryCount = 9;
                    this.session.send("q=1007|" + this.player.username + "|" + this.player.password + "|" + this.platform + "|" + this.player.userId + "|");
                    // Setting flashTimer makes the flash branch take the next confirm or back key.
                    this.flashTimer = 1;
                    return;
                }
                if (this.inputMode == 9) {
                    this.retryCount = 10;
                    this.session.send("q=1005|" + this.player.username + "|" + this.player.password + "|" + this.platform + "|" + this.player.userId + "|");
                    // connectPhase takes over key handling in the same way until it is dismissed.
                    this.connectPhase = 1;
                    return;
                }
                if (this.inputMode == 10) {
                    this.showMenu(36);
                    return;
                }
            }
            // Unhandled keys and menu indices without a matching entry are ignored while the menu
            // is open.
            return;
        } else {
            // soft keys open the menu
            if (keyCode ==  -21 || keyCode == 21 || keyCode ==  -23 || keyCode == 23 ) {
                this.keyUpHeld = true;
                this.inputMode = 0;
                this.inputCursor = 0;
                return;
            }
            // left/right toggles between the list and the page view
            if (ga == 2 || keyCode == '4' || ga == 5 || keyCode == '6') {
                this.keyDownHeld = !this.keyDownHeld;
                return;
            }

            // up
            if (ga == 1 || keyCode == '2') {
                if (this.keyDownHeld) {
                    // The selection wraps: with itemCount 5, moving up from 0 selects 4.
                    --this.dialogType;
                    if (this.dialogType < 0) {
                        this.dialogType = (byte)(itemCount > 0 ? itemCount - 1 : 0);
                    }
                    this.animStep = 1;
                    this.animTimer = 30;
                } else {
                    // listMode is clamped to 0..9, matching the ten input buffers.
                    --this.listMode;
                    if (this.listMode < 0) {
                        this.listMode = 0;
                    }
                }
                return;

            }
            // down
            if (ga == 6 || keyCode == '8') {
                if (this.keyDownHeld) {
                    ++this.dialogType;
                    if (this.dialogType > itemCount - 1) {
                        this.dialogType = 0;
                    }
                    this.animStep = 1;
                    this.animTimer = 30;
                } else {
                    ++this.listMode;
                    if (this.listMode > 9) {
                        this.listMode = 9;
                    }
                }
                return;
            }
            if (ga == 8 || keyCode == '5') {
                // Nothing is sent for an empty slot or while a reply is still outstanding.
                if (!this.keyLeftHeld && this.keyDownHeld && !this.slotNames[this.dialogType].equals("")) {
                    this.session.send("q=3001|" + this.player.username + "|" + this.player.password + "|" + this.platform + "|" + this.player.userId + "|1|" + this.slotNames[this.dialogType] + "|");
                    this.blinkTimer = 30;
                    this.keyLeftHeld = true;
                }
                return;
            }

        }
    }

    /**
     * Back always leaves this view; the soft keys only act when screenState is 60.
     */
    private void handleScrollKey(int i) {
        if (i ==  -22 || i == 22) {
            showMenu(12);
            return;
        }
        if ((i ==  -21 || i == 21 ||i ==  -23 || i == 23) && screenState == 60) {
            showMenu(90);
            return;
        }
        int ga=this.getGameAction(i);
        if (ga == 6 || i == 56) {
            // Lines are 20 px high, 7 are visible, and each step moves 6 lines (120 px). For
            // example, with 10 lines, offset 0 gives 7 < 10 and scrolls to -120; then 13 < 10
            // fails, so scrolling stops once the last line is visible.
            if (7 - scrollOffset / 20 < this.contentLines.length) {
                scrollOffset -= 120;
            }
        } else if ((ga == 1 || i == 50) && scrollOffset < 0) {
            scrollOffset += 120;
        }
        repaint();
        // serviceRepaints forces the repaint to finish before the key event returns.
        serviceRepaints();
    }

    private void showChatForm() {

         // retryCount 13 tells this chat submission apart from the menu's own chat form, which uses
         // retryCount 1.
         this.retryCount = 13;
        this.midlet.messageField = new TextField("\u4fe1\u606f:", "",
                50, 0);
        this.midlet.loginForm = new Form("\u53d1\u9001\u4fe1\u606f");
        this.midlet.loginForm.append(this.midlet.messageField);

        this.midlet.loginForm.addCommand(this.midlet.sendCommand);
        this.midlet.loginForm.addCommand(this.midlet.cancelCommand);

        this.midlet.loginForm.setCommandListener(this.midlet);
        this.midlet.display.setCurrent(this.midlet.loginForm);
    }

    /**
     * Canvas holding the 6x6 board game state. A cell value is read three ways: % 100 / 10 gives the
     * owner, % 10 gives the piece type, and 100 or more marks a flagged cell. For example, 112 is
     * owner 1, type 2, flagged.
     */
    // Handles a key press on the board, in the pause menu and on the other overlays.
    private void handleKeyEvent(int keyCode)
    {
        // Both the raw key code and its game action are checked, so number keys and direction or
        // fire keys act alike.
        int code = getGameAction(keyCode);
        // animPhase 0 is the board, 1 is the pause menu, and any other value is an overlay that
        // only closes.
        if (animPhase == 0)
        {
            if (exitRequested)
            {
                if (keyCode == Canvas.KEY_NUM5 || code == Canvas.FIRE ||
                        keyCode == -21 || keyCode == 21 ||
                        keyCode == -23 || keyCode == 23)
                {
                    // Fire with confirmFlag set only closes the prompt. Without it, the help
                    // sequence starts at stage 1.
                    if (confirmFlag)
                        confirmingDeploy = false;
                    else
                    {
                        confirmingDeploy = true;
                        deployStage = 1;
                        loadHelpText(90);
                    }
                    exitRequested = false;
                    // Shows the redeals still left, which is one fewer than deployCount.
                    textLines[0] = "您有 " + (deployCount - 1) + " 次机";
                    textLines[1] = "会重新排阵";
                    return;
                } else if (code == Canvas.UP || keyCode == Canvas.KEY_NUM2 ||
                        code == Canvas.DOWN || keyCode == Canvas.KEY_NUM8)
                {
                    // Up and down flip between the two answers. Any other key is ignored here.
                    confirmFlag = !confirmFlag;
                    return;
                }
            } else if (confirmingDeploy)
            {
                if (keyCode == Canvas.KEY_NUM5 || code == Canvas.FIRE)
                {
                    // A press with more text pending only pages the text and does not advance the
                    // stage.
                    if (hasMoreText)
                        hasMoreText = false;
                    else if (deployStage == 1)
                    {
                        deployStage = 2;
                        loadHelpText(90);
                    } else if (deployStage == 7 || deployStage == 8)
                    {
                        deployStage++;
                        loadHelpText(90);
                        if (deployStage == 9)
                        {
                            player.tutorialDone = 1;
                            confirmingDeploy = false;
                        }
                    } else
                        confirmingDeploy = false;
                }
            } else if (deployCount > 1 && !gameReady)
            {
                if (keyCode == -21 || keyCode == 21 || keyCode == -23 || keyCode == 23)
                {
                    // Each redeal refills the layout and uses up one of deployCount.
                    fillRows(4);
                    deployCount--;
                    // At 1 no redeals are left, so the player moves on to choosing the general.
                    if (deployCount == 1)
                    {
                        if (deployStage == 2)
                        {
                            deployStage = 3;
                            loadHelpText(90);
                            confirmingDeploy = true;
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
                    // This key skips the remaining redeals in one step and goes straight to
                    // choosing the general.
                    deployCount = 1;
                    if (deployStage == 2)
                    {
                        deployStage = 3;
                        loadHelpText(90);
                        confirmingDeploy = true;
                    }
                    textLines[0] = "选定你的将军";
                    textLines[1] = "";
                    alignMode = 0;
                    return;
                }
            } else if (deployCount > 0 && !gameReady)
            {
                if (code == Canvas.FIRE || keyCode == Canvas.KEY_NUM5 ||
                        keyCode == -21 || keyCode == 21 || keyCode == -23 || keyCode == 23)
                {
                    rowSpan = cursorCol;
                    cursorY = cursorRow;
                    // Only in screen state 91 is the layout sent. The message carries rows 4 and 5
                    // as type digits, each followed by '|', and then the general's column and row.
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
                                + player.userId + "|" + hasSave + "|" + boardDigits + ""
                                + rowSpan + "|" + cursorY + "|");
                        gameReady = true;
                        textLines[0] = "按键 1 聊天";
                        textLines[1] = "";
                        // The buffer is cleared right after sending because the loop above appends
                        // and never resets.
                        boardDigits.delete(0, boardDigits.length());
                        return;
                    }
                    // Without the send, confirming starts play directly: deployCount 0 ends
                    // placement, and countdown restarts at 12.
                    deployCount = 0;
                    boardLimit = 0;
                    countdown = 12;
                    autoPlacing = false;
                    return;
                }
                if (code == Canvas.LEFT || keyCode == Canvas.KEY_NUM4)
                {
                    cursorCol--;
                    if (cursorCol < 0)
                    {
                        cursorCol = 5;
                        return;
                    }
                } else if (code == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6)
                {
                    cursorCol++;
                    if (cursorCol > 5)
                    {
                        cursorCol = 0;
                        return;
                    }
                } else if (code == Canvas.UP || keyCode == Canvas.KEY_NUM2 ||
                        code == Canvas.DOWN || keyCode == Canvas.KEY_NUM8)
                {
                    // Rows 4 and 5 map to each other (9 - 4 = 5), so the cursor alternates between
                    // the two deployment rows. The loop at 178 serializes the same two rows.
                    cursorRow = 9 - cursorRow;
                    return;
                }
            } else if ((keyCode != -21 && keyCode != 21 && keyCode != -23 && keyCode != 23) || autoPlacing)
            {
                // A piece-type choice is pending. Left and right cycle attackerType through 0..2,
                // and fire places it.
                if (pendingAction2 > 0 && idleTicks > 0)
                {
                    if (code == Canvas.LEFT || keyCode == Canvas.KEY_NUM4)
                    {
                        attackerType--;
                        if (attackerType < 0)
                        {
                            attackerType = 2;
                            return;
                        }
                    } else if (code == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6)
                    {
                        attackerType++;
                        if (attackerType > 2)
                        {
                            attackerType = 0;
                            return;
                        }
                    } else if (code == Canvas.FIRE || keyCode == Canvas.KEY_NUM5)
                    {
                        // Writes a new cell with owner digit 1 and the chosen type. For example,
                        // type 2 gives 12.
                        board[attackTargetRow][attackTargetCol] = attackerType + 10;
                        pendingAction2 = 0;
                        textLines[0] = "";
                        textLines[1] = "";
                        idleTicks = 0;
                        cleared = false;
                        friendCount = 2;
                        captureFlag = true;
                        if (screenState == 91)
                        {
                            // When blackTurn is set, the message carries the picked move target.
                            // Otherwise it repeats the placed cell's column and row.
                            session.send("q=2003|" + player.username + "|" + player.password + "|" + platform + "|" + player.userId + "|" + hasSave + "|" + attackerType + "|" + attackTargetCol + "|" + attackTargetRow + "|" + (blackTurn ? lastIndex : attackTargetCol) + "|" + (blackTurn ? currentPage : attackTargetRow) + "|");
                            cleared = true;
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
                    // A shown result is dismissed by any confirm or back key before board input
                    // resumes.
                    if (menuSelection > 0)
                    {
                        if (keyCode == Canvas.KEY_NUM5 || code == Canvas.FIRE ||
                                keyCode == -21 || keyCode == 21 || keyCode == -23 || keyCode == 23 ||
                                keyCode == -22 || keyCode == 22)
                        {
                            menuSelection = 0;
                            return;
                        }
                    } else if (!autoPlacing && blackTurn)
                    {
                        if (needsRedraw && aliveCount == 0)
                        {
                            if (dropOffset > 0)
                            {
                                // Action 2 needs no cell, so the first confirm ends the selection.
                                if (aiWins == 2 && dropOffset == 1)
                                {
                                    textLines[0] = "轮到您";
                                    textLines[1] = "";
                                    alignMode = 0;
                                    dropOffset = -1;
                                    return;
                                }
                                // Type picker opened by action 3. Left and right cycle 0..2, and
                                // fire sets attackFrame to 8.
                                if (attackFrame > 0)
                                {
                                    if (code == Canvas.LEFT || keyCode == Canvas.KEY_NUM4)
                                    {
                                        attackerType--;
                                        if (attackerType < 0)
                                            attackerType = 2;
                                    } else if (code == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6)
                                    {
                                        attackerType++;
                                        if (attackerType > 2)
                                            attackerType = 0;
                                    } else if (code == Canvas.FIRE || keyCode == Canvas.KEY_NUM5)
                                        attackFrame = 8;
                                } else
                                {
                                    // Fire counts only once scrollY is past 12. Earlier
                                    // presses fall through to cursor movement.
                                    if ((code == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) && scrollY > 12)
                                    {
                                        // Actions 1, 3 and 5 need one of the player's own cells.
                                        // Action 4 also accepts an empty cell with value 0, which
                                        // is handled below.
                                        if (board[cursorRow][cursorCol] % 100 / 10 == myCellType)
                                        {
                                            if (aiWins == 1)
                                            {
                                                energyAmount = cursorCol;
                                                expAmount = cursorRow;
                                                // The < 100 guard adds the flag only once, so the
                                                // value stays in 100..199 and % 100 still yields the
                                                // same owner and type.
                                                if (board[cursorRow][cursorCol] < 100)
                                                    board[cursorRow][cursorCol] += 100;
                                                if (screenState == 91)
                                                    session.send("q=2004|" + player.username + "|" + player.password + "|" + platform + "|" + player.userId + "|" + hasSave + "|" + aiWins + "|" + energyAmount + "|" + expAmount + "|0|");
                                                // Setting dropOffset to -1 closes the action
                                                // selection.
                                                dropOffset = -1;
                                            } else if (aiWins == 3)
                                            {
                                                attackTargetCol = cursorCol;
                                                attackTargetRow = cursorRow;
                                                attackFrame = 20;
                                                // The picker opens preset to the cell's current
                                                // type.
                                                attackerType = board[cursorRow][cursorCol] % 10;
                                            } else if (aiWins == 4)
                                            {
                                                attackValue = cursorCol;
                                                bestRow = cursorRow;
                                                if (screenState == 91)
                                                    session.send("q=2004|" + player.username + "|" + player.password + "|" + platform + "|" + player.userId + "|" + hasSave + "|" + aiWins + "|" + attackValue + "|" + bestRow + "|0|");
                                                dropOffset = -1;
                                            } else if (aiWins == 5 &&
                                                    (cursorCol != rowSpan || cursorRow != cursorY))
                                            {
                                                attackCol = cursorCol;
                                                attackRow = cursorRow;
                                                attackDirection = 3;
                                                attackTimer = 4;
                                                // Each use of action 5 costs one point of
                                                // bonusScore.
                                                bonusScore--;
                                                dropOffset = -1;
                                                if (screenState == 91)
                                                    session.send("q=2004|" + player.username + "|" + player.password + "|" + platform + "|" + player.userId + "|" + hasSave + "|" + aiWins + "|" + attackCol + "|" + attackRow + "|0|");
                                            }
                                        } else if (aiWins == 4 && board[cursorRow][cursorCol] == 0)
                                        {
                                            attackValue = cursorCol;
                                            bestRow = cursorRow;
                                            if (screenState == 91)
                                                session.send("q=2004|" + player.username + "|" + player.password + "|" + platform + "|" + player.userId + "|" + hasSave + "|" + aiWins + "|" + attackValue + "|" + bestRow + "|0|");
                                            dropOffset = -1;
                                        }
                                        // Any fire press that gets past scrollY resets the
                                        // prompt, even when no action applied to the cell.
                                        textLines[0] = "轮到您";
                                        textLines[1] = "";
                                        alignMode = 0;
                                        return;
                                    }
                                    if (code == Canvas.LEFT || keyCode == Canvas.KEY_NUM4)
                                    {
                                        cursorCol--;
                                        if (cursorCol < 0)
                                        {
                                            cursorCol = 5;
                                            return;
                                        }
                                    } else if (code == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6)
                                    {
                                        cursorCol++;
                                        if (cursorCol > 5)
                                        {
                                            cursorCol = 0;
                                            return;
                                        }
                                    } else if (code == Canvas.UP || keyCode == Canvas.KEY_NUM2)
                                    {
                                        cursorRow--;
                                        if (cursorRow < 0)
                                        {
                                            cursorRow = 5;
                                            return;
                                        }
                                    } else if (code == Canvas.DOWN || keyCode == Canvas.KEY_NUM8)
                                    {
                                        cursorRow++;
                                        if (cursorRow > 5)
                                        {
                                            cursorRow = 0;
                                            return;
                                        }
                                    }
                                }
                            } else if (!waiting)
                            {
                                // Only a piece with the player's owner digit can be picked. Its
                                // position seeds lastIndex and currentPage, so aiming starts on the
                                // piece itself.
                                if ((code == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) &&
                                        board[cursorRow][cursorCol] % 100 / 10 == myCellType)
                                {
                                    waiting = true;
                                    currentPage = cursorRow;
                                    lastIndex = cursorCol;
                                    // count the sides that are blocked by the edge or by own pieces
                                    colorMode = 0;
                                    if (cursorRow + 1 >= 6 || board[cursorRow + 1][cursorCol] % 100 / 10 == myCellType)
                                        colorMode++;
                                    if (cursorRow - 1 < 0 || board[cursorRow - 1][cursorCol] % 100 / 10 == myCellType)
                                        colorMode++;
                                    if (cursorCol + 1 >= 6 || board[cursorRow][cursorCol + 1] % 100 / 10 == myCellType)
                                        colorMode++;
                                    if (cursorCol - 1 < 0 || board[cursorRow][cursorCol - 1] % 100 / 10 == myCellType)
                                        colorMode++;
                                    // All four sides are blocked, so there is no legal move. The
                                    // pick is undone and waiting is cleared.
                                    if (colorMode == 4)
                                    {
                                        waiting = false;
                                        textLines[0] = "这块已经";
                                        textLines[1] = "不能行动";
                                        return;
                                    }
                                    textLines[0] = "";
                                    textLines[1] = "";
                                    return;
                                }
                                if (code == Canvas.LEFT || keyCode == Canvas.KEY_NUM4)
                                {
                                    cursorCol--;
                                    if (cursorCol < 0)
                                    {
                                        cursorCol = 5;
                                        return;
                                    }
                                } else if (code == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6)
                                {
                                    cursorCol++;
                                    if (cursorCol > 5)
                                    {
                                        cursorCol = 0;
                                        return;
                                    }
                                } else if (code == Canvas.UP || keyCode == Canvas.KEY_NUM2)
                                {
                                    cursorRow--;
                                    if (cursorRow < 0)
                                    {
                                        cursorRow = 5;
                                        return;
                                    }
                                } else if (code == Canvas.DOWN || keyCode == Canvas.KEY_NUM8)
                                {
                                    cursorRow++;
                                    if (cursorRow > 5)
                                    {
                                        cursorRow = 0;
                                        return;
                                    }
                                }
                            } else if (needsRedraw)
                            {
                                // While aiming, the target is clamped to 0..5 instead of wrapping.
                                // This keeps the board index below always in range.
                                if (code == Canvas.LEFT || keyCode == Canvas.KEY_NUM4)
                                {
                                    lastIndex--;
                                    if (lastIndex < 0)
                                        lastIndex = 0;
                                } else if (code == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6)
                                {
                                    lastIndex++;
                                    if (lastIndex > 5)
                                        lastIndex = 5;
                                } else if (code == Canvas.UP || keyCode == Canvas.KEY_NUM2)
                                {
                                    currentPage--;
                                    if (currentPage < 0)
                                        currentPage = 0;
                                } else if (code == Canvas.DOWN || keyCode == Canvas.KEY_NUM8)
                                {
                                    currentPage++;
                                    if (currentPage > 5)
                                        currentPage = 5;
                                }
                                // a move goes to one orthogonally adjacent cell not held by the player
                                if (board[currentPage][lastIndex] % 100 / 10 != myCellType &&
                                        (((currentPage == cursorRow + 1 || currentPage == cursorRow - 1) && lastIndex == cursorCol) ||
                                                ((lastIndex == cursorCol + 1 || lastIndex == cursorCol - 1) && currentPage == cursorRow)))
                                {
                                    // Clearing needsRedraw blocks further board keys until it is
                                    // set again, so one move is sent only once.
                                    needsRedraw = false;
                                    if (screenState == 91)
                                        session.send("q=2002|" + player.username + "|" + player.password + "|" + platform + "|" + player.userId + "|" + hasSave + "|" + cursorCol + "|" + cursorRow + "|" + lastIndex + "|" + currentPage + "|");
                                    friendCount = 4;
                                    // A move onto a cell with owner digit 2 is a capture.
                                    if (board[currentPage][lastIndex] % 100 / 10 == 2)
                                        captureFlag = true;
                                    animFrom = lastIndex;
                                    animTo = currentPage;
                                    return;
                                }
                                // Confirming on the picked piece itself cancels the pick.
                                if (currentPage == cursorRow && lastIndex == cursorCol &&
                                        (code == Canvas.FIRE || keyCode == Canvas.KEY_NUM5))
                                {
                                    waiting = false;
                                    return;
                                }
                            }
                        }
                    } else if (autoPlacing && !gameReady)
                    {
                        // After the game ends, screen state 91 only shows the menu. It does not
                        // save or reset.
                        if (screenState == 91)
                        {
                            showMenu(35);
                            return;
                        }
                        // A key during the wipe to the result, from here or from the timer, is
                        // ignored: that result is saved already.
                        if (!animating)
                            return;
                        // The win count rises by one only when bonusScore is positive, and a
                        // negative bonusScore adds nothing to the score.
                        player.save(player.matchScore + (bonusScore > 0 ? 1 : 0),
                                player.score + (bonusScore > 0 ? bonusScore : 0),
                                player.tutorialDone, 0, player.coins, player.username);
                        delayTimer = 0;
                        // Keys outside this set show the result menu. Keys in the set start a new
                        // game.
                        if (keyCode != -21 && keyCode != 21 &&
                                keyCode != -23 && keyCode != 23)
                        {
                            showMenu(50);
                            return;
                        }
                        resetGame();
                        return;
                    }
                }
            } else if (needsRedraw)
            {
                // The pause menu always opens on its first item with the timer reset.
                elapsedSeconds = 0;
                friendsOpen = true;
                menuIndex = 0;
                animPhase = 1;
                paused = true;
                cursorX = 0;
                displayedDirection = 0;
                busy = false;
                needsRedraw = false;
                repaint();
                serviceRepaints();
                return;
            }
        } else if (animPhase == 1)
        {
            if (needsRedraw)
            {
                // Menu keys act only while needsRedraw is set, and each accepted key clears it.
                // The back key closes the menu and sets needsRedraw again so the board takes keys.
                if (keyCode == -22 || keyCode == 22)
                {
                    friendsOpen = false;
                    elapsedSeconds = 0;
                    animPhase = 0;
                    repaint();
                    serviceRepaints();
                    needsRedraw = true;
                    return;
                }
                if ((code == Canvas.LEFT || keyCode == Canvas.KEY_NUM4 || code == Canvas.UP || keyCode == Canvas.KEY_NUM2) &&
                        needsRedraw)
                {
                    menuIndex--;
                    if (menuIndex < 0)
                    {
                        // Four items, indices 0..3, wrapping at both ends.
                        menuIndex = 3;
                    }
                    busy = false;
                    needsRedraw = false;
                    repaint();
                    serviceRepaints();
                    return;
                } else if ((code == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6 || code == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) &&
                        needsRedraw)
                {
                    menuIndex++;
                    if (menuIndex > 3)
                    {
                        menuIndex = 0;
                    }
                    busy = false;
                    needsRedraw = false;
                    repaint();
                    serviceRepaints();
                    return;
                } else if (keyCode == -21 || keyCode == 21 ||
                        keyCode == -23 || keyCode == 23 ||
                        code == Canvas.FIRE || keyCode == Canvas.KEY_NUM5)
                {
                    if (menuIndex == 0)
                    {
                        friendsOpen = false;
                        elapsedSeconds = 0;
                        animPhase = 0;
                        needsRedraw = true;
                    } else
                    {
                        if (menuIndex == 1)
                        {
                            try
                            {
                                // Sound toggle. The label is written into menuItems[3] whichever
                                // item is selected, and the return skips the menu-closing steps
                                // below.
                                if (GameData.soundEnabled)
                                {
                                    sharedState.stopTrack(0, 0);
                                    GameData.soundEnabled = !GameData.soundEnabled;
                                    menuItems[3] = "声音(关)";
                                } else
                                {
                                    menuItems[3] = "声音(开)";
                                    GameData.soundEnabled = !GameData.soundEnabled;
                                    sharedState.playTrack(0, 50, 0, -1);
                                }
                                return;
                            } catch (Exception e)
                            {
                                return;
                            }
                        }
                        if (menuIndex == 2)
                        {
                            // Which menu opens depends on whether screenState is 91.
                            if (screenState == 91)
                            {
                                showMenu(36);
                            } else
                            {
                                showMenu(12);
                            }
                        } else
                        {
                            if (screenState == 91)
                            {
                                // The reply is handled before the connection is closed.
                                // startTask(20) runs in both screen states.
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
            // Any other key leaves the overlay open and needsRedraw untouched.
            if (keyCode == -22 || keyCode == 22)
            {
                friendsOpen = false;
                elapsedSeconds = 0;
                animPhase = 0;
                repaint();
                serviceRepaints();
            } else if (keyCode == -21 || keyCode == 21 ||
                    keyCode == -23 || keyCode == 23)
            {
                friendsOpen = false;
                elapsedSeconds = 0;
                animPhase = 0;
            } else
            {
                return;
            }
            needsRedraw = true;
        }
    }

    /**
     * Canvas that runs one network exchange per gameThread and shows its progress in dialogTitle,
     * dialogSubtitle and cacheText; dialogStyle picks the request, the wait time and the next screen.
     */
    /**
     * A thread stops at any check where it is no longer gameThread, so replacing gameThread
     * cancels it; a return inside the try still closes the streams and connection in the finally.
     */
    public final void run() {
        // Establishing HTTP connection
        dialogTitle   = "\u8fde\u63a5\u4e2d...";
        dialogSubtitle = "";
        cacheText     = "";
        repaint();
        hasError = false;
        Thread thread = Thread.currentThread();

        String url = "";
        String body = "";
        // Read URL property and build the request body
        try {
            if (dialogStyle == 4)
                url = midlet.getAppProperty("url2");
            if (dialogStyle == 4)
                body = "m=Event&c=FInvite&gid=" + midlet.getAppProperty("gid")
                     + "&uid=" + player.userId
                     + "&fhp=" + formEncode(midlet.inviteeName)
                     + "&msg=" + formEncode(midlet.inviteMessage);
        } catch (Exception e) {
            dialogTitle = "\u8ba4\u8bc1\u5931\u8d25 ";
            try { cacheText = midlet.getAppProperty("email"); } catch (Exception ex) {}
            repaint();
            hasError = true;
        }
        // Any exception while building the request sets hasError, and then no connection is
        // opened.
        if (!hasError) {
            HttpConnection
                connection = null;
            InputStream
                input = null;
            OutputStream
                output = null;
            // Open connection and post the request
            try {
                connection = (HttpConnection) Connector.open(url);
                connection.setRequestMethod(HttpConnection.POST);
                connection.setRequestProperty("IF-Modified-Since", "20 Nov 2001 16:33:19 GMT");
                connection.setRequestProperty("User-Agent",   "Profile/MIDP-1.0 Configuration/CLDC-1.0");
                connection.setRequestProperty("Content-Language", "en-US");
                connection.setRequestProperty("Content-Type",  "application/x-www-form-urlencoded");
                if (thread != gameThread)
                    return;
                try {
                    output = connection.openOutputStream();
                    if (thread != gameThread) return;
                    if (body != null)
                        output.write(body.getBytes());
                } catch (IOException e) {
                    // Rethrown so the outer catch gives every write failure the same dialog and
                    // error state.
                    throw new IOException("\u8fde\u63a5\u9519\u8bef.");
                } finally {
                    // Set to null so the outer finally does not close the output a second time.
                    try { if (output != null) output.close(); output = null; }
                    catch (IOException ioe) { output = null; }
                }
                if (thread != gameThread) return;
                if (connection.getResponseCode() == 200) {
                    dialogTitle = "\u8d44\u6599\u68c0\u7d22...";
                    repaint();
                    input = connection.openInputStream();
                    if (thread != gameThread) return;
                    if (input != null) {
                        // Try to read response
                        try {
                            StringBuffer
                            buffer = new StringBuffer();
                            int read;
                            String response;
                            while ((read = input.read()) != -1)
                                buffer.append((char) read);
                            response = buffer.toString();
                            // Split off the message after '|'
                            try {
                                int separator;
                                // The reply is "<code>|<message>"; with no '|', the whole reply is
                                // taken as the code.
                                if ((separator = response.indexOf('|')) != -1) {
                                    response = buffer.toString().substring(0, separator);
                                    cacheText = buffer.toString().substring(separator + 1);
                                }
                            } catch (Exception e) {
                                System.out.println("Data passing error!!!");
                            }
                            // Parse result code
                            int result;
                            // A reply code that is not a number throws here and takes the
                            // read-failure branch below.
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
                                try { cacheText = midlet.getAppProperty("email"); } catch (Exception e) {}
                                hasError = true;
                            } else if (result > 100) {
                                dialogTitle = "\u60a8\u6392\u884c:";  // "You are rank:"
                                dialogSubtitle = "100 \u540d\u4ee5\u540e"; // "after 100"
                            } else if (dialogStyle == 4) {
                                // Invitation succeeded
                                dialogTitle = "\u6210\u529f\u9080\u8bf7";
                                cacheText = "\u4f60\u5df2\u7ecf\u6210\u529f\u9080\u8bf7\u4e86\u4f60\u7684\u670b\u53cb,\u4f60\u670b\u53cb\u5c06\u5f97\u5230\u4e00\u6761\u9080\u8bf7\u4fe1\u606f.";
                            }
                            PlayerInfo info = player;
                            int score = info.matchScore, level = info.score;
                            int ranked;
                            // Only dialogStyle 3 with a nonzero code is saved as ranked;
                            // everything else saves 0.
                            if (dialogStyle == 3 && result != 0)
                                ranked = 1;
                            else
                                ranked = 0;
                            info.save(score, level, info.tutorialDone, ranked, info.coins, info.username);
                        } catch (Exception e) {
                            dialogTitle = "\u8d44\u6599\u8bfb\u53d6\u5931\u8d25.";
                            try { cacheText = midlet.getAppProperty("email"); } catch (Exception ex) {}
                            hasError = true;
                        }
                        repaint();
                    } else {
                        dialogTitle = "\u8fde\u63a5\u9519\u8bef.";
                        try { cacheText = midlet.getAppProperty("email"); } catch (Exception e) {}
                        hasError = true;
                    }
                } else {
                    dialogTitle = "\u8fde\u63a5\u9519\u8bef.";
                    try { cacheText = midlet.getAppProperty("email"); } catch (Exception e) {}
                    hasError = true;
                }
            } catch (Exception e) {
                dialogTitle = "\u8fde\u63a5\u9519\u8bef.";
                try { cacheText = midlet.getAppProperty("email"); } catch (Exception x) {}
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

        if (thread != gameThread) return;
        // Styles 1 and 2 also drop the stored number and PIN on any failure, not only on code 0.
        if (hasError && dialogStyle < 3) {
            player.username = "";
            player.password = "";
            PlayerInfo info = player;
            info.save(info.matchScore, info.score, info.tutorialDone, 0, info.coins, info.username);
        }

        // Display time before moving on: style 1 failure 10 s, style 2 failure 5 s, style 2
        // success 0 s, anything else 3 s.
        int delay;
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
            Thread.currentThread().sleep(delay);
        } catch (Exception e) {}

        if (thread != gameThread) return;
        // A successful style 2 goes straight into a style 3 run on a new thread instead of
        // changing screen.
        if (dialogStyle == 2 && !hasError) {
            dialogStyle = 3;
            // Replacing gameThread before the start means this thread fails every later check.
            gameThread = null;
            gameThread = new Thread(this);
            gameThread.start();
        } else {
            GameCanvas target = this;
            int screen;
            if (dialogStyle == 4)
                screen = 12;
            else
                screen = 50;
            target.showMenu(screen);
        }
        System.gc();
    }

    /**
     * Form-encodes for the request body: letters, digits and "-_.*" stay as they are, a space
     * becomes '+', other chars below 0x80 become %XX, for example "a b&" gives "a+b%26". Chars at
     * or above 0x80 are passed through unchanged. A null input gives the text "null".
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
                // High and low nibble of the char; '&' (0x26) gives '2' then '6'.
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
            handleKey2(keyCode);
        } else if (screenState == 41 || screenState == 42 || screenState == 60) {
            handleScrollKey(keyCode);
        } else if (screenState == 50) {
            handleSoftKey(keyCode);
        } else if (screenState == 44) {
            // The two notice pages, then the login form
            if (getGameAction(keyCode) == LEFT || keyCode == KEY_NUM4) {
                choiceIndex = 0;
            } else if (choiceIndex == 0) {
                choiceIndex = 1;
            } else {
                showLoginForm();
            }
        } else if (screenState == 43) {
            showLoginForm();
        } else if (screenState == 33 && (keyCode == -22 || keyCode == 22)) {
            // A new gameThread value stops the running request
            gameThread = null;
            showMenu(12);
        }
    }

    // Starts a new game: both sides' pieces, the generals still to be picked and the counters
    // that renderScene, the timer and the key handler read.
    public final void resetGame() {
        board = new int[6][6];
        fillRows(0);
        fillRows(4);
        myCellType = 1;
        enemyCellType = 2;
        bonusScore = 12;
        cellWidth = 12;
        // Three redeals, then the general is picked before boardLimit runs out
        deployCount = 4;
        boardLimit = 252;
        rowSpan = -2;
        cursorY = -2;
        enemyCursorX = Math.abs(random.nextInt() % 6);
        coinAmount = Math.abs(random.nextInt() % 2);
        cursorCol = 0;
        cursorRow = 4;
        lastIndex = currentPage = animFrom = animTo = -1;
        energyAmount = expAmount = cellX = cellY = -1;
        attackValue = bestRow = markX = luckValue = attackCol = attackRow = aiLevel = -1;
        attackTimer = attackDirection = attackFrame = 0;
        friendCount = battleFrame = dropOffset = countdown = delayTimer = aliveCount = 0;
        pendingAction = pendingAction2 = idleTicks = scrollY = menuSelection = 0;
        // The player moves first, and the box drops every fifth turn
        gameMode = 1;
        blackTurn = true;
        waiting = captureFlag = animating2 = gameOver = cleared = gameReady = false;
        confirmingDeploy = paused = friendsOpen = false;
        // The online match polls its pushes from the start
        needsRedraw = boardReady = true;
        animPhase = 0;
        deployStage = 0;
        autoPlacing = true;
        exitRequested = player.tutorialDone == 0;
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
                board[r][col] = (row < 2 ? 120 : 110) + Math.abs(random.nextInt() % 3);
            }
        }
    }

    // The phone's turn: 1 moves one of its pieces to an adjacent square that it does not hold,
    // 2 uses the box it drew on one of its squares, 4 picks its new type after a tie.
    public final void performAction(int action) {
        int start = Math.abs(random.nextInt() % 144);
        if (action == 1) {
            pendingAction = 0;
            for (int k = 0; k < 144; k++) {
                int col = (start + k) % 144 / 4 % 6;
                int row = (start + k) % 144 / 24;
                int dir = (start + k) % 4;
                int toCol = col + (dir == 0 ? 1 : (dir == 1 ? -1 : 0));
                int toRow = row + (dir == 2 ? 1 : (dir == 3 ? -1 : 0));
                if (board[row][col] % 100 / 10 == enemyCellType && toCol >= 0 && toCol < 6 && toRow >= 0
                        && toRow < 6 && board[toRow][toCol] % 100 / 10 != enemyCellType) {
                    cursorCol = col;
                    cursorRow = row;
                    lastIndex = toCol;
                    currentPage = toRow;
                    captureFlag = board[toRow][toCol] % 100 / 10 == myCellType;
                    friendCount = 4;
                    return;
                }
            }
            // No piece can move, so the turn passes back
            blackTurn = true;
            scrollY = 0;
        } else if (action == 2) {
            // 1 lucky star, 2 empty, 3 transform, 4 mine on an empty square, 5 poison
            int item = 1 + Math.abs(random.nextInt() % 5);
            for (int k = 0; k < 36; k++) {
                int col = (start + k) % 36 % 6;
                int row = (start + k) % 36 / 6;
                if ((item == 4 ? board[row][col] != 0 : board[row][col] % 100 / 10 != enemyCellType)
                        || item == 5 && (cellWidth < 2 || col == enemyCursorX && row == coinAmount)) {
                    continue;
                }
                if (item == 1) {
                    cellX = col;
                    cellY = row;
                    if (board[row][col] < 100) {
                        board[row][col] += 100;
                    }
                } else if (item == 3) {
                    board[row][col] = 120 + Math.abs(random.nextInt() % 3);
                } else if (item == 4) {
                    markX = col;
                    luckValue = row;
                } else if (item == 5) {
                    attackCol = col;
                    attackRow = row;
                    attackDirection = 3;
                    attackTimer = 4;
                    cellWidth--;
                }
                return;
            }
        } else if (action == 4) {
            aiLevel = Math.abs(random.nextInt() % 3);
        }
    }
}
