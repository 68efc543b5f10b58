/*
 * Runs the game's startup sequence and owns the screen handoffs. startApp shows the splash once;
 * the splash calls showLoadingScreen, which starts a LoadingCanvas thread that fills the static
 * images of DanceCanvas and then calls showGame. showGame creates the DanceCanvas if needed,
 * copies saved scores and settings from the record store into it and makes it current. The static
 * instance lets other code reach the MIDlet, and pauseApp freezes a round in progress.
 */
package lorvario;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class DJ extends MIDlet {

    static DJ instance;
    DanceCanvas game;
    SplashCanvas splashScreen;
    LoadingCanvas loadingScreen;
    /**
     * startApp may be called again after a pause, so this flag keeps a second splash from being
     * created.
     */
    boolean started = false;

    public DJ() {
        instance = this;
    }

    public void startApp() {
        if (!started) {
            started = true;

            splashScreen = new SplashCanvas(instance);

            Display.getDisplay(instance).setCurrent(splashScreen);
        }
    }

    void showLoadingScreen() {
        // The splash is no longer needed, so its reference is dropped before the garbage
        // collection hint.
        splashScreen = null;
        System.gc();

        // The null check means repeated calls create only one loading canvas and one loader
        // thread.
        if (loadingScreen == null) {
            loadingScreen = new LoadingCanvas(this);

            (new Thread(loadingScreen)).start();
            Display.getDisplay(instance).setCurrent(loadingScreen);
        }
    }

    void showGame() {
        if (game == null) {
            game = new DanceCanvas();
        }
        // Called on every show, so the game always reflects the stored record; game is non-null by
        // this point, which loadSaveData relies on.
        loadSaveData();
        Display.getDisplay(instance).setCurrent(game);
    }

    void loadSaveData() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("dance", true);
            // create the default record on first run
            if (rs.getNumRecords() == 0) {
                // Record layout is 14 bytes: three 4-byte big-endian high scores, then
                // unlockedLevel, then soundOn; a first run therefore starts with zero scores,
                // level 1 and sound on.
                byte[] arr = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1};
                rs.addRecord(arr, 0, arr.length);
            }
            // Record ids in a record store start at 1, so this is the first and only record.
            byte[] temp = rs.getRecord(1);

            // Each score is rebuilt big-endian with the bytes masked to 0..255, e.g. bytes
            // 0,0,1,44 give 256 + 44 = 300.
            game.highScores[0] = ((temp[0] & 0xFF) << 24) + ((temp[1] & 0xFF) << 16) + ((temp[2] & 0xFF) << 8) + (temp[3] & 0xFF);
            game.highScores[1] = ((temp[4] & 0xFF) << 24) + ((temp[5] & 0xFF) << 16) + ((temp[6] & 0xFF) << 8) + (temp[7] & 0xFF);
            game.highScores[2] = ((temp[8] & 0xFF) << 24) + ((temp[9] & 0xFF) << 16) + ((temp[10] & 0xFF) << 8) + (temp[11] & 0xFF);
            game.unlockedLevel = temp[12];
            game.soundOn = temp[13];
            rs.closeRecordStore();
        } catch (Exception e) {
            // On failure the fields set so far keep their values and the rest stay as they were.
            e.printStackTrace();
        }
    }

    public void pauseApp() {
        // Nothing to pause before the game canvas exists.
        if (game == null) {
            return;
        }
        // Only a round is paused here: music is controlled when soundOn is 1, and pendingMove is
        // reset to -1.
        if (game.screen == DanceCanvas.SCREEN_GAME) {
            if (game.soundOn == 1) {
                game.controlMusic(3);
            }
            game.paused = true;
            game.pendingMove = -1;
        }
    }

    public void destroyApp(boolean unconditional) {
    }

    public static void quit() {
        // destroyApp is called before notifyDestroyed, and instance is cleared last so later
        // static access fails instead of reaching a dead MIDlet.
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    static class LoadingCanvas extends Canvas implements Runnable {

        Font font;
        boolean loaded;
        private final DJ midlet;

        public LoadingCanvas(DJ midlet) {
            this.midlet = midlet;
            font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
            loaded = false;
        }

        /**
         * Paints into a fixed 240 by 301 area, not the canvas's reported size.
         */
        protected void paint(Graphics g) {
            g.setColor(0x000000);
            g.fillRect(0, 0, 240, 301);

            g.setFont(font);
            String caption = "读取游戏";
            // draw the text drop shadow
            g.setColor(0x004000);
            // The four copies offset by 2 pixels left, right, down and up form a dark outline
            // behind the green caption, centred with (240 - text width) / 2.
            g.drawString(caption, (240 - font.stringWidth(caption)) / 2 + 2, 95, Graphics.TOP | Graphics.LEFT);
            g.drawString(caption, (240 - font.stringWidth(caption)) / 2 - 2, 95, Graphics.TOP | Graphics.LEFT);
            g.drawString(caption, (240 - font.stringWidth(caption)) / 2, 97, Graphics.TOP | Graphics.LEFT);
            g.drawString(caption, (240 - font.stringWidth(caption)) / 2, 93, Graphics.TOP | Graphics.LEFT);

            // draw the text
            g.setColor(0x00FF00);
            g.drawString(caption, (240 - font.stringWidth(caption)) / 2, 95, Graphics.TOP | Graphics.LEFT);
        }

        /**
         * Images load in small batches with a repaint and a 50 ms sleep between them so the
         * loading screen gets painted while this thread works.
         */
        public void run() {
            try {
                Thread.sleep(50);
                repaint();

                // load the background graphics
                DanceCanvas.imgSky = Image.createImage("/back1.png");
                DanceCanvas.imgTile = Image.createImage("/back2.png");
                repaint();
                Thread.sleep(50);

                DanceCanvas.imgPadFrame = Image.createImage("/Bflash1.png");
                DanceCanvas.imgBarFrame = Image.createImage("/Bflash2.png");

                DanceCanvas.imgPadButtons = Image.createImage("/Cflash1.png");
                DanceCanvas.imgMeter = Image.createImage("/Cflash2.png");

                repaint();
                Thread.sleep(50);

                DanceCanvas.imgHitEffect = Image.createImage("/die.png");
                DanceCanvas.imgNote = Image.createImage("/ball.png");

                DanceCanvas.imgLevelLabels = Image.createImage("/select.png");

                repaint();
                Thread.sleep(50);

                DanceCanvas.imgTopBar = Image.createImage("/cover1.png");
                DanceCanvas.imgCursor = Image.createImage("/cover2.png");
                DanceCanvas.imgDigits = Image.createImage("/num.png");

                repaint();
                Thread.sleep(50);

                DanceCanvas.imgComboBanner = Image.createImage("/message1.png");
                DanceCanvas.imgComboText = Image.createImage("/message2.png");
                DanceCanvas.imgComboCount = Image.createImage("/message3.png");

                DanceCanvas.imgSlider = Image.createImage("/time1.png");

                DanceCanvas.imgSliderFrame = Image.createImage("/time2.png");

                DanceCanvas.imgDot = Image.createImage("/life.png");

                repaint();
                Thread.sleep(50);

                DanceCanvas.imgMenuArrow = Image.createImage("/menu1.png");

                DanceCanvas.imgButtons = Image.createImage("/menu2.png");

                DanceCanvas.imgSoftKeys = Image.createImage("/menu3.png");

                DanceCanvas.imgBlank = Image.createImage("/bar.png");

                repaint();
                Thread.sleep(50);

                DanceCanvas.imgOver = Image.createImage("/over.png");

                DanceCanvas.imgPassed = Image.createImage("/passed.png");

                DanceCanvas.imgMissBar = Image.createImage("/jindutiao1.png");

                DanceCanvas.imgPerfectBar = Image.createImage("/jindutiao2.png");

                DanceCanvas.imgGoodBar = Image.createImage("/jindutiao3.png");

                DanceCanvas.imgStar = Image.createImage("/star.png");

                repaint();
                Thread.sleep(50);

                // loaded is set before the switch so showNotify can send the user to the game if
                // this canvas is shown again later.
                loaded = true;
                midlet.showGame();
            } catch (Exception e) {
                // Any failed image load ends the thread here and the game screen is never shown by
                // it.
                e.printStackTrace();
            }
        }

        /**
         * Repeats the steps of showGame when this canvas becomes visible after loading finished,
         * keeping the user from being stranded on it.
         */
        public void showNotify() {
            if (loaded) {
                if (midlet.game == null) {
                    midlet.game = new DanceCanvas();
                }
                midlet.loadSaveData();
                Display.getDisplay(instance).setCurrent(midlet.game);
            }
            repaint();
            serviceRepaints();
        }
    }
}
