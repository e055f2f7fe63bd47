import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;

/**
 * Makes the tests' input: a job file, a PDF with text on part of each page and a stamp file.
 */
public class TestFiles {

	/**
	 * The shipped settings, with the paths made right for the tests' working folder target/test-run.
	 */
	static void settings() throws Exception {
		Files.writeString(Path.of("settings.properties"),
				Files.readString(Path.of("../../run/settings.properties")).replace("../", "../../"));
		ServiceConfig.load(new File("settings.properties"));
	}

	/**
	 * Pages of text lines in their top part; page 2 is full of text but for a blank area at its
	 * bottom right that only the smaller stamps fit; page 3 is rotated; page 4 has no blank area.
	 */
	static void source(File file, int pages) throws Exception {
		try (PDDocument pdf = new PDDocument()) {
			for (int i = 1; i <= pages; i++) {
				PDPage page = new PDPage(PDRectangle.A4);
				page.setRotation(i == 3 ? 90 : 0);
				pdf.addPage(page);
				try (PDPageContentStream content = new PDPageContentStream(pdf, page)) {
					content.setFont(new PDType1Font(Standard14Fonts.FontName.COURIER), 12);
					for (int y = i == 4 ? 835 : 800; y > (i == 2 ? 20 : i == 4 ? 5 : 400); y -= 12) {
						content.beginText();
						content.newLineAtOffset(30, y);
						content.showText("Page " + i + " text line " + "Mx".repeat(i == 2 && y < 160 ? 16 : 29));
						content.endText();
					}
				}
			}
			pdf.save(file);
		}
	}

	/**
	 * A stamp file: one text field a page with the five parameters, largest first, then a blank page.
	 */
	static void stamp(File file) throws Exception {
		try (PDDocument pdf = new PDDocument()) {
			PDAcroForm form = new PDAcroForm(pdf);
			PDResources resources = new PDResources();
			resources.put(COSName.getPDFName("Helv"), new PDType1Font(Standard14Fonts.FontName.HELVETICA));
			form.setDefaultResources(resources);
			form.setDefaultAppearance("/Helv 0 Tf 0 g");
			pdf.getDocumentCatalog().setAcroForm(form);
			int[][] sizes = { { 270, 90 }, { 170, 60 }, { 120, 45 }, { 100, 40 }, { 80, 30 }, { 60, 25 } };
			for (int i = 0; i < sizes.length; i++) {
				PDPage page = new PDPage(PDRectangle.A4);
				pdf.addPage(page);
				PDTextField field = new PDTextField(form);
				field.setPartialName("stamp" + i);
				field.setMultiline(true);
				field.getCOSObject().setString(COSName.V, "##Parameter1## ##Parameter2##\n##Parameter3##\n##Parameter4## ##Parameter5##");
				field.getWidgets().get(0).setRectangle(new PDRectangle(200, 400, sizes[i][0], sizes[i][1]));
				field.getWidgets().get(0).setPage(page);
				page.getAnnotations().add(field.getWidgets().get(0));
				form.getFields().add(field);
			}
			pdf.addPage(new PDPage(PDRectangle.A4));
			pdf.save(file);
		}
	}

	static void job(File file, File source, File stamp, String lastPage) throws Exception {
		Files.writeString(file.toPath(), "<job PDFSource=\"" + source + "\" PDFStamp=\"" + stamp + "\" startPage=\"1\""
				+ (lastPage == null ? "" : " lastPage=\"" + lastPage + "\"")
				+ " parameter1=\"ACME\" parameter2=\"Invoice 42\" parameter3=\"2026-12-17\" parameter4=\"Paid\" parameter5=\"Bob\"/>");
	}
}
