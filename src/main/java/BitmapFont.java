import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image font: <path>.png holds the glyphs side by side, <path>.txt lists decimal numbers: first
 * and last character code, line height, spacing, then the pixel width of each glyph in that order.
 */
final class BitmapFont {
    boolean loaded;
    int lineHeight;
    // Advance of each character code: glyph width plus charSpacing, 0 for codes the font lacks.
    int[] charWidths = new int[256];
    int charSpacing;
    private int[] glyphX = new int[256];
    private Image glyphs;

    BitmapFont(String path) {
        try {
            InputStream in = this.getClass().getResourceAsStream(new StringBuffer().append(path).append(".txt").toString());
            if (in == null) {
                return;
            }
            // Holds four header numbers plus up to 256 widths. More numbers throw an index
            // exception, which the catch turns into an unloaded font.
            int[] numbers = new int[260];
            int count = 0;
            int value = -1;
            int b;
            while ((b = in.read()) != -1) {
                if (b >= '0' && b <= '9') {
                    // A value of -1 means no digits are pending. Any non-digit byte ends the
                    // number in progress, so spaces, commas and line breaks all separate numbers.
                    value = (value < 0 ? 0 : value * 10) + b - '0';
                } else if (value >= 0) {
                    numbers[count++] = value;
                    value = -1;
                }
            }
            // Keeps the last number when the file ends without a separator.
            if (value >= 0) {
                numbers[count++] = value;
            }
            in.close();
            // A missing or unreadable image throws, so loaded stays false even when the .txt was
            // read.
            this.glyphs = Image.createImage(new StringBuffer().append(path).append(".png").toString());
            int first = numbers[0];
            int last = numbers[1];
            this.lineHeight = numbers[2];
            this.charSpacing = numbers[3];
            int x = 0;
            for (int c = first; c <= last; c++) {
                // glyphX is where the glyph starts in the image strip. The strip holds the raw
                // widths, so x advances without charSpacing.
                this.glyphX[c] = x;
                this.charWidths[c] = numbers[4 + c - first] + this.charSpacing;
                x += numbers[4 + c - first];
            }
            this.loaded = true;
        } catch (Exception e) {
            // loaded stays false, and GameScreen takes a system font instead
        }
    }

    /** Characters above 255 become '?'. The 4-byte header stays zero; the text follows it. */
    byte[] encode(String text) {
        int length = text.length();
        byte[] encoded = new byte[4 + length];
        for (int i = 0; i < length; i++) {
            char c = text.charAt(i);
            encoded[4 + i] = (byte) (c > 255 ? '?' : c);
        }
        return encoded;
    }

    /** Turns the last space before a line grows past width pixels into a line break (10). */
    void wrap(byte[] text, int width) {
        int lineWidth = 0;
        int lastSpace = -1;
        for (int i = 4; i < text.length; i++) {
            // Masked because bytes are signed. Codes 128 to 255 would otherwise index charWidths
            // with a negative number.
            int c = text[i] & 0xff;
            if (c == 10 || c == 13) {
                lineWidth = 0;
                lastSpace = -1;
                continue;
            }
            lineWidth += this.charWidths[c];
            // A space is not measured at a line's end: it is where the line may break.
            if (c == ' ') {
                lastSpace = i;
            } else if (lineWidth - this.charSpacing > width && lastSpace >= 0) {
                text[lastSpace] = 10;
                lineWidth = 0;
                // Measures the characters already placed after the new break, up to and including
                // this one, as the start of the next line.
                for (int j = lastSpace + 1; j <= i; j++) {
                    lineWidth += this.charWidths[text[j] & 0xff];
                }
                lastSpace = -1;
            }
        }
    }

    /**
     * Draws each line at the anchor (Graphics LEFT, HCENTER or RIGHT with TOP, VCENTER or BOTTOM;
     * 3 centres both ways), skipping scroll pixels from the top. areaWidth is not used: lines are
     * drawn as encode and wrap broke them. With areaHeight >= 0 the lines are clipped to that
     * height, and 0x400000 is returned when text is left below it; otherwise 0.
     */
    int draw(Graphics g, byte[] text, int x, int y, int areaWidth, int areaHeight, int scroll, int anchor) {
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= this.textHeight(text) >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= this.textHeight(text);
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        if (areaHeight >= 0) {
            // clipRect intersects with the current clip, so the area can only shrink what the
            // caller allowed.
            g.clipRect(clipX, y, clipWidth, areaHeight);
        }
        int areaX = g.getClipX();
        int areaY = g.getClipY();
        int areaW = g.getClipWidth();
        int areaH = g.getClipHeight();
        int glyphHeight = this.glyphs.getHeight();
        int result = 0;
        // Scroll moves every line up. Lines that end above y are skipped but still take their
        // lineHeight.
        int lineTop = y - scroll;
        int start = 4;
        // This only keeps header-only text from drawing. The loop otherwise ends through the break
        // below.
        while (text.length > 4) {
            int end = start;
            int lineWidth = 0;
            for (; end < text.length && text[end] != 10 && text[end] != 13; end++) {
                lineWidth += this.charWidths[text[end] & 0xff];
            }
            // The line whose bottom passes the area is still drawn, clipped, and then ends the
            // loop.
            if (areaHeight >= 0 && lineTop + this.lineHeight > y + areaHeight) {
                result = 0x400000;
            }
            if (lineTop + this.lineHeight > y && (areaHeight < 0 || lineTop < y + areaHeight)) {
                int charX = x;
                if ((anchor & Graphics.HCENTER) != 0) {
                    // Centres on the visible width: three glyphs 5 wide with spacing 1 give
                    // lineWidth 18, visible 17, and a shift of 8.
                    charX -= (lineWidth - this.charSpacing) >> 1;
                } else if ((anchor & Graphics.RIGHT) != 0) {
                    charX -= lineWidth - this.charSpacing;
                }
                for (int i = start; i < end; i++) {
                    int c = text[i] & 0xff;
                    int glyphWidth = this.charWidths[c] - this.charSpacing;
                    if (glyphWidth > 0) {
                        // clipRect below only narrows, so the area clip is restored before each
                        // glyph.
                        g.setClip(areaX, areaY, areaW, areaH);
                        g.clipRect(charX, lineTop, glyphWidth, glyphHeight);
                        // Moves the whole strip left by the glyph's offset so that only this glyph
                        // shows inside the clip.
                        g.drawImage(this.glyphs, charX - this.glyphX[c], lineTop, Graphics.LEFT | Graphics.TOP);
                    }
                    charX += this.charWidths[c];
                }
            }
            if (result != 0 || end >= text.length) {
                break;
            }
            lineTop += this.lineHeight;
            start = end + 1;
        }
        // Gives the caller its own clip back, whatever the area and glyph clips left.
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        return result;
    }

    /** Lines times lineHeight; every 10 or 13 after the header starts a line. */
    int textHeight(byte[] text) {
        if (text.length <= 4) {
            return 0;
        }
        int lines = 1;
        for (int i = 4; i < text.length; i++) {
            // The 10 and 13 of a CR LF pair count as two line starts, as they do in draw and wrap.
            if (text[i] == 10 || text[i] == 13) {
                lines++;
            }
        }
        return lines * this.lineHeight;
    }
}
