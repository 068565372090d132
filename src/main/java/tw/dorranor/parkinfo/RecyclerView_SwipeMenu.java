package tw.dorranor.parkinfo;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The list of swipeable rows (RecyclerView_SwipeMenu_ItemLayout), with an empty view.
 */
public class RecyclerView_SwipeMenu extends RecyclerView_EmptyView {

    public RecyclerView_SwipeMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
