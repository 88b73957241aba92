package com.cyvolio.share.subtitle;

import android.content.Context;

/**
 * Reads a subtitle file into the caption database at subtitlePath + ".db".
 */
public interface SubtitleImporter {
	public boolean importSubtitle(String subtitlePath, String encoding, Context c);
}
