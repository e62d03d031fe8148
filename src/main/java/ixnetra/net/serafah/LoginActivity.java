/*
 * Login screen that sends the typed username and password to the "checklogin" API, can start
 * fingerprint authentication, and runs an auto-advancing image slider fed by the "getslider" API.
 * Both requests go through ApiRequestTask with this activity as listener, and onResponse
 * dispatches on the API name. A successful login saves the session, stores device-encrypted
 * credentials in preferences and opens MainActivity. Slider data goes to showSlider, which sets
 * the pager adapter and starts a timer. Fingerprint setup calls initKeyStore before initCipher
 * because the cipher is initialised with the key that initKeyStore generates. The "isfinger" and
 * "lwpass" preferences decide whether fingerprint auth starts and whether a stored username
 * replaces the username field.
 */
package ixnetra.net.serafah;

import ixnetra.net.serafah.util.AesCipher;
import ixnetra.net.serafah.util.ApiRequestTask;
import ixnetra.net.serafah.util.AppHelper;
import ixnetra.net.serafah.util.FingerprintAuthCallback;
import ixnetra.net.serafah.util.ImagePagerAdapter;
import ixnetra.net.serafah.util.ResponseListener;
import ixnetra.net.serafah.util.SessionManager;
import ixnetra.net.serafah.util.SliderPageTransformer;
import ixnetra.net.serafah.util.SlowScroller;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.viewpager.widget.ViewPager;

import java.io.IOException;
import java.lang.reflect.Field;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements ResponseListener{

    /**
     * Created in initViews, so initViews must run before any method that reads or writes
     * preferences.
     */
    private SessionManager prefs;
    /**
     * Encrypts the username stored under "client_username" after login and decrypts it again in
     * initViews.
     */
    private AesCipher cryptoHelper;
    private TextView usernameLabel;

    private KeyStore keyStore;
    private KeyGenerator keyGenerator;

    private Cipher cipher;

    public EditText usernameInput;
    public EditText passwordInput;
    public ImageView fingerprintIcon;
    private FingerprintManager fingerprintManager;
    private KeyguardManager keyguardManager;
    private FingerprintManager.CryptoObject cryptoObject;

    private ViewPager sliderPager;
    /**
     * The next pager page the timer will show; showSlider resets it to 0.
     */
    private int sliderIndex=1;
    private Timer sliderTimer;
    /**
     * Slide records from the last getslider reply, or null before one arrives; SliderTask compares
     * sliderIndex against its size.
     */
    public ArrayList<HashMap<String,String>> sliderItems;

    /**
     * An empty, "0" or non-digit client id returns with no message, so a success reply with such
     * an id leaves the user on this screen. Otherwise the session is saved, the raw username and
     * password go to MainActivity as extras "un" and "up", and device-encrypted copies are stored
     * under the same preference keys.
     */
    private void onLoginSuccess(String clientId,String client_name,String trade_name,String token,String mobile){
        if(clientId.equals("") || clientId.equals("0") || !AppHelper.isDigitsOnly(clientId)){
            return;
        }
        Toast.makeText(LoginActivity.this,"تم الدخول",Toast.LENGTH_SHORT).show();
        new SessionManager(LoginActivity.this).saveLogin(clientId,client_name,trade_name,token,mobile);
        Intent intent=new Intent();
        intent.setClass(LoginActivity.this,MainActivity.class);
        intent.putExtra("un",usernameInput.getText().toString());
        intent.putExtra("up",passwordInput.getText().toString());
        String en_un=usernameInput.getText().toString();
        String en_up=passwordInput.getText().toString();
        en_un= AppHelper.encryptForDevice(en_un,LoginActivity.this);
        en_up=AppHelper.encryptForDevice(en_up,LoginActivity.this);
        prefs.putGeneralPref("un",en_un);
        prefs.putGeneralPref("up",en_up);
        startActivity(intent);
        LoginActivity.this.finish();
        return;
    }

    /**
     * Must run after setContentView because it looks up views, and it also creates prefs and
     * cryptoHelper for later methods.
     */
    private void initViews(){
        prefs =new SessionManager(this);
        cryptoHelper=new AesCipher();
        usernameInput=(EditText)findViewById(R.id.username);
        passwordInput=(EditText)findViewById(R.id.password);
        usernameLabel=(TextView)findViewById(R.id.txtshowun);
        fingerprintIcon=(ImageView)findViewById(R.id.imgprint);
        fingerprintIcon.setOnClickListener(new View.OnClickListener(){
        @Override
        public void onClick(View view) {
            onFingerprintClick();
        }
        });
        String login_wpass_key="lwpass";
        String lwpass=prefs.getGeneral(login_wpass_key);
        // When "lwpass" is "yes", the username field is hidden behind a label but still filled
        // with the decrypted stored username, so login sends it; showUsernameField undoes this.
        if(lwpass.equals("yes")){
            usernameLabel.setVisibility(View.VISIBLE);
            usernameInput.setVisibility(View.GONE);
            String client_username_key="client_username";
            String cn=prefs.getGeneral(client_username_key);
            cn=cryptoHelper.decrypt(cn);
            usernameInput.setText(cn);
        }
    }

    /**
     * Generates an AES key in AndroidKeyStore that requires user authentication, so a cipher built
     * on it is only usable through the fingerprint check; its CBC mode and PKCS7 padding must
     * match the transformation in initCipher.
     */
    private void initKeyStore() throws KeyInitException {
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            keyStore.load(null);
            keyGenerator.init(new
                    KeyGenParameterSpec.Builder("testkey", //Set the alias of the entry in Android KeyStore where the key will appear
                    // and be constrained (a secure container)
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT) //Set the operation(s) that this key can be used for
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7) //Set the padding to use when the key is used for encryption or decryption
                    .build());
            keyGenerator.generateKey();
        } catch (KeyStoreException
                | NoSuchAlgorithmException
                | NoSuchProviderException
                | InvalidAlgorithmParameterException
                | CertificateException
                | IOException exc) {
            exc.printStackTrace();
            // The caller only logs this and still calls initCipher, whose failure is caught there
            // and ends the attempt without a toast.
            throw new KeyInitException(exc);
        }
    }

    private class KeyInitException extends Exception{

        public KeyInitException(Exception exc) {
            super(exc);
        }
    }

    public void startFingerprintAuth(){
        // FingerprintManager only exists from API 23, so on older versions this method does
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            fingerprintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
            String msg="";
            // The checks run in a fixed order: hardware, permission, enrolled fingerprints, secure
            // lock screen. The first one that fails sets msg, which is shown as a toast at the
            // end.
            if(fingerprintManager==null || !fingerprintManager.isHardwareDetected()){
                msg="الجهاز لا يدعم البصمة";
            }else {
                int checkSelfPermission= ActivityCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT);
                if(checkSelfPermission!= PackageManager.PERMISSION_GRANTED)
                    msg="من فضلك امنح التطبيق صلاحية استخدام البصمة";
                else if(!fingerprintManager.hasEnrolledFingerprints())
                    msg="لا يوجد اعدادات للبصمة في الجهاز! الرجاء تسجيل البصمة في الجهاز وضبط الاعدادات";
                else if (!keyguardManager.isKeyguardSecure())
                    msg="من فضلك، قم باتاحة قفل الشاشة الامن للجهاز من الاعدادات";
                else {
                    try {
                        initKeyStore();
                    } catch (KeyInitException exc) {
                        exc.printStackTrace();
                    }
                    try {
                        // initCipher either returns true or throws, and a throw reaches the catch
                        // below, which returns silently.
                        if (initCipher()) {
                            String isfinger= prefs.getGeneral("isfinger");
                            if(isfinger.equals("1")){
                                // The icon appears only when "isfinger" is "1"; tapping it calls
                                // this method again.
                                fingerprintIcon.setVisibility(View.VISIBLE);
                            }
                            cryptoObject = new FingerprintManager.CryptoObject(cipher);
                        } else
                            return;
                        // FingerprintAuthCallback receives prefs and carries on the
                        // authentication; the return skips the toast, so this path shows no
                        // message here.
                        FingerprintAuthCallback helper = new FingerprintAuthCallback(this,prefs);
                        helper.authenticate(fingerprintManager, cryptoObject);
                        return;
                    }catch (Exception ex){
                        return;
                    }
                }
            }
            // Reached only when a check failed, so msg holds that check's message.
            Toast.makeText(LoginActivity.this,msg,Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs on the Timer's background thread, so the pager is only touched inside runOnUiThread.
     * With 3 slides the adapter has 4 pages: ticks show pages 0, 1, 2 and 3, and at index 4 (> 3)
     * it resets to 0 without moving, so one tick passes before the cycle restarts.
     */
    class SliderTask extends TimerTask{
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (sliderIndex > sliderItems.size()) {
                        sliderIndex = 0;
                    } else {
                        sliderPager.setCurrentItem(sliderIndex++);
                    }
                }
            });
        }
    }

    /**
     * duration is in seconds: startSlider(5) gives a 5000 ms period, and the first tick runs
     * immediately. Any running timer is cancelled first, so repeated calls do not stack timers.
     */
    public void startSlider(int duration){
        String viewPagerAttr="mScroller";
        sliderPager.setPageTransformer(true,new SliderPageTransformer());
        SlowScroller mScroller;
        // swap the pager's internal scroller through reflection
        try {
            // If the "mScroller" field is missing or inaccessible, the exceptions are ignored and
            // the pager keeps its own scroller.
            Field scroller = ViewPager.class.getDeclaredField(viewPagerAttr);
            scroller.setAccessible(true);
            mScroller=new SlowScroller(sliderPager.getContext());
            scroller.set(sliderPager,mScroller);
        } catch (NoSuchFieldException e) {
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        }
        if(sliderTimer!=null) sliderTimer.cancel();
        sliderTimer = new Timer();
        sliderTimer.scheduleAtFixedRate(new SliderTask(), 0, duration * 1000);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        AppHelper.setupActionBarWithButtons(this,"الدخول","");
        SessionManager pref = new SessionManager(this);
        initViews();
        // A second SessionManager reads the same "isfinger" flag that startFingerprintAuth checks
        // before showing the icon.
        String isfinger= pref.getGeneral("isfinger");
        if(isfinger.equals("1")) {
            startFingerprintAuth();
        }
        // sliderPager must be bound before loadSlider, because showSlider(null) sets its adapter
        // straight away.
        sliderPager =(ViewPager) findViewById(R.id.viewPager);
        loadSlider("1");
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops the timer thread so SliderTask stops posting page changes after the
        // activity is destroyed.
        if(sliderTimer!=null) sliderTimer.cancel();
        super.onDestroy();
    }

    public void showUsernameField(View button){
        usernameInput.setText("");
        usernameInput.setVisibility(View.VISIBLE);
        usernameLabel.setVisibility(View.GONE);
    }

    /**
     * Loads the keystore and fetches the "testkey" entry, so initKeyStore must have run first.
     * Every failure is rethrown as RuntimeException instead of returning false, so callers must
     * catch it.
     */
    public boolean initCipher() {
        try {
            cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (NoSuchAlgorithmException
                | NoSuchPaddingException e) {
            throw new RuntimeException("Failed to get Cipher", e);
        }

        try {
            keyStore.load(null);
            // AndroidKeyStore entries are fetched without a password, hence null.
            SecretKey key = (SecretKey) keyStore.getKey("testkey",
                    null);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return true;
        } catch (KeyStoreException
                | CertificateException
                | UnrecoverableKeyException
                | IOException
                | NoSuchAlgorithmException
                | InvalidKeyException e) {
            throw new RuntimeException("Failed to init Cipher", e);
        }
    }

    public void onFingerprintClick(){
        startFingerprintAuth();
    }

    public void gotoregister(View view){
        Intent intent=new Intent();
        intent.setClass(LoginActivity.this, RegisterActivity.class);
        startActivity(intent);
    }

    public void gotoresetpass(View view){
        Intent intent=new Intent();
        intent.setClass(LoginActivity.this, ResetPassActivity.class);
        startActivity(intent);
    }

    public void gotowakeels(View view){
        Intent intent=new Intent();
        intent.setClass(LoginActivity.this, WakeelsActivity.class);
        startActivity(intent);
    }

    /**
     * A null view hides both input fields, while a real button shows both again; this undoes the
     * hidden username field set up in initViews, though the label stays visible. An empty username
     * or password shows a dialog and sends nothing.
     */
    public void  login(View view){
        if(view==null) {
            passwordInput.setVisibility(View.GONE);
            usernameInput.setVisibility(View.GONE);
        }else{
            passwordInput.setVisibility(View.VISIBLE);
            usernameInput.setVisibility(View.VISIBLE);
        }
        String username=usernameInput.getText().toString();
        String password=passwordInput.getText().toString();
        if(username.equals("") || password.equals("")){
            AppHelper.showInfoDialog(this,"التحقق من الدخول","يجب كتابة اسم الدخول وكلمة السر");
            return;
        }
        LinkedHashMap<String,String> postData=new LinkedHashMap<>();
        postData.put("user",username);
        postData.put("password",password);
        // The posted fields are "user", "password" and a constant "isblackaction1" of "1".
        postData.put("isblackaction1","1");
        String[] params=AppHelper.pairToArray("checklogin","POST");
        ApiRequestTask apiRequestTask=new ApiRequestTask(this,postData,null,null,"checklogin");
        apiRequestTask.listener=this;
        apiRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,params);
    }

    public void privacypolicy(View view){
        // Opens AppHelper.baseUrl in whatever app handles web links.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.baseUrl));
        startActivity(browserIntent);
    }

    public void menu(View view){
        // The clicked view's tag becomes InfoActivity's "type" extra, so tag "terms" opens the
        // terms page; a view without a tag throws on toString.
        String type=view.getTag().toString();
        Intent intent=new Intent();
        intent.setClass(LoginActivity.this, InfoActivity.class);
        intent.putExtra("type",type);
        startActivity(intent);
    }

    @Override
    public void onResponse(String json,String apiName,String... extraData){
        try {
            JSONObject jsonObject=new JSONObject(json);
            String resultCode=jsonObject.getString("resultCode");
            String resultDesc=jsonObject.getString("resultDesc");
            if(resultCode.equals("0") ){
                // onLoginSuccess finishes the activity, but the lines after it still run in this
                // call and store the encrypted username that initViews reads back for the "lwpass"
                // flow. Any missing reply field throws and shows the generic error toast.
                if(apiName.equals("checklogin")){
                    String clientId=jsonObject.getString("client_id");
                    String clientName=jsonObject.getString("client_name");
                    String tradeName=jsonObject.getString("trade_name");
                    String token=jsonObject.getString("token");
                    String mobile=jsonObject.getString("mobile");
                    onLoginSuccess(clientId,clientName,tradeName,token,mobile);
                    String username=usernameInput.getText().toString();
                    String cn=cryptoHelper.encrypt(username);
                    String client_username_key="client_username";
                    prefs.putGeneralPref(client_username_key,cn);
                }else if(apiName.equals("getslider")){
                    ArrayList<HashMap<String,String>> slides=AppHelper.jsonDataToHashMaps(jsonObject);
                    showSlider(slides);
                }
            }else{
                // A failed login shows the server message in a dialog and copies it to the
                // clipboard; clipboard errors are swallowed, so the dialog still shows.
                if(apiName.equals("checklogin")){
                    AppHelper.showInfoDialog(this,"التحقق من الدخول",resultDesc);
                    // copy the error text so the user can share it
                    try {
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText(resultDesc, resultDesc);
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(LoginActivity.this, "تم النسخ", Toast.LENGTH_SHORT).show();
                    }catch (Exception ex){}
                }else {
                    Toast.makeText(LoginActivity.this, "" + resultDesc, Toast.LENGTH_SHORT).show();
                }
            }
        }catch (Exception ex){
            Toast.makeText(LoginActivity.this,""+"خطاء اثنا معالجة البيانات",Toast.LENGTH_SHORT).show();
        }
    }

    public void loadSlider(String isServer){
        // Clears the pager with an empty adapter before the request, so no stale slides remain
        // while the reply is pending.
        showSlider(null);
        LinkedHashMap<String,String> postData=new LinkedHashMap<>();
        // isServer is sent as the "isserver" field; onCreate passes "1".
        postData.put("isserver",isServer);
        String[] params=AppHelper.pairToArray("getslider","POST");
        ApiRequestTask apiRequestTask=new ApiRequestTask(this,postData,null,null,"getslider");
        apiRequestTask.listener=this;
        apiRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,params);

    }

    /**
     * Resets sliderIndex and stores the slides for SliderTask; an empty or null list only sets an
     * empty adapter and starts no timer.
     */
    public void showSlider(ArrayList<HashMap<String,String>> slides){
        sliderIndex=0;
        sliderItems=slides;
        String[] images;
        if(slides==null || slides.size()<=0){
            images=new String[]{};
            ImagePagerAdapter adapter=new ImagePagerAdapter(this,images);
            sliderPager.setAdapter(adapter);
        }else{
            ArrayList<String> paths=new ArrayList<>();
            // A blank entry sits at position 0 ahead of the slide paths, so 3 slides give 4 pager
            // pages, which matches the index bound used in SliderTask.
            paths.add("");
            for(int i=0;i<slides.size();i++){
                String imgPath=slides.get(i).get("path");
                String imgTitle=slides.get(i).get("title");
                paths.add(imgPath);
            }
            images=paths.toArray(new String[paths.size()]);
            ImagePagerAdapter adapter=new ImagePagerAdapter(this,images);
            sliderPager.setAdapter(adapter);
            // Restarts the timer with a 5-second period each time new slides arrive.
            startSlider(5);
        }

    }

}
