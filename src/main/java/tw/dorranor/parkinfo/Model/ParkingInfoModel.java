/*
 * Holds what is known about one parking place or map item. This covers counts, type codes, rates,
 * fees, times and vendor details, most of them as strings, plus its coordinates and outline
 * points, its entrances and the map objects drawn for it. StreetView reads the coordinates, WKT,
 * level color, info and data types, remainder count and polygon points to decide what to draw.
 * Every member is a plain getter and setter pair with no checks or conversions.
 */
package tw.dorranor.parkinfo.Model;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;

import java.util.ArrayList;

public class ParkingInfoModel  {
    /**
     * String fields start as empty strings and numbers as zero, so a freshly built model holds no
     * null strings until a setter stores one.
     */
    private String ParkId ="";
    private String ParkName ="";
    private String TotalNum ="";
    private String RemainderNum ="";
    private String InfoType ="";
    private String InfoTypeImg ="";
    private String InfoTypeString ="";
    private String OpenTime ="";
    /**
     * FullRate is a double and FullRateLevel an int. Neither is checked against any range here.
     */
    private double FullRate =0;
    private int FullRateLevel =0;
    /**
     * Used as a name suffix. StreetView looks up the color resource named polygon_ plus this value
     * and also passes it to getLayoutBitmap.
     */
    private String FullRateLevelColor ="";
    private double Lon =0;
    private double Lat =0;
    private String ChargeableTime ="";
    private String Fee ="";
    private String UpdateTime ="";
    private String Remark ="";
    /**
     * StreetView treats the text "null" as meaning no outline. Any other value, including the
     * default empty string, makes it draw polygonPoint as a polygon.
     */
    private String WKT ="";
    /**
     * For info type 12, StreetView compares this with "5" to choose a red or a blue marker.
     */
    private String DataType ="";
    private String ParkingType  ="";
    private int AvailableParkingSpaces =0;
    /**
     * Vertices of the outline drawn for this model. The list starts empty rather than null.
     */
    private ArrayList<LatLng> polygonPoint = new ArrayList<LatLng>();
    /**
     * These three map object fields are transient, so Gson skips them when converting this model
     * to or from JSON.
     */
    private transient Polygon polygon = null;
    private transient Polygon polygonClick = null;
    private transient Marker marker =null;
    /**
     * Starts empty. It is not transient, so it is converted with the model by Gson.
     */
    private ArrayList<ParkingEntranceModel> entranceModels = new ArrayList<ParkingEntranceModel>();
    private String ParkAddr ="";
    private String VendorName ="";
    private String VendorLogParameter ="";
    private Bitmap VendorPic = null;
    private String VendorUrl ="";
    private String IndustryID ="";

    public String getIndustryID() {
        return IndustryID;
    }

    public void setIndustryID(String industryID) {
        IndustryID = industryID;
    }

    public String getVendorUrl() {
        return VendorUrl;
    }

    public void setVendorUrl(String vendorUrl) {
        VendorUrl = vendorUrl;
    }

    public Bitmap getVendorPic() {
        return VendorPic;
    }

    public void setVendorPic(Bitmap vendorPic) {
        VendorPic = vendorPic;
    }

    public String getParkAddr() {
        return ParkAddr;
    }

    public void setParkAddr(String parkAddr) {
        ParkAddr = parkAddr;
    }

    public String getVendorName() {
        return VendorName;
    }

    public void setVendorName(String vendorName) {
        VendorName = vendorName;
    }

    public String getVendorLogParameter() {
        return VendorLogParameter;
    }

    public void setVendorLogParameter(String vendorLogParameter) {
        VendorLogParameter = vendorLogParameter;
    }

    public int getAvailableParkingSpaces() {
        return AvailableParkingSpaces;
    }

    public void setAvailableParkingSpaces(int availableParkingSpaces) {
        AvailableParkingSpaces = availableParkingSpaces;
    }

    public String getParkingType() {
        return ParkingType;
    }

    public void setParkingType(String parkingType) {
        ParkingType = parkingType;
    }

    public String getInfoTypeString() {
        return InfoTypeString;
    }

    public void setInfoTypeString(String infoTypeString) {
        InfoTypeString = infoTypeString;
    }

    public String getInfoTypeImg() {
        return InfoTypeImg;
    }

    public void setInfoTypeImg(String infoTypeImg) {
        InfoTypeImg = infoTypeImg;
    }

    public String getFullRateLevelColor() {
        return FullRateLevelColor;
    }

    public void setFullRateLevelColor(String fullRateLevelColor) {
        FullRateLevelColor = fullRateLevelColor;
    }

    public String getParkId() {
        return ParkId;
    }

    public void setParkId(String parkId) {
        ParkId = parkId;
    }

    public String getParkName() {
        return ParkName;
    }

    public void setParkName(String parkName) {
        ParkName = parkName;
    }

    public String getTotalNum() {
        return TotalNum;
    }

    public void setTotalNum(String totalNum) {
        TotalNum = totalNum;
    }

    public String getRemainderNum() {
        return RemainderNum;
    }

    public void setRemainderNum(String remainderNum) {
        RemainderNum = remainderNum;
    }

    public String getInfoType() {
        return InfoType;
    }

    public void setInfoType(String infoType) {
        InfoType = infoType;
    }

    public String getOpenTime() {
        return OpenTime;
    }

    public void setOpenTime(String openTime) {
        OpenTime = openTime;
    }

    public double getFullRate() {
        return FullRate;
    }

    public void setFullRate(double fullRate) {
        FullRate = fullRate;
    }

    public int getFullRateLevel() {
        return FullRateLevel;
    }

    public void setFullRateLevel(int fullRateLevel) {
        FullRateLevel = fullRateLevel;
    }

    public double getLon() {
        return Lon;
    }

    public void setLon(double lon) {
        Lon = lon;
    }

    public double getLat() {
        return Lat;
    }

    public void setLat(double lat) {
        Lat = lat;
    }

    public String getChargeableTime() {
        return ChargeableTime;
    }

    public void setChargeableTime(String chargeableTime) {
        ChargeableTime = chargeableTime;
    }

    public String getFee() {
        return Fee;
    }

    public void setFee(String fee) {
        Fee = fee;
    }

    public String getUpdateTime() {
        return UpdateTime;
    }

    public void setUpdateTime(String updateTime) {
        UpdateTime = updateTime;
    }

    public String getRemark() {
        return Remark;
    }

    public void setRemark(String remark) {
        Remark = remark;
    }

    public String getWKT() {
        return WKT;
    }

    public void setWKT(String WKT) {
        this.WKT = WKT;
    }

    public String getDataType() {
        return DataType;
    }

    public void setDataType(String dataType) {
        DataType = dataType;
    }

    /**
     * Returns the stored list itself, so a caller's changes to it alter this model.
     */
    public ArrayList<LatLng> getPolygonPoint() {
        return polygonPoint;
    }

    /**
     * Keeps the caller's list rather than a copy. The same holds for setEntranceModels.
     */
    public void setPolygonPoint(ArrayList<LatLng> polygonPoint) {
        this.polygonPoint = polygonPoint;
    }

    public Polygon getPolygon() {
        return polygon;
    }

    public void setPolygon(Polygon polygon) {
        this.polygon = polygon;
    }

    public Marker getMarker() {
        return marker;
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }

    public Polygon getPolygonClick() {
        return polygonClick;
    }

    public void setPolygonClick(Polygon polygonClick) {
        this.polygonClick = polygonClick;
    }

    public ArrayList<ParkingEntranceModel> getEntranceModels() {
        return entranceModels;
    }

    public void setEntranceModels(ArrayList<ParkingEntranceModel> entranceModels) {
        this.entranceModels = entranceModels;
    }
}
