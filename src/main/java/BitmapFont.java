/*
 * Draws text from one image strip in which the glyphs sit side by side: charset gives each glyph's
 * character and charOffsets gives its left x in the strip. Each glyph is drawn by clipping the
 * Graphics to that glyph's cell, narrowing the clip to a region shared by all instances through
 * the static fields, and then drawing the whole strip shifted left. wrapText splits text into the
 * instance's lines vector using measureWidth, and drawWrappedLines paints what the last wrapText
 * call stored. Every instance shares the static scratch buffers, so wrapText calls must not
 * overlap.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class BitmapFont {

    public Image image;
    String charset;
    /**
     * Left x of each glyph, in charset order. A glyph's width is the next offset minus its own,
     * and the last glyph runs to the strip's right edge.
     */
    int charOffsets[];
    int spaceWidth;
    int lineHeight;
    public int charSpacing;
    /**
     * Set when the image cannot load, or when offsets and charset differ in length. drawString
     * then prints a fallback message instead, and replaceColor does nothing.
     */
    boolean failed = false;
    /**
     * Filled by wrapText. Element 0 is the Integer wrap width, and the wrapped line strings follow
     * it.
     */
    Vector lines = new Vector();

    // Clipping
    static int clipX = 0;
    /**
     * Static clip region shared by every font. Each glyph's clip is intersected with it, and
     * drawString leaves the Graphics clipped to it.
     */
    static int clipY = 0;
    static int clipWidth = 500;
    static int clipHeight = 500;
    /**
     * Scratch buffers that wrapText clears and reuses on every call, shared by all instances.
     */
    static StringBuffer lineBuffer = new StringBuffer(128);
    static StringBuffer wordBuffer = new StringBuffer(128);

    public BitmapFont(String path, String characters, int[] offsets, int spacing, int spaceSize) {
        charSpacing = spacing;
        spaceWidth = spaceSize;
        charset = characters;
        if (null == image) {
            try {
                image = Image.createImage(path);
            } catch (IOException e) {
                failed = true;
            }
        }
        // The strip's height serves as the line height. It is 0 when loading failed, so the image
        // is never touched then.
        lineHeight = failed ? 0 : image.getHeight();
        charOffsets = offsets;
        if ((charOffsets.length) != charset.length()) {
            failed = true;
        }
        if (failed) {
        }
    }

    public static void setClip(int x, int y, int w, int h) {
        clipX = x;
        clipY = y;
        clipWidth = w;
        clipHeight = h;
    }

    public void drawString(Graphics g, String s, int x, int y) {
        if (failed) {
            g.setColor(0, 255, 0);
            g.drawString("Init Failed!", 20, 20, Graphics.TOP | Graphics.LEFT);
            return;
        }

        int ofsX = x;

        int length = s.length();

        // A trailing space shifts the start left by half a space width. drawStringCentered relies
        // on this to cancel the half space it adds.
        if (length > 0 && s.charAt(length - 1) == ' ') {
            ofsX -= spaceWidth / 2;
        }

        for (int i = 0; i < length; i++) {
            int nextCharIndex;
            char c = s.charAt(i);
            if ((nextCharIndex = charset.indexOf(c)) > -1) {
                int profWidth;

                // With offsets {0,5,9} in a 14-pixel strip, the widths are 5, 4 and 14-9=5.
                if (nextCharIndex != charOffsets.length - 1) {
                    profWidth = charOffsets[nextCharIndex + 1] - charOffsets[nextCharIndex];
                } else {
                    profWidth = image.getWidth() - charOffsets[nextCharIndex];
                }
                // The clip is set to the glyph's cell and then narrowed to the shared region, so
                // drawing the whole strip offset by the glyph's left edge shows only that glyph.
                g.setClip(ofsX, y, profWidth, lineHeight);
                g.clipRect(clipX, clipY, clipWidth, clipHeight);
                g.drawImage(image, ofsX - charOffsets[nextCharIndex], y, Graphics.LEFT | Graphics.TOP);
                ofsX += profWidth + charSpacing;

            } else {
                if (s.charAt(i) == ' ') {
                    ofsX += spaceWidth;
                } else {
                    // A character that is neither in charset nor a space ends drawing, and the
                    // rest of the string is skipped.
                    break;
                }
            }

        }
        // the caller's drawing is not left clipped to the last glyph
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public void drawStringCentered(Graphics g, String s, int x, int y, int w, int h) {

        // measureWidth leaves out the added space, and the extra spaceWidth/2 cancels drawString's
        // half-space shift. With w=100, width 40 and spaceWidth 6, this gives x+33, and drawString
        // then moves to x+30, which is centred.
        int newX = x + (w - measureWidth(s) + spaceWidth) / 2;
        int newY = y + (h - lineHeight) / 2;
        drawString(g, s + " ", newX, newY);
    }

    public int measureWidth(String s) {

        // Starting at minus charSpacing drops the spacing after the last glyph. Glyphs 5 and 4
        // wide with spacing 1 measure -1+5+1+4+1=10.
        int ofsX = -charSpacing;

        int length = s.length();
        for (int i = 0; i < length; i++) {
            char c = s.charAt(i);
            int nextCharIndex;
            if ((nextCharIndex = charset.indexOf(c)) > -1) {
                int profWidth;

                if (nextCharIndex != charOffsets.length - 1) {
                    profWidth = charOffsets[nextCharIndex + 1] - charOffsets[nextCharIndex];
                } else {
                    profWidth = image.getWidth() - charOffsets[nextCharIndex];
                }
                ofsX += profWidth;
                ofsX += charSpacing;

            } else {
                if (s.charAt(i) == ' ') {
                    ofsX += spaceWidth;
                } else {
                    // Returns -1 for any character that is neither in charset nor a space.
                    return -1;
                }
            }
        }
        return ofsX;


    }

    public int wrapText(String s, int maxWidth) {
        lineBuffer.delete(0, lineBuffer.length());
        wordBuffer.delete(0, wordBuffer.length());
        int count = 0;
        int length = s.length();
        lines.removeAllElements();

        // first element holds the wrap width, the wrapped lines follow
        lines.addElement(new Integer(maxWidth));

        char theChar;

        for (;
                count < length; count++) {

            theChar = s.charAt(count);
            if (theChar == ' ' || theChar == '\n' || theChar == '\t') {


                // At each separator, the word plus the line is measured, with the line's trailing
                // space discounted by spaceWidth. Reaching maxWidth flushes the line, so the word
                // starts a new one. A newline with no word before it also flushes, so "a\n\nb"
                // yields "a", an empty line, then "b".
                if ((measureWidth(wordBuffer.toString() + lineBuffer.toString()) - spaceWidth >= maxWidth) || (theChar == '\n' && wordBuffer.length() == 0)) {

                    lines.addElement(lineBuffer.toString());

                    lineBuffer.delete(0, lineBuffer.length());
                }

                lineBuffer.append(wordBuffer);
                if (theChar != '\n') {
                    lineBuffer.append(theChar);
                } else if (lineBuffer.length() > 0) {
                    // a newline ends the line after the word before it
                    lines.addElement(lineBuffer.toString());
                    lineBuffer.delete(0, lineBuffer.length());
                }

                wordBuffer.delete(0, wordBuffer.length());


            } else //theChar is letter
            {
                wordBuffer.append(theChar);
            }
        }
        // The final word has no separator after it. It goes on its own line if adding it would
        // overflow; otherwise it joins the current line.
        if (measureWidth(wordBuffer.toString() + lineBuffer.toString()) > maxWidth) {
            lines.addElement(lineBuffer.toString());
            lines.addElement(wordBuffer.toString());
        } else {
            lineBuffer.append(wordBuffer);
            lines.addElement(lineBuffer.toString());
        }

        // Total pixel height of the wrapped lines, not counting the width entry.
        return lineHeight * (lines.size() - 1);
    }

    public void drawWrappedLines(Graphics g, int x, int y, boolean centered) {
        if (lines.isEmpty()) {
            return;
        }
        int count = 0;
        int wrapWidth = 0;
        if (centered) {
            // Centring uses the width stored by the last wrapText call.
            wrapWidth = ((Integer) (lines.elementAt(0))).intValue();
        }
        int lineCount = lines.size();
        // Starting at 1 skips the width entry, so the first line is drawn one lineHeight below y.
        for (count = 1; count < lineCount; count++) {
            if (centered) {
                drawStringCentered(g, (String) lines.elementAt(count), x, y + (lineHeight * count), wrapWidth, lineHeight);
            } else {
                drawString(g, (String) lines.elementAt(count), x, y + (lineHeight * count));
            }
        }
    }

    public void replaceColor(int from, int to) {
        if (failed) {
            return;
        }
        int dest[], row, col, width, height;

        width = image.getWidth();
        height = image.getHeight();

        // getRGB fills row-major ARGB values, so pixel (col,row) sits at row*width+col.
        dest = new int[width * height];
        try {
            image.getRGB(dest, 0, width, 0, 0, width, height);
        } catch (Exception e) {
            return;
        } //throws exception if image is bad

        for (col = 0; col < width; col++) {
            for (row = 0; row < height; row++) {
                // Whole ARGB values are compared, so from must match alpha as well as colour.
                if (from == dest[(row * width) + col]) {
                    dest[(row * width) + col] = to;
                }
            }
        }
        try {
            // Processing alpha keeps the strip's transparency. If creation fails, the old image
            // stays.
            image = Image.createRGBImage(dest, width, height, true);
        } catch (Exception e) {
        }
    }
}
