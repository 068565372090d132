/*
 * Shows one favourite park on a Google map, with its info window, entrances and the user's own
 * position. onCreate reads the park from the "Data" extra, asks for fine location if needed,
 * builds the views, and requests the map asynchronously. onMapReady then stores mMap, draws the
 * park as a marker or a polygon depending on InfoType, wires the listeners, asks for the entrances
 * (request 14) and starts location updates. The buttons open street view or navigation, or fetch
 * the details (request 11); a successful details reply opens ParkInfoDetail. The park model and
 * the point used for street view are static fields.
 */
package tw.dorranor.parkinfo.Activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.maps.android.PolyUtil;

import java.util.ArrayList;

import tw.dorranor.parkinfo.ApiResponseData;
import tw.dorranor.parkinfo.Model.ParkInfoDetailModel;
import tw.dorranor.parkinfo.Model.ParkingInfoModel;
import tw.dorranor.parkinfo.R;

public class FavoriteMap extends MainModule implements OnMapReadyCallback, GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnMapClickListener, View.OnClickListener {

    private GoogleMap mMap;
    /**
     * Static, so it outlives the activity. onCreate replaces it only when extras are present;
     * otherwise the previous park is shown again.
     */
    private static ParkingInfoModel sParkingInfoModel = new ParkingInfoModel();
    /**
     * Reset to the park's position in onCreate and moved to the tapped point by a polygon tap.
     * Street view receives whichever value is current.
     */
    private static LatLng latlng;


    /**
     * Holds the one user marker; each new fix removes it before adding a replacement.
     */
    private Marker userMarker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityConfig.setShowBack(true);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            sParkingInfoModel = gson.fromJson(bundle.getString("Data"), ParkingInfoModel.class);
        }
        //判斷是否有使用地圖權限
        if (!checkPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            // Request code GPS_PERMISSION is matched in onRequestPermissionsResult.
            getPermission(GPS_PERMISSION, Manifest.permission.ACCESS_FINE_LOCATION);
        }
        userIcon = ScalePic(BitmapFactory.decodeResource(getResources(), R.mipmap.parkinfo_img_user_position), 10.8, 19.2);
        // Rebuilt on every creation, so a tap point left from an earlier visit is dropped.
        latlng = new LatLng(sParkingInfoModel.getLat(), sParkingInfoModel.getLon());
        setContentView(sParkingInfoModel.getParkName(), R.layout.parkinfo_activity_content); // Google Map View
        //不顯示車位分析
        ((ImageView) findViewById(R.id.iv_updatebutton)).setVisibility(View.GONE);
        // With a height of 0, weight 8 decides how much of the column the empty view takes.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 8);
        findViewById(R.id.v_buttonemptyview).setLayoutParams(params);
        init();
        // The connection opened here is closed again in onDestroy.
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
        // Both lists are filled after the entrance reply. Clearing them on destroy keeps one
        // park's entrances from showing on the next.
        entranceModels.clear();
        entranceMarkers.clear();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == GPS_PERMISSION) {
            // Updates start only on grant. If permission is denied, or the request is interrupted
            // and gives no result, no user marker is drawn. Before the map is ready they are left
            // to onMapReady, because onLocationChanged draws on mMap.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mGmsLocationUtil.connect();
                if (mMap != null) {
                    mGmsLocationUtil.startUpdateLocation(this);
                }
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Null fixes are ignored. mMap must already be set, which is why updates start only from
        // onMapReady or after a grant once mMap is non-null.
        if (location != null) {
            mLocation = location;
            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
            if (userMarker != null) {
                userMarker.remove();
            }
            // Anchor 0.5, 0.5 centres the icon on the fix. The empty snippet makes the marker
            // click handler skip it.
            userMarker = mMap.addMarker(new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromBitmap(userIcon)).anchor(0.5F, 0.5F).snippet(""));
        }
    }

    private void init() {
        // Type "3" parks, the ones drawn as polygons, get their own street-view and navigation
        // labels.
        if (sParkingInfoModel.getInfoType().equals("3")) {
            ((TextView) findViewById(R.id.tv_street)).setText(getResources().getText(R.string.parking_street_view_park));
            ((TextView) findViewById(R.id.tv_navigation)).setText(getResources().getText(R.string.parking_navigation_park));
        }
        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
        findViewById(R.id.ll_no_street_navigation).setOnClickListener(this);
        ll_navigation = (LinearLayout) findViewById(R.id.ll_navigation);
        ll_streetview = (LinearLayout) findViewById(R.id.ll_streetview);
        ll_infowindow = (LinearLayout) findViewById(R.id.ll_infowindow);
        ll_no_street_view = (LinearLayout) findViewById(R.id.ll_no_street_view);
        ll_infowindow_bottom = (LinearLayout) findViewById(R.id.ll_infowindow_bottom);
        ll_streetview_navigation = (LinearLayout) findViewById(R.id.ll_streetview_navigation);
        // v_car_select takes a weight of 1 with a height of 0.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
        v_car_select.setLayoutParams(params);
        BitmapDrawable background_top = new BitmapDrawable(getResources(), ScalePic(BitmapFactory.decodeResource(getResources(), R.mipmap.parkinfo_map_infowindow_top), 4.0, 15.0));
        BitmapDrawable background_middle = new BitmapDrawable(getResources(), ScalePic(BitmapFactory.decodeResource(getResources(), R.mipmap.infowindow_middle), 4.0, 15.0));
        ((LinearLayout) findViewById(R.id.ll_infowindow_top)).setBackground(background_top);
        ((LinearLayout) findViewById(R.id.ll_infowindow_middle)).setBackground(background_middle);
        ((ImageView) ll_infowindow.findViewById(R.id.iv_favorite)).setVisibility(View.GONE);
        // A width of 0 with weight 8.5 sizes the remaining-count text by weight within its row.
        LinearLayout.LayoutParams textparams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 8.5f);
        ((TextView) ll_infowindow.findViewById(R.id.tv_remaining)).setLayoutParams(textparams);
        ((TextView) findViewById(R.id.tv_title)).setTextColor(getResources().getColor(R.color.color666666));
        ((TextView) findViewById(R.id.tv_title)).setTextSize(16);
        // The icon resource name is built as "parkinfo_btn_" + InfoTypeImg + "_select" and looked
        // up at run time.
        iv_car_select.setImageResource(getResources().getIdentifier("parkinfo_btn_" + sParkingInfoModel.getInfoTypeImg() + "_select", "mipmap", getPackageName()));
        tv_park_type.setText(getResources().getIdentifier(sParkingInfoModel.getInfoTypeString(), "string", getPackageName()));
        // The info window is shown straight away, before the map is ready.
        setMapInfoVisibility(View.VISIBLE);
        ((ImageView) findViewById(R.id.iv_positioning)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Recentring needs both a location fix and a ready map; until then the button does
                // nothing.
                if (mLocation != null && mMap != null) {
                    mMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(mLocation.getLatitude(), mLocation.getLongitude())));
                }
            }
        });
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        initMap(googleMap);
        initMapAndTool();
        setMapEvent();
        // Asked for once mMap is assigned, because the reply draws the entrances on mMap.
        getParkingEntrance(sParkingInfoModel);
        mGmsLocationUtil.startUpdateLocation(this);
    }

    private void initMapAndTool() {
        // Opens at zoom 16, centred on the park.
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(this.latlng, 16));
        // "1" and "6" get a marker, "3" a polygon and "12" a count marker. Any other type draws no
        // shape, but the info window is still filled below.
        switch (sParkingInfoModel.getInfoType()) {
            case "1":
            case "6":
                Bitmap bm;
                // Parks with an industry ID use a named mipmap marker. If there is none, decoding
                // gives null and a blue count marker is used instead.
                if (!sParkingInfoModel.getIndustryID().equals("")) {
                    try {
                        bm = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("parkinfo_map_park_marker_industry_" + sParkingInfoModel.getFullRateLevelColor() + "_" + sParkingInfoModel.getIndustryID(), "mipmap", getPackageName()));
                    } catch (Exception e) {
                        bm = null;
                    }
                    if (bm == null) {
                        bm = getLayoutBitmap(true, sParkingInfoModel.getRemainderNum(), "blue", null, 0);
                    }
                } else {
                    bm = getLayoutBitmap(true, sParkingInfoModel.getRemainderNum(), sParkingInfoModel.getFullRateLevelColor(), null, 0);
                }
                // Bottom padding of 1.5 × the scaled marker height lifts the info window above the
                // marker, so an 80 px marker gives 120 px.
                Bitmap scaleBm = ScalePic(bm, 10.8, 19.2);
                sParkingInfoModel.setParkingType("marker");
                ((LinearLayout) findViewById(R.id.ll_infowindow_move)).setPadding(0, 0, 0, (int) (scaleBm.getHeight() * 1.5));
                // The non-empty snippet "1" is what lets the marker click handler react to this
                // marker.
                mMap.addMarker(new MarkerOptions().position(this.latlng).icon(BitmapDescriptorFactory.fromBitmap(scaleBm)).snippet("1"));
                break;
            case "3":
                // The polygon is kept in the model so that onMapClick can hit-test it and
                // setPolygonClick and setPolygonDefault can restyle it. Its stroke and fill
                // colours are looked up by names built from FullRateLevelColor.
                sParkingInfoModel.setParkingType("polygon");
                sParkingInfoModel.setPolygon(mMap.addPolygon(new PolygonOptions()
                        .addAll(sParkingInfoModel.getPolygonPoint())
                        .strokeColor(getResources().getColor(getResources().getIdentifier("polygon_" + sParkingInfoModel.getFullRateLevelColor() + "_click_stroke", "color", getPackageName())))
                        .fillColor(getResources().getColor(getResources().getIdentifier("polygon_" + sParkingInfoModel.getFullRateLevelColor() + "_click", "color", getPackageName())))
                        .strokeWidth(1)));
                break;
            case "12":
                sParkingInfoModel.setParkingType("marker");
                Bitmap markerBitmap = getLayoutBitmap(true, sParkingInfoModel.getRemainderNum(), sParkingInfoModel.getFullRateLevelColor(), null, 0);
                markerBitmap = ScalePic(markerBitmap, 10.8, 19.2);
                ((LinearLayout) findViewById(R.id.ll_infowindow_move)).setPadding(0, 0, 0, (int) (markerBitmap.getHeight() * 1.5));
                mMap.addMarker(new MarkerOptions().position(this.latlng).icon(BitmapDescriptorFactory.fromBitmap(markerBitmap)).snippet("1"));
                break;
        }
        setInfoWindowsData(sParkingInfoModel, true);
    }

    private void setMapEvent() {
        // Type "3" parks hide the two more-info arrows, so they cannot request details.
        if (!"3".equals(sParkingInfoModel.getInfoType())) {
            ((ImageView) ll_infowindow.findViewById(R.id.iv_infowindow_more_info_top)).setOnClickListener(this);
            ((ImageView) ll_infowindow.findViewById(R.id.iv_infowindow_more_info_bottom)).setOnClickListener(this);
        } else {
            ((ImageView) ll_infowindow.findViewById(R.id.iv_infowindow_more_info_top)).setVisibility(View.GONE);
            ((ImageView) ll_infowindow.findViewById(R.id.iv_infowindow_more_info_bottom)).setVisibility(View.GONE);
        }
        ll_streetview.setOnClickListener(this);
        ll_navigation.setOnClickListener(this);
        mMap.setOnMapClickListener(this);
        mMap.setOnCameraMoveStartedListener(this);
        // Returning true consumes the click, so the map's default centring and info window do not
        // run. Only markers with a non-empty snippet animate and then reopen the info window.
        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                if (!marker.getSnippet().equals("")) {
                    mMap.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()), new GoogleMap.CancelableCallback() {
                        @Override
                        public void onFinish() {
                            setMapInfoVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
                }
                return true;
            }
        });
    }

    @Override
    public void onCameraMoveStarted(int i) {
        // Any camera move, including the animations started by taps, hides the info window and
        // resets the polygon. This is why the tap handlers reshow it in onFinish.
        setMapInfoVisibility(View.GONE);
        setPolygonDefault(sParkingInfoModel);
    }

    @Override
    public void onMapClick(final LatLng latLng) {
        // A tap inside the polygon (non-geodesic test) animates to the tapped point. On finish it
        // stores that point, shows the info window and highlights the polygon. onCancel does
        // nothing, so an interrupted animation leaves the window hidden.
        if (sParkingInfoModel.getPolygon() != null && PolyUtil.containsLocation(latLng, sParkingInfoModel.getPolygon().getPoints(), false)) {
            mMap.animateCamera(CameraUpdateFactory.newLatLng(latLng), new GoogleMap.CancelableCallback() {
                @Override
                public void onFinish() {
                    // This point is later sent to StreetView as polygonClickLatLon.
                    FavoriteMap.this.latlng = latLng;
                    setMapInfoVisibility(View.VISIBLE);
                    setPolygonClick(sParkingInfoModel);
                }

                @Override
                public void onCancel() {
                }
            });
        } else {
            setMapInfoVisibility(View.GONE);
            setPolygonDefault(sParkingInfoModel);
        }
    }

    @Override
    public void ApiConnectFinish(int request, ApiResponseData apiResponseData) {
        // Hidden on every reply, whether it succeeds or fails.
        pb_progress.setVisibility(View.GONE);
        if (apiResponseData.Response_Status.equals("Success") && apiResponseData.Response_O.length() != 0) {
            if (request == 14) {
                // Entrances are parsed from Result and then drawn. After a failed reply,
                // setEntranceData still runs with whatever entranceModels holds.
                parseParkingEntranceData(apiResponseData.Response_O.optJSONArray("Result"));
                setEntranceData(sParkingInfoModel, mMap);
            } else if (request == 11) {
                // Only the first Result object is parsed. An empty detail list gets the same toast
                // as a failed request.
                ArrayList<ParkInfoDetailModel> infoDetailModels_List = parseParkingDetailData(apiResponseData.Response_O.optJSONArray("Result").optJSONObject(0));
                if (infoDetailModels_List.size() != 0) {
                    Bundle bundle = new Bundle();
                    bundle.putString("Data", gson.toJson(sParkingInfoModel));
                    bundle.putString("Detail", gson.toJson(infoDetailModels_List));
                    // The entrances already loaded for the map travel with the details, so the
                    // detail page can show them.
                    bundle.putString("EntranceData", gson.toJson(entranceModels));
                    bundle.putBoolean("isFavorite", true);
                    switchPage(ParkInfoDetail.class, bundle, false);
                } else {
                    showToast(getResources().getString(R.string.parking_no_data), 1);
                }
            }
        } else if (request == 14) {
            setEntranceData(sParkingInfoModel, mMap);
        } else if (request == 11) {
            showToast(getResources().getString(R.string.parking_no_data), 1);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_streetview:
                sendLog("N_@FavoritesStreetView");
                Bundle bundle = new Bundle();
                bundle.putBoolean("isFavorite", true);
                bundle.putString("EntranceData", gson.toJson(entranceModels));
                // The tapped point is passed only when WKT is not the literal text "null".
                if (!sParkingInfoModel.getWKT().equals("null")) {
                    bundle.putParcelable("polygonClickLatLon", this.latlng);
                }
                bundle.putString("Data", gson.toJson(sParkingInfoModel));
                switchPage(StreetView.class, bundle, false);
                break;

            case R.id.ll_navigation:
            case R.id.ll_no_street_navigation:
                sendLog("N_@FavoritesMapGuide");
                // Navigation always targets the park's stored coordinates, not a tapped point.
                navigationWithGoogle(sParkingInfoModel.getLat(), sParkingInfoModel.getLon());
                break;
            case R.id.iv_infowindow_more_info_bottom:
            case R.id.iv_infowindow_more_info_top:
                sendLog("N_@FavoritesParkingDesc");
                // The reply to this call comes back as request 11 in ApiConnectFinish.
                getParkInfoDetail(sParkingInfoModel);
                break;
        }

    }

}
