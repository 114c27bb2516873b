public final class SpriteCache {

    short[] pixels;
    ShortTriple owner;
    int offsetX;
    int offsetY;
    int frameCount;
    int frameIndex;

    final void clearPixels() {
        this.pixels = null;
    }
}
