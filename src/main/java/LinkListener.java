/**
 * Callbacks from a MenuScreen2: an entry chosen, by its index and id, and the menu hidden.
 */
public interface LinkListener {
	public void onSelect(MenuScreen2 menu, int selectedIndex, int id);

	public void onHide();
}
