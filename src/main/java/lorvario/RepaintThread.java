/*
 * Drives the game canvas's animation: every 50 ms, unless paused, it advances the canvas frame
 * counter and forces an immediate repaint.
 */
package lorvario;

public class RepaintThread extends Thread {

    DanceCanvas canvas;
    boolean paused;

    public RepaintThread(DanceCanvas canvas) {
        this.canvas = canvas;
    }

    public void run() {
        try {
            while (true) {
                if (!paused) {
                    canvas.frame++;

                    // Wraps the counter so it stays in 0..9999.
                    if (canvas.frame == 10000) {
                        canvas.frame = 0;
                    }

                    canvas.repaint();

                    canvas.serviceRepaints();
                }
                Thread.sleep(50);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
