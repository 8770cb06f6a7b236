/*
 * Draws game text in one of three decorated styles and estimates string width from per-character
 * tables for three font sizes. drawText writes through the shared GameCanvas.graphics, layering
 * offset copies of the string to build a halo or outline before the main colour, and restores the
 * colour afterwards. measureWidth sums charWidth over each character without querying a Font.
 */
import javax.microedition.lcdui.Graphics;

public final class TextRenderer {
    public static int defaultFontMode = 7;
    public static int defaultShadowMode = 7;

    /**
     * Size 1 example: "Hi!" gives 6 + 2 + 2 = 10, and size 2 gives 8 + 4 + 4 = 16. Any size other
     * than 1, 2 or 3 yields 0 for every string, and a null text throws.
     */
    public static int measureWidth(String text, int fontSize) {
        int totalWidth = 0;
        for (int i = 0; i < text.length(); ++i) {
            totalWidth += charWidth(text.charAt(i), fontSize);
        }
        return totalWidth;
    }

    public static void drawText(String text, int x, int y, int style, int font) {
        int savedColor = GameCanvas.graphics.getColor();
        // The clip is reset to a 176 by 208 area at the origin and is not restored afterwards, so
        // any clip the caller set is lost.
        GameCanvas.graphics.setClip(0, 0, 176, 208);
        // Font 0 anchors TOP|LEFT (20), font 1 TOP|HCENTER (17) and any other value TOP|RIGHT
        // (24). x is therefore the left edge, the centre or the right edge of the text.
        int anchor = font == 0 ? 20 : (font == 1 ? 17 : 24);
        // The default style draws its main text at y - 1, and styles 1 and 2 draw at y - 2.
        int outlineY = y - 1;
        int accentY = y - 2;
        switch (style) {
            // Style 1 is plain black text with no outline.
            case 1: {
                GameCanvas.graphics.setColor(0, 0, 0);
                outlineY = accentY;
                break;
            }
            case 2: {
                // Style 2 draws a cream copy one pixel left, up, right and down to form a halo
                // before the dark red text.
                GameCanvas.graphics.setColor(255, 245, 214);
                GameCanvas.graphics.drawString(text, x - 1, accentY, anchor);
                GameCanvas.graphics.drawString(text, x, accentY - 1, anchor);
                GameCanvas.graphics.drawString(text, x + 1, accentY, anchor);
                GameCanvas.graphics.drawString(text, x, accentY + 1, anchor);
                GameCanvas.graphics.setColor(124, 2, 4);
                outlineY = accentY;
                break;
            }
            default: {
                // The default style draws light brown copies two pixels out, then dark brown
                // copies one pixel out, then yellow on top, giving a two-ring outline. For y = 50
                // the text sits at row 49, with copies reaching rows 47 to 51.
                GameCanvas.graphics.setColor(139, 118, 105);
                GameCanvas.graphics.drawString(text, x - 2, outlineY, anchor);
                GameCanvas.graphics.drawString(text, x, outlineY - 2, anchor);
                GameCanvas.graphics.drawString(text, x + 2, outlineY, anchor);
                GameCanvas.graphics.drawString(text, x, outlineY + 2, anchor);
                GameCanvas.graphics.setColor(58, 22, 0);
                GameCanvas.graphics.drawString(text, x - 1, outlineY, anchor);
                GameCanvas.graphics.drawString(text, x, outlineY - 1, anchor);
                GameCanvas.graphics.drawString(text, x + 1, outlineY, anchor);
                GameCanvas.graphics.drawString(text, x, outlineY + 1, anchor);
                GameCanvas.graphics.setColor(255, 255, 64);
            }
        }
        GameCanvas.graphics.drawString(text, x, outlineY, anchor);
        GameCanvas.graphics.setColor(savedColor);
    }

    /**
     * Widths come from fixed per-size tables. Characters not listed take the size's default of 6,
     * 8 or 12, and the uppercase and lowercase forms of a listed letter share a width. Size 3
     * example: "Wi" gives 13 + 4 = 17.
     */
    private static int charWidth(char ch, int size) {
        if (size == 1) {
            switch (ch) {
                case '!':
                case '\'':
                case ',':
                case '.':
                case '1':
                case ':':
                case 'I':
                case 'i': {
                    return 2;
                }
                case '(':
                case ')': {
                    return 3;
                }
                case '/': {
                    return 4;
                }
                case 'Q':
                case 'q': {
                    return 7;
                }
                case '@': {
                    return 8;
                }
                default: {
                    return 6;
                }
            }
        }
        if (size == 2) {
            switch (ch) {
                case '!':
                case '\'':
                case ',':
                case '.':
                case '1':
                case ':':
                case 'I':
                case 'i': {
                    return 4;
                }
                case '@':
                case 'Q':
                case 'q': {
                    return 9;
                }
                case '(':
                case ')':
                case '/': {
                    return 5;
                }
                default: {
                    return 8;
                }
            }
        }
        // Size 3 has the widest spread, from 4 for narrow marks up to 14 for A, O, Q and &.
        if (size == 3) {
            switch (ch) {
                case '!':
                case '\'':
                case '(':
                case ')':
                case ',':
                case '.':
                case '1':
                case '=':
                case 'I':
                case 'i': {
                    return 4;
                }
                case '*':
                case '/':
                case '2':
                case '7':
                case '9':
                case 'Y':
                case 'y': {
                    return 9;
                }
                case '#':
                case '4':
                case 'F':
                case 'P':
                case 'S':
                case 'T':
                case 'Z':
                case 'f':
                case 'p':
                case 's':
                case 't':
                case 'z': {
                    return 11;
                }
                case '&':
                case 'A':
                case 'O':
                case 'Q':
                case 'a':
                case 'o':
                case 'q': {
                    return 14;
                }
                case '0':
                case '3':
                case '5':
                case '6':
                case '8':
                case '?':
                case 'J':
                case 'L':
                case 'j':
                case 'l': {
                    return 10;
                }
                case '-': {
                    return 5;
                }
                case '@':
                case 'D':
                case 'G':
                case 'M':
                case 'R':
                case 'W':
                case 'd':
                case 'g':
                case 'm':
                case 'r':
                case 'w': {
                    return 13;
                }
                default: {
                    return 12;
                }
            }
        }
        // Any size other than 1, 2 or 3 gives width 0.
        return 0;
    }
}
