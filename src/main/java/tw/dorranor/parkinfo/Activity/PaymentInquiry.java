/*
 * Builds a page of links of type Payment laid out in two lists: a top list whose rows merge up to
 * three links, and a bottom list with one link per row. Each resume posts the notification service
 * request (code 2), and the count of its results is kept for classificationData. Unless the
 * isPaymentInquiryDownload preference is set, the links request (code 1) follows. The links for
 * the current language go to setImage, and DataCallBack caches a list per language and builds the
 * views through arrangeData and setData. If the links answer fails or is not a success, the page
 * is rebuilt from the cached copy, and taps arrive in onSelect.
 */
package tw.dorranor.parkinfo.Activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.dorranor.parkinfo.ApiConnectModule;
import tw.dorranor.parkinfo.ApiResponseData;
import tw.dorranor.parkinfo.DownloadImage;
import tw.dorranor.parkinfo.PaymentInquiryAdapter;
import tw.dorranor.parkinfo.R;
import tw.dorranor.parkinfo.RecyclerView_EmptyView;

public class PaymentInquiry extends MainModule implements PaymentInquiryAdapter.OnItemEffectListener,DownloadImage.DownloadImageInterface {

    /**
     * The two lists with empty views; their adapters are attached later in setData.
     */
    private RecyclerView_EmptyView top_recyclerView_emptyView,bottom_recyclerView_emptyView;

    /**
     * Length of the notification service Result array, passed to classificationData; it keeps its
     * previous value, initially 0, when that request fails.
     */
    private int notification_service_data_size = 0;

    /**
     * Both arrays are replaced on every arrangeData call.
     */
    private JSONArray a_top_infoData = new JSONArray(),a_bottom_infoData = new JSONArray();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //設定內容layout
        setContentView(getResources().getString(R.string.payment_inquiry_title), R.layout.payment_activity_content);

        sendLog("N_ParkingBill");

        // Records this page in preferences before setDrawerStatus runs.
        mSharedPreferences.putString("pageStatus","payment_inquiry");

        setDrawerStatus();

        createView();
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Set on every resume so API answers reach this activity's ApiConnectFinish.
        apiConnectInterFace = this;

        ((ProgressBar)findViewById(R.id.pb_progress)).setVisibility(View.VISIBLE);

        JSONObject jo=new JSONObject();
        try {
            jo.put("Mode","1");
            jo.put("PId",pid);
        } catch (JSONException e) {e.printStackTrace();}

        // Request code 2; ApiConnectFinish chains the links request from its answer, so the lists
        // can be rebuilt on each return to the page.
        apiConnectModule.ConnectPostJsonObject(2, GetNotificationServiceFromJNI(), "", ApiConnectModule.Default_Timeout,  apiConnectInterFace, jo, false);
    }



    private void createView()
    {

        top_recyclerView_emptyView = (RecyclerView_EmptyView)findViewById(R.id.rv_top_empty_view);

        bottom_recyclerView_emptyView = (RecyclerView_EmptyView)findViewById(R.id.rv_bottom_empty_view);

    }



    /**
     * Creates new adapters each time, with row heights of 10% of the screen for the top list and
     * 8% for the bottom one, after hiding the progress bar.
     */
    private void setData()
    {
        ((ProgressBar)findViewById(R.id.pb_progress)).setVisibility(View.GONE);

        PaymentInquiryAdapter top_paymentInquiryAdapter = new PaymentInquiryAdapter(a_top_infoData,(int)(screenHeight_int*0.1),this,0);
        top_recyclerView_emptyView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        top_recyclerView_emptyView.setAdapter(top_paymentInquiryAdapter);
        top_paymentInquiryAdapter.notifyDataSetChanged();


        PaymentInquiryAdapter bottom_paymentInquiryAdapter = new PaymentInquiryAdapter(a_bottom_infoData,(int)(screenHeight_int*0.08),this,0);
        bottom_recyclerView_emptyView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        bottom_recyclerView_emptyView.setAdapter(bottom_paymentInquiryAdapter);
        bottom_paymentInquiryAdapter.notifyDataSetChanged();
    }



    @Override
    public void onSelect(String url, String app_url_scheme,int classify_int,String endEvent_string, String favorite_title) {

        sendLog(endEvent_string);

        // classify_int 2 opens the notification page. Otherwise a non-empty app scheme goes
        // through showChangePageDialog, and with none the URL is opened through ACTION_VIEW.
        if(classify_int == 2)
        {
            switchPage(NotificationService.class, false);
        }else{
            if(!app_url_scheme.equals("")){
                showChangePageDialog(url,app_url_scheme,favorite_title);
            }else{
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));

            }
        }
    }







    /**
     * Caches the array under a key for "cht" or "en" only, which is the copy read back when a
     * later links request fails, then lays out the lists. Any exception from classificationData or
     * arrangeData is only printed.
     */
    @Override
    public void DataCallBack(JSONArray a_post_data,String language_String)
    {
        super.DataCallBack(a_post_data, language_String);

        if(language_String.equals("cht"))
        {
            mSharedPreferences.putJSONArray("PaymentInquiryData_cht", a_post_data);
        }else if(language_String.equals("en")){
            mSharedPreferences.putJSONArray("PaymentInquiryData_en", a_post_data);
        }

        try {
            arrangeData(classificationData(a_post_data,notification_service_data_size));
        } catch (Exception e) {e.printStackTrace();}
    }




    /**
     * Sorts items by ItemType: "1" goes to the bottom list as is, "2" is dealt in turn into three
     * columns, and any other type is dropped. Each column one item then becomes a top row, taking
     * the matching column two item under suffix C and the column three item under suffix R. For
     * example, five type 2 items A to E give the columns [A, D], [B, E] and [C], so the rows are
     * A+B+C and D+E.
     */
    private void arrangeData(JSONArray all_a_post_data) throws JSONException {
        JSONArray a_temp = new JSONArray(),a_temp_2 = new JSONArray(),a_temp_3 = new JSONArray();

        a_top_infoData = new JSONArray();
        a_bottom_infoData = new JSONArray();

        int counter = 0;

        for(int i=0;i<all_a_post_data.length();i++)
        {
            if(all_a_post_data.optJSONObject(i).optString("ItemType").equals("1"))
            {
                a_bottom_infoData.put(all_a_post_data.optJSONObject(i));
            }else if(all_a_post_data.optJSONObject(i).optString("ItemType").equals("2"))
            {
                // counter advances only for type 2 items, so bottom items between them do not
                // shift the column.
                if(counter % 3 == 0){
                    a_temp.put(all_a_post_data.optJSONObject(i));
                }else if(counter % 3 == 1){
                    a_temp_2.put(all_a_post_data.optJSONObject(i));
                }else if(counter % 3 == 2){
                    a_temp_3.put(all_a_post_data.optJSONObject(i));
                }

                counter++;
            }
        }

        if(a_temp.length() != 0)
        {
            for(int i=0;i<a_temp.length();i++)
            {
                JSONObject jo_temp = a_temp.optJSONObject(i);

                if(a_temp_2.length() != 0 && i<a_temp_2.length())
                {
                    setInfoData(jo_temp,"C",a_temp_2.optJSONObject(i));
                }

                if(a_temp_3.length() != 0 && i<a_temp_3.length())
                {
                    setInfoData(jo_temp,"R",a_temp_3.optJSONObject(i));
                }

                // jo_temp is the object from the input array itself, so the C and R fields are
                // added to it in place.
                a_top_infoData.put(jo_temp);
            }
        }

        setData();
    }




    /**
     * Copies seven fields of jo under names with the given suffix; optString turns missing fields
     * into "".
     */
    protected void setInfoData(JSONObject jo_temp,String type_String,JSONObject jo) throws JSONException {
        jo_temp.put(String.format("ItemType_%s",type_String), jo.optString("ItemType"));
        jo_temp.put(String.format("ItemName_%s",type_String), jo.optString("ItemName"));
        jo_temp.put(String.format("URL_%s",type_String), jo.optString("URL"));
        jo_temp.put(String.format("AppURLScheme_%s",type_String), jo.optString("AppURLScheme"));
        jo_temp.put(String.format("IconURL_%s",type_String), jo.optString("IconURL"));
        jo_temp.put(String.format("LogParameter_%s",type_String), jo.optString("LogParameter"));

        jo_temp.put(String.format("image_%s",type_String),jo.optString("image"));
    }




    @Override
    public void ApiConnectFinish(int ac, ApiResponseData apiResponseData) {
        super.ApiConnectFinish(ac, apiResponseData);

        if(ac == 2) //取得通知服務資料
        {
            if(apiResponseData.Response_Status.equals("Success") && apiResponseData.Response_O.optJSONArray("Result") != null && apiResponseData.Response_O.length() != 0)
            {
                // requireNonNull cannot fail here, because the condition above checked the same
                // array.
                notification_service_data_size = Objects.requireNonNull(apiResponseData.Response_O.optJSONArray("Result")).length();
            }


            // With the flag set, no links request is sent from here.
            if(!mSharedPreferences.getBooleanFalse("isPaymentInquiryDownload"))
            {
                JSONObject jo=new JSONObject();
                try {
                    jo.put("DeviceType","android");
                    jo.put("Type","Payment");
                } catch (JSONException e) {e.printStackTrace();}

                apiConnectModule.ConnectPostJsonObject(1, GetLinksFromJNI(), "", ApiConnectModule.Default_Timeout,  apiConnectInterFace, jo, false);
            }

        }else if(ac == 1)   //取得繳費連結資料
        {
            if (apiResponseData.Response_Status.equals("Success") && apiResponseData.Response_O.length() != 0) {
                if(apiResponseData.Response_O.optString("Status").equals("Success"))
                {
                    // Result entry 0 holds the Chinese list and entry 1 the English one.
                    JSONArray en_post_data = apiResponseData.Response_O.optJSONArray("Result").optJSONObject(1).optJSONArray("Info");
                    JSONArray cht_post_data = apiResponseData.Response_O.optJSONArray("Result").optJSONObject(0).optJSONArray("Info");

                    if(cht_post_data.length() != 0)
                    {
                        for(int i=0;i<cht_post_data.length();i++)
                        {
                            try {
                                // Each item gets empty image and DataType fields before the list
                                // is passed to setImage; only the current language's list is
                                // passed on.
                                cht_post_data.optJSONObject(i).put("image","");
                                cht_post_data.optJSONObject(i).put("DataType","");
                            } catch (Exception e) {e.printStackTrace();}
                        }
                    }

                    if(en_post_data.length() != 0){
                        for(int i=0;i<en_post_data.length();i++)
                        {
                            try {
                                en_post_data.optJSONObject(i).put("image","");
                                en_post_data.optJSONObject(i).put("DataType","");
                            } catch (Exception e) {e.printStackTrace();}
                        }
                    }

                    if(getLanguage().equals("cht")){
                        //處理資料和下載
                        setImage(cht_post_data,"cht");
                    }else if(getLanguage().equals("en")){
                        //處理資料和下載
                        setImage(en_post_data,"en");
                    }
                }else{
                    // With a status other than Success, the page is rebuilt from the cached list
                    // of the current language if one is stored; any language other than "en" uses
                    // the cht copy.
                    if (getLanguage().equals("en")) {
                        if(mSharedPreferences.getJSONArray("PaymentInquiryData_en").length() != 0)
                        {
                            try {
                                arrangeData(classificationData(mSharedPreferences.getJSONArray("PaymentInquiryData_en"),notification_service_data_size));
                            } catch (Exception e) {e.printStackTrace();}
                        }
                    }else{
                        if(mSharedPreferences.getJSONArray("PaymentInquiryData_cht").length() != 0)
                        {
                            try {
                                arrangeData(classificationData(mSharedPreferences.getJSONArray("PaymentInquiryData_cht"),notification_service_data_size));
                            } catch (Exception e) {e.printStackTrace();}
                        }
                    }
                }
            }else {
                // The same fallback applies when the request itself failed or returned an empty
                // body.
                if (getLanguage().equals("en")) {
                    if(mSharedPreferences.getJSONArray("PaymentInquiryData_en").length() != 0)
                    {
                        try {
                            arrangeData(classificationData(mSharedPreferences.getJSONArray("PaymentInquiryData_en"),notification_service_data_size));
                        } catch (Exception e) {e.printStackTrace();}
                    }
                } else {
                    if(mSharedPreferences.getJSONArray("PaymentInquiryData_cht").length() != 0)
                    {
                        try {
                            arrangeData(classificationData(mSharedPreferences.getJSONArray("PaymentInquiryData_cht"),notification_service_data_size));
                        } catch (Exception e) {e.printStackTrace();}
                    }
                }
            }
        }
    }
}
