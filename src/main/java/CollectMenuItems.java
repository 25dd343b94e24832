/*
 * Flattens a menu bar into one list by walking each top menu depth first: every item comes before
 * its children, so a menu precedes its submenus' items, and plain items end the recursion.
 */
import java.util.ArrayList;

import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;

public class CollectMenuItems
{
	/**
	 * Every Menu and MenuItem of the bar, submenus included.
	 */
	public static ArrayList<MenuItem> getAll(MenuBar menuBar)
	{
		ArrayList<MenuItem> items = new ArrayList<MenuItem>();
		for (Menu menu : menuBar.getMenus()) {
			collect(menu, items);
		}
		return items;
	}

	private static void collect(MenuItem item, ArrayList<MenuItem> items)
	{
		items.add(item);
		if (item instanceof Menu) {
			for (MenuItem child : ((Menu) item).getItems()) {
				collect(child, items);
			}
		}
	}
}
