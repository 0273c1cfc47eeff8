/*
 * Starts the MIDlet once under MicroEmulator's headless host and gives the tests a player's means:
 * key presses sent straight to the canvases, polling waits with a deadline, reflection for private
 * fields, and shortcuts that bring the shared game to the main menu, a new game or a given level
 * and put the hero where a test wants it. mainMenu, and through it newGame and atLevel, call
 * midlet before touching DnaMIDlet.instance. The host runs for the whole JVM, so each helper
 * starts from whatever state the previous test left.
 */
package velrivan;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Starts the game once, the way the phone runtime does (MicroEmulator, headless), and plays it
 * as a player would: key codes go to the canvases, and waits end at a deadline.
 */
final class Player {

    private Player() {
    }

    static DnaMIDlet midlet() {
        // Locked so that two callers cannot both start a host; the wait for the main menu's stage
        // runs outside the lock.
        synchronized (Player.class) {
            if (DnaMIDlet.instance == null) {
                // --rms memory keeps records only in memory, so each run starts without a save;
                // --appclassloader system loads the MIDlet with the test's class loader, so
                // DnaMIDlet.instance and the other statics are the ones these tests read and
                // write.
                Thread host = new Thread(() -> Headless.main(new String[] {
                        "--rms", "memory", "--appclassloader", "system", "velrivan.DnaMIDlet"}));
                // A daemon thread, so the still-running host does not keep the JVM alive after the
                // tests.
                host.setDaemon(true);
                host.start();
                // instance alone is not enough, since the callers go on to read mainMenu.
                await("the MIDlet to be created", () -> DnaMIDlet.instance != null && DnaMIDlet.instance.mainMenu != null);
            }
        }
        await("the main menu", () -> DnaMIDlet.instance.mainMenu.stage >= 2);
        return DnaMIDlet.instance;
    }

    static void await(String what, BooleanSupplier condition) {
        // Polls every 20 ms for up to 40 seconds; fail throws AssertionError, ending the wait and
        // the test.
        long deadline = System.currentTimeMillis() + 40000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Interruption becomes an unchecked exception so callers, including lambdas passed to
            // await, need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    /** Waits for the game loop to run the given number of frames. */
    static void frames(GameCanvas game, int n) {
        int start = game.frame;
        // The frame counter is taken to wrap at 30000, so the difference is brought back into
        // range: from 29998 to 3 is (3 - 29998 + 30000) % 30000 = 5 frames.
        await(n + " frames", () -> (game.frame - start + 30000) % 30000 >= n);
    }

    static Object field(Object owner, String name) {
        try {
            // Looks only in the object's own runtime class, not its superclasses; a missing field
            // becomes IllegalStateException.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static int intField(Object owner, String name) {
        // Unboxes, so a field that is not an int fails with ClassCastException.
        return (Integer) field(owner, name);
    }

    /** The main menu, with no help or credits screen over it. */
    static MainMenuCanvas mainMenu() {
        DnaMIDlet midlet = midlet();
        if (!midlet.mainMenu.isShown()) {
            // What the pause menu's "main menu" entry does
            midlet.showMainMenu(2);
        }
        MainMenuCanvas menu = midlet.mainMenu;
        await("the main menu to show", menu::isShown);
        // A help or credits screen left open is closed with -7 after a short pause, and the wait
        // below confirms both are gone.
        if (midlet.helpScreen != null || midlet.creditsScreen != null) {
            sleep(300);
            menu.keyPressed(-7);
        }
        await("the main menu to be clear", () -> midlet.helpScreen == null && midlet.creditsScreen == null);
        return menu;
    }

    /** Moves the main menu's selection with left/right until it stands on entry target. */
    static void menuTo(MainMenuCanvas menu, int target) {
        // One press per poll, 250 ms apart, until selectedIndex is the target; the index is read
        // afresh each time, so an overshoot is corrected.
        await("menu entry " + target, () -> {
            int at = intField(menu, "selectedIndex");
            if (at != target) {
                menu.keyPressed(at < target ? -4 : -3);
                sleep(250);
            }
            return intField(menu, "selectedIndex") == target;
        });
    }

    /** Starts a new game from the main menu and skips the intro. */
    static GameCanvas newGame() {
        MainMenuCanvas menu = mainMenu();
        menuTo(menu, 1);
        menu.keyPressed(-5);
        await("the game screen", () -> DnaMIDlet.instance.gameWorld != null && DnaMIDlet.instance.gameWorld.isShown());
        GameCanvas game = DnaMIDlet.instance.gameWorld;
        // State 0 is the intro; 42, the star key, skips it.
        if (game.state == 0) {
            game.keyPressed(42);
        }
        await("play", () -> game.state == 1);
        // Removes the level-0 hazard rows so they hurt no test by chance; Hazards waits for the
        // loop to make them again.
        game.hazards = null;
        return game;
    }

    /** A new game moved to level n, as "continue" does for a saved level, with the pause menu halting play meanwhile. */
    static GameCanvas atLevel(int n) {
        GameCanvas game = newGame();
        game.keyPressed(-6);
        await("the pause menu", () -> game.menu.visible);
        // Two frames pass with the menu up before the level is swapped, so play is already halted
        // when its fields change.
        frames(game, 2);
        game.level = n;
        game.stage.loadLevel(n);
        // offsetX is set before drawMap so the map is drawn where the camera is put back to, x 0.
        game.stage.offsetX = 0;
        game.stage.drawMap();
        game.resetLevel();
        GameCanvas.scrollX = 0;
        game.actors[0].reset();
        game.keyPressed(-7);
        await("play", () -> !game.menu.visible);
        return game;
    }

    /** Takes every creature off the map (they come back far off its right edge), so that nothing bites or blocks. */
    static void clearCreatures(GameCanvas game) {
        // Starts at kind 1 to leave the hero, and skips kinds 16 and 14; kind 16 is the current
        // Hazards' level-5 test relies on.
        for (int kind = 1; kind < game.actors.length; kind++) {
            if (game.actors[kind] != null && kind != 16 && kind != 14) {
                for (int i = 0; i < game.actors[kind].count; i++) {
                    game.actors[kind].hitPoints[i] = 0;
                    // Only prevXs and prevYs are moved; tests that put a creature back set both xs
                    // and prevXs.
                    game.actors[kind].prevXs[i] = game.stage.mapWidth + 1000;
                    game.actors[kind].prevYs[i] = 16;
                }
            }
        }
    }

    /** Puts the hero at (x, y) facing dir, with the camera where swimming there would leave it. */
    static void place(GameCanvas game, int x, int y, int dir) {
        Creature hero = game.actors[0];
        hero.xs[0] = x;
        hero.ys[0] = y;
        hero.directions[0] = dir;
        // ticks[0] is set to the facing direction; tests that need a standing hero set it to 0
        // afterwards.
        hero.ticks[0] = dir;
        // The camera keeps the hero 88 from its left side, clamped to the map, mapWidth - 176
        // being the furthest the 176-wide view goes: on a 704-wide map x 400 gives min(312, 528) =
        // 312, x 60 gives 0 and x 704 gives 528.
        int scroll = Math.max(0, Math.min(x - 88, game.stage.mapWidth - 176));
        GameCanvas.scrollX = scroll;
        game.stage.offsetX = scroll;
        game.stage.drawMap();
    }
}
