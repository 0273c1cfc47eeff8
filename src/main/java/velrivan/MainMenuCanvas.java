/*
 * Plays a two-stage startup animation and then shows a main menu of one entry at a time on a
 * 176x208 full-screen canvas. A background thread started by the constructor advances `stage` and
 * `frameCount` about every 100 ms. In stages 0 and 1 it draws into an off-screen buffer that paint
 * copies to the screen. From stage 2 on, paint draws the menu directly, and key presses change the
 * selected entry. A move sets an arrow offset and the `moving` flag, and the thread clears both a
 * couple of frames later. While `DnaMIDlet.instance` holds a help or credits screen, that screen
 * takes over painting and keys.
 */
package velrivan;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MainMenuCanvas extends FullCanvas implements Runnable {

        /**
         * Off-screen image of screen size that the stage 0 and 1 animation draws into; paint
         * copies it whole while stage is 1 or less.
         */
        private Image backBuffer;
        private Image backgroundImage;
        private Image selectImage;
        private Image animImage;
        private Graphics bufferGraphics;
        /**
         * Target length of one loop iteration in milliseconds; run waits out whatever part of it
         * the frame's work did not use.
         */
        private int frameDelay = 100;
        private Thread loopThread;
        public boolean running = true;
        /**
         * Only one entry is shown at a time, picked by selectedIndex, and selectItem acts by
         * position, so the order of these entries fixes what each one does.
         */
        private String[] menuItems = new String[]{
                "\u7ee7\u7eed\u6e38\u620f", " \u5f00    \u59cb ", " \u5e2e    \u52a9 ", " \u5173    \u4e8e ", " \u9000    \u51fa "
        };
        /**
         * 0 is the logo animation, 1 is the clip-window reveal, and anything higher is the
         * interactive menu.
         */
        public int stage;
        private int selectedIndex;
        private Font menuFont;
        /**
         * Horizontal pixel shift of the right arrow after a move to the next entry; the left arrow
         * uses leftArrowOffset the same way.
         */
        private int rightArrowOffset;
        private int leftArrowOffset;
        /**
         * Set by a move key and cleared by the loop, so a second move key is ignored until the
         * arrow shift of the first has been undone.
         */
        private boolean moving = false;
        /**
         * Latches after the first selection, so repeated select keys trigger at most one action.
         */
        boolean activated = false;
        /**
         * Per-stage frame counter; it is reset to 0 on each stage change and then bumped to 1 at
         * the end of the same iteration, which is why each stage loads its images when it is 1.
         */
        public int frameCount = 0;

        /**
         * Starting at stage 2 skips the animation and goes straight to the menu.
         */
        public MainMenuCanvas(int stage) {
                this.stage = stage;
                // The menu stage loads its images only when frameCount is 1, so starting with
                // frameCount 2 skips that load and the images are loaded here instead; load
                // failures are swallowed.
                if (stage == 2) {
                        frameCount = 2;
                        this.backgroundImage = null;
                        try {
                                this.backgroundImage = Image.createImage("/icons/back.png");
                                this.selectImage = Image.createImage("/icons/select.png");
                        } catch (Exception e) {
                        }

                }
                try {
                        // Without a saved game the "continue" entry is skipped
                        if (!DnaMIDlet.instance.hasSavedGame) {
                                selectedIndex = 1;
                        }
                        // The buffer must exist before the thread starts, because run draws into
                        // bufferGraphics from its first frames.
                        createBuffer();
                        menuFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                        startThread();
                } catch (Exception e) {
                        e.printStackTrace();
                }
        }

        public void startThread() {
                loopThread = new Thread(this);
                loopThread.start();
        }

        /**
         * Buffer size matches the 176x208 rectangle that run clears on each frame.
         */
        private void createBuffer()
                throws Exception {
                backBuffer = Image.createImage(176, 208);
                bufferGraphics = backBuffer.getGraphics();
        }

        public void onIdle() {
        }

        /**
         * Keys do nothing during the startup stages. In the menu, an open help or credits screen
         * gets them first, and a handleKey result of 1 closes that screen.
         */
        protected void keyPressed(int keyCode) {
                try {
                        if (stage > 1) {
                                if (DnaMIDlet.instance.helpScreen != null) {
                                        if (DnaMIDlet.instance.helpScreen.handleKey(keyCode) == 1) {
                                                DnaMIDlet.instance.helpScreen.release();
                                                DnaMIDlet.instance.helpScreen = null;
                                                System.gc();
                                        }
                                        repaint();
                                } else if (DnaMIDlet.instance.creditsScreen != null) {
                                        if (DnaMIDlet.instance.creditsScreen.handleKey(keyCode) == 1) {
                                                DnaMIDlet.instance.creditsScreen.release();
                                                DnaMIDlet.instance.creditsScreen = null;
                                                System.gc();
                                        }
                                        repaint();
                                } else {
                                        // Codes -6 and -5 and the FIRE constant select, -4 moves
                                        // to the next entry, and -3 moves to the previous one;
                                        // there is no wrap-around at either end.
                                        switch (keyCode) {
                                                case -6:
                                                case -5:
                                                case Canvas.FIRE:
                                                        selectItem(keyCode);
                                                        this.repaint();
                                                        break;
                                                case -4:

                                                        // For example, from entry 3 a -4 press gives entry 4
                                                        // with the right arrow shifted 2 px outward, and a
                                                        // further -4 is then ignored because 4 is the last
                                                        // index.
                                                        if (this.selectedIndex < (this.menuItems.length - 1) && this.moving == false) {
                                                                selectedIndex += 1;
                                                                rightArrowOffset = 2;
                                                                leftArrowOffset = 0;
                                                                moving = true;
                                                        }
                                                        break;
                                                case -3:
                                                        if (selectedIndex > 0 && moving == false) {
                                                                selectedIndex -= 1;
                                                                rightArrowOffset = 0;
                                                                leftArrowOffset = -2;
                                                                moving = true;
                                                                if (!DnaMIDlet.instance.hasSavedGame) {
                                                                        // Landing on entry 0 without a saved game snaps
                                                                        // back to 1 and drops the move, so entry 0 cannot be
                                                                        // reached then.
                                                                        if (selectedIndex + 1 == 1) {
                                                                                selectedIndex = 1;
                                                                                moving = false;
                                                                        }
                                                                }
                                                        }
                                                        break;
                                                default:
                                                        break;
                                        }
                                }
                        }
                } catch (Exception e) {
                }
        }

        /**
         * Acts on selectedIndex; keyCode plays no part in the choice. Entries 0 and 1 start the
         * game with 0 or 1, entry 2 opens help, entry 3 opens credits, and entry 4 exits.
         */
        public void selectItem(int keyCode) {
                if (activated) {
                        return;
                }
                activated = true;

                if (selectedIndex == 0) {
                        // Clearing loopThread makes run's loop condition fail, so the animation
                        // thread ends before the game takes over.
                        loopThread = null;
                        System.gc();
                        DnaMIDlet.instance.startGame(0);
                } else if (selectedIndex == 1) {
                        loopThread = null;
                        System.gc();
                        DnaMIDlet.instance.startGame(1);
                } else if (selectedIndex == 2) {
                        DnaMIDlet.instance.showHelp(this);
                        this.repaint();
                } else if (selectedIndex == 3) {
                        DnaMIDlet.instance.showCredits();
                        this.repaint();
                } else if (selectedIndex == 4) {
                        DnaMIDlet.exitApp();
                }
        }

        /**
         * Nulling loopThread also stops run at its next loop check; the images, font and strings
         * are dropped so they can be collected.
         */
        public void releaseResources() {
                this.loopThread = null;
                backBuffer = null;
                backgroundImage = null;
                bufferGraphics = null;
                this.menuItems = null;
                this.selectImage = null;
                this.menuFont = null;
                this.animImage = null;
                System.gc();
        }

        /**
         * Runs until loopThread no longer refers to this thread; exceptions inside a frame are
         * swallowed and the loop goes on.
         */
        public final void run() {
                Thread thread = Thread.currentThread();
                // n starts at half the 176 px width. Stage 0 uses it as the logo's centre x, and
                // stage 1 uses it as the shrinking clip origin, with size as the growing clip
                // side.
                int n = 88;
                int size = 0;
                while (thread == loopThread) {
                        try {
                                long startTime = System.currentTimeMillis();
                                if (stage == 0) {
                                        // Logo animation
                                        if (frameCount == 1) {
                                                backgroundImage = Image.createImage("/icons/ml0.png");
                                                animImage = Image.createImage("/icons/ml1.png");
                                                bufferGraphics.setColor(0xffffff);
                                                bufferGraphics.fillRect(0, 0, 176, 208);
                                                bufferGraphics.drawImage(backgroundImage, n, 104, Graphics.HCENTER | Graphics.VCENTER);
                                                repaint();
                                        } else if (frameCount >= 2 && frameCount < 30) {
                                                // The strip is drawn one pixel further right each
                                                // frame without clearing the buffer, so the earlier
                                                // copies stay under it: x runs from 2 to 29.
                                                bufferGraphics.drawImage(animImage, frameCount, 137, Graphics.LEFT | Graphics.TOP);
                                                repaint();
                                        } else if (frameCount == 36) {
                                                stage++;
                                                frameCount = 0;
                                        }
                                } else if (stage == 1) {
                                        // Title revealed through a growing clip window
                                        if (frameCount == 1) {
                                                animImage = null;
                                                backgroundImage = null;
                                                animImage = Image.createImage("/icons/ml2.png");
                                                backgroundImage = Image.createImage("/icons/ly.png");
                                        }
                                        // Each frame moves the clip corner up-left by 3 and grows
                                        // its side by 7, so the window widens from the centre. n
                                        // goes 88, 85 and so on down to 1, which is 30 drawn
                                        // frames, and at -2 the stage ends.
                                        if (n > 0) {
                                                bufferGraphics.setColor(0xffffff);
                                                bufferGraphics.fillRect(0, 0, 176, 208);
                                                bufferGraphics.setClip(0, 0, animImage.getWidth(), animImage.getHeight());
                                                bufferGraphics.drawImage(animImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                                                // Only the square from (n, n) with side size shows
                                                // the centred image, over the freshly drawn ml2
                                                // layer.
                                                bufferGraphics.setClip(n, n, size, size);
                                                bufferGraphics.drawImage(backgroundImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
                                                n -= 3;
                                                size += 7;
                                                repaint();
                                        } else {
                                                stage++;
                                                frameCount = 0;
                                        }
                                } else {
                                        // Menu: reset the arrow offsets after a move
                                        if (frameCount == 1) {
                                                backgroundImage = null;
                                                backgroundImage = Image.createImage("/icons/back.png");
                                                selectImage = Image.createImage("/icons/select.png");
                                                repaint();
                                        }
                                        // A right move sets only rightArrowOffset and a left move
                                        // only leftArrowOffset. Whichever one was set is zeroed
                                        // and moving is cleared, which lets the next key move
                                        // through.
                                        if (this.moving && frameCount == 3 && rightArrowOffset != 0 && leftArrowOffset == 0) {
                                                rightArrowOffset = 0;

                                                moving = false;

                                                repaint();
                                        }
                                        if (this.moving && frameCount == 3 && leftArrowOffset != 0 && rightArrowOffset == 0) {
                                                leftArrowOffset = 0;
                                                moving = false;
                                                repaint();
                                        }
                                        // Forcing frameCount to 2 makes the ++ below give 3, so
                                        // the reset tests above fire on the next iteration. The
                                        // arrow shift therefore lasts about two frames, roughly
                                        // 200 ms, whatever frameCount was before.
                                        if (moving) {
                                                frameCount = 2;
                                                repaint();
                                        }
                                }
                                frameCount++;
                                // If a frame took 30 ms, the thread waits 70 ms; if it took 100 ms
                                // or more, it only yields.
                                int stepTime = (int) (System.currentTimeMillis() - startTime);
                                if (stepTime < frameDelay) {
                                        // wait needs this object's monitor; it serves here as a
                                        // timed sleep.
                                        synchronized (this) {
                                                this.wait(frameDelay - stepTime);
                                        }
                                } else {
                                        Thread.yield();
                                }
                        } catch (Exception e) {
                        }
                }
        }

        /**
         * During stages 0 and 1 only the buffer is shown. Otherwise a help or credits screen
         * paints itself, and failing that the menu is drawn straight onto the screen.
         */
        public void paint(Graphics graphics) {
                if (stage <= 1) {
                        graphics.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
                } else if (DnaMIDlet.instance.helpScreen != null) {
                        DnaMIDlet.instance.helpScreen.paint(graphics);
                } else if (DnaMIDlet.instance.creditsScreen != null) {
                        DnaMIDlet.instance.creditsScreen.paint(graphics);
                } else {
                        graphics.setFont(this.menuFont);
                        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
                        graphics.drawImage(this.backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                        // The select image is clipped to a 74x17 box at (51, 176), and the label
                        // is written inside it.
                        graphics.setClip(51, 176, 74, 17);
                        graphics.drawImage(this.selectImage, 51, 176, Graphics.LEFT | Graphics.TOP);
                        int x = 64;
                        graphics.setColor(0x000000);
                        // The label is drawn in black and then in yellow one pixel up and left, so
                        // the black copy shows as a shadow.
                        graphics.drawString(this.menuItems[this.selectedIndex], x, 180, Graphics.TOP | Graphics.LEFT);
                        graphics.setColor(0xffff00);
                        graphics.drawString(this.menuItems[this.selectedIndex], x - 1, 180 - 1, Graphics.TOP | Graphics.LEFT);
                        // Left arrow: mirrored select image
                        graphics.setClip(36 + leftArrowOffset, 176, 11, 19);
                        // The clip shows the mirrored image's leftmost 11 columns; a
                        // leftArrowOffset of -2 shifts the arrow outward.
                        directGraphics.drawImage(this.selectImage, 36 + leftArrowOffset, 176, Graphics.LEFT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);
                        // Right arrow: a slice of the select image shown through the clip
                        graphics.setClip(54 + 74 + rightArrowOffset, 176, 11, 19);
                        // The image is placed at 54 while the clip starts at 128, so the clip
                        // shows image columns 74 to 84. A rightArrowOffset of 2 moves both to 56
                        // and 130, which shows the same slice 2 px further right.
                        graphics.drawImage(this.selectImage, 54 + rightArrowOffset, 176, Graphics.LEFT | Graphics.TOP);
                }
        }
}
