/*
 * Shows a scrollable help page with a title bar, a body of wrapped text with a scrollbar, and a
 * footer bar. The constructor appends a fixed footer text and starts a thread that wraps the text
 * into lineRanges while paint may already run. redrawState tells paint how much to draw (2
 * everything, 1 only the body, 0 nothing), and paint resets it to 0. handleKey moves scrollPos
 * within 0 to maxScroll.
 */
package velrivan;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class HelpScreen
    implements Runnable {
    private char[] text;
    private Font titleFont;
    private Font textFont;
    private int[] lineRanges;
    private int width;
    private int height;
    private int maxScroll;
    private int scrollPos;
    private int redrawState;
    private static final int thumbHeight = 30;
    private int lineCount;
    private int scrollbarWidth;
    private Canvas canvas;
    private static final String footerText =
        "\n"
        + "客服电话：000-0000000\n"
        + "客服Email：help@studio.example\n\n"
        + "示例游戏工作室\n  ";

    public HelpScreen(String text, int width, int height, Canvas canvas) {
        this.lineCount = 0;
        this.lineRanges = new int[200];
        this.scrollbarWidth = 8;

        this.width = width;
        this.height = height;
        this.canvas = canvas;
        // Replaces the default of 8; at width 176 the result is also 8.
        this.scrollbarWidth = width / 20;
        this.titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        this.textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        if (text != null) {
            char[] origText = text.toCharArray();
            this.text = new char[origText.length + footerText.length()];
            System.arraycopy(origText, 0, this.text, 0, origText.length);
            char[] footerChars = footerText.toCharArray();
            System.arraycopy(footerChars, 0, this.text, origText.length,
                footerText.length());
        }

        this.scrollPos = 0;
        this.redrawState = 0;

        new Thread(this).start();
    }

    public void run() {
        layoutLines();
        System.gc();
    }

    // Splits the text into lines that fit the width; each entry packs start | (length << 16)
    private void layoutLines() {
        int lineStart = 0;
        boolean isNewLine = false;
        int length = this.text.length;

        try {
            // A '\n' ends the current line and stays in it as a space. Otherwise, once chars
            // lineStart to i-1 reach the width left of the scrollbar minus a 12-pixel margin (156
            // px at width 176), i steps back so the line ends before char i, which is then read
            // again as the first char of the next line.
            for (int i = 0; (i < length) && (this.text != null); i++) {
                if (this.text[i] == '\n') {
                    this.text[i] = ' ';
                    isNewLine = true;
                }
                else if (lineStart != i &&
                         this.textFont.charsWidth(text, lineStart, i - lineStart) >=
                         (this.width - this.scrollbarWidth - 12)) {
                    isNewLine = true;
                    --i;
                }

                if (isNewLine) {
                    growLineArray();
                    // Start 300 and length 20 pack to 300 | 20 << 16 = 1311020; starts must stay
                    // below 65536 to fit the low half.
                    lineRanges[lineCount++] = lineStart | (i - lineStart + 1) <<
                        16;
                    lineStart = i + 1;
                    isNewLine = false;
                    this.maxScroll = this.lineCount -
                        (this.height - 40) / this.textFont.getHeight();

                    if (this.maxScroll <= 0) {
                        this.maxScroll = 0;
                    }

                    // While all lines so far fit on one page plus one line, each new line triggers
                    // a full repaint, so the first page appears as it is built.
                    if (this.maxScroll <= 1) {
                        this.redrawState = 2;
                        this.canvas.repaint();
                        this.canvas.serviceRepaints();
                    }
                }
            }

            if (lineStart < this.text.length) {
                growLineArray();
                this.lineRanges[lineCount++] = lineStart |
                    (length - lineStart) << 16;
            }

            // If the font were 14 px tall, 168 / 14 = 12 lines fit at height 208, so 30 lines give
            // maxScroll 18.
            this.maxScroll = this.lineCount -
                (this.height - 40) / this.textFont.getHeight();

            if (this.maxScroll <= 0) {
                this.maxScroll = 0;
            }

            this.redrawState = 2;
            this.canvas.repaint();
            this.canvas.serviceRepaints();
        }
        catch (Exception ex) {
        }
    }

    private void growLineArray() {
        // Checking lineCount + 1 keeps a spare slot; the array grows by 200 entries at a time.
        if (lineCount + 1 >= this.lineRanges.length) {
            int temp[] = new int[this.lineRanges.length + 200];
            System.arraycopy(this.lineRanges, 0, temp, 0, this.lineRanges.length);
            this.lineRanges = temp;
        }
    }

    public void paint(Graphics g) {
        g.setClip(0, 0, this.width, this.height);
        int fontHeight;
        // The title is drawn in black one pixel right and down, then in blue, for a shadow; anchor
        // 17 is TOP | HCENTER.
        if (this.redrawState >= 2) {
            g.setFont(this.titleFont);
            fontHeight = this.titleFont.getHeight();
            g.setColor(0xd6d3d6);
            g.fillRect(0, 0, this.width, 20);
            g.setColor(0x00000000);
            g.drawString("用户指南", this.width / 2 + 1, 11 - fontHeight / 2,
                         17);
            g.setColor(0x000000ff);
            g.drawString("用户指南", this.width / 2, 10 - fontHeight / 2, 17);
            g.setColor(0xffffff);
            g.fillRect(0, this.height - 20, this.width, 20);
            g.setColor(0x00000000);
            g.drawString("继续", this.width - 4, this.height -
                         ( (20 - fontHeight) / 2), Graphics.BOTTOM | Graphics.RIGHT);
        }

        if (this.redrawState >= 1) {
            g.setFont(this.textFont);
            g.setColor(0xefebef);
            g.fillRect(0, 20, this.width, this.height - 40);
            g.setColor(0x00000000);
            int linesPerPage = (this.height - 40) / this.textFont.getHeight();

            for (int i = this.scrollPos;
                 i < (this.scrollPos + linesPerPage) &&
                 i < this.lineCount; i++) {
                try {
                    g.drawChars(this.text,
                                this.lineRanges[i] & 0xffff,
                                this.lineRanges[i] >> 16,
                                0,
                                20 +
                                ( (i - this.scrollPos) * this.textFont.getHeight()),
                                Graphics.TOP | Graphics.LEFT);
                }
                catch (Exception ex) {
                }
            }

            g.setColor(0);
            g.fillRect(this.width - this.scrollbarWidth, 20, this.scrollbarWidth,
                       this.height - 40);
            g.setColor(0xff6500);

            for (int i = 20; i < (this.height - 20); i += 2) {
                g.drawLine(this.width - this.scrollbarWidth, i, this.width, i);
            }

            g.setColor(0xff0000);
            // The thumb travels over the body height minus its own 30 px: at height 208 the track
            // is 138 px, so scrollPos equal to maxScroll puts its top at y 158 and its bottom at
            // 188, where the footer starts. The maxScroll > 0 test avoids dividing by zero.
            if (this.maxScroll > 0) {
                g.fillRect(this.width - this.scrollbarWidth,
                           20 +
                           ( (this.scrollPos *
                              ( (this.height - 40) - thumbHeight)) / this.maxScroll),
                           this.scrollbarWidth, thumbHeight);
            }
        }

        // Resetting to 0 makes later paints draw nothing until a key or the layout thread asks for
        // more.
        this.redrawState = 0;
        DnaMIDlet.instance.mainMenu.activated = false;
    }

    public int handleKey(int keyState) {
        // Keys are ignored while a full redraw is pending, that is from a layout repaint request
        // until paint runs.
        if (this.redrawState >= 2) {
            return 0;
        }

        switch (keyState) {
            // -1 and -2 move scrollPos by one within 0 to maxScroll and request a body-only
            // redraw; -7 returns 1, any other code 0.
            case -1:
                if (this.scrollPos > 0) {
                    this.scrollPos--;
                    this.redrawState = 1;
                }
                break;
            case -2:
                if (this.scrollPos < this.maxScroll) {
                    this.scrollPos++;
                    this.redrawState = 1;
                }
                break;
            case -7:
                return 1;
        }

        return 0;
    }

    public void release() {
        this.text = null;
        this.titleFont = null;
        this.textFont = null;
        this.lineRanges = null;
        this.canvas = null;
        System.gc();
    }
}
