/*
 * Binds detail rows into a RecyclerView, where each row's data type string picks one of three
 * sections of a single inflated layout: "1" shows a field heading looked up as a string resource,
 * "2" shows a value, and "3" shows a vendor picture decoded from Base64 next to the vendor name.
 * getItemViewType parses the same type string, so rows of different types are pooled apart, and
 * onBindViewHolder sets section visibility and row height for each type. For totals-style values,
 * getRemainingString enlarges and darkens the first run of digits, or a run of dashes that ends
 * before those digits.
 */
package tw.dorranor.parkinfo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Base64;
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

import tw.dorranor.parkinfo.Model.ParkInfoDetailModel;

public class ParkInfoDetailAdapter extends RecyclerView.Adapter<ParkInfoDetailAdapter.ViewHolder> {
    /**
     * Backing list held by reference from the constructor; the positions RecyclerView passes index
     * straight into it.
     */
    private ArrayList<ParkInfoDetailModel> data = new ArrayList<>();
    /**
     * Reference size used only to set heading rows to 5% of it.
     */
    private int ItemSize = 0;

    public ParkInfoDetailAdapter(ArrayList<ParkInfoDetailModel> data, int ItemSize){
        this.data =data;
        this.ItemSize = ItemSize;
    }

    @NonNull
    @Override
    public ParkInfoDetailAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.parkinfo_detail_item_detail,parent,false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ParkInfoDetailAdapter.ViewHolder holder, final int position) {

        // A type "1" heading's text is the string resource named "parkinfo_detail_" plus the
        // field, so each field value shown here needs a matching resource.
        if(data.get(position).getDataType().equals("1")){
            holder.ll_field.setVisibility(View.VISIBLE);
            holder.ll_value.setVisibility(View.GONE);
            holder.ll_vendor.setVisibility(View.GONE);
            holder.tv_field.setText(holder.tv_field.getContext().getResources().getIdentifier("parkinfo_detail_"+data.get(position).getField(),"string",holder.tv_field.getContext().getPackageName()));

            // Edits the existing layout params in place. With ItemSize 2000 the heading row is 100
            // px tall, and any fraction is dropped by the int cast.
            holder.itemView.getLayoutParams().height = (int)(ItemSize*0.05);
        }else if(data.get(position).getDataType().equals("2")){
            holder.ll_field.setVisibility(View.GONE);
            holder.ll_value.setVisibility(View.VISIBLE);
            holder.ll_vendor.setVisibility(View.GONE);

            // Only fields naming a Total, other than the Bike, Pregnancy and Handicap totals, get
            // the highlighted number; every other value is shown as plain text.
            if(data.get(position).getField().contains("Total") && !data.get(position).getField().contains("Bike") && !data.get(position).getField().contains("Pregnancy") && !data.get(position).getField().contains("Handicap")){
                holder.tv_value.setText(getRemainingString(data.get(position).getValue(),holder));
            }else{
                holder.tv_value.setText(data.get(position).getValue());
            }
            // Fresh params with wrap-content height let the value row grow to fit its text instead
            // of keeping a fixed height.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            holder.itemView.setLayoutParams(params);
        }else if(data.get(position).getDataType().equals("3")){
            holder.ll_field.setVisibility(View.GONE);
            holder.ll_value.setVisibility(View.GONE);
            holder.ll_vendor.setVisibility(View.VISIBLE);

            // For vendor rows the field carries the Base64 image data rather than a label, and the
            // value is the vendor name.
            holder.iv_vendor_pic.setImageBitmap(getBitmap(data.get(position).getField()));
            holder.tv_vendor_name.setText(data.get(position).getValue());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            holder.itemView.setLayoutParams(params);
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Parses the type string, so a non-numeric type throws NumberFormatException; a numeric
        // type other than 1 to 3 gets a row but binds no section.
        return Integer.parseInt(data.get(position).getDataType());
    }

    /**
     * Looks up the views of all three sections once per inflated row, so binding only toggles and
     * fills them.
     */
    static class ViewHolder extends RecyclerView.ViewHolder{
        private final TextView tv_value;
        private final TextView tv_field;
        private final TextView tv_vendor_name;
        private final LinearLayout ll_field;
        private final LinearLayout ll_value;
        private final LinearLayout ll_vendor;
        private final ImageView iv_vendor_pic;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tv_value = itemView.findViewById(R.id.tv_value);
            tv_field = itemView.findViewById(R.id.tv_field);
            tv_vendor_name = itemView.findViewById(R.id.tv_vendor_name);
            ll_field = itemView.findViewById(R.id.ll_field);
            ll_value = itemView.findViewById(R.id.ll_value);
            ll_vendor = itemView.findViewById(R.id.ll_vendor);
            iv_vendor_pic = itemView.findViewById(R.id.iv_vendor_pic);
        }
    }

    //將第一段數字（或在其前面的「-」）放大並加深顏色
    private SpannableStringBuilder getRemainingString(String value, ViewHolder holder){
        // Works in two scans over the same string: the first finds the earliest run of consecutive
        // digits as [start, end), the second the earliest run of consecutive dashes as [start2,
        // end2).
        SpannableStringBuilder spn = new SpannableStringBuilder(value);

        String REGEX = "[0-9]";
        boolean containDigit = false;
        int start = 0;
        int end = 0;
        Pattern p = Pattern.compile(REGEX);

        for (int i = 0; i < value.length(); ++i) {
            Boolean itemContainsDigit = p.matcher(String.valueOf(value.charAt(i))).matches();

            if (itemContainsDigit) {
                //字元是否為數字
                if (!containDigit) {
                    //將start設定為第一個數字的位置，並將containDigit改為true
                    start = i;
                    end = i+1;
                    containDigit = true;
                } else {
                    end = i+1;
                }
            }else{
                if(containDigit){
                    // Stopping at the first non-digit after the run keeps end at the close of the
                    // first run, so later digits are ignored: "12 of 340" gives start 0 and end 2.
                    break;
                }
            }
        }

        String REGEX2 = "[-]";
        boolean containDigit2 = false;
        int start2 = 0;
        int end2 = 0;
        Pattern p2 = Pattern.compile(REGEX2);

        for (int i = 0; i < value.length(); ++i) {
            Boolean itemContainsDigit = p2.matcher(String.valueOf(value.charAt(i))).matches();

            if (itemContainsDigit) {
                //字元是否為「-」
                if (!containDigit2) {
                    //將start2設定為第一個「-」的位置，並將containDigit2改為true
                    start2 = i;
                    end2 = i+1;
                    containDigit2 = true;
                } else {
                    end2 = i+1;
                }
            }else{
                if(containDigit2){
                    break;
                }
            }
        }

        // Digits are styled unless a dash run ends before the first digit. In "A -, 50" the dash
        // spans 2 to 3 and the digits start at 5, so the dash is styled. With no dash, start2 and
        // end2 stay 0 and the digits are styled, and a dash at index 0 also falls to the digit
        // branch. With no digits, start and end stay 0 and the spans are empty.
        if(start2 == 0 || end2 == 0 || !(start>end2)){
            // Both spans share one range: the 333333 color and 1.5 times the text size.
            spn.setSpan(new ForegroundColorSpan(holder.ll_value.getResources().getColor(R.color.color333333)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spn.setSpan(new RelativeSizeSpan(1.5f), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }else{
            spn.setSpan(new ForegroundColorSpan(holder.ll_value.getResources().getColor(R.color.color333333)), start2, end2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spn.setSpan(new RelativeSizeSpan(1.5f), start2, end2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spn;
    }

    private Bitmap getBitmap(String Imgstring) {

        // BitmapFactory returns null when the decoded bytes are not an image it can read, and
        // setImageBitmap with null leaves the ImageView blank.
        byte[] decodedString = Base64.decode(Imgstring, Base64.DEFAULT);
        Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        return decodedByte;
    }
}
