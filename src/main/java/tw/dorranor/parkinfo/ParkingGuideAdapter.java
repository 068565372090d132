/*
 * Binds parking lot entries, each a JSONObject, into RecyclerView rows that show distance, name, a
 * fullness icon, remaining and total spaces, and the next route instruction with a turn icon.
 * Label text and the distance unit come in through the constructor and are joined with the JSON
 * values on each bind. Route instructions arrive as escaped HTML and are rendered into styled
 * text, whose English or Chinese wording then picks the direction icon. Tapping a row hands its
 * latitude and longitude to the onParkingClick listener supplied by the caller.
 */
package tw.dorranor.parkinfo;

import android.os.Build;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.json.JSONObject;

public class ParkingGuideAdapter extends RecyclerView.Adapter<ParkingGuideAdapter.ViewHolder> {
    /**
     * Rows use keys such as ParkName, RemainderNum, TotalNum, Lat and Lon. They are read with
     * optString and optDouble, so a missing key gives "" or NaN instead of throwing.
     */
    private ArrayList<JSONObject> park_info = new ArrayList<>();
    private int ItemSize = 0;
    /**
     * remaining_title goes before the remaining count and total_title before the total count;
     * meter is appended to both distances.
     */
    private String remaining_title = "";
    private String total_title = "";
    private String meter = "";
    private onParkingClick onParkingClick;

    public ParkingGuideAdapter(ArrayList<JSONObject> park_info,int ItemSize,String remaining_title,String total_title,String meter,onParkingClick listener){
        this.park_info = park_info;
        this.ItemSize = ItemSize;
        this.remaining_title = remaining_title;
        this.total_title = total_title;
        this.meter = meter;
        this.onParkingClick = listener;
    }

    @NonNull
    @Override
    public ParkingGuideAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.parkingguide_item_park_info,parent,false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ParkingGuideAdapter.ViewHolder holder, final int position) {
        holder.tv_parking_distance.setText(park_info.get(position).optString("dist") + meter);
        holder.tv_parking_name.setText(park_info.get(position).optString("ParkName"));
        // The drawable name is "parkingguide_tab_park_" plus FullRateLevel, so each level value
        // needs a matching drawable.
        holder.iv_park_status.setImageResource(
                holder.iv_park_status.getResources().getIdentifier("parkingguide_tab_park_"+park_info.get(position).optString("FullRateLevel"),"drawable",holder.iv_park_status.getContext().getPackageName())
        );
        SpannableStringBuilder spn = new SpannableStringBuilder(remaining_title+park_info.get(position).optString("RemainderNum")+total_title+park_info.get(position).optString("TotalNum"));
        // The color span covers exactly the RemainderNum text, which starts right after
        // remaining_title: with a 5-character title and "12", characters 5 to 7 are colored. When
        // RemainderNum is missing the span is empty.
        spn.setSpan(new ForegroundColorSpan(holder.tv_parking_info.getResources().getColor(R.color.color333333)), remaining_title.length(), remaining_title.length()+park_info.get(position).optString("RemainderNum").length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        holder.tv_parking_info.setText(spn);

        holder.tv_guide_distance.setText(park_info.get(position).optString("directions_distance") + meter);
        Spanned spannedString;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The text is parsed twice: the first pass decodes entities such as &lt;b&gt; into
            // tags, and the second renders them. Newlines from the first pass are removed so block
            // tags do not split the instruction.
            spannedString = Html.fromHtml(Html.fromHtml(park_info.get(position).optString("directions_info"), Html.FROM_HTML_MODE_LEGACY).toString().replace("\n",""), Html.FROM_HTML_MODE_LEGACY);
        } else {
            spannedString = Html.fromHtml(Html.fromHtml(park_info.get(position).optString("directions_info")).toString().replace("\n",""));
        }
        holder.tv_guide_info.setText(spannedString);

        // The checks run in this order and the first match wins, so an instruction containing both
        // "Destination" and "Turn left" gets the destination icon; text matching none of them gets
        // the default icon.
        if(spannedString.toString().contains("Destination") || spannedString.toString().contains("目的地")){
            holder.iv_guide_direction.setImageResource(
                    holder.iv_guide_direction.getResources().getIdentifier("parkingguide_info_destination","mipmap",holder.iv_guide_direction.getContext().getPackageName())
            );
        }else if(spannedString.toString().contains("Turn left") || spannedString.toString().contains("左轉")){
            holder.iv_guide_direction.setImageResource(
                    holder.iv_guide_direction.getResources().getIdentifier("parkingguide_info_left","mipmap",holder.iv_guide_direction.getContext().getPackageName())
            );
        }else if(spannedString.toString().contains("Turn right") || spannedString.toString().contains("右轉")){
            holder.iv_guide_direction.setImageResource(
                    holder.iv_guide_direction.getResources().getIdentifier("parkingguide_info_right","mipmap",holder.iv_guide_direction.getContext().getPackageName())
            );
        }else if(spannedString.toString().contains("U-turn") || spannedString.toString().contains("迴轉")){
            holder.iv_guide_direction.setImageResource(
                    holder.iv_guide_direction.getResources().getIdentifier("parkingguide_info_uturn","mipmap",holder.iv_guide_direction.getContext().getPackageName())
            );
        }else{
            holder.iv_guide_direction.setImageResource(
                    holder.iv_guide_direction.getResources().getIdentifier("parkingguide_info_default","mipmap",holder.iv_guide_direction.getContext().getPackageName())
            );
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the position captured when the row was bound; optDouble gives NaN when Lat
                // or Lon is missing.
                onParkingClick.onParkingClick(park_info.get(position).optDouble("Lat"),park_info.get(position).optDouble("Lon"));
            }
        });

    }

    @Override
    public int getItemCount() {
        return park_info.size();
    }

    /**
     * Holds the row's seven views, looked up once per inflated row.
     */
    class ViewHolder extends RecyclerView.ViewHolder{
        private ImageView iv_park_status;
        private TextView tv_parking_distance;
        private TextView tv_parking_name;
        private TextView tv_parking_info;
        private TextView tv_guide_distance;
        private TextView tv_guide_info;
        private ImageView iv_guide_direction;

        private ViewHolder(View itemView) {
            super(itemView);
            iv_park_status = itemView.findViewById(R.id.iv_park_status);
            tv_parking_distance = itemView.findViewById(R.id.tv_parking_distance);
            tv_parking_name = itemView.findViewById(R.id.tv_parking_name);
            tv_parking_info = itemView.findViewById(R.id.tv_parking_info);
            tv_guide_distance = itemView.findViewById(R.id.tv_guide_distance);
            tv_guide_info = itemView.findViewById(R.id.tv_guide_info);
            iv_guide_direction = itemView.findViewById(R.id.iv_guide_direction);
        }
    }

    /**
     * Callback that receives a tapped row's coordinates; it is supplied in the constructor and
     * called on each row click.
     */
    public interface onParkingClick{
        void onParkingClick(double Lat,double Lon);
    }
}
