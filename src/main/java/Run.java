import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

import javax.swing.DefaultListModel;

import org.apache.log4j.Logger;

/**
 * Starts the program: loads the settings and the jobs of the job folder, and opens the job window.
 */
public class Run {

	/**
	 * Set when the program is asked to end (the job window is closed): a running job stops at its
	 * next check.
	 */
	public static volatile boolean stopped = false;
	static Logger logger = Logger.getLogger(Run.class.getName());

	public static void main(String[] args) throws IOException {
		ServiceConfig.load(new File("settings.properties"));
		DefaultListModel<Job> jobs = new DefaultListModel<Job>();
		File[] children = ServiceConfig.job.listFiles(new FilenameFilter() {

			public boolean accept(File dir, String name) {
				return name.endsWith(".xml");
			}

		});
		for (int i = 0; i < children.length; i++) {
			jobs.addElement(Job.load(children[i]));
		}
		logger.info(jobs.size() + " jobs loaded from " + ServiceConfig.job.getAbsolutePath());
		new WindowManageJobs(jobs);
	}
}
