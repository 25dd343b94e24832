/*
 * Drives the files list of a started main window: adding and dropping files, moving rows by drag,
 * removing and clearing, and remembering the list across windows. It checks the listed names and
 * which controls are shown or enabled. Each test starts with an emptied list.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.essex.core.EssexApp;
import com.sun.javafx.scene.input.DragboardHelper;
import com.sun.javafx.tk.Toolkit;

import javafx.scene.Node;
import javafx.scene.control.ListCell;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;

import org.junit.jupiter.api.Test;

public class FilesListTest extends TestApp
{
	private final BpmController controller = start();

	public FilesListTest()
	{
		run(controller.filesList::cleanUp);
	}

	private List<String> listed()
	{
		return listed(controller);
	}

	private List<String> listed(BpmController window)
	{
		return fx(() -> window.filesList.filesListData.stream().map(Object::toString).collect(Collectors.toList()));
	}

	private void add(File... files)
	{
		run(() -> {
			for (File file : files) {
				controller.filesList.addFileToList(file);
			}
		});
	}

	private void drop(Node target, Object gestureSource, List<File> files)
	{
		// Builds a dragboard holding the files and fires DRAG_DROPPED straight at the target,
		// skipping DRAG_OVER. A null gesture source stands for a desktop drop, and a list cell
		// stands for a row drag.
		run(() -> {
			Dragboard dragboard = DragboardHelper.createDragboard(Toolkit.getToolkit().createLocalClipboard());
			dragboard.setContent(Map.of(DataFormat.FILES, files));
			target.fireEvent(new DragEvent(DragEvent.DRAG_DROPPED, dragboard, 0, 0, 0, 0, TransferMode.MOVE, gestureSource, target, null));
		});
	}

	private ListCell<?> cell(int index)
	{
		return TestApp.<ListCell<?>>cell(controller.filesList, ".list-cell", cell -> cell.getIndex() == index);
	}

	@Test
	public void addedFilesAreListedAndEnableTheControls() throws Exception
	{
		// notes.txt needn't exist, since only its extension is checked and it fails that check.
		add(pdf("a.pdf", 1), new File(work, "notes.txt"));
		assertEquals(List.of("a.pdf"), listed());
		// choose_dir holds the folder of the last accepted file.
		assertEquals(work.getAbsolutePath(), EssexApp.settings.get("choose_dir"));
		assertTrue(fx(() -> !node("dragVbox").isVisible() && node("clickanddragLabel").isVisible()));
		assertFalse(fx(() -> node("clearTableBtn").isDisabled() || node("mergeBtn").isDisabled() || node("splitViewBtn").isDisabled()));
	}

	@Test
	public void droppedPdfFilesAreAddedAndOthersLeftOut() throws Exception
	{
		drop(node("dragVbox"), null, List.of(pdf("a.pdf", 1), new File(work, "notes.txt")));
		drop(controller.filesList, null, List.of(pdf("b.pdf", 1)));
		assertEquals(List.of("a.pdf", "b.pdf"), listed());
	}

	@Test
	public void rowDroppedOnAnotherRowMovesThere() throws Exception
	{
		add(pdf("a.pdf", 1), pdf("b.pdf", 1), pdf("c.pdf", 1));
		// Dropping row 2 on row 0 removes c and reinserts it at index 0.
		drop(cell(0), cell(2), List.of());
		assertEquals(List.of("c.pdf", "a.pdf", "b.pdf"), listed());
	}

	@Test
	public void removeTakesSelectedRowsAndClearEmptiesTheList() throws Exception
	{
		add(pdf("a.pdf", 1), pdf("b.pdf", 1), pdf("c.pdf", 1));
		// Rows 0 and 2 are selected, so only b remains after the remove.
		run(() -> controller.filesList.getSelectionModel().selectIndices(0, 2));
		click(node("removeItemBtn"));
		assertEquals(List.of("b.pdf"), listed());
		run(() -> controller.clearTable(null));
		assertEquals(List.of(), listed());
		assertTrue(fx(() -> node("dragVbox").isVisible() && node("mergeBtn").isDisabled() && node("splitViewBtn").isDisabled()));
	}

	@Test
	public void listIsRememberedWithoutDeletedFiles() throws Exception
	{
		File deleted = pdf("b.pdf", 1);
		add(pdf("c.pdf", 1), deleted, pdf("a.pdf", 1));
		deleted.delete();
		// A second window is started and its list read: the deleted b is skipped and the others
		// keep their order.
		assertEquals(List.of("c.pdf", "a.pdf"), listed(start()));
	}
}
