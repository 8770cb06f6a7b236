/*
 * Shows the splash before the game: run, on a thread of its own, loads two logo images and builds
 * the game canvas. It then raises progress from 0 to 90 in steps of 10, with a repaint and a 150
 * ms pause each (about 1.5 s), before handing over. paint draws the logos and a bar sized from
 * progress.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The first canvas and its thread: the company logos and the load progress, then the game
// canvas loads the title screen (11) and takes over the display.
public final class GameLoop extends Canvas implements Runnable {
    public static Image companyLogo;
    public static Image companyLogoCaption;
    public MainMidlet midlet;
    public Thread thread;
    public int progress = 0;

    public GameLoop(MainMidlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
    }

    public void run() {
        try {
            companyLogo = Image.createImage("/CompanyLogo.i");
            companyLogoCaption = Image.createImage("/CompanyLogo2.png");
        } catch (Exception e) {
        }
        midlet.gameCanvas = new GameCanvas(midlet);
        for (progress = 0; progress < 100; progress += 10) {
            repaint();
            try {
                Thread.sleep(150L);
            } catch (Exception e) {
            }
        }
        midlet.gameCanvas.startTask(11);
    }

    public void paint(Graphics g) {
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, 176, 204);
        // A failed image load leaves the logo null, so only the white screen and the bar are
        // painted.
        if (companyLogo != null) {
            g.drawImage(companyLogo, 88, 97, Graphics.BOTTOM | Graphics.HCENTER);
            g.drawImage(companyLogoCaption, 88, 107, Graphics.TOP | Graphics.HCENTER);
        }
        g.setColor(170, 0, 0);
        g.drawRect(37, 180, 101, 5);
        // The fill starts inside the outline at x 38, so a width up to 100 stays within the
        // 101-wide frame.
        g.fillRect(38, 181, progress, 4);
    }
}
