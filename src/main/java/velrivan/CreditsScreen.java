/*
 * Shows a logo with a list of text lines under it that scrolls upward, driven by its own thread.
 * The constructor wraps the given lines with two fixed lines before and two after. start launches
 * run, which advances scrollIndex and has the owning canvas repaint, calling paint. release clears
 * animThread, which also ends the run loop.
 */
package velrivan;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CreditsScreen
    implements Runnable {
    private Thread animThread = null;
    private String[] lines = null;
    private int width;
    private int height;
    private Image logo = null;
    private int frameCounter = 0;
    private Font font = null;
    private int scrollIndex = 0;
    private Canvas canvas = null;

    public CreditsScreen(String[] theContent, int scrWidth, int scrHeight,
                         Canvas canvas) {
        if (theContent.length > 0) {
            // The array holds the given lines plus four fixed ones: with 3 given lines it has 7
            // slots, the given ones at indices 2 to 4.
            lines = new String[theContent.length + 4];
        }

        lines[0] = "监制:";
        lines[1] = "周九";
        for (int i = 0; i < theContent.length; i++) {
            lines[i + 2] = theContent[i];
        }

        lines[lines.length - 2] = "基类设计:";
        lines[lines.length - 1] = "吴十";

        width = scrWidth;
        height = scrHeight;
        this.canvas = canvas;

        try {
            logo = Image.createImage("/icons/ly.png");
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    public void paint(Graphics g) {
        // 以白色的画背景
        g.setColor(0xffffff);
        g.fillRect(0, 0, width, height);

        int startX = (width - logo.getWidth()) / 2;
        // Centres a 120-pixel-tall block vertically; at height 208 this gives startY 44.
        int startY = (height - 80 - 40) / 2;

        if (logo != null) {
            g.drawImage(logo, startX, startY, 20);
        }

        g.setClip(0, 0, width, height);
        g.setFont(font);

        int currentY = startY + (logo.getHeight() + 4);
        g.setColor(0x0);
        int i = 0;

        // Draws from scrollIndex onward while the next line still ends above height - 20, keeping
        // the bottom 20 pixels free for the label drawn below.
        for (i = scrollIndex;
             (i < lines.length) &&
             ( (i - scrollIndex + 1) * font.getHeight() + currentY <
              (height - 20)); i++) {
            int stringWidth = font.stringWidth(lines[i]);
            g.drawString(lines[i], (width - stringWidth) / 2,
                       (currentY + ( (i - scrollIndex) * font.getHeight())), 20);
        }

        g.setColor(0xff0000);
        g.drawString("返回", width - 4, height - 3, Graphics.BOTTOM | Graphics.RIGHT);
        g.drawLine(width - 32, height - 2, width, height - 2);

        DnaMIDlet.instance.mainMenu.activated = false;
    }

    public int handleKey(int keyCode) {
        // Only key code -7 returns 1; every other code returns 0 and changes nothing.
        if (keyCode == -7) {
            return 1;
        }
        else {
            return 0;
        }
    }

    public void release() {
        canvas = null;
        lines = null;
        animThread = null;
        logo = null;
        font = null;
        System.gc();
    }

    public void start() {
        // A Java Thread can be started only once, so start must not be called twice while the same
        // animThread is kept.
        if (animThread == null) {
            animThread = new Thread(this);
        }

        animThread.start();
    }

    public void run() {
        Thread currentThread = Thread.currentThread();
        int lineHoldTicks = 0;

        while (currentThread == animThread) {
            try {
                long now = System.currentTimeMillis();
                // Each pass is a frame of about 100 ms. frameCounter wraps every 6 frames and
                // lineHoldTicks advances scrollIndex on every second wrap, so the list moves one
                // line per 12 frames and returns to 0 after the last line.
                if (++frameCounter >= 6) {
                    frameCounter = 0;
                    if (++lineHoldTicks > 1) {
                        lineHoldTicks = 0;
                        if (++scrollIndex >= lines.length) {
                            scrollIndex = 0;
                        }
                    }
                }

                canvas.repaint();
                canvas.serviceRepaints();

                long now2 = System.currentTimeMillis();
                long elapsed = now2 - now;
                // Waits out the rest of the 100 ms frame, or only yields if the repaint took
                // longer; exceptions are swallowed so the loop keeps running.
                if (elapsed < 100) {
                    synchronized (this) {
                        wait(100 - elapsed);
                    }
                }
                else {
                    Thread.yield();
                }
            }
            catch (Exception ex) {
            }
        }
    }
}
