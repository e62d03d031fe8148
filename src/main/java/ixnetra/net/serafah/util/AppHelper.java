package ixnetra.net.serafah.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.ViewGroup;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

/**
 * Settings and small helpers shared by every screen.
 */
public class AppHelper {

    /** The server's address: the "serafah.baseUrl" setting, by default a server on this device. */
    public static String baseUrl = System.getProperty("serafah.baseUrl", "http://localhost:8080/");
    public static String apiKey = "serafah-android";
    public static String appName = "serafah";
    /** The numbers that receive offline payments by SMS, comma separated. */
    public static String smsReceiver = System.getProperty("serafah.smsReceiver", "770000000");

    public static String[] pairToArray(String method, String httpMethod) {
        return new String[]{method, httpMethod};
    }

    public static String getVersionCode(Context context) {
        try {
            return String.valueOf(context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (Exception e) {
            return "0";
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isDigitsOnly(String text) {
        return text != null && !text.isEmpty() && text.matches("[0-9]+");
    }

    public static String md5Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            return "";
        }
    }

    public static String[] listToArray(ArrayList<String> list) {
        return list.toArray(new String[0]);
    }

    /** Each object of the array as a map of its fields, in order. */
    public static ArrayList<LinkedHashMap<String, Object>> jsonArrayToMaps(JSONArray array) {
        ArrayList<LinkedHashMap<String, Object>> rows = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item == null) {
                continue;
            }
            LinkedHashMap<String, Object> row = new LinkedHashMap<>();
            Iterator<String> keys = item.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                row.put(key, item.opt(key));
            }
            rows.add(row);
        }
        return rows;
    }

    /** Covers the screen with the loader while a request runs; null outside an activity. */
    public static GifImageView showLoaderOverlay(Context context) {
        if (!(context instanceof Activity)) {
            return null;
        }
        Activity activity = (Activity) context;
        GifImageView loader = new GifImageView(activity);
        loader.setBackgroundColor(Color.argb(96, 0, 0, 0));
        loader.setClickable(true);
        activity.addContentView(loader, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return loader;
    }

    public static void removeLoader(Context context, GifImageView loader) {
        if (loader != null && loader.getParent() instanceof ViewGroup) {
            ((ViewGroup) loader.getParent()).removeView(loader);
        }
    }
}
