import static org.junit.Assert.*;

import org.junit.Test;

public class MatchTest extends Online {
    Peer bob;
    String room;
    String nick = "M" + System.nanoTime() % 100000;

    /** Bob challenges, the game's player accepts: both are in the match, the player deployed first. */
    void match() throws Exception {
        bob = peer("bob");
        lobby(name("me"), nick);
        bob.send("3001", "1", nick);
        waitFor(() -> c.challengePanelPhase == 5);
        emu.key('4');
        emu.key('5');
        room = bob.push("300", "300|200|3002|")[5];
        waitFor(() -> c.screenState == 91 && c.askSkipTutorial);
        emu.key('2');
        emu.key('5');
        emu.key(-22);
        emu.key('5');
        assertTrue(c.layoutSent);
    }

    /** The player's turn is open for keys. */
    void myTurn() {
        waitFor(() -> c.myTurn && c.inputReady && c.moveSlideStep == 0 && c.battleFrame == 0 && c.turnBannerTimer == 0
                && GameCanvas.turnTimer > 0 && !GameCanvas.autoPlacing);
    }

    void move(int col, int row, int key) {
        myTurn();
        GameCanvas.cursorCol = col;
        GameCanvas.cursorRow = row;
        emu.key('5');
        emu.key(key);
    }

    @Test
    public void wholeMatchWithBob() throws Exception {
        match();
        int col = 2;
        int type = GameCanvas.board[4][col] % 10;
        StringBuilder bobsBoard = new StringBuilder();
        for (int i = 0; i < 12; i++) {
            bobsBoard.append(type).append('|');
        }
        bob.send("2001", room + "|" + bobsBoard + "0", "5");
        // the player sent first: seat 1, who moves first; bob's pieces come mirrored and hidden
        waitFor(() -> !GameCanvas.autoPlacing && c.myTurn && GameCanvas.seat == 1);
        assertEquals(120 + type, GameCanvas.board[1][col]);
        assertEquals(5, c.enemyGeneralCol);
        assertEquals(0, c.enemyGeneralRow);

        move(col, 4, '2');
        assertArrayEquals(new String[] {"200", "200", "2002", "" + col, "4", "" + col, "3", "1"},
                bob.push("200", "200|200|2002|"));
        waitFor(() -> !c.myTurn);
        bob.send("2002", room, "" + (5 - col), "4", "" + (5 - col), "3");
        waitFor(() -> GameCanvas.board[2][col] == 120 + type && GameCanvas.board[1][col] == 0);

        // same types: a tie, each side picks a new type; bob's loses to the player's
        move(col, 3, '2');
        waitFor(() -> c.tieDelay > 0 && GameCanvas.tiePickTimer > 0);
        emu.key('6');
        int mine = (type + 1) % 3;
        emu.key('5');
        waitFor(() -> c.tieChoiceSent && GameCanvas.board[3][col] == 10 + mine);
        bob.send("2003", room, "" + (mine + 1) % 3, "" + (5 - col), "3", "" + (5 - col), "3");
        waitFor(() -> GameCanvas.enemyPieceCount == 11 && GameCanvas.board[2][col] == 10 + mine && !c.myTurn);

        // bob's turn: a mine from his box, a chat line, then he passes
        bob.send("2004", room, "4", "2", "2", "0");
        waitFor(() -> c.enemyMineCol == 3 && c.enemyMineRow == 3);
        String hey = "hey \u4e00\u4e8c\u4e09\u56db\u4e94\u516d\u4e03\u516b\u4e5d\u5341\u4e00\u4e8c\u4e09\u56db\u4e94";
        bob.send("2008", hey);
        waitFor(() -> hey.equals(c.chatMessage) && c.chatTimer > 0 && !c.chatSent);
        // the bubble wraps the line and keeps every character
        waitFor(() -> c.messageList != null && String.join("", c.messageList).equals(hey.replace(" ", "")));
        bob.send("2002", room, "6", "6", "6", "6");
        myTurn();
        emu.key('1');
        waitFor(() -> emu.current() == midlet.loginForm);
        midlet.messageField.setString("gg");
        emu.fire("\u53d1\u9001");
        assertEquals("gg", bob.push("200", "200|200|2008|")[3]);

        // the player's time runs out: a pass
        GameCanvas.turnTimer = 14;
        assertArrayEquals(new String[] {"200", "200", "2002", "6", "6", "6", "6", "1"}, bob.push("200", "200|200|2002|"));

        // bob leaves: the match ends and the player is back in the lobby
        bob.send("102");
        waitFor(() -> GameCanvas.autoPlacing && GameCanvas.enemyPieceCount == 0);
        waitFor(() -> c.screenState == 35);
    }
}
