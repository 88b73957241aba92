package com.google.zxing.client.android;

import android.graphics.Bitmap;

import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;

/**
 * Luminance source over a crop of a YUV preview frame; ZXing core's PlanarYUVLuminanceSource
 * does the work.
 */
public final class PreviewLuminanceSource extends LuminanceSource {

    private final PlanarYUVLuminanceSource yuvSource;

    public PreviewLuminanceSource(byte[] data, int dataWidth, int dataHeight, int left, int top, int width, int height) {
        super(width, height);
        yuvSource = new PlanarYUVLuminanceSource(data, dataWidth, dataHeight, left, top, width, height, false);
    }

    @Override
    public byte[] getRow(int y, byte[] row) {
        return yuvSource.getRow(y, row);
    }

    @Override
    public byte[] getMatrix() {
        return yuvSource.getMatrix();
    }

    /**
     * Renders the crop as a greyscale bitmap at half size.
     */
    public Bitmap renderThumbnailBitmap() {
        return Bitmap.createBitmap(yuvSource.renderThumbnail(), yuvSource.getThumbnailWidth(), yuvSource.getThumbnailHeight(),
                Bitmap.Config.ARGB_8888);
    }
}
