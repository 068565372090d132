/*
 * Lists the user's registered vehicles from a JSON array in a RecyclerView. Each row shows a car
 * or motorcycle label and the plate number in uppercase. The rename and delete icons report that
 * row's CarNo, CarType and action to the OnItemEffectListener. Every row is forced to item_height,
 * and upData swaps in a new array.
 */
package tw.dorranor.parkinfo;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;

public class NotificationServiceAdapter extends RecyclerView.Adapter<NotificationServiceAdapter.ViewHolder> {

    private JSONArray a_data = new JSONArray();
    private OnItemEffectListener onItemEffectListener;
    private int item_height;

    public NotificationServiceAdapter(JSONArray a_data, int item_height, OnItemEffectListener onItemEffectListener)
    {
        this.a_data = a_data;
        this.onItemEffectListener = onItemEffectListener;
        this.item_height = item_height;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.notificationservice_item_content, parent,false);
        // Inflating with parent and attachToRoot set to false gives the view its layout params, so
        // they are not null here. Setting their height fixes every row to item_height pixels,
        // whatever the layout file says.
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.height = item_height;
        return new ViewHolder(view);
    }

    /**
     * This only replaces the array. The caller must notify the adapter afterwards, or the
     * RecyclerView keeps showing the old count and rows.
     */
    public void upData(JSONArray a_data)
    {
        this.a_data = a_data;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        String carNum;
        // Only CarType "C" gets the car label. Any other value, or a missing one, gets the
        // motorcycle label; for example, CarType "M" with CarNo "abc-1234" shows as the motorcycle
        // label followed by ABC-1234.
        if(a_data.optJSONObject(position).optString("CarType").equals("C")){
            carNum = holder.itemView.getResources().getString(R.string.notification_service_car) + " " + a_data.optJSONObject(position).optString("CarNo").toUpperCase();
        }else{
            carNum = holder.itemView.getResources().getString(R.string.notification_service_motorcycle) + " " + a_data.optJSONObject(position).optString("CarNo").toUpperCase();
        }

        holder.tv_carnumber.setText(carNum);
        holder.iv_rename.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, not captured at bind time, so after rows are
                // removed the click still maps to the right entry. NO_POSITION means the row is
                // being removed or is waiting for layout, so the click is ignored.
                if(holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                onItemEffectListener.onSelect(a_data.optJSONObject(holder.getAdapterPosition()).optString("CarNo"),a_data.optJSONObject(holder.getAdapterPosition()).optString("CarType"), "rename");
            }
        });
        holder.iv_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                onItemEffectListener.onSelect(a_data.optJSONObject(holder.getAdapterPosition()).optString("CarNo"),a_data.optJSONObject(holder.getAdapterPosition()).optString("CarType"), "delete");
            }
        });
    }

    @Override
    public int getItemCount() {
        return a_data.length();
    }


    /**
     * Caches the three row views so that binding does not search the view tree again.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        private TextView tv_carnumber;
        private ImageView iv_rename;
        private ImageView iv_delete;

        private ViewHolder(View itemView) {
            super(itemView);
            tv_carnumber = itemView.findViewById(R.id.tv_carnumber);
            iv_rename = itemView.findViewById(R.id.iv_rename);
            iv_delete = itemView.findViewById(R.id.iv_delete);
        }
    }

    public interface OnItemEffectListener {
        /**
         * action is either "rename" or "delete".
         */
        void onSelect(final String CarNo, final String CarType, final String action);
    }
}
