/*
 * Holds a job's outcome (processed and failed page counts, a general error text that starts as "No
 * Error", and one Error per recorded page) and moves it to and from an XML file. load reads the
 * root element's attributes and its "error" children into a new Result bound to that file. save
 * rebuilds the same shape from the fields and writes it to resultFile, which comes from load or
 * setResultFile. The start and end times are written but never read back, so a loaded result has
 * both null.
 */
import java.io.File;
import java.util.Date;

import javax.swing.DefaultListModel;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The result of a job: pages processed, page errors and the general error, kept as XML in the
 * job's result file.
 */
public class Result {

	static Logger logger = Logger.getLogger(Result.class.getName());
	private File resultFile;
	private Date startJobDateTime;
	private Date endJobDateTime;
	private int pageProcessCount = 0;
	private int pageErrorCount = 0;
	private String generalError = "No Error";
	/**
	 * A DefaultListModel, so a Swing JList can take it as its model; entries keep the order in
	 * which they were added or read.
	 */
	private DefaultListModel<Error> errors = new DefaultListModel<Error>();

	/**
	 * Reads a result saved by save().
	 */
	public static Result load(File file) throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
		Result result = new Result();
		result.resultFile = file;
		// getAttribute gives "" for an absent attribute, and parseInt throws on it, so a result
		// file without its counts fails to load; Job.load turns that into an
		// IllegalArgumentException.
		result.pageProcessCount = Integer.parseInt(root.getAttribute("pageProcessCount"));
		result.pageErrorCount = Integer.parseInt(root.getAttribute("pageErrorCount"));
		result.generalError = root.getAttribute("generalError");
		NodeList list = root.getElementsByTagName("error");
		for (int i = 0; i < list.getLength(); i++) {
			Element error = (Element) list.item(i);
			// An absent screen attribute reads as "" and maps back to null. save leaves the
			// attribute out when the screen is null, so null survives a save and load.
			String screen = error.getAttribute("screen");
			result.errors.addElement(new Error(Integer.parseInt(error.getAttribute("page")),
					error.getAttribute("description"), Integer.parseInt(error.getAttribute("level")),
					screen.isEmpty() ? null : new File(screen)));
		}
		return result;
	}

	/**
	 * Writes the result to its result file.
	 */
	public void save() {
		try {
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = document.createElement("result");
			document.appendChild(root);
			// String.valueOf writes "null" for a date never set; load ignores both time
			// attributes.
			root.setAttribute("startJobDateTime", String.valueOf(startJobDateTime));
			root.setAttribute("endJobDateTime", String.valueOf(endJobDateTime));
			root.setAttribute("pageProcessCount", String.valueOf(pageProcessCount));
			root.setAttribute("pageErrorCount", String.valueOf(pageErrorCount));
			root.setAttribute("generalError", generalError);
			for (int i = 0; i < errors.size(); i++) {
				Element error = document.createElement("error");
				error.setAttribute("page", String.valueOf(errors.get(i).getErrorPageNumber()));
				error.setAttribute("description", errors.get(i).getErrorDescription());
				error.setAttribute("level", String.valueOf(errors.get(i).getLevel()));
				if (errors.get(i).getScreen() != null) {
					error.setAttribute("screen", errors.get(i).getScreen().getPath());
				}
				root.appendChild(error);
			}
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.transform(new DOMSource(document), new StreamResult(resultFile));
		} catch (Exception e) {
			logger.error("result not saved : " + resultFile + " : " + e.getMessage());
		}
	}

	public void addError(int page, String description, int level) {
		errors.addElement(new Error(page, description, level));
	}

	public void addError(int page, String description, int level, File screen) {
		errors.addElement(new Error(page, description, level, screen));
	}

	public DefaultListModel<Error> getErrors() {
		return errors;
	}

	public void setResultFile(File resultFile) {
		this.resultFile = resultFile;
	}

	public void setStartJobDateTime(Date startJobDateTime) {
		this.startJobDateTime = startJobDateTime;
	}

	public void setEndJobDateTime(Date endJobDateTime) {
		this.endJobDateTime = endJobDateTime;
	}

	public int getPageProcessCount() {
		return pageProcessCount;
	}

	public void setPageProcessCount(int pageProcessCount) {
		this.pageProcessCount = pageProcessCount;
	}

	public int getPageErrorCount() {
		return pageErrorCount;
	}

	public void setPageErrorCount(int pageErrorCount) {
		this.pageErrorCount = pageErrorCount;
	}

	public String getGeneralError() {
		return generalError;
	}

	public void setGeneralError(String generalError) {
		this.generalError = generalError;
	}
}
