import javax.swing.DefaultListModel;

import org.apache.log4j.Logger;

/**
 * Runs the listed jobs one after another in the background, and holds the stop flag that the job
 * window's Stop sets.
 */
public class ServiceController extends Thread {

	private static volatile boolean stop = false;
	static Logger logger = Logger.getLogger(ServiceController.class.getName());
	private DefaultListModel<Job> jobs;

	public ServiceController(DefaultListModel<Job> jobs) {
		this.jobs = jobs;
	}

	public void run() {
		for (int i = 0; i < jobs.size(); i++) {
			new StampleProcess().processJob(jobs.get(i));
		}
		logger.info("jobs ended");
	}

	public static boolean isStop() {
		return stop;
	}

	public static void setStop(boolean stop) {
		ServiceController.stop = stop;
	}
}
