import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.io.File;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The stamping job, through the Acrobat stand-in under a display.
 */
public class StampleProcessTest {

	static File folder = new File("stamping");

	@BeforeClass
	public static void files() throws Exception {
		TestFiles.settings();
		folder.mkdirs();
		TestFiles.source(new File(folder, "e2e.pdf"), 4);
		TestFiles.stamp(new File(folder, "stamp.pdf"));
	}

	@AfterClass
	public static void killAcrobat() throws Exception {
		new MacroMethods().killAcrobat();
	}

	/**
	 * Pages 1 to 3 get the stamp with the parameters on blank page area (page 2 the smaller stamp,
	 * page 3 rotated); page 4 has no room, fails twice and is recorded as a page error. The job's
	 * last page 9 is lowered to the document's 4.
	 */
	@Test
	public void testStamp() throws Exception {
		File jobFile = new File(folder, "e2e.xml");
		TestFiles.job(jobFile, new File(folder, "e2e.pdf"), new File(folder, "stamp.pdf"), "9");
		new StampleProcess().processJob(Job.load(jobFile));

		Result result = Job.load(jobFile).getResult();
		assertEquals("No Error", result.getGeneralError());
		assertEquals(4, result.getPageProcessCount());
		assertEquals(1, result.getPageErrorCount());
		assertEquals(4, result.getErrors().get(0).getErrorPageNumber());
		assertTrue(result.getErrors().get(0).getScreen().exists());
		assertTrue(new File(ServiceConfig.image.getPath() + "\\e2e.pdf3.jpg").exists());
		try (PDDocument pdf = Loader.loadPDF(new File(ServiceConfig.destination.getPath() + "\\e2e.pdf"));
				PDDocument source = Loader.loadPDF(new File(folder, "e2e.pdf"))) {
			int pages = 0;
			for (PDField field : pdf.getDocumentCatalog().getAcroForm().getFields()) {
				int page = pdf.getPages().indexOf(field.getWidgets().get(0).getPage());
				pages |= 1 << page;
				assertEquals("ACME Invoice 42\n2026-12-17\nPaid Bob", field.getValueAsString());
				PDRectangle r = field.getWidgets().get(0).getRectangle();
				assertEquals(page == 1 ? 170 : 270, r.getWidth(), 0.1);
				source.getPage(page).setRotation(0);
				assertEquals(1.0, ServiceProcess.isFree(new PDFRenderer(source).renderImage(page),
						new Rectangle((int) r.getLowerLeftX(), (int) (842 - r.getUpperRightY()), (int) r.getWidth(), (int) r.getHeight())), 0);
			}
			assertEquals(0b111, pages);
		}
	}

	/**
	 * Without a viewer the job ends with a general error in its saved result.
	 */
	@Test
	public void testNoViewer() throws Exception {
		File jobFile = new File(folder, "none.xml");
		TestFiles.job(jobFile, new File(folder, "e2e.pdf"), new File(folder, "stamp.pdf"), null);
		String open = ServiceConfig.open;
		ServiceConfig.open = "missing-viewer";
		try {
			new StampleProcess().processJob(Job.load(jobFile));
		} finally {
			ServiceConfig.open = open;
		}
		assertTrue(Job.load(jobFile).getResult().getGeneralError().startsWith("04 : "));
	}

	/**
	 * A stopped job does nothing.
	 */
	@Test
	public void testStop() throws Exception {
		File jobFile = new File(folder, "stopped.xml");
		TestFiles.job(jobFile, new File(folder, "e2e.pdf"), new File(folder, "stamp.pdf"), null);
		ServiceController.setStop(true);
		try {
			new StampleProcess().processJob(Job.load(jobFile));
		} finally {
			ServiceController.setStop(false);
		}
		assertFalse(Job.load(jobFile).getResultFile().exists());
	}
}
