package tw.dorranor.parkinfo;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;

/**
 * The list of swipeable rows (RecyclerView_SwipeMenu_ItemLayout), with an empty view. A row that
 * goes back to the pool, when it scrolls away or the list is reloaded, is closed before it is
 * bound again.
 */
public class RecyclerView_SwipeMenu extends RecyclerView_EmptyView {

    public RecyclerView_SwipeMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        addRecyclerListener(new RecyclerListener() {
            @Override
            public void onViewRecycled(@NonNull ViewHolder holder) {
                if (holder.itemView instanceof RecyclerView_SwipeMenu_ItemLayout) {
                    ((RecyclerView_SwipeMenu_ItemLayout) holder.itemView).setOpen(false);
                }
            }
        });
    }
}
