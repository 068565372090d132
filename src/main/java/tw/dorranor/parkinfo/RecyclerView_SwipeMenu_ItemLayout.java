/*
 * Lays out a horizontal row so that the first child spans the row's full width and the second sits
 * just past its right edge, off screen until the row scrolls. Once a drag passes 10 px the row
 * intercepts the touches. onTouchEvent then scrolls the row between 0 and the menu's width, and on
 * release it settles open or closed through setOpen. setOpen tells every SwipeListener only when
 * the state actually changes. A tap that barely moves on a closed row becomes performClick.
 */
package tw.dorranor.parkinfo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * A row whose first child fills the width and whose second child, the menu_layout, lies to its
 * right. Dragging left swipes the menu open; a release past half its width opens it, else closes.
 */
public class RecyclerView_SwipeMenu_ItemLayout extends LinearLayout {

    /**
     * Listeners are called in the order they were added, and none are ever removed.
     */
    private final ArrayList<SwipeListener> swipeListeners = new ArrayList<>();
    /**
     * downX is where the gesture began and is used for the 10 px tap-or-drag test; lastX is the
     * previous event's x and is used for step-by-step scrolling.
     */
    private float downX, lastX;
    /**
     * Changed only in setOpen, so listeners fire once for each real change.
     */
    private boolean isOpen = false;

    public RecyclerView_SwipeMenu_ItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void addSwipeListener(SwipeListener swipeListener) {
        swipeListeners.add(swipeListener);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        View content = getChildAt(0);
        // Remeasures the content at exactly the row's measured size, so it fills the full width
        // even though it shares the LinearLayout with the menu.
        content.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        getChildAt(0).layout(0, 0, width, b - t);
        View menu = getChildAt(1);
        // The menu starts at x = width, so a scrollX equal to its width shows all of it; a width
        // of 1080 and a menu of 200 place the menu at 1080..1280.
        menu.layout(width, 0, width + menu.getMeasuredWidth(), b - t);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = lastX = event.getX();
        }
        // Only moves of more than 10 px are taken from the children, so taps still reach them;
        // downX is recorded here because the row may never receive that down itself.
        return event.getAction() == MotionEvent.ACTION_MOVE && Math.abs(event.getX() - downX) > 10;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A GONE menu counts as width 0, which pins the scroll at 0 and keeps the row closed.
        int menuWidth = getChildAt(1).getVisibility() == GONE ? 0 : getChildAt(1).getMeasuredWidth();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                return true;
            case MotionEvent.ACTION_MOVE:
                // Keeps the list from taking the gesture over while the row is being dragged.
                getParent().requestDisallowInterceptTouchEvent(true);
                // lastX - x is positive when the finger moves left. With scrollX 50, lastX 300 and
                // x 260, the row scrolls to 90, clamped to 0..menuWidth.
                scrollTo(Math.max(0, Math.min(menuWidth, getScrollX() + (int) (lastX - event.getX()))), 0);
                lastX = event.getX();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A release within 10 px of the down on a closed row counts as a tap; on an open
                // row the same tap only closes it.
                if (Math.abs(event.getX() - downX) <= 10 && !isOpen) {
                    performClick();
                }
                // Settles at the halfway point: with a 200 px menu, a scrollX of 101 opens and 100
                // closes, and a zero-width menu always closes.
                setOpen(getScrollX() * 2 > menuWidth && menuWidth > 0);
                return true;
        }
        return false;
    }

    void setOpen(boolean open) {
        // The scroll is applied even when the state does not change, so a partly dragged row still
        // snaps to one end.
        scrollTo(open ? getChildAt(1).getMeasuredWidth() : 0, 0);
        if (open != isOpen) {
            isOpen = open;
            for (SwipeListener swipeListener : swipeListeners) {
                if (open) {
                    swipeListener.onSwipeOpen(this);
                } else {
                    swipeListener.onSwipeClose(this);
                }
            }
        }
    }

    public interface SwipeListener {
        void onSwipeOpen(RecyclerView_SwipeMenu_ItemLayout layout);

        void onSwipeClose(RecyclerView_SwipeMenu_ItemLayout layout);
    }
}
