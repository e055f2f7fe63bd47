import java.io.File;

/**
 * The state of one page of a job's result: level 0 ok, 1 error, 2 warning, with the error's
 * screenshot when one was taken.
 */
public class Error {

	private int errorPageNumber;
	private String errorDescription;
	private int level;
	private File screen;

	public Error(int errorPageNumber, String errorDescription, int level) {
		this.errorPageNumber = errorPageNumber;
		this.errorDescription = errorDescription;
		this.level = level;
	}

	public Error(int errorPageNumber, String errorDescription, int level, File screen) {
		this(errorPageNumber, errorDescription, level);
		this.screen = screen;
	}

	public int getErrorPageNumber() {
		return errorPageNumber;
	}

	public String getErrorDescription() {
		return errorDescription;
	}

	public int getLevel() {
		return level;
	}

	public File getScreen() {
		return screen;
	}
}
