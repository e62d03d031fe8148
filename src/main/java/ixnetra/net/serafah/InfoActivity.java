/*
 * Shows one informational page whose content depends on the "type" string extra in the launching
 * intent. onCreate reads that type and either fills the page locally or calls loadSiteInfo.
 * Locally, "dev" shows a developer string resource and image, and "update" shows a clickable store
 * message. loadSiteInfo posts a "getsiteinfo" request through ApiRequestTask with this activity as
 * listener. onResponse parses the reply into a list of maps and passes it to showInfo, which picks
 * the field named after the type and appends it as a text row. The type field is the state shared
 * between onCreate and the later callback.
 */
package ixnetra.net.serafah;

import ixnetra.net.serafah.util.ApiRequestTask;
import ixnetra.net.serafah.util.AppHelper;
import ixnetra.net.serafah.util.ResponseListener;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONObject;

public class InfoActivity extends AppCompatActivity implements ResponseListener {
    /**
     * Set in onCreate before any request starts, so showInfo can read it when the server reply
     * arrives.
     */
    private String type="";
    private LinearLayout infoContainer;
    private ImageView logoImage;
    private ImageView devImage;
    private TextView updateText;

    /**
     * infoContainer must already be bound by onCreate, or addView fails with a
     * NullPointerException.
     */
    private void addTextRow(String text) {

        TextView txtRow=new TextView(this);
        txtRow.setText(text);
        txtRow.setBackgroundResource(R.drawable.txtlines);
        txtRow.setPadding(10, 25, 10, 25);
        txtRow.setGravity(Gravity.CENTER);
        txtRow.setTextColor(Color.parseColor("#000000"));
        infoContainer.addView(txtRow);

    }

    public void loadSiteInfo(){
        LinkedHashMap<String,String> postData=new LinkedHashMap<>();
        // The API name also comes back as apiName in onResponse, which dispatches on it; the post
        // map stays empty because this request sends no fields.
        String[] params=AppHelper.pairToArray("getsiteinfo","POST");
        ApiRequestTask apiRequestTask=new ApiRequestTask(this,postData,null,null,"getsiteinfo");
        apiRequestTask.listener=this;
        // The thread pool executor lets this request run alongside other AsyncTasks instead of
        // queueing behind them on the serial default executor.
        apiRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,params);
    }

    @Override
    public void onResponse(String json,String apiName,String... extraData){
        try {
            JSONObject jsonObject=new JSONObject(json);
            // getString throws if either key is absent, which lands in the catch below and shows
            // the generic processing-error toast.
            String resultCode=jsonObject.getString("resultCode");
            String resultDesc=jsonObject.getString("resultDesc");
            // Only result code "0" counts as success; any other code shows the server's resultDesc
            // as a toast.
            if(resultCode.equals("0") ){
                if(apiName.equals("getsiteinfo")){
                    ArrayList<LinkedHashMap<String,Object>> dataList= AppHelper.jsonDataToLinkedMaps(jsonObject);
                    showInfo(dataList);
                }
            }else{
                Toast.makeText(InfoActivity.this,""+resultDesc,Toast.LENGTH_SHORT).show();
            }
        }catch (Exception ex){
            Toast.makeText(InfoActivity.this,""+"خطاء اثنا معالجة البيانات",Toast.LENGTH_SHORT).show();
        }
    }

    public void showInfo(ArrayList<LinkedHashMap<String,Object>> dataList){
        // A null or empty list shows a "no data found" toast and leaves the page blank.
        if(dataList==null || dataList.size()<=0){
            Toast.makeText(this,""+"لم يتم العثور على بيانات",Toast.LENGTH_SHORT).show();
            return;
        }
        String dataKey="";
        if(type==null)
            return;
        // Only the first record is read; for example, with type "bank" the action bar gets the
        // transfer-info title and the record's "bank" value becomes the single text row.
        LinkedHashMap<String,Object> data=dataList.get(0);
        if(type.equals("terms")){
            AppHelper.setupActionBarWithButtons(this,"الشروط","");
            dataKey="terms";
        }else if(type.equals("info")){
            AppHelper.setupActionBarWithButtons(this,"التعليمات","");
            dataKey="info";
        }else if(type.equals("contact")){
            AppHelper.setupActionBarWithButtons(this,"بيانات التواصل","");
            dataKey="contact";
        }else if(type.equals("bank")){
            AppHelper.setupActionBarWithButtons(this,"معلومات التحويل","");
            dataKey="bank";
        } else
            return;
        // If the record has no such key, data.get returns null and toString throws; when called
        // from onResponse this ends in the generic error toast.
        addTextRow(data.get(dataKey).toString());
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
        InfoActivity.this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        // getExtras() is null when the activity is started without extras, so every caller must
        // pass "type"; LoginActivity.menu passes it from the clicked view's tag.
        type=getIntent().getExtras().getString("type");
        // A generic title is set first; showInfo replaces it once the server data arrives.
        AppHelper.setupActionBarWithButtons(this,"البيانات","");
        infoContainer=(LinearLayout)findViewById(R.id.lindetail);
        logoImage=(ImageView)findViewById(R.id.imglogo);
        devImage=(ImageView)findViewById(R.id.imgdev);
        updateText=(TextView) findViewById(R.id.txtupdate);
        if(type.equals("dev")){
            logoImage.setVisibility(View.GONE);
            devImage.setVisibility(View.VISIBLE);
            AppHelper.setupActionBarWithButtons(this,"برمجة وتطوير","");
            addTextRow(getResources().getString(R.string.developer));
        }else if(type.equals("update")){
            // The message ends with a tap-to-open-store line and the version code from AppHelper.
            String updateMsg="يمكنك الذهاب للمتجر لتحديث التطبيق والحصول على ميزات واضافات جديدة تسهل من الاستخدام وتحسن الاداء، والتمتع بالخدمات الجديدة التي يتم اضافتها";
            updateMsg+=" انقر هنا للذهاب للمتجر"+"\n";
            updateMsg+="\n  اصدار التطبيق  "+AppHelper.getVersionCode(this);
            updateText.setText(updateMsg);
            updateText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String appId="ixnetra.net.serafah";
                    Intent intent=new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id="+appId));
                    startActivity(intent);
                }
            });
            updateText.setVisibility(View.VISIBLE);
        }else{
            // Every other type shows the logo and fetches its text from the server.
            logoImage.setVisibility(View.VISIBLE);
            devImage.setVisibility(View.GONE);
            loadSiteInfo();
        }
    }
}
