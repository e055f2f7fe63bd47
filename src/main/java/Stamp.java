import java.awt.Rectangle;

/**
 * A stamp size: the box that a page of the stamp file takes on the screen.
 */
public class Stamp {

	private Rectangle r;

	public Stamp(Rectangle r) {
		this.r = r;
	}

	public Rectangle getR() {
		return r;
	}
}
