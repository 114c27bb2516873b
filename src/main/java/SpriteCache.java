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
