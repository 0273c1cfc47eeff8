/*
 * Runs the whole play screen of a tile-map action game on a 176x208 FullCanvas. A thread in run
 * steps a state machine about every 100 ms and repaints, while keyPressed and keyReleased steer
 * the hero through its heading (ticks), facing and state. Creature kinds live in actors with the
 * hero at index 0, while minions and minionGroups hold the creatures released when kind-2 and
 * kind-3 creatures die. moveActor, chooseDirection and the hits* tests move creatures over stage's
 * mapData, and attackInRange, applyDamage, dealDamage and the contact checks trade blows through
 * Creature.maxHealth[0], which serves as the hero's health. Level-specific parts (hazard rows,
 * falling objects, the level-2 barrier, the level-3 gate, evolve spots, and edge exits whose
 * transition is timed by EvolutionScreen.frameCounter before resetLevel rebuilds the creatures)
 * hang off level, and several fields, counter above all, change meaning with state.
 */
package velrivan;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas
        extends FullCanvas
        implements Runnable {
    // Every creature kind of the current level; index 0 is the hero
    public Creature[] actors = new Creature[17];
    // Kind-3 creatures released when a kind-2 creature dies, one group per slot
    public Creature[] minions;
    // Kind-4 creatures released when a kind-3 creature dies
    public Creature[][] minionGroups;
    // Tile map of the current level
    public TileMap stage;
    public static final int SCREEN_TOP = 58;
    /**
     * Tiles per map row, used as the stride whenever mapData is read as row * mapRowLength +
     * column. The constructor and resetLevel set it to stage.mapWidth / TILE_SIZE. Being static,
     * it holds the value for the map built most recently.
     */
    public static int mapRowLength = 55;
    public boolean dirty = false;
    /**
     * Canvas size in pixels; half of each, 88 and 104, is where scrollCamera starts following the
     * hero and where the ending background begins to scroll.
     */
    public static final int screenWidth = 176;
    public static final int screenHeight = 208;
    // Camera offsets
    public static int scrollX = 0;
    /**
     * Both camera offsets are static, so they are shared by every GameCanvas; dispose puts them
     * back to 0 so the next canvas starts at the map's top-left corner.
     */
    public static int scrollY = 0;
    /**
     * Index of the current level, stepped by one during a transition. Many branches test it:
     * hazard rows on 0 and 4, the barrier on 2, the gate and kind-14 creature on 3, falling
     * objects on 4, evolve spots on 1, 3 and 5, and the ending after 6.
     */
    public int level = 0;
    public static final int MAX_SPAWN = 15;
    // Game loop thread
    public Thread thread;
    /**
     * Target length of one frame in milliseconds; run waits out whatever part of it the frame's
     * work did not use.
     */
    private int frameDelay = 100;
    /**
     * Set by start and cleared by dispose; run's loop itself ends when thread stops referring to
     * the running thread.
     */
    public boolean running = true;
    public Random random = new Random();
    // Creature the hero is currently fighting
    public int attackType;
    /**
     * Slot of the opponent in actors[attackType]; for kinds 3 and 4 it holds the group index
     * instead.
     */
    public int attackIndex;
    /**
     * For kind 3, the slot within minions[attackIndex]; for kind 4, which of the two minionGroups
     * entries of that group is involved.
     */
    public int attackSlot;
    /**
     * For kind 4 only, the slot within minionGroups[attackIndex][attackSlot].
     */
    public int attackSubSlot;
    // Frames a direction key has been held; -1 while none is
    public int keyHoldTime = -1;
    // 0 intro, 1 playing, 2/3 level change, 4 ending, 5 death, 6 ending text
    public int state = 0;
    /**
     * Three drifting bubbles. sparkleX is in map coordinates, since it has scrollX added when
     * placed, while sparkleY is in screen coordinates; paint subtracts scrollX from x only.
     */
    public int[] sparkleX = {
            0, 0, 0};
    public int[] sparkleY = {
            0, 0, 0};
    /**
     * Serves as the pause list in mode 0 and the evolve screen in mode 1. While it is visible, run
     * skips the play update and paint draws it and returns before the status rows and pickups.
     */
    public EvolutionScreen menu;
    /**
     * One strip used both for the exit bubbles at the map edges and for the drifting sparkles.
     */
    public Image bubbleImage;
    // Heal percentages for creature kinds 11 and 12
    public int[] healAmounts;
    /**
     * Loaded by paint the first time a level with an evolve spot is drawn, then kept until
     * dispose.
     */
    public Image evolveImage;
    public static final int MAX_DROPS = 14;
    public static final int SCROLL_MAX_Y = 104;
    /**
     * Tile image handed to the TileMap when it is built.
     */
    Image mapCellImage;
    // Frame counter used for animation timing
    int frame = 0;
    /**
     * Set once the level swap of a transition has been done, so the swap runs a single time while
     * EvolutionScreen.frameCounter passes from 15 to 30; cleared when the transition ends.
     */
    boolean transitioning = false;
    /**
     * Fetched again on every paint that draws the mirrored left bubble, because it wraps that
     * paint's Graphics.
     */
    private DirectGraphics directGraphics;
    /**
     * 1 while a key is down and 0 after release; keyPressed and keyReleased set it.
     */
    int keyHeld = 0;

    static final int INDEX_ONE = 1;

    static final int INDEX_ZERO = 0;
    // Last key code; moveHero reuses it as the camera direction
    int keyCode;
    public int[] thresholds = {
            162, 260, 350, 456, 546};
    // Vertical third (0-2) of the kind-16 creature the hero touched
    private int phase;
    // Index of the kind-16 creature the hero touched
    int targetIndex;
    // Barrier on level 2: 1 closed, above 1 refusing the hero, below 0 opening
    int strengthCounter = 1;
    /**
     * Distance in pixels from the right map edge at which the closed level-2 barrier starts
     * stopping the hero.
     */
    int edgeOffset = 12;
    /**
     * Top y of the level-3 gate. updateBoss raises it one pixel per frame while the hero is near
     * the edge, and leaving level 3 sets it to screenHeight.
     */
    int gateTop = 0;
    /**
     * Shared counter whose meaning depends on state: calls spent waiting at a map edge, the delay
     * before state-3 creatures strike back, the scroll offset of the intro and ending text, and
     * the timers of the death and ending scenes. Code that enters a new state usually resets it,
     * and changing one use must respect the others.
     */
    int counter = 0;
    /**
     * Text wrapped by paginateText with "\n " after each line; drawText splits it again at every
     * newline.
     */
    String pageText;
    /**
     * Number of lines paginateText produced; drawText draws that many and uses it to tell when the
     * text has scrolled off the top.
     */
    int pageCount;
    Image backgroundImage = null; // ending background
    Image glowImage = null;
    /**
     * Strip holding the hero's final forms for the ending; drawEndingScene picks the part to show
     * by clip and offset.
     */
    Image resultImage = null;
    Image starImage; // stars shown when the hero dies
    // X positions of the evolve spot on levels 1, 3 and 5
    static final int[] evolveSpotX = {
            440, 350, 350};
    /**
     * Top y of the evolve spot; together with EVOLVE_HEIGHT it forms the band 128 to 170 that
     * checkEvolveTrigger tests the hero's centre against.
     */
    static final int ZONE_TOP = 128;
    static final int TILE_SIZE = 16;
    static final int EVOLVE_HEIGHT = 42;
    /**
     * Latch for checkEvolveTrigger: set when the hero enters the spot and cleared only when it
     * leaves, so staying on the spot opens the evolve screen only once.
     */
    boolean triggered = false;
    /**
     * Clip size of pickups of any energy other than 30; 30-energy pickups use bigWidth and
     * bigHeight, 9 by 8. updatePickups tests contact with the same sizes, so the touch area
     * matches the drawn frame.
     */
    int smallWidth = 11;
    int smallHeight = 10;
    int bigWidth = 9;
    int bigHeight = 8;
    /**
     * Left x of the status icons; floating items fly right to this x and then up to their row.
     */
    static final int MENU_X = 146;
    /**
     * Top y of the four status rows; floatingItem[0] indexes this array to find the row an item
     * flies to.
     */
    static final int[] menuRows = {
            2, 15, 28, 41};
    int[] pickup = null; // {energy, x, y}
    int[] floatingItem = null; // {item index, x, y}
    static final int MODE_ZERO = 0;

    static final int MODE_ONE = 1;

    static final int MODE_TWO = 2;

    static final int MODE_THREE = 3;
    // Falling objects on level 4
    private Creature effect = null;
    // Hazard rows on levels 0 and 4 ({x, y}) and which of the 3x3 cells already hurt the hero
    int[] hazards = null;
    /**
     * One flag per cell of the 3x3 hazard grid, indexed col * 3 + row; a set flag means that cell
     * has already hurt the hero during the current pass.
     */
    boolean[] hazardHit = null;
    /**
     * Set to 16 and 25 by the constructor; paint and updateHazards step hazard rows by the literal
     * 16 + 25.
     */
    final int cellSize;
    final int rowSpacing;
    /**
     * y of the first hazard row; spawnHazards sets it to 40 plus 20 times Creature.randomBelow(2).
     */
    int hazardY;

    /**
     * Builds every creature kind of the current level into actors, leaving 3 and 4 empty, then
     * sizes the minion arrays from kind 2. A kind other than the hero whose Creature has count 0
     * becomes null, and every later loop tests for null before using a kind, so an absent kind
     * costs nothing. An exception stops the loop at that kind and leaves later slots as they were,
     * yet initMonsterArrays still runs.
     */
    private void initActors() {
        // Creature images are loaded before any Creature is built.
        Creature.loadImages();
        int i = 0;

        try {
            while (i < actors.length) {
                // Kinds 3 and 4 are kept in minions and minionGroups
                if (i == 3 || i == 4) {
                    actors[i] = null;
                    i++;
                } else {
                    // For actors the third constructor argument is the level; minions pass a group
                    // index there instead.
                    actors[i] = new Creature(this, i, level, 0);

                    if (actors[i].count == 0 &&
                        i != 0) {
                        actors[i] = null;
                    }
                    i++;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        initMonsterArrays();
    }

    /**
     * Rebuilds kinds 1 to 16 for a new level after run's transition has loaded the map. The hero
     * in actors[0] is kept, so its position, slots and state carry over. Minions are dropped
     * together with their parents, and initMonsterArrays builds empty arrays sized for the new
     * kind 2.
     */
    public void resetLevel() {
        try {
            // Full rebuild of all runtime assets that depend on the level index.
            minions = null;
            minionGroups = null;
            // All old creatures are dropped before System.gc, so their memory can go before the
            // new ones are built.
            int i = 1;

            while (i < actors.length) {
                actors[i] = null;
                i++;
            }

            System.gc(); // 回收垃圾
            int j = 0;

            while (j < actors.length) {
                // Rebuild the creature kinds for the current level
                if (j == 0 || j == 3 || j == 4) {
                    if (j != 0) {
                        actors[j] = null;
                    }
                } else {
                    // Same rule as initActors: a kind with no creatures on this level stays null.
                    actors[j] = new Creature(this, j, level, 0);
                    if (actors[j].count == 0 &&
                        j != 0) {
                        actors[j] = null;
                    }
                }
                j++;
            }
            // Must follow the map load done in run, because the stride depends on the new map's
            // width.
            mapRowLength = stage.mapWidth / TILE_SIZE; // used for tile queries
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        initMonsterArrays();
    }

    /**
     * Advances one creature by one pixel along its heading, where ticks holds the heading: 1 east,
     * -1 west, 2 down, -2 up. kind 3 addresses minions[index] at slot, kind 4
     * minionGroups[index][slot] at subSlot, and any other kind actors[kind] at index. Map edges,
     * other creatures, the hero and walls met horizontally turn it through chooseDirection; a wall
     * met vertically only reverses it. run calls it speeds[kind] times per frame for faster kinds.
     */
    public void moveActor(int kind, int index, int slot, int subSlot) {
        try {
            int dx;
            int dy;
            int ticks;

            if (kind == 3) {
                // dx and dy measure the distance from prevXs/prevYs, the point respawnActors puts
                // the creature back to. roamX limits dx while the heading is horizontal; roamY
                // limits dy while it is vertical.
                dx = Math.abs(minions[index].prevXs[slot] -
                              minions[index].xs[slot]);
                dy = Math.abs(minions[index].prevYs[slot] -
                              minions[index].ys[slot]);
                // ticks gives both the axis (absolute value 1 or 2) and the sign of the step.
                ticks = minions[index].ticks[slot];
            } else if (kind == 4) {
                dx = Math.abs(minionGroups[index][slot].prevXs[subSlot] -
                              minionGroups[index][slot].xs[subSlot]);
                dy = Math.abs(minionGroups[index][slot].prevYs[subSlot] -
                              minionGroups[index][slot].ys[subSlot]);
                ticks = minionGroups[index][slot].ticks[subSlot];
            } else {
                dx = Math.abs(actors[kind].prevXs[index] - actors[kind].xs[index]);
                dy = Math.abs(actors[kind].prevYs[index] - actors[kind].ys[index]);
                ticks = actors[kind].ticks[index];
            }

            // Once it has strayed far enough from its spawn point, pick a new heading
            if ((dx > Creature.roamX[kind] && Math.abs(ticks) == 1) ||
                (dy > Creature.roamY[kind] && Math.abs(ticks) == 2)) {
                // Choosing a heading replaces the step for this call, and a chasing creature
                // (state 2) falls back to wandering state 0.
                chooseDirection(kind, index, slot, subSlot);
                if (kind != 3 && kind != 4) {
                    if (actors[kind].states[index] == 2) {
                        actors[kind].states[index] = 0;
                    }
                } else if (kind == 3) {
                    if (minions[index].states[slot] == 2) {
                        minions[index].states[slot] = 0;
                    }
                } else if (kind == 4 &&
                           minionGroups[index][slot].states[subSlot] == 2) {
                    minionGroups[index][slot].states[subSlot] = 0;
                }
                return;
            }

            int frontX;
            int backX;
            int topY;
            int bottomY;
            // Body box of the creature
            if (kind == 3) {
                frontX = minions[index].xs[slot];
                // The back end lies size pixels behind the front x, against the facing. Example: x
                // 100, size 20 and facing 1 give a box from 80 to 100; facing -1 gives 100 to 120.
                backX = frontX -
                    minions[index].directions[slot] * Creature.sizes[kind];
                topY = minions[index].ys[slot] - Creature.spriteHeights[kind] / 2;
                bottomY = minions[index].ys[slot] + Creature.spriteHeights[kind] / 2;
            } else if (kind == 4) {
                frontX = minionGroups[index][slot].xs[subSlot];
                backX = frontX -
                    minionGroups[index][slot].directions[subSlot] * Creature.sizes[kind];
                topY = minionGroups[index][slot].ys[subSlot] - Creature.spriteHeights[kind] / 2;
                bottomY = minionGroups[index][slot].ys[subSlot] + Creature.spriteHeights[kind] / 2;
            } else {
                frontX = actors[kind].xs[index];
                backX = actors[kind].xs[index] -
                    actors[kind].directions[index] * Creature.sizes[kind];
                topY = actors[kind].ys[index] - Creature.spriteHeights[kind] / 2;
                bottomY = actors[kind].ys[index] + Creature.spriteHeights[kind] / 2;
            }

            // Pixel edges become tile indices; with 16-px tiles y 47 lies in row 2 and y 48 in row
            // 3.
            int topRow = topY / TILE_SIZE;
            int bottomRow = bottomY / TILE_SIZE;
            int frontCol = frontX / TILE_SIZE;
            int backCol = backX / TILE_SIZE;
            boolean canMove = true;

            // Horizontal movement
            if (Math.abs(ticks) == 1) {
                // At the map's side edges only a step outward is refused; the creature turns
                // without moving.
                if (frontX <= 0 && ticks == -1) {
                    chooseDirection(kind, index, slot, subSlot);
                    return;
                }
                if (frontX >= stage.mapWidth && ticks == 1) {
                    chooseDirection(kind, index, slot, subSlot);
                    return;
                }
                // The wall test runs only when the front sits exactly on a tile boundary, since
                // only then does the next step enter a new column. (ticks - 1) / 2 is 0 east and
                // -1 west, so at x 32 an eastward creature checks column 2 (x 32 to 47) and a
                // westward one column 1 (x 16 to 31). Tile values of 58 and above are solid.
                if (frontX % TILE_SIZE == 0) {
                    // Rows from topRow up to but not including bottomRow are checked.
                    for (int row = topRow; row < bottomRow; row++) {
                        if (stage.mapData[row * mapRowLength + frontCol +
                            (ticks - 1) / 2] >= 58) {
                            chooseDirection(kind, index, slot, subSlot);
                            return;
                        }
                    }
                }

                // The step is taken only if no minion, minion-group member, hero body or other
                // actor lies within 3 pixels ahead; each hits* test skips the moving creature
                // itself by its kind and indexes.
                if (!hitsMinion(frontX, backX, topY, bottomY, ticks, kind, index, slot) &&
                    !hitsMinionGroup(frontX, backX, topY, bottomY, ticks, kind, index, slot, subSlot) &&
                    !hitsHero(frontX, backX, topY, bottomY, ticks, kind, index) &&
                    !hitsActor(frontX, backX, topY, bottomY, ticks, kind, index)) {
                    if (kind != 3 && kind != 4) {
                        // A horizontal step adds ticks itself, +1 or -1.
                        actors[kind].xs[index] += actors[kind].ticks[index];
                    } else if (kind == 3) {
                        minions[index].xs[slot] += minions[index].ticks[slot];
                    } else if (kind == 4) {
                        minionGroups[index][slot].xs[subSlot] += minionGroups[index][slot].ticks[subSlot];
                    }
                    return;
                }

                chooseDirection(kind, index, slot, subSlot);
                return;
            }
            // Vertical movement
            if (ticks == -2) {
                // Reaching the top clamps the centre so the box's top sits at y 0, then a new
                // heading is chosen.
                if (topY <= 0) {
                    if (kind == 3) {
                        minions[index].ys[slot] = Creature.spriteHeights[kind] / 2;
                    } else if (kind == 4) {
                        minionGroups[index][slot].ys[subSlot] = Creature.spriteHeights[kind] / 2;
                    } else {
                        actors[kind].ys[index] = Creature.spriteHeights[kind] / 2;
                    }
                    chooseDirection(kind, index, slot, subSlot);
                    return;
                }
                // Only a top edge exactly on a tile boundary can enter a new row; subtracting
                // mapRowLength reads the row above topRow. A solid tile there turns the creature
                // straight down without calling chooseDirection.
                if (topY % TILE_SIZE == 0) {
                    for (int col = Math.min(frontCol, backCol); col < Math.max(frontCol, backCol) + 1; col++) {
                        if (stage.mapData[topRow * mapRowLength + col -
                            mapRowLength] >= 58) {
                            if (kind == 3) {
                                minions[index].ticks[slot] = 2;
                            } else if (kind == 4) {
                                minionGroups[index][slot].ticks[subSlot] = 2;
                            } else {
                                actors[kind].ticks[index] = 2;
                            }
                            return;
                        }
                    }
                }
            } else if (ticks == 2) {
                // Clamps the box's bottom to the map's bottom edge, then turns.
                if (bottomY >= stage.mapHeight) {
                    if (kind == 3) {
                        minions[index].ys[slot] = stage.mapHeight -
                            Creature.spriteHeights[kind] / 2;
                    } else if (kind == 4) {
                        minionGroups[index][slot].ys[subSlot] = stage.mapHeight -
                            Creature.spriteHeights[kind] / 2;
                    } else {
                        actors[kind].ys[index] = stage.mapHeight -
                            Creature.spriteHeights[kind] / 2;
                    }
                    chooseDirection(kind, index, slot, subSlot);
                    return;
                }
                // A bottom edge exactly on a boundary is about to enter bottomRow, so that row is
                // tested across the whole body; a solid tile turns the creature upward.
                if (bottomY % TILE_SIZE == 0) {
                    for (int col = Math.min(frontCol, backCol); col < Math.max(frontCol, backCol) + 1; col++) {
                        if (stage.mapData[bottomRow * mapRowLength + col] >= 58) {
                            if (kind != 3 && kind != 4) {
                                actors[kind].ticks[index] = -2;
                            } else if (kind == 3) {
                                minions[index].ticks[slot] = -2;
                            } else if (kind == 4) {
                                minionGroups[index][slot].ticks[subSlot] = -2;
                            }
                            return;
                        }
                    }
                }
            }
            // For vertical movement the creature tests run after the tile tests, so a wall
            // reverses the heading before another creature could turn it.
            if (hitsMinion(frontX, backX, topY, bottomY, ticks, kind, index, slot) ||
                hitsMinionGroup(frontX, backX, topY, bottomY, ticks, kind, index, slot, subSlot) ||
                hitsHero(frontX, backX, topY, bottomY, ticks, kind, index) ||
                hitsActor(frontX, backX, topY, bottomY, ticks, kind, index)) {
                chooseDirection(kind, index, slot, subSlot);
                return;
            }
            // Nothing in the way, commit the vertical step
            if (canMove) {
                if (kind != 3 && kind != 4) {
                    // ticks / 2 turns ±2 into a one-pixel vertical step.
                    actors[kind].ys[index] += actors[kind].ticks[index] / 2;
                } else if (kind == 3) {
                    minions[index].ys[slot] += minions[index].ticks[slot] / 2;
                } else if (kind == 4) {
                    minionGroups[index][slot].ys[subSlot] += minionGroups[index][slot].ticks[subSlot] / 2;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Picks a new heading from a random roll and stores it with the facing. Because % keeps the
     * sign of nextInt, roll runs from -29 to 29, and every negative roll lands in the reverse
     * branch; about 70% of outcomes reverse and 30% turn a quarter. Reversing horizontally, or
     * turning between axes with a facing change, moves the x anchor by the creature's size so the
     * body keeps its pixels while its front moves to the other end.
     */
    public void chooseDirection(int kind, int index, int slot, int subSlot) {
        // Rolls below 4 or in 10-13 and 20-23 reverse the heading, the others turn it by a quarter
        int roll = random.nextInt() % 30;
        int ticks;
        int facing;

        if (kind == 3) {
            ticks = minions[index].ticks[slot];
            facing = minions[index].directions[slot];
        } else if (kind == 4) {
            ticks = minionGroups[index][slot].ticks[subSlot];
            facing = minionGroups[index][slot].directions[subSlot];
        } else {
            ticks = actors[kind].ticks[index];
            facing = actors[kind].directions[index];
        }

        int nextTicks = ticks;

        switch (ticks) {
            case -2:
                // From moving up, rolls 4 to 6, 14 to 16 and 24 to 26 turn west, rolls 7 to 9, 17
                // to 19 and 27 to 29 turn east, and the rest reverse downward.
                if (roll >= 4 && (roll < 10 || roll >= 14) && (roll < 20 || roll >= 24)) {
                    if (roll >= 4 && roll < 7 || roll >= 14 && roll < 17 || roll >= 24 && roll < 27) {
                        nextTicks = -1;
                        // Switching facing moves x by the size so the span stays put: facing 1 at
                        // x 100 with size 20 covers 80 to 100, and facing -1 at x 80 covers 80 to
                        // 100 too.
                        if (facing != -1) {
                            if (kind == 3) {
                                minions[index].xs[slot] -= Creature.sizes[kind];
                            } else if (kind == 4) {
                                minionGroups[index][slot].xs[subSlot] -= Creature.sizes[kind];
                            } else {
                                actors[kind].xs[index] -= Creature.sizes[kind];
                            }
                            facing = -1;
                        }
                        break;
                    }
                    if (roll >= 7 && roll < 10 || roll >= 17 && roll < 20 || roll >= 27 && roll < 30) {
                        nextTicks = 1;
                        if (facing != 1) {
                            if (kind == 3) {
                                minions[index].xs[slot] += Creature.sizes[kind];
                            } else if (kind == 4) {
                                minionGroups[index][slot].xs[subSlot] += Creature.sizes[kind];
                            } else {
                                actors[kind].xs[index] += Creature.sizes[kind];
                            }
                            facing = 1;
                        }
                    }
                    break;
                }
                // Reversing a vertical heading keeps facing and x.
                nextTicks = 2;
                break;
            case -1:
                // From moving west, the quarter-turn rolls go up or down without changing facing
                // or x.
                if (roll >= 4 && (roll < 10 || roll >= 14) && (roll < 20 || roll >= 24)) {
                    if (roll >= 4 && roll < 7 || roll >= 14 && roll < 17 || roll >= 24 && roll < 27) {
                        nextTicks = -2;
                        break;
                    }
                    if (roll >= 7 && roll < 10 || roll >= 17 && roll < 20 || roll >= 27 && roll < 30) {
                        nextTicks = 2;
                    }
                    break;
                }
                // Reversing a horizontal heading flips facing and moves the anchor by the size, so
                // the body stays where it was.
                nextTicks = 1;
                facing = 1;
                if (kind == 3) {
                    minions[index].xs[slot] += Creature.sizes[kind];
                    break;
                }
                if (kind == 4) {
                    minionGroups[index][slot].xs[subSlot] += Creature.sizes[kind];
                    break;
                }
                actors[kind].xs[index] += Creature.sizes[kind];
                break;
            case 1:
                if (roll >= 4 && (roll < 10 || roll >= 14) && (roll < 20 || roll >= 24)) {
                    if (roll < 7 && roll >= 4 || roll >= 14 && roll < 17 || roll >= 24 && roll < 27) {
                        nextTicks = -2;
                        break;
                    }
                    if (roll >= 7 && roll < 10 || roll >= 17 && roll < 20 || roll >= 27 && roll < 30) {
                        nextTicks = 2;
                    }
                    break;
                }
                nextTicks = -1;
                facing = -1;
                if (kind == 3) {
                    minions[index].xs[slot] -= Creature.sizes[kind];
                    break;
                }
                if (kind == 4) {
                    minionGroups[index][slot].xs[subSlot] -= Creature.sizes[kind];
                    break;
                }
                actors[kind].xs[index] -= Creature.sizes[kind];
                break;
            case 2:
                // Moving down uses the same roll bands as moving up.
                if (roll >= 4 && (roll < 10 || roll >= 14) && (roll < 20 || roll >= 24)) {
                    if (roll >= 4 && roll < 7 || roll >= 14 && roll < 17 || roll >= 24 && roll < 27) {
                        nextTicks = -1;
                        if (facing != -1) {
                            if (kind == 3) {
                                minions[index].xs[slot] -= Creature.sizes[kind];
                            } else if (kind == 4) {
                                minionGroups[index][slot].xs[subSlot] -= Creature.sizes[kind];
                            } else {
                                actors[kind].xs[index] -= Creature.sizes[kind];
                            }
                            facing = -1;
                        }
                        break;
                    }
                    if (roll >= 7 && roll < 10 || roll >= 17 && roll < 20 || roll >= 27 && roll < 30) {
                        nextTicks = 1;
                        if (facing != 1) {
                            if (kind == 3) {
                                minions[index].xs[slot] += Creature.sizes[kind];
                            } else if (kind == 4) {
                                minionGroups[index][slot].xs[subSlot] += Creature.sizes[kind];
                            } else {
                                actors[kind].xs[index] += Creature.sizes[kind];
                            }
                            facing = 1;
                        }
                    }
                    break;
                }
                nextTicks = -2;
                break;
            // Any ticks value other than ±1 and ±2 is stored back unchanged.
            default:
                break;
        }

        // Store the chosen heading
        if (kind == 3) {
            minions[index].ticks[slot] = nextTicks;
            minions[index].directions[slot] = facing;
        } else if (kind == 4) {
            minionGroups[index][slot].ticks[subSlot] = nextTicks;
            minionGroups[index][slot].directions[subSlot] = facing;
        } else {
            actors[kind].ticks[index] = nextTicks;
            actors[kind].directions[index] = facing;
        }
    }

    public void checkOverlap(int kind, int index) {
        int dx = Math.abs(actors[kind].xs[index] - actors[kind].prevXs[index]);
        int dy = Math.abs(actors[kind].ys[index] - actors[kind].prevYs[index]);

        if (dx >= Creature.roamX[kind] && dy >= Creature.roamY[kind]) {
        }
    }

    /**
     * Called every 10 frames during a fight. kind 0 lets the opponent hit the hero when its front
     * point lies in the hero's box. A kind other than 0, 11, 12 or 14 lets the hero hit the
     * opponent, whose hitPoints entry is its health. A kill drops loot, ends the fight (hero state 3)
     * and, for kind 2, releases its minion group.
     */
    public void applyDamage(int kind) {
        // Resolves one exchange of blows between the hero and the creature it is fighting
        if (kind == 0) {
            // The hero's box here is Creature.sizes[0] wide and as tall as the middle slot's
            // height; only the opponent's point is tested against it.
            int frontX = actors[0].xs[0];
            int backX = frontX -
                Creature.sizes[0] * actors[0].directions[0];
            int top = actors[0].ys[0] -
                Creature.heights[Creature.slotIndexes[1]] / 2;
            int bottom = top + Creature.heights[Creature.slotIndexes[1]];
            int targetX = actors[attackType].xs[attackIndex];
            int targetY = actors[attackType].ys[attackIndex];

            if (targetX >= Math.min(frontX, backX) && targetX <= Math.max(frontX, backX) &&
                targetY >= top && targetY <= bottom) {
                // Math.abs of the remainder lies in 0..damageRange-1, so damage runs from
                // baseDamage + 1 to baseDamage + damageRange; 5 and 4 give 6 to 9. damageRange
                // must not be 0.
                int damage = Creature.baseDamage[attackType] +
                    Math.abs(random.nextInt() % Creature.damageRange[attackType]) +
                    1;
                // Creature.maxHealth[0] is the hero's current health; run starts the death scene
                // once it is 0 or less.
                Creature.maxHealth[0] -= damage;

                if (Creature.maxHealth[0] <= 0) {
                }
            } else {
                actors[attackType].states[attackType] = 0;
            }
        } else if (kind != 14 && kind != 11 && kind != 12) {
            // The hero's blow uses the same formula with the hero's own kind-0 entries.
            int damage = Creature.baseDamage[0] +
                Math.abs(random.nextInt() % Creature.damageRange[0]) + 1;

            actors[attackType].hitPoints[attackIndex] -= damage;

            if (actors[attackType].hitPoints[attackIndex] <= 0) {
                actors[attackType].hitPoints[attackIndex] = 0;
                // spawnDrop reads the dead creature's position, so it runs before anything moves
                // the creature.
                spawnDrop(attackType, attackIndex, 0, 0);
                actors[attackType].hitPoints[attackIndex] = 0;
                actors[attackType].states[attackIndex] = 0;
                // Hero state 3 ends the fight: run stops resolving blows and lets the hero coast.
                actors[0].states[0] = 3;

                if (attackType != 11 && attackType != 12) {
                    if (attackType == 2) {
                        // A dead kind-2 creature releases a kind-3 group into the minions entry
                        // with the same index; respawnActors brings the kind-2 creature back only
                        // after that group and everything it released are gone.
                        minions[attackIndex] = new Creature(this, 3, attackIndex, 0);
                    } else if (attackType == 3 || attackType == 4) {
                    }
                } else {
                    Creature.maxHealth[0] += Creature.maxHealth[attackType];
                }
            }
        }
    }

    /**
     * Sets state 2 (chasing) when the creature's point is within reachX[kind] across and
     * reachY[kind] down of the hero's body; a point inside the body counts as distance 0. Nothing
     * here clears the state.
     */
    public void markAggro(int kind, int index) {
        // Mark a creature as aggressive when the hero comes within its reach
        int frontX = actors[0].xs[0];
        // The hero's width here is the sum of the head, middle and tail widths of its current
        // slots, measured back from its front x against its facing.
        int top = actors[0].ys[0] -
            Creature.heights[Creature.slotIndexes[1]] / 2;
        int backX = actors[0].xs[0] -
            actors[0].directions[0] *
            (Creature.headWidths[Creature.slotIndexes[0]] +
             Creature.middleWidths[Creature.slotIndexes[1]] +
             Creature.tailWidths[Creature.slotIndexes[2]]);
        int bottom = top + Creature.heights[Creature.slotIndexes[1]];
        int gapX = Math.min(Math.abs(frontX - actors[kind].xs[index]),
                            Math.abs(backX - actors[kind].xs[index]));
        int gapY = Math.min(Math.abs(top - actors[kind].ys[index]),
                            Math.abs(bottom - actors[kind].ys[index]));

        // A point inside the body's span counts as distance 0 on that axis.
        if ((Math.min(frontX, backX) <= actors[kind].xs[index]) &&
            (Math.max(frontX, backX) >= actors[kind].xs[index])) {
            gapX = 0;
        }

        if ((top <= actors[kind].ys[index]) && (bottom >= actors[kind].ys[index])) {
            gapY = 0;
        }

        // Example: with reachX 40, a horizontal gap of 30 and the point inside the body's height
        // gives state 2, after which run steers the creature through adjustDirection.
        if ((gapX <= Creature.reachX[kind]) && (gapY <= Creature.reachY[kind])) {
            actors[kind].states[index] = 2;
        }
    }

    /**
     * Steers a chasing creature, but only while it faces the hero: left of the body facing east,
     * or right of it facing west. Within the body's height less a margin of spriteHeights[kind] /
     * 6 on each side it keeps a horizontal heading; above that band it turns down, below it turns
     * up. Example: height 24 gives margin 4, so a body from 100 to 130 has the band 104 to 126. A
     * creature level with the body or facing away keeps its heading.
     */
    public void adjustDirection(int kind, int index) {
        // Steer an aggressive creature toward the hero's body
        int left = Math.min(actors[0].xs[0],
                            actors[0].xs[0] -
                            (Creature.headWidths[Creature.slotIndexes[0]] +
                             Creature.middleWidths[Creature.slotIndexes[1]] +
                             Creature.tailWidths[Creature.slotIndexes[2]]) *
                            actors[0].directions[0]);
        int right = Math.max(actors[0].xs[0],
                             actors[0].xs[0] -
                             (Creature.headWidths[Creature.slotIndexes[0]] +
                              Creature.middleWidths[Creature.slotIndexes[1]] +
                              Creature.tailWidths[Creature.slotIndexes[2]]) *
                             actors[0].directions[0]);
        int top = actors[0].ys[0] -
            Creature.heights[Creature.slotIndexes[1]] / 2;
        int bottom = top + Creature.heights[Creature.slotIndexes[1]];
        int margin = Creature.spriteHeights[kind] / 6;
        int x = actors[kind].xs[index];
        int y = actors[kind].ys[index];

        if ((x <= left) && (y >= top + margin) && (y <= bottom - margin)) {
            if (actors[kind].directions[index] == 1) {
                actors[kind].ticks[index] = 1;
            }
        } else if ((x <= left) && (y < top + margin)) {
            if (actors[kind].directions[index] == 1) {
                actors[kind].ticks[index] = 2;
            }
        } else if ((x <= left) && (y > bottom - margin)) {
            if (actors[kind].directions[index] == 1) {
                actors[kind].ticks[index] = -2;
            }
        } else if ((x >= right) && (y >= top + margin) && (y <= bottom - margin)) {
            if (actors[kind].directions[index] == -1) {
                actors[kind].ticks[index] = -1;
            }
        } else if ((x >= right) && (y < top + margin)) {
            if (actors[kind].directions[index] == -1) {
                actors[kind].ticks[index] = 2;
            }
        } else if ((x >= right) && (y > bottom - margin) &&
                   (actors[kind].directions[index] == -1)) {
            actors[kind].ticks[index] = -2;
        }
    }

    public void faceTarget(int kind, int index) {
        if (Math.abs(actors[kind].xs[index] - actors[0].xs[0]) >
            Math.abs(actors[kind].ys[index] - actors[0].ys[0])) {
        }
    }

    /**
     * Within reach (strictly below reachX and reachY), a wandering creature (state 0) gets state
     * 4. Its new heading runs along the axis with the smaller gap and away from the hero: right of
     * the hero it goes east, below it goes down. Out of reach, it returns to state 0 from any
     * state.
     */
    public void engageEnemy(int kind, int index) {
        // Turn toward the hero when it comes near
        int frontX = actors[kind].xs[index];
        int backX = actors[kind].xs[index] -
            Creature.sizes[kind] * actors[kind].directions[index];
        int top = actors[kind].ys[index] - Creature.spriteHeights[kind] / 2;
        int bottom = actors[kind].ys[index] + Creature.spriteHeights[kind] / 2;
        int heroX = actors[0].xs[0];
        int heroY = actors[0].ys[0];
        // On each axis the gap is the distance from the hero's centre to the nearer end of the
        // creature's box.
        int gapX = Math.min(Math.abs(frontX - heroX), Math.abs(backX - heroX));
        int gapY = Math.min(Math.abs(top - heroY), Math.abs(bottom - heroY));

        if ((heroX >= Math.min(frontX, backX)) &&
            (heroX <= Math.max(frontX, backX))) {
            gapX = 0;
        }
        if ((heroY >= top) && (heroY <= bottom)) {
            gapY = 0;
        }

        if ((gapX < Creature.reachX[kind]) &&
            (gapY < Creature.reachY[kind])) {
            if (actors[kind].states[index] == 0) {
                actors[kind].states[index] = 4;
                // The smaller gap picks the axis, and the creature heads away from the hero along
                // it; when facing must change, x moves by the size so the body stays in place.
                if (gapX < gapY) {
                    if (frontX > heroX) {
                        actors[kind].ticks[index] = 1;
                        if (actors[kind].directions[index] == -1) {
                            actors[kind].xs[index] += Creature.sizes[kind];
                            actors[kind].directions[index] = 1;
                        }
                    } else {
                        actors[kind].ticks[index] = -1;
                        if (actors[kind].directions[index] == 1) {
                            actors[kind].xs[index] -= Creature.sizes[kind];
                            actors[kind].directions[index] = -1;
                        }
                    }
                } else if (top > heroY) {
                    actors[kind].ticks[index] = 2;
                } else {
                    actors[kind].ticks[index] = -2;
                }
            }
        } else {
            // Out of reach the state returns to 0 whatever it was before.
            actors[kind].states[index] = 0;
        }
    }

    /**
     * Moves the camera one pixel in the direction of a key code (-4 right, -3 left, -2 down, -1
     * up) and has the TileMap shift its view the same way. Each move needs room left in the map
     * and the hero away from the map edge it would reveal: at least 88 px from the left edge for a
     * right scroll, no closer than 88 to the right edge for a left scroll, and 104 likewise
     * vertically. Example: on a map 880 wide, right scrolls stop at scrollX 704.
     */
    public void scrollCamera(int direction) {
        // Move the camera based on input direction and boundaries
        switch (direction) {
            case -4:
                if (scrollX < stage.mapWidth - screenWidth && actors[0].xs[0] >= 88) {
                    scrollX++;
                    stage.scrollByKey(1, direction);
                }
                break;
            case -3:
                if (scrollX > 0 && actors[0].xs[0] <= stage.mapWidth - 88) {
                    stage.scrollByKey(1, direction);
                    scrollX--;
                }
                break;
            case -2:
                if (scrollY < stage.mapHeight - screenHeight && actors[0].ys[0] >= 104) {
                    scrollY++;
                    stage.scrollByKey(1, direction);
                }
                break;
            case -1:
                if (scrollY > 0 && actors[0].ys[0] <= stage.mapHeight - 104) {
                    scrollY--;
                    stage.scrollByKey(1, direction);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Moves the hero one pixel along its heading, or not at all when a wall, a creature on a
     * vertical move, a level barrier or the map edge is in the way, and scrolls the camera after
     * each move. run calls it several times per frame depending on the hero's state. Pushing
     * against the left or right edge counts calls in counter and, after enough of them within the
     * bubble band, starts a level change.
     */
    public void moveHero() {
        // keyCode is rewritten from the heading so scrollCamera follows the direction the hero
        // actually moves.
        switch (actors[0].ticks[0]) {
            case -2:
                keyCode = -1;
                break;
            case -1:
                keyCode = -3;
                break;
            case 1:
                keyCode = -4;
                break;
            case 2:
                keyCode = -2;
                break;
            default:
                break;
        }

        int heroY = actors[0].ys[0];
        int frontX = actors[0].xs[0];
        // Only half the tail width counts here, so vertical wall checks cover a slightly shorter
        // span than the full body.
        int backX = actors[0].xs[0] -
            (Creature.headWidths[Creature.slotIndexes[0]] + Creature.middleWidths[Creature.slotIndexes[1]] + Creature.tailWidths[Creature.slotIndexes[2]] / 2) *
            actors[0].directions[0];
        // top lies 4 px below the body's top, while bottom = top + height - 4 ends at the body's
        // bottom; height 24 at y 100 gives a box from 92 to 112.
        int top = actors[0].ys[0] -
            Creature.heights[Creature.slotIndexes[1]] / 2 + 4;
        int bottom = top + Creature.heights[Creature.slotIndexes[1]] - 4;
        int topRow = top / TILE_SIZE;
        int bottomRow = bottom / TILE_SIZE;
        int leftCol = Math.min(frontX, backX) / TILE_SIZE;
        int rightCol = Math.max(frontX, backX) / TILE_SIZE;

        // Vertical moves stop at creatures here; horizontal contact is found first by
        // attackInRange, which starts a fight instead. Passing kind 0 and index 0 makes hitsActor
        // skip the hero itself.
        if (Math.abs(actors[0].ticks[0]) == 2 &&
            (hitsMinion(frontX, backX, top, bottom, actors[0].ticks[0], 0, 0, 0) ||
             hitsMinionGroup(frontX, backX, top, bottom, actors[0].ticks[0], 0, 0, 0, 0) ||
             hitsActor(frontX, backX, top, bottom, actors[0].ticks[0], 0, 0))) {
            return;
        }

        // Level exits guarded by a barrier
        if (level == 2 && actors[0].ticks[0] == 1 && strengthCounter > 0 &&
            frontX >= stage.mapWidth - edgeOffset) {
            // Only a hero in state 2, the fast state, tests the barrier; in any other state it is
            // simply stopped.
            if (actors[0].states[0] != 2) {
                return;
            }
            // checkEvolve either opens the barrier and lets this step go on, or refuses and stops
            // the hero.
            if (!checkEvolve(edgeOffset, gateTop)) {
                return;
            }
        }

        // On level 3 the gate at the right edge blocks while the hero's centre is at or below
        // gateTop. updateBoss lowers the gate 1 px per frame while the hero is within 50 px of
        // the edge, and paint draws it from gateTop down.
        if (level == 3 && actors[0].ticks[0] == 1 &&
            frontX >= stage.mapWidth - 5 && heroY >= gateTop) {
            return;
        }

        try {
            switch (actors[0].ticks[0]) {
                case -2:
                    if (top <= 0) {
                        return;
                    }
                    // Same boundary rule as moveActor: the row above is read only when the top
                    // sits exactly on a tile edge.
                    if (top % TILE_SIZE == 0) {
                        for (int col = leftCol; col < rightCol + 1; col++) {
                            if (stage.mapData[topRow * mapRowLength + col -
                                mapRowLength] >= 58) {
                                return;
                            }
                        }
                    }

                    // Keeps the hero's centre at least half a sprite below the map top.
                    if (actors[0].ys[0] -
                        Creature.spriteHeights[0] / 2 >= 0) {
                        actors[0].ys[0]--;
                        scrollCamera(keyCode);
                    }
                    break;
                case -1:
                    if (frontX <= 0) {
                        // Waiting at the left edge leads back to the previous level
                        if (counter++ >= 20 && level > 0 && heroY >= 109 &&
                            heroY <= 154) {
                            // State 2 makes run load the previous level. counter rises on every
                            // call, and run may call moveHero several times a frame, so the 21st
                            // call, not the 21st frame, triggers it. heroY 109 to 154 matches the
                            // band where the exit bubbles are drawn, y 104 to 159.
                            state = 2;
                            counter = 0;
                        }
                        return;
                    }
                    // Wall test only on a tile boundary. When bottom is on a boundary too,
                    // bottomRow lies below the body and is skipped; otherwise the partly covered
                    // bottomRow is included. (ticks - 1) / 2 is -1 here, so the column left of
                    // leftCol is read.
                    if (frontX % TILE_SIZE == 0) {
                        if (bottom % TILE_SIZE == 0) {
                            for (int row = topRow; row < bottomRow; row++) {
                                if (stage.mapData[row * mapRowLength + leftCol +
                                    (actors[0].ticks[0] - 1) / 2] >= 58) {
                                    return;
                                }
                            }
                        } else {
                            for (int row = topRow; row < bottomRow + 1; row++) {
                                if (stage.mapData[row * mapRowLength + leftCol +
                                    (actors[0].ticks[0] - 1) / 2] >= 58) {
                                    return;
                                }
                            }
                        }
                    }
                    // The camera scrolls once per pixel, and again while the hero is within 88 px
                    // of the screen's left side, so it closes in by one pixel per step. Example:
                    // scrollX 100 and x 180 become 98 and 179, moving the hero from screen x 80 to
                    // 81, until it sits near the middle.
                    if (actors[0].xs[0] > 0) {
                        actors[0].xs[0]--;
                        scrollCamera(keyCode);
                        if (actors[0].xs[0] - scrollX <= 88) {
                            scrollCamera(keyCode);
                        }

                        // Arriving at the edge restarts the wait, so a level change needs 21 more
                        // calls there.
                        if (actors[0].xs[0] <= 0) {
                            counter = 0;
                        }
                    }
                    break;
                case 1:
                    if (frontX >= stage.mapWidth) {
                        // Waiting at the right edge leads to the next level
                        if (counter++ >= 20 && level < 7 && heroY >= 109 &&
                            heroY <= 154) {
                            // On level 6 the exit stays shut while the kind-10 creature in slot 0
                            // still has hit points.
                            if (level == 6 && actors[10].hitPoints[0] > 0) {
                                return;
                            }
                            // State 3 makes run load the next level, or start the ending when that
                            // would be level 7.
                            state = 3;
                            counter = 0;
                        }
                        return;
                    }
                    // Mirror of the westward test; (ticks - 1) / 2 is 0, so rightCol itself is
                    // read.
                    if (frontX % TILE_SIZE == 0) {
                        if (bottom % TILE_SIZE == 0) {
                            for (int row = topRow; row < bottomRow; row++) {
                                if (stage.mapData[row * mapRowLength + rightCol +
                                    (actors[0].ticks[0] - 1) / 2] >= 58) {
                                    return;
                                }
                            }
                        } else {
                            for (int row = topRow; row < bottomRow + 1; row++) {
                                if (stage.mapData[row * mapRowLength + rightCol +
                                    (actors[0].ticks[0] - 1) / 2] >= 58) {
                                    return;
                                }
                            }
                        }
                    }
                    if (actors[0].xs[0] < stage.mapWidth) {
                        actors[0].xs[0]++;
                        scrollCamera(keyCode);

                        // Mirror of the westward catch-up: a second scroll while the hero is at or
                        // right of the screen's middle.
                        if (actors[0].xs[0] - scrollX >= 88) {
                            scrollCamera(keyCode);
                        }

                        if (actors[0].xs[0] >= stage.mapWidth) {
                            counter = 0;
                        }
                    }
                    break;
                case 2:
                    // The body's bottom may not pass the map's bottom edge.
                    if (bottom >= stage.mapHeight) {
                        return;
                    }
                    if (bottom % TILE_SIZE == 0) {
                        for (int col = leftCol; col < rightCol + 1; col++) {
                            if (stage.mapData[bottomRow * mapRowLength + col] >= 58) {
                                return;
                            }
                        }
                    }
                    // Keeps the centre at least half a sprite above the map's bottom.
                    if (actors[0].ys[0] +
                        Creature.spriteHeights[0] / 2 <= stage.mapHeight) {
                        actors[0].ys[0]++;
                        scrollCamera(keyCode);
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Tests the hero's front point against every creature's box. Minions, minion groups and kinds
     * below 11 react only while the hero moves horizontally; plants (11, 12) are eaten on any
     * contact and heal the hero. From hero state 0 the creature goes
     * to state 1; from state 2 it goes to state 3 and counter resets. Either way it snaps to the
     * hero's point, faces it, and may die at once. Returns true on any contact, even in other hero
     * states, which stops the hero's movement for the frame.
     */
    public boolean attackInRange() {
        int heroX = actors[0].xs[0];
        int heroY = actors[0].ys[0];
        boolean hit = false;

        for (int kind = 1; kind < actors.length; kind++) {
            // Every kind-16 creature is checked each call, and triggerPhase may put the hero in
            // state 5, 6 or 7 before the other kinds are tested.
            if (kind == 16 && actors[16] != null) {
                for (int n = 0; n < actors[kind].count; n++) {
                    triggerPhase(n);
                }
            }
            // Minions are only fought while the hero moves horizontally.
            if (kind == 3 && Math.abs(actors[0].ticks[0]) == 1 &&
                minions != null) {
                for (int group = 0; group < minions.length; group++) {
                    if (minions[group] != null) {
                        int[] slots = minions[group].getActiveIndices();

                        for (int s = 0; s < slots.length; s++) {
                            int slot = slots[s];
                            if (minions[group].hitPoints[slot] > 0) {
                                int frontX = minions[group].xs[slot];
                                int backX = frontX - Creature.sizes[kind] * minions[group].directions[slot];
                                int top = minions[group].ys[slot] -
                                    Creature.spriteHeights[kind] / 2;
                                int bottom = top + Creature.spriteHeights[kind];

                                // Contact means the hero's centre point lies in the minion's box.
                                if (heroX >= Math.min(frontX, backX) && heroX <= Math.max(frontX, backX) &&
                                    heroY >= top && heroY <= bottom) {
                                    int damage = Creature.baseDamage[0] +
                                        Math.abs(random.nextInt() %
                                                 Creature.damageRange[0]) + 1;

                                    // From state 0 the first blow lands at once and the minion
                                    // enters state 1, where run lets it strike back every 200
                                    // frames.
                                    if (actors[0].states[0] == 0) {
                                        actors[0].states[0] = 1;
                                        minions[group].hitPoints[slot] -= damage;
                                        minions[group].states[slot] = 1;
                                        attackType = 3;
                                        attackIndex = group;
                                        attackSlot = slot;
                                        // The minion snaps onto the hero's point and turns to face
                                        // it, keeping the pair together for the fight.
                                        minions[group].xs[slot] = heroX;
                                        minions[group].ys[slot] = heroY;
                                        minions[group].directions[slot] = 0 -
                                            actors[0].directions[0];

                                        if (minions[group].hitPoints[slot] <= 0) {
                                            minions[group].hitPoints[slot] = 0;
                                            // A dead minion releases a kind-4 group into
                                            // minionGroups[group][slot]; that row holds two
                                            // entries.
                                            minionGroups[group][slot] = new Creature(this, 4, group, slot);

                                            // Once no member of the group has hit points left, the
                                            // whole entry is cleared, so run and paint skip it and
                                            // respawnActors may later bring the kind-2 parent
                                            // back.
                                            boolean allDead = true;
                                            for (int n = 0; n < minions[group].count; n++) {
                                                if (minions[group].hitPoints[n] > 0) {
                                                    allDead = false;
                                                }
                                            }
                                            if (allDead) {
                                                minions[group] = null;
                                            }
                                            actors[0].states[0] = 3;
                                        }
                                    } else if (actors[0].states[0] == 2) {
                                        minions[group].hitPoints[slot] -= damage;
                                        actors[0].states[0] = 1;
                                        System.out.println("in Attacking or xuan yun state!");
                                        minions[group].states[slot] = 3;
                                        minions[group].xs[slot] = heroX;
                                        minions[group].ys[slot] = heroY;
                                        minions[group].directions[slot] = 0 - actors[0].directions[0];
                                        attackType = kind;
                                        attackIndex = group;
                                        attackSlot = slot;
                                        counter = 0;
                                        if (minions[group].hitPoints[slot] <= 0) {
                                            minions[group].hitPoints[slot] = 0;
                                            minionGroups[group][slot] = new Creature(this, 4, group, slot);

                                            boolean allDead = true;
                                            for (int n = 0; n < minions[group].count; n++) {
                                                if (minions[group].hitPoints[n] > 0) {
                                                    allDead = false;
                                                }
                                            }
                                            if (allDead) {
                                                minions[group] = null;
                                            }
                                            actors[0].states[0] = 3;
                                        }
                                    }
                                    hit = true;
                                } else {
                                    minions[group].states[slot] = 0;
                                }
                            }
                        }
                    }
                }
            }

            // Same handling for kind-4 members, except that a kill leaves a drop instead of
            // releasing more creatures.
            if (kind == 4) {
                if (Math.abs(actors[0].ticks[0]) == 1 &&
                    minionGroups != null) {
                    for (int group = 0; group < minionGroups.length; group++) {
                        for (int sub = 0; sub < minionGroups[group].length; sub++) {
                            if (minionGroups[group][sub] != null) {
                                int[] slots = minionGroups[group][sub].getActiveIndices();

                                for (int s = 0; s < slots.length; s++) {
                                    int slot = slots[s];
                                    if (minionGroups[group][sub].hitPoints[slot] > 0) {
                                        int frontX = minionGroups[group][sub].xs[slot];
                                        int backX = frontX -
                                            Creature.sizes[kind] * minionGroups[group][sub].directions[slot];
                                        int top = minionGroups[group][sub].ys[slot] -
                                            Creature.spriteHeights[kind] / 2;
                                        int bottom = top + Creature.spriteHeights[kind];

                                        if (heroX >= Math.min(frontX, backX) && heroX <= Math.max(frontX, backX) &&
                                            heroY >= top && heroY <= bottom) {
                                            int damage = Creature.baseDamage[0] +
                                                Math.abs(random.nextInt() %
                                                         Creature.damageRange[0]) + 1;

                                            if (actors[0].states[0] == 0) {
                                                actors[0].states[0] = 1;
                                                minionGroups[group][sub].hitPoints[slot] -= damage;
                                                minionGroups[group][sub].states[slot] = 1;
                                                minionGroups[group][sub].xs[slot] = heroX;
                                                minionGroups[group][sub].ys[slot] = heroY;
                                                minionGroups[group][sub].directions[slot] = 0 -
                                                    actors[0].directions[0];
                                                attackType = kind;
                                                attackIndex = group;
                                                attackSlot = sub;
                                                attackSubSlot = slot;
                                                if (minionGroups[group][sub].hitPoints[slot] <= 0) {
                                                    minionGroups[group][sub].hitPoints[slot] = 0;
                                                    spawnDrop(kind, group, sub, slot);
                                                    actors[0].states[0] = 3;
                                                    boolean allDead = true;
                                                    for (int n = 0; n < minionGroups[group][sub].count; n++) {
                                                        if (minionGroups[group][sub].hitPoints[n] > 0) {
                                                            allDead = false;
                                                        }
                                                    }
                                                    if (allDead) {
                                                        minionGroups[group][sub] = null;
                                                    }
                                                }
                                            } else if (actors[0].states[0] == 2) {
                                                minionGroups[group][sub].hitPoints[slot] -= damage;
                                                actors[0].states[0] = 1;
                                                minionGroups[group][sub].states[slot] = 3;
                                                minionGroups[group][sub].xs[slot] = heroX;
                                                minionGroups[group][sub].ys[slot] = heroY;
                                                minionGroups[group][sub].directions[slot] = 0 -
                                                    actors[0].directions[0];
                                                attackType = kind;
                                                attackIndex = group;
                                                attackSlot = sub;
                                                attackSubSlot = slot;
                                                counter = 0;
                                                if (minionGroups[group][sub].hitPoints[slot] <= 0) {
                                                    minionGroups[group][sub].hitPoints[slot] = 0;
                                                    spawnDrop(kind, group, sub, slot);
                                                    actors[0].states[0] = 3;
                                                    boolean allDead = true;
                                                    for (int n = 0; n < minionGroups[group][sub].count; n++) {
                                                        if (minionGroups[group][sub].hitPoints[n] > 0) {
                                                            allDead = false;
                                                        }
                                                    }
                                                    if (allDead) {
                                                        minionGroups[group][sub] = null;
                                                    }
                                                }
                                            }
                                            hit = true;
                                        } else {
                                            minionGroups[group][sub].states[slot] = 0;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (kind < 13 && actors[kind] != null) {
                int[] slots = actors[kind].getActiveIndices();

                for (int s = 0; s < slots.length; s++) {
                    int slot = slots[s];
                    int frontX = actors[kind].xs[slot];
                    int backX = frontX - Creature.sizes[kind] * actors[kind].directions[slot];
                    int top = actors[kind].ys[slot] - Creature.spriteHeights[kind] / 2;
                    int bottom = top + Creature.spriteHeights[kind];

                    if (heroX >= Math.min(frontX, backX) && heroX <= Math.max(frontX, backX) &&
                        heroY >= top && heroY <= bottom) {
                        // Plants (kinds 11 and 12) react to contact from any heading; the other
                        // kinds only while the hero moves horizontally.
                        if (Math.abs(actors[0].ticks[0]) == 1 && kind != 11 && kind != 12 ||
                            kind == 11 || kind == 12) {
                            int damage = Creature.baseDamage[0] +
                                Math.abs(random.nextInt() %
                                         Creature.damageRange[0]) + 1;

                            if (actors[0].states[0] == 0) {
                                // From state 0 the creature takes the first blow and enters state
                                // 1; run then has it strike back every 20 frames through
                                // checkContactHit.
                                actors[kind].hitPoints[slot] -= damage;
                                actors[0].states[0] = 1;
                                actors[kind].states[slot] = 1;
                                if (actors[kind].hitPoints[slot] <= 0) {
                                    actors[kind].hitPoints[slot] = 0;
                                    if (kind != 11 && kind != 12) {
                                        // A dead kind 2 releases a minion group into the minions
                                        // entry with its own slot index; other kinds leave a drop.
                                        if (kind == 2) {
                                            minions[slot] = new Creature(this, 3, slot, 0);
                                        } else {
                                            spawnDrop(kind, slot, 0, 0);
                                        }
                                    } else {
                                        // Eating a plant heals a percentage of the middle slot's
                                        // bodyMaxHealth, capped at that value. Example: 140 with
                                        // 30% for kind 11 adds 42.
                                        Creature.maxHealth[0] = Creature.maxHealth[0] +
                                            Creature.bodyMaxHealth[Creature.slotIndexes[1]] * healAmounts[kind - 11] / 100;
                                        if (Creature.maxHealth[0] > Creature.bodyMaxHealth[Creature.slotIndexes[1]]) {
                                            Creature.maxHealth[0] = Creature.bodyMaxHealth[Creature.slotIndexes[1]];
                                        }
                                    }
                                    actors[kind].hitPoints[slot] = 0;
                                    actors[kind].states[slot] = 0;
                                    actors[0].states[0] = 3;
                                }
                            } else if (actors[0].states[0] == 2) {
                                // From state 2 the creature goes to state 3 and waits for counter
                                // to pass 15 before striking back.
                                actors[kind].hitPoints[slot] -= damage;
                                actors[0].states[0] = 1;
                                actors[kind].states[slot] = 3;
                                counter = 0;
                                if (actors[kind].hitPoints[slot] <= 0) {
                                    actors[kind].hitPoints[slot] = 0;
                                    actors[0].states[0] = 3;
                                    if (kind != 11 && kind != 12) {
                                        if (kind == 2) {
                                            minions[slot] = new Creature(this, 3, slot, 0);
                                        } else {
                                            spawnDrop(kind, slot, 0, 0);
                                        }
                                    } else {
                                        Creature.maxHealth[0] = Creature.maxHealth[0] +
                                            Creature.bodyMaxHealth[Creature.slotIndexes[1]] * healAmounts[kind - 11] / 100;
                                        if (Creature.maxHealth[0] > Creature.bodyMaxHealth[Creature.slotIndexes[1]]) {
                                            Creature.maxHealth[0] = Creature.bodyMaxHealth[Creature.slotIndexes[1]];
                                        }
                                    }
                                }
                            }

                            // Plants neither snap to the hero nor become attackType.
                            if (kind != 11 && kind != 12) {
                                actors[kind].xs[slot] = heroX;
                                actors[kind].ys[slot] = heroY;
                                actors[kind].directions[slot] = 0 -
                                    actors[0].directions[0];
                                attackType = kind;
                                attackIndex = slot;
                            }
                            hit = true;
                        }
                    } else if (actors[kind].states[slot] == 1) {
                        actors[kind].states[slot] = 0;
                    }
                }
            }
        }

        return hit;
    }

    /**
     * Tests the creature's front point against the hero's body. A hit costs the hero
     * baseDamage[kind] + 1 up to baseDamage[kind] + damageRange[kind] and puts the creature in state
     * 1, and only then does this return true. Out of contact, a state-1 creature drops back to 0.
     */
    public boolean checkContactHit(int kind, int index) {
        int frontX = actors[0].xs[0];
        int backX = frontX -
            (Creature.headWidths[Creature.slotIndexes[0]] + Creature.middleWidths[Creature.slotIndexes[1]] + Creature.tailWidths[Creature.slotIndexes[2]]) *
            actors[0].directions[0];
        int top = actors[0].ys[0] -
            Creature.heights[Creature.slotIndexes[1]] / 2;
        int bottom = top + Creature.heights[Creature.slotIndexes[1]];
        int x = actors[kind].xs[index];
        int y = actors[kind].ys[index];

        if (x >= Math.min(frontX, backX) && x <= Math.max(frontX, backX) &&
            y >= top && y <= bottom) {
            // Kind 14 is the level-3 creature run by updateBoss. Its touch costs health / 14 minus
            // the middle slot index and spends it at once: health 70 with middle slot 2 loses 3.
            // It returns false so no fight starts.
            if (kind == 14) {
                Creature.maxHealth[0] -= Creature.maxHealth[0] / 14 -
                    Creature.slotIndexes[1];
                actors[kind].hitPoints[index] = 0;
                return false;
            }
            int damage = Creature.baseDamage[kind] +
                Math.abs(random.nextInt() % Creature.damageRange[kind]) + 1;

            Creature.maxHealth[0] -= damage;
            actors[kind].states[index] = 1;
            return true;
        }
        // Kind 14 keeps its state; other kinds in state 1 go back to wandering when contact ends.
        if ((kind != 14) &&
            (actors[kind].states[index] == 1)) {
            actors[kind].states[index] = 0;
        }
        return false;
    }

    /**
     * For kind 3, sub is the slot in minions[group] and slot is ignored; for kind 4 the creature
     * is minionGroups[group][sub] at slot. On contact the hero loses baseDamage[kind] + 1 up to
     * baseDamage[kind] + damageRange[kind] and the creature goes to state 1; otherwise it returns to
     * 0.
     */
    public void updateMonsterHit(int kind, int group, int sub, int slot) {
        int frontX = actors[0].xs[0];
        int backX = frontX -
            (Creature.headWidths[Creature.slotIndexes[0]] + Creature.middleWidths[Creature.slotIndexes[1]] + Creature.tailWidths[Creature.slotIndexes[2]]) *
            actors[0].directions[0];
        int top = actors[0].ys[0] -
            Creature.heights[Creature.slotIndexes[1]] / 2;
        int bottom = top + Creature.heights[Creature.slotIndexes[1]];

        int x;
        int y;
        // run passes the same value as sub and slot for kind 3, so either would address the same
        // minion.
        if (kind == 3) {
            x = minions[group].xs[sub];
            y = minions[group].ys[sub];
        } else {
            x = minionGroups[group][sub].xs[slot];
            y = minionGroups[group][sub].ys[slot];
        }

        if (x >= Math.min(frontX, backX) && x <= Math.max(frontX, backX) &&
            y >= top && y <= bottom) {
            int damage = Creature.baseDamage[kind] +
                Math.abs(random.nextInt() % Creature.damageRange[kind]) + 1;

            Creature.maxHealth[0] -= damage;

            if (kind == 3) {
                minions[group].states[sub] = 1;
            } else {
                minionGroups[group][sub].states[slot] = 1;
            }
        } else if (kind == 3) {
            minions[group].states[sub] = 0;
        } else {
            minionGroups[group][sub].states[slot] = 0;
        }
    }

    /**
     * Loads the tile and bubble images, builds and draws the map for startLevel, sets up the pause
     * menu, then builds the creatures and wraps the intro text. The map must be loaded before
     * mapRowLength is taken from its width. An exception skips the remaining steps and is only
     * printed, so later fields such as healAmounts can stay unset.
     */
    public GameCanvas(int startLevel) {
        // The final fields are assigned outside the try block, so they are set even when loading
        // fails.
        cellSize = 16;
        rowSpacing = 25;
        hazardY = 40;
        try {
            level = startLevel;
            mapCellImage = Image.createImage("/icons/mapcell.png");
            bubbleImage = Image.createImage("/icons/bubble.png");
            stage = new TileMap(mapCellImage);
            stage.loadLevel(startLevel);
            stage.drawMap();

            // The five entries below form the list shown in menu mode 0.
            menu = new EvolutionScreen(50, 39, 75, 20);

            String as[] = {
                    " 继   续",
                    "主 菜 单",
                    " 存   档",
                    " 帮   助",
                    " 退   出"};
            menu.setItems(as);
            mapRowLength = stage.mapWidth / TILE_SIZE;
            initActors();
            // A null argument selects the built-in intro story; it also sets counter to 5, so the
            // intro starts with the skip prompt showing.
            paginateText(null);
            // Index 0 is for kind 11 and index 1 for kind 12, in percent of the middle slot's
            // bodyMaxHealth.
            healAmounts = new int[] {
                    30, 60};
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Starts the game loop on a new thread. run keeps looping while thread still refers to that
     * thread, so clearing it, as dispose does, ends the loop after the current frame.
     */
    public void start() {
        thread = new Thread(this);
        running = true;
        thread.start();
    }

    // Main game loop: one frame of the game state machine per iteration
    public void run() {
        // The loop compares this captured thread with the field rather than reading running.
        Thread current = Thread.currentThread();
        frame = 0;

        while (current == thread) {
            try {
                long startTime = System.currentTimeMillis();
                // States 0, 4, 5 and 6 are driven only by paint and keyPressed; this block updates
                // play (1) and level changes (2 and 3).
                if (state != 0 && state != 4 &&
                    state != 5 && state != 6) {
                    if (state == 1) {
                        // While the pause or evolve menu is open, nothing in play advances.
                        if (menu.visible == false) {
                            // keyHoldTime counts frames since a direction key went down; at -1 it
                            // stays put.
                            if (keyHoldTime > 0) {
                                keyHoldTime++;
                            }

                            if (level == 4) {
                                updateEffect();
                            }

                            // Minion AI: state 0 wanders one step per frame, state 1 strikes every
                            // 200 frames, and state 3 strikes once counter passes 15.
                            if (minions != null) {
                                for (int group = 0; group < minions.length; group++) {
                                    if (minions[group] != null) {
                                        int[] slots = minions[group].getActiveIndices();

                                        for (int s = 0; s < slots.length; s++) {
                                            if (minions[group].hitPoints[slots[s]] > 0) {
                                                switch (minions[group].states[slots[s]]) {
                                                    case 0:
                                                        // The kind comes from the minion Creature itself;
                                                        // moveActor's kind-3 branch addresses minions[group]
                                                        // at the slot.
                                                        moveActor(minions[group].kind, group, slots[s], slots[s]);
                                                        break;
                                                    case 1:
                                                        if (frame % 200 == 0) {
                                                            updateMonsterHit(3, group, slots[s], slots[s]);
                                                        }
                                                        break;
                                                    case 3:
                                                        // counter rises once for every waiting creature each
                                                        // frame, so several of them reach 15 sooner.
                                                        if (counter++ > 15) {
                                                            updateMonsterHit(3, group, slots[s], slots[s]);
                                                        }
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // Kind-4 members: state 1 leaves the switch and strikes when frame %
                            // 200 is 0, while state 3 waits on counter and skips that check
                            // through continue.
                            if (minionGroups != null) {
                                for (int group = 0; group < minionGroups.length; group++) {
                                    for (int sub = 0; sub < minionGroups[group].length; sub++) {
                                        if (minionGroups[group][sub] != null) {
                                            int[] slots = minionGroups[group][sub].getActiveIndices();

                                            for (int s = 0; s < slots.length; s++) {
                                                if (minionGroups[group][sub].hitPoints[slots[s]] > 0) {
                                                    switch (minionGroups[group][sub].states[slots[s]]) {
                                                        case 0:
                                                            // For kind 4, moveActor takes the group, the entry
                                                            // and the slot in that order.
                                                            moveActor(4, group, sub, slots[s]);
                                                            break;
                                                        case 1:
                                                            break;
                                                        case 3:
                                                            if (counter++ > 15) {
                                                                updateMonsterHit(4, group, sub, slots[s]);
                                                            }
                                                            continue;
                                                        default:
                                                            continue;
                                                    }
                                                    if (frame % 200 == 0) {
                                                        updateMonsterHit(4, group, sub, slots[s]);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            // Kind 14 is handed to updateBoss once per frame; kinds 11 to 13, 15
                            // and 16 do not act here.
                            for (int kind = 1; kind < actors.length; kind++) {
                                if (kind == 14) {
                                    updateBoss();
                                } else if (kind < 11 && actors[kind] != null) {
                                    int[] slots = actors[kind].getActiveIndices();

                                    for (int s = 0; s < slots.length; s++) {
                                        switch (actors[kind].states[slots[s]]) {
                                            case 0:
                                                // speeds[kind] is the number of one-pixel steps per
                                                // frame, which sets the speed.
                                                for (int step = 0; step < Creature.speeds[kind]; step++) {
                                                    // kind is passed as slot and subSlot too; moveActor
                                                    // addresses other kinds only through kind and index.
                                                    moveActor(kind, slots[s], kind, kind);
                                                }
                                                // A wandering creature that touches the hero hurts
                                                // it and enters state 1 at once.
                                                if (checkContactHit(kind, slots[s])) {
                                                    break;
                                                }
                                                // Kinds 7 to 10 switch to chasing when the hero is
                                                // within their reach.
                                                if (kind >= 7 && kind <= 10) {
                                                    markAggro(kind, slots[s]);
                                                    break;
                                                }
                                                // nextInt() % 5 runs from -4 to 4, so values below
                                                // 3, including every negative one, come up on about
                                                // 80% of frames.
                                                if (kind == 1 && random.nextInt() % 5 < 3) {
                                                    engageEnemy(kind, slots[s]);
                                                }
                                                break;
                                            case 1:
                                                // A creature in a fight strikes every 20 frames
                                                // while contact lasts.
                                                if (frame % 20 == 0) {
                                                    checkContactHit(kind, slots[s]);
                                                }
                                                break;
                                            // Chase: steer toward the hero, move, and strike on
                                            // contact; markAggro never clears state 2, but
                                            // moveActor does once the creature has roamed too far
                                            // from its spawn point.
                                            case 2:
                                                adjustDirection(kind, slots[s]);
                                                for (int step = 0; step < Creature.speeds[kind]; step++) {
                                                    moveActor(kind, slots[s], kind, kind);
                                                }
                                                checkContactHit(kind, slots[s]);
                                                break;
                                            case 3:
                                                // After a state-2 hit the creature waits for counter
                                                // to pass 15, then returns to wandering unless it
                                                // still touches the hero.
                                                if (counter++ > 15 &&
                                                    !checkContactHit(kind, slots[s])) {
                                                    actors[kind].states[slots[s]] = 0;
                                                }
                                                break;
                                            // State 4, set by engageEnemy, gives one frame of
                                            // movement one step faster than normal, then wandering
                                            // again.
                                            case 4:
                                                for (int step = 0; step < Creature.speeds[kind] + 1; step++) {
                                                    moveActor(kind, slots[s], kind, kind);
                                                }
                                                actors[kind].states[slots[s]] = 0;
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }
                            }

                            // && binds tighter than ||, so a sparkle past the right screen edge is
                            // placed again on any frame, but one past the left edge only on even
                            // frames. The break ends the sparkle update for the rest of this
                            // frame.
                            for (int n = 0; n < sparkleX.length; n++) {
                                if (frame % 2 == 0 &&
                                    sparkleX[n] - scrollX <= 0 ||
                                    sparkleX[n] - scrollX >= screenWidth) {
                                    sparkleX[n] = Creature.randomBelow(screenWidth) + scrollX;
                                    break;
                                }
                                if (frame % 5 > 3) {
                                    sparkleX[n]++;
                                } else {
                                    sparkleX[n]--;
                                }
                                if (sparkleY[n] <= 0 ||
                                    sparkleY[n] >= screenHeight) {
                                    sparkleY[n] = Creature.randomBelow(screenHeight);
                                    break;
                                }
                                sparkleY[n]--;
                            }

                            // Hero state machine
                            switch (actors[0].states[0]) {
                                // Steps per frame come from tailSpeeds of the tail slot. With 4 that
                                // is 4 steps in state 0, 7 in state 2, and 2 in state 3 after
                                // release; a value of 1 means one step every other frame. Any
                                // contact found by attackInRange skips movement for the frame.
                                case 0:
                                    if (attackInRange()) {
                                        break;
                                    }
                                    for (int step = 0; step < Creature.tailSpeeds[Creature.slotIndexes[2]]; step++) {
                                        moveHero();
                                    }
                                    if (keyHoldTime <= 15) {
                                        actors[0].states[0] = 2;
                                    }
                                    break;
                                case 1:
                                    // Fight: every 10 frames the hero strikes its opponent, kind 3
                                    // through dealDamage, kind 4 through dealMonsterDamage and
                                    // other kinds through applyDamage. The opponent's blows come
                                    // from its own state in the loops above.
                                    if (frame % 10 == 0) {
                                        if (attackType == 3) {
                                            dealDamage(attackType, attackIndex, attackSlot);
                                            break;
                                        }
                                        if (attackType == 4) {
                                            dealMonsterDamage(attackType, attackIndex, attackSlot, attackSubSlot);
                                            break;
                                        }
                                        applyDamage(attackType);
                                    }
                                    break;
                                case 2:
                                    if (attackInRange()) {
                                        break;
                                    }
                                    for (int step = 0; step < Creature.tailSpeeds[Creature.slotIndexes[2]] + 3; step++) {
                                        moveHero();
                                    }
                                    break;
                                case 3:
                                    if (attackInRange()) {
                                        break;
                                    }
                                    if (Creature.tailSpeeds[Creature.slotIndexes[2]] == 1) {
                                        if (frame % 2 == 0) {
                                            moveHero();
                                        }
                                        break;
                                    }
                                    for (int step = 0; step < Creature.tailSpeeds[Creature.slotIndexes[2]] / 2; step++) {
                                        moveHero();
                                    }
                                    break;
                                // States 5 to 7 come from triggerPhase; the kind-16 creature takes
                                // over using the touched slot and the vertical third.
                                case 5:
                                case 6:
                                case 7:
                                    if (actors[16] != null) {
                                        actors[16].interact(targetIndex, phase, frame);
                                    }
                                    break;
                                default:
                                    break;
                            }

                            // Levels 0 and 4 start a hazard row once the hero is between the map's
                            // middle (less 8 px) and 80 px before its right edge; levels 1, 3 and
                            // 5 have an evolve spot.
                            if (level != 1 && level != 3 && level != 5) {
                                if (level == 4 || level == 0) {
                                    if (hazards == null) {
                                        if (actors[0].xs[0] < stage.mapWidth - 80 &&
                                            actors[0].xs[0] > stage.mapWidth / 2 - 8) {
                                            spawnHazards();
                                        }
                                    } else {
                                        updateHazards();
                                    }
                                }
                            } else if (checkEvolveTrigger()) {
                                // Mode 1 turns the menu into the evolve screen, which run then
                                // scrolls every 4 frames.
                                menu.visible = true;
                                menu.mode = 1;
                                menu.selectedIndex = 0;
                                repaint();
                            }

                            // Level 3 never respawns its creatures here.
                            if (level != 3) {
                                respawnActors();
                            }

                            // Health at 0 or below starts the death scene, and the hazard row is
                            // dropped.
                            if (Creature.maxHealth[0] <= 0) {
                                state = 5;
                                counter = 0;
                                hazards = null;
                            } else if (pickup != null || floatingItem != null) {
                                updatePickups();
                            }
                        }
                    } else if (state == 2 || state == 3) {
                        // Level change, performed halfway through the transition
                        if (!transitioning && EvolutionScreen.frameCounter >= 15 && EvolutionScreen.frameCounter < 31) {
                            // Leaving level 3 in either direction puts the gate top at the
                            // screen's bottom.
                            if (level == 3) {
                                gateTop = screenHeight;
                            }
                            // Going back places the camera at the right end of the previous map,
                            // where the hero comes in.
                            if (state == 2) {
                                level--;
                                stage.loadLevel(level);
                                // The map's view offset and the sprite camera get the same value,
                                // so tiles and sprites line up.
                                stage.offsetX = scrollX = stage.mapWidth - screenWidth;
                                actors[0].level = level;
                                stage.offsetY = 0;
                                actors[0].resetReversed();
                            } else if (state == 3) {
                                level++;
                                // There is no level-7 map: the ending scene starts with the hero
                                // at (30, 170).
                                if (level == 7) {
                                    state = 4;
                                    actors[0].xs[0] = 30;
                                    actors[0].ys[0] = 170;
                                } else {
                                    stage.loadLevel(level);
                                    stage.offsetX = 0;
                                    stage.offsetY = 0;
                                    actors[0].reset();
                                    actors[0].level = level;
                                    scrollX = 0;
                                }
                            }
                            // The map buffer is redrawn for the new level; transitioning stops the
                            // swap from running again before the transition ends.
                            transitioning = true;
                            stage.drawMap();
                        } else if (EvolutionScreen.frameCounter >= 31) {
                            transitioning = false;
                            state = 1;
                            EvolutionScreen.frameCounter = 0;
                            resetLevel();
                        }
                    }
                }

                // 30000 is a multiple of 10, 20 and 200, so the modulo timers above keep their
                // rhythm across the wrap.
                frame = (frame + 1) % 30000;
                if (menu.visible == false) {
                    repaint();
                    serviceRepaints();
                } else {
                    // In evolve mode the menu scrolls 10 px every 4 frames.
                    if (menu.mode == 1 && frame % 4 == 0) {
                        menu.scrollPos += 10;
                    }
                    repaint();
                    serviceRepaints();
                }

                // The frame waits out the rest of frameDelay, so 30 ms of work gives a 70 ms wait.
                // wait needs the canvas's monitor, hence the synchronized block; a frame that
                // overran only yields.
                int elapsed = (int) (System.currentTimeMillis() - startTime);
                if (elapsed < frameDelay) {
                    synchronized (this) {
                        wait(frameDelay - elapsed);
                        continue;
                    }
                }
                Thread.yield();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    // Draws the screen for the current state
    public void paint(Graphics g) {
        try {
            // An open help screen replaces everything else on the canvas.
            if (DnaMIDlet.instance.helpScreen != null) {
                DnaMIDlet.instance.helpScreen.paint(g);
            } else {
                if (state == 4) {
                    drawEndingScene(g);
                    return;
                }

                // counter is the death-scene timer, advanced once per paint; drawDeathStars
                // returns to the main menu at 60.
                if (state == 5) {
                    drawDeathStars(g);
                    counter++;
                }

                // The intro and ending text rise one pixel per three paints, since drawText
                // offsets lines by counter / 3.
                if (state == 0) {
                    // intro text
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    drawText(g, pageText);
                    counter++;
                } else if (state == 6) {
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    drawText(g, pageText);
                    counter++;
                } else {
                    if (state == 1) {
                        g.setColor(255, 255, 255);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        // stage is null after dispose.
                        if (stage == null) {
                            return;
                        }

                        // Sprites come from strips: each draw clips to one frame and shifts the
                        // strip so the wanted frame lies under the clip. Anchor 20 is TOP | LEFT,
                        // and 24 is TOP | RIGHT.
                        stage.paint(g);
                        // Exit bubbles are a 14 by 55 strip at y 104 on the right edge, plus a
                        // mirrored one on the left after level 0. The 90-px offset switches
                        // between two frames every 4 frames.
                        g.setClip(stage.mapWidth - scrollX - 14, 104, 14, 55);
                        g.drawImage(bubbleImage, stage.mapWidth - scrollX - 90 * (frame / 4 % 2), 104, 20);

                        // After level 0 a mirrored bubble marks the way back at the left edge,
                        // where moveHero lets the hero return.
                        if (level > 0) {
                            // 计算气泡的位置
                            directGraphics = DirectUtils.getDirectGraphics(g);
                            g.setClip(-scrollX, 104, 14, 55);
                            directGraphics.drawImage(bubbleImage, -scrollX + 90 * (frame / 4 % 2), 104, 20, DirectGraphics.FLIP_HORIZONTAL);
                        }

                        // 绘制每个角色
                        for (int i = 0; i < actors.length; i++) {
                            if (actors[i] != null) {
                                actors[i].paint(g, frame);
                            }
                        }

                        if (minions != null) {
                            for (int i = 0; i < minions.length; i++) {
                                if (minions[i] != null) {
                                    minions[i].paint(g, frame);
                                }
                            }
                        }

                        if (minionGroups != null) {
                            for (int i = 0; i < minionGroups.length; i++) {
                                for (int sub = 0; sub < minionGroups[i].length; sub++) {
                                    if (minionGroups[i][sub] != null) {
                                        minionGroups[i][sub].paint(g, frame);
                                    }
                                }
                            }
                        }

                        // The level-2 barrier follows strengthCounter: 1 draws it closed, above 1
                        // shows a warning and wobbles it while counting down to 1, and below 0
                        // draws it opening while counting up to 0. These counts change once per
                        // paint.
                        if (level == 2) {
                            g.setClip(0, 0, screenWidth, screenHeight);
                            g.setColor(16711680);
                            if (strengthCounter == 1) {
                                for (int row = 0; row < 7; row++) {
                                    g.setClip(stage.mapWidth - scrollX - 15, row * 32, 15, 32);
                                    g.drawImage(Creature.seaweedImage, stage.mapWidth - scrollX - 60 - 15, row * 32, Graphics.LEFT | Graphics.TOP);
                                }
                            } else if (strengthCounter > 1) {
                                g.setColor(0);
                                // The warning is drawn twice at the same spot, first black and
                                // then in colour.
                                g.drawString("你的强度不够!", 10, 50, Graphics.LEFT | Graphics.TOP);
                                g.setColor(3407667);
                                g.drawString("你的强度不够!", 10, 50, Graphics.LEFT | Graphics.TOP);
                                strengthCounter--;
                                for (int row = 0; row < 7; row++) {
                                    // The barrier pieces shift 2 px down or up, switching every 4
                                    // counts.
                                    if (strengthCounter % 8 < 4) {
                                        g.setClip(stage.mapWidth - scrollX - 15, row * 32 + 2, 15, 32);
                                        g.drawImage(Creature.seaweedImage, stage.mapWidth - scrollX - 60 - 15, row * 32 + 2, Graphics.LEFT | Graphics.TOP);
                                    } else {
                                        g.setClip(stage.mapWidth - scrollX - 15, row * 32 - 2, 15, 32);
                                        g.drawImage(Creature.seaweedImage, stage.mapWidth - scrollX - 60 - 15, row * 32 - 2, Graphics.LEFT | Graphics.TOP);
                                    }
                                }
                            } else if (strengthCounter < 0) {
                                drawBarrier(strengthCounter, g);
                                // While the barrier opens, a coasting hero within 30 px of the
                                // edge is pushed back one pixel every 4 frames.
                                if (frame % 4 == 0 &&
                                    actors[0].states[0] == 3 &&
                                    actors[0].xs[0] >= stage.mapWidth - 30) {
                                    actors[0].xs[0]--;
                                }
                                strengthCounter++;
                            }
                        } else if (level == 3) {
                            // The level-3 gate is seven 32-px pieces hung from gateTop, so it
                            // slides down the screen as updateBoss raises gateTop.
                            for (int row = 0; row < 7; row++) {
                                g.setClip(stage.mapWidth - 11 - scrollX, row * 32 + gateTop, 11, 32);
                                g.drawImage(Creature.seaweedImage, stage.mapWidth - 11 - scrollX - 90, row * 32 + gateTop, Graphics.LEFT | Graphics.TOP);
                            }
                        } else if (level == 4 && effect != null) {
                            effect.paint(g, frame);
                        }

                        // Sparkle 0 shows the first 8-px frame of the bubble strip and the others
                        // the next frame, because sparkleX.length / 2 is 1.
                        for (int i = 0; i < sparkleX.length; i++) {
                            g.setClip(sparkleX[i] - scrollX, sparkleY[i], 8, 8);
                            if (i < sparkleX.length / 2) {
                                g.drawImage(bubbleImage, sparkleX[i] - scrollX, sparkleY[i], Graphics.LEFT | Graphics.TOP);
                            } else {
                                g.drawImage(bubbleImage, sparkleX[i] - 8 - scrollX, sparkleY[i], Graphics.LEFT | Graphics.TOP);
                            }
                        }

                        // While a menu is open, pickups, status rows, the evolve spot and hazards
                        // are not drawn.
                        if (menu != null && menu.visible) {
                            if (menu.mode == 0) {
                                menu.paintList(g);
                                return;
                            }
                            menu.paintEvolve(actors[0], g);
                            return;
                        }

                        if (pickup != null) {
                            g.setColor(16711680);
                            // Energy-30 pickups show the 9x8 frame at strip offset 120, others the
                            // 11x10 frame at offset 105; frame / 6 % 2 alternates two rows of the
                            // strip.
                            if (pickup[0] == 30) {
                                g.setClip(pickup[1] - scrollX, pickup[2] - scrollY, bigWidth, bigHeight);
                                g.drawImage(Creature.seaweedImage, pickup[1] - 120 - scrollX, pickup[2] - scrollY - frame / 6 % 2 * bigHeight, 20);
                            } else {
                                g.setClip(pickup[1] - scrollX, pickup[2] - scrollY, smallWidth, smallHeight);
                                g.drawImage(Creature.seaweedImage, pickup[1] - 105 - scrollX, pickup[2] - scrollY - frame / 6 % 2 * smallHeight, 20);
                            }
                        }

                        g.setColor(16281618);
                        g.setFont(menu.font);
                        // Four status rows at x 146, each an icon plus the count from
                        // actors[0].dna[i]. floatingItem[0] carries the same index.
                        for (int i = 0; i < menuRows.length; i++) {
                            g.setClip(MENU_X, menuRows[i], 11, 11);
                            // Row i shows strip column 135 + 15i, since the image sits at 11 - 15i
                            // under a clip starting at 146; a floating item with the same index
                            // draws from that column too, so it matches its row's icon.
                            g.drawImage(Creature.seaweedImage, 11 - i * 15, menuRows[i] - frame / 6 % 2 * 11, 20);
                            g.setClip(159, menuRows[i],
                                      menu.font.getSize() * 4, menu.font.getHeight());
                            g.drawString(Integer.toString(actors[0].dna[i]), 159, menuRows[i], 20);
                        }

                        if (floatingItem != null) {
                            g.setClip(floatingItem[1] - scrollX, floatingItem[2], 11, 11);
                            g.drawImage(Creature.seaweedImage, floatingItem[1] - 135 - floatingItem[0] * 15 - scrollX, floatingItem[2] - frame / 6 % 2 * 11, 20);
                        }

                        // evolveSpotX[(level - 1) / 2] maps levels 1, 3 and 5 to entries 0, 1 and
                        // 2; the two 16-px frames alternate every 10 frames.
                        if (level == 1 || level == 3 || level == 5) {
                            if (evolveImage == null) {
                                evolveImage = Image.createImage("/icons/evolve.png");
                            }
                            g.setClip(evolveSpotX[(level - 1) / 2] - scrollX, ZONE_TOP - scrollY, 16, EVOLVE_HEIGHT);
                            g.drawImage(evolveImage, evolveSpotX[(level - 1) / 2] - frame / 10 % 2 * 16 - scrollX, ZONE_TOP - scrollY, 20);
                        }
                        // Hazards are drawn in screen x without scrollX, matching updateHazards:
                        // three columns 60 px apart and three rows 41 px apart, each cell 16 px
                        // high and centred on its y.
                        if (hazards != null && (level == 4 || level == 0)) {
                            int y = hazards[1];

                            for (int row = 0; row < 3; row++) {
                                for (int col = 0; col < 3; col++) {
                                    g.setClip(hazards[0] + col * 60, y - 8, Creature.sizes[6], 16);
                                    g.drawImage(Creature.spriteImage, hazards[0] - 212 + col * 60, y - 8, 20);
                                }
                                y = y + 16 + 25;
                            }
                            return;
                        }
                        return;
                    }
                    // In the middle of the transition, counts 15 to 30, the new map shows under
                    // the transition effect.
                    if (state == 2 || state == 3) {
                        // transition animation between levels
                        if (EvolutionScreen.frameCounter >= 15 &&
                            EvolutionScreen.frameCounter < 31) {
                            stage.paint(g);
                        }
                        EvolutionScreen.paintTransition(g);
                    }
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    // Keypad handler: routes keys to the help screen, the menu or the hero
    public void keyPressed(int key) {
        // On the intro, '*' starts play. Each down press adds 3 to counter, moving the text
        // one pixel further.
        if (state == 0) {
            // Starting play sets counter to -1; on the intro screen no key reaches the hero.
            if (key == KEY_STAR) {
                state = 1;
                counter = -1;
            } else if (key == -2) {
                counter += 3;
            }
            return;
        }
        // During the ending only the soft keys -6 and -5 get through.
        if (state == 4 && key != -6 && key != -5) {
            return;
        }

        if (DnaMIDlet.instance.helpScreen != null) {
            // handleKey returning 1 closes the help screen; its resources are released before the
            // reference is dropped.
            if (DnaMIDlet.instance.helpScreen.handleKey(key) == 1) {
                DnaMIDlet.instance.helpScreen.release();
                DnaMIDlet.instance.helpScreen = null;
                System.gc();
            }
            repaint();
        } else {
            try {
                keyHeld = 1;
                keyCode = key;
                // Kept to detect a turn, which moves the anchor below.
                int oldDirection = actors[0].directions[0];

                if (menu != null && !menu.visible) {
                    // While a kind-16 creature holds the hero (states 5 to 7), only the soft keys
                    // work.
                    if (actors[0].states[0] >= 5 &&
                        actors[0].states[0] <= 7 &&
                        key != -6 && key != -7) {
                        return;
                    }

                    switch (key) {
                        // -7 and -6 are the FullCanvas soft keys. The digits 2, 4, 6 and 8 act
                        // like the arrows.
                        case -7:
                            menu.visible = false;
                            repaint();
                            break;
                        case -6:
                            // The pause menu opens only during play.
                            if (state == 1) {
                                menu.visible = true;
                                repaint();
                            }
                            break;
                        case -4:
                        case KEY_NUM6:
                            actors[0].ticks[0] = 1;
                            actors[0].directions[0] = 1; // east
                            break;
                        case -3:
                        case KEY_NUM4:
                            actors[0].ticks[0] = -1;
                            actors[0].directions[0] = -1; // west
                            break;
                        case -2:
                        case KEY_NUM8:
                            actors[0].ticks[0] = 2;
                            break;
                        case -1:
                        case KEY_NUM2:
                            actors[0].ticks[0] = -2; // up
                            break;
                        default:
                            break;
                    }

                    // Turning around moves the hero's anchor to the other end of its body
                    if (oldDirection != actors[0].directions[0]) {
                        // Example: head 20, middle 30 and tail 18 make 68; facing east at x 200
                        // the body covers 132 to 200, and turning west sets x to 132 so it covers
                        // the same pixels.
                        if (oldDirection == 1) {
                            actors[0].xs[0] =
                                actors[0].xs[0] -
                                Creature.headWidths[Creature.slotIndexes[0]] -
                                Creature.middleWidths[Creature.slotIndexes[1]] -
                                Creature.tailWidths[Creature.slotIndexes[2]];
                        } else {
                            actors[0].xs[0] =
                                actors[0].xs[0] +
                                Creature.headWidths[Creature.slotIndexes[0]] +
                                Creature.middleWidths[Creature.slotIndexes[1]] +
                                Creature.tailWidths[Creature.slotIndexes[2]];
                        }
                    }

                    // Any direction key restarts movement in state 0 with the hold count at 1; run
                    // raises it to 2 on the next frame and moves the hero to state 2.
                    if (key == -2 || key == -3 || key == -4 || key == -1 ||
                        key == KEY_NUM2 || key == KEY_NUM4 || key == KEY_NUM6 || key == KEY_NUM8) {
                        actors[0].states[0] = 0;
                        keyHoldTime = 1;
                    }
                } else if (menu != null) {
                    // With a menu open every key goes to the menu.
                    menu.handleKey(key);
                    repaint();
                }
            } catch (Exception exception) {
            }
        }
    }

    /**
     * Releasing any key puts the hero in state 3, the coasting state, which also ends a fight in
     * state 1 and releases the hero from states 5 to 7; keyHoldTime -1 stops run from counting.
     */
    public void keyReleased(int key) {
        try {
            keyHeld = 0;
            keyHoldTime = -1;
            actors[0].states[0] = 3;
        } catch (Exception exception) {
        }
    }

    /**
     * Runs the kind-14 creature on level 3: it is built on the first call, stepped with the frame
     * count, and each living one is checked for contact with the hero. During a transition or on
     * any other level nothing happens.
     */
    public void updateBoss() {
        if (state != 2 && state != 3 && level == 3) {
            int kind = 14;
            if (actors[kind] == null) {
                actors[kind] = new Creature(this, kind, level, 0);
            }

            // gateTop grows by one each frame the hero's front edge is within 50 px of the right
            // map edge.
            if (actors[0].xs[0] > stage.mapWidth - 50 && actors[0].xs[0] < stage.mapWidth) {
                gateTop++;
            }

            // tick receives the frame count for the creature's own motion.
            actors[kind].tick(frame);
            for (int i = 0; i < actors[kind].count; i++) {
                if (actors[kind].hitPoints[i] > 0) {
                    checkContactHit(kind, i);
                }
            }
            return;
        }
    }

    /**
     * Restores every creature whose index getOffscreenIndices returns for its kind: full maxHealth
     * for that kind, back at its prevXs and prevYs spawn point, state 0. Kinds 10 and 14 are never
     * restored.
     */
    public void respawnActors() {
        for (int kind = 1; kind < actors.length; kind++) {
            if (kind == 2) {
                // Kind 2 returns only once everything it released is gone
                if (actors[kind] != null) {
                    // minions was sized to actors[2].count, so each kind-2 slot has an entry; the
                    // creature returns only when that entry and both minionGroups entries of the
                    // same index are empty.
                    int[] slots = actors[kind].getOffscreenIndices();
                    for (int j = 0; j < slots.length; j++) {
                        boolean allGone = true;

                        if (minions[slots[j]] == null) {
                            for (int sub = 0; sub < minionGroups[slots[j]].length; sub++) {
                                if (minionGroups[slots[j]][sub] != null) {
                                    allGone = false;
                                }
                            }
                        } else {
                            allGone = false;
                        }

                        if (allGone) {
                            actors[kind].hitPoints[slots[j]] = Creature.maxHealth[kind];
                            actors[kind].xs[slots[j]] = actors[kind].prevXs[slots[j]];
                            actors[kind].ys[slots[j]] = actors[kind].prevYs[slots[j]];
                            actors[kind].states[slots[j]] = 0;
                        }
                    }
                }
            } else if (kind != 14 && kind != 10 && actors[kind] != null) {
                int[] slots = actors[kind].getOffscreenIndices();
                for (int j = 0; j < slots.length; j++) {
                    actors[kind].hitPoints[slots[j]] = Creature.maxHealth[kind];
                    actors[kind].xs[slots[j]] = actors[kind].prevXs[slots[j]];
                    actors[kind].ys[slots[j]] = actors[kind].prevYs[slots[j]];
                    // reset state so AI resumes cleanly
                    actors[kind].states[slots[j]] = 0;
                }
            }
        }
    }

    /**
     * Checks whether the hero's centre lies within the span of the kind-16 creature at index. If
     * so it records the index and the hero's third of the screen height (up to 69, up to 138,
     * below) in targetIndex and phase. A narrower band in each third also sets the hero to state
     * 5, 6 or 7 according to its tail slot, which run then hands to the creature's interact.
     */
    public void triggerPhase(int index) {
        int kind = 16;
        int heroX = actors[0].xs[0];
        int heroY = actors[0].ys[0];
        int left = actors[kind].xs[index];
        int width = Creature.sizes[kind];

        // The hero's state depends on which third of the screen it is in and on its tail slot
        if (heroX > left && heroX < left + width) {
            if (heroY <= screenHeight / 3) {
                // Top band: more than 9 px in from the creature's left edge.
                if (heroX > left + 9 && heroX < left + width) {
                    switch (Creature.slotIndexes[2]) {
                        case 0:
                            actors[0].states[0] = 7;
                            break;
                        case 1:
                            actors[0].states[0] = 6;
                            break;
                        case 2:
                        case 3:
                            actors[0].states[0] = 5;
                            break;
                        default:
                            break;
                    }
                }
                phase = 0;
                targetIndex = index;
            } else if (heroY <= screenHeight * 2 / 3) {
                // Middle band: between 16 and 58 px in, both exclusive.
                if (heroX > left + 16 && heroX < left + 16 + 42) {
                    switch (Creature.slotIndexes[2]) {
                        case 0:
                            actors[0].states[0] = 7;
                            break;
                        case 1:
                            actors[0].states[0] = 6;
                            break;
                        case 2:
                        case 3:
                            actors[0].states[0] = 5;
                            break;
                        default:
                            break;
                    }
                }
                phase = 1;
                targetIndex = index;
            } else {
                // Bottom band: between 21 and 57 px in, where tail slots 0 and 1 both give state
                // 7.
                if (heroX > left + 21 && heroX < left + 21 + 36) {
                    switch (Creature.slotIndexes[2]) {
                        case 0:
                        case 1:
                            actors[0].states[0] = 7;
                            break;
                        case 2:
                            actors[0].states[0] = 6;
                            break;
                        case 3:
                            actors[0].states[0] = 5;
                            break;
                        default:
                            break;
                    }
                }
                phase = 2;
                targetIndex = index;
            }
        }
    }

    /**
     * Sizes minions to one entry per kind-2 creature and minionGroups to two entries per group,
     * all empty. Without a kind 2 on the level both keep their old value, which is null after
     * resetLevel.
     */
    public void initMonsterArrays() {
        if (actors[2] == null) {
            return;
        }
        // One minion group per kind-2 slot
        int j = actors[2].count;

        minions = new Creature[j];
        minionGroups = new Creature[j][2];

        int k = 0;
        while (k < j) {
            minions[k] = null;
            minionGroups[k][0] = null;
            minionGroups[k][1] = null;
            k++;
        }
    }

    /**
     * kind 0 lets the minion's getDamage hurt the hero's hitPoints[0]. Any other value lets the
     * hero's getDamage hurt minions[group] entry slot. A kill releases a kind-4 group, clears
     * the minion entry once none of its members live, and puts the hero in state 3.
     */
    public void dealDamage(int kind, int group, int slot) {
        if (kind == 0) {
            int damage = minions[group].getDamage();

            actors[0].hitPoints[0] -= damage;

            if (actors[0].hitPoints[0] <= 0) {
            }
        } else {
            // getDamage supplies the hero's blow here, unlike attackInRange, which rolls from
            // baseDamage and damageRange.
            int damage = actors[0].getDamage();

            minions[group].hitPoints[slot] -= damage;

            if (minions[group].hitPoints[slot] <= 0) {
                minions[group].hitPoints[slot] = 0;

                // As in attackInRange, the dead minion's slot selects which of the group's two
                // minionGroups entries it fills.
                minionGroups[group][slot] = new Creature(this, 4, group, slot);

                boolean allDead = true;

                for (int n = 0; n < minions[group].count; n++) {
                    if (minions[group].hitPoints[n] > 0) {
                        allDead = false;
                    }
                }

                if (allDead) {
                    minions[group] = null;
                }
                actors[0].states[0] = 3;
                return;
            }
        }
    }

    /**
     * Same for minionGroups[group][sub] entry slot. A kill adds stats[kind] to
     * stats[0] and leaves no drop.
     */
    public void dealMonsterDamage(int kind, int group, int sub, int slot) {
        if (kind == 0) {
            int damage = minionGroups[group][sub].getDamage();

            actors[0].hitPoints[0] -= damage;

            if (actors[0].hitPoints[0] <= 0) {
            }
        } else {
            int damage = actors[0].getDamage();

            minionGroups[group][sub].hitPoints[slot] -= damage;

            if (minionGroups[group][sub].hitPoints[slot] <= 0) {
                minionGroups[group][sub].hitPoints[slot] = 0;

                // On a kill the kind's stats entry is added to the hero's stats[0].
                Creature.stats[0] += Creature.stats[kind];
                actors[0].states[0] = 3;

                boolean allDead = true;

                for (int n = 0; n < minionGroups[group][sub].count; n++) {
                    if (minionGroups[group][sub].hitPoints[n] > 0) {
                        allDead = false;
                    }
                }

                if (allDead) {
                    minionGroups[group][sub] = null;
                }
                return;
            }
        }
    }

    // Whether a box moving in direction dir bumps into a minion other than the given one
    public boolean hitsMinion(int x1, int x2, int top, int bottom, int dir, int kind, int index, int slot) {
        // Tests a box moving in direction dir (-2 up, -1 west, 1 east, 2 down) against every
        // active minion except the one named by kind 3, index and slot. A minion counts only when
        // its facing edge lies 1 to 3 px ahead of the box and the two overlap on the other axis.
        // x1 is the box's front x and x2 its back x.
        if (minions == null) {
            return false;
        }
        boolean hit = false;

        try {
            for (int group = 0; group < minions.length; group++) {
                if (minions[group] != null) {
                    int[] slots = minions[group].getActiveIndices();
                    for (int s = 0; s < slots.length; s++) {
                        if (kind != 3 || index != group || slot != slots[s]) {
                            int frontX = minions[group].xs[slots[s]];
                            int backX = frontX - minions[group].directions[slots[s]] * Creature.sizes[3];
                            int otherTop = minions[group].ys[slots[s]] - Creature.spriteHeights[3] / 2;
                            int otherBottom = otherTop + Creature.spriteHeights[3];

                            switch (dir) {
                                case -2:
                                    // Up: the other's bottom must lie 1 to 3 px above top; with
                                    // top 50, bottoms 47 to 49 count.
                                    if (otherBottom + 3 >= top && otherBottom < top) {
                                        int otherMin = Math.min(frontX, backX);
                                        int otherMax = Math.max(frontX, backX);
                                        int ownMin = Math.min(x1, x2);
                                        int ownMax = Math.max(x1, x2);
                                        // The spans must share at least one pixel: own 10 to 30
                                        // and other 25 to 40 overlap, while own 30 to 50 and other
                                        // 10 to 30, which only touch, do not.
                                        if (ownMin <= otherMin && otherMin < ownMax || otherMin < ownMin && ownMin < otherMax) {
                                            hit = true;
                                        }
                                    }
                                    break;
                                case -1:
                                    // West: the other's right end must lie 1 to 3 px left of x1,
                                    // the moving front, with the vertical spans overlapping.
                                    if (Math.max(frontX, backX) + 3 >= x1 && Math.max(frontX, backX) < x1
                                            && (top <= otherTop && bottom > otherTop || top > otherTop && top < otherBottom)) {
                                        hit = true;
                                    }
                                    break;
                                case 1:
                                    // East: the other's left end must lie 1 to 3 px right of x1.
                                    if (x1 + 3 >= Math.min(frontX, backX) && x1 < Math.min(frontX, backX)
                                            && (top <= otherTop && otherTop < bottom || otherTop < top && top < otherBottom)) {
                                        hit = true;
                                    }
                                    break;
                                case 2:
                                    // Down: the other's top must lie 1 to 3 px below bottom.
                                    if (bottom + 3 >= otherTop && bottom < otherTop) {
                                        int otherMin = Math.min(frontX, backX);
                                        int otherMax = Math.max(frontX, backX);
                                        int ownMin = Math.min(x1, x2);
                                        int ownMax = Math.max(x1, x2);
                                        if (ownMin <= otherMin && otherMin < ownMax || otherMin < ownMin && ownMin < otherMax) {
                                            hit = true;
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
            // An exception still returns whatever was found before it.
            return hit;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return hit;
    }

    // Same as hitsMinion for the creatures in minionGroups
    public boolean hitsMinionGroup(int x1, int x2, int top, int bottom, int dir, int kind, int index,
                                   int sub, int slot) {
        if (minionGroups == null) {
            return false;
        }
        boolean hit = false;

        for (int group = 0; group < minionGroups.length; group++) {
            for (int g = 0; g < minionGroups[group].length; g++) {
                if (minionGroups[group][g] != null) {
                    int[] slots = minionGroups[group][g].getActiveIndices();

                    for (int s = 0; s < slots.length; s++) {
                        // The moving member is skipped only when group, entry and slot all match,
                        // which is how moveActor passes a kind-4 creature.
                        if (kind != 4 || index != group || sub != g || slot != slots[s]) {
                            int frontX = minionGroups[group][g].xs[slots[s]];
                            int backX = frontX - minionGroups[group][g].directions[slots[s]] * Creature.sizes[4];
                            int otherTop = minionGroups[group][g].ys[slots[s]] - Creature.spriteHeights[4] / 2;
                            int otherBottom = otherTop + Creature.spriteHeights[4];

                            switch (dir) {
                                case -2:
                                    if (otherBottom + 3 >= top && otherBottom < top) {
                                        int otherMin = Math.min(frontX, backX);
                                        int otherMax = Math.max(frontX, backX);
                                        int ownMin = Math.min(x1, x2);
                                        int ownMax = Math.max(x1, x2);
                                        if (ownMin <= otherMin && otherMin < ownMax || otherMin < ownMin && ownMin < otherMax) {
                                            hit = true;
                                        }
                                    }
                                    break;
                                case -1:
                                    if (Math.max(frontX, backX) + 3 >= x1 && Math.max(frontX, backX) < x1
                                            && (top <= otherTop && bottom > otherTop || top > otherTop && top < otherBottom)) {
                                        hit = true;
                                    }
                                    break;
                                case 1:
                                    if (x1 + 3 >= Math.min(frontX, backX) && x1 < Math.min(frontX, backX)
                                            && (top <= otherTop && otherTop < bottom || otherTop < top && top < otherBottom)) {
                                        hit = true;
                                    }
                                    break;
                                case 2:
                                    if (bottom + 3 >= otherTop && bottom < otherTop) {
                                        int otherMin = Math.min(frontX, backX);
                                        int otherMax = Math.max(frontX, backX);
                                        int ownMin = Math.min(x1, x2);
                                        int ownMax = Math.max(x1, x2);
                                        if (ownMin <= otherMin && otherMin < ownMax || otherMin < ownMin && ownMin < otherMax) {
                                            hit = true;
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
        }
        return hit;
    }

    // Same as hitsMinion for the creatures in actors, skipping kinds 11 and 12
    public boolean hitsActor(int x1, int x2, int top, int bottom, int dir, int kind, int index) {
        boolean hit = false;
        // The hero in actors[0] is tested too, measured here with sizes[0] and spriteHeights[0];
        // plants never block.
        for (int other = 0; other < actors.length; other++) {
            if (other != 11 && other != 12 && actors[other] != null) {
                int[] slots = actors[other].getActiveIndices();

                for (int s = 0; s < slots.length; s++) {
                    // Skips the moving creature itself; moveHero passes kind 0 and index 0, so the
                    // hero skips its own entry.
                    if (kind != other || index != slots[s]) {
                        int frontX = actors[other].xs[slots[s]];
                        int backX = frontX - actors[other].directions[slots[s]] * Creature.sizes[other];
                        int otherTop = actors[other].ys[slots[s]] - Creature.spriteHeights[other] / 2;
                        int otherBottom = otherTop + Creature.spriteHeights[other];

                        switch (dir) {
                            case -2:
                                if (otherBottom + 3 >= top && otherBottom < top) {
                                    int otherMin = Math.min(frontX, backX);
                                    int otherMax = Math.max(frontX, backX);
                                    int ownMin = Math.min(x1, x2);
                                    int ownMax = Math.max(x1, x2);
                                    if (ownMin <= otherMin && otherMin < ownMax || otherMin < ownMin && ownMin < otherMax) {
                                        hit = true;
                                    }
                                }
                                break;
                            case -1:
                                if (Math.max(frontX, backX) + 3 >= x1 && Math.max(frontX, backX) < x1
                                        && (top <= otherTop && otherTop < bottom || otherTop < top && top < otherBottom)) {
                                    hit = true;
                                }
                                break;
                            case 1:
                                if (x1 + 3 >= Math.min(frontX, backX) && x1 < Math.min(frontX, backX)
                                        && (top <= otherTop && otherTop < bottom || otherTop < top && top < otherBottom)) {
                                    hit = true;
                                }
                                break;
                            case 2:
                                if (bottom + 3 >= otherTop && bottom < otherTop) {
                                    int otherMin = Math.min(frontX, backX);
                                    int otherMax = Math.max(frontX, backX);
                                    int ownMin = Math.min(x1, x2);
                                    int ownMax = Math.max(x1, x2);
                                    if (ownMin <= otherMin && otherMin < ownMax || otherMin < ownMin && ownMin < otherMax) {
                                        hit = true;
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }

        return hit;
    }

    /**
     * Called by moveHero when a fast hero reaches the closed level-2 barrier. With head slot 1 it
     * starts the opening at -75, which paint counts up to 0 over 75 paints, puts the hero in state
     * 3, moves it 2 px west and returns true. Any other head sets the warning count to 60, puts
     * the hero in state 3 and returns false. Once the count is 0 or below it only returns true.
     */
    public boolean checkEvolve(int edge, int offset) {
        // The level 2 barrier only opens for the right head form
        if (strengthCounter > 0) {
            if (Creature.slotIndexes[0] == 1) {
                strengthCounter = -75;
                actors[0].states[0] = 3;
                actors[0].xs[0] -= 2;
                return true;
            }
            strengthCounter = 60;
            actors[0].states[0] = 3;
            return false;
        }
        return true;
    }

    /**
     * Draws the opening barrier for a count from -75 to -1: below -52 four 7-px slices per 32-px
     * piece, below -39 five 6-px slices, below -26 six 4-px slices, below -13 eight 2-px slices,
     * and nothing from -13 on. Since paint raises the count once per paint, the first stage lasts
     * 23 paints and each later one 13.
     */
    public void drawBarrier(int progress, Graphics g) {
        int x = stage.mapWidth - scrollX - 15;
        int top = scrollY;
        int width = 15;

        for (int row = 0; row < 7; row++) {
            if (progress < -52) {
                for (int n = 0; n < 4; n++) {
                    g.setClip(x, top + n * 8 + 32 * row, width, 7);
                    // Each slice clips a band of the same piece, so the gaps between slices show
                    // the scene behind.
                    g.drawImage(Creature.seaweedImage, x - 60, top + 32 * row, Graphics.LEFT | Graphics.TOP);
                }
            } else if (progress < -39) {
                for (int n = 0; n < 5; n++) {
                    g.setClip(x, top + n * 7 + 32 * row, width, 6);
                    g.drawImage(Creature.seaweedImage, x - 60, top + 32 * row, Graphics.LEFT | Graphics.TOP);
                }
            } else if (progress < -26) {
                for (int n = 0; n < 6; n++) {
                    g.setClip(x, top + n * 6 + 32 * row, width, 4);
                    g.drawImage(Creature.seaweedImage, x - 60, top + 32 * row, Graphics.LEFT | Graphics.TOP);
                }
            } else if (progress < -13) {
                for (int n = 0; n < 8; n++) {
                    g.setClip(x, top + n * 4 + 32 * row, width, 2);
                    g.drawImage(Creature.seaweedImage, x - 60, top + 32 * row, Graphics.LEFT | Graphics.TOP);
                }
            }
        }
    }

    /**
     * Stops the game loop by clearing thread, returns the shared camera to 0 and drops images,
     * menu, map and creatures so they can be collected. menu.release and stage.initBuffers need
     * those objects, so they run before the references are cleared. run ends after its current
     * frame, since it compares thread with the thread it runs on.
     */
    public void dispose() {
        try {
            scrollX = 0;
            scrollY = 0;
            running = false;
            mapCellImage = null;
            thread = null;
            menu.release();
            stage.initBuffers(true);
            menu = null;
            stage = null;
            backgroundImage = null;
            bubbleImage = null;
            sparkleX = null;
            sparkleY = null;
            mapCellImage = null;
            directGraphics = null;
            glowImage = null;
            stage = null;
            menu = null;
            thresholds = null;
            random = null;
            resultImage = null;
            for (int i = 0; i < actors.length; i++) {
                if (actors[i] != null) {
                    actors[i].releaseResources();
                }
            }
            actors = null;
            if (minions != null) {
                for (int i = 0; i < minions.length; i++) {
                    if (minions[i] != null) {
                        minions[i].releaseResources();
                    }
                }
            }
            minions = null;
            if (minionGroups != null) {
                for (int i = 0; i < minionGroups.length; i++) {
                    for (int j = 0; j < minionGroups[i].length; j++) {
                        if (minionGroups[i][j] != null) {
                            minionGroups[i][j].releaseResources();
                        }
                    }
                }
            }
            minionGroups = null;
            starImage = null;
            frame = 0;
            keyHoldTime = -1;
            counter = 0;
            healAmounts = null;
            pickup = null;
            hazards = null;
            hazardHit = null;
            floatingItem = null;
            evolveImage = null;
            thresholds = null;
            effect = null;
            thread = null;
            actors = null;
            minions = null;
            minionGroups = null;
            System.gc();
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Wraps s, or the built-in intro story when s is null, into pageText and counts the lines in
     * pageCount. Each line takes as many characters as there are font-height steps starting below
     * 176: height 16 gives x 0, 16, ..., 160, so 11 per line, and 25 characters take 3 lines.
     * counter is set to 5, so drawText starts the text at the bottom with the prompt showing.
     */
    public void paginateText(String s) {
        counter = 5;
        // drawText takes its line height from the same font.
        int charWidth = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM).getHeight();

        if (s == null) {
            // Intro story
            s = "\u5f88\u4e45\u4ee5\u524d\uff0c\u5728\u5f88\u6df1\u7684\u5e7d\u84dd\u6d77\u5e95\u6709\u4e00\u4e2a\u53e4\u5df4\u6bd4\u4f26\u7684\u6d77\u5e95\u738b\u56fd\uff0c\u738b\u56fd\u91cc\u6709\u4e00\u5c3e\u7f8e\u4eba\u9c7c\uff0c\u5979\u6709\u7740\u4efb\u4f55\u5973\u4eba\u90fd\u7fa1\u6155\u7684\u5b8c\u7f8e\u80f8\u90e8\u3001\u67d4\u8f6f\u5f97\u50cf\u6d77\u86c7\u4e00\u6837\u7684\u8170\u8eab\u3001\u6d01\u767d\u5982\u7f8a\u8102\u7684\u76ae\u80a4\u548c\u4fcf\u7f8e\u7684\u8138\u5e9e\uff0c\u6700"
                    + "\u4ee4\u5c0f\u9c7c\u4eec\u611f\u5230\u60ca\u5947\u7684\u662f\u5979\u5c3e\u4e0a\u7684\u9cde\u7247\u80fd\u53d1\u51fa\u5947\u5f02\u7684\u9b54\u6cd5\u4e4b\u5149\uff0c\u5979\u559c\u6b22\u9759\u9759\u5730\u9760\u7740\u73ca\u745a\u7126\u770b\u7740\u8eab\u8fb9\u7684\u5c0f\u9c7c\u513f\u3002\u4f46\u662f\uff0c\u8fd9\u79cd\u5e73\u9759\u7684\u751f\u6d3b\u968f\u7740\u4e9a\u5386\u5c71\u5927\u5927\u5e1d\u7684\u5165\u4fb5\u53d8\u53d1\u751f\u4e86\u5de8\u5927\u7684\u53d8\u5316\uff0c\u738b\u56fd"
                    + "\u6240\u6709\u7684\u751f\u7269\u90fd\u56de\u590d\u5230\u4e86\u6700\u521d\u7684\u539f\u6838\u7ec6\u80de\u7684\u5f62\u6001\uff0c\u7f8e\u4eba\u9c7c\u4e5f\u518d\u52ab\u96be\u9003\uff0c\u5979\u7684DNA\u53d1\u751f\u4e86\u5de8\u5927\u7684\u53d8\u5316\uff0c\u8eab\u4f53\u91cc\u7684\u86cb\u767d\u5c0f\u5757\u8d8a\u6765\u8d8a\u5c11\uff0c\u6700\u540e\u5979\u53d8\u6210\u4e86\u4e00\u6761\u5c0f\u9c7c\uff0c\u4e27\u5931\u4e86\u6240\u6709\u9b54\u6cd5\u3002\u5730\u740346"
                    + "\u4ebf\u5e74\u6765\u6240\u6709\u7684\u8fdb\u5316\u4f53\u7cfb\u5f7b\u5e95\u74e6\u89e3\u4e86\uff0c\u8fd9\u65f6\u5979\u624d\u660e\u767d\u53ea\u6709\u83b7\u53d6DNA\uff0c\u4e0d\u65ad\u8fdb\u5316\u624d\u80fd\u53d8\u56de\u4eba\u9c7c\u8eab\u6062\u590d\u9b54\u6cd5\uff0c\u800c\u53ea\u6709\u9b54\u6cd5\u624d\u80fd\u6218\u80dc\u4e9a\u5386\u5c71\u5927\u5927\u5e1d\uff0c\u4e8e\u662f\u5979\u5f00\u59cb\u4e86\u65b0\u7684\u8fdb\u5316\u4e4b\u65c5\u2026\u2026";
        }

        pageText = "";
        int length = s.length();
        int i = 0;
        int x = 0;
        pageCount = 0;

        // Lines are 176 pixels wide, each character counted as one font height
        while (i < length) {
            for (; x < screenWidth && i < length; x += charWidth, i++) {
                String ch = s.substring(0, 1);
                s = s.substring(1, s.length());
                pageText = pageText + ch;
            }
            // Each line ends with a newline and a space; the space begins the next line, so
            // drawText's indexOf never finds a newline at position 0.
            pageText = pageText + "\n ";
            x = 0;
            pageCount++;
        }
    }

    /**
     * Draws the wrapped text scrolling upward: line n sits at y 193 + n * lineHeight - counter /
     * 3, clipped above y 193 so the bottom 15 px stay free for the prompt. Once the last line is
     * above the top, the ending text (state 6) returns to the main menu and the intro starts play.
     */
    public void drawText(Graphics g, String s) {
        // The four leading spaces indent the first line.
        String text = "    " + s;
        int length = text.length();
        int lineHeight = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM).getHeight();

        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);

        g.setColor(16777215);
        g.setClip(0, 0, screenWidth, 193);
        for (int line = 0; line < pageCount; line++) {
            int end = text.indexOf("\n");
            if (end > 0) {
                g.drawString(text.substring(0, end), 0, 193 + line * lineHeight -
                             counter / 3, 20);
                if (end + 1 < length) {
                    text = text.substring(end + 1, text.length());
                }
            }
        }

        g.setClip(0, 193, screenWidth, 15);
        if (counter >= 5 && state != 6) {
            g.drawString("按 \"*\" 键跳过", 88, 195, Graphics.HCENTER | Graphics.TOP);
        }

        // Example: 20 lines of 16 px give 320 + 208 = 528, so the text is done once counter / 3
        // exceeds 528, that is at counter 1587.
        if (pageCount * lineHeight + screenHeight - counter / 3 < 0) {
            if (state == 6) {
                DnaMIDlet.instance.showMainMenu(2);
            } else {
                state = 1;
                // Play starts with counter at -2.
                counter = -2;
            }
        }
    }

    /**
     * Plays the ending in three phases, one step per paint: the hero swims right to glowX while
     * the background scrolls, then flashes in the glow for 33 counts, then its final form from
     * resultImage moves on to the right and state 6 shows the matching text. The form follows the
     * first of the head, middle and tail slot indexes that is 3 or more, with a fourth form when
     * none is.
     */
    public void drawEndingScene(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        // Images load once and stay until dispose.
        try {
            if (backgroundImage == null) {
                backgroundImage = Image.createImage("/icons/back7.png");
            }

            if (glowImage == null) {
                glowImage = Image.createImage("/icons/guang.png");
            }

            if (resultImage == null) {
                resultImage = Image.createImage("/icons/result.png");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        actors[0].directions[0] = 1;
        actors[0].ticks[0] = 1;

        int glowX = 265;
        int top = actors[0].ys[0] -
            Creature.heights[Creature.slotIndexes[1]] / 2;
        int bodyWidth = 68;

        // The background stays fixed until the hero passes 88, then scrolls so the hero stays at
        // screen x 88, and from 265 on it is drawn at -176; in the middle range scrollX rises one
        // per paint, as the hero does.
        if (actors[0].xs[0] <= 88) {
            g.drawImage(backgroundImage, 0, 0, 20);
            scrollX = 0;
        } else if (actors[0].xs[0] <= 264) {
            g.drawImage(backgroundImage, 88 - actors[0].xs[0], 0, 20);
            scrollX++;
        } else {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawImage(backgroundImage, -screenWidth, 0, 20);
        }
        if (actors[0].xs[0] < glowX) {
            actors[0].paint(g, frame);
            actors[0].xs[0]++;
            g.setClip(glowX - 75 - scrollX, top - 10, 75, 60);
            // The glow strip has three 75-px frames, switching every 15 frames while the hero
            // swims and every 3 during the flash.
            g.drawImage(glowImage, glowX - scrollX + 75 * (frame / 15 % 3), top - 10, 24);
        } else if (counter < 33) {
            g.setClip(glowX - 75 - scrollX, top - 10, 75, 60);
            g.drawImage(glowImage, glowX - scrollX + 75 * (frame / 3 % 3), top - 10, 24);
            // The hero blinks for the first 30 counts, and the new form blinks from count 31 on.
            if (counter % 4 < 2 && counter < 30) {
                actors[0].paint(g, 1);
            } else if (counter > 30 && counter % 4 < 2) {
                if (Creature.slotIndexes[0] >= 3) {
                    g.setClip(glowX - bodyWidth - 29 - scrollX, top, bodyWidth + 29, 32);
                    g.drawImage(resultImage, glowX - scrollX, top, 24);
                } else if (Creature.slotIndexes[1] >= 3) {
                    g.setClip(glowX - bodyWidth - scrollX, top, bodyWidth + 25, 56);
                    g.drawImage(resultImage, glowX - scrollX, top - 56, 24);
                } else if (Creature.slotIndexes[2] >= 3) {
                    g.setClip(glowX - bodyWidth - 58 - scrollX, top, bodyWidth + 58, 56);
                    g.drawImage(resultImage, glowX - scrollX + 47, top - 56 - 56 - 56, 24);
                } else {
                    g.setClip(glowX - bodyWidth - 24 - scrollX, top, bodyWidth + 24, 36);
                    g.drawImage(resultImage, glowX - scrollX, top - 56 - 56, 24);
                }
            }
            counter++;
        } else {
            // Each final form moves right one pixel per paint until x 350, except the tail form,
            // which moves every fifth frame until 348 and rises to y 120 on every eighth; reaching
            // the end switches to the ending text.
            boolean finished = false;
            if (Creature.slotIndexes[0] >= 3) {
                int height = 32;
                g.setClip(actors[0].xs[0] - bodyWidth - scrollX, top, bodyWidth, height);
                g.drawImage(resultImage, actors[0].xs[0] - scrollX, top, 24);
                g.setClip(actors[0].xs[0] - bodyWidth - 29 - scrollX, top, 29, height);
                // The second clipped piece alternates between two frames 33 px apart every 16
                // frames.
                g.drawImage(resultImage, actors[0].xs[0] + 33 * (frame / 16 % 2) - scrollX, top, 24);
                if (actors[0].xs[0] < 350) {
                    actors[0].xs[0]++;
                } else {
                    finished = true;
                }
            } else if (Creature.slotIndexes[1] >= 3) {
                int height = 56;
                g.setClip(actors[0].xs[0] - bodyWidth - scrollX, top, bodyWidth, height);
                g.drawImage(resultImage, actors[0].xs[0] - scrollX, top - 56, 24);
                g.setClip(actors[0].xs[0] - bodyWidth - 25 - scrollX, top, 25, height);
                g.drawImage(resultImage, actors[0].xs[0] + 33 * (frame / 16 % 2) - scrollX, top - 56, 24);
                if (actors[0].xs[0] < 350) {
                    actors[0].xs[0]++;
                } else {
                    finished = true;
                }
            } else if (Creature.slotIndexes[2] >= 3) {
                g.setClip(actors[0].xs[0] - bodyWidth - scrollX, top, bodyWidth, 56);
                if (actors[0].xs[0] >= 350) {
                    g.setClip(actors[0].xs[0] - bodyWidth - 58 - scrollX, top, bodyWidth + 58, 56);
                    g.drawImage(resultImage, actors[0].xs[0] - scrollX + 47, top - 56 - 56 - 56, 24);
                    return;
                }

                if (frame / 32 % 2 == 0) {
                    g.setClip(actors[0].xs[0] - bodyWidth - 58 - scrollX, top, bodyWidth + 58, 56);
                    g.drawImage(resultImage, actors[0].xs[0] - scrollX + 47, top - 56 - 56 - 56, 24);
                } else {
                    g.setClip(actors[0].xs[0] - bodyWidth - 58 - scrollX, top, bodyWidth + 58, 56);
                    g.drawImage(resultImage, actors[0].xs[0] - scrollX + 47, top - 56 - 56 - 56 - 56, 24);
                }

                if (actors[0].xs[0] < 348) {
                    if (frame % 5 == 0) {
                        actors[0].xs[0]++;
                    }
                    if (frame % 8 == 0 && actors[0].ys[0] >= 120) {
                        actors[0].ys[0]--;
                    }
                } else {
                    finished = true;
                }
            } else {
                int height = 52;
                g.setClip(actors[0].xs[0] - bodyWidth - scrollX, top + frame / 16 % 2, bodyWidth, height);
                g.drawImage(resultImage, actors[0].xs[0] - scrollX, top - 56 - 56 + frame / 16 % 2, 24);
                g.setClip(actors[0].xs[0] - bodyWidth - 29 - scrollX, top + frame / 16 % 2, 29, height);
                g.drawImage(resultImage, actors[0].xs[0] + 33 * (frame / 16 % 2) - scrollX, top - 56 - 56 + frame / 16 % 2, 24);
                if (actors[0].xs[0] < 350) {
                    actors[0].xs[0]++;
                } else {
                    finished = true;
                }
            }

            if (finished) {
                state = 6;
                String s;

                // Picks one of four texts in the same slot order as the final form and hands it to
                // paginateText, which also resets counter for the scroll.
                if (Creature.slotIndexes[0] >= 3) {
                    s = "\u6b8b\u9177\u7684\u8fdb\u5316\u8fc7\u7a0b\u4ee4\u4f60\u6027\u683c\u5927\u53d8\uff0c\u4f60\u5fd8\u8bb0\u4e86\u7f8e\u4e3d\u7684\u6d77\u5e95\u738b\u56fd\uff0c\u6700\u7ec8\u4f60\u9a9a\u53d8\u6210\u4e86\u9ca8\u9c7c\uff0c\u4ece\u6b64\u5728\u6d77\u6d0b\u4e16\u754c\u91cc\u6a2a\u884c\u9738\u9053\uff0c\u8650\u6740\u7740\u5404\u79cd\u6d77\u6d0b\u751f\u7269\uff0c\u4f46\u4f60\u5374\u59cb\u7ec8\u751f\u6d3b\u5728\u4e9a\u5386\u5c71\u5927\u5927\u5e1d\u7684\u7edf\u6cbb\u4e0b\u2026\u2026";
                } else if (Creature.slotIndexes[1] >= 3) {
                    s = "\u4f60\u53ec\u96c6\u4e86\u5176\u4ed6\u5c0f\u9c7c\u5efa\u7acb\u4e86\u81ea\u5df1\u7684\u9c7c\u7fa4\uff0c\u5e38\u5e38\u53bb\u653b\u51fb\u522b\u7684\u9c7c\u7fa4\uff0c\u5728\u65e0\u6570\u6b21\u6218\u6597\u540e\u4f60\u9a9a\u53d8\u6210\u4e86\u65d7\u9c7c\uff0c\u4ece\u6b64\u4ee5\u540e\u4f60\u4e0d\u65ad\u58ee\u5927\u81ea\u5df1\u7684\u9c7c\u7fa4\uff0c\u4f46\u59cb\u7ec8\u6ca1\u6709\u6446\u8131\u9c7c\u7c7b\u4e4b\u95f4\u7684\u6218\u6597\uff0c\u6c38\u8fdc\u751f\u6d3b\u5728\u4e9a\u5386\u5c71\u5927\u5927\u5e1d\u7684\u7edf\u6cbb\u538b\u8feb\u4e0b...";
                } else if (Creature.slotIndexes[2] >= 3) {
                    s = "\u6b8b\u9177\u7684\u8fdb\u5316\u8fc7\u7a0b\u8ba9\u4f60\u5c0f\u5fc3\u7ffc\u7ffc\u7684\u751f\u6d3b\u7740\uff0c\u957f\u4e45\u7684\u4e0d\u52a8\u751f\u8272\u4f7f\u4f60\u9a9a\u53d8\u6210\u4e86\u8725\u8734\uff0c\u4f60\u9003\u79bb\u4e86\u8fd9\u7247\u6df1\u6d77\uff0c\u6446\u8131\u4e86\u4e9a\u5386\u5c71\u5927\u5927\u5e1d\u7684\u7edf\u6cbb\uff0c\u5f00\u8f9f\u4e86\u65b0\u7684\u5b81\u9759\u751f\u6d3b\u2026\u2026";
                } else {
                    s = "\u7ecf\u8fc7\u65e0\u6570\u6b21\u7684DNA\u6444\u53d6\u548c\u7ec6\u80de\u5206\u88c2\uff0c\u4f60\u7ec8\u4e8e\u9a9a\u53d8\u6210\u529f\uff0c\u53d8\u56de\u4e86\u5b8c\u7f8e\u7684\u4eba\u9c7c\u8eab\uff0c\u5145\u6ee1\u4e86\u9b54\u529b\u7684\u8eab\u4f53\u4ee4\u4e9a\u5386\u5c71\u5927\u5927\u5e1d\u4e0d\u5bd2\u800c\u6817\uff0c\u6700\u540e\u4f60\u7528\u4f60\u7684\u9b54\u6cd5\u593a\u56de\u4e86\u738b\u56fd\uff0c\u91cd\u65b0\u8fc7\u4e0a\u4e86\u5e78\u798f\u5b81\u9759\u7684\u751f\u6d3b\u2026\u2026";
                }

                paginateText(s);
            }
        }
    }

    /**
     * Draws the death scene: the map, the hero blinking for the first 40 counts, and stars around
     * the body that switch between two fixed patterns every 4 frames. Star positions are offsets
     * from the body's left screen edge and its centre y. At counter 60 it returns to the main
     * menu.
     */
    public void drawDeathStars(Graphics g) {
        if (starImage == null) {
            try {
                starImage = Image.createImage("/icons/star.png");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        stage.paint(g);
        if (counter < 40 && frame % 8 < 5) {
            actors[0].paint(g, 0);
        }

        // The left edge here is measured with the head width table for all three slots.
        int left = Math.min(actors[0].xs[0] - scrollX,
                            actors[0].xs[0] - (Creature.headWidths[Creature.slotIndexes[0]] + Creature.headWidths[Creature.slotIndexes[1]] + Creature.headWidths[Creature.slotIndexes[2]]) * actors[0].directions[0] - scrollX);
        int centerY = actors[0].ys[0];
        int starX = left;
        int starY = centerY;
        if (frame % 8 < 4) {
            for (int n = 0; n < 9; n++) {
                if (n == 0) {
                    starX = left + 7;
                    starY = centerY - 17;
                } else if (n == 1) {
                    starX = left + 13;
                    starY = centerY - 13;
                } else if (n == 2) {
                    starX = left + 23;
                    starY = centerY - 15;
                } else if (n == 3) {
                    starX = left + 38;
                    starY = centerY - 21;
                } else if (n == 4) {
                    starX = left + 52;
                    starY = centerY - 9;
                } else if (n == 5) {
                    starX = left + 21;
                    starY = centerY - 5;
                } else if (n == 6) {
                    starX = left + 9;
                    starY = centerY + 2;
                } else if (n == 7) {
                    starX = left + 32;
                    starY = centerY + 2;
                } else if (n == 8) {
                    starX = left + 47;
                    starY = centerY;
                }

                // Stars 3 and 5 of the first pattern use the 12-px frame at the strip's start; the
                // rest use the 6-px frame 12 px in.
                if (n != 3 && n != 5) {
                    g.setClip(starX, starY, 6, 6);
                    g.drawImage(starImage, starX - 12, starY, 20);
                } else {
                    g.setClip(starX, starY, 12, 12);
                    g.drawImage(starImage, starX, starY, 20);
                }
            }
        } else {
            for (int n = 0; n < 8; n++) {
                if (n == 0) {
                    starX = left + 14;
                    starY = centerY - 13;
                } else if (n == 1) {
                    starX = left + 48;
                    starY = centerY - 15;
                } else if (n == 2) {
                    starX = left + 30;
                    starY = centerY - 11;
                } else if (n == 3) {
                    starX = left + 37;
                    starY = centerY - 8;
                } else if (n == 4) {
                    starX = left;
                    starY = centerY;
                } else if (n == 5) {
                    starX = left + 21;
                    starY = centerY + 5;
                } else if (n == 6) {
                    starX = left + 31;
                    starY = centerY + 11;
                } else if (n == 7) {
                    starX = left + 57;
                    starY = centerY + 9;
                } else if (n == 8) {
                    starX = left + 47;
                    starY = centerY;
                }

                g.setClip(starX, starY, 6, 6);
                g.drawImage(starImage, starX - 12, starY, 20);
            }
        }

        if (counter >= 60) {
            DnaMIDlet.instance.showMainMenu(2);
        }
    }

    // Whether a box moving in direction dir bumps into the hero's (slightly shrunk) body
    public boolean hitsHero(int x1, int x2, int top, int bottom, int dir,
                            int kind, int index) {
        // Same 3-px lookahead as hitsMinion, tested against the hero's body shrunk by 5 px on
        // every side, so creatures can come a little closer before turning. Example: a body
        // spanning x 132 to 200 and y 100 to 124 counts as 137 to 195 and 105 to 119.
        boolean hit = false;

        int frontX = actors[0].xs[0];
        int backX = frontX -
            (Creature.headWidths[Creature.slotIndexes[0]] + Creature.middleWidths[Creature.slotIndexes[1]] + Creature.tailWidths[Creature.slotIndexes[2]]) *
            actors[0].directions[0];

        if (frontX < backX) {
            frontX += 5;
            backX -= 5;
        } else {
            frontX -= 5;
            backX += 5;
        }

        int heroTop = actors[0].ys[0] -
            Creature.heights[Creature.slotIndexes[1]] / 2;
        int heroBottom = heroTop + Creature.heights[Creature.slotIndexes[1]];
        heroTop += 5;
        heroBottom -= 5;

        switch (dir) {
            case -2:
                if (heroBottom + 3 >= top && heroBottom < top) {
                    int heroMin = Math.min(frontX, backX);
                    int heroMax = Math.max(frontX, backX);
                    int ownMin = Math.min(x1, x2);
                    int ownMax = Math.max(x1, x2);
                    if (ownMin <= heroMin && heroMin < ownMax || heroMin < ownMin && ownMin < heroMax) {
                        hit = true;
                    }
                }
                break;
            case -1:
                if (Math.max(frontX, backX) + 3 >= x1 && Math.max(frontX, backX) < x1
                        && (top <= heroTop && heroTop < bottom || heroTop < top && top < heroBottom)) {
                    hit = true;
                }
                break;
            case 1:
                if (x1 + 3 >= Math.min(frontX, backX) && x1 < Math.min(frontX, backX)
                        && (top <= heroTop && heroTop < bottom || heroTop < top && top < heroBottom)) {
                    hit = true;
                }
                break;
            case 2:
                if (bottom + 3 >= heroTop && bottom < heroTop) {
                    int heroMin = Math.min(frontX, backX);
                    int heroMax = Math.max(frontX, backX);
                    int ownMin = Math.min(x1, x2);
                    int ownMax = Math.max(x1, x2);
                    if (ownMin <= heroMin && heroMin < ownMax || heroMin < ownMin && ownMin < heroMax) {
                        hit = true;
                    }
                }
                break;
            default:
                break;
        }

        return hit;
    }

    public boolean checkEvolveTrigger() {
        // True once each time the hero's body covers the evolve spot
        boolean entered = false;
        int left = Math.min(actors[0].xs[0],
                            actors[0].xs[0] -
                            (Creature.headWidths[Creature.slotIndexes[0]] + Creature.middleWidths[Creature.slotIndexes[1]] + Creature.tailWidths[Creature.slotIndexes[2]]) *
                            actors[0].directions[0]);
        int right = Math.max(actors[0].xs[0],
                             actors[0].xs[0] -
                             (Creature.headWidths[Creature.slotIndexes[0]] + Creature.middleWidths[Creature.slotIndexes[1]] + Creature.tailWidths[Creature.slotIndexes[2]]) *
                             actors[0].directions[0]);
        int y = actors[0].ys[0];
        int spotX = evolveSpotX[(level - 1) / 2];
        // The spot's 16 px must lie strictly inside the body's span and the hero's centre strictly
        // between 128 and 170. Example: spot 440 needs left below 440 and right above 456.
        if (spotX > left && spotX + 16 < right && ZONE_TOP < y && ZONE_TOP + EVOLVE_HEIGHT > y) {
            if (!triggered) {
                entered = true;
                triggered = true;
            }
        } else {
            triggered = false;
        }
        return entered;
    }

    /**
     * Collects the health pickup and the floating item when the hero's body reaches them; each is
     * cleared once taken.
     */
    public void updatePickups() {
        if (pickup != null) {
            int left = Math.min(actors[0].xs[0],
                                actors[0].xs[0] -
                                (Creature.headWidths[Creature.slotIndexes[0]] + Creature.middleWidths[Creature.slotIndexes[1]] + Creature.tailWidths[Creature.slotIndexes[2]]) *
                                actors[0].directions[0]);
            int right = Math.max(actors[0].xs[0],
                                 actors[0].xs[0] -
                                 (Creature.headWidths[Creature.slotIndexes[0]] + Creature.middleWidths[Creature.slotIndexes[1]] + Creature.tailWidths[Creature.slotIndexes[2]]) *
                                 actors[0].directions[0]);
            int top = actors[0].ys[0] -
                Creature.heights[Creature.slotIndexes[1]] / 2;
            int bottom = actors[0].ys[0] +
                Creature.heights[Creature.slotIndexes[1]] / 2;
            int width;
            int height;
            // Same frame sizes as paint uses, so the contact box matches the drawn frame.
            if (pickup[0] == 30) {
                width = bigWidth;
                height = bigHeight;
            } else {
                width = smallWidth;
                height = smallHeight;
            }

            // Taken when any corner of the pickup box lies inside the hero's body. Its energy is
            // added to the hero's health, capped at bodyMaxHealth of the middle slot.
            if ((pickup[1] >= left && pickup[1] <= right && pickup[2] >= top && pickup[2] <= bottom) ||
                (pickup[1] + width >= left && pickup[1] + width <= right && pickup[2] >= top && pickup[2] <= bottom) ||
                (pickup[1] >= left && pickup[1] <= right && pickup[2] + height >= top && pickup[2] + height <= bottom) ||
                (pickup[1] + width >= left && pickup[1] + width <= right && pickup[2] + height >= top && pickup[2] + height <= bottom)) {
                Creature.maxHealth[0] += pickup[0];
                if (Creature.maxHealth[0] >= Creature.bodyMaxHealth[Creature.slotIndexes[1]]) {
                    Creature.maxHealth[0] = Creature.bodyMaxHealth[Creature.slotIndexes[1]];
                }
                pickup = null;
            }
        }

        if (floatingItem != null) {
            int left = Math.min(actors[0].xs[0],
                                actors[0].xs[0] -
                                (Creature.headWidths[Creature.slotIndexes[0]] + Creature.middleWidths[Creature.slotIndexes[1]] + Creature.tailWidths[Creature.slotIndexes[2]]) *
                                actors[0].directions[0]);
            int right = Math.max(actors[0].xs[0],
                                 actors[0].xs[0] -
                                 (Creature.headWidths[Creature.slotIndexes[0]] + Creature.middleWidths[Creature.slotIndexes[1]] + Creature.tailWidths[Creature.slotIndexes[2]]) *
                                 actors[0].directions[0]);
            int top = actors[0].ys[0] -
                Creature.heights[Creature.slotIndexes[1]] / 2 + 3;
            int bottom = actors[0].ys[0] +
                Creature.heights[Creature.slotIndexes[1]] / 2 - 3;
            // Taken when the item's point lies in the body trimmed 3 px top and bottom; adds one
            // to actors[0].dna at the item's index.
            if (floatingItem[1] >= left && floatingItem[1] <= right && floatingItem[2] >= top && floatingItem[2] <= bottom) {
                System.out.println("aa");

                actors[0].dna[floatingItem[0]]++;

                floatingItem = null;
            }
        }
    }

    /**
     * Flies a floating item toward its status row: x grows 3 px a call up to MENU_X, then y
     * shrinks 3 px a call up to its row, and the item is cleared on arrival; an overshoot is
     * clamped on the next call. Example: from x 140 it goes to 143, then 146, then starts
     * climbing.
     */
    public void updateFloatingItem() {
        if (floatingItem != null) {
            if (floatingItem[1] > MENU_X) {
                floatingItem[1] = MENU_X;
            }

            if (floatingItem[2] < menuRows[floatingItem[0]]) {
                floatingItem[2] = menuRows[floatingItem[0]];
            }
            if (floatingItem[1] < MENU_X) {
                floatingItem[1] += 3;
            } else if (floatingItem[2] > menuRows[floatingItem[0]]) {
                floatingItem[2] -= 3;
            } else {
                floatingItem = null;
            }
        }
    }

    /**
     * Rolls 0 to 99 and, by the dead creature's kind, sets a health pickup of energy 30 or 50 or a
     * floating item with a status-row index, leaving nothing on the highest rolls. There is one
     * slot of each sort, so a new drop replaces one still lying there. Kinds without a case, such
     * as 2 and 3, drop nothing.
     */
    public void spawnDrop(int kind, int index, int slot, int subSlot) {
        // Random loot left where a creature died
        int roll = Math.abs(random.nextInt() % 100);
        int x = 0;
        int y = 0;
        int facing = 1;
        if (kind == 3 || kind == 4) {
            if (kind == 4) {
                x = minionGroups[index][slot].xs[subSlot];
                y = minionGroups[index][slot].ys[subSlot];
                facing = minionGroups[index][slot].directions[subSlot];
            }
        } else {
            x = actors[kind].xs[index];
            y = actors[kind].ys[index];
            facing = actors[kind].directions[index];
            // For actors the offset is applied here and again below, so the drop lands 12 px right
            // of a west-facing creature's x or 32 px left of an east-facing one; kind 4 gets the
            // offset once.
            if (facing == -1) {
                x += 6;
            } else {
                x -= 16;
            }
        }
        if (facing == -1) {
            x += 6;
        } else {
            x -= 16;
        }
        y -= 3;
        switch (kind) {
            case 1:
                // Kind 1: rolls 0 to 35 give energy 30, 36 to 71 item 0, 72 to 89 item 1, and 90
                // to 99 nothing.
                if (roll < 36) {
                    pickup = new int[] {
                            30, x, y};
                } else if (roll < 72) {
                    floatingItem = new int[] {
                            0, x, y};
                } else if (roll < 90) {
                    floatingItem = new int[] {
                            1, x, y};
                }
                break;
            case 4:
                if (roll < 36) {
                    pickup = new int[] {
                            30, x, y};
                } else if (roll < 72) {
                    floatingItem = new int[] {
                            0, x, y};
                } else if (roll < 90) {
                    floatingItem = new int[] {
                            2, x, y};
                }
                break;
            case 5:
                if (roll < 30) {
                    pickup = new int[] {
                            30, x, y};
                } else if (roll < 45) {
                    pickup = new int[] {
                            50, x, y};
                } else if (roll < 60) {
                    floatingItem = new int[] {
                            0, x, y};
                } else if (roll < 75) {
                    floatingItem = new int[] {
                            1, x, y};
                } else if (roll < 90) {
                    floatingItem = new int[] {
                            3, x, y};
                }
                break;
            case 6:
                if (roll < 36) {
                    pickup = new int[] {
                            30, x, y};
                } else if (roll < 54) {
                    pickup = new int[] {
                            50, x, y};
                } else if (roll < 72) {
                    floatingItem = new int[] {
                            0, x, y};
                } else if (roll < 90) {
                    floatingItem = new int[] {
                            2, x, y};
                }
                break;
            case 7:
                if (roll < 12) {
                    pickup = new int[] {
                            30, x, y};
                } else if (roll < 36) {
                    pickup = new int[] {
                            50, x, y};
                } else if (roll < 60) {
                    floatingItem = new int[] {
                            0, x, y};
                } else if (roll < 72) {
                    floatingItem = new int[] {
                            1, x, y};
                } else if (roll < 90) {
                    floatingItem = new int[] {
                            3, x, y};
                }
                break;
            case 8:
                if (roll < 15) {
                    pickup = new int[] {
                            30, x, y};
                } else if (roll < 30) {
                    pickup = new int[] {
                            50, x, y};
                } else if (roll < 65) {
                    floatingItem = new int[] {
                            0, x, y};
                } else if (roll < 90) {
                    floatingItem = new int[] {
                            2, x, y};
                }
                break;
            case 9:
                if (roll < 12) {
                    pickup = new int[] {
                            30, x, y};
                } else if (roll < 36) {
                    pickup = new int[] {
                            50, x, y};
                } else if (roll < 60) {
                    floatingItem = new int[] {
                            0, x, y};
                } else if (roll < 72) {
                    floatingItem = new int[] {
                            1, x, y};
                } else if (roll < 90) {
                    floatingItem = new int[] {
                            3, x, y};
                }
                break;
            case 10:
                // Kind 10 leaves nothing on rolls of 70 and above.
                if (roll < 10) {
                    pickup = new int[] {
                            30, x, y};
                } else if (roll < 20) {
                    pickup = new int[] {
                            50, x, y};
                } else if (roll < 40) {
                    floatingItem = new int[] {
                            0, x, y};
                } else if (roll < 50) {
                    floatingItem = new int[] {
                            2, x, y};
                } else if (roll < 60) {
                    floatingItem = new int[] {
                            1, x, y};
                } else if (roll < 70) {
                    floatingItem = new int[] {
                            3, x, y};
                }
                break;
            default:
                break;
        }
        // Drops are kept at least 5 px inside the map.
        if (pickup != null) {
            if (pickup[1] < 5) {
                pickup[1] = 5;
            } else if (pickup[1] > stage.mapWidth - 5) {
                pickup[1] = stage.mapWidth - 5;
            }
            if (pickup[2] < 5) {
                pickup[2] = 5;
            } else if (pickup[2] > stage.mapHeight - 5) {
                pickup[2] = stage.mapHeight - 5;
            }
        }
        if (floatingItem != null) {
            if (floatingItem[1] < 5) {
                floatingItem[1] = 5;
            } else if (floatingItem[1] > stage.mapWidth - 5) {
                floatingItem[1] = stage.mapWidth - 5;
            }
            if (floatingItem[2] < 5) {
                floatingItem[2] = 5;
            } else if (floatingItem[2] > stage.mapHeight - 5) {
                floatingItem[2] = stage.mapHeight - 5;
            }
        }
    }

    /**
     * Runs the falling objects of level 4, moving each through waiting, shaking, falling and
     * returning. A falling object hurts the hero at most once per fall; after leaving below the
     * screen it waits three frames, comes back from y -20 and shakes again. Kind 17 lives only in
     * effect, since actors has no slot for it.
     */
    public void updateEffect() {
        if (effect == null) {
            effect = new Creature(this, 17, level, 0);
        }
        // States: 0 waiting, 1 shaking, 2 falling, 3 coming back from above
        for (int i = 0; i < effect.count; i++) {
            if (effect.states[i] == 0) {
                // An object leaves waiting on a frame when Creature.randomBelow(count) returns its
                // own index.
                if (i == Creature.randomBelow(effect.count)) {
                    effect.states[i] = 1;
                }
            } else if (effect.states[i] == 1) {
                // Shaking moves x 2 px right on even ticks and back on odd ones for 10 ticks; then
                // x returns to its position entry and the fall starts with ticks at 0 after the
                // increment below.
                if (effect.ticks[i] < 10) {
                    if (effect.ticks[i] % 2 == 0) {
                        effect.xs[i] += 2;
                    } else {
                        effect.xs[i] -= 2;
                    }
                } else {
                    effect.states[i] = 2;
                    effect.ticks[i] = -1;
                    effect.xs[i] = Creature.positions[i];
                }
                effect.ticks[i]++;
            } else if (effect.states[i] == 2) {
                effect.ys[i] += 2;

                int frontX = actors[0].xs[0];
                int backX = frontX -
                    (Creature.headWidths[Creature.slotIndexes[0]] + Creature.middleWidths[Creature.slotIndexes[1]] + Creature.tailWidths[Creature.slotIndexes[2]]) *
                    actors[0].directions[0];
                int heroTop = actors[0].ys[0] -
                    Creature.heights[Creature.slotIndexes[1]] / 2;

                // directions -1 marks an object that already hit during this fall. Its upper 13 px
                // are 20 wide; the next 7 are 11 wide, starting at x + 4. Each hit costs bodyMaxHealth
                // of the middle slot / 14 - 4; 140 gives 6.
                if (effect.directions[i] != -1 && heroTop > effect.ys[i] && heroTop < effect.ys[i] + 13) {
                    if (Math.max(frontX, backX) >= effect.xs[i] && Math.min(backX, frontX) < effect.xs[i] + 20) {
                        Creature.maxHealth[0] -= Creature.bodyMaxHealth[Creature.slotIndexes[1]] / 14 - 4;
                        effect.directions[i] = -1;
                    }
                } else if (effect.directions[i] != -1 && heroTop >= effect.ys[i] + 13 && heroTop <= effect.ys[i] + 20 &&
                           Math.max(frontX, backX) >= effect.xs[i] + 4 &&
                           Math.min(backX, frontX) < effect.xs[i] + 4 + 11) {
                    Creature.maxHealth[0] -= Creature.bodyMaxHealth[Creature.slotIndexes[1]] / 14 - 4;
                    effect.directions[i] = -1;
                }
                // Below the screen, ticks counts frames; the third puts the object 20 px above the
                // top and re-arms its hit.
                if (effect.ys[i] > screenHeight) {
                    effect.ticks[i]++;
                    if (effect.ticks[i] >= 3) {
                        effect.states[i] = 3;
                        effect.ticks[i] = 0;
                        effect.ys[i] = -20;
                        effect.directions[i] = 0;
                    }
                }
            } else if (effect.states[i] == 3) {
                // Returning drops 2 px per frame from -20 to 0, ten frames, and then the object
                // shakes again.
                effect.ys[i] += 2;
                if (effect.ys[i] >= 0) {
                    effect.states[i] = 1;
                    effect.ticks[i] = 0;
                    effect.ys[i] = 0;
                }
            }
        }
    }

    /**
     * Cells move 7 px left per frame in screen coordinates, so the hero's box is converted to
     * screen x first. Each of the 9 cells hurts once per pass, for bodyMaxHealth of the middle slot /
     * 10.
     */
    public void updateHazards() {
        // The hero's span is taken to screen x, because hazards[0] is a screen coordinate.
        int left = Math.min(actors[0].xs[0],
                            actors[0].xs[0] -
                            (Creature.headWidths[Creature.slotIndexes[0]] + Creature.middleWidths[Creature.slotIndexes[1]] + Creature.tailWidths[Creature.slotIndexes[2]]) *
                            actors[0].directions[0]) - scrollX;
        int right = Math.max(actors[0].xs[0],
                             actors[0].xs[0] -
                             (Creature.headWidths[Creature.slotIndexes[0]] + Creature.middleWidths[Creature.slotIndexes[1]] + Creature.tailWidths[Creature.slotIndexes[2]]) *
                             actors[0].directions[0]) - scrollX;
        int top = actors[0].ys[0] -
            Creature.heights[Creature.slotIndexes[1]] / 2;
        int bottom = top + Creature.heights[Creature.slotIndexes[1]];

        int cellX = hazards[0];
        int cellY = hazards[1];
        // After a hit the break skips the rest of that column for this frame.
        for (int col = 0; col < 3; col++) {
            for (int row = 0; row < 3; row++) {
                if (!hazardHit[col * 3 + row] && cellX >= left && cellX <= right &&
                    cellY >= top && cellY <= bottom) {
                    hazardHit[col * 3 + row] = true;
                    Creature.maxHealth[0] -= Creature.bodyMaxHealth[Creature.slotIndexes[1]] / 10;
                    break;
                }
                cellY = cellY + 16 + 25;
            }
            cellX += 60;
            cellY = hazards[1];
        }

        // Moving 7 px per frame, the grid needs 54 frames to get from 216 below -160 (216 - 378 =
        // -162).
        hazards[0] -= 7;
        if (hazards[0] < -160) {
            // While the hero's right end is at least 60 px from the map's right edge, the row
            // returns to x 216 with all cells armed; otherwise it is dropped, and spawning needs
            // the hero more than 80 px from that edge.
            if (right + scrollX <= stage.mapWidth - 60) {
                for (int i = 0; i < 9; i++) {
                    hazardHit[i] = false;
                }
                hazards[0] = 216;
                return;
            }
            hazards = null;
            System.gc();
        }
    }

    /**
     * Starts a hazard row at screen x 216, just past the right edge, with every cell armed.
     */
    public void spawnHazards() {
        hazardHit = new boolean[] {
                false, false, false, false, false, false, false, false, false};
        hazards = null;
        hazardY = 40 + Creature.randomBelow(2) * 20;
        hazards = new int[] {
                216, hazardY};
        System.gc();
    }

    /**
     * Hiding the canvas opens the pause list, which also freezes play in run.
     */
    public void hideNotify() {
        if (menu != null) {
            menu.mode = 0;
            menu.visible = true;
        }
    }

    /**
     * On return the menu closes and play resumes at once.
     */
    public void showNotify() {
        if (menu != null) {
            menu.visible = false;
        }
    }
}
