/*
 * Shows parking lots on a Google map around the camera centre and opens a lot's info window,
 * street view, navigation or detail page from it. onMapReady wires the listeners; every time the
 * camera stops, getParking posts the centre, a range and the drawer's InfoType, and
 * ApiConnectFinish routes each reply by request code, with GET_PARKING replies going to
 * drawParking, which replaces every marker, polygon and cluster. Marker taps and taps inside
 * outlines go through showInfoWindow, which stores selectParkingInfoModel, and the street view,
 * navigation and detail handlers read that field afterwards. onCreate also starts device
 * registration, the marquee, the version check and either the first-launch tour or the rating
 * dialog.
 */
package tw.dorranor.parkinfo.Activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.gson.reflect.TypeToken;
import com.google.maps.android.PolyUtil;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.algo.NonHierarchicalDistanceBasedAlgorithm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.dorranor.parkinfo.ApiConnectModule;
import tw.dorranor.parkinfo.ApiResponseData;
import tw.dorranor.parkinfo.GuidedTourPagerAdapter;
import tw.dorranor.parkinfo.MaskView;
import tw.dorranor.parkinfo.Model.MarqueeModel;
import tw.dorranor.parkinfo.Model.ParkInfoDetailModel;
import tw.dorranor.parkinfo.Model.ParkingInfoModel;
import tw.dorranor.parkinfo.Model.RightDrawerCarSelectModel;
import tw.dorranor.parkinfo.R;
import tw.dorranor.parkinfo.RightDrawerCarSelectAdapter;
import tw.dorranor.parkinfo.TempData;

/**
 * The parking map: lots of the type chosen in the right drawer around the camera centre, drawn as
 * count markers, clusters or polygons, with their info window, search, marquee and first-launch
 * tour.
 */
public class ParkInfo extends MainModule implements OnMapReadyCallback, GoogleMap.OnCameraIdleListener, GoogleMap.OnCameraMoveStartedListener,
        GoogleMap.OnMapClickListener, View.OnClickListener, RightDrawerCarSelectAdapter.RightDrawerCarSelectInterface,
        GuidedTourPagerAdapter.GuidedTourPagerInterface, MainModule.onTokenNew {

    /**
     * Request codes of this page; the shared ones (7, 10, 11, 12, 14) come from MainModule.
     */
    private static final int GET_PARKING = 1, SEND_DEVICE_INFO = 2, GET_NEWS = 3, CHECK_VERSION = 4, APP_SCORE = 5, KEYWORD = 8;

    /**
     * Taipei Main Station, where the map starts before the first location fix.
     */
    private static final LatLng DEFAULT_LATLNG = new LatLng(25.0478, 121.5170);

    /**
     * The InfoTypes whose info window has a cluster form (setInfoWindowsData); other lots are
     * drawn one marker each.
     */
    private static final List<String> CLUSTER_TYPES = Arrays.asList("9", "10", "12", "13");

    /**
     * Null until onMapReady; getParking and onLocationChanged check it before touching the map.
     */
    private GoogleMap mMap;
    /**
     * Replaced on every fix, so at most one user marker is on the map; it is kept out of
     * parkingMarkers, so redraws leave it alone.
     */
    private Marker userMarker;
    /**
     * Lots of the last GET_PARKING reply. onMapClick hit-tests their outlines, and drawParking
     * removes their polygons from the map before clearing the list, or the old outlines would stay
     * drawn with no reference left.
     */
    private final ArrayList<ParkingInfoModel> parkingInfoModels = new ArrayList<>();
    /**
     * Every count and cluster marker from the last redraw, kept so that drawParking can remove
     * them all before drawing the next reply.
     */
    private final ArrayList<Marker> parkingMarkers = new ArrayList<>();
    /**
     * Holds only lots of CLUSTER_TYPES that have no outline; it is cleared and refilled on each
     * redraw and asked for clusters at the current zoom.
     */
    private final NonHierarchicalDistanceBasedAlgorithm<MyItem> clusterAlgorithm = new NonHierarchicalDistanceBasedAlgorithm<>();
    /**
     * The lot whose window was last filled; for a cluster this is the copy built by
     * getClusterModel, not a drawn lot.
     */
    private ParkingInfoModel selectParkingInfoModel;
    /**
     * Stays empty until the reply with request code 7 arrives; until then every search goes to the
     * server.
     */
    private JSONArray regionArray = new JSONArray();
    /**
     * Stays "1" unless initRightDrawerList finds a saved choice; it is sent with every parking and
     * keyword query.
     */
    private String infoType = "1";
    private boolean isFirstLocation = true;
    /**
     * Index of the next first-use step, counting from 0 up to 3, where the steps end.
     */
    private int maskStep = 0;
    /**
     * The overlay on screen, or null; showMaskStep removes it before adding the next one.
     */
    private MaskView maskView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityConfig.setShowMarquee(true);
        // Without the permission it is requested here, and onRequestPermissionsResult connects the
        // location client once it is granted.
        if (!checkPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            getPermission(GPS_PERMISSION, Manifest.permission.ACCESS_FINE_LOCATION);
        }
        // Scaled here, before any fix can arrive, because onLocationChanged draws the user marker
        // with it.
        userIcon = ScalePic(BitmapFactory.decodeResource(getResources(), R.mipmap.parkinfo_img_user_position), 10.8, 19.2);
        mSharedPreferences.putString("pageStatus", "parking_info");
        setContentView("", R.layout.parkinfo_activity_content);
        sendLog("N_ParkingInfo");
        // Views are found before the drawer and user settings are set up, and before any request
        // is sent whose reply uses them.
        init();
        initRightDrawerList();
        setRightDrawerEvent();
        setUserSetting();
        sendDeviceInfo();
        getSearchData();
        getMarquee();
        checkVersion();
        // At most one of the tour and the rating dialog opens per onCreate; the rating waits until
        // the tour's start button has set its flag.
        if (!mSharedPreferences.getBooleanFalse("isGuidedTourShowInApp")) {
            showGuidedTour();
        } else if (!mSharedPreferences.getBooleanFalse("isEvaluationShowInApp")) {
            showAppScore();
        }
        // Connected here and disconnected in onDestroy; updates start only in onMapReady or after
        // the permission is granted.
        if (!mGmsLocationUtil.isConnected()) {
            mGmsLocationUtil.connect();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mGmsLocationUtil.isConnected()) {
            mGmsLocationUtil.disConnect();
        }
        // Cleared only while it still points here, so a newer ParkInfo that registered itself
        // keeps its callback.
        if (TempData.onTokenNew == this) {
            TempData.onTokenNew = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a granted location request starts updates; the fixes reach onLocationChanged, which
        // ignores them until the map exists.
        if (requestCode == GPS_PERMISSION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            mGmsLocationUtil.connect();
            mGmsLocationUtil.startUpdateLocation(this);
        }
    }

    private void init() {
        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
        ll_navigation = (LinearLayout) findViewById(R.id.ll_navigation);
        ll_streetview = (LinearLayout) findViewById(R.id.ll_streetview);
        ll_infowindow = (LinearLayout) findViewById(R.id.ll_infowindow);
        ll_no_street_view = (LinearLayout) findViewById(R.id.ll_no_street_view);
        ll_infowindow_bottom = (LinearLayout) findViewById(R.id.ll_infowindow_bottom);
        ll_streetview_navigation = (LinearLayout) findViewById(R.id.ll_streetview_navigation);
        tv_street = (TextView) findViewById(R.id.tv_street);
        // The search field sits inside the inherited title bar, not in this page's layout.
        et_search = ll_search_title.findViewById(R.id.et_search);
        BitmapDrawable background_top = new BitmapDrawable(getResources(), ScalePic(BitmapFactory.decodeResource(getResources(), R.mipmap.parkinfo_map_infowindow_top), 4.0, 15.0));
        BitmapDrawable background_middle = new BitmapDrawable(getResources(), ScalePic(BitmapFactory.decodeResource(getResources(), R.mipmap.infowindow_middle), 4.0, 15.0));
        ((LinearLayout) findViewById(R.id.ll_infowindow_top)).setBackground(background_top);
        ((LinearLayout) findViewById(R.id.ll_infowindow_middle)).setBackground(background_middle);
        // The window stays hidden until a lot is chosen.
        setMapInfoVisibility(View.GONE);

        ll_streetview.setOnClickListener(this);
        ll_navigation.setOnClickListener(this);
        findViewById(R.id.ll_no_street_navigation).setOnClickListener(this);
        ll_infowindow.findViewById(R.id.iv_infowindow_more_info_top).setOnClickListener(this);
        ll_infowindow.findViewById(R.id.iv_infowindow_more_info_bottom).setOnClickListener(this);
        findViewById(R.id.iv_positioning).setOnClickListener(this);
        findViewById(R.id.iv_updatebutton).setOnClickListener(this);
        ll_car_select.setOnClickListener(this);
        // Every editor action, whatever the key or action id, runs a search and is consumed by
        // returning true.
        et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                search(v.getText().toString().trim());
                return true;
            }
        });
    }

    /**
     * The drawer's menu ids 0 to 20: titles at 0 (car), 7 (motorcycle), 11 (disability) and 14
     * (other), each followed by its types. A saved choice is marked again; entry 1 otherwise.
     */
    private void initRightDrawerList() {
        // One group per menu id, 21 entries for ids 0 to 20; the entries at title ids are never
        // read, because those rows become dividers.
        String[] groups = {"car", "car", "car", "car", "car", "car", "car", "moto", "moto", "moto", "moto",
                "disability", "disability", "disability", "other", "other", "other", "other", "other", "other", "other"};
        String selectLog = null;
        try {
            // If the saved setting cannot be read into a list, the exception is caught and
            // selectLog stays null, so no row is marked here.
            ArrayList<RightDrawerCarSelectModel> saved = gson.fromJson(mSharedPreferences.getStringOne("RightUserSetting"), new TypeToken<ArrayList<RightDrawerCarSelectModel>>() {}.getType());
            // When several saved rows are selected, the last one wins.
            for (RightDrawerCarSelectModel model : saved) {
                if (model.isSelect()) {
                    selectLog = model.getLog();
                }
            }
        } catch (RuntimeException e) {
            // Nothing saved yet: setUserSetting marks the default.
        }
        for (int i = 0; i < groups.length; i++) {
            RightDrawerCarSelectModel model = new RightDrawerCarSelectModel(i, this);
            model.setType(i == 0 || i == 7 || i == 11 || i == 14 ? "divider" : groups[i]);
            // Rows are matched by their log string, not by position; with selectLog null, equals
            // is false and nothing is marked.
            if (!model.getType().equals("divider") && model.getLog().equals(selectLog)) {
                model.setSelect(true);
                infoType = model.getInfoType();
            }
            rightDrawerCarSelectModelArrayList.add(model);
        }
        RightDrawerRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // The third argument is 7% of the screen height, e.g. 2000 px gives 140.
        RightDrawerRecyclerView.setAdapter(new RightDrawerCarSelectAdapter(rightDrawerCarSelectModelArrayList, (int) (screenHeight_int * 0.07), this));
    }

    @Override
    public void onRightDrawerCarSelect(ArrayList<RightDrawerCarSelectModel> rightDrawerCarSelectModelArrayList, String log) {
        // The whole list is saved so that initRightDrawerList can mark the same row on the next
        // launch.
        mSharedPreferences.putString("RightUserSetting", gson.toJson(rightDrawerCarSelectModelArrayList));
        sendLog(log);
        setUserSetting();
        // The last selected row sets infoType, as in initRightDrawerList.
        for (RightDrawerCarSelectModel model : rightDrawerCarSelectModelArrayList) {
            if (model.isSelect()) {
                infoType = model.getInfoType();
            }
        }
        // The open window may belong to a type that is no longer shown, so it is hidden before the
        // reload.
        setMapInfoVisibility(View.GONE);
        // Reloads for the current camera with the new infoType, without waiting for the camera to
        // move.
        getParking();
        switchDrawer();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // Inherited map setup runs before the camera and listeners are set here.
        initMap(googleMap);
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(DEFAULT_LATLNG, 16));
        mMap.setOnCameraIdleListener(this);
        mMap.setOnCameraMoveStartedListener(this);
        mMap.setOnMapClickListener(this);
        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // The user's and the entrances' markers have an empty snippet and no info window.
                if (!marker.getSnippet().equals("")) {
                    // addParkingMarker tags each marker with either a lot or a Cluster, so this
                    // instanceof picks the branch.
                    if (marker.getTag() instanceof ParkingInfoModel) {
                        isCluster = false;
                        showInfoWindow((ParkingInfoModel) marker.getTag(), marker.getPosition());
                    } else {
                        isCluster = true;
                        showInfoWindow(getClusterModel((Cluster<MyItem>) marker.getTag()), marker.getPosition());
                    }
                }
                // Returning true stops the map's own info window and camera move; showInfoWindow
                // centres the map instead.
                return true;
            }
        });
        // Starts here, so the first fix finds mMap set.
        mGmsLocationUtil.startUpdateLocation(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location != null && mMap != null) {
            // Kept for the positioning button, which does nothing until a fix exists.
            mLocation = location;
            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
            if (userMarker != null) {
                userMarker.remove();
            }
            // The empty snippet makes the marker click listener ignore this marker; the icon is
            // anchored on its centre.
            userMarker = mMap.addMarker(new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromBitmap(userIcon)).anchor(0.5F, 0.5F).snippet(""));
            // The first fix moves the map to the user; later ones only move the user's marker.
            if (isFirstLocation) {
                isFirstLocation = false;
                mMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
            }
        }
    }

    @Override
    public void onCameraIdle() {
        // Every stop reloads, including the one after showInfoWindow centres a lot, so lots are
        // redrawn each time a window opens.
        getParking();
    }

    @Override
    public void onCameraMoveStarted(int i) {
        // Any move hides the window, including showInfoWindow's own animation; its onFinish shows
        // the window again.
        setMapInfoVisibility(View.GONE);
        if (selectParkingInfoModel != null) {
            setPolygonDefault(selectParkingInfoModel);
        }
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // The first outline containing the tap wins; edges are tested as rhumb lines (geodesic
        // false).
        for (ParkingInfoModel parkingInfoModel : parkingInfoModels) {
            if (parkingInfoModel.getPolygon() != null && PolyUtil.containsLocation(latLng, parkingInfoModel.getPolygon().getPoints(), false)) {
                isCluster = false;
                // The tap point is kept for the street view page, which gets it only for polygon
                // lots.
                polygonClickLatLon = latLng;
                showInfoWindow(parkingInfoModel, latLng);
                setPolygonClick(parkingInfoModel);
                return;
            }
        }
        // A tap outside every outline closes the window and un-highlights the selected outline.
        setMapInfoVisibility(View.GONE);
        if (selectParkingInfoModel != null) {
            setPolygonDefault(selectParkingInfoModel);
        }
    }

    /**
     * Fills the info window for a marker, cluster or polygon, asks for its entrances and centres the
     * map on it; the window shows once the camera stops.
     */
    private void showInfoWindow(ParkingInfoModel parkingInfoModel, LatLng latLng) {
        // The previous outline returns to its default style before another lot is selected.
        if (selectParkingInfoModel != null) {
            setPolygonDefault(selectParkingInfoModel);
        }
        selectParkingInfoModel = parkingInfoModel;
        // Outlined lots become "polygon"; a cluster copy keeps the "cluster" type set by
        // getClusterModel, and InfoType 16 gets its own marker type.
        if (parkingInfoModel.getPolygonPoint().size() != 0) {
            parkingInfoModel.setParkingType("polygon");
        } else if (!isCluster) {
            parkingInfoModel.setParkingType(parkingInfoModel.getInfoType().equals("16") ? "marker(TaxiStation)" : "marker");
        }
        tv_street.setText(getResources().getString(R.string.parking_street_view));
        setInfoWindowsData(parkingInfoModel, false);
        // The entrances reply, request code 14, draws them for selectParkingInfoModel, so the
        // selection must be stored before this call.
        getParkingEntrance(parkingInfoModel);
        // The window shows only when the animation finishes; if it is cancelled, for example by a
        // drag, it stays hidden.
        mMap.animateCamera(CameraUpdateFactory.newLatLng(latLng), new GoogleMap.CancelableCallback() {
            @Override
            public void onFinish() {
                setMapInfoVisibility(View.VISIBLE);
            }

            @Override
            public void onCancel() {
            }
        });
    }

    /**
     * A cluster's window shows its first lot's type, time and fee at the cluster's position, with
     * no ParkId of its own.
     */
    private ParkingInfoModel getClusterModel(Cluster<MyItem> cluster) {
        // The Gson round trip builds a separate object, so the changes below never touch the drawn
        // lot.
        ParkingInfoModel parkingInfoModel = gson.fromJson(gson.toJson(cluster.getItems().iterator().next().parkingInfoModel), ParkingInfoModel.class);
        parkingInfoModel.setParkId("null");
        parkingInfoModel.setParkingType("cluster");
        // The position becomes the cluster's, so navigation from its window goes to the cluster
        // centre.
        parkingInfoModel.setLat(cluster.getPosition().latitude);
        parkingInfoModel.setLon(cluster.getPosition().longitude);
        return parkingInfoModel;
    }

    private void getParking() {
        // Camera idles and the refresh button do nothing before onMapReady.
        if (mMap == null) {
            return;
        }
        LatLng center = mMap.getCameraPosition().target;
        LatLng corner = mMap.getProjection().getVisibleRegion().latLngBounds.northeast;
        HashMap<String, String> params = new HashMap<>();
        params.put("CenterLon", String.valueOf(center.longitude));
        params.put("CenterLat", String.valueOf(center.latitude));
        // The range is the distance from the centre to the north-east corner truncated to an int,
        // e.g. 812.7 becomes "812", so the circle covers the visible map.
        params.put("Range", String.valueOf((int) getDistance(center.latitude, center.longitude, corner.latitude, corner.longitude)));
        params.put("InfoType", infoType);
        params.put("Lang", getLanguage());
        params.put("DeviceType", "android");
        // ApiConnectFinish hides the progress bar on every reply, success or not.
        pb_progress.setVisibility(View.VISIBLE);
        apiConnectModule.ConnectPost(GET_PARKING, GetParkingFromJNI(), "", ApiConnectModule.Default_Timeout, 10004, this, params, false);
    }

    /**
     * Replaces the drawn lots: outlines become polygons, the rest count markers, and markers of the
     * types whose window has a cluster form that lie close together at this zoom one cluster.
     */
    private void drawParking(JSONArray result) {
        for (Marker marker : parkingMarkers) {
            marker.remove();
        }
        parkingMarkers.clear();
        for (ParkingInfoModel parkingInfoModel : parkingInfoModels) {
            if (parkingInfoModel.getPolygon() != null) {
                parkingInfoModel.getPolygon().remove();
            }
        }
        parkingInfoModels.clear();
        clusterAlgorithm.clearItems();
        // The lists are cleared first, so the new reply replaces the old lots rather than adding
        // to them.
        parseParkingData(result, parkingInfoModels);
        for (ParkingInfoModel parkingInfoModel : parkingInfoModels) {
            // The outline test comes first, so a lot of a cluster type that has an outline is
            // still drawn as a polygon.
            if (parkingInfoModel.getPolygonPoint().size() != 0) {
                parkingInfoModel.setPolygon(mMap.addPolygon(new PolygonOptions().addAll(parkingInfoModel.getPolygonPoint())));
                // Every outline starts in its default style, and the check below may highlight one
                // again.
                setPolygonDefault(parkingInfoModel);
                // The tapped outline whose window is open stays selected and highlighted.
                if (selectParkingInfoModel != null && selectParkingInfoModel.getPolygon() != null && ll_infowindow.getVisibility() == View.VISIBLE
                        && selectParkingInfoModel.getParkId().equals(parkingInfoModel.getParkId())) {
                    parkingInfoModel.setParkingType("polygon");
                    selectParkingInfoModel = parkingInfoModel;
                    setPolygonClick(parkingInfoModel);
                }
            } else if (CLUSTER_TYPES.contains(parkingInfoModel.getInfoType())) {
                // Kept out of the map here; the loop below draws these lots from the clusters.
                clusterAlgorithm.addItem(new MyItem(parkingInfoModel));
            } else {
                addParkingMarker(new LatLng(parkingInfoModel.getLat(), parkingInfoModel.getLon()), getMarkerBitmap(parkingInfoModel), parkingInfoModel);
            }
        }
        // Clusters depend on the zoom at the time of the redraw; zooming later changes them only
        // after the next camera idle.
        for (Cluster<MyItem> cluster : clusterAlgorithm.getClusters(mMap.getCameraPosition().zoom)) {
            Bitmap bitmap;
            Object tag;
            // A cluster of one is drawn and tagged like a plain lot, so tapping it opens that lot,
            // not a cluster window.
            if (cluster.getSize() == 1) {
                ParkingInfoModel parkingInfoModel = cluster.getItems().iterator().next().parkingInfoModel;
                bitmap = getMarkerBitmap(parkingInfoModel);
                tag = parkingInfoModel;
            } else {
                // A cluster of several gets a blue marker, and its tag makes a tap go through
                // getClusterModel.
                bitmap = getLayoutBitmap(false, "", "", cluster, getResources().getColor(R.color.infowindow_remaining_blue));
                tag = cluster;
            }
            addParkingMarker(cluster.getPosition(), bitmap, tag);
        }
    }

    private void addParkingMarker(LatLng latLng, Bitmap bitmap, Object tag) {
        // The snippet "1" is not empty, so the marker click listener opens a window for it.
        Marker marker = mMap.addMarker(new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromBitmap(ScalePic(bitmap, 10.8, 19.2))).snippet("1"));
        marker.setTag(tag);
        parkingMarkers.add(marker);
    }

    /**
     * Lots with an industry use that industry's marker, as on FavoriteMap; the rest a count marker
     * in their level's colour.
     */
    private Bitmap getMarkerBitmap(ParkingInfoModel parkingInfoModel) {
        // An IndustryID that is empty or the string "null" means no industry marker.
        if (!parkingInfoModel.getIndustryID().equals("") && !parkingInfoModel.getIndustryID().equals("null")) {
            // The resource name is built from the level colour and the IndustryID; when no such
            // mipmap exists, decoding gives null and the lot falls back to a blue count marker.
            Bitmap bm = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("parkinfo_map_park_marker_industry_" + parkingInfoModel.getFullRateLevelColor() + "_" + parkingInfoModel.getIndustryID(), "mipmap", getPackageName()));
            return bm != null ? bm : getLayoutBitmap(true, parkingInfoModel.getRemainderNum(), "blue", null, 0);
        }
        return getLayoutBitmap(true, parkingInfoModel.getRemainderNum(), parkingInfoModel.getFullRateLevelColor(), null, 0);
    }

    private void sendDeviceInfo() {
        // Registered so that a reply triggered by a new push token also comes to onTokenNew;
        // onDestroy clears it.
        TempData.onTokenNew = this;
        HashMap<String, String> params = new HashMap<>();
        params.put("DeviceId", getDeviceUUID());
        params.put("DeviceToken", mSharedPreferences.getStringOne("DeviceToken"));
        params.put("DeviceType", "android");
        apiConnectModule.ConnectPost(SEND_DEVICE_INFO, SendDeviceInfoFromJNI(), "", ApiConnectModule.Default_Timeout, 10004, this, params, false);
    }

    /**
     * A registration reply, here or from a new push token, gives this device's PId.
     */
    @Override
    public void onTokenNew(int apiCode, ApiResponseData apiReturnResult) {
        JSONArray result = apiReturnResult.Response_O.optJSONArray("Result");
        // Needs a Success status, a Result array and a non-empty PId; only then is pid set and the
        // favourites reloaded.
        if (apiReturnResult.Response_Status.equals("Success") && result != null && !result.optJSONObject(0).optString("PId").equals("")) {
            pid = result.optJSONObject(0).optString("PId");
            // The reply, request code 10, rebuilds TempData.favoriteList.
            getFavoriteList();
        }
    }

    private void getMarquee() {
        // Sent as a JSON body, unlike the form parameters of the other requests.
        JSONObject params = new JSONObject();
        try {
            params.put("Mode", 0);
            params.put("DeviceType", "android");
            params.put("Lang", getLanguage());
        } catch (JSONException e) {
            // On failure, the request still goes out with the fields that were put before the
            // error.
            e.printStackTrace();
        }
        apiConnectModule.ConnectPostJsonObject(GET_NEWS, GetNewsFromJNI(), "", ApiConnectModule.Default_Timeout, this, params, false);
    }

    private void checkVersion() {
        HashMap<String, String> params = new HashMap<>();
        params.put("DeviceType", "android");
        params.put("Lang", getLanguage());
        apiConnectModule.ConnectPost(CHECK_VERSION, CheckVersionFromJNI(), "", ApiConnectModule.Default_Timeout, 10004, this, params, false);
    }

    /**
     * True when version, such as "2.6.23", is later than this app's version.
     */
    private boolean isNewerVersion(String version) {
        try {
            // Parts are compared as numbers, and a missing part counts as 0: "3.10" against
            // "3.9.4" gives 3=3, then 10>9, so true, and "2.6" against "2.6.0" is equal, so false.
            String[] server = version.split("\\."), app = getPackageManager().getPackageInfo(getPackageName(), 0).versionName.split("\\.");
            for (int i = 0; i < Math.max(server.length, app.length); i++) {
                int s = i < server.length ? Integer.parseInt(server[i]) : 0, a = i < app.length ? Integer.parseInt(app[i]) : 0;
                if (s != a) {
                    return s > a;
                }
            }
        } catch (PackageManager.NameNotFoundException | NumberFormatException e) {
            // A non-numeric part or a missing package ends in false, so no update message is
            // shown.
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Asked once per launch until the user answers; the answer is sent and kept under
     * isEvaluationShow.
     */
    private void showAppScore() {
        // The flag is set before the dialog opens, so onCreate does not raise it again even if the
        // dialog is closed without an answer.
        mSharedPreferences.putBoolean("isEvaluationShowInApp", true);
        // The dialog is 70% of the screen wide and 40% high.
        dialog = getDialog(R.layout.parkinfo_dialog_content, (int) (screenWidth_int * 0.7), (int) (screenHeight_int * 0.4), 0);
        ((TextView) dialog.findViewById(R.id.tv_dialog_title)).setText(getResources().getString(R.string.app_score_title));
        ((TextView) dialog.findViewById(R.id.tv_dialog_content)).setText(getResources().getString(R.string.app_score_content));
        ((TextView) dialog.findViewById(R.id.tv_cancel)).setText(getResources().getString(R.string.payment_inquiry_dialog_no));
        ((TextView) dialog.findViewById(R.id.tv_update)).setText(getResources().getString(R.string.payment_inquiry_dialog_yes));
        // Both buttons go to onClick, which sends "1" for yes and "0" for no.
        dialog.findViewById(R.id.tv_cancel).setOnClickListener(this);
        dialog.findViewById(R.id.tv_update).setOnClickListener(this);
        dialog.show();
    }

    private void sendAppScore(String score) {
        mSharedPreferences.putBoolean("isEvaluationShow", true);
        HashMap<String, String> params = new HashMap<>();
        params.put("DeviceId", getDeviceUUID());
        params.put("DeviceType", "android");
        params.put("Score", score);
        apiConnectModule.ConnectPost(APP_SCORE, AppScoreFromJNI(), "", ApiConnectModule.Default_Timeout, 10004, this, params, false);
        // Dismissed after the request is queued; the reply is not awaited.
        dialog.dismiss();
    }

    private void showGuidedTour() {
        JSONArray pages = new JSONArray();
        try {
            // Three pages whose text comes from the resources guided_tour_title_N and
            // guided_tour_content_N, N from 1 to 3.
            for (int page = 1; page <= 3; page++) {
                pages.put(new JSONObject().put("page", page)
                        .put("title", getResources().getString(getResources().getIdentifier("guided_tour_title_" + page, "string", getPackageName())))
                        .put("content", getResources().getString(getResources().getIdentifier("guided_tour_content_" + page, "string", getPackageName()))));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ((ViewPager) findViewById(R.id.vp_guided_tour)).setAdapter(new GuidedTourPagerAdapter(this, pages, this));
        findViewById(R.id.rl_guided_tour).setVisibility(View.VISIBLE);
    }

    /**
     * The tour's start button: the toggle is kept under isGuidedTourShow, then the first-use
     * steps begin.
     */
    @Override
    public void GuidedTourDataCellBack(boolean isNotShow) {
        mSharedPreferences.putBoolean("isGuidedTourShow", isNotShow);
        // Stops onCreate from showing the tour again and lets it offer the rating instead.
        mSharedPreferences.putBoolean("isGuidedTourShowInApp", true);
        findViewById(R.id.rl_guided_tour).setVisibility(View.GONE);
        showMaskStep();
    }

    /**
     * Steps 0 to 2 point at the type bar (right, near the top), the search field (left, at the
     * top) and the drawer's "more" item (right, at the bottom), where MaskView's text for each
     * step lies on the screen; each tap moves on, and the last one closes the steps.
     */
    private void showMaskStep() {
        // Removed first, so only one overlay is ever on screen.
        if (maskView != null) {
            rl_mainLayout.removeView(maskView);
            maskView = null;
        }
        // Tap trace: step 0 shows on the type bar and maskStep becomes 1, and so on; the tap on
        // step 2 finds maskStep 3, removes the overlay and ends.
        if (maskStep > 2) {
            return;
        }
        View[] targets = {ll_car_select, ll_search_title, ll_moreFunction};
        maskView = new MaskView(this, targets[maskStep], maskStep, screenWidth_int, screenHeight_int);
        maskStep++;
        maskView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMaskStep();
            }
        });
        // A full-screen overlay, so every tap goes to it and moves on.
        rl_mainLayout.addView(maskView, new android.widget.RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * An empty keyword does nothing; a district moves the map to it, anything else is looked up
     * as a lot name or address.
     */
    private void search(String keyword) {
        if (keyword.equals("")) {
            return;
        }
        // The keyboard is hidden for both districts and keyword lookups.
        hideSoftInput();
        sendLog("N_@Search");
        for (int i = 0; i < regionArray.length(); i++) {
            JSONObject region = regionArray.optJSONObject(i);
            // Chinese names must match exactly, English names ignoring case; a match zooms to 15
            // with no request sent.
            if (keyword.equals(region.optString("RegionName")) || keyword.equalsIgnoreCase(region.optString("RegionNameEn"))) {
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(region.optDouble("Lat"), region.optDouble("Lon")), 15));
                return;
            }
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("Keyword", keyword);
        // The lookup uses the current infoType, so results are of the type shown in the drawer.
        params.put("InfoType", infoType);
        params.put("Lang", getLanguage());
        params.put("DeviceType", "android");
        pb_progress.setVisibility(View.VISIBLE);
        apiConnectModule.ConnectPost(KEYWORD, KeywordToGetParkingFromJNI(), "", ApiConnectModule.Default_Timeout, 10004, this, params, false);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_car_select:
                switchDrawer();
                break;
            case R.id.iv_positioning:
                if (mLocation != null && mMap != null) {
                    // No fix yet, or no map, means the button does nothing.
                    mMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(mLocation.getLatitude(), mLocation.getLongitude())));
                }
                break;
            case R.id.iv_updatebutton:
                // Manual refresh for the current camera, the same query as on camera idle.
                getParking();
                break;
            case R.id.tv_update:
                sendAppScore("1");
                break;
            case R.id.tv_cancel:
                sendAppScore("0");
                break;
            case R.id.ll_streetview:
                // Shared parking books through the vendor's page instead.
                if (selectParkingInfoModel.getInfoType().equals("15") || selectParkingInfoModel.getDataType().equals("3") || selectParkingInfoModel.getDataType().equals("4")) {
                    sendLog(selectParkingInfoModel.getVendorLogParameter());
                    showChangePageDialog(selectParkingInfoModel.getVendorUrl(), getResources().getString(R.string.change_page_dialog_content_shared_parking_space));
                    break;
                }
                sendLog("N_@StreetView");
                Bundle bundle = new Bundle();
                // The street view page gets the lot, its entrances and whether it is a cluster;
                // the polygon tap point is added only for polygon lots.
                bundle.putString("Data", gson.toJson(selectParkingInfoModel));
                bundle.putString("EntranceData", gson.toJson(entranceModels));
                bundle.putBoolean("isCluster", isCluster);
                if (selectParkingInfoModel.getParkingType().equals("polygon")) {
                    bundle.putParcelable("polygonClickLatLon", polygonClickLatLon);
                }
                switchPage(StreetView.class, bundle, false);
                break;
            case R.id.ll_navigation:
            case R.id.ll_no_street_navigation:
                sendLog("N_@MapGuide");
                // Goes to the selected lot's coordinates, which for a cluster are the cluster
                // centre.
                navigationWithGoogle(selectParkingInfoModel.getLat(), selectParkingInfoModel.getLon());
                break;
            case R.id.iv_infowindow_more_info_top:
            case R.id.iv_infowindow_more_info_bottom:
                sendLog("N_@ParkingDesc");
                // The reply, request code 11, opens the detail page.
                getParkInfoDetail(selectParkingInfoModel);
                break;
        }
    }

    @Override
    public void ApiConnectFinish(int request, ApiResponseData apiResponseData) {
        // Hidden for every request, including ones that never showed it.
        pb_progress.setVisibility(View.GONE);
        JSONArray result = apiResponseData.Response_O.optJSONArray("Result");
        if (request == SEND_DEVICE_INFO) {
            // The registration reply goes to onTokenNew before the status check below, which does
            // its own checks.
            onTokenNew(request, apiResponseData);
        }
        if (!apiResponseData.Response_Status.equals("Success") || result == null) {
            // Failed keyword and detail requests tell the user; a failed entrance request still
            // draws the selected lot's entrances; every other failure is dropped silently.
            if (request == KEYWORD || request == 11) {
                showToast(getResources().getString(R.string.parking_no_data), 1);
            } else if (request == 14) {
                setEntranceData(selectParkingInfoModel, mMap);
            }
            return;
        }
        switch (request) {
            case GET_PARKING:
                drawParking(result);
                break;
            case KEYWORD:
                // A successful but empty keyword result gets the same message as a failure.
                if (result.length() == 0) {
                    showToast(getResources().getString(R.string.parking_no_data), 1);
                    break;
                }
                // The bounds include every result, so they all fit on screen.
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                for (int i = 0; i < result.length(); i++) {
                    builder.include(new LatLng(result.optJSONObject(i).optDouble("Lat"), result.optJSONObject(i).optDouble("Lon")));
                }
                // The camera settles on the results, and the lots around them are drawn then.
                mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), screenWidth_int / 10));
                break;
            case 7:
                // Kept for search, which then matches districts locally.
                regionArray = result;
                break;
            case GET_NEWS:
                StringBuilder titles = new StringBuilder();
                // Titles are joined with two full-width spaces into one marquee line.
                ArrayList<MarqueeModel> marqueeModels = gson.fromJson(result.toString(), new TypeToken<ArrayList<MarqueeModel>>() {}.getType());
                for (MarqueeModel marqueeModel : marqueeModels) {
                    titles.append(marqueeModel.getNewsTitle()).append("　　");
                }
                tv_marqueetextview.setText(titles.toString().trim());
                break;
            case CHECK_VERSION:
                // The message shows only when the server's version is later than this app's.
                if (result.length() != 0 && isNewerVersion(result.optJSONObject(0).optString("Version"))) {
                    tv_updatemessageview.setText(result.optJSONObject(0).optString("Message"));
                    tv_updatemessageview.setVisibility(View.VISIBLE);
                }
                break;
            case 10:
                // Result[0] is an object whose keys each hold an array of lots; all of them are
                // merged into one favourites list.
                TempData.favoriteList.clear();
                JSONArray keys = result.optJSONObject(0).names();
                for (int i = 0; keys != null && i < keys.length(); i++) {
                    parseParkingData(result.optJSONObject(0).optJSONArray(keys.optString(i)), TempData.favoriteList);
                }
                break;
            case 12:
                // Mode "2" in the reply means a removal, anything else an addition; the favourites
                // are then reloaded.
                showToast(getResources().getString("2".equals(apiResponseData.Response_O.optString("Mode")) ? R.string.toast_delete_success : R.string.toast_add_success), 1);
                getFavoriteList();
                break;
            case 14:
                // Entrances are parsed before being drawn for the lot selected when the request
                // was sent.
                parseParkingEntranceData(result);
                setEntranceData(selectParkingInfoModel, mMap);
                break;
            case 11:
                // Only the first Result object is parsed into the detail list.
                ArrayList<ParkInfoDetailModel> infoDetailModels_List = parseParkingDetailData(result.optJSONObject(0));
                Bundle bundle = new Bundle();
                bundle.putString("Data", gson.toJson(selectParkingInfoModel));
                bundle.putString("Detail", gson.toJson(infoDetailModels_List));
                bundle.putString("EntranceData", gson.toJson(entranceModels));
                switchPage(ParkInfoDetail.class, bundle, false);
                break;
        }
    }

    /**
     * One lot on the map for the clustering algorithm.
     */
    public static class MyItem implements ClusterItem {
        /**
         * The lot itself, not a copy; a single-item cluster hands it straight to the marker tag.
         */
        final ParkingInfoModel parkingInfoModel;

        MyItem(ParkingInfoModel parkingInfoModel) {
            this.parkingInfoModel = parkingInfoModel;
        }

        @Override
        public LatLng getPosition() {
            // A new LatLng from the lot's coordinates on every call.
            return new LatLng(parkingInfoModel.getLat(), parkingInfoModel.getLon());
        }

        @Override
        public String getTitle() {
            return parkingInfoModel.getParkName();
        }

        @Override
        public String getSnippet() {
            // The lot's ParkId serves as the item's snippet.
            return parkingInfoModel.getParkId();
        }
    }
}
