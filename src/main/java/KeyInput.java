import javax.microedition.lcdui.Graphics;

// The wipe between screens: setArea starts it, the canvas timer polls it once a tick and paint
// draws it. A wipe with a screen code covers the screen; one with code 0 reveals the new screen.
public final class KeyInput {
    // The screen that the covering wipe ends in, or 0 for a revealing wipe
    public static int targetScreen;
    private static int areaX;
    private static int areaY;
    private static int areaWidth;
    private static int areaHeight;
    private static int steps;
    private static int step;

    public static void setArea(int x, int y, int width, int height, int stepCount, int screen) {
        areaX = x;
        areaY = y;
        areaWidth = width;
        areaHeight = height;
        steps = stepCount;
        step = 0;
        targetScreen = screen;
    }

    // Advances the wipe one step; gives 1 on the step that ends it, else 0
    public static int poll() {
        if (step < steps) {
            step++;
            if (step == steps) {
                return 1;
            }
        }
        return 0;
    }

    // Two black bands that close over the area, or open from it
    public static void drawOverlay(Graphics g, int width, int height) {
        if (steps == 0) {
            return;
        }
        int covered = targetScreen != 0 ? step : steps - step;
        if (covered == 0) {
            return;
        }
        int band = areaHeight * covered / steps / 2 + 1;
        g.setClip(0, 0, width, height);
        g.setColor(0, 0, 0);
        g.fillRect(areaX, areaY, areaWidth, band);
        g.fillRect(areaX, areaY + areaHeight - band, areaWidth, band);
    }
}
