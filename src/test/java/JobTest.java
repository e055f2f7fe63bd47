/*
 * Checks that Job.load fills defaults for absent attributes. It then saves a result into the job's
 * result file and reloads the job to confirm that the counts, the general error and one page
 * error, with its screenshot path, come back unchanged.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Job files and their saved results, read back.
 */
public class JobTest {

	@Test
	public void testLoad() throws Exception {
		// getResultFile points into Result, so the folder must exist. A leftover load.xml result
		// is deleted so that the job loads with a fresh Result and "No Error".
		new File("Result").mkdirs();
		File jobFile = new File("load.xml");
		Files.writeString(jobFile.toPath(), "<job PDFSource=\"a.pdf\" PDFStamp=\"s.pdf\" parameter2=\"Two\"/>");
		new File("Result", "load.xml").delete();
		Job job = Job.load(jobFile);
		assertEquals(1, job.getStartPage());
		assertNull(job.getLastPage());
		assertEquals("", job.getParameter1());
		assertEquals("Two", job.getParameter2());
		assertEquals("No Error", job.getResult().getGeneralError());

		// A Result created inside Job has no file, so the test binds it before save.
		job.getResult().setResultFile(job.getResultFile());
		job.getResult().setPageProcessCount(3);
		job.getResult().setPageErrorCount(1);
		job.getResult().addError(2, "77 : wrong page number", 1, new File("screen.jpg"));
		job.getResult().setGeneralError("06 : no answer");
		job.getResult().save();
		Result result = Job.load(jobFile).getResult();
		assertEquals(3, result.getPageProcessCount());
		assertEquals(1, result.getPageErrorCount());
		assertEquals("06 : no answer", result.getGeneralError());
		assertEquals(2, result.getErrors().get(0).getErrorPageNumber());
		assertEquals("77 : wrong page number", result.getErrors().get(0).getErrorDescription());
		assertEquals(1, result.getErrors().get(0).getLevel());
		assertEquals(new File("screen.jpg"), result.getErrors().get(0).getScreen());
	}
}
