/*
 * Checks the split view, which lists each readable file with its pages as a tree. The constructor
 * runs before every test: it fills the file list with a three-page a.pdf, a text file named
 * broken.pdf and a one-page b.pdf, then clicks the split button and waits for split mode. tree
 * flattens the tree into file and page names for comparison. Tests act on the tree through
 * TestApp's FX-thread helpers. The removal test merges what is left and identifies pages by width,
 * since TestApp.pdf makes page i 200 plus i wide.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;

import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.jupiter.api.Test;

public class SplitViewTest extends TestApp
{
	/**
	 * Field initialisers run before the constructor body, so the window exists when the file list
	 * is filled.
	 */
	private final BpmController controller = start();

	public SplitViewTest() throws IOException
	{
		File broken = new File(work, "broken.pdf");
		Files.writeString(broken.toPath(), "no PDF");
		File a = pdf("a.pdf", 3);
		File b = pdf("b.pdf", 1);
		run(() -> {
			// The list is cleared first so that it holds exactly these three files, in this order.
			controller.filesList.cleanUp();
			for (File file : new File[]{a, broken, b}) {
				controller.filesList.addFileToList(file);
			}
		});
		click(node("splitViewBtn"));
		waitFor(() -> controller.isSplitViewMode);
	}

	/** The tree's texts: each file followed by its pages. */
	private List<String> tree()
	{
		List<String> names = new ArrayList<String>();
		// Items are read as raw TreeItem because only the text of each value is needed, such as a
		// or a_0.
		for (Object file : controller.treeView.getRoot().getChildren()) {
			names.add(((TreeItem<?>) file).getValue().toString());
			for (Object page : ((TreeItem<?>) file).getChildren()) {
				names.add(((TreeItem<?>) page).getValue().toString());
			}
		}
		return names;
	}

	@Test
	public void splitShowsThePagesOfEachReadableFile()
	{
		// broken.pdf gets no entry, and each page is named after its file plus a zero-based index.
		assertEquals(List.of("a", "a_0", "a_1", "a_2", "b", "b_0"), fx(this::tree));
		assertTrue(fx(() -> node("thumbnailSize").isVisible() && node("thumbnailLabel").isVisible() && node("removePageBtn").isVisible()));
	}

	@Test
	public void splittingAgainChangesTheShownTreeOnTheFxThreadOnly()
	{
		List<String> otherThreads = Collections.synchronizedList(new ArrayList<String>());
		// Any change to the root's children made outside the FX thread during the second split
		// adds that thread's name, so the list must stay empty.
		run(() -> controller.treeView.getRoot().getChildren().addListener((ListChangeListener<Object>) change -> {
			if (!Platform.isFxApplicationThread()) {
				otherThreads.add(Thread.currentThread().getName());
			}
		}));
		click(node("splitViewBtn"));
		// The wait assumes the button stays disabled until the split has finished.
		waitFor(() -> !node("splitViewBtn").isDisabled());
		assertEquals(List.of("a", "a_0", "a_1", "a_2", "b", "b_0"), fx(this::tree));
		assertEquals(List.of(), otherThreads);
	}

	@Test
	public void pointerOverAPageShowsItsPreview()
	{
		// cell waits until the tree shows a cell with the text a_1, because cells exist only once
		// they are laid out.
		TreeCell<?> cell = cell(controller.treeView, ".tree-cell", (TreeCell<?> node) -> "a_1".equals(node.getText()));
		ImageView preview = node("imageView");
		mouse(cell, MouseEvent.MOUSE_ENTERED);
		// getFitWidth only counts while an image is set; otherwise 0 fails the check, so this
		// proves a preview 200 wide is showing, with its left anchor at 400.
		assertEquals(200.0, fx(() -> preview.getImage() != null ? preview.getFitWidth() : 0));
		assertEquals(400.0, AnchorPane.getLeftAnchor(preview));
		mouse(cell, MouseEvent.MOUSE_EXITED);
		// Leaving the cell clears the image.
		assertNull(fx(preview::getImage));
	}

	@Test
	public void removedPagesAreLeftOutOfTheMerge() throws IOException
	{
		run(() -> {
			for (Object file : controller.treeView.getRoot().getChildren()) {
				// a_0 and b_0 are both selected, and the check below expects both to be removed
				// together.
				controller.treeView.getSelectionModel().select(((TreeItem<?>) file).getChildren().get(0));
			}
		});
		click(node("removePageBtn"));
		assertEquals(List.of("a", "a_1", "a_2", "b"), fx(this::tree));

		File result = new File(work, "pages.pdf");
		// Merges in demo mode; the widths 201 and 202 are a_1 and a_2, and b adds nothing because
		// its only page was removed.
		new EssexPDFMerger(controller).startMerge(result.getPath(), controller.filesListToStringList(), true);
		List<Float> widths = new ArrayList<Float>();
		try (PDDocument merged = Loader.loadPDF(result)) {
			for (PDPage page : merged.getPages()) {
				widths.add(page.getMediaBox().getWidth());
			}
		}
		assertEquals(List.of(201f, 202f), widths);
	}

	@Test
	public void clearTakesTheTreeAway()
	{
		// Called with null; afterwards split mode is off and the tree is no longer attached to a
		// parent.
		run(() -> controller.clearTable(null));
		assertFalse(fx(() -> controller.isSplitViewMode || controller.treeView.getParent() != null));
	}
}
