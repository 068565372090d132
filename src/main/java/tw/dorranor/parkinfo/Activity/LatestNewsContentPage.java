/*
 * Shows one news item fetched from the server. onCreate reads the id from the launching intent and
 * posts a Mode 1 request with the device type, language and id, tagged 3, while the progress bar
 * is visible. On a successful reply, ApiConnectFinish stores the Result array and calls
 * createView. createView fills the time, title and content from the first entry and makes the link
 * row open NewsURL in an external viewer. The back button works only after that reply has hidden
 * the progress bar.
 */
package tw.dorranor.parkinfo.Activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.dorranor.parkinfo.ApiConnectModule;
import tw.dorranor.parkinfo.ApiResponseData;
import tw.dorranor.parkinfo.R;

public class LatestNewsContentPage extends MainModule implements View.OnClickListener {
    JSONArray a_newsdata = new JSONArray();
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        activityConfig.setShowBack(true);
        setContentView(getResources().getString(R.string.latest_news_title), R.layout.latestnewscontentpage_activity_content);

        // getExtras() is used without a check, so callers must start this page with a "newsid"
        // extra.
        String NewsId = getIntent().getExtras().getString("newsid");
        JSONObject jsonObject;
        apiConnectInterFace = this;
        jsonObject = new JSONObject();
        try {
            jsonObject.put("Mode", 1);
            jsonObject.put("DeviceType", "android");
            jsonObject.put("Lang", getLanguage());
            jsonObject.put("NewsId", NewsId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ((ProgressBar) findViewById(R.id.pb_progress)).setVisibility(View.VISIBLE);
        // Tag 3 comes back as comeFrom in ApiConnectFinish, which applies the result only for that
        // tag.
        apiConnectModule.ConnectPostJsonObject(3, GetNewsFromJNI(), "", ApiConnectModule.Default_Timeout, apiConnectInterFace, jsonObject, false);
    }

    /**
     * Every field is read from entry 0 of a_newsdata, so this must run only after ApiConnectFinish
     * has stored a Result array.
     */
    private void createView(){
        ((ImageView)findViewById(R.id.iv_back)).setOnClickListener(this);
        ((TextView)findViewById(R.id.tv_contentpage_time)).setText(a_newsdata.optJSONObject(0).optString("EndTime"));
        ((TextView)findViewById(R.id.tv_contentpage_title)).setText(a_newsdata.optJSONObject(0).optString("NewsTitle"));
        ((TextView)findViewById(R.id.tv_contentpage_content)).setText(a_newsdata.optJSONObject(0).optString("NewsContent"));
        ((TextView)findViewById(R.id.tv_contentpage_time)).setBackground(getResources().getDrawable(R.drawable.latestnewscontentpage_bg_content_background));
        // optString returns "" for both an empty and a missing NewsURL, so in either case the link
        // icon, text and click listener stay unset.
        if(!a_newsdata.optJSONObject(0).optString("NewsURL").equals("")) {
            ((ImageView)findViewById(R.id.iv_content_link)).setImageDrawable(getResources().getDrawable(R.mipmap.latestnewscontentpage_img_link));
            ((TextView)findViewById(R.id.tv_content_link)).setText(getResources().getString(R.string.latest_news_link));
            ((LinearLayout)findViewById(R.id.ll_contentpage_link_layout)).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.iv_back:
                // Back closes the page only when the progress bar is GONE, which ApiConnectFinish
                // sets after a successful reply.
                if (((ProgressBar) findViewById(R.id.pb_progress)).getVisibility() == View.GONE) {
                    finish();
                }
                break;
            case R.id.ll_contentpage_link_layout:
                Intent local_intent = new Intent(Intent.ACTION_VIEW, Uri.parse(a_newsdata.optJSONObject(0).optString("NewsURL")));
                view.getContext().startActivity(local_intent);
                break;
        }
    }

    @Override
    public void ApiConnectFinish(int comeFrom, ApiResponseData tmpApiResp) {
        // All three must hold: the transport status, a non-empty response object and that object's
        // own Status equal to "Success". Otherwise only a toast is shown, and the progress bar
        // stays visible.
        if(tmpApiResp.Response_Status.equals("Success") && tmpApiResp.Response_O.length()!=0 && tmpApiResp.Response_O.optString("Status").equals("Success")){
            if(comeFrom == 3){
                a_newsdata = tmpApiResp.Response_O.optJSONArray("Result");
                createView();
            }
            ((ProgressBar) findViewById(R.id.pb_progress)).setVisibility(View.GONE);
        }else{
            showToast(getResources().getString(R.string.server_error),1);
        }

    }
}
