/*
 * A WebView that stacks pages inside a RelativeLayout: each page opened as a new window becomes a
 * new MyWebView added on top, and the back control in Act_LogIn.now pops the topmost child and
 * reloads the one beneath. The constructor sets zoom, JavaScript, DOM storage and multiple-window
 * support, then attaches a WebViewClient for back handling and a WebChromeClient for files and
 * windows. For a file input, the page's callback is stored in the Act_LogIn context's
 * uploadMessage, and a dialog offers gallery or camera through startActivityForResult. Closing a
 * window removes and destroys this view, and reloads the newly exposed page for two URL patterns.
 */
package tw.ellaria.app.android;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MyWebView extends android.webkit.WebView {

    /**
     * Gives the anonymous clients a handle on this view, so onCloseWindow can remove and destroy
     * the view it belongs to.
     */
    WebView myWebView = this;

    public MyWebView(final Context context, final RelativeLayout rl_webView) {

        super(context);
        getSettings().setLoadWithOverviewMode(true);
        getSettings().setUseWideViewPort(true);
        getSettings().setSupportZoom(true);

        getSettings().setBuiltInZoomControls(true);

        setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        // Children keep opening order, so the last child of rl_webView is always treated as the
        // visible page by the back handler and onCloseWindow.
        rl_webView.addView(this);

        this.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {

                Log.d(All.tag, "1147=>" + url);
                Log.d(All.tag, "1623=>" + rl_webView.getChildCount());

                if (url.contains("BPM/Menu")) Act_LogIn.tv_versionCode.setVisibility(GONE);


                // Back is shown for form or flowchart URLs, or once at least two pages are
                // stacked; each such navigation replaces the click listener, and the captured url
                // is used only for logging.
                if (url.contains("/Form/") || url.contains("/flowchart.aspx") || rl_webView.getChildCount() >= 2) {

                    Act_LogIn.now.rl_back.setVisibility(View.VISIBLE);
                    Act_LogIn.now.rl_back.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // The back control hides itself on every click and is shown again only
                            // for a FormDesigner page below.
                            v.setVisibility(View.GONE);
                            Log.d(All.tag, "0128=>" + url + " " + rl_webView.getChildCount());
                            // The topmost child is removed unless it is the only page, and the
                            // last child is then the visible page.
                            View view = rl_webView.getChildAt(rl_webView.getChildCount() - 1);//要delete的
                            if (rl_webView.getChildCount() > 1) {
                                rl_webView.removeView(view);
                                ((WebView) view).destroy();
                            }
                            // With children [A, B], B is removed and destroyed and A becomes
                            // topWebView; with only [A], nothing is removed and A itself is
                            // checked for reload.
                            WebView topWebView = (WebView) rl_webView.getChildAt(rl_webView.getChildCount() - 1);
                            // The reload is skipped if any of these three URL checks is true, so a
                            // single match is enough to keep the page as it is.
                            List<Boolean> noReload = new ArrayList<>();
                            noReload.add(topWebView.getUrl().contains("BPM/Menu/FlexibleView"));
                            noReload.add(topWebView.getUrl().contains("FormUse?formGUID"));
                            noReload.add(topWebView.getUrl().contains("/Menu/ViewFormData"));

                            if (!noReload.contains(true))
                                topWebView.reload();

                            if (topWebView.getUrl().contains("/FormDesigner")) Act_LogIn.now.rl_back.setVisibility(View.VISIBLE);

                            Log.d(All.tag, "0422=>" + topWebView.getUrl());

                        }
                    });
                }
                // Returning false lets the WebView load the URL itself; this method only adjusts
                // the back control.
                return false;
            }
        });

        //設定是否要讓JavaScript執行
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);

        getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Together with the setting above, this makes pages that open new windows reach
        // onCreateWindow instead of loading in place.
        getSettings().setSupportMultipleWindows(true);

        setWebChromeClient(new WebChromeClient() {
            @Override
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, final WebChromeClient.FileChooserParams fileChooserParams) {
                Act_LogIn parentCtx = (Act_LogIn) context;

                // A callback left from an earlier chooser is answered with null before being
                // replaced, so each callback gets exactly one answer here.
                if (parentCtx.uploadMessage != null) {
                    parentCtx.uploadMessage.onReceiveValue(null);
                    parentCtx.uploadMessage = null;
                }

                // Kept on the activity so the callback stays reachable after the dialog and the
                // started activity return.
                parentCtx.uploadMessage = filePathCallback;

                Log.d(All.tag, "1114-0=>" + parentCtx.uploadMessage);

                Log.d(All.tag, "1132-1");
                AlertDialog.Builder builder = new AlertDialog.Builder(parentCtx);
                builder
                        .setMessage("select file from")
                        .setPositiveButton(
                                "gallery",
                                new android.content.DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // createIntent builds the picker intent from the file
                                        // input's own parameters.
                                        Intent intent = fileChooserParams.createIntent();
                                        getFile(intent);
                                    }

                                }
                        )
                        .setNeutralButton(
                                "camera",
                                new android.content.DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                        intent.putExtra("mime_type", "image/jpeg");
                                        // The timestamp becomes the title of a new MediaStore
                                        // image row; insert returns the Uri the camera writes to,
                                        // kept in photoUri for the result step.
                                        String timeStamp = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date());
                                        ContentValues values = new ContentValues();
                                        values.put(MediaStore.Images.Media.TITLE, timeStamp);
                                        parentCtx.photoUri = parentCtx.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                                        intent.putExtra(MediaStore.EXTRA_OUTPUT, parentCtx.photoUri);


                                        parentCtx.startActivityForResult(intent, Act_LogIn.REQUEST_CAMERA);


                                    }
                                }
                        );


                // Dismissed without a choice, the page's file input is answered with null.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        parentCtx.uploadMessage.onReceiveValue(null);
                        parentCtx.uploadMessage = null;
                    }
                });
                builder.create();
                builder.show();
                // Returning true tells the WebView the app owns the chooser and will deliver a
                // result to the callback.
                return true;
            }

            public void getFile(Intent intent) {
                Act_LogIn parentCtx = (Act_LogIn) context;
                try {
                    Log.d(All.tag, "1132-11->" + intent.getData());
                    // The result comes back to the activity under REQUEST_SELECT_FILE; if no app
                    // can handle the intent, only the stored reference is cleared.
                    parentCtx.startActivityForResult(intent, Act_LogIn.REQUEST_SELECT_FILE);
                } catch (ActivityNotFoundException e) {
                    parentCtx.uploadMessage = null;
                    return;
                }
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isGesture, Message resultMsg) {

                Log.d(All.tag, "0252 createWindow=>" + resultMsg.toString());
                // The constructor adds the new view on top of rl_webView, so it becomes the page
                // the back control will pop.
                WebView newWebView = new MyWebView(context, rl_webView);
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                // The transport hands the new view to the opener, and sendToTarget completes the
                // window creation; returning true confirms a window was made.
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();

                return true;
            } //end of onCreateWindow

            @Override
            public void onCloseWindow(WebView window) {
                super.onCloseWindow(window);
                // Removes this view, the page that asked to close, so the last remaining child is
                // the page beneath it.
                rl_webView.removeView(myWebView);

                Act_LogIn.now.rl_back.setVisibility(View.GONE);

                Log.d(All.tag, "0408=>window Close=>" + window.getUrl());

                boolean closeFormUse = window.getUrl().contains("BPM/Form/Close");
                boolean formDesigner = window.getUrl().contains("FormDesigner/TaskPane/FormUse");

                // After the removal, the last child is the page below; it is reloaded only when
                // the closed window's URL matches one of these two patterns.
                if (closeFormUse || formDesigner) ((MyWebView) rl_webView.getChildAt(rl_webView.getChildCount() - 1)).reload();
                // Destroyed last, after the URL checks above have read window.getUrl().
                myWebView.destroy();

            }//end of onCloseWindow


        });


        //---------- 鍵盤預設隱藏

        ((Activity) context).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);


    } //End of Constructor
}
