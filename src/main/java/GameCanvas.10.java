import javax.microedition.lcdui.Canvas;

/**
 * Canvas holding the 6x6 board game state. A cell value is read three ways: % 100 / 10 gives the
 * owner, % 10 gives the piece type, and 100 or more marks a flagged cell. For example, 112 is
 * owner 1, type 2, flagged.
 */
public final class GameCanvas extends Canvas implements Runnable {

    public PlayerInfo player;
    public byte menuIndex;
    public byte animPhase;
    public byte viewMode;
    public byte menuStep;
    public static int frameCount;
    public static int elapsedSeconds;
    public static int bonusScore;
    public static int scrollY;
    public static int displayedDirection;
    public static int actionDelay;
    public static int boardLimit;
    public static int idleTicks;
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
     * Stays -1 until a piece is picked. While a move is being aimed it holds the target column,
     * and lastIndex holds the target row.
     */
    public static int moveCol = -1;
    public static int lastIndex = -1;
    public static int dragState = 0;
    public static int gameMode;
    public static boolean autoPlacing;
    public static boolean waiting;
    public static boolean captureFlag;
    public String[] menuItems;
    public boolean menuDirty;
    public boolean menuOpen;
    public boolean needsRedraw;
    public boolean busy = false;
    public boolean blackTurn;
    public boolean exitRequested;
    public boolean confirmFlag;
    public int screenState;
    public int menuOffset = 0;
    public int alignMode;
    public int myCellType;
    public int friendCount;
    public int countdown;
    public int pendingAction2;
    public int aiWins;
    public int dropOffset;
    public int anchorCol;
    public int anchorRow;
    public int energyAmount;
    public int expAmount;
    public int bestCol;
    public int bestRow;
    public int attackCol;
    public int attackRow;
    public int attackTimer;
    public int attackFrame;
    public int attackDirection;
    public int attackerType;
    public int attackTargetCol;
    public int attackTargetRow;
    public int aliveCount;
    public int deployCount;
    public String[] messages;
    public NetworkClient network;
    public String platform;
    public static MusicPlayer soundManager;
    /**
     * Help-text step. Stages 7 and 8 advance on confirm, and reaching 9 marks the tutorial done.
     */
    public byte deployStage = 0;
    public boolean confirmingDeploy = false;
    public boolean hasMoreText;
    public int hasSave = 0;
    public int menuSelection = 0;
    public boolean gameReady = false;
    public boolean cleared = false;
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
                    messages[0] = "您有 " + (deployCount - 1) + " 次机";
                    messages[1] = "会重新排阵";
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
                        messages[0] = "选定你的将军";
                        messages[1] = "";
                    } else
                    {
                        messages[0] = "您有 " + (deployCount - 1) + " 次机";
                        messages[1] = "会重新排阵";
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
                    messages[0] = "选定你的将军";
                    messages[1] = "";
                    alignMode = 0;
                    return;
                }
            } else if (deployCount > 0 && !gameReady)
            {
                if (code == Canvas.FIRE || keyCode == Canvas.KEY_NUM5 ||
                        keyCode == -21 || keyCode == 21 || keyCode == -23 || keyCode == 23)
                {
                    anchorCol = cursorCol;
                    anchorRow = cursorRow;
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
                        network.send("q=2001|"
                                + player.userId + "|" + player.sessionKey + "|" + platform + "|"
                                + player.serverId + "|" + hasSave + "|" + boardDigits + ""
                                + anchorCol + "|" + anchorRow + "|");
                        gameReady = true;
                        messages[0] = "按键 1 聊天";
                        messages[1] = "";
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
                        messages[0] = "";
                        messages[1] = "";
                        idleTicks = 0;
                        cleared = false;
                        friendCount = 2;
                        captureFlag = true;
                        if (screenState == 91)
                        {
                            // When blackTurn is set, the message carries the picked move target.
                            // Otherwise it repeats the placed cell's column and row.
                            network.send("q=2003|" + player.userId + "|" + player.sessionKey + "|" + platform + "|" + player.serverId + "|" + hasSave + "|" + attackerType + "|" + attackTargetCol + "|" + attackTargetRow + "|" + (blackTurn ? moveCol : attackTargetCol) + "|" + (blackTurn ? lastIndex : attackTargetRow) + "|");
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
                                    messages[0] = "轮到您";
                                    messages[1] = "";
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
                                    // Fire counts only once actionDelay is past 12. Earlier
                                    // presses fall through to cursor movement.
                                    if ((code == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) && actionDelay > 12)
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
                                                    network.send("q=2004|" + player.userId + "|" + player.sessionKey + "|" + platform + "|" + player.serverId + "|" + hasSave + "|" + aiWins + "|" + energyAmount + "|" + expAmount + "|0|");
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
                                                bestCol = cursorCol;
                                                bestRow = cursorRow;
                                                if (screenState == 91)
                                                    network.send("q=2004|" + player.userId + "|" + player.sessionKey + "|" + platform + "|" + player.serverId + "|" + hasSave + "|" + aiWins + "|" + bestCol + "|" + bestRow + "|0|");
                                                dropOffset = -1;
                                            } else if (aiWins == 5 &&
                                                    (cursorCol != anchorCol || cursorRow != anchorRow))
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
                                                    network.send("q=2004|" + player.userId + "|" + player.sessionKey + "|" + platform + "|" + player.serverId + "|" + hasSave + "|" + aiWins + "|" + attackCol + "|" + attackRow + "|0|");
                                            }
                                        } else if (aiWins == 4 && board[cursorRow][cursorCol] == 0)
                                        {
                                            bestCol = cursorCol;
                                            bestRow = cursorRow;
                                            if (screenState == 91)
                                                network.send("q=2004|" + player.userId + "|" + player.sessionKey + "|" + platform + "|" + player.serverId + "|" + hasSave + "|" + aiWins + "|" + bestCol + "|" + bestRow + "|0|");
                                            dropOffset = -1;
                                        }
                                        // Any fire press that gets past actionDelay resets the
                                        // prompt, even when no action applied to the cell.
                                        messages[0] = "轮到您";
                                        messages[1] = "";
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
                                // position seeds moveCol and lastIndex, so aiming starts on the
                                // piece itself.
                                if ((code == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) &&
                                        board[cursorRow][cursorCol] % 100 / 10 == myCellType)
                                {
                                    waiting = true;
                                    lastIndex = cursorRow;
                                    moveCol = cursorCol;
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
                                        messages[0] = "这块已经";
                                        messages[1] = "不能行动";
                                        return;
                                    }
                                    messages[0] = "";
                                    messages[1] = "";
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
                                    moveCol--;
                                    if (moveCol < 0)
                                        moveCol = 0;
                                } else if (code == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6)
                                {
                                    moveCol++;
                                    if (moveCol > 5)
                                        moveCol = 5;
                                } else if (code == Canvas.UP || keyCode == Canvas.KEY_NUM2)
                                {
                                    lastIndex--;
                                    if (lastIndex < 0)
                                        lastIndex = 0;
                                } else if (code == Canvas.DOWN || keyCode == Canvas.KEY_NUM8)
                                {
                                    lastIndex++;
                                    if (lastIndex > 5)
                                        lastIndex = 5;
                                }
                                // a move goes to one orthogonally adjacent cell not held by the player
                                if (board[lastIndex][moveCol] % 100 / 10 != myCellType &&
                                        (((lastIndex == cursorRow + 1 || lastIndex == cursorRow - 1) && moveCol == cursorCol) ||
                                                ((moveCol == cursorCol + 1 || moveCol == cursorCol - 1) && lastIndex == cursorRow)))
                                {
                                    // Clearing needsRedraw blocks further board keys until it is
                                    // set again, so one move is sent only once.
                                    needsRedraw = false;
                                    if (screenState == 91)
                                        network.send("q=2002|" + player.userId + "|" + player.sessionKey + "|" + platform + "|" + player.serverId + "|" + hasSave + "|" + cursorCol + "|" + cursorRow + "|" + moveCol + "|" + lastIndex + "|");
                                    friendCount = 4;
                                    // A move onto a cell with owner digit 2 is a capture.
                                    if (board[lastIndex][moveCol] % 100 / 10 == 2)
                                        captureFlag = true;
                                    animFrom = moveCol;
                                    animTo = lastIndex;
                                    return;
                                }
                                // Confirming on the picked piece itself cancels the pick.
                                if (lastIndex == cursorRow && moveCol == cursorCol &&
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
                        // The win count rises by one only when bonusScore is positive, and a
                        // negative bonusScore adds nothing to the score.
                        player.saveRecord(player.wins + (bonusScore > 0 ? 1 : 0),
                                player.score + (bonusScore > 0 ? bonusScore : 0),
                                player.tutorialDone, 0, player.rank, player.userId);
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
                menuOpen = true;
                menuIndex = 0;
                animPhase = 1;
                menuDirty = true;
                menuOffset = 0;
                menuStep = 0;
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
                    menuOpen = false;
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
                        menuOpen = false;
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
                                if (soundManager.playing)
                                {
                                    soundManager.stop();
                                    soundManager.release();
                                    menuItems[3] = "声音(关)";
                                } else
                                {
                                    menuItems[3] = "声音(开)";
                                    soundManager.release();
                                    soundManager.play(-1);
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
                                network.open();
                                network.send("q=102|"
                                        + player.userId + "|" + player.sessionKey + "|" + platform + "|"
                                        + player.serverId + "|");
                                handleResponse(102);
                                network.close();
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
                menuOpen = false;
                elapsedSeconds = 0;
                animPhase = 0;
                repaint();
                serviceRepaints();
            } else if (keyCode == -21 || keyCode == 21 ||
                    keyCode == -23 || keyCode == 23)
            {
                menuOpen = false;
                elapsedSeconds = 0;
                animPhase = 0;
            } else
            {
                return;
            }
            needsRedraw = true;
        }
    }
}
