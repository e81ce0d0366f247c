/*
 * Checks the menu screens through the values of anzeige: the intro at 10, the main menu at 2, and
 * the screens that each item opens. It also covers help paging, options that a second launch in
 * the same test reads back, the highscore name entry, and a game saved on exit that the next start
 * offers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Set;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest extends KaromatiXTestBase {

    @Test
    public void introLeadsToTheMainMenuWithTheTexts() {
        launch();
        assertEquals(10, canvas.anzeige);
        waitFor("main menu", () -> canvas.anzeige == 2);
        assertEquals(4, canvas.introloescheScreen);
        assertEquals("New game", canvas.texts[0]);
        assertEquals("New highscore in", canvas.texts[66]);
    }

    @Test
    public void eachMenuItemOpensItsScreenAndTheSoftKeyComesBack() {
        start();
        // Item i is reached by i DOWN presses. Item 0 is the set chooser that newGame uses, 1 is
        // options, 2 is the highscore list and 3 is help.
        int[] screens = {8, 5, 11, 4, 9};
        for (int item = 0; item < screens.length; item++) {
            choose(item, screens[item]);
            press(SOFT);
            waitFor("main menu", () -> canvas.anzeige == 2);
        }
    }

    @Test
    public void helpPagesTurnAndStopAtTheEnds() {
        start();
        choose(3, 4);
        // LEFT on page 1 stays on page 1. Six RIGHT taps then stop at page 6.
        tap(LEFT);
        assertEquals(1, canvas.hilfeseite);
        for (int page = 2; page <= 7; page++)
            tap(RIGHT);
        assertEquals(6, canvas.hilfeseite);
        tap(LEFT);
        assertEquals(5, canvas.hilfeseite);
    }

    @Test
    public void optionsAreSavedAndFollowedAtTheNextStart() {
        start();
        choose(1, 5);
        assertFalse(canvas.hintergrund_on);
        press(SELECT);
        waitFor("effects off", () -> !canvas.sound_effekte_on);
        // sound.effectsEnabled is already false once sound_effekte_on turns off, without leaving
        // the screen.
        assertFalse(canvas.sound.effectsEnabled);
        press(DOWN);
        press(SELECT);
        waitFor("music off", () -> !canvas.sound_musik_on);
        press(DOWN);
        press(SELECT);
        waitFor("background on", () -> canvas.hintergrund_on);
        press(SOFT);
        waitFor("main menu", () -> canvas.anzeige == 2);
        // With no paused game, Exit is five DOWN presses away. With a paused game it is six, as in
        // the last test.
        choose(5, 2); // Exit
        waitFor("end", () -> !canvas.thread.isAlive());

        launch();
        assertEquals(10, canvas.anzeige);
        // Both sound flags are already off during the intro of the second launch, before the
        // options screen is opened.
        assertFalse(canvas.sound.effectsEnabled);
        assertFalse(canvas.sound.musicEnabled);
        waitFor("main menu", () -> canvas.anzeige == 2);
        choose(1, 5);
        assertFalse(canvas.sound_effekte_on);
        assertFalse(canvas.sound_musik_on);
        assertTrue(canvas.hintergrund_on);
    }

    @Test
    public void aHighscoreNameIsEnteredAndListed() {
        start();
        newGame(2);
        pause();
        canvas.aktuellesLevel = 3;
        canvas.Zeit = 3;
        resume();
        waitFor("game over", () -> canvas.spiel_vorbei);
        press(SOFT);
        waitFor("name entry", () -> canvas.anzeige == 12);
        // nametagZeichen[1] is edited in place and Y is preset at the last position. The key
        // sequence is checked only through the final string.
        char[] name = canvas.nametagZeichen[1];
        name[7] = 'Y';
        int[] keys = {DOWN, DOWN, UP, UP, LEFT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, UP, UP};
        for (int key : keys)
            tap(key);
        assertEquals("BAAAAAAZ", new String(name));
        press(SOFT);
        waitFor("highscores", () -> canvas.anzeige == 11);
        assertEquals("BAAAAAAZ", canvas.nametagString[1]);
        assertEquals(2, canvas.highscore2);
        assertEquals("no name", canvas.nametagString[0]);
    }

    @Test
    public void exitSavesTheGameThatTheNextStartOffers() throws Exception {
        start();
        newGame(3);
        pause();
        canvas.aktuellesLevel = 9;
        choose(6, 2); // Exit
        waitFor("end", () -> !canvas.thread.isAlive());
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());

        // With k=2, layout() reads rows 10 to 19 of set32.l, so level 9 of set 3 is the second
        // level of that file.
        Set<String> level9 = layout("/res/set32.l", 2);
        start();
        choose(0, 8);
        // Three DOWN presses here, against two for set 3 in newGame, are expected to open the
        // saved game at level 9.
        choose(3, 1);
        assertEquals(3, canvas.aktuellerSachsatz);
        assertEquals(9, canvas.aktuellesLevel);
        waitFor("level 9 of set 3", () -> stones().equals(level9));
    }
}
