/*
 * Tree cells for the split view that show a page's cached thumbnail while the pointer is over a
 * page row and hide it when the pointer leaves.
 */
import java.io.File;

import javafx.scene.control.TreeCell;
import javafx.scene.image.Image;

/**
 * A cell of the split view's tree; the pointer over a page shows the page's thumbnail.
 */
public class EssexTreeCell extends TreeCell<EssexTreeCellVal>
{
	public EssexTreeCell(final BpmController controller)
	{
		setOnMouseEntered(event -> {
			EssexTreeCellVal val = getItem();
			if (val != null && !val.isFolder) {
				// The id is recomputed from the file's current size and modification time, so a
				// file changed since its thumbnails were rendered finds none and nothing is shown.
				File thumbnail = EssexPDFThumbnails.getThumbnailFile(EssexPDFMerger.getDocumentId(val.getFullName()), val.getPage());
				if (thumbnail.exists()) {
					controller.setImageView(new Image(thumbnail.toURI().toString()), event);
				}
			}
		});
		setOnMouseExited(event -> controller.clearImageView());
	}

	@Override
	protected void updateItem(EssexTreeCellVal item, boolean empty)
	{
		super.updateItem(item, empty);
		setText(empty || item == null ? null : item.toString());
	}
}
