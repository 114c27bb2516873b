import javax.microedition.lcdui.Image;

/**
 * Shows the application's splash screen, the sound menu and the title.
 */
final class SplashScreen extends PowCanvas {

    /**
     * The logo image shown on the splash screen.
     */
    Image logo = this.loadImage("logo1");
    public static int state = 0;
    public static long startTime;

    public SplashScreen() {
        super(host);
        startTime = System.currentTimeMillis();
    }

    public final void update() {
        if (state == 0) {
            PowCanvas.waitForRepaint(0xffffff);
            if (logo != null) {
                ClipCanvas.drawImageAnchored(logo, centerX, PowCanvas.centerY, 3);
            }
            if (System.currentTimeMillis() - startTime > 2500) {
                logo = null;
                state = 1;
                PowCanvas.timer.show(0x28);
                return;
            }

        } else if (state == 1) {
            PowCanvas.waitForRepaint(0);
            ClipCanvas.captureGraphics(PowCanvas.canvasGraphics);
            timer.paint();
            return;
        } else if (state == 2) {
            Main.gameScreen.drawTitle();
        }


    }

    /**
     * Handles the sound menu selection and the key press that leaves the
     * title screen.
     */
    public final void handleInput() {
        if (state == 0)
        {
            return;
        }
        if (state == 1) {
            int selected = 0;
            if ((selected = timer.getSelection()) != -1) {
                PowCanvas.soundOn = selected == 0;
                if (selected == 0) {
                    if (PowCanvas.soundVolume == 0) {
                        PowCanvas.soundVolume = 75;
                    }
                } else {
                    PowCanvas.soundVolume = 0;
                }
                this.playSound(0);
                state = 2;
                this.startLoading();
            }
            return;
        }
        if (state == 2) {
            if (isExitKey(PowCanvas.keyCode)) {
                PowCanvas.screenState = 1;

                PowCanvas.cachedImage1 = null;

                PowCanvas.cachedImage2 = null;

                PowCanvas.gameData.reset();

                this.setupCharacters();
            }
        }
    }

    /**
     * Whether the given key is a soft key, select, an arrow, a digit, * or #.
     */
    private static boolean isExitKey(int key) {
        boolean gotEmAll = false;
        int n = 0;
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
            case 35:
            case 42:
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:

                gotEmAll = true;

                break;
            default:
                break;


        }
        return gotEmAll;
    }
}
