/*
 * Wraps a progress bar in a custom dialog and lets callers set progress, limits, drawables and a
 * message before the dialog is built. Until onCreate inflates the layout, each setter stores its
 * value in a field. onCreate then replays the stored values onto the new bar, and after that the
 * setters go straight to the bar. With style 1 no layout is inflated, so bar values stay stored
 * and the message goes to the parent dialog. In that style, updates also post message 0 to
 * progressHander when it is set.
 */
package com.cyvolio.share.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyvolio.share.R;

import java.text.NumberFormat;

public class ProgressDialog2 extends CustomDialog {
    // 1 = horizontal style, message is handled by the parent dialog
    private int style = 0;
    private TextView messageView;
    private CharSequence message;

    private ProgressBar progressBar;
    private int progress;
    private int secondaryProgress;
    private Handler progressHander;
    private int max;
    private String progressFormat;
    private NumberFormat percentFormat;
    private Drawable indeterminateDrawable;
    private Drawable progressDrawable;
    /**
     * Sums of the increments requested before the bar exists; repeated calls add up, so two calls
     * of 5 leave 10 to replay.
     */
    private int pendingProgressIncrement;
    private int pendingSecondaryIncrement;
    private boolean indeterminate;
    /**
     * True between onStart and onStop.
     */
    private boolean started;

    private Context context;

    public ProgressDialog2(Context context) {
        super(context);
        this.context = context;
        setMargin(60);
        initFormats();
    }

    /**
     * percentFormat keeps no fraction digits, so a ratio of 0.456 formats as a whole percent, 46%
     * in an English locale.
     */
    private void initFormats() {
        progressFormat = "%1d/%2d";
        percentFormat = NumberFormat.getPercentInstance();
        percentFormat.setMaximumFractionDigits(0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // setStyle must be called before this point, since the style read here decides whether the
        // bar and message views exist at all.
        if (style != 1) {
            View view = inflater.inflate(R.layout.progress_dialog, null);
            progressBar = (ProgressBar) view.findViewById(R.id.progress);
            messageView = (TextView) view.findViewById(R.id.message);
            setTitleVisible(false);
            setView(view);
        }
        // Max is replayed before progress so that a stored progress above the bar's default max of
        // 100 is not clamped against it. Each check skips zero, so a stored zero or a net negative
        // increment is not replayed.
        if (max > 0)
            setMax(max);
        if (progress > 0)
            setProgress(progress);
        if (secondaryProgress > 0)
            setSecondaryProgress(secondaryProgress);
        // Increments are applied after the absolute values so they add on top of the replayed
        // progress; stored progress 20 with 10 pending gives 30.
        if (pendingProgressIncrement > 0)
            incrementProgressBy(pendingProgressIncrement);
        if (pendingSecondaryIncrement > 0)
            incrementSecondaryProgressBy(pendingSecondaryIncrement);
        if (progressDrawable != null)
            setProgressDrawable(progressDrawable);
        if (indeterminateDrawable != null)
            setIndeterminateDrawable(indeterminateDrawable);
        if (message != null)
            setMessage(message);
        setIndeterminate(indeterminate);
        notifyHandler();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        started = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        started = false;
    }

    public void setProgress(int value) {
        // Progress reaches the bar once the bar exists. Before that it is stored,
        // replacing any earlier stored value.
        if (progressBar != null) {
            progressBar.setProgress(value);
            notifyHandler();
        } else {
            progress = value;
        }
    }

    public void setSecondaryProgress(int secondaryProgress) {
        if (progressBar != null) {
            progressBar.setSecondaryProgress(secondaryProgress);
            notifyHandler();
        } else {
            this.secondaryProgress = secondaryProgress;
        }

    }

    public void setMax(int max) {
        if (progressBar != null) {
            progressBar.setMax(max);
            notifyHandler();
        } else {
            this.max = max;
        }
    }

    public void incrementProgressBy(int diff) {
        if (progressBar != null) {
            progressBar.incrementProgressBy(diff);
            notifyHandler();
        } else {
            pendingProgressIncrement += diff;
        }
    }

    public void incrementSecondaryProgressBy(int diff) {
        if (progressBar != null) {
            progressBar.incrementSecondaryProgressBy(diff);
            notifyHandler();
        } else {
            pendingSecondaryIncrement += diff;
        }
    }

    public void setProgressDrawable(Drawable d) {
        if (progressBar != null) {
            progressBar.setProgressDrawable(d);
        } else {
            progressDrawable = d;
        }
    }

    public void setIndeterminateDrawable(Drawable d) {
        if (progressBar != null) {
            progressBar.setIndeterminateDrawable(d);
        } else {
            indeterminateDrawable = d;
        }
    }

    public void setIndeterminate(boolean indeterminate) {
        if (progressBar != null) {
            progressBar.setIndeterminate(indeterminate);
        } else {
            this.indeterminate = indeterminate;
        }
    }

    @Override
    public void setMessage(CharSequence message) {
        // In style 1 the message goes to the parent even before onCreate, so the stored message
        // field is only used in the other styles.
        if (progressBar != null || style == 1) {
            if (style == 1) {
                super.setMessage(message);
            } else {
                messageView.setText(message);
            }
        } else {
            this.message = message;
        }
    }

    public void setStyle(int style) {
        this.style = style;
    }

    /**
     * hasMessages(0) keeps at most one message 0 queued, so a burst of updates before the handler
     * runs yields a single notification.
     */
    private void notifyHandler() {
        if (style == 1
                && progressHander != null && !progressHander.hasMessages(0)) {
            progressHander.sendEmptyMessage(0);
        }
    }
}
