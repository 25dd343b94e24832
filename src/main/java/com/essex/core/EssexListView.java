/*
 * Keeps the files to merge in its own items list, filesListData, and calls the change handler
 * after every change to it. Files reach it through desktop drops, callers of addFileToList and the
 * saved settings, and each one passes the extension filter. The cells handle row drags and take
 * only drags whose source is a list cell, so desktop drops bubble up to the list's handlers.
 */
package com.essex.core;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.TransferMode;

/**
 * The list of files to merge: files are added from the chooser or dropped from the desktop, and rows are
 * reordered by dragging one onto another.
 */
public class EssexListView extends ListView<EssexListCellVal>
{
	private static final String filesListProp = "filesList";

	/**
	 * This is the same list getItems returns, so the listener sees every change; calling setItems
	 * would replace the list this field and the listener hold.
	 */
	public ObservableList<EssexListCellVal> filesListData = getItems();

	private String[] allowedExtensions = new String[0];
	private EssexListEvent onFilesListChange;

	public EssexListView()
	{
		filesListData.addListener((ListChangeListener<EssexListCellVal>) change -> {
			if (onFilesListChange != null) {
				onFilesListChange.handle();
			}
		});
		setOnDragOver(this::onDragOver);
		setOnDragDropped(this::onDragDropped);
		setCellFactory(listView -> createCell());
	}

	private ListCell<EssexListCellVal> createCell()
	{
		ListCell<EssexListCellVal> cell = new ListCell<EssexListCellVal>()
		{
			@Override
			protected void updateItem(EssexListCellVal item, boolean empty)
			{
				super.updateItem(item, empty);
				setText(empty || item == null ? null : item.toString());
			}
		};
		cell.setOnDragDetected(event -> {
			if (!cell.isEmpty()) {
				ClipboardContent content = new ClipboardContent();
				content.putString(cell.getItem().getFullName());
				cell.startDragAndDrop(TransferMode.MOVE).setContent(content);
				event.consume();
			}
		});
		// a row dragged from this list; files from the desktop go on to the list's own handlers
		cell.setOnDragOver(event -> {
			if (event.getGestureSource() instanceof ListCell && !cell.isEmpty()) {
				event.acceptTransferModes(TransferMode.MOVE);
				event.consume();
			}
		});
		cell.setOnDragDropped(event -> {
			if (event.getGestureSource() instanceof ListCell && !cell.isEmpty()) {
				// The dragged row is taken out before the insert at the target's index: with rows
				// a, b, c, dropping c on a gives c, a, b.
				EssexListCellVal moved = filesListData.remove(((ListCell<?>) event.getGestureSource()).getIndex());
				filesListData.add(cell.getIndex(), moved);
				event.setDropCompleted(true);
				event.consume();
			}
		});
		return cell;
	}

	public void setAllowedExtensions(String[] extensions)
	{
		allowedExtensions = extensions;
	}

	public void setOnFilesListChange(EssexListEvent handler)
	{
		onFilesListChange = handler;
	}

	public void addFileToList(File file)
	{
		String extension = EssexApp.getExtension(file.getName());
		for (String allowed : allowedExtensions) {
			// equalsIgnoreCase matches PDF as well as pdf and is false for a null extension.
			// Existence isn't checked here, and the same file may be added more than once.
			if (allowed.equalsIgnoreCase(extension)) {
				filesListData.add(new EssexListCellVal(file));
				// Each accepted file also becomes the remembered folder under choose_dir.
				EssexApp.settings.set("choose_dir", file.getAbsoluteFile().getParent());
				return;
			}
		}
		EssexApp.logger.debug("Skipped, not an allowed file: " + file);
	}

	public void onDragOver(DragEvent event)
	{
		if (event.getDragboard().hasFiles()) {
			event.acceptTransferModes(TransferMode.COPY);
			event.consume();
		}
	}

	public void onDragDropped(DragEvent event)
	{
		if (event.getDragboard().hasFiles()) {
			for (File file : event.getDragboard().getFiles()) {
				addFileToList(file);
			}
			event.setDropCompleted(true);
			event.consume();
		}
	}

	public void removeSelected()
	{
		// Works on a copy of the selection, since removing items changes the live selected list.
		filesListData.removeAll(new ArrayList<>(getSelectionModel().getSelectedItems()));
		getSelectionModel().clearSelection();
	}

	public void cleanUp()
	{
		filesListData.clear();
	}

	public void saveListInSettings()
	{
		List<String> paths = new ArrayList<>();
		for (EssexListCellVal val : filesListData) {
			paths.add(val.getFullName());
		}
		// Paths are joined with newlines and split on them again when loading, and files gone by
		// then are skipped.
		EssexApp.settings.set(filesListProp, String.join("\n", paths));
	}

	public void loadListFromSettings()
	{
		String saved = EssexApp.settings.get(filesListProp);
		if (saved != null && !saved.isEmpty()) {
			for (String path : saved.split("\n")) {
				File file = new File(path);
				if (file.exists()) {
					addFileToList(file);
				}
			}
		}
	}
}
