import static org.junit.Assert.*;

import java.util.Random;

import org.junit.Test;

public class SingleGameTest extends Play {

    /** From the menu into a single game, past the tutorial prompt. */
    void startGame(boolean skipTutorial) {
        menu();
        c.random = new Random(5);
        open(0);
        waitFor(() -> c.screenState == 90 && c.exitRequested);
        if (skipTutorial) {
            emu.key('2');
            assertTrue(c.confirmFlag);
        }
        emu.key('5');
        assertFalse(c.exitRequested);
    }

    /** The player's turn, ready for keys. */
    boolean myTurn() {
        return !GameCanvas.autoPlacing && c.blackTurn && c.needsRedraw && c.aliveCount == 0 && c.friendCount == 0
                && c.battleFrame == 0 && c.pendingAction2 == 0 && GameCanvas.scrollY > 0;
    }

    int owner(int col, int row) {
        return GameCanvas.board[row][col] % 100 / 10;
    }

    /** Picks a piece and moves it one square toward the phone's general: "5", then the direction key. */
    boolean moveTowardEnemy() {
        int best = 99, from = -1, key = 0;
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
                    int dist = Math.abs(tc - c.enemyCursorX) + Math.abs(tr - c.coinAmount);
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
        GameCanvas.cursorCol = from % 6;
        GameCanvas.cursorRow = from / 6;
        emu.key('5');
        assertTrue(GameCanvas.waiting);
        emu.key(key);
        return true;
    }

    @Test
    public void wholeGameFromTheMenuToTheResult() {
        startGame(true);
        assertEquals(4, c.deployCount);
        emu.key(-21);
        assertEquals(3, c.deployCount);
        emu.key(-22);
        assertEquals(1, c.deployCount);
        emu.key('6');
        emu.key('8');
        emu.key('5');
        assertEquals(1, c.rowSpan);
        assertEquals(5, c.cursorY);
        assertFalse(GameCanvas.autoPlacing);
        int turns = 0;
        while (!GameCanvas.autoPlacing) {
            assertTrue("game too long", turns < 400);
            if (c.pendingAction2 > 0 && GameCanvas.idleTicks > 0) {
                emu.key('5');
            } else if (myTurn() && c.dropOffset > 0 && GameCanvas.scrollY > 12) {
                // the box: use it on the general's square
                GameCanvas.cursorCol = c.rowSpan;
                GameCanvas.cursorRow = c.cursorY;
                emu.key('5');
                emu.key('5');
            } else if (myTurn() && c.dropOffset <= 0 && !GameCanvas.waiting) {
                assertTrue(moveTowardEnemy());
                turns++;
            }
            sleepTicks(1);
        }
        boolean won = GameCanvas.bonusScore > 0;
        waitFor(() -> c.deployCount == 0 || GameCanvas.autoPlacing);
        emu.key(-22);
        waitFor(() -> c.screenState == 50);
        PlayerInfo saved = new PlayerInfo("1", "1");
        assertEquals(won ? 1 : 0, saved.matchScore);
        assertEquals(won ? GameCanvas.bonusScore : 0, saved.score);
    }

    static void sleepTicks(int n) {
        try {
            Thread.sleep(83L * n);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
