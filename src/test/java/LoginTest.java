/*
 * Drives the login flow through the emulator against the server started by Online. It covers the
 * notice pages in front of the login form, registration with a too-short name and with a name
 * already taken, a refused password followed by a new account reaching the lobby, and the
 * auto-save command, whose name and password a new PlayerInfo reads back.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LoginTest extends Online {

    @Test
    public void noticePagesLeadToTheLoginFormAndCancelGoesBack() {
        menu();
        open(1);
        // Screen 44 shows the notice pages. Key 5 moves one page on and key 4 one page back, as
        // the asserts on noticePage show.
        waitFor(() -> c.screenState == 44 && emu.current() == c);
        emu.key('5');
        assertEquals(1, c.noticePage);
        emu.key('4');
        assertEquals(0, c.noticePage);
        // From page 0, two presses of 5 pass page 1 and reach the login form.
        emu.key('5');
        emu.key('5');
        waitFor(() -> emu.current() == midlet.loginForm);
        emu.fire("\u53d6\u6d88");
        waitForMenu();
    }

    @Test
    public void registerChecksLengthAndTakenNames() {
        // name("reg") gives "re" plus a four-digit counter, six characters in all. That passes the
        // length check which rejects "abc", and registering the same name a second time must then
        // show the taken-name text.
        String user = name("reg");
        menu();
        loginForm();
        register("abc");
        waitFor(() -> formText().contains("4-12"));
        midlet.registerNameField.setString(user);
        midlet.passwordField.setString("secret");
        emu.fire("\u63d0\u4ea4");
        waitFor(() -> c.screenState == 43);
        emu.key('5');
        waitFor(() -> emu.current() == midlet.loginForm);
        emu.fire("\u53d6\u6d88");
        waitForMenu();
        loginForm();
        register(user);
        waitFor(() -> emu.current() == midlet.registerForm && formText().contains("\u5df2\u5b58\u5728"));
        emu.fire("\u53d6\u6d88");
        waitForMenu();
    }

    @Test
    public void wrongPasswordShowsTheErrorThenNewUserReachesTheLobby() throws Exception {
        Peer known = peer("known");
        menu();
        loginForm();
        midlet.usernameField.setString(known.name);
        midlet.passwordField.setString("wrong");
        emu.fire("\u767b\u5f55");
        waitFor(() -> emu.current() == midlet.loginForm && formText().contains("\u5bc6\u7801\u9519\u8bef"));
        emu.fire("\u53d6\u6d88");
        waitForMenu();
        // The nickname is derived from the clock, e.g. "N" plus nanoTime mod 100000, so it differs
        // from nicknames set elsewhere on the same server.
        String nick = "N" + System.nanoTime() % 100000;
        lobby(name("new"), nick);
        // The known peer sends a search (1001 with 10, 1, nick), and the first reply line must
        // list the nickname between separators, which shows the server stored it at login.
        assertTrue(known.send("1001", "10", "1", nick).get(0).contains("|" + nick + "|"));
    }

    @Test
    public void autoSaveKeepsNameAndPasswordForTheNextStart() {
        menu();
        loginForm();
        midlet.usernameField.setString("keeper");
        midlet.passwordField.setString("pw1234");
        emu.fire("\u81ea\u52a8\u4fdd\u5b58");
        waitFor(() -> emu.current() == midlet.loginForm);
        // A new PlayerInfo, as a later start would create, must already carry the saved name and
        // password.
        PlayerInfo next = new PlayerInfo("1", "1");
        assertEquals("keeper", next.username);
        assertEquals("pw1234", next.password);
        emu.fire("\u53d6\u6d88");
        waitForMenu();
        loginForm();
        // After leaving and reopening the login form, the name field is filled from the saved
        // record.
        assertEquals("keeper", midlet.usernameField.getString());
    }
}
