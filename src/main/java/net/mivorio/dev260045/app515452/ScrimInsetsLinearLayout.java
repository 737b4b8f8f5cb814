/*
 * Linear layout that paints a scrim drawable over the system-window inset areas. It reads the
 * scrim from the same styleable as the frame variant, at index 0, and keeps drawing off until
 * insets arrive. fitSystemWindows copies and consumes the insets, turns drawing on only when a
 * scrim exists and posts an invalidate. draw then paints four strips over the children, and the
 * scrim's callback is set while attached.
 */
package net.mivorio.dev260045.app515452;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout
{

    private InsetsCallback insetsCallback;
    private Drawable scrim;
    /**
     * Created in both constructors before initAttributes runs, and reused by every draw call.
     */
    private Rect tempBounds;
    private Rect insets;

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        tempBounds = new Rect();
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        tempBounds = new Rect();
        initAttributes(context, attrs, defStyleAttr);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr)
    {
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyleAttr, 0);
        if (attributes == null)
            return;
        scrim = attributes.getDrawable(0);
        attributes.recycle();
        // Nothing is drawn until fitSystemWindows runs.
        setWillNotDraw(true);
    }

    public void draw(Canvas canvas)
    {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrim != null)
        {
            // Saving the canvas and restoring it to this count undoes the scroll translation once
            // the strips are painted.
            int sc = canvas.save();
            canvas.translate(getScrollX(), getScrollY());
            // Full-width strips cover the top and bottom insets; the left and right strips run
            // only between them. For example, with height 1920, top 63 and bottom 126, they span y
            // 63–1794.
            tempBounds.set(0, 0, width, insets.top);
            scrim.setBounds(tempBounds);
            scrim.draw(canvas);
            tempBounds.set(0, height - insets.bottom, width, height);
            scrim.setBounds(tempBounds);
            scrim.draw(canvas);
            tempBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrim.setBounds(tempBounds);
            scrim.draw(canvas);
            tempBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrim.setBounds(tempBounds);
            scrim.draw(canvas);
            canvas.restoreToCount(sc);
        }
    }

    protected boolean fitSystemWindows(Rect insets)
    {
        // A copy is kept; returning true stops the insets from being passed on to children.
        this.insets = new Rect(insets);
        setWillNotDraw(scrim == null);
        ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Lets an animated or changing scrim invalidate this view; the callback is cleared on
        // detach.
        if (scrim != null)
            scrim.setCallback(this);
    }

    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        if (scrim != null)
            scrim.setCallback(null);
    }

    public void setOnInsetsCallback(InsetsCallback insetsCallback)
    {
        this.insetsCallback = insetsCallback;
    }

    public interface InsetsCallback
    {
    }
}
