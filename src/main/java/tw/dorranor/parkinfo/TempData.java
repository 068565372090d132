package tw.dorranor.parkinfo;

import java.util.ArrayList;

import tw.dorranor.parkinfo.Activity.MainModule;
import tw.dorranor.parkinfo.Model.ParkingInfoModel;

/**
 * Data shared by the pages for the life of the process.
 */
public class TempData {
    /**
     * The user's favourites; adapters hold this list itself, so it is refilled, never replaced.
     */
    public static final ArrayList<ParkingInfoModel> favoriteList = new ArrayList<>();
    /**
     * Told of the reply when a new push token is registered.
     */
    public static MainModule.onTokenNew onTokenNew;
}
