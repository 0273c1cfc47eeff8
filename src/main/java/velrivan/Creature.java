/*
 * Holds one group of entries of the same kind at one level, stored as parallel per-entry arrays
 * indexed from 0 to count - 1. The constructor first calls initArrays, which sets count and
 * allocates and places the position arrays. It then seeds direction, tick, state and hit points
 * per kind, and some kinds copy positions from game.actors or game.minions. Each frame the caller
 * can move entries with tick or interact, query getActiveIndices and getOffscreenIndices, and draw
 * with paint. The images and slotIndexes are static and shared by every instance, so loadImages
 * must run before paint, and releaseResources clears the images for all instances.
 */
package velrivan;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Creature {

    /**
     * Index into the per-kind tables below, which hold 17 entries (indices 0 to 16); kind 17 is
     * handled only by branches that read none of them.
     */
    public int kind;
    /**
     * Row of kindTable, and the index used to read game.minions and game.actors[kind - 1]
     * positions in the constructor.
     */
    public int level;
    private GameCanvas game;

    public static final int SLOT_HEAD = 0;
    public static final int SLOT_BODY = 1;
    public static final int SLOT_TAIL = 2;
    /**
     * Fetched again from the Graphics passed to each paint call; only needed for the horizontally
     * flipped drawings.
     */
    private DirectGraphics directGraphics;
    /**
     * Sheet for kind 0, drawn one column and one ROW_HEIGHT row at a time; the row is chosen by
     * the slot value in slotIndexes.
     */
    public static Image actorImage;
    public static Image spriteImage;

    public static Image waterImage;
    public static Image seaweedImage;

    /**
     * Current positions. prevXs and prevYs keep the last accepted ones: updateSlot falls back to
     * them, and getOffscreenIndices tests visibility with them.
     */
    public int[] xs;
    public int[] ys;
    public int[] prevXs;
    public int[] prevYs;
    /**
     * Static, so all instances share these three choices. Each value selects a row of actorImage
     * and an entry of the four-entry width tables, so it must stay between 0 and 3.
     */
    public static int[] slotIndexes = {SLOT_HEAD, SLOT_HEAD, SLOT_HEAD};
    /**
     * Number of entries, set by initArrays; every per-entry array is sized to it.
     */
    public int count = 0;

    // Per level: pairs of creature kind and how many of that kind appear.
    public static int[][] kindTable = {
            {1, 14, 0, 0, 0, 0, 11, 3, 0, 0},
            {2, 3, 5, 8, 0, 0, 11, 5, 12, 2},
            {6, 6, 7, 4, 0, 0, 11, 2, 12, 2},
            {6, 7, 0, 0, 0, 0, 11, 2, 0, 0},
            {9, 7, 0, 0, 0, 0, 11, 2, 12, 2},
            {8, 3, 5, 5, 16, 3, 11, 3, 12, 2},
            {8, 6, 1, 11, 10, 1, 11, 4, 12, 4}
    };

    /**
     * Per-kind tables, indexed by kind. maxHealth[0] is also written at runtime: interact sets it
     * to 0, and paint draws it as the current health of kind 0.
     */
    protected static int[] speeds = {2, 1, 1, 1, 1, 2, 3, 4, 3, 5, 3, 0, 0, 0, 0, 0, 0};
    protected static int[] baseDamage = {4, 6, 6, 4, 3, 5, 7, 8, 10, 10, 12, 0, 0, 0, 5, 0, 0};
    protected static int[] damageRange = {1, 2, 4, 2, 2, 2, 3, 4, 6, 6, 6, 0, 0, 0, 2, 0, 0};
    protected static int[] maxHealth = {100, 8, 9, 6, 4, 16, 20, 40, 60, 45, 150, 1, 1, 1, 0, 1, 1};
    protected static int[] stats = {0, 6, 10, 10, 10, 8, 10, 15, 22, 25, 40, 0, 0, 0, 0, 0, 0};

    /**
     * Indexed by slotIndexes[SLOT_BODY]; paint uses it as the value that fills the whole health
     * bar.
     */
    public static final int[] bodyMaxHealth = {120, 120, 140, 160, 200};
    public static final int[] headDamage = {2, 3, 5, 8, 12};
    public static final int[] headDamageRange = {1, 3, 5, 8, 12};
    public static final int[] tailSpeeds = {2, 3, 4, 5, 6};

    /**
     * Indexed by a slot value from 0 to 3. These are the widths of the drawn parts, and their sum
     * places kind 0 so that its full length starts inside the map.
     */
    protected static final int[] headWidths = {14, 14, 24, 21};
    protected static final int[] bodyHeights = {17, 17, 17, 17};
    protected static final int[] middleWidths = {16, 16, 24, 24};
    protected static final int[] heights = {25, 24, 30, 28};
    protected static final int[] tailWidths = {9, 17, 16, 19};
    protected static final int[] tailHeights = {18, 15, 24, 19};
    /**
     * Column widths in actorImage from left: 0 and 1 are the two frames chosen by frame, 2 is the
     * middle column, and 3 to 5 are the three frames chosen by headFrame.
     */
    private static final int[] segmentWidths = {24, 24, 24, 21, 19, 17};
    /**
     * Height of one row in actorImage, and also the full width of the health bar in pixels.
     */
    private static final int ROW_HEIGHT = 30;

    /**
     * Width of one sprite frame of each kind. spriteHeights gives the height, and entries are
     * drawn vertically centred on ys.
     */
    protected static int[] sizes = {0, 16, 26, 21, 17, 26, 31, 56, 49, 55, 80, 11, 14, 13, 7, 10, 70};
    protected static int[] spriteHeights = {0, 24, 25, 20, 16, 16, 16, 27, 31, 27, 36, 16, 17, 32, 6, 32, 208};
    /**
     * Per-entry counters. tick uses them as the growing step of the horizontal motion.
     */
    public int[] ticks;
    /**
     * Facing of each entry, +1 or -1. For drawn kinds, xs is the left edge when facing -1 and the
     * right edge when facing +1, where the sprite is flipped.
     */
    protected int[] directions;
    /**
     * Meaning depends on kind: for kinds 0 to 10, state 1 animates the sprite, and in tick the
     * state is the vertical sign (-1 up, 1 down).
     */
    public int[] states;
    /**
     * An entry counts as live only while this is above 0.
     */
    public int[] hitPoints;

    public int[] dna = {0, 0, 0, 0};

    protected static int maxSteps = 50;

    protected Image image;

    protected static final int[] reachX = {50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50};
    protected static final int[] reachY = {50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50};
    protected static final int[] roamX = {50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50};
    protected static final int[] roamY = {50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50};

    public int flag2 = 0;

    /**
     * Animation frame, 0 or 1, last computed in paint; it is shared by all entries, so it keeps
     * the value of the last entry drawn.
     */
    public int frame = 0;
    /**
     * One x position per kind-17 entry; its 18 values match the count initArrays gives that kind.
     */
    public static int[] positions = {43, 98, 139, 214, 234, 275, 295, 335, 355, 410, 450, 470, 510, 550, 570, 610, 630, 685};

    /**
     * n selects which game.minions[level] position the kind-4 branch copies.
     */
    public Creature(GameCanvas game, int kind, int level, int n) {
        this.game = game;
        this.kind = kind;
        this.level = level;
        // Indexed by j % 2 or by randomBelow(2), so even entries get +1 and odd ones -1.
        int[] signs = new int[]{1, -1};
        // Must run before anything else here, because it sets count and allocates xs, ys, prevXs
        // and prevYs, which the arrays below and every branch depend on.
        initArrays();
        ticks = new int[count];
        directions = new int[count];
        states = new int[count];
        hitPoints = new int[count];
        // Kinds 1 to 16 other than 3 and 4; their positions were already taken from gate data in
        // initArrays.
        if (kind > 0 && kind != 3 && kind != 4 && kind != 17) {
            for (int j = 0; j < count; j++) {
                // Entries 0, 1 and 2 get ticks 1, -1 and 1, and the same value as their facing.
                ticks[j] = signs[j % 2];
                directions[j] = ticks[j];
                states[j] = 0;
                hitPoints[j] = maxHealth[kind];
            }
            // maxHealth[14] is 0, so all 25 entries start at the origin inactive until tick
            // revives them.
            if (kind == 14) {
                for (int j = 0; j < count; j++) {
                    xs[j] = 0;
                    ys[j] = 0;
                }
            } else if (kind == 12 || kind == 11) {
                for (int j = 0; j < count; j++) {
                    ticks[j] = -1;
                    directions[j] = -1;
                    hitPoints[j] = 1;
                }
            }
        } else if (kind <= 0) {
            ticks[0] = 1;
            directions[0] = 1;
            xs[0] = headWidths[slotIndexes[SLOT_HEAD]] + middleWidths[slotIndexes[SLOT_BODY]] + tailWidths[slotIndexes[SLOT_TAIL]];
            prevXs[0] = xs[0];
            ys[0] = game.getHeight() / 2;
            prevYs[0] = ys[0];
            states[0] = 3;
        } else if (kind == 3) {
            for (int j = 0; j < count; j++) {
                directions[j] = signs[randomBelow(2)];
                xs[j] = game.actors[kind - 1].xs[level];
                prevXs[j] = xs[j];
                ys[j] = game.actors[kind - 1].ys[level];
                prevYs[j] = ys[j];
                updateSlot(j);
                states[j] = 0;
                hitPoints[j] = maxHealth[kind];
            }
        } else if (kind == 17) {
            for (int j = 0; j < count; j++) {
                xs[j] = positions[j];
                ys[j] = 0;
                directions[j] = 0;
                ticks[j] = 0;
                states[j] = 0;
                hitPoints[j] = 1;
            }
        } else {
            for (int j = 0; j < count; j++) {
                directions[j] = signs[randomBelow(2)];
                xs[j] = game.minions[level].xs[n];
                prevXs[j] = xs[j];
                ys[j] = game.minions[level].ys[n];
                prevYs[j] = ys[j];
                updateSlot(j);
                states[j] = 0;
                hitPoints[j] = maxHealth[kind];
            }
        }
    }

    /**
     * Places an entry behind game.actors[0] by half this kind's width, against its facing, and
     * only while maxHealth[0] is above 0. Entries other than 0 are also lowered by half the sprite
     * height and take the opposite tick of entry 0. For example, with the actor at x 100 facing +1
     * and kind 3 (width 21), -1 * 21 / 2 truncates to -10, giving x 90.
     */
    private void updateSlot(int n) {
        if (n == 0) {
            ticks[n] = directions[n] * 2;
            if (maxHealth[0] > 0)
                xs[n] = game.actors[0].xs[0] + -game.actors[0].directions[0] * sizes[kind] / 2;
        } else {
            ticks[n] = -ticks[0];
            if (maxHealth[0] > 0) {
                xs[n] = game.actors[0].xs[0] + -game.actors[0].directions[0] * sizes[kind] / 2;
                ys[n] += spriteHeights[kind] / 2;
            }
        }
        // Any coordinate at or beyond an edge of the map reverts to the last accepted value, so
        // positions stay strictly inside 0 and the map size.
        if (xs[n] <= 0 || xs[n] >= game.stage.mapWidth)
            xs[n] = prevXs[n];
        if (ys[n] <= 0 || ys[n] >= game.stage.mapHeight)
            ys[n] = prevYs[n];
        // Saving afterwards makes this accepted position the fallback for the next call.
        prevXs[n] = xs[n];
        prevYs[n] = ys[n];
    }

    /**
     * Puts entry 0 back at the left start facing +1. 208 / 2 is the middle of the 208-pixel view,
     * whereas the constructor uses game.getHeight() / 2.
     */
    public void reset() {
        xs[0] = headWidths[slotIndexes[SLOT_HEAD]] + middleWidths[slotIndexes[SLOT_BODY]] + tailWidths[slotIndexes[SLOT_TAIL]];
        prevXs[0] = xs[0];
        ys[0] = 208 / 2;
        prevYs[0] = ys[0];
        states[0] = 3;
        ticks[0] = 1;
        directions[0] = 1;
    }

    /**
     * Mirror of reset: the entry's whole length fits inside the right edge, facing -1. With all
     * slots at 0, x is mapWidth - 39.
     */
    public void resetReversed() {
        xs[0] = game.stage.mapWidth - (headWidths[slotIndexes[SLOT_HEAD]] + middleWidths[slotIndexes[SLOT_BODY]] + tailWidths[slotIndexes[SLOT_TAIL]]);
        prevXs[0] = xs[0];
        ys[0] = 208 / 2;
        prevYs[0] = ys[0];
        states[0] = 3;
        ticks[0] = -1;
        directions[0] = -1;
    }

    /**
     * Fixed counts are kind 0 gives 1, kinds 3 and 4 give 2, kind 14 gives 25 and kind 17 gives
     * 18. Any other kind takes its count from its pair in the level's kindTable row.
     */
    public void initArrays() {
        if (kind == 0 || kind == 3 || kind == 4 || kind == 14 || kind == 17) {
            count = 1;
            if (kind == 3 || kind == 4) {
                count = 2;
            } else if (kind == 14) {
                count = 25;
            } else if (kind == 17) {
                count = 18;
            }
            xs = new int[count];
            prevXs = new int[count];
            prevYs = new int[count];
            ys = new int[count];
        } else {
            // Steps over kind and count pairs. For example, level 1 and kind 5 match {5, 8}, so
            // count is 8. When the kind is absent from the row, count stays 0 and the arrays are
            // not allocated.
            for (int i = 0; i < kindTable[0].length; i += 2) {
                if (kind == kindTable[level][i]) {
                    count = kindTable[level][i + 1];
                    xs = new int[count];
                    prevXs = new int[count];
                    ys = new int[count];
                    prevYs = new int[count];
                    // n fills entries in the order their triples appear. The stage must hold no
                    // more triples of this kind than count, since n indexes arrays of that size.
                    int n = 0;
                    // Gate data holds triples of kind, tile x and tile y.
                    for (int index = 0; index < game.stage.gateData.length / 3; index++) {
                        if (game.stage.gateData[3 * index] == kind) {
                            // Tile coordinates are scaled by 16, and the same value seeds both the
                            // current and the previous position.
                            prevXs[n] = xs[n] = game.stage.gateData[3 * index + 1] * 16;
                            prevYs[n] = ys[n] = game.stage.gateData[3 * index + 2] * 16;
                            n++;
                        }
                    }
                    // Stops at the first matching pair, so each kind uses one pair per row.
                    break;
                }
            }
        }
    }

    /**
     * The unsigned shift clears the sign bit, so the value is never negative and the result is 0
     * to n - 1; n must be positive. A new Random is created on each call. For example, n = 2 gives
     * 0 or 1, which picks from the signs array.
     */
    public static int randomBelow(int n) {
        return Math.abs(new Random().nextInt() >>> 1) % n;
    }

    public int getBase() {
        return 0;
    }

    /**
     * Kinds above 10, apart from 14, deal a fixed amount. The others add 0..damageRange-1. For
     * example, kind 8 deals 10..15, and kind 0 always deals 4.
     */
    public int getDamage() {
        int damage = 0;
        if (kind > 10 && kind != 14) {
            damage = baseDamage[kind];
        } else {
            // Kind 14 takes this branch: 5 plus 0 or 1. Every kind reaching here has a range of at
            // least 1, so randomBelow never gets 0.
            damage = baseDamage[kind] + randomBelow(damageRange[kind]);
        }
        return damage;
    }

    /**
     * Only kind 16 moves anything. It jitters game.actors[0] vertically inside a band chosen by
     * lane and by that entity's state, and in state 7 it makes the entity sink. The exit checks at
     * the end run for every kind and need game.actors[16] to hold at least n + 1 entries.
     */
    public void interact(int n, int lane, int frameCounter) {
        if (kind == 16) {
            switch (game.actors[0].states[0]) {
                case 5:
                case 6: {
                    if (lane == 0) {
                        // Lane 0 band runs from 20 down to 69 in state 5 or 100 in state 6;
                        // outside it, the entity is pushed back by 0 to 5 pixels.
                        int limit = game.actors[0].states[0] == 5 ? 69 : 100;
                        if (game.actors[0].ys[0] <= 20) {
                            game.actors[0].ys[0] += randomBelow(6);
                        } else if (game.actors[0].ys[0] >= limit) {
                            game.actors[0].ys[0] -= randomBelow(6);
                        } else if (frameCounter % 3 > 1) {
                            game.actors[0].ys[0] -= randomBelow(6);
                        } else {
                            game.actors[0].ys[0] += randomBelow(6);
                        }
                    } else if (lane == 1) {
                        int limit = game.actors[0].states[0] == 5 ? 138 : 150;
                        if (game.actors[0].ys[0] <= 69) {
                            game.actors[0].ys[0] += randomBelow(6);
                        } else if (game.actors[0].ys[0] >= limit) {
                            game.actors[0].ys[0] -= randomBelow(6);
                        } else if (frameCounter % 3 > 1) {
                            game.actors[0].ys[0] -= randomBelow(5);
                        } else {
                            game.actors[0].ys[0] += randomBelow(5);
                        }
                    } else {
                        int limit = game.actors[0].states[0] == 5 ? 168 : 180;
                        if (game.actors[0].ys[0] <= 138) {
                            // In the lowest lane the push back into the band is a fixed 8 pixels
                            // rather than random.
                            game.actors[0].ys[0] += 8;
                        } else if (game.actors[0].ys[0] >= limit) {
                            game.actors[0].ys[0] -= 8;
                        } else if (frameCounter % 3 > 1) {
                            game.actors[0].ys[0] -= randomBelow(6);
                        } else {
                            game.actors[0].ys[0] += randomBelow(6);
                        }
                    }
                    // Drifts one pixel per call along the entity's facing.
                    if (game.actors[0].directions[0] == 1) {
                        game.actors[0].xs[0] += 1;
                    } else {
                        game.actors[0].xs[0] -= 1;
                    }
                    break;
                }
                // Sinks every call: by 3 in lane 0, 1 in lane 1 and 0 to 9 in other lanes. There
                // is jitter inside a middle band and extra sinking below it.
                case 7: {
                    if (lane == 0) {
                        game.actors[0].ys[0] += 3;
                        if (game.actors[0].ys[0] > 40 && game.actors[0].ys[0] < 138) {
                            if (frameCounter % 3 > 1) {
                                game.actors[0].ys[0] -= randomBelow(6);
                            } else {
                                game.actors[0].ys[0] += randomBelow(10);
                            }
                        } else if (game.actors[0].ys[0] >= 138) {
                            game.actors[0].ys[0] += randomBelow(10);
                        }
                    } else if (lane == 1) {
                        game.actors[0].ys[0] += 1;
                        if (game.actors[0].ys[0] > 80 && game.actors[0].ys[0] < 188) {
                            if (frameCounter % 3 > 1) {
                                game.actors[0].ys[0] -= randomBelow(6);
                            } else {
                                game.actors[0].ys[0] += randomBelow(6);
                            }
                        } else if (game.actors[0].ys[0] >= 188) {
                            game.actors[0].ys[0] += randomBelow(5);
                        }
                    } else {
                        game.actors[0].ys[0] += randomBelow(10);
                    }
                    // Advances only up to half the width past this entry. Kind is 16 here, so both
                    // sides use 35; with actors[16].xs[n] at 200 the entity stops moving right
                    // after x 235.
                    if (game.actors[0].directions[0] == 1) {
                        if (game.actors[0].xs[0] <= game.actors[16].xs[n] + sizes[16] / 2) {
                            game.actors[0].xs[0] += 1;
                        }
                    } else {
                        if (game.actors[0].xs[0] >= game.actors[16].xs[n] + sizes[kind] / 2) {
                            game.actors[0].xs[0] -= 1;
                        }
                    }

                    break;
                }
                default: {
                    break;
                }
            }
        }

        // Sinking below the 208-pixel view in state 7 sets the health drawn by paint to 0, sets
        // game.state to 1 and returns the entity to state 3.
        if (game.actors[0].ys[0] > 208 && game.actors[0].states[0] == 7) {
            maxHealth[0] = 0;
            game.state = 1;
            game.actors[0].states[0] = 3;
        } else if (game.actors[0].xs[0] > game.actors[16].xs[n] + sizes[kind] ||
                game.actors[0].xs[0] < xs[n]) {
            game.actors[0].states[0] = 3;
        }
    }

    /**
     * Indices of entries whose hitPoints value is above 0, in ascending order. The result is empty
     * when none are active.
     */
    public int[] getActiveIndices() {
        int x = 0;
        int[] indices = new int[count];
        for (int i = 0; i < count; i++) {
            if (hitPoints[i] > 0) {
                indices[x] = i;
                x++;
            }
        }
        // Trims to the x entries found. For example, hitPoints {1, 0, 3} gives {0, 2}.
        int[] finalIndices = new int[x];
        System.arraycopy(indices, 0, finalIndices, 0, x);
        return finalIndices;
    }

    // Indices of inactive entries that lie outside the visible screen area.
    public int[] getOffscreenIndices() {
        int n = 0;
        int[] indices = new int[count];
        for (int j = 0; j < count; j++) {
            int right, left;
            // Matches paint: facing +1 stores the right edge, and the sprite extends left by
            // sizes[kind]. Facing -1 or 0 stores the left edge. For example, with scrollX 100, a
            // 16-wide entry facing +1 at x 90 has right edge 90 and counts as off screen.
            if (directions[j] > 0) {
                right = prevXs[j];
                left = prevXs[j] - sizes[kind];
            } else {
                right = prevXs[j] + sizes[kind];
                left = prevXs[j];
            }
            // 176 by 208 is the same screen area that paint clips to. Only entries with hitPoints at
            // 0 or below are returned.
            if (!((right >= GameCanvas.scrollX && left <= 176 + GameCanvas.scrollX) &&
                    ((prevYs[j] + spriteHeights[kind] / 2) > game.stage.mapHeight - 208 - GameCanvas.scrollY &&
                            (prevYs[j] - spriteHeights[kind] / 2) <= game.stage.mapHeight - GameCanvas.scrollY)) &&
                    hitPoints[j] <= 0) {
                indices[n] = j;
                n++;
            }
        }
        int[] finalIndices = new int[n];
        System.arraycopy(indices, 0, finalIndices, 0, n);
        return finalIndices;
    }

    /**
     * Frame, from 0 to 2, of the third drawn part of kind 0; it selects segmentWidths[3 +
     * headFrame].
     */
    private int headFrame = 0;

    /**
     * Each frame is cut from a shared sheet by clipping to one frame's rectangle and drawing the
     * whole image shifted, so that frame falls inside the clip. World positions are shifted by
     * GameCanvas.scrollX and scrollY.
     */
    public void paint(Graphics graphics, int frameCounter) {
        graphics.setClip(0, 0, 176, 208);
        this.directGraphics = DirectUtils.getDirectGraphics(graphics);
        int offset = 0;
        if (kind == 0) {
            // frameCounter / 5 mod 4 steps through 0, 1, 2 and 3, five counts each, and maps them
            // to frames 1, 0, 2 and 0. For example, frameCounter 12 gives 2, and 7 gives 0.
            headFrame = frameCounter / 5;
            headFrame %= 4;
            if (headFrame == 0) {
                headFrame = 1;
            } else if (headFrame == 1) {
                headFrame = 0;
            } else if (headFrame == 2) {
                headFrame = 2;
            } else {
                headFrame = 0;
            }

            // In state 1, two frames alternate every 10 counts.
            if (states[0] == 1) {
                frame = frameCounter / 10;
                frame %= 2;
            } else {
                frame = 0;
            }

            // Facing -1 draws left to right from xs[0]: the first part at xs, the second after
            // headWidths, and the third after the head and middle widths. Each image is shifted up
            // by slot * ROW_HEIGHT to reach the chosen row.
            if (directions[0] == -1) {
                graphics.setClip(xs[0] - GameCanvas.scrollX, ys[0] - 15 - GameCanvas.scrollY, segmentWidths[frame], 32);
                // Frame 1 shifts the sheet left by 24 so the second column lands in the clip.
                graphics.drawImage(actorImage, xs[0] - GameCanvas.scrollX - frame * segmentWidths[frame],
                        ys[0] - GameCanvas.scrollY - 15 - slotIndexes[SLOT_HEAD] * ROW_HEIGHT, Graphics.LEFT | Graphics.TOP);
                graphics.setClip(xs[0] - GameCanvas.scrollX + headWidths[slotIndexes[SLOT_HEAD]],
                        ys[0] - GameCanvas.scrollY - 15, segmentWidths[2], ROW_HEIGHT);
                graphics.drawImage(actorImage,
                        xs[0] - GameCanvas.scrollX + headWidths[slotIndexes[SLOT_HEAD]] - (segmentWidths[0] + segmentWidths[1]),
                        ys[0] - GameCanvas.scrollY - 15 - slotIndexes[SLOT_BODY] * ROW_HEIGHT, Graphics.LEFT | Graphics.TOP);
                // Sums the third-part columns before headFrame. For headFrame 2 this is 21 + 19 =
                // 40, so the sheet is shifted by 24 + 24 + 24 + 40 = 112.
                for (int x = 0; x < headFrame; x++) {
                    offset += segmentWidths[3 + x];
                }
                graphics.setClip(xs[0] - GameCanvas.scrollX + headWidths[slotIndexes[SLOT_HEAD]] + middleWidths[slotIndexes[SLOT_BODY]],
                        ys[0] - GameCanvas.scrollY - 15, segmentWidths[headFrame + 3], ROW_HEIGHT);
                graphics.drawImage(actorImage, xs[0] - GameCanvas.scrollX + headWidths[slotIndexes[SLOT_HEAD]]
                        + middleWidths[slotIndexes[SLOT_BODY]] - (segmentWidths[0] + segmentWidths[1] + segmentWidths[2] + offset),
                        ys[0] - GameCanvas.scrollY - 15 - slotIndexes[SLOT_TAIL] * ROW_HEIGHT, Graphics.LEFT | Graphics.TOP);



                // On frames where game.frame % 3 is 2, draws game.bubbleImage over the entity.
                // After five such draws, the next qualifying frame restores slotIndexes from
                // savedSlots and ends the effect.
                if (shaking) {
                    if (game.frame % 3 > 1) {
                        if (shakeCount++ < 5) {
                            graphics.setClip(xs[0] - GameCanvas.scrollX - 10, ys[0] - GameCanvas.scrollY - 15, 60, 55);
                            graphics.drawImage(game.bubbleImage, xs[0] - GameCanvas.scrollX - 16 - 10,
                                    ys[0] - GameCanvas.scrollY - 15, Graphics.LEFT | Graphics.TOP);


                        } else {
                            shaking = false;
                            shakeCount = 0;
                            slotIndexes[0] = savedSlots[0];
                            slotIndexes[1] = savedSlots[1];
                            slotIndexes[2] = savedSlots[2];
                        }
                    }
                }

                // The bar starts 4 pixels in from the first drawn part.
                int x = xs[0] - GameCanvas.scrollX + 4;
                // Pixels per health point. With the body slot at 0, 120 / 30 = 4, so health 60 draws 15
                // of the 30 pixels.
                int bar = bodyMaxHealth[slotIndexes[SLOT_BODY]] / ROW_HEIGHT;
                int health = maxHealth[0] / bar;
                // Exact full health is set to the full 30 pixels. For body slot 2, 140 / 30 = 4
                // and 140 / 4 = 35, so the division alone would not give 30.
                if (maxHealth[0] == bodyMaxHealth[slotIndexes[SLOT_BODY]]) {
                    health = ROW_HEIGHT;
                }
                // Resets the clip so the bar is not cut by the last part's clip; the 30-pixel
                // background is drawn first, then the filled share.
                graphics.setClip(0, 0, 176, 208);
                graphics.setColor(0x01AAC8);
                graphics.fillRect(x, ys[0] - 15 - GameCanvas.scrollY, 30, 3);
                graphics.setColor(0xFF7E00);
                graphics.fillRect(x, ys[0] - 15 - GameCanvas.scrollY, health, 3);
            } else {

                // Facing +1 mirrors the layout leftwards from xs[0]. With a RIGHT anchor and
                // FLIP_HORIZONTAL, adding a column's start offset moves that column into the clip.
                int sx = 0;
                if (frame == 0) {
                    sx = 0;
                } else {
                    sx = segmentWidths[1];
                }
                graphics.setClip(xs[0] - GameCanvas.scrollX - headWidths[slotIndexes[SLOT_HEAD]], ys[0] - GameCanvas.scrollY - 15,
                        headWidths[slotIndexes[SLOT_HEAD]], 30);
                directGraphics.drawImage(actorImage, xs[0] - GameCanvas.scrollX + sx,
                        ys[0] - GameCanvas.scrollY - 15 - slotIndexes[SLOT_HEAD] * ROW_HEIGHT, Graphics.RIGHT | Graphics.TOP,
                        DirectGraphics.FLIP_HORIZONTAL);
                graphics.setClip(xs[0] - GameCanvas.scrollX - headWidths[slotIndexes[SLOT_HEAD]] - middleWidths[slotIndexes[SLOT_BODY]], ys[0] - GameCanvas.scrollY - 15, middleWidths[slotIndexes[SLOT_BODY]], 30);

                directGraphics.drawImage(actorImage,
                        xs[0] - GameCanvas.scrollX - headWidths[slotIndexes[SLOT_HEAD]] + ((segmentWidths[0]) + (segmentWidths[1])),
                        ys[0] - GameCanvas.scrollY - 15 - slotIndexes[SLOT_BODY] * ROW_HEIGHT, Graphics.RIGHT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);

                // Same column sums as offset in the other branch, for headFrame 0, 1 and 2.
                int h = 0;
                if (headFrame == 0) {
                    h = (segmentWidths[0]) + (segmentWidths[1]) + (segmentWidths[2]);
                } else if (headFrame == 1) {
                    h = (segmentWidths[0]) + (segmentWidths[1]) + (segmentWidths[2]) + (segmentWidths[3]);
                } else {
                    h = (segmentWidths[0]) + (segmentWidths[1]) + (segmentWidths[2]) + (segmentWidths[3]) + (segmentWidths[4]);
                }
                graphics.setClip(xs[0] - GameCanvas.scrollX - headWidths[slotIndexes[SLOT_HEAD]] - middleWidths[slotIndexes[SLOT_BODY]] - (segmentWidths[headFrame + 3]),
                        ys[0] - GameCanvas.scrollY - 15, segmentWidths[headFrame + 3], ROW_HEIGHT);
                directGraphics.drawImage(actorImage,
                        xs[0] - GameCanvas.scrollX - headWidths[slotIndexes[SLOT_HEAD]] - middleWidths[slotIndexes[SLOT_BODY]] + h,
                        ys[0] - GameCanvas.scrollY - 15 - slotIndexes[SLOT_TAIL] * ROW_HEIGHT, Graphics.RIGHT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);

                // Placed 4 pixels in from the left end of the whole mirrored body.
                int x = xs[0] - GameCanvas.scrollX - middleWidths[slotIndexes[SLOT_BODY]] - headWidths[slotIndexes[SLOT_HEAD]] -
                        tailWidths[slotIndexes[SLOT_TAIL]] + 4;
                int bar = bodyMaxHealth[slotIndexes[SLOT_BODY]] / ROW_HEIGHT;
                int health = maxHealth[0] / bar;
                if (maxHealth[0] == bodyMaxHealth[slotIndexes[SLOT_BODY]]) {
                    health = ROW_HEIGHT;
                }
                graphics.setClip(0, 0, 176, 208);
                graphics.setColor(0x01AAC8);
                graphics.fillRect(x, ys[0] - 15 - GameCanvas.scrollY, 30, 3);
                graphics.setColor(0xFF7E00);
                graphics.fillRect(x, ys[0] - 15 - GameCanvas.scrollY, health, 3);


                if (shaking) {
                    if (game.frame % 3 > 1) {
                        if (shakeCount++ < 5) {
                            // The bubble sits to the left of xs, mirroring the other branch.
                            graphics.setClip(xs[0] + 10 - GameCanvas.scrollX - 60, ys[0] - GameCanvas.scrollY - 15, 60, 55);
                            graphics.drawImage(game.bubbleImage, xs[0] + 10 - GameCanvas.scrollX - 16 - 60,
                                    ys[0] - GameCanvas.scrollY - 15, Graphics.LEFT | Graphics.TOP);

                        } else {
                            shaking = false;
                            shakeCount = 0;
                            slotIndexes[0] = savedSlots[0];
                            slotIndexes[1] = savedSlots[1];
                            slotIndexes[2] = savedSlots[2];
                        }
                    }
                }
            }
        } else if (kind <= 10) {
            // Kinds 1 to 10, drawing only entries with hitPoints above 0.
            for (int i = 0; i < count; i++) {
                if (hitPoints[i] > 0) {
                    // Sprites of all kinds sit side by side in one strip, two frames each.
                    for (int index = 0; index < kind - 1; index++) {
                        // For example, kind 3 skips 2 * (16 + 26) = 84 pixels.
                        offset += 2 * sizes[index + 1];
                    }
                    // In state 1, one frame width is added every 10 counts to show the second
                    // frame.
                    if (states[i] == 1) {
                        frame = frameCounter / 10;
                        frame %= 2;
                        offset += sizes[kind] * frame;
                    } else {
                        frame = 0;
                    }
                    // Facing -1 clips from xs rightwards. Facing +1 clips the sizes[kind] pixels
                    // ending at xs and draws flipped with a RIGHT anchor.
                    if (directions[i] == -1) {
                        graphics.setClip(xs[i] - GameCanvas.scrollX, ys[i] - spriteHeights[kind] / 2 - GameCanvas.scrollY, sizes[kind], 36);
                        graphics.drawImage(spriteImage, xs[i] - offset - GameCanvas.scrollX, ys[i] - spriteHeights[kind] / 2 - GameCanvas.scrollY,
                                Graphics.LEFT | Graphics.TOP);
                    } else {
                        graphics.setClip(xs[i] - GameCanvas.scrollX - sizes[kind], ys[i] - spriteHeights[kind] / 2 - GameCanvas.scrollY, sizes[kind], 36);
                        directGraphics.drawImage(spriteImage, xs[i] - GameCanvas.scrollX + offset, ys[i] - spriteHeights[kind] / 2 -
                                GameCanvas.scrollY, Graphics.RIGHT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);
                    }

                    // A star flickers beside game.actors[0], shown 3 of every 5 counts.
                    if (states[i] == 1) {
                        graphics.setClip(game.actors[0].xs[0] - 1 - GameCanvas.scrollX - middleWidths[slotIndexes[SLOT_BODY]] / 2 * game.actors[0].directions[0] - 12, game.actors[0].ys[0] - 1 - GameCanvas.scrollY - heights[slotIndexes[SLOT_BODY]] / 4, 12, 12);

                        // The star image is loaded into game.starImage on first need and then
                        // reused.
                        try {
                            if (game.starImage == null) {
                                game.starImage = Image.createImage("/icons/star.png");
                            }
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }

                        if (frameCounter % 5 < 3) {
                            graphics.drawImage(game.starImage, game.actors[0].xs[0] - GameCanvas.scrollX - middleWidths[slotIndexes[SLOT_BODY]] / 2 * game.actors[0].directions[0] - 12, game.actors[0].ys[0] - GameCanvas.scrollY - heights[slotIndexes[SLOT_BODY]] / 4, Graphics.TOP | Graphics.LEFT);
                        }


                    }


                    // Marks the current attack target, which is entry game.attackIndex of
                    // game.actors[game.attackType], while entity 0 is in state 1. Kinds 3 and 4
                    // are excluded, and the mark shows 5 of every 7 counts.
                    if (game.actors[0].states[0] == 1 && kind != 3 && kind != 4 && i == game.attackIndex && game.attackType == kind) {
                        try {
                            graphics.setClip(game.actors[game.attackType].xs[game.attackIndex] - 1 - GameCanvas.scrollX - sizes[kind] / 2 * directions[game.attackIndex] - 12, game.actors[game.attackType].ys[game.attackIndex] - 1 - GameCanvas.scrollY - spriteHeights[kind] / 4, 12, 12);

                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }

                        try {
                            if (game.starImage == null) {
                                game.starImage = Image.createImage("/icons/star.png");
                            }
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }

                        if (frameCounter % 7 < 5) {
                            graphics.drawImage(game.starImage, game.actors[game.attackType].xs[game.attackIndex] - GameCanvas.scrollX - sizes[kind] / 2 * directions[game.attackIndex] - 12, game.actors[game.attackType].ys[game.attackIndex] - GameCanvas.scrollY - spriteHeights[kind] / 4, Graphics.TOP | Graphics.LEFT);
                        }


                    }


                }
                // offset accumulates per entry, so it must be cleared before the next one.
                offset = 0;
            }
        } else {
            // Kinds 11 to 15 share seaweedImage in 15-pixel frames: kinds 11 and 12 own two frames
            // each, the others one. For example, kind 13 starts at 60, kind 14 at 75 and kind 15
            // at 90.
            switch (kind) {
                case 11:
                case 12:
                case 13:
                case 14:
                case 15: {
                    for (int i = 11; i < kind; i++) {
                        if ((i != 11) && (i != 12)) {
                            offset += 15;
                        } else {
                            offset += 30;
                        }
                    }
                    // Only kinds 11 and 12 animate, switching frame every 10 counts.
                    if ((kind == 11) || (kind == 12)) {
                        frame = frameCounter / 10;
                        frame %= 2;
                        offset += 15 * frame;
                    }

                    for (int i = 0; i < count; i++) {
                        if (hitPoints[i] > 0) {
                            // Clips one 15-pixel frame, vertically centred on the entry.
                            graphics.setClip(xs[i] - GameCanvas.scrollX, ys[i] - seaweedImage.getHeight() / 2 - GameCanvas.scrollY, 15, seaweedImage.getHeight());
                            graphics.drawImage(seaweedImage, xs[i] - GameCanvas.scrollX - offset, ys[i] - GameCanvas.scrollY - seaweedImage.getHeight() / 2, Graphics.LEFT | Graphics.TOP);
                        }
                    }
                    offset = 0;
                    break;
                }
                // Two 75-pixel frames of waterImage alternate every 4 counts, covering the full
                // 208-pixel height from the top. Every entry is drawn regardless of hitPoints.
                case 16: {
                    frame = frameCounter / 4;
                    frame %= 2;
                    for (int i = 0; i < count; i++) {
                        graphics.setClip(xs[i] - GameCanvas.scrollX, 0, 75, 208);
                        graphics.drawImage(waterImage, xs[i] - GameCanvas.scrollX - frame * 75, 0, Graphics.LEFT | Graphics.TOP);
                    }
                    break;
                }
                case 17: {
                    for (int i = 0; i < count; i++) {
                        // A fixed 20 by 20 cell, 195 pixels into seaweedImage; y is not shifted by
                        // scrollY.
                        graphics.setClip(xs[i] - GameCanvas.scrollX, ys[i], 20, 20);
                        graphics.drawImage(seaweedImage, xs[i] - GameCanvas.scrollX - 195, ys[i], Graphics.LEFT | Graphics.TOP);
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }


    /**
     * Next wave to spawn. Entry i belongs to spawn column i / 5 and wave i % 5.
     */
    public int spawnCount = 0;
    /**
     * X of the five spawn columns; spawned entries appear 30 pixels to the right.
     */
    public int[] spawnXs = {162, 260, 350, 456, 546};

    /**
     * Does anything only on every fifth count.
     */
    public void tick(int frameCounter) {
        if (frameCounter % 5 == 0) {
            // With count 25 there are five waves. Each wave revives only entries whose hitPoints
            // is exactly 0, at y 190, rising (state -1) with ticks 1.
            if (spawnCount < count / 5) {
                for (int a = 0; a < 5; a++) {
                    if (hitPoints[spawnCount + 5 * a] == 0) {
                        xs[spawnCount + 5 * a] = spawnXs[a] + 30;
                        ys[spawnCount + 5 * a] = 190;
                        hitPoints[spawnCount + 5 * a] = 1;
                        states[spawnCount + 5 * a] = -1;
                        ticks[spawnCount + 5 * a] = 1;
                    }
                }
                spawnCount++;
            }

            for (int i = 0; i < count; i++) {
                if (hitPoints[i] > 0) {
                    if (ticks[i] > 2) {
                        // The step grows with ticks: 1 gives 0, 2 gives 2, 3 gives 9 / 2 = 4 and 4
                        // gives 16 / 3 = 5, with the sign taken from the facing.
                        xs[i] += directions[i] * (ticks[i] * ticks[i]) / (ticks[i] - 1);
                    } else {
                        xs[i] += directions[i] * (ticks[i] * ticks[i]) / 2;
                    }
                    ticks[i]++;
                    // Moves 20 to 29 pixels in the state's direction. A rising entry reaching y 20
                    // or less is set to 21, turned to fall and restarts its ticks, and a falling
                    // one past 190 becomes inactive.
                    if (ys[i] > 20) {
                        ys[i] += states[i] * (20 + randomBelow(10));
                        if (states[i] == 1) {
                            if (ys[i] > 190) {
                                hitPoints[i] = 0;
                            }
                        }
                    } else {
                        ys[i] = 21;
                        states[i] = 1;
                        ticks[i] = 1;
                    }
                } else if (states[i] != 0 && hitPoints[i] == 0) {
                    if (frameCounter % 10 == 0) {
                        spawnCount = i % 5;
                    }
                }
            }
        }
    }

    /**
     * Drops the old images and runs System.gc before loading the new ones. If one load throws,
     * that image and the ones after it stay null.
     */
    public static void loadImages() {
        try {
            actorImage = null;
            spriteImage = null;
            waterImage = null;
            seaweedImage = null;
            System.gc();
            actorImage = Image.createImage("/icons/actor.png");
            spriteImage = Image.createImage("/icons/sprite.png");
            waterImage = Image.createImage("/icons/wo.png");
            seaweedImage = Image.createImage("/icons/seaweed.png");
        } catch (Exception e) {
        }
    }

    /**
     * Per-instance shake effect read by paint for kind 0. savedSlots holds the slot choices
     * written back into the static slotIndexes when it ends.
     */
    boolean shaking = false;
    int shakeCount = 0;
    int[] savedSlots = new int[3];

    /**
     * Also clears the static images, so every instance needs loadImages again before painting;
     * this instance's per-entry arrays become null.
     */
    public void releaseResources() {
        actorImage = null;
        spriteImage = null;
        waterImage = null;
        seaweedImage = null;
        directGraphics = null;
        xs = null;
        ys = null;
        ticks = null;
        spawnXs = null;
        directions = null;
        states = null;
        hitPoints = null;
        prevXs = null;
        prevYs = null;
        image = null;
        System.gc();
    }

}
