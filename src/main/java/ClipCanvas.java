import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Static drawing helpers over a captured graphics context: clipping, images, rectangles and bitmap-font text. */
public final class ClipCanvas
{
  /** J2ME graphics context. */
  private static Graphics graphics;

  /** Backup region of the clip rectangle. */
  private static int
    savedClipX, savedClipY, savedClipWidth, savedClipHeight;

  /** Region of the clip rectangle. */
  private static int clipX, clipY, clipWidth, clipHeight;

  /** Used font. */
  private static Font font;

  /** CRC32 lookup table. */
  static int crcTable[];

  /**
   * Captures the graphics context to be used by the ClipCanvas methods.
   * @param graphics graphics context.
   **/
  public static synchronized void captureGraphics(Graphics graphics)
  {
    ClipCanvas.graphics = graphics;
    // This region is what drawImageClipped restores. This method must run before any other drawing
    // helper, since they all use graphics.
    clipX = ClipCanvas.graphics.getClipX();
    clipY = ClipCanvas.graphics.getClipY();
    clipWidth = ClipCanvas.graphics.getClipWidth();
    clipHeight = ClipCanvas.graphics.getClipHeight();
  }

  /**
   * Pushes a new clipping region.
   * @param x coordinates of the top left corner of the clipping region.
   * @param y coordinates of the top left corner of the clipping region.
   * @param width dimension of the clipping region.
   * @param height dimension of the clipping region.
   **/
  public static void pushClip(int x, int y, int width, int height)
  {
    savedClipX = clipX;
    savedClipY = clipY;
    savedClipWidth = clipWidth;
    savedClipHeight = clipHeight;
    clipX = x;
    clipY = y;
    clipWidth = width;
    clipHeight = height;
    // clipRect intersects with the current clip, so the real clip can be smaller than the region
    // stored above, which is what popClip and drawImageClipped restore.
    graphics.clipRect(x, y, width, height);
  }

  /** Restores the previous pushed clipping region. **/
  public static void popClip()
  {
    // Only one level is saved, so after two nested pushes both pops restore the first pushed
    // region.
    clipX = savedClipX;
    clipY = savedClipY;
    clipWidth = savedClipWidth;
    clipHeight = savedClipHeight;
    graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
  }

  /**
   * Draws an image at the position (x, y).
   * @param image image to be drawn.
   * @param x coordinates of the image position.
   * @param y coordinates of the image position.
   **/
  public static void drawImage(Image image, int x, int y)
  {
    graphics.drawImage(image, x, y, Graphics.LEFT | Graphics.TOP);
  }

  /**
   * Draws an image align to the position (x, y).
   * @param image image to be drawn.
   * @param x coordinates of the image position.
   * @param y coordinates of the image position.
   * @param anchor anchoring mode, see Graphics class in the MIDP reference.
   **/
  public static void drawImageAnchored(Image image, int x, int y, int anchor)
  {
    graphics.drawImage(image, x, y, anchor);
  }

  /**
   * Draws an image to the position (x, y), clipped if exceeds
   * the clip rectangle region.
   * @param image image to be drawn.
   * @param x coordinates of the clipping rectangle.
   * @param y coordinates of the clipping rectangle.
   * @param width dimension of the clipping rectangle.
   * @param height dimension of the clipping rectangle.
   * @param imageX image reference point.
   * @param imageY image reference point.
   **/
  public static void drawImageClipped(
    Image image, int x, int y, int width, int height,
    int imageX, int imageY)
  {
    graphics.clipRect(x, y, width, height);
    // Shifts the image so its point (imageX, imageY) lands at (x, y). For example, x=10 and
    // imageX=32 draws from -22, so sheet column 32 shows at column 10.
    graphics.drawImage(image, x-imageX, y-imageY, Graphics.LEFT | Graphics.TOP);
    // Resets to the last captured or pushed region, not to whatever clip was active before this
    // call.
    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
  }

  /**
   * Draws a rectangle at the position (x, y).
   * @param x coordinates of the reference corner.
   * @param y coordinates of the reference corner.
   * @param width width of the rectangle.
   * @param height height of the rectangle.
   * @param color RGB color value.
   **/
  public static void drawRect(int x, int y, int width, int height, int color)
  {
    graphics.setColor(color);
    // MIDP drawRect covers width+1 pixels, so width 10 is passed as 9 to span exactly 10 columns.
    graphics.drawRect(x, y, width-1, height-1);
  }

  /**
   * Fills a rectangle at the position (x, y).
   * @param x coordinates of the reference corner.
   * @param y coordinates of the reference corner.
   * @param width width of the rectangle.
   * @param height height of the rectangle.
   * @param color RGB color value.
   **/
  public static void fillRect(int x, int y, int width, int height, int color)
  {
    graphics.setColor(color);
    graphics.fillRect(x, y, width, height);
  }

  /**
   * Draws a line from the position (x1, y1) to the position (x2, y2).
   * @param x1 coordinates of the reference point.
   * @param y1 coordinates of the reference point.
   * @param x2 coordinates of the reference point.
   * @param y2 coordinates of the reference point.
   * @param color RGB color value.
   **/
  public static void drawLine(int x1, int y1, int x2, int y2, int color)
  {
    graphics.setColor(color);
    graphics.drawLine(x1, y1, x2, y2);
  }

  /**
   * Sets the text font to be used as font.
   * @param font font used for text.
   **/
  public static void setFont(Font font)
  {
    ClipCanvas.font = font;
  }

  /**
   * Draws a chars array of characters, anchored to the position (x, y).
   * @param str chars to be drawn.
   * @param offset offset of the initial characters.
   * @param length length of the string.
   * @param strX reference coordinates for the anchoring position of
   *              the string.
   * @param strY reference coordinates for the anchoring position of
   *             the string.
   * @param anchor anchoring mode, see Graphics class in the MIDP reference.
   **/
  private static void drawChars(
    char[] str, int offset, int length,
    int strX, int strY, int anchor)
  {
    // Performs string anchoring, if requested.
    if((anchor&Graphics.HCENTER) != 0)
      strX -= font.measureChars(str, offset, length) / 2;
    else if((anchor&Graphics.RIGHT) != 0)
      strX -= font.measureChars(str, offset, length);

    // Draws the string, character by character.
    for(int i = offset, xPos = strX, last = offset + length; i < last; i++)
    {
      char c = str[i];
      int charWidth = font.getCharWidth(c);
      font.drawChar(c, xPos, strY);
      // Characters advance by their own width only, with no extra spacing between them.
      xPos += charWidth;
    }
  }

  /**
   * Draws a string anchored to the position (x, y).
   * @param str string to be drawn.
   * @param x reference coordinates for the anchoring position of the string.
   * @param y reference coordinates for the anchoring position of the string.
   * @param anchor anchoring mode, see Graphics class in the MIDP reference.
   **/
  public static void drawString(String str, int x, int y, int anchor)
  {
    // An empty string draws nothing. A null string throws before drawing.
    drawChars(str.toCharArray(), 0, str.length(), x, y, anchor);
  }

  /** Build the CRC32 table. **/
  private static void buildCrcTable()
  {
    crcTable = new int[256];
    for(int i = 0; i < 256; i++)
    {
      // Each entry shifts the index through 8 bits with the reflected CRC-32 polynomial.
      int crc = i, bit = 8;
      while(--bit>=0)
        if((crc&1) != 0)
          crc = 0xEDB88320 ^ (crc>>>1);
        else
          crc >>>= 1;
      crcTable[i] = crc;
    }
  }

  /**
   * Returns a CRC32 code for the given buffer.
   * @param buffer buffer to be processed.
   * @param offset offset of the buffer.
   * @param length length of the buffer.
   **/
  static long crc32(byte buffer[], int offset, int length)
  {
    // The table is built lazily and without locking, on the first call.
    if(crcTable == null)
      buildCrcTable();

    // Starts with all bits set, as standard CRC-32 requires.
    int crc = -1;
    while(--length>=0)
      crc = crcTable[(crc^buffer[offset++])&255] ^ (crc>>>8);
    // Final inversion, widened to an unsigned long. A zero or negative length returns 0.
    return ~crc & 0xFFFFFFFFL;
  }
}
