/*
 * Builds 400x300 captures: a (40,40,40) background, a white page at (100,10) of size 200x280, and
 * a black block. It checks page detection, image difference and the blank share of a box against
 * known geometry.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;

import org.junit.Test;

/**
 * The page analysis on captures: a white page on a dark background, with a black block on it.
 */
public class ServiceProcessTest {

	static BufferedImage screen(Rectangle block) {
		BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(40, 40, 40));
		g.fillRect(0, 0, 400, 300);
		g.setColor(Color.WHITE);
		g.fillRect(100, 10, 200, 280);
		g.setColor(Color.BLACK);
		g.fill(block);
		return image;
	}

	@Test
	public void testDimension() {
		// The background sums to 120 and the black block to 0, both at or below 384, while white
		// sums to 765. The box therefore spans the whole white page, and the block inside it does
		// not shrink it.
		assertEquals(new Rectangle(100, 10, 200, 280), ServiceProcess.dimension(screen(new Rectangle(150, 50, 20, 20))));
	}

	@Test
	public void testCompareImages() throws Exception {
		File file = new File("compare.jpg");
		file.delete();
		BufferedImage blank = screen(new Rectangle());
		// Black against white differs by 765, well over 48, so the box is exactly the block.
		// Comparing the blank image with itself finds nothing and gives width 0.
		assertEquals(new Rectangle(120, 30, 50, 15), ServiceProcess.compareImages(blank, screen(new Rectangle(120, 30, 50, 15)), file));
		assertTrue(file.exists());
		assertEquals(0, ServiceProcess.compareImages(blank, blank, file).width);
	}

	@Test
	public void testIsFree() {
		BufferedImage image = screen(new Rectangle(150, 50, 50, 100));
		assertEquals(1.0, ServiceProcess.isFree(image, new Rectangle(200, 50, 50, 100)), 0);
		assertEquals(0.0, ServiceProcess.isFree(image, new Rectangle(150, 50, 50, 100)), 0);
		// The box covers x 175 to 224 and the block x 150 to 199, so 25 of the 50 columns are
		// black and the rest white, giving 0.5.
		assertEquals(0.5, ServiceProcess.isFree(image, new Rectangle(175, 50, 50, 100)), 0);
		// The background's lowest channel is 40, not above 230, so none of it counts as free.
		assertEquals(0.0, ServiceProcess.isFree(image, new Rectangle(0, 0, 50, 50)), 0);
	}
}
