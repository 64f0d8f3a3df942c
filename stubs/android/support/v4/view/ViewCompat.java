// Stand-in for the support library's ViewCompat: c(view) asks the platform View for a redraw.
package android.support.v4.view;

import android.view.View;

public class ViewCompat {
    public static void c(View view) {
        view.postInvalidateOnAnimation();
    }
}
