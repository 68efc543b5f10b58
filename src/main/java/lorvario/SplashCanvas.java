/*
 * Shows two logos in turn on a white screen, then hands off to the loading screen. run advances
 * frame, repaints, sleeps 50 ms and requeues itself with callSerially, so it loops on the event
 * thread until running is false. paint reads frame to step through the stages.
 */
package lorvario;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashCanvas extends Canvas implements Runnable {

    DJ midlet;

    public SplashCanvas(DJ midlet) {
        try {
            this.midlet = midlet;
            height = 245;
            width = 240;
            stage = 1;
            frame = 0;
            running = true;
            firstPaint = true;

            logo1 = Image.createImage("/logo1.png");
            logo2 = Image.createImage("/logo2.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void run() {
        if (!running) {
            return;
        }
        try {
            // for graphics animations
            frame++;
            repaint();
            serviceRepaints();

            // a little padding so we don't spin the CPU into a frenzy
            Thread.sleep(50);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Requeued after each step; the check of running at the top ends the loop.
        Display.getDisplay(midlet).callSerially(this);
    }

    public void paint(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, width, height);

        switch (stage) {
            case 1:
                // Centering uses the fixed 245 height, not the real canvas height.
                g.drawImage(logo1, width / 2, (height - logo1.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
                // At 50 ms per step, six frames keep each logo up for roughly 300 ms.
                if (frame >= 6) {
                    frame = 0;
                    stage = 2;
                }
                break;

            case 2:

                g.drawImage(logo2, width / 2, (height - logo2.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
                if (frame >= 6) {
                    stage = 3;
                }
                break;

            // This branch can run again if another paint arrives; showLoadingScreen's null check
            // keeps that harmless.
            default:
                logo1 = null;
                logo2 = null;
                running = false;

                midlet.showLoadingScreen();
                break;
        }


        // The run loop starts only from the first paint, so animation begins once the canvas is
        // visible.
        if (firstPaint) {
            firstPaint = false;
            Display.getDisplay(midlet).callSerially(this);
        }
    }
    public Image logo1;
    public Image logo2;
    private int height;
    private int width;
    public int stage;
    int frame;
    boolean running; // set to false to exit thread when done splashing
    boolean firstPaint;
}
