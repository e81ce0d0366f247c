/*
 * Plays whole games in the headless emulator. The tests cover starting each set, moving and firing
 * the cannon, matching three, moving between levels, time running out, pausing and continuing, and
 * stones that are lost or explode. A test either starts from the menu with start and newGame, or
 * uses field(), which pauses set 1 and replaces the level's stones. It then resumes, drives the
 * game with aim and fire, and compares typeAt, stones() and layout().
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Set;

import org.junit.Test;

public class GameTest extends KaromatiXTestBase {
    @Test
    public void eachSetStartsLevelOneFromItsLayoutWithOneTopRow() throws Exception {
        start();
        for (int set = 1; set <= 3; set++) {
            // When a game is paused, the menu has one more item above New game. So New game is one
            // DOWN away here, where newGame starts from the top.
            if (set > 1) {
                pause();
                choose(1, 8);
                choose(set - 1, 1);
            } else
                newGame(set);
            assertEquals(set, canvas.aktuellerSachsatz);
            assertEquals(1, canvas.aktuellesLevel);
            assertEquals(layout("/res/set" + set + ".l", 1), stones());
            // The top row is expected to hold seven TOP stones, which stones() leaves out because
            // their type is 11.
            assertEquals(7, count(TOP));
        }
    }

    @Test
    public void theCannonMovesWithinItsLimitsAndFiresItsStoneUp() {
        start();
        newGame(1);
        hold(RIGHT, "right limit", () -> canvas.kanone_x_to == canvas.kanone_xmax);
        assertEquals(104, canvas.kanone_x_to);
        hold(LEFT, "left limit", () -> canvas.kanone_x_to == canvas.kanone_xmax2);
        assertEquals(24, canvas.kanone_x_to);
        // kanone_x follows kanone_x_to with a lag. After the two extra frames in hold, it must be
        // within 8 of the left limit of 24.
        assertTrue(canvas.kanone_x < 32);
        int f = fire();
        assertEquals(24, canvas.stein_x[f]);
        waitFor("rising stone", () -> canvas.stein_y[f] < 100);
        waitFor("landed", () -> canvas.stein_typ[f] == -1 || canvas.langsamfall[f] == 0);
    }

    @Test
    public void threeOfAColourCornerToCornerVanishTwoDoNot() {
        field(new int[] {56, 24, RED}, new int[] {104, 24, GREEN});
        resume();
        aim(64, RED);
        int f = fire();
        // The first red rests at (64,32) next to (56,24). Two frames later both reds are still
        // there, because a pair does not clear.
        waitFor("landed", () -> canvas.langsamfall[f] == 0 && canvas.stein_y[f] == 32);
        frames(2);
        assertEquals(RED, typeAt(56, 24));
        assertEquals(RED, typeAt(64, 32));

        aim(72, RED);
        fire();
        waitFor("three cleared", () -> typeAt(56, 24) == -1 && typeAt(64, 32) == -1 && typeAt(72, 40) == -1);
        assertEquals(GREEN, typeAt(104, 24));
    }

    @Test
    public void levelCompleteStartsTheNextLevelAndLevelEightTheSecondFile() throws Exception {
        // layout() gives level k the rows where row/10 equals k-1, so each file holds seven
        // levels. Level 8 is therefore level 1 of set12.l.
        Set<String> level8 = layout("/res/set12.l", 1);
        field(new int[] {56, 24, RED}, new int[] {64, 32, RED});
        canvas.aktuellesLevel = 7;
        resume();
        aim(72, RED);
        fire();
        waitFor("level complete", () -> canvas.level_geschafft);
        waitFor("level 8 from set12.l", () -> canvas.aktuellesLevel == 8 && stones().equals(level8));
        assertEquals(7, count(TOP));
    }

    @Test
    public void timeRunningOutEndsTheGameWithoutAHighscoreBackToTheMenu() {
        start();
        newGame(1);
        pause();
        canvas.Zeit = 3;
        resume();
        waitFor("game over", () -> canvas.spiel_vorbei);
        // Zeit keeps falling after spiel_vorbei. SELECT is pressed only once Zeit is below -8.
        waitFor("time over", () -> canvas.Zeit < -8);
        press(SELECT);
        waitFor("main menu", () -> canvas.anzeige == 2);
        assertFalse(canvas.continue_game);
        assertEquals(0, canvas.highscore1);
    }

    @Test
    public void continueReturnsToTheSameFieldAndTime() {
        start();
        newGame(2);
        Set<String> field = stones();
        pause();
        int zeit = canvas.Zeit;
        assertEquals(1, canvas.lastmenu);
        frames(5);
        assertEquals(zeit, canvas.Zeit);
        press(SELECT);
        waitFor("game", () -> canvas.anzeige == 1);
        assertTrue(canvas.Zeit <= zeit && canvas.Zeit > zeit - 5);
        assertEquals(field, stones());
    }

    @Test
    public void aStoneFiredStraightUnderAnotherIsLostAndCostsTime() {
        field(new int[] {64, 32, GREEN});
        resume();
        aim(64, RED);
        int zeit = canvas.Zeit, frame = canvas.frame_count;
        int f = fire();
        waitFor("lost", () -> canvas.stein_typ[f] == -1);
        // Zeit also falls by one per frame, so the frames are subtracted first. For example, a
        // drop of 70 over 40 frames leaves the lost stone's cost of 30, within 1.
        assertEquals(30, zeit - canvas.Zeit - (canvas.frame_count - frame), 1);
        assertEquals(GREEN, typeAt(64, 32));
    }

    @Test
    public void aStoneLandingTooLowExplodes() {
        field(new int[] {40, 24, GREEN}, new int[] {40, 40, GREEN}, new int[] {40, 56, GREEN},
            new int[] {40, 72, GREEN}, new int[] {40, 88, GREEN});
        resume();
        aim(48, RED);
        int f = fire();
        waitFor("exploded", () -> canvas.stein_typ[f] == -1);
        assertEquals(GREEN, typeAt(40, 88));
    }

    @Test
    public void theCannonReloadsWhileTheOnlyColourLeftIsMoving() {
        // A glass diagonal with two reds and a green at its end. The fired red clears the reds,
        // which leaves green as the only colour, and it is expected to move up to (88,24) while
        // the cannon reloads.
        field(new int[] {32, 24, GLASS}, new int[] {40, 32, GLASS}, new int[] {48, 40, GLASS},
            new int[] {56, 48, GLASS}, new int[] {64, 56, GLASS}, new int[] {72, 64, RED},
            new int[] {80, 72, RED}, new int[] {88, 80, GREEN});
        resume();
        aim(72, RED);
        int f = fire();
        waitFor("reds cleared", () -> canvas.stein_typ[f] == -1 && typeAt(72, 64) == -1 && typeAt(80, 72) == -1);
        frames(5);
        waitForLoadedCannon();
        waitFor("green at rest under the top row", () -> typeAt(88, 24) == GREEN);
    }

    @Test
    public void clearingMoreStonesThanThereAreFlashesKeepsTheGameGoing() {
        // Rows at y 24, 40 and 56 take x 24 to 104, which is six stones each. Rows at y 32, 48 and
        // 64 take x 16 to 112, which is seven each. That gives 3*6 + 3*7 = 39 reds, which matches
        // the array size.
        int[][] reds = new int[39][];
        int n = 0;
        for (int y = 24; y <= 64; y += 8)
            for (int x = y % 16 == 8 ? 24 : 16; x <= 112 - y % 16; x += 16)
                reds[n++] = new int[] {x, y, RED};
        field(reds);
        resume();
        aim(72, RED);
        fire();
        waitFor("level complete", () -> canvas.level_geschafft);
        assertTrue(stones().isEmpty());
    }
}
