/*
 * Stamps pages of a PDF by driving a desktop viewer through MacroMethods calls and reading the
 * screen back as images. processJob first fills the ##ParameterN## placeholders on every page but
 * the last of a copy of the stamp file. It then captures that file's blank last page to find the
 * page area on screen and measures each stamp page against it. Next it opens a copy of the source
 * PDF and, for each page in range, searches the captured page for a free box, pastes a stamp,
 * checks the pasted shape to detect a rotated page, and drags the stamp into place. Progress and
 * errors go into job.getResult(), saved after each page, while the stop field, refreshed from
 * ServiceController and Run, ends the loops early.
 */
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;

/**
 * An instance can run several jobs one after another, but processJob overwrites macroMethods and
 * stop on each run.
 */
public class StampleProcess {
	
	/**
	 * setStop can change it, but processJob overwrites it from ServiceController.isStop() or
	 * Run.stopped at each check, so an outside setStop(true) lasts only until the next check.
	 */
	private boolean stop = false;

	/**
	 * Created anew at the start of each processJob run that isn't stopped on entry; every viewer
	 * action in the job goes through it.
	 */
	private MacroMethods macroMethods;
	static Logger logger = Logger.getLogger(StampleProcess.class.getName());

	/**
	 * Returns nothing; the outcome is only in job.getResult(). If a stop is already requested on
	 * entry, only the result file and start time are set and the result is never saved.
	 */
	public void processJob(Job job) {
		logger.info("stamping start : " + job.getJobFile().getName());
		logger.info("loading file");
		
		int pageProcessCount = 0;
		int pageErrorCount = 0;
		
		// Pages are counted from 1 as the viewer numbers them; if this is above lastPageNumber the
		// page loop never runs and only the closing steps follow.
		int firstPageNumber = job.getStartPage();
		
		int ystep = 5; // indique le pas de déplacement vertical entre deux lignes de recherche d'un emplacement vide
		int xstep = 5; // indique le pas de déplacement horizontal pour trouver un emplacement vide
		int marge = 15; // indique la distance des côtés limites de la page
		ArrayList<Stamp> lTampon = new ArrayList<Stamp>(); // liste des tampons avec leur taille
		// Holds the full-screen capture of the stamp file's blank last page, then only its
		// page-area crop, which compareImages uses as the empty reference.
		BufferedImage blankpdf = null;
		// Stamp page whose content was last copied; 0 means none yet, so the first page pass opens
		// the stamp file and copies page 1.
		int stamplePageInClipboard = 0;
		int currentPage = 0;
		// Both flags go false whenever the viewer is killed, so the next page pass reopens the
		// stamp file and the source.
		boolean pdfIsOpen = false;
		boolean pdfStampleIsOpen = false;
		// Each page gets one retry: the first ErrorException on it sets retryMode, and the second
		// records the error and moves to the next page.
		boolean retryMode = false;
		// Counts passes of the stamp-choice loop on the current page, across retries, and is reset
		// to 0 only when a page ends.
		int nbTryOnPage = 0;
		
		job.getResult().setResultFile(job.getResultFile());
		job.getResult().setStartJobDateTime(new Date());

		stop = (ServiceController.isStop() || Run.stopped);

		if (!stop) {

			try {
				macroMethods = new MacroMethods();
				// Runs before the stamp file is opened, so no viewer window from earlier work
				// stays in the way.
				macroMethods.killAcrobat();
				
				logger.info("loading stamp file");
				//load the stample file in temp and open it
				File stamp = new File("../Temp/" + job.getPDFStamp().getName());
				ServiceProcess.copy(job.getPDFStamp(), stamp);
				
				logger.info("opening stamp file");
				macroMethods.openPdf(stamp);
				macroMethods.sendFullScreen();

				logger.info("getting stamp last page");
				// A capture precedes each getLastPageNumber call. The text read is parsed with
				// Integer.parseInt, so a non-numeric value raises NumberFormatException, which
				// neither catch block handles.
				macroMethods.screenCapture(null, new File(ServiceConfig.image.getPath() + "\\" + job.getPDFSource().getName() + "_"
						+ new Date().toString().replace(":", "_") + "___(screenCaptureGetLastPageNumber).jpg"));
				int stampleLastPageNumber = Integer.parseInt(macroMethods.getLastPageNumber());
				
				logger.info("change parameters");
				// Every page but the last is a stamp and the last is the blank reference; with a
				// 4-page stamp file, pages 1 to 3 are edited.
				for (int currentStamplePage = 1; currentStamplePage <= stampleLastPageNumber - 1; currentStamplePage++) {
					String information = macroMethods.getTextInsideStample(currentStamplePage);
					// Each replace is literal, and String.replace throws NullPointerException if a
					// job parameter is null.
					information = information.replace("##Parameter1##", job.getParameter1());
					information = information.replace("##Parameter2##", job.getParameter2());
					information = information.replace("##Parameter3##", job.getParameter3());
					information = information.replace("##Parameter4##", job.getParameter4());
					information = information.replace("##Parameter5##", job.getParameter5());
					macroMethods.setTextInsideStample(currentStamplePage, information);
				}

				logger.info("save stamp file");
				macroMethods.sendSave();
				macroMethods.screenCapture(null, new File(ServiceConfig.image.getPath() + "\\" + job.getPDFSource().getName() + "_"
						+ new Date().toString().replace(":", "_") + "___(screenCaptureGotoLastPageNumber).jpg"));

				macroMethods.goToPageNumber(stampleLastPageNumber);
				
				macroMethods.sendFormMode();// deselect all field

				// the last page of the stamp file is blank and gives the page area
				blankpdf = macroMethods.screenCapture(new Rectangle(Toolkit.getDefaultToolkit().getScreenSize()),
						new File(ServiceConfig.image.getPath() + "\\" + job.getPDFSource().getName() + "_"
								+ new Date().toString().replace(":", "_") + "___(screenCaptureBlankPage).jpg"));

				// dim is in screen coordinates; positions found in cropped captures have its X and
				// Y added back before the stamp is moved.
				Rectangle dim = ServiceProcess.dimension(blankpdf);
				blankpdf = blankpdf.getSubimage((int) dim.getX(), (int) dim.getY(), (int) dim.getWidth(), (int) dim.getHeight());

				logger.info("dimension of a page : X : " + dim.getX() + " | Y : " + dim.getY() + " | width : " + dim.getWidth()
						+ " | height : " + dim.getHeight());

				logger.info("reading stamp sizes");
				// lTampon gets one entry per stamp page in page order, so stamp page n is always
				// looked up at index n-1.
				for (int currentStamplePage = 1; currentStamplePage <= stampleLastPageNumber - 1; currentStamplePage++) {
					macroMethods.goToPageNumber(currentStamplePage);
					// compareImages of the blank page against a stamp page gives the rectangle
					// where they differ, which is kept as that stamp's size.
					lTampon.add(new Stamp(
							ServiceProcess.compareImages(blankpdf,
									macroMethods.screenCapture(dim, new File(ServiceConfig.image.getPath() + "\\"
											+ job.getPDFSource().getName() + "_" + new Date().toString().replace(":", "_") + "_"
											+ currentStamplePage + "_(screenCapture).jpg")),
									new File("Image/" + job.getPDFSource().getName() + "_"
											+ new Date().toString().replace(":", "_") + "_" + currentStamplePage
											+ "_(compareForStampSize).jpg"))));
				}

				logger.info("closing stamp file");
				macroMethods.sendCloseWindow();
				macroMethods.killAcrobat();

				logger.info("copying the pdf file");
				// Stamps are pasted into this copy in the destination folder, leaving the job's
				// source file as it was.
				File pdfSource = new File(ServiceConfig.destination.getPath() + "\\" + job.getPDFSource().getName());
				ServiceProcess.copy(job.getPDFSource(), pdfSource);
				
				logger.info("opening the destination pdf file");
				macroMethods.openPdf(pdfSource);
				macroMethods.sendFullScreen();

				logger.info("checking last page of pdf");
				int lastPageNumber = 0;
				// A null last page means the whole document. A given one is capped at the
				// document's length, so 12 requested on an 8-page file gives 8.
				if (job.getLastPage() == null) {
					macroMethods.screenCapture(null, new File(ServiceConfig.image.getPath() + "\\" + job.getPDFSource().getName() + "_"
							+ new Date().toString().replace(":", "_") + "___(screenCaptureGetLastPageNumber).jpg"));
					lastPageNumber = Integer.parseInt(macroMethods.getLastPageNumber());
				} else {

					macroMethods.screenCapture(null, new File(ServiceConfig.image.getPath() + "\\" + job.getPDFSource().getName() + "_"
							+ new Date().toString().replace(":", "_") + "___(screenCaptureGetLastPageNumber).jpg"));

					lastPageNumber = job.getLastPage();
					int check = Integer.parseInt(macroMethods.getLastPageNumber());

					if (lastPageNumber > check) {
						logger.warn("last page is superior to number of page");
						lastPageNumber = check;
					}
				}
				logger.info("last page : " + lastPageNumber);
				
				macroMethods.sendCloseWindow();

				currentPage = firstPageNumber;
				
				stop = (ServiceController.isStop() || Run.stopped);
				
				// Once a shape mismatch toggles it, the value carries over to later pages, and the
				// left rotation is reapplied each time the source is reopened.
				boolean rotatePageMode = false;

				while (currentPage <= lastPageNumber && !stop) {
					logger.info("page " + currentPage);
					try {
						// This reopens the stamp file and copies its page 1 after the first start,
						// any error or a five-page restart, which resets the clipboard to page 1.
						if(!pdfStampleIsOpen)
						{
							logger.info("loading first stamp");
							macroMethods.openPdf(stamp);
							macroMethods.sendFullScreen();
							macroMethods.goToPageNumber(1);
							macroMethods.sendFormMode();
							macroMethods.sendSelectAll();
							macroMethods.sendCopy();
							pdfStampleIsOpen = true;
							stamplePageInClipboard = 1;
						}
						if(!pdfIsOpen)
						{
							logger.info("loading pdf");
							macroMethods.openPdf(pdfSource);
							
							if(rotatePageMode)
							{
								macroMethods.sendLeftRotation();
								macroMethods.screenCapture(dim, new File(ServiceConfig.image.getPath() + "\\" + job.getPDFSource().getName() + "_"
										+ new Date().toString().replace(":", "_") + "_" + currentPage + "_(screenCaptureAfterLeftRotation).jpg"));
							}

							macroMethods.sendFullScreen();
							macroMethods.sendFormMode();

							pdfIsOpen = true;
						}

						macroMethods.goToPageNumber(currentPage);

						boolean stampleInsertionProcessEnd = false;
						// The loop repeats only after a rotation mismatch; the undo, the reopen
						// with toggled rotation and goToPageNumber set up a fresh search on the
						// same page.
						do // try loop when wrong page orientation
						{
							BufferedImage screen = macroMethods.screenCapture(dim, new File(ServiceConfig.image.getPath() + "\\" + job.getPDFSource().getName() + "_"
										+ new Date().toString().replace(":", "_") + "_" + currentPage + "_(screenCaptureForSearchProcess).jpg"));

							boolean stamplePlaceFound = false;
							int x = 0; // x position of the stample
							int y = 0; // y position of the stample
							int currentStamplePage = 1;
							// This is the best partial box so far, used when no stamp page finds a
							// fully free box; if every score is 0.0 it stays at 0,0 with stamp
							// page 1.
							int bestPlaceX = 0, bestPlaceY = 0, bestPlaceStamplePage = 1;
							double bestPlaceValue = 0.0;

							stop = (ServiceController.isStop() || Run.stopped);
							// Stamp pages are tried in order, and the first one with a fully free
							// box wins.
							while (currentStamplePage <= stampleLastPageNumber - 1 && !stamplePlaceFound && !stop) {

								logger.info("nbTryOnPage:" + nbTryOnPage);
								// A retry does not reset the counter, so the fifth pass throws
								// with retryMode false and the catch turns that into a retry.
								// Passes 6 to 10 then run, and the eleventh throws with retryMode
								// true, which records the page as failed.
								nbTryOnPage++;
								if (nbTryOnPage == 5) {
									retryMode = false;
									throw new ErrorException("78 : infinite loop first time", 1, new File(ServiceConfig.image.getPath() + "\\" + job.getPDFSource().getName() + "_"
											+ new Date().toString().replace(":", "_") + "_" + currentPage + "_(screenInfiniteLoopFirstTime).jpg"));
								}
								if (nbTryOnPage > 10) {
									retryMode = true;
									throw new ErrorException("79 : infinite loop in retry", 1, new File(ServiceConfig.image.getPath() + "\\" + job.getPDFSource().getName() + "_"
											+ new Date().toString().replace(":", "_") + "_" + currentPage + "_(screenInfiniteLoopInRetry).jpg"));
								}

								// im is a separate copy of the capture, so the red and green boxes
								// drawn for the log image leave the pixels that isFree reads
								// unchanged.
								ColorModel cm = screen.getColorModel();
								BufferedImage im = new BufferedImage(cm, screen.copyData(null),
										cm.isAlphaPremultiplied(), null);

								int width = (int) lTampon.get(currentStamplePage - 1).getRectangle().getWidth();
								int height = (int) lTampon.get(currentStamplePage - 1).getRectangle().getHeight();

								// The search starts at the bottom-right corner of the page, moves
								// left along a row, then moves up by ystep. x stays above 0 and y
								// stays above marge.
								y = screen.getHeight() - height - marge;

								stop = (ServiceController.isStop() || Run.stopped);

								while (y > marge && !stamplePlaceFound && !stop)
								{
									x = screen.getWidth() - width;

									while (x > 0 && !stamplePlaceFound && !stop) {
										// isFree scores the box; only exactly 1.0 counts as free,
										// and any other score is kept only if it beats the best so
										// far.
										double res = ServiceProcess.isFree(screen, new Rectangle(x, y, width, height));
										stamplePlaceFound = (res == 1.0);
										if (res > bestPlaceValue) {
											bestPlaceValue = res;
											bestPlaceX = x;
											bestPlaceY = y;
											bestPlaceStamplePage = currentStamplePage;
										}
										if (!stamplePlaceFound) {
											// Rejected boxes are drawn dotted in red, one pixel in
											// every 7, and the chosen box is drawn solid in green
											// below.
											for (int i = x; i < x + width; i += 7) {
												im.setRGB(i, y, 0xFF0000);
												im.setRGB(i, y + height - 1, 0xFF0000);
											}
											for (int i = y; i < y + height; i += 7) {
												im.setRGB(x, i, 0xFF0000);
												im.setRGB(x + width - 1, i, 0xFF0000);
											}

											// The step left depends on how free the tried box is.
											// With a 200 px wide stamp, a score of 0.0 jumps 200
											// px, a score below 0.5 jumps 100 px, and anything
											// else moves xstep (5 px).
											if (res == 0.0) {
												x -= width;
											} else if (res < 0.5) {
												x -= width / 2;
											} else {
												x -= xstep;
											}
										} else {

											for (int i = x; i < x + width; i++) {
												im.setRGB(i, y, 0x00FF00);
												im.setRGB(i, y + height - 1, 0x00FF00);
											}
											for (int i = y; i < y + height; i++) {
												im.setRGB(x, i, 0x00FF00);
												im.setRGB(x + width - 1, i, 0x00FF00);
											}

										}
									}
									// The row moves up only while nothing is found, so a found box
									// keeps its x and y for the paste.
									if (!stamplePlaceFound) {
										y -= ystep;
									}
								}
								// Moving to the next stamp page restarts the scan at the bottom
								// right with that page's size.
								if (!stamplePlaceFound) {
									currentStamplePage++;
									logger.info("no place found; using next stample " + currentStamplePage);
								}
								try {
									// One log image is written for each stamp page tried, and an
									// IOException here becomes error 08 for the page.
									ImageIO.write(im, "jpg", new File(ServiceConfig.image.getPath() + "\\"
											+ job.getPDFSource().getName() + "_" + new Date().toString().replace(":", "_")
											+ "_" + currentPage + "_(screenLogForSearch).jpg"));

								} catch (IOException e) {
									throw new ErrorException("08 : " + e.getMessage(), 1);
								}

								stop = (ServiceController.isStop() || Run.stopped);

							}
							// A stop before a place is found abandons the page unstamped.
							if (!stamplePlaceFound && stop)
								break;

							// The best partial box keeps both its position and its stamp page, so
							// the clipboard check below reloads that page if needed.
							if (!stamplePlaceFound) {
								x = bestPlaceX;
								y = bestPlaceY;
								currentStamplePage = bestPlaceStamplePage;
								logger.info("no place found; using best place and stample " + currentStamplePage);
							}

							// The source is saved and closed, the chosen stamp page is selected
							// and copied, and the source is reopened with the current rotation and
							// brought back to currentPage before pasting.
							if (currentStamplePage != stamplePageInClipboard) {
								logger.info("reload stample " + currentStamplePage);

								macroMethods.sendSave();
								macroMethods.sendCloseWindow();

								macroMethods.screenCapture(null,
										new File(ServiceConfig.image.getPath() + "\\" + job.getPDFSource().getName() + "_"
												+ new Date().toString().replace(":", "_")
												+ "___(screenCaptureGotoLastPageNumber).jpg"));

								macroMethods.goToPageNumber(currentStamplePage);
								macroMethods.sendSelectAll();
								macroMethods.sendCopy();
								stamplePageInClipboard = currentStamplePage;

								macroMethods.screenCapture(dim, new File(ServiceConfig.image.getPath() + "\\" + job.getPDFSource().getName() + "_"
										+ new Date().toString().replace(":", "_") + "_" + currentPage + "_(screenCaptureAfterChangeStample).jpg"));

								macroMethods.openPdf(pdfSource);
								if(rotatePageMode)
								{
									macroMethods.sendLeftRotation();
									macroMethods.screenCapture(dim, new File(ServiceConfig.image.getPath() + "\\" + job.getPDFSource().getName() + "_"
											+ new Date().toString().replace(":", "_") + "_" + currentPage + "_(screenCaptureAfterLeftRotation).jpg"));
								}
								
								macroMethods.sendFullScreen();
								macroMethods.sendFormMode();

								macroMethods.screenCapture(dim, new File(ServiceConfig.image.getPath() + "\\" + job.getPDFSource().getName() + "_"
										+ new Date().toString().replace(":", "_") + "_" + currentPage + "_(screenCaptureAfterReloadAfterStampleCopy).jpg"));

								macroMethods.goToPageNumber(currentPage);
							}

							// The captures before and after sendPaste let compareImages return the
							// box that the pasted stamp covers on screen.
							BufferedImage before = macroMethods.screenCapture(dim, new File(ServiceConfig.image.getPath() + "\\" + job.getPDFSource().getName() + "_"
									+ new Date().toString().replace(":", "_") + "_" + currentPage + "_(screenCaptureBeforePaste).jpg"));

							macroMethods.sendPaste();

							Rectangle position = ServiceProcess.compareImages(
									macroMethods.screenCapture(dim, new File(ServiceConfig.image.getPath() + "\\" + job.getPDFSource().getName() + "_"
											+ new Date().toString().replace(":", "_") + "_" + currentPage + "_(screenCaptureAfterPaste).jpg")),
									before,
									new File("Image/" + job.getPDFSource().getName() + "_"
											+ new Date().toString().replace(":", "_") + "_" + currentPage + "_"
											+ "_(CompareImagesAfterPaste).jpg"));

							// Width-to-height ratios of the pasted box and of the measured stamp
							// are compared. A 300x100 stamp (3.0) pasted as 100x300 (0.33) differs
							// by 2.67, above 1.5, so the paste is undone and the page is reopened
							// with the rotation toggled.
							double ratioInsertedStample = position.getWidth() / position.getHeight();
							double ratioOriginalStample = lTampon.get(currentStamplePage - 1).getRectangle().getWidth() / lTampon.get(currentStamplePage - 1).getRectangle().getHeight();

							if(Math.abs(ratioInsertedStample - ratioOriginalStample) > 1.5)
							{
								logger.info("wrong page rotation " + Math.abs(ratioInsertedStample
										- ratioOriginalStample));
								
								//remise en position de la page
								macroMethods.sendUndo();

								macroMethods.screenCapture(dim, new File(ServiceConfig.image.getPath() + "\\" + job.getPDFSource().getName() + "_"
										+ new Date().toString().replace(":", "_") + "_" + currentPage + "_(screenCaptureAfterReloadBeforeRemiseEnPosition).jpg"));

								macroMethods.sendSave();
								macroMethods.sendCloseWindow();

								// Toggling rather than setting lets a second mismatch turn
								// rotation back off.
								rotatePageMode = !rotatePageMode;
								
								macroMethods.openPdf(pdfSource);
								
								if(rotatePageMode)
								{
									macroMethods.sendLeftRotation();
									macroMethods.screenCapture(dim, new File(ServiceConfig.image.getPath() + "\\" + job.getPDFSource().getName() + "_"
											+ new Date().toString().replace(":", "_") + "_" + currentPage + "_(screenCaptureAfterLeftRotation).jpg"));
								}

								macroMethods.sendFullScreen();
								macroMethods.sendFormMode();

								macroMethods.screenCapture(dim, new File(ServiceConfig.image.getPath() + "\\" + job.getPDFSource().getName() + "_"
										+ new Date().toString().replace(":", "_") + "_" + currentPage + "_(screenCaptureAfterReloadAfterPaegRotation).jpg"));
								
								macroMethods.goToPageNumber(currentPage);
								
							}
							else
							{
								// Drags from the pasted box's centre to the centre of the chosen
								// box, both shifted by dim. With dim at (100,50), x=400, y=600 and
								// a 200x80 stamp, the target is (600,690).
								macroMethods.move(
										(int) position.getCenterX() + (int) dim.getX(),
										(int) position.getCenterY() + (int) dim.getY(),
										x + (int) dim.getX() + (int) lTampon.get(currentStamplePage - 1).getRectangle().getWidth() / 2,
										y + (int) dim.getY() + (int) lTampon.get(currentStamplePage - 1).getRectangle().getHeight() / 2);
		
								macroMethods.screenCapture(dim, new File(ServiceConfig.image.getPath() + "\\" + job.getPDFSource().getName() + "_"
										+ new Date().toString().replace(":", "_") + "_" + currentPage + "_(screenCaptureAfterReloadAfterMove).jpg"));
		
								stampleInsertionProcessEnd = true;
							}
						} while (!stampleInsertionProcessEnd);
						// The flag is still false here only when a stop broke out of the search,
						// so the page loop ends without saving this page.
						if (!stampleInsertionProcessEnd)
							break;

						// If the viewer shows a different page after the move, error 77 sends the
						// page into the retry path instead of saving it.
						int checkCurrentPage = Integer.parseInt(macroMethods.getCurrentPageNumber());
						if(currentPage != checkCurrentPage)
							throw new ErrorException("77 : wrong page number", 1, new File(ServiceConfig.image.getPath() + "\\" + job.getPDFSource().getName() + "_"
									+ new Date().toString().replace(":", "_") + "_" + currentPage + "_(screenCaptureAfterMove).jpg"));
						
						macroMethods.sendSave();
						
						macroMethods.screenCapture(dim, new File(ServiceConfig.image.getPath() + "\\" + job.getPDFSource().getName()
								+ currentPage + ".jpg"));

					
						currentPage++;
						pageProcessCount++;

						job.getResult().setPageProcessCount(pageProcessCount);
						
						job.getResult().setEndJobDateTime(new Date());
						job.getResult().save();
						
						retryMode = false;
						nbTryOnPage = 0;
						
						// currentPage has already been advanced, so starting from 1 the restart
						// follows pages 4, 9 and 14. Two save-and-close rounds, killAcrobat and
						// clearing both flags make the next pass reopen both files.
						if(currentPage % 5 == 0)
						{
							logger.info("close accrobat every 5 pages");

							macroMethods.sendSave();
							macroMethods.sendCloseWindow();
							
							macroMethods.screenCapture(dim, new File(ServiceConfig.image.getPath() + "\\" + job.getPDFSource().getName() + "_"
									+ new Date().toString().replace(":", "_") + "_" + currentPage + "_(screenCaptureAfterClosePdf).jpg"));
							
							macroMethods.sendSave();
							macroMethods.sendCloseWindow();
							
							macroMethods.screenCapture(dim, new File(ServiceConfig.image.getPath() + "\\" + job.getPDFSource().getName() + "_"
									+ new Date().toString().replace(":", "_") + "_" + currentPage + "_(screenCaptureAfterCloseStamp).jpg"));
	
							macroMethods.killAcrobat();
							
							pdfStampleIsOpen = false;
							pdfIsOpen = false;
							
							macroMethods.waitLowProcessorWithDelay();
	
						}
						
					} catch (ErrorException e) {
						logger.info("exception");
						logger.info(e.toString());
						// The viewer is killed and both flags are cleared, so the next pass
						// reopens the stamp file and the source; currentPage is unchanged, so the
						// same page is tried again.
						macroMethods.killAcrobat();
						pdfStampleIsOpen = false;
						pdfIsOpen = false;
						if (!retryMode) {
							logger.info("retry after exception");
							retryMode = true;

						} else {
							// pageErrorCount counts failed pages; pageProcessCount counts every page
							// handled, failed or not.
							pageErrorCount++;
							job.getResult().setPageErrorCount(pageErrorCount);

							if (e.isFile_Exist())
								job.getResult().addError(currentPage, e.getMessage(), e.getLevel(), e.getFile());
							else
								job.getResult().addError(currentPage, e.getMessage(), e.getLevel());

							// The failed page is also counted as processed, and the loop moves on
							// past it.
							pageProcessCount++;
							macroMethods.screenCapture(dim,
									new File(ServiceConfig.image.getPath() + "\\" + job.getPDFSource().getName() + currentPage + ".jpg"));
							
							currentPage++;
							
							job.getResult().setPageProcessCount(pageProcessCount);
							job.getResult().setEndJobDateTime(new Date());
							job.getResult().save();
							
							retryMode = false;
							nbTryOnPage = 0;
						}
					}
				
				} // while loop
				
				// After the loop, two save-and-close rounds like those of the five-page restart
				// run, without killing the viewer.
				macroMethods.sendSave();
				macroMethods.sendCloseWindow();
				
				macroMethods.screenCapture(dim, new File(ServiceConfig.image.getPath() + "\\" + job.getPDFSource().getName() + "_"
						+ new Date().toString().replace(":", "_") + "_" + currentPage + "_(screenCaptureAfterClosePdf).jpg"));
				
				macroMethods.sendSave();
				macroMethods.sendCloseWindow();
				
				macroMethods.screenCapture(dim, new File(ServiceConfig.image.getPath() + "\\" + job.getPDFSource().getName() + "_"
						+ new Date().toString().replace(":", "_") + "_" + currentPage + "_(screenCaptureAfterCloseStamp).jpg"));
				

			} catch (ErrorException e) {
				// An ErrorException from setup or from the closing steps lands here. It is
				// recorded against currentPage, which is still 0 if the page loop never started,
				// and is also stored as the general error.
				logger.info("exception");
				logger.info(e.toString());
				if (e.isFile_Exist())
					job.getResult().addError(currentPage, e.getMessage(), e.getLevel(), e.getFile());
				else
					job.getResult().addError(currentPage, e.getMessage(), e.getLevel());

				job.getResult().setGeneralError(e.getMessage());

				job.getResult().setEndJobDateTime(new Date());
				job.getResult().save();
			}
			// This saves again after the catch, so the result is written both when the job ends
			// normally and after the outer catch has already saved it.
			job.getResult().save();
		}

	}
	
	/**
	 * Returns the value from the last check or setStop call, whichever came later.
	 */
	public boolean isStop()
	{
		return stop;
	}
	
	public void setStop(boolean stop)
	{
		this.stop = stop;
	}
}
