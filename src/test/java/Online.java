/*
 * Shared base for tests that need the server. Once per test class it starts
 * stubs/StandInServer.java as a separate java process on port 9201 and waits until the port
 * accepts connections. Its helpers drive the game's forms from the main menu through the notice
 * pages, registration and login into the lobby. Peer objects act as the other player and send the
 * same "q=CODE|name|password|..." requests over HTTP directly. Each Peer made through peer() is
 * sent code 102 after the test, which takes it offline and out of its room before the next test.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;

/** Base of the online tests: the stand-in server from stubs/, and the game's menus up to the lobby. */
public abstract class Online extends Play {
    static Process server;
    /**
     * The counter starts at the current millisecond mod 5000, so account names differ between runs
     * of the suite. name() adds 1001 upward to it, which stays at four digits while the counter is
     * below 9000.
     */
    static int accounts = (int) (System.currentTimeMillis() % 5000);
    final List<Peer> peers = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        // The server runs from source on the same JDK as the tests. inheritIO sends its request
        // log to the test output.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/StandInServer.java")
                .inheritIO().start();
        Emulator.waitUntil(() -> {
            try (Socket s = new Socket("127.0.0.1", 9201)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        }, 30000);
    }

    @After
    public void leave() throws Exception {
        // With 102 the server marks the peer offline and leaves its room with a notice to the
        // other player. Lobby lists and automatic challenges in the next test then no longer find
        // that peer.
        for (Peer p : peers) {
            p.send("102");
        }
    }

    @AfterClass
    public static void stopServer() throws InterruptedException {
        server.destroy();
        server.waitFor();
    }

    /** A new six-letter account name for each use, so that the tests don't share players. */
    static String name(String base) {
        // Example: base "reg" with accounts at 1234 gives "re2235", the first two letters plus
        // 1000 plus the incremented counter. The base needs at least two characters.
        return base.substring(0, 2) + (1000 + ++accounts);
    }

    Form form() {
        // Waits until the emulator shows a Form, so callers may ask right after firing a command
        // that switches screens.
        waitFor(() -> emu.current() instanceof Form);
        return (Form) emu.current();
    }

    String formText() {
        Form f = form();
        // Joins the title and, one per line, each item's text if it is a StringItem or else its
        // label. Waits can then look for a message anywhere on the form.
        StringBuilder b = new StringBuilder(f.getTitle());
        for (int i = 0; i < f.size(); i++) {
            b.append('\n').append(f.get(i) instanceof javax.microedition.lcdui.StringItem
                    ? ((javax.microedition.lcdui.StringItem) f.get(i)).getText() : f.get(i).getLabel());
        }
        return b.toString();
    }

    /** From the main menu through the notice pages to the login form. */
    void loginForm() {
        open(1);
        // Two presses of 5 on screen 44 step past both notice pages.
        waitFor(() -> c.screenState == 44 && emu.current() == c);
        emu.key('5');
        emu.key('5');
        waitFor(() -> emu.current() == midlet.loginForm);
    }

    /** From the login form: the register form, filled in and submitted. */
    void register(String user) {
        // Fires the command that opens the register form. The password is always "secret", the
        // same one that lobby() logs in with.
        emu.fire("\u514d\u8d39\u6ce8\u518c");
        waitFor(() -> emu.current() == midlet.registerForm);
        midlet.registerNameField.setString(user);
        midlet.passwordField.setString("secret");
        emu.fire("\u63d0\u4ea4");
    }

    /** Registers on the game's register form and logs in with a nickname, up to the lobby. */
    void lobby(String user, String nick) {
        if (c == null) {
            menu();
        }
        loginForm();
        register(user);
        // Screen 43 follows a successful registration, and 5 returns from it to the login form.
        waitFor(() -> c.screenState == 43);
        emu.key('5');
        waitFor(() -> emu.current() == midlet.loginForm);
        midlet.usernameField.setString(user);
        midlet.passwordField.setString("secret");
        emu.fire("\u767b\u5f55");
        // A first login shows a form whose title starts with this text. The nickname typed into
        // messageField is sent with the same command used for chat.
        waitFor(() -> formText().startsWith("\u65b0\u7528\u6237"));
        midlet.messageField.setString(nick);
        emu.fire("\u53d1\u9001");
        // Screen 35 with the canvas current is the lobby.
        waitFor(() -> c.screenState == 35 && emu.current() == c);
        emu.sync();
    }

    Peer peer(String base) throws Exception {
        Peer p = new Peer(base);
        peers.add(p);
        return p;
    }

    /** The other player: talks to the stand-in server directly. */
    static final class Peer {
        final String name;
        final List<String> unread = new ArrayList<>();

        /**
         * The peer joins the way the server expects: 110 registers it, 111 brings it online, 1004
         * sets its nickname to its account name, and 1001 with 8, 0, 0 enters the lobby.
         */
        Peer(String base) throws Exception {
            name = name(base);
            send("110");
            send("111");
            send("1004", name);
            send("1001", "8", "0", "0");
        }

        List<String> send(String code, String... args) throws Exception {
            // The fields follow the server's layout: code, account name, password "secret",
            // platform "peer", uid 1, then each argument followed by '|'.
            StringBuilder q = new StringBuilder("q=" + code + "|" + name + "|secret|peer|1|");
            for (String a : args) {
                q.append(a).append('|');
            }
            HttpURLConnection h = (HttpURLConnection) new URL("http://127.0.0.1:9201/").openConnection();
            h.setDoOutput(true);
            try (OutputStream out = h.getOutputStream()) {
                out.write(q.toString().getBytes(StandardCharsets.UTF_8));
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = h.getInputStream()) {
                for (int b; (b = in.read()) != -1;) {
                    body.write(b);
                }
            }
            // One reply or queued push per line. An empty body, as an empty poll gets, yields a
            // list holding one empty string.
            return new ArrayList<>(Arrays.asList(body.toString("UTF-8").split("\n")));
        }

        /** Polls (300 lobby, 200 match) until a pushed line starts with the prefix; returns its fields. */
        String[] push(String poll, String prefix) throws Exception {
            // Checks lines buffered by earlier polls before polling again, so a push that arrived
            // with another reply is not lost. Lines that don't match stay in unread for later
            // calls. It polls every 200 ms for up to 20 seconds.
            long end = System.currentTimeMillis() + 20000;
            while (System.currentTimeMillis() < end) {
                for (String line : unread) {
                    if (line.startsWith(prefix)) {
                        unread.remove(line);
                        return line.split("\\|");
                    }
                }
                unread.addAll(send(poll));
                Thread.sleep(200);
            }
            throw new AssertionError("no push " + prefix + " for " + name);
        }
    }
}
