/*
 * Plays single games against the phone through the emulator, often by setting GameCanvas's static
 * board, cursor and timer fields directly and then pressing keys. startGame enters a game past the
 * tutorial prompt, deployed finishes deployment, board replaces the board with a small
 * arrangement, and myTurn/nextTurn wait until the player's turn is open for keys. A board cell
 * holds 0 when empty; otherwise its tens digit is the owner (1 the player, 2 the phone) and its
 * units digit the type. As the battles show, type t beats type (t + 1) % 3.
 */
import static org.junit.Assert.*;

import java.util.Random;

import org.junit.Test;

public class SingleGameTest extends Play {

    /** From the menu into a single game, past the tutorial prompt. */
    void startGame(boolean skipTutorial) {
        menu();
        // A fixed seed makes the game's random choices that read c.random repeat from run to run.
        c.random = new Random(5);
        open(0);
        // Screen 90 with askSkipTutorial is the prompt. Key 2 sets skipTutorialChosen before 5
        // confirms; without 2 the tutorial runs, as theTutorialFollowsTheGame checks.
        waitFor(() -> c.screenState == 90 && c.askSkipTutorial);
        if (skipTutorial) {
            emu.key('2');
            assertTrue(c.skipTutorialChosen);
        }
        emu.key('5');
        assertFalse(c.askSkipTutorial);
    }

    /** The player's turn, ready for keys. */
    boolean myTurn() {
        // Every animation counter must be at rest and the turn timer still running. The tests
        // press move keys only while all of these hold.
        return !GameCanvas.autoPlacing && c.myTurn && c.inputReady && c.turnBannerTimer == 0 && c.moveSlideStep == 0
                && c.battleFrame == 0 && c.tieDelay == 0 && GameCanvas.turnTimer > 0;
    }

    int owner(int col, int row) {
        // Example: 121 % 100 / 10 = 2, the phone; 110 gives 1, the player; an empty 0 gives 0.
        return GameCanvas.board[row][col] % 100 / 10;
    }

    /** Picks a piece and moves it one square toward the phone's general: "5", then the direction key. */
    boolean moveTowardEnemy() {
        // Scans each player piece and each of its four neighbours that lies on the 6 by 6 board
        // and is not held by the player. It keeps the move whose target is closest, by Manhattan
        // distance, to enemyGeneralCol/Row, storing the start square as row * 6 + col. It returns
        // false when no piece has such a neighbour.
        int best = 99, from = -1, key = 0;
        // Each entry is a column step, a row step and the key that makes that step: 2 up a row, 8
        // down, 4 left, 6 right.
        int[][] dirs = {{0, -1, '2'}, {0, 1, '8'}, {-1, 0, '4'}, {1, 0, '6'}};
        for (int row = 0; row < 6; row++) {
            for (int col = 0; col < 6; col++) {
                if (owner(col, row) != 1) {
                    continue;
                }
                for (int[] d : dirs) {
                    int tc = col + d[0], tr = row + d[1];
                    if (tc < 0 || tc > 5 || tr < 0 || tr > 5 || owner(tc, tr) == 1) {
                        continue;
                    }
                    int dist = Math.abs(tc - c.enemyGeneralCol) + Math.abs(tr - c.enemyGeneralRow);
                    // Strict < keeps the first candidate found on equal distance, scanning rows
                    // from the top.
                    if (dist < best) {
                        best = dist;
                        from = row * 6 + col;
                        key = d[2];
                    }
                }
            }
        }
        if (from < 0) {
            return false;
        }
        // Example: from = 26 gives column 2, row 4.
        GameCanvas.cursorCol = from % 6;
        GameCanvas.cursorRow = from / 6;
        emu.key('5');
        // 5 on an own piece must select it before the direction key moves it.
        assertTrue(GameCanvas.pieceSelected);
        emu.key(key);
        return true;
    }

    @Test
    public void wholeGameFromTheMenuToTheResult() {
        startGame(true);
        // The asserts fix how the two soft keys change deployCount during deployment: 4, then 3
        // after -21, then 1 after -22. The cursor keys and 5 then pick the general on column 1,
        // row 5.
        assertEquals(4, c.deployCount);
        emu.key(-21);
        assertEquals(3, c.deployCount);
        emu.key(-22);
        assertEquals(1, c.deployCount);
        emu.key('6');
        emu.key('8');
        emu.key('5');
        assertEquals(1, c.myGeneralCol);
        assertEquals(5, c.myGeneralRow);
        assertFalse(GameCanvas.autoPlacing);
        int turns = 0;
        // Runs until autoPlacing turns true, the flag win() also waits for at the end of a game.
        // Each pass handles a tie pick, a box drop or an ordinary move, then sleeps one tick so
        // the game can advance.
        while (!GameCanvas.autoPlacing) {
            // turns counts only ordinary moves; more than 400 fails the test instead of letting it
            // loop.
            assertTrue("game too long", turns < 400);
            if (c.tieDelay > 0 && GameCanvas.tiePickTimer > 0) {
                // During a tie, 5 confirms the type currently shown.
                emu.key('5');
            } else if (myTurn() && c.dropOffset > 0 && GameCanvas.turnTimer > 12) {
                // the box: use it on the general's square
                GameCanvas.cursorCol = c.myGeneralCol;
                GameCanvas.cursorRow = c.myGeneralRow;
                emu.key('5');
                emu.key('5');
            } else if (myTurn() && c.dropOffset <= 0 && !GameCanvas.pieceSelected) {
                // A player turn with no movable piece fails the test.
                assertTrue(moveTowardEnemy());
                turns++;
            }
            sleepTicks(1);
        }
        // A win is read from the player's remaining pieces before the key press moves on to the
        // high-score screen.
        boolean won = GameCanvas.myPieceCount > 0;
        waitFor(() -> c.deployCount == 0 || GameCanvas.autoPlacing);
        emu.key(-22);
        waitFor(() -> c.screenState == 50);
        PlayerInfo saved = new PlayerInfo("1", "1");
        // For a win the record holds matchScore 1 and the remaining piece count as score; for a
        // loss both are 0.
        assertEquals(won ? 1 : 0, saved.matchScore);
        assertEquals(won ? GameCanvas.myPieceCount : 0, saved.score);
    }

    /** Past the deployment: the general on the cursor square, then the player's first turn. */
    void deployed() {
        startGame(true);
        emu.key(-22);
        emu.key('5');
        waitFor(this::myTurn);
    }

    /** A bare board: the generals in two corners, then the given col, row, value triples. */
    void board(int... cells) {
        for (int[] row : GameCanvas.board) {
            java.util.Arrays.fill(row, 0);
        }
        GameCanvas.board[5][0] = 110;
        GameCanvas.board[0][5] = 120;
        c.myGeneralCol = 0;
        c.myGeneralRow = 5;
        c.enemyGeneralCol = 5;
        c.enemyGeneralRow = 0;
        for (int i = 0; i < cells.length; i += 3) {
            GameCanvas.board[cells[i + 1]][cells[i]] = cells[i + 2];
        }
    }

    /**
     * Selects the piece on the square with 5 and moves it with the direction key. It does not wait
     * for the turn, so callers make sure the turn is open.
     */
    void move(int col, int row, int key) {
        GameCanvas.cursorCol = col;
        GameCanvas.cursorRow = row;
        emu.key('5');
        emu.key(key);
    }

    /** After the player's move: the battle, the phone's turn, and the player's turn again. */
    void nextTurn() {
        // Waiting for the turn to leave and come back covers the battle and the phone's whole
        // move.
        waitFor(() -> !c.myTurn);
        waitFor(this::myTurn);
    }

    @Test
    public void battlesFollowScissorsPaperRockAndThePhoneMoves() {
        deployed();
        // The player's type 0 at (2,3) moves up onto the phone's type 1 at (2,2). Type 0 beats 1,
        // so the winner stays there as 10 and the phone drops to 11 pieces.
        board(2, 3, 110, 2, 2, 121);
        move(2, 3, '2');
        waitFor(() -> c.battleFrame > 0);
        waitFor(() -> !c.myTurn);
        assertEquals(10, GameCanvas.board[2][2]);
        assertEquals(0, GameCanvas.board[3][2]);
        assertEquals(11, GameCanvas.enemyPieceCount);
        waitFor(this::myTurn);
        // The phone's only piece left, its general, has moved off its corner during its turn.
        assertEquals(0, GameCanvas.board[0][5]);
        // This time type 1 attacks type 0. The defender wins, so 20 stays on (2,2) and the player
        // is down to 11 pieces.
        board(2, 3, 111, 2, 2, 120);
        move(2, 3, '2');
        waitFor(() -> !c.myTurn);
        assertEquals(20, GameCanvas.board[2][2]);
        assertEquals(0, GameCanvas.board[3][2]);
        assertEquals(11, GameCanvas.myPieceCount);
        waitFor(this::myTurn);
        // The piece at (4,5) has own pieces at (5,5), (3,5) and (4,4). Moving it right onto (5,5)
        // is refused: it is deselected and the message in the assert shows. The type 2 at (2,3)
        // then beats the phone's type 0, leaving 12 and 10 phone pieces.
        board(2, 3, 112, 2, 2, 120, 4, 5, 111, 5, 5, 110, 3, 5, 110, 4, 4, 110);
        move(4, 5, '6');
        assertFalse(GameCanvas.pieceSelected);
        assertEquals("\u8fd9\u5757\u5df2\u7ecf", c.textLines[0]);
        move(2, 3, '2');
        waitFor(() -> !c.myTurn);
        assertEquals(12, GameCanvas.board[2][2]);
        assertEquals(10, GameCanvas.enemyPieceCount);
    }

    @Test
    public void aTieTakesTheTypeChosenInTime() {
        deployed();
        // Both pieces are type 0, so the battle is a tie and each side picks a new type.
        board(2, 3, 110, 2, 2, 120);
        move(2, 3, '2');
        waitFor(() -> c.tieDelay > 0 && GameCanvas.tiePickTimer > 0);
        assertEquals("\u8bf7\u5728 10 \u79d2", c.textLines[0]);
        assertTrue(c.enemyTieType >= 0 && c.enemyTieType < 3);
        // The phone's pick is overwritten with 2 so the result is fixed. One press of 6 turns the
        // player's pick from 0 to 1, and 1 beats 2.
        c.enemyTieType = 2;
        emu.key('6');
        assertEquals(1, c.attackerType);
        // As with deployTimer further down, this low value lets the pick time run out without
        // confirming. The player's piece wins as 11.
        GameCanvas.tiePickTimer = 13;
        waitFor(() -> !c.myTurn);
        assertEquals(0, c.tieDelay);
        assertEquals(11, GameCanvas.board[2][2]);
        assertEquals(11, GameCanvas.enemyPieceCount);
    }

    /** The box drops at the start of this turn with the given content. */
    void box(int item, String text) {
        // turnCount 5 with dropOffset 0 starts a box drop this turn. While the box falls its item
        // is forced, and when it lands (dropOffset 1) the message for that item must show. The
        // board is then replaced and the cursor set on the player's piece at (2,4), or for the
        // mine on the empty square (2,3) above it.
        GameCanvas.turnCount = 5;
        c.dropOffset = 0;
        waitFor(() -> c.dropOffset > 1);
        c.boxItem = item;
        waitFor(() -> c.dropOffset == 1 && c.inputReady && text.equals(c.textLines[0]));
        board(2, 4, 110, 4, 0, 121);
        GameCanvas.cursorCol = 2;
        GameCanvas.cursorRow = item == 4 ? 3 : 4;
    }

    @Test
    public void theBoxHoldsLuckyStarTransformMinePoisonOrNothing() {
        deployed();
        // The lucky star is placed on the cursor square (2,4), and dropOffset -1 marks the box as
        // used. Moving the general right from (0,5) ends the turn.
        box(1, "\u5e78\u8fd0\u661f: \u8fdb\u5165");
        emu.key('5');
        assertEquals(2, c.myStarCol);
        assertEquals(4, c.myStarRow);
        assertEquals(-1, c.dropOffset);
        move(0, 5, '6');
        nextTurn();

        // Transform: attackFrame 11 opens a type pick, and 6 then 5 turns the piece at (2,4) from
        // type 0 to 1 (110 to 111).
        box(3, "\u8f6c\u578b: \u8f6c\u6362");
        emu.key('5');
        waitFor(() -> c.attackFrame == 11);
        emu.key('6');
        emu.key('5');
        waitFor(() -> c.attackFrame == 0);
        assertEquals(111, GameCanvas.board[4][2]);
        move(0, 5, '6');
        nextTurn();

        box(4, "\u5730\u96f7: \u8bf7\u6446");
        emu.key('5');
        // The mine is set on the cursor square (2,3).
        assertEquals(2, c.myMineCol);
        assertEquals(3, c.myMineRow);
        move(0, 5, '6');
        nextTurn();

        box(5, "\u6bd2\u836f: \u727a\u7272");
        emu.key('5');
        // Poison removes the cursor piece, leaving the player 11 pieces.
        waitFor(() -> GameCanvas.board[4][2] == 0);
        assertEquals(11, GameCanvas.myPieceCount);
        move(0, 5, '6');
        nextTurn();

        // poison left until the time runs out takes a piece too
        box(5, "\u6bd2\u836f: \u727a\u7272");
        GameCanvas.turnTimer = 6;
        waitFor(() -> GameCanvas.board[4][2] == 0);
        assertEquals(10, GameCanvas.myPieceCount);
        // No move is made this turn, so nextTurn waits through the timed-out turn and the phone's
        // reply.
        nextTurn();

        box(2, "\u7a7a\u7bb1\u5b50: \u4f60\u6ca1");
        // The empty box only closes: dropOffset goes to -1.
        emu.key('5');
        assertEquals(-1, c.dropOffset);
    }

    @Test
    public void thePhoneMovesAnotherPieceWhenItsBoxPoisonsTheOneItPicked() {
        deployed();
        board(2, 0, 121, 3, 3, 112);
        // performAction(2): poison from square 2, the phone's paper; performAction(1): that paper to the right
        int[] script = {2, 4, 8};
        // nextInt() returns 2, 4 and 8 in order, then ordinary values, so the phone's first random
        // choices are fixed.
        c.random = new Random() {
            int next;

            public int nextInt() {
                return next < script.length ? script[next++] : super.nextInt();
            }
        };
        // turnCount 5, with myTurn false and aiMoveDelay 3, hands the turn to the phone on a box
        // turn.
        GameCanvas.turnCount = 5;
        c.myTurn = false;
        c.aiMoveDelay = 3;
        waitFor(this::myTurn);
        // The paper at column 2 is gone to the poison, so the phone moved its general one square
        // left, from (5,0) to (4,0).
        assertEquals(0, GameCanvas.board[0][2]);
        assertEquals(0, GameCanvas.board[0][5]);
        assertEquals(120, GameCanvas.board[0][4]);
    }

    /** The player's rock takes the phone's general on scissors. */
    void win() {
        // The phone's general is placed on (2,2), so the player's type 2 beating its type 0 ends
        // the game with the phone out of pieces.
        deployed();
        board(2, 3, 112, 2, 2, 120);
        c.enemyGeneralCol = 2;
        c.enemyGeneralRow = 2;
        move(2, 3, '2');
        waitFor(() -> GameCanvas.autoPlacing);
        assertEquals(0, GameCanvas.enemyPieceCount);
    }

    @Test
    public void aSecondKeyDuringTheWipeDoesNotSaveTheResultAgain() {
        win();
        // The second 5 arrives while the first is still being handled, and matchScore must still
        // be 1.
        emu.key('5');
        emu.key('5');
        waitFor(() -> c.screenState == 50);
        assertEquals(1, new PlayerInfo("1", "1").matchScore);
    }

    @Test
    public void theGameEndsWhenAGeneralFalls() {
        win();
        // -21 after a win leads to a new deployment (deployCount back to 4); the result already
        // saved counts 1 match.
        emu.key(-21);
        assertEquals(1, new PlayerInfo("1", "1").matchScore);
        assertEquals(4, c.deployCount);
        emu.key('5');
        // no general picked when the time runs out: one is picked at random
        GameCanvas.deployTimer = 13;
        waitFor(this::myTurn);
        // The randomly picked general lands on column 0 to 4 of row 4 or 5.
        assertTrue(c.myGeneralCol >= 0 && c.myGeneralCol < 5 && c.myGeneralRow >= 4);
        // The player's general is put on (2,3) as type 1, attacking the phone's type 0. It loses,
        // the player is left with no pieces, and matchScore stays 1.
        board(2, 3, 111, 2, 2, 120);
        c.myGeneralCol = 2;
        c.myGeneralRow = 3;
        move(2, 3, '2');
        waitFor(() -> GameCanvas.autoPlacing);
        assertEquals(0, GameCanvas.myPieceCount);
        emu.key('5');
        waitFor(() -> c.screenState == 50);
        assertEquals(1, new PlayerInfo("1", "1").matchScore);
        assertEquals(12, c.player.score);
    }

    @Test
    public void theTutorialFollowsTheGame() {
        // Without the skip, the tutorial runs alongside the game. tutorialStep advances as key
        // presses close its pages and as game events open the next ones: deployment, a first move
        // onto a same-type piece, the tie, and a box drop. Step 8 ends it and sets tutorialDone.
        startGame(false);
        assertEquals(1, c.tutorialStep);
        assertEquals("\u6b22\u8fce\u4f60!\u8fd9\u4e2a\u6559", c.contentLines[0]);
        emu.key('5');
        assertEquals(2, c.tutorialStep);
        assertTrue(c.hasMoreText);
        emu.key('5');
        emu.key('5');
        assertFalse(c.helpShown);
        emu.key(-21);
        emu.key(-21);
        emu.key(-21);
        assertEquals(1, c.deployCount);
        assertEquals(3, c.tutorialStep);
        emu.key('5');
        emu.key('5');
        emu.key('5');
        waitFor(() -> c.tutorialStep == 4 && c.helpShown);
        emu.key('5');
        emu.key('5');
        waitFor(this::myTurn);
        board(2, 3, 110, 2, 2, 120);
        move(2, 3, '2');
        waitFor(() -> c.tutorialStep == 5 && c.helpShown);
        emu.key('5');
        waitFor(() -> c.tutorialStep == 6 && c.helpShown);
        emu.key('5');
        emu.key('5');
        // Lets the tie pick run out so that play moves on.
        GameCanvas.tiePickTimer = 13;
        waitFor(this::myTurn);
        // Forcing a box drop this turn opens step 7.
        GameCanvas.turnCount = 5;
        c.dropOffset = 0;
        waitFor(() -> c.tutorialStep == 7 && c.helpShown);
        emu.key('5');
        emu.key('5');
        assertEquals(8, c.tutorialStep);
        emu.key('5');
        assertEquals(1, c.player.tutorialDone);
        assertFalse(c.helpShown);
    }

    @Test
    public void thePauseMenuGoesOnSwitchesTheSoundAndLeaves() {
        // -21 during a turn opens the pause menu (pauseMode 1). Item 1 switches the sound off and
        // relabels main-menu item 3, item 0 resumes the game, and item 2 leaves to the main menu.
        deployed();
        emu.key(-21);
        assertEquals(1, c.pauseMode);
        waitFor(() -> c.inputReady);
        emu.key('6');
        waitFor(() -> c.inputReady && c.shownMenuIndex == 1);
        emu.key('5');
        assertFalse(GameData.soundEnabled);
        assertEquals("\u58f0\u97f3(\u5173)", c.menuItems[3]);
        emu.key('4');
        waitFor(() -> c.inputReady && c.shownMenuIndex == 0);
        emu.key('5');
        assertEquals(0, c.pauseMode);
        waitFor(() -> !c.paused);
        emu.key(-21);
        waitFor(() -> c.inputReady);
        emu.key('6');
        waitFor(() -> c.inputReady);
        emu.key('6');
        waitFor(() -> c.inputReady && c.shownMenuIndex == 2);
        emu.key('5');
        waitForMenu();
    }

    /**
     * Sleeps n times 83 ms. An interrupt becomes a RuntimeException, so callers need no throws
     * clause.
     */
    static void sleepTicks(int n) {
        try {
            Thread.sleep(83L * n);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
