import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// ---------------------------------------------------------------------------
// GameCanvas - the Canvas the game draws its screens on: title, tutorial,
// high scores, the lobby with its chat, menus and pop-up panels.
// ---------------------------------------------------------------------------
public final class GameCanvas extends Canvas implements Runnable
{
    public PlayerInfo player;
    public byte kind_index;
    public byte levelApplied;
    public byte displayedDirection;
    // frame counter driving the animations
    public static int tick;
    public static int bonusScore;
    public static int scrollY;
    public static int boardMidX;
    public static int aflag;
    public static int byte_peak = 0;
    public static int bonusRound = -1;
    public static int hintX = 0;
    public static int centerSlideY = 0;
    public static int dragState = 0;
    public static int dragOffset = 0;
    public static int byte_peak2;
    public static Graphics graphics;
    public static Image backgroundImage;
    public static Image bottomBarImage;
    public static Image titleImage;
    public static Image tileCornerLeft;
    public static Image titleBarImage;
    public static Image cursorImage;
    public static Image blinkImage;
    public static Image byte_image3;
    public static Image gridImage;
    public static Image turnGlowImage;
    public static Image turnBarImage;
    public static Image[] arrowImages;
    public static Image[] cornerImages;
    public static boolean autoPlacing;
    public String[] contentLines;
    public String[] menuItems;
    public boolean animating;
    public int screenState;
    public int cursorDx = 0;
    public int cursorDy = 0;
    public int highscoreTab = 0;
    public int cursorX = 0;
    public int alignMode;
    public int countdown;
    public int aliveCount;
    public NetworkClient network;
    public String platform;
    public int bonus = 0;
    /**
     * drawMainMenu reads entries pageIndex through 9, so this array must keep ten entries.
     */
    public String[] chatBuffers = {"", "", "", "", "", "", "", "", "", ""};
    public boolean busy2;
    public String lastMessage;
    public String extraInfo;
    public int roomNo = 0;
    public int wins = 0;
    public int matches = 0;
    public int winRate = 0;
    public int maxPlayers = 0;
    public int challengeTimer = -1;
    public int joinMode = -1;
    public String[] friendNames;
    public int[] friendIds;
    public int choiceIndex = 0;
    public int msgLimit;
    public int flipScreen = 0;
    public int connectPhase = 0;
    public boolean acceptingChallenges = true;
    public boolean menuOpen = false;
    public boolean channelMode = false;
    public boolean waitingReply = false;
    public boolean abortFlag = false;
    public byte menuIndex3 = 0;
    public byte loginState = 0;
    public byte pageIndex = 0;
    public byte busyState = 0;
    public int blinkTimer = 0;
    /**
     * Pop-up phase counters (delayA, delayB, challengeTimer, and also flipScreen and
     * connectPhase): 0 or below draws nothing, 1 to 4 grow a bar and advance one step a frame, and
     * 5 holds the panel.
     */
    public int delayA = -1;
    public int bannerTimer = 0;
    public int delayB = -1;
    public boolean screenFlashA = false;

    private void drawMessageLines(String text[])
    {
        // The turn banner shows for aliveCount frames, using one per call, and only while
        // countdown is 0 and screenFlashA is false.
        if(aliveCount > 0 && countdown == 0 && !screenFlashA)
        {
            for(int i = 0; i < 4; i++)
                graphics.drawImage(turnBarImage, i * 44, 89, 20);
            // The two glow copies move 20 and 5 px per tick and wrap at the 176 px width. The four
            // 44 px bar tiles span exactly that width.
            graphics.drawImage(turnGlowImage, tick * 20 % 176, 92, 20);
            graphics.drawImage(turnGlowImage, tick * 5 % 176, 92, 20);
            TextDrawer.drawOutlined("\u8F6E\u5230\u60A8", 88, 97, 3, 1);
            aliveCount--;
        }
        // alignMode 0 centres both lines on x = 88; any other value starts them at x = 40. An
        // empty text[1] moves the first line down 7 px. text[1] must not be null while text[0] is
        // set, because equals is called on it.
        if(text[0] != null)
            TextDrawer.drawOutlined(text[0], alignMode != 0 ? 40 : 88, 172 + (text[1].equals("") ? 7 : 0), 2, alignMode == 0 ? 1 : 0);
        if(text[1] != null)
            TextDrawer.drawOutlined(text[1], alignMode != 0 ? 40 : 88, 192, 2, alignMode == 0 ? 1 : 0);
    }

    private void drawGame()
    {
        // Anchor 17 is TOP|HCENTER and 88 is half the 176 px width, so these images are centred.
        graphics.drawImage(backgroundImage, 88, 0, 17);
        graphics.drawImage(bottomBarImage, 88, 194, 17);
        if(screenState == 11)
        {
            graphics.drawImage(titleImage, 88, 3 - hintX, 17);
            graphics.drawImage(titleBarImage, 4 + dragState, 62, 20);
            graphics.drawImage(tileCornerLeft, 171 - dragOffset, 77, 24);
            graphics.drawImage(cursorImage, 83, 76 + centerSlideY, 17);
            // wobble the caption around a small square
            if(cursorDx == 0 && cursorDy == 0)
            {
                cursorDy++;
                cursorDx--;
            } else
            if(cursorDx == -1 && cursorDy == 1)
            {
                cursorDy--;
                cursorDy--;
                cursorDx++;
            } else
            if(cursorDx == 0 && cursorDy == -1)
            {
                cursorDy++;
                cursorDx--;
            } else
            if(cursorDx == -1 && cursorDy == 0)
            {
                cursorDx++;
                cursorDx++;
                cursorDy++;
            } else
            if(cursorDx == 1 && cursorDy == 1)
            {
                cursorDx--;
                cursorDy--;
            }
            // The key prompt appears only once tick passes 12.
            if(tick > 12)
                TextDrawer.drawOutlined("\u4EFB\u610F\u952E", 88 + cursorDx, 164 + cursorDy, 2, 1);
            // slide the title pieces into place
            if(dragState > 0)
                dragState -= 46;
            else
            if(dragState < 0)
                dragState = 0;
            if(dragOffset > 0)
                dragOffset -= 46;
            else
            if(dragOffset < 0)
                dragOffset = 0;
            if(centerSlideY > 0)
                centerSlideY -= 46;
            else
            if(centerSlideY < 0)
                centerSlideY = 0;
            // hintX lifts the title by that many pixels, and below 180 it loses one extra pixel a
            // frame: 270 → 225 → 180 → 134 → 88 → 42 → -4 → 0.
            if(hintX > 0)
            {
                hintX -= 45;
                if(hintX < 180)
                    hintX--;
            } else
            if(hintX < 0)
                hintX = 0;
        } else
        {
            // Four-frame cycle (0,0) → (0,1) → (1,1) → (1,0) → (0,0). The offsets are shared with
            // the title wobble, and a pair off this cycle stays put.
            if(tick % 1 == 0)
                if(cursorDx == 0 && cursorDy == 0)
                    cursorDy++;
                else
                if(cursorDx == 0 && cursorDy == 1)
                    cursorDx++;
                else
                if(cursorDx == 1 && cursorDy == 1)
                    cursorDy--;
                else
                if(cursorDx == 1 && cursorDy == 0)
                    cursorDx--;
            graphics.drawImage(titleImage, 88, 3, 17);
            graphics.drawImage(titleBarImage, 4 + dragState, 62, 20);
            graphics.drawImage(tileCornerLeft, 171 - dragOffset, 77, 24);
            graphics.drawImage(cursorImage, 83, 76 + centerSlideY, 17);
            graphics.drawImage(blinkImage, 0, 160, 20);
            TextDrawer.drawOutlined(menuItems[displayedDirection], 88, 174, 2, 1);
            // While cursorX is 90, gridImage flashes for 3 of every 15 ticks at x = 46, 81 or 116,
            // stepping with tick % 3.
            if(cursorX == 90 && tick % 15 < 3)
                graphics.drawImage(gridImage, 46 + tick % 3 * 35, 170, 20);
            graphics.drawImage(byte_image3, 44 + cursorX, 168, 20);
        }
    }

    private static void drawBorder() {
        graphics.setColor(157, 0, 0);
        graphics.drawRect(1, 1, 173, 201);
        graphics.drawRect(4, 4, 167, 195);
        graphics.setColor(237, 0, 0);
        graphics.drawRect(2, 2, 171, 199);
        graphics.drawRect(3, 3, 170, 198);
        graphics.setColor(255, 155, 155);
        graphics.drawRect(2, 2, 170, 198);
        graphics.setColor(170, 0, 0);
        graphics.fillRect(5, 5, 166, 25);
        graphics.fillRect(9, 31, 160, 1);
        graphics.fillRect(9, 33, 160, 1);
        graphics.fillRect(9, 196, 160, 3);
        graphics.fillRect(9, 194, 160, 1);
        graphics.setColor(255, 181, 181);
        graphics.fillRect(9, 30, 160, 1);
        graphics.fillRect(9, 32, 160, 1);
        graphics.fillRect(9, 197, 160, 1);
        graphics.fillRect(9, 195, 160, 1);
        // Anchors 20, 24, 36 and 40 are TOP|LEFT, TOP|RIGHT, BOTTOM|LEFT and BOTTOM|RIGHT, so
        // cornerImages 0, 2, 3 and 1 hang inward at the top-left, top-right, bottom-left and
        // bottom-right.
        graphics.drawImage(cornerImages[0], 5, 29, 20);
        graphics.drawImage(cornerImages[2], 171, 29, 24);
        graphics.drawImage(cornerImages[3], 5, 199, 36);
        graphics.drawImage(cornerImages[1], 171, 199, 40);
    }

    private void drawTutorial()
    {
        graphics.setColor(255, 245, 214);
        graphics.fillRect(0, 0, 176, 204);
        TextDrawer.drawOutlined("\u6559\u7A0B", 88, 10, 3, 1);
        for(int line = choiceIndex * 7; line < choiceIndex * 7 + 7; line++)
            TextDrawer.drawOutlined(contentLines[line], 88, 40 + (line - choiceIndex * 7) * 20, 1, 1);

        // The arrow left of the page number is hidden on page 0, the one right of it on page 1.
        // tick % 2 nudges each by 1 px.
        if(choiceIndex != 0)
            graphics.drawImage(arrowImages[3], 78 - tick % 2, 196, 40);
        if(choiceIndex != 1)
            graphics.drawImage(arrowImages[2], 98 + tick % 2, 196, 36);
        TextDrawer.drawOutlined((new StringBuffer()).append(choiceIndex + 1).append("/2").toString(), 88, 189, 1, 1);
        TextDrawer.drawOutlined("\u7EE7\u7EED", 176, 189, 1, 2);
    }

    private void drawRegisterSuccess()
    {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, 176, 204);
        drawShadowText("\u6210\u529F\u6CE8\u518C", 88, 102, 33);
        drawShadowText("\u4EFB\u610F\u952E", 88, 184, 33);
    }

    private void drawHighscores()
    {
        graphics.drawImage(backgroundImage, 88, 0, 17);
        drawBorder();
        TextDrawer.drawOutlined("\u9AD8\u5206\u699C", 88, 10, 3, 1);
        // highscoreTab 0, 1 and any other value pick cursorImage, titleBarImage and
        // tileCornerLeft. Anchor 40 is BOTTOM|RIGHT, so a positive dragState moves the image in
        // from the right edge.
        graphics.drawImage(highscoreTab != 0 ? highscoreTab != 1 ? tileCornerLeft : titleBarImage : cursorImage, 176 - dragState, 183, 40);
        // While dragOffset is below 12, dragState slides to 0 at 46 px a frame, and dragOffset
        // then counts frames at rest. From 12 on, dragState goes 0 → 5 → -41 → -87, so x = 176 -
        // dragState grows and the image leaves to the right until these fields are reset.
        if(animating)
            if(dragOffset < 12)
            {
                if(dragState > 0)
                    dragState -= 46;
                else
                if(dragState <= 0)
                {
                    dragState = 0;
                    dragOffset++;
                }
            } else
            if(dragOffset >= 12)
                if(dragState == 0)
                    dragState += 5;
                else
                    dragState -= 46;
        if(cursorDx == 0 && cursorDy == 0)
        {
            cursorDy++;
            cursorDx--;
        } else
        if(cursorDx == -1 && cursorDy == 1)
        {
            cursorDy--;
            cursorDy--;
            cursorDx++;
        } else
        if(cursorDx == 0 && cursorDy == -1)
        {
            cursorDy++;
            cursorDx--;
        } else
        if(cursorDx == -1 && cursorDy == 0)
        {
            cursorDx++;
            cursorDx++;
            cursorDy++;
        } else
        if(cursorDx == 1 && cursorDy == 1)
        {
            cursorDx--;
            cursorDy--;
        }
        TextDrawer.drawOutlined("\u6BD4\u8D5B\u5F97\u5206:", 20, 70, 1, 0);
        TextDrawer.drawOutlined(String.valueOf(player.matchScore), 45 + cursorDx, 90 + cursorDy, 2, 1);
        TextDrawer.drawOutlined("\u5F97\u5206:", 20, 125, 1, 0);
        TextDrawer.drawOutlined(String.valueOf(player.score), 45 + cursorDx, 145 + cursorDy, 2, 1);
        if(autoPlacing && bonusScore > 0)
        {
            // Centre 45 plus half the number's width is its right edge; starting at 55 leaves a 10
            // px gap.
            TextDrawer.drawOutlined("(+1)", 55 + TextDrawer.stringWidth(String.valueOf(player.matchScore), 2) / 2, 90, 2, 0);
            TextDrawer.drawOutlined((new StringBuffer()).append("(+").append(bonusScore).append(")").toString(), 55 + TextDrawer.stringWidth(String.valueOf(player.score), 2) / 2, 145, 2, 0);
        }
        TextDrawer.drawOutlined("\u8FD4\u56DE", 173, 191, 2, 2);
    }

    private void drawMainMenu()
    {
        graphics.drawImage(backgroundImage, 88, 0, 17);
        graphics.setColor(255, 83, 83);
        graphics.drawRect(1, 1, 173, 201);
        graphics.fillRect(115, 1, 1, 180);
        graphics.fillRect(1, 183, 174, 1);
        graphics.fillRect(116, 1, 1, 183);
        graphics.setColor(128, 0, 0);
        graphics.drawRect(2, 2, 113, 180);
        graphics.drawRect(117, 2, 56, 180);
        graphics.drawRect(2, 184, 171, 17);
        drawFramedBox(3, 3, 111, 20, "\u9891\u9053", !channelMode);
        drawFramedBox(118, 3, 54, 20, "\u6311\u6218\u8005", channelMode);
        msgLimit = 21;
        // Clamping pageIndex to 0..8 means at least the last two chat buffers are drawn. msgLimit
        // is the running y, starting at 21 below the tabs, and each paragraph returns the y for
        // the next one.
        if(pageIndex <= 0)
            pageIndex = 0;
        else
        if(pageIndex > 8)
            pageIndex = 8;
        for(int line = pageIndex; line < 10; line++)
            msgLimit = drawParagraph(chatBuffers[line], 7, msgLimit, 1);

        if(menuOpen)
        {
            graphics.setColor(255, 245, 214);
            graphics.fillRect(0, 0, 113, 201);
            graphics.setColor(197, 0, 0);
            graphics.drawRect(1, 1, 112, 200);
            TextDrawer.drawOutlined("\u83DC\u5355", 30, 9, 3, 0);
            // Seven rows are shown starting at index menuIndex3 - loginState, and loginState is
            // the highlighted row. menuTitles therefore needs at least menuIndex3 - loginState + 7
            // entries. The highlighted row is drawn a second time in style 2 over its box.
            for(int i = 0; i < 7; i++)
            {
                TextDrawer.drawOutlined(menuTitles[i + (menuIndex3 - loginState)], 5, 46 + 20 * i, 1, 0);
                if(i == loginState)
                {
                    graphics.drawRect(3, 37 + 20 * i, 108, 20);
                    TextDrawer.drawOutlined(menuTitles[i + (menuIndex3 - loginState)], 5, 46 + 20 * i, 2, 0);
                }
            }
            if(arrowImages != null)
            {
                if(menuIndex3 > 0)
                    graphics.drawImage(arrowImages[0], 56, 28, 17);
                if(menuIndex3 < menuTitles.length - 1)
                    graphics.drawImage(arrowImages[1], 56, 182, 17);
            }
        }
        drawListItems();
        // Phases 1 to 3 grow the bar 20 px a frame and advance by themselves. Phase 4 holds the
        // panel with the loading text until another value is set, and phase 5 shows the stats.
        if(flipScreen > 0)
            if(flipScreen < 5)
            {
                if(flipScreen < 4)
                {
                    graphics.setColor(170, 0, 0);
                    graphics.fillRect(21, 102 - flipScreen * 10, 134, flipScreen * 20);
                    flipScreen++;
                } else
                {
                    drawPanel(21, 32, 134, 140);
                }
                TextDrawer.drawOutlined("\u8BFB\u53D6\u4E2D...", 88, 102, 2, 1);
            } else
            if(flipScreen == 5)
            {
                drawPanel(21, 32, 134, 140);
                TextDrawer.drawOutlined(lastMessage, 88, 40, 2, 1);
                TextDrawer.drawOutlined("\u6BD4\u8D5B:", 29, 68, 2, 0);
                TextDrawer.drawOutlined(String.valueOf(matches), 147, 68, 2, 2);
                TextDrawer.drawOutlined("\u83B7\u80DC:", 29, 88, 2, 0);
                TextDrawer.drawOutlined(String.valueOf(wins), 147, 88, 2, 2);
                TextDrawer.drawOutlined("\u5F97\u5206:", 29, 108, 2, 0);
                TextDrawer.drawOutlined(String.valueOf(roomNo), 147, 108, 2, 2);
                TextDrawer.drawOutlined("\u80DC\u7387:", 29, 128, 2, 0);
                TextDrawer.drawOutlined(String.valueOf(winRate), 147, 128, 2, 2);
                TextDrawer.drawOutlined("\u70B9\u6570:", 29, 148, 2, 0);
                TextDrawer.drawOutlined(String.valueOf(bonus), 147, 148, 2, 2);
            }
        // Same phases as flipScreen, with the bar growing 40 px a frame. At phase 3 it is 120 px
        // tall from y = 42, inside the 160 px panel at y = 22.
        if(connectPhase > 0)
            if(connectPhase < 5)
            {
                if(connectPhase < 4)
                {
                    graphics.setColor(170, 0, 0);
                    graphics.fillRect(21, 102 - connectPhase * 20, 134, connectPhase * 40);
                    connectPhase++;
                } else
                {
                    drawPanel(21, 22, 134, 160);
                }
                TextDrawer.drawOutlined("\u8FDE\u63A5\u4E2D...", 88, 102, 2, 1);
            } else
            if(connectPhase == 5)
            {
                drawPanel(21, 22, 134, 160);
                TextDrawer.drawOutlined("\u524D5\u540D", 88, 31, 3, 1);
                // friendNames and friendIds need at least five entries.
                for(int i = 0; i < 5; i++)
                {
                    TextDrawer.drawOutlined((new StringBuffer()).append(i + 1).append(". ").toString(), 29, 58 + i * 20, 2, 0);
                    TextDrawer.drawOutlined(friendNames[i], 48, 58 + i * 20, 2, 0);
                    TextDrawer.drawOutlined(String.valueOf(friendIds[i]), 147, 58 + i * 20, 2, 2);
                }

                TextDrawer.drawOutlined((new StringBuffer()).append("\u60A8\u6392\u884C ").append(maxPlayers).toString(), 88, 163, 2, 1);
            }
        if(busy2 || busyState == 2)
        {
            drawPanel(28, 82, 120, 40);
            // tick % 3 of 0, 1 and 2 gives one, two and three dots.
            TextDrawer.drawOutlined(busy2 ? "\u641C\u7D22\u4E2D" : (new StringBuffer()).append("\u66FF\u6362\u4E2D").append(tick % 3 != 0 ? tick % 3 != 1 ? "..." : ".." : ".").toString(), 88, 97, 2, 1);
        }
        // delayB, delayA and challengeTimer grow a bar 10 px a frame around y = 102. At 5 they
        // draw a 60 px panel at y = 72, and that panel closes only on a frame where bannerTimer
        // equals 1.
        if(delayB > 0)
            if(delayB < 5)
            {
                graphics.setColor(170, 0, 0);
                graphics.fillRect(21, 102 - delayB * 5, 134, delayB * 10);
                delayB++;
            } else
            if(delayB == 5)
            {
                drawPanel(21, 72, 134, 60);
                TextDrawer.drawOutlined("\u6E38\u620F\u5F00\u59CB\u4E2D...", 28, 97, 2, 0);
                if(bannerTimer == 1)
                    delayB = 0;
            }
        if(delayA > 0)
            if(delayA < 5)
            {
                graphics.setColor(170, 0, 0);
                graphics.fillRect(21, 102 - delayA * 5, 134, delayA * 10);
                delayA++;
            } else
            if(delayA == 5)
            {
                drawPanel(21, 72, 134, 60);
                if(joinMode == 2)
                {
                    TextDrawer.drawOutlined("\u9080\u8BF7\u8D85\u65F6", 28, 97, 2, 0);
                } else
                {
                    TextDrawer.drawOutlined((new StringBuffer()).append(extraInfo).append(" \u5DF2").append(joinMode != 0 ? "\u62D2\u7EDD" : "\u63A5\u53D7").toString(), 28, 87, 2, 0);
                    TextDrawer.drawOutlined("\u6311\u6218!", 28, 112, 2, 0);
                }
                if(bannerTimer == 1)
                {
                    // Closing this panel also clears waitingReply, so the status line leaves its
                    // waiting text.
                    delayA = 0;
                    waitingReply = false;
                }
            }
        if(challengeTimer > 0)
            if(challengeTimer < 5)
            {
                graphics.setColor(170, 0, 0);
                graphics.fillRect(21, 102 - challengeTimer * 5, 134, challengeTimer * 10);
                challengeTimer++;
            } else
            if(challengeTimer == 5)
            {
                drawPanel(21, 72, 134, 60);
                // accept / refuse buttons, the chosen one drawn pressed
                graphics.setColor(abortFlag ? 121 : 255, abortFlag ? 0 : 174, abortFlag ? 0 : 174);
                graphics.fillRect(28, 110, 53, 1);
                graphics.fillRect(28, 110, 1, 13);
                graphics.fillRect(93, 123, 53, 1);
                graphics.fillRect(146, 110, 1, 14);
                graphics.setColor(abortFlag ? 255 : 121, abortFlag ? 174 : 0, abortFlag ? 174 : 0);
                graphics.fillRect(28, 123, 53, 1);
                graphics.fillRect(81, 110, 1, 14);
                graphics.fillRect(93, 110, 53, 1);
                graphics.fillRect(93, 110, 1, 13);
                TextDrawer.drawOutlined((new StringBuffer()).append(extraInfo).append(" \u6311\u6218\u4F60!").toString(), 28, 85, 2, 0);
                TextDrawer.drawOutlined("\u63A5\u53D7", 30, 112, abortFlag ? 2 : 1, 0);
                TextDrawer.drawOutlined("\u62D2\u7EDD", 146, 112, abortFlag ? 1 : 2, 2);
                // If bannerTimer reaches 1 while the prompt is still open, a 3002 request with the
                // field 1 and extraInfo is sent without any key press, and the prompt closes.
                if(bannerTimer == 1)
                {
                    network.send((new StringBuffer()).append("q=3002|").append(player.userId).append("|").append(player.sessionId).append("|").append(platform).append("|").append(player.serverId).append("|1|").append(extraInfo).append("|").toString());
                    challengeTimer = 0;
                }
            }
        if(!menuOpen)
        {
            // While blinkTimer counts down, the status line shows on even values only; once it
            // reaches 0 it stays on.
            if(blinkTimer % 2 == 0)
                TextDrawer.drawOutlined((new StringBuffer()).append("\u72B6\u6001 : ").append(waitingReply ? "\u7B49\u5F85\u4E2D..." : acceptingChallenges ? "\u63A5\u53D7\u6311\u6218" : "\u62D2\u7EDD\u6311\u6218").toString(), 88, 191, 2, 1);
            if(blinkTimer > 0)
                blinkTimer--;
            TextDrawer.drawOutlined("?", 7, 192, 2, 0);
        }
    }

    /**
     * The fill comes first, then four outlines each inset 1 px. drawRect covers w + 1 by h + 1
     * pixels, so drawPanel(21, 72, 134, 60) fills x 21..154 and outlines to 155.
     */
    private static void drawPanel(int x, int y, int w, int h)
    {
        graphics.setColor(170, 0, 0);
        graphics.fillRect(x, y, w, h);
        graphics.setColor(157, 0, 0);
        graphics.drawRect(x, y, w, h);
        graphics.setColor(255, 155, 155);
        graphics.drawRect(x + 1, y + 1, w - 2, h - 2);
        graphics.setColor(237, 0, 0);
        graphics.drawRect(x + 2, y + 2, w - 4, h - 4);
        graphics.setColor(128, 0, 0);
        graphics.drawRect(x + 3, y + 3, w - 6, h - 6);
    }

    // breaks the text at spaces into centred lines of at most about 14 characters
    private static void drawWrappedText(String text)
    {
        int len = text.length();
        int index = 0;
        int y = 72;
        try
        {
            while(index < len)
                if(index + 14 < len)
                {
                    // The break falls at the last space at or before index + 14, and that space is
                    // dropped. With spaces at 10 and 20 in 30 characters, the lines are 0..9 and
                    // 11..19, then the rest from 21. Lines are 20 px apart from y = 72.
                    int space = text.lastIndexOf(32, index + 14);
                    TextDrawer.drawOutlined(text.substring(index, space), 88, y, 2, 1);
                    index = space + 1;
                    y += 20;
                } else
                {
                    TextDrawer.drawOutlined(text.substring(index), 88, y, 2, 1);
                    index = len;
                }

            graphics.setClip(0, 0, 176, 204);
        }
        catch(Exception e) { }
    }

}
