/*
 * Holds static state shared across the app: the log tag, preference key names, and the
 * SharedPreferences opened by Init, which must run before preference is used.
 */
package tw.ellaria.app.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

public class All {

    static Context CT;
    static SharedPreferences preference;
    static String tag = "Snail";
    static String S_TopicToken = "TopicToken";
    static String S_WebView_Url = "Url_WebView";

    static void Init(Context ct) {
        CT = ct;
        preference = CT.getSharedPreferences("preFile",
                Context.MODE_PRIVATE);
    }

    static void Show(String msg, Context CT) {
        Toast.makeText(CT, msg, Toast.LENGTH_SHORT).show();
    }
}
