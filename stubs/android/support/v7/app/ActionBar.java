// Stand-in for the support library's ActionBar, wrapping the platform ActionBar. Its members keep
// the short names the screens call: a() show, b() title, c(boolean) custom view shown,
// a(boolean) home as up, b(boolean) home button enabled, a(int) title.
package android.support.v7.app;

public class ActionBar {
    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    public void a() {
        bar.show();
    }

    public CharSequence b() {
        return bar.getTitle();
    }

    public void c(boolean enabled) {
        bar.setDisplayShowCustomEnabled(enabled);
    }

    public void a(boolean enabled) {
        bar.setDisplayHomeAsUpEnabled(enabled);
    }

    public void b(boolean enabled) {
        bar.setHomeButtonEnabled(enabled);
    }

    public void a(int titleId) {
        bar.setTitle(titleId);
    }
}
