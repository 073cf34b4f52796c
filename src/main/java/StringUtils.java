import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A bitmap font. The font image holds one row of the 95 printable
 * ASCII glyphs, space to '~', each in a cell of the same size.
 */
public final class StringUtils {

    private static final int FIRST_CHAR = 32;
    private static final int GLYPH_COUNT = 95;

    private Image glyphs = null;
    private int cellWidth;
    private int cellHeight;

    /**
     * Loads the font image <code>path + ".png"</code>.
     */
    public StringUtils(String path) throws IOException {
        glyphs = Image.createImage(path + ".png");
        cellWidth = glyphs.getWidth() / GLYPH_COUNT;
        cellHeight = glyphs.getHeight();
    }

    /**
     * Draws a single line of text with its top-left corner at x,y.
     */
    public final void drawText(Graphics g, String text, int x, int y) {
        for (int i = 0; i < text.length(); i++) {
            int c = text.charAt(i) - FIRST_CHAR;
            if (c >= 0 && c < GLYPH_COUNT) {
                g.drawRegion(glyphs, c * cellWidth, 0, cellWidth, cellHeight,
                        Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
            }
            x += cellWidth;
        }
    }

    /**
     * Returns the width of the text in pixels.
     */
    public final int stringWidth(String text) {
        return text.length() * cellWidth;
    }

    /**
     * Returns the height of a line of text in pixels.
     */
    public final int getHeight() {
        return cellHeight;
    }

    /**
     * Returns the text with '\n' put in at spaces so that no line is wider
     * than <code>width</code> pixels. The text's own '\n' are kept.
     */
    public final String wrapText(String text, int width) {
        StringBuffer out = new StringBuffer();
        String[] paragraphs = split("\n", text);
        for (int p = 0; p < paragraphs.length; p++) {
            if (p > 0)
                out.append('\n');
            String[] words = split(" ", paragraphs[p]);
            int lineWidth = 0;
            for (int w = 0; w < words.length; w++) {
                int wordWidth = stringWidth(words[w]);
                if (w > 0) {
                    if (lineWidth + cellWidth + wordWidth > width) {
                        out.append('\n');
                        lineWidth = 0;
                    } else {
                        out.append(' ');
                        lineWidth += cellWidth;
                    }
                }
                out.append(words[w]);
                lineWidth += wordWidth;
            }
        }
        return out.toString();
    }

    /**
     * Splits the text at each separator. Empty pieces are kept.
     */
    public static String[] split(String separator, String text) {
        Vector pieces = new Vector();
        int start = 0;
        int end;
        while ((end = text.indexOf(separator, start)) >= 0) {
            pieces.addElement(text.substring(start, end));
            start = end + separator.length();
        }
        pieces.addElement(text.substring(start));
        String[] result = new String[pieces.size()];
        pieces.copyInto(result);
        return result;
    }
}
