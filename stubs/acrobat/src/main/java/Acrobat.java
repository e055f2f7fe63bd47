/*
 * Opens PDF and .jpg files in one full-screen window and hands the file of any later start to the
 * running instance over a loopback socket. Each key press reaches key through a dispatcher that
 * consumes all key events. A press and release pair reaches drag, and paintComponent draws the
 * last document through transform, which drag also inverts to turn screen points back into page
 * points.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * Acrobat stand-in: a plain replacement for Adobe Acrobat, which these machines lack, so that the
 * program's macros (MacroMethods) run here. It does only what MacroMethods sends: one instance, one
 * window, the last opened document shown. Pages are rendered with PDFBox; text fields are drawn
 * here as boxes with their text.
 * <ul>
 * <li>java -jar acrobat.jar FILE : opens FILE (PDF or .jpg), in the running instance if there is one</li>
 * <li>java -jar acrobat.jar -kill : ends the running instance, if any</li>
 * </ul>
 * Keys: Ctrl+L full screen, End last page, Ctrl+Shift+N go to page (Ctrl+C, digits, Enter, Escape),
 * Ctrl+S save, Ctrl+W close, Ctrl+Shift+Minus rotate the view counterclockwise, Tab edits the page's
 * text field (Ctrl+A, Ctrl+C, Ctrl+V, Escape leaves it), R form editing (Ctrl+A selects the page's
 * fields, Ctrl+C copies, Ctrl+V pastes in the middle of the view, a drag moves the selection, Ctrl+Z
 * undoes the last paste).
 */
public class Acrobat extends JComponent {

	private static final long serialVersionUID = 1L;
	/** Loopback port through which a second start hands its file to the running instance. */
	static final int PORT = 47123;
	/** PDFBox's warnings about substituted fonts are left out of the console. */
	static final java.util.logging.Logger PDFBOX = java.util.logging.Logger.getLogger("org.apache.pdfbox");

	static {
		PDFBOX.setLevel(java.util.logging.Level.SEVERE);
	}

	/** An open document and its view. */
	static class Document {
		File file;
		PDDocument pdf;
		PDFRenderer renderer;
		int page;
		int rotation;
		boolean fullScreen;
		boolean formMode;
		BufferedImage image;
		String imageKey = "";
	}

	/** A copied text field: its size and its text. */
	record Copy(float width, float height, String value) {
	}

	private final JFrame frame = new JFrame("Acrobat stand-in");
	private final List<Document> documents = new ArrayList<Document>();
	private final Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
	private List<PDTextField> selection = new ArrayList<PDTextField>();
	private List<PDTextField> lastPaste = new ArrayList<PDTextField>();
	private List<Copy> copied = new ArrayList<Copy>();
	private String dialog; // the go to page dialog's text, null when it is closed
	private boolean dialogSelected;
	private PDTextField editing;
	private boolean editingSelected;
	private Point dragStart;

	public static void main(String[] args) throws Exception {
		String request = args[0].equals("-kill") ? "kill" : "open " + new File(args[0]).getAbsolutePath();
		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), PORT)) {
			new PrintWriter(socket.getOutputStream(), true).println(request);
			socket.getInputStream().read(); // the instance closes the connection once done
			return;
		} catch (ConnectException e) {
			if (request.equals("kill")) {
				return;
			}
		}
		ServerSocket server = new ServerSocket(PORT, 50, InetAddress.getLoopbackAddress());
		Acrobat acrobat = new Acrobat();
		SwingUtilities.invokeAndWait(() -> acrobat.open(new File(args[0])));
		while (true) {
			try (Socket socket = server.accept()) {
				String line = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
				if ("kill".equals(line)) {
					System.exit(0);
				}
				SwingUtilities.invokeAndWait(() -> acrobat.open(new File(line.substring(5))));
			}
		}
	}

	Acrobat() {
		frame.setUndecorated(true);
		frame.setBounds(new Rectangle(Toolkit.getDefaultToolkit().getScreenSize()));
		frame.add(this);
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(e -> {
			if (e.getID() == KeyEvent.KEY_PRESSED) {
				key(e);
			}
			return true;
		});
		addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				dragStart = e.getPoint();
			}

			public void mouseReleased(MouseEvent e) {
				drag(dragStart, e.getPoint());
			}
		});
	}

	void open(File file) {
		try {
			Document d = new Document();
			d.file = file;
			// Only the .jpg ending becomes an image page; .jpeg, .png and other files go to the
			// PDF loader. Acrobat also opens those image types.
			if (file.getName().toLowerCase().endsWith(".jpg")) {
				d.pdf = new PDDocument();
				PDImageXObject image = PDImageXObject.createFromFileByExtension(file, d.pdf);
				PDPage page = new PDPage(new PDRectangle(image.getWidth(), image.getHeight()));
				d.pdf.addPage(page);
				try (PDPageContentStream content = new PDPageContentStream(d.pdf, page)) {
					content.drawImage(image, 0, 0);
				}
			} else {
				d.pdf = Loader.loadPDF(Files.readAllBytes(file.toPath()));
			}
			d.renderer = new PDFRenderer(d.pdf);
			d.renderer.setAnnotationsFilter(a -> !(a instanceof PDAnnotationWidget));
			documents.add(d);
			selection.clear();
			frame.setVisible(true);
			frame.toFront();
			frame.requestFocus();
			repaint();
		} catch (Exception e) {
			// A file that fails to open only prints its stack trace, whereas Acrobat shows an
			// error message.
			e.printStackTrace();
		}
	}

	Document shown() {
		return documents.isEmpty() ? null : documents.get(documents.size() - 1);
	}

	void key(KeyEvent e) {
		Document d = shown();
		if (d == null) {
			return;
		}
		int k = e.getKeyCode();
		boolean ctrl = e.isControlDown();
		boolean shift = e.isShiftDown();
		try {
			if (dialog != null) {
				if (ctrl && k == KeyEvent.VK_C) {
					clipboard.setContents(new StringSelection(dialog), null);
				} else if (k >= KeyEvent.VK_0 && k <= KeyEvent.VK_9) {
					// Only digits change the page number here; Backspace and other editing keys
					// are ignored, unlike in Acrobat's dialog.
					dialog = (dialogSelected ? "" : dialog) + (char) k;
					dialogSelected = false;
				} else if (k == KeyEvent.VK_ENTER) {
					goTo(d, Integer.parseInt(dialog) - 1);
					dialog = null;
				} else if (k == KeyEvent.VK_ESCAPE) {
					dialog = null;
				}
			} else if (editing != null) {
				if (ctrl && k == KeyEvent.VK_A) {
					editingSelected = true;
				} else if (ctrl && k == KeyEvent.VK_C) {
					clipboard.setContents(new StringSelection(editing.getValue()), null);
				} else if (ctrl && k == KeyEvent.VK_V) {
					String pasted = (String) clipboard.getData(DataFlavor.stringFlavor);
					editing.getCOSObject().setString(COSName.V, (editingSelected ? "" : editing.getValue()) + pasted);
					editingSelected = false;
				} else if (k == KeyEvent.VK_ESCAPE) {
					editing = null;
				}
			} else if (ctrl && shift && k == KeyEvent.VK_N) {
				dialog = String.valueOf(d.page + 1);
				dialogSelected = true;
			} else if (ctrl && shift && (k == KeyEvent.VK_MINUS || k == KeyEvent.VK_UNDERSCORE)) {
				// Only the counterclockwise turn is handled; Acrobat also turns the view clockwise
				// with Ctrl+Shift+Plus.
				d.rotation = (d.rotation + 270) % 360;
			} else if (ctrl && k == KeyEvent.VK_L) {
				d.fullScreen = !d.fullScreen;
			} else if (ctrl && k == KeyEvent.VK_S) {
				PDAcroForm form = d.pdf.getDocumentCatalog().getAcroForm();
				if (form != null) {
					form.setNeedAppearances(true);
				}
				d.pdf.save(d.file);
			} else if (ctrl && k == KeyEvent.VK_W) {
				// Closes without asking whether to save, whereas Acrobat asks when there are
				// unsaved changes.
				documents.remove(d);
				d.pdf.close();
				selection.clear();
				frame.setVisible(!documents.isEmpty());
			} else if (k == KeyEvent.VK_END) {
				goTo(d, d.pdf.getNumberOfPages() - 1);
			} else if (k == KeyEvent.VK_TAB && !fields(d).isEmpty()) {
				// Tab always picks the page's first field, whereas in Acrobat each Tab moves on to
				// the next field.
				editing = fields(d).get(0);
				editingSelected = false;
			} else if (k == KeyEvent.VK_R && !ctrl) {
				d.formMode = true;
			} else if (d.formMode && ctrl && k == KeyEvent.VK_A) {
				selection = fields(d);
			} else if (d.formMode && ctrl && k == KeyEvent.VK_C) {
				copied = new ArrayList<Copy>();
				for (PDTextField field : selection) {
					PDRectangle r = field.getWidgets().get(0).getRectangle();
					copied.add(new Copy(r.getWidth(), r.getHeight(), field.getValue()));
				}
			} else if (d.formMode && ctrl && k == KeyEvent.VK_V) {
				paste(d);
			} else if (d.formMode && ctrl && k == KeyEvent.VK_Z) {
				PDPage page = d.pdf.getPage(d.page);
				List<PDAnnotation> annotations = page.getAnnotations();
				List<PDField> formFields = d.pdf.getDocumentCatalog().getAcroForm().getFields();
				for (PDTextField field : lastPaste) {
					annotations.remove(field.getWidgets().get(0));
					formFields.remove(field);
				}
				page.setAnnotations(annotations);
				d.pdf.getDocumentCatalog().getAcroForm().setFields(formFields);
				lastPaste = new ArrayList<PDTextField>();
				selection.clear();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		repaint();
	}

	void goTo(Document d, int page) {
		d.page = Math.max(0, Math.min(page, d.pdf.getNumberOfPages() - 1));
		selection.clear();
	}

	/** The text fields whose widget is on the shown page. */
	List<PDTextField> fields(Document d) {
		List<PDTextField> list = new ArrayList<PDTextField>();
		PDAcroForm form = d.pdf.getDocumentCatalog().getAcroForm();
		try {
			List<PDAnnotation> annotations = d.pdf.getPage(d.page).getAnnotations();
			if (form != null) {
				for (PDField field : form.getFieldTree()) {
					if (field instanceof PDTextField && annotations.contains(field.getWidgets().get(0))) {
						list.add((PDTextField) field);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	/** Pastes the copied fields onto the shown page, centred in the view, and selects them. */
	void paste(Document d) throws Exception {
		PDAcroForm form = d.pdf.getDocumentCatalog().getAcroForm();
		if (form == null) {
			form = new PDAcroForm(d.pdf);
			PDResources resources = new PDResources();
			resources.put(COSName.getPDFName("Helv"), new PDType1Font(Standard14Fonts.FontName.HELVETICA));
			form.setDefaultResources(resources);
			form.setDefaultAppearance("/Helv 0 Tf 0 g");
			d.pdf.getDocumentCatalog().setAcroForm(form);
		}
		PDPage page = d.pdf.getPage(d.page);
		PDRectangle box = page.getCropBox();
		Point2D center = transform(d).inverseTransform(new Point(getWidth() / 2, getHeight() / 2), null);
		List<PDAnnotation> annotations = page.getAnnotations();
		List<PDField> formFields = form.getFields();
		lastPaste = new ArrayList<PDTextField>();
		for (Copy copy : copied) {
			PDTextField field = new PDTextField(form);
			field.setPartialName("stamp" + System.nanoTime());
			field.setMultiline(true);
			field.getCOSObject().setString(COSName.V, copy.value());
			PDAnnotationWidget widget = field.getWidgets().get(0);
			widget.setRectangle(new PDRectangle(box.getLowerLeftX() + (float) center.getX() - copy.width() / 2,
					box.getUpperRightY() - (float) center.getY() - copy.height() / 2, copy.width(), copy.height()));
			widget.setPage(page);
			widget.setPrinted(true);
			annotations.add(widget);
			formFields.add(field);
			lastPaste.add(field);
		}
		page.setAnnotations(annotations);
		form.setFields(formFields);
		selection = new ArrayList<PDTextField>(lastPaste);
	}

	/** A drag that starts on the selection moves it. */
	void drag(Point from, Point to) {
		Document d = shown();
		if (d == null || from == null || !d.formMode) {
			return;
		}
		try {
			AffineTransform t = transform(d);
			PDRectangle box = d.pdf.getPage(d.page).getCropBox();
			Point2D a = t.inverseTransform(from, null);
			Point2D b = t.inverseTransform(to, null);
			boolean onSelection = false;
			for (PDTextField field : selection) {
				onSelection |= area(field, box).contains(a);
			}
			for (int i = 0; onSelection && i < selection.size(); i++) {
				PDAnnotationWidget widget = selection.get(i).getWidgets().get(0);
				PDRectangle r = widget.getRectangle();
				widget.setRectangle(new PDRectangle(r.getLowerLeftX() + (float) (b.getX() - a.getX()),
						r.getLowerLeftY() - (float) (b.getY() - a.getY()), r.getWidth(), r.getHeight()));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		repaint();
	}

	/** A field's box in page coordinates: points from the crop box's top left, y downwards. */
	static Rectangle2D area(PDTextField field, PDRectangle box) {
		PDRectangle r = field.getWidgets().get(0).getRectangle();
		return new Rectangle2D.Float(r.getLowerLeftX() - box.getLowerLeftX(), box.getUpperRightY() - r.getUpperRightY(),
				r.getWidth(), r.getHeight());
	}

	/** From page coordinates to the screen: the page turned by its /Rotate and the view's rotation, fitted. */
	AffineTransform transform(Document d) {
		PDPage page = d.pdf.getPage(d.page);
		AffineTransform rotate = AffineTransform.getQuadrantRotateInstance((page.getRotation() + d.rotation) / 90);
		Rectangle2D turned = rotate.createTransformedShape(
				new Rectangle2D.Float(0, 0, page.getCropBox().getWidth(), page.getCropBox().getHeight())).getBounds2D();
		int margin = d.fullScreen ? 0 : 60;
		double scale = Math.min((getWidth() - 2 * margin) / turned.getWidth(),
				(getHeight() - 2 * margin) / turned.getHeight());
		AffineTransform t = AffineTransform.getTranslateInstance(
				Math.round((getWidth() - turned.getWidth() * scale) / 2 - turned.getX() * scale),
				Math.round((getHeight() - turned.getHeight() * scale) / 2 - turned.getY() * scale));
		t.scale(scale, scale);
		t.concatenate(rotate);
		return t;
	}

	protected void paintComponent(Graphics graphics) {
		Graphics2D g = (Graphics2D) graphics;
		Document d = shown();
		if (d == null) {
			return;
		}
		g.setColor(d.fullScreen ? new Color(40, 40, 40) : new Color(200, 200, 200));
		g.fillRect(0, 0, getWidth(), getHeight());
		try {
			AffineTransform t = transform(d);
			float scale = (float) Math.sqrt(Math.abs(t.getDeterminant()));
			PDPage page = d.pdf.getPage(d.page);
			if (!d.imageKey.equals(d.page + " " + scale)) {
				int rotation = page.getRotation();
				page.setRotation(0); // turned below, with the fields
				d.image = d.renderer.renderImage(d.page, scale);
				page.setRotation(rotation);
				d.imageKey = d.page + " " + scale;
			}
			Graphics2D p = (Graphics2D) g.create();
			p.transform(t);
			p.scale(1 / scale, 1 / scale);
			p.drawImage(d.image, 0, 0, null);
			p.scale(scale, scale);
			p.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 10));
			for (PDTextField field : fields(d)) {
				Rectangle2D r = area(field, page.getCropBox());
				p.setColor(field == editing ? new Color(200, 220, 255) : Color.WHITE);
				p.fill(r);
				p.setColor(selection.contains(field) ? Color.BLUE : Color.BLACK);
				p.setStroke(new java.awt.BasicStroke(1 / scale));
				p.draw(r);
				p.setClip(r);
				String[] lines = field.getValue().split("\n");
				for (int i = 0; i < lines.length; i++) {
					p.drawString(lines[i], (float) r.getX() + 3, (float) r.getY() + 11 * (i + 1));
				}
				p.setClip(null);
			}
			p.dispose();
		} catch (Exception e) {
			e.printStackTrace();
		}
		g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 14));
		if (!d.fullScreen) {
			g.setColor(Color.BLACK);
			g.drawString(d.file.getName() + "   page " + (d.page + 1) + " / " + d.pdf.getNumberOfPages(), 10, 20);
		}
		if (dialog != null) {
			g.setColor(Color.WHITE);
			g.fillRect(getWidth() / 2 - 120, 40, 240, 50);
			g.setColor(dialogSelected ? new Color(150, 180, 255) : Color.WHITE);
			g.fillRect(getWidth() / 2 + 20, 52, 50, 24);
			g.setColor(Color.BLACK);
			g.drawString("Go to page: " + dialog + " / " + d.pdf.getNumberOfPages(), getWidth() / 2 - 100, 70);
		}
	}
}
