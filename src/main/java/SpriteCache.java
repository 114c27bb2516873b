/** The field map loaded by MapRenderer.loadMap: its tile layers and their starts in tileData. */
public final class SpriteCache {

    short[] tileData;
    ShortTriple mapSize;
    int groundLayer;
    int objectLayer;
    int itemLayer;
    int flagLayer;

    final void clearPixels() {
        this.tileData = null;
    }
}
