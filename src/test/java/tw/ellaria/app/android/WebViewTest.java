package tw.ellaria.app.android;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Robolectric's WebView loads no pages: the tests play the pages' part through MyWebView's clients. */
@RunWith(RobolectricTestRunner.class)
public class WebViewTest {

    static final String MENU = "http://127.0.0.1:8080/BPM/Menu";

    ActivityController<Act_LogIn> controller;
    Act_LogIn a;
    WebView page;

    /** A returning user: the app opens its WebView at start. */
    @Before
    public void openWebView() {
        controller = LogInTest.startReturning(MENU);
        a = controller.get();
        page = (WebView) a.rl_webView.getChildAt(0);
    }

    /** The page opens a new window at url; the app stacks a MyWebView for it. */
    WebView popUp(WebView opener, String url) {
        WebView.WebViewTransport transport = opener.new WebViewTransport();
        Message msg = Message.obtain(new Handler(getMainLooper()), 0, transport);
        assertTrue(shadowOf(opener).getWebChromeClient().onCreateWindow(opener, false, true, msg));
        WebView popUp = transport.getWebView();
        popUp.loadUrl(url);
        return popUp;
    }

    static void moveTo(WebView view, String url) {
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
        view.loadUrl(url);
    }

    @Test
    public void backButton() {
        moveTo(page, MENU + "/Index");
        assertEquals(View.GONE, Act_LogIn.tv_versionCode.getVisibility());
        assertEquals(View.GONE, a.rl_back.getVisibility());

        // A form in a pop-up: the back button removes it and reloads the page beneath.
        moveTo(popUp(page, "about:blank"), "http://127.0.0.1:8080/BPM/Form/Edit?id=1");
        assertEquals(View.VISIBLE, a.rl_back.getVisibility());
        a.rl_back.performClick();
        assertEquals(1, a.rl_webView.getChildCount());
        assertEquals(View.GONE, a.rl_back.getVisibility());
        assertEquals(1, shadowOf(page).getReloadInvocations());

        // A page beneath that matches a no-reload pattern keeps its state.
        moveTo(page, MENU + "/FlexibleView?id=2");
        moveTo(popUp(page, "about:blank"), "http://127.0.0.1:8080/BPM/Form/Edit?id=2");
        a.rl_back.performClick();
        assertEquals(1, a.rl_webView.getChildCount());
        assertEquals(1, shadowOf(page).getReloadInvocations());

        // A form in the only page: the back button keeps that page.
        moveTo(page, "http://127.0.0.1:8080/BPM/Form/Edit?id=5");
        a.rl_back.performClick();
        assertSame(page, a.rl_webView.getChildAt(0));
    }

    @Test
    public void popUpWindows() {
        WebView popUp = popUp(page, "http://127.0.0.1:8080/BPM/Form/Close");
        assertTrue(popUp instanceof MyWebView);
        assertSame(popUp, a.rl_webView.getChildAt(1));
        shadowOf(popUp).getWebChromeClient().onCloseWindow(popUp);
        assertEquals(1, a.rl_webView.getChildCount());
        assertEquals(1, shadowOf(page).getReloadInvocations());

        popUp = popUp(page, "http://127.0.0.1:8080/BPM/Form/Edit?id=3");
        shadowOf(popUp).getWebChromeClient().onCloseWindow(popUp);
        assertEquals(1, a.rl_webView.getChildCount());
        assertEquals(1, shadowOf(page).getReloadInvocations());
    }

    /** Plays the system WebView's part, which Robolectric lacks, in reading a picked file. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ShadowFileChooserParams {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            return resultCode == Activity.RESULT_OK && data != null ? new Uri[]{data.getData()} : null;
        }
    }

    /** The page's file input asks for a file; the user taps a button of the app's dialog. */
    ShadowActivity.IntentForResult choose(ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams params, int button) {
        assertTrue(shadowOf(page).getWebChromeClient().onShowFileChooser(page, callback, params));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
        return shadowOf(a).getNextStartedActivityForResult();
    }

    @Test
    @Config(shadows = ShadowFileChooserParams.class)
    public void fileUpload() {
        Uri[][] received = new Uri[1][];
        ValueCallback<Uri[]> callback = uris -> received[0] = uris;
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };

        // camera: the photo's MediaStore Uri goes back on result 300.
        ShadowActivity.IntentForResult capture = choose(callback, params, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(Act_LogIn.REQUEST_CAMERA, capture.requestCode);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        assertNotNull(a.photoUri);
        assertEquals(a.photoUri, capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        a.onActivityResult(Act_LogIn.REQUEST_CAMERA, Activity.RESULT_OK, null);
        assertEquals(a.photoUri, received[0][0]);
        assertNull(a.uploadMessage);

        // dismissed without a choice: the page's input gets null.
        assertTrue(shadowOf(page).getWebChromeClient().onShowFileChooser(page, callback, params));
        ShadowAlertDialog.getLatestDialog().cancel();
        shadowOf(getMainLooper()).idle();
        assertNull(received[0]);

        // gallery: the page's own intent, and the picked file on result 100.
        ShadowActivity.IntentForResult pick = choose(callback, params, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Act_LogIn.REQUEST_SELECT_FILE, pick.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/42");
        a.onActivityResult(Act_LogIn.REQUEST_SELECT_FILE, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, received[0][0]);
        assertNull(a.uploadMessage);

        // camera cancelled: no photo goes back.
        choose(callback, params, DialogInterface.BUTTON_NEUTRAL);
        a.onActivityResult(Act_LogIn.REQUEST_CAMERA, Activity.RESULT_CANCELED, null);
        assertNull(received[0]);
    }

    /** Robolectric's WebView saves its history under fixed keys, as the system WebView does. */
    @Test
    public void pageStateSurvivesRecreation() {
        page.loadUrl(MENU + "/Index");
        shadowOf(page).pushEntryToHistory(MENU + "/Index");
        WebView popUp = popUp(page, "http://127.0.0.1:8080/BPM/Form/Edit?id=4");
        shadowOf(popUp).pushEntryToHistory("http://127.0.0.1:8080/BPM/Form/Edit?id=4");

        controller.recreate();
        Act_LogIn again = controller.get();
        assertEquals(MENU + "/Index", ((WebView) again.rl_webView.getChildAt(0)).getUrl());
    }
}
