/*
 * Checks the main-menu items other than playing and logging in: the sound toggle and its label,
 * the high-score screen, the scrolling company-info and help pages, the home-page request to the
 * platform, and exit through the logo screen.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest extends Play {

    @Test
    public void soundItemSwitchesTheMusicAndItsLabel() {
        menu();
        assertTrue(GameData.soundEnabled);
        open(3);
        waitFor(() -> !GameData.soundEnabled);
        assertEquals("\u58f0\u97f3(\u5173)", c.menuItems[3]);
        emu.key('5');
        waitFor(() -> GameData.soundEnabled);
        assertEquals("\u58f0\u97f3(\u5f00)", c.menuItems[3]);
    }

    @Test
    public void highScoresShowTheSavedRecordAndGoBack() {
        menu();
        // The record is saved before the high-score screen opens, so the test can see 3 as the
        // player's matchScore and 47 as the stored score.
        c.player.save(3, 47, 1, 0, 0, "anna");
        open(2);
        waitFor(() -> c.screenState == 50);
        assertEquals(3, c.player.matchScore);
        assertEquals(47, new PlayerInfo("1", "1").score);
        emu.key(-22);
        waitForMenu();
    }

    @Test
    public void companyInfoAndHelpScrollAndGoBack() {
        menu();
        open(5);
        waitFor(() -> c.screenState == 41 && c.screenShown);
        // On the info page, 8 scrolls down to -120 and 2 scrolls back to 0. On the help page, two
        // presses of 8 also end at -120.
        emu.key('8');
        assertEquals(-120, GameCanvas.scrollOffset);
        emu.key('2');
        assertEquals(0, GameCanvas.scrollOffset);
        emu.key(-22);
        waitForMenu();
        open(4);
        waitFor(() -> c.screenState == 42 && c.screenShown);
        assertEquals(0, GameCanvas.scrollOffset);
        emu.key('8');
        emu.key('8');
        assertEquals(-120, GameCanvas.scrollOffset);
        emu.key(-22);
        waitForMenu();
    }

    @Test
    public void homePageAsksThePlatform() {
        menu();
        open(6);
        // Opening item 6 must cause exactly one platform request, and that request must be an http
        // URL.
        waitFor(() -> emu.platformRequests.size() == 1);
        assertTrue(emu.platformRequests.get(0).startsWith("http://"));
    }

    @Test
    public void exitShowsTheLogoThenEnds() {
        menu();
        open(8);
        // Exit first shows screen 20 with the company logo loaded; the emulator then reports the
        // MIDlet destroyed.
        waitFor(() -> c.screenState == 20);
        assertNotNull(GameLoop.companyLogo);
        waitFor(() -> emu.destroyed());
    }
}
