// Stand-in for the support library's MenuItemCompat: b(item) shows a progress view on the menu
// item (its action view), a(item) takes it away again.
package android.support.v4.view;

import android.view.MenuItem;

public class MenuItemCompat {
    public static void b(MenuItem item) {
        item.setActionView(net.calsazo.abdulbasitmujawwadmp3.R.layout.menu_item_progress);
    }

    public static void a(MenuItem item) {
        item.setActionView(null);
    }
}
