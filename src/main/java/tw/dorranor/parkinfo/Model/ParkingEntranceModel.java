/*
 * Describes one parking entrance by name, latitude, longitude and angle, with plain getters and
 * setters.
 */
package tw.dorranor.parkinfo.Model;

public class ParkingEntranceModel {

    private String EntranceName;
    private double Lat;
    private double Lon;
    private double Angle;

    /**
     * A new entrance has an empty name and zeros. StreetView treats only "null" and "--" as
     * missing names, so an empty name is shown as it stands, and an angle of 0 leaves the panorama
     * at its default heading.
     */
    public ParkingEntranceModel() {
        this.EntranceName = "";
        this.Lat = 0;
        this.Lon = 0;
        this.Angle = 0;
    }

    public String getEntranceName() {
        return EntranceName;
    }

    public void setEntranceName(String entranceName) {
        EntranceName = entranceName;
    }

    public double getLat() {
        return Lat;
    }

    public void setLat(double lat) {
        Lat = lat;
    }

    public double getLon() {
        return Lon;
    }

    public void setLon(double lon) {
        Lon = lon;
    }

    public double getAngle() {
        return Angle;
    }

    public void setAngle(double angle) {
        Angle = angle;
    }
}
