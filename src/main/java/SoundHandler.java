/**
 * Plays the sounds in response to game events.
 */
final class SoundHandler extends PowCanvas {

    public static SoundPlayer sound = null;
    /**
     * The current sound being played.
     */
    public static int pendingSound = -1, lastSound = -1, currentSound = -1;
    public static long lastTime;
    /**
     * Array of cool down periods for sounds
     */
    public static int[] cooldowns = new int[17];

    /**
     *
     * Constructor for class SoundHandler
     * Note: cooldown periods are sound dependent, add more here if required
     */
    public SoundHandler(Main midlet) {
        super(midlet);

        for (int i = 0; i < 17; i++) {
            cooldowns[i] = 0;
        }
        cooldowns[9] = 500;
        sound = new SoundPlayer(17, 1, true, true);      // one player with 17 sound slots


    }

    /**
     * Queues the sound with the given id to be played on the next update.
     *
     */
    public final void playSound(int index) {

        long timeNow = 0;

        if (sound == null || !muted) {
            return;
        }

        timeNow = System.currentTimeMillis() - lastTime;
        if (currentSound != -1 && cooldowns[currentSound] != 0 && timeNow < cooldowns[currentSound]) {
            return;
        }

        // stop the previous sound for most sound effects
        if (index > 2 && index != 15 && index != 16 && index != 3 && index != 4) {
            stopSound();
        }


        pendingSound = index;
        currentSound = index;

        lastTime = System.currentTimeMillis();
    }

    /**
     * Called every frame to synchronize sound-related activities
     */
    public final void updateSound() {

        if (sound == null || !muted) {
            return;
        }
        sound.tick();
        int index = -1;
        int pending = pendingSound;
        pendingSound = -1;
        boolean no_repeat = true;
        boolean doUpdate = true;
        if (muted && pending != -1) {
            if (pending <= 2) {
                // must not retrigger looped sound, even it could retrigger the normal sounds
                doUpdate = lastSound != pending;
                if (doUpdate) {
                    stopSound();
                }
                no_repeat = false;
                lastSound = pending;
            } else {
                lastSound = -1;
            }

            // will not retrigger sounds
            if (doUpdate) {
                startSound(pending, !no_repeat);
            }
        }


    }

    private void startSound(int pending, boolean boo) {
        sound.setVolume(volumeLevel);
        if (volumeLevel == 0) {
            stopSound();
            return;
        }
        if (pending <= 2) {
            String soundName = "/snd" + pending + ".mid";
            sound.loadSource(soundName, pending);
        } else {
            String wav = "/snd" + pending + ".wav";
            sound.loadSource(wav, pending);
        }
        sound.playAt(pending, boo);
    }

    /**
     * Stops all sounds
     */
    public static void stopSound() {

        pendingSound = -1;
        lastSound = -1;
        sound.stop2();
    }
}
