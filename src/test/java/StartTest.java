/*
 * Checks start-up without the server: GameLoop is shown first, then the GameCanvas reaches screen
 * 11 and becomes current, and 7 opens the main menu at index 0.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

public class StartTest {
    Emulator emu = Emulator.start(MainMidlet.class);

    @After
    public void stop() {
        emu.stop();
    }

    @Test
    public void splashTitleMenu() {
        MainMidlet m = emu.midlet();
        assertTrue(emu.current() instanceof GameLoop);
        Emulator.waitUntil(() -> m.gameCanvas != null && m.gameCanvas.screenState == 11, 10000);
        GameCanvas c = m.gameCanvas;
        emu.sync();
        assertSame(c, emu.current());
        emu.key('7');
        Emulator.waitUntil(() -> c.screenState == 12 && c.inputReady, 10000);
        assertEquals(0, c.mainMenuIndex);
        // -4 moves the selection down to 1 and 2 back up to 0. -1 from 0 wraps to the last item,
        // 8, and shownMenuIndex follows.
        emu.key(-4);
        Emulator.waitUntil(() -> c.mainMenuIndex == 1 && c.inputReady, 5000);
        emu.key('2');
        Emulator.waitUntil(() -> c.mainMenuIndex == 0 && c.inputReady, 5000);
        emu.key(-1);
        Emulator.waitUntil(() -> c.mainMenuIndex == 8 && c.inputReady && c.shownMenuIndex == 8, 5000);
    }
}
