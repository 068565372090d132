/*
 * Describes one filter option in a right-side drawer, built from a numeric option id. The
 * constructor looks up the option's string resource and fills in an info type code, a log tag and
 * an image name for that id. The info type codes are the same strings StreetView checks on
 * ParkingInfoModel, such as 9, 10, 12 and 13. isSelect records whether the option is chosen.
 */
package tw.dorranor.parkinfo.Model;

import android.app.Activity;

public class RightDrawerCarSelectModel {
    /**
     * Holds a string resource id, not text.
     */
    private int name  =0;
    /**
     * The defaults of info type "1" and an empty log tag and image name stay in place for any id
     * the switch does not list.
     */
    private String InfoType ="1";
    /**
     * The constructor never sets this, so it stays empty unless setType is called.
     */
    private String type ="";
    private String log ="";
    private String imgString ="";
    private boolean isSelect = false;

    public RightDrawerCarSelectModel(int nameID, Activity activity) {
        // Builds the resource name from the id; for example, nameID 12 looks up
        // parkinfo_right_drawer_12 among the app's strings. If no such resource exists,
        // getIdentifier returns 0.
        this.name = activity.getResources().getIdentifier("parkinfo_right_drawer_" + String.valueOf(nameID), "string", activity.getPackageName());
        // Ids do not map to equal info types: for example, id 2 gives type 3 and id 4 gives type
        // 2. Ids 7, 11 and 14, and any id outside 1 to 20, match no case and keep the defaults.
        switch (nameID) {
            //汽車
            case 1:
                this.setInfoType("1");
                this.setLog("N_@FilterRealParking");
                this.setImgString("parkinfo_timely_car_img");
                break;
            case 2:
                this.setInfoType("3");
                this.setLog("N_@FilterParallelParking");
                this.setImgString("parkinfo_roadside_dynamics_img");
                break;
            case 3:
                this.setInfoType("15");
                this.setLog("N_@SharedParking");
                this.setImgString("parkinfo_shared_parking_space_img");
                break;
            case 4:
                this.setInfoType("2");
                this.setLog("N_@FilterALLParking");
                this.setImgString("parkinfo_all_car_park_img");
                break;
            case 5:
                this.setInfoType("5");
                this.setLog("N_@FilterIntelligentParking");
                this.setImgString("parkinfo_smart_parking_img");
                break;
            case 6:
                this.setInfoType("4");
                this.setLog("N_@FilterChargeParking");
                this.setImgString("parkinfo_recharge_parking_img");
                break;


            //機車
            case 8:
                this.setInfoType("6");
                this.setLog("N_@FilterRealMoto");
                this.setImgString("parkinfo_timely_moto_img");
                break;
            case 9:
                this.setInfoType("7");
                this.setLog("N_@FilterALLMoto");
                this.setImgString("parkinfo_all_moto_park_img");
                break;
            case 10:
                this.setInfoType("8");
                this.setLog("N_@FilterChopperParking");
                this.setImgString("parkinfo_heavy_moto_img");
                break;


                //共同
            case 12:
                this.setInfoType("9");
                this.setLog("N_@FilterCarDParking");
                this.setImgString("parkinfo_obstruction_parking_car_img");
                break;
            case 13:
                this.setInfoType("10");
                this.setLog("N_@FilterMotoDParking");
                this.setImgString("parkinfo_obstruction_parking_moto_img");
                break;


            // Ids 15 to 20 continue the shared group, mapping to info types 11, 12, 17, 13, 14 and
            // 16 in that order.
            case 15:
                this.setInfoType("11");
                this.setLog("N_@FilterBicycle");
                this.setImgString("parkinfo_bicycle_img");
                break;
            case 16:
                this.setInfoType("12");
                this.setLog("N_@FilterCoach");
                this.setImgString("parkinfo_tour_car_img");
                break;
            case 17:
                this.setInfoType("17");
                this.setLog("N_@Bus spaces");
                this.setImgString("parkinfo_bus_roadside_position_img");
                break;
            case 18:
                this.setInfoType("13");
                this.setLog("N_@FilterDischarge");
                this.setImgString("parkinfo_discharge_img");
                break;
            case 19:
                this.setInfoType("14");
                this.setLog("N_@FilterTaxi");
                this.setImgString("parkinfo_taxi_img");
                break;
            case 20:
                this.setInfoType("16");
                this.setLog("N_@Taxi spaces");
                this.setImgString("parkinfo_taxi_station_img");
                break;
        }
    }

    public String getInfoType() {
        return InfoType;
    }

    public void setInfoType(String infoType) {
        InfoType = infoType;
    }

    public boolean isSelect() {
        return isSelect;
    }

    public void setSelect(boolean select) {
        isSelect = select;
    }

    public int getName() {
        return name;
    }

    public void setName(int name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getLog() {
        return log;
    }

    public void setLog(String log) {
        this.log = log;
    }

    public String getImgString() {
        return imgString;
    }

    public void setImgString(String imgString) {
        this.imgString = imgString;
    }

}
