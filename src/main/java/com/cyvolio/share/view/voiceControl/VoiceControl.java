/*
 * Ties an upright seek bar and two image buttons to the music stream volume. init inflates the
 * layout, sizes the bar from the stream's maximum and current volume, and wires up the bar's
 * listener and the buttons. Buttons and hardware volume keys both go through onVoiceUp and
 * onVoiceDown, which step the volume by one and move the bar. The bonKeyDown field carries the
 * key-or-button origin over to the bar's listener.
 */
package com.cyvolio.share.view.voiceControl;

import android.content.Context;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cyvolio.share.R;
import com.cyvolio.share.util.CommonUtils;

// 使用VerticalSeekBar控件作为音量的调节控件
public class VoiceControl extends LinearLayout {
    private Context context;
    private AudioManager mAudioManager;
    private VerticalSeekBar mVerticalSeekBar;
    /**
     * Set by every onVoiceUp/onVoiceDown call; while it is true, the next bar progress callback
     * skips its volume write and clears it.
     */
    private boolean bonKeyDown = false;
    private ImageView mIVVoiceUp;
    private ImageView mIVVoiceDown;
    private final static String TAG = "VoiceControl";

    public VoiceControl(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public VoiceControl(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;
        init();
    }

    public void init() {
        // Uses the context field, so both constructors store it before calling init.
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = inflater.inflate(R.layout.play_voice_control, null);
        addView(rootView);
        mVerticalSeekBar = (VerticalSeekBar) rootView
                .findViewById(R.id.verticalseekbar);
        // The bar runs from 0 to the stream's maximum index, so one progress step equals one
        // volume step.
        mVerticalSeekBar.setMax(mAudioManager
                .getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        int voice = mAudioManager
                .getStreamVolume(AudioManager.STREAM_MUSIC);
        mVerticalSeekBar.setProgress(voice);
        CommonUtils.logWithTag(TAG,
                " m_iVoiceMax : "
                        + mAudioManager
                                .getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                        + " , voice : " + voice);
        mVerticalSeekBar
                .setOnSeekBarChangeListener(new VerticalSeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(VerticalSeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(VerticalSeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(VerticalSeekBar seekBar,
                            int progress, boolean fromUser) {
                        CommonUtils.logWithTag(TAG,
                                "mVerticalSeekBar onProgressChanged progress : "
                                        + progress);
                        if (!bonKeyDown) {
                            // Flags 0 changes the volume without showing the system volume panel.
                            mAudioManager.setStreamVolume(
                                    AudioManager.STREAM_MUSIC, progress, 0);
                        } else {
                            bonKeyDown = false;
                        }
                    }
                });
        mIVVoiceUp = (ImageView) rootView.findViewById(R.id.voiceup);
        mIVVoiceUp.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onVoiceUp(false);
            }
        });

        mIVVoiceDown = (ImageView) rootView.findViewById(R.id.voicedown);
        mIVVoiceDown.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onVoiceDown(false);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys step the volume, and every key is reported as handled whatever its code.
        super.onKeyDown(keyCode, event);
        CommonUtils.logWithTag(TAG, "keycode:" + keyCode);
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                onVoiceUp(true);
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                onVoiceDown(true);
            }
        }
        return true;
    }

    // 音量增加1
    public void onVoiceUp(boolean bonKeyDown) {
        this.bonKeyDown = bonKeyDown;
        int voice = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        CommonUtils.logWithTag(TAG,
                "onVoiceUp mAudioManager.getStreamVolume voice : " + voice
                        + " , bonKeyDown : " + bonKeyDown);
        // For example, 7 becomes 8. When called from a volume key the stream is not written here;
        // only the bar moves. setProgress clamps to the bar's range, so at the maximum the bar
        // stays at max.
        voice += 1;
        if (!bonKeyDown) {
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, voice, 0);
        }
        CommonUtils.logWithTag(TAG, "onVoiceUp mVerticalSeekBar.setProgress : "
                + voice + " , bonKeyDown : " + bonKeyDown);
        mVerticalSeekBar.setProgress(voice);
    }

    // 音量减少1
    public void onVoiceDown(boolean bonKeyDown) {
        this.bonKeyDown = bonKeyDown;
        int voice = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        CommonUtils.logWithTag(TAG,
                "onVoiceDown mAudioManager.getStreamVolume voice : " + voice);
        // At 0 this gives -1, which setProgress clamps to 0 on the bar.
        voice -= 1;

        if (!bonKeyDown) {
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, voice, 0);
        }
        CommonUtils
                .logWithTag(TAG, "mVerticalSeekBar.setProgress : " + voice);
        mVerticalSeekBar.setProgress(voice);
    }
}
