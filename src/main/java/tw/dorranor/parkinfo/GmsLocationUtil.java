/*
 * Wraps a Google Play services client and the fused location API so that a caller can start and
 * stop high-accuracy location updates through one object. The instance registers itself as the
 * connection callback and as the location listener, and it relays each fix to the one listener the
 * caller supplied. A start asked for before the client connects is held back and replayed from
 * onConnected. mRequestingLocationUpdates stops a second start from registering twice and stops a
 * stop from removing updates that were never registered. Both start and stop first pass
 * CheckPermission, which casts the context to Activity.
 */
package tw.dorranor.parkinfo;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;

public class GmsLocationUtil  implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    /**
     * Kept as given, not as the application context, because CheckPermission casts it to Activity
     * whenever neither location permission is granted.
     */
    private Context mContext;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Holds the caller's listener that receives relayed fixes. Each start that passes its checks
     * replaces it, and a stop clears it only when the same listener is passed.
     */
    private LocationListener mLocationListener;//內部locationlistener

    /**
     * Set when a start is asked for before the client is connected. onConnected clears it and
     * replays the start with the listener stored at that time; a stop before then clears it too.
     */
    private boolean needToReStart = false;//用在需要重新開始定位
    /**
     * Becomes true only after requestLocationUpdates is issued, and goes back to false on
     * removeLocationUpdates or disConnect.
     */
    private boolean mRequestingLocationUpdates = false;//是否定位中

    /**
     * Both values go to LocationRequest, which reads them as milliseconds, so by default updates
     * come about once a second and never faster.
     */
    private int Interval = 1000;
    private int FastestInterval = 1000;

    public GmsLocationUtil(Context context, boolean autoconnect) {
        initGoogleApiClient(context, autoconnect);
    }

    public GmsLocationUtil(Context context, boolean autoconnect,int Interval,int FastestInterval) {
        this.Interval = Interval;
        this.FastestInterval = FastestInterval;
        initGoogleApiClient(context, autoconnect);
    }

    private void initGoogleApiClient(Context context, boolean autoconnect) {
        this.mContext = context;
        if(mGoogleApiClient == null){
            // The client is built on the application context, while the raw context stays in
            // mContext for permission calls.
            mGoogleApiClient = new GoogleApiClient.Builder(context.getApplicationContext())
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
            if(autoconnect) connect();
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        //連線成功
        if(needToReStart){
            //有需要重新開始
            needToReStart = false;
            // Replays the start with the listener stored by the deferred call. Permission is
            // checked again here, so if it was revoked in the meantime the replay does nothing.
            startUpdateLocation(mLocationListener);//開始定位
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    @Override
    public void onLocationChanged(Location location) {
        // A fix that arrives while no listener is stored is dropped.
        if(mLocationListener != null){
            mLocationListener.onLocationChanged(location);
        }
    }

    private LocationRequest createLocationRequest() {
        LocationRequest mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(Interval);
        mLocationRequest.setFastestInterval(FastestInterval);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        return mLocationRequest;
    }

    /**
     * Does nothing if updates are already running or no location permission is granted. In the
     * second case the system dialog may be shown, and the caller has to call again after
     * permission is granted. If the caller calls before the client connects, the listener is
     * stored and needToReStart is set, so onConnected finishes the start.
     */
    public void startUpdateLocation(LocationListener mLocationListener) throws SecurityException{
        if(!mRequestingLocationUpdates && CheckPermission()){
            this.mLocationListener = mLocationListener;//更新mLocationListener
            if(mGoogleApiClient != null && mGoogleApiClient.isConnected()){
                LocationRequest mLocationRequest = createLocationRequest();
                LocationServices.FusedLocationApi.requestLocationUpdates(
                        mGoogleApiClient, mLocationRequest, this);
                mRequestingLocationUpdates = true;
            }else{
                needToReStart = true;
            }
        }
    }

    public void stopUpdateLocation(LocationListener mLocationListener) {
        // The stored listener is cleared only when the caller is the one that started. Updates are
        // removed, or a pending start dropped, whichever listener calls.
        needToReStart = false;
        // When no updates are running, for example during a pending start, only the needToReStart
        // flag above changes.
        if(mRequestingLocationUpdates && CheckPermission()){
            //定位中才進行以下動作
            if(GmsLocationUtil.this.mLocationListener == mLocationListener){
                //停止是要自己定位自己停止
                this.mLocationListener = null;
            }
            if(mGoogleApiClient != null && mGoogleApiClient.isConnected()){
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
                mRequestingLocationUpdates = false;
            }
        }
    }

    public boolean isConnected(){
        if(mGoogleApiClient != null){
            return mGoogleApiClient.isConnected();
        }else{
            return false;
        }
    }

    public void connect(){
        if(mGoogleApiClient != null && !mGoogleApiClient.isConnected()){
            mGoogleApiClient.connect();
        }
    }

    public void disConnect(){
        if(mGoogleApiClient != null && mGoogleApiClient.isConnected()){
            mGoogleApiClient.disconnect();
            // Disconnecting drops the registered updates, so a later start must register again.
            mRequestingLocationUpdates = false;
        }
    }


    //提供如果定位中無法取得最新位置時提供目前最後位置
    public LatLng getNowLocation() throws SecurityException {
        LatLng latLng = null;
        // The client is never null here because both constructors build it. The method returns
        // null when the client is not connected or when the API has no last location.
        if (mGoogleApiClient.isConnected()) {
            Location location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            if(location != null){
                latLng = new LatLng(location.getLatitude(), location.getLongitude());
            }
        }
        return latLng;
    }

    private boolean CheckPermission(){
        // Returns true if either the fine or the coarse permission is granted. Otherwise it asks
        // for both with request code 1, but only when no rationale is due for either one. The
        // result goes to the Activity's onRequestPermissionsResult, and this method returns false
        // in both denied cases.
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale((Activity) mContext, Manifest.permission.ACCESS_FINE_LOCATION) &&
                    !ActivityCompat.shouldShowRequestPermissionRationale((Activity) mContext, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions((Activity) mContext,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION},
                        1);
            }
            return false;
        }else{
            return true;
        }

    }

}
