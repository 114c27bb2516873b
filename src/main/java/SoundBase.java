/**
 * Base class of the sound player.
 */
public abstract class SoundBase {
}
