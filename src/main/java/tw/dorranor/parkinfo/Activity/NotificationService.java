/*
 * Manages the user's list of registered vehicle numbers, with at most three entries offered for
 * adding. onCreate posts a Mode 1 request, and every add, rename or delete posts Mode 2 carrying
 * the whole resulting CarInfo list; all of these use tag 2. ApiConnectFinish stores the returned
 * list in a_car_data, which the next edit starts from. The first reply builds the adapter through
 * setData, and later replies refresh it. Adding and renaming go through the dialog built by
 * showDialog and confirmed in onClick. Deleting and opening a rename arrive from the adapter
 * through onSelect.
 */
package tw.dorranor.parkinfo.Activity;

import android.app.Dialog;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.dorranor.parkinfo.ApiConnectModule;
import tw.dorranor.parkinfo.ApiResponseData;
import tw.dorranor.parkinfo.NotificationServiceAdapter;
import tw.dorranor.parkinfo.R;
import tw.dorranor.parkinfo.RecyclerView_EmptyView;

public class NotificationService extends MainModule implements View.OnClickListener, NotificationServiceAdapter.OnItemEffectListener{
    /**
     * Replaced by a new Dialog on every showDialog call; onClick's cancel and complete cases act
     * on the latest one.
     */
    private Dialog dialog = null;
    private RecyclerView_EmptyView recyclerView_emptyView;
    private NotificationServiceAdapter notificationServiceAdapter;
    /**
     * True until setData runs, which makes ApiConnectFinish create the adapter instead of
     * refreshing it.
     */
    private boolean is_first = true;
    private EditText et_hint;
    private TextView tv_car, tv_motorcycle;
    /**
     * Vehicle type chosen in the dialog: true sends CarType "C", false sends "M".
     */
    private boolean is_car = true;
    /**
     * Set by onSelect when a delete leaves the list empty, so the Err03 reply can report the
     * delete as successful.
     */
    private boolean is_last_delete = false;
    /**
     * "new", "rename" or the type passed by the adapter; it decides how the complete button edits
     * the list and which toast a reply shows.
     */
    private String data_type = "";
    private String car_no = "";
    /**
     * The last list the server returned; edits are built from it and it is replaced only by server
     * replies.
     */
    private JSONArray a_car_data = new JSONArray();
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        activityConfig.setShowBack(true);
        setContentView(getResources().getString(R.string.notification_service_title),R.layout.notificationservice_activity_content);

        apiConnectInterFace = this;
        sendLog("N_@RecordCarNo");
        createView();

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("Mode", "1");
            jsonObject.put("PId", pid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Tag 2 is the only comeFrom that ApiConnectFinish handles.
        apiConnectModule.ConnectPostJsonObject(2,GetNotificationServiceFromJNI(),  "", ApiConnectModule.Default_Timeout, apiConnectInterFace, jsonObject, false);
        ((ProgressBar) findViewById(R.id.pb_progress)).setVisibility(View.VISIBLE);

    }

    private void createView(){
        ((TextView)findViewById(R.id.tv_notification_info)).setText(getResources().getString(R.string.notification_service_info));
        ((TextView)findViewById(R.id.tv_notification_title)).setText(getResources().getString(R.string.notification_service_youcar));
        ((LinearLayout)findViewById(R.id.ll_add_cardata)).setOnClickListener(this);
        recyclerView_emptyView = (RecyclerView_EmptyView) findViewById(R.id.rv_emptyview);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.iv_back:
                // While a request is pending the progress bar is visible, so back is ignored until
                // the reply hides it.
                if (((ProgressBar) findViewById(R.id.pb_progress)).getVisibility() == View.GONE) {
                    finish();
                }
                break;
            case R.id.ll_add_cardata:
                showDialog(null, null ,"new");
                break;
            case R.id.tv_car://車
                is_car = true;
                tv_car.setSelected(true);
                tv_motorcycle.setSelected(false);
                tv_car.setTextColor(getResources().getColor(R.color.colorFFFFFF));
                tv_motorcycle.setTextColor(getResources().getColor(R.color.colorA8A8A8));
                break;
            case R.id.tv_motorcycle://機車
                is_car = false;
                tv_car.setSelected(false);
                tv_motorcycle.setSelected(true);
                tv_car.setTextColor(getResources().getColor(R.color.colorA8A8A8));
                tv_motorcycle.setTextColor(getResources().getColor(R.color.colorFFFFFF));
                break;
            case R.id.tv_cancel://取消
                if(dialog.isShowing()) {
                    dialog.dismiss();
                }
                break;
            case R.id.tv_completion://完成
                JSONObject jsonObject = new JSONObject();
                JSONObject jsonObject_temp = new JSONObject();
                // A copy of a_car_data, entries included: the add or rename below changes only
                // what is sent, and a_car_data takes the list the server answers with.
                JSONArray a_temp_data;
                try {
                    a_temp_data = new JSONArray(a_car_data.toString());
                } catch (JSONException e) {
                    a_temp_data = new JSONArray();
                }
                // An empty number and an invalid number each show their own toast and leave the
                // dialog open, because the send below repeats the same check.
                if(et_hint.getText().toString().length()!=0) {//車號有輸入

                    if(isCarNoValid(et_hint.getText().toString())) {
                        if (data_type.equals("new")) {//新增
                            try {
                                jsonObject_temp.put("CarNo", et_hint.getText());
                                if (is_car) {
                                    jsonObject_temp.put("CarType", "C");
                                } else {
                                    jsonObject_temp.put("CarType", "M");
                                }
                                a_temp_data.put(jsonObject_temp);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }else{//rename
                            // showDialog put the old number into the hint for a rename, so the
                            // hint is the key for finding the entry to change; every entry with
                            // that number is updated.
                            String original_car_no = et_hint.getHint().toString();
                            for(int i=0; i<a_temp_data.length();i++){
                                if(original_car_no.equals(a_temp_data.optJSONObject(i).optString("CarNo"))){
                                    try {
                                        a_temp_data.optJSONObject(i).put("CarNo",et_hint.getText());
                                        if (is_car) {
                                            a_temp_data.optJSONObject(i).put("CarType", "C");
                                        } else {
                                            a_temp_data.optJSONObject(i).put("CarType", "M");
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }else{
                        showToast(getResources().getString(R.string.notification_service_check),1);
                    }
                }else{
                    showToast(getResources().getString(R.string.notification_service_dialog_hint),1);
                }

                // The request is sent, and the dialog closed, only when the input passed both
                // checks above.
                if(( et_hint.getText().toString().length()!=0 && isCarNoValid(et_hint.getText().toString()))){
                    if(dialog.isShowing()) {
                        try {
                            jsonObject.put("Mode", "2");
                            jsonObject.put("PId", pid);
                            // The whole edited list is sent, not just the changed entry.
                            jsonObject.put("CarInfo", a_temp_data);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        apiConnectModule.ConnectPostJsonObject(2, GetNotificationServiceFromJNI(), "", ApiConnectModule.Default_Timeout, apiConnectInterFace, jsonObject, false);
                        ((ProgressBar) findViewById(R.id.pb_progress)).setVisibility(View.VISIBLE);
                        dialog.dismiss();
                    }
                }
                break;
        }

    }

    /**
     * CarNo and CarType are read only when data_type is not "new"; the dialog takes 70% of the
     * screen width and 40% of its height.
     */
    public void showDialog(String CarNo, String CarType, String data_type){
        dialog = new Dialog(this, R.style.PopupDialogStyle);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);
        LayoutInflater inflate = LayoutInflater.from(getLayoutInflater().getContext());
        LinearLayout view = (LinearLayout) inflate.inflate(R.layout.notificationservice_dialog_content, null);
        dialog.setContentView(view, new ViewGroup.LayoutParams((int) (screenWidth_int * .7), (int) (screenHeight_int * .4)));

        String content_title = getResources().getString(R.string.notification_service_add) + "/" + getResources().getString(R.string.notification_service_rename);
        this.data_type = data_type;
        et_hint = (EditText) view.findViewById(R.id.et_hint);
        tv_car = (TextView) view.findViewById(R.id.tv_car);
        tv_motorcycle = (TextView) view.findViewById(R.id.tv_motorcycle);
        ((TextView)view.findViewById(R.id.tv_dialog_title)).setText(content_title);
        tv_car.setText(getResources().getString(R.string.notification_service_car));
        tv_motorcycle.setText(getResources().getString(R.string.notification_service_motorcycle));
        et_hint.setHint(getResources().getString(R.string.notification_service_dialog_hint));
        ((TextView)view.findViewById(R.id.tv_cancel)).setText(getResources().getString(R.string.notification_service_cancel));
        ((TextView)view.findViewById(R.id.tv_completion)).setText(getResources().getString(R.string.notification_service_complete));

        // A new entry always starts as a car, whatever was chosen last time.
        if(this.data_type.equals("new")){
            is_car = true;
            tv_car.setSelected(true);
            tv_motorcycle.setSelected(false);
        }else{
            // Any CarType other than "C" selects motorcycle.
            if(CarType.equals("C")){
                is_car = true;
                tv_car.setSelected(true);
                tv_motorcycle.setSelected(false);
                tv_car.setTextColor(getResources().getColor(R.color.colorFFFFFF));
                tv_motorcycle.setTextColor(getResources().getColor(R.color.colorA8A8A8));
            }else{
                is_car = false;
                tv_car.setSelected(false);
                tv_motorcycle.setSelected(true);
                tv_car.setTextColor(getResources().getColor(R.color.colorA8A8A8));
                tv_motorcycle.setTextColor(getResources().getColor(R.color.colorFFFFFF));
            }
            // The hint keeps the original number for the complete button's rename lookup, even
            // after the user edits the text.
            et_hint.setHint(CarNo);
            et_hint.setText(CarNo);
        }

        NotificationService.setEditTextInhibitInputSpeChat(et_hint);
        tv_car.setOnClickListener(this);
        tv_motorcycle.setOnClickListener(this);
        ((TextView)view.findViewById(R.id.tv_cancel)).setOnClickListener(this);
        ((TextView)view.findViewById(R.id.tv_completion)).setOnClickListener(this);

        // Not shown once the activity is finishing.
        if (!isFinishing() && !dialog.isShowing()) {
            dialog.show();
        }
    }

    /**
     * Row height is 8% of the screen height; this runs for the first reply, and later replies go
     * through upData.
     */
    private void setData(JSONArray jsonArray){
        is_first = false;
        notificationServiceAdapter = new NotificationServiceAdapter(jsonArray, (int) (screenHeight_int * .08),this);
        recyclerView_emptyView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView_emptyView.setAdapter(notificationServiceAdapter);
        notificationServiceAdapter.notifyDataSetChanged();
    }

    public static void setEditTextInhibitInputSpeChat(EditText editText){
        InputFilter filter = new InputFilter(){
            @Override
            public CharSequence filter(CharSequence charSequence, int i, int i1, Spanned spanned, int i2, int i3) {
                // Returning null keeps the inserted text and returning "" drops it. An edit whose
                // inserted text fails the pattern is dropped as a whole. A deletion inserts "",
                // which fails the "+", and becomes "" again, so deleting still works.
                Pattern pattern = Pattern.compile("^[0-9A-Z-a-z-]+$");
                Matcher matcher = pattern.matcher(charSequence.toString());
                if(matcher.matches() ) {
                    return null;
                }
                return "";
            }
        };
        // The length filter caps the field at 10 characters after the character filter has run.
        editText.setFilters(new InputFilter[]{filter,new InputFilter.LengthFilter(10)});
    }

    private boolean isCarNoValid(String carNo) {
        int matchnumber = carNo.indexOf("-");

        // Only the first hyphen is checked: "ABC-1234" passes with the hyphen at 3 of 8, while
        // "-123" and "AB-" fail, and so does a number with no hyphen.
        if(!carNo.contains("-") || (matchnumber == 0) || (matchnumber == carNo.length()-1)){
            return false;
        }

        Pattern pattern = Pattern.compile("[0-9A-Za-z]");
        // After the hyphens are removed, each remaining character must be an ASCII letter or
        // digit.
        carNo = carNo.replace("-","");
        for(int i =0; i<carNo.length(); i++) {
            if (!pattern.matcher(String.valueOf(carNo.charAt(i))).matches()) {
                return false;
            }
        }
        return true;
    }
    @Override
    public void onSelect(String CarNo, String CarType, String data_type) {
        this.data_type = data_type;
        if(data_type.equals("rename")){
            showDialog(CarNo, CarType, data_type);
        }else{
            JSONArray jsonArray_temp = new JSONArray();
            JSONObject jsonObject = new JSONObject();
            for(int i=0; i < a_car_data.length();i++){
                if(!CarNo.equals(a_car_data.optJSONObject(i).optString("CarNo"))){
                    jsonArray_temp.put(a_car_data.optJSONObject(i));
                }
            }
            // An empty remaining list marks the last delete, so its reply can be reported through
            // the Err03 branch.
            if(jsonArray_temp.length()==0){
                is_last_delete = true;
            }
            try {
                jsonObject.put("Mode", "2");
                jsonObject.put("PId", pid);
                jsonObject.put("CarInfo", jsonArray_temp);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            apiConnectModule.ConnectPostJsonObject(2,GetNotificationServiceFromJNI(),  "", ApiConnectModule.Default_Timeout, apiConnectInterFace, jsonObject, false);
            ((ProgressBar) findViewById(R.id.pb_progress)).setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void ApiConnectFinish(int comeFrom, ApiResponseData tmpApiResp) {
        if(comeFrom == 2){
            // Success replaces the list and shows an add or delete toast; a rename gets no toast.
            if(tmpApiResp.Response_Status.equals("Success") && tmpApiResp.Response_O.length()!=0 && tmpApiResp.Response_O.optString("Status").equals("Success")) {
                a_car_data = tmpApiResp.Response_O.optJSONArray("Result");
                if(is_first){
                    setData(a_car_data);
                }else{
                    if(data_type.equals("new")){
                        showToast(getResources().getString(R.string.toast_add_success),1);
                    }else if(data_type.equals("delete")){
                        showToast(getResources().getString(R.string.toast_delete_success),1);
                    }
                    notificationServiceAdapter.upData(a_car_data);
                    notificationServiceAdapter.notifyDataSetChanged();
                }
            }else if(tmpApiResp.Response_O.optString("Status").contains("Err02")){
                if(is_first){
                    setData(a_car_data);
                }else{
                    if(data_type.equals("new")){
                        showToast(getResources().getString(R.string.notification_service_add_fail),1);
                    }else if(data_type.equals("delete")){
                        showToast(getResources().getString(R.string.notification_service_delete_fail),1);
                    }
                    notificationServiceAdapter.upData(a_car_data);
                    notificationServiceAdapter.notifyDataSetChanged();
                }
            }else if(tmpApiResp.Response_O.optString("Status").contains("Err03")){
                // Err03 also takes the returned Result. After the first load, the adapter is
                // refreshed here only when is_last_delete was set.
                a_car_data = tmpApiResp.Response_O.optJSONArray("Result");
                if(is_first){
                    setData(a_car_data);
                }else{
                    if(is_last_delete){
                        showToast(getResources().getString(R.string.toast_delete_success),1);
                        is_last_delete = false;
                        notificationServiceAdapter.upData(a_car_data);
                        notificationServiceAdapter.notifyDataSetChanged();
                    }
                }
            }
            // With three or more entries the add row is hidden. For example, a reply with 3 cars
            // hides it, and deleting one to leave 2 shows it again.
            if(a_car_data.length() >=3){
                ((LinearLayout)findViewById(R.id.ll_add_cardata)).setVisibility(View.GONE);
            }else{
                ((LinearLayout)findViewById(R.id.ll_add_cardata)).setVisibility(View.VISIBLE);
            }
            ((ProgressBar) findViewById(R.id.pb_progress)).setVisibility(View.GONE);
        }
    }
}
