import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    public boolean paused;
    public MainMidlet midlet;
    public PlayerInfo player;
    public int aiWins;
    public int dropOffset;
    public int coinAmount;
    public boolean blackTurn;
    public int pendingAction;
    public int countdown;
    public int pendingAction2;
    public int battleFrame;
    public boolean cellFound = false;

    public boolean busy = false;
    public boolean needsRedraw;
    public boolean animating;
    public static boolean captureFlag;
    public int cursorCol;
    public int cursorY;
    public int cursorX = 0;
    public boolean confirmingDeploy = false;

    public int enemyCursorX;

    public int attackCol;
    public int attackRow;
    public int attackTimer;
    public int attackFrame;
    public int attackDirection;
    public int attackerType;
    public int attackTargetCol;
    public int attackTargetRow;

    public static int cellWidth;
    public int deployCount;
    public int turnTimer;

    public int myCellType;
    public int enemyCellType;

    public int friendCount;
    public static int bonusScore;

    public Random random;
    public int hasSave = 0;

    public byte animPhase;
    public byte animPhase2;
    public byte menuIndex;
    public byte displayedDirection;

    public static int tick;
    public static int elapsedSeconds;
    public static int cursorRow = 0;
    public static int lastIndex = -1;
    public static int currentPage = -1;

    public static int scrollOffset;
    public static int boardOffsetY;

    public static int gameMode;
    public static int centerSlideY = 0;
    public static int bonusRound;

    public static Graphics graphics;
    public static Image backgroundImage;

    public NetworkClient network;

    public Timer timer;
    public int delayTimer;
    public int alignMode;
    public int errorTimer = 0;
    public String hintText;
    public String extraInfo;

    public static int hintX = 0;

    public static MusicPlayer soundManager;

    public static int idleTicks;
    public static boolean autoPlacing;

    public int screenState;
    public int delayA = -1;
    public int bannerTimer = 0;
    public int delayB = -1;
    public boolean hasError;
    public boolean accepted;
    public boolean gameReady = false;
    public boolean cleared = false;
    public boolean boardReady;
    public String chatText;

    public String httpUrl;
    public String platform;
    public String socketUrl;
    public String[] messages;
    public StringBuffer boardDigits = new StringBuffer();
    public static int boardLimit;
    public boolean exitRequested;

    public static int[][] board;
    public static int[][] boardAux;
    public static int scrollY;

    public boolean friendsOpen;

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
                                    if (midlet.loop != null) {
                                        midlet.loop.repaint();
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
                                                        if (cursorCol == attackCol && cursorY == attackRow) {
                                                            GameCanvas.bonusScore = 0;
                                                            messages[0] = "我方将军被";
                                                            messages[1] = "困进陷阱!";
                                                        }
                                                    } else if (GameCanvas.board[attackRow][attackCol] % 100 / 10 == enemyCellType) {
                                                        if (enemyCursorX == attackCol && coinAmount == attackRow) {
                                                            GameCanvas.cellWidth = 0;
                                                            messages[0] = "敌方将军被";
                                                            messages[1] = "困进陷阱!";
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
                                                messages[0] = "幸运星: 进入";
                                                messages[1] = "无敌状态";
                                                break;
                                            case 3:
                                                messages[0] = "转型: 转换";
                                                messages[1] = "其属性";
                                                break;
                                            case 4:
                                                messages[0] = "地雷: 请摆";
                                                messages[1] = "放地雷";
                                                break;
                                            case 5:
                                                messages[0] = "毒药: 牺牲";
                                                messages[1] = "一位烈士！";
                                                break;
                                            default:
                                                messages[0] = "空箱子: 你没";
                                                messages[1] = "有发现什么";
                                                break;
                                        }
                                        alignMode = 1;
                                    }
                                    if (GameCanvas.idleTicks > 0) {
                                        GameCanvas.idleTicks--;
                                        if (GameCanvas.idleTicks < 121 && GameCanvas.tick % 12 == 0) {
                                            messages[1] = new StringBuffer().append("在 ")
                                                    .append(GameCanvas.idleTicks / 12).append(" 秒内选定").toString();
                                        }
                                        if (GameCanvas.idleTicks == 0) {
                                            GameCanvas.board[attackTargetRow][attackTargetCol] = attackerType + 10;
                                            pendingAction2 = 0;
                                            messages[0] = "";
                                            messages[1] = "";
                                            friendCount = 2;
                                            captureFlag = true;
                                            if (screenState == 91) {
                                                network.send(new StringBuffer().append("q=2003|")
                                                        .append(player.userId).append("|").append(player.password)
                                                        .append("|").append(platform).append("|")
                                                        .append(player.serverId).append("|").append(hasSave)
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
                                            messages[0] = new StringBuffer().append("轮到 ").append(extraInfo).append(" ...").toString();
                                            messages[1] = "";
                                        } else if (pendingAction > 1) {
                                            messages[0] = "敌方行动...";
                                            messages[1] = "";
                                        }
                                        alignMode = 0;
                                    } else if (GameCanvas.scrollY == 0) {
                                        messages[0] = "轮到您";
                                        messages[1] = "";
                                        turnTimer = 10;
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
                                                                && (col != cursorCol || row != cursorY)
                                                                && !cellFound) {
                                                            GameCanvas.board[row][col] = 0;
                                                            if (screenState == 91) {
                                                                network.send(new StringBuffer().append("q=2004|")
                                                                        .append(player.userId).append("|")
                                                                        .append(player.password).append("|")
                                                                        .append(platform).append("|")
                                                                        .append(player.serverId).append("|")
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
                                                network.send(new StringBuffer().append("q=2002|")
                                                        .append(player.userId).append("|").append(player.password)
                                                        .append("|").append(platform).append("|")
                                                        .append(player.serverId).append("|").append(hasSave)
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
                                            messages[0] = "时间到!";
                                            messages[1] = "";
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
                                    if (GameCanvas.boardLimit == 0 && cursorCol == -2
                                            && cursorY == -2) {
                                        cursorCol = Math.abs(random.nextInt() % 5);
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
                                            network.send(new StringBuffer().append("q=2001|")
                                                    .append(player.userId).append("|").append(player.password)
                                                    .append("|").append(platform).append("|")
                                                    .append(player.serverId).append("|").append(hasSave)
                                                    .append("|").append(boardDigits).append("")
                                                    .append(cursorCol).append("|").append(cursorY)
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
                                            player.place(player.x + (GameCanvas.bonusScore > 0 ? 1 : 0),
                                                    player.y + (GameCanvas.bonusScore > 0 ? GameCanvas.bonusScore : 0),
                                                    player.width, 0, player.height, player.userId);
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
        soundManager = new MusicPlayer("/Intro.mid", "audio/midi");
        soundManager.setVolume(50);
        httpUrl = "http://203.0.113.10:9201";
        socketUrl = "socket://203.0.113.10:9202";
        chatText = "10763";
        platform = System.getProperty("microedition.platform");
        // Use the socket client when the platform supports socket connections
        try {
            Class.forName("javax.microedition.io.SocketConnection");
            network = (NetworkClient) Class.forName("f").newInstance();
        } catch (Exception e) {
            network = new NetworkClient();
        }
    }

    public final void paint(Graphics screen) {
        graphics.setClip(0, 0, 176, 204);
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        if (screenState == 90 || screenState == 91) {
            paintBattle();
        } else if (screenState == 11 || screenState == 12) {
            paintMenu();
        } else if (screenState == 31 || screenState == 33 || screenState == 32 || screenState == 34) {
            paintOnline();
        } else if (screenState == 42 || screenState == 41 || screenState == 60) {
            paintInfo();
        } else if (screenState == 35) {
            paintLobby();
        } else if (screenState == 50) {
            paintResult();
        } else if (screenState == 44) {
            paintRanking();
        } else if (screenState == 43) {
            paintHelp();
        } else if (screenState == 20) {
            paintExit();
        }
        if (screenState != 31) {
            KeyInput.drawOverlay(graphics, 176, 204);
        }
        if (errorTimer > 0) {
            drawPanel(21, 52, 134, 100);
            drawMessage(hintText);
            errorTimer--;
            if (errorTimer == 0) {
                hintText = "";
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

}
