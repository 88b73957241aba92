package com.google.zxing.client.android;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Finishes the activity when its dialog is confirmed or cancelled.
 */
public final class f implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

    private final Activity a;

    public f(Activity activity) {
        this.a = activity;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        a.finish();
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        a.finish();
    }
}
