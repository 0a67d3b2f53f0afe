/*
 * Scales an image by nearest-neighbour sampling over its ARGB pixel array, then rebuilds it with
 * alpha processing on so transparency survives.
 */
import javax.microedition.lcdui.Image;

public final class ImageScaler
{
	/**
	 * Returns the image scaled to width x height, each target pixel taking the nearest source
	 * pixel. Transparency is kept.
	 */
	public static Image scale(Image src, int width, int height)
	{
		int srcWidth = src.getWidth();
		int srcHeight = src.getHeight();
		int[] srcPixels = new int[srcWidth * srcHeight];
		src.getRGB(srcPixels, 0, srcWidth, 0, 0, srcWidth, srcHeight);

		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			// Integer division keeps the row below srcHeight because y stays below height;
			// multiplying by srcWidth gives that row's start index.
			int srcRow = (y * srcHeight / height) * srcWidth;
			for (int x = 0; x < width; x++) {
				// Same mapping per column: scaling 4 columns to 2 reads source columns 0 and 2,
				// and 2 columns to 4 reads 0, 0, 1, 1.
				pixels[y * width + x] = srcPixels[srcRow + x * srcWidth / width];
			}
		}
		return Image.createRGBImage(pixels, width, height, true);
	}
}
