/*
 * Binds a list of ParkingInfoModel entries into swipeable RecyclerView rows for a favourites list.
 * Rows whose info type is 1, 6, 3 or 12 show the park name, a remaining-spaces line with its
 * number picked out in a dark colour, a tappable body and a delete menu. Any other type becomes a
 * shorter row that shows only the name as a label. Taps and deletions go out through
 * OnItemClickListener, and the menu width and row height come in through the constructor.
 */
package tw.dorranor.parkinfo;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.regex.Pattern;

import tw.dorranor.parkinfo.Model.ParkingInfoModel;

public class FavoriteAdapter extends RecyclerView.Adapter<FavoriteAdapter.ViewHolder> {

    private ArrayList<ParkingInfoModel> data = new ArrayList<>();
    private OnItemClickListener onItemClickListener;
    private int menu_size_int;
    private int item_size_int;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false so RecyclerView can attach it itself; its layout params
        // already exist and can be resized below.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.favorite_item_swipe_menus, parent, false);
        /**Set menu width*/
        view.findViewById(R.id.menu_layout).getLayoutParams().width = menu_size_int;
        /**Set item high*/
        view.getLayoutParams().height = item_size_int;

        final ViewHolder viewHolder = new ViewHolder(view);
        // While the swipe menu is open both halves turn solid EDEDED. Closing it restores the
        // pressed-state drawable. The listener is added once, when the holder is made.
        viewHolder.rv_swipe.addSwipeListener(new RecyclerView_SwipeMenu_ItemLayout.SwipeListener() {
            @Override
            public void onSwipeOpen(RecyclerView_SwipeMenu_ItemLayout layout) {
                viewHolder.ll_favorite_top.setBackgroundColor(viewHolder.ll_favorite_top.getResources().getColor(R.color.colorEDEDED));
                viewHolder.ll_favorite_bottom.setBackgroundColor(viewHolder.ll_favorite_bottom.getResources().getColor(R.color.colorEDEDED));
            }

            @Override
            public void onSwipeClose(RecyclerView_SwipeMenu_ItemLayout layout) {
                viewHolder.ll_favorite_top.setBackground(viewHolder.ll_favorite_top.getResources().getDrawable(R.drawable.parkinfo_item_pressed));
                viewHolder.ll_favorite_bottom.setBackground(viewHolder.ll_favorite_bottom.getResources().getDrawable(R.drawable.parkinfo_item_pressed));
            }
        });

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, final int position) {
        /**根據產業別顯示不同資訊*/
        switch (data.get(position).getInfoType()) {
            case  "1"://公有
            case  "6"://台鐵
            case  "3"://交通
            case  "12"://大客車
                // The listener captures this bind's position and reads the model from data only
                // when the row is tapped.
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onItemClickListener.onItemClick(data.get(position));
                    }
                });
                viewHolder.tv_type.setVisibility(View.GONE);
                viewHolder.ll_item_favorite.setVisibility(View.VISIBLE);
                viewHolder.menu_layout.setVisibility(View.VISIBLE);
                // The remaining count is shown only when IndustryID is the text "null" or is
                // empty; otherwise "--" replaces it, and the total still shows.
                if (data.get(position).getIndustryID().equals("null") || data.get(position).getIndustryID().equals("")) {
                    viewHolder.tv_item_favorite.setText(getRemainingString(String.format(viewHolder.tv_item_favorite.getContext().getResources().getString(R.string.parkinfo_park_remaining), data.get(position).getRemainderNum(), data.get(position).getTotalNum()), viewHolder));
                }else {
                    viewHolder.tv_item_favorite.setText(getRemainingString(String.format(viewHolder.tv_item_favorite.getContext().getResources().getString(R.string.parkinfo_park_remaining), "--", data.get(position).getTotalNum()), viewHolder));
                }
                viewHolder.tv_park_name.setText(data.get(position).getParkName());
                // The height is reset here because a recycled holder may have been shrunk by the
                // default branch.
                viewHolder.itemView.getLayoutParams().height = item_size_int;
                break;
            case  "-1"://條碼
            default:
                viewHolder.tv_type.setVisibility(View.VISIBLE);
                viewHolder.tv_type.setText(data.get(position).getParkName());
                // Clearing the listener stops a recycled holder from keeping a tap action left
                // over from an earlier full row.
                viewHolder.itemView.setOnClickListener(null);
                // Label rows are 60 percent of the normal height, e.g. 200 pixels becomes 120.
                viewHolder.itemView.getLayoutParams().height = (int)(item_size_int * 0.6);
                viewHolder.ll_item_favorite.setVisibility(View.GONE);
                viewHolder.menu_layout.setVisibility(View.GONE);
                break;
        }

        // The status icon is looked up by name, e.g. a level colour of "gray" selects the drawable
        // parkingguide_tab_park_gray, so each colour value needs a matching drawable.
        viewHolder.iv_pack_status.setImageResource(viewHolder.iv_pack_status.getResources().getIdentifier("parkingguide_tab_park_" + data.get(position).getFullRateLevelColor(), "drawable", viewHolder.iv_pack_status.getContext().getPackageName()));

        // Before reporting the delete, both halves go back to the same pressed-state drawable that
        // onSwipeClose sets.
        viewHolder.tv_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewHolder.ll_favorite_top.setBackground(viewHolder.ll_favorite_top.getResources().getDrawable(R.drawable.parkinfo_item_pressed));
                viewHolder.ll_favorite_bottom.setBackground(viewHolder.ll_favorite_bottom.getResources().getDrawable(R.drawable.parkinfo_item_pressed));
                onItemClickListener.onDeleteClick(data.get(position));
            }
        });

        // This runs after the switch, so a gray level replaces any remaining-spaces text with the
        // no-this-type message.
        if("gray".equals(data.get(position).getFullRateLevelColor())){
            viewHolder.tv_item_favorite.setText(viewHolder.tv_item_favorite.getContext().getResources().getString(R.string.favorite_no_this_type));
        }
    }

    /**
     * 文字顏色處理
     * @param inputString
     * @param viewHolder
     * @return
     */
    private SpannableStringBuilder getRemainingString(String inputString, ViewHolder viewHolder){
        // Colours one span of the text dark. It uses the first run of digits, unless there is a
        // run of '-' that starts past index 0 and ends before that digit run; in that case the
        // dashes are coloured instead.
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(inputString);
        int startPost=0;
        int Post = 0;
        int endPost=0;

        // The first pass records the first run of digits as startPost to endPost, end exclusive;
        // e.g. "A 12 / 30" gives 2 and 4 and colours "12". A single digit at the very end of the
        // text leaves endPost at 0.
        Pattern pNumber = Pattern.compile("[0-9]");
        for (int i = 0; i < inputString.length(); i++) {
            String e = String.valueOf(inputString.charAt(i));
            if (pNumber.matcher(e).matches()) {
                if (Post == 0) {
                    startPost = i;
                    Post = 1;
                }else {
                    endPost = i + 1;
                }
            }else if (Post == 1){
                endPost = i;
                break;
            }
        }

        int startPostb=0;
        int endPostb=0;
        int Postb = 0;
        // The second pass does the same for the first run of '-' characters.
        Pattern pStr_manual = Pattern.compile("[-]");
        for (int i = 0; i < inputString.length(); i++) {
            String e = String.valueOf(inputString.charAt(i));
            if (pStr_manual.matcher(e).matches()) {
                if (Postb == 0) {
                    startPostb = i;
                    Postb = 1;
                }else {
                    endPostb = i + 1;
                }
            }else if (Postb == 1){
                endPostb = i;
                break;
            }
        }

        // A start of zero counts as not found, so dashes at index 0 are never coloured. For "A --
        // / 30" the dashes span 2 to 4 and the digits start at 7, so "--" is coloured.
        if (startPostb != 0 && endPostb != 0){
            if (startPost > endPostb){
                spannableStringBuilder.setSpan(new ForegroundColorSpan(viewHolder.tv_item_favorite.getResources().getColor(R.color.color333333)), startPostb, endPostb, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }else {
                spannableStringBuilder.setSpan(new ForegroundColorSpan(viewHolder.tv_item_favorite.getResources().getColor(R.color.color333333)), startPost, endPost, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }else {
            spannableStringBuilder.setSpan(new ForegroundColorSpan(viewHolder.tv_item_favorite.getResources().getColor(R.color.color333333)), startPost, endPost, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return  spannableStringBuilder;
    }

    /**
     * onItemClick comes from tapping a full row and onDeleteClick from its delete button; label
     * rows send neither.
     */
    public interface OnItemClickListener{
        public void onItemClick(ParkingInfoModel queryParkModel);
        public void onDeleteClick(ParkingInfoModel queryParkModel);
    }

    public FavoriteAdapter(OnItemClickListener onItemClickListener, ArrayList<ParkingInfoModel> data , int menu_size_int,int item_size_int){
        this.onItemClickListener = onItemClickListener;
        this.menu_size_int = menu_size_int;
        this.item_size_int = item_size_int;
        // The list is kept by reference, so the caller's later changes to it are what getItemCount
        // and binding read.
        this.data = data;
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Finds each child view once per inflated row, so every later bind reuses the references.
     */
    class ViewHolder extends RecyclerView.ViewHolder{
        private RecyclerView_SwipeMenu_ItemLayout rv_swipe;
        private ImageView  tv_delete;
        private TextView tv_item_favorite,tv_type,tv_park_name;
        private LinearLayout menu_layout,ll_favorite_top,ll_favorite_bottom,ll_item_favorite;
        private ImageView iv_pack_status;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            rv_swipe = itemView.findViewById(R.id.rv_swipe);
            tv_delete =  itemView.findViewById(R.id.tv_delete);
            tv_item_favorite = itemView.findViewById(R.id.tv_item_favorite);
            ll_favorite_top = itemView.findViewById(R.id.ll_favorite_top);
            ll_favorite_bottom = itemView.findViewById(R.id.ll_favorite_bottom);
            tv_type = itemView.findViewById(R.id.tv_type);
            tv_park_name = itemView.findViewById(R.id.tv_park_name);
            ll_item_favorite = itemView.findViewById(R.id.ll_item_favorite);
            menu_layout = itemView.findViewById(R.id.menu_layout);
            iv_pack_status = itemView.findViewById(R.id.iv_pack_status);
        }
    }
}
