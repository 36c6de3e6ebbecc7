/*
 * Connects the game's MainActivity to Android services. The constructor reads app meta-data,
 * locale, device and screen size once, and keeps a per-install ID in the default shared
 * preferences. The class also offers typed preference helpers, browser and store links, and PNG
 * export of a pixel buffer to the media store. Score submission runs as a chain: showNameDialog
 * stores the scores and shows a name prompt, its OK button calls send, send builds a checksummed
 * URL for connect, and connect's background HTTP GET sets send_state and shows a result dialog. UI
 * work is posted through the handler that the constructor creates.
 */
package jp.belnevan.stickranger;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class SystemManager {
    /**
     * Dialog labels for the score flow. Each JA/EN pair is chosen by lang_ja: JA when the default
     * locale language is Japanese, EN otherwise.
     */
    private static final String AV_SND_TITLE_JA="ワールドランキング";
    private static final String AV_CMP_TITLE_JA="おくりました";
    private static final String AV_CMP_MESSAGE_JA="ランキングをみますか？";
    private static final String AV_CMP_OK_JA="みる";
    private static final String AV_CMP_NG_JA="やめる";
    private static final String AV_ERR_TITLE_JA="ワールドランキング";
    private static final String AV_ERR_MESSAGE_JA="通信エラー";
    private static final String AV_ERR_OK_JA="とじる";
    private static final String AV_SND_OK_JA="おくる";
    private static final String AV_SND_NG_JA="やめる";
    private static final String AV_SND_TITLE_EN="Leaderboard";
    private static final String AV_CMP_TITLE_EN="Submitted";
    private static final String AV_CMP_MESSAGE_EN="View Leaderboard?";
    private static final String AV_CMP_OK_EN="View";
    private static final String AV_CMP_NG_EN="Cancel";
    private static final String AV_ERR_TITLE_EN="Leaderboard";
    private static final String AV_ERR_MESSAGE_EN="Submit failed";
    private static final String AV_ERR_OK_EN="Close";
    private static final String AV_SND_OK_EN="Submit";
    private static final String AV_SND_NG_EN="Cancel";

    private MainActivity activity;
    private Context context;
    /**
     * Bound to the looper of the thread that ran the constructor. Every Runnable below runs there,
     * including dialogs, toasts and activity starts.
     */
    private Handler handler;
    /**
     * Replaced with a new view each time the name dialog is built, and read afterwards by the OK
     * handler.
     */
    private EditText edtInput;
	
	
    public void web(){
        handler.post(new Runnable(){
            public void run(){
		
		Intent intent = null;

		if(digitalgene){
		    String url=String.format("http://publisher.example/app.php?g=%d&lang=%s&p=%s",app_num,lang_ja?"ja":"en",amazon?"amazon":"google");
		    intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
		}
		else
		if(belnevan){
		    intent = new Intent(Intent.ACTION_VIEW,Uri.parse(lang_ja?"http://developer.example/m/":"http://developer.example/en/m/"));
		}

		// 開始.
		activity.startActivity(intent);
            }
	});
    }
	
    public void web2(final String url_str){
        handler.post(new Runnable(){
            public void run(){
                Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url_str));
                // 開始.
                activity.startActivity(intent);
            }
	});
    }
	
    public void showReview(){
	handler.post(new Runnable(){
	    public void run(){
		String appPackage=activity.getPackageName();
		
		Intent intent=new Intent(Intent.ACTION_VIEW,
					 Uri.parse((amazon?"amzn://apps/android?p=":"market://details?id=")+appPackage));

		activity.startActivity(intent);
	    }
	});
    }

    /**
     * The load helpers read the default shared preferences and return def when the key is absent.
     */
    public int loadInt(final String key,final int def){
	SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(context);
	return sp.getInt(key,def);
    }
	
    public float loadFloat(final String key,final float def){
	SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(context);
	return sp.getFloat(key,def);
    }

    public boolean loadBool(final String key,final boolean def){
	SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(context);
	return sp.getBoolean(key,def);
    }
	
    public String loadString(final String key,final String def){
	SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(context);
	return sp.getString(key,def);
    }

    /**
     * The save helpers use apply, which updates memory at once and writes to disk in the
     * background, so the load helpers see the value immediately.
     */
    public void saveInt(final String key,final int val){
	SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(context);
	SharedPreferences.Editor e=sp.edit();
	e.putInt(key,val);
	e.apply();
    }

    public void saveFloat(final String key,final float val){
	SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(context);
	SharedPreferences.Editor e=sp.edit();
	e.putFloat(key,val);
	e.apply();
    }
	
    public void saveBool(final String key,final boolean val){
	SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(context);
	SharedPreferences.Editor e=sp.edit();
	e.putBoolean(key,val);
	e.apply();
    }

    public void saveString(final String key,final String val){
	SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(context);
	SharedPreferences.Editor e=sp.edit();
	e.putString(key,val);
	e.apply();
    }
    /**
     * Called from the constructor, so send_name is "name" until a player has entered one.
     */
    private void load(){
	SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(context);
	send_name=sp.getString("send_name","name");
    }

    /**
     * Uses commit, so the name is on disk when this returns, unlike the apply-based helpers.
     */
    public void save(){
	SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(context);
	SharedPreferences.Editor e=sp.edit();
	e.putString("send_name",send_name);
	e.commit();
    }

    // uidの生成.
    // 26+26+10=62進数.
    private String CreateID(String uid_){
	// Returns uid_ unchanged when it passes the check, otherwise a new ID. A valid ID is ten
	// characters from the 62-symbol table: eight data characters, then two check characters
	// derived from their table indices. Example: eight 'b' (index 1) give sum0=8 and sum1=8; the
	// check steps add 1 and 0, then sum0, so sum1=17. The check characters are then ENC[8]='i' and
	// ENC[17]='r', giving "bbbbbbbbir".
	byte ENC[]="abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".getBytes();
	int ENC_LEN=ENC.length;
	boolean create=false;

	// チェック.
	if((uid_==null)||(uid_.length()!=10)){
	    create=true;
	}
	else{
	    int sum0=0;
	    int sum1=0;
	    byte uid_char[]=uid_.getBytes();
	    // Finds the table index of each of the first eight characters. A character not in the
	    // table leaves j at ENC_LEN and forces a new ID. sum0 adds the indices; sum1 adds each
	    // index's upper and lower three-bit groups.
	    for(int i=0;i<8;i++){
		int j;
		for(j=0;j<ENC_LEN;j++){
		    if(uid_char[i]==ENC[j])break;
		}
		if(j>=ENC_LEN){
		    create=true;
		    break;
		}
		sum0+=j;
		sum1+=(j>>3)&7;
		sum1+=j&7;
	    }
	    if(!create){
		// チェックsum.
		sum1+=(sum0%62)>>3&7;
		sum1+=sum0%62&7;

		// チェック文字.
		sum1+=sum0;
		// Both check characters must match what the generator would write for these eight data
		// characters. Any mismatch, such as one changed data character, yields a new ID.
		if((uid_char[8]!=ENC[sum0%ENC_LEN])||(uid_char[9]!=ENC[sum1%ENC_LEN])) create=true;
	    }
	}

	// Splits a random UUID into eight 16-bit pieces, each 0..65535 because of the mask, and
	// reduces each modulo 62 to a table index. The check characters are computed the same way as
	// in the validation branch, so the result passes this check on the next start.
	if(create){
	    UUID uuid = UUID.randomUUID();
	    long h64=uuid.getMostSignificantBits();
	    long l64=uuid.getLeastSignificantBits();
			
	    int r16bit[]={(int)(l64&0xffff),(int)(l64>>16&0xffff),(int)(l64>>32&0xffff),(int)(l64>>48&0xffff),(int)(h64&0xffff),(int)(h64>>16&0xffff),(int)(h64>>32&0xffff),(int)(h64>>48&0xffff)};
	    byte enc[]=new byte[10];
	    int sum0=0;
	    int sum1=0;
	    for(int i=0;i<8;i++){
		int r=r16bit[i]%ENC_LEN;
		sum0+=r;
		sum1+=(r>>3)&7;
		sum1+=r&7;
		enc[i]=ENC[r];
	    }
	    // チェックsum.
	    sum1+=(sum0%62)>>3&7;
	    sum1+=sum0%62&7;
	    // チェック文字.
	    sum1+=sum0;
	    enc[8]=ENC[sum0%ENC_LEN];
	    enc[9]=ENC[sum1%ENC_LEN];
	    uid_=new String(enc);
	}
	return uid_;
    }

    // uidの生成2 (base64).
    private String CreateID2(String uid_){
	// Looser variant: any ten characters from the 64-symbol ENC_CHK table, which adds '-' and '_',
	// are kept, and no check characters are tested. New IDs are generated exactly as in CreateID
	// from the 62-symbol ENC_GEN, so they also satisfy CreateID's checksum.
	byte ENC_CHK[]="abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-_".getBytes();
	byte ENC_GEN[]="abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".getBytes();
	int ENC_CHK_LEN=ENC_CHK.length;
	int ENC_GEN_LEN=ENC_GEN.length;
	boolean create=false;

	// チェック.
	if((uid_==null)||(uid_.length()!=10)){
	    create=true;
	}
	else {
	    byte uid_char[]=uid_.getBytes();
	    for(int i=0;i<uid_.length();i++){
		int j;
		for(j=0;j<ENC_CHK_LEN;j++){
		    if(uid_char[i]==ENC_CHK[j])break;
		}
		if(j>=ENC_CHK_LEN){
		    create=true;
		    break;
		}
	    }
	}

	if(create){
	    UUID uuid = UUID.randomUUID();
	    long h64=uuid.getMostSignificantBits();
	    long l64=uuid.getLeastSignificantBits();
			
	    int r16bit[]={(int)(l64&0xffff),(int)(l64>>16&0xffff),(int)(l64>>32&0xffff),(int)(l64>>48&0xffff),(int)(h64&0xffff),(int)(h64>>16&0xffff),(int)(h64>>32&0xffff),(int)(h64>>48&0xffff)};
	    byte enc[]=new byte[10];
	    int sum0=0;
	    int sum1=0;
	    for(int i=0;i<8;i++){
		int r=r16bit[i]%ENC_GEN_LEN;
		sum0+=r;
		sum1+=(r>>3)&7;
		sum1+=r&7;
		enc[i]=ENC_GEN[r];
	    }
	    // チェックsum.
	    sum1+=(sum0%62)>>3&7;
	    sum1+=sum0%62&7;
	    // チェック文字.
	    sum1+=sum0;
	    enc[8]=ENC_GEN[sum0%ENC_GEN_LEN];
	    enc[9]=ENC_GEN[sum1%ENC_GEN_LEN];
	    uid_=new String(enc);
	}
	return uid_;
    }
	
    //ランキングURL.
    public String getWebRankingURL(final int stage) {
	// Adds send_stage_offset, so with an offset of 128 stage 3 becomes 131. send applies the same
	// shift. The method returns an empty string when neither package flag is set.
	int stg=stage+send_stage_offset;
	// Milliseconds divided by 1024 and kept to 24 bits, so the n parameter changes about once a
	// second.
	int dummy=(int)(System.currentTimeMillis()>>10&0xffffff);
	String uid_url="";

	if(digitalgene){
	    // %03d pads app_num to three digits in the script name; for example, 7 gives rank007.php.
	    uid_url=String.format("http://publisher.example/r/rank%03d.php?g=%d&s=%d&u=%s&l=%d&t=1&n=%d&p=%s",app_num,app_num,stg,uid,lang_ja?1:0,dummy,amazon?"amazon":"google");
	}
	else
	if(belnevan){
	    // b joins uid, version code and country code with no separators. send builds the same b
	    // value.
	    uid_url=lang_ja?"http://developer.example/m/ranking.php?a="+
		app_num+"&b="+
		uid+app_ver+country_code+"&c="+
		stg+"&d="+
		"0":
		"http://developer.example/en/m/ranking.php?a="+
		app_num+"&b="+
		uid+app_ver+country_code+"&c="+
		stg+"&d="+
		"0";
	}
	
	return uid_url;
    }

    /**
     * Shows the toast directly when on the main looper's thread. From any other thread it re-posts
     * itself through handler and runs the same check there.
     */
    private void ToastShow(final String msg){
	if(Thread.currentThread().equals(context.getMainLooper().getThread())){
	    Toast toast=Toast.makeText(activity,msg,Toast.LENGTH_LONG);
	    toast.show();
	}
	else{
            handler.post(new Runnable(){
                public void run(){
                    ToastShow(msg);
                }
	    });
	}
    }
	
    //写真保存.
    public int	 photo_state=0;
    /**
     * photo_state is 2 while saving, 1 once the PNG is written, and -1 if inserting the media row
     * or writing fails. buf must hold width*height*4 ARGB_8888 bytes from its current position.
     * The toast reports the result in the locale's language.
     */
    public void savePhoto(ByteBuffer buf,int width,int height){
	photo_state=2;
	Bitmap bitmap=Bitmap.createBitmap(width,height,Bitmap.Config.ARGB_8888);
	boolean result=false;
	bitmap.copyPixelsFromBuffer(buf);
	ContentResolver resolver=context.getContentResolver();
	try{
	    ContentValues values=new ContentValues();
            values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/png");
            values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
            // The inserted row supplies the content URI that the PNG is streamed into. DATE_TAKEN
            // is set to the current time.
            Uri uri=resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            try (BufferedOutputStream out=new BufferedOutputStream(resolver.openOutputStream(uri))) {
                // PNG is lossless, so the quality value 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
                out.close();
		result=true;
		photo_state=1;
            }
            catch(IOException e) {
		photo_state=-1;
	    }
        }
	catch(Exception e) {
	    photo_state=-1;
        }
	ToastShow(result?lang_ja?"写真を保存しました":"Succeeded.":lang_ja?"保存に失敗しました":"Failed.");
    }

    /**
     * Public fields set once in the constructor from meta-data, package info, locale, build and
     * display.
     */
    public int app_num;
    public final boolean amazon;
    public int app_ver;
    public String app_ver_str;
    public final String country_code;
    public final String language_code;
    public final boolean lang_ja;
    public final float inch;
    public final boolean kindle;
    public final String package_name;
    public final boolean digitalgene;
    public final boolean belnevan;
    public String uid;
    /**
     * 0 when WR_COMMON is true, 128 otherwise. It is added to every stage before the stage leaves
     * the device.
     */
    private final int send_stage_offset;

    /**
     * Must run on a thread with a looper, because new Handler() binds to it. The activity's window
     * is also read here for the screen size.
     */
    public SystemManager(MainActivity activity_){
	activity=activity_;
	context=activity_.getApplicationContext();
		
	handler=new Handler();
		
	ApplicationInfo appliInfo = null;
	try {
	    appliInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
	} catch (PackageManager.NameNotFoundException e) {
	}
	Bundle data=appliInfo.metaData;
	app_num=data.getInt("APP_ID");
	amazon=data.getBoolean("AMAZON");
	send_stage_offset=data.getBoolean("WR_COMMON")?0:128;

	PackageManager packageManager = context.getPackageManager();
	try {
	    PackageInfo info = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
	    app_ver = info.versionCode;
	    app_ver_str = info.versionName;
	} catch (PackageManager.NameNotFoundException e) {
	}
	country_code=Locale.getDefault().getCountry();
	language_code=Locale.getDefault().getLanguage();
	// True only when the default locale's language is Japanese; every other language gets the
	// English text.
	lang_ja=(Locale.JAPANESE.getLanguage().equals(Locale.getDefault().getLanguage()));
		
	// Matches "Kindle" in three spellings within PRODUCT or MODEL. Other case mixes are not
	// detected.
	if ((Build.PRODUCT.indexOf("Kindle") != -1)
	    ||(Build.PRODUCT.indexOf("kindle") != -1)
	    ||(Build.PRODUCT.indexOf("KINDLE") != -1)
	    ||(Build.MODEL.indexOf("Kindle") != -1)
	    ||(Build.MODEL.indexOf("kindle") != -1)
	    ||(Build.MODEL.indexOf("KINDLE") != -1)) kindle = true;
	else kindle = false;
		
	package_name=context.getPackageName();
	// Prefix tests use indexOf==0. These two flags choose the URL sets in web, getWebRankingURL
	// and send. If neither matches, getWebRankingURL returns an empty string and send makes no
	// request.
	digitalgene=package_name.indexOf("com.digitalgene")==0;
	belnevan=package_name.indexOf("jp.belnevan")==0||package_name.indexOf("catshot.app")==0;
		
	// 画面サイズを取得.
	DisplayMetrics  disp=new DisplayMetrics();
	activity.getWindowManager().getDefaultDisplay().getMetrics(disp);
	// Physical size is pixels divided by dpi. For example, 1080 px and 1920 px at 400 dpi give 2.7
	// and 4.8 inches, so inch, the diagonal, is about 5.51.
	float inch_w=disp.widthPixels/disp.xdpi;
	float inch_h=disp.heightPixels/disp.ydpi;
	inch=(float)Math.sqrt(inch_w*inch_w+inch_h*inch_h);
	load();
		
	// UID_TYPE 1 selects the checksummed CreateID; any other value selects the looser CreateID2.
	// Both receive "" when no ID is stored and then generate one.
	boolean sys_uid_new=data.getInt("UID_TYPE")==1;
		
	SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(context);
	uid=sys_uid_new?CreateID(sp.getString("uid","")):CreateID2(sp.getString("uid",""));
		
	// uid更新.
	if(!uid.equals(sp.getString("uid",""))){
	    SharedPreferences.Editor e=sp.edit();
	    e.putString("uid",uid);
	    e.commit();
	}
	DebugLog.Log("APP_ID:"+app_num+" VER="+app_ver_str+"("+app_ver+") "+country_code+"-"+language_code);
    }
    private int send_stage;
    private int send_v0,send_v1,send_v2,send_v3;
    private String show_msg;
    /**
     * 0 when idle or reset, 2 while the request is in flight, 1 after HTTP 200, -1 on failure.
     * Read by polling getSendState.
     */
    private int send_state;
    public String send_name;
    public int getSendState(){
	return send_state;
    }
	
    public void resetSendState(){
	send_state=0;
    }
	
    //スコアランキング
    public void showNameDialog(final int stage,final int v0,final int v1,final int v2,final int v3,final String msg) {
	// Stores the stage and the four scores in fields because the dialog's OK handler calls send
	// later, after this method has returned. A second call before then overwrites them.
	send_state=0;
		
	send_stage=stage;
	send_v0=v0;
	send_v1=v1;
	send_v2=v2;
	send_v3=v3;
	show_msg=msg;
		
	handler.post(new Runnable(){
	    public void run(){
		edtInput=new EditText(context);
		edtInput.setInputType(InputType.TYPE_CLASS_TEXT);
		edtInput.setText(send_name,TextView.BufferType.NORMAL);
		edtInput.setHint(lang_ja?"名前をいれてください":"Your name here.");
				
		// Limits the name to 20 characters.
		InputFilter[] inputFilter={
		    new InputFilter.LengthFilter(20)
		};
		edtInput.setFilters(inputFilter);
				
		AlertDialog.Builder alertDialogBuilder=new AlertDialog.Builder(activity);
		alertDialogBuilder.setTitle(lang_ja?AV_SND_TITLE_JA:AV_SND_TITLE_EN);
		alertDialogBuilder.setMessage(show_msg);
		alertDialogBuilder.setView(edtInput);
		// YESというラベルのボタンを設定.
		alertDialogBuilder.setPositiveButton((lang_ja?AV_SND_OK_JA:AV_SND_OK_EN),
						     new DialogInterface.OnClickListener() {
							 public void onClick(DialogInterface dialog, int which){
							     // エディットテキストの値を取得.
							     try{
								 // An empty entry is submitted as "name".
								 if(edtInput.getText().toString().equals("")){
								     edtInput.setText("name");
								 }
								 // Replaces ',' with '.', '%' and '\\' with '/', and tab with a
								 // space. The result goes into send_name, which the dialog shows
								 // next time. It is saved to preferences only by save.
								 send_name=new String(edtInput.getText().toString().getBytes("UTF-8")).replace(',', '.').replace('%', '/').replace('\t',' ').replace('\\','/');	
							     }
							     catch(UnsupportedEncodingException e) {
							     }
							     // Runs on the handler thread. send starts the background request
							     // through connect.
							     send();
							 }
						     });
		// NOというラベルのボタンを設定.
		alertDialogBuilder.setNegativeButton((lang_ja?AV_SND_NG_JA:AV_SND_NG_EN),
						     new DialogInterface.OnClickListener() {
							 // Cancel leaves send_state at 0, so a poller sees no submission.
							 public void onClick(DialogInterface dialog, int which){
							 }
						     });
		// ダイアログボックスの生成と起動.
		AlertDialog alertDialog=alertDialogBuilder.create();
		alertDialog.show();
	    }
	});
    }
	
    private void send(){
	// Uses the same offset as getWebRankingURL. r is a random value from 0 to 255; it is sent with
	// the request and mixed into the check value c.
	int stage=send_stage+send_stage_offset;
		
	int r=(int)(Math.random()*256);
	int c=0;
		
	if(digitalgene){
	    // The two branches differ only in the constant, 9 or 13. If neither flag is set, c stays 0
	    // and no request is made.
	    c=app_num*13+9+stage*11+send_v0+send_v1*3+send_v2*7+send_v3*8+r;
	}
	else if(belnevan){
	    c=app_num*13+13+stage*11+send_v0+send_v1*3+send_v2*7+send_v3*8+r;
	}
				
	// Each step adds ((1<<(c&15))^c)>>2 plus one field, because << binds tighter than ^. Example:
	// with c=5 the shift gives 32, 32^5=37, and 37>>2=9, so c becomes 14+app_num. int overflow
	// wraps around.
	c+=((1<<(c&15)^c)>>2)+app_num;
	c+=((1<<(c&15)^c)>>2)+stage;
	c+=((1<<(c&15)^c)>>2)+send_v0;
	c+=((1<<(c&15)^c)>>2)+send_v1;
	c+=((1<<(c&15)^c)>>2)+send_v2;
	c+=((1<<(c&15)^c)>>2)+send_v3;
	String encoded=null;
	try{
	    // Percent-encodes the name for the query string. Java always supports UTF-8, so the catch
	    // is not reached in practice.
	    encoded=URLEncoder.encode(send_name,"UTF-8");
	} catch(UnsupportedEncodingException e){
	}
	if(digitalgene){
	    connect(
		    "http://publisher.example/r/send_week.php?a="+r+"&b="+c+
		    "&c="+uid+
		    "&d="+encoded+
		    "&e="+app_num+
		    "&f="+stage+
		    "&g="+send_v0+
		    "&h="+send_v1+
		    "&i="+send_v2+
		    "&j="+send_v3);
	}
	else if(belnevan){
	    // Parameter letters carry different fields than in the other branch: here a is app_num and
	    // b is the uid+version+country string.
	    connect(
		    "http://developer.example/score/mobile_rank2.php?a="+
		    app_num+"&b="+
		    uid+app_ver+country_code+"&c="+
		    encoded+"&d="+
		    stage+"&e="+
		    send_v0+"&f="+
		    send_v1+"&g="+
		    send_v2+"&h="+
		    send_v3+"&i="+
		    c+"&j="+r);
	}
    }
	
    private void connect(final String url_string){
	// Marks the request as in flight before the task starts, so a poller does not see 0 between
	// this call and the result.
	send_state=2;
		
	AsyncTask<String,Void,String> task=new AsyncTask<String,Void,String>() {
		@Override
		protected String doInBackground(String... params){
		    // Runs off the UI thread. Any exception, including the one thrown for a non-200
		    // status, leaves result null. The finally block shuts down the client's connections in
		    // every case.
		    String result=null;
		    HttpClient httpclient=new DefaultHttpClient();
		    try {
			HttpGet httpget = new HttpGet(params[0]);
			HttpResponse response = httpclient.execute(httpget);
			if(response.getStatusLine().getStatusCode()!=200){
			    throw new Exception("");
			}
			result=EntityUtils.toString(response.getEntity());
		    }
		    catch(Exception e){
		    }
		    finally{
			httpclient.getConnectionManager().shutdown();
		    }
		    return result;
		}
		@Override
		protected void onPostExecute(String result){
		    // onPostExecute runs on the UI thread. A null result becomes -1 and any body, even an
		    // empty one, becomes 1.
		    send_state=(result==null)?-1:1;
		    
		    handler.post(new Runnable(){
			    public void run(){
				if(send_state==1){
				    new AlertDialog.Builder(activity)
					.setTitle(lang_ja?AV_CMP_TITLE_JA:AV_CMP_TITLE_EN)
					.setMessage(lang_ja?AV_CMP_MESSAGE_JA:AV_CMP_MESSAGE_EN)
					.setNegativeButton((lang_ja?AV_CMP_NG_JA:AV_CMP_NG_EN),null)
					.setPositiveButton((lang_ja?AV_CMP_OK_JA:AV_CMP_OK_EN),new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which) {
						    // Passes the stage as the game supplied it, without send_stage_offset.
						    activity.web_showRanking(send_stage,true);
						}
					    })
					.show();
				}
				else{
				    new AlertDialog.Builder(activity)
					.setTitle(lang_ja?AV_ERR_TITLE_JA:AV_ERR_TITLE_EN)
					.setMessage(lang_ja?AV_ERR_MESSAGE_JA:AV_ERR_MESSAGE_EN)
					.setPositiveButton((lang_ja?AV_ERR_OK_JA:AV_ERR_OK_EN),null)
					.show();
				}
			    }
			});
		}
	    };
	// The URL reaches doInBackground as params[0].
	task.execute(url_string);
    }
}
