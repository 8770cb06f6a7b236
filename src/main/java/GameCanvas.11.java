import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that runs one network exchange per gameThread and shows its progress in dialogTitle,
 * dialogSubtitle and cacheText; dialogStyle picks the request, the wait time and the next screen.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public MainMidlet midlet;
    public PlayerInfo player;

    public static int[][] boardAux;
    public static Image logoImage;
    public static int elapsedSeconds;

    public String dialogTitle     = "";
    public String dialogSubtitle  = "";
    public String cacheText       = "";
    public int    dialogStyle     = 1;
    public boolean hasError;

    public Thread gameThread;
    public static Graphics graphics;

    public byte _animPhase2;

    /**
     * A thread stops at any check where it is no longer gameThread, so replacing gameThread
     * cancels it; a return inside the try still closes the streams and connection in the finally.
     */
    public final void run() {
        // Establishing HTTP connection
        dialogTitle   = "\u8fde\u63a5\u4e2d...";
        dialogSubtitle = "";
        cacheText     = "";
        repaint();
        hasError = false;
        Thread thread = Thread.currentThread();

        String url = "";
        String body = "";
        // Read URL property and build the request body
        try {
            if (dialogStyle == 4)
                url = midlet.getAppProperty("url2");
            if (dialogStyle == 4)
                body = "m=Event&c=FInvite&gid=" + midlet.getAppProperty("gid")
                     + "&uid=" + player.userId
                     + "&fhp=" + formEncode(midlet.userName)
                     + "&msg=" + formEncode(midlet.userPassword);
        } catch (Exception e) {
            dialogTitle = "\u8ba4\u8bc1\u5931\u8d25 ";
            try { cacheText = midlet.getAppProperty("email"); } catch (Exception ex) {}
            repaint();
            hasError = true;
        }
        // Any exception while building the request sets hasError, and then no connection is
        // opened.
        if (!hasError) {
            HttpConnection
                connection = null;
            InputStream
                input = null;
            OutputStream
                output = null;
            // Open connection and post the request
            try {
                connection = (HttpConnection) Connector.open(url);
                connection.setRequestMethod(HttpConnection.POST);
                connection.setRequestProperty("IF-Modified-Since", "20 Nov 2001 16:33:19 GMT");
                connection.setRequestProperty("User-Agent",   "Profile/MIDP-1.0 Configuration/CLDC-1.0");
                connection.setRequestProperty("Content-Language", "en-US");
                connection.setRequestProperty("Content-Type",  "application/x-www-form-urlencoded");
                if (thread != gameThread)
                    return;
                try {
                    output = connection.openOutputStream();
                    if (thread != gameThread) return;
                    if (body != null)
                        output.write(body.getBytes());
                } catch (IOException e) {
                    // Rethrown so the outer catch gives every write failure the same dialog and
                    // error state.
                    throw new IOException("\u8fde\u63a5\u9519\u8bef.");
                } finally {
                    // Set to null so the outer finally does not close the output a second time.
                    try { if (output != null) output.close(); output = null; }
                    catch (IOException ioe) { output = null; }
                }
                if (thread != gameThread) return;
                if (connection.getResponseCode() == 200) {
                    dialogTitle = "\u8d44\u6599\u68c0\u7d22...";
                    repaint();
                    input = connection.openInputStream();
                    if (thread != gameThread) return;
                    if (input != null) {
                        // Try to read response
                        try {
                            StringBuffer
                            buffer = new StringBuffer();
                            int read;
                            String response;
                            while ((read = input.read()) != -1)
                                buffer.append((char) read);
                            response = buffer.toString();
                            // Split off the message after '|'
                            try {
                                int separator;
                                // The reply is "<code>|<message>"; with no '|', the whole reply is
                                // taken as the code.
                                if ((separator = response.indexOf('|')) != -1) {
                                    response = buffer.toString().substring(0, separator);
                                    cacheText = buffer.toString().substring(separator + 1);
                                }
                            } catch (Exception e) {
                                System.out.println("Data passing error!!!");
                            }
                            // Parse result code
                            int result;
                            // A reply code that is not a number throws here and takes the
                            // read-failure branch below.
                            if ((result = Integer.parseInt(response)) == 0) {
                                // Code 0 clears the stored number and PIN, which the save below
                                // then writes.
                                player.phoneNumber = "";
                                player.pinCode = "";
                                if (dialogStyle == 1)
                                    dialogTitle = "\u53f7\u7801\u65e0\u6548"; // "Number invalid"
                                else
                                    dialogTitle = "\u8ba4\u8bc1\u5931\u8d25 "; // "Authentication failed"
                                try { cacheText = midlet.getAppProperty("email"); } catch (Exception e) {}
                                hasError = true;
                            } else if (result > 100) {
                                dialogTitle = "\u60a8\u6392\u884c:";  // "You are rank:"
                                dialogSubtitle = "100 \u540d\u4ee5\u540e"; // "after 100"
                            } else if (dialogStyle == 4) {
                                // Invitation succeeded
                                dialogTitle = "\u6210\u529f\u9080\u8bf7";
                                cacheText = "\u4f60\u5df2\u7ecf\u6210\u529f\u9080\u8bf7\u4e86\u4f60\u7684\u670b\u53cb,\u4f60\u670b\u53cb\u5c06\u5f97\u5230\u4e00\u6761\u9080\u8bf7\u4fe1\u606f.";
                            }
                            PlayerInfo info = player;
                            int score = info.score, level = info.level;
                            int ranked;
                            // Only dialogStyle 3 with a nonzero code is saved as ranked;
                            // everything else saves 0.
                            if (dialogStyle == 3 && result != 0)
                                ranked = 1;
                            else
                                ranked = 0;
                            info.save(score, level, info.playTime, ranked, info.userId, info.phoneNumber);
                        } catch (Exception e) {
                            dialogTitle = "\u8d44\u6599\u8bfb\u53d6\u5931\u8d25.";
                            try { cacheText = midlet.getAppProperty("email"); } catch (Exception ex) {}
                            hasError = true;
                        }
                        repaint();
                    } else {
                        dialogTitle = "\u8fde\u63a5\u9519\u8bef.";
                        try { cacheText = midlet.getAppProperty("email"); } catch (Exception e) {}
                        hasError = true;
                    }
                } else {
                    dialogTitle = "\u8fde\u63a5\u9519\u8bef.";
                    try { cacheText = midlet.getAppProperty("email"); } catch (Exception e) {}
                    hasError = true;
                }
            } catch (Exception e) {
                dialogTitle = "\u8fde\u63a5\u9519\u8bef.";
                try { cacheText = midlet.getAppProperty("email"); } catch (Exception x) {}
                hasError = true;
            } finally {
                try {
                    if (connection != null) connection.close();
                    if (input != null) input.close();
                    if (output != null) output.close();
                } catch (Exception e) {}
            }
            repaint();
        }

        if (thread != gameThread) return;
        // Styles 1 and 2 also drop the stored number and PIN on any failure, not only on code 0.
        if (hasError && dialogStyle < 3) {
            player.phoneNumber = "";
            player.pinCode = "";
            PlayerInfo info = player;
            info.save(info.score, info.level, info.playTime, 0, info.userId, info.phoneNumber);
        }

        // Display time before moving on: style 1 failure 10 s, style 2 failure 5 s, style 2
        // success 0 s, anything else 3 s.
        int delay;
        if (dialogStyle == 1 && hasError)
            delay = 10000;
        else if (dialogStyle == 2) {
            if (hasError)
                delay = 5000;
            else
                delay = 0;
        } else
            delay = 3000;

        try {
            Thread.currentThread().sleep(delay);
        } catch (Exception e) {}

        if (thread != gameThread) return;
        // A successful style 2 goes straight into a style 3 run on a new thread instead of
        // changing screen.
        if (dialogStyle == 2 && !hasError) {
            dialogStyle = 3;
            // Replacing gameThread before the start means this thread fails every later check.
            gameThread = null;
            gameThread = new Thread(this);
            gameThread.start();
        } else {
            GameCanvas target = this;
            int screen;
            if (dialogStyle == 4)
                screen = 12;
            else
                screen = 50;
            target.switchScreen(screen);
        }
        System.gc();
    }

    /**
     * Form-encodes for the request body: letters, digits and "-_.*" stay as they are, a space
     * becomes '+', other chars below 0x80 become %XX, for example "a b&" gives "a+b%26". Chars at
     * or above 0x80 are passed through unchanged. A null input gives the text "null".
     */
    private static String formEncode(String s) {
        if (s == null)
            return "null";
        String hex = "0123456789ABCDEF";
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= 0x80 || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                    || (c >= '0' && c <= '9') || "-_.*".indexOf(c) >= 0) {
                sb.append(c);
            } else if (c == ' ') {
                sb.append('+');
            } else {
                sb.append('%');
                // High and low nibble of the char; '&' (0x26) gives '2' then '6'.
                sb.append(hex.charAt((c >> 4) & 0xF));
                sb.append(hex.charAt(c & 0xF));
            }
        }
        return sb.toString();
    }
}
