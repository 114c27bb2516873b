/*
 * Runs the start-up screens in three phases kept in splashPhase. Phase 0 shows a logo on white for
 * 2.5 seconds and then loads the message-box preset. Phase 1 shows that box, and its choice turns
 * sound on or off. Phase 2 shows the title until a key is pressed. update draws the current phase
 * and handleInput moves between phases; phase 0 ignores input and moves on only by time.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows the application's splash screen, the sound menu and the title.
 */
final class SplashScreen extends PowCanvas {

    /**
     * The logo image shown on the splash screen.
     */
    Image logo = this.loadImage("logo1");
    /**
     * The phase is static, so it survives a new SplashScreen, and the constructor resets only
     * startTime.
     */
    public static int splashPhase = 0;
    public static long startTime;

    public SplashScreen() {
        super(PowCanvas.main);
        startTime = System.currentTimeMillis();
    }

    public final void update() {
        if (splashPhase == 0) {
            PowCanvas.clearScreen(0xffffff);
            if (logo != null) {
                ClipCanvas.drawImageAnchored(logo, centerX, PowCanvas.centerY, Graphics.HCENTER | Graphics.VCENTER);
            }
            if (System.currentTimeMillis() - startTime > 2500) {
                logo = null;
                splashPhase = 1;
                PowCanvas.messageBox.loadPreset(0x28);
                return;
            }

        } else if (splashPhase == 1) {
            PowCanvas.clearScreen(0);
            ClipCanvas.captureGraphics(PowCanvas.graphics);
            messageBox.drawWindow();
            return;
        } else if (splashPhase == 2) {
            Main.gameScreen.drawTitle();
        }


    }

    /**
     * Handles the sound menu selection and the key press that leaves the
     * title screen.
     */
    public final void handleInput() {
        if (splashPhase == 0)
        {
            return;
        }
        if (splashPhase == 1) {
            int selected = 0;
            // messageBox.update returns -1 until a choice is made. Choice 0 turns sound on and any
            // other choice turns it off.
            if ((selected = messageBox.update()) != -1) {
                PowCanvas.soundOn = selected == 0;
                if (selected == 0) {
                    // Turning sound on with a volume of 0 restores 75, while turning it off sets
                    // the volume to 0.
                    if (PowCanvas.volumeLevel == 0) {
                        PowCanvas.volumeLevel = 75;
                    }
                } else {
                    PowCanvas.volumeLevel = 0;
                }
                this.playSound(0);
                splashPhase = 2;
                this.buildTitleImage();
            }
            return;
        }
        if (splashPhase == 2) {
            // Leaving the title sets screenState to 1, drops the title images and resets the main
            // screen before initActors runs.
            if (isExitKey(PowCanvas.pendingKey)) {
                PowCanvas.screenState = 1;

                PowCanvas.titleBarImage = null;

                PowCanvas.startPrompt = null;

                PowCanvas.mainScreen.reset();

                this.initActors();
            }
        }
    }

    /**
     * Whether the given key is a soft key, select, an arrow, a digit, * or #.
     */
    private static boolean isExitKey(int key) {
        // Any key not listed, such as a letter, gives false.
        boolean matched = false;
        switch (key) {
            case -10:
            case -8:
            case -7:
            case -6:
            case -5:
            case -4:
            case -3:
            case -2:
            case -1:
            case KEY_POUND:
            case KEY_STAR:
            case KEY_NUM0:
            case KEY_NUM1:
            case KEY_NUM2:
            case KEY_NUM3:
            case KEY_NUM4:
            case KEY_NUM5:
            case KEY_NUM6:
            case KEY_NUM7:
            case KEY_NUM8:
            case KEY_NUM9:

                matched = true;

                break;
            default:
                break;


        }
        return matched;
    }
}
