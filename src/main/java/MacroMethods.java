import java.awt.AWTException;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;

import com.sun.management.OperatingSystemMXBean;

/**
 * Drives Acrobat with java.awt.Robot, the system clipboard and the commands of ServiceConfig.
 * Acrobat's own shortcuts are used: Ctrl+L full screen, Ctrl+Shift+N go to page (the dialog shows
 * the current page number selected), End last page, Ctrl+S save, Ctrl+W close, Ctrl+A select all,
 * Ctrl+C copy, Ctrl+V paste, Ctrl+Z undo, Ctrl+Shift+Minus rotate the view counterclockwise.
 * Acrobat has no shortcut for two of them, chosen here: R turns form editing on (Acrobat's
 * single-key accelerator for the Select Object tool, to be turned on in its preferences) and Tab
 * puts the page's text field into editing, which Escape leaves.
 * Each action waits until the viewer has answered: until the processor is quiet, then a delay. A
 * text read through the clipboard waits for the copy itself, and an opened file for the screen to
 * change.
 */
public class MacroMethods {

	static Logger logger = Logger.getLogger(MacroMethods.class.getName());
	private static final String WAITING = "##waiting for Acrobat##";
	private static Robot robot;
	private static double idle = 0; // the other programs' lowest processor load lately
	private Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();

	static {
		try {
			robot = new Robot();
			robot.setAutoDelay(20);
		} catch (AWTException e) {
			logger.error("no control of the screen : " + e.getMessage());
		}
	}

	/**
	 * Opens the file in Acrobat and waits until it shows.
	 */
	public static void openPdf(File file) throws ErrorException {
		logger.info("open " + file);
		BufferedImage before = screenCapture();
		List<String> command = new ArrayList<String>(Arrays.asList(ServiceConfig.open.split(" ")));
		command.add(file.getAbsolutePath());
		start(command);
		for (int i = 0; i < 150 && Arrays.equals(pixels(before), pixels(screenCapture())); i++) {
			robot.delay(200);
		}
		waitLowProcessorWithDelay();
	}

	public void killAcrobat() throws ErrorException {
		try {
			start(Arrays.asList(ServiceConfig.kill.split(" "))).waitFor();
		} catch (InterruptedException e) {
			throw new ErrorException("03 : " + e, 1);
		}
		waitLowProcessorWithDelay();
	}

	private static Process start(List<String> command) throws ErrorException {
		try {
			return new ProcessBuilder(command).inheritIO().start();
		} catch (IOException e) {
			throw new ErrorException("04 : " + command + " : " + e, 1);
		}
	}

	/**
	 * Captures the area, the whole screen when null, into a JPEG file and gives the capture.
	 */
	public static BufferedImage screenCapture(Rectangle area, File file) throws ErrorException {
		BufferedImage image = area == null ? screenCapture() : robot.createScreenCapture(area);
		try {
			ImageIO.write(image, "jpg", file);
		} catch (IOException e) {
			throw new ErrorException("05 : " + file + " : " + e, 1);
		}
		return image;
	}

	private static BufferedImage screenCapture() {
		return robot.createScreenCapture(new Rectangle(Toolkit.getDefaultToolkit().getScreenSize()));
	}

	private static int[] pixels(BufferedImage image) {
		return ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
	}

	public void sendFullScreen() {
		send(KeyEvent.VK_CONTROL, KeyEvent.VK_L);
	}

	public String getLastPageNumber() throws ErrorException {
		send(KeyEvent.VK_END);
		return getCurrentPageNumber();
	}

	public String getCurrentPageNumber() throws ErrorException {
		send(KeyEvent.VK_CONTROL, KeyEvent.VK_SHIFT, KeyEvent.VK_N);
		String number = copy();
		send(KeyEvent.VK_ESCAPE);
		return number;
	}

	public void goToPageNumber(int page) {
		send(KeyEvent.VK_CONTROL, KeyEvent.VK_SHIFT, KeyEvent.VK_N);
		for (char digit : String.valueOf(page).toCharArray()) {
			send(digit); // the key codes of the digits are their characters
		}
		send(KeyEvent.VK_ENTER);
	}

	/**
	 * The text of the stamp's field on the page.
	 */
	public String getTextInsideStample(int page) throws ErrorException {
		goToPageNumber(page);
		send(KeyEvent.VK_TAB);
		sendSelectAll();
		String text = copy();
		send(KeyEvent.VK_ESCAPE);
		return text;
	}

	public void setTextInsideStample(int page, String text) {
		goToPageNumber(page);
		clipboard.setContents(new StringSelection(text), null);
		send(KeyEvent.VK_TAB);
		sendSelectAll();
		sendPaste();
		send(KeyEvent.VK_ESCAPE);
	}

	public void sendSave() {
		send(KeyEvent.VK_CONTROL, KeyEvent.VK_S);
	}

	public void sendCloseWindow() {
		send(KeyEvent.VK_CONTROL, KeyEvent.VK_W);
	}

	public void sendFormMode() {
		send(KeyEvent.VK_R);
	}

	public void sendSelectAll() {
		send(KeyEvent.VK_CONTROL, KeyEvent.VK_A);
	}

	public void sendCopy() {
		send(KeyEvent.VK_CONTROL, KeyEvent.VK_C);
	}

	public void sendPaste() {
		send(KeyEvent.VK_CONTROL, KeyEvent.VK_V);
	}

	public void sendUndo() {
		send(KeyEvent.VK_CONTROL, KeyEvent.VK_Z);
	}

	public void sendLeftRotation() {
		send(KeyEvent.VK_CONTROL, KeyEvent.VK_SHIFT, KeyEvent.VK_MINUS);
	}

	/**
	 * Drags with the mouse from (x1, y1) to (x2, y2).
	 */
	public void move(int x1, int y1, int x2, int y2) {
		robot.mouseMove(x1, y1);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		for (int i = 1; i <= 10; i++) {
			robot.mouseMove(x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10);
		}
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		waitLowProcessorWithDelay();
	}

	/**
	 * Waits until the processor is quiet (10 s at most), then a delay. Quiet is the load of the
	 * other programs back near its lowest lately, so that a program busy beside them does not
	 * hold every action.
	 */
	public static void waitLowProcessorWithDelay() {
		OperatingSystemMXBean system = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		system.getCpuLoad();
		double load;
		int i = 0;
		do {
			robot.delay(100);
			load = system.getCpuLoad() - system.getProcessCpuLoad();
			idle = Math.min(load, idle + 0.01);
		} while (load > idle + 0.2 && ++i < 100);
		robot.delay(300);
	}

	/**
	 * Presses the keys together, then waits for the viewer.
	 */
	private void send(int... keys) {
		for (int key : keys) {
			robot.keyPress(key);
		}
		for (int i = keys.length - 1; i >= 0; i--) {
			robot.keyRelease(keys[i]);
		}
		waitLowProcessorWithDelay();
	}

	/**
	 * Copies with Ctrl+C and gives the text that the viewer put on the clipboard.
	 */
	private String copy() throws ErrorException {
		clipboard.setContents(new StringSelection(WAITING), null);
		sendCopy();
		for (int i = 0; i < 50; i++) {
			try {
				String text = (String) clipboard.getData(DataFlavor.stringFlavor);
				if (!text.equals(WAITING)) {
					return text;
				}
			} catch (Exception e) {
				logger.debug("clipboard busy : " + e);
			}
			robot.delay(200);
		}
		throw new ErrorException("06 : no answer from Acrobat through the clipboard", 1);
	}
}
