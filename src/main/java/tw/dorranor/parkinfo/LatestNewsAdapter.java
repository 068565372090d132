/*
 * Lists news items from a JSON array in a RecyclerView, showing each item's title and start time.
 * The background color marks whether the item's isClick flag is set. Tapping a row reports its
 * NewsId and position to the OnItemEffectListener.
 */
package tw.dorranor.parkinfo;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;

public class LatestNewsAdapter extends RecyclerView.Adapter<LatestNewsAdapter.ViewHolder> {

    /**
     * The constructor replaces this empty default, so a null array passed in makes getItemCount
     * throw.
     */
    private JSONArray a_data = new JSONArray();
    private OnItemEffectListener onItemEffectListener;
    private int item_height;

    public LatestNewsAdapter(JSONArray a_data, int item_height, OnItemEffectListener onItemEffectListener)
    {
        this.a_data = a_data;
        this.onItemEffectListener = onItemEffectListener;
        this.item_height = item_height;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.latestnews_item_content, parent,false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull LatestNewsAdapter.ViewHolder holder, final int position) {
        holder.tv_title.setText(a_data.optJSONObject(position).optString("NewsTitle"));
        holder.tv_time.setText(a_data.optJSONObject(position).optString("StartTime"));
        // A missing isClick reads as false, so unmarked items get the colorFFFFE6 background and
        // items marked true get colorF2F6FF.
        if(!a_data.optJSONObject(position).optBoolean("isClick")){
            holder.ll_content_layout.setBackgroundColor(holder.itemView.getResources().getColor(R.color.colorFFFFE6));
        }else{
            holder.ll_content_layout.setBackgroundColor(holder.itemView.getResources().getColor(R.color.colorF2F6FF));
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is the one captured when the row was bound. It matches the data
                // only if the adapter rebinds after the array changes, such as when a caller sets
                // isClick and refreshes the row.
                onItemEffectListener.onSelect(a_data.optJSONObject(position).optString("NewsId"),position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return a_data.length();
    }


    class ViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout ll_content_layout;
        private TextView tv_title;
        private TextView tv_time;

        private ViewHolder(View itemView) {
            super(itemView);
            // Views are looked up once per holder, so binding only sets text and color on them.
            ll_content_layout = itemView.findViewById(R.id.ll_content_layout);
            tv_title = itemView.findViewById(R.id.tv_title);
            tv_time = itemView.findViewById(R.id.tv_time);
        }
    }

    public interface OnItemEffectListener {
        /**
         * NewsId comes from optString, so a missing id arrives as an empty string, not null.
         */
        void onSelect(final String NewsId, final int position);
    }
}
