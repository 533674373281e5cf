/*
 * Scales an image by nearest-neighbour sampling: each target pixel copies the source pixel that
 * integer division maps it to, and the new image keeps alpha.
 */
import javax.microedition.lcdui.Image;

/** Nearest-neighbour image scaling. */
public final class ImageUtil {

	public static Image scale(Image source, int width, int height) {
		int sourceWidth = source.getWidth();
		int sourceHeight = source.getHeight();
		int[] sourcePixels = new int[sourceWidth * sourceHeight];
		source.getRGB(sourcePixels, 0, sourceWidth, 0, 0, sourceWidth, sourceHeight);
		int[] pixels = new int[width * height];

		for(int y = 0; y < height; ++y) {
			// Truncating division picks the source row, e.g. source height 10 scaled to 5, y = 2
			// reads row 4.
			int row = y * sourceHeight / height * sourceWidth;

			for(int x = 0; x < width; ++x) {
				pixels[y * width + x] = sourcePixels[row + x * sourceWidth / width];
			}
		}

		return Image.createRGBImage(pixels, width, height, true);
	}
}
