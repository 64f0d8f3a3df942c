// Stand-in for the support library's LinearLayoutManager: scrolls and reads the position of the
// RecyclerView stand-in's platform ListView.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public LinearLayoutManager(Context context) {
    }

    public void scrollToPosition(final int position) {
        // Before setLayoutManager links a RecyclerView, this does nothing, whereas the support
        // library keeps the position pending for the next layout.
        if (recyclerView != null) {
            final ListView list = recyclerView.listView;
            list.setSelection(position);
            // As RecyclerView keeps a pending scroll: a ListView's first layout after a data
            // change fills from the top, so the position is applied again after that layout.
            list.post(new Runnable() {
                @Override
                public void run() {
                    list.setSelection(position);
                }
            });
        }
    }

    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView == null)
            return RecyclerView.NO_POSITION;
        ListView list = recyclerView.listView;
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (child.getTop() >= list.getPaddingTop()
                    && child.getBottom() <= list.getHeight() - list.getPaddingBottom())
                return list.getFirstVisiblePosition() + i;
        }
        return RecyclerView.NO_POSITION;
    }
}
