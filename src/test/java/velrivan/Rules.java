/*
 * Checks the data and rules the jobs rest on by calling game classes directly rather than through
 * keys: the save record's layout, the evolve cost table, each level's map and gate data, tile
 * scrolling at the map's corner, and healing caps. Tests that need a game start one through Player
 * on the shared MIDlet; the map tests call midlet only so the host is up before Image and TileMap
 * are used.
 */
package velrivan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static velrivan.Player.await;
import static velrivan.Player.clearCreatures;
import static velrivan.Player.midlet;
import static velrivan.Player.newGame;
import static velrivan.Player.place;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The rules the jobs rest on. */
public class Rules {

    @Test
    public void saveRecordIsNineLittleEndianIntsAndNegativesRoundTrip() throws Exception {
        GameCanvas game = newGame();
        game.keyPressed(-6);
        await("the pause menu", () -> game.menu.visible);
        Creature hero = game.actors[0];
        // Nine ints: three form slots, four DNA counters, the health value, then one more that is
        // not written here and is expected back as 0; -3 checks negatives, and 258 and 70000 need
        // more than one byte.
        int[] values = {1, 2, 3, -3, 258, 0, 70000, 140, 0};
        Creature.slotIndexes[0] = values[0];
        Creature.slotIndexes[1] = values[1];
        Creature.slotIndexes[2] = values[2];
        System.arraycopy(values, 3, hero.dna, 0, 4);
        Creature.maxHealth[0] = values[7];
        midlet().saveGame(hero);

        // Opened without creating it, so this fails if saveGame made no store; the record read is
        // number 1.
        RecordStore store = RecordStore.openRecordStore("d", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        // 9 ints of 4 bytes give 36; value 3, which is -3, sits at bytes 12 to 15 as fd ff ff ff,
        // lowest byte first, and value 4, 258 = 0x102, as 02 01 00 00.
        assertEquals(36, record.length);
        assertArrayEquals(new byte[] {(byte) 0xfd, (byte) 0xff, (byte) 0xff, (byte) 0xff}, java.util.Arrays.copyOfRange(record, 12, 16));
        assertArrayEquals(new byte[] {2, 1, 0, 0}, java.util.Arrays.copyOfRange(record, 16, 20));
        midlet().loadGame();
        // loadGame reads the record back into the MIDlet's private savedStats, which must equal
        // the values written.
        assertArrayEquals(values, (int[]) Player.field(midlet(), "savedStats"));
    }

    @Test
    public void evolveCostsFollowTheTableAndAreRefundedWhenShort() {
        GameCanvas game = newGame();
        Creature hero = game.actors[0];
        EvolutionScreen screen = new EvolutionScreen(50, 39, 75, 20);
        screen.visible = true;
        screen.paintEvolve(hero, Image.createImage(176, 208).getGraphics());
        // Twelve items in three groups of four: the groups draw on dna[1], dna[2] and dna[3] in
        // turn, and the last of each group costs 10, 5, 5, 5.
        int[][] table = {
            {5, 5, 0, 0}, {10, 5, 0, 0}, {10, 10, 0, 0}, {10, 5, 5, 5},
            {5, 0, 5, 0}, {10, 0, 5, 0}, {10, 0, 10, 0}, {10, 5, 5, 5},
            {5, 0, 0, 5}, {10, 0, 0, 5}, {10, 0, 0, 10}, {10, 5, 5, 5}};
        for (int item = 0; item < 12; item++) {
            System.arraycopy(table[item], 0, hero.dna, 0, 4);
            // With exactly the cost in hand the item is allowed and costs holds the four amounts;
            // one short of any needed counter refuses it, and each decrement is undone before the
            // next check.
            assertFalse("item " + item, screen.cannotEvolve(item, true));
            assertArrayEquals("item " + item, table[item], screen.costs);
            for (int i = 0; i < 4; i++) {
                if (table[item][i] > 0) {
                    hero.dna[i]--;
                    assertTrue("item " + item + " short of " + i, screen.cannotEvolve(item, false));
                    hero.dna[i]++;
                }
            }
        }

        // The refund check runs with the pause menu up; item 1 costs 10 and 5.
        game.keyPressed(-6);
        await("the pause menu", () -> game.menu.visible);
        hero.dna[0] = 10;
        hero.dna[1] = 5;
        hero.dna[2] = hero.dna[3] = 0;
        screen.mode = 1;
        screen.selectedIndex = 1;
        // Two selects with dna[1] lowered from 5 to 3 between them: 3 is short of the 5 needed,
        // and the counters end exactly as set, {10, 3, 0, 0}, with nothing taken.
        screen.handleKey(-5);
        hero.dna[1] = 3;
        screen.handleKey(-5);
        assertArrayEquals(new int[] {10, 3, 0, 0}, hero.dna);
        // hero is the shared game's actor, so the shaking flag is put back before later tests.
        hero.shaking = false;
    }

    @Test
    public void everyLevelLoadsItsMapAndGateData() {
        midlet();
        int[] widths = {704, 880, 704, 704, 704, 704, 704};
        TileMap map = new TileMap(Image.createImage(16, 16));
        for (int level = 0; level < 7; level++) {
            map.loadLevel(level);
            assertEquals(widths[level], map.mapWidth);
            assertEquals(208, map.mapHeight);
            // Maps are 16-pixel tiles, 13 rows deep (208 high): 704 wide gives 44 columns and 572
            // bytes. Only the last row, from index row * 12, holds tiles numbered 58 or more.
            int row = map.mapWidth / 16;
            assertEquals(row * 13, map.mapData.length);
            for (int i = 0; i < map.mapData.length; i++) {
                assertEquals("level " + level + " tile " + i, i >= row * 12, map.mapData[i] >= 58);
            }
            // Each level's gate data is its slice between consecutive levelOffsets[1] entries.
            assertEquals(TileMap.levelOffsets[1][level + 1] - TileMap.levelOffsets[1][level], map.gateData.length);
            int[] kinds = Creature.kindTable[level];
            // kindTable[level] holds pairs of kind and count, and pairs of kind 0 are passed over.
            // Gate data comes in threes: kind, a column that must lie inside the map, and a value
            // from 1 to 11; no kind may appear more times than its pair allows.
            for (int k = 0; k < kinds.length; k += 2) {
                int n = 0;
                for (int t = 0; t < map.gateData.length; t += 3) {
                    if (map.gateData[t] == kinds[k] && kinds[k] != 0) {
                        n++;
                        assertTrue(map.gateData[t + 2] >= 1 && map.gateData[t + 2] <= 11 && map.gateData[t + 1] * 16 < map.mapWidth);
                    }
                }
                assertTrue("level " + level + " kind " + kinds[k], n <= kinds[k + 1]);
            }
        }
    }

    @Test
    public void scrollingPastTheTopLeftCornerStopsThereWithTheTilesInLine() {
        midlet();
        Image sheet = Image.createImage(64, 16);
        Graphics g = sheet.getGraphics();
        for (int tile = 0; tile < 4; tile++) {
            // Four tiles in four greys, 0x3f3f3f apart, so a misplaced tile changes the pixels.
            g.setColor(0x3f3f3f * tile);
            g.fillRect(tile * 16, 0, 16, 16);
        }
        TileMap map = tallMap(sheet, 3, 3);
        // Left (-3) from x offset 3 must stop at 0 and leave the view exactly as a map drawn fresh
        // at (0, 3); up (-1) then does the same for y.
        map.scrollByKey(4, -3);
        assertEquals(0, map.offsetX);
        assertArrayEquals(pixels(tallMap(sheet, 0, 3)), pixels(map));
        map.scrollByKey(4, -1);
        assertEquals(0, map.offsetY);
        assertArrayEquals(pixels(tallMap(sheet, 0, 0)), pixels(map));
    }

    /** A 352x416 map of four kinds of tile, drawn at the given offsets. */
    private static TileMap tallMap(Image sheet, int offsetX, int offsetY) {
        TileMap map = new TileMap(sheet);
        map.mapWidth = 352;
        map.mapHeight = 416;
        map.mapData = new byte[22 * 26];
        for (int i = 0; i < map.mapData.length; i++) {
            // (i * 7 + i / 22) % 4 varies along each 22-tile row and shifts by one per row: tile 0
            // is 0, tile 1 is 3, tile 22 is (154 + 1) % 4 = 3.
            map.mapData[i] = (byte) ((i * 7 + i / 22) % 4);
        }
        map.offsetX = offsetX;
        map.offsetY = offsetY;
        map.drawMap();
        return map;
    }

    private static int[] pixels(TileMap map) {
        // Paints the map onto a 176x208 view and reads every pixel as ARGB, for an exact
        // comparison.
        Image view = Image.createImage(176, 208);
        map.paint(view.getGraphics());
        int[] rgb = new int[176 * 208];
        view.getRGB(rgb, 0, 176, 0, 0, 176, 208);
        return rgb;
    }

    @Test
    public void pickupsAndPlantsHealNoFurtherThanTheBodyFormAllows() {
        GameCanvas game = newGame();
        clearCreatures(game);
        Creature hero = game.actors[0];
        place(game, 100, 104, 1);
        hero.ticks[0] = 0;
        // maxHealth[0] is read as the hero's current health: with body form 2, a pickup taken at
        // 130 stops at 140.
        Creature.slotIndexes[1] = 2;
        Creature.maxHealth[0] = 130;
        game.pickup = new int[] {50, 80, 104};
        await("the pickup to be taken", () -> game.pickup == null);
        assertEquals(140, Creature.maxHealth[0]);

        // With body form 0, eating a kind-11 plant 4 ahead heals from 110 only to 120.
        Creature.slotIndexes[1] = 0;
        Creature.maxHealth[0] = 110;
        Creature plant = game.actors[11];
        plant.prevXs[0] = plant.xs[0] = 104;
        plant.prevYs[0] = plant.ys[0] = 104;
        plant.hitPoints[0] = 1;
        game.keyPressed(-4);
        await("the plant to be eaten", () -> plant.hitPoints[0] == 0);
        game.keyReleased(-4);
        assertEquals(120, Creature.maxHealth[0]);
    }
}
