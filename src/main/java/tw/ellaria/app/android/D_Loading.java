/*
 * Shows a full-screen translucent, untitled dialog with the loading layout; the login screen shows
 * one per request and dismisses it when the reply arrives.
 */
package tw.ellaria.app.android;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

class D_Loading extends Dialog {

    Context CT;

    public D_Loading(Context ct_) {
        super(ct_, android.R.style.Theme_Translucent_NoTitleBar);
        // Must come before setContentView, which fixes the window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.d_loading);
        CT = ct_;
        SetUI();
        SetActions();
    }

    void SetUI() {
    }

    void SetActions() {
    }
}
