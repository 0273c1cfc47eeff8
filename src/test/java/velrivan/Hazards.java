/*
 * Checks each level's hazard by playing the shared game. Every test moves a new game to its level
 * through Player, clears the creatures and places the hero beside the hazard. It then presses and
 * releases keys while waiting on fields the game loop updates. Health is read from
 * Creature.maxHealth[0], which falls as the hero is hurt, and the hero's forms are set straight in
 * the static Creature.slotIndexes. Keys -4 and -3 push the hero right and left.
 */
package velrivan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static velrivan.Player.atLevel;
import static velrivan.Player.await;
import static velrivan.Player.clearCreatures;
import static velrivan.Player.frames;
import static velrivan.Player.newGame;
import static velrivan.Player.place;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 13: one test for each level's hazard. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Hazards {

    @Test
    public void level0_hazardRowsHurtOncePerCell() {
        GameCanvas game = newGame();
        clearCreatures(game);
        place(game, 400, 104, 1);
        // place set ticks[0] to the facing direction; like the other tests that wait for something
        // to reach a standing hero, this one sets it back to 0.
        game.actors[0].ticks[0] = 0;
        // newGame sets hazards to null, so this waits for the loop to create the rows again.
        await("the hazard rows", () -> game.hazards != null);
        // hazards[1] is used as a y: the hero goes 41 below it, and hazards[0] falling to -150
        // below marks the rows as gone by.
        game.actors[0].ys[0] = game.hazards[1] + 41;
        int health = Creature.maxHealth[0];
        await("the rows to pass", () -> game.hazards[0] <= -150);
        // Each of the three cells in the hero's row hurts once, for a tenth of 120.
        assertEquals(health - 36, Creature.maxHealth[0]);
        assertTrue(game.hazardHit[1] && game.hazardHit[4] && game.hazardHit[7]);
    }

    @Test
    public void level2_barrierRefusesHeadForm0AndOpensForForm1() {
        GameCanvas game = atLevel(2);
        clearCreatures(game);
        // The barrier stands at edge; strengthCounter at 1 is the resting value the test waits to
        // return to, above 1 means a refusal and below 0 an opening.
        int edge = game.stage.mapWidth - game.edgeOffset;
        game.strengthCounter = 1;
        Creature.slotIndexes[0] = 0;
        // Three pixels short of the barrier, facing right, with head form 0 set above.
        place(game, edge - 3, 100, 1);
        game.keyPressed(-4);
        await("the refusal", () -> game.strengthCounter > 1);
        frames(game, 5);
        // Five more frames of pushing must not carry the hero past the barrier.
        assertTrue(game.actors[0].xs[0] <= edge);
        game.keyReleased(-4);
        await("the barrier to settle", () -> game.strengthCounter == 1);

        // Head form 1 is let through while right is held, and the hero reaches the map's right
        // end.
        Creature.slotIndexes[0] = 1;
        game.keyPressed(-4);
        await("the barrier to open", () -> game.strengthCounter < 0);
        await("the hero to pass", () -> game.actors[0].xs[0] >= game.stage.mapWidth);
        game.keyReleased(-4);
    }

    @Test
    public void level3_gateLowersUntilTheHeroPasses() {
        GameCanvas game = atLevel(3);
        clearCreatures(game);
        // gateTop starts at 0 so the gate is down when the hero, placed 20 short of the right end
        // at y 40, arrives; the hero must stop at mapWidth - 5 while gateTop is at most 40 and
        // pass once it has risen above 40.
        game.gateTop = 0;
        place(game, game.stage.mapWidth - 20, 40, 1);
        game.keyPressed(-4);
        await("the gate", () -> game.actors[0].xs[0] == game.stage.mapWidth - 5);
        assertTrue("held while the gate is down", game.gateTop <= 40);
        await("the hero to pass", () -> game.actors[0].xs[0] >= game.stage.mapWidth);
        assertTrue(game.gateTop > 40);
        game.keyReleased(-4);
    }

    @Test
    public void level4_fallingRockHurtsOncePerFall() {
        GameCanvas game = atLevel(4);
        clearCreatures(game);
        // Under the rock that falls at x 139, and clear of its neighbours
        place(game, 179, 104, 1);
        game.actors[0].ticks[0] = 0;
        int health = Creature.maxHealth[0];
        await("a rock to fall on the hero", () -> Creature.maxHealth[0] < health);
        frames(game, 10);
        // 120 / 14 is 8 in integer division, so one fall costs 8 - 4 = 4; waiting ten more frames
        // after the first hit checks that the same fall hurts only once.
        assertEquals(health - (120 / 14 - 4), Creature.maxHealth[0]);
    }

    @Test
    public void level5_currentCatchesTheHeroByTailForm() {
        GameCanvas game = atLevel(5);
        clearCreatures(game);
        Creature hero = game.actors[0];
        // Kind 16 is left on the map by clearCreatures; its x is taken as the current's left side
        // and Creature.sizes[16] as its width.
        int left = game.actors[16].xs[0];
        // Tail form 2, entering from the left and pushing right, is caught in state 5 and let go
        // in state 3.
        Creature.slotIndexes[2] = 2;
        place(game, left + 2, 40, 1);
        game.keyPressed(-4);
        await("the current", () -> hero.states[0] == 5);
        // It carries the hero on and lets go once the hero's front leaves its width.
        await("the current to let go", () -> hero.states[0] == 3);
        int width = Creature.sizes[16];
        // Let go means the hero's x ended within 20 past left + width.
        assertTrue(hero.xs[0] > left + width && hero.xs[0] < left + width + 20);
        game.keyReleased(-4);

        // Tail form 1, placed 40 inside facing left and pushing left, is caught in state 6 and let
        // go within 20 left of the current.
        Creature.slotIndexes[2] = 1;
        place(game, left + 40, 100, -1);
        game.keyPressed(-3);
        await("the current", () -> hero.states[0] == 6);
        await("the current to let go", () -> hero.states[0] == 3);
        assertTrue(hero.xs[0] < left && hero.xs[0] > left - 20);
        game.keyReleased(-3);

        // Starts the third case from state 3, the state the first two end in; tail form 0 gives
        // state 7.
        hero.states[0] = 3;
        Creature.slotIndexes[2] = 0;
        place(game, left + 2, 40, 1);
        game.keyPressed(-4);
        await("the current", () -> hero.states[0] == 7);
        game.keyReleased(-4);
    }

    @Test
    public void level6_exitStaysShutWhileTheKind10CreatureLives() {
        GameCanvas game = atLevel(6);
        clearCreatures(game);
        Creature boss = game.actors[10];
        boss.prevXs[0] = boss.xs[0] = 300;
        boss.prevYs[0] = boss.ys[0] = 40;
        // Kind 10 is put back on the map at full health, Creature.maxHealth[10], after
        // clearCreatures zeroed it.
        boss.hitPoints[0] = Creature.maxHealth[10];
        place(game, game.stage.mapWidth, 130, 1);
        game.keyPressed(-4);
        // Pushing right at the map's end, which in job12 changes level, must leave the game in
        // play (state 1) for over 40 counts while kind 10 lives; state 3 follows once its hit
        // points are 0.
        await("a long wait at the exit", () -> game.counter > 40);
        assertEquals(1, game.state);
        boss.hitPoints[0] = 0;
        await("the exit", () -> game.state == 3);
        game.keyReleased(-4);
    }
}
