/*
 * Loads a level's tile grid from packed resources and draws it into a 176x208 off-screen buffer
 * that follows a scroll offset. loadLevel reads one byte per 16-pixel tile plus the level's gate
 * bytes. drawMap fills the buffer at the current offset, scrollByKey moves the offset and redraws
 * only the strip that comes into view, and paint copies the buffer to the screen.
 */
package velrivan;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {
    /**
     * Row 0 holds each level's byte offset into the map resource; row 1 holds offsets into the
     * gate resource, where level n's bytes end at the entry for n + 1. Levels with equal row-0
     * entries, such as 3 and 5, read the same map.
     */
    public static final int[][] levelOffsets = {
        {
        0, 580, 0, 1303, 1883, 1303, 1883, 0
    }
    , {
        0, 51, 105, 147, 180, 213, 261, 330
    }
    };

    public static final int tileSize = 16;

    public int level;

    public byte[] mapData;
    public int mapWidth = 0;
    public int mapHeight = 0;

  /**
   * scrollImage is the visible buffer, drawn through screenGraphics; baseImage, drawn through
   * baseGraphics, is scratch space for shifting it.
   */
  private Image scrollImage = null;
  private Image baseImage = null;
  public Image tileSheet;
  public byte[] gateData;
  public int offsetX = 0;
  public int offsetY = 0;
  private Graphics screenGraphics = null;
  private Graphics baseGraphics = null;

    public TileMap(Image image) {
        this.tileSheet = image;
        initBuffers(false);
    }

    public void loadLevel(int level_) {
        this.level = level_;

        DataInputStream inputStream = new DataInputStream(
            this.getClass().getResourceAsStream("/icons/map.png"));
        // Width and height are built up with +=, so they must be zeroed first.
        this.mapHeight = 0;
        this.mapWidth = 0;
        this.mapData = null;
        System.gc();

        try {
            inputStream.skipBytes(this.levelOffsets[0][this.level]);

            for (int i = 0; i < 4; ++i) {
                this.mapWidth += inputStream.read() << (i * 8);
            }

            for (int i = 0; i < 4; ++i) {
                this.mapHeight += inputStream.read() << (i * 8);
            }

            // One byte per tile, sizes being little-endian pixel counts: a 176x208 map has 11 x 13
            // = 143 tiles.
            this.mapData = new byte[ (this.mapWidth * this.mapHeight) / tileSize / tileSize];
            inputStream.readFully(this.mapData);
            inputStream.close();
            this.gateData = new byte[this.levelOffsets[1][level_ + 1] -
                levelOffsets[1][level_]];
            DataInputStream gateStream = new DataInputStream(
                this.getClass().getResourceAsStream("/icons/gate.png"));

            try {
                gateStream.skipBytes(this.levelOffsets[1][this.level]);
                gateStream.readFully(this.gateData, 0,
                                    this.levelOffsets[1][level_ + 1] -
                                    levelOffsets[1][level_]);
                gateStream.close();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void drawMap() {
        drawTiles(0, 0, this.offsetX, this.offsetY, 13, 15);
    }

    public void drawTiles(int x, int y, int mapX, int mapY, int columns,
                          int rows) {
        // Screen position of the tile holding screen pixel (x, y): with offsetX 20 and x 0,
        // tileLeft is 16 - 20 = -4, so the first column is partly off-screen.
        int tileLeft = ( (this.offsetX + x) / tileSize) * tileSize - this.offsetX;
        int tileTop = ( (this.offsetY + y) / tileSize) * tileSize - this.offsetY;

        for (int row = 0; row < rows; ++row) {
            for (int column = 0; column < columns; ++column) {
                int tileX = mapX / tileSize + column;
                int tileY = mapY / tileSize + row;
                int index = tileY * (mapWidth / tileSize) + tileX;

                if (index < mapData.length) {
                    byte tileValue = mapData[index];
                    // The clip limits drawing to one cell, and the sheet is shifted left by
                    // tileValue cells so that tile tileValue of the horizontal strip lands in it.
                    screenGraphics.setClip(tileLeft + (column * tileSize),
                                           tileTop + (row * tileSize), tileSize, tileSize);
                    screenGraphics.drawImage(tileSheet,
                                             tileLeft + ( (column - tileValue) * tileSize),
                                             tileTop + (row * tileSize), 20);
                }
            }
        }
    }

    // Scrolls the buffered screen by step pixels and redraws the uncovered tile strip
    public int scrollByKey(int step, int key) {
        int tileCount = 1;
        int shift;
        screenGraphics.setClip(0, 0, 176, 208);

        // Returns 1 for any of the four key codes, even when the map is already at its edge, and 0
        // otherwise.
        switch (key) {
            case -1:

                if (this.offsetY > 0) {
                    this.offsetY -= step;

                    // Clamping at 0 cuts shift to the distance actually moved: offsetY 5 with step
                    // 8 gives shift 5.
                    if (this.offsetY < 0) {
                        shift = step + this.offsetY;
                        this.offsetY = 0;
                    }
                    else {
                        shift = step;
                    }

                    // An image cannot be drawn onto itself, so the visible buffer is copied
                    // shifted into baseImage and back before the uncovered strip is drawn.
                    baseGraphics.drawImage(scrollImage, 0, shift, 20);
                    screenGraphics.drawImage(baseImage, 0, 0, 20);

                    // The strip spans two tile rows when it crosses a boundary: offsetY 12 with
                    // shift 8 covers map rows 12 to 19, across the boundary at 16.
                    if (tileSize - this.offsetY % tileSize < shift) {
                        tileCount = 2;
                    }

                    drawTiles(0, 0, this.offsetX, this.offsetY, 12, tileCount);
                }

                break;
            case -2:
                int temp = this.offsetY;
                this.offsetY += step;

                // The offset is clamped at mapHeight - 208 and shift becomes the distance actually
                // moved; the new strip goes at screen y 208 - shift from map y old offsetY + 208.
                if (this.offsetY + 208 > mapHeight) {
                    this.offsetY = mapHeight - 208;
                    shift = this.offsetY - temp;
                }
                else {
                    shift = step;
                }

                baseGraphics.drawImage(scrollImage, 0, -shift, 20);
                screenGraphics.drawImage(baseImage, 0, 0, 20);

                if ( ( (this.offsetY - shift) + 208) % tileSize > 0) {
                    tileCount = 2;
                }

                drawTiles(0, 208 - shift, this.offsetX,
                          (this.offsetY - shift) + 208, 12, tileCount);
                break;
            case -4:
                temp = this.offsetX;
                this.offsetX += step;

                if (this.offsetX + 176 > mapWidth) {
                    this.offsetX = mapWidth - 176;
                    shift = this.offsetX - temp;
                }
                else {
                    shift = step;
                }

                baseGraphics.drawImage(scrollImage, -shift, 0, 20);
                screenGraphics.drawImage(baseImage, 0, 0, 20);

                if ( ( (this.offsetX - shift) + 176) % tileSize > 0) {
                    tileCount = 2;
                }

                drawTiles(176 - shift, 0, (this.offsetX - shift) + 176,
                          this.offsetY, tileCount, 14);
                break;
            case -3:
                if (this.offsetX > 0) {
                    temp = this.offsetX;
                    this.offsetX -= step;

                    if (this.offsetX < 0) {
                        shift = temp;
                        this.offsetX = 0;
                    }
                    else {
                        shift = step;
                    }

                    baseGraphics.drawImage(scrollImage, shift, 0, 20);
                    screenGraphics.drawImage(baseImage, 0, 0, 20);

                    if (tileSize - this.offsetX % tileSize < shift) {
                        tileCount = 2;
                    }

                    drawTiles(0, 0, this.offsetX, this.offsetY, tileCount, 14);
                }

                break;
            default:
                return 0;

        }
        return 1;
    }

    public void paint(Graphics graphics) {
        graphics.setClip(0, 0, 176, 208);

        if (scrollImage != null) {
            graphics.drawImage(scrollImage, 0, 0, 20);
        }
    }

    public void initBuffers(boolean flag) {
        // Passing true only drops the buffers; drawTiles and scrollByKey need them, so
        // initBuffers(false) must run again before drawing.
        scrollImage = null;
        screenGraphics = null;
        baseImage = null;
        baseGraphics = null;

        if (!flag) {
            baseImage = Image.createImage(176, 208);
            baseGraphics = baseImage.getGraphics();

            scrollImage = Image.createImage(176, 208);
            screenGraphics = scrollImage.getGraphics();
        }

        System.gc();
    }
}
