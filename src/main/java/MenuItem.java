/**
 * One menu row: its text id, the action flag bits that runItemAction checks, a parameter for the
 * action, and the submenu that flag 4 enters.
 */
class MenuItem {

    int textId;
    int flags;
    int param;
    Menu submenu;
    /**
     * The constructor does not set this, so it starts false.
     */
    boolean disabled;

    public MenuItem(int textId, int flags, int param, Menu submenu) {
        this.textId = textId;
        this.flags = flags;
        this.param = param;
        this.submenu = submenu;
    }
}
