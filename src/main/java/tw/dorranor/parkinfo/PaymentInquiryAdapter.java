/*
 * Shows a JSONArray as a RecyclerView list of title rows, one- or two-entry link rows and
 * three-icon rows, and passes taps to an OnItemEffectListener. Each object's DataType picks the
 * row kind in getItemViewType. onCreateViewHolder inflates the matching layout at the fixed
 * item_height, and onBindViewHolder fills it from the same object, decoding icons from Base64
 * strings through getBitmap. Keys with no suffix feed the left or only entry, and keys ending in
 * _C and _R feed the center and right entries. The array reference is kept as given and read on
 * every bind and click.
 */
package tw.dorranor.parkinfo;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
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

public class PaymentInquiryAdapter extends RecyclerView.Adapter <RecyclerView.ViewHolder>{
    /**
     * Source rows, one JSONObject per adapter position; positions index it directly, so the item
     * count is its length.
     */
    private final JSONArray a_data;
    /**
     * Pixel height forced onto every inflated row's layout params, so every row type has this
     * height whatever its layout file sets.
     */
    private final int item_height;
    private final OnItemEffectListener onItemEffectListener;
    /**
     * Only tested for being positive, to decide whether row 1 gets its last three characters
     * colored.
     */
    private final int data_size;

    /**
     * View types equal the raw DataType numbers read in getItemViewType: 0 is a title, 1 and 2
     * share the link layout, and 3 uses the three-icon layout.
     */
    private final int TYPE_TITLE = 0;
    private final int TYPE_ITEM = 1;
    private final int TYPE_ITEM_NO_URL_AND_APP = 2;
    private final int TYPE_ITEM_APP = 3;

    public PaymentInquiryAdapter(JSONArray data, int item_height, OnItemEffectListener onItemEffectListener, int data_size) {
        this.a_data = data;
        this.item_height = item_height;
        this.onItemEffectListener = onItemEffectListener;
        this.data_size = data_size;
    }

    static class TitleViewHolder extends RecyclerView.ViewHolder {
        private final TextView tv_title;

        private TitleViewHolder(View itemView) {
            super(itemView);
            tv_title = itemView.findViewById(R.id.tv_title);
        }
    }

    /**
     * Holds a left entry (icon, text and two spacer views) and a right entry; binding hides the
     * right half and re-weights the left for single-entry rows.
     */
    static class ItemViewHolder extends RecyclerView.ViewHolder {
        private final LinearLayout  ll_linearLayout_left;
        private final LinearLayout  ll_linearLayout_right;

        private final ImageView     iv_image_left;
        private final TextView      tv_content_left;

        private final View          view_leftS;
        private final View          view_leftL;

        private final ImageView     iv_image_right;
        private final TextView      tv_content_right;

        private ItemViewHolder(View itemView) {
            super(itemView);
            ll_linearLayout_left = itemView.findViewById(R.id.ll_layout_left);
            ll_linearLayout_right = itemView.findViewById(R.id.ll_layout_right);

            iv_image_left = itemView.findViewById(R.id.iv_image_left);
            tv_content_left = itemView.findViewById(R.id.tv_content_left);

            view_leftS = itemView.findViewById(R.id.view_leftS);
            view_leftL = itemView.findViewById(R.id.view_leftL);

            tv_content_right = itemView.findViewById(R.id.tv_content_right);
            iv_image_right = itemView.findViewById(R.id.iv_image_right);
        }
    }

    /**
     * Holds three tappable icons, fed by the plain, _C and _R keys in that order from left to
     * right.
     */
    static class AppItemViewHolder extends RecyclerView.ViewHolder {
        private final ImageView     iv_image_left;
        private final ImageView     iv_image_center;
        private final ImageView     iv_image_right;

        public AppItemViewHolder(View itemView) {
            super(itemView);
            iv_image_left = itemView.findViewById(R.id.iv_image_left);
            iv_image_center = itemView.findViewById(R.id.iv_image_center);
            iv_image_right = itemView.findViewById(R.id.iv_image_right);

        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        ViewGroup group;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case TYPE_TITLE:
                View view = inflater.inflate(R.layout.paymentlnquiry_item_title, parent, false);
                view.getLayoutParams().height = item_height;
                holder = new TitleViewHolder(view);
                break;
            case TYPE_ITEM:
            // Types 1 and 2 build the same holder and bind the same way; the ItemType key alone
            // chooses one or two entries.
            case TYPE_ITEM_NO_URL_AND_APP:
                group = (ViewGroup) inflater.inflate(R.layout.relatedlinks_item_content, parent, false);
                group.getLayoutParams().height = item_height;
                holder = new ItemViewHolder(group);
                break;
            case TYPE_ITEM_APP:
                group = (ViewGroup) inflater.inflate(R.layout.payment_item_content, parent, false);
                group.getLayoutParams().height = item_height;
                holder = new AppItemViewHolder(group);
                break;
        }
        return holder;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
        // The holder's own view type decides the cast, so it matches the class onCreateViewHolder
        // built for that type.
        switch (holder.getItemViewType()){
            case TYPE_TITLE:
                ((TitleViewHolder)holder).tv_title.setText(a_data.optJSONObject(position).optString("ItemName"));
                break;
            case TYPE_ITEM:
            case TYPE_ITEM_NO_URL_AND_APP:
                ItemViewHolder ItemHolder = (ItemViewHolder)holder;

                ItemHolder.iv_image_left.setImageBitmap(getBitmap(a_data.optJSONObject(position).optString("image")));
                ItemHolder.tv_content_left.setText(a_data.optJSONObject(position).optString("ItemName"));

                // ItemType "2" marks a row with two entries; any other value, or a missing key,
                // gives a single entry stretched across the row.
                if ( a_data.optJSONObject(position).optString("ItemType").equals("2") ) {
                    // A holder recycled from a single-entry row gets back its right half and weights.
                    ItemHolder.ll_linearLayout_right.setVisibility(View.VISIBLE);
                    // Two-entry weights: the left block takes 5 against the right half, and its
                    // text takes 3 within it.
                    ItemHolder.ll_linearLayout_left.setLayoutParams(getParams((LinearLayout.LayoutParams) ItemHolder.ll_linearLayout_left.getLayoutParams(), 5));
                    ItemHolder.tv_content_left.setLayoutParams(getParams((LinearLayout.LayoutParams) ItemHolder.tv_content_left.getLayoutParams(), 3));
                    ItemHolder.iv_image_right.setImageBitmap(getBitmap(a_data.optJSONObject(position).optString("image_R")));
                    ItemHolder.tv_content_right.setText(a_data.optJSONObject(position).optString("ItemName_R"));
                }
                else
                {
                    ItemHolder.ll_linearLayout_right.setVisibility(View.GONE);
                    // Single-entry weights: the left block takes 10, and inside it the text gets
                    // 8, the icon 1 and each spacer 0.5, so the text fills 8 of the 10 shares.
                    ItemHolder.ll_linearLayout_left.setLayoutParams(getParams((LinearLayout.LayoutParams) ItemHolder.ll_linearLayout_left.getLayoutParams(), 10));
                    ItemHolder.tv_content_left.setLayoutParams(getParams((LinearLayout.LayoutParams) ItemHolder.tv_content_left.getLayoutParams(), 8));
                    ItemHolder.iv_image_left.setLayoutParams(getParams((LinearLayout.LayoutParams) ItemHolder.iv_image_left.getLayoutParams(), 1));
                    ItemHolder.view_leftS.setLayoutParams(getParams((LinearLayout.LayoutParams) ItemHolder.view_leftS.getLayoutParams(), 0.5f));
                    ItemHolder.view_leftL.setLayoutParams(getParams((LinearLayout.LayoutParams) ItemHolder.view_leftL.getLayoutParams(), 0.5f));

                    // Second row only, and only while data_size is positive, the last three
                    // characters of ItemName get the colorFF505C color. For an ItemName of length
                    // 10 the span runs from 7 to 10. The text view holds exactly ItemName from the
                    // earlier setText, so the indices line up.
                    if ( position == 1 && data_size > 0 ) {
                        SpannableString spannableString = new SpannableString(ItemHolder.tv_content_left.getText().toString());
                        ForegroundColorSpan foregroundSpan = new ForegroundColorSpan(ItemHolder.itemView.getResources().getColor(R.color.colorFF505C));
                        spannableString.setSpan(foregroundSpan,
                                a_data.optJSONObject(position).optString("ItemName").length() - 3,
                                a_data.optJSONObject(position).optString("ItemName").length(),
                                0);
                        ItemHolder.tv_content_left.setText(spannableString);
                    }
                }
                // Listeners are replaced on each bind and look up the row through
                // getAdapterPosition at tap time. A holder whose row shifted after inserts or
                // removes therefore reports the entry it shows now.
                ItemHolder.ll_linearLayout_left.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onItemEffectListener.onSelect(
                                a_data.optJSONObject(holder.getAdapterPosition()).optString("URL"),
                                a_data.optJSONObject(holder.getAdapterPosition()).optString("AppURLScheme"),
                                a_data.optJSONObject(holder.getAdapterPosition()).optInt("DataType"),
                                a_data.optJSONObject(holder.getAdapterPosition()).optString("LogParameter"),
                                a_data.optJSONObject(holder.getAdapterPosition()).optString("ItemName"));
                    }
                });
                // Same call, fed by the _R keys; it gets taps only while the right half is
                // visible.
                ItemHolder.ll_linearLayout_right.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onItemEffectListener.onSelect(
                                a_data.optJSONObject(holder.getAdapterPosition()).optString("URL_R"),
                                a_data.optJSONObject(holder.getAdapterPosition()).optString("AppURLScheme_R"),
                                a_data.optJSONObject(holder.getAdapterPosition()).optInt("DataType_R"),
                                a_data.optJSONObject(holder.getAdapterPosition()).optString("LogParameter_R"),
                                a_data.optJSONObject(holder.getAdapterPosition()).optString("ItemName_R"));
                    }
                });
                break;
            case TYPE_ITEM_APP:
                AppItemViewHolder AppItemHolder = (AppItemViewHolder) holder;

                AppItemHolder.iv_image_left.setImageBitmap(getBitmap(a_data.optJSONObject(position).optString("image")));
                AppItemHolder.iv_image_center.setImageBitmap(getBitmap(a_data.optJSONObject(position).optString("image_C")));
                AppItemHolder.iv_image_right.setImageBitmap(getBitmap(a_data.optJSONObject(position).optString("image_R")));

                // Each icon reports its own key set: plain keys here, _C and _R below.
                AppItemHolder.iv_image_left.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onItemEffectListener.onSelect(
                                a_data.optJSONObject(holder.getAdapterPosition()).optString("URL"),
                                a_data.optJSONObject(holder.getAdapterPosition()).optString("AppURLScheme"),
                                a_data.optJSONObject(holder.getAdapterPosition()).optInt("DataType"),
                                a_data.optJSONObject(holder.getAdapterPosition()).optString("LogParameter"),
                                a_data.optJSONObject(holder.getAdapterPosition()).optString("ItemName"));
                    }
                });

                AppItemHolder.iv_image_center.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onItemEffectListener.onSelect(
                                a_data.optJSONObject(holder.getAdapterPosition()).optString("URL_C"),
                                a_data.optJSONObject(holder.getAdapterPosition()).optString("AppURLScheme_C"),
                                a_data.optJSONObject(holder.getAdapterPosition()).optInt("DataType_C"),
                                a_data.optJSONObject(holder.getAdapterPosition()).optString("LogParameter_C"),
                                a_data.optJSONObject(holder.getAdapterPosition()).optString("ItemName_C"));
                    }
                });

                AppItemHolder.iv_image_right.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onItemEffectListener.onSelect(
                                a_data.optJSONObject(holder.getAdapterPosition()).optString("URL_R"),
                                a_data.optJSONObject(holder.getAdapterPosition()).optString("AppURLScheme_R"),
                                a_data.optJSONObject(holder.getAdapterPosition()).optInt("DataType_R"),
                                a_data.optJSONObject(holder.getAdapterPosition()).optString("LogParameter_R"),
                                a_data.optJSONObject(holder.getAdapterPosition()).optString("ItemName_R"));
                    }
                });
                break;
        }
    }

    /**
     * Changes the given params in place and returns the same object. The caller passes it back to
     * setLayoutParams so the view requests a new layout with the changed weight.
     */
    private LinearLayout.LayoutParams getParams(LinearLayout.LayoutParams params, float weight) {
        params.weight = weight;
        return params;
    }

    /**
     * Decodes the Base64 string to bytes, then the bytes to a Bitmap; BitmapFactory returns null
     * when the bytes are not an image, which leaves the ImageView empty.
     */
    private Bitmap getBitmap(String base64Bitmap) {
        byte[] encodeByte = Base64.decode(base64Bitmap, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
    }

    @Override
    public int getItemCount() {
        return a_data.length();
    }

    @Override
    public int getItemViewType(int position) {
        // Each row's own DataType becomes its view type; a missing key reads as 0, which makes the
        // row a title.
        return a_data.optJSONObject(position).optInt("DataType");
    }

    /**
     * Receives the URL, app URL scheme, DataType, log parameter and name of the tapped entry.
     */
    public interface OnItemEffectListener
    {
        void onSelect(String url,String urlScheme, int dataType, String log, String itemName);
    }
}
