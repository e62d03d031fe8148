/*
 * Runs one API call off the main thread and reports the outcome through a toast or a
 * ResponseListener. It can answer from a local cache kept per client, or it can ask the server.
 * doInBackground hands off to fetchData, which either answers from LocalCacheDb or falls through
 * to sendRequest. sendRequest does one of two things: a plain GET to a caller-given baseUrl, or an
 * encrypted multipart post to the app endpoint. The fields responseString, errorText and fromCache
 * are written in the background and read in onPostExecute, which decrypts server replies, handles
 * a forced logout and notifies the listener.
 */
package ixnetra.net.serafah.util;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiRequestTask extends AsyncTask<String, String, String> {

    private Context context;
    private File[] file = null;
    private String statusText = "", responseString = "", errorText = "", message = "";
    /**
     * onPostExecute calls this without a null check, so it must be set before execute for any
     * action whose result reaches the listener.
     */
    public ResponseListener listener = null;
    private ProgressBar progressBar;
    private Button button = null;
    private SessionManager session;
    private AesCipher encryptor;
    private LocalCacheDb offlineStore;
    // true when the result was served from the local cache
    private boolean fromCache = false;
    /**
     * Holds both request options and form fields. Flag keys such as baseUrl, ispercent, isserver,
     * section, id and the black-action keys steer the task, and sendRequest adds the session
     * fields to this same map object.
     */
    private LinkedHashMap<String, String> parameters;
    private String actionName = "";
    public pl.droidsonroids.gif.GifImageView loadingGif;
    public boolean showLoader = true;

    public ApiRequestTask(Context context, LinkedHashMap<String, String> parameters,
                           File[] file, Button button, String actionName) {

        this.context = context;
        this.parameters = parameters;
        this.file = file;
        this.button = button;
        this.actionName = actionName;
        encryptor = new AesCipher();
        session = new SessionManager(context);
        // The cache database name includes the logged-in client_id, so each client gets its own
        // store. The store is closed in onPostExecute.
        offlineStore = new LocalCacheDb(context, AppHelper.appName + "db" + session.getLogin("client_id"));

    }

    private void loadGif() {

        loadingGif = AppHelper.showLoaderOverlay(context);

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The overlay loader appears only for app-endpoint requests (no baseUrl), when ispercent
        // is absent and showLoader is true. In every other case loadGif is not called.
        if (!parameters.containsKey("baseUrl")) {
            if (!parameters.containsKey("ispercent")) {
                if (showLoader) {
                    loadGif();
                }
            }
        }
    }

    private String sendRequest(String... args) {

        String methodName = args[0];

        try {

            // A baseUrl entry turns the call into a plain GET of that URL, with three-second
            // connect and read timeouts. Its reply is never passed through decrypt later.
            if (parameters.containsKey("baseUrl")) {


                String url = parameters.get("baseUrl");

                URL myurl = new URL(url);

                URLConnection urlConnection = myurl.openConnection();

                /**** Set Timeout for the connection ****/
                int timeoutConnection = 3000;
                urlConnection.setConnectTimeout(timeoutConnection);
                /**** Set Timeout for data to be read from stream ****/
                int timeoutSocket = 3000;
                urlConnection.setReadTimeout(timeoutSocket);

                InputStream inputStream = urlConnection.getInputStream();

                BufferedReader bufferedReader
                        = new BufferedReader(new InputStreamReader(inputStream));

                String inputLine;
                // Lines are joined with no separator and appended to responseString, which starts
                // empty for a fresh task.
                while ((inputLine = bufferedReader.readLine()) != null) {
                    responseString += inputLine;
                }
                bufferedReader.close();

                return responseString;

            } else {

                // The endpoint path defaults to App/action. If both flag keys are present,
                // isblackaction wins over isblackaction1.
                String action = "App/action";
                if (parameters.containsKey("isblackaction")) {
                    action = "App/black/action";
                } else if (parameters.containsKey("isblackaction1")) {
                    action = "App/black/action1";
                }

                MultipartUpload multipart = new MultipartUpload(AppHelper.baseUrl +
                        action, "UTF-8");

                // These puts overwrite any caller entries with the same keys and change the
                // caller's map itself.
                parameters.put("key", AppHelper.apiKey);
                parameters.put("version_number", AppHelper.getVersionCode(context));
                parameters.put("device_token", session.getDeviceToken());
                parameters.put("app", "android");
                parameters.put("client_id", session.getLogin("client_id"));
                parameters.put("token", session.getLogin("token"));
                parameters.put("device_number", session.getAndroidId());

                parameters.put("longitude", session.getGeneral("longitude"));
                parameters.put("latitude", session.getGeneral("latitude"));

                // mtime is the current epoch milliseconds. mtkn is computed by session.hashParts
                // from that time, the Android id and the login token, so both change on every
                // send.
                String tn = String.valueOf(System.currentTimeMillis());
                parameters.put("mtime", tn);
                parameters.put("mtkn", session.hashParts(tn, session.getAndroidId(),
                        session.getLogin("token")));

                if (parameters.size() > 0) {


                    // All fields become one string: method=<name>, then &&&key=value for each
                    // entry in insertion order. For example, method getbalance with a caller entry
                    // id=5 starts method=getbalance&&&id=5&&&key=. The whole string is encrypted
                    // and sent as the single text field.
                    String plainText = "method=" + methodName;
                    for (Map.Entry<String, String> entry : parameters.entrySet()) {
                        plainText += "&&&" + entry.getKey() + "=" + entry.getValue();
                    }

                    multipart.addField("text", encryptor.encrypt(plainText));
                }

                if (file != null) {
                    if (file.length > 0) {
                        // Files are posted as uploaded_file0, uploaded_file1 and so on, in array
                        // order.
                        for (int i = 0; i < file.length; i++) {
                            multipart.addFile("uploaded_file" + i, file[i]);
                        }
                    }
                }

                String stringResponse = "";
                List<String> response = multipart.finish();
                for (String s : response) {
                    stringResponse += s;
                }

                responseString = stringResponse;

            }
        } catch (Exception e) {
            // Any failure, timeouts included, records an error text that onPostExecute shows as a
            // toast for app-endpoint calls. The method then returns whatever responseString
            // already holds, which may be empty.
            errorText = "خطأ! اثناء محاولة الحصول على البيانات";
        }

        return responseString;
    }

    protected String fetchData(String... args) {

        try {

            // An isserver value of "1" skips every cache check and goes to the network, even when
            // offline.
            if (parameters.containsKey("isserver")) {
                if (parameters.get("isserver") != null) {
                    if (parameters.get("isserver").equals("1")) {

                        return sendRequest(args);

                    }
                }
            }

            // The table name is actionName plus a non-empty section; for example, action list with
            // section 3 gives table list3. getbalance maps to the bank table whatever the section.
            String tableName = actionName;
            if (parameters.containsKey("section")) {
                if (!parameters.get("section").equals("")) {
                    tableName = tableName + parameters.get("section");
                }
            }

            if (actionName.equals("getbalance")) {
                tableName = offlineStore.myBankTable;
            }

            // When offline and no table exists, the error text becomes the result and later a
            // toast. When a table exists, the cache answers with whatever it holds, even an empty
            // result.
            if (!AppHelper.isNetworkAvailable(context)) {

                if (!offlineStore.tableExists(tableName)) {
                    errorText = "يجب الاتصال بالانترنت";
                    return errorText;
                } else {
                    responseString = offlineStore.queryJson(tableName, parameters);
                    fromCache = true;
                    return responseString;
                }

            }

            if (offlineStore.tableExists(tableName)) {

                // An id counts only when it is non-empty, not "0" and all digits. A matching
                // cached row answers directly; a missing row falls through to the server.
                if (parameters.containsKey("id")
                        && !parameters.get("id").equals("")
                        && !parameters.get("id").equals("0")
                        && AppHelper.isDigitsOnly(parameters.get("id"))) {

                    String id = parameters.get("id");
                    boolean exists =
                            offlineStore.rowExists(id, tableName);
                    if (exists) {
                        responseString = offlineStore.queryJson(tableName, parameters);
                        fromCache = true;
                        return responseString;
                    }
                } else {
                    // Without a usable id, the cache answers only if the table has rows and
                    // queryJson returns an object whose data array is non-empty. An empty data
                    // array, or a parse failure, sends the request to the server.
                    long rCount = offlineStore.countRows(tableName);
                    if (rCount > 0) {
                        responseString = offlineStore.queryJson(tableName, parameters);
                        try {
                            JSONObject jsonObject = new JSONObject(responseString);
                            JSONArray data = jsonObject.getJSONArray("data");
                            if (data.length() > 0) {
                                fromCache = true;
                                return responseString;
                            }
                        } catch (Exception e) {
                            // unreadable cache falls back to the server
                        }
                    }
                }

            }

        } catch (Exception e) {
            // an unreadable cache falls back to the server, whose answer decides the outcome
        }

        // Reached when the cache had no answer or threw; the server reply then replaces
        // responseString.
        responseString = sendRequest(args);
        return responseString;
    }

    @Override
    protected String doInBackground(String... args) {

        return fetchData(args);

    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        // The extras carry "1" for a cached result and "0" for a server result.
        String[] stringData = new String[]{"0"};
        if (fromCache) {
            stringData = new String[]{"1"};
        }
        // The store is closed before any listener call, so this task's cache is not used after
        // this point.
        offlineStore.close();
        AppHelper.removeLoader(context, loadingGif);

        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }

        // For app-endpoint calls, an error ends here with a toast and no listener call. baseUrl
        // requests still pass their result on, even when empty.
        if (!errorText.equals("") && !parameters.containsKey("baseUrl")) {
            Toast.makeText(context, "" + errorText, Toast.LENGTH_SHORT).show();
            return;
        }

        // Cached results are passed on exactly as stored: they skip decryption and the resultCode
        // check.
        if (fromCache) {
            listener.onResponse(result, actionName, stringData);
            return;
        }

        // Only app-endpoint replies are decrypted, and an empty reply, as after a failed call, is
        // left as it is.
        if (!parameters.containsKey("baseUrl")) {
            if (!result.isEmpty()) {
                result = encryptor.decrypt(result);
            }
        }

        // A resultCode of "2" logs the session out, shows a toast and suppresses the listener. A
        // reply that is not JSON, or that lacks resultCode or resultDesc, skips this check and
        // still reaches the listener.
        try {
            JSONObject jsonObject = new JSONObject(result);
            String resultCode = jsonObject.getString("resultCode");
            jsonObject.getString("resultDesc");

            if (resultCode.equals("2")) {
                session.logout();
                Toast.makeText(context, "لقد خرجت من النظام، يتوجب الدخول مرة اخرى"
                        , Toast.LENGTH_SHORT).show();
                return;
            }
        } catch (Exception e) {
        }

        // registerdeviceandroid and logout calls never notify the listener.
        if (!actionName.equals("registerdeviceandroid")
                && !actionName.equals("logout")) {

            listener.onResponse(result, actionName, stringData);
        }

    }
}
