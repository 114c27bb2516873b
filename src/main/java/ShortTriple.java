/**
 * The header of a loaded map: its width and height in tiles and a header length.
 */
final class ShortTriple {

    short tilesWide;
    short tilesHigh;
    short extraHeaderLength;
}
