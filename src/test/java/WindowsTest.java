/*
 * Runs the job window and the result window against one job file and one saved result that are
 * written before each test. Widgets are found by walking the component tree, and the shown window
 * is found among all open windows. Every window is disposed after each test so that no window
 * carries over into the next test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The start, the job window and the result window.
 */
public class WindowsTest {

	@Before
	public void job() throws Exception {
		// Settings are loaded first, because the job file below is written into the folder that
		// ServiceConfig.job names.
		TestFiles.settings();
		Files.writeString(new File(ServiceConfig.job, "window.xml").toPath(),
				"<job PDFSource=\"w.pdf\" PDFStamp=\"s.pdf\" startPage=\"2\" lastPage=\"9\"/>");
		Result result = new Result();
		result.setResultFile(new File("Result", "window.xml"));
		result.setPageProcessCount(3);
		result.setPageErrorCount(1);
		// Start page 2 with 3 pages processed lists pages 2, 3 and 4, so this error on page 3
		// takes list index 1, where testPages looks for it.
		result.addError(3, "79 : infinite loop in retry", 1);
		result.save();
	}

	@After
	public void close() {
		// Disposing each window stops showing from finding a window of one test during the next.
		for (Window window : Window.getWindows()) {
			window.dispose();
		}
	}

	/**
	 * Searches depth first in component order, so get(0) is the first match in the tree. A
	 * matching container is not searched further, so a match nested inside another match is left
	 * out.
	 */
	static <T extends Component> List<T> find(Container container, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component component : container.getComponents()) {
			if (type.isInstance(component)) {
				found.add(type.cast(component));
			} else if (component instanceof Container) {
				found.addAll(find((Container) component, type));
			}
		}
		return found;
	}

	/**
	 * Returns the first window of the type that is showing, or null when none is. Disposed windows
	 * are not showing, so they are skipped.
	 */
	static <T extends Window> T showing(Class<T> type) {
		for (Window window : Window.getWindows()) {
			if (type.isInstance(window) && window.isShowing()) {
				return type.cast(window);
			}
		}
		return null;
	}

	/**
	 * Start lists the job folder; Result opens the result window in place of the job window,
	 * and Cancel goes back.
	 */
	@Test
	public void testStart() throws Exception {
		Run.main(new String[0]);
		WindowManageJobs jobs = showing(WindowManageJobs.class);
		assertEquals("window.xml", find(jobs, JList.class).get(0).getModel().getElementAt(0).toString());
		jobs.actionPerformed(new ActionEvent(jobs, 0, "Result"));
		// The Result command disposes the job window rather than only hiding it.
		assertFalse(jobs.isDisplayable());
		WindowResult result = showing(WindowResult.class);
		result.actionPerformed(new ActionEvent(result, 0, "Cancel"));
		assertFalse(result.isDisplayable());
		// After Cancel a new job window shows again and still lists only the one job file.
		assertEquals(1, find(showing(WindowManageJobs.class), JList.class).get(0).getModel().getSize());
	}

	/**
	 * The pages processed are listed from the start page, the error in its page's place; Previous
	 * and Next wrap at the pages listed, whatever last page the job asked for.
	 */
	@Test
	public void testPages() {
		WindowResult window = new WindowResult();
		JList<?> jobs = find(window, JList.class).get(0);
		JList<?> pages = find(window, JList.class).get(1);
		jobs.setSelectedIndex(0);
		assertEquals(3, pages.getModel().getSize());
		assertEquals(2, ((Error) pages.getModel().getElementAt(0)).getErrorPageNumber());
		assertEquals("79 : infinite loop in retry", ((Error) pages.getModel().getElementAt(1)).getErrorDescription());
		assertEquals(0, pages.getSelectedIndex());
		window.actionPerformed(new ActionEvent(window, 0, "Previous"));
		// Previous from index 0 wraps to index 2, the last of the three pages listed, not to the
		// job's last page 9.
		assertEquals(2, pages.getSelectedIndex());
		window.actionPerformed(new ActionEvent(window, 0, "Next"));
		assertEquals(0, pages.getSelectedIndex());
		window.actionPerformed(new ActionEvent(window, 0, "Next"));
		assertEquals(1, pages.getSelectedIndex());
	}

	@Test
	public void testCorrectionDone() {
		WindowResult window = new WindowResult();
		window.actionPerformed(new ActionEvent(window, 0, "Correction done"));
		// Correction done deletes both the job file and its result file before the window closes.
		assertFalse(new File(ServiceConfig.job, "window.xml").exists());
		assertFalse(new File("Result", "window.xml").exists());
		assertFalse(window.isDisplayable());
	}
}
