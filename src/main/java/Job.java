import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/**
 * A stamping job, read from a job file: the PDF to stamp, the stamp file, the pages and the five
 * parameters written into the stamp, with the job's result.
 */
public class Job {

	private File jobFile;
	private File PDFSource;
	private File PDFStamp;
	private int startPage;
	private Integer lastPage;
	private String parameter1;
	private String parameter2;
	private String parameter3;
	private String parameter4;
	private String parameter5;
	private Result result = new Result();

	/**
	 * Reads a job file and, where its result file exists, the saved result. A missing start page
	 * is 1, a missing last page null and a missing parameter empty.
	 */
	public static Job load(File file) {
		Job job = new Job();
		job.jobFile = file;
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
			job.PDFSource = new File(root.getAttribute("PDFSource"));
			job.PDFStamp = new File(root.getAttribute("PDFStamp"));
			job.startPage = root.getAttribute("startPage").isEmpty() ? 1 : Integer.parseInt(root.getAttribute("startPage"));
			job.lastPage = root.getAttribute("lastPage").isEmpty() ? null : Integer.valueOf(root.getAttribute("lastPage"));
			job.parameter1 = root.getAttribute("parameter1");
			job.parameter2 = root.getAttribute("parameter2");
			job.parameter3 = root.getAttribute("parameter3");
			job.parameter4 = root.getAttribute("parameter4");
			job.parameter5 = root.getAttribute("parameter5");
			if (job.getResultFile().exists()) {
				job.result = Result.load(job.getResultFile());
			}
		} catch (Exception e) {
			throw new IllegalArgumentException("job file not read : " + file + " : " + e.getMessage(), e);
		}
		return job;
	}

	public File getResultFile() {
		return new File("Result", jobFile.getName());
	}

	public String toString() {
		return jobFile.getName();
	}

	public File getJobFile() {
		return jobFile;
	}

	public File getPDFSource() {
		return PDFSource;
	}

	public File getPDFStamp() {
		return PDFStamp;
	}

	public int getStartPage() {
		return startPage;
	}

	public Integer getLastPage() {
		return lastPage;
	}

	public String getParameter1() {
		return parameter1;
	}

	public String getParameter2() {
		return parameter2;
	}

	public String getParameter3() {
		return parameter3;
	}

	public String getParameter4() {
		return parameter4;
	}

	public String getParameter5() {
		return parameter5;
	}

	public Result getResult() {
		return result;
	}
}
