/*
 * Builds the camera settings screen from an XML resource and narrows each list to what the open
 * camera's parameters report, and offers static helpers for stored values: camera id, picture
 * size, exposure and reset. getPreferenceGroup reads every ListPreference tag with readString and
 * readArray, then limitToSupported rewrites the picture sizes, passes the mode lists through
 * filter, and drops the exposure setting and any list left without values. A parse error is
 * logged, and the preferences read before it are still limited and returned.
 */
package com.pelrofen.camera;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the camera settings screen and the stored camera settings, keeping only the values the
 * camera supports.
 */
@SuppressWarnings("deprecation")
public class CameraSettings {

    /**
     * readString and readArray look up attributes in this namespace only, so an attribute without
     * the android prefix reads as absent.
     */
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    private static final String TAG = "CameraSettings";

    private final Activity activity;
    private final Camera.Parameters params;

    /** The camera id and the cameras' info are not needed: the screen offers no camera switch. */
    public CameraSettings(Activity activity, Camera.Parameters params, int cameraId,
            Camera.CameraInfo[] cameraInfo) {
        this.activity = activity;
        this.params = params;
    }

    /** The settings of the xml resource, each limited to what this camera supports. */
    public PreferenceGroup getPreferenceGroup(int xmlId) {
        PreferenceGroup group = new PreferenceGroup();
        Resources res = activity.getResources();
        XmlResourceParser parser = res.getXml(xmlId);
        try {
            // The attribute set follows the parser, so attributes read at a START_TAG belong to
            // that tag.
            AttributeSet attrs = Xml.asAttributeSet(parser);
            int type;
            while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
                // Only ListPreference start tags become preferences; other tags are skipped, so
                // any nesting in the resource is flattened into one group.
                if (type == XmlPullParser.START_TAG && "ListPreference".equals(parser.getName())) {
                    group.add(new PreferenceGroup.ListPreference(
                            attrs.getAttributeValue(ANDROID_NS, "key"),
                            readString(res, attrs, "title"),
                            readString(res, attrs, "defaultValue"),
                            readArray(res, attrs, "entries"),
                            readArray(res, attrs, "entryValues")));
                }
            }
        } catch (Exception e) {
            // Any exception, from parsing or from a resource lookup, ends the reading loop.
            CameraUtils.logError(TAG, "getPreferenceGroup", e);
        } finally {
            parser.close();
        }
        limitToSupported(group);
        return group;
    }

    private static String readString(Resources res, AttributeSet attrs, String name) {
        // A default of 0 means the attribute is not a resource reference; then its literal text is
        // used, which is null when the attribute is missing.
        int id = attrs.getAttributeResourceValue(ANDROID_NS, name, 0);
        return id != 0 ? res.getString(id) : attrs.getAttributeValue(ANDROID_NS, name);
    }

    private static CharSequence[] readArray(Resources res, AttributeSet attrs, String name) {
        int id = attrs.getAttributeResourceValue(ANDROID_NS, name, 0);
        // A list with no resource reference becomes an empty array, and such a preference is
        // removed at the end of limitToSupported.
        return id != 0 ? res.getTextArray(id) : new CharSequence[0];
    }

    private void limitToSupported(PreferenceGroup group) {
        // Picture sizes are replaced, not filtered: each supported size becomes "WIDTHxHEIGHT",
        // for example "4000x3000", the form setCameraPictureSize parses.
        PreferenceGroup.ListPreference size = group.findPreference("pref_camera_picturesize_key");
        if (size != null) {
            List<Camera.Size> sizes = params.getSupportedPictureSizes();
            List<String> values = new ArrayList<String>();
            // A null size list leaves an empty array, so the size preference is then removed by
            // the loop below.
            if (sizes != null) {
                for (Camera.Size s : sizes) {
                    values.add(s.width + "x" + s.height);
                }
            }
            size.entries = values.toArray(new CharSequence[values.size()]);
            // Labels and values share one array, since each size serves as its own label.
            size.entryValues = size.entries;
        }
        filter(group, "pref_camera_flashmode_key", params.getSupportedFlashModes());
        filter(group, "pref_camera_focusmode_key", params.getSupportedFocusModes());
        filter(group, "pref_camera_whitebalance_key", params.getSupportedWhiteBalance());
        filter(group, "pref_camera_scenemode_key", params.getSupportedSceneModes());
        PreferenceGroup.ListPreference exposure = group.findPreference("pref_camera_exposure_key");
        // Exposure is removed only when both ends of the compensation range are 0; its values are
        // not checked against the range.
        if (exposure != null && params.getMaxExposureCompensation() == 0
                && params.getMinExposureCompensation() == 0) {
            group.remove(exposure);
        }
        // Iterating a copy keeps the loop independent of the removals made inside it.
        for (PreferenceGroup.ListPreference pref : new ArrayList<PreferenceGroup.ListPreference>(
                group.getItems())) {
            // This also removes lists that filter emptied, such as flash modes of which the camera
            // lists none.
            if (pref.entryValues.length == 0) {
                group.remove(pref);
            }
        }
    }

    /** Keeps the values the camera lists; a camera listing none offers no choice. */
    private static void filter(PreferenceGroup group, String key, List<String> supported) {
        PreferenceGroup.ListPreference pref = group.findPreference(key);
        if (pref == null) {
            return;
        }
        // A null list means the camera reports no modes of this kind, so the whole preference
        // goes.
        if (supported == null) {
            group.remove(pref);
            return;
        }
        List<CharSequence> entries = new ArrayList<CharSequence>();
        List<CharSequence> values = new ArrayList<CharSequence>();
        // Labels and values are kept in pairs by index; for values {auto, on, off} and supported
        // [off, auto], the first and third pairs remain.
        for (int i = 0; i < pref.entryValues.length; i++) {
            if (supported.contains(pref.entryValues[i].toString())) {
                entries.add(pref.entries[i]);
                values.add(pref.entryValues[i]);
            }
        }
        pref.entries = entries.toArray(new CharSequence[entries.size()]);
        pref.entryValues = values.toArray(new CharSequence[values.size()]);
    }

    /** The camera settings have had one layout so far: there is nothing to move. */
    public static void upgradeLocalPreferences(SharedPreferences prefs) {
    }

    /** The application settings have had one layout so far: there is nothing to move. */
    public static void upgradeGlobalPreferences(SharedPreferences prefs) {
    }

    public static int readPreferredCameraId(SharedPreferences prefs) {
        // The id is stored as a string, with "0" when nothing is stored.
        return Integer.parseInt(prefs.getString(CameraPreferences.KEY_CAMERA_ID, "0"));
    }

    /** Starts with the largest picture the camera takes. */
    public static void initialCameraPictureSize(Context context, Camera.Parameters params) {
        Camera.Size best = null;
        List<Camera.Size> sizes = params.getSupportedPictureSizes();
        if (sizes != null) {
            for (Camera.Size s : sizes) {
                // Ties in pixel count keep the size listed first; 4000x3000 (12,000,000 pixels)
                // beats 4608x2592 (11,943,936).
                if (best == null || s.width * s.height > best.width * best.height) {
                    best = s;
                }
            }
        }
        // With no sizes listed, the parameters keep their picture size.
        if (best != null) {
            params.setPictureSize(best.width, best.height);
        }
    }

    /** Sets a size stored as "WIDTHxHEIGHT" when the camera supports it. */
    public static boolean setCameraPictureSize(String candidate, List<Camera.Size> supported,
            Camera.Parameters params) {
        // The text is split at its first 'x', so "1920x1080" gives width 1920 and height 1080.
        int index = candidate.indexOf('x');
        if (index == -1 || supported == null) {
            return false;
        }
        int width = Integer.parseInt(candidate.substring(0, index));
        int height = Integer.parseInt(candidate.substring(index + 1));
        // Only an exact match with a supported size changes the parameters.
        for (Camera.Size s : supported) {
            if (s.width == width && s.height == height) {
                params.setPictureSize(width, height);
                return true;
            }
        }
        return false;
    }

    public static int readExposure(CameraPreferences prefs) {
        // Exposure is stored as text; a value that is not an integer is logged and read as 0.
        String exposure = prefs.getString("pref_camera_exposure_key", "0");
        try {
            return Integer.parseInt(exposure);
        } catch (NumberFormatException e) {
            CameraUtils.logError(TAG, "Invalid exposure: " + exposure);
            return 0;
        }
    }

    /** Forgets the camera's settings and starts again with the largest picture. */
    public static void restorePreferences(Context context, CameraPreferences prefs,
            Camera.Parameters params) {
        // Only the parameters receive the largest size; it is not written back to the cleared
        // preferences.
        prefs.edit().clear().commit();
        initialCameraPictureSize(context, params);
    }
}
