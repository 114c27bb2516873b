/**
 * Plays the sounds in response to game events.
 */
final class SoundHandler extends PowCanvas {

    public static SoundPlayer sound = null;
    /**
     * The sound queued for the next update, the looped music playing and the
     * sound last requested.
     */
    public static int pendingSound = -1, currentMusic = -1, currentSound = -1;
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
        // Only sound 9 has a cooldown: for 500 ms after it is requested, every new request is
        // dropped.
        cooldowns[9] = 500;
        sound = new SoundPlayer(17, 1, true, true);      // one player with 17 sound slots


    }

    /**
     * Queues the sound with the given id to be played on the next update.
     *
     */
    public final void playSound(int index) {

        long elapsed = 0;

        if (sound == null || !soundOn) {
            return;
        }

        elapsed = System.currentTimeMillis() - lastTime;
        if (currentSound != -1 && cooldowns[currentSound] != 0 && elapsed < cooldowns[currentSound]) {
            return;
        }

        // stop the previous sound for most sound effects
        if (index > 2 && index != 15 && index != 16 && index != 3 && index != 4) {
            stopSound();
        }


        // Only the latest request before the next update survives.
        pendingSound = index;
        currentSound = index;

        lastTime = System.currentTimeMillis();
    }

    /**
     * Called every frame to synchronize sound-related activities
     */
    public final void updateSound() {

        if (sound == null || !soundOn) {
            return;
        }
        sound.tick();
        int pending = pendingSound;
        pendingSound = -1;
        boolean noRepeat = true;
        boolean doUpdate = true;
        if (soundOn && pending != -1) {
            // Ids 0-2 are looped MIDI music. Higher ids are one-shot WAV effects.
            if (pending <= 2) {
                // must not retrigger looped sound, even it could retrigger the normal sounds
                doUpdate = currentMusic != pending;
                if (doUpdate) {
                    stopSound();
                }
                noRepeat = false;
                currentMusic = pending;
            } else {
                // Any effect clears currentMusic, so music requested later starts again.
                currentMusic = -1;
            }

            // will not retrigger sounds
            if (doUpdate) {
                startSound(pending, !noRepeat);
            }
        }


    }

    private void startSound(int soundId, boolean loop) {
        sound.setVolume(volumeLevel);
        // Volume 0 means off: nothing is loaded and any playing sound stops.
        if (volumeLevel == 0) {
            stopSound();
            return;
        }
        if (soundId <= 2) {
            // Id 5, for example, loads /snd5.wav.
            sound.loadSource("/snd" + soundId + ".mid", soundId);
        } else {
            sound.loadSource("/snd" + soundId + ".wav", soundId);
        }
        sound.playAt(soundId, loop);
    }

    /**
     * Stops the playing sound and drops the queued one.
     */
    public static void stopSound() {

        // Uses sound directly, so it must not run before the constructor has set it.
        pendingSound = -1;
        currentMusic = -1;
        sound.stopPlayback();
    }
}
