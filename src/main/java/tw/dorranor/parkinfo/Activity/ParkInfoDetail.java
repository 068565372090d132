/*
 * Shows the details of one parking location, which arrive as Gson JSON in the intent extras. It
 * builds a list of label and value rows from them and offers street view or a vendor page, map
 * navigation, a favorite toggle and a problem report. onCreate parses the extras and fills the row
 * list, then must call setContentView, init and setEvent in that order, because the last two look
 * up views and read the parsed model. init decides which buttons show and hands the rows to the
 * adapter through setData, and setEvent wires the listeners, with the report panel handled by
 * onClick. Server replies for request codes 12, 10 and 17 arrive at ApiConnectFinish, and only 17
 * is sent from here.
 */
package tw.dorranor.parkinfo.Activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;

import tw.dorranor.parkinfo.ApiConnectModule;
import tw.dorranor.parkinfo.ApiResponseData;
import tw.dorranor.parkinfo.Model.ParkInfoDetailModel;
import tw.dorranor.parkinfo.Model.ParkingEntranceModel;
import tw.dorranor.parkinfo.Model.ParkingInfoModel;
import tw.dorranor.parkinfo.ParkInfoDetailAdapter;
import tw.dorranor.parkinfo.R;
import tw.dorranor.parkinfo.RecyclerView_EmptyView;
import tw.dorranor.parkinfo.TempData;

public class ParkInfoDetail extends MainModule implements View.OnClickListener {
  /**
   * Static, so it is shared by every instance; onCreate sets it from the "Data" extra and every
   * later method reads it.
   */
  static ParkingInfoModel parkingInfoModel;
  /**
   * Static row list shared across instances; onCreate refills or replaces it, and init takes the
   * "UpdateTime" row out before the adapter gets it.
   */
  private static ArrayList<ParkInfoDetailModel> data = new ArrayList<>();
  Bundle bundle;
  private LinearLayout ll_streetview, ll_navigation, ll_just_navigation;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    activityConfig.setShowDrawer(false);
    activityConfig.setShowBack(true);
    activityConfig.setShowFavorite(true);

    // The bundle field is assigned inside the condition; with no extras nothing is parsed, and the
    // static model and rows left by an earlier instance stay in use.
    if ((bundle = getIntent().getExtras()) != null) {
      Type Model = new TypeToken<ArrayList<ParkingEntranceModel>>() {
      }.getType();
      // entranceModels is not declared in this class; the "EntranceData" extra holds a JSON array
      // of ParkingEntranceModel.
      entranceModels = gson.fromJson(bundle.getString("EntranceData"), Model);
      parkingInfoModel = gson.fromJson(bundle.getString("Data"),
          ParkingInfoModel.class
      );
      // The token is reassigned so the else branch below can parse the "Detail" extra as a list of
      // rows.
      Model = new TypeToken<ArrayList<ParkInfoDetailModel>>() {
      }.getType();
      // Each field is added as a pair of rows: one with dataType "1" and an empty value, then one
      // with "2" carrying the model's value. The UpdateTime row has an empty dataType, and init
      // moves it to its own text view.
      if (parkingInfoModel.getInfoType().equals("16")) {
        // A non-empty list is replaced by a new one rather than cleared, so a list already handed
        // to an earlier adapter keeps its rows; an empty list is simply reused.
        if (data.size() != 0) {
          data = new ArrayList<>();
        }
        data.add(setTaxiStationDetail("1", "SetLocation", ""));
        data.add(setTaxiStationDetail("2", "SetLocation", parkingInfoModel.getParkName()));
        data.add(setTaxiStationDetail("1", "StreetName", ""));
        data.add(setTaxiStationDetail("2", "StreetName", parkingInfoModel.getParkAddr()));
        data.add(setTaxiStationDetail("1", "TotalTaxiStation", ""));
        data.add(setTaxiStationDetail("2", "TotalTaxiStation", parkingInfoModel.getTotalNum()));
        data.add(setTaxiStationDetail("1", "TaxiRosterTime", ""));
        data.add(setTaxiStationDetail("2", "TaxiRosterTime", parkingInfoModel.getOpenTime()));
        data.add(setTaxiStationDetail("", "UpdateTime", parkingInfoModel.getUpdateTime()));
      } else if (parkingInfoModel.getInfoType().equals("15")) {
        if (data.size() != 0) {
          data = new ArrayList<>();
        }
        data.add(setTaxiStationDetail("1", "VendorName", ""));
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // A Bitmap does not come through Gson in "Data", so the vendor's picture is the mipmap named
        // for its log parameter, e.g. "N_@ShareSpotBook" gives parkinfo_vendor_n_sharespotbook;
        // a vendor without one gets parkinfo_vendor_default.
        int vendorPic = getResources().getIdentifier(
            "parkinfo_vendor_" + parkingInfoModel.getVendorLogParameter().replaceAll("\\W", "").toLowerCase(),
            "mipmap", getPackageName());
        // getIdentifier returns 0 when no mipmap has the built name, which selects the default
        // picture.
        parkingInfoModel.setVendorPic(BitmapFactory.decodeResource(getResources(), vendorPic != 0 ? vendorPic : R.mipmap.parkinfo_vendor_default));
        // The bitmap is compressed to PNG at quality 100 and Base64-encoded so the picture can
        // travel as the field string of a dataType "3" row, with the vendor name as its value.
        parkingInfoModel.getVendorPic().compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] imageBytes = baos.toByteArray();
        String encodedImage = Base64.encodeToString(imageBytes, Base64.DEFAULT);
        data.add(setTaxiStationDetail("3", encodedImage, parkingInfoModel.getVendorName()));
        data.add(setTaxiStationDetail("1", "Grid", ""));
        data.add(setTaxiStationDetail("2", "Grid", String.format(
            getResources().getString(R.string.parkinfo_park_quantity),
            parkingInfoModel.getTotalNum())
        ));
        data.add(setTaxiStationDetail("1", "Address", ""));
        data.add(setTaxiStationDetail("2", "Address", parkingInfoModel.getParkAddr()));
      } else {
        // All other info types take their rows ready-made from the "Detail" extra, replacing the
        // list wholesale.
        data = gson.fromJson(bundle.getString("Detail"), Model);

      }
    }
    // setContentView with a title and layout is inherited; it must come before init, since every
    // findViewById there needs the inflated layout.
    setContentView(parkingInfoModel.getParkName(), R.layout.parkinfo_detail_activity_content);
    init();
    setEvent();
  }

  private void init() {
    ll_streetview = findViewById(R.id.ll_streetview);
    ll_navigation = findViewById(R.id.ll_navigation);
    ll_just_navigation = findViewById(R.id.ll_just_navigation);
    // iv_street_view is not declared in this class.
    iv_street_view = findViewById(R.id.iv_street_view);

    ((TextView) findViewById(R.id.tv_title)).setTextColor(getResources().getColor(R.color.color666666));

    ((TextView) findViewById(R.id.tv_title)).setTextSize(16);
    // The favorite icon is hidden for these info and data types. The checks compare strings, so a
    // type must arrive exactly as "4", not as "04" or a number.
    if (parkingInfoModel.getInfoType().equals("4") ||
        parkingInfoModel.getInfoType().equals("8") ||
        parkingInfoModel.getInfoType().equals("14") ||
        parkingInfoModel.getInfoType().equals("15") ||
        parkingInfoModel.getInfoType().equals("16") ||
        parkingInfoModel.getDataType().equals("2") ||
        parkingInfoModel.getDataType().equals("3") ||
        parkingInfoModel.getDataType().equals("4")
    ) {
      findViewById(R.id.iv_favorite).setVisibility(View.GONE);
    }
    // For info type "15" or data types "3" and "4", setEvent turns the street-view button into a
    // vendor link. Only "15" changes the icon and label and shows the rows here, and this branch
    // skips the favorite check, the navigation-only switch and the UpdateTime removal.
    if (parkingInfoModel.getInfoType().equals("15") ||
        parkingInfoModel.getDataType().equals("3") ||
        parkingInfoModel.getDataType().equals("4")
    ) {
      if (parkingInfoModel.getInfoType().equals("15")) {
        iv_street_view.setImageDrawable(
            getResources().getDrawable(R.mipmap.parkinfo_map_book));
        ((TextView) findViewById(R.id.tv_street_view)).setText(getResources().getString(R.string.parking_booking));
        if (data.size() != 0) {
          setData();
        }
      }
    } else {
      // Favorite state is looked up by group: info types "1" and "2" under "1", "6" and "7" under
      // "6", and "12" under "12"; any other type leaves the icon unselected.
      switch (parkingInfoModel.getInfoType()) {
        case "1":
        case "2":
          ((ImageView) findViewById(R.id.iv_favorite)).setSelected(
              checkFavoriteStatus(parkingInfoModel.getParkId(), "1")
          );
          break;
        case "6":
        case "7":
          ((ImageView) findViewById(R.id.iv_favorite)).setSelected(
              checkFavoriteStatus(parkingInfoModel.getParkId(), "6")
          );
          break;

        case "12":
          ((ImageView) findViewById(R.id.iv_favorite)).setSelected(
              checkFavoriteStatus(parkingInfoModel.getParkId(), "12")
          );
          break;
      }
      // With no entrances, the combined street-view and navigation bar gives way to a single
      // navigation button, and info type "16" always gets that button.
      if (entranceModels == null || entranceModels.size() == 0
          || parkingInfoModel.getInfoType().equals("16")) {
        ((LinearLayout) findViewById(R.id.ll_streetview_navigation)).setVisibility(View.GONE);
        ((LinearLayout) findViewById(R.id.ll_just_navigation)).setVisibility(View.VISIBLE);
      }

      // The explicit iterator is needed because removing inside a for-each loop would throw
      // ConcurrentModificationException. Every "UpdateTime" row is moved into tv_update_time, and
      // the last one's value wins.
      for (Iterator<ParkInfoDetailModel> iterator = data.iterator(); iterator.hasNext(); ) {
        ParkInfoDetailModel model = iterator.next();
        if (model.getField().equals("UpdateTime")) {
          ((TextView) findViewById(R.id.tv_update_time)).setText(model.getValue());
          iterator.remove();
        }
      }
      // The adapter is only attached when rows remain; for info type "16", onCreate builds 9 rows,
      // 1 is UpdateTime, so 8 reach the adapter.
      if (data.size() != 0) {
        setData();
      }

    }
    ((ImageView) findViewById(R.id.iv_car_select)).setImageResource(getResources().getIdentifier(
        "parkinfo_btn_" + parkingInfoModel.getInfoTypeImg()
            + "_select", "mipmap", getPackageName()));
    ((TextView) findViewById(R.id.tv_car_type)).setText(getResources().getIdentifier(
        parkingInfoModel.getInfoTypeString(), "string", getPackageName()));
  }

  /**
   * Each call builds a fresh vertical layout manager and a new adapter over the static list,
   * passing the inherited screenHeight_int.
   */
  private void setData() {
    ((RecyclerView_EmptyView) findViewById(R.id.recyclerView)).setLayoutManager(
        new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
    ((RecyclerView_EmptyView) findViewById(R.id.recyclerView)).setAdapter(
        new ParkInfoDetailAdapter(data, screenHeight_int)
    );
  }

  private void setEvent() {
    ll_streetview.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Same condition as in init: the vendor's log parameter is sent, and a confirmation dialog
        // is shown before going to the vendor URL.
        if (parkingInfoModel.getInfoType().equals("15") ||
            parkingInfoModel.getDataType().equals("3") ||
            parkingInfoModel.getDataType().equals("4")
        ) {
          sendLog(parkingInfoModel.getVendorLogParameter());
          showChangePageDialog(parkingInfoModel.getVendorUrl(),
              getResources().getString(R.string.
                  change_page_dialog_content_shared_parking_space)
          );
        } else {
          sendLog("N_@StreetView");

          Bundle bundle = new Bundle();
          // Reads the activity's extras, which may be absent, not the local bundle declared above.
          bundle.putBoolean("isFavorite", getIntent().getBooleanExtra("isFavorite", false));
          // StreetView gets the model and entrances re-serialized under the same keys onCreate
          // reads, "Data" and "EntranceData".
          bundle.putString("Data", gson.toJson(parkingInfoModel));
          bundle.putString("EntranceData", gson.toJson(entranceModels));

          switchPage(StreetView.class, bundle, false);
        }

      }
    });
    ll_navigation.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        sendLog("N_@MapGuide");

        // Both navigation buttons log the same event and pass the model's coordinates.
        navigationWithGoogle(parkingInfoModel.getLat(), parkingInfoModel.getLon());
      }
    });
    ll_just_navigation.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        sendLog("N_@MapGuide");
        navigationWithGoogle(parkingInfoModel.getLat(), parkingInfoModel.getLon());
      }
    });

    // When the "isFavorite" extra is true, the favorite icon becomes a clear button that returns
    // to the Favorite page. The report entry is hidden, and the list gets weight 10 to fill the
    // freed space.
    if (getIntent().getBooleanExtra("isFavorite", false)) {
      ((ImageView) findViewById(R.id.iv_favorite)).setImageDrawable(
          getResources().getDrawable(R.mipmap.title_btn_clear));

      ((ImageView) findViewById(R.id.iv_favorite)).setOnClickListener(
          new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              switchPage(Favorite.class, true);
            }
          });
      findViewById(R.id.iv_parkinfo_detail_problem_return).setVisibility(View.GONE);
      LinearLayout.LayoutParams param =
          new LinearLayout.LayoutParams(
              LinearLayout.LayoutParams.MATCH_PARENT, 0, 10.0f);
      findViewById(R.id.recyclerView).setLayoutParams(param);
    } else {
      // The report entry stays only when the language is "cht"; every other language gets the same
      // hidden-entry layout as the favorites case.
      if (!getLanguage().equals("cht")) {
        findViewById(R.id.iv_parkinfo_detail_problem_return).setVisibility(View.GONE);
        LinearLayout.LayoutParams param =
            new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 10.0f);
        findViewById(R.id.recyclerView).setLayoutParams(param);
      }
      ((ImageView) findViewById(R.id.iv_favorite)).setOnClickListener(
          new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              sendMyFavorite(v, parkingInfoModel);
            }
          });
    }
    // The remaining views all share this activity's onClick, which dispatches on the view id.
    findViewById(R.id.iv_parkinfo_detail_problem_return).setOnClickListener(this);
    findViewById(R.id.v_parkinfo_mask).setOnClickListener(this);

    findViewById(R.id.ll_parkinfo_detail_problem_return).setOnClickListener(this);
    findViewById(R.id.iv_parking_fee_error).setOnClickListener(this);
    findViewById(R.id.tv_parking_fee_error).setOnClickListener(this);
    findViewById(R.id.iv_place_error).setOnClickListener(this);
    findViewById(R.id.tv_place_error).setOnClickListener(this);
    findViewById(R.id.iv_quantity_error).setOnClickListener(this);
    findViewById(R.id.tv_quantity_error).setOnClickListener(this);
    findViewById(R.id.iv_other).setOnClickListener(this);
    findViewById(R.id.tv_other).setOnClickListener(this);

    findViewById(R.id.btn_problem_send).setOnClickListener(this);
    findViewById(R.id.btn_problem_return_close).setOnClickListener(this);
  }


  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.iv_parkinfo_detail_problem_return:
        findViewById(R.id.rl_parkinfo_mask).setVisibility(View.VISIBLE);
        findViewById(R.id.ll_parkinfo_detail_problem_return).setVisibility(View.VISIBLE);
        break;
      // Selected types are appended in the fixed order 1, 2, 3, 4, comma-separated; for example,
      // fee and other selected with text gives "1,4". Any validation message is shown as a toast
      // instead of sending.
      case R.id.btn_problem_send:
        HashMap<String, String> Params = new HashMap<>();
        Params.put("DeviceId", getDeviceUUID());
        Params.put("DeviceToken", mSharedPreferences.getStringOne("DeviceToken"));
        Params.put("DeviceType", "android");
        Params.put("ParkId", parkingInfoModel.getParkId());
        // Comma-separated list of the selected problem types
        String errorType = "";
        String error_message = "";
        if (findViewById(R.id.iv_parking_fee_error).isSelected()) {
          errorType += "1";
        }
        if (findViewById(R.id.iv_place_error).isSelected()) {
          if (errorType.equals("")) {
            errorType += "2";
          } else {
            errorType += ",2";
          }
        }
        if (findViewById(R.id.iv_quantity_error).isSelected()) {
          if (errorType.equals("")) {
            errorType += "3";
          } else {
            errorType += ",3";
          }
        }
        if (findViewById(R.id.iv_other).isSelected()) {
          // Choosing "other" always adds 4, so the nothing-selected check below never overwrites
          // this message.
          if (((EditText) findViewById(R.id.et_other)).getText().length() <= 0) {
            error_message = getResources().getString(R.string.problem_return_other_not_input);
          }
          if (errorType.equals("")) {
            errorType += "4";
          } else {
            errorType += ",4";
          }
        }
        if (errorType.equals("")) {
          error_message = getResources().getString(R.string.problem_return_all_not_input);
        }

        if (!error_message.equals("")) {
          showToast(error_message, Toast.LENGTH_LONG);
        } else {
          Params.put("Type", errorType);
          // The message is the et_other text, which stays empty unless "other" is selected,
          // because unselecting it clears the text.
          Params.put("Message",
              ((EditText) findViewById(R.id.et_other)).getText().toString()
          );
          // Request code 17 is the one ApiConnectFinish matches to handle the report reply.
          apiConnectModule.ConnectPost(
              17,
              ProblemReturnFromJNI(),
              "",
              ApiConnectModule.Default_Timeout,
              10004, this, Params, false
          );
        }
        break;
      // Tapping the mask or the close button resets every selection before hiding, so the panel
      // opens blank next time.
      case R.id.v_parkinfo_mask:
      case R.id.btn_problem_return_close:
        cleanProblemReturnSelect();
        findViewById(R.id.rl_parkinfo_mask).setVisibility(View.GONE);
        findViewById(R.id.ll_parkinfo_detail_problem_return).setVisibility(View.GONE);
        break;
      // The icon and its label both flip the icon's selected state, which is what the send handler
      // reads.
      case R.id.iv_parking_fee_error:
      case R.id.tv_parking_fee_error:
        findViewById(R.id.iv_parking_fee_error).setSelected(
            !findViewById(R.id.iv_parking_fee_error).isSelected()
        );
        break;
      case R.id.iv_place_error:
      case R.id.tv_place_error:
        findViewById(R.id.iv_place_error).setSelected(
            !findViewById(R.id.iv_place_error).isSelected()
        );
        break;
      case R.id.iv_quantity_error:
      case R.id.tv_quantity_error:
        findViewById(R.id.iv_quantity_error).setSelected(
            !findViewById(R.id.iv_quantity_error).isSelected()
        );
        break;
      // Unselecting "other" empties the text box so that no leftover message is sent.
      case R.id.iv_other:
      case R.id.tv_other:
        findViewById(R.id.iv_other).setSelected(!findViewById(R.id.iv_other).isSelected());
        if (!findViewById(R.id.iv_other).isSelected()) {
          ((EditText) findViewById(R.id.et_other)).setText("");
        }
        break;
    }
  }

  private void cleanProblemReturnSelect() {
    findViewById(R.id.iv_parking_fee_error).setSelected(false);
    findViewById(R.id.iv_place_error).setSelected(false);
    findViewById(R.id.iv_quantity_error).setSelected(false);
    findViewById(R.id.iv_other).setSelected(false);
    ((EditText) findViewById(R.id.et_other)).setText("");
  }

  /**
   * Builds one row from a dataType, a field and a value; every row built locally in onCreate goes
   * through it.
   */
  public ParkInfoDetailModel setTaxiStationDetail(String dataType, String field, String value) {
    ParkInfoDetailModel model = new ParkInfoDetailModel();
    model.setDataType(dataType);
    model.setField(field);
    model.setValue(value);
    return model;
  }

  @Override
  public void ApiConnectFinish(int requestCode, ApiResponseData apiResponseData) {
    // The progress bar is hidden for every reply, whatever its status.
    pb_progress.setVisibility(View.GONE);

    // Success also needs a non-empty Response_O. A success with an empty object falls through to
    // the checks below, and unless its status contains an Err code, the final else shows a failure
    // toast.
    if (apiResponseData.Response_Status.equals("Success") &&
        apiResponseData.Response_O.length() != 0) {
      if (requestCode == 12) {
        // Mode "2" shows the delete-success toast and any other value the add-success toast;
        // either way, the favorite list is then requested again.
        if ("2".equals(apiResponseData.Response_O.optString("Mode"))) {
          showToast(getResources().getString(R.string.toast_delete_success),
              Toast.LENGTH_LONG
          );
        } else {
          showToast(getResources().getString(R.string.toast_add_success), Toast.LENGTH_LONG);
        }
        getFavoriteList();
      } else if (requestCode == 10) {
        // The shared favorite list is rebuilt: for each key of the first object in "Result", that
        // key's array is parsed into TempData.favoriteList, and the dividers are then set.
        TempData.favoriteList.clear();
        JSONArray keyName =
            apiResponseData.Response_O.optJSONArray("Result").optJSONObject(0).names();

        for (int i = 0; i < keyName.length(); i++) {
          String key = (String) keyName.opt(i);
          parseParkingData(
              apiResponseData.Response_O.optJSONArray("Result").optJSONObject(0).optJSONArray(
                  key), TempData.favoriteList);
        }
        setFavoriteDivider();
      } else if (requestCode == 17) {
        sendLog("N_Immediatereturn");
        cleanProblemReturnSelect();
        findViewById(R.id.rl_parkinfo_mask).setVisibility(View.GONE);
        findViewById(R.id.ll_parkinfo_detail_problem_return).setVisibility(View.GONE);
        // 5000 is passed to showToast as the duration, in place of a Toast constant.
        showToast(getResources().getString(R.string.problem_return_success), 5000);
      }
    } else if (apiResponseData.Response_Status.contains("Err01")) {
      if (requestCode == 17) {
        showToast(getResources().getString(R.string.problem_return_all_not_input),
            Toast.LENGTH_LONG
        );
      }
    } else if (apiResponseData.Response_Status.contains("Err03")) {
      if (requestCode == 12) {
        if ("2".equals(apiResponseData.Response_O.optString("Mode"))) {
          showToast(getResources().getString(R.string.notification_service_delete_fail),
              Toast.LENGTH_LONG
          );
        } else {
          showToast(getResources().getString(R.string.notification_service_add_fail),
              Toast.LENGTH_LONG
          );
        }
      }
    } else if (apiResponseData.Response_Status.contains("Err04")) {
      if (requestCode == 17) {
        showToast(getResources().getString(R.string.problem_return_other_not_input),
            Toast.LENGTH_LONG
        );
      }
    } else {
      if (requestCode == 17) {
        showToast(getResources().getString(R.string.problem_return_fail), Toast.LENGTH_LONG);
      } else {
        showToast(getResources().getString(R.string.server_error), Toast.LENGTH_LONG);
      }
    }
  }
}
