package com.google.zxing.client.android;

import android.graphics.Bitmap;
import android.os.Handler;

/**
 * The scanning activity as the capture handler sees it.
 */
public interface ScanCodeCallback {

    /** Clears the result bitmap so the viewfinder scans again. */
    void drawViewScanCode();

    /** Takes the decoded text and the frame it came from. */
    void handleScanCode(String text, Bitmap barcode);

    /** The handler that decode results are posted to. */
    Handler getHandlerScanCode();
}
