/*
 * Reserves space after each RecyclerView child and draws a divider drawable in it. For a vertical
 * list that is a horizontal line under each row; for a horizontal list it is a vertical line to
 * the right of each item. The constructor settles the divider, orientation and last-line mode
 * once. getItemOffsets sizes the gap from the divider's intrinsic size, and onDraw paints in that
 * gap, trimmed by the two padding sizes.
 */
package tw.dorranor.parkinfo;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

public class RecyclerView_Decoration_LinearLayoutManager extends RecyclerView.ItemDecoration {
    public static final int HORIZONTAL_LIST = LinearLayout.HORIZONTAL;
    public static final int VERTICAL_LIST = LinearLayout.VERTICAL;

    /**
     * Theme attribute read when no divider is passed, so the theme's list divider is the default.
     */
    public static final int[] ATRRS = new int[]
            {   android.R.attr.listDivider  };

    public static final int NOT_PADDING = 0;

    /**
     * LAST_NOT_SHOW is subtracted from the child count when drawing, which skips the last attached
     * child; its offset is still reserved.
     */
    public static final int LAST_SHOW = 0;
    public static final int LAST_NOT_SHOW = 1;

    private int LeftTop_padding_size = 0;
    private int RightBottom_padding_size = 0;
    private int mDivider_padding_type = 0;

    private int lastline = 0;

    private Drawable mDivider;
    private int mOrientation;

    public RecyclerView_Decoration_LinearLayoutManager(Context context, Drawable Divider , int orientation, int LeftTop_padding_size, int RightBottom_padding_size, int lastline) {

        if( Divider != null)
            mDivider = Divider;
        else{
            final TypedArray a = context.obtainStyledAttributes(ATRRS);
            mDivider = a.getDrawable(0);
            a.recycle();
        }

        this.LeftTop_padding_size = LeftTop_padding_size;
        this.RightBottom_padding_size = RightBottom_padding_size;

        // Any value other than the two LinearLayout constants is rejected here, so the draw code
        // only ever sees one of them.
        switch (orientation)
        {
            case HORIZONTAL_LIST:
            case VERTICAL_LIST:
                mOrientation = orientation;
                break;
            default:
                throw new IllegalArgumentException("invalid orientation");
        }

        switch (lastline)
        {
            case LAST_SHOW:
            case LAST_NOT_SHOW:
                this.lastline = lastline;
                break;
            default:
                throw new IllegalArgumentException("invalid LastShow");
        }
    }


    @Override
    public void getItemOffsets(Rect outRect, View view,
                               RecyclerView parent, RecyclerView.State state)
    {
        if (mOrientation == VERTICAL_LIST) {
            // Only the bottom or right edge gets room, so the first item has no gap before it.
            outRect.set(0, 0, 0, mDivider.getIntrinsicHeight());
        } else {
            outRect.set(0, 0, mDivider.getIntrinsicWidth(), 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (mOrientation == VERTICAL_LIST) {
            drawHorizontalLine(c, parent, state);
        } else {
            drawVerticalLine(c, parent, state);
        }
    }

    public void drawHorizontalLine(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Counts attached children only, in layout order; with LAST_NOT_SHOW and 5 children, lines
        // go under the first 4.
        int childCount = parent.getChildCount() - lastline;
        // The padding sizes shorten each line: with width 1080, no parent padding, and sizes 32
        // and 16, the line spans x 32 to 1064.
        final int left = parent.getPaddingLeft() + LeftTop_padding_size;
        final int right = parent.getWidth() - parent.getPaddingRight() - RightBottom_padding_size;

        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Starts below the child's bottom margin, inside the gap that getItemOffsets reserved.
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + mDivider.getIntrinsicHeight();
            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(c);
        }
    }

    public void drawVerticalLine(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int childCount = parent.getChildCount() - lastline;
        final int top = parent.getPaddingTop() + LeftTop_padding_size;
        final int bottom = parent.getHeight() - parent.getPaddingBottom() - RightBottom_padding_size;

        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Mirror of the horizontal case: the line is placed right of the child's end margin,
            // and the padding sizes trim its top and bottom.
            final int left = child.getRight() + params.rightMargin;
            final int right = left + mDivider.getIntrinsicWidth();

            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(c);
        }
    }
}
