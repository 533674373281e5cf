import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Font slots given a font file (src/test/resources/testfont: glyphs 32..'Z', 4 px wide, 'I' 1,
 * 'M' and 'W' 6, space 3, spacing 1, line height 10, black glyph rows 0..6) measure, wrap and
 * draw through GameScreen's font calls; a file that is not there falls back to a system font.
 */
public class BitmapFontTest {
    /**
     * Slot numbers for the two fonts; SYSTEM_KEY is passed unchanged to both loads.
     */
    private static final int FONT = 13, MISSING = 14, SYSTEM_KEY = 1879048721;
    private static GameScreen screen;

    @BeforeClass
    public static void loadFonts() throws Exception {
        screen = Emulator.start();
        // Two font files are named after the scene's own labels, which are put back afterwards.
        Field field = GameScreen.class.getDeclaredField("labels");
        field.setAccessible(true);
        String[] sceneLabels = (String[]) field.get(screen);
        // The scene may have no labels yet.
        int count = sceneLabels == null ? 0 : sceneLabels.length;
        String[] labels = new String[count + 2];
        for (int i = 0; i < count; i++) {
            labels[i] = sceneLabels[i];
        }
        labels[count] = "testfont";
        labels[count + 1] = "nofont";
        screen.setLabels(labels);
        // loadFont returns the slot it filled, even when it falls back for a missing file.
        assertEquals(FONT, screen.loadFont(FONT, count, SYSTEM_KEY, 0));
        assertEquals(MISSING, screen.loadFont(MISSING, count + 1, SYSTEM_KEY, 0));
        // Restoring the labels leaves both fonts loaded in their slots.
        screen.setLabels(sceneLabels);
    }

    @Test
    public void measuresFromTheFileOrFallsBackToASystemFont() {
        assertEquals(10, screen.fontHeight(FONT));
        // Character widths include the 1 px spacing: 'A' is 4 + 1, and 'M' is 6 + 1.
        assertEquals(5, screen.charWidth(FONT, 'A'));
        assertEquals(7, screen.charWidth(FONT, 'M'));
        // The last glyph has no trailing spacing: 4 + 1 + 6 = 11.
        assertEquals(11, screen.stringWidth(FONT, "AM"));
        // Only the text before the line break is measured.
        assertEquals(11, screen.stringWidth(FONT, "AM\nMMMM"));

        assertTrue(screen.fontHeight(MISSING) > 0);
        assertTrue(screen.stringWidth(MISSING, "AM") > 0);
    }

    @Test
    public void wrapsAtSpacesWithinTheWidth() {
        // "AAA BBB" is 5 * 7 + 4 - 1 = 33 px wide.
        assertEquals("AAA BBB|CCC DDD", lines(screen.wrapText(FONT, "AAA BBB CCC DDD", 33)));
        // One pixel narrower, each word gets its own line.
        assertEquals("AAA|BBB|CCC|DDD", lines(screen.wrapText(FONT, "AAA BBB CCC DDD", 32)));
        // A line break starts a new count; a word wider than the width stays whole.
        Object wrapped = screen.wrapText(FONT, "AAAAAA\nBB CC", 20);
        assertEquals("AAAAAA|BB|CC", lines(wrapped));
        assertEquals(30, screen.measureFrom(FONT, wrapped, 0));
        assertEquals(10, screen.measureFrom(FONT, wrapped, 2));
    }

    @Test
    public void drawsIntoTheAreaAndReportsTextBelow() {
        Image image = Image.createImage(60, 40);
        Painter painter = new Painter(screen);
        painter.graphics = image.getGraphics();
        painter.setColor(0xffffff);
        painter.fillRect(0, 0, 60, 40);
        Object wrapped = screen.wrapText(FONT, "AAA BBB CCC", 20);
        // At width 20 each word is its own line; true because the third line lies partly below the
        // 25 px area.
        assertTrue(screen.drawTextBlock(painter, FONT, wrapped, 0, 0, 25, Graphics.LEFT | Graphics.TOP, 0));
        // The third 'A' ends at x 13, and x 14 is spacing.
        assertEquals(0, pixel(image, 13, 6));
        assertEquals(0xffffff, pixel(image, 14, 6));
        // The third line is cut at the area's bottom.
        assertEquals(0, pixel(image, 1, 24));
        assertEquals(0xffffff, pixel(image, 1, 25));
        assertFalse(screen.drawTextBlock(painter, FONT, wrapped, 30, 0, 20, Graphics.LEFT | Graphics.TOP, 1));
        // "CCC" starts at x 30 on the second drawn line, at y 10.
        assertEquals(0, pixel(image, 30, 10));

        // Centred both ways: 14 px wide, 10 high around 45,30.
        screen.drawFontText(painter, FONT, "AAA", 45, 30, 3);
        assertEquals(0, pixel(image, 38, 25));
        assertEquals(0, pixel(image, 51, 31));
        assertEquals(0xffffff, pixel(image, 37, 25));
        assertEquals(0xffffff, pixel(image, 52, 25));
        assertEquals(0xffffff, pixel(image, 38, 24));
        // Right edge at x 58 and top at y 30: 'A' is 4 wide with no spacing, and 10 high.
        screen.drawFontText(painter, FONT, "A", 59, 40, Graphics.RIGHT | Graphics.BOTTOM);
        assertEquals(0, pixel(image, 58, 30));
        assertEquals(0, pixel(image, 55, 36));
        assertEquals(0xffffff, pixel(image, 54, 36));
    }

    private static String lines(Object wrapped) {
        byte[] text = (byte[]) wrapped;
        // The first 4 bytes are a header; lines are separated by '\n'.
        String joined = new String(text, 4, text.length - 4).replace('\n', '|');
        assertEquals(joined.split("\\|").length, screen.countLines(FONT, wrapped));
        return joined;
    }

    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }
}
