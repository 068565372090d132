/*
 * Lists nearby parking lots that still have free spaces and guides the user toward each of them,
 * refreshing as location fixes arrive. Each fix goes to onLocationChanged, which does one of three
 * things: it fetches lots around the position (getParking, answered in ApiConnectFinish with code
 * 13), it only recomputes distances (parkDistanceUpdate), or it ignores the fix. After a fetch,
 * the up to three nearest lots each get a directions request (codes 1000 to 1002). Once every
 * answer is counted, parkDistanceUpdate fills in the current route step and redraws the list. The
 * gps_update flag keeps one fix in progress at a time, and location updates run only between
 * onResume and onPause.
 */
package tw.dorranor.parkinfo.Activity;

import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.location.LocationListener;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.dorranor.parkinfo.ApiConnectModule;
import tw.dorranor.parkinfo.ApiResponseData;
import tw.dorranor.parkinfo.ParkingGuideAdapter;
import tw.dorranor.parkinfo.R;
import tw.dorranor.parkinfo.RecyclerView_Decoration_LinearLayoutManager;
import tw.dorranor.parkinfo.RecyclerView_EmptyView;

public class ParkingGuide extends MainModule implements LocationListener, ParkingGuideAdapter.onParkingClick {
    private RecyclerView_EmptyView recyclerView;
    /**
     * a_parking_data is the same list handed to the adapter, so it is cleared and refilled in
     * place and shown by notifyDataSetChanged; a_temp_parking holds every lot of the last fetch
     * that has spaces left, sorted nearest first.
     */
    private ArrayList<JSONObject> a_parking_data = new ArrayList<>(),a_temp_parking = new ArrayList<>();
    /**
     * Row height for the adapter, set in onCreate to 22% of the screen height.
     */
    private int height_022 = 0;
    /**
     * gps_* is the latest fix, last_* the fix of the last distance refresh, and get_park_* the fix
     * of the last fetch; last_* at zero makes the next valid fix fetch again.
     */
    private double gps_lat = 0d,gps_lng = 0d,last_lat = 0d,last_lng = 0d,get_park_lat = 0d,get_park_lng = 0d;
    private boolean gps_update = true;
    private final String SEARCH_RANGE = "2000";
    private ParkingGuideAdapter parkingGuideAdapter;
    /**
     * Counts directions answers since the last fetch, failed ones included; the list is redrawn
     * when it reaches the size of a_parking_data.
     */
    private int google_count = 0;
    /**
     * Distances are stored as text with at most one decimal, so 123.456 becomes "123.5".
     */
    private final DecimalFormat decimalFormat = new DecimalFormat("#.#");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Computed before createWidget, which hands it to the adapter.
        height_022=(int)(screenHeight_int*0.22);
        // Routes API answers for this screen, including the directions requests, to
        // ApiConnectFinish here.
        apiConnectInterFace = this;
        sendLog("N_CMS");

        createWidget();
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Connects once on start; updates are requested only between onResume and onPause, and the
        // connection is closed in onDestroy.
        mGmsLocationUtil.connect();
    }


    @Override
    protected void onResume() {
        super.onResume();
        mGmsLocationUtil.startUpdateLocation(this);
    }


    @Override
    protected void onPause() {
        super.onPause();
        mGmsLocationUtil.stopUpdateLocation(this);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        mGmsLocationUtil.disConnect();
    }


    private void createWidget()
    {
        setContentView(getResources().getString(R.string.parking_guide_title), R.layout.parkingguide_activity_content);

        recyclerView = (RecyclerView_EmptyView)findViewById(R.id.rv_park_list);
        recyclerView.setBackgroundColor(getResources().getColor(R.color.colorF2F6FF));
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));

        // The adapter keeps a_parking_data, so later changes to that list reach it without a new
        // adapter; row taps come back through onParkingClick.
        parkingGuideAdapter = new ParkingGuideAdapter(a_parking_data,height_022,getResources().getString(R.string.parking_guide_remaining),getResources().getString(R.string.parking_guide_total),getResources().getString(R.string.parking_guide_meter),this);
        recyclerView.setEmptyView(findViewById(R.id.tv_empty));
        recyclerView.setAdapter(parkingGuideAdapter);
        recyclerView.addItemDecoration(new RecyclerView_Decoration_LinearLayoutManager(this, getResources().getDrawable(R.drawable.parkingguide_tab_item_divider), RecyclerView_Decoration_LinearLayoutManager.VERTICAL_LIST, RecyclerView_Decoration_LinearLayoutManager.NOT_PADDING, RecyclerView_Decoration_LinearLayoutManager.NOT_PADDING, RecyclerView_Decoration_LinearLayoutManager.LAST_SHOW));
    }



    /**
     * Orders lots nearest first by their "dist" field, which is stored as text; optDouble turns it
     * back into a number, so "85.2" sorts before "120".
     */
    public class ComparatorDistance implements Comparator<JSONObject> {
        @Override
        public int compare(JSONObject jo1, JSONObject jo2) {
            if (jo1.optDouble("dist") < jo2.optDouble("dist")) {
                return -1;
            }else if(jo1.optDouble("dist") > jo2.optDouble("dist")){
                return 1;
            }else{
                return 0;
            }
        }

    }



    @Override
    public void onLocationChanged(Location location) {
        if(location != null && gps_update)
        {
            // Clearing the flag makes later fixes be ignored until this one is fully handled. It
            // is set back to true by the early exits below, by the empty-result and failed-fetch
            // branches, or at the end of parkDistanceUpdate.
            gps_update = false;

            gps_lat = location.getLatitude();
            gps_lng = location.getLongitude();

            // A fix with a zero latitude or longitude is treated as unusable and skipped.
            if(gps_lat != 0d && gps_lng != 0d)
            {
                // The first usable fix, or the first one after a failed fetch, always fetches.
                if(last_lat == 0d && last_lng == 0d)
                {
                    last_lat = gps_lat;
                    last_lng = gps_lng;
                    get_park_lat = gps_lat;
                    get_park_lng = gps_lng;

                    getParking();
                }else{
                    // Moving more than 100 from the last fetch point, say 150, fetches a new list
                    // around the current fix.
                    if(getDistance(gps_lat,gps_lng,get_park_lat,get_park_lng) > 100d)
                    {
                        last_lat = gps_lat;
                        last_lng = gps_lng;
                        get_park_lat = gps_lat;
                        get_park_lng = gps_lng;

                        getParking();
                    }else{
                        // Within 100 of the fetch point, a move of more than 10 since the last
                        // refresh, say 15, only recomputes distances and route steps for the lots
                        // already listed; a move of 10 or less is ignored.
                        if(getDistance(gps_lat,gps_lng,last_lat,last_lng) > 10d){
                            last_lat = gps_lat;
                            last_lng = gps_lng;

                            parkDistanceUpdate();
                        }else{
                            gps_update = true;
                        }
                    }
                }

            }else{
                gps_update = true;
            }
        }
    }


    /**
     * Shows the progress bar and posts a search centred on the current fix with a range of "2000";
     * request code 13 is what ApiConnectFinish matches for the answer.
     */
    protected void getParking() {
        ((ProgressBar) findViewById(R.id.pb_progress)).setVisibility(View.VISIBLE);

        HashMap<String, String> Params = new HashMap<>();
        Params.put("CenterLon",String.valueOf(gps_lng));
        Params.put("CenterLat",String.valueOf(gps_lat));
        Params.put("Range",SEARCH_RANGE);
        Params.put("InfoType","1");
        Params.put("Lang",getLanguage());
        Params.put("DeviceType","android");

        apiConnectModule.ConnectPost(13, GetParkingFromJNI(), "", ApiConnectModule.Default_Timeout, 10004, this, Params, false);
    }



    @Override
    public void ApiConnectFinish(int ac, ApiResponseData apiResponseData) {
        if(ac == 13)    //取得最新停車場資訊
        {
            // Needs both a successful transport status and a non-empty body; otherwise the failure
            // branch below runs.
            if (apiResponseData.Response_Status.equals("Success") && apiResponseData.Response_O.length()>0) {

                if(a_temp_parking != null)
                {
                    a_temp_parking.clear();
                }else{
                    a_temp_parking = new ArrayList<>();
                }

                try {
                    if(apiResponseData.Response_O.getString("Status").equals("Success"))
                    {
                        for(int i=0;i<apiResponseData.Response_O.getJSONArray("Result").length();i++)
                        {
                            JSONObject jo_temp = apiResponseData.Response_O.getJSONArray("Result").getJSONObject(i);
                            // Lots with no remaining spaces are dropped. FullRateLevel 1, 2 and 3
                            // are replaced by the names red, yellow and green, and any other value
                            // stays a number.
                            if(jo_temp.optInt("RemainderNum")>0)
                            {
                                switch (jo_temp.optInt("FullRateLevel")){
                                    case 1:
                                        jo_temp.put("FullRateLevel","red");
                                        break;
                                    case 2:
                                        jo_temp.put("FullRateLevel","yellow");
                                        break;
                                    case 3:
                                        jo_temp.put("FullRateLevel","green");
                                        break;
                                }
                                // Straight-line distance from the current fix, stored as text
                                // through decimalFormat.
                                jo_temp.put("dist",decimalFormat.format(getDistance(gps_lat,gps_lng,jo_temp.optDouble("Lat"),jo_temp.optDouble("Lon"))));

                                a_temp_parking.add(jo_temp);
                            }
                        }
                    }
                } catch (JSONException e) {e.printStackTrace();}



                if(a_parking_data != null)
                {
                    a_parking_data.clear();
                }else{
                    a_parking_data = new ArrayList<>();
                    parkingGuideAdapter = new ParkingGuideAdapter(a_parking_data,height_022,getResources().getString(R.string.parking_guide_remaining),getResources().getString(R.string.parking_guide_total),getResources().getString(R.string.parking_guide_meter),this);
                }

                // Only the three nearest lots are listed. Each one is added and gets a directions
                // request whose code is 1000 plus its index, so code 1001 later maps back to
                // a_parking_data.get(1).
                if(!a_temp_parking.isEmpty())
                {
                    //排序
                    Collections.sort(a_temp_parking, new ComparatorDistance());

                    google_count = 0;

                    for(int j=0;j<a_temp_parking.size();j++)
                    {
                        a_parking_data.add(a_temp_parking.get(j));
                        // The template is filled with the origin and then the destination
                        // coordinates, with a language of zh-TW when the app language is "cht" and
                        // en otherwise.
                        apiConnectModule.ConnectGetJsonObject(1000+j, String.format(GetGoogleDirectionsFromJNI(),gps_lat,gps_lng,a_temp_parking.get(j).optDouble("Lat"),a_temp_parking.get(j).optDouble("Lon"),getLanguage().equals("cht")?"zh-TW":"en"), "", ApiConnectModule.Default_Timeout, apiConnectInterFace, false);

                        // The loop stops after index 2, so at most three requests are sent and
                        // google_count reaches at most 3.
                        if(j>=2)
                        {
                            break;
                        }
                    }
                }else{
                    // When no lot has spaces left, the emptied list is shown with the empty text,
                    // and the flag is released because no directions will be requested.
                    recyclerView.setAdapter(parkingGuideAdapter);
                    parkingGuideAdapter.notifyDataSetChanged();

                    ((ProgressBar) findViewById(R.id.pb_progress)).setVisibility(View.GONE);
                    ((TextView)findViewById(R.id.tv_empty)).setText(getResources().getString(R.string.parking_guide_empty));
                    gps_update = true;
                }
            }else{
                // A failed fetch is made again at the next fix, as if none had run yet.
                last_lat = 0d;
                last_lng = 0d;
                ((ProgressBar) findViewById(R.id.pb_progress)).setVisibility(View.GONE);
                gps_update = true;
            }
        }else if(ac>=1000){     //取得google路徑資訊
            // Counted before the status check, so a failed route still lets the count reach the
            // list size.
            google_count++;
            if(apiResponseData.Response_Status.equals("Success") && apiResponseData.Response_O.length()>0){
                try {
                    if(apiResponseData.Response_O.getString("status").equals("OK")){
                        // Keeps only the steps of the first leg of the first route and starts each
                        // lot at step 0; a lot whose route failed gets no Directions entry.
                        JSONArray jsonArray = apiResponseData.Response_O.getJSONArray("routes").getJSONObject(0).getJSONArray("legs").getJSONObject(0).getJSONArray("steps");
                        a_parking_data.get(ac-1000).put("Directions", jsonArray);
                        a_parking_data.get(ac-1000).put("serial", 0);
                    }
                } catch (JSONException e) {e.printStackTrace();}
            }

            // Runs once every directions answer for the current list has arrived.
            if(google_count>= a_parking_data.size()){
                ((TextView)findViewById(R.id.tv_empty)).setText(getResources().getString(R.string.parking_guide_empty));
                ((ProgressBar) findViewById(R.id.pb_progress)).setVisibility(View.GONE);

                parkDistanceUpdate();
            }
        }
    }



    @Override
    public void onParkingClick(double lat, double lng) {
        navigationWithGoogle(lat,lng);
    }


    
    /**
     * For each listed lot, recomputes the straight-line distance and moves along its route steps.
     * A lot without Directions throws JSONException at the first read and is left unchanged. The
     * list is redrawn and gps_update released in every case.
     */
    private synchronized void parkDistanceUpdate()
    {
        if(!a_temp_parking.isEmpty())
        {
            for(int i=0;i<a_parking_data.size();i++)
            {
                try {
                    JSONArray jsonArray = a_parking_data.get(i).getJSONArray("Directions");

                    int serial_int = a_parking_data.get(i).optInt("serial");

                    a_parking_data.get(i).put("dist",decimalFormat.format(getDistance(gps_lat,gps_lng,a_parking_data.get(i).optDouble("Lat"),a_parking_data.get(i).optDouble("Lon"))));

                    // Distance from the current fix to the end of the lot's current step.
                    double directions_distance = getDistance(gps_lat,gps_lng,jsonArray.getJSONObject(serial_int).getJSONObject("end_location").optDouble("lat"),jsonArray.getJSONObject(serial_int).getJSONObject("end_location").optDouble("lng"));

                    // Within 20 of the step end, the lot advances to the next step unless it is
                    // already on the last one. For example, with 3 steps and serial 1, being 15
                    // from that step's end moves it to step 2, which is then shown, while
                    // directions_distance still holds the 15 to step 1's end.
                    if(directions_distance <= 20d && jsonArray.length()-1>serial_int)
                    {
                        serial_int++;
                    }

                    a_parking_data.get(i).put("directions_distance",decimalFormat.format(directions_distance));
                    a_parking_data.get(i).put("serial",serial_int);
                    // The text and the maneuver both come from the step at the possibly advanced
                    // serial.
                    a_parking_data.get(i).put("directions_info",jsonArray.getJSONObject(serial_int).optString("html_instructions"));
                    a_parking_data.get(i).put("directions_image",jsonArray.getJSONObject(serial_int).optString("maneuver"));
                } catch (JSONException e) {e.printStackTrace();}
            }   
        }

        recyclerView.setAdapter(parkingGuideAdapter);
        sendLog("N_@NearParking");
        parkingGuideAdapter.notifyDataSetChanged();
        gps_update = true;
    }

}
