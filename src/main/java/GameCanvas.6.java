import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen and game state for the board game. Many fields are static, so every instance shares the
 * board, cursor, scores and images. renderScene reads board as board[row][col] over 6 rows and 6
 * columns.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public PlayerInfo player;
    public byte animPhase;
    public byte subState;
    public byte displayedDirection;
    public static int frameCount;
    public static int elapsedSeconds;
    public static int enemyScore;
    public static int bonusScore;
    public static int stepCount;
    public static int turnCount;
    public static int scrollY;
    public static int boardLimit;
    public static int idleTicks;
    public static int[][] board;
    public static int cursorCol = 0;
    public static int cursorRow = 0;
    public static int lastIndex = -1;
    public static int currentPage = -1;
    public static int stageIndex;
    public static Graphics graphics;
    public static Image logoImage;
    public static Image iconImage;
    public static Image avatarImage;
    public static Image backgroundImage2;
    public static Image bannerImage;
    public static Image bannerImage2;
    public static Image blueBackImage;
    public static Image badgeImage;
    public static Image fightArrowImage;
    public static Image medalImage;
    public static Image arrowImage2;
    public static Image buttonLeftImage;
    public static Image buttonRightImage;
    public static Image cursorImage;
    public static Image fontImageB;
    public static Image cursorImage2;
    public static Image sparkImage;
    public static Image bannerStripImage;
    public static Image[] arrowImages;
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
    public boolean needsRedraw;
    public boolean blackTurn;
    public boolean animating2;
    public boolean gameOver;
    public boolean exitRequested;
    public boolean confirmFlag;
    public int screenState;
    public int cursorX = 0;
    public int fadeColor;
    public int alignMode;
    public int myCellType;
    public int enemyCellType;
    public int friendCount;
    public int turnDelay;
    public int countdown;
    public int pendingAction2;
    public int playerColor;
    public int dropOffset;
    public int battleFrame;
    public int animStage;
    public int leftSlideX;
    public int matchId;
    public int dstCol;
    public int dstRow;
    public int matchRound;
    public int matchScore;
    public int selectX;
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
    public int attackerType;
    public int aiWins;
    public int aiLevel;
    public int attackFrame;
    public int attackDirection;
    public int costPoints;
    public int shakeY;
    public int shakeStep;
    public int tieType;
    public int attackTargetCol;
    public int attackTargetRow;
    public int[] attackWidths;
    public int[] attackOffsets;
    public int deployCount;
    public Random random;
    public String[] messages;
    public NetworkClient network;
    public String platform;
    public byte deployStage = 0;
    public boolean confirmingDeploy = false;
    public boolean hasMoreText;
    public boolean showMedals;
    public boolean boardReady;
    public String extraInfo;
    public String errorText;
    public int hasSave = 0;
    public int errorInfo = 0;
    public int drawX;
    public int drawY;
    public int rankOffset;
    public boolean gameReady = false;
    public boolean cleared = false;
    public int animFrom = -1;
    public int animTo = -1;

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
                TextRenderer.drawOutlined("\u7565\u8fc7\u6559\u7a0b?", 88, 74, 2, 1);
                TextRenderer.drawOutlined("\u662f", 88, 100, 2, 1);
                TextRenderer.drawOutlined("\u5426", 88, 125, 2, 1);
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
                                        attackerType = 5;
                                        energyAmount = -1;
                                        expAmount = -1;
                                    } else {
                                        attackerType = board[matchScore][matchRound] % 10;
                                    }
                                    if (dstRow == cellY && dstCol == cellX) {
                                        aiWins = 5;
                                        cellX = -1;
                                        cellY = -1;
                                    } else if (aiLevel >= 0) {
                                        aiWins = aiLevel;
                                        board[dstRow][dstCol] = aiLevel + 20;
                                        aiLevel = -1;
                                    } else {
                                        aiWins = board[dstRow][dstCol] % 10;
                                    }
                                    if (!blackTurn && board[dstRow][dstCol] > 100 && screenState != 91 && Math.abs(random.nextInt() % 100) > 50) {
                                        switch (attackerType) {
                                            case 0:
                                                aiWins = 2;
                                                break;
                                            case 1:
                                                aiWins = 0;
                                                break;
                                            case 2:
                                                aiWins = 1;
                                                break;
                                            default:
                                                break;
                                        }
                                        board[dstRow][dstCol] = aiWins + 20;
                                    }
                                    // Rank 5 beats any real rank and turns into the rank that
                                    // beats its opponent: aiWins 0 gives 2, 1 gives 0, 2 gives 1.
                                    // It is written back with side 1. The next branch does the
                                    // same for a rank-5 dst piece, with side 2.
                                    if (attackerType == 5 && aiWins != 5) {
                                        animating2 = true;
                                        if (aiWins == 0) {
                                            attackerType = 2;
                                        } else if (aiWins == 1) {
                                            attackerType = 0;
                                        } else {
                                            attackerType = 1;
                                        }
                                        board[matchScore][matchRound] = attackerType + 10;
                                    } else if (aiWins == 5 && attackerType != 5) {
                                        gameOver = true;
                                        if (attackerType == 0) {
                                            aiWins = 2;
                                        } else if (attackerType == 1) {
                                            aiWins = 0;
                                        } else {
                                            aiWins = 1;
                                        }
                                        board[dstRow][dstCol] = aiWins + 20;
                                    } else if (attackerType == aiWins) {
                                        if (attackerType == 5) {
                                            attackerType = 0;
                                            aiWins = 0;
                                        }
                                        pendingAction2 = 5;
                                        tieType = attackerType;
                                        idleTicks = 150;
                                        messages[0] = "\u8bf7\u5728 10 \u79d2";
                                        messages[1] = "\u5185\u9009\u5b9a...";
                                        alignMode = 0;
                                        attackTargetCol = matchRound;
                                        attackTargetRow = matchScore;
                                        if (screenState != 91) {
                                            performAction(4);
                                        } else {
                                            boardReady = true;
                                        }
                                    } else if (attackerType == 0 && aiWins == 1 || attackerType == 1 && aiWins == 2 || attackerType == 2 && aiWins == 0) {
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
                                                if (this.energyAmount == lastIndex && this.expAmount == currentPage && frameCount % 4 > 1) {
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
                                        if (this.selectX == i2 && this.cursorY == i && board[i][i2] % 100 / 10 == this.myCellType) {
                                            graphics.setClip(this.drawX + 1, this.drawY + 15, 18, 14);
                                            graphics.drawImage(bannerImage, this.drawX + 1 - (frameCount % 4 > 1 ? 0 : 18), this.drawY + 15, 20);
                                            graphics.setClip(0, 0, 176, 204);
                                        }
                                        if (this.selectX == cursorCol && this.cursorY == cursorRow && board[cursorRow][cursorCol] % 100 / 10 == this.myCellType) {
                                            this.selectX = lastIndex;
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
                                        enemyScore--;
                                        if (this.enemyCursorX == lastIndex && this.coinAmount == currentPage && blackTurn || this.enemyCursorX == cursorCol && this.coinAmount == cursorRow && !blackTurn) {
                                            enemyScore = 0;
                                        }
                                    }
                                    if (this.gameOver) {
                                        bonusScore--;
                                        if (this.selectX == cursorCol && this.cursorY == cursorRow && blackTurn || this.selectX == lastIndex && this.cursorY == currentPage && !blackTurn) {
                                            bonusScore = 0;
                                        }
                                    }
                                    // End of move: the cursor moves to the destination, the turn
                                    // passes, and all per-move state resets.
                                    cursorRow = currentPage;
                                    cursorCol = lastIndex;
                                    blackTurn = !blackTurn;
                                    turnDelay = 8;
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
                                        turnCount++;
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
                                    // The rank-5 piece blinks, because frameCount % 4 > 1 shows
                                    // the badge on 2 of every 4 frames.
                                    if (this.energyAmount == i2 && this.expAmount == i && frameCount % 4 > 1) {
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
                            if (this.selectX == i2 && this.cursorY == i) {
                                graphics.setClip(this.drawX + 1, this.drawY + 15, 18, 14);
                                // bannerImage holds two 18 px frames side by side, and the -18
                                // shift swaps them every 2 frames.
                                graphics.drawImage(bannerImage, this.drawX + 1 - (frameCount % 4 > 1 ? 0 : 18), this.drawY + 15, 20);
                                graphics.setClip(0, 0, 176, 204);
                            }
                        }
                        // While the drop arrow runs, the cursor uses the frames at 40/60 px
                        // instead of 0/20. frameCount % 6 > 3 shows the first frame on 2 of every
                        // 6 frames.
                        if (this.dropOffset > 0) {
                            if (cursorCol == i2 && cursorRow == i) {
                                graphics.setClip(this.drawX, this.drawY + 18, 20, 15);
                                graphics.drawImage(cursorImage, this.drawX - (frameCount % 6 > 3 ? 40 : 60), this.drawY + 18, 20);
                                graphics.setClip(0, 0, 176, 204);
                            }
                        } else {
                            if (cursorCol == i2 && cursorRow == i) {
                                graphics.setClip(this.drawX, this.drawY + 18, 20, 15);
                                graphics.drawImage(cursorImage, this.drawX - (frameCount % 6 > 3 ? 0 : 20), this.drawY + 18, 20);
                                graphics.setClip(0, 0, 176, 204);
                            }
                            if (waiting && lastIndex == i2 && currentPage == i) {
                                graphics.setClip(this.drawX, this.drawY + 18, 20, 15);
                                graphics.drawImage(cursorImage, this.drawX - (frameCount % 6 > 3 ? 40 : 60), this.drawY + 18, 20);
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
                // This runs only when turnCount is a multiple of 5, 0 included. dropOffset falls
                // 35 per frame: 170, 135, 100, 65 and 30 put the arrow at y 4, 39, 74, 109 and
                // 144. It then clamps to 1 and stays at y 173. The help check needs exactly 170,
                // so it fires on the first frame only.
                if (this.dropOffset > 0 && turnCount % 5 == 0) {
                    if (deployStage > 0 && deployStage < 9 && this.dropOffset == 170) {
                        deployStage = 7;
                        loadHelpText(90);
                        confirmingDeploy = true;
                    }
                    graphics.setClip(15, 174 - this.dropOffset, 20, 20);
                    // playerColor picks the 20 px frame: 1 gives offset 0, and 2 gives -20.
                    graphics.drawImage(arrowImage2, 15 - (this.playerColor - 1) * 20, 174 - this.dropOffset, 20);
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
                        this.leftSlideX = 88 - this.attackWidths[this.attackerType * 4 + 2];
                        this.matchId = 88;
                    }
                    if (battleFrame > 9) {
                        // Anchor 24 is TOP|RIGHT. The attacker label's right edge sits at (20 -
                        // battleFrame) * 10, which is -40 at frame 24 and 100 at frame 10; the
                        // defender label mirrors it from the right.
                        graphics.drawImage(buttonFrames[this.attackerType], 0 + (20 - battleFrame) * 10, 65, 24);
                        graphics.drawImage(effectImagesB[this.aiWins], 176 - (20 - battleFrame) * 10, 65, 20);
                        graphics.setClip(this.leftSlideX, 65, this.attackWidths[this.attackerType * 4 + this.animStage], 60);
                        graphics.drawImage(attackImages[this.attackerType], this.leftSlideX - this.attackOffsets[this.attackerType * 4 + this.animStage], 65, 20);
                        graphics.setClip(this.matchId, 65, this.attackWidths[this.aiWins * 4 + this.animStage], 60);
                        graphics.drawImage(defenseImages[this.aiWins], this.matchId - this.attackOffsets[this.aiWins * 4 + this.animStage], 65, 20);
                    } else {
                        // Below frame 10 the loser shows entry 3: the match sprite when only
                        // gameOver is set, the dst sprite when only animating2 is set.
                        graphics.setClip(this.leftSlideX, 65, this.attackWidths[this.attackerType * 4 + (!this.animating2 && this.gameOver ? 3 : 2)], 60);
                        graphics.drawImage(attackImages[this.attackerType], this.leftSlideX - this.attackOffsets[this.attackerType * 4 + (!this.animating2 && this.gameOver ? 3 : 2)], 65, 20);
                        graphics.setClip(this.matchId, 65, this.attackWidths[this.aiWins * 4 + (!this.gameOver && this.animating2 ? 3 : 2)], 60);
                        graphics.drawImage(defenseImages[this.aiWins], this.matchId - this.attackOffsets[this.aiWins * 4 + (!this.gameOver && this.animating2 ? 3 : 2)], 65, 20);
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
                    graphics.setClip(176 - this.attackWidths[this.tieType * 4] >> 1, 65, this.attackWidths[this.tieType * 4], 60);
                    graphics.drawImage(attackImages[this.tieType], 176 - this.attackWidths[this.tieType * 4] >> 1, 65, 20);
                    graphics.setClip(0, 0, 176, 204);
                    // The arrows bob 0 to 2 px outward with frameCount % 3.
                    graphics.drawImage(arrowImages[3], 43 - frameCount % 3, 95, 24);
                    graphics.drawImage(arrowImages[2], 133 + frameCount % 3, 95, 20);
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
                        // Band tieType * 96 draws the piece with the tied rank, frame 0.
                        graphics.drawImage(blueBackImage, this.drawX - this.costPoints + this.shakeStep * 5, this.drawY - this.shakeY + this.shakeStep - this.tieType * 96, 20);
                        graphics.setClip(0, 0, 176, 204);
                        if (this.attackFrame == 11) {
                            graphics.drawImage(arrowImages[3], 61 - frameCount % 3, 76, 20);
                            graphics.drawImage(arrowImages[2], 108 + frameCount % 3, 76, 20);
                        }
                    } else {
                        this.shakeStep = this.attackFrame;
                        if (this.attackFrame > 0) {
                            this.costPoints = (this.drawX - 38) / 8 * this.shakeStep;
                            this.shakeY = (this.drawY - 60) / 8 * this.shakeStep;
                            --this.attackFrame;
                            // On the last step the piece is written back with rank tieType, side 1
                            // and the 100 flag, so tieType 2 gives 112. When screenState is 91 the
                            // choice is also sent as pipe-separated fields ending in a pipe.
                            if (this.attackFrame == 0) {
                                this.dropOffset = -1;
                                this.messages[0] = "\u8f6e\u5230\u60a8";
                                this.messages[1] = "";
                                this.alignMode = 0;
                                board[this.attackTargetRow][this.attackTargetCol] = this.tieType + 110;
                                if (screenState == 91) {
                                    this.network.sendMessage("q=2004|" + this.player.userId + "|" + this.player.userName + "|" + this.platform + "|" + this.player.sessionKey + "|" + this.hasSave + "|" + this.playerColor + "|" + this.attackTargetCol + "|" + this.attackTargetRow + "|" + this.tieType + "|");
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
                        graphics.drawImage(blueBackImage, this.drawX - this.costPoints + this.shakeStep * 5, this.drawY - this.shakeY + this.shakeStep - this.tieType * 96, 20);
                        graphics.setClip(0, 0, 176, 204);
                    }
                }
                if (scrollY > 0) {
                    // This shows (scrollY - 12) / 12: 132 shows 10, and anything from 13 to 23
                    // shows 0.
                    TextRenderer.drawOutlined(String.valueOf((scrollY - 12) / 12), 5, 20, 3, 0);
                }
                if (countdown > 0) {
                    for (int i = 0; i < 4; ++i) {
                        graphics.drawImage(bannerStripImage, i * 44, 79, 20);
                    }
                    graphics.drawImage(sparkImage, frameCount * 20 % 176, 82, 20);
                    graphics.drawImage(sparkImage, frameCount * 5 % 176, 82, 20);
                    TextRenderer.drawOutlined("\u5f00\u59cb", 88, 87, 3, 1);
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
                    TextRenderer.drawOutlined(this.displayedDirection == 0 ? "\u7ee7\u7eed" : (this.displayedDirection == 1 ? this.menuItems[3] : (this.displayedDirection == 2 ? "\u4e3b\u83dc\u5355" : "\u9000\u51fa")), 88, 113, 2, 1);
                    graphics.drawImage(cursorImage2, 0 + this.cursorX + 45, 107, 20);
                    TextRenderer.drawOutlined("\u9009\u62e9", 5, 191, 1, 0);
                    TextRenderer.drawOutlined("\u53d6\u6d88", 171, 191, 1, 2);
                } else if (this.animPhase == 2) {
                    TextRenderer.drawOutlined("\u6682\u505c", 88, 102, 2, 1);
                    TextRenderer.drawOutlined("\u7ee7\u7eed", 5, 191, 1, 0);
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
                                if (frameCount % 10 == 1 || frameCount % 10 == 4) {
                                    this.rankOffset += 32;
                                } else if (frameCount % 10 == 2 || frameCount % 10 == 3) {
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
                                    if (enemyScore <= 0) break;
                                    graphics.drawImage(medalImage, this.drawX, this.drawY - this.rankOffset, 20);
                                    break;
                                }
                                default:
                                    break;
                            }
                            graphics.setClip(0, 0, 176, 204);
                            if (this.deployCount == 1 && cursorCol == i1 && cursorRow == i) {
                                graphics.setClip(this.drawX + 1, this.drawY + 15, 18, 14);
                                graphics.drawImage(bannerImage, this.drawX + 1 - (frameCount % 4 > 1 ? 0 : 18), this.drawY + 15, 20);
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
                        graphics.drawImage(sparkImage, frameCount * 20 % 176, 82, 20);
                        graphics.drawImage(sparkImage, frameCount * 5 % 176, 82, 20);
                        TextRenderer.drawOutlined("\u7b49\u5f85 " + this.extraInfo, 88, 89, 2, 1);
                    }
                    // The soft-key labels follow deployCount: above 1 gives two labels, 0 or below
                    // gives the result screen, and 1 gives one label unless gameReady is set.
                    if (this.deployCount > 1) {
                        TextRenderer.drawOutlined("\u6d17\u724c", 8, 192, 1, 0);
                        TextRenderer.drawOutlined("\u5b8c\u6210", 168, 192, 1, 2);
                    } else if (this.deployCount <= 0) {
                        for (int i = 0; i < 4; ++i) {
                            graphics.drawImage(bannerStripImage, i * 44, 79, 20);
                        }
                        graphics.drawImage(sparkImage, frameCount * 20 % 176, 82, 20);
                        graphics.drawImage(sparkImage, frameCount * 5 % 176, 82, 20);
                        TextRenderer.drawOutlined(bonusScore > 0 ? "\u4f60\u80dc\u5229\u4e86" : "\u654c\u4eba\u80dc\u5229\u4e86", 88, 87, 3, 1);
                        if (screenState != 91) {
                            TextRenderer.drawOutlined("\u91cd\u542f", 8, 192, 1, 0);
                        }
                        TextRenderer.drawOutlined("\u7ed3\u675f", 168, 192, 1, 2);
                    } else if (!this.gameReady) {
                        TextRenderer.drawOutlined("\u9009\u62e9", 8, 192, 1, 0);
                    }
                    if (boardLimit > 0) {
                        TextRenderer.drawOutlined(String.valueOf((boardLimit - 12) / 12), 88, 72, 3, 1);
                    }
                }
            }
            if (!this.paused && !confirmingDeploy) {
                this.drawMessageLines(this.messages);
                // errorInfo is a frame count, and the box stays up until it has been counted down
                // to 0.
                if (this.errorInfo > 0) {
                    graphics.setColor(255, 245, 215);
                    graphics.fillRect(31, 51, 114, 80);
                    graphics.setColor(0, 0, 0);
                    graphics.drawRect(30, 50, 115, 81);
                    // showMedals picks both the image and its position.
                    graphics.drawImage(this.showMedals ? logoImage : iconImage, this.showMedals ? 45 : 110, this.showMedals ? 131 : 37, 20);
                    this.drawParagraph(this.errorText, 36, 55, 2);
                    --this.errorInfo;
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
                    TextRenderer.drawOutlined(this.contentLines[line], 88, 28 + (line - start) * 20, 1, 1);
                }
                TextRenderer.drawOutlined("\u7ee7\u7eed", 88, 139, 1, 1);
            }
        }
        catch (Exception ex) {
            // Concatenating with "" turns a null message into the text "null" instead of throwing.
            // Any exception ends this frame's drawing at that point.
            TextRenderer.drawOutlined("" + ex.getMessage(), 88, 5, 1, 1);
        }
    }

}
