package ua.a5.voice.remover.soundprocessor.utils;

import android.content.Context;
import android.content.res.Configuration;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unused")
public class AppManager {
    /**
     * The storage key under which setAppFolder keeps the app folder.
     */
    public static final String APP_FOLDER = "APP_FOLDER";

    /**
     * A process-wide key/value map. Keys are matched by equals and hashCode, and a put replaces
     * any earlier value for that key.
     */
    private Map<Object, Object> appStorage = new HashMap<Object, Object>();
    private static AppManager instance;

    private AppManager() {
    }

    /**
     * Created on the first call and then reused. The check and the creation have no locking.
     */
    public static AppManager getInstance() {
        if (instance == null) {
            instance = new AppManager();
        }
        return instance;
    }

    public void addToStorage(Object key, Object value) {
        appStorage.put(key, value);
    }

    public Object getStoredObject(Object key) {
        return appStorage.get(key);
    }

    public void removeFromStorage(Object key) {
        appStorage.remove(key);
    }

    /**
     * Retrieve the screen size class from device configuration.
     *
     * @return screenSize
     */
    public static int tabletScreenSize(Context mContext) {
        // The result is one of the SCREENLAYOUT_SIZE_* constants, with the other screenLayout bits
        // masked off.
        return mContext.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK;
    }

    /**
     * Is the screen size class large or xlarge?
     *
     * @return true, if is tablet
     */
    public static boolean isTablet(Context mContext) {
        // Only the size bits of screenLayout are compared, so the other layout flags do not affect
        // the result.
        boolean xlarge = ((mContext.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        boolean large = ((mContext.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        return (xlarge || large);
    }

    /**
     * Is screen size small?
     *
     * @return True, if the screen size class is small, otherwise false.
     */
    public static boolean isSmallScreen(Context mContext) {
        return (mContext.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL;
    }

    /**
     * Specify path of the app folder in the default storage
     *
     * @param path app folder
     */
    public void setAppFolder(File path) {
        // Read it back with getStoredObject(APP_FOLDER) and cast the result to File.
        addToStorage(APP_FOLDER, path);
    }
}
