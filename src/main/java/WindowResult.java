/*
 * Loads every XML job description from the configured job folder and lists the jobs, each with a
 * colour-coded summary. Selecting a job fills a second list with one row per processed page and
 * puts any recorded page errors in their own rows. Selecting a page row reads that page's JPEG
 * screenshot from the image folder, halves it and shows it, and Previous and Next step through the
 * rows, wrapping at either end. The two selection listeners and the button handler share the
 * loaded flag and currentPage. The remaining buttons open the PDF or an error screenshot, delete
 * XML files and close, or return to the jobs window.
 */
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Show the result of jobs
 */
public class WindowResult extends JFrame implements ActionListener {

	/**
	 * False while the page list is being rebuilt, so the page listener ignores selection events
	 * fired during the rebuild and loads no image.
	 */
	private boolean loaded;
	private static final long serialVersionUID = 1L;
	private DefaultListModel<Job> listJob;
	private JList<Job> jobs;
	private DefaultListModel<Error> listErrors;
	private JList<Error> errors;
	/**
	 * Absolute page number of the selected page row: the row index plus the selected job's start
	 * page.
	 */
	private int currentPage;
	private JLabel image;

	/**
	 * Constructor
	 */
	WindowResult() {
		loaded = false;
		currentPage = 0;
		listJob = new DefaultListModel<Job>();
		FilenameFilter filterXML = new FilenameFilter() {

			public boolean accept(File dir, String name) {
				return name.endsWith(".xml");
			}

		};
		File repertoire = ServiceConfig.job;
		// Each matching file becomes one job, in the order listFiles returns, which is not sorted.
		File[] children = repertoire.listFiles(filterXML);
		for (int i = 0; i < children.length; i++) {
			listJob.addElement(Job.load(children[i]));
		}
		JLabel labelJobs = new JLabel("Jobs:");
		JLabel labelPages = new JLabel("Pages:");
		JButton open = new JButton("Open Pdf");
		JButton validate = new JButton("Correction done");
		JButton cancel = new JButton("Cancel");
		JButton screen = new JButton("Open ScreenShot");
		JButton prev = new JButton("Previous");
		JButton next = new JButton("Next");

		image = new JLabel();
		JScrollPane imageBox = new JScrollPane(image);

		jobs = new JList<Job>(listJob);
		JScrollPane listjobs = new JScrollPane(jobs);

		jobs.setCellRenderer(new ListCellRenderer<Job>() {
			protected DefaultListCellRenderer defaultRenderer = new DefaultListCellRenderer();

			@Override
			public Component getListCellRendererComponent(JList<? extends Job> list, Job job, int index,
					boolean isSelected, boolean cellHasFocus) {

				JLabel renderer = (JLabel) defaultRenderer.getListCellRendererComponent(list, job, index, isSelected,
						cellHasFocus);
				// Shows, for example, "doc.pdf || No Error || 2 errors".
				renderer.setText(job.getPDFSource().getName() + " || " + job.getResult().getGeneralError() + " || "
						+ job.getResult().getPageErrorCount() + " errors");
				// "No Error" with page errors gets a yellowish background, and any other general
				// error gets a reddish one. Each is darker when selected. "No Error" with zero
				// page errors keeps the default background.
				if (job.getResult().getGeneralError().equals("No Error")) {
					if (job.getResult().getPageErrorCount() > 0) {
						if (isSelected) {
							renderer.setBackground(new Color(150, 150, 100));
						} else {
							renderer.setBackground(new Color(200, 200, 100));
						}
					}
				} else {
					if (isSelected) {
						renderer.setBackground(new Color(150, 100, 100));
					} else {
						renderer.setBackground(new Color(200, 100, 100));
					}
				}
				return renderer;
			}
		});

		listErrors = new DefaultListModel<Error>();
		errors = new JList<Error>(listErrors);
		errors.setCellRenderer(new ListCellRenderer<Error>() {
			protected DefaultListCellRenderer defaultRenderer = new DefaultListCellRenderer();

			@Override
			public Component getListCellRendererComponent(JList<? extends Error> list, Error value, int index,
					boolean isSelected, boolean cellHasFocus) {
				JLabel renderer = (JLabel) defaultRenderer.getListCellRendererComponent(list, value, index, isSelected,
						cellHasFocus);
				// For levels 0 to 2 the switch below replaces this text. Any other level keeps
				// this text and the default background.
				if (value.getLevel() == 0) {
					renderer.setText("Page " + value.getErrorPageNumber() + " : " + value.getErrorDescription());
				} else {
					renderer.setText("Error Page " + value.getErrorPageNumber() + " : " + value.getErrorDescription());
				}
				switch (value.getLevel()) {
				case 0:
					renderer.setText("Page " + value.getErrorPageNumber() + " : " + value.getErrorDescription());
					break;
				case 1:
					if (isSelected) {
						renderer.setBackground(new Color(150, 100, 100));
					} else {
						renderer.setBackground(new Color(200, 100, 100));
					}
					renderer.setText("Error Page " + value.getErrorPageNumber() + " : " + value.getErrorDescription());
					break;
				case 2:
					if (isSelected) {
						renderer.setBackground(new Color(150, 150, 100));
					} else {
						renderer.setBackground(new Color(200, 200, 100));
					}
					renderer.setText("Warning Page " + value.getErrorPageNumber() + " : " + value.getErrorDescription());
					break;
				}
				return renderer;
			}
		});
		JScrollPane listerreur = new JScrollPane(errors);
		GroupLayout layout = new GroupLayout(this.getContentPane());
		getContentPane().setLayout(layout);
		layout.setAutoCreateGaps(true);
		layout.setAutoCreateContainerGaps(true);
		// The left column holds the labels, the two lists at most 440 pixels wide and four action
		// buttons. The right column holds the image pane above Previous and Next.
		layout.setHorizontalGroup(layout.createSequentialGroup()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addComponent(labelJobs).addComponent(listjobs, 0, 440, 440)
						.addComponent(labelPages).addComponent(listerreur, 0, 440, 440)
						.addGroup(layout.createSequentialGroup().addComponent(open).addComponent(validate)
								.addComponent(cancel).addComponent(screen)))
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(imageBox).addGroup(
						layout.createSequentialGroup().addComponent(prev).addComponent(next))));
		layout.setVerticalGroup(layout.createSequentialGroup()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(imageBox)
						.addGroup(layout.createSequentialGroup().addComponent(labelJobs).addComponent(listjobs)
								.addComponent(labelPages).addComponent(listerreur)))
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(open)
						.addComponent(validate).addComponent(cancel).addComponent(screen).addComponent(prev).addComponent(next)));
		this.setTitle("Result");
		this.pack();
		// Overrides the size chosen by pack with a fixed 1000 by 600 window.
		this.setSize(1000, 600);
		this.setLocationRelativeTo(null);
		this.setVisible(true);
		// Closing through the title bar ends the whole program, while the buttons only dispose
		// this window.
		this.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);

		validate.addActionListener(this);
		cancel.addActionListener(this);
		open.addActionListener(this);
		screen.addActionListener(this);
		prev.addActionListener(this);
		next.addActionListener(this);

		jobs.addListSelectionListener(new ListSelectionListener() {

			public void valueChanged(ListSelectionEvent e) {
				// Cleared before the model changes so that selection events fired by removing and
				// replacing rows do not trigger an image load.
				loaded = false;
				listErrors.removeAllElements();
				if (jobs.getSelectedIndex() != -1) {
					Job temp = listJob.getElementAt(jobs.getSelectedIndex());
					// Adds one "ok" level-0 placeholder per processed page. For example, start
					// page 5 with 3 processed pages gives rows for pages 5, 6 and 7 at indexes 0
					// to 2.
					for (int i = temp.getStartPage(); i < temp.getStartPage() + temp.getResult().getPageProcessCount(); i++) {
						listErrors.addElement(new Error(i, "ok", 0));
					}
					// Each recorded error replaces the row at its page number minus the start
					// page; page 6 goes to index 1. This requires every error page to lie within
					// the processed range.
					for (int i = 0; i < temp.getResult().getErrors().size(); i++) {
						listErrors.setElementAt(temp.getResult().getErrors().getElementAt(i), temp
								.getResult().getErrors().getElementAt(i).getErrorPageNumber() - temp.getStartPage());
					}
					currentPage = listJob.getElementAt(jobs.getSelectedIndex()).getStartPage();
				}
				loaded = true;
				// Selecting row 0 after loaded is set fires the page listener, which shows the
				// first page's image. With an empty list this call has no effect.
				errors.setSelectedIndex(0);
			}

		});

		errors.addListSelectionListener(new ListSelectionListener() {

			public void valueChanged(ListSelectionEvent e) {
				if (loaded) {
					// For example, row 2 of a job starting at page 5 gives page 7.
					currentPage = errors.getSelectedIndex()
							+ listJob.getElementAt(jobs.getSelectedIndex()).getStartPage();
					// Cleared first, so a failed read leaves the pane empty rather than showing
					// the previous page.
					image.setIcon(null);
					try {
						// Builds the file name as the PDF name followed directly by the page
						// number, such as "doc.pdf7.jpg", joined to the image folder with a
						// backslash.
						BufferedImage i = ImageIO.read(new File(ServiceConfig.image + "\\"
								+ listJob.getElementAt(jobs.getSelectedIndex()).getPDFSource().getName() + currentPage
								+ ".jpg"));
						// Uses integer halves of both sides. A 1241 by 1755 page becomes 620 by
						// 877, drawn with the quality rendering hint into a premultiplied ARGB
						// image.
						BufferedImage temp = new BufferedImage(i.getWidth() / 2, i.getHeight() / 2,
								BufferedImage.TYPE_INT_ARGB_PRE);
						Graphics2D g2d = temp.createGraphics();
						g2d.addRenderingHints(
								new RenderingHints(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY));
						g2d.drawImage(i, 0, 0, i.getWidth() / 2, i.getHeight() / 2, null);
						g2d.dispose();
						image.setIcon(new ImageIcon(temp));
					} catch (IOException e2) {
						e2.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Manage the event
	 */
	public void actionPerformed(ActionEvent e) {
		// Dispatches on the button label, so each case string must match its button's text
		// exactly.
		switch (e.getActionCommand()) {
		case "Open Pdf":
			try {
				if (jobs.getSelectedIndex() != -1) {
					// Opens the file with the source PDF's name inside the destination folder, not
					// the source file itself.
					MacroMethods.openPdf(new File(ServiceConfig.destination.getPath() + "\\"
							+ listJob.getElementAt(jobs.getSelectedIndex()).getPDFSource().getName()));
				}
				else {
					JOptionPane.showMessageDialog(null, "No result selected", "impossible operation",
							JOptionPane.WARNING_MESSAGE);
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			break;
		case "Open ScreenShot":
			try {
				// Searches the job's errors linearly for one whose page equals the selected row's
				// page. Because i is incremented after the match, the matching error sits at i -
				// 1.
				if (errors.getSelectedIndex() != -1) {
					boolean found = false;
					int i = 0;
					DefaultListModel<Error> temp = listJob.getElementAt(jobs.getSelectedIndex()).getResult()
							.getErrors();
					while (i < temp.size() && !found) {
						found = (temp.get(i).getErrorPageNumber() == errors.getSelectedIndex()
								+ listJob.getElementAt(jobs.getSelectedIndex()).getStartPage());
						i++;
					}
					if (found) {
						MacroMethods.openPdf(temp.get(i - 1).getScreen());
					}
					else {
						JOptionPane.showMessageDialog(null, "Not an error", "impossible operation",
								JOptionPane.WARNING_MESSAGE);
					}
				}
				else {
					JOptionPane.showMessageDialog(null, "No result selected", "impossible operation",
							JOptionPane.WARNING_MESSAGE);
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			break;
		case "Correction done":
			// Delete the xml files of the job, Result and image folders
			FilenameFilter filterXML = new FilenameFilter() {

				public boolean accept(File dir, String name) {
					return name.endsWith(".xml");
				}

			};
			// Deletes only .xml files from the job folder, the "Result" folder relative to the
			// working directory and the image folder. The .jpg screenshots remain, and each
			// deletion's success is printed.
			File folder = ServiceConfig.job;
			File[] children = folder.listFiles(filterXML);
			for (int i = 0; i < children.length; i++) {
				System.out.println(children[i].delete());
			}
			folder = new File("Result");
			children = folder.listFiles(filterXML);
			for (int i = 0; i < children.length; i++) {
				System.out.println(children[i].delete());
			}
			folder = ServiceConfig.image;
			children = folder.listFiles(filterXML);
			for (int i = 0; i < children.length; i++) {
				System.out.println(children[i].delete());
			}
			dispose();
			break;
		case "Cancel":
			// Reopens the jobs window with the job list model loaded here, then closes this
			// window.
			new WindowManageJobs(listJob);
			dispose();
			break;
		case "Previous":
			if (jobs.getSelectedIndex() != -1) {
				// On the first page, wraps to the last row. Otherwise it selects the previous row,
				// and the page listener then recomputes currentPage from that row.
				if (currentPage == listJob.getElementAt(jobs.getSelectedIndex()).getStartPage())
				{
					errors.setSelectedIndex(listErrors.size()-1);
				}
				else {
					currentPage--;
					errors.setSelectedIndex(errors.getSelectedIndex()-1);
				}
			}
			break;
		case "Next":
			if (jobs.getSelectedIndex() != -1) {

				// The last page is the start page plus the row count minus one; start 5 with 3
				// rows gives 7. From there it wraps back to row 0.
				if (currentPage == listJob.getElementAt(jobs.getSelectedIndex()).getStartPage() + listErrors.size() - 1)
				{
					errors.setSelectedIndex(0);
				}
				else {
					currentPage++;
					errors.setSelectedIndex(errors.getSelectedIndex()+1);
				}
			}
			break;
		default:
			// Reached only for a command other than the six registered button labels.
			JOptionPane.showMessageDialog(null, "An unknown event occurred");
		}
	}

}
