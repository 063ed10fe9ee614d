/*
 * Deferred menu action. It first closes the presenter held by the optional owner while menu
 * callbacks are suppressed. It then opens the item's submenu through the presenter, but only if
 * the item is enabled and has one.
 */
package unnamed;

public final class MenuRunnable implements Runnable {
    public final MenuHost menuHost;
    public final MenuItemOwner menuItemOwner;
    public final MenuItemImpl menuItem;
    public final MenuPresenter menuPresenter;

    public MenuRunnable(MenuHost menuRunnable, MenuItemOwner presenter, MenuItemImpl method, MenuPresenter activity) {
        this.menuHost = menuRunnable;
        this.menuItemOwner = presenter;
        this.menuItem = method;
        this.menuPresenter = activity;
    }

    @Override
    public final void run() {
        MenuBuilder menu = (MenuBuilder)menuHost.menuBuilder;
        MenuItemOwner presenter = this.menuItemOwner;
        if (presenter != null) {
            // The flag is raised only around close(false), so closing fires no menu callbacks, and
            // it is cleared right after.
            menu.suppressCallbacks = true;
            presenter.presenter.close(false);
            menu.suppressCallbacks = false;
        }
        MenuItemImpl method = menuItem;
        // A disabled item, or one without a submenu, stops here after the close.
        if (!method.isEnabled() || !method.hasSubMenu()) {
            return;
        }
        menuPresenter.openSubMenu(method, null, 4);
    }
}
