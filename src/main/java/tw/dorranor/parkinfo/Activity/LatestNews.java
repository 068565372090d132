/*
 * Loads the news list from the server, keeps track of which items the user has opened, and shows
 * them in a list with an empty view. onCreate posts a JSON request (Mode 0, device type, language)
 * as request 3. The reply handler marks every item unread, copies read flags from the "news" array
 * in shared preferences by matching NewsId, shows the merged array and saves it back. Selecting an
 * item marks it read, saves the array again and opens the content page with its id.
 */
package tw.dorranor.parkinfo.Activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.dorranor.parkinfo.ApiConnectModule;
import tw.dorranor.parkinfo.ApiResponseData;
import tw.dorranor.parkinfo.LatestNewsAdapter;
import tw.dorranor.parkinfo.R;
import tw.dorranor.parkinfo.RecyclerView_EmptyView;

public class LatestNews extends MainModule implements LatestNewsAdapter.OnItemEffectListener {

    /**
     * Starts empty and is replaced by the server's array. The adapter and onSelect both work on
     * this array.
     */
    private JSONArray a_news_data = new JSONArray();
    private RecyclerView_EmptyView rv_recyclerView_emptyView;
    private TextView tv_empty_content;
    private LatestNewsAdapter latestNewsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getResources().getString(R.string.latest_news_title), R.layout.latestnews_activity_content);
        sendLog("N_News");
        apiConnectInterFace = this;
        JSONObject params = new JSONObject();
        try {
            params.put("Mode", 0);
            params.put("DeviceType", "android");
            params.put("Lang", this.getLanguage());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ((ProgressBar) findViewById(R.id.pb_progress)).setVisibility(View.VISIBLE);
        // ApiConnectFinish uses the views that createView looks up, so those lookups must be in
        // place before the reply is handled.
        apiConnectModule.ConnectPostJsonObject(3, GetNewsFromJNI(), "", ApiConnectModule.Default_Timeout, apiConnectInterFace, params, false);
        createView();
    }


    //region //----------------------------- 建立區 -----------------------------//
    private void createView() {
        rv_recyclerView_emptyView = (RecyclerView_EmptyView) findViewById(R.id.rv_empty_view);
        tv_empty_content = (TextView) findViewById(R.id.tv_empty_content);
    }

    private void setData() {
        ((ProgressBar) findViewById(R.id.pb_progress)).setVisibility(View.GONE);
        // A new adapter is built on each call. Rows are 12% of screen height, so a 2000 px screen
        // gives 240 px.
        latestNewsAdapter = new LatestNewsAdapter(a_news_data, (int) (screenHeight_int * 0.12), this);
        LinearLayoutManager layoutmanager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        rv_recyclerView_emptyView.setLayoutManager(layoutmanager);
        rv_recyclerView_emptyView.setAdapter(latestNewsAdapter);
        rv_recyclerView_emptyView.setEmptyView(tv_empty_content);
        latestNewsAdapter.notifyDataSetChanged();
    }


    //endregion

    @Override
    public void onSelect(String newsId, int position) {
        try {
            // The flag is set on the shared array itself, then the whole array is saved, so the
            // read state survives to the next load.
            a_news_data.optJSONObject(position).put("isClick", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mSharedPreferences.putJSONArray("news", a_news_data);
        latestNewsAdapter.notifyDataSetChanged();
        Bundle bundle = new Bundle();
        bundle.putString("newsid", newsId);
        switchPage(LatestNewsContentPage.class, bundle, false);
    }

    @Override
    public void ApiConnectFinish(int request, ApiResponseData apiResponseData) {
        if (request == 3) {
            // Three checks must all pass: the connection succeeded, the body is non-empty, and the
            // server's own Status is "Success".
            if (apiResponseData.Response_Status.equals("Success") && apiResponseData.Response_O.length() != 0 && apiResponseData.Response_O.optString("Status").equals("Success")) {
                JSONArray array = apiResponseData.Response_O.optJSONArray("Result");
                if (array.length() != 0) {
                    for (int i = 0; i < array.length(); i++) {
                        try {
                            // Every item starts unread. Only items found in the stored array below
                            // can become read.
                            array.optJSONObject(i).put("isClick", false);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (mSharedPreferences.getJSONArray("news").length() != 0) {
                    JSONArray dataArray = mSharedPreferences.getJSONArray("news");
                    for (int i = 0; i < array.length(); i++) {
                        // The stored array is scanned from the end, and each match overwrites the
                        // flag. With duplicate ids, the lowest index wins: stored [A:true,
                        // A:false] sets false at j=1, then true at j=0.
                        for (int j = dataArray.length() - 1; j >= 0; j--) {
                            if (array.optJSONObject(i).optString("NewsId").equals(dataArray.optJSONObject(j).optString("NewsId"))) {
                                try {
                                    array.optJSONObject(i).put("isClick", dataArray.optJSONObject(j).optBoolean("isClick"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
                a_news_data = array;
                setData();
                // Saving the merged server array replaces the stored one, so flags for news the
                // server no longer returns are lost.
                mSharedPreferences.putJSONArray("news", array);
            } else {
                // On failure no adapter is set; only the no-news text is shown and the spinner is
                // stopped.
                tv_empty_content.setText(getResources().getString(R.string.latest_news_nonews));
                ((ProgressBar) findViewById(R.id.pb_progress)).setVisibility(View.GONE);
            }
        }
    }
}
