/*
 * Controls a bar of three playback-quality buttons and an icon for the current mode inside a given
 * layout. The constructor binds the views and hides both controls for non-VOD content or quality
 * 0. Tapping the icon swaps it for the bar. refreshBackgrounds picks each button's drawable from
 * whether its URL exists and whether it matches the current quality. The caller wires the button
 * listeners and calls notifyModeSelected to pass the choice to the ModeListener.
 */
package com.cyvolio.share.playmode;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cyvolio.share.R;
import com.cyvolio.share.broadcast.PlayMode;

public class PlayModeView {

    /**
     * Each array is ordered disabled, focused, normal, matching the indexes 0, 1 and 2 that
     * refreshBackgrounds computes.
     */
    private static final int[] bestIcons = {R.drawable.play_module_best_unabled_gnr,
            R.drawable.play_module_best_focus_gnr, R.drawable.play_module_best_gnr};
    private static final int[] betterIcons = {R.drawable.play_module_better_unabled_gnr,
            R.drawable.play_module_better_focus_gnr, R.drawable.play_module_better_gnr};
    private static final int[] normalIcons = {R.drawable.play_module_normal_unabled_gnr,
            R.drawable.play_module_normal_focus_gnr, R.drawable.play_module_normal_gnr};

    /**
     * Focused icons ordered best, better, normal; setModeIcon maps quality 2, 1 and 3 to these.
     */
    private static final int[] focusIcons = {R.drawable.play_module_best_focus_gnr,
            R.drawable.play_module_better_focus_gnr, R.drawable.play_module_normal_focus_gnr};

    private ImageView bestView;
    private ImageView betterView;
    private ImageView normalView;

    private ImageView modeIcon;

    private RelativeLayout modeBar;

    private RelativeLayout modeBarLayout;

    private PlayMode settings;

    private ModeListener listener;

    /**
     * ready is false only when no layout was given, and refreshBackgrounds then does nothing.
     * Clearing modeBarShown keeps showModeBar from reopening controls hidden at bind time.
     */
    private boolean ready = true;
    private boolean modeBarShown = true;

    public PlayModeView(RelativeLayout modeBarLayout,PlayMode mode) {
        if (modeBarLayout == null) {
            ready = false;
        }
        else {
            bindLayout(modeBarLayout, mode);
        }
    }

    private void bindLayout(RelativeLayout modeBarLayout,PlayMode settings) {
        this.settings = settings;
        this.modeBarLayout = modeBarLayout;
        betterView = (ImageView) modeBarLayout.findViewById(R.id.play_module_better_gnr);
        bestView = (ImageView) modeBarLayout.findViewById(R.id.play_module_best_gnr);
        normalView = (ImageView) modeBarLayout.findViewById(R.id.play_module_normal_gnr);

        modeIcon = (ImageView) modeBarLayout.findViewById(R.id.play_curr_mode);
        modeBar = (RelativeLayout) modeBarLayout.findViewById(R.id.play_mode_bar_gnr);
        ready = true;
        // Non-VOD content or quality 0 hides both controls, and clearing modeBarShown keeps them
        // hidden.
        if(!settings.isVod() || settings.getQuality() == 0)
        {
            modeIcon.setVisibility(View.GONE);
            modeBar.setVisibility(View.GONE);
            modeBarShown = false;       	
        }
        refreshBackgrounds();
        setModeIcon(settings.getQuality());
        modeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Backgrounds are refreshed before the bar opens so they match the current
                // quality.
                refreshBackgrounds();
                modeIcon.setVisibility(View.GONE);
                modeBar.setVisibility(View.VISIBLE);
            }

        });
    }

    /**
     * All three buttons share one click listener and one touch listener, so callers have to tell
     * them apart by view.
     */
    public void setClickAndTouchListeners(View.OnClickListener listener, View.OnTouchListener touchListener) {
        betterView.setOnClickListener(listener);
        bestView.setOnClickListener(listener);
        normalView.setOnClickListener(listener);
        betterView.setOnTouchListener(touchListener);
        bestView.setOnTouchListener(touchListener);
        normalView.setOnTouchListener(touchListener);
    }

    public void setModeListener(ModeListener mListener) {
        this.listener = mListener;
    }

    public void notifyModeSelected(int mode) {
        if (listener != null) {
            listener.onModeSelected(mode);
        }
    }

    /**
     * Collapses an open bar back to the current-mode icon, unless the controls were hidden at bind
     * time.
     */
    public void showModeBar() {
        if (modeBarShown) {
            modeIcon.setVisibility(View.VISIBLE);
            modeBar.setVisibility(View.GONE);
        }
    }

    /**
     * Values other than 1, 2 and 3 leave the icon unchanged.
     */
    public void setModeIcon(int mode) {
        switch (mode) {
            case 1:
                modeIcon.setImageResource(focusIcons[1]);
                break;
            case 2:
                modeIcon.setImageResource(focusIcons[0]);
                break;
            case 3:
                modeIcon.setImageResource(focusIcons[2]);
                break;
            default:
                break;
        }
    }


    /**
     * 根据云点播状态刷新模式按钮背景
     */
    public void refreshBackgrounds() {
        if (ready) {
            int mode = settings.getQuality();

            // 设置播放模式background
            int normalIconsIndex = 0;
            int betterIconsIndex = 0;
            int bestIconsIndex = 0;

            // Quality 3 maps to the normal button, 1 to better and 2 to best. Example: mode 1 with
            // all URLs present gives better index 1 (focused) and index 2 for the other two. A
            // missing URL gives 0 (disabled) whatever the mode.
            normalIconsIndex = settings.hasOrinUrl ? (mode == 3 ? 1 : 2) : 0;
            betterIconsIndex = settings.hasNormalUrl ? (mode == 1 ? 1 : 2) : 0;
            bestIconsIndex = settings.hasHighUrl ? (mode == 2 ? 1 : 2) : 0;
            normalView.setBackgroundResource(normalIcons[normalIconsIndex]);
            betterView.setBackgroundResource(betterIcons[betterIconsIndex]);
            bestView.setBackgroundResource(bestIcons[bestIconsIndex]);
        }
    }

    public interface ModeListener {
        public abstract void onModeSelected(int mode);
    }

}
