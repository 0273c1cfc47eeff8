/*
 * Plays each job the game offers as a player would, through Player's helpers, on the one MIDlet
 * the suite shares. Methods run in name order, so earlier tests leave the menu, the game screen
 * and static Creature values behind for later ones; job02 relies on running before job07 writes
 * the first save. Each test reaches its starting point through mainMenu, newGame or atLevel, then
 * waits on fields the game loop or menus change. Key codes as used here: -1 and -2 up and down, -3
 * and -4 left and right, -5 select, -6 open the pause menu, -7 close, 42 the star key and 54 the 6
 * key.
 */
package velrivan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static velrivan.Player.atLevel;
import static velrivan.Player.await;
import static velrivan.Player.clearCreatures;
import static velrivan.Player.frames;
import static velrivan.Player.intField;
import static velrivan.Player.mainMenu;
import static velrivan.Player.menuTo;
import static velrivan.Player.midlet;
import static velrivan.Player.newGame;
import static velrivan.Player.place;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One short test for each job the game offers, in the order of ../shared/PROJECT.md. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Jobs {

    @Test
    public void job01_startShowsLogoTitleAndMenu() {
        // Stage 2 is the point Player.midlet waits for before handing the MIDlet out.
        DnaMIDlet midlet = midlet();
        MainMenuCanvas menu = midlet.mainMenu;
        assertEquals(2, menu.stage);
        assertTrue(menu.isShown());
        assertTrue("the logo and title frames ran", menu.frameCount > 0);
    }

    @Test
    public void job02_menuMovesAndSkipsContinueWithoutSave() {
        MainMenuCanvas menu = mainMenu();
        // The host keeps records only in memory and job07 saves later in name order, so there is
        // no save yet.
        assertFalse(midlet().hasSavedGame);
        menuTo(menu, 2);
        menuTo(menu, 1);
        // From entry 1, three left presses, paced like menuTo's, must all stop short of entry 0,
        // continue.
        for (int i = 0; i < 3; i++) {
            menu.keyPressed(-3);
            Player.sleep(250);
        }
        assertEquals("continue is out of reach", 1, intField(menu, "selectedIndex"));
    }

    @Test
    public void job03_newGameTellsTheIntroAndStarSkipsIt() {
        MainMenuCanvas menu = mainMenu();
        menuTo(menu, 1);
        // Select on entry 1 starts a new game; state 0 is the intro story.
        menu.keyPressed(-5);
        await("the game screen", () -> midlet().gameWorld != null && midlet().gameWorld.isShown());
        GameCanvas game = midlet().gameWorld;
        assertEquals(0, game.state);
        assertTrue(game.pageCount > 5);
        int before = game.counter;
        await("the story to scroll", () -> game.counter > before + 5);
        int scrolled = game.counter;
        // Twenty down presses must add at least 60 to counter, three per press on average; 42, the
        // star key, then skips straight to play (state 1).
        for (int i = 0; i < 20; i++) {
            game.keyPressed(-2);
        }
        assertTrue("down speeds the story", game.counter >= scrolled + 60);
        game.keyPressed(42);
        await("play", () -> game.state == 1);
    }

    @Test
    public void job04_swimMovesHeroAndCameraAndTheSeabedStopsIt() {
        GameCanvas game = newGame();
        clearCreatures(game);
        Creature hero = game.actors[0];
        int x = hero.xs[0];
        // 54, the 6 key, swims right until the camera starts to follow; with the camera kept 88
        // behind the hero, as Player.place sets it, scrollX above 0 means the hero is past x 88.
        game.keyPressed(54);
        await("the camera to follow", () -> GameCanvas.scrollX > 0);
        game.keyReleased(54);
        assertTrue(hero.xs[0] >= 88 && hero.xs[0] > x);
        // State 3 is the state the hero takes after a key is released; the fight and current tests
        // wait for it too.
        assertEquals("release slows the hero", 3, hero.states[0]);
        // Down (-2) sinks the hero until the seabed holds it; five more frames pushing down must
        // not move it lower.
        game.keyPressed(-2);
        await("the seabed", () -> hero.ys[0] >= 179);
        frames(game, 5);
        game.keyReleased(-2);
        // The body's bottom (ys + 13 for body form 0) rests on the solid row at y 192.
        assertEquals(179, hero.ys[0]);
    }

    @Test
    public void job05_fightKillsACreatureAndADnaItemRaisesItsCounter() {
        GameCanvas game = newGame();
        clearCreatures(game);
        Creature hero = game.actors[0];
        Creature fish = game.actors[1];
        // Hero at 60 facing right and the kind-1 fish at 72 facing it, at the same depth and full
        // health.
        place(game, 60, 104, 1);
        fish.prevXs[0] = fish.xs[0] = 72;
        fish.prevYs[0] = fish.ys[0] = 104;
        fish.directions[0] = -1;
        fish.hitPoints[0] = Creature.maxHealth[1];
        // Pushing right into the fish starts the fight (state 1); the kill leaves its hit points
        // at 0 and the hero back in state 3.
        game.keyPressed(-4);
        await("the fight", () -> hero.states[0] == 1);
        await("the kill", () -> fish.hitPoints[0] == 0 && hero.states[0] == 3);
        game.keyReleased(-4);
        int dna = hero.dna[2];
        // The item's first value picks the DNA counter it raises, 2 here, as the assertion below
        // shows; the next two are its position, 20 behind the hero.
        game.floatingItem = new int[] {2, hero.xs[0] - 20, hero.ys[0]};
        await("the DNA item to be taken", () -> game.floatingItem == null);
        assertEquals(dna + 1, hero.dna[2]);
    }

    @Test
    public void job05_aKilledKind2ReleasesKind3BesideTheHero() {
        GameCanvas game = atLevel(1);
        clearCreatures(game);
        Creature parent = game.actors[2];
        place(game, 200, 104, 1);
        // A kind-2 creature 12 ahead with 1 hit point dies from the first bite, and its kind-3
        // pair then appears in minions[0].
        parent.prevXs[0] = parent.xs[0] = 212;
        parent.prevYs[0] = parent.ys[0] = 104;
        parent.directions[0] = -1;
        parent.hitPoints[0] = 1;
        game.keyPressed(-4);
        await("the kind-3 pair", () -> game.minions[0] != null);
        game.keyReleased(-4);
        Creature pair = game.minions[0];
        // Half a kind-3 length behind the hero's front, where the parent died; the second one lower.
        assertEquals(parent.xs[0] - Creature.sizes[3] / 2, pair.prevXs[0]);
        assertEquals(pair.prevYs[0] + Creature.spriteHeights[3] / 2, pair.prevYs[1]);
    }

    @Test
    public void job06_pauseMenuOpensMovesAndCloses() {
        GameCanvas game = newGame();
        // -6 opens the pause menu in mode 0; the evolve menu uses mode 1.
        game.keyPressed(-6);
        await("the pause menu", () -> game.menu.visible);
        assertEquals(0, game.menu.mode);
        int at = game.menu.selectedIndex;
        // Down, unless already on entry 4, where up keeps the expected index in the menu.
        game.keyPressed(at < 4 ? -2 : -1);
        assertEquals(at < 4 ? at + 1 : at - 1, game.menu.selectedIndex);
        game.keyPressed(-7);
        assertFalse(game.menu.visible);
    }

    @Test
    public void job07_saveThenContinueRestoresTheGame() {
        GameCanvas game = atLevel(2);
        Creature hero = game.actors[0];
        game.keyPressed(-6);
        await("the pause menu", () -> game.menu.visible);
        // Values set while paused so the save has something to record; they are read back below
        // after continue.
        Creature.slotIndexes[0] = 1;
        Creature.slotIndexes[2] = 2;
        hero.dna[0] = 7;
        hero.dna[3] = 4;
        Creature.maxHealth[0] = 55;
        // Steps to entry 2, save, from either side.
        while (game.menu.selectedIndex != 2) {
            game.keyPressed(game.menu.selectedIndex < 2 ? -2 : -1);
        }
        game.keyPressed(-5);
        assertFalse(game.menu.visible);
        assertTrue(midlet().hasSavedGame);

        // A new game is started before continue; the checks read the GameCanvas and hero captured
        // before the save, so continue has to restore into those same objects.
        newGame();
        MainMenuCanvas menu = mainMenu();
        menuTo(menu, 0);
        menu.keyPressed(-5);
        await("play", () -> game.isShown() && game.state == 1);
        assertEquals(2, game.level);
        assertEquals(1, Creature.slotIndexes[0]);
        assertEquals(0, Creature.slotIndexes[1]);
        assertEquals(2, Creature.slotIndexes[2]);
        assertEquals(7, hero.dna[0]);
        assertEquals(4, hero.dna[3]);
        assertEquals(55, Creature.maxHealth[0]);
    }

    @Test
    public void job08_helpOpensScrollsAndCloses() {
        MainMenuCanvas menu = mainMenu();
        menuTo(menu, 2);
        menu.keyPressed(-5);
        await("the help screen", () -> midlet().helpScreen != null);
        HelpScreen help = midlet().helpScreen;
        // Down is pressed again on each poll until scrollPos reaches 1; the keys go to the main
        // menu canvas, and the help screen over it is expected to move.
        await("a line scrolled", () -> {
            menu.keyPressed(-2);
            Player.sleep(50);
            return intField(help, "scrollPos") == 1;
        });
        // Up (-1) scrolls back to the top, and -7 closes the screen and clears the MIDlet's
        // reference to it.
        menu.keyPressed(-1);
        assertEquals(0, intField(help, "scrollPos"));
        menu.keyPressed(-7);
        assertNull(midlet().helpScreen);
    }

    @Test
    public void job09_creditsOpenScrollAndClose() {
        MainMenuCanvas menu = mainMenu();
        menuTo(menu, 3);
        menu.keyPressed(-5);
        await("the credits", () -> midlet().creditsScreen != null);
        CreditsScreen credits = midlet().creditsScreen;
        // No key is pressed: the credits scroll on their own.
        await("the credits to scroll", () -> intField(credits, "scrollIndex") > 0);
        menu.keyPressed(-7);
        assertNull(midlet().creditsScreen);
    }

    @Test
    public void job11_evolveTakesItsCostAndIsRefusedWithoutDna() {
        GameCanvas game = atLevel(1);
        clearCreatures(game);
        Creature hero = game.actors[0];
        // Exactly the cost of the evolve table's item 1 in Rules, 10 and 5, with nothing spare.
        hero.dna[0] = 10;
        hero.dna[1] = 5;
        // Clearing triggered lets the evolve menu open at this spot, as the second half shows
        // again; placing the hero at (470, 150) with ticks 0 brings up the evolve menu (mode 1).
        game.triggered = false;
        place(game, 470, 150, 1);
        hero.ticks[0] = 0;
        await("the evolve menu", () -> game.menu.visible && game.menu.mode == 1);
        frames(game, 2);
        // Two selects on the first entry are refused, since head form 0 is already the hero's, and
        // take nothing.
        game.keyPressed(-5);
        game.keyPressed(-5);
        assertEquals("head form 0 is already evolved", 10, hero.dna[0]);
        // Select, down, select, select picks the next entry and confirms it: 10 - 10 and 5 - 5
        // leave both counters at 0 and close the menu.
        game.keyPressed(-5);
        game.keyPressed(-2);
        game.keyPressed(-5);
        game.keyPressed(-5);
        assertFalse(game.menu.visible);
        assertEquals(0, hero.dna[0]);
        assertEquals(0, hero.dna[1]);
        // The new head form 1 is set only after the bubble, so it is waited for.
        await("the new head after the bubble", () -> Creature.slotIndexes[0] == 1);

        game.triggered = false;
        await("the evolve menu again", () -> game.menu.visible && game.menu.mode == 1);
        frames(game, 2);
        // Every item in Rules' cost table needs at least 5 of dna[0], so with 0 left the entry two
        // steps down is refused and the menu stays open.
        game.keyPressed(-2);
        game.keyPressed(-2);
        game.keyPressed(-5);
        game.keyPressed(-5);
        assertTrue("refused: the menu stays", game.menu.visible);
        assertEquals(0, hero.dna[0]);
        assertEquals(1, Creature.slotIndexes[0]);
        game.keyPressed(-7);
        assertFalse(game.menu.visible);
    }

    @Test
    public void job12_waitingAtTheEdgesChangesLevel() {
        GameCanvas game = newGame();
        clearCreatures(game);
        // At the right end, pushing right: level 1 is loaded, 880 wide, with its creatures; then
        // the left end of level 1 leads back to level 0, 704 wide, entered from its right side.
        place(game, game.stage.mapWidth, 130, 1);
        game.keyPressed(-4);
        await("the next level and its creatures", () -> game.level == 1 && game.state == 1 && game.actors[2] != null);
        game.keyReleased(-4);
        assertEquals(880, game.stage.mapWidth);
        clearCreatures(game);
        place(game, 0, 130, -1);
        game.keyPressed(-3);
        await("the previous level and its creatures", () -> game.level == 0 && game.state == 1 && game.actors[1] != null);
        game.keyReleased(-3);
        assertEquals(704, game.stage.mapWidth);
        assertTrue("the hero enters at the right end", game.actors[0].xs[0] > 600);
    }

    @Test
    public void job14_deathShowsTheStarsThenTheMainMenu() {
        GameCanvas game = newGame();
        clearCreatures(game);
        Creature fish = game.actors[1];
        // maxHealth[0] holds the hero's current health in these tests; at 1, the first bite of a
        // full-health kind-1 fish 10 behind the hero kills it, and state 5 is the star scene.
        Creature.maxHealth[0] = 1;
        fish.prevXs[0] = fish.xs[0] = game.actors[0].xs[0] - 10;
        fish.prevYs[0] = fish.ys[0] = game.actors[0].ys[0];
        fish.hitPoints[0] = Creature.maxHealth[1];
        await("the star scene", () -> game.state == 5);
        await("the main menu", () -> midlet().mainMenu.isShown());
    }

    @Test
    public void job15_endingTextFollowsTheEvolvedForm() {
        GameCanvas game = atLevel(6);
        // Body form 3 chooses the ending text checked here.
        Creature.slotIndexes[1] = 3;
        // The text of the body form begins with these characters.
        assertTrue(playTheEnding(game).startsWith("\u4f60\u53ec\u96c6"));
    }

    @Test
    public void job15_aNewGameAfterTheEndingTellsTheIntroAndItsFirstExitLeadsOn() {
        playTheEnding(atLevel(6));
        MainMenuCanvas menu = mainMenu();
        menuTo(menu, 1);
        menu.keyPressed(-5);
        GameCanvas game = midlet().gameWorld;
        await("the game screen", game::isShown);
        assertEquals(0, game.state);
        // The start of pageText and a counter below 30 show the intro begins again from its top
        // after the ending.
        assertTrue("the intro from its top", game.pageText.startsWith("\u5f88\u4e45") && game.counter < 30);
        game.keyPressed(42);
        await("play", () -> game.state == 1);
        // As newGame does, the level-0 hazard rows are removed so they cannot hurt the hero on the
        // way.
        game.hazards = null;
        clearCreatures(game);
        place(game, game.stage.mapWidth, 130, 1);
        game.keyPressed(-4);
        await("the exit", () -> game.state == 3);
        game.keyReleased(-4);
        // The first exit after the ending must lead to level 1, as at the start of any new game.
        await("play", () -> game.state == 1);
        assertEquals(1, game.level);
    }

    /** Leaves level 6 with its creatures gone and lets the ending roll back to the main menu; returns the ending's text. */
    private static String playTheEnding(GameCanvas game) {
        clearCreatures(game);
        place(game, game.stage.mapWidth, 130, 1);
        game.keyPressed(-4);
        // Leaving level 6 at its right end starts the ending scene (state 4).
        await("the ending scene", () -> game.state == 4);
        game.keyReleased(-4);
        // The hero is moved to x 265, after which the ending text (state 6) follows.
        game.actors[0].xs[0] = 265;
        await("the ending text", () -> game.state == 6);
        String text = game.pageText;
        // A very large counter ends the text at once, and the game goes back to the main menu.
        game.counter = 100000;
        await("the main menu", () -> midlet().mainMenu.isShown());
        return text;
    }

    @Test
    public void job16_hidingTheGameOpensThePauseMenu() {
        GameCanvas game = newGame();
        Display display = Display.getDisplay(midlet());
        // Showing another screen hides the game canvas, which must open the pause menu (mode 0);
        // once the game is shown again the menu must close without any key.
        display.setCurrent(new Form("call"));
        await("the pause menu", () -> game.menu.visible);
        assertEquals(0, game.menu.mode);
        display.setCurrent(game);
        await("play", () -> !game.menu.visible);
    }
}
