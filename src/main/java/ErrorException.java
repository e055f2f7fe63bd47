import java.io.File;

import org.apache.log4j.Logger;

/**
 * A failure of a macro or of the page analysis. The form with a file saves a capture of the
 * screen into it: the error's screenshot.
 */
public class ErrorException extends Exception {

	private static final long serialVersionUID = 1L;
	static Logger logger = Logger.getLogger(ErrorException.class.getName());
	private int level;
	private File file;

	public ErrorException(String message, int level) {
		super(message);
		this.level = level;
	}

	public ErrorException(String message, int level, File file) {
		this(message, level);
		this.file = file;
		try {
			MacroMethods.screenCapture(null, file);
		} catch (ErrorException e) {
			logger.error("screenshot not saved : " + e.getMessage());
		}
	}

	public int getLevel() {
		return level;
	}

	public File getFile() {
		return file;
	}

	public boolean isFile_Exist() {
		return file != null && file.exists();
	}
}
