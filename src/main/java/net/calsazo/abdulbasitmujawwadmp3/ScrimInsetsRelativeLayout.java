/*
 * Paints a scrim drawable over the edge strips of this relative layout that system windows cover,
 * in the same way as the frame and linear variants. readAttributes supplies the drawable and
 * fitSystemWindows stores the insets and schedules a redraw. draw paints four strips after the
 * children, so the scrim sits above them.
 */
package net.calsazo.abdulbasitmujawwadmp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout{
    private Drawable scrim;
    private Rect insets;
    private Rect scrimBounds = new Rect();
    private InsetsCallback insetsCallback;

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs, defStyleAttr);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        // Uses the ScrimInsetsFrameLayout styleable, so the scrim layouts share one attribute set.
        // insetForeground is the scrim drawable.
        TypedArray styledAttributes = context.obtainStyledAttributes(attrs,
                R.styleable.ScrimInsetsFrameLayout, defStyleAttr, 0);
        if (styledAttributes == null)
            return;
        scrim = styledAttributes.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        styledAttributes.recycle();
        // Self-drawing starts disabled and is enabled by fitSystemWindows only when a scrim
        // exists.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int w = getWidth();
        int h = getHeight();
        if ((insets != null) && scrim != null) {
            int saveCount = canvas.save();
            // Shifting by the scroll position keeps the strips on the visible edges, and
            // restoreToCount undoes the shift.
            canvas.translate(getScrollX(), getScrollY());
            // Top.
            scrimBounds.set(0, 0, w, insets.top);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);
            // Bottom.
            scrimBounds.set(0, h - insets.bottom, w, h);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);
            // Left.
            scrimBounds.set(0, insets.top, insets.left, h - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);
            // Right.
            scrimBounds.set(w - insets.right, insets.top, w, h - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);
            canvas.restoreToCount(saveCount);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // The insets are copied and super is not called, so the padding is untouched. Returning
        // true consumes the insets.
        this.insets = new Rect(insets);
        setWillNotDraw(scrim == null);
        ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The callback lets the scrim request redraws of this view while it is attached. It is
        // removed on detach.
        if (scrim != null)
            scrim.setCallback(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrim != null)
            scrim.setCallback(null);
    }

    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public interface InsetsCallback {

    }
}
