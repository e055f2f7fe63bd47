import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.imageio.ImageIO;

/**
 * The page analysis on screen captures, and the copy of files.
 */
public class ServiceProcess {

	public static void copy(File source, File destination) throws ErrorException {
		try {
			Files.copy(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new ErrorException("01 : copy of " + source + " : " + e, 1);
		}
	}

	/**
	 * The page's area in a full-screen capture: the box of the light pixels, the page, on the
	 * viewer's dark background.
	 */
	public static Rectangle dimension(BufferedImage screen) {
		return bounds(screen, null);
	}

	/**
	 * The box of the pixels that differ between the two images, drawn in red on the second one
	 * into the file. Empty when the images are the same.
	 */
	public static Rectangle compareImages(BufferedImage first, BufferedImage second, File file) throws ErrorException {
		Rectangle box = bounds(first, second);
		BufferedImage picture = new BufferedImage(second.getWidth(), second.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = picture.createGraphics();
		g.drawImage(second, 0, 0, null);
		g.setColor(Color.RED);
		g.draw(box);
		g.dispose();
		try {
			ImageIO.write(picture, "jpg", file);
		} catch (IOException e) {
			throw new ErrorException("02 : " + e, 1);
		}
		return box;
	}

	/**
	 * The share of the box that is blank page: 1.0 wholly free, 0.0 nothing free.
	 */
	public static double isFree(BufferedImage screen, Rectangle box) {
		int[] pixels = screen.getRGB(box.x, box.y, box.width, box.height, null, 0, box.width);
		int free = 0;
		for (int pixel : pixels) {
			Color color = new Color(pixel);
			if (Math.min(color.getRed(), Math.min(color.getGreen(), color.getBlue())) > 230) {
				free++;
			}
		}
		return (double) free / pixels.length;
	}

	/**
	 * The box of the pixels that differ between a and b by more than a little, or, without b, of
	 * a's light pixels.
	 */
	private static Rectangle bounds(BufferedImage a, BufferedImage b) {
		Rectangle box = new Rectangle();
		int maxX = -1, maxY = -1;
		for (int y = 0; y < a.getHeight(); y++) {
			for (int x = 0; x < a.getWidth(); x++) {
				Color pixel = new Color(a.getRGB(x, y));
				boolean found;
				if (b == null) {
					found = pixel.getRed() + pixel.getGreen() + pixel.getBlue() > 3 * 128;
				} else {
					Color other = new Color(b.getRGB(x, y));
					found = Math.abs(pixel.getRed() - other.getRed()) + Math.abs(pixel.getGreen() - other.getGreen())
							+ Math.abs(pixel.getBlue() - other.getBlue()) > 48;
				}
				if (found) {
					if (maxX < 0) {
						box.setLocation(x, y);
					}
					box.x = Math.min(box.x, x);
					maxX = Math.max(maxX, x);
					maxY = y;
				}
			}
		}
		if (maxX >= 0) {
			box.setSize(maxX - box.x + 1, maxY - box.y + 1);
		}
		return box;
	}
}
