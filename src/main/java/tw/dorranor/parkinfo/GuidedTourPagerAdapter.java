/*
 * Supplies the pages of a guided tour to a ViewPager, one page per JSON object, each showing that
 * object's title and content. The object's "page" value, 1 to 3, picks the artwork and the
 * progress image, and page 3 also shows the start-use layout with its don't-show-again toggle
 * preselected. Pressing the start button reports the toggle's current state through
 * GuidedTourPagerInterface. Each page key is the inflated view itself, added to the container in
 * instantiateItem and removed again in destroyItem.
 */
package tw.dorranor.parkinfo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

public class GuidedTourPagerAdapter extends PagerAdapter {

    final Context context;
    final JSONArray jsonArray;
    LayoutInflater layoutInflater;
    /**
     * Receives the user's choice when the start button is pressed, and is called once per press.
     */
    final GuidedTourPagerInterface guidedTourPagerInterface;

    public GuidedTourPagerAdapter(Context context, JSONArray jsonArray, GuidedTourPagerInterface guidedTourPagerInterface) {
        this.context = context;
        this.jsonArray = jsonArray;
        this.guidedTourPagerInterface = guidedTourPagerInterface;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // The key returned by instantiateItem is the page view, so identity is enough to match
        // them.
        return view == object;
    }

    @Override
    public int getCount() {
        return jsonArray.length();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, final int position) {
        final JSONObject o = jsonArray.optJSONObject(position);
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The view is inflated without attaching, because container.addView below does the
        // attaching exactly once.
        final View itemViewHolder = layoutInflater.inflate(R.layout.guided_tour_item_content,container,false);
        ((TextView)itemViewHolder.findViewById(R.id.tv_guided_tour_title)).setText(o.optString("title"));
        ((TextView)itemViewHolder.findViewById(R.id.tv_guided_tour_content)).setText(o.optString("content"));
        // optInt gives 0 when "page" is missing. Any value other than 1 to 3 leaves both images
        // and the start-use layout as the layout file defines them.
        switch (o.optInt("page")){
            case 1:
                ((ImageView)itemViewHolder.findViewById(R.id.iv_guided_tour_page)).setImageDrawable(context.getResources().getDrawable(R.mipmap.guided_tour_page_1));
                ((ImageView)itemViewHolder.findViewById(R.id.iv_guided_tour_progress)).setImageDrawable(context.getResources().getDrawable(R.mipmap.guided_tour_progress_1));
                break;
            case 2:
                ((ImageView)itemViewHolder.findViewById(R.id.iv_guided_tour_page)).setImageDrawable(context.getResources().getDrawable(R.mipmap.guided_tour_page_2));
                ((ImageView)itemViewHolder.findViewById(R.id.iv_guided_tour_progress)).setImageDrawable(context.getResources().getDrawable(R.mipmap.guided_tour_progress_2));
                break;
            case 3:
                itemViewHolder.findViewById(R.id.ll_start_use_layout).setVisibility(View.VISIBLE);
                // Preselecting the toggle means that on the last page, pressing start right away
                // reports true, which means don't show again.
                itemViewHolder.findViewById(R.id.iv_guided_tour_not_hint).setSelected(true);
                ((ImageView)itemViewHolder.findViewById(R.id.iv_guided_tour_page)).setImageDrawable(context.getResources().getDrawable(R.mipmap.guided_tour_page_3));
                ((ImageView)itemViewHolder.findViewById(R.id.iv_guided_tour_progress)).setImageDrawable(context.getResources().getDrawable(R.mipmap.guided_tour_progress_3));
                break;
        }
        itemViewHolder.findViewById(R.id.btn_start_use).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the toggle at the moment of the press rather than at bind time, so any
                // taps made before pressing are included.
                guidedTourPagerInterface.GuidedTourDataCellBack(itemViewHolder.findViewById(R.id.iv_guided_tour_not_hint).isSelected());
            }
        });
        // The icon here and the text label below flip the same selected state, so tapping either
        // one toggles the choice.
        itemViewHolder.findViewById(R.id.iv_guided_tour_not_hint).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemViewHolder.findViewById(R.id.iv_guided_tour_not_hint).setSelected(!itemViewHolder.findViewById(R.id.iv_guided_tour_not_hint).isSelected());
            }
        });
        itemViewHolder.findViewById(R.id.tv_guided_tour_not_hint).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemViewHolder.findViewById(R.id.iv_guided_tour_not_hint).setSelected(!itemViewHolder.findViewById(R.id.iv_guided_tour_not_hint).isSelected());
            }
        });
        // The ViewPager requires the page to be in the container before it is returned as its key.
        container.addView(itemViewHolder);
        return itemViewHolder;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // Safe to cast because every key this adapter returns is a View.
        container.removeView((View) object);
    }

    public interface GuidedTourPagerInterface {
        void GuidedTourDataCellBack(boolean isNotShow);
    }

}
