import java.util.Timer;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * Canvas that draws the menu, help, loading, status and score screens on a 176 by 204 area; the
 * drawing state is kept in static fields shared by the helpers.
 */
public final class GameCanvas extends Canvas implements Runnable
{
    public MainMidlet midlet;
    public GameController controller;
    public Timer timer;
    public byte phase;
    public byte selectedMenu;
    public static int frameCounter;
    public static int auxCounter;
    public static int scrollOffset;
    public static int statusValue;
    public static int statusIndex;
    public static int[][] gridData;
    public static int lastIndex = -1;
    public static int lastValue = -1;
    public static int offsetX = 0;
    public static int offsetY = 0;
    public static int slideOffset = 0;
    public static int slideTicks = 0;
    public static int loadProgress;
    public static Graphics graphics;
    public static Image backgroundImage;
    public static Image headerImage;
    public static Image titleImage;
    public static Image softkeyImage2;
    public static Image softkeyImage1;
    public static Image softkeyImage0;
    public static Image loadingFrameImage;
    public static Image progressImage;
    public static Image sparkImage;
    public static Image[] arrowImages;
    public String[] helpLines;
    public String[] menuItems;
    public boolean menuActive;
    public boolean canMove;
    public boolean highlightShown = false;
    public int screenState;
    public int jitterX = 0;
    public int jitterY = 0;
    public int softkeyStyle = 0;
    /**
     * Ten name slots; scoreValues holds the value for the same index.
     */
    public String[] scoreNames = {"", "", "", "", "", "", "", "", "", ""};
    public int[] scoreValues = new int[10];
    public static SoundPlayer sound;
    public boolean registerFailed;
    public String registerError = "";
    public static int scoreCount = 0;
    /**
     * System face, bold, small; wrapText measures with this font.
     */
    public Font font = Font.getFont(0, 1, 8);
    public Vector wrappedLines;
    public int popupWidth = 1;
    public int popupTicks = 0;
    public boolean scoreSelecting = false;
    public byte selectedScore = 0;
    public String statusTitle = "";
    public String statusSubtitle = "";
    public String statusMessage = "";
    public int messageMode = 1;

    // Splits text into lines no wider than maxWidth, breaking at spaces and newlines
    // and cutting words that are too long on their own.
    private Vector wrapText(String text, int maxWidth)
    {
        Vector lines = new Vector();
        String line = "";
        String word = "";
        String piece = "";
        int afterFirstWord = 0;
        for (int pos = 0; pos < text.length(); pos++)
        {
            char ch = text.charAt(pos);
            // Until the first space or newline, characters go straight onto the line. The width
            // test runs before the append, so a line can end up one character wider than maxWidth.
            if (ch != ' ' && ch != '\n' && afterFirstWord == 0)
            {
                if (font.stringWidth(line) > maxWidth)
                {
                    lines.addElement(line);
                    line = "" + ch;
                }
                else
                {
                    line = line + ch;
                }
            }
            else if (afterFirstWord == 1 && ch != ' ' && ch != '\n')
            {
                word = word + ch;
            }
            // From the first separator on, each completed word is added to the current line, or
            // starts a new line if it would not fit.
            if (afterFirstWord == 1 && (ch == ' ' || ch == '\n'))
            {
                if (font.stringWidth(line + " " + word) > maxWidth)
                {
                    lines.addElement(line);
                    line = word;
                    word = "";
                    // A single word wider than maxWidth is cut into pieces. Each piece grows one
                    // character at a time until it is too wide.
                    while (font.stringWidth(line) > maxWidth)
                    {
                        for (int k = 0; k < line.length(); k++)
                        {
                            piece = piece + line.charAt(k);
                            if (font.stringWidth(piece) > maxWidth)
                            {
                                lines.addElement(piece.substring(0, k - 1));
                                piece = "";
                                line = line.substring(k, line.length());
                                break;
                            }
                        }
                    }
                }
                else
                {
                    line = line + " " + word;
                    word = "";
                }
            }
            if (afterFirstWord == 0 && (ch == ' ' || ch == '\n'))
            {
                afterFirstWord = 1;
            }
        }
        // Flush the last word, which has no separator after it. Empty text gives an empty Vector.
        if (font.stringWidth(line + " " + word) > maxWidth)
        {
            lines.addElement(line);
            line = word;
            word = "";
        }
        if (word.length() != 0)
        {
            line = line + " " + word;
        }
        if (line.length() != 0)
        {
            while (font.stringWidth(line) > maxWidth)
            {
                for (int k = 0; k < line.length(); k++)
                {
                    piece = piece + line.charAt(k);
                    if (font.stringWidth(piece) > maxWidth)
                    {
                        lines.addElement(piece.substring(0, k - 1));
                        piece = "";
                        line = line.substring(k, line.length());
                        break;
                    }
                }
            }
            lines.addElement(line);
        }
        return lines;
    }

    // Draws wrapped text and returns the y position below it.
    private int drawWrappedText(String text, int x, int y, int style)
    {
        int lineY = y;
        try
        {
            // Style 1 uses a 112 px wide red column; any other style uses a black 84 px column.
            // Lines are 20 px apart.
            if (style == 1)
            {
                graphics.setClip(0, 20, 112, 170);
                graphics.setColor(128, 0, 0);
                wrappedLines = wrapText(text, 112);
            }
            else
            {
                graphics.setClip(30, 50, 114, 80);
                graphics.setColor(0, 0, 0);
                wrappedLines = wrapText(text, 84);
            }
            for (int k = 0; k < wrappedLines.size(); k++)
            {
                graphics.drawString(wrappedLines.elementAt(k).toString(), x, lineY, 20);
                lineY += 20;
            }
            // Restore the full-screen clip so later drawing is not cut off.
            graphics.setClip(0, 0, 176, 204);
        }
        catch (Exception e) {}
        // Add a 5 px gap below the text. If drawing throws, the y reached so far is returned.
        return lineY + 5;
    }

    private void drawScoreList()
    {
        graphics.setColor(128, 0, 0);
        for (int k = 0; k < scoreCount; k++)
        {
            // Entries are 18 px apart from y 27; the box marks the selected one.
            graphics.drawString(scoreNames[k], 120, 27 + k * 18, 20);
            if (k == selectedScore && scoreSelecting)
            {
                graphics.drawRect(118, 25 + 18 * k, 54, 18);
            }
        }
        // the value popup grows to the left of the selected entry
        if (scoreCount > 0 && popupTicks > 0 && scoreSelecting)
        {
            // The popup widens by 7 px each frame up to 35 px (popupWidth 5). The value is drawn
            // only once it is full width, and the popup stays for as long as popupTicks lasts.
            graphics.drawRect(118 - popupWidth * 7, 25 + 18 * selectedScore, popupWidth * 7, 15);
            graphics.setColor(255, 244, 205);
            graphics.fillRect(119 - popupWidth * 7, 26 + 18 * selectedScore, popupWidth * 7, 14);
            graphics.setColor(128, 0, 0);
            if (popupWidth == 5)
            {
                graphics.drawString(scoreValues[selectedScore] + "", 116, 26 + selectedScore * 18, 24);
            }
            if (popupWidth < 5)
            {
                popupWidth++;
            }
            popupTicks--;
        }
    }

    private static void drawButton(int x, int y, int width, int height, String label, boolean pressed)
    {
        // Light and dark edges swap when pressed, so the button looks raised or sunk.
        if (pressed)
        {
            graphics.setColor(121, 0, 0);
        }
        else
        {
            graphics.setColor(255, 174, 174);
        }
        graphics.drawRect(x, y, width, height);
        if (pressed)
        {
            graphics.setColor(255, 174, 174);
        }
        else
        {
            graphics.setColor(121, 0, 0);
        }
        graphics.drawRect(x + 1, y + 1, width - 1, height - 1);
        graphics.fillRect(x, height + 4, width + 1, 1);
        graphics.setColor(170, 0, 0);
        graphics.fillRect(x + 1, y + 1, width - 1, height - 1);
        TextRenderer.drawText(label, x + 1 + width / 2, y + 9, 2, 1);
    }

    private void drawHelpScreen()
    {
        graphics.drawImage(headerImage, 88, 0, 17);
        drawDecorations();
        // move the heading offset around a small loop each frame
        if (jitterX == 0 && jitterY == 0)
        {
            jitterY++;
            jitterX--;
        }
        else if (jitterX == -1 && jitterY == 1)
        {
            jitterY -= 2;
            jitterX++;
        }
        else if (jitterX == 0 && jitterY == -1)
        {
            jitterY++;
            jitterX--;
        }
        else if (jitterX == -1 && jitterY == 0)
        {
            jitterX += 2;
            jitterY++;
        }
        else if (jitterX == 1 && jitterY == 1)
        {
            jitterX--;
            jitterY--;
        }
        TextRenderer.drawText(screenState == 42 ? "\u516c\u53f8\u4fe1\u606f" : "\u8bf4\u660e\u4e66", 88, 10, 3, 1);
        // Anchor 40 is bottom-right, so a smaller slideOffset moves the image left.
        graphics.drawImage(softkeyStyle == 0 ? softkeyImage0 : softkeyStyle == 1 ? softkeyImage1 : softkeyImage2, 176 - slideOffset, 183, 40);
        if (menuActive)
        {
            // Slide in 46 px per frame, clamp at 0, and hold for 12 frames. Then nudge out by 5
            // and move 46 px per frame to the right, past the edge.
            if (slideTicks < 12)
            {
                if (slideOffset <= 0)
                {
                    slideOffset = 0;
                    slideTicks++;
                }
                else
                {
                    slideOffset = slideOffset - 46;
                }
            }
            else
            {
                if (slideOffset == 0)
                {
                    slideOffset = slideOffset + 5;
                }
                else
                {
                    slideOffset = slideOffset - 46;
                }
            }
        }
        if (Resources.logo != null)
        {
            graphics.drawImage(Resources.logo, 88, 40, 17);
        }
        int lastLine = -scrollOffset / 20 + 7;
        if (lastLine > helpLines.length)
        {
            lastLine = helpLines.length;
        }
        for (int line = -scrollOffset / 20; line < lastLine; line++)
        {
            // a line following an empty one is drawn as a heading
            if (line != 0 && helpLines[line - 1].equals(""))
            {
                TextRenderer.drawText(helpLines[line], 12 + jitterX, 51 + 20 * line + scrollOffset - 1 + jitterY, 2, 0);
            }
            else
            {
                TextRenderer.drawText(helpLines[line], 20, 53 + 20 * line + scrollOffset, 1, 0);
            }
        }
        // Down arrow while lines remain below the window, otherwise up arrow once scrolled.
        if (6 - scrollOffset / 20 < helpLines.length - 1)
        {
            graphics.drawImage(arrowImages[1], 84, 194, 20);
        }
        else if (scrollOffset < 0)
        {
            graphics.drawImage(arrowImages[0], 84, 194, 20);
        }
        TextRenderer.drawText("\u8fd4\u56de", 173, 191, 2, 2);
    }

    private void drawLoadingScreen()
    {
        graphics.setColor(255, 250, 211);
        graphics.fillRect(0, 0, 176, 204);
        if (screenState == 31 || screenState == 34 || screenState == 32)
        {
            String waitText = "\u8bf7\u7b49\u5f85...";
            TextRenderer.drawText("\u8bfb\u53d6\u4e2d", 88, 64, 2, 1);
            // the trailing dots appear one by one
            TextRenderer.drawText(waitText.substring(0, waitText.length() - 3 + frameCounter % 12 / 3), 88, 87, 1, 1);
            graphics.drawImage(loadingFrameImage, 88, 102, 17);
            // The spark shows on 3 of every 15 frames, at x 46, 81 or 116.
            if (frameCounter % 15 < 3)
            {
                graphics.drawImage(sparkImage, 46 + frameCounter % 3 * 35, 112, 20);
            }
            // Maps 0..100 onto x 44..174; loadProgress 50 gives 44 + 6500 / 100 = 109.
            graphics.drawImage(progressImage, 44 + loadProgress * 130 / 100, 110, 20);
            if (screenState == 32)
            {
                TextRenderer.drawText("\u53d6\u6d88", 173, 192, 1, 2);
            }
        }
        if (screenState == 33)
        {
            // Inside this block screenState is 33, so the title is drawn at y 72 in size 1.
            TextRenderer.drawText(statusTitle, 87, 102 - (screenState == 31 ? 0 : 30), screenState == 31 ? 2 : 1, 1);
            if (messageMode != 1)
            {
                TextRenderer.drawText(statusSubtitle, 87, 90, 2, 1);
            }
            try
            {
                int length = statusMessage.length();
                int lineOffset = 0;
                // Five characters narrower than the screen; a charWidth of 8 gives 176 / 8 - 5 =
                // 17.
                int charsPerLine = 176 / TextRenderer.charWidth - 5;
                int start = 0;
                // break the message at spaces, or at '@' when a line has no space
                while (start < length)
                {
                    if (start + charsPerLine < length)
                    {
                        int breakAt;
                        String part;
                        // A space break drops the space. An '@' break keeps the '@' at the end of
                        // the part. With neither, the cut is exactly charsPerLine characters.
                        if ((breakAt = statusMessage.lastIndexOf(' ', start + charsPerLine)) < start)
                        {
                            breakAt = statusMessage.lastIndexOf('@', start + charsPerLine);
                            if (breakAt < start)
                            {
                                breakAt = start + charsPerLine - 1;
                            }
                            part = statusMessage.substring(start, breakAt + 1);
                        }
                        else
                        {
                            part = statusMessage.substring(start, breakAt);
                        }
                        // In message mode 1 there is no subtitle, so lines move up 12 px.
                        TextRenderer.drawText(part, 87, 108 + lineOffset - (messageMode == 1 ? 12 : 0), 1, 1);
                        start = breakAt + 1;
                        lineOffset += 20;
                        continue;
                    }
                    TextRenderer.drawText(statusMessage.substring(start), 87, 108 + lineOffset - (messageMode == 1 ? 12 : 0), 1, 1);
                    start = length;
                }
            }
            catch (Exception e) {}
            TextRenderer.drawText("\u53d6\u6d88", 173, 192, 1, 2);
        }
    }

    private static void drawSplash()
    {
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 0, 176, 204);
        graphics.drawImage(Resources.logo, 88, 97, 33);
        graphics.drawImage(Resources.logoCaption, 88, 107, 17);
    }

    private static void drawOutlinedString(String text, int x, int y, int anchor)
    {
        // Four copies offset by 1 px make a dark outline, and the light copy goes on top. The
        // color stays light afterwards.
        graphics.setColor(124, 2, 4);
        graphics.drawString(text, x - 1, y, anchor);
        graphics.drawString(text, x, y - 1, anchor);
        graphics.drawString(text, x + 1, y, anchor);
        graphics.drawString(text, x, y + 1, anchor);
        graphics.setColor(255, 245, 214);
        graphics.drawString(text, x, y, anchor);
    }

    public final void showRegisterForm()
    {
        // The form is rebuilt on each call, so earlier input is dropped. 65536 is the PASSWORD
        // constraint; both fields take at most 12 characters.
        midlet.nameField = new TextField("\u540d\u79f0:", "", 12, 0);
        midlet.passwordField = new TextField("\u5bc6\u7801:", "", 12, 65536);
        midlet.registerForm = new Form("\u6ce8\u518c\u9875\u9762");
        midlet.registerForm.append(midlet.nameField);
        midlet.registerForm.append(midlet.passwordField);
        // The error line appears only after a failed attempt.
        if (registerFailed)
        {
            midlet.registerForm.append("\n\u9519\u8bef: " + registerError);
        }
        midlet.registerForm.addCommand(midlet.registerSubmitCommand);
        midlet.registerForm.addCommand(midlet.registerCancelCommand);
        midlet.registerForm.setCommandListener(midlet);
        midlet.display.setCurrent(midlet.registerForm);
    }

    private void handleMenuKey(int keyCode)
    {
        int gameAction = getGameAction(keyCode);
        // On screen 11 any key goes to screen 12.
        if (screenState == 11)
        {
            changeScreen(12);
            return;
        }
        if (menuActive)
        {
            // FIRE, '5' and codes 21, -21, 23, -23 activate the item; any other key may move the
            // selection.
            if (gameAction != FIRE && keyCode != 53 && keyCode != -21 && keyCode != 21 && keyCode != -23 && keyCode != 23)
            {
                // '4', '2', LEFT and UP move back; '6', '8', RIGHT and DOWN move forward. Both
                // ends wrap around.
                if ((gameAction == LEFT || keyCode == 52 || gameAction == UP || keyCode == 50) && canMove)
                {
                    selectedMenu--;
                    if (selectedMenu < 0)
                    {
                        selectedMenu = (byte) (menuItems.length - 1);
                    }
                }
                else
                {
                    if (!((gameAction == RIGHT || keyCode == 54 || gameAction == DOWN || keyCode == 56) && canMove))
                    {
                        // Other keys, or any move while canMove is false, leave without a repaint.
                        return;
                    }
                    selectedMenu++;
                    if (selectedMenu > menuItems.length - 1)
                    {
                        selectedMenu = 0;
                    }
                }
                highlightShown = false;
                // Allows one step per press until canMove is set true again.
                canMove = false;
            }
            else
            {
                if (selectedMenu == 0)
                {
                    changeScreen(90);
                    selectedMenu = 0;
                }
                else if (selectedMenu == 1)
                {
                    changeScreen(44);
                }
                else if (selectedMenu == 2)
                {
                    changeScreen(50);
                }
                else if (selectedMenu == 3)
                {
                    try
                    {
                        // Playback is stopped before the sound is disabled. When enabling, the
                        // flag is flipped before play(-1). The label follows the new state.
                        if (sound.enabled)
                        {
                            sound.stop();
                            sound.toggleEnabled();
                            menuItems[3] = "\u58f0\u97f3(\u5173)";
                        }
                        else
                        {
                            menuItems[3] = "\u58f0\u97f3(\u5f00)";
                            sound.toggleEnabled();
                            sound.play(-1);
                        }
                    }
                    catch (Exception e) {}
                }
                else if (selectedMenu == 4)
                {
                    changeScreen(42);
                }
                else if (selectedMenu == 5)
                {
                    changeScreen(41);
                }
                else if (selectedMenu == 6)
                {
                    try
                    {
                        midlet.platformRequest("http://games.example/index-wap.php?MISC_MID=1");
                    }
                    catch (Exception e) {}
                }
                else if (selectedMenu == 7)
                {
                    // Set before the invite form is shown. Constraint 3 is PHONENUMBER; the number
                    // takes up to 27 characters and the message up to 40.
                    messageMode = 4;
                    midlet.phoneField = new TextField("\u60a8\u670b\u53cb\u7684\u7535\u8bdd\u53f7\u7801:", midlet.defaultPhone, 27, 3);
                    midlet.messageField = new TextField("\u4fe1\u606f:", midlet.defaultMessage, 40, 0);
                    midlet.inviteForm = new Form("\u9080\u8bf7");
                    midlet.inviteForm.append(midlet.phoneField);
                    midlet.inviteForm.append(midlet.messageField);
                    midlet.inviteForm.append("\u6ce8\u610f: \u9080\u8bf7\u4f60\u7684\u670b\u53cb\u4e0b\u8f7d\u6b64\u6e38\u620f");
                    midlet.inviteForm.addCommand(midlet.inviteSendCommand);
                    midlet.inviteForm.addCommand(midlet.inviteCancelCommand);
                    midlet.inviteForm.setCommandListener(midlet);
                    midlet.display.setCurrent(midlet.inviteForm);
                }
                else
                {
                    // Index 8 and above opens screen 20.
                    openScreen(20);
                }
            }
            repaint();
        }
    }

    private void handleSoftKey(int keyCode)
    {
        getGameAction(keyCode);
        // Only codes 22 and -22 act here; they go to screen 12.
        if (keyCode == -22 || keyCode == 22)
        {
            changeScreen(12);
        }
    }
}
