/**
 * One menu: its title text, its items, how many of them are used, and the mode that selects the
 * scene paintMenu draws behind it. parent is the menu that back returns to.
 */
class Menu {

    int titleId;
    MenuItem[] items;
    int count;
    int mode;
    int selected;
    Menu parent;

    /**
     * selected starts at 0 and parent at null; the caller links parent.
     */
    public Menu(int titleId, MenuItem[] items, int count, int mode) {
        this.titleId = titleId;
        this.items = items;
        this.count = count;
        this.mode = mode;
    }
}
