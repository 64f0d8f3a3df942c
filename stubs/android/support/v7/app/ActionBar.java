// Stand-in for the support library's ActionBar, wrapping the platform ActionBar.
package android.support.v7.app;

/**
 * Each call forwards unchanged to the wrapped platform ActionBar.
 */
public class ActionBar {
    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    public void show() {
        bar.show();
    }

    public CharSequence getTitle() {
        return bar.getTitle();
    }

    public void setDisplayShowCustomEnabled(boolean enabled) {
        bar.setDisplayShowCustomEnabled(enabled);
    }

    public void setDisplayHomeAsUpEnabled(boolean enabled) {
        bar.setDisplayHomeAsUpEnabled(enabled);
    }

    public void setHomeButtonEnabled(boolean enabled) {
        bar.setHomeButtonEnabled(enabled);
    }

    public void setTitle(int titleId) {
        bar.setTitle(titleId);
    }
}
