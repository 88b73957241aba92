package com.google.zxing.client.android;

import android.graphics.Bitmap;

import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;

/**
 * Luminance source over a crop of a YUV preview frame; ZXing core's PlanarYUVLuminanceSource
 * does the work.
 */
public final class h extends LuminanceSource {

    private final PlanarYUVLuminanceSource a;

    public h(byte[] data, int dataWidth, int dataHeight, int left, int top, int width, int height) {
        super(width, height);
        a = new PlanarYUVLuminanceSource(data, dataWidth, dataHeight, left, top, width, height, false);
    }

    @Override
    public byte[] getRow(int y, byte[] row) {
        return a.getRow(y, row);
    }

    @Override
    public byte[] getMatrix() {
        return a.getMatrix();
    }

    /**
     * Renders the crop as a greyscale bitmap at half size.
     */
    public Bitmap a() {
        return Bitmap.createBitmap(a.renderThumbnail(), a.getThumbnailWidth(), a.getThumbnailHeight(),
                Bitmap.Config.ARGB_8888);
    }
}
