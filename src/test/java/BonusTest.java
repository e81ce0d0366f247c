/*
 * Tests bonus items by building a field with field(), aiming and firing, then polling game state
 * with waitFor while the game's own thread plays the frames. An item either rides on a stone given
 * a fourth value in field() and drops when that stone clears, or is put straight into the cannon
 * by inCannon.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BonusTest extends KaromatiXTestBase {
    static final int CLOCK = 0, BOMB = 1, ARROW = 3;

    /** Puts a bonus item into the loaded cannon at x, as a catch does. */
    void inCannon(int typ, int x) {
        canvas.kanone_x_to = x;
        canvas.kanone_x = x;
        // Sets the cannon's own stone to type -1, so the only thing loaded is the item set up in
        // slot 1 of the ball arrays, with gefangene_kugel set to 1.
        canvas.stein_typ[canvas.flugstein] = -1;
        canvas.ball_img[1] = 0;
        canvas.ball_typ[1] = typ;
        canvas.ball_speed[1] = 0;
        canvas.ball_status[1] = 1;
        canvas.gefangene_kugel = 1;
    }

    @Test
    public void aClearedClockDropsAndAddsTimeUpToTheStartTime() {
        // The fired red lands at (72,40) and forms a diagonal of three with (56,24) and (64,32).
        // Clearing the red that carries the clock frees the clock. The green is not part of the
        // match and stays on the field.
        field(new int[] {56, 24, RED}, new int[] {64, 32, RED, CLOCK}, new int[] {104, 24, GREEN});
        // Fifty below start_zeit, so the catch shows up as a rise in Zeit, and the last assert
        // checks that the rise stops at start_zeit.
        canvas.Zeit = canvas.start_zeit - 50;
        resume();
        aim(72, RED);
        fire();
        waitFor("clock", () -> canvas.ball_img[1] > -1 && canvas.ball_typ[1] == CLOCK);
        waitFor("caught", () -> canvas.Zeit > canvas.start_zeit - 50);
        assertTrue(canvas.Zeit <= canvas.start_zeit);
    }

    @Test
    public void aFiredBombClearsTheStonesAroundWhereItHits() {
        field(new int[] {40, 24, GREEN}, new int[] {32, 32, GREEN}, new int[] {48, 32, BLUE}, new int[] {104, 24, BLUE});
        inCannon(BOMB, 40);
        resume();
        fire();
        waitFor("bomb", () -> typeAt(40, 24) == -1 && typeAt(32, 32) == -1 && typeAt(48, 32) == -1);
        assertEquals(BLUE, typeAt(104, 24));
    }

    @Test
    public void theArrowDestroysItsWayUntilGlass() {
        // Shot upward at x 32, the arrow meets the green at y 64 first and then the glass at 48.
        // The red above the glass must therefore survive.
        field(new int[] {32, 32, RED}, new int[] {32, 48, GLASS}, new int[] {32, 64, GREEN});
        inCannon(ARROW, 32);
        resume();
        fire();
        waitFor("arrow gone", () -> canvas.ball_img[1] == -1);
        assertEquals(-1, typeAt(32, 64));
        assertEquals(GLASS, typeAt(32, 48));
        assertEquals(RED, typeAt(32, 32));
    }

    @Test
    public void aNewItemDoesNotReplaceTheOneInTheCannon() {
        field(new int[] {56, 24, RED}, new int[] {64, 32, RED, CLOCK}, new int[] {72, 40, RED});
        inCannon(ARROW, 40);
        // Gives the red at (72,40) langsamfall 1. No shot is fired, yet the reds are expected to
        // clear and free the clock while the arrow is still loaded.
        for (int i = 0; i < canvas.max_steine; i++)
            if (canvas.stein_typ[i] == RED && canvas.stein_y[i] == 40)
                canvas.langsamfall[i] = 1;
        resume();
        waitFor("reds cleared", () -> count(RED) == 0);
        assertEquals(1, canvas.gefangene_kugel);
        assertEquals(ARROW, canvas.ball_typ[1]);
        assertEquals(CLOCK, canvas.ball_typ[2]);
    }
}
