/*
 * Shows one parking place on a screen with a Street View panorama and a map whose zoom and scroll
 * gestures are turned off, using the park and entrance JSON passed in the launching intent's
 * extras. onCreate parses the extras, and init then requests both views asynchronously and builds
 * the entrance tabs. Each ready callback stores its object and places it at the first entrance, or
 * at the centre point when there are no entrances. Tapping an entrance tab moves the panorama and
 * the map's single entrance marker together, so taps are ignored until both callbacks have run.
 * Road labels come from the entrance name or, failing that, from reverse geocoding.
 */
package tw.dorranor.parkinfo.Activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.StreetViewPanoramaFragment;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.StreetViewPanoramaCamera;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import tw.dorranor.parkinfo.Model.ParkingEntranceModel;
import tw.dorranor.parkinfo.Model.ParkingInfoModel;
import tw.dorranor.parkinfo.R;

/**
 * Implements both ready callbacks. Each runs once its fragment's object is ready, and the two may
 * arrive in either order.
 */
public class StreetView extends MainModule implements OnStreetViewPanoramaReadyCallback,OnMapReadyCallback{
    /**
     * Null until onStreetViewPanoramaReady runs. setStreetView dereferences it, so it may only be
     * called from that callback or after it.
     */
    private StreetViewPanorama mStreetViewPanorama;
    /**
     * Null until onMapReady runs. The tab click handler checks it before adding markers.
     */
    private GoogleMap mMap;
    private ImageView iv_back;
    /**
     * Point the screen is centred on: the tapped location from the extras, or else the park's own
     * coordinates. It is set in onCreate before any use.
     */
    private LatLng polygonClick;
    /**
     * Static, so all instances of this screen share it and each onCreate overwrites it.
     */
    private static ParkingInfoModel parkingInfoModel;
    /**
     * Tab views built in setMulitEnter, kept so that a click can deselect all of them before
     * selecting the tapped one.
     */
    private ArrayList<TextView> entrance_text = new ArrayList<>();
    /**
     * Kept after onCreate because the finish button and onMapReady read isFavorite and isCluster
     * from it later.
     */
    Bundle bundle;
    /**
     * Marker for the entrance now shown. onMapReady first adds it for entrance 0, and each tab
     * click replaces it.
     */
    private Marker entranceMarker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.streetview_acticity_content);

        bundle = this.getIntent().getExtras();
        // A TypeToken subclass keeps the generic element type, so Gson builds ParkingEntranceModel
        // objects rather than generic maps.
        Type type = new TypeToken<ArrayList<ParkingEntranceModel>>(){}.getType();
        entranceModels = gson.fromJson(bundle.getString("EntranceData"), type);
        parkingInfoModel = gson.fromJson(bundle.getString("Data"), ParkingInfoModel.class);
        // polygonClickLatLon is optional. Without it the park's latitude and longitude are used,
        // so polygonClick is non-null from here on.
        if(bundle.getParcelable("polygonClickLatLon")!=null){
            polygonClick = bundle.getParcelable("polygonClickLatLon");
        }else{
            polygonClick = new LatLng(parkingInfoModel.getLat(),parkingInfoModel.getLon());
        }
        // Must run after the parsing above, because setMulitEnter reads entranceModels and
        // polygonClick.
        init();
        setEvent();
    }

    private void init() {
        // Scales the entrance icon once into the static bitmap field before either view is
        // requested, so onMapReady and the tab clicks can use it as the marker image.
        bitmap = ScalePic(BitmapFactory.decodeResource(getResources(), R.mipmap.parking_map_entrance),
                8.0, 40.0);

        iv_back = (ImageView)findViewById(R.id.iv_back);


        StreetViewPanoramaFragment streetViewPanoramaFragment =
                (StreetViewPanoramaFragment) getFragmentManager().findFragmentById(R.id.streetviewpanorama);
        // The panorama and map requests both return at once. Their callbacks run later, in no
        // fixed order.
        streetViewPanoramaFragment.getStreetViewPanoramaAsync(this);


        SupportMapFragment mapFragment = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        // Road names are resolved here, before either view is ready, so the label is filled even
        // if no callback has run yet.
        setMulitEnter();
    }

    //根據資料庫給的所有入口資訊設定路名
    //先檢查入口名稱是否正常，如果正常就直接設定，如果不正常就重geoCoder抓
    private String getRoadName(ParkingEntranceModel parkingEntranceModel){
        // Only the exact texts "null" and "--" count as a missing name. Any other value, including
        // an empty string, is returned as it stands.
        if(!parkingEntranceModel.getEntranceName().equals("null")&&!parkingEntranceModel.getEntranceName().equals("--")) {
            return (parkingEntranceModel.getEntranceName());
        }else {
            Geocoder geocoder = new Geocoder(this);
            List<Address> addresses;
            try {
                // Asks for at most one result and returns its thoroughfare. No result and an
                // IOException both fall back to the generic entrance label.
                addresses = geocoder.getFromLocation(parkingEntranceModel.getLat(), parkingEntranceModel.getLon(), 1);
                if (addresses == null || addresses.isEmpty()) {
                    return getResources().getString(R.string.streetview_entrance);
                }
                return (addresses.get(0).getThoroughfare());
            } catch (IOException e) {
                e.printStackTrace();
                return getResources().getString(R.string.streetview_entrance);
            }
        }
    }

    /**
     * Same geocoding path as the entrance overload, but for a bare coordinate. It is used when the
     * park has no entrances.
     */
    private String getRoadName(double Lat,double Lon){

        Geocoder geocoder = new Geocoder(this);
        List<Address> addresses;
        try {
            addresses = geocoder.getFromLocation(Lat, Lon, 1);
            if (addresses == null || addresses.isEmpty()) {
                return getResources().getString(R.string.streetview_entrance);
            }
            return (addresses.get(0).getThoroughfare());
        } catch (IOException e) {
            e.printStackTrace();
            return getResources().getString(R.string.streetview_entrance);
        }
    }

    private void setMulitEnter(){
        //多入口設定
        if(entranceModels.size()>0){
            // Tabs are built only for two or more entrances. With exactly one, only the road label
            // below is set.
            if(entranceModels.size()>1){
                for(int i=0;i<entranceModels.size();i++){
                    TextView textView = (TextView) View.inflate(this, R.layout.streetview_multi_enter_content, null);
                    textView.setText(getRoadName(entranceModels.get(i)));
                    // The first tab starts selected to match the panorama and marker, which both
                    // begin at entrance 0.
                    if(i==0){
                        textView.setSelected(true);
                    }
                    textView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A tap before the map and the panorama are ready does nothing, so
                            // the first tab stays with what they show when they are.
                            if (mMap == null || mStreetViewPanorama == null) {
                                return;
                            }
                            for(TextView tv:entrance_text){
                                tv.setSelected(false);
                            }
                            // The tag is the entrance model attached to this view after the
                            // listener is set. A tap can only come once the view is shown, so the
                            // tag is in place by then.
                            ParkingEntranceModel item = (ParkingEntranceModel)v.getTag();
                            LatLng latLng = new LatLng(item.getLat(),item.getLon());
                            v.setSelected(true);
                            ((TextView)findViewById(R.id.tv_road_name)).setText(getRoadName(item));
                            // Example: an entrance with angle 90 turns the panorama to bearing 90,
                            // while angle 0 leaves the default camera.
                            setStreetView(latLng , (float) item.getAngle());
                            // Removes the previous entrance marker so only the selected entrance
                            // stays marked.
                            if (entranceMarker != null){
                                entranceMarker.remove();
                            }
                            entranceMarker = mMap.addMarker(new MarkerOptions()
                                    .position(latLng)
                                    .icon(BitmapDescriptorFactory.fromBitmap(bitmap)).anchor(0f,0.5f));
                        }
                    });
                    ((LinearLayout)findViewById(R.id.ll_multienter)).addView(textView);

                    textView.setTag(entranceModels.get(i));
                    entrance_text.add(textView);

                }

            }
            ((TextView)findViewById(R.id.tv_road_name)).setText(getRoadName(entranceModels.get(0)));
        }else{
            ((TextView)findViewById(R.id.tv_road_name)).setText(getRoadName(polygonClick.latitude,polygonClick.longitude));
        }
    }

    /**
     * Back only closes this screen. The finish view opens ParkInfo or FavoriteMap depending on the
     * isFavorite extra.
     */
    private void setEvent(){
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.v_map_finish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Bundle.getBoolean returns false for a missing key, so without the extra the
                // target is ParkInfo.
                if (!bundle.getBoolean("isFavorite")) {
                    switchPage(ParkInfo.class, true);
                } else {
                    switchPage(FavoriteMap.class, true);
                }
            }
        });
    }

    @Override
    public void onStreetViewPanoramaReady(StreetViewPanorama panorama) {
        mStreetViewPanorama = panorama;
        // With no entrances the panorama opens on polygonClick with the default camera. Otherwise
        // it opens on entrance 0 with that entrance's stored angle.
        if(entranceModels==null||entranceModels.size()==0){
            if(polygonClick!=null){
                setStreetView(polygonClick, 0);
            }
        }else {
            setStreetView(new LatLng(entranceModels.get(0).getLat(), entranceModels.get(0).getLon()), (float) entranceModels.get(0).getAngle());
        }

        mStreetViewPanorama.setOnStreetViewPanoramaChangeListener(new StreetViewPanorama.OnStreetViewPanoramaChangeListener() {
            @Override
            public void onStreetViewPanoramaChange(StreetViewPanoramaLocation location) {
                // A null location, or one with no links to neighbouring panoramas, counts as no
                // coverage, and the no-data label is shown.
                if (location != null && location.links != null){
                    ((TextView)findViewById(R.id.tv_street_no_data)).setVisibility(View.GONE);
                }else{
                    ((TextView)findViewById(R.id.tv_street_no_data)).setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Moves the panorama to a point with a heading. A bearing of exactly 0 builds a camera with no
     * bearing set at all. The camera is applied with zero duration before the position changes.
     */
    private void setStreetView(LatLng latLng,float bearing){
        StreetViewPanoramaCamera camera = (bearing != 0)
                ? new StreetViewPanoramaCamera.Builder()
                .bearing(bearing)
                .build()
                : new StreetViewPanoramaCamera.Builder()
                .build();
        mStreetViewPanorama.animateTo(camera, 0);  // duration 0
        mStreetViewPanorama.setPosition(latLng);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stored first so that tab clicks, which check mMap, can add markers from here on.
        mMap = googleMap;
        initMap(googleMap);
        googleMap.getUiSettings().setZoomGesturesEnabled(false);
        googleMap.getUiSettings().setScrollGesturesEnabled(false);
        if(polygonClick!=null) {
            // Centres at zoom 17 on polygonClick, with the park's coordinates as a further
            // fallback.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(polygonClick, 17.0f));
        }else{
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(parkingInfoModel.getLat(),
                    parkingInfoModel.getLon()), 17.0f));
        }
        //Cluster
        if (!bundle.getBoolean("isCluster")) {
            //Polygon
            if (!parkingInfoModel.getWKT().equals("null")) {
                // Non-cluster data whose WKT is anything but the text "null" is drawn as a polygon
                // from polygonPoint. Stroke and fill both use the color resource named polygon_
                // plus the level color; for example, a level color of green looks up
                // polygon_green. If no such resource exists, getIdentifier returns 0 and the color
                // lookup fails.
                googleMap.addPolygon(new PolygonOptions()
                        .addAll(parkingInfoModel.getPolygonPoint())
                                .strokeColor(getResources().getColor(getResources()
                                        .getIdentifier("polygon_" + parkingInfoModel.getFullRateLevelColor(), "color", getPackageName())))
                        .fillColor(getResources().getColor(getResources()
                                .getIdentifier("polygon_" + parkingInfoModel.getFullRateLevelColor(), "color", getPackageName())))
                        .strokeWidth(1f));
            } else {
                // Without an outline, the park is shown as one centred marker that getLayoutBitmap
                // builds from the remainder count and the level color.
                Bitmap bitmap = getLayoutBitmap(true, parkingInfoModel.getRemainderNum(), parkingInfoModel.getFullRateLevelColor(), null, 0);
                bitmap = ScalePic(bitmap, 10.8, 19.2);
                googleMap.addMarker(new MarkerOptions()
                        .position(new LatLng(parkingInfoModel.getLat(), parkingInfoModel.getLon()))
                        .icon(BitmapDescriptorFactory.fromBitmap(bitmap)).anchor(0.5f, 0.5f));
            }
        } else {

            Bitmap bitmap;
            // Cluster markers pick an icon by info type. Types 9, 10 and 13 get blue. Type 12 gets
            // red when the data type is 5 and blue otherwise. Every other type gets green.
            switch (parkingInfoModel.getInfoType()) {
                case "9":// 路邊違停密度圖(汽車)
                case "10":// 路邊違停密度圖(機車)
                case "13":// 卸貨位置密度圖冊
                    bitmap = ScalePic(BitmapFactory.decodeResource(getResources(), R.mipmap.parkinfo_map_marker_blue), 10.8, 19.2);
                    break;

                case "12":
                    if (parkingInfoModel.getDataType().equals("5")) {
                        bitmap = ScalePic(BitmapFactory.decodeResource(getResources(), R.mipmap.parkinfo_map_marker_red), 10.8, 19.2);
                    } else {
                        bitmap = ScalePic(BitmapFactory.decodeResource(getResources(), R.mipmap.parkinfo_map_marker_blue), 10.8, 19.2);
                    }
                    break;


                default:
                    bitmap = ScalePic(BitmapFactory.decodeResource(getResources(), R.mipmap.parkinfo_map_marker_green), 10.8, 19.2);
            }

            // No anchor is set here, unlike the other markers, so the default anchor applies.
            googleMap.addMarker(new MarkerOptions()
                    .position(new LatLng(parkingInfoModel.getLat(), parkingInfoModel.getLon()))
                    .icon(BitmapDescriptorFactory.fromBitmap(bitmap)));
        }

        // bitmap here is the static entrance icon from init, because the local bitmaps above are
        // out of scope. A zIndex of 1 draws this marker above the park marker, which keeps the
        // default of 0.
        if (entranceModels.size()!=0){
            entranceMarker = googleMap.addMarker(new MarkerOptions()
                    .position(new LatLng(entranceModels.get(0).getLat(), entranceModels.get(0).getLon()))
                    .icon(BitmapDescriptorFactory.fromBitmap(bitmap)).anchor(0f,0.5f).zIndex(1f));
        }
    }

    /**
     * Static, so all instances share it. init writes it, and it is read whenever an entrance
     * marker is added.
     */
    static Bitmap bitmap;



}
