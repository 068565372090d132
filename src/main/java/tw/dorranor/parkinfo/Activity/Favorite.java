/*
 * Shows the saved parking favourites in a swipe-menu list, and the adapter and the server replies
 * share the static TempData.favoriteList. onCreate binds the adapter to that list and then asks
 * for the favourites. The reply comes back in ApiConnectFinish as request 10, which refills the
 * shared list in place and redraws. A delete is posted as request 12, and when it succeeds the
 * list is asked for again. Tapping a row hands the item, as JSON, to FavoriteMap.
 */
package tw.dorranor.parkinfo.Activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import java.util.HashMap;

import org.json.JSONArray;

import tw.dorranor.parkinfo.ApiConnectModule;
import tw.dorranor.parkinfo.ApiResponseData;
import tw.dorranor.parkinfo.FavoriteAdapter;
import tw.dorranor.parkinfo.Model.ParkingInfoModel;
import tw.dorranor.parkinfo.R;
import tw.dorranor.parkinfo.RecyclerView_SwipeMenu;
import tw.dorranor.parkinfo.TempData;

/**
 * Lists the saved favourites held in TempData.favoriteList, reloaded from the server on opening;
 * taps open the park on a map and delete requests go to the server.
 */
public class Favorite extends MainModule implements FavoriteAdapter.OnItemClickListener {

    RecyclerView_SwipeMenu recyclerView;
    private FavoriteAdapter favoriteAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(this.getResources().getString(R.string.main_favorite), R.layout.favorite_activity_content);
        sendLog("N_Favorites");
        recyclerView = (RecyclerView_SwipeMenu) findViewById(R.id.recyclerView);
        TextView empty_view = (TextView) findViewById(R.id.tv_no_data);
        recyclerView.setEmptyView(empty_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // The adapter keeps the same TempData.favoriteList reference, so clearing and refilling it
        // in ApiConnectFinish changes what it shows. Both size arguments are 9% of screen height,
        // so a 2000 px screen gives 180 px.
        favoriteAdapter = new FavoriteAdapter(this, TempData.favoriteList,  (int) (screenHeight_int * 0.09),(int) (screenHeight_int * 0.09));
        recyclerView.setAdapter(favoriteAdapter);
        getFavoriteList();
    }

    @Override
    public void onDeleteClick(ParkingInfoModel mParkingInfoModel) {
        // The bar is hidden again in ApiConnectFinish whatever the reply is.
        pb_progress.setVisibility(View.VISIBLE);
        HashMap<String, String> params = new HashMap<>();
        params.put("PId", pid);
        params.put("Lang", getLanguage());
        params.put("InfoType", mParkingInfoModel.getInfoType());
        params.put("ParkId", mParkingInfoModel.getParkId());
        // Mode "2" marks this post as a delete of the item named by InfoType and ParkId.
        params.put("Mode", "2");
        // Request code 12 is the value ApiConnectFinish matches to show the delete toast and
        // reload the list.
        apiConnectModule.ConnectPost(12, GetFavoriteEditFromJNI(), "", ApiConnectModule.Default_Timeout, 10004, this, params, false);
    }

    @Override
    public void onItemClick(ParkingInfoModel mParkingInfoModel) {
        Bundle bundle = new Bundle();
        bundle.putString("Data", gson.toJson(mParkingInfoModel));
        switchPage(FavoriteMap.class, bundle, false);
    }

    @Override
    public void ApiConnectFinish(int request, ApiResponseData apiResponseData) {
        pb_progress.setVisibility(View.GONE);
        if (apiResponseData.Response_Status.equals("Success") && apiResponseData.Response_O.length() != 0) {
            if (request == 10) {
                // Only the first object in Result is read. Its key names are collected, and each
                // key's array is parsed and appended, so the list ends up holding the items from
                // every key in turn.
                JSONArray key_array = apiResponseData.Response_O.optJSONArray("Result").optJSONObject(0).names();
                // The list is cleared before any parsing, so entries from an earlier load are not
                // kept.
                TempData.favoriteList.clear();
                for (int j = 0; j < key_array.length(); j++) {
                    String key = (String) key_array.opt(j);
                    parseParkingData(apiResponseData.Response_O.optJSONArray("Result").optJSONObject(0).optJSONArray(key), TempData.favoriteList);
                }
                setFavoriteDivider();
                favoriteAdapter.notifyDataSetChanged();
            } else if (request == 12) {
                showToast(getResources().getString(R.string.toast_delete_success), 1);
                getFavoriteList();
            }
        } else if (request == 12) {
            showToast(getResources().getString(R.string.notification_service_delete_fail), 1);

        }
    }
}
