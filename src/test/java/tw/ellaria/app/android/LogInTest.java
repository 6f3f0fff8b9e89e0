/*
 * Drives the log-in activity under Robolectric against a local MflowServer that is started on a
 * fresh port before each test and stopped after it. Each test builds the activity, fills its URL,
 * e-mail and code fields, taps buttons and waits for the loading dialog to close. It then checks
 * views, toasts, saved preferences and the URL the WebView loaded. The server's codes map, keyed
 * by the activity's devicetoken, supplies the code that a mail would carry.
 */
package tw.ellaria.app.android;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;

import com.google.firebase.messaging.FirebaseMessaging;

import java.net.ServerSocket;

import mflow.MflowServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LogInTest {

    MflowServer server;
    String url;

    @Before
    public void startServer() throws Exception {
        // Port 0 makes the system pick a free port, so url is built from port() after the bind.
        // The accounts path is relative to the working directory.
        server = new MflowServer(0, "stubs/mflow/accounts.txt");
        url = "http://127.0.0.1:" + server.port();
    }

    @After
    public void stopServer() {
        // Stopping frees the port, so the next test's server starts empty, without this test's
        // codes.
        server.stop();
    }

    static Act_LogIn start() {
        // setup() takes the activity through create, start, resume and visible, so its views exist
        // and its start-up work has run.
        return Robolectric.buildActivity(Act_LogIn.class).setup().get();
    }

    /** Taps the button, then runs the main looper until the D_Loading it shows is dismissed. */
    static void tapAndWait(View button) throws InterruptedException {
        button.performClick();
        // If the click shows no dialog, this is null and the loop below does not run.
        Dialog loading = ShadowDialog.getLatestDialog();
        // There are at most 500 rounds of 10 ms, about five seconds. The loop ends early once the
        // dialog is dismissed; on timeout it returns quietly and the asserts that follow fail
        // instead.
        for (int i = 0; i < 500 && loading != null && loading.isShowing(); i++) {
            Thread.sleep(10);
            // Each idle runs what the main looper has queued, which can include the step that
            // dismisses the dialog. The sleep gives time between idles.
            shadowOf(getMainLooper()).idle();
        }
    }

    Act_LogIn sendEmail(String email) throws InterruptedException {
        Act_LogIn a = start();
        a.ET_Url.setText(url);
        a.ET_Email.setText(email);
        tapAndWait(a.Btn_Email);
        return a;
    }

    @Test
    public void startShowsFirstScreen() {
        // A fixed ANDROID_ID makes the device token predictable: "5a1e" is expected to become
        // "android_5a1e".
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5a1e");
        Act_LogIn a = start();
        assertEquals("android_5a1e", a.devicetoken);
        assertEquals("網址", a.TV_Url.getText().toString());
        assertEquals("發送驗證信", a.Btn_Email.getText().toString());
        assertEquals("ver 1.0", Act_LogIn.tv_versionCode.getText().toString());
        assertEquals(View.GONE, a.ET_Code.getVisibility());
        assertEquals(View.GONE, a.Btn_LogIn.getVisibility());
        assertEquals(View.GONE, a.rl_webView.getVisibility());
        // Only the first permission the activity requested at start is checked.
        assertTrue(shadowOf(a).getLastRequestedPermission().requestedPermissions[0].contains("EXTERNAL_STORAGE"));
    }

    @Test
    public void languageRelabelsScreen() {
        Act_LogIn a = start();
        // lan_int follows the server's Lang order of 0, 1 and 2, so 1 shows Simplified Chinese
        // labels.
        a.findViewById(R.id.RB_ChiCN).performClick();
        assertEquals(1, a.lan_int);
        assertEquals("发送验证信", a.Btn_Email.getText().toString());
        a.findViewById(R.id.RB_Eng).performClick();
        assertEquals(2, a.lan_int);
        assertEquals("Send e-mail", a.Btn_Email.getText().toString());
        assertEquals("Verification code", a.TV_Code.getText().toString());
    }

    @Test
    public void sendEmailThenReEnter() throws Exception {
        // The '&' would split the form body unless the app encodes it, and the test expects the
        // server to accept this address.
        Act_LogIn a = sendEmail("dev&ops@mail.example");
        assertEquals(View.VISIBLE, a.ET_Code.getVisibility());
        assertEquals(View.VISIBLE, a.Btn_LogIn.getVisibility());
        assertEquals(View.GONE, a.Btn_Email.getVisibility());
        assertFalse(a.ET_Url.isEnabled());
        assertFalse(a.ET_Email.isEnabled());

        // A code is typed here so the last check can show that re-entering clears it.
        a.ET_Code.setText("123");
        a.Btn_ReEmail.performClick();
        assertEquals(View.GONE, a.ET_Code.getVisibility());
        assertEquals(View.GONE, a.Btn_LogIn.getVisibility());
        assertEquals(View.VISIBLE, a.Btn_Email.getVisibility());
        assertTrue(a.ET_Url.isEnabled());
        assertTrue(a.ET_Email.isEnabled());
        assertEquals("", a.ET_Code.getText().toString());
    }

    @Test
    public void logInWithMailedCodeOpensWebView() throws Exception {
        Act_LogIn a = sendEmail("alice@mail.example");
        // The server stores one code for each devicetoken and replaces it on every Apply, so this
        // is the code from the request just sent.
        a.ET_Code.setText(server.codes.get(a.devicetoken));
        tapAndWait(a.Btn_LogIn);

        assertTrue(ShadowToast.showedToast("驗證成功"));
        assertTrue(FirebaseMessaging.getInstance().topics.contains("alice_topic"));
        assertEquals("alice_topic", All.preference.getString(All.S_TopicToken, ""));
        String menu = url + "/BPM/Menu";
        // The server builds Url_WebView from the request's Host header, so it keeps url's host and
        // port.
        assertEquals(menu, All.preference.getString(All.S_WebView_Url, ""));
        assertEquals(View.VISIBLE, a.rl_webView.getVisibility());
        WebView page = (WebView) a.rl_webView.getChildAt(0);
        // The page URL gets "?to=" and the device token appended, for example
        // ".../BPM/Menu?to=android_5a1e".
        assertEquals(menu + "?to=" + a.devicetoken, shadowOf(page).getLastLoadedUrl());
    }

    /** A returning user: a saved TopicToken and Url_WebView, then the app started. */
    static ActivityController<Act_LogIn> startReturning(String menu) {
        // commit() writes synchronously, so both values are stored before the activity is built
        // and reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences("preFile", Context.MODE_PRIVATE).edit()
                .putString(All.S_TopicToken, "alice_topic").putString(All.S_WebView_Url, menu).commit();
        // The controller is returned rather than the activity, so callers can also recreate the
        // activity.
        return Robolectric.buildActivity(Act_LogIn.class).setup();
    }

    @Test
    public void returningUserOpensWebViewAtStart() {
        Act_LogIn a = startReturning(url + "/BPM/Menu").get();
        assertEquals(View.VISIBLE, a.rl_webView.getVisibility());
        WebView page = (WebView) a.rl_webView.getChildAt(0);
        assertEquals(url + "/BPM/Menu?to=" + a.devicetoken, shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void errorPaths() throws Exception {
        // An unknown e-mail: the server's Msg, in the language chosen on the screen.
        Act_LogIn a = start();
        a.findViewById(R.id.RB_Eng).performClick();
        a.ET_Url.setText(url);
        a.ET_Email.setText("nobody@mail.example");
        tapAndWait(a.Btn_Email);
        // The server picks Msg by the Lang sent with the request, so choosing English gives "No
        // such account".
        assertEquals("No such account", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, a.ET_Code.getVisibility());

        // A URL where nothing answers.
        int closed;
        // Binding port 0 and closing the socket at once leaves a port with no listener, so
        // connecting to it fails.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        a = start();
        a.ET_Url.setText("http://127.0.0.1:" + closed);
        a.ET_Email.setText("alice@mail.example");
        tapAndWait(a.Btn_Email);
        // A new activity starts on the default language, so the message is in Traditional Chinese.
        assertEquals("網址無效", ShadowToast.getTextOfLatestToast());

        // A wrong code: VerifyFail, and no Register request (no new D_Loading).
        a = sendEmail("alice@mail.example");
        // This is the loading dialog of the Apply request, kept to compare against after the wrong
        // code.
        Dialog applyLoading = ShadowDialog.getLatestDialog();
        // Appending "0" makes seven digits, which cannot match the six-digit code.
        a.ET_Code.setText(server.codes.get(a.devicetoken) + "0");
        a.Btn_LogIn.performClick();
        assertEquals("驗證碼錯誤", ShadowToast.getTextOfLatestToast());
        // If no new dialog appeared, no Register request was started.
        assertSame(applyLoading, ShadowDialog.getLatestDialog());
        // Without the screen's check, the server still refuses the code typed.
        Act_LogIn client = a;
        // The new listener calls Register directly, skipping the screen's own comparison of the
        // code.
        a.Btn_LogIn.setOnClickListener(v -> client.Register());
        tapAndWait(a.Btn_LogIn);
        // An empty TopicToken shows that the refused registration saved nothing.
        assertEquals("", All.preference.getString(All.S_TopicToken, ""));
    }
}
