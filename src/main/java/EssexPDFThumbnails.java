import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import com.sun.pdfview.PDFFile;
import com.sun.pdfview.PDFPage;

/**
 * Page thumbnails, rendered once into a cache folder under java.io.tmpdir.
 */
public class EssexPDFThumbnails
{
	private static final int thumbnailSize = 400;
	private static final File cacheDir = new File(System.getProperty("java.io.tmpdir"), "pdfmerger-thumbnails");

	public static File getThumbnailFile(String documentId, int page)
	{
		return new File(cacheDir, documentId + "_" + page + ".png");
	}

	/**
	 * Renders every page of the file that has no thumbnail yet; pdf-renderer counts pages from 1.
	 */
	public static void prepareFileThumbnails(PDFFile pdfFile, String documentId) throws IOException
	{
		// An already existing folder is fine; the result of mkdirs is not checked.
		cacheDir.mkdirs();
		for (int i = 0; i < pdfFile.getNumPages(); i++) {
			// Names use the 0-based index, as EssexTreeCellVal.getPage does, while pdf-renderer is
			// given i + 1.
			File thumbnail = getThumbnailFile(documentId, i);
			if (!thumbnail.exists()) {
				PDFPage page = pdfFile.getPage(i + 1, true);
				// The longer side becomes 400 pixels: a 600x800 page gives a 300x400 image.
				double scale = thumbnailSize / Math.max(page.getWidth(), page.getHeight());
				RenderedImage image = (RenderedImage) page.getImage((int) (page.getWidth() * scale), (int) (page.getHeight() * scale), page.getBBox(), null, true, true);
				ImageIO.write(image, "png", thumbnail);
			}
		}
	}
}
