/**
 * An item of the split view's tree: the root, a file, or one page of a file.
 */
public class EssexTreeCellVal
{
	public boolean isFolder;

	private final String name;
	private String fullName;
	private int page;

	/**
	 * Items made only with this constructor have no fullName and page 0.
	 */
	public EssexTreeCellVal(String name, boolean isFolder)
	{
		this.name = name;
		this.isFolder = isFolder;
	}

	public EssexTreeCellVal(String name, String fullName, int page, boolean isFolder)
	{
		this(name, isFolder);
		this.fullName = fullName;
		this.page = page;
	}

	public String getFullName()
	{
		return fullName;
	}

	/**
	 * The 0-based page index.
	 */
	public int getPage()
	{
		return page;
	}

	public String toString()
	{
		return name;
	}
}
