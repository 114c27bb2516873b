/**
 * A very simple text object using StringBuffer to create
 * a Textbox-like object using Characters.
 */
public final class TextInput {

    private StringBuffer text;
    private int limit;
    private int repeatCount;
    private char currentChar;
    private int caret;

    /**
     * Create a new TextInput object with the given initial text and a limit
     * on the number of characters.
     */
    public TextInput(String text, int limit, int constraints) {
        this.text = new StringBuffer(text);
        this.limit = limit;
        this.repeatCount = 0;
        currentChar = ' ';
        caret = text.length();
    }

    /**
     * The caret moves only when it would land exactly on the end of the text and stays within 0 to
     * limit-1.
     */
    private void moveCursor(int xOffset) {
        if (caret + xOffset < 0 || caret + xOffset > limit - 1) {
            return;
        }
        if (length() == caret + xOffset) {
            caret += xOffset;
        }
    }

    /**
     * Gets the text from the inputfield
     */
    public final String getText() {
        return new StringBuffer(text.toString()).toString();
    }

    public final void setText(String text) {
        this.text = new StringBuffer(text);
    }

    /**
     * Gets the number of characters in the text buffer
     */
    public final int length() {
        int count = -1;
        if (text.length() == 0) {
            count = 0;
        } else {
            count = text.length();
        }
        return count;
    }

    public final int typeKey(int key) {
        switch (key) {
            // -7 and -8 delete the last character. On empty text, 1 is returned and nothing
            // changes.
            case -7:
            case -8:
                int newLength = text.length() - 1;
                if (newLength < 0) {
                    return 1;
                }
                text.setLength(newLength);
                repeatCount = 0;
                moveCursor(-1);
                break;
            default:
                // Only ASCII letters are typed; other keys change nothing and return 0.
                if (!(key >= 'a' && key <= 'z' || (key >= 'A' && key <= 'Z'))) {
                    break;
                }
                char c = (char) key;
                // repeatCount counts presses of the same letter in a row; a different letter
                // restarts it.
                if (currentChar != c) {
                    repeatCount = 0;
                }
                currentChar = c;
                repeatCount++;
                if (text.length() == caret) {
                    text.append(c);
                    repeatCount = 1;
                } else if (text.length() < limit) {
                    if (text.length() != 0) {
                        moveCursor(1);
                    }
                    text.append(c);
                }
                break;
        }
        return 0;
    }
}
