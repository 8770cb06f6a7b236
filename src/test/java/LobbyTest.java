/*
 * Drives the lobby against the Online server with a second client, bob, taking part. enter joins
 * it under a nick made from the clock. menuEntry walks the lobby menu with keys 2 and 8 and
 * confirms with 5, and send types text into the form an entry opens and fires its command. The
 * three tests cover list panes and chat, each menu entry's request to the server, and challenges
 * that are refused, accepted or left to run out.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class LobbyTest extends Online {
    Peer bob;
    /**
     * The remainder keeps the last five digits of the clock, e.g. a nanoTime ending in 56789 gives
     * M56789.
     */
    String nick = "M" + System.nanoTime() % 100000;

    void enter() throws Exception {
        bob = peer("bob");
        lobby(name("me"), nick);
    }

    /** Opens the lobby menu with the soft key and confirms its entry. */
    void menuEntry(int entry) {
        // Key -21 is pressed only when lobbyMenuOpen is false, so a menu left open is reused as it
        // is.
        if (!c.lobbyMenuOpen) {
            emu.key(-21);
        }
        // Each key moves the index one step, 8 up and 2 down; from 0 to entry 3 takes three
        // presses of 8.
        while (c.lobbyMenuIndex != entry) {
            emu.key(c.lobbyMenuIndex < entry ? '8' : '2');
        }
        assertEquals(entry, c.lobbyMenuIndex);
        emu.key('5');
    }

    /** The typed text on the menu's form, sent with its command. */
    void send(String text) {
        waitFor(() -> emu.current() == midlet.loginForm);
        midlet.messageField.setString(text);
        emu.fire("\u53d1\u9001");
        // After the canvas is current again, emu.sync() lets the events queued behind the command
        // run before the caller checks state.
        waitFor(() -> emu.current() == c);
        emu.sync();
    }

    boolean listed(String name) {
        // Only the first itemCount slots count; names past them are ignored.
        return Arrays.asList(c.slotNames).subList(0, GameCanvas.itemCount).contains(name);
    }

    @Test
    public void listPanesAndChatPushes() throws Exception {
        enter();
        assertTrue(listed(bob.name));
        assertTrue(c.challengerTab);
        emu.key('4');
        assertFalse(c.challengerTab);
        emu.key('8');
        assertEquals(1, c.chatScroll);
        emu.key('6');
        emu.key('2');
        assertEquals(GameCanvas.itemCount - 1, c.selectedPlayer);
        bob.send("3003", "hello");
        waitFor(() -> c.chatLines[0].equals(bob.name + ": hello"));
        menuEntry(0);
        // The empty text is sent first; bob's next two pushes hold hello and then hi all, so it
        // left no chat line between them.
        send("");
        menuEntry(0);
        send("hi all");
        assertEquals(bob.name + ": hello", bob.push("300", "300|200|3003|")[3]);
        assertEquals(nick + ": hi all", bob.push("300", "300|200|3003|")[3]);
        waitFor(() -> c.chatLines[1].equals(nick + ": hi all"));
        menuEntry(0);
        // The backslash must come back unchanged in the chat line.
        send("C:\\");
        waitFor(() -> c.chatLines[2].equals(nick + ": C:\\"));
    }

    @Test
    public void menuEntriesAskTheServer() throws Exception {
        enter();
        menuEntry(1);
        waitFor(() -> !c.acceptingChallenges && c.blinkTimer > 0);
        menuEntry(2);
        assertTrue(c.searching);
        assertEquals(nick, bob.push("300", "300|200|3001|")[3]);
        menuEntry(3);
        waitFor(() -> !c.searching && listed(bob.name));
        menuEntry(4);
        send(bob.name.substring(0, 4));
        waitFor(() -> !c.searching && listed(bob.name));
        menuEntry(5);
        waitFor(() -> !c.searching && GameCanvas.itemCount == 0);
        emu.key('2');
        assertEquals(0, c.selectedPlayer);
        menuEntry(6);
        send(bob.name);
        waitFor(() -> GameCanvas.itemCount == 1 && c.slotNames[0].equals(bob.name));
        menuEntry(7);
        send(bob.name);
        waitFor(() -> GameCanvas.itemCount == 0 && c.slotNames[0].equals(""));
        menuEntry(8);
        waitFor(() -> c.statsPanelPhase == 5 && nick.equals(c.nickname));
        emu.key('5');
        assertEquals(0, c.statsPanelPhase);
        menuEntry(9);
        waitFor(() -> c.rankingPanelPhase == 5 && c.topNames.length == 5);
        emu.key('5');
        menuEntry(10);
        waitForMenu();
        // After entry 10 leaves the lobby, the list bob gets with request 1001 no longer holds
        // nick.
        assertFalse(bob.send("1001", "8", "2", "0").get(0).contains(nick));
    }

    @Test
    public void challengesAreRefusedAcceptedOrLeftToRunOut() throws Exception {
        enter();
        while (!c.slotNames[c.selectedPlayer].equals(bob.name)) {
            emu.key('8');
        }
        emu.key('5');
        assertTrue(c.challengePending);
        assertEquals(nick, bob.push("300", "300|200|3001|")[3]);
        bob.send("3002", "1", nick);
        waitFor(() -> c.replyPanelPhase == 5 && c.challengeAnswer == 1 && bob.name.equals(c.opponentName));
        emu.key('5');
        assertFalse(c.challengePending);
        // Left to run out, the panel closes by itself and bob's 3002 push carries 1 in field 4.
        // Choosing with 4 and confirming with 5 sends 0 instead, and field 5 of that push is the
        // room id found at screen 91.
        bob.send("3001", "1", nick);
        waitFor(() -> c.challengePanelPhase == 5 && bob.name.equals(c.opponentName));
        waitFor(() -> c.challengePanelPhase == 0);
        assertEquals("1", bob.push("300", "300|200|3002|")[4]);
        bob.send("3001", "1", nick);
        waitFor(() -> c.challengePanelPhase == 5);
        emu.key('4');
        assertTrue(c.acceptChosen);
        emu.key('5');
        String[] accepted = bob.push("300", "300|200|3002|");
        assertEquals("0", accepted[4]);
        waitFor(() -> c.startPanelPhase == 5);
        waitFor(() -> c.screenState == 91);
        assertEquals(Integer.parseInt(accepted[5]), c.roomId);
    }
}
