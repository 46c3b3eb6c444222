/*
 * Bitmap font. The constructor reads a resource holding the line height, a glyph count, and then
 * for each glyph a character code, y offset and advance width, and builds a 256-entry
 * code-to-glyph table from them. The glyph images belong in glyphs, which this constructor does
 * not fill and which must be set before drawText. Cyrillic characters are remapped into the
 * single-byte range, U+0410 to U+044F becoming 192 to 255, so one table covers them.
 */
package classes;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageFont {
    // glyphs images
    public Image[] glyphs;
    // line height, half of it is the width of a space
    public byte spacing;
    // vertical draw offset of each glyph
    private byte[] glyphOffsetsY;
    // advance width of each glyph
    private byte[] glyphWidths;
    // glyph index for each character code
    private short[] charIndex;

    // Loads glyph offsets and widths from a font resource
    public ImageFont(String path, boolean flag) {
        try {
            InputStream is = this.getClass().getResourceAsStream(path);
            this.spacing = (byte) (is.read());
            this.charIndex = new short[256];
            int glyphImageIndex = is.read() & 255;

            // ensure space for glyphs images offsets data
            this.glyphOffsetsY = new byte[glyphImageIndex];
            this.glyphWidths = new byte[glyphImageIndex];
            short currentGlyphImageReadIndex = 0;

            while (currentGlyphImageReadIndex < glyphImageIndex) {
                int code = is.read() & 255;

                // Codes not listed keep index 0 and so use glyph 0; if a code repeats, its last
                // glyph wins.
                this.charIndex[code] = currentGlyphImageReadIndex;
                this.glyphOffsetsY[currentGlyphImageReadIndex] = (byte) is.read();
                this.glyphWidths[currentGlyphImageReadIndex] = (byte) is.read();
                ++currentGlyphImageReadIndex;
            }

            is.close();

        } catch (IOException e) {

        }
    }

    public final int charWidth(char ch) {
        if (ch == 32) {
            return this.spacing >> 1;
        } else {
            int code = (int) ch;
            if (ch > 1039 && ch < 1104) {
                code -= 848;
            } else if (ch == 1105) {
                // ё and Ё take codes 229 and 197, the same codes е and Е get after the 848 shift,
                // so they share those glyphs.
                code = 229;
            } else if (ch == 1025) {
                code = 197;
            } else if (ch < 0 || ch >= 256) {
                return 0;
            }

            return this.glyphWidths[this.charIndex[code]];
        }
    }

    /**
     * Sums charWidth over the string. Here a space counts spacing / 2, but drawText advances it 3
     * pixels less, and codes below 32 are counted here but skipped there, so the result can exceed
     * the drawn width.
     */
    public final int textWidth(String text) {
        if (text == null)
            return 0;
        int width = 0;
        int length = text.length();
        int i = 0;
        while (i < length) {
            width += this.charWidth(text.charAt(i));
            ++i;

        }

        return width;
    }

    public final void drawText(Graphics graphics, int x, int y, String text) {
        int length = text.length();
        int i = 0;
        while (i < length) {
            int code;
            if ((code = text.charAt(i)) == 32) {
                x += (this.spacing >> 1) - 3;
            } else {
                if (code > 1039 && code < 1104) {
                    code -= 848;
                } else if (code == 1105) {
                    code = 229;
                } else if (code == 1025) {
                    code = 197;
                } else if (code < 32 || code >= 256) {
                    ++i;
                    continue;
                }
                short glyph = this.charIndex[code];
                // Anchor 0x14 is TOP|LEFT, and each glyph is shifted down by its own y offset.
                graphics.drawImage(this.glyphs[glyph], x, y + this.glyphOffsetsY[glyph], 0x14);
                x += this.glyphWidths[glyph];
            }
            ++i;
        }
    }
}
