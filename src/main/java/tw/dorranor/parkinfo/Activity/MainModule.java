/*
 * Base activity for the app's pages. It builds the shared frame: a title bar, a bottom bar of page
 * buttons that can be dragged or tapped up to show more buttons under a dimming mask, and a right
 * drawer for choosing a vehicle type. It also turns server JSON into parking models, map markers,
 * polygon colours and info-window text. onCreate sets the base layout, creates the API, location
 * and preference helpers, adds the page to the shared activityTask list, measures the screen and
 * binds views; a subclass then sets activityConfig and calls setContentView(title, layout).
 * Navigation stores the chosen page in the "pageStatus" preference, which the drawer code reads to
 * highlight buttons and pick shapes.
 */
package tw.dorranor.parkinfo.Activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.google.maps.android.clustering.Cluster;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.dorranor.parkinfo.ApiConnectInterFace;
import tw.dorranor.parkinfo.ApiConnectModule;
import tw.dorranor.parkinfo.ApiResponseData;
import tw.dorranor.parkinfo.ClusterView;
import tw.dorranor.parkinfo.DownloadImage;
import tw.dorranor.parkinfo.GetImage;
import tw.dorranor.parkinfo.GmsLocationUtil;
import tw.dorranor.parkinfo.Model.ActivityConfig;
import tw.dorranor.parkinfo.Model.ParkInfoDetailModel;
import tw.dorranor.parkinfo.Model.ParkingEntranceModel;
import tw.dorranor.parkinfo.Model.ParkingInfoModel;
import tw.dorranor.parkinfo.Model.RightDrawerCarSelectModel;
import tw.dorranor.parkinfo.MyApplication;
import tw.dorranor.parkinfo.R;
import tw.dorranor.parkinfo.RecyclerView_EmptyView;
import tw.dorranor.parkinfo.SearchEditText;
import tw.dorranor.parkinfo.SharedPreferencesModule;
import tw.dorranor.parkinfo.TempData;
import tw.dorranor.parkinfo.TextView_MarqueeTextView;

/**
 * Besides being the page base, this class receives API results through ApiConnectInterFace,
 * location updates through LocationListener and image-download callbacks through
 * DownloadImage.DownloadImageInterface. Its own versions of these callbacks are empty, so a page
 * that needs them overrides them.
 */
public class MainModule extends AppCompatActivity implements ApiConnectInterFace,LocationListener, DownloadImage.DownloadImageInterface {
    // External Native Method Interface

    /**
     * A native method that is implemented by the 'native-lib' native library,
     * which is packaged with this application.
     */
    public native String SendUseRateFromJNI();

    /**
     * Every native method here returns the string that this class passes as the second argument of
     * ApiConnectModule.ConnectPost when it sends the matching request. Only some of them are
     * called in this class.
     */
    public native String KeywordToGetParkingFromJNI();

    public native String GetRegionFromJNI();

    public native String GetParkingFromJNI();

    public native String AppScoreFromJNI();

    public native String GetNewsFromJNI();

    public native String CheckVersionFromJNI();

    public native String GetLinksFromJNI();

    public native String ProblemReturnFromJNI();

    public native String GetFavoriteListFromJNI();

    public native String GetFavoriteInfoFromJNI();

    public native String GetFavoriteEditFromJNI();

    public native String GetSettingFromJNI();

    public native String SendSettingFromJNI();

    public native String GetGoogleDirectionsFromJNI();

    public native String GetParkingEntranceFromJNI();

    public native String SendDeviceInfoFromJNI();

    public native String GetNotificationServiceFromJNI();

    static {
        // Runs once when the class is first initialised. If the library cannot be loaded,
        // UnsatisfiedLinkError is thrown and no page built on this class can start.
        System.loadLibrary("native-lib");
    }

    // Local Variable
    protected LinearLayout ll_title,ll_favorite,ll_moreFunction,ll_parkingGuide,ll_feedback,ll_url,ll_setting,ll_car_select_anime,ll_drawer,ll_infowindow,
            ll_parkingInfo,ll_news,ll_paymentInquiry,ll_search_title_layout,ll_close,ll_streetview,ll_no_street_view,ll_infowindow_bottom,ll_car_select;
    /**
     * These three stay private because only this class binds and resizes them: the right drawer
     * panel, the content area whose layout weight setContentView changes, and the bottom bar
     * container that is scrolled to show the extra buttons.
     */
    private LinearLayout ll_side_main_layout,ll_content,ll_drawer_anime;
    protected LinearLayout ll_streetview_navigation,ll_search_title,ll_119,ll_navigation;
    protected LinearLayout ll_marqueetextview;
    /**
     * Fixed-size arrays of 14 setting rows, checkboxes and labels; nothing in this class fills
     * them.
     */
    protected LinearLayout[] va_user_setting = new LinearLayout[14];
    protected LinearLayout lv_side_layout;
    protected ImageView[] va_user_checkbox = new ImageView[14];
    protected TextView[] va_user_textview = new TextView[14];
    protected DrawerLayout dl_right_drawer;
    private GradientDrawable drawableSelect,drawableUnSelect;
    protected GmsLocationUtil mGmsLocationUtil;
    Toast toast;
    protected SearchEditText et_search;
    public  ApiConnectInterFace apiConnectInterFace;
    public  ApiConnectModule apiConnectModule;
    protected Gson gson;
    protected Dialog dialog;
    protected Location mLocation;
    protected LatLng polygonClickLatLon;
    protected RelativeLayout rl_mainLayout;
    /**
     * Raw screen Y of the last touch event that drawerTouchListener acted on. It is used to
     * measure how far the finger moved since then.
     */
    private float lastPointY;
    /**
     * Set by drawerTouchListener on the first drag step that moves the bottom bar. ACTION_UP reads
     * it to tell a tap from a drag.
     */
    boolean isScroll = false;
    /**
     * Full display size in pixels, read once in onCreate before init. Dialog sizes, drawer
     * offsets, marker sizes and bitmap scaling all multiply or divide these values.
     */
    protected int screenWidth_int,screenHeight_int;
    private View v_119;
    protected View v_car_select,v_mask;
    protected ActivityConfig activityConfig;
    private ImageView iv_drawer_car_select;

    /**
     * Shared by all pages and sent as "PId" with favorite list and favorite edit requests.
     */
    public static String pid = "";

    /**
     * Height in pixels of the last bitmap produced by ScalePic.
     */
    protected static int markerPadding_int;
    /**
     * Shared flag read by getParkingEntrance and setEntranceData to choose which street-view panel
     * to show when there is no entrance data.
     */
    protected static boolean isCluster = false;

    /**
     * Shared marker bitmap; nothing in this class assigns it.
     */
    static Bitmap userIcon;
    protected ProgressBar pb_progress;

    protected TextView tv_park_type,tv_street,tv_updatemessageview;
    private TextView tv_drawer_park_type;
    protected TextView_MarqueeTextView tv_marqueetextview;
    protected ImageView iv_favorite,iv_street_view,iv_car_select;

    TextView
            tv_remaining,
            tv_remaining_id;
    TextView
            tv_park_name,tv_open_time,tv_chargeable_time,tv_fee,tv_update_time,tv_remark;
    protected SharedPreferencesModule mSharedPreferences;

    /**
     * Request codes that pages pass to getPermission for location and microphone requests.
     */
    protected final static int GPS_PERMISSION = 1000;
    protected final static int RECORD_AUDIO_PERMISSION = 2000;

    /**
     * Shared entrance list. parseParkingEntranceData refills it and setEntranceData turns it into
     * map markers.
     */
    static ArrayList<ParkingEntranceModel> entranceModels = new ArrayList<>();
    /**
     * Markers that setEntranceData placed for the current park. It removes them from the map and
     * clears this list before it draws new ones.
     */
    static ArrayList<com.google.android.gms.maps.model.Marker> entranceMarkers= new ArrayList<>();
    /**
     * Shared by all pages. Every MainModule adds itself in onCreate and takes itself off in
     * onDestroy, however it ends; switchPage(Class) finishes and clears them all.
     */
    static ArrayList<MainModule> activityTask = new ArrayList<>();

    /**
     * Vehicle-type entries of the right drawer. When the stored selection cannot be used,
     * setUserSetting marks the entry at index 1 as selected, so this list must then hold at least
     * two items.
     */
    ArrayList<RightDrawerCarSelectModel> rightDrawerCarSelectModelArrayList = new ArrayList<>();

    /**
     * Shared 500 ms mask-alpha animators built in init: close runs from 0.6 to 0, open from 0 to
     * 0.6. Each is also a guard, because while one runs, drags and the opposite action are
     * ignored.
     */
    ValueAnimator close,open;

    RecyclerView_EmptyView RightDrawerRecyclerView;

    public GetImage getImage_2;

    /**
     * The order of steps matters. The base layout must be set before any view is looked up. The
     * preference helper must exist before init, because getCurrentPageItem reads "pageStatus" from
     * it. The screen size must be known before init, because init sizes the side panel and other
     * code builds offsets from it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main_activity_content);

        apiConnectModule  = new ApiConnectModule(this);
        mGmsLocationUtil = new GmsLocationUtil(this,false);

        mSharedPreferences = new SharedPreferencesModule(this);

        // Registers the page in the shared list that back-key handling and switchPage(Class) rely
        // on. onDestroy takes it off again.
        activityTask.add(this);

        MyApplication.getInstance(this, this);

        getScreenPixel();

        init();

        initRightDrawer();

    }

    /**
     * Walks the installed-package list and compares each package name with the given id exactly.
     * It stops at the first match. A null list or null names count as not installed.
     */
    protected boolean isAppInstalled(Context context, String uri) {
        PackageManager pm = context.getPackageManager();
        boolean isInstalled = false;
        List<PackageInfo> pi = pm.getInstalledPackages(0);
        if (pi != null) {
            for (int i = 0; i < pi.size(); i++) {
                String packageName = pi.get(i).packageName;
                if (packageName != null) {
                    if (packageName.equals(uri)) {
                        isInstalled = true;
                        break;
                    }
                }
            }
        }
        return isInstalled;
    }

    /**
     * Uses the default display's metrics, so the values are whole-screen pixels, for example 1080
     * by 1920, and not the size of the window.
     */
    private void getScreenPixel() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        screenWidth_int = dm.widthPixels;
        screenHeight_int = dm.heightPixels;
    }

    /**
     * Binds the shared frame views, builds the animators and the Gson instance, and sets up the
     * right drawer. It runs once, from onCreate.
     */
    private void init() {

        // Both calls clear the window and transition animations so that switching between pages
        // appears instant.
        getWindow().setWindowAnimations(0);//Disabled Activity Animation

        overridePendingTransition(0, 0);//Disabled Activity Animation

        // Special floating-point values are allowed so that NaN values are serialised and do not
        // throw. optDouble yields NaN when a field is missing, so such values can reach Gson.
        GsonBuilder builder = new GsonBuilder();
        builder.serializeSpecialFloatingPointValues();
        gson = builder.create();

        activityConfig = new ActivityConfig();

        tv_marqueetextview = (TextView_MarqueeTextView)findViewById(R.id.tv_marqueetextview);
        ll_marqueetextview = (LinearLayout)findViewById(R.id.ll_marqueetextview);
        tv_updatemessageview = (TextView) findViewById(R.id.tv_updatemessageview);

        ll_content = (LinearLayout)findViewById(R.id.ll_content);

        ll_title = (LinearLayout)findViewById(R.id.ll_title);

        ll_drawer = (LinearLayout)findViewById(R.id.ll_drawer);

        rl_mainLayout = (RelativeLayout) findViewById(R.id.rl_main_layout);

        ll_drawer_anime = (LinearLayout)findViewById(R.id.ll_drawer_anime);

        ll_search_title_layout = (LinearLayout)findViewById(R.id.ll_search_title_layout);
        ll_search_title = (LinearLayout)findViewById(R.id.ll_search_title);

        ll_parkingGuide = (LinearLayout)findViewById(R.id.ll_parking_guide);
        ll_paymentInquiry = (LinearLayout)findViewById(R.id.ll_payment_inquiry);
        ll_parkingInfo = (LinearLayout)findViewById(R.id.ll_parking_info);
        ll_news = (LinearLayout)findViewById(R.id.ll_news);
        ll_moreFunction = (LinearLayout)findViewById(R.id.ll_more_function);
        ll_close = (LinearLayout)findViewById(R.id.ll_close);
        ll_favorite = (LinearLayout)findViewById(R.id.ll_favorite);
        ll_feedback = (LinearLayout)findViewById(R.id.ll_feedback);
        ll_url = (LinearLayout)findViewById(R.id.ll_url);
        ll_setting = (LinearLayout)findViewById(R.id.ll_setting);

        ll_car_select = findViewById(R.id.ll_car_select);
        ll_car_select_anime = findViewById(R.id.ll_car_select_anime);
        tv_park_type = findViewById(R.id.tv_park_type);
        iv_car_select = findViewById(R.id.iv_car_select);

        pb_progress = findViewById(R.id.pb_progress);
        v_car_select = findViewById(R.id.v_car_select);

        // These are the same objects that openDrawer and closeDrawer restart. The touch listener
        // checks them to ignore drags while the bar is animating.
        close = getValueAnimator(500, 0.6f, 0.0f);
        open = getValueAnimator(500, 0.0f, 0.6f);

        // Reads the selected and unselected shapes from the current page item's background;
        // getCurrentPageItem picks that item from "pageStatus". The background must be a
        // StateListDrawable whose first two children are GradientDrawables, or these casts throw.
        Drawable[] drawableArray = ((DrawableContainer.DrawableContainerState) ((StateListDrawable) getCurrentPageItem().getBackground()).getConstantState()).getChildren();

        // Child 0 is taken as the selected shape and child 1 as the unselected one; both are kept
        // in fields.
        drawableSelect = (GradientDrawable) drawableArray[0];
        drawableUnSelect = (GradientDrawable) drawableArray[1];

        v_mask = findViewById(R.id.v_mask);

        // The mask starts fully transparent. Its alpha is the state that the drag code and the
        // mask click read.
        v_mask.setAlpha(0.0f);

        // A tap on the mask closes the bottom bar only once the mask is fully faded in (alpha 0.6
        // or more). A tap during a partial drag or while fading does nothing.
        v_mask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(v_mask.getAlpha() >= 0.6f) {
                    ll_close.performClick();
                }
            }
        });

        dl_right_drawer = (DrawerLayout) findViewById(R.id.dl_right_drawer);

        ll_side_main_layout = (LinearLayout) findViewById(R.id.ll_side_main_layout);

        ((LinearLayout) findViewById(R.id.ll_side_main_layout)).getLayoutParams().width = screenWidth_int;

        // The scrim is the dimming colour that the drawer draws over the page while it is open.
        dl_right_drawer.setScrimColor(getResources().getColor(R.color.color992A2A2A));

        dl_right_drawer.addDrawerListener(drawerListener);

        ((LinearLayout) findViewById(R.id.ll_side_main_layout)).setOnClickListener(null);

        //進行右DRAWERLAYOUT 容器宣告
        lv_side_layout = (LinearLayout) findViewById(R.id.ll_side_layout);

        // The car-select layout is inflated into the side container once, and the recycler view is
        // then looked up inside it. Anything that uses RightDrawerRecyclerView depends on this
        // inflate having run.
        lv_side_layout.addView(LayoutInflater.from(this).inflate(R.layout.parkinfo_right_drawer_car_select, lv_side_layout, false));

        RightDrawerRecyclerView = (RecyclerView_EmptyView) lv_side_layout.findViewById(R.id.recyclerView);
    }

    /**
     * Binds the drawer's own copy of the vehicle label and icon. setUserSetting updates these
     * together with the copies in the bottom bar.
     */
    private void initRightDrawer() {
        tv_drawer_park_type = findViewById(R.id.tv_drawer_park_type);
        iv_drawer_car_select = findViewById(R.id.iv_drawer_car_select);
    }

    /**
     * Binds the drawer's cancel, back and more-info buttons. Pages call it themselves; init does
     * not call it.
     */
    protected void setRightDrawerEvent() {
        ((LinearLayout)findViewById(R.id.ll_car_select_cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchDrawer();
            }
        });

        ((ImageView)ll_side_main_layout.findViewById(R.id.iv_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchDrawer();
            }
        });

        ((ImageView)findViewById(R.id.iv_more_info)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchDrawer();
                // The about dialog fills the whole screen and uses the animated popup style. It is
                // stored in the field so that the close button's listener can dismiss it.
                dialog = getDialog(R.layout.parkinfo_dialog_car_about,screenWidth_int,screenHeight_int,R.style.PopupDialogWithAnimAboutStyle);
                Button bt_close = dialog.findViewById(R.id.bt_close);
                // The English locale hides the shared parking and taxi station sections of the
                // about dialog.
                if(getLanguage().equals("en")){
                    dialog.findViewById(R.id.ll_shared_parking_title).setVisibility(View.GONE);

                    dialog.findViewById(R.id.ll_shared_parking_content).setVisibility(View.GONE);

                    dialog.findViewById(R.id.ll_taxi_station_title).setVisibility(View.GONE);

                    dialog.findViewById(R.id.ll_taxi_station_content).setVisibility(View.GONE);

                }
                bt_close.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });
    }

    /**
     * Builds a titleless dialog from a layout whose root must be a LinearLayout, because of the
     * cast. It sets the window size directly to the given pixel sizes and applies the animation
     * style only when animationType is non-zero. The caller shows the dialog.
     */
    protected Dialog getDialog(int dialogLayout, int screenWidth, int screenHeight, int animationType){
        Dialog dialog = new Dialog(this, R.style.PopupDialogStyle);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater dialogInflater = getLayoutInflater();
        LinearLayout layout = (LinearLayout) LinearLayout.inflate(dialogInflater.getContext(), dialogLayout, null);
        dialog.setContentView(layout);
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.height = screenHeight;
        lp.width = screenWidth;
        // Passing 0 keeps the animation from the PopupDialogStyle theme.
        if(animationType != 0) {
            lp.windowAnimations = animationType;
        }
        dialogWindow.setAttributes(lp);
        // A touch outside the window dismisses the dialog, which matters for the full-screen and
        // partial dialogs alike.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    /**
     * Asks whether to leave for another app. Confirming launches the app with packageName if it is
     * installed, or else opens url with ACTION_VIEW.
     */
    protected void showChangePageDialog(final String url, final String packageName, String name) {
        // The dialog takes 70% of the screen width and 40% of its height, for example 756 by 768
        // pixels on a 1080 by 1920 screen.
        Dialog dialog = getDialog(R.layout.parkinfo_dialog_content, (int) (screenWidth_int * 0.7), (int) (screenHeight_int * 0.4), 0);

        TextView tv_cancel = dialog.findViewById(R.id.tv_cancel),
                tv_update = dialog.findViewById(R.id.tv_update),
                tv_dialog_title = dialog.findViewById(R.id.tv_dialog_title),
                tv_dialog_content = dialog.findViewById(R.id.tv_dialog_content);

        String dialogContent;
        // The English template takes the name once. The other template has two slots, and both
        // receive the same name.
        if(getLanguage().equals("en")){
            dialogContent = String.format(getResources().getString(R.string.change_page_dialog_content_en), name);
        }else {
            dialogContent = String.format(getResources().getString(R.string.change_page_dialog_content_cht), name, name);
        }

        tv_dialog_title.setText(getResources().getString(R.string.payment_inquiry_dialog_title));
        tv_dialog_content.setText(dialogContent);
        tv_cancel.setText(getResources().getString(R.string.payment_inquiry_dialog_no));
        tv_update.setText(getResources().getString(R.string.payment_inquiry_dialog_yes));

        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        tv_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isAppInstalled decides the target here, so the installed app takes priority over
                // the web address.
                if(isAppInstalled(MainModule.this, packageName)){
                    Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
                    startActivity(launchIntent);
                }else {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                }
                dialog.dismiss();
            }
        });

        // Showing is skipped while the activity is finishing, so a call made during teardown just
        // drops the dialog.
        if (!isFinishing() && !dialog.isShowing()) {
            dialog.show();
        }

    }

    /**
     * Same dialog frame as the three-argument overload, but the name is used as the whole message,
     * and confirming always opens url with ACTION_VIEW, whatever apps are installed.
     */
    protected void showChangePageDialog(final String url, String name) {
        Dialog dialog = getDialog(R.layout.parkinfo_dialog_content, (int) (screenWidth_int * 0.7), (int) (screenHeight_int * 0.4), 0);

        TextView tv_cancel = dialog.findViewById(R.id.tv_cancel),
                tv_update = dialog.findViewById(R.id.tv_update),
                tv_dialog_title = dialog.findViewById(R.id.tv_dialog_title),
                tv_dialog_content = dialog.findViewById(R.id.tv_dialog_content);

        tv_dialog_title.setText(getResources().getString(R.string.payment_inquiry_dialog_title));
        tv_dialog_content.setText(name);
        tv_cancel.setText(getResources().getString(R.string.payment_inquiry_dialog_no));
        tv_update.setText(getResources().getString(R.string.payment_inquiry_dialog_yes));

        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        tv_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
                dialog.dismiss();

            }
        });

        if (!isFinishing() && !dialog.isShowing()) {
            dialog.show();
        }

    }

    /**
     * Restores the vehicle type the user chose from the JSON list stored under "RightUserSetting".
     * For each entry marked selected, it finds the label by the entry's image-string resource name
     * and the icon by the name "parkinfo_btn_<type>_select". It updates both the bottom-bar copies
     * and the drawer copies.
     */
    protected void setUserSetting() {
        Type dataType = new TypeToken<ArrayList<RightDrawerCarSelectModel>>(){}.getType();
        try {
            // This local list is separate from the field of the same name; the catch block below
            // uses the field.
            ArrayList<RightDrawerCarSelectModel> rightDrawerCarSelectModelArrayList = gson.fromJson(mSharedPreferences.getStringOne("RightUserSetting"), dataType);
            for (RightDrawerCarSelectModel selectModel : rightDrawerCarSelectModelArrayList) {
                if(selectModel.isSelect()) {
                    // getIdentifier returns 0 for an unknown name, and setText(0) then throws
                    // Resources.NotFoundException. That exception sends control to the same
                    // fallback as bad JSON.
                    tv_drawer_park_type.setText(getResources().getIdentifier(selectModel.getImgString(), "string", getPackageName()));
                    tv_park_type.setText(getResources().getIdentifier(selectModel.getImgString(), "string", getPackageName()));
                    iv_car_select.setImageResource(getResources().getIdentifier("parkinfo_btn_" + selectModel.getType() + "_select", "mipmap", getPackageName()));
                    iv_drawer_car_select.setImageResource(getResources().getIdentifier("parkinfo_btn_" + selectModel.getType() + "_select", "mipmap", getPackageName()));
                }
            }
        }catch (JsonSyntaxException | NullPointerException | Resources.NotFoundException ex){
            // Fallback when the stored JSON is malformed, when the list is null (so the loop
            // throws NullPointerException) or when a resource is missing: the field entry at index
            // 1 is marked selected and the fixed car label and icon are shown.
            rightDrawerCarSelectModelArrayList.get(1).setSelect(true);
            tv_drawer_park_type.setText(getResources().getString(R.string.parkinfo_timely_car_img));
            tv_park_type.setText(getResources().getString(R.string.parkinfo_timely_car_img));
            iv_car_select.setImageDrawable(getResources().getDrawable(R.mipmap.parkinfo_btn_car_select));
            iv_drawer_car_select.setImageDrawable(getResources().getDrawable(R.mipmap.parkinfo_btn_car_select));
        }
    }

    /**
     * Toggles the right drawer. Opening first hides the keyboard so that it does not cover the
     * drawer.
     */
    protected void switchDrawer(){
        if(dl_right_drawer.isDrawerVisible(Gravity.END)){
            dl_right_drawer.closeDrawer(Gravity.END);
        }else {
            hideSoftInput();
            dl_right_drawer.openDrawer(Gravity.END);
        }
    }

    /**
     * Last slideOffset seen by onDrawerSlide. Each slide event applies only the change since the
     * previous one.
     */
    float lastScroll = 0f;

    /**
     * Fills the shared frame for one page and applies the activityConfig flags, so the page must
     * set those flags before calling. It needs init to have run, because it adds to ll_title and
     * ll_content.
     */
    protected void setContentView(String title, int contentView) {

        ll_title.addView(LayoutInflater.from(this).inflate(R.layout.title_top_content, ll_title, false));

        ll_content.addView(LayoutInflater.from(this).inflate(contentView, ll_content, false));

        // The parking map page replaces the plain title with the search title, hides the normal
        // title and gives the content weight 8.5. Every other page shows the title, locks the
        // right drawer closed and hides the vehicle selector, except the favorite map page.
        if(this instanceof ParkInfo){
            ll_title.setVisibility(View.GONE);
            ll_search_title_layout.setVisibility(View.VISIBLE);
            ll_search_title.addView(LayoutInflater.from(this).inflate(R.layout.title_top_content, ll_search_title, false));
            ll_search_title.findViewById(R.id.ll_search).setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 0, 0.0f);
            ll_title.setLayoutParams(params);

            // Later weight settings replace this one. For example, the map page with the marquee
            // hidden ends at 8.7, and any page with the drawer hidden ends at 9.2, because the
            // drawer check comes last.
            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 0, 8.5f);
            ll_content.setLayoutParams(params2);
        }else {
            ll_title.setVisibility(View.VISIBLE);
            if(!(this instanceof FavoriteMap)){
                ll_car_select_anime.setVisibility(View.GONE);
            }

            blockRightDrawer();
            ll_title.findViewById(R.id.ll_title).setVisibility(View.VISIBLE);

            ((TextView) ll_title.findViewById(R.id.tv_title)).setText(title);

            if (activityConfig.isShowBack()) {
                ll_title.findViewById(R.id.iv_back).setVisibility(View.VISIBLE);
                ll_title.findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
            }
        }

        // Hiding the marquee also hides the update message and gives the content weight 8.7.
        if (!activityConfig.isShowMarquee()) {
            ll_marqueetextview.setVisibility(View.GONE);
            tv_updatemessageview.setVisibility(View.GONE);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 0, 8.7f);
            ll_content.setLayoutParams(params);
        }

        if (activityConfig.isShowFavorite()) {
            ((ImageView) ll_title.findViewById(R.id.iv_favorite)).setVisibility(View.VISIBLE);
        }

        // Without the bottom bar, its animated container is removed and the content takes weight
        // 9.2. With it, setDrawer wires the buttons.
        if (!activityConfig.isShowDrawer()) {

            ll_drawer_anime.setVisibility(View.GONE);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 0, 9.2f);
            ll_content.setLayoutParams(params);

        }else {

            setDrawer();
        }
    }

    /**
     * Gives every bottom-bar button the same click and touch listeners. The touch listener turns
     * drags on any button into bar movement and calls performClick for plain taps, which reaches
     * the click listener. It then highlights the current page.
     */
    private void setDrawer(){
        ll_parkingGuide.setOnClickListener(drawerClickListener);
        ll_paymentInquiry.setOnClickListener(drawerClickListener);
        ll_parkingInfo.setOnClickListener(drawerClickListener);
        ll_news.setOnClickListener(drawerClickListener);
        ll_moreFunction.setOnClickListener(drawerClickListener);
        ll_close.setOnClickListener(drawerClickListener);

        //ll_drawer custom
        ll_favorite.setOnClickListener(drawerClickListener);
        ll_feedback.setOnClickListener(drawerClickListener);
        ll_url.setOnClickListener(drawerClickListener);
        ll_setting.setOnClickListener(drawerClickListener);

        ll_parkingGuide.setOnTouchListener(drawerTouchListener);
        ll_paymentInquiry.setOnTouchListener(drawerTouchListener);
        ll_parkingInfo.setOnTouchListener(drawerTouchListener);
        ll_news.setOnTouchListener(drawerTouchListener);
        ll_moreFunction.setOnTouchListener(drawerTouchListener);
        ll_close.setOnTouchListener(drawerTouchListener);

        //ll_drawer custom
        ll_favorite.setOnTouchListener(drawerTouchListener);
        ll_feedback.setOnTouchListener(drawerTouchListener);
        ll_url.setOnTouchListener(drawerTouchListener);
        ll_setting.setOnTouchListener(drawerTouchListener);

        setDrawerStatus();
    }

    /**
     * Maps the stored page to the button whose background init and the touch listener read. Any
     * value not listed, including news, feedback, url, setting or no value, falls back to the
     * parking info button.
     */
    private View getCurrentPageItem() {
        switch (mSharedPreferences.getStringZero("pageStatus")){
            case "parking_guide":
                return ll_parkingGuide;
            case "payment_inquiry":
                return ll_paymentInquiry;
            case "parking_info":
                return ll_parkingInfo;
            case "favorite":
                return ll_favorite;
        }
        return ll_parkingInfo;
    }

    /**
     * Locks the right drawer closed so that edge swipes cannot open it. It is used on pages
     * without the selector and while the bottom bar is open.
     */
    private void blockRightDrawer() {
        dl_right_drawer.getParent().requestDisallowInterceptTouchEvent(false);
        dl_right_drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /**
     * Unlocks the right drawer again. Callers do this only on the parking map page and only when
     * the bottom bar closes.
     */
    private void unBlockRightDrawer(){
        //取消攔截
        dl_right_drawer.getParent().requestDisallowInterceptTouchEvent(true);
        dl_right_drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    /**
     * Clears every highlight and then marks the button of the stored page. The first switch covers
     * the always-visible buttons and the second covers the extra buttons, so at most one button
     * ends up selected.
     */
    protected void setDrawerStatus() {
        clearDrawerFocus();

        switch (mSharedPreferences.getStringZero("pageStatus")){
            case "parking_guide":
                ll_parkingGuide.setSelected(true);
                break;
            case "payment_inquiry":
                ll_paymentInquiry.setSelected(true);
                break;
            case "parking_info":
                ll_parkingInfo.setSelected(true);
                break;
            case "news":
                ll_news.setSelected(true);
                break;
            default:
                break;
        }

        // A stored value that matches neither switch, such as no value, leaves every button
        // unselected.
        switch (mSharedPreferences.getStringZero("pageStatus")){
            case "favorite":
                ll_favorite.setSelected(true);
                break;
            case "feedback":
                ll_feedback.setSelected(true);
                break;
            case "url":
                ll_url.setSelected(true);
                break;
            case "setting":
                ll_setting.setSelected(true);
                break;
            default:
                break;
        }

    }

    /**
     * Resets only the eight page buttons; the more and close buttons are not selectable.
     */
    protected void clearDrawerFocus() {
        ll_parkingGuide.setSelected(false);
        ll_paymentInquiry.setSelected(false);
        ll_parkingInfo.setSelected(false);
        ll_news.setSelected(false);

        ll_favorite.setSelected(false);
        ll_feedback.setSelected(false);
        ll_url.setSelected(false);
        ll_setting.setSelected(false);
    }

    /**
     * True when the stored page differs from mode. Tapping the button of the page already shown
     * therefore does nothing.
     */
    private boolean checkPageStatus(String mode) {
        return !mSharedPreferences.getStringZero("pageStatus").equals(mode);
    }

    /**
     * Builds a float animator through the given keyframes. A duration of 0 makes it jump straight
     * to the end value, which the drag code uses to set mask alpha through the shared listener.
     */
    protected ValueAnimator getValueAnimator(int millisecond, float... value) {
        return ValueAnimator.ofFloat(value).setDuration(millisecond);
    }

    /**
     * Keeps the bottom-bar vehicle selector in step with the right drawer: as the drawer slides,
     * the selector scrolls sideways, and when the drawer is fully open the selector is replaced by
     * the drawer's cancel button.
     */
    DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {
        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {

            // If the bottom bar is open (the close button is visible), it is closed as soon as the
            // right drawer starts to slide.
            if(ll_close.getVisibility() == View.VISIBLE){
                ll_close.performClick();
            }

            // The selector moves by 0.777 of the screen width for a full slide and is clamped to
            // the range 0 to 0.777 of the width. For example, with a width of 1080 the limit is
            // 839 pixels, and a slide from 0 to 0.5 scrolls it by 419 pixels.
            float diffX = slideOffset - lastScroll;
            lastScroll = slideOffset;
            // The first two branches clamp at the limits so that repeated slide events cannot push
            // the selector past either end.
            if(ll_car_select_anime.getScrollX() + (int)(screenWidth_int * diffX * 0.777) > screenWidth_int * 0.777){
                ll_car_select_anime.scrollTo((int) (screenWidth_int * 0.777), ll_car_select_anime.getScrollY());
            }else if(ll_car_select_anime.getScrollX() + (int)(screenWidth_int * diffX * 0.777) < 0){
                ll_car_select_anime.scrollTo(0, ll_car_select_anime.getScrollY());
            }else {
                ll_car_select_anime.scrollBy((int) (diffX * screenWidth_int * 0.777), ll_car_select_anime.getScrollY());
            }

            // Only an offset of exactly 1 counts as fully open; any smaller offset brings the
            // selector back.
            if(slideOffset == 1){ //Drawer開啟
                LinearLayout ll_car_select_cancel = (LinearLayout)findViewById(R.id.ll_car_select_cancel);
                ll_car_select_cancel.setVisibility(View.VISIBLE);
                ll_car_select_anime.setVisibility(View.INVISIBLE);
            }else if(slideOffset < 1) {
                ll_car_select_anime.setVisibility(View.VISIBLE);
                LinearLayout ll_car_select_cancel = (LinearLayout)findViewById(R.id.ll_car_select_cancel);
                ll_car_select_cancel.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onDrawerOpened(View drawerView) {
            hideSoftInput();
        }

        @Override
        public void onDrawerClosed(View drawerView) {

        }

        @Override
        public void onDrawerStateChanged(int newState) {

        }
    };


    /**
     * Lets the user drag the bottom bar up to show the extra buttons, with the mask fading in as
     * it moves. On release the bar snaps open or shut at the halfway mark. A press without a drag
     * is passed on as a click.
     */
    View.OnTouchListener drawerTouchListener = new View.OnTouchListener() {

        @SuppressWarnings("deprecation")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Raw coordinates are used because the bar itself scrolls under the finger, so
            // coordinates relative to the view would shift as it moves.
            float pointY = event.getRawY();
            Drawable[] drawableArray = ((DrawableContainer.DrawableContainerState) ((StateListDrawable) getCurrentPageItem().getBackground()).getConstantState()).getChildren();

            GradientDrawable d1 = (GradientDrawable) drawableArray[0];
            GradientDrawable d2 = (GradientDrawable) drawableArray[1];

            switch (event.getAction()) {

                // Returning true on DOWN is needed to receive the MOVE and UP events that follow.
                case MotionEvent.ACTION_DOWN:
                    isScroll = false;
                    lastPointY = pointY;
                    return true;
                case MotionEvent.ACTION_MOVE:

                    // While an open or close animation runs, drag steps are swallowed so that they
                    // do not fight the animation.
                    if (close.isRunning() || open.isRunning()) {
                        return true;
                    }

                    float diffY = pointY - lastPointY;
                    v_mask.setVisibility(View.VISIBLE);

                    // Moves of 5 pixels or less are ignored and lastPointY stays put, so small
                    // movements add up until they pass the threshold. Nothing moves while the
                    // right drawer is visible.
                    int offsetY = (int) -diffY;
                    boolean offsetD = (offsetY > 5 || offsetY < -5);

                    if(offsetD && !dl_right_drawer.isDrawerVisible(Gravity.END)){
                        lastPointY = pointY;
                        isScroll = true;
                        ValueAnimator animator = null;
                        // Drag limits, with height/9.6 as the fully open offset (200 pixels on a
                        // 1920-pixel screen). Dragging up past it pins the bar there with the mask
                        // at 0.6; dragging down below 0 pins it shut with the mask at 0. The right
                        // drawer is locked or unlocked as for openDrawer and closeDrawer.
                        if (-diffY > 0 && ll_drawer_anime.getScrollY() - diffY > (int) (screenHeight_int / 9.6)) {
                            ll_drawer_anime.scrollTo(ll_drawer_anime.getScrollX(), (int) (screenHeight_int / 9.6));
                            animator = getValueAnimator(0, 0f, 0.6f);
                            if(!(MainModule.this instanceof ParkInfo)) {
                                blockRightDrawer();
                            }
                        } else if (-diffY < 0 && ll_drawer_anime.getScrollY() - diffY < 0) {
                            ll_drawer_anime.scrollTo(ll_drawer_anime.getScrollX(), 0);
                            animator = getValueAnimator(0, 0.6f, 0f);
                            if (MainModule.this instanceof ParkInfo) {
                                unBlockRightDrawer();
                            }
                        } else {

                            // Between the limits the bar follows the finger.
                            ll_drawer_anime.scrollBy(ll_drawer_anime.getScrollX(), offsetY);

                            // The mask gains 0.003 alpha per pixel dragged upward; for example,
                            // 100 pixels up raises it by 0.3. A value above 0.6 is brought back to
                            // 0.6.
                            if (v_mask.getAlpha() > 0.6f) {
                                animator = getValueAnimator(0, v_mask.getAlpha(), 0.6f);
                            } else {
                                // A downward drag makes -diffY negative, so the same formula fades
                                // the mask out.
                                animator = getValueAnimator(0, v_mask.getAlpha(), (float) (v_mask.getAlpha() + (-diffY) * 0.003));
                            }
                        }
                        animator.addUpdateListener(maskValueAnimatorListener);
                        animator.start();
                    }

                    return true;
                case MotionEvent.ACTION_UP:
                    // A tap never set isScroll, so performClick hands it to drawerClickListener.
                    // Without this call the tap would be lost, because onTouch consumes it.
                    if(!isScroll) {
                        v.performClick();
                    } else {
                        if (close.isRunning() || open.isRunning()) {
                            return true;
                        }
                        // Snaps at half the open offset, height/19.2 (100 pixels on a 1920-pixel
                        // screen). At or above it the bar opens fully and the more button gives
                        // way to the close button; below it the bar closes fully.
                        if (ll_drawer_anime.getScrollY() >= ((int) (screenHeight_int / 19.2))) {
                            ll_drawer_anime.scrollTo(ll_drawer_anime.getScrollX(), (int) (screenHeight_int / 9.6));
                            ll_moreFunction.setVisibility(View.GONE);
                            ll_close.setVisibility(View.VISIBLE);
                            v_mask.setVisibility(View.VISIBLE);
                            if(!(MainModule.this instanceof ParkInfo)) {
                                blockRightDrawer();
                            }
                            // The final mask alpha is set 100 ms later, after any drag animator
                            // still running has finished, so the mask settles at exactly 0.6 or 0.
                            Handler cancelHandler = new Handler();

                            Runnable cancelRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    v_mask.setAlpha(0.6f);
                                }
                            };
                            cancelHandler.postDelayed(cancelRunnable, 100);

                        } else if (ll_drawer_anime.getScrollY() < ((int) (screenHeight_int / 19.2))) {
                            // Closing from a drag makes the mask invisible at once, so it stops
                            // catching taps before its alpha reaches 0.
                            ll_drawer_anime.scrollTo(ll_drawer_anime.getScrollX(), 0);
                            ll_moreFunction.setVisibility(View.VISIBLE);
                            ll_close.setVisibility(View.GONE);
                            v_mask.setVisibility(View.INVISIBLE);
                            if (MainModule.this instanceof ParkInfo) {
                                unBlockRightDrawer();
                            }
                            Handler cancelHandler = new Handler();

                            Runnable cancelRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    v_mask.setAlpha(0f);
                                }
                            };
                            cancelHandler.postDelayed(cancelRunnable, 100);

                        }
                    }
                    return true;
            }
            return false;
        }
    };

    /**
     * Shared by the drag animators and the open and close animators; it copies the animated value
     * into the mask alpha.
     */
    private ValueAnimator.AnimatorUpdateListener maskValueAnimatorListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            float alpha = (float) animation.getAnimatedValue();
            v_mask.setAlpha(alpha);
        }
    };

    /**
     * Handles every bottom-bar button. Page buttons store their page name under "pageStatus" and
     * then call switchPage(Class). Storing the name first lets the next page highlight the right
     * button, and checkPageStatus skips the current page.
     */
    private View.OnClickListener drawerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // All taps are ignored while the right drawer is visible.
            if(dl_right_drawer.isDrawerVisible(Gravity.END)){
                return;
            }
            switch (v.getId()) {
                case R.id.ll_parking_guide:
                    if (checkPageStatus("parking_guide")) {
                        // The single-argument switchPage finishes every tracked page, including
                        // this one.
                        mSharedPreferences.putString("pageStatus", "parking_guide");
                        switchPage(ParkingGuide.class);
                    }

                    break;
                case R.id.ll_payment_inquiry:  //線上繳費
                    if (checkPageStatus("payment_inquiry")) {
                        mSharedPreferences.putString("pageStatus", "payment_inquiry");
                        switchPage(PaymentInquiry.class);
                    }
                    break;
                case R.id.ll_parking_info:
                    if (checkPageStatus("parking_info")) {
                        mSharedPreferences.putString("pageStatus", "parking_info");
                        switchPage(ParkInfo.class);
                    }
                    break;
                case R.id.ll_news: //最新消息
                    if (checkPageStatus("news")) {
                        mSharedPreferences.putString("pageStatus", "news");
                        switchPage(LatestNews.class);
                    }
                    break;
                case R.id.ll_more_function:
                    openDrawer();
                    break;
                case R.id.ll_favorite:
                    if (checkPageStatus("favorite")) {
                        mSharedPreferences.putString("pageStatus", "favorite");
                        switchPage(Favorite.class);
                    }
                    break;
                case R.id.ll_feedback:
                    // Feedback logs the use with the "N_Feedback" item, opens a web page in the
                    // browser and closes the bottom bar. It does not change "pageStatus", so the
                    // current page stays highlighted.
                    sendLog("N_Feedback");
                    Intent feedBackIntent = new Intent(Intent.ACTION_VIEW);
                    feedBackIntent.setData(Uri.parse("https://hello.gov.taipei"));
                    startActivity(feedBackIntent);
                    closeDrawer();
                    break;
                case R.id.ll_url:
                    if (checkPageStatus("url")) {
                        mSharedPreferences.putString("pageStatus", "url");
                        switchPage(RelatedLinks.class);
                    }
                    break;
                case R.id.ll_setting:
                    if (checkPageStatus("setting")) {
                        mSharedPreferences.putString("pageStatus", "setting");
                        switchPage(Setting.class);
                    }
                    break;
                case R.id.ll_close:
                    closeDrawer();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Animates the bar from the open offset back to 0 and fades the mask from 0.6 to 0 over 500
     * ms. It then puts the more button back and, on the parking map page only, unlocks the right
     * drawer.
     */
    protected void closeDrawer() {
        // The open check stops a close from starting while an open is still animating. The null
        // check covers a call made before init.
        if (open != null && !open.isRunning()) {
            // The start value is fixed at the fully open offset, so the bar jumps to it first if
            // it was only partly open.
            ObjectAnimator animator = ObjectAnimator.ofInt(ll_drawer_anime, "scrollY", (int) (screenHeight_int / 9.6), 0);
            animator.setDuration(500).start();
            // The animators are shared, so the listeners of an earlier close go first.
            close.removeAllUpdateListeners();
            close.removeAllListeners();
            close.addUpdateListener(maskValueAnimatorListener);
            close.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    v_mask.setVisibility(View.INVISIBLE);
                }
            });
            close.start();

            ll_moreFunction.setVisibility(View.VISIBLE);
            ll_close.setVisibility(View.GONE);

            if(this instanceof ParkInfo) {
                unBlockRightDrawer();
            }
        }
    }

    /**
     * Mirror of closeDrawer: it scrolls the bar up to height/9.6 and fades the mask to 0.6 over
     * 500 ms. The mask becomes visible when the fade starts, so it catches taps from then on.
     * Pages other than the parking map lock the right drawer while the bar is open.
     */
    protected void openDrawer() {
        // Opening is skipped while a close animation runs.
        if(close != null && !close.isRunning()) {
            ObjectAnimator animator = ObjectAnimator.ofInt(ll_drawer_anime, "scrollY", 0, (int) (screenHeight_int / 9.6));
            animator.setDuration(500).start();
            open.removeAllUpdateListeners();
            open.removeAllListeners();
            open.addUpdateListener(maskValueAnimatorListener);
            open.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    v_mask.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                }
            });
            open.start();

            ll_moreFunction.setVisibility(View.GONE);
            ll_close.setVisibility(View.VISIBLE);

            if(!(this instanceof ParkInfo)) {
                blockRightDrawer();
            }
        }
    }

    /**
     * Asks for the given permissions. The result comes back to onRequestPermissionsResult with
     * requestCode, for example GPS_PERMISSION.
     */
    protected void getPermission(int requestCode,String... rqPermission) {
        ActivityCompat.requestPermissions(this, rqPermission, requestCode);
    }

    protected boolean checkPermission(String permission) {
        return (ActivityCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Only the back key is handled here. Every other key goes to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // With one tracked page or none, back goes to the parking info page instead of
            // leaving. If that page is already current, checkPageStatus turns the click into
            // nothing. Otherwise this page's entry is dropped and it finishes. The key is
            // consumed either way.
            if(activityTask.size() <= 1){
                ll_parkingInfo.performClick();
            }else {
                activityTask.remove(this);
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Removes this page from the shared list however it ends. After switchPage(Class) has already
     * cleared the list, the removal finds nothing.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        activityTask.remove(this);
    }

    /**
     * On a configuration change, such as a locale change, the favorite list and region data are
     * requested again so that both arrive in the current language.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getFavoriteList();
        getSearchData();
    }

    /**
     * Only asks the runtime for a garbage collection; no cached data is released here.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        System.gc();
    }

    /**
     * Brings an existing instance of the page to the front, or starts one. CLEAR_TOP removes
     * activities above it in the task, SINGLE_TOP reuses a top instance, and REORDER_TO_FRONT
     * moves an existing one forward. The shared list is changed only through onDestroy.
     */
    protected void switchPage(Class pageClass, boolean isFinish){
        Intent intent = new Intent().setClass(MainModule.this, pageClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        if (isFinish) {
            finish();
        }
    }

    /**
     * Starts a new instance with the extras from the bundle and no task flags. When isFinish is
     * true, this page finishes.
     */
    protected void switchPage(Class pageClass, Bundle bundle, boolean isFinish){
        startActivity(new Intent(MainModule.this, pageClass).putExtras(bundle));
        if (isFinish) {
            finish();
        }
    }

    /**
     * Starts the target and then finishes and forgets every tracked page. startActivity only
     * queues the launch, so the new page's onCreate runs after the list is cleared and it becomes
     * the only entry, which is what the back-key check expects.
     */
    protected void switchPage(Class pageClass){
        startActivity(new Intent(MainModule.this, pageClass));

        // finish only schedules teardown, so the list is not changed while this loop walks it.
        for (int i = 0; i < activityTask.size(); i++) {
            activityTask.get(i).finish();
        }

        activityTask.clear();
    }

    /**
     * Draws a map icon into a bitmap. A marker uses the marker layout with its text and the
     * background "parkinfo_map_park_marker_<level>"; a cluster uses ClusterView. Both are measured
     * to exactly 14% of the screen width by 8% of its height.
     */
    protected Bitmap getLayoutBitmap(boolean isMarker, String markerData, String level, Cluster<ParkInfo.MyItem> cluster, int sizeOfCluster) {
        View v;
        LayoutInflater inflater = LayoutInflater.from(this);
        if(isMarker) {
            v = inflater.inflate(R.layout.parkinfo_map_marker, null);
            ((TextView) v.findViewById(R.id.tv_remainder)).setText(markerData);
            ((TextView) v.findViewById(R.id.tv_remainder)).setBackgroundResource(getResources().getIdentifier("parkinfo_map_park_marker_" + level, "mipmap", getPackageName()));
            // Blue markers show the coloured background with no text.
            if("blue".equals(level)){
                ((TextView) v.findViewById(R.id.tv_remainder)).setText("");
            }else if("yellow".equals(level)){
            }
        }else {
            // For clusters, markerData and level are not used; the cluster and its size go to the
            // view.
            v = new ClusterView(this, cluster, screenWidth_int, screenHeight_int,sizeOfCluster);
        }
        // The view is never attached to a window, so it must be measured and laid out by hand
        // before its drawing cache can be built.
        v.setDrawingCacheEnabled(true);
        // On a 1080 by 1920 screen this is 151 by 153 pixels, since 1080 × 0.14 = 151.2 and 1920 ×
        // 0.08 = 153.6, both cut down to whole pixels.
        v.measure(View.MeasureSpec.makeMeasureSpec((int) (screenWidth_int*0.14), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec((int) (screenHeight_int*0.08), View.MeasureSpec.EXACTLY));
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        // The returned bitmap is the view's drawing cache and belongs to that view; callers use it
        // straight away, for example to make a marker icon.
        v.buildDrawingCache();
        Bitmap bitmap = v.getDrawingCache();
        return bitmap;//設置圖標
    }

    /**
     * Scales bm so that its width becomes screen width divided by newWidth and its height becomes
     * screen height divided by newHeight. For example, 8.0 and 40.0 on a 1080 by 1920 screen give
     * 135 by 48 pixels. The aspect ratio is not kept, and bm is recycled, so callers must not use
     * it afterwards.
     */
    protected Bitmap ScalePic(Bitmap bm, Double newWidth, Double newHeight) {
        //获得图片的宽高
        int width = bm.getWidth();
        int height = bm.getHeight();

        //设定目标图片的宽高
        int nWidth = (int) (screenWidth_int / newWidth);
        // The divisions are cut down to whole pixels; a result of 0 would give a scale of 0, which
        // createBitmap rejects.
        int nHeight = (int) (screenHeight_int / newHeight);

        //计算缩放比例
        float scaleWidth = ((float) nWidth) / width;
        float scaleHeight = ((float) nHeight) / height;

        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        Bitmap bitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
        // Records the new height in the shared static field, so the last call made by any page
        // wins.
        markerPadding_int = bitmap.getHeight();

        // Recycling frees the decoded source at once. Because of this, setEntranceData decodes the
        // resource afresh on each call.
        bm.recycle();
        return bitmap;
    }

    /**
     * Hides the keyboard for the focused view. With no focused view, getCurrentFocus returns null,
     * the NullPointerException is caught, and nothing else happens.
     */
    public void hideSoftInput() {
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(MainModule.this.getCurrentFocus().getWindowToken(), 0);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

    }

    /**
     * Location updates are ignored here; pages that track position override this.
     */
    @Override
    public void onLocationChanged(Location location) {
    }

    /**
     * Both info-window parts change together, and the null check on the top part guards pages that
     * never set them. A page that sets ll_infowindow must also set ll_infowindow_bottom.
     */
    protected void setMapInfoVisibility(int visibility){
        if (ll_infowindow != null) {
            ll_infowindow.setVisibility(visibility);
            ll_infowindow_bottom.setVisibility(visibility);
        }
    }

    /**
     * Shows a custom toast made of a styled TextView. Only a second value of exactly 5000 goes
     * through setShowTime; every other value shows the toast once for the standard long time.
     */
    protected void showToast(final String message, final int second) {
        toast = new Toast(this);
        TextView textView = new TextView(this);
        textView.setText(message);
        textView.setTextColor(getResources().getColor(R.color.colorFFFFFF));
        textView.setBackground(getResources().getDrawable(R.drawable.main_toast));
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // The dimension is divided by the density, so on a density-3 screen a 90-pixel dimension
        // gives 30 pixels of padding on each side.
        int dpValue = (int) (getResources().getDimension(R.dimen.dp_size030_fixed) / displayMetrics.density);
        textView.setPadding(dpValue, dpValue, dpValue, dpValue);
        toast.setView(textView);
        toast.setDuration(Toast.LENGTH_LONG);


        // The value is compared as milliseconds, although the parameter is named second.
        if (second == 5000) {
            setShowTime(toast, second);
        } else {
            toast.show();
        }
    }

    /**
     * Keeps a toast on screen longer than LENGTH_LONG by showing it again on a timer. For a
     * showTime of 5000 it is shown at 0 and 3000 ms, and at 5000 ms both the toast and the
     * repeating timer are cancelled.
     */
    public static void setShowTime(final Toast toast, int showTime) {
        final Timer timer = new Timer();

        // show the toast again every 3 seconds until it is cancelled after showTime ms
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                toast.show();
            }
        }, 0, 3000);

        // A second one-shot timer stops the first; cancelling the repeating timer ends its thread
        // so it does not keep firing.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                toast.cancel();
                timer.cancel();
            }
        }, showTime);


    }

    /**
     * Turns a WKT polygon string into points. "POLYGON((121.5 25.0, 121.6 25.0))" becomes
     * [LatLng(25.0, 121.5), LatLng(25.0, 121.6)], because each pair is read as longitude then
     * latitude. A string without "polygon" gives an empty list.
     */
    protected ArrayList<LatLng> parserPolygonStr(String strPolygon) {
        ArrayList<LatLng> polygonPoint = new ArrayList<>();
        try {
            // The case check lets "POLYGON" and "polygon" both match. The "null" text that
            // optString produces for a JSON null contains no "polygon", so it gives an empty list.
            if (strPolygon.toLowerCase().indexOf("polygon") != -1) {
                //把POLYGON((...))字眼去掉
                strPolygon = strPolygon.toLowerCase().replace("polygon", "").trim().replace("(", "").replace(")", "");

                // Removing every parenthesis merges all rings into one list, so the points of any
                // holes are appended after the outer ring.
                String pntArray[] = strPolygon.split(",");

                for (int i = 0; i < pntArray.length; i++) {
                    String pointArr[] = pntArray[i].trim().split(" ");

                    // If a pair cannot be parsed, the catch below logs it and the points read so
                    // far are returned.
                    double lat = Double.parseDouble(pointArr[1]);
                    double lon = Double.parseDouble(pointArr[0]);
                    LatLng tempPoint = new LatLng(lat, lon);
                    polygonPoint.add(tempPoint);
                }
            }
        } catch (Exception ex) {

            // Any failure, including a null input, is only logged, so callers get whatever list
            // was built and never see an exception.
            Log.e(".parserPoStr", ex.getMessage());
        }
        return polygonPoint;
    }

    /**
     * Requests the user's favorite list for the current pid and language, with request code 10 and
     * this activity as the callback target.
     */
    protected void getFavoriteList() {
        HashMap<String, String> rp_params = new HashMap<>();
        rp_params.put("PId", pid);
        rp_params.put("Lang", getLanguage());

        // The same timeout, the value 10004 and the false flag are passed by every request in this
        // class.
        apiConnectModule.ConnectPost(10, GetFavoriteListFromJNI(), "", ApiConnectModule.Default_Timeout, 10004, MainModule.this, rp_params, false);
    }

    /**
     * Sends the notification on/off setting with the device id and stored push token, using
     * request code 6.
     */
    protected void sendSetting(String isOpen) {
        // Nothing is sent while the stored DeviceToken reads "1".
        if(!mSharedPreferences.getStringOne("DeviceToken").equals("1")){
            HashMap<String, String> rp_params = new HashMap<>();
            rp_params.put("DeviceId",getDeviceUUID());
            rp_params.put("DeviceToken",mSharedPreferences.getStringOne("DeviceToken"));
            rp_params.put("DeviceType","android");
            rp_params.put("IsOpen",isOpen);
            apiConnectModule.ConnectPost(6, SendSettingFromJNI(), "", ApiConnectModule.Default_Timeout, 10004, MainModule.this, rp_params, false);
        }
    }

    /**
     * Filters and tags menu items. ItemType "1" gets DataType 2 when both URL and AppURLScheme are
     * empty, with the notification title plus an unread count such as "(3)" when msgCount > 0, and
     * DataType 1 otherwise. ItemType "2" gets DataType 3. Items of any other type are dropped.
     */
    public JSONArray classificationData(JSONArray jsonArray,int msgCount){
        JSONArray dataArray = new JSONArray();
        JSONArray mainArray = new JSONArray();

        if(jsonArray.length()!=0){

            for(int i=0;i<jsonArray.length();i++){
                // The input objects are changed in place, so the caller's array also holds the new
                // DataType and ItemName fields.
                if(jsonArray.optJSONObject(i).optString("ItemType").equals("1")){
                    try {
                        // optString returns "" for a missing key, so an item without a URL key
                        // counts as having no link.
                        if(jsonArray.optJSONObject(i).optString("URL").equals("") && jsonArray.optJSONObject(i).optString("AppURLScheme").equals("")){
                            jsonArray.optJSONObject(i).put("DataType", 2);
                            if(msgCount>0){
                                jsonArray.optJSONObject(i).put("ItemName", getResources().getString(R.string.notification_service_title)+"("+msgCount+")");
                            }else {
                                jsonArray.optJSONObject(i).put("ItemName", getResources().getString(R.string.notification_service_title));
                            }
                        }else {
                            jsonArray.optJSONObject(i).put("DataType", 1);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    mainArray.put(jsonArray.optJSONObject(i));
                }else if(jsonArray.optJSONObject(i).optString("ItemType").equals("2")){
                    try {
                        jsonArray.optJSONObject(i).put("DataType", 3);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Items keep their input order; the copy into dataArray below keeps that
                    // order.
                    mainArray.put(jsonArray.optJSONObject(i));
                }
            }
        }
        // An empty input returns an empty array.
        for(int i=0;i<mainArray.length();i++){
            dataArray.put(mainArray.optJSONObject(i));
        }

        return dataArray;
    }

    /**
     * Starts one DownloadImage task per element, handing it the whole array, its index, the
     * adapter type and this activity for the result. An item without IconURL passes "".
     */
    public void setImage(JSONArray jsonArray, String adapterType){
        for (int i = 0; i < jsonArray.length(); i++) {
            DownloadImage downloadImage = new DownloadImage();
            downloadImage.setInfo(jsonArray,i,adapterType,MainModule.this);
            downloadImage.execute(jsonArray.optJSONObject(i).optString("IconURL"));
        }
    }



    /**
     * Puts a header before each run of favorites that share an InfoType. The header has a section
     * name and InfoType "-1". The list is assumed grouped, because a type that appears again later
     * gets a second header.
     */
    protected void setFavoriteDivider() {
        String infoTypePosition = "";
        for (int i = 0; i < TempData.favoriteList.size(); i++) {
            // Trace for [car, car, moto]: at i=0 a car header is inserted, and the car item moves
            // to index 1. At i=1 that car matches the remembered type, and so does the car at i=2.
            // At i=3 moto gets a header, giving [H-car, car, car, H-moto, moto].
            if(!TempData.favoriteList.get(i).getInfoType().equals(infoTypePosition)) {
                ParkingInfoModel parkingInfoModel = new ParkingInfoModel();

                switch (TempData.favoriteList.get(i).getInfoType()) {
                    case "1":   //汽車可停車格即時資訊
                        parkingInfoModel.setParkName(getResources().getString(R.string.favorite_car_parking));
                        break;

                    case "6":
                        parkingInfoModel.setParkName(getResources().getString(R.string.favorite_moto_parking));
                        break;

                    case "3":   //街道停車
                        parkingInfoModel.setParkName(getResources().getString(R.string.favorite_street_parking));
                        break;

                    case "12":  //公車停車點

                        parkingInfoModel.setParkName(getResources().getString(R.string.favorite_bus_parking));
                        break;
                }
                infoTypePosition = TempData.favoriteList.get(i).getInfoType();
                parkingInfoModel.setInfoType("-1");
                // The loop bound is re-read each time, so inserting here also makes the list
                // longer for the loop. The inserted header sits at i, and the next pass sees the
                // original item, which matches infoTypePosition and gets no second header.
                TempData.favoriteList.add(i, parkingInfoModel);
            }
        }
    }

    /**
     * Enlarges one part of the remaining-count text by 1.5 and colours it with
     * "infowindow_remaining_<level>". It finds the first run of digits and the first run of '-'
     * characters, and styles the dash run only when dashes come before the digits.
     */
    public SpannableStringBuilder getRemainingString(String remaining, String level){
        SpannableStringBuilder builder = new SpannableStringBuilder(remaining);
        int startPosition = 0,endPosition = 0,startPosition2 = 0,endPosition2 = 0;
        Pattern pattern =Pattern.compile("[0-9]");
        Pattern pattern2 =Pattern.compile("[-]");
        boolean isStart = false,isStart2 = false;
        int i = 0;
        // For "Left: 12 of 30" the run starts at 6. At index 8 the space stops the run, so
        // endPosition becomes 8 and only "12" is matched.
        for (; i < remaining.length(); i++) {
            Matcher matcher = pattern.matcher(String.valueOf(remaining.charAt(i)));
            if(matcher.matches()){
                if(!isStart){
                    isStart = true;
                    startPosition = i;
                }else {
                    endPosition = i + 1;
                }
            }else {
                if(isStart){
                    break;
                }
            }
        }
        // a run stopped by another character ends at that character
        if (i < remaining.length()) {
            endPosition = i;
        }

        // Same scan for '-'. For "Left: -- of 30" the dash run spans 6 to 8.
        int j = 0;
        for (; j < remaining.length(); j++) {
            Matcher matcher = pattern2.matcher(String.valueOf(remaining.charAt(j)));
            if(matcher.matches()){
                if(!isStart2){
                    isStart2 = true;
                    startPosition2 = j;
                }else {
                    endPosition2 = j + 1;
                }
            }else {
                if(isStart2){
                    break;
                }
            }
        }
        if (j < remaining.length()) {
            endPosition2 = j;
        }

        int color;
        // With no dash run, both positions stay 0, so the digit run is styled. A dash run that
        // starts at index 0 also lands here.
        if(startPosition2 == 0 || endPosition2 == 0){
            color = getResources().getColor(getResources().getIdentifier("infowindow_remaining_" +level,"color",getPackageName()));
            builder.setSpan(new ForegroundColorSpan(color), startPosition, endPosition, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(new RelativeSizeSpan(1.5f), startPosition, endPosition, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        }else if(startPosition > endPosition2){
            color = getResources().getColor(getResources().getIdentifier("infowindow_remaining_" +level,"color",getPackageName()));
            //---使用指定縮放比例的文字---
            builder.setSpan(new ForegroundColorSpan(color), startPosition2, endPosition2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(new RelativeSizeSpan(1.5f), startPosition2, endPosition2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        }else {
            color = getResources().getColor(getResources().getIdentifier("infowindow_remaining_" +level,"color",getPackageName()));
            //---使用指定縮放比例的文字---
            builder.setSpan(new ForegroundColorSpan(color), startPosition, endPosition, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(new RelativeSizeSpan(1.5f), startPosition, endPosition, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }

    /**
     * Converts each server record into a ParkingInfoModel and appends it to parkingInfoModels
     * without clearing what is already there. A null array adds nothing. optString, optInt and
     * optDouble give "", 0 and NaN for missing keys, so a missing field never throws.
     */
    protected void parseParkingData(JSONArray jsonArray, ArrayList<ParkingInfoModel> parkingInfoModels){
        if(jsonArray != null) {

            for (int i = 0; i < jsonArray.length(); i++) {
                ParkingInfoModel parkingInfoModel = new ParkingInfoModel();

                JSONObject jsonObject = jsonArray.optJSONObject(i);
                parkingInfoModel.setParkId(jsonObject.optString("ParkId"));
                parkingInfoModel.setParkName(jsonObject.optString("ParkName"));
                parkingInfoModel.setTotalNum(jsonObject.optString("TotalNum"));
                parkingInfoModel.setDataType(jsonObject.optString("DataType"));
                parkingInfoModel.setAvailableParkingSpaces(jsonObject.optInt("AvailableParkingSpaces"));
                // A remainder of -9 is shown as "--".
                parkingInfoModel.setRemainderNum("-9".equals(jsonObject.optString("RemainderNum")) ? "--" : jsonObject.optString("RemainderNum"));
                parkingInfoModel.setInfoType(jsonObject.optString("InfoType"));
                parkingInfoModel.setOpenTime(jsonObject.optString("OpenTime"));
                parkingInfoModel.setFullRate(jsonObject.optDouble("FullRate"));
                parkingInfoModel.setFullRateLevel(jsonObject.optInt("FullRateLevel"));
                parkingInfoModel.setIndustryID(jsonObject.optString("IndustryID"));

                // FullRateLevel 1, 2 and 3 map to red, yellow and green, and -11, -12 and -13 to
                // green, yellow and red. Any other value, including a missing field (optInt gives
                // 0), is blue.
                switch (jsonObject.optInt("FullRateLevel")) {
                    case 1:
                        parkingInfoModel.setFullRateLevelColor("red");
                        break;
                    case 2:
                        parkingInfoModel.setFullRateLevelColor("yellow");
                        break;
                    case 3:
                        parkingInfoModel.setFullRateLevelColor("green");
                        break;
                    case -11:
                        parkingInfoModel.setFullRateLevelColor("green");
                        break;
                    case -12:
                        parkingInfoModel.setFullRateLevelColor("yellow");
                        break;
                    case -13:
                        parkingInfoModel.setFullRateLevelColor("red");
                        break;
                    default:
                        parkingInfoModel.setFullRateLevelColor("blue");
                        break;
                }

                // InfoType selects the icon group ("car", "moto", "disability", "other") and the
                // name of the label resource. An unknown InfoType leaves both unset.
                switch (jsonObject.optString("InfoType")) {  //設定MAKER類型用
                    case "1":   //汽車可停車格即時資訊
                        parkingInfoModel.setInfoTypeImg("car");
                        parkingInfoModel.setInfoTypeString("parkinfo_timely_car_img");

                        // Type 1 records with DataType 3 or 4 are shown as shared parking and
                        // carry address and vendor fields. Here the vendor link comes from the
                        // Remark field.
                        if (jsonObject.optString("DataType").equals("3") || jsonObject.optString("DataType").equals("4")) {
                            parkingInfoModel.setInfoTypeString("parkinfo_shared_parking_space_img");
                            parkingInfoModel.setParkAddr(jsonObject.optString("ParkAddr"));
                            parkingInfoModel.setVendorName(jsonObject.optString("VendorName"));
                            parkingInfoModel.setVendorLogParameter(jsonObject.optString("VendorLogParameter"));
                            parkingInfoModel.setVendorUrl(jsonObject.optString("Remark"));
                        }

                        break;
                    case "2":
                        parkingInfoModel.setInfoTypeImg("car");
                        parkingInfoModel.setInfoTypeString("parkinfo_all_car_park_img");
                        break;
                    case "3":   //街道停車
                        parkingInfoModel.setInfoTypeImg("car");
                        parkingInfoModel.setInfoTypeString("parkinfo_roadside_dynamics_img");
                        break;
                    case "4":
                        parkingInfoModel.setInfoTypeImg("car");
                        parkingInfoModel.setInfoTypeString("parkinfo_recharge_parking_img");
                        break;
                    case "5":   //智慧型汽車停車格
                        // For types 5 and 17 the colour set from FullRateLevel is replaced by one
                        // based on AvailableParkingSpaces: 1 is red, 2 is green (blue when
                        // DataType is 6) and 3 is gray. Any other value keeps the earlier colour.
                        switch (jsonObject.optInt("AvailableParkingSpaces")) {
                            case 1:
                                parkingInfoModel.setFullRateLevelColor("red");
                                break;
                            case 2:
                                if (jsonObject.optString("DataType").equals("6")) {
                                    parkingInfoModel.setFullRateLevelColor("blue");
                                } else {
                                    parkingInfoModel.setFullRateLevelColor("green");
                                }
                                break;
                            case 3:
                                parkingInfoModel.setFullRateLevelColor("gray");
                                break;
                        }
                        parkingInfoModel.setInfoTypeImg("car");
                        parkingInfoModel.setInfoTypeString("parkinfo_smart_parking_img");
                        break;
                    case "17":
                        switch (jsonObject.optInt("AvailableParkingSpaces")) {
                            case 1:
                                parkingInfoModel.setFullRateLevelColor("red");
                                break;
                            case 2:
                                if (jsonObject.optString("DataType").equals("6")) {
                                    parkingInfoModel.setFullRateLevelColor("blue");
                                } else {
                                    parkingInfoModel.setFullRateLevelColor("green");
                                }
                                break;
                            case 3:
                                parkingInfoModel.setFullRateLevelColor("gray");
                                break;
                        }
                        parkingInfoModel.setInfoTypeImg("other");
                        parkingInfoModel.setInfoTypeString("parkinfo_bus_roadside_position_img");
                        break;
                    case "6":
                        parkingInfoModel.setInfoTypeImg("moto");
                        parkingInfoModel.setInfoTypeString("parkinfo_timely_moto_img");
                        break;
                    case "7":
                        parkingInfoModel.setInfoTypeImg("moto");
                        parkingInfoModel.setInfoTypeString("parkinfo_all_moto_park_img");
                        break;
                    case "8":   //機車重型停車場
                        parkingInfoModel.setInfoTypeImg("moto");
                        parkingInfoModel.setInfoTypeString("parkinfo_heavy_moto_img");
                        break;
                    case "9":   //路邊固定式身心障礙汽車可停車格
                        parkingInfoModel.setInfoTypeImg("disability");
                        parkingInfoModel.setInfoTypeString("parkinfo_obstruction_parking_car_img");
                        break;
                    case "10":   //路邊固定式身心障礙機車可停車格
                        parkingInfoModel.setInfoTypeImg("disability");
                        parkingInfoModel.setInfoTypeString("parkinfo_obstruction_parking_moto_img");
                        break;
                    case "11":  //腳踏車停車場
                        parkingInfoModel.setInfoTypeImg("other");
                        parkingInfoModel.setInfoTypeString("parkinfo_bicycle_img");
                        break;
                    case "12":
                        parkingInfoModel.setInfoTypeImg("other");
                        parkingInfoModel.setInfoTypeString("parkinfo_tour_car_img");
                        break;
                    case "13":  //電動車充電與補電站
                        parkingInfoModel.setInfoTypeImg("other");
                        parkingInfoModel.setInfoTypeString("parkinfo_discharge_img");
                        break;
                    case "14":  //計程車招呼站
                        parkingInfoModel.setInfoTypeImg("other");
                        parkingInfoModel.setInfoTypeString("parkinfo_taxi_img");
                        break;
                    case "15":
                        parkingInfoModel.setInfoTypeImg("car");
                        parkingInfoModel.setInfoTypeString("parkinfo_shared_parking_space_img");
                        parkingInfoModel.setParkAddr(jsonObject.optString("ParkAddr"));
                        parkingInfoModel.setVendorName(jsonObject.optString("VendorName"));
                        parkingInfoModel.setVendorLogParameter(jsonObject.optString("VendorLogParameter"));
                        parkingInfoModel.setVendorUrl(jsonObject.optString("Remark"));
                        break;
                    case "16":  //計程車招呼站
                        parkingInfoModel.setInfoTypeImg("other");
                        parkingInfoModel.setInfoTypeString("parkinfo_taxi_station_img");
                        parkingInfoModel.setParkAddr(jsonObject.optString("ParkAddr"));
                        break;
                }
                // These fields apply to every type. Lat and Lon become NaN when missing.
                parkingInfoModel.setLon(jsonObject.optDouble("Lon"));
                parkingInfoModel.setLat(jsonObject.optDouble("Lat"));
                parkingInfoModel.setChargeableTime(jsonObject.optString("ChargeableTime"));
                parkingInfoModel.setFee(jsonObject.optString("Fee"));
                parkingInfoModel.setUpdateTime(jsonObject.optString("UpdateTime"));
                parkingInfoModel.setRemark(jsonObject.optString("Remark"));
                parkingInfoModel.setWKT(jsonObject.optString("WKT"));
                // The parsed points sit next to the raw WKT. A point record, whose WKT is "null",
                // gets an empty list.
                parkingInfoModel.setPolygonPoint(parserPolygonStr(jsonObject.optString("WKT")));

                parkingInfoModels.add(parkingInfoModel);
            }
        }
    }

    /**
     * True only when a stored favorite matches both the park id and the info type; an empty list
     * gives false.
     */
    protected boolean checkFavoriteStatus(String parkId, String infoType) {

        if (TempData.favoriteList.size() != 0) {
            for (ParkingInfoModel parkingInfoModel : TempData.favoriteList) {
                if (parkingInfoModel.getParkId().equals(parkId) && parkingInfoModel.getInfoType().equals(infoType)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Assumes ll_infowindow is set; both more-info arrows change together.
     */
    protected void setMoreInfo(int visibility){
        (ll_infowindow.findViewById(R.id.iv_infowindow_more_info_top)).setVisibility(visibility);
        (ll_infowindow.findViewById(R.id.iv_infowindow_more_info_bottom)).setVisibility(visibility);
    }

    /**
     * When the favorite star is hidden, the remaining-count text widens to weight 8.5; when it is
     * shown, it uses 7.
     */
    private void setMyFavorite(int visibility) {
        (ll_infowindow.findViewById(R.id.iv_favorite)).setVisibility(visibility);
        if(visibility == View.GONE){
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, FrameLayout.LayoutParams.MATCH_PARENT, 8.5f);
            ((TextView)(ll_infowindow.findViewById(R.id.tv_remaining))).setLayoutParams(params);
        }else {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, FrameLayout.LayoutParams.MATCH_PARENT, 7f);
            ((TextView)(ll_infowindow.findViewById(R.id.tv_remaining))).setLayoutParams(params);
        }
    }

    /**
     * Fills the info window for one selected park. It first hides the optional rows so that
     * nothing is left over from the previous park, then uses ParkingType to choose the detail rows
     * and InfoType to choose the count text, its colours and the favorite star. ll_infowindow,
     * tv_street and pb_progress must already be set.
     */
    protected void setInfoWindowsData( final ParkingInfoModel parkingInfoModel, final boolean isFavorite) {

        tv_remaining = (TextView) ll_infowindow.findViewById(R.id.tv_remaining);
        tv_remaining.setTextColor(getResources().getColor(R.color.colorFFFFFF));

        tv_remaining_id = (TextView) ll_infowindow.findViewById(R.id.tv_remaining_id);
        tv_remaining_id.setTextColor(getResources().getColor(R.color.colorFFFFFF));

        tv_park_name = (TextView) ll_infowindow.findViewById(R.id.tv_park_name);
        tv_open_time = (TextView) ll_infowindow.findViewById(R.id.tv_open_time);
        tv_chargeable_time = (TextView) ll_infowindow.findViewById(R.id.tv_chargeable_time);
        tv_fee = (TextView) ll_infowindow.findViewById(R.id.tv_fee);
        tv_update_time = (TextView) ll_infowindow.findViewById(R.id.tv_update_time);
        tv_remark = (TextView) ll_infowindow.findViewById(R.id.tv_remark);
        iv_favorite = (ImageView) ll_infowindow.findViewById(R.id.iv_favorite);

        tv_park_name.setText(parkingInfoModel.getParkName());

        // optString turns a JSON null into the text "null", so that text and "" both count as no
        // name.
        if (parkingInfoModel.getParkName().equals("null") || parkingInfoModel.getParkName().equals("")) {
            (ll_infowindow.findViewById(R.id.ll_park_name)).setVisibility(View.GONE);
        } else {
            (ll_infowindow.findViewById(R.id.ll_park_name)).setVisibility(View.VISIBLE);
        }

        (ll_infowindow.findViewById(R.id.ll_open_time)).setVisibility(View.GONE);
        (ll_infowindow.findViewById(R.id.ll_chargeable_time)).setVisibility(View.GONE);
        (ll_infowindow.findViewById(R.id.ll_fee)).setVisibility(View.GONE);
        (ll_infowindow.findViewById(R.id.ll_update_time)).setVisibility(View.GONE);

        // "cluster" shows fee and chargeable time without the star or more-info arrows, "marker"
        // shows opening time, taxi-station markers show roster time without the name, and
        // "polygon" shows fee, chargeable time and update time. Any other value shows only the
        // name row.
        switch (parkingInfoModel.getParkingType()){
            case "cluster":{
                setMoreInfo(View.GONE);
                setMyFavorite(View.GONE);
                tv_chargeable_time.setText(String.format(getResources().getString(R.string.infowindow_chargeable_time), parkingInfoModel.getChargeableTime().equals("null") ? "" : parkingInfoModel.getChargeableTime()));
                tv_fee.setText(String.format(getResources().getString(R.string.infowindow_open_fee), parkingInfoModel.getFee()));
                (ll_infowindow.findViewById(R.id.ll_chargeable_time)).setVisibility(View.VISIBLE);
                (ll_infowindow.findViewById(R.id.ll_fee)).setVisibility(View.VISIBLE);
                break;
            }
            case "marker":{
                setMoreInfo(View.VISIBLE);
                tv_open_time.setText(String.format(getResources().getString(R.string.infowindow_open_time), parkingInfoModel.getOpenTime()));
                (ll_infowindow.findViewById(R.id.ll_open_time)).setVisibility(View.VISIBLE);
                break;
            }
            case "marker(TaxiStation)":{
                setMoreInfo(View.VISIBLE);
                (ll_infowindow.findViewById(R.id.ll_park_name)).setVisibility(View.GONE);
                tv_open_time.setText(String.format(getResources().getString(R.string.infowindow_taxi_roster_time), parkingInfoModel.getOpenTime()));
                (ll_infowindow.findViewById(R.id.ll_open_time)).setVisibility(View.VISIBLE);
                break;
            }
            case "polygon":{
                setMoreInfo(View.GONE);
                tv_chargeable_time.setText(String.format(getResources().getString(R.string.infowindow_chargeable_time), parkingInfoModel.getChargeableTime()));
                tv_fee.setText(String.format(getResources().getString(R.string.infowindow_open_fee), parkingInfoModel.getFee()));
                tv_update_time.setText(String.format(getResources().getString(R.string.infowindow_open_update), parkingInfoModel.getUpdateTime()));

                (ll_infowindow.findViewById(R.id.ll_update_time)).setVisibility(View.VISIBLE);
                (ll_infowindow.findViewById(R.id.ll_chargeable_time)).setVisibility(View.VISIBLE);
                (ll_infowindow.findViewById(R.id.ll_fee)).setVisibility(View.VISIBLE);
                break;
            }
        }

        // The remark row is hidden for shared-parking records (InfoType 15, or DataType 3 or 4),
        // because for them Remark holds the vendor link and not a note.
        if (parkingInfoModel.getRemark().equals("null") || parkingInfoModel.getInfoType().equals("15") || parkingInfoModel.getDataType().equals("3") || parkingInfoModel.getDataType().equals("4")) {
            (ll_infowindow.findViewById(R.id.ll_remark)).setVisibility(View.GONE);
        } else {
            tv_remark.setText(parkingInfoModel.getRemark());
            (ll_infowindow.findViewById(R.id.ll_remark)).setVisibility(View.VISIBLE);
        }

        // Tapping the star sends a favorite edit for this park and flips the star's selected state
        // right away.
        iv_favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMyFavorite(v, parkingInfoModel);
            }
        });

        // Each branch hides or shows the star and sets the count text. A record with an IndustryID
        // shows only the total; otherwise the remaining count is styled by getRemainingString with
        // the record's colour.
        switch (parkingInfoModel.getInfoType()) {
            case "1":   //汽車可停車格即時資訊
                tv_remaining_id.setVisibility(View.GONE);
                iv_favorite.setSelected(checkFavoriteStatus(parkingInfoModel.getParkId(), "1"));

                // An empty IndustryID, or "null", means the count comes from RemainderNum. A
                // remainder of "null" leaves the text from the previous park in place.
                if(parkingInfoModel.getIndustryID().equals("null") || parkingInfoModel.getIndustryID().equals("")){
                    if(!parkingInfoModel.getRemainderNum().equals("null")) {
                        tv_remaining.setText(getRemainingString(String.format(getResources().getString(R.string.parkinfo_park_remaining),parkingInfoModel.getRemainderNum(), parkingInfoModel.getTotalNum()),parkingInfoModel.getFullRateLevelColor()));
                    }
                } else {
                    tv_remaining.setText(String.format(getResources().getString(R.string.parkinfo_park_quantity), parkingInfoModel.getTotalNum()));
                }
                if (parkingInfoModel.getDataType().equals("3")) {

                    setMyFavorite(View.GONE);
                    tv_street.setText(getResources().getString(R.string.parking_booking));

                } else if(isFavorite){
                    setMyFavorite(View.GONE);
                }else {
                    (ll_infowindow.findViewById(R.id.iv_favorite)).setVisibility(View.VISIBLE);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, FrameLayout.LayoutParams.MATCH_PARENT, 7f);
                    ((TextView)(ll_infowindow.findViewById(R.id.tv_remaining))).setLayoutParams(params);
                }
                break;
            case "2":
            case "7":
                tv_remaining_id.setVisibility(View.GONE);
                // Types 2 and 7 are checked against favorites stored as types 1 and 6, so the car
                // and motorcycle variants share one star state.
                if(parkingInfoModel.getInfoType().equals("2")){
                    iv_favorite.setSelected(checkFavoriteStatus(parkingInfoModel.getParkId(),"1"));
                }else {
                    iv_favorite.setSelected(checkFavoriteStatus(parkingInfoModel.getParkId(),"6"));
                }

                // Without an IndustryID, DataType 2 shows only the total, DataType 3 and 4 show
                // shared-parking text with the booking label, and any other DataType shows the
                // styled remaining count with the star.
                if(parkingInfoModel.getIndustryID().equals("null") || parkingInfoModel.getIndustryID().equals("")){
                    switch (parkingInfoModel.getDataType()) {
                        case "2":
                            setMyFavorite(View.GONE);
                            tv_remaining.setText(String.format(getResources().getString(R.string.parkinfo_park_quantity), parkingInfoModel.getTotalNum()));
                            break;
                        case "3":
                            setMyFavorite(View.GONE);
                            tv_street.setText(getResources().getString(R.string.parking_booking));
                            tv_remaining.setText(String.format(getResources().getString(R.string.parkinfo_park_remaining)+getResources().getString(R.string.parkinfo_park_shared_parking_space), parkingInfoModel.getRemainderNum(), parkingInfoModel.getTotalNum()));
                            break;
                        case "4":
                            setMyFavorite(View.GONE);
                            tv_street.setText(getResources().getString(R.string.parking_booking));
                            tv_remaining.setText(String.format(getResources().getString(R.string.parkinfo_park_quantity)+getResources().getString(R.string.parkinfo_park_shared_parking_space), parkingInfoModel.getTotalNum()));
                            break;
                        default:
                            setMyFavorite(View.VISIBLE);
                            if(!parkingInfoModel.getRemainderNum().equals("null")){
                                tv_remaining.setText(getRemainingString(String.format(getResources().getString(R.string.parkinfo_park_remaining),parkingInfoModel.getRemainderNum(), parkingInfoModel.getTotalNum()),parkingInfoModel.getFullRateLevelColor()));
                            }
                            break;
                    }
                } else {
                    setMyFavorite(View.VISIBLE);
                    tv_remaining.setText(String.format(getResources().getString(R.string.parkinfo_park_quantity), parkingInfoModel.getTotalNum()));
                }
                break;
            case "3":   //街道停車
                tv_remaining_id.setVisibility(View.GONE);
                iv_favorite.setSelected(checkFavoriteStatus(parkingInfoModel.getParkId(), "3"));
                if(isFavorite){
                    setMyFavorite(View.GONE);
                }else {
                    setMyFavorite(View.VISIBLE);
                }
                if(!parkingInfoModel.getRemainderNum().equals("null")) {
                    tv_remaining.setText(getRemainingString(String.format(getResources().getString(R.string.parkinfo_park_remaining),parkingInfoModel.getRemainderNum(), parkingInfoModel.getTotalNum()),parkingInfoModel.getFullRateLevelColor()));
                }
                break;
            case "15":
                tv_remaining_id.setVisibility(View.GONE);
                setMyFavorite(View.GONE);
                tv_street.setText(getResources().getString(R.string.parking_booking));
                if(!parkingInfoModel.getRemainderNum().equals("null")){
                    switch (parkingInfoModel.getDataType()) {
                        case "3":
                            tv_remaining.setText(String.format(getResources().getString(R.string.parkinfo_park_remaining) +getResources().getString(R.string.parkinfo_park_shared_parking_space), parkingInfoModel.getRemainderNum(), parkingInfoModel.getTotalNum()));
                            break;
                        case "4":
                            tv_remaining.setText(String.format(getResources().getString(R.string.parkinfo_park_quantity) +getResources().getString(R.string.parkinfo_park_shared_parking_space), parkingInfoModel.getTotalNum()));
                            break;
                        default:
                            tv_remaining.setText(String.format(getResources().getString(R.string.parkinfo_park_quantity), parkingInfoModel.getTotalNum()));
                            break;
                    }
                }
                break;
            case "6":
                tv_remaining_id.setVisibility(View.GONE);
                iv_favorite.setSelected(checkFavoriteStatus(parkingInfoModel.getParkId(), "6"));
                if(isFavorite){
                    setMyFavorite(View.GONE);
                }else {
                    (ll_infowindow.findViewById(R.id.iv_favorite)).setVisibility(View.VISIBLE);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, FrameLayout.LayoutParams.MATCH_PARENT, 7f);
                    ((TextView)(ll_infowindow.findViewById(R.id.tv_remaining))).setLayoutParams(params);
                }
                if(parkingInfoModel.getIndustryID().equals("null") || parkingInfoModel.getIndustryID().equals("")){
                    if(!parkingInfoModel.getRemainderNum().equals("null")) {
                        tv_remaining.setText(getRemainingString(String.format(getResources().getString(R.string.parkinfo_park_remaining),parkingInfoModel.getRemainderNum(), parkingInfoModel.getTotalNum()),parkingInfoModel.getFullRateLevelColor()));
                    }
                } else {
                    tv_remaining.setText(String.format(getResources().getString(R.string.parkinfo_park_quantity), parkingInfoModel.getTotalNum()));
                }
                break;
            case "4":
                tv_remaining_id.setVisibility(View.GONE);
                setMyFavorite(View.GONE);

                if(parkingInfoModel.getIndustryID().equals("null") || parkingInfoModel.getIndustryID().equals("")){
                    if(!parkingInfoModel.getRemainderNum().equals("null")) {
                        tv_remaining.setText(getRemainingString(String.format(getResources().getString(R.string.parkinfo_park_remaining),parkingInfoModel.getRemainderNum(), parkingInfoModel.getTotalNum()),parkingInfoModel.getFullRateLevelColor()));
                    }
                } else {
                    tv_remaining.setText(String.format(getResources().getString(R.string.parkinfo_park_quantity), parkingInfoModel.getTotalNum()));
                }
                break;
            case "8":   //機車重型停車場
                tv_remaining_id.setVisibility(View.GONE);
                setMyFavorite(View.GONE);
                tv_remaining.setText(String.format(getResources().getString(R.string.parkinfo_park_quantity), parkingInfoModel.getTotalNum()));
                break;
            case "16":   //計程車招呼站
                tv_remaining_id.setVisibility(View.GONE);
                setMyFavorite(View.GONE);
                if(!parkingInfoModel.getTotalNum().equals("null")) {
                    tv_remaining.setText(String.format(getResources().getString(R.string.parkinfo_taxi_station_quantity), parkingInfoModel.getTotalNum()));
                }
                break;
            case "13":  //電動車充電與補電站
                tv_remaining_id.setVisibility(View.GONE);
                setMyFavorite(View.GONE);
                if(parkingInfoModel.getParkingType().equals("cluster")){
                    tv_remaining.setText(getResources().getString(R.string.parkinfo_discharge));
                }else {
                    tv_remaining.setText(String.format(getResources().getString(R.string.parkinfo_park_quantity), parkingInfoModel.getTotalNum()));
                }
                break;
            case "14":
                tv_remaining_id.setVisibility(View.GONE);
                setMyFavorite(View.GONE);
                if(!parkingInfoModel.getIndustryID().equals("null") && !parkingInfoModel.getIndustryID().equals("")){
                    tv_remaining.setText(String.format(getResources().getString(R.string.parkinfo_park_quantity), parkingInfoModel.getTotalNum()));
                }else if(!parkingInfoModel.getRemainderNum().equals("null") && !parkingInfoModel.getRemainderNum().equals("--")){
                    tv_remaining.setText(getRemainingString(String.format(getResources().getString(R.string.parkinfo_park_remaining),parkingInfoModel.getRemainderNum(), parkingInfoModel.getTotalNum()),parkingInfoModel.getFullRateLevelColor()));
                }else {
                    tv_remaining.setText(String.format(getResources().getString(R.string.parkinfo_park_quantity), parkingInfoModel.getTotalNum()));
                }
                break;
            case "12":  //路邊公車停車點
                tv_remaining_id.setVisibility(View.GONE);
                if(parkingInfoModel.getParkingType().equals("cluster")){
                    setMyFavorite(View.GONE);
                    if(parkingInfoModel.getDataType().equals("5")){
                        (ll_infowindow.findViewById(R.id.ll_fee)).setVisibility(View.GONE);
                        (ll_infowindow.findViewById(R.id.ll_chargeable_time)).setVisibility(View.GONE);
                        (ll_infowindow.findViewById(R.id.ll_open_time)).setVisibility(View.VISIBLE);
                        tv_remaining_id.setVisibility(View.VISIBLE);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, FrameLayout.LayoutParams.MATCH_PARENT, 5.0f);
                        tv_remaining.setLayoutParams(params);
                        tv_remaining.setText(getResources().getString(R.string.parkinfo_tour_car_temporary_stop));
                        tv_remaining_id.setText(String.format(getResources().getString(R.string.parkinfo_park_quantity), parkingInfoModel.getTotalNum()));
                        tv_open_time.setText(String.format(getResources().getString(R.string.infowindow_temporary_time), parkingInfoModel.getOpenTime()));
                    }else {
                        tv_remaining.setText(getResources().getString(R.string.parkinfo_tour_car));
                    }
                }else {
                    if(parkingInfoModel.getDataType().equals("1")){
                        iv_favorite.setSelected(checkFavoriteStatus(parkingInfoModel.getParkId(),"12"));
                        if(isFavorite){
                            setMyFavorite(View.GONE);
                        }else {
                            setMyFavorite(View.VISIBLE);
                        }

                        tv_remaining.setText(getRemainingString(String.format(getResources().getString(R.string.parkinfo_park_remaining),parkingInfoModel.getRemainderNum(), parkingInfoModel.getTotalNum()),parkingInfoModel.getFullRateLevelColor()));
                    }else {
                        setMyFavorite(View.GONE);
                        tv_remaining.setText(String.format(getResources().getString(R.string.parkinfo_park_quantity), parkingInfoModel.getTotalNum()));
                    }
                }
                break;
            case "9":   //路邊固定式身心障礙汽車可停車格
                tv_remaining_id.setVisibility(View.GONE);
                setMyFavorite(View.GONE);

                if(parkingInfoModel.getParkingType().equals("cluster")){
                    tv_remaining.setText(getResources().getString(R.string.parkinfo_obstruction_parking_car));
                }else {
                    tv_remaining.setText(String.format(getResources().getString(R.string.parkinfo_park_quantity), parkingInfoModel.getTotalNum()));
                }
                break;
            case "10":   //路邊固定式身心障礙機車可停車格
                tv_remaining_id.setVisibility(View.GONE);
                setMyFavorite(View.GONE);

                if(parkingInfoModel.getParkingType().equals("cluster")){
                    tv_remaining.setText(getResources().getString(R.string.parkinfo_obstruction_parking_moto));
                }else {
                    tv_remaining.setText(String.format(getResources().getString(R.string.parkinfo_park_quantity), parkingInfoModel.getTotalNum()));
                }

                break;
            case "11":  //腳踏車停車場
                tv_remaining_id.setVisibility(View.GONE);
                setMyFavorite(View.GONE);
                (ll_infowindow.findViewById(R.id.ll_update_time)).setVisibility(View.GONE);

                if(parkingInfoModel.getParkingType().equals("polygon")){
                    tv_remaining.setText(getResources().getString(R.string.parkinfo_bicycle));
                }else {
                    tv_remaining.setText(String.format(getResources().getString(R.string.parkinfo_park_quantity), parkingInfoModel.getTotalNum()));
                }

                break;
            // Smart on-street spaces show whether the space is usable, next to its id, in a fixed
            // green, at weight 5. Values of AvailableParkingSpaces other than 1 or 2 leave the
            // previous status text in place.
            case "5":
            case "17": {
                (ll_infowindow.findViewById(R.id.iv_favorite)).setVisibility(View.GONE);
                tv_remaining_id.setVisibility(View.VISIBLE);

                LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(0, FrameLayout.LayoutParams.MATCH_PARENT, 5.0f);
                tv_remaining.setLayoutParams(params2);

                // These are the same codes parseParkingData used to colour the space: 1 is
                // unusable and 2 is usable.
                if (parkingInfoModel.getAvailableParkingSpaces() == 1) {
                    tv_remaining.setText(getResources().getString(R.string.parking_car_about_road_parking_unusable));
                } else if (parkingInfoModel.getAvailableParkingSpaces() == 2) {
                    tv_remaining.setText(getResources().getString(R.string.parking_car_about_road_parking_usable));
                }

                tv_remaining_id.setText(String.format(getResources().getString(R.string.parking_car_about_road_parking_id), parkingInfoModel.getParkId()));
                tv_remaining_id.setTextColor(getResources().getColor(R.color.color77DBA8));
                tv_remaining.setTextColor(getResources().getColor(R.color.color77DBA8));
                break;
            }
        }

        // Hides the progress bar that getParkInfoDetail and getParkingEntrance show, whichever
        // branch ran above.
        pb_progress.setVisibility(View.GONE);
    }

    /**
     * Starts turn-by-turn navigation to the point in the Google Maps app when it is installed.
     * Otherwise it opens that app's store page instead, so the destination is not passed on.
     */
    protected void navigationWithGoogle(double endLat, double endLon){
        Intent mapIntent = new Intent(Intent.ACTION_VIEW);
        // isAppInstalled scans the installed-package list for the Maps package id.
        if(isAppInstalled(this, "com.google.android.apps.maps")){
            Uri gmmIntentUri = Uri.parse("google.navigation:q="+endLat+","+endLon);
            mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        }else {
            mapIntent.setData(Uri.parse("market://details?id=com.google.android.apps.maps"));
        }
        startActivity(mapIntent);
    }

    /**
     * Great-circle distance in metres by the haversine formula, with an earth radius of 6378137 m,
     * rounded to four decimal places. For example, (0, 0) to (0, 1) gives about 111319.49 m, and
     * identical points give 0.
     */
    protected double getDistance(double lat1, double lng1, double lat2, double lng2) {
        double radLat1 = lat1 * Math.PI / 180.0;
        double radLat2 = lat2 * Math.PI / 180.0;
        double a = radLat1 - radLat2;
        double b = lng1 * Math.PI / 180.0 - lng2 * Math.PI / 180.0;
        // a and b are the latitude and longitude differences in radians; s is the central angle
        // between the points.
        double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a/2),2) + Math.cos(radLat1)*Math.cos(radLat2)*Math.pow(Math.sin(b/2),2)));
        s = s * 6378137.0;
        // Multiplying by 10000, rounding and dividing by 10000.0 keeps four decimals, so
        // 123.456789 becomes 123.4568.
        s = Math.round(s * 10000)/ 10000.0;
        return s;
    }

    /**
     * Asks the server for the entrances of the selected park. While the request runs, the progress
     * bar shows. A null model does nothing.
     */
    protected void getParkingEntrance(ParkingInfoModel parkingInfoModel) {
        if(parkingInfoModel!=null) {
            if (parkingInfoModel.getInfoType().equals("15") && parkingInfoModel.getInfoType().equals("16") && parkingInfoModel.getDataType().equals("3") && parkingInfoModel.getDataType().equals("4")) {
                ll_streetview_navigation.setVisibility(View.VISIBLE);
            } else if(!(parkingInfoModel.getParkId().equals("null"))){
                // A real park id is needed; the text "null" from optString means there is none.
                // The request uses code 14, and parseParkingEntranceData then fills
                // entranceModels.
                pb_progress.setVisibility(View.VISIBLE);

                HashMap<String, String> rp_params = new HashMap<>();
                rp_params.put("ParkId", parkingInfoModel.getParkId());
                rp_params.put("DeviceType", "android");
                rp_params.put("Lang", getLanguage());

                apiConnectModule.ConnectPost(14, GetParkingEntranceFromJNI(), "", ApiConnectModule.Default_Timeout, 10004, MainModule.this, rp_params, false);
            } else if(isCluster){
                ll_streetview_navigation.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Replaces the contents of the shared entrance list with the entries of jsonArray, reading
     * name, position and angle for each. An empty array leaves the list empty.
     */
    protected void parseParkingEntranceData(JSONArray jsonArray) {
        if(entranceModels == null) {
            entranceModels = new ArrayList<>();
        }
        // Clearing and refilling the same list keeps any reference that setEntranceData holds
        // valid.
        entranceModels.clear();
        for(int i=0;i<jsonArray.length();i++){
            JSONObject jsonObject = jsonArray.optJSONObject(i);
            ParkingEntranceModel parkingEntranceModel = new ParkingEntranceModel();
            parkingEntranceModel.setEntranceName(jsonObject.optString("EntranceName"));
            parkingEntranceModel.setLat(jsonObject.optDouble("Lat"));
            parkingEntranceModel.setLon(jsonObject.optDouble("Lon"));
            parkingEntranceModel.setAngle(jsonObject.optDouble("Angle"));
            entranceModels.add(parkingEntranceModel);
        }
    }

    /**
     * Shows the entrance markers for the selected park and chooses between the street-view and
     * navigation panel and the no-street-view panel. Markers from the previous park are removed
     * first, so only one park's entrances are ever on the map.
     */
    protected void setEntranceData(ParkingInfoModel parkingInfoModel, GoogleMap mMap) {
        ll_streetview_navigation.setVisibility(View.GONE);
        ll_no_street_view.setVisibility(View.GONE);
        if(entranceMarkers.size()!=0) {
            for (com.google.android.gms.maps.model.Marker marker : entranceMarkers) {
                marker.remove();
            }
            entranceMarkers.clear();
        }

        if(parkingInfoModel!=null){
            // Entrance markers are drawn only for point records (WKT "null") that are not shared
            // parking or taxi stations.
            if(parkingInfoModel.getWKT().equals("null") && !parkingInfoModel.getInfoType().equals("15") && !parkingInfoModel.getInfoType().equals("16") && !parkingInfoModel.getDataType().equals("3") && !parkingInfoModel.getDataType().equals("4")) {
                if(entranceModels.size()!=0){
                    // The icon is scaled to 1/8 of the screen width and 1/40 of its height, for
                    // example 135 by 48 pixels on a 1080 by 1920 screen, and is decoded fresh
                    // because ScalePic recycles its input.
                    Bitmap entranceBitmap = ScalePic(BitmapFactory.decodeResource(getResources(), R.mipmap.parking_map_entrance), 8.0, 40.0);

                    for(ParkingEntranceModel parkingEntranceModel : entranceModels){
                        // An anchor of (0, 0.5) places each entrance at the icon's left middle,
                        // and a zIndex of 1 draws it above markers that use the default of 0.
                        com.google.android.gms.maps.model.Marker entranceMarker = mMap.addMarker(new MarkerOptions().position(new LatLng(parkingEntranceModel.getLat(),parkingEntranceModel.getLon())).icon(BitmapDescriptorFactory.fromBitmap(entranceBitmap)).anchor(0.0f, 0.5f).zIndex(1f).snippet(""));
                        entranceMarkers.add(entranceMarker);
                    }
                    ll_streetview_navigation.setVisibility(View.VISIBLE);
                } else if(isCluster){
                    ll_streetview_navigation.setVisibility(View.VISIBLE);
                } else {
                    ll_no_street_view.setVisibility(View.VISIBLE);
                }
            } else {
                // Polygons and shared parking go to the navigation panel; taxi stations (type 16)
                // show the no-street-view panel.
                if(parkingInfoModel.getInfoType().equals("16")){
                    ll_no_street_view.setVisibility(View.VISIBLE);
                } else {
                    ll_streetview_navigation.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Builds the rows of the detail list from a flat JSON object. Each usable key yields a label
     * row (DataType "1") followed by a value row (DataType "2"). The rows are then sorted into a
     * fixed group order, and each label stays ahead of its value.
     */
    protected ArrayList<ParkInfoDetailModel> parseParkingDetailData(JSONObject jsonObject) {
        ArrayList<ParkInfoDetailModel> parkInfoDetailModels = new ArrayList<>();
        for (Iterator<String> it = jsonObject.keys(); it.hasNext(); ) {
            String dataIndex = it.next();  //dataIndex為資料的索引
            ParkInfoDetailModel parkInfoDetailModel = new ParkInfoDetailModel();

            // DataType, ParkName and Note are never shown, and any value of "-9" drops the whole
            // key.
            if (!dataIndex.equals("DataType") && !dataIndex.equals("ParkName") && !dataIndex.equals("Note")) {
                if (!jsonObject.optString(dataIndex).equals("-9")) {
                    parkInfoDetailModel.setField(dataIndex);
                    parkInfoDetailModel.setDataType("1");
                    parkInfoDetailModel.setValue(jsonObject.optString(dataIndex));
                    parkInfoDetailModels.add(parkInfoDetailModel);
                }else {
                    continue;
                }
            }else {
                continue;
            }

            // Keys containing "Remainder" get no rows: their label row is removed again, because
            // each remaining count is shown inside its total's value, for example TotalCar becomes
            // "remaining/total" with RemainderCar.
            ParkInfoDetailModel parkInfoDetailModel2 = new ParkInfoDetailModel();
            // Order matters. "TotalHeavyMotor" contains "Motor", so the motor branch excludes it
            // and the later HeavyMotor branch picks it up.
            if (dataIndex.contains("Remainder")) {
                parkInfoDetailModels.remove(parkInfoDetailModel);
                continue;
            } else if(dataIndex.contains("Car")){
                parkInfoDetailModel2.setValue(setRemainingAndTotalInfo(jsonObject.optString("RemainderCar"),jsonObject.optString("TotalCar")));
            }else if(dataIndex.contains("Motor") && !dataIndex.startsWith("TotalHeavy")){
                parkInfoDetailModel2.setValue(setRemainingAndTotalInfo(jsonObject.optString("RemainderMotor"),jsonObject.optString("TotalMotor")));
            }else if(dataIndex.contains("Bus")){
                parkInfoDetailModel2.setValue(setRemainingAndTotalInfo(jsonObject.optString("RemainderBus"),jsonObject.optString("TotalBus")));
            }else if(dataIndex.contains("Charging")){
                parkInfoDetailModel2.setValue(setRemainingAndTotalInfo(jsonObject.optString("RemainderCharging"),jsonObject.optString("TotalCharging")));
            }else if(dataIndex.contains("HeavyMotor") && dataIndex.startsWith("TotalHeavy")){
                parkInfoDetailModel2.setValue(setRemainingAndTotalInfo(jsonObject.optString("RemainderHeavyMotor"),jsonObject.optString("TotalHeavyMotor")));
            }else if(dataIndex.contains("Bike") || dataIndex.contains("Pregnancy") || dataIndex.contains("Handicap")){
                parkInfoDetailModel2.setValue(String.format(getResources().getString(R.string.parking_detail_total),jsonObject.optString(dataIndex)));
            } else {
                parkInfoDetailModel2.setValue(jsonObject.optString(dataIndex));
            }

            parkInfoDetailModel2.setField(dataIndex);
            parkInfoDetailModel2.setDataType("2");
            parkInfoDetailModels.add(parkInfoDetailModel2);
        }

        // Groups by substring: Car, Motor, Bus, Charging, Pregnancy, Handicap, Bike, Limit, Tel,
        // Address, OpenTime and Remark get orders 1 to 12. "TotalHeavyMotor" lands in group 2 with
        // the other motor rows.
        for(ParkInfoDetailModel parkInfoDetailModel : parkInfoDetailModels) {
            if(parkInfoDetailModel.getField().contains("Car")) {
                parkInfoDetailModel.setOrder(1);
            } else if(parkInfoDetailModel.getField().contains("Motor")){
                parkInfoDetailModel.setOrder(2);
            } else if(parkInfoDetailModel.getField().contains("Bus")){
                parkInfoDetailModel.setOrder(3);
            } else if(parkInfoDetailModel.getField().contains("Charging")){
                parkInfoDetailModel.setOrder(4);
            } else if(parkInfoDetailModel.getField().contains("Pregnancy")){
                parkInfoDetailModel.setOrder(5);
            } else if(parkInfoDetailModel.getField().contains("Handicap")){
                parkInfoDetailModel.setOrder(6);
            } else if(parkInfoDetailModel.getField().contains("Bike")){
                parkInfoDetailModel.setOrder(7);
            } else if(parkInfoDetailModel.getField().contains("Limit")){
                parkInfoDetailModel.setOrder(8);
            } else if(parkInfoDetailModel.getField().contains("Tel")){
                parkInfoDetailModel.setOrder(9);
            } else if(parkInfoDetailModel.getField().contains("Address")){
                parkInfoDetailModel.setOrder(10);
            } else if(parkInfoDetailModel.getField().contains("OpenTime")){
                parkInfoDetailModel.setOrder(11);
            } else if(parkInfoDetailModel.getField().contains("Remark")){
                parkInfoDetailModel.setOrder(12);
            }
        }


        // Collections.sort is stable, so rows with the same order keep their insertion order, and
        // each label stays right before its value.
        Collections.sort(parkInfoDetailModels, new Comparator<ParkInfoDetailModel>() {
            @Override
            public int compare(ParkInfoDetailModel model, ParkInfoDetailModel t1) {
                return model.getOrder() - t1.getOrder();
            }
        });
        return parkInfoDetailModels;
    }

    /**
     * Formats "remaining/total" with the remaining-count template. A remaining value of -9, -11,
     * -12 or -13 is shown as "--", for example ("-11", "40") gives the template filled with "--"
     * and "40".
     */
    protected String setRemainingAndTotalInfo(String remaining, String total) {
        switch (remaining){
            case "-9":
            case "-11":
            case "-12":
            case "-13":
                return String.format(getResources().getString(R.string.parkinfo_park_remaining), "--", total);

            default:
                return String.format(getResources().getString(R.string.parkinfo_park_remaining), remaining, total);
        }
    }

    /**
     * Requests the detail fields of one park in the current language with request code 11. The
     * progress bar stays visible until the info window or result handling hides it.
     */
    protected void getParkInfoDetail(ParkingInfoModel parkingInfoModel) {
        pb_progress.setVisibility(View.VISIBLE);

        HashMap<String, String> rp_params = new HashMap<>();
        rp_params.put("ParkId", parkingInfoModel.getParkId());
        rp_params.put("Lang", getLanguage());
        rp_params.put("DeviceType", "android");

        // The target string comes from GetFavoriteInfoFromJNI; parseParkingDetailData is the
        // parser for a detail object.
        apiConnectModule.ConnectPost(11, GetFavoriteInfoFromJNI(), "", ApiConnectModule.Default_Timeout, 10004, MainModule.this, rp_params, false);
    }

    /**
     * Sets a polygon's normal colours from colour resources named by its level. For example, level
     * "red" uses "polygon_red" for both stroke and fill at width 1, and smart types 5 and 17 use
     * "smart_polygon_stroke_red" and "smart_polygon_red" at width 6.
     */
    protected void setPolygonDefault(ParkingInfoModel parkingInfoModel) {
        if(parkingInfoModel.getPolygon() != null){

            String strokeColor = "polygon_";
            String fillColor = "polygon_";
            float strokeWidth = 1.0f;
            if(parkingInfoModel.getInfoType().equals("5") || parkingInfoModel.getInfoType().equals("17")){
                strokeColor = "smart_polygon_stroke_";
                fillColor = "smart_polygon_";
                strokeWidth = 6.0f;
            }

            // An unknown colour name gives id 0, and getColor then throws
            // Resources.NotFoundException, so every level colour must exist under both prefixes.
            parkingInfoModel.getPolygon().setStrokeColor(getResources().getColor(getResources().getIdentifier(strokeColor + parkingInfoModel.getFullRateLevelColor(), "color", getPackageName())));
            parkingInfoModel.getPolygon().setFillColor(getResources().getColor(getResources().getIdentifier(fillColor + parkingInfoModel.getFullRateLevelColor(), "color", getPackageName())));
            parkingInfoModel.getPolygon().setStrokeWidth(strokeWidth);
        }
    }

    /**
     * Highlights a tapped polygon with "polygon_<level>_click_stroke" and "polygon_<level>_click"
     * at width 1. setPolygonDefault puts the normal colours back.
     */
    protected void setPolygonClick(ParkingInfoModel parkingInfoModel) {
        if(parkingInfoModel.getPolygon() != null){
            // Smart spaces (types 5 and 17) keep their colours when tapped.
            if(!parkingInfoModel.getInfoType().equals("5") && !parkingInfoModel.getInfoType().equals("17")) {
                parkingInfoModel.getPolygon().setStrokeColor(getResources().getColor(getResources().getIdentifier("polygon_" + parkingInfoModel.getFullRateLevelColor() + "_click_stroke", "color", getPackageName())));
                parkingInfoModel.getPolygon().setFillColor(getResources().getColor(getResources().getIdentifier("polygon_" + parkingInfoModel.getFullRateLevelColor() + "_click", "color", getPackageName())));
                parkingInfoModel.getPolygon().setStrokeWidth(1.0f);
            }
        }
    }

    /**
     * Requests the region list that search uses, with request code 7.
     */
    protected void getSearchData() {
        HashMap<String, String> rp_params = new HashMap<>();
        rp_params.put("DeviceType","android");
        apiConnectModule.ConnectPost(7, GetRegionFromJNI(), "", ApiConnectModule.Default_Timeout, 10004, MainModule.this, rp_params, false);
    }

    /**
     * Normal map type with the compass, tilt gestures and map toolbar turned off; pages call this
     * once the map is ready.
     */
    protected void initMap(GoogleMap mMap) {
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        mMap.getUiSettings().setCompassEnabled(false);
        mMap.getUiSettings().setTiltGesturesEnabled(false);
        mMap.getUiSettings().setMapToolbarEnabled(false);
    }

    /**
     * Sends a favorite edit for the park. Mode "1" is sent when the star was not selected and "2"
     * when it was. The star is flipped before the request goes out, so it changes even if the
     * request fails.
     */
    protected void sendMyFavorite(View v, ParkingInfoModel parkingInfoModel){
        HashMap<String, String> rp_params = new HashMap<>();
        rp_params.put("PId", pid);
        rp_params.put("Lang", getLanguage());
        rp_params.put("InfoType", parkingInfoModel.getInfoType());
        rp_params.put("ParkId", parkingInfoModel.getParkId());

        // Mode is read from the state before the flip below.
        if(!v.isSelected()){
            rp_params.put("Mode","1");
        }else {
            rp_params.put("Mode","2");
        }
        v.setSelected(!v.isSelected());

        apiConnectModule.ConnectPost(12, GetFavoriteEditFromJNI(), "", ApiConnectModule.Default_Timeout, 10004, MainModule.this, rp_params, false);
    }

    /**
     * Builds a stable device id from build fields without asking for any permission. The result is
     * the decimal hash of the serial number followed by a UUID whose two halves combine the hashes
     * of serial, display, model and product.
     */
    @SuppressLint("HardwareIds")
    public static String getDeviceUUID() {
        String serialNumber = "" + Build.SERIAL;
        String buildDisplay = "" + Build.DISPLAY;
        String buildModel = "" + Build.MODEL;
        String buildProduct = "" + Build.PRODUCT;

        // int hashes are sign-extended when widened to long, so a negative hash fills the top 32
        // bits with ones.
        long mostSigBits = serialNumber.hashCode();
        // The display hash goes into the top 32 bits. A negative serial hash sets the top bits
        // too, through sign extension, which the OR keeps.
        long displayAndSerial = (long) buildDisplay.hashCode() << 32 | serialNumber.hashCode();
        // OR only adds bits, so this half has at least the bits of displayAndSerial.
        long leastSigBits = buildModel.hashCode() | displayAndSerial | buildProduct.hashCode();

        UUID uuid = new UUID(mostSigBits, leastSigBits);

        // For example, a serial hash of -42 gives "-42" followed by the UUID text.
        return serialNumber.hashCode() + uuid.toString();
    }

    /**
     * Logs the use of a feature under item, with the device id, using request code 0.
     */
    protected void sendLog(String item) {
        HashMap<String, String> rp_params = new HashMap<>();
        rp_params.put("DeviceId", getDeviceUUID());
        rp_params.put("Item", item);

        apiConnectModule.ConnectPost(0, SendUseRateFromJNI(), "", ApiConnectModule.Default_Timeout, 10004, MainModule.this, rp_params, false);
    }

    /**
     * Returns "en" only when the device language is English; every other language maps to "cht".
     * The result is sent as "Lang" in requests and selects dialog text.
     */
    protected String getLanguage(){
        return (!"en".equals(Locale.getDefault().getLanguage())) ? "cht" : Locale.getDefault().getLanguage();
    }

    /**
     * Empty here, so API results are ignored unless a page overrides this.
     */
    @Override
    public void ApiConnectFinish(int protocolData, ApiResponseData apiReturnResult) {

    }

    @Override
    public void ApiConnectMain(int protocolData, ApiResponseData apiReturnResult) {


    }

    /**
     * Empty here; pages that start setImage override it to use the downloaded images.
     */
    @Override
    public void DataCallBack(JSONArray jsonArray,String adapterType) {

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

    }

    /**
     * Callback type with one method that takes an API code and its response; nothing in this class
     * implements or calls it.
     */
    public interface onTokenNew {
        void onTokenNew(int apiCode, ApiResponseData apiReturnResult);
    }
}
