import java.util.function.BooleanSupplier;

import org.junit.After;

/** Base of the tests: starts MainMidlet in the emulator and walks its menus. */
public abstract class Play {
    protected final Emulator emu = Emulator.start(MainMidlet.class);
    protected final MainMidlet midlet = emu.midlet();
    protected GameCanvas c;

    @After
    public void stopEmulator() {
        emu.stop();
    }

    protected static void waitFor(BooleanSupplier condition) {
        Emulator.waitUntil(condition, 20000);
    }

    /** From the start to the main menu, ready for keys. */
    protected void menu() {
        waitFor(() -> midlet.gameCanvas != null && midlet.gameCanvas.screenState == 11);
        c = midlet.gameCanvas;
        emu.sync();
        emu.key('5');
        waitFor(() -> c.screenState == 12 && c.inputReady);
    }

    /** Moves the menu to the item and opens it. */
    protected void open(int item) {
        while (c.mainMenuIndex != item) {
            emu.key('6');
            waitFor(() -> c.inputReady);
        }
        emu.key('5');
    }

    /** Back on the main menu and ready for keys. */
    protected void waitForMenu() {
        waitFor(() -> c.screenState == 12 && c.inputReady && emu.current() == c);
        emu.sync();
    }
}
