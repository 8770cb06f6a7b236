/*
 * Tests the invitation form opened from the menu. invite fills the phone number and message
 * fields, fires the form's command, waits for screen 33 to settle and the menu to return, and
 * gives back the title it settled on. The cases run it with the Online server started around it,
 * and without that server.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class InviteTest extends Play {

    /** The invitation from the menu's form; returns the title that screen 33 settled on. */
    String invite(String number) {
        // menu() runs only while c is still null, so a test that already called it is not sent
        // there again.
        if (c == null) {
            menu();
        }
        open(7);
        waitFor(() -> emu.current() == midlet.inviteForm);
        midlet.inviteePhoneField.setString(number);
        midlet.inviteMessageField.setString("come & play");
        emu.fire("\u9080\u8bf7");
        waitFor(() -> c.screenState == 33);
        // Waits until the title starts with neither of the two prefixes, so the title read next is
        // the one that followed them.
        waitFor(() -> !c.dialogTitle.startsWith("\u8fde\u63a5\u4e2d") && !c.dialogTitle.startsWith("\u8d44\u6599"));
        String title = c.dialogTitle;
        waitForMenu();
        return title;
    }

    /** The same with the stand-in service running. */
    String inviteThroughTheService(String number) throws Exception {
        Online.startServer();
        try {
            return invite(number);
        } finally {
            // The finally block stops the server even when invite throws, so the next test starts
            // without it.
            Online.stopServer();
        }
    }

    @Test
    public void theServiceAcceptsANumber() throws Exception {
        assertEquals("\u6210\u529f\u9080\u8bf7", inviteThroughTheService("13800138000"));
    }

    @Test
    public void theServiceRefusesAnEmptyNumberAndTheSavedLoginStays() throws Exception {
        menu();
        c.player.save(0, 0, 0, 0, 0, "keeper");
        assertEquals("\u8ba4\u8bc1\u5931\u8d25 ", inviteThroughTheService(""));
        // A fresh PlayerInfo rereads the record store, checking that the failed invitation left
        // the saved name in place.
        assertEquals("keeper", new PlayerInfo("1", "1").username);
    }

    @Test
    public void noServiceIsAConnectionError() {
        assertEquals("\u8fde\u63a5\u9519\u8bef.", invite("13800138000"));
    }

    @Test
    public void cancelReturnsToTheMenu() {
        menu();
        open(7);
        waitFor(() -> emu.current() == midlet.inviteForm);
        emu.fire("\u53d6\u6d88");
        waitForMenu();
    }
}
