/*
 * Shows a list of link items, held as JSON objects, in a RecyclerView with one row per array
 * element. Each row is inflated at a fixed height and has its right half hidden. It shows the
 * element's ItemName text beside a picture decoded from the element's Base64 image field, and the
 * weights on the left-side views are reset on every bind. A tap on a row passes that element's
 * URL, AppURLScheme, LogParameter and ItemName strings to the listener given at construction.
 */
package tw.dorranor.parkinfo;

import android.annotation.SuppressLint;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;

public class RelatedLinksAdapter extends RecyclerView.Adapter<RelatedLinksAdapter.ViewHolder> {
    private JSONArray data = new JSONArray();
    private int item_height;

    private OnItemEffectListener onItemEffectListener;

    public interface OnItemEffectListener {
        void onSelect(String url, String app_url_scheme, String log_parameter, String title);
    }

    public RelatedLinksAdapter(JSONArray data, int item_height, OnItemEffectListener onItemEffectListener) {
        this.data = data;
        this.item_height = item_height;
        this.onItemEffectListener = onItemEffectListener;
    }

    @NonNull
    @Override
    public RelatedLinksAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflating against the parent without attaching gives the view layout params from that
        // parent, which the next line needs to be non-null.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.relatedlinks_item_content, parent, false);
        // Overrides the XML height so every row is item_height pixels tall, whatever its content.
        v.getLayoutParams().height = item_height;
        return new ViewHolder(v);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        // Only the left half is used; the right-side text and image are never filled.
        holder.ll_linearLayout_right.setVisibility(View.GONE);

        holder.ll_linearLayout_left.setLayoutParams(getParams((LinearLayout.LayoutParams) holder.ll_linearLayout_left.getLayoutParams(), 10.0f));
        // Weights split spare space in proportion, so if the text, image and two spacers share one
        // LinearLayout, 8 of their 8 + 1 + 0.5 + 0.5 = 10 units go to the text.
        holder.tv_content_left.setLayoutParams(getParams((LinearLayout.LayoutParams) holder.tv_content_left.getLayoutParams(), 8.0f));
        holder.iv_image_left.setLayoutParams(getParams((LinearLayout.LayoutParams) holder.iv_image_left.getLayoutParams(), 1.0f));

        holder.view_leftS.setLayoutParams(getParams((LinearLayout.LayoutParams) holder.view_leftS.getLayoutParams(), 0.5f));
        holder.view_leftL.setLayoutParams(getParams((LinearLayout.LayoutParams) holder.view_leftL.getLayoutParams(), 0.5f));

        holder.tv_content_left.setText(data.optJSONObject(position).optString("ItemName"));
        // The decoded bytes go to BitmapFactory, which returns null for bytes it cannot decode,
        // and then the view gets no bitmap.
        byte[] decodedString = Base64.decode(data.optJSONObject(position).optString("image"), Base64.DEFAULT);
        holder.iv_image_left.setImageBitmap(BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the holder's adapter position at click time rather than the bound
                // position, so the reported item follows the row after insertions or removals.
                onItemEffectListener.onSelect(data.optJSONObject(holder.getAdapterPosition()).optString("URL"),
                        data.optJSONObject(holder.getAdapterPosition()).optString("AppURLScheme"),
                        data.optJSONObject(holder.getAdapterPosition()).optString("LogParameter"),
                        data.optJSONObject(holder.getAdapterPosition()).optString("ItemName"));
            }
        });
    }

    private LinearLayout.LayoutParams getParams(LinearLayout.LayoutParams param, float weight) {
        // Changes the passed params object in place and returns it; the caller's setLayoutParams
        // then makes the view lay out again with the new weight.
        param.weight = weight;
        return param;
    }

    @Override
    public int getItemCount() {
        return data.length();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout ll_linearLayout_left;
        private LinearLayout ll_linearLayout_right;
        private TextView tv_content_left;
        private ImageView iv_image_left;
        private View view_leftS;
        private View view_leftL;
        private TextView tv_content_right;
        private ImageView iv_image_right;

        private ViewHolder(@NonNull View itemView) {
            super(itemView);
            this.ll_linearLayout_left = itemView.findViewById(R.id.ll_layout_left);
            this.ll_linearLayout_right = itemView.findViewById(R.id.ll_layout_right);
            this.tv_content_left = itemView.findViewById(R.id.tv_content_left);
            this.iv_image_left = itemView.findViewById(R.id.iv_image_left);
            this.view_leftS = itemView.findViewById(R.id.view_leftS);
            this.view_leftL = itemView.findViewById(R.id.view_leftL);
            this.tv_content_right = itemView.findViewById(R.id.tv_content_right);
            this.iv_image_right = itemView.findViewById(R.id.iv_image_right);
        }
    }
}
