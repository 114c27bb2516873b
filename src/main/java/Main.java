/*
 * MIDlet entry point. constructor_123456 creates the display and the PowCanvas once and shows it.
 * startApp_123456 starts the canvas's game thread, pauseApp passes the pause on to the canvas, and
 * destroyApp unloads the sounds.
 */
import com.movaya.M123456;

import javax.microedition.lcdui.Display;

public class Main extends M123456 {

    /**
     * The display for the MIDlet.
     */
    public static Display display = null;
    public static PowCanvas gameScreen = null;
    public static boolean started = false;

    /** Starts this game's main thread. */
    protected void startApp_123456() {
        // Guards against a second start, so only one game thread is ever created through this
        // path.
        if (started == true) {
            return;
        }
        started = true;

        if (PowCanvas.gameThread == null) {
            PowCanvas.gameThread = new Thread(gameScreen);
            PowCanvas.gameThread.start();
        }
    }

    public void pauseApp() {
        gameScreen.hideNotify();
    }

    /**
     * Unloads all sounds on exit.
     */
    public void destroyApp(boolean unconditional) {

        if (gameScreen != null) {
            if (PowCanvas.soundHandler != null) {
                if (SoundHandler.sound != null) {
                    SoundHandler.sound.unloadAll();

                }

            }

        }

    }

    /** Creates the display and the game canvas once. */
    public void constructor_123456() {
        // A non-null display marks that setup has already run, and a later call keeps the existing
        // canvas.
        if (display != null) {

            return;

        } else {
            started = false;

            display = Display.getDisplay(this);
            gameScreen = new PowCanvas(this);
            display.setCurrent(gameScreen);

        }
    }

    protected final void startApp(){
        super.tryNBuy_123456();
    }

}
