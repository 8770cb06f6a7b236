/*
 * Runs the application lifecycle and turns soft-key commands from the login, registration, invite
 * and message-entry forms into actions on the shared game canvas. The constructor builds every
 * Command and a GameLoop bound to this MIDlet, and startApp runs that loop on a new thread and
 * shows it. commandAction reads gameCanvas.screenState and gameCanvas.lobbyAction to choose which
 * server request to send, which task to start or which form to show, and then usually hands the
 * display back to the canvas. destroyApp sends a quit request when the canvas is on one of three
 * screens, then closes the session and cancels the timer.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MainMidlet extends MIDlet implements CommandListener {
    public Display display;
    /**
     * Not assigned anywhere in this class, yet commandAction and destroyApp dereference it, so it
     * must be set before any command fires.
     */
    public GameCanvas gameCanvas;
    public GameLoop gameLoop;
    public Form loginForm;
    public TextField usernameField;
    public TextField passwordField;
    public TextField messageField;
    public TextField registerNameField;
    public Command loginCommand;
    public Command freeRegisterCommand;
    public Command cancelCommand;
    public Command cancelRegisterCommand;
    public Command submitCommand;
    public Command sendCommand;
    public Command autoSaveCommand;
    public Form registerForm;
    public TextField inviteePhoneField;
    public TextField inviteMessageField;
    public Command inviteCommand;
    public Form inviteForm;
    /**
     * Copied from the invite form fields when the invite command fires, just before task 33 is
     * started.
     */
    public String inviteePhone;
    public String inviteMessage;

    public MainMidlet() {
        // Commands are told apart in commandAction by reference. Each needs its own instance, even
        // where two share a label and type, as cancelCommand and cancelRegisterCommand do.
        loginCommand = new Command("\u767b\u5f55", Command.HELP, 1);
        cancelCommand = new Command("\u53d6\u6d88", Command.BACK, 1);
        sendCommand = new Command("\u53d1\u9001", Command.HELP, 1);
        inviteCommand = new Command("\u9080\u8bf7", Command.HELP, 1);
        cancelRegisterCommand = new Command("\u53d6\u6d88", Command.BACK, 1);
        submitCommand = new Command("\u63d0\u4ea4", Command.HELP, 1);
        freeRegisterCommand = new Command("\u514d\u8d39\u6ce8\u518c", Command.HELP, 1);
        autoSaveCommand = new Command("\u81ea\u52a8\u4fdd\u5b58", Command.HELP, 1);
        display = Display.getDisplay(this);
        // GameLoop receives this MIDlet here, but its thread is only created in startApp.
        gameLoop = new GameLoop(this);
    }

    public void startApp() throws MIDletStateChangeException {
        // Each startApp call wraps the same GameLoop in a fresh Thread. gameLoop is both the
        // Runnable and the Displayable shown next.
        gameLoop.thread = new Thread(gameLoop);
        gameLoop.thread.start();
        display.setCurrent(gameLoop);
    }

    /**
     * Does nothing, so the loop thread started in startApp is left running when the MIDlet is
     * paused.
     */
    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        // All steps share one try. If gameCanvas is still null or any step throws, the remaining
        // steps are skipped silently and only System.gc runs.
        try {
            // Screen states 91, 35 and 34 are online; report the exit to the server
            if (gameCanvas.screenState == 91 || gameCanvas.screenState == 35 || gameCanvas.screenState == 34) {
                // The quit request is q=102 followed by username, password, platform and userId,
                // each ended by a pipe. Every request in this class starts with the same prefix.
                gameCanvas.session.send("q=102|" + gameCanvas.player.username + "|" + gameCanvas.player.password + "|" + gameCanvas.platform + "|" + gameCanvas.player.userId + "|");
            }
            // The two-second sleep happens on every exit, online or not, before the session is
            // closed and the timer is cancelled.
            Thread.sleep(2000L);
            gameCanvas.session.disconnect();
            gameCanvas.timer.cancel();
        } catch (Exception ex) {
        }
        System.gc();
    }

    /**
     * Dispatches on which Command instance fired, and the send branch then picks a request by
     * gameCanvas.lobbyAction. If no command matches, only the error reset below takes effect.
     */
    public void commandAction(Command command, Displayable displayable) {
        // Any pending error is dismissed first, whatever the command. From screen 91 this also
        // moves to screen 35.
        if (gameCanvas.errorTimer > 0) {
            gameCanvas.errorTimer = 0;
            gameCanvas.serverMessage = "";
            if (gameCanvas.screenState == 91) {
                gameCanvas.switchScreen(35);
            }
        }
        if (command == cancelCommand) {
            // Cancel from screens 34, 44 or 43 returns to screen 12. Otherwise, when lobbyAction
            // is 13, it clears paused and pauseEffectStep. In every case the canvas is shown
            // again.
            if (gameCanvas.screenState == 34 || gameCanvas.screenState == 44 || gameCanvas.screenState == 43) {
                gameCanvas.switchScreen(12);
            } else if (gameCanvas.lobbyAction == 13) {
                gameCanvas.paused = false;
                gameCanvas.pauseEffectStep = 0;
            }
            display.setCurrent(gameCanvas);
        } else if (command == loginCommand) {
            // Credentials are stored escaped on player and lobbyAction is reset to 0 before task
            // 34 starts.
            gameCanvas.player.username = GameCanvas.escape(usernameField.getString());
            gameCanvas.player.password = GameCanvas.escape(passwordField.getString());
            gameCanvas.lobbyAction = 0;
            gameCanvas.startTask(34);
            display.setCurrent(gameCanvas);
        } else if (command == sendCommand) {
            if (gameCanvas.lobbyAction == 1) {
                // Sending is guarded by comparing the escaped, trimmed text with "". The menu is
                // closed and lobbyAction is reset whatever that test gives.
                if (GameCanvas.escape(messageField.getString().trim()) != "") {
                    // Request q=3003 carries the escaped message after the usual
                    // username|password|platform|userId| prefix.
                    gameCanvas.session.send("q=3003|" + gameCanvas.player.username + "|" + gameCanvas.player.password + "|" + gameCanvas.platform + "|" + gameCanvas.player.userId + "|" + GameCanvas.escape(messageField.getString()) + "|");
                }
                gameCanvas.lobbyMenuOpen = false;
                gameCanvas.selectorSlideX = 0;
                gameCanvas.lobbyAction = 0;
                display.setCurrent(gameCanvas);
            } else if (gameCanvas.lobbyAction == 5) {
                if (GameCanvas.escape(messageField.getString().trim()) != "") {
                    // q=1001 adds the fixed fields 10 and 1 before the message. searching is set
                    // only when this request is sent.
                    gameCanvas.session.send("q=1001|" + gameCanvas.player.username + "|" + gameCanvas.player.password + "|" + gameCanvas.platform + "|" + gameCanvas.player.userId + "|10|1|" + GameCanvas.escape(messageField.getString()) + "|");
                    gameCanvas.searching = true;
                }
                gameCanvas.lobbyAction = 0;
                gameCanvas.lobbyMenuOpen = false;
                display.setCurrent(gameCanvas);
            } else if (gameCanvas.lobbyAction != 7 && gameCanvas.lobbyAction != 8) {
                if (gameCanvas.lobbyAction == 12) {
                    gameCanvas.lobbyMenuOpen = false;
                    // lobbyAction 12 sends nothing itself. It closes the menu and starts task 35.
                    gameCanvas.startTask(35);
                    display.setCurrent(gameCanvas);
                } else if (gameCanvas.lobbyAction == 13) {
                    if (GameCanvas.escape(messageField.getString().trim()) != "") {
                        gameCanvas.session.send("q=2008|" + gameCanvas.player.username + "|" + gameCanvas.player.password + "|" + gameCanvas.platform + "|" + gameCanvas.player.userId + "|" + GameCanvas.escape(messageField.getString()) + "|");
                    }
                    // chatMessage keeps the raw, unescaped field text, while the request gets the
                    // escaped text.
                    gameCanvas.chatMessage = messageField.getString();
                    gameCanvas.lobbyAction = 0;
                    gameCanvas.paused = false;
                    gameCanvas.chatSent = true;
                    gameCanvas.pauseEffectStep = 0;
                    display.setCurrent(gameCanvas);
                }
            } else {
                if (GameCanvas.escape(messageField.getString().trim()) != "") {
                    // The last field maps lobbyAction 7 to 0 and lobbyAction 8 to 1.
                    gameCanvas.session.send("q=1003|" + gameCanvas.player.username + "|" + gameCanvas.player.password + "|" + gameCanvas.platform + "|" + gameCanvas.player.userId + "|" + GameCanvas.escape(messageField.getString()) + "|" + (gameCanvas.lobbyAction - 7));
                }
                // q=1002 is sent whether or not q=1003 was, with the fixed field 10 and the
                // current listOffset. lobbyAction then becomes 2.
                gameCanvas.session.send("q=1002|" + gameCanvas.player.username + "|" + gameCanvas.player.password + "|" + gameCanvas.platform + "|" + gameCanvas.player.userId + "|10|" + gameCanvas.listOffset + "|");
                gameCanvas.lobbyAction = 2;
                gameCanvas.lobbyMenuOpen = false;
                gameCanvas.selectorSlideX = 0;
                display.setCurrent(gameCanvas);
            }
        } else if (command == inviteCommand) {
            // Phone and message are kept on the MIDlet unescaped before task 33 starts.
            inviteePhone = inviteePhoneField.getString();
            inviteMessage = inviteMessageField.getString();
            gameCanvas.startTask(33);
            display.setCurrent(gameCanvas);
        } else if (command == cancelRegisterCommand) {
            gameCanvas.hasError = false;
            gameCanvas.switchScreen(12);
            display.setCurrent(gameCanvas);
        } else if (command == freeRegisterCommand) {
            gameCanvas.hasError = false;
            gameCanvas.errorText = "";
            gameCanvas.showRegisterForm();
        } else if (command == autoSaveCommand) {
            gameCanvas.player.username = GameCanvas.escape(usernameField.getString());
            gameCanvas.player.password = GameCanvas.escape(passwordField.getString());
            // save receives the player's current matchScore, score, tutorialDone and coins, plus 0
            // and the new username. Afterwards the login form is shown again rather than the
            // canvas.
            gameCanvas.player.save(gameCanvas.player.matchScore, gameCanvas.player.score, gameCanvas.player.tutorialDone, 0, gameCanvas.player.coins, gameCanvas.player.username);
            gameCanvas.showLoginForm();
        } else if (command == submitCommand) {
            gameCanvas.player.username = GameCanvas.escape(registerNameField.getString());
            // The password comes from passwordField, the same field the login path reads.
            gameCanvas.player.password = GameCanvas.escape(passwordField.getString());
            // Both values must be longer than 3 characters after escaping: "abcd" passes and "abc"
            // fails. No upper length is checked here.
            if (gameCanvas.player.username.length() > 3 && gameCanvas.player.password.length() > 3) {
                gameCanvas.startTask(43);
                display.setCurrent(gameCanvas);
            } else {
                // On failure the error text is set and the registration form is shown again, with
                // no task started.
                gameCanvas.hasError = true;
                gameCanvas.errorText = "\u7528\u6237\u540d\u5fc5\u987b4-12\u4e2a\u6570\u5b57\u6216\u5b57\u6bcd.\u5bc6\u7801\u5fc5\u987b4-12\u4e2a\u6570\u5b57\u6216\u5b57\u6bcd";
                gameCanvas.showRegisterForm();
            }
        }
    }
}
