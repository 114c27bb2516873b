import javax.microedition.lcdui.Image;

final public class Font{
	private Image image;
	private int charWidth;
	private int charHeight;
	private int spaceWidth;
	
	

		 private static int paletteOffset =0;
		/**
		 * Constructor for Font class.
		 * 
		 * @param resName The name of the resource which is to be used as this font.
		 * @param color The color to patch into the font image's palette.
		 */
   public Font(String resName, int charWidth, int charHeight, int spaceWidth, int color){
		 	
			this.charWidth = charWidth;
			this.charHeight = charHeight;
			this.spaceWidth = spaceWidth;

			try{

				byte[] raw = ResourceLoader.readResource(resName);
				// Patch the palette of the image to the requested color
				/* Note: the PLTE chunk is searched for within the first 100 bytes of the png file */
				byte r = (byte)((color >> 16) & 0xff);
				byte g = (byte)((color >> 8) & 0xff);
				byte b = (byte)(color & 0xff);
				
				// Now adjust the color within the image
                for(int i=0;i<100;i++){
                    if(raw[i]==(byte)'P' && raw[i+1]==(byte)'L' && raw[i+2]==(byte)'T' && raw[i+3]==(byte)'E'){
                        paletteOffset = i;
                        break;
                    }
                }
				
				// The CRC is recomputed over the chunk type plus 6 data bytes and written
				// big-endian right after them. This holds only for a palette of exactly two
				// entries, and only the first entry is recoloured.
				if(raw[paletteOffset+4]!=r || raw[paletteOffset+5]!=g || raw[paletteOffset+6]!=b){
					raw[paletteOffset+4] = r;
					raw[paletteOffset+5] = g;
					raw[paletteOffset+6] = b;
					
					// now fix up the CRC
					long crc = ClipCanvas.crc32(raw, paletteOffset+0, 10);
					raw[paletteOffset+10] = (byte)((crc >> 24) & 0xff);
					raw[paletteOffset+11] = (byte)((crc >> 16) & 0xff);
					raw[paletteOffset+12] = (byte)((crc >> 8) & 0xff);
					raw[paletteOffset+13] = (byte)((crc) & 0xff);				
				}
			
				// On any failure image stays null.
				image = Image.createImage(raw, 0, raw.length);
			}catch(Exception e){

			}
		}
		public final int getHeight(){
			return charHeight;
		}
		public static int getGlyphRows(){
		    return 9;
		}
		public static int getGlyphCols(){
		    return 1;
		}
		
		/**
		 * Draws the given character of this font at the given location.
		 */
		final void drawChar(char ch, int x, int y){

			// Spaces draw nothing; their advance comes from spaceWidth in getCharWidth.
			if(ch == ' ')
				return;
			// Glyphs sit in one row, so cell n starts at n * charWidth. With 6-pixel cells, 'B'
			// (cell 33) starts at x = 198.
			ClipCanvas.drawImageClipped(image, x, y, charWidth, charHeight, indexOf(ch)*charWidth, 0);
		}
		
		/**
		 * This function returns the index within a Font image that has all of the characters
		 * together.
		 * 
		 * Note: We COULD use a convoluted String.indexOf(ch) instead of this huge function
		 * to determine the above information.  But that's slow.  Even if we use arrays or
		 * other for-loop tricks, indexOf() itself still seems slow.
		 * 
		 * @param ch The character we're looking for
		 * @return The index of the character's cell in the font image
		 */
		private static int indexOf(char ch){
			// Characters not listed keep cell 0 and so draw as '!'.
			int cell = 0;
			
			// For '!' to '~' the cell is the character code minus 33, e.g. 'A' is 65 - 33 = 32 and
			// '[' is 91 - 33 = 58.
			if (ch >= 'A' && ch <= 'Z')
				cell = 32 + (ch - 'A');	// A-Z
			else if (ch >= 'a' && ch <= 'z')
				cell = 64 + (ch - 'a');	// a-z
			else if (ch >= '0' && ch <= '9')
				cell = 15 + (ch - '0');	// 0-9
			else if (ch == '!')
				cell = 0;					// !
			else if (ch == '"')
				cell = 1;					// "
			else if (ch == '#')
				cell = 2;					// #
			else if (ch == '$')
				cell = 3;					// $
			else if (ch == '%')
				cell = 4;					// %
			else if (ch == '&')
				cell = 5;					// &
			else if (ch == '\'')
				cell = 6;					// '
			else if (ch == '(')
				cell = 7;					// (
			else if (ch == ')')
				cell = 8;					// )
			else if (ch == '*')
				cell = 9;					// *
			else if (ch == '+')
				cell = 10;					// +
			else if (ch == ',')
				cell = 11;					// ,
			else if (ch == '-')
				cell = 12;					// -
			else if (ch == '.')
				cell = 13;					// .
			else if (ch == '/')
				cell = 14;					// /
			else if (ch == ':')
				cell = 25;					// :
			else if (ch == ';')
				cell = 26;					// ;
			else if (ch == '<')
				cell = 27;					// <
			else if (ch == '=')
				cell = 28;					// =
			else if (ch == '>')
				cell = 29;					// >
			else if (ch == '?')
				cell = 30;					// ?
			else if (ch == '@')
				cell = 31;					// @
			else if (ch == '[')
				cell = 58;					// [
			else if (ch == '\\')
				cell = 59;					// \
			else if (ch == ']')
				cell = 60;					// ]
			else if (ch == '^')
				cell = 61;					// ^
			else if (ch == '_')
				cell = 62;					// _
			else if (ch == '`')
				cell = 63;					// `
			else if (ch == '{')
				cell = 90;					// {
			else if (ch == '|')
				cell = 91;					// |
			else if (ch == '}')
				cell = 92;					// }
			else if (ch == '~')
				cell = 93;					// ~
			else if (ch == ' ')
				cell = 99;
			return cell;
		}
		
		/**
		 * Determine the width of the given character (in pixels).
		 */
		public final int getCharWidth(char ch){
			if(ch == ' ')
				return spaceWidth;
			else
				return (charWidth+1)-0;	// We add 1 here for the space between chars
		}
		
		/**
		 * Determine the width of the given group of characters (in pixels).
		 */
		public final int measureChars(char[] buf, int start, int len){
			int width = 0;
			for(int i=start, max=start+len; i<max; i++)
				width += getCharWidth(buf[i]);
			return width;
		}
		
		/**
		 * Determine the width of the given string (in pixels).
		 */
		public final int measureString(String text){
			char[] chars = text.toCharArray();
			return measureChars(chars, 0, chars.length);
		}
	
		/**
		 * Width of a character cell of the game fonts, and the gap between two characters.
		 */
		public static int charWidth(){
			// Reads the white font, so this works only once PowCanvas.fontWhite exists.
			return PowCanvas.fontWhite.charWidth;
		}

		public static int charSpacing(){
			// Matches the extra pixel that getCharWidth adds to every glyph.
			return 1;
		}
}
