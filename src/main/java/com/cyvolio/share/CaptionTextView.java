/*
 * Shows the subtitle line for the current playback time, reading captions from a SubtitleDatabase
 * opened at the subtitle path plus ".db". Captions are loaded in batches on a background thread
 * and handed to the UI thread through handler message 123456, which replaces the cached list and
 * its time window. updateCaption searches the cached window with a binary search and loads a new
 * window when the time falls outside it. The loading flag, guarded by lock, lets only one load
 * query the database at a time.
 */
package com.cyvolio.share;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.cyvolio.share.subtitle.Caption;
import com.cyvolio.share.subtitle.SubtitleDatabase;
import com.cyvolio.share.util.Logger;

import java.util.ArrayList;

public class CaptionTextView extends TextView {

	private Logger logger = new Logger(CaptionTextView.class);

	private String captionPath = null;
	
	private int currentTime = 0;
	
	ArrayList<Caption> captions = new ArrayList<Caption>(100);
	/**
	 * Start of the first and end of the last cached caption; positions outside this span trigger a
	 * reload.
	 */
	int startTime, endTime;
	private boolean closed = false;
	private boolean loading = false;
	
	SubtitleDatabase subtitleDb = null;
	private Object lock = new Object();
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 123456: {
				@SuppressWarnings("unchecked")
				ArrayList<Caption> loaded = (ArrayList<Caption>) msg.obj;
				captions = loaded;
				if (captions != null && captions.size() > 0) {
					startTime = captions.get(0).start.value;
					endTime = captions.get(captions.size() - 1).end.value;
					if (!closed && currentTime >= startTime && currentTime <= endTime) {
						Caption mCaption = findCaption(0, captions.size() - 1, currentTime);
						setText(mCaption != null ? Html.fromHtml(mCaption.content) : "");
					}
				}
				// Cleared even when the result is empty, so a load thread waiting in loadCaptions
				// can proceed.
				synchronized(lock) {
					loading = false;
					lock.notify();
				}
				break;
			}
			default:
				break;
			}
		}
	};
	
	public CaptionTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CaptionTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CaptionTextView(Context context) {
		super(context);
	}

	public void setCaptionPath(String localFullPath) {
		logger.write("setVideoCaptionPath=" + localFullPath);
		// A null path is ignored, and so is the same path while the view is open; reopening a
		// closed view with the same path reloads it.
		if (localFullPath == null || (localFullPath.equals(captionPath) && !closed)) {
			return;
		}
		this.captionPath = localFullPath;
		closed = false;
		setVisibility(View.VISIBLE);
		setText("");
		subtitleDb = SubtitleDatabase.open(getContext(), captionPath + ".db");
		captions.clear();
		loadCaptions(currentTime);
	}
	
	public void updateCaption(int currentPosition) {
		logger.write("loadText=" + currentPosition + ",isclose=" + closed
				+ ",localFullPath=" + captionPath);
		if (closed) 
			return;
		if (captionPath == null) {
			return;
		}
		if (currentTime == currentPosition) {
			return;
		}

		this.currentTime = currentPosition;
		if (captions != null && captions.size() > 0) {
			if (currentPosition < startTime || currentPosition > endTime) {
				setText("");
				if (currentPosition < startTime)
					loadCaptions(currentTime);
				else
					loadCaptions(currentTime);
				return;
			}
		} else {
			setText("");
			loadCaptions(currentTime);
			return;
		}
		Caption mCaption = null;
		mCaption = findCaption(0, captions.size() - 1, currentPosition);
		if (mCaption != null) {
			setText(Html.fromHtml(mCaption.content));
			logger.write("mCaption=" + mCaption.content);
		} else {
			setText("");
		}
	}

	public void close() {
		closed = true;
		setVisibility(View.GONE);
	}

	/**
	 * Binary search over captions, which relies on them being sorted by time and not overlapping.
	 * With five captions and a time inside the fourth, it checks index 2, then searches indices 3
	 * to 4, where the middle is index 3 and matches.
	 */
	public Caption findCaption(int start, int end, int time) {
		if (start < 0 || end < 0 || start > end) {
			return null;
		}

		Caption caption = null;
		int middle = (end - start) / 2 + start;
		if (middle < captions.size())
			caption = captions.get(middle);

		if (caption != null) {
			if (caption.start.value <= time && caption.end.value >= time) {
				return caption;
			} else if(caption.end.value < time) {
				return findCaption(middle+1, end, time);
			} else if(caption.start.value > time) {
				return findCaption(start, middle-1, time);
			}
		}
		return null;
	}

	private void loadCaptions(final int time) {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				synchronized (lock) {
					// Waits until the running load has delivered its result and the handler has
					// cleared loading, so loads run one after another.
					while(loading) {
						try {
							lock.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					loading = true;
					handler.obtainMessage(123456, subtitleDb.queryCaptions(time - 60, 100)).sendToTarget();
				}
			}
		}).start();
	}

}
