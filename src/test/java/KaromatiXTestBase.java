import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in MicroEmulator's headless phone and presses its keys;
 * the game's own thread plays the frames.
 */
public abstract class KaromatiXTestBase {
    /**
     * The negative codes are the arrow, select and soft keys, and 53 is the character '5'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT = -7, KEY_5 = 53;
    /**
     * Types from 11 up are the top row, which field() and stones() leave alone.
     */
    static final int RED = 0, GREEN = 1, BLUE = 2, GLASS = 9, TOP = 11;

    KaromatiX midlet;
    GameCanvas canvas;

    interface Condition {
        boolean holds();
    }

    @Before
    public void emptyRecordStore() {
        // Options, highscores and saved games persist in the record store, so each test starts
        // from an empty one.
        delete(new File(System.getProperty("user.home"), ".microemulator"));
    }

    @After
    public void quit() throws Exception {
        // The thread is stopped so that it does not run into the next test's launch.
        if (canvas != null && canvas.thread.isAlive()) {
            canvas.gamequit = true;
            canvas.thread.join(5000);
        }
    }

    private static void delete(File f) {
        // listFiles gives null for a plain or missing file, so a missing folder does no harm.
        File[] inner = f.listFiles();
        if (inner != null)
            for (File i : inner)
                delete(i);
        f.delete();
    }

    /** Starts the MIDlet with the file record store under target/home; the intro is running. */
    void launch() {
        // The system class loader gives the MIDlet the test's own classes, so the cast and field
        // reads below work.
        Headless.main(new String[] {"--resizableDevice", "128", "128", "--rms", "file",
            "--appclassloader", "system", "--quiet", "KaromatiX"});
        midlet = (KaromatiX) MIDletBridge.getCurrentMIDlet();
        canvas = midlet.canvas;
    }

    void start() {
        launch();
        waitFor("main menu", () -> canvas.anzeige == 2);
    }

    void waitFor(String what, Condition c) {
        // Waits fail after 15 s instead of hanging the test.
        long end = System.currentTimeMillis() + 15000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    void press(int key) {
        // Press and release happen at once, and hold() is for keys the game must see held during
        // frames.
        canvas.keyPressed(key);
        canvas.keyReleased(key);
    }

    /** Lets the game's thread run n more frames. */
    void frames(int n) {
        // The count starts now, so the wait is for n frames after this call.
        int f = canvas.frame_count;
        waitFor(n + " frames", () -> canvas.frame_count >= f + n);
    }

    /** Holds a key down until the game has done what it should with it, and two frames more. */
    void hold(int key, String what, Condition until) {
        canvas.keyPressed(key);
        waitFor(what, until);
        frames(2);
        canvas.keyReleased(key);
    }

    /** Presses a key for two frames. */
    void tap(int key) {
        // The condition holds at once, so the key stays down for exactly the two extra frames.
        hold(key, "key " + key, () -> true);
    }

    /** Moves the menu highlight down and chooses the item; waits for the screen it opens. */
    void choose(int down, int screen) {
        // Counts from the first item, where the highlight starts.
        for (int i = 0; i < down; i++)
            press(DOWN);
        press(SELECT);
        waitFor("screen " + screen, () -> canvas.anzeige == screen);
    }

    /** From the menu without a paused game: New game, then the set; waits for the loaded cannon. */
    void newGame(int set) {
        choose(0, 8);
        choose(set - 1, 1);
        waitFor("loaded cannon", () -> canvas.bewegung_kanone == 1 && canvas.flugstein > -1);
    }

    void pause() {
        press(SOFT);
        // continue_game tells the paused menu from the main menu, which share screen 2.
        waitFor("paused menu", () -> canvas.anzeige == 2 && canvas.continue_game);
    }

    void resume() {
        press(SOFT);
        waitFor("game", () -> canvas.anzeige == 1);
    }

    /** Set 1 is started and paused, the given {x, y, type[, bonus]} stones replace the level's. */
    void field(int[]... stones) {
        start();
        newGame(1);
        pause();
        // This frees every slot but the top row and the cannon's stone.
        for (int i = 0; i < canvas.max_steine; i++)
            if (canvas.stein_typ[i] < 11 && i != canvas.flugstein)
                canvas.stein_typ[i] = -1;
        // Slot 0 is never filled here, and more stones than free slots run past the array and
        // throw.
        int i = 1;
        for (int[] s : stones) {
            while (canvas.stein_typ[i] > -1)
                i++;
            canvas.stein_x[i] = s[0];
            canvas.stein_y[i] = s[1];
            // A fourth value is the bonus item, and -1 means none.
            canvas.stein_50punkte_bonus[i] = s.length > 3 ? s[3] : -1;
            canvas.bewegung[i] = 0;
            canvas.langsamfall[i] = 0;
            // The type is written last, so the slot becomes a stone only once its position and
            // state are set.
            canvas.stein_typ[i] = s[2];
        }
    }

    /** Waits until the cannon is up and holds a stone. */
    void waitForLoadedCannon() {
        waitFor("loaded cannon", () -> canvas.bewegung_kanone == 1 && canvas.stein_typ[canvas.flugstein] > -1);
    }

    /** Gives the loaded cannon a stone of that colour and moves it to x. */
    void aim(int x, int colour) {
        waitForLoadedCannon();
        canvas.stein_typ[canvas.flugstein] = colour;
        // Both values are set so that the cannon is at x at once instead of moving there over
        // frames.
        canvas.kanone_x_to = x;
        canvas.kanone_x = x;
    }

    /** Fires; returns the index of the stone that left the cannon. */
    int fire() {
        // The index is taken before the shot, since flugstein may move on to the next stone.
        int f = canvas.flugstein;
        hold(KEY_5, "shot", () -> canvas.bewegung[f] == 0);
        return f;
    }

    int typeAt(int x, int y) {
        for (int i = 0; i < canvas.max_steine; i++)
            if (canvas.stein_typ[i] > -1 && canvas.bewegung[i] == 0 && canvas.stein_x[i] == x && canvas.stein_y[i] == y)
                return canvas.stein_typ[i];
        // An empty place gives -1, like a free slot's type.
        return -1;
    }

    int count(int type) {
        int n = 0;
        for (int i = 0; i < canvas.max_steine; i++)
            if (canvas.stein_typ[i] == type)
                n++;
        return n;
    }

    /** The field's resting stones below the top row, as "x,y,type". */
    Set<String> stones() {
        Set<String> s = new HashSet<String>();
        for (int i = 0; i < canvas.max_steine; i++)
            if (canvas.stein_typ[i] > -1 && canvas.stein_typ[i] < 11 && canvas.bewegung[i] == 0)
                s.add(canvas.stein_x[i] + "," + canvas.stein_y[i] + "," + canvas.stein_typ[i]);
        return s;
    }

    /** The stones of the k-th level of a layout file, where the game places them. */
    static Set<String> layout(String file, int k) throws Exception {
        DataInputStream in = new DataInputStream(KaromatiXTestBase.class.getResourceAsStream(file));
        // The first two bytes are a header.
        in.skipBytes(2);
        Set<String> s = new HashSet<String>();
        for (int row = 1; row < 70; row++)
            for (int p = 0; p < 7 - row % 2; p++) {
                int stone = in.read();
                in.read();
                // Level k uses rows 10(k-1) to 10(k-1)+9. For k=2, row 11, p 2 gives x 56, y 24.
                // At the end of the file, read() gives -1 and adds nothing.
                if (stone > 0 && row / 10 == k - 1)
                    s.add((row % 2 == 1 ? 24 : 16) + 16 * p + "," + (8 * row - 80 * (k - 1) + 16) + "," + (stone - 1));
            }
        return s;
    }
}
