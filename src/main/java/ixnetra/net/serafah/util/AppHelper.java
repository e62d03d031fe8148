/*
 * Static helpers used across the app's screens: server settings, JSON-to-map conversion, number
 * and text formatting, dialogs, action bar setup, image file handling, and widget, overlay and
 * notification output. Some helpers start ApiRequestTask calls, such as the pass code check.
 * Others persist values as SessionManager general preferences, such as saved settings, widget
 * values and the overlay-asked flag. The action bar setup finds its refresh target by reflection,
 * so a screen opts in by declaring a public currentFragment field or a public refreshMyData
 * method.
 */
package ixnetra.net.serafah.util;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;

import ixnetra.net.serafah.MainActivity;
import ixnetra.net.serafah.R;
import ixnetra.net.serafah.Services.FloatingNoteService;
import ixnetra.net.serafah.store.CartActivity;
import ixnetra.net.serafah.store.FavActivity;
import ixnetra.net.serafah.store.MyPaidProductsActivity;
import ixnetra.net.serafah.store.MyProductsActivity;
import ixnetra.net.serafah.yrbso.NoteAppWidget;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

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

    /**
     * The two-element array an ApiRequestTask execute call takes: the API name first, the HTTP
     * method second.
     */
    public static String[] pairToArray(String method, String httpMethod) {
        return new String[]{method, httpMethod};
    }

    public static String getVersionCode(Context context) {
        try {
            return String.valueOf(context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (Exception e) {
            // Returned when the package info cannot be looked up.
            return "0";
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and a missing active network both count as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isDigitsOnly(String text) {
        // Only ASCII digits 0-9 pass; null and the empty string fail.
        return text != null && !text.isEmpty() && text.matches("[0-9]+");
    }

    /** A whole amount that Long.parseLong reads: digits only, at most 18 of them. */
    public static boolean isWholeAmount(String text) {
        // Under 19 characters because every 18-digit number fits a long, whose maximum
        // 9223372036854775807 has 19 digits, while some 19-digit strings overflow it.
        return isDigitsOnly(text) && text.length() < 19;
    }

    public static String md5Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            // %032x pads the unsigned BigInteger with leading zeros, so a digest that starts with
            // zero bytes still gives all 32 hex characters.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            // Any failure, including a null text, returns "" instead of throwing.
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
            // Elements that are not objects (numbers, strings, nested arrays, null) are skipped,
            // so the result can be shorter than the array.
            if (item == null) {
                continue;
            }
            LinkedHashMap<String, Object> row = new LinkedHashMap<>();
            Iterator<String> keys = item.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // opt keeps the JSON value type: nested objects and arrays stay JSONObject and
                // JSONArray, and JSON null stays JSONObject.NULL.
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
        // A translucent black veil. Because it is clickable, it swallows touches, so the screen
        // beneath cannot be used while the request runs.
        loader.setBackgroundColor(Color.argb(96, 0, 0, 0));
        loader.setClickable(true);
        activity.addContentView(loader, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return loader;
    }

    public static void removeLoader(Context context, GifImageView loader) {
        // A null loader, or one that has already been removed, is ignored.
        if (loader != null && loader.getParent() instanceof ViewGroup) {
            ((ViewGroup) loader.getParent()).removeView(loader);
        }
    }

    // ---- data ----

    /** The reply's "data" rows (an array, or one object) as ordered maps. */
    public static ArrayList<LinkedHashMap<String, Object>> jsonDataToLinkedMaps(JSONObject json) {
        JSONArray data = json.optJSONArray("data");
        // "data" may be an array, a single object (wrapped as one row), or missing or of another
        // type (no rows).
        if (data == null) {
            data = new JSONArray();
            if (json.optJSONObject("data") != null) data.put(json.optJSONObject("data"));
        }
        return jsonArrayToMaps(data);
    }

    /** The reply's "data" rows with every value as text. */
    public static ArrayList<HashMap<String, String>> jsonDataToHashMaps(JSONObject json) {
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();
        for (LinkedHashMap<String, Object> row : jsonDataToLinkedMaps(json)) {
            // A LinkedHashMap behind the HashMap type keeps the JSON field order. String.valueOf
            // turns JSON null into the text "null", which toSafeString maps back to "".
            HashMap<String, String> map = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : row.entrySet()) map.put(e.getKey(), String.valueOf(e.getValue()));
            rows.add(map);
        }
        return rows;
    }

    public static File[] listToFiles(ArrayList<String> paths) {
        File[] files = new File[paths.size()];
        for (int i = 0; i < files.length; i++) files[i] = new File(paths.get(i));
        return files;
    }

    /** Saves each pair as a general setting. */
    public static void saveSettings(HashMap<String, String> settings, Context context) {
        SessionManager session = new SessionManager(context);
        for (Map.Entry<String, String> e : settings.entrySet()) session.putGeneralPref(e.getKey(), e.getValue());
    }

    // ---- text and numbers ----

    public static boolean isParsableDouble(String text) {
        try {
            // Leading and trailing spaces are allowed, and Double.parseDouble also accepts forms
            // such as "1e3" and "NaN". A null text throws inside and reports false.
            Double.parseDouble(text.trim());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** 1500000.5 → "1,500,000.5"; text that is no number stays as it is. */
    public static String formatAmountString(String amount) {
        try {
            // BigDecimal avoids the rounding a double would bring to large amounts. Null or
            // non-numeric text is returned unchanged.
            return formatAmount(new BigDecimal(amount.trim()));
        } catch (Exception e) {
            return amount;
        }
    }

    public static String formatAmount(BigDecimal amount) {
        // US symbols keep "," and "." as separators whatever the device locale. At most two
        // decimals are kept and trailing zeros are dropped, e.g. 7.50 gives "7.5" and 12.346 gives
        // "12.35".
        return new DecimalFormat("#,##0.##", DecimalFormatSymbols.getInstance(Locale.US)).format(amount);
    }

    /** Today moved by the given days, in the pattern. */
    public static String formatDateOffset(String pattern, int days) {
        Calendar calendar = Calendar.getInstance();
        // Negative days move back, and Calendar carries the month and year over, e.g. -1 on the
        // first of a month gives the last day of the previous month.
        calendar.add(Calendar.DAY_OF_MONTH, days);
        // Locale.US keeps Western digits in the output whatever the device locale.
        return new SimpleDateFormat(pattern, Locale.US).format(calendar.getTime());
    }

    public static String randomAlphanumeric(int length) {
        return randomOf("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789", length);
    }

    public static String randomDigits(int length) {
        return randomOf("0123456789", length);
    }

    private static String randomOf(String chars, int length) {
        // Each character is drawn uniformly from chars with SecureRandom; a length of 0 or less
        // gives "".
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append(chars.charAt(random.nextInt(chars.length())));
        return sb.toString();
    }

    /** The text sealed with this device's key store key (RsaKeyStoreCipher opens it again). */
    public static String encryptForDevice(String text, Context context) {
        return new RsaKeyStoreCipher(context).encrypt(text);
    }

    public static String toSafeString(String text) {
        // Maps null, and the literal text "null" that String.valueOf gives for JSON null, to "".
        return text == null || text.equals("null") ? "" : text;
    }

    public static String replaceAllOf(String text, String replacement, String[] targets) {
        // Targets are replaced one after another in array order, so text inserted as a replacement
        // can itself be matched by a later target.
        for (String target : targets) text = text.replace(target, replacement);
        return text;
    }

    /** The string resource of that name (e.g. an icon glyph "fa_star"), or "" when there is none. */
    public static String getStringResource(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        // getIdentifier returns 0 when no resource has that name.
        return id == 0 ? "" : context.getString(id);
    }

    /** The name of the phone's contact with this number, or "". */
    public static String getContactName(String phone, Context context) {
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone));
        try (Cursor c = context.getContentResolver().query(uri,
                new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null)) {
            // Only the first matching contact is used; a missing permission or a failed lookup
            // leaves the result "".
            if (c != null && c.moveToFirst()) return c.getString(0);
        } catch (Exception e) {
            // no permission or no such number
        }
        return "";
    }

    // ---- dialogs ----

    public static void showInfoDialog(Context context, String title, String message) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setIcon(R.drawable.ic_info).setPositiveButton("موافق", null).show();
    }

    /** type 1: a message with OK (then onYes, if given); otherwise yes/no calling onYes or onNo. */
    public static void showConfirmDialog(Context context, String title, String message, int type,
                                         final Callable<?> onYes, final Callable<?> onNo) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton("موافق", (d, w) -> call(onYes));
        // Type 1 shows only the positive button. onYes and onNo may be null, and call then does
        // nothing.
        if (type != 1) builder.setNegativeButton("الغاء", (d, w) -> call(onNo));
        builder.show();
    }

    /**
     * Same as showConfirmDialog with an empty title; here the type argument comes last.
     */
    public static void showConfirmPopup(Context context, String message, Callable<?> onYes, Callable<?> onNo, int type) {
        showConfirmDialog(context, "", message, type, onYes, onNo);
    }

    /**
     * An exception thrown by a callback is printed and swallowed, so a failing action does not
     * propagate out of the dialog's click handler.
     */
    private static void call(Callable<?> callable) {
        try {
            if (callable != null) callable.call();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Shows a bill (what, how much, to whom) and runs onConfirm when the user agrees. */
    public static void showBillPopup(Activity activity, String providerKey, String title, String label,
                                     String amount, String toLine, Callable<?> onConfirm) {
        // Type 0 gives a yes/no dialog, and only yes runs onConfirm.
        showConfirmDialog(activity, title, label + "\nالمبلغ: " + formatAmountString(amount)
                + "\nالرقم: " + toLine + "\nهل توافق؟", 0, onConfirm, null);
    }

    /**
     * Asks for the pass code and has the server check it (confirmpasscode); only a right one is
     * added to params (key "passcode") and goes on to onConfirm.
     */
    public static void showPasscodePopup(final Activity activity, final LinkedHashMap<String, String> params,
                                         final Callable<?> onConfirm) {
        final Dialog dialog = new Dialog(activity);
        dialog.setContentView(R.layout.dialog_layout_passcode);
        dialog.setTitle("الرمز السري");
        final EditText input = dialog.findViewById(R.id.passcode);
        final TextView result = dialog.findViewById(R.id.txtlblres);
        dialog.findViewById(R.id.dialog_cancel).setOnClickListener(v -> dialog.cancel());
        dialog.findViewById(R.id.dialog_ok).setOnClickListener(v -> {
            final String code = input.getText().toString();
            // An empty code is rejected in the dialog without sending a request.
            if (code.equals("")) {
                result.setText("اكتب من فضلك الرمز السري");
                return;
            }
            LinkedHashMap<String, String> check = new LinkedHashMap<>();
            check.put("isserver", "1");
            check.put("passcode", code);
            ApiRequestTask task = new ApiRequestTask(activity, check, null, null, "confirmpasscode");
            // The dialog stays open on a wrong code so the user can retry. params receives the
            // code only after the server answers resultCode "0".
            task.listener = (response, tag, extras) -> {
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getString("resultCode").equals("0")) {
                        // params is the caller's own map, so the verified code reaches onConfirm's
                        // work through it.
                        params.put("passcode", code);
                        dialog.dismiss();
                        onConfirm.call();
                    } else {
                        result.setText(json.getString("resultDesc"));
                    }
                } catch (Exception e) {
                    result.setText("خطاء اثنا معالجة البيانات");
                }
            };
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pairToArray("confirmpasscode", "POST"));
        });
        dialog.show();
    }

    // ---- views and screen ----

    /** Every view under root (root not included), depth first. */
    public static List<View> flattenViews(ViewGroup root) {
        List<View> views = new ArrayList<>();
        // Each child is added before its own descendants (pre-order), and root itself is not in
        // the list.
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            views.add(child);
            if (child instanceof ViewGroup) views.addAll(flattenViews((ViewGroup) child));
        }
        return views;
    }

    /** The views under root whose tag is this text. */
    public static List<View> findViewsByTag(ViewGroup root, String tag) {
        List<View> found = new ArrayList<>();
        // Tags are compared by their toString, so a tag that is not a String matches when its text
        // equals tag.
        for (View v : flattenViews(root)) if (v.getTag() != null && tag.equals(v.getTag().toString())) found.add(v);
        return found;
    }

    /** Sizes a grid that sits inside a scroll view to show all its rows. */
    public static void setGridViewHeight(GridView grid, int columns) {
        ListAdapter adapter = grid.getAdapter();
        if (adapter == null) return;
        int height = 0;
        // Only the first item of each row is measured, on the assumption that items in a row share
        // a height, e.g. 7 items in 3 columns measure items 0, 3 and 6 for three rows.
        for (int i = 0; i < adapter.getCount(); i += columns) {
            View item = adapter.getView(i, null, grid);
            item.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            // Vertical spacing is added after every row, the last one included.
            height += item.getMeasuredHeight() + grid.getVerticalSpacing();
        }
        // The grid must already have layout params.
        grid.getLayoutParams().height = height + grid.getPaddingTop() + grid.getPaddingBottom();
        grid.requestLayout();
    }

    public static void hideKeyboard(Activity activity) {
        // Falls back to the decor view when nothing has focus, so a window token is still
        // available.
        View view = activity.getCurrentFocus() != null ? activity.getCurrentFocus() : activity.getWindow().getDecorView();
        ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /** {width, height} in pixels. */
    public static int[] getScreenSize(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }

    public static int getScreenHeight(Activity activity) {
        return getScreenSize(activity)[1];
    }

    /**
     * The screen's title on the action bar, with buttons: refresh (the screen's, or its current
     * fragment's, public refreshMyData()) and, on store screens, the store's own screens.
     */
    public static void setupActionBarWithButtons(final Activity activity, String title, String key) {
        activity.setTitle(title);
        LinearLayout bar = new LinearLayout(activity);
        // The button appears only when a target exists at setup time. The click looks the target
        // up again because the current fragment may have changed since.
        if (refreshTarget(activity) != null) addBarButton(bar, "refresh", R.string.fa_refresh, v -> {
            try {
                Object target = refreshTarget(activity);
                // Calls the public no-argument refreshMyData by reflection; failures are printed
                // and ignored.
                target.getClass().getMethod("refreshMyData").invoke(target);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // Store screens are recognised by their package name, so a store activity moved out of
        // that package loses these buttons.
        if (activity.getClass().getName().startsWith("ixnetra.net.serafah.store.")) {
            addBarButton(bar, "cart", R.string.fa_shopping_cart, v -> open(activity, CartActivity.class, null));
            addBarButton(bar, "fav", R.string.fa_star, v -> open(activity, FavActivity.class, null));
            addBarButton(bar, "myproducts", R.string.fa_th_list, v -> open(activity, MyProductsActivity.class, null));
            addBarButton(bar, "sales", R.string.fa_money, v -> open(activity, MyPaidProductsActivity.class, null));
            // Purchases opens the same screen as sales, with the logged-in client_id as the clnt
            // extra.
            addBarButton(bar, "purchases", R.string.fa_shopping_bag, v -> open(activity, MyPaidProductsActivity.class,
                    new SessionManager(activity).getLogin("client_id")));
        }
        // For a non-AppCompat activity or a theme with no action bar, only the setTitle above
        // takes effect, and the button bar is built but never shown.
        ActionBar actionBar = activity instanceof AppCompatActivity ? ((AppCompatActivity) activity).getSupportActionBar() : null;
        if (actionBar != null) {
            actionBar.setTitle(title);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(bar, new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END | Gravity.CENTER_VERTICAL));
        }
    }

    /** The screen's current fragment when it has one with refreshMyData(), else the screen if it has it. */
    private static Object refreshTarget(Activity activity) {
        Object target = activity;
        try {
            // getField finds only a public field named currentFragment, declared or inherited. A
            // missing field or a null value leaves the activity as the target.
            Object fragment = activity.getClass().getField("currentFragment").get(activity);
            if (fragment != null) target = fragment;
        } catch (Exception e) {
            // no fragments on this screen
        }
        try {
            // getMethod finds only a public refreshMyData with no parameters.
            target.getClass().getMethod("refreshMyData");
            return target;
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    private static void addBarButton(LinearLayout bar, String tag, int glyph, View.OnClickListener onClick) {
        TextView button = new TextView(bar.getContext());
        button.setTag(tag);
        // glyph is a string resource id, so setText(int) looks up the glyph text.
        button.setText(glyph);
        button.setTextSize(20);
        button.setTextColor(Color.WHITE);
        int pad = Math.round(8 * bar.getResources().getDisplayMetrics().density); // in dp, so each screen density fits the title
        button.setPadding(pad, pad, pad, pad);
        try {
            button.setTypeface(Typeface.createFromAsset(bar.getContext().getAssets(), "fontawesome-webfont.ttf"));
        } catch (Exception e) {
            // the glyph shows as a plain character
        }
        button.setOnClickListener(onClick);
        bar.addView(button);
    }

    private static void open(Activity activity, Class<?> screen, String client) {
        Intent intent = new Intent(activity, screen);
        if (client != null) intent.putExtra("clnt", client);
        activity.startActivity(intent);
    }

    // ---- files and images ----

    /** A file path for a picked or captured image (copied to the cache when the provider has no path). */
    public static String getPathFromUri(Uri uri, Context context) {
        // Tries the media store's DATA column first. If there is no row or no value, or the query
        // throws, the content is copied into the cache directory under a timestamped name.
        try (Cursor c = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            if (c != null && c.moveToFirst() && c.getString(0) != null) return c.getString(0);
        } catch (Exception e) {
            // not a media store entry
        }
        File copy = new File(context.getCacheDir(), "img" + System.currentTimeMillis() + ".jpg");
        try (InputStream in = context.getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(copy)) {
            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks until read returns no more bytes.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        } catch (Exception e) {
            // If the copy fails, the URI's own path component is returned as it is.
            return uri.getPath();
        }
        return copy.getPath();
    }

    /** A JPEG copy of the image, at most 1280 px a side, in the temporary folder; the path itself if it can't be read. */
    public static String compressImage(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode reads only the size. An unreadable file leaves outWidth and outHeight
        // at -1, so the loop below stops at 1.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > 1280) options.inSampleSize *= 2;
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        // null means the file could not be decoded, so the original path is returned.
        if (bitmap == null) return path;
        // A timestamp plus three random digits keeps names apart even for two compressions in the
        // same millisecond, unless the digits also match.
        File out = new File(System.getProperty("java.io.tmpdir"), "cmp" + System.currentTimeMillis() + randomDigits(3) + ".jpg");
        try (OutputStream stream = new FileOutputStream(out)) {
            // Written as JPEG at quality 70.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream);
            return out.getPath();
        } catch (Exception e) {
            return path;
        }
    }

    public static List<ScanResult> getWifiScanResults(Context context) {
        try {
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifi.startScan();
            // These are the results of the last finished scan, since the scan just started runs
            // asynchronously.
            return wifi.getScanResults();
        } catch (Exception e) {
            // A missing permission or service gives an empty list.
            return new ArrayList<>();
        }
    }

    // ---- widget, floating note, notification ----

    /** Shows the balance after an operation on the home-screen widget. */
    public static void refreshBalanceWidget(Context context, String balance) {
        // The value is stored under the widget's key first, and then every widget instance is
        // redrawn from it.
        new SessionManager(context).putGeneralPref(NoteAppWidget.BALANCE, balance);
        NoteAppWidget.updateAll(context);
    }

    /** Shows the last note on the home-screen widget. */
    public static void updateNotesWidget(Context context, String note) {
        // A null note is stored as "".
        new SessionManager(context).putGeneralPref(NoteAppWidget.NOTE, note == null ? "" : note);
        NoteAppWidget.updateAll(context);
    }

    /** Shows the note floating over other apps, when the user has allowed that. */
    public static void startFloatingService(Context context, String title, String message, String subtitle) {
        // On Android M and later without the overlay permission, nothing is shown; before M no
        // check is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context)) return;
        context.startService(new Intent(context, FloatingNoteService.class).putExtra("title", title)
                .putExtra("message", message).putExtra("subtitle", subtitle));
    }

    /** Asks once for the right to draw over other apps (the floating note needs it). */
    public static void requestOverlayPermission(Activity activity) {
        SessionManager session = new SessionManager(activity);
        // Asks only once: "overlayasked" is stored before the system screen opens, so a refusal is
        // not asked again.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(activity)
                || session.getGeneral("overlayasked").equals("1")) return;
        session.putGeneralPref("overlayasked", "1");
        activity.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName())));
    }

    /** A notification on channel type; tapping it opens the app (on the notes for type "notes"). */
    public static void showOrderNotification(Context context, String id, String title, String message,
                                             String subText, String type) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel whose id already exists does not add a second one, so this runs on
        // every call; type serves as the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            manager.createNotificationChannel(new NotificationChannel(type, context.getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_DEFAULT));
        Intent open = new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (type.equals("notes")) open.putExtra("isnote", "1");
        // id must be decimal integer text, or parseInt throws. It serves as both the request code
        // and the notification id, so a repeated id replaces the earlier notification and, through
        // FLAG_UPDATE_CURRENT, its tap intent.
        int number = Integer.parseInt(id);
        PendingIntent pending = PendingIntent.getActivity(context, number, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // An empty subText becomes null, so no sub-text line is shown.
        manager.notify(number, new NotificationCompat.Builder(context, type).setSmallIcon(R.drawable.logomini)
                .setContentTitle(title).setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setSubText(subText.equals("") ? null : subText)
                .setAutoCancel(true).setContentIntent(pending).build());
    }
}
