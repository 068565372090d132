/*
 * Shows the app's version name and one on/off setting for the id in pid, which is read from the
 * server and changed by tapping the switch. The read is a request tagged 5. A tap flips the switch
 * at once and sends the new value, and the reply tagged 6 decides the outcome: on success the
 * setting is read again, on failure the switch is flipped back.
 */
package tw.dorranor.parkinfo.Activity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;

import org.json.JSONArray;

import tw.dorranor.parkinfo.ApiConnectModule;
import tw.dorranor.parkinfo.ApiResponseData;
import tw.dorranor.parkinfo.R;

public class Setting extends MainModule implements View.OnClickListener {
    /**
     * Holds "0" or "1" and mirrors the switch. It reads "0" until the first reply arrives.
     */
    String isOpen = "0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getResources().getString(R.string.setting_title), R.layout.setting_activity_content);
        sendLog("N_About");
        init();
    }

    private void init() {
        // If the package lookup fails, the version text is filled with an empty name.
        String versionName = "";
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ((TextView) findViewById(R.id.tv_version)).setText(String.format(getResources().getString(R.string.setting_version), versionName));
        findViewById(R.id.tv_onoff).setOnClickListener(Setting.this);
        getSetting();
    }


    /**
     * Posts the read with the PId parameter; its reply arrives in ApiConnectFinish under tag 5.
     */
    private void getSetting() {
        HashMap<String, String> hm = new HashMap<>();
        hm.put("PId", pid);
        apiConnectModule.ConnectPost(5, GetSettingFromJNI(), "", ApiConnectModule.Default_Timeout, 10004, Setting.this, hm, false);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.tv_onoff) {
            if ("0".equals(isOpen)) {
                ((TextView) findViewById(R.id.tv_onoff)).setText(getResources().getString(R.string.setting_on));
                ((TextView) findViewById(R.id.tv_onoff)).setTextColor(getResources().getColor(R.color.colorCC6E4A));
                isOpen = "1";
            } else {
                ((TextView) findViewById(R.id.tv_onoff)).setText(getResources().getString(R.string.setting_off));
                ((TextView) findViewById(R.id.tv_onoff)).setTextColor(getResources().getColor(R.color.colorA8A8A8));
                isOpen = "0";
            }
        }
        // The switch changes before the server confirms. ApiConnectFinish reverts it if the save
        // under tag 6 fails.
        sendSetting(isOpen);
    }

    /**
     * Only "1" shows on; any other value, including "", shows off and sets isOpen to "0".
     */
    private void setSetting(String data) {
        if ("1".equals(data)) {
            ((TextView) findViewById(R.id.tv_onoff)).setText(getResources().getString(R.string.setting_on));
            ((TextView) findViewById(R.id.tv_onoff)).setTextColor(getResources().getColor(R.color.colorCC6E4A));
            isOpen = "1";
        } else {
            ((TextView) findViewById(R.id.tv_onoff)).setText(getResources().getString(R.string.setting_off));
            ((TextView) findViewById(R.id.tv_onoff)).setTextColor(getResources().getColor(R.color.colorA8A8A8));
            isOpen = "0";
        }
    }

    @Override
    public void ApiConnectFinish(int connectTag, ApiResponseData apiResponseData) {
        // A failed read is ignored, leaving the switch as it was; a failed save puts it back.
        if (apiResponseData.Response_Status.equals("Success")) {
            if (connectTag == 5) {
                // A reply without a result for this id shows the switch as off.
                JSONArray result = apiResponseData.Response_O.optJSONArray("Result");
                setSetting(result != null && result.optJSONObject(0) != null ? result.optJSONObject(0).optString("IsOpen") : "");
            } else if (connectTag == 6) {
                // After a successful save the value is read back, so the switch shows what the
                // server holds.
                getSetting();
            }
        } else if (connectTag == 6) {
            // Example: a tap turns the switch on, so isOpen is "1". If the save fails,
            // setSetting("0") turns it off again.
            setSetting("1".equals(isOpen) ? "0" : "1");
        }
    }
}
