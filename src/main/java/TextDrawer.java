/*
 * Measures and draws game text on the shared GameCanvas graphics context. stringWidth adds up
 * per-character pixel widths from a hand-written table for font modes 1 to 3. drawOutlined paints
 * a string in layers: outline copies offset around the position, then the fill colour on top. It
 * then restores the caller's colour.
 */
import javax.microedition.lcdui.Graphics;

public final class TextDrawer {

    public static int glyphWidth = 7;

    /**
     * Sums charWidth over each character. For example, "Hi!" in mode 1 is 6 + 2 + 2 = 10, in mode
     * 2 is 8 + 4 + 4 = 16, and in mode 3 is 12 + 4 + 4 = 20. An empty string gives 0, and so does
     * any mode other than 1 to 3.
     */
    public static int stringWidth(String str, int mode) {
        int len = 0;

        for(int i = 0; i < str.length(); ++i)
            len += charWidth(str.charAt(i), mode);

        return len;
    }

    public static void drawOutlined(String str, int x, int y, int mode, int align) {
        // Saved so the caller's colour is put back once every layer is drawn.
        int savedColor = GameCanvas.graphics.getColor();

    // The clip is reset to a fixed 176 by 204 area and is left that way after the method returns.
    GameCanvas.graphics.setClip(0, 0, 176, 204);
    // Any align value other than 0 or 1 keeps this right anchoring, so x is then the string's
    // right edge.
    int anchor = Graphics.TOP | Graphics.RIGHT;
    int pixSize = 8;
    if (align == 0)
    {
        anchor = Graphics.TOP | Graphics.LEFT;
        pixSize = 8;
    }
    else if (align == 1)
    {
        anchor = Graphics.TOP | Graphics.HCENTER;
        pixSize = 8;
    }


        // Mode 1 draws one black pass, raised by pixSize (8 pixels).
        if(mode == 1) {
            y -= pixSize;
            GameCanvas.graphics.setColor(0, 0, 0);
        } else if(mode == 2) {
            y -= pixSize;
            // Mode 2 outlines in cream at a one-pixel offset in the four directions, then fills in
            // dark red.
            GameCanvas.graphics.setColor(255, 245, 214);
            GameCanvas.graphics.drawString(str, x - 1, y, anchor);
            GameCanvas.graphics.drawString(str, x, y - 1, anchor);
            GameCanvas.graphics.drawString(str, x + 1, y, anchor);
            GameCanvas.graphics.drawString(str, x, y + 1, anchor);
            GameCanvas.graphics.setColor(124, 2, 4);
        } else {
            // Other modes are raised by only 3 pixels (8 - 5). They draw a light brown ring at 2
            // pixels, then a dark brown ring at 1 pixel, then a yellow fill, so the outline is two
            // tones.
            y -= pixSize - 5;
            GameCanvas.graphics.setColor(139, 118, 105);
        GameCanvas.graphics.drawString(str, x - 2, y, anchor);
        GameCanvas.graphics.drawString(str, x, y - 2, anchor);
        GameCanvas.graphics.drawString(str, x + 2, y, anchor);
        GameCanvas.graphics.drawString(str, x, y + 2, anchor);
            GameCanvas.graphics.setColor(58, 22, 0);
            GameCanvas.graphics.drawString(str, x - 1, y, anchor);
            GameCanvas.graphics.drawString(str, x, y - 1, anchor);
            GameCanvas.graphics.drawString(str, x + 1, y, anchor);
            GameCanvas.graphics.drawString(str, x, y + 1, anchor);
            GameCanvas.graphics.setColor(255, 255, 64);
        }

    // The fill is drawn last so it covers the inner parts of the outline copies.
    GameCanvas.graphics.drawString(str, x, y, anchor);
        GameCanvas.graphics.setColor(savedColor);
    }

    // Pixel width of a character in the given font mode (1, 2 or 3)
    static private int charWidth(char ch, int mode) {

        // Characters not listed get a default width: 6 in mode 1, 8 in mode 2 and 12 in mode 3.
        if(mode == 1) {
            switch(ch) {
            case '@':
                return 8;
            case 'q':
            case 'Q':
                return 7;
            case '\'':
            case ',':
            case '.':
            case '1':
            case ':':
            case 'I':
            case 'i':
                return 2;
            case '!':
                return 2;
            case '/':
                return 4;
            case '(':
            case ')':
                return 3;
            }
            return 6;
        } else if(mode == 2) {
            switch(ch) {
            case '@':
            case 'q':
            case 'Q':
                return 9;
            case '\'':
            case ',':
            case '.':
            case '1':
            case ':':
            case 'I':
            case 'i':
            case '!':
                return 4;
            case '(':
            case ')':
            case '/':
                return 5;
            }
            return 8;
        } else if(mode == 3) {
            switch(ch) {
            case 'M':
            case 'd':
            case 'W':
            case 'w':
            case 'D':
            case 'm':
            case 'G':
            case 'R':
            case 'g':
            case 'r':
                return 13;
            case '0':
            case 'L':
            case '6':
            case 'J':
            case '5':
            case 'j':
            case '3':
            case 'l':
            case '8':
            case '?':
                return 10;
            case 's':
            case 'z':
            case 'S':
            case 'f':
            case 'p':
            case 'P':
            case 'F':
            case '4':
            case 't':
            case 'Z':
            case 'T':
                return 11;
            case '*':
            case '7':
            case 'y':
            case 'Y':
            case '2':
            case '/':
            case '9':
                return 9;
            case 'a':
            case 'o':
            case 'Q':
            case 'q':
            case 'O':
            case '&':
            case 'A':
                return 14;
            case ',':
            case '\'':
            case '1':
            case 'I':
            case 'i':
            case '.':
            case '!':
            case '(':
            case ')':
                return 4;
            case '=':
                return 4;
            case '-':
                return 5;
            case '#':
                return 11;
            case '@':
                return 13;
            }

            return 12;
        }

        // Any other mode gives every character a width of 0.
        return 0;
    }

}
