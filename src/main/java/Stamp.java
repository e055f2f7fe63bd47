import java.awt.Rectangle;

/**
 * A stamp size: the box that a page of the stamp file takes on the screen.
 */
public class Stamp {

	private Rectangle rectangle;

	public Stamp(Rectangle rectangle) {
		this.rectangle = rectangle;
	}

	public Rectangle getRectangle() {
		return rectangle;
	}
}
