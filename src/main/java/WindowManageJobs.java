/*
 * Shows the jobs in a list with Start, Stop and Result buttons, each dispatched through
 * actionPerformed by its label. Start runs one ServiceController thread over the same job model
 * the list shows. Stop only sets ServiceController's static flag. Result opens WindowResult and
 * disposes this window. Closing the window sets Run.stopped as well as disposing it.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;

/**
 * The job window: the jobs to stamp, started and stopped here, and the way to their results.
 */
public class WindowManageJobs extends JFrame implements ActionListener {

	private static final long serialVersionUID = 1L;
	/**
	 * Static, so the running thread stays known across windows; Start checks it so that at most
	 * one job thread runs at a time.
	 */
	private static ServiceController controller;
	private DefaultListModel<Job> listJob;

	/**
	 * Constructor
	 */
	WindowManageJobs(DefaultListModel<Job> listJob) {
		this.listJob = listJob;
		JLabel labelJobs = new JLabel("Jobs:");
		JScrollPane listjobs = new JScrollPane(new JList<Job>(listJob));
		JButton start = new JButton("Start");
		JButton stop = new JButton("Stop");
		JButton result = new JButton("Result");
		GroupLayout layout = new GroupLayout(this.getContentPane());
		getContentPane().setLayout(layout);
		layout.setAutoCreateGaps(true);
		layout.setAutoCreateContainerGaps(true);
		layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addComponent(labelJobs).addComponent(listjobs, 0, 440, 440)
				.addGroup(layout.createSequentialGroup().addComponent(start).addComponent(stop).addComponent(result)));
		layout.setVerticalGroup(layout.createSequentialGroup().addComponent(labelJobs).addComponent(listjobs)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(start)
						.addComponent(stop).addComponent(result)));
		this.setTitle("Jobs");
		this.pack();
		this.setLocationRelativeTo(null);
		// Closing this window ends the program once a running job has stopped.
		this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		this.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				Run.stopped = true;
			}
		});
		start.addActionListener(this);
		stop.addActionListener(this);
		result.addActionListener(this);
		this.setVisible(true);
	}

	/**
	 * Manage the event
	 */
	public void actionPerformed(ActionEvent e) {
		// A JButton's action command defaults to its label, so renaming a button without changing
		// its case here sends its clicks to the default message.
		switch (e.getActionCommand()) {
		case "Start":
			// The flag is cleared before the new thread starts; otherwise a Stop pressed during an
			// earlier run would still be set when the new run begins.
			if (controller == null || !controller.isAlive()) {
				ServiceController.setStop(false);
				controller = new ServiceController(listJob);
				controller.start();
			}
			break;
		case "Stop":
			ServiceController.setStop(true);
			break;
		case "Result":
			new WindowResult();
			dispose();
			break;
		default:
			JOptionPane.showMessageDialog(null, "An unknown event occurred");
		}
	}
}
