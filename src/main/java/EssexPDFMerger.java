/*
 * Merges PDFs with PDFBox. It first builds a list of parts, each a source file with either its
 * chosen pages or all of its pages. In split view the parts come from the tree's page items in
 * order, otherwise from the given files. It then imports each part's pages into one new document
 * and saves it to the result path. A demo run keeps only the first parts and stamps every page.
 * Unreadable files are logged and recorded in broken, and the merge goes on without them.
 * Interrupting the running thread stops the merge before it saves.
 */
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.essex.core.EssexApp;
import com.essex.core.EssexLanguageBroker;

import javafx.application.Platform;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

/**
 * Merges the listed files, or in split view the pages left in the tree, into one PDF.
 */
public class EssexPDFMerger
{
	private static final int demoFilesLimit = 2;

	public List<String> broken = new ArrayList<String>();

	private final BpmController controller;

	public EssexPDFMerger(BpmController controller)
	{
		this.controller = controller;
	}

	public List<String> getBroken()
	{
		return broken;
	}

	/**
	 * A stable id of the file's current content: its path, size and modification time.
	 */
	public static String getDocumentId(String path)
	{
		File file = new File(path);
		String key = file.getAbsolutePath() + "|" + file.length() + "|" + file.lastModified();
		return UUID.nameUUIDFromBytes(key.getBytes()).toString();
	}

	public void startMerge(String resultPath, List<String> files, boolean demo) throws IOException
	{
		// each part is a file and its pages, in merge order; null pages: all of them
		List<String> partFiles = new ArrayList<String>();
		List<List<Integer>> partPages = new ArrayList<List<Integer>>();
		if (controller.isSplitViewMode) {
			for (Object item : controller.getAllTreeItems(controller.treeView.getRoot())) {
				EssexTreeCellVal page = (EssexTreeCellVal) item;
				// Consecutive pages of the same file join one part, so a tree a:0, a:1, b:0, a:2
				// gives three parts: a [0, 1], b [0] and a [2]. Page numbers are 0-based, as
				// PDFBox's getPage expects.
				int last = partFiles.size() - 1;
				if (last < 0 || !partFiles.get(last).equals(page.getFullName())) {
					partFiles.add(page.getFullName());
					partPages.add(new ArrayList<Integer>());
					last++;
				}
				partPages.get(last).add(page.getPage());
			}
		} else {
			for (String file : files) {
				partFiles.add(file);
				partPages.add(null);
			}
		}
		// Demo mode merges at most demoFilesLimit parts, so in split view a file whose pages are
		// separated by another file's pages counts once for each run.
		int count = demo ? Math.min(demoFilesLimit, partFiles.size()) : partFiles.size();

		// the sources stay open until the result is saved, since imported pages refer to them
		List<PDDocument> sources = new ArrayList<PDDocument>();
		try (PDDocument result = new PDDocument()) {
			for (int i = 0; i < count; i++) {
				// Returning here skips the save, but the finally block still closes every loaded
				// source and the try closes the result.
				if (Thread.currentThread().isInterrupted()) {
					return;
				}
				String file = partFiles.get(i);
				try {
					PDDocument source = Loader.loadPDF(new File(file));
					sources.add(source);
					if (partPages.get(i) == null) {
						for (PDPage page : source.getPages()) {
							result.importPage(page);
						}
					} else {
						for (int page : partPages.get(i)) {
							result.importPage(source.getPage(page));
						}
					}
				} catch (IOException e) {
					EssexApp.logger.error("Broken PDF file: " + file + "; " + EssexApp.getStackTrace(e));
					broken.add(file);
				}
				// Progress advances for broken files too, so the bar still reaches count of count.
				showProgress(i + 1, count);
			}
			if (Thread.currentThread().isInterrupted()) {
				return;
			}
			if (demo) {
				for (PDPage page : result.getPages()) {
					markAsSample(result, page);
				}
			}
			result.save(resultPath);
		} finally {
			for (PDDocument source : sources) {
				source.close();
			}
		}
	}

	private void showProgress(final int done, final int count)
	{
		final String label = EssexLanguageBroker.getText("txt.mergingLbl", "Merging files: {0} of {1}", done, count);
		Platform.runLater(() -> {
			// count is at least 1 here, since showProgress is only called from inside the loop.
			controller.progressBar.setProgress((double) done / count);
			controller.progressBarLabel.setText(label);
		});
	}

	private void markAsSample(PDDocument document, PDPage page) throws IOException
	{
		PDRectangle box = page.getMediaBox();
		// Appending with a reset context wraps the page's existing content in a saved graphics
		// state, so that content's transforms don't move the stamp.
		try (PDPageContentStream stream = new PDPageContentStream(document, page, PDPageContentStream.AppendMode.APPEND, true, true)) {
			stream.beginText();
			stream.setNonStrokingColor(1f, 0f, 0f);
			// The font size and left offset are a fifth of the page width and the baseline sits at
			// half height: a 595 by 842 media box gives 119-point red text starting at x 119, y
			// 421.
			stream.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD), box.getWidth() / 5);
			stream.newLineAtOffset(box.getLowerLeftX() + box.getWidth() / 5, box.getLowerLeftY() + box.getHeight() / 2);
			stream.showText("sample");
			stream.endText();
		}
	}
}
