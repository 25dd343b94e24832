/*
 * Calls EssexPDFMerger.startMerge directly on the test thread with small PDFs built by
 * TestApp.pdf, then loads the saved file with PDFBox to count its pages and text. Each test
 * instance starts a fresh window to serve as the merger's controller. Demo mode follows the
 * licence, which the test server never activates. The tests cover sampling, a broken input,
 * cancellation by interrupt and the file lock check.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;

import com.essex.core.EssexApp;
import com.essex.core.EssexLicense;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;

public class MergeTest extends TestApp
{
	private final BpmController controller = start();
	private final File result = new File(work, "Merged PDF.pdf");
	private final boolean demo = !EssexLicense.getInstance().isActivated();

	@Test
	public void demoMergesTheFirstTwoFilesMarkedAsSample() throws IOException
	{
		List<String> files = List.of(pdf("a.pdf", 1).getPath(), pdf("b.pdf", 2).getPath(), pdf("c.pdf", 4).getPath());
		new EssexPDFMerger(controller).startMerge(result.getPath(), files, demo);
		try (PDDocument merged = Loader.loadPDF(result)) {
			// Inputs of 1, 2 and 4 pages give 3 pages in demo, so only a.pdf and b.pdf are merged
			// and each page carries the word sample; split with limit -1 keeps trailing empty
			// pieces, so the piece count minus one is the number of times the word occurs.
			assertEquals(3, merged.getNumberOfPages());
			assertEquals(3, new PDFTextStripper().getText(merged).split("sample", -1).length - 1);
		}
		// The label counts files, not pages, and may change after startMerge returns, hence
		// waitFor.
		waitFor(() -> controller.progressBarLabel.getText().equals("Merging files: 2 of 2"));
	}

	@Test
	public void brokenFileIsNamedAndTheOthersMerged() throws IOException
	{
		File broken = new File(work, "broken.pdf");
		Files.writeString(broken.toPath(), "no PDF");
		EssexPDFMerger merger = new EssexPDFMerger(controller);
		// The text file fails to load and getBroken reports it by the path as given, while a.pdf's
		// two pages are still saved.
		merger.startMerge(result.getPath(), List.of(broken.getPath(), pdf("a.pdf", 2).getPath()), demo);
		assertEquals(List.of(broken.getPath()), merger.getBroken());
		try (PDDocument merged = Loader.loadPDF(result)) {
			assertEquals(2, merged.getNumberOfPages());
		}
	}

	@Test
	public void cancelledMergeSavesNothing() throws IOException
	{
		result.delete();
		// The interrupt flag set before the call counts as a cancelled run; Thread.interrupted
		// clears it afterwards so it cannot reach later code on this thread.
		Thread.currentThread().interrupt();
		try {
			new EssexPDFMerger(controller).startMerge(result.getPath(), List.of(pdf("a.pdf", 1).getPath()), demo);
		} finally {
			Thread.interrupted();
		}
		assertFalse(result.exists());
	}

	@Test
	public void targetLockedByAnotherProcessIsFound() throws IOException
	{
		File target = pdf("locked.pdf", 1);
		// The lock is held by this JVM; isFileLocked must report true while it is held and false
		// once the try block releases it.
		try (FileChannel channel = FileChannel.open(target.toPath(), StandardOpenOption.WRITE); FileLock lock = channel.lock()) {
			assertTrue(EssexApp.isFileLocked(target));
		}
		assertFalse(EssexApp.isFileLocked(target));
	}
}
