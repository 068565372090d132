/*
 * Backs a right-drawer list of car options in which each model is either a divider row, shown as a
 * title, or a selectable row with a name and a checkbox. Selection is single-choice. Tapping a
 * selectable row clears the flag on every model, sets it on the tapped one, redraws the whole
 * list, and then passes the full list and that row's log string to the callback.
 */
package tw.dorranor.parkinfo;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import tw.dorranor.parkinfo.Model.RightDrawerCarSelectModel;

public class RightDrawerCarSelectAdapter extends RecyclerView.Adapter<RightDrawerCarSelectAdapter.ViewHolder> {
    /**
     * The list reference comes straight from the constructor, and the adapter changes its select
     * flags in place, so the caller's list sees each selection.
     */
    private final ArrayList<RightDrawerCarSelectModel> data;
    private final int item_height;
    private final RightDrawerCarSelectInterface rightDrawerCarSelectInterface;

    public RightDrawerCarSelectAdapter(ArrayList<RightDrawerCarSelectModel> data, int item_height, RightDrawerCarSelectInterface rightDrawerCarSelectInterface) {
        this.data = data;
        this.item_height = item_height;
        this.rightDrawerCarSelectInterface = rightDrawerCarSelectInterface;
    }

    @NonNull
    @Override
    public RightDrawerCarSelectAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.parkinfo_right_drawer_car_select_item, parent, false);
        v.getLayoutParams().height = item_height;
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RightDrawerCarSelectAdapter.ViewHolder holder, @SuppressLint("RecyclerView") final int position) {
        // The type string picks the row form: only the exact value divider gives a title row, and
        // any other value gives a checkbox row.
        if (data.get(position).getType().equals("divider")) {
            holder.ll_title.setVisibility(View.VISIBLE);
            holder.ll_name.setVisibility(View.GONE);
            holder.tv_title.setText(data.get(position).getName());
            // A recycled row may still carry a type row's listener.
            holder.itemView.setOnClickListener(null);
        } else {
            holder.ll_title.setVisibility(View.GONE);
            holder.ll_name.setVisibility(View.VISIBLE);
            holder.tv_name.setText(data.get(position).getName());
            // The checkbox state mirrors the model flag, so a recycled row shows the tick of its
            // current item.
            holder.iv_checkBox.setSelected(data.get(position).isSelect());

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Selection is updated before the callback, so the list the callback receives
                    // already marks this row as chosen.
                    clearCheckBoxStatusAndSet(position);
                    rightDrawerCarSelectInterface.onRightDrawerCarSelect(data, data.get(position).getLog());
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private final LinearLayout ll_name;
        private final LinearLayout ll_title;
        private final ImageView iv_checkBox;
        private final TextView tv_name;
        private final TextView tv_title;

        private ViewHolder(@NonNull View itemView) {
            super(itemView);
            this.ll_name = itemView.findViewById(R.id.ll_name);
            this.ll_title = itemView.findViewById(R.id.ll_title);
            this.iv_checkBox = itemView.findViewById(R.id.iv_checkBox);
            this.tv_name = itemView.findViewById(R.id.tv_name);
            this.tv_title = itemView.findViewById(R.id.tv_title);
        }
    }

    private void clearCheckBoxStatusAndSet(int position) {
        for (int i = 0; i < data.size(); i++) {
            // Dividers are cleared too, though they never show a checkbox.
            data.get(i).setSelect(false);
        }
        data.get(position).setSelect(true);
        // A full refresh is used because any row may have lost its tick; for example, choosing row
        // 3 after row 1 needs both rows rebound.
        notifyDataSetChanged();
    }

    public interface RightDrawerCarSelectInterface {
        void onRightDrawerCarSelect(ArrayList<RightDrawerCarSelectModel> rightDrawerCarSelectModelArrayList, String log);
    }
}
