/*
 * Tests art scaling: the SoftFloat factor taken from a screen width over 240 and applied to art
 * sizes with rounding to nearest and ties to even, SoftFloat division's sign and zero-divisor
 * results, and ImageUtil.scale's nearest-pixel copy with alpha kept.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Art scaling for bigger pointer screens: GameScreen.loadImage's SoftFloat factor (BitUtil's rounding shift) and ImageUtil.scale. */
public class ScalingTest {

    @BeforeClass
    public static void startHost() {
        Emulator.start();
    }

    @Test
    public void scaleFactorRoundsArtSizesToNearestTiesToEven() {
        // loadImage's steps for a 360x480 screen (150%) and a 320-wide one (133%)
        int oneAndAHalf = SoftFloat.divide(360 * 100 / 240, 100);
        // 33 times 1.5 is 49.5 and 35 times 1.5 is 52.5; ties go to the even neighbour, giving 50
        // and 52.
        assertEquals(50, SoftFloat.multiply(33, oneAndAHalf)); // 49.5
        assertEquals(52, SoftFloat.multiply(35, oneAndAHalf)); // 52.5
        // Integer division makes the percentage 133, so 30 becomes 39.9 and rounds to 40.
        assertEquals(40, SoftFloat.multiply(30, SoftFloat.divide(320 * 100 / 240, 100))); // 39.9
    }

    @Test
    public void divideTakesItsDivisorSignAndZero() {
        int three = Float.floatToIntBits(3f);
        assertEquals(Float.floatToIntBits(1.5f), SoftFloat.divide(three, Float.floatToIntBits(2f)));
        assertEquals(Float.floatToIntBits(-0.75f), SoftFloat.divide(three, Float.floatToIntBits(-4f)));
        // Dividing by positive zero gives positive infinity's bit pattern.
        assertEquals(0x7f800000, SoftFloat.divide(three, 0));
    }

    @Test
    public void scaleCopiesNearestPixelsWithAlpha() {
        int[] pixels = {0xFFFF0000, 0x8000FF00, 0xFF0000FF, 0x00000000};
        Image source = Image.createRGBImage(pixels, 2, 2, true);
        Image scaled = ImageUtil.scale(source, 4, 6);
        assertEquals(4, scaled.getWidth());
        assertEquals(6, scaled.getHeight());
        int[] out = new int[24];
        scaled.getRGB(out, 0, 4, 0, 0, 4, 6);
        for (int y = 0; y < 6; y++) {
            for (int x = 0; x < 4; x++) {
                // Each source pixel fills a 2 by 3 block, so pixel 3,4 reads pixels[1 * 2 + 1].
                assertEquals("pixel " + x + "," + y, pixels[y / 3 * 2 + x / 2], out[y * 4 + x]);
            }
        }
        // Shrinking to 2 by 3 still keeps the first and last corner pixels.
        Image half = ImageUtil.scale(scaled, 2, 3);
        int[] small = new int[6];
        half.getRGB(small, 0, 2, 0, 0, 2, 3);
        assertEquals(pixels[0], small[0]);
        assertEquals(pixels[3], small[5]);
    }
}
