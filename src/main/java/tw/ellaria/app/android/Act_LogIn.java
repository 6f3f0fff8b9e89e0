/*
 * Drives a login screen that binds a device to a server and then shows that server's web page. The
 * typed URL and email go to the Apply endpoint, whose JSON reply fills Code, Token_Topic and
 * WebView_Url. The typed code must match Code before Register is posted, and only a successful FCM
 * topic subscription in login stores the topic and URL in All.preference and opens the WebView. On
 * later starts TopicToken_Check finds the stored topic and opens the WebView at once. lan_int
 * picks the entry of every localized string, and onActivityResult hands picked files or camera
 * photos to uploadMessage.
 */
package tw.ellaria.app.android;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

import org.json.JSONObject;

public class Act_LogIn extends AppCompatActivity {

    /**
     * When true, SetUI pre-fills the email and URL fields with test values.
     */
    boolean isDev = false;
    Button Btn_Email;
    Button Btn_ReEmail;
    Button Btn_LogIn;
    EditText ET_Email;
    EditText ET_Url;
    EditText ET_Code;
    RadioGroup RG_Lan;
    Spinner SP_Lan;

    TextView TV_BorG;
    TextView TV_Url;
    TextView TV_Email;
    TextView TV_Code;

    ArrayList<WebView> al_webView = new ArrayList<>();

    public RelativeLayout rl_all;
    public RelativeLayout rl_back;
    public RelativeLayout rl_webView;

    public ProgressBar mWebLoadingProgressBar;

    Context CT = this;
    String tag = All.tag;
    /**
     * Verification code returned by a successful Apply call; it stays empty until then, which
     * Btn_LogIn treats as "no code requested yet".
     */
    String Code = "";
    /**
     * FCM topic name from the Apply reply; login subscribes to it and saves it under
     * All.S_TopicToken.
     */
    String Token_Topic = "";
    /**
     * Page address from the Apply reply; WebView_Open replaces it with the stored value before
     * loading.
     */
    String WebView_Url = "";

    /**
     * Built once in onCreate and sent to both endpoints, and appended to the WebView URL as the
     * "to" parameter.
     */
    String devicetoken = "";
    String DeviceMachine = "";

    /**
     * Static handle to the latest created instance, set at the start of onCreate.
     */
    static Act_LogIn now;

    Button btn_test;
    public static TextView tv_versionCode;
    private static final int PM_EXSW = 1200;
    private static final int PM_EXSR = 1300;

    /**
     * Set to true in onResume; MyFirebaseMessagingService reads it to decide whether to post a
     * notification.
     */
    static boolean Running;

    /**
     * Index into every localized string array: 0, 1 or 2 for the three language radio buttons, and
     * also sent as "Lang" to Apply.
     */
    int lan_int = 0;

    /**
     * WebView file-chooser callback; onActivityResult passes it the chosen Uris and then clears it
     * so it is answered once.
     */
    public ValueCallback<Uri[]> uploadMessage;
    public static final int REQUEST_SELECT_FILE = 100;
    public final static int FILECHOOSER_RESULTCODE = 1;
    public static final int REQUEST_CAMERA = 300;
    private final static int MY_CAMERA_REQUEST_CODE = 200;
    /**
     * Content Uri that Test creates for the camera to write into; onActivityResult returns it when
     * the capture succeeds.
     */
    Uri photoUri;

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stored first so other classes can reach this instance while the rest of setup runs.
        now = this;

        // Below Android O the hardware serial is used, otherwise the per-app ANDROID_ID; either
        // way the value is prefixed with "android_".
        devicetoken = "android_" + (Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? android.os.Build.SERIAL : Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));


        setContentView(R.layout.act_login);
        // All.Init must run before TopicToken_Check, because that method reads All.preference.
        All.Init(CT);
        // SetUI must come before SetAction, since the listeners are attached to the views it looks
        // up.
        SetUI();
        SetAction();
        // Called after the views are bound, so a stored topic can open the WebView over the login
        // form right away.
        TopicToken_Check();
        PMS();
    }

    /**
     * Joins manufacturer and model with a space, for example "maker model"; each part falls back
     * to "NA" on its own if reading it throws.
     */
    String getDeviceMachine() {
        String r = "NA";
        try {
            String m = "NA";
            String b = "NA";
            try {
                b = Build.MANUFACTURER;
            } catch (Exception err) {
            }
            try {
                m = Build.MODEL;
            } catch (Exception err) {
            }
            r = b + " " + m;
        } catch (Exception err) {
        }
        return r;
    }

    /**
     * Starts from the SDK level as text, such as "28", and replaces it with the release name once
     * the app's own package info is found. Only if that lookup fails does the numeric value
     * remain.
     */
    String getOSVersion() {
        String r = "NA";
        try {
            r = "" + Build.VERSION.SDK_INT;
        } catch (Exception err) {
        }

        try {
            getPackageManager().getPackageInfo(getPackageName(), 0);
            r = Build.VERSION.RELEASE;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return r;
    }

    /**
     * Launches the camera to write a JPEG into a new MediaStore row titled with the current time.
     * The result arrives as REQUEST_CAMERA, where photoUri, not the returned intent, becomes the
     * answer.
     */
    void Test() {
        Intent c = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        c.putExtra("mime_type", "image/jpeg");
        String timeStamp = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date());
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, timeStamp);
        photoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        c.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        startActivityForResult(c, REQUEST_CAMERA);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(tag, "09161902_2 OnResume=>");
        Running = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(tag, "09161902_3 OnPause");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(tag, "09161902_4 OnStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(tag, "09161902_5 onDestroy");
    }

    void SetUI() {
        Btn_Email = findViewById(R.id.Btn_Email);
        Btn_ReEmail = findViewById(R.id.Btn_ReEmail);
        Btn_LogIn = findViewById(R.id.Btn_LogIn);

        ET_Email = findViewById(R.id.ET_Email);
        ET_Url = findViewById(R.id.ET_Url);
        ET_Code = findViewById(R.id.ET_Code);
        RG_Lan = findViewById(R.id.RG_Lan);
        SP_Lan = findViewById(R.id.SP_Lan);

        TV_BorG = findViewById(R.id.TV_BorG);
        TV_Url = findViewById(R.id.TV_Url);
        TV_Email = findViewById(R.id.TV_Email);
        TV_Code = findViewById(R.id.TV_Code);
        tv_versionCode = findViewById(R.id.tv_versionCode);

        btn_test = findViewById(R.id.btn_test);

        rl_back = findViewById(R.id.rl_back);
        rl_all = findViewById(R.id.rl_all);
        rl_webView = findViewById(R.id.rl_webView);

        // Starts in the email-entry state: the code row, re-email button, and test button stay
        // hidden until Apply succeeds.
        TV_Code.setVisibility(View.GONE);
        ET_Code.setVisibility(View.GONE);
        Btn_ReEmail.setVisibility(View.GONE);
        TV_BorG.setVisibility(View.GONE);
        btn_test.setVisibility(View.GONE);

        if (isDev) {
            ET_Email.setText("tester@mail.example");
            ET_Url.setText("http://webtest.example");
        }

        // The checked-change listener is not attached yet, so this call fires nothing; lan_int
        // keeps its initial 0, which matches this button.
        RG_Lan.check(R.id.RB_ChiTW);
        Lan_UpdateUI();


        try {
            // Shows versionName as "ver x"; if the lookup fails, the label keeps its layout text.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String v = pInfo.versionName;
            tv_versionCode.setText("ver " + v);

        } catch (Exception err) {

        }
    }

    void SetAction() {
        // Returns the form to the email-entry state, re-enabling URL and email and hiding and
        // clearing the code input.
        Btn_ReEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ET_Url.setVisibility(View.VISIBLE);
                ET_Email.setVisibility(View.VISIBLE);
                Btn_Email.setVisibility(View.VISIBLE);

                TV_Code.setVisibility(View.GONE);
                ET_Code.setVisibility(View.GONE);
                ET_Code.setText("");
                Btn_LogIn.setVisibility(View.GONE);
                Btn_ReEmail.setVisibility(View.GONE);

                ET_Email.setEnabled(true);
                ET_Email.setFocusable(true);

                ET_Url.setEnabled(true);
                ET_Url.setFocusable(true);

                ET_Email.requestFocus();
            }
        });
        Btn_Email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Both values are lowercased before use, and the endpoint path is appended
                // straight to the typed URL, with no separator added.
                String Url = ET_Url.getText().toString().toLowerCase();
                String Email = ET_Email.getText().toString().toLowerCase();
                String r = "" + (new Random()).nextInt();

                Post p = new Post(CT, Url + "/MFLOWAPI/API/Mobile/Apply");
                p.AddField("Email", Email);
                p.AddField("Lang", lan_int + "");
                p.AddField("devicetoken", devicetoken);
                p.AddField("random", r);

                p.AddField("DeviceMachine", getDeviceMachine());
                p.AddField("OSVersion", getOSVersion());

                // The loading dialog is dismissed first thing in OnFinish, so it closes on
                // success, failure and parse errors alike.
                final D_Loading d_loading = new D_Loading(CT);
                d_loading.show();

                p.SetPostListener(new Post.PostListener() {
                    @Override
                    public void OnFinish(String data) {

                        try {
                            d_loading.dismiss();
                            // A reply that is not JSON, or lacks Result, or on success lacks Code,
                            // the topic key or the URL key, lands in the catch and shows
                            // InvalidUrl.
                            JSONObject j = new JSONObject(data);
                            boolean result = j.getBoolean("Result");
                            if (result) {
                                ET_Code.setVisibility(View.VISIBLE);
                                TV_Code.setVisibility(View.VISIBLE);
                                Btn_Email.setVisibility(View.GONE);
                                Btn_LogIn.setVisibility(View.VISIBLE);
                                Btn_ReEmail.setVisibility(View.VISIBLE);
                                // Locks URL and email so the code is checked against the same
                                // address Register will use.
                                ET_Email.setEnabled(false);
                                ET_Url.setEnabled(false);
                                Code = j.getString("Code");
                                Token_Topic = j.getString(All.S_TopicToken);

                                WebView_Url = j.getString(All.S_WebView_Url);

                            } else {
                                String Msg = j.getString("Msg");
                                Toast.makeText(CT, Msg, Toast.LENGTH_SHORT).show();
                            }

                        } catch (Exception err) {
                            All.Show(lan_get(R.array.InvalidUrl), CT);
                            Log.d(tag, "1205=>" + err.toString());

                        }
                    }
                });
                p.GO();
            }
        });

        Btn_LogIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Compares the trimmed input with the code from Apply; an empty Code means Apply
                // never succeeded, so an error code is shown instead.
                if (!Code.equals("")) {
                    if (ET_Code.getText().toString().trim().equals(Code)) {
                        Register();
                    } else {
                        All.Show(lan_get(R.array.VerifyFail), CT);
                    }
                } else {
                    All.Show(lan_get(R.array.ErrorsCode) + "0917_1032", CT);
                }
            }
        });
        RG_Lan.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Starts from the raw view id and then maps each known button id to 0, 1 or 2, so
                // lan_get can index the string arrays with it.
                lan_int = i;
                if (i == R.id.RB_ChiTW) {
                    lan_int = 0;
                }
                if (i == R.id.RB_ChiCN) {
                    lan_int = 1;
                }
                if (i == R.id.RB_Eng) {
                    lan_int = 2;
                }
                Log.d(tag, "2050=>" + lan_int);
                Lan_UpdateUI();
            }
        });
    }

    /**
     * Posts devicetoken and the trimmed code to the Register endpoint under the same typed URL. A
     * true Result moves on to login, a false one shows the server's Msg, and every path closes the
     * loading dialog.
     */
    void Register() {
        String Url = ET_Url.getText().toString().toLowerCase();
        String r = "" + (new Random()).nextInt();
        {
            Post p = new Post(CT, Url + "/MFLOWAPI/API/Mobile/Register");
            p.AddField("devicetoken", devicetoken);
            p.AddField("validatecode", ET_Code.getText().toString().trim());
            p.AddField("random", r);
            final D_Loading d_loading = new D_Loading(CT);
            d_loading.show();
            p.SetPostListener(new Post.PostListener() {
                @Override
                public void OnFinish(String data) {
                    try {
                        JSONObject j = new JSONObject(data);
                        Boolean result = j.getBoolean("Result");
                        if (result) {
                            login();
                            d_loading.dismiss();
                        } else {
                            d_loading.dismiss();
                            String Msg = j.getString("Msg");
                            Toast.makeText(CT, Msg, Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception err) {
                        d_loading.dismiss();
                        Log.d(All.tag, "1503=>" + err.toString());
                    }
                }
            });
            p.GO();
        }
    }

    /**
     * Subscribes to the topic from Apply. Only a successful subscription stores the topic and URL
     * and opens the WebView, so TopicToken_Check skips the form on the next start only after
     * success.
     */
    void login() {
        All.Show(lan_get(R.array.VerifyOK), CT);
        FirebaseMessaging.getInstance().subscribeToTopic(Token_Topic)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        try {
                            String msg = "fcm subscribe ok";
                            if (!task.isSuccessful()) {
                                msg = "fail";
                            } else {
                                // Topic and URL are stored before WebView_Open, which reads the
                                // URL back from preferences rather than from the field.
                                All.preference.edit().putString(All.S_TopicToken, Token_Topic).apply();
                                All.preference.edit().putString(All.S_WebView_Url, WebView_Url).apply();
                                WebView_Open();
                            }

                            Log.d(All.tag, msg);
                            Toast.makeText(Act_LogIn.this, msg, Toast.LENGTH_SHORT).show();

                        } catch (Exception err) {
                            All.Show(lan_get(R.array.ErrorsCode) + "0917_1031", CT);
                        }

                    }
                });
    }

    /**
     * An empty or absent stored topic leaves the login form in place; any stored value opens the
     * WebView with the stored URL.
     */
    void TopicToken_Check() {
        try {
            String token = All.preference.getString(All.S_TopicToken, "");
            if (token.equals("")) {
                Log.d(tag, "Token not Exist");
            } else {
                Log.d(tag, "Token Exist=>" + token);
                WebView_Open();
            }
        } catch (Exception err) {
            All.Show(lan_get(R.array.ErrorsCode) + "0917_1033", CT);
        }
    }

    /**
     * Reloads the URL from preferences, attaches a new MyWebView to rl_webView, and loads it with
     * the device id added. For example, a stored "U" loads "U?to=android_<id>".
     */
    void WebView_Open() {
        rl_webView.setVisibility(View.VISIBLE);
        try {
            WebView_Url = All.preference.getString(All.S_WebView_Url, "");
            MyWebView wv = new MyWebView(CT, rl_webView);
            // Cache is cleared on every open, so the page is fetched fresh each time.
            wv.clearCache(true);
            wv.loadUrl(WebView_Url + "?to=" + devicetoken);
        } catch (Exception err) {
            All.Show(lan_get(R.array.ErrorsCode) + "2125", CT);
            Log.d(All.tag, "2125=>" + err.toString());
        }
    }

    /**
     * Asks for camera, write-storage and read-storage access one by one, each under its own
     * request code (200, 1200, 1300), only for those not yet granted.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    void PMS() {
        if (checkSelfPermission(android.Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{android.Manifest.permission.CAMERA},
                    MY_CAMERA_REQUEST_CODE);
        }
        if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    PM_EXSW);
        }
        if (checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
                    PM_EXSR);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            // Each child of rl_webView is assumed to be a WebView and is saved under "WebView"
            // plus its index, such as "WebView0"; a child of another type throws and is logged.
            for (int i = 0; i < rl_webView.getChildCount(); i++) {
                WebView w = (WebView) rl_webView.getChildAt(i);
                // Each page saves under the same keys, so each gets a Bundle of its own.
                Bundle state = new Bundle();
                w.saveState(state);
                outState.putBundle("WebView" + i, state);
            }
        } catch (Exception err) {
            Log.d(All.tag, "0008_1=>" + err.toString());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        try {
            // Pairs bundles with WebViews by the same index, so only children already present at
            // restore time get their state back.
            for (int i = 0; i < rl_webView.getChildCount(); i++) {
                WebView w = (WebView) rl_webView.getChildAt(i);
                w.restoreState(savedInstanceState.getBundle("WebView" + i));
            }
        } catch (Exception err) {
            Log.d(All.tag, "0008_2=>" + err.toString());
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == FILECHOOSER_RESULTCODE) {

        } else if (requestCode == REQUEST_SELECT_FILE) {
            Log.d(tag, "1114-2");
            if (uploadMessage == null) {
                return;
            }
            // parseResult turns the chooser's result code and intent into the Uri array the
            // WebView expects, which is null when nothing was chosen.
            uploadMessage.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            uploadMessage = null;

        } else if (requestCode == REQUEST_CAMERA) {
            try {
                Log.d(tag, "1114-3=>" + data);
                Log.d(tag, "1114-4=>" + photoUri);
                // The camera wrote into photoUri, so success returns that single Uri and any other
                // result code returns null; exceptions here are only logged.
                Uri[] results = resultCode == RESULT_OK ? new Uri[]{photoUri} : null;
                uploadMessage.onReceiveValue(results);
                uploadMessage = null;
            } catch (Exception err) {
                Log.d(tag, "1114-err=>" + err.toString());
            }
        }
    }

    /**
     * Resolves which activity would open a web link, then starts that same component with
     * ACTION_MAIN, so the browser opens at its main screen rather than at a page.
     */
    void resumeBrowser() {
        PackageManager packages = getPackageManager();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.google.com"));
        ActivityInfo info = intent.resolveActivityInfo(packages, 0);
        Intent intent1 = new Intent(Intent.ACTION_MAIN);
        intent1.setClassName(info.packageName, info.name);
        startActivity(intent1);
    }


    /**
     * Relabels the buttons and captions from the current lan_int; it is called after each language
     * change.
     */
    void Lan_UpdateUI() {
        Btn_Email.setText(lan_get(R.array.EmailSend));
        TV_Code.setText(lan_get(R.array.VerifyCode));
        Btn_LogIn.setText(lan_get(R.array.Login));
        Btn_ReEmail.setText(lan_get(R.array.ReEmail));
        TV_Url.setText(lan_get(R.array.URL));
        TV_Email.setText(lan_get(R.array.Email));
    }

    String lan_get(int id) {
        // Every string array used here needs at least three entries, since lan_int can be 2; for
        // example, lan_int 1 returns the second entry.
        return getResources().getStringArray(id)[lan_int];
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

}
