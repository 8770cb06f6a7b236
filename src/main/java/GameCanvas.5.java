import java.util.Random;
import java.util.Timer;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// Main game canvas: screen changes, background network tasks and image loading.
public final class GameCanvas
    extends Canvas
    implements Runnable
{

    // Runs the request or loading work for the given screen on its own thread,
    // then switches to the resulting screen.
    public final void startTask(final int i)
    {
        // paused is true only while the state becomes the generic loading screen 30.
        paused = true;
        screenState = 30;
        paused = false;
        // These tasks show loading screen 31 and task 34 shows 32; all others stay on 30 until the
        // worker finishes.
        if(i == 90 || i == 11 || i == 35 || i == 91 || i == 36 || i == 43)
            screenState = 31;
        else
        if(i == 34)
            screenState = 32;
        // Image loading and network replies block, so they run on this worker while the loading
        // screen is up.
        Thread worker = new Thread()
        {
            public final void run()
            {
                try
                {
                    if(code == 90 || code == 91)
                    {
                        releaseImages();
                        try
                        {
                            // Loading progress for the loading screen, raised in steps of 20 until
                            // everything is loaded.
                            GameCanvas.bonusRound = 0;
                            if(bannerImage2 == null)
                                bannerImage2 = Image.createImage("/Battlebg.png");
                            if(backgroundImage2 == null)
                                backgroundImage2 = Image.createImage("/Background.png");
                            if(arrowImage == null)
                                arrowImage = Image.createImage("/Effectsout.png");
                            GameCanvas.bonusRound = 20;
                            if(blueBackImage == null)
                                blueBackImage = Image.createImage("/BlueBack.png");
                            if(badgeImage == null)
                                badgeImage = Image.createImage("/GoldBack.png");
                            if(bannerImage == null)
                                bannerImage = Image.createImage("/Robe.png");
                            GameCanvas.bonusRound = 40;
                            if(medalImage == null)
                                medalImage = Image.createImage("/RedFacing.png");
                            if(attackImages == null)
                            {
                                attackImages = new Image[3];
                                attackImages[0] = Image.createImage("/SiccorFight.png");
                                attackImages[1] = Image.createImage("/PaperFight.png");
                                attackImages[2] = Image.createImage("/RockFight.png");
                            }
                            if(defenseImages == null)
                            {
                                defenseImages = new Image[3];
                                defenseImages[0] = Image.createImage("/SiccorFightb.png");
                                defenseImages[1] = Image.createImage("/PaperFightb.png");
                                defenseImages[2] = Image.createImage("/RockFightb.png");
                            }
                            if(buttonFrames == null)
                            {
                                buttonFrames = new Image[3];
                                buttonFrames[0] = Image.createImage("/Effects2.png");
                                buttonFrames[1] = Image.createImage("/Effects1.png");
                                buttonFrames[2] = Image.createImage("/Effects3.png");
                            }
                            if(effectImagesB == null)
                            {
                                effectImagesB = new Image[3];
                                effectImagesB[0] = Image.createImage("/Effects2b.png");
                                effectImagesB[1] = Image.createImage("/Effects1b.png");
                                effectImagesB[2] = Image.createImage("/Effects3b.png");
                            }
                            GameCanvas.bonusRound = 60;
                            if(buttonLeftImage == null)
                                buttonLeftImage = Image.createImage("/Infoside.png");
                            if(cursorImage == null)
                                cursorImage = Image.createImage("/Marker.png");
                            if(arrowImage2 == null)
                                arrowImage2 = Image.createImage("/Effects.png");
                            if(avatarImage == null)
                                avatarImage = Image.createImage("/Cloakhide.png");
                            GameCanvas.bonusRound = 80;
                            if(logoImage == null)
                                logoImage = Image.createImage("/Talk.png");
                            if(iconImage == null)
                                iconImage = Image.createImage("/Talk2.png");
                            if(buttonRightImage == null)
                                buttonRightImage = Image.createImage("/Infoside2.png");
                            if(bannerStripImage == null)
                                bannerStripImage = Image.createImage("/Fightbg.png");
                            if(fightArrowImage == null)
                                fightArrowImage = Image.createImage("/Fightarrow.png");
                            if(arrowImages == null)
                            {
                                arrowImages = new Image[4];
                                byte pBytes[] = ImageLoader.loadBytes("/LRUD.p");
                                byte dBytes[] = ImageLoader.loadBytes("/LRUD.d");
                                // Four 7x7 frames from one .p/.d pair; array slots 1 and 2 take
                                // source frames 2 and 1, so the slot order differs from the file
                                // order.
                                arrowImages[0] = ImageLoader.createImage(7, 7, 6, dBytes, pBytes, 0, 0, 0, 0);
                                arrowImages[1] = ImageLoader.createImage(7, 7, 6, dBytes, pBytes, 0, 2, 0, 0);
                                arrowImages[2] = ImageLoader.createImage(7, 7, 6, dBytes, pBytes, 0, 1, 0, 0);
                                arrowImages[3] = ImageLoader.createImage(7, 7, 6, dBytes, pBytes, 0, 3, 0, 0);
                            }
                            GameCanvas.bonusRound = 100;
                            // Only 91 restarts the repeating request; 90 loads the same images and
                            // sends nothing.
                            if(code == 91)
                            {
                                // Pending requests and the static queue are cleared first so the
                                // repeated request does not mix with earlier traffic.
                                network.cancelPending();
                                NetworkClient.resetQueue();
                                network.sendRepeated((new StringBuffer()).append("q=200|").append(player.gameId).append("|").append(player.userId).append("|").append(platform).append("|").append(player.sessionId).append("|").append(hasSave).append("|").toString(), 10);
                            }
                        }
                        catch(Exception ex) { }
                    }
                    else
                    if(code == 43)
                    {
                        errorTimer = 0;
                        network.send((new StringBuffer()).append("q=110|").append(player.gameId).append("|").append(player.userId).append("|").append(platform).append("|").append(player.sessionId).append("|").toString());
                        handleResponse(110);
                        // A failed 110 request falls back to screen 12 and clears the flag so
                        // later requests start clean.
                        if(hasError)
                        {
                            handleJoinFailure();
                            code = 12;
                            hasError = false;
                        } else
                        {
                            code = 43;
                        }
                    }
                    else
                    if(code == 34)
                    {
                        errorTimer = 0;
                        network.send((new StringBuffer()).append("q=111|").append(player.gameId).append("|").append(player.userId).append("|").append(platform).append("|").append(player.sessionId).append("|").toString());
                        handleResponse(111);
                        if(hasError)
                        {
                            handleQueryFailure();
                        } else
                        {
                            player.saveProfile(player.profileName, player.profileData, player.profileFlags, 0, player.profileScore, player.gameId);
                            // An empty reply message sends the user to the new-user form;
                            // otherwise code becomes 35 and the block below continues.
                            if(lastMessage == "")
                                showNewUserForm();
                            else
                                code = 35;
                        }
                    }
                    else
                    if(code == 36)
                    {
                        // Set before leaving so that state 12, which the 35 block waits for,
                        // cannot be matched afterwards.
                        busyState = 11;
                        network.cancelPending();
                        network.send((new StringBuffer()).append("q=102|").append(player.gameId).append("|").append(player.userId).append("|").append(platform).append("|").append(player.sessionId).append("|").toString());
                        handleResponse(102);
                        // The connection is closed after the 102 reply is handled, and the chat
                        // buffers are emptied so a later session starts blank.
                        network.close();
                        for(int j = 0; j < 10; j++)
                            chatBuffers[j] = "";
                        code = 12;
                    }
                    // This is a separate if, not part of the chain above, so a successful 34
                    // branch that sets code to 35 runs this block in the same thread.
                    if(code == 35)
                    {
                        try
                        {
                            releaseImages();
                            if(backgroundImage2 == null)
                                backgroundImage2 = Image.createImage("/Mainlogo3.png");
                            if(arrowImages == null)
                            {
                                arrowImages = new Image[4];
                                byte pBytes[] = ImageLoader.loadBytes("/LRUD.p");
                                byte dBytes[] = ImageLoader.loadBytes("/LRUD.d");
                                arrowImages[0] = ImageLoader.createImage(7, 7, 6, dBytes, pBytes, 0, 0, 0, 0);
                                arrowImages[1] = ImageLoader.createImage(7, 7, 6, dBytes, pBytes, 0, 2, 0, 0);
                                arrowImages[2] = ImageLoader.createImage(7, 7, 6, dBytes, pBytes, 0, 1, 0, 0);
                                arrowImages[3] = ImageLoader.createImage(7, 7, 6, dBytes, pBytes, 0, 3, 0, 0);
                            }
                        }
                        catch(Exception ex) { }
                        for(int j = 0; j < 10; j++)
                            chatBuffers[j] = "";
                        hasSave = 0;
                        errorTimer = 0;
                        // Value 12 means a typed name is waiting; it is sent before the 1001
                        // request, and success returns busyState to 0.
                        if(busyState == 12)
                        {
                            if(escape(midlet.inputField.getString().trim()) != "")
                                network.send((new StringBuffer()).append("q=1004|").append(player.gameId).append("|").append(player.userId).append("|").append(platform).append("|").append(player.sessionId).append("|").append(escape(midlet.inputField.getString())).append("|").toString());
                            handleResponse(1004);
                            if(hasError)
                            {
                                // On failure the form is shown again and code 34 makes
                                // changeScreen return to that screen.
                                showNewUserForm();
                                code = 34;
                            } else
                            {
                                busyState = 0;
                            }
                        }
                        // If the name request above failed, hasError is still true here, so the
                        // 1001 step is skipped and the thread ends with code 34.
                        if(!hasError)
                        {
                            // The fixed fields 8, 0 and 0 go after the session id.
                            network.send((new StringBuffer()).append("q=1001|").append(player.gameId).append("|").append(player.userId).append("|").append(platform).append("|").append(player.sessionId).append("|8|0|0|").toString());
                            handleResponse(1001);
                            if(!hasError)
                            {
                                network.cancelPending();
                                NetworkClient.resetQueue();
                                // A new repeating 300 request replaces whatever was queued; it is
                                // only started after 1001 succeeds.
                                network.sendRepeated((new StringBuffer()).append("q=300|").append(player.gameId).append("|").append(player.userId).append("|").append(platform).append("|").append(player.sessionId).append("|0|").toString(), 10);
                            }
                            if(hasError)
                                code = 12;
                        }
                    }
                }
                catch(Exception ex) { }
                // Runs even after a swallowed exception, so the worker always ends by switching to
                // whatever code holds at that point, not necessarily the requested screen.
                changeScreen(code);
            }

            public int code;

            
            {
                
                // Copies the requested screen into the worker; run() may overwrite it so that
                // changeScreen receives the screen the request outcome calls for.
                code = i;
            }
        };
        worker.start();
    }

    
    // Stops the animation and resets the input area with the given selection.
    public final void showMenu(int selection)
    {
        animating = false;
        // Same 176x204 key area that changeScreen sets, but keeping the given selection instead of
        // 0.
        KeyInput.setArea(0, 0, 176, 204, 6, selection);
    }

    // Transition to a given screen state, release old resources,
    // load assets for the new screen.
    public final void changeScreen(int status)
    {
        // Both 90 and 91 reset the game before the shared screen change below.
        if(status == 90 || status == 91)
        {
            busyState = 0;
            resetGame();
        }
        if(status == 11)
        {
            try
            {
                // Short pauses around the startup loading let other threads run.
                Thread.currentThread();
                Thread.sleep(30L);
            }
            catch(Exception ex) { }
            String str = "";
            String str2 = null;
            try
            {
                // Player ids come from the application properties gid and uid; if reading fails,
                // the player gets whatever gid was read (empty string if none) and an empty uid.
                MIDlet mit = (MIDlet) midlet;
                str = mit.getAppProperty("gid");
                String str3 = mit.getAppProperty("uid");
                player = new PlayerInfo(str, str3);
            }
            catch(Exception e)
            {
                player = new PlayerInfo(str, "");
            }
            try
            {
                // Startup does not release images first; only missing ones are loaded.
                if(backgroundImage2 == null)
                    backgroundImage2 = Image.createImage("/Mainlogo3.png");
                if(crownImage == null)
                    crownImage = Image.createImage("/Mtitle.png");
                if(bottomBanner == null)
                    bottomBanner = Image.createImage("/Ozura.png");
                if(barImage == null)
                    barImage = Image.createImage("/Red.png");
                if(helpTabImage == null)
                    helpTabImage = Image.createImage("/Yellow.png");
                if(blueImage == null)
                    blueImage = Image.createImage("/Blue.png");
                if(arrowImages == null)
                {
                    arrowImages = new Image[4];
                    byte pBytes[] = ImageLoader.loadBytes("/LRUD.p");
                    byte dBytes[] = ImageLoader.loadBytes("/LRUD.d");
                    arrowImages[0] = ImageLoader.createImage(7, 7, 6, dBytes, pBytes, 0, 0, 0, 0);
                    arrowImages[1] = ImageLoader.createImage(7, 7, 6, dBytes, pBytes, 0, 2, 0, 0);
                    arrowImages[2] = ImageLoader.createImage(7, 7, 6, dBytes, pBytes, 0, 1, 0, 0);
                    arrowImages[3] = ImageLoader.createImage(7, 7, 6, dBytes, pBytes, 0, 3, 0, 0);
                }
            }
            catch(Exception exception)
            {
                System.out.println((new StringBuffer()).append("Image not found\n").append(exception).toString());
            }
            try
            {
                Thread.currentThread();
                Thread.sleep(30L);
            }
            catch(Exception ex) { }
            soundManager.play(-1);

            // Seeds the generator that later screens use to pick the high score tab.
            random = new Random(System.currentTimeMillis());
            // Start values spaced 90 apart.
            dragOffset = 180;
            dragState = 270;
            centerSlideY = 360;
            hintX = 450;
            tick = 0;
            System.gc();
            // After the game canvas is current, the logo image and the loop reference are dropped
            // so they can be collected.
            midlet.display.setCurrent(midlet.game);
            GameLoop.companyLogo = null;
            midlet.loop = null;
        }
        else
        if(status == 12)
        {
            cursorX = 0;
            try
            {
                releaseImages();
                if(backgroundImage2 == null)
                    backgroundImage2 = Image.createImage("/Mainlogo3.png");
                if(crownImage == null)
                    crownImage = Image.createImage("/Mtitle.png");
                if(bottomBanner == null)
                    bottomBanner = Image.createImage("/Ozura.png");
                if(barImage == null)
                    barImage = Image.createImage("/Red.png");
                if(helpTabImage == null)
                    helpTabImage = Image.createImage("/Yellow.png");
                if(blueImage == null)
                    blueImage = Image.createImage("/Blue.png");
                if(fontImageB == null)
                    fontImageB = Image.createImage("/Sword.png");
                if(cursorImage2 == null)
                    cursorImage2 = Image.createImage("/Swordcover.png");
                if(blinkImage == null)
                    blinkImage = Image.createImage("/Light.png");
                if(avatarFrames == null)
                {
                    avatarFrames = new Image[4];
                    byte pBytes[] = ImageLoader.loadBytes("/Border.p");
                    byte dBytes[] = ImageLoader.loadBytes("/Border.d");
                    for(int i = 0; i < 4; i++)
                        avatarFrames[i] = ImageLoader.createImage(34, 22, 3, dBytes, pBytes, 0, i * 2, 0, 0);
                }
                if(arrowImages == null)
                {
                    arrowImages = new Image[4];
                    byte pBytes[] = ImageLoader.loadBytes("/LRUD.p");
                    byte dBytes[] = ImageLoader.loadBytes("/LRUD.d");
                    arrowImages[0] = ImageLoader.createImage(7, 7, 6, dBytes, pBytes, 0, 0, 0, 0);
                    arrowImages[1] = ImageLoader.createImage(7, 7, 6, dBytes, pBytes, 0, 2, 0, 0);
                    arrowImages[2] = ImageLoader.createImage(7, 7, 6, dBytes, pBytes, 0, 1, 0, 0);
                    arrowImages[3] = ImageLoader.createImage(7, 7, 6, dBytes, pBytes, 0, 3, 0, 0);
                }
            }
            catch(Exception exception1)
            {
                System.out.println((new StringBuffer()).append("Image not found\n").append(exception1).toString());
            }
            // The menu list is built only on the first visit; every later visit plays the sound
            // instead.
            if(menuItems != null)
                soundManager.play(-1);
            else
                menuItems = (new String[] {
                    "\u5355\u4eba\u6e38\u620f", "\u8054\u673a\u6e38\u620f", "\u9ad8\u5206\u699c", "\u58f0\u97f3(\u5f00)", "\u516c\u53f8\u4fe1\u606f", "\u5e2e\u52a9", "Mostar\u4e3b\u9875", "\u9080\u8bf7", "\u9000\u51fa"
                });
            cursorDx = cursorDy = 0;
            dragOffset = 0;
            dragState = hintX = centerSlideY = 0;
            busy = true;
            needsRedraw = false;
            tick = 0;
            autoPlacing = false;
        }
        else
        if (status == 44)
        {
            // Help screen 44 keeps the current images and only loads its text.
            loadHelpText(status);
            choiceIndex = 0;
        }
        else
        if(status == 42 || status == 41 || status == 60 || status == 50 || status == 70)
        {
            releaseImages();
            // Screens 50 and 70 share this setup but have no help text.
            if(status != 50 && status != 70)
                loadHelpText(status);
            try
            {
                // The company logo is loaded only for screen 42, and only when it is absent.
                if(status == 42 && GameLoop.companyLogo == null)
                    GameLoop.companyLogo = Image.createImage("/CompanyLogo.i");
            }
            catch(Exception ex) { }
            dragState = 180;
            dragOffset = 0;
            cursorDx = cursorDy = 0;
            needsRedraw = true;
            // random is only created in the status 11 branch, so this screen needs that branch to
            // have run first. The remainders 0, 1 and 2 pick tabs 1, 2 and 0; Math.abs keeps
            // negative remainders in range.
            switch(Math.abs(random.nextInt() % 3))
            {
            case 0:
                highscoreTab = 1;
                break;

            case 1:
                highscoreTab = 2;
                break;

            default:
                highscoreTab = 0;
                break;
            }
            menuIndex = 0;
            scrollOffset = 0;
            try
            {
                if(backgroundImage2 == null)
                    backgroundImage2 = Image.createImage("/Mainlogo3.png");
                if(crownImage == null)
                    crownImage = Image.createImage("/Mtitle.png");
                if(avatarFrames == null)
                {
                    avatarFrames = new Image[4];
                    byte pBytes[] = ImageLoader.loadBytes("/Border.p");
                    byte dBytes[] = ImageLoader.loadBytes("/Border.d");
                    for(int i = 0; i < 4; i++)
                        avatarFrames[i] = ImageLoader.createImage(34, 22, 3, dBytes, pBytes, 0, i * 2, 0, 0);
                }
                if(arrowImages == null)
                {
                    arrowImages = new Image[4];
                    byte pBytes[] = ImageLoader.loadBytes("/LRUD.p");
                    byte dBytes[] = ImageLoader.loadBytes("/LRUD.d");
                    arrowImages[0] = ImageLoader.createImage(7, 7, 6, dBytes, pBytes, 0, 0, 0, 0);
                    arrowImages[1] = ImageLoader.createImage(7, 7, 6, dBytes, pBytes, 0, 2, 0, 0);
                    arrowImages[2] = ImageLoader.createImage(7, 7, 6, dBytes, pBytes, 0, 1, 0, 0);
                    arrowImages[3] = ImageLoader.createImage(7, 7, 6, dBytes, pBytes, 0, 3, 0, 0);
                }
                if(barImage == null)
                    barImage = Image.createImage("/Red.png");
                if(helpTabImage == null)
                    helpTabImage = Image.createImage("/Yellow.png");
                if(blueImage == null)
                    blueImage = Image.createImage("/Blue.png");
            }
            catch(Exception ex) { }
            tick = 0;
        }
        else
        if(status == 33)
        {
            // Each visit to 33 starts a new thread running this canvas's run().
            gameThread = null;
            gameThread = new Thread(this);
            gameThread.start();
        }
        else
        if(status == 35)
        {
            channelMode = true;
            menuOpen = false;
            itemIndex = 0;
            // itemIndex and pageIndex are both reset; the line above is overwritten at once.
            itemIndex = pageIndex = 0;
            pingTime = 0;
            acceptingChallenges = true;
            connectPhase = 0;
            flashTimer = 0;
            // -1 and the delays' -1 mark them as not running.
            challengeTimer = -1;
            blinkTimer = 0;
            waitingReply = false;
            abortFlag = false;
            delayA = delayB = -1;
            accepted = false;
        }
        else
        if(status == 20)
            try
            {
                // Startup logos and sound are loaded after the other images are released.
                releaseImages();
                GameLoop.companyLogo = Image.createImage("/CompanyLogo.i");
                GameLoop.companyLogo2 = Image.createImage("/CompanyLogo2.png");
                soundManager.load();
            }
            catch(Exception ex) { }
        // Screen 20 keeps the current key area; every other screen gets the full 176x204 area with
        // selection 0.
        if (status != 20)
        {
            KeyInput.setArea(0, 0, 176, 204, 6, 0);
        }
        // The state changes only after the assets are loaded, then serviceRepaints waits for the
        // paint to finish.
        screenState = status;
        repaint();
        serviceRepaints();
        System.gc();
    }

    /**
     * Drops references only, and only to the fields listed; logoImage, iconImage, arrowImage,
     * fontImageB, cursorImage2, blinkImage and fightArrowImage survive, so the null checks in the
     * loaders keep the loaded copies.
     */
    public final void releaseImages()
    {
        try
        {
            
            if (backgroundImage2 != null)
            {
                backgroundImage2 = null;
            }
            if (arrowImages != null)
            {
                // The loop bounds match the array sizes the loaders create: four arrow or avatar
                // frames, three attack or defense images.
                for(int i = 0; i < 4; i++)
                    arrowImages[i] = null;
    
                arrowImages = null;
            }
            if (attackImages != null)
            {
                for(int i = 0; i < 3; i++)
                    attackImages[i] = null;
    
                attackImages = null;
            }
            if (defenseImages != null)
            {
                for(int i = 0; i < 3; i++)
                    defenseImages[i] = null;
    
                defenseImages = null;
            }
            if (avatarFrames != null)
            {
                for(int i = 0; i < 4; i++)
                    avatarFrames[i] = null;
    
                avatarFrames = null;
            }
            if (buttonFrames != null)
            {
                buttonFrames[0] = null;
                buttonFrames[1] = null;
                buttonFrames[2] = null;
                buttonFrames = null;
            }
            if (effectImagesB != null)
            {
                effectImagesB[0] = null;
                effectImagesB[1] = null;
                effectImagesB[2] = null;
                effectImagesB = null;
            }
            if (bannerStripImage != null)
                bannerStripImage = null;
            if (buttonRightImage != null)
                buttonRightImage = null;
            if (avatarImage != null)
                avatarImage = null;
            if (arrowImage2 != null)
                arrowImage2 = null;
            if (bannerImage2 != null)
                bannerImage2 = null;
            if (blueBackImage != null)
                blueBackImage = null;
            if (badgeImage != null)
                badgeImage = null;
            if (bannerImage != null)
                bannerImage = null;
            if (medalImage != null)
                medalImage = null;
            if (buttonLeftImage != null)
                buttonLeftImage = null;
            if (helpTabImage != null)
                helpTabImage = null;
            if (cursorImage != null)
                cursorImage = null;
            if (barImage != null)
                barImage = null;
            if (bottomBanner != null)
                bottomBanner = null;
            if (blueImage != null)
                blueImage = null;
            if (avatarFrames != null)
                avatarFrames = null;
            if (contentLines != null)
                contentLines = null;
            if (crownImage != null)
                crownImage = null;
        }
        catch(Exception ex)
        {
        }
        // Collects right after unlinking so the following loads have the freed heap.
        System.gc();
    }

    public static int tick;
    public static int elapsedSeconds;
    public boolean busy = false;
    public int screenState;
    public int cursorDx = 0;
    public int cursorDy = 0;
    public static int scrollOffset;
    public int highscoreTab = 0;
    public int cursorX = 0;
    public static int gameMode;
    public static int cursorRow = 0;
    public byte menuIndex;
    public static int[][] board;
    // Loading progress, 0 to 100.
    public static int bonusRound;
    public static int boardLimit;
    public static int hintX = 0;
    public static int centerSlideY = 0;
    public static int dragState = 0;
    public static int dragOffset = 0;
    public static boolean autoPlacing;
    public byte animPhase2;
    public String[] contentLines;
    public static Image logoImage;
    public static Image iconImage;
    public static Image avatarImage;
    public static Image backgroundImage2;
    public static Image bannerImage;
    public static Image bannerImage2;
    public static Image blueBackImage;
    public static Image badgeImage;
    public static Image arrowImage;
    public static Image medalImage;
    public static Image arrowImage2;
    public static Image bottomBanner;
    public static Image crownImage;
    public static Image buttonLeftImage;
    public static Image buttonRightImage;
    public static Image cursorImage;
    public static Image barImage;
    public static Image helpTabImage;
    public static Image blueImage;
    public static Image fontImageB;
    public static Image cursorImage2;
    public static Image blinkImage;
    public static Image fightArrowImage;
    public static Image bannerStripImage;
    public String[] menuItems;
    public static Image[] arrowImages;
    public static Image[] avatarFrames;
    public static Image[] buttonFrames;
    public static Image[] effectImagesB;
    public static Image[] attackImages;
    public static Image[] defenseImages;
    public byte pageIndex = 0;
    public boolean channelMode = false;
    public Random random;
    public NetworkClient network;
    // 12 while a name typed in the input field waits to be sent.
    public byte busyState = 0;
    public String platform;
    public String chatBuffers[] = {"", "", "", "", "", "", "", "", "", ""};
    public static MusicPlayer soundManager;
    public int pingTime = 0;
    public boolean waitingReply = false;
    public boolean accepted;
    public boolean abortFlag = false;
    public int blinkTimer = 0;
    public byte itemIndex = 0;
    public int challengeTimer = -1;
    public boolean acceptingChallenges = true;
    public boolean hasError;
    public String lastMessage;
    public boolean menuOpen = false;
    public int hasSave = 0;
    public int errorTimer = 0;
    public int choiceIndex = 0;
    public int flashTimer = 0;
    public int connectPhase = 0;
    public boolean paused;
    public int delayA = -1;
    public int delayB = -1;
    public Thread gameThread;
    public PlayerInfo player;
    public MainMidlet midlet;
    public Timer timer;
    public boolean animating;
    public boolean needsRedraw;

}
