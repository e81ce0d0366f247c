/*
 * Creates the game canvas and prepares the game when constructed, shows the canvas and starts its
 * thread on start, and clears the display and hides the canvas on destroy.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The main MIDlet.
 *
 */
public class KaromatiX extends MIDlet {
    GameCanvas canvas = new GameCanvas(this);
    Display display = Display.getDisplay(this);

    public KaromatiX() {
        canvas.initGame();
    }

    public void startApp() {
        display.setCurrent(canvas);
        canvas.startThread();
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        display.setCurrent(null);
        canvas.hide();
        // Tells the platform that this MIDlet has entered the destroyed state.
        notifyDestroyed();
    }
}
