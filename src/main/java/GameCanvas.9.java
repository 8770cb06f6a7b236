import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Key handling is modal: the first active state wins, in the order challenge, delays, flash,
 * connect phase, menu, then the base list or page view.
 */
public final class GameCanvas extends Canvas implements Runnable {

    public MainMidlet midlet;

    public String contentLines[];
    public int  screenState;
    public int delayTimer;
    public  PlayerInfo player;
    public NetworkClient network;
    public String   platform;
    /**
     * Ten entries, one per list item; itemIndex indexes this array, so it must stay within 0..9.
     */
    public String   inputBuffers[] = {"","","","","","","","","",""};
    public boolean  accepted;
    public boolean  busy2;

    public String     extraInfo;
    public static int itemCount = 0;
    public int challengeTimer = -1;
    public int flashTimer = 0;
    public int connectPhase = 0;
    public boolean acceptingChallenges = true;
    public int animStep = 1;
    public int animTimer = 0;
    public boolean menuOpen = false;
    public boolean channelMode = false;
    public boolean waitingReply = false;
    public boolean abortFlag = false;
    public byte menuIndex3 = 0;
    public byte loginState = 0;
    public byte itemIndex = 0;
    public byte pageIndex = 0;
    public byte busyState = 0;
    public int pingTime = 0;
    public int blinkTimer = 0;
    public int delayA = -1;
    public int delayB = -1;
    public byte menuIndex;
    public byte animPhase2;
    public static int tick;
    public static int cellWidth;
    public static int scrollOffset;
    public static int boardOffsetY;
    public static int dragState = 0;

    /**
     * Each key press is handled by exactly one branch and then returns, so a pending challenge
     * hides every other key binding.
     */
    private void handleKey2(int keyCode) {
        int ga = this.getGameAction(keyCode);
        if (this.challengeTimer > 0) {
            // While a challenge is pending, left/right only toggles the choice; nothing is sent
            // until it is confirmed.
            if (ga == 2 || keyCode == '4' || ga == 5 || keyCode == '6') {
                this.abortFlag = !this.abortFlag;
                return;
            }
            if (keyCode == '5' || ga == 8 || keyCode ==  -21 || keyCode == 21 || keyCode ==  -23 || keyCode == 23) {
                // accepted is only set here, never cleared, so once a challenge is accepted later
                // replies also report 0.
                if (this.abortFlag) {
                    this.accepted = true;
                }
                // The last field is 0 for accepted and 1 for declined.
                this.network.send("q=3002|" + this.player.userId + "|" + this.player.sessionKey + "|" + this.platform + "|" + this.player.serverId + "|" + (this.accepted ? 0 : 1) + "|" + this.extraInfo + "|");
                this.channelMode = false;
                this.challengeTimer = 0;
                return;
            }
        } else if (this.delayA > 0 || this.delayB > 0) {
            if (keyCode ==  '5' || ga == 8 ||  keyCode ==  -21 || keyCode == 21 ||  keyCode ==  -23 || keyCode == 23 ||  keyCode ==  -22 || keyCode == 22) {
                this.delayA = 0;
                this.delayB = 0;
                // Dismissing the delay also clears waitingReply, which lets a new 3001 request be
                // sent.
                this.waitingReply = false;
                return;
            }
        } else if (this.flashTimer > 0) {
            if (keyCode ==  -22 || keyCode == 22 ||  keyCode ==  -21 || keyCode == 21 ||  keyCode ==  -23 || keyCode == 23|| keyCode ==  '5' || ga == 8) {
                this.flashTimer = 0;
                return;
            }
        } else if (this.connectPhase > 0) {
            if (keyCode ==  -22 || keyCode == 22 ||  keyCode ==  -21 || keyCode == 21 ||  keyCode ==  -23 || keyCode == 23|| keyCode ==  '5' || ga == 8 ) {
                this.connectPhase = 0;
                return;
            }
        } else if (this.menuOpen ) {
            // back key closes the menu
            if ( keyCode == -22 || keyCode == 22) {
                this.menuOpen = false;
                this.itemIndex = 0;
                return;
            }
            // up
            if (ga == 1 || keyCode == '2') {
                if (this.menuIndex3 > 0) {
                    --this.menuIndex3;
                }
                // loginState follows menuIndex3 but is clamped to 0..6 on its own, so the two can
                // diverge near the end of the menu.
                if (this.loginState > 0) {
                    --this.loginState;
                }
                return;
            }
            // down
            if (ga == 6 || keyCode == '8') {
                if (this.menuIndex3 < this.menuTitles.length - 1) {
                    ++this.menuIndex3;
                }
                if (this.loginState < 6) {
                    ++this.loginState;
                }
                return;

            }
            // confirm the selected menu entry
            if (ga == 8 || keyCode == '5' ||  keyCode ==  -21 || keyCode == 21 || keyCode ==  -23 || keyCode == 23 ) {
                // busyState records which action is in progress so later handling can tell the
                // replies and form submissions apart.
                if (this.menuIndex3 == 3) {
                    this.busyState = 6;
                    this.network.send("q=1001|" + this.player.userId + "|" + this.player.sessionKey + "|" + this.platform + "|" + this.player.serverId + "|8|2|0|");
                    this.menuOpen = false;
                    this.busy2 = true;
                    return;
                }
                if (this.menuIndex3 == 0) {
                    this.busyState = 1;
                    // The text field is limited to 50 characters with no input constraint (0 is
                    // TextField.ANY).
                    this.midlet.inputField = new TextField("\u4fe1\u606f:", "", 50, 0);
                    this.midlet.form = new Form("\u53d1\u9001\u4fe1\u606f");
                    this.midlet.form.append(this.midlet.inputField);

                    this.midlet.form.addCommand(this.midlet.sendCommand);
                    this.midlet.form.addCommand(this.midlet.cancelCommand);

                    this.midlet.form.setCommandListener(this.midlet);
                    this.midlet.display.setCurrent(this.midlet.form);
                    return;
                }
                if (this.menuIndex3 == 1) {
                    this.busyState = 2;
                    this.network.send("q=1006|" + this.player.userId + "|" + this.player.sessionKey + "|" + this.platform + "|" + this.player.serverId + "|" + (this.acceptingChallenges ? 1 : 0) + "|");
                    return;
                }
                if (this.menuIndex3 == 2) {
                    // This guard keeps a second 3001 request from being sent while the first reply
                    // is still pending.
                    if (!this.waitingReply) {
                        this.busyState = 3;
                        this.network.send("q=3001|" + this.player.userId + "|" + this.player.sessionKey + "|" + this.platform + "|" + this.player.serverId + "|0|0|");
                        this.blinkTimer = 30;
                        this.menuOpen = false;
                        this.waitingReply = true;
                        this.busy2 = true;

                    }
                    return;
                }


                if (this.menuIndex3 == 4) {
                    this.busyState = 5;
                    // Player names are limited to 6 characters.
                    this.midlet.inputField = new TextField("\u73a9\u5bb6\u540d\u79f0:", "", 6, 0);
                    this.midlet.form = new Form("\u641c\u7d22\u73a9\u5bb6");
                    this.midlet.form.append(this.midlet.inputField);
                    this.midlet.form.addCommand(this.midlet.sendCommand);
                    this.midlet.form.addCommand(this.midlet.cancelCommand);
                    this.midlet.form.setCommandListener(this.midlet);
                    this.midlet.display.setCurrent(this.midlet.form);
                    return;

                }
                if (this.menuIndex3 == 5) {
                    this.busyState = 4;
                    this.network.send("q=1002|" + this.player.userId + "|" + this.player.sessionKey + "|" + this.platform + "|" + this.player.serverId + "|8|" + this.pingTime + "|");
                    this.menuOpen = false;
                    this.busy2 = true;
                    return;
                }
                if (this.menuIndex3 == 6 || this.menuIndex3 == 7){
                            // Entry 6 gives busyState 7 and entry 7 gives 8; the cast is needed
                            // because the sum is an int.
                            this.busyState = (byte)(this.menuIndex3 + 1);
                            if (this.menuIndex3 == 6) {
                                this.midlet.form = new Form("\u52a0\u5165\u6218\u53cb");
                            } else {
                                this.midlet.form = new Form("\u53bb\u9664\u6218\u53cb");
                            }
                            // The field is prefilled with the name of the currently selected list
                            // item.
                            this.midlet.inputField = new TextField("\u73a9\u5bb6\u540d\u79f0:", this.inputBuffers[this.itemIndex], 6, 0);
                            this.midlet.form.append(this.midlet.inputField);
                            this.midlet.form.addCommand(this.midlet.sendCommand);
                            this.midlet.form.addCommand(this.midlet.cancelCommand);
                            this.midlet.form.setCommandListener(this.midlet);
                            this.midlet.display.setCurrent(this.midlet.form);
                    return;

                  }
                if (this.menuIndex3 == 8) {
                    this.busyState = 9;
                    this.network.send("q=1007|" + this.player.userId + "|" + this.player.sessionKey + "|" + this.platform + "|" + this.player.serverId + "|");
                    // Setting flashTimer makes the flash branch take the next confirm or back key.
                    this.flashTimer = 1;
                    return;
                }
                if (this.menuIndex3 == 9) {
                    this.busyState = 10;
                    this.network.send("q=1005|" + this.player.userId + "|" + this.player.sessionKey + "|" + this.platform + "|" + this.player.serverId + "|");
                    // connectPhase takes over key handling in the same way until it is dismissed.
                    this.connectPhase = 1;
                    return;
                }
                if (this.menuIndex3 == 10) {
                    this.showMenu(36);
                    return;
                }
            }
            // Unhandled keys and menu indices without a matching entry are ignored while the menu
            // is open.
            return;
        } else {
            // soft keys open the menu
            if (keyCode ==  -21 || keyCode == 21 || keyCode ==  -23 || keyCode == 23 ) {
                this.menuOpen = true;
                this.menuIndex3 = 0;
                this.loginState = 0;
                return;
            }
            // left/right toggles between the list and the page view
            if (ga == 2 || keyCode == '4' || ga == 5 || keyCode == '6') {
                this.channelMode = !this.channelMode;
                return;
            }

            // up
            if (ga == 1 || keyCode == '2') {
                if (this.channelMode) {
                    // The selection wraps: with itemCount 5, moving up from 0 selects 4.
                    --this.itemIndex;
                    if (this.itemIndex < 0) {
                        this.itemIndex = (byte)(itemCount - 1);
                    }
                    this.animStep = 1;
                    this.animTimer = 30;
                } else {
                    // pageIndex is clamped to 0..9, matching the ten input buffers.
                    --this.pageIndex;
                    if (this.pageIndex < 0) {
                        this.pageIndex = 0;
                    }
                }
                return;

            }
            // down
            if (ga == 6 || keyCode == '8') {
                if (this.channelMode) {
                    ++this.itemIndex;
                    if (this.itemIndex > itemCount - 1) {
                        this.itemIndex = 0;
                    }
                    this.animStep = 1;
                    this.animTimer = 30;
                } else {
                    ++this.pageIndex;
                    if (this.pageIndex > 9) {
                        this.pageIndex = 9;
                    }
                }
                return;
            }
            if (ga == 8 || keyCode == '5') {
                // Nothing is sent for an empty slot or while a reply is still outstanding.
                if (!this.waitingReply && this.channelMode && !this.inputBuffers[this.itemIndex].equals("")) {
                    this.network.send("q=3001|" + this.player.userId + "|" + this.player.sessionKey + "|" + this.platform + "|" + this.player.serverId + "|1|" + this.inputBuffers[this.itemIndex] + "|");
                    this.blinkTimer = 30;
                    this.waitingReply = true;
                }
                return;
            }

        }
    }

    /**
     * Back always leaves this view; the soft keys only act when screenState is 60.
     */
    private void handleScrollKey(int i) {
        if (i ==  -22 || i == 22) {
            showMenu(12);
            return;
        }
        if ((i ==  -21 || i == 21 ||i ==  -23 || i == 23) && screenState == 60) {
            showMenu(90);
            return;
        }
        int ga=this.getGameAction(i);
        if (ga == 6 || i == 56) {
            // Lines are 20 px high, 7 are visible, and each step moves 6 lines (120 px). For
            // example, with 10 lines, offset 0 gives 7 < 10 and scrolls to -120; then 13 < 10
            // fails, so scrolling stops once the last line is visible.
            if (7 - scrollOffset / 20 < this.contentLines.length) {
                scrollOffset -= 120;
            }
        } else if ((ga == 1 || i == 50) && scrollOffset < 0) {
            scrollOffset += 120;
        }
        repaint();
        // serviceRepaints forces the repaint to finish before the key event returns.
        serviceRepaints();
    }

    private void showChatForm() {

         // busyState 13 tells this chat submission apart from the menu's own chat form, which uses
         // busyState 1.
         this.busyState = 13;
        this.midlet.inputField = new TextField("\u4fe1\u606f:", "",
                50, 0);
        this.midlet.form = new Form("\u53d1\u9001\u4fe1\u606f");
        this.midlet.form.append(this.midlet.inputField);

        this.midlet.form.addCommand(this.midlet.sendCommand);
        this.midlet.form.addCommand(this.midlet.cancelCommand);


        this.midlet.form.setCommandListener(this.midlet);
        this.midlet.display.setCurrent(this.midlet.form);
    }

}
