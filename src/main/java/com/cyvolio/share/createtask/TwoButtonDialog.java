/*
 * Shows a dialog built from a shared layout, with its two-button area, title and subtitle made
 * visible, and lets callers set the texts and the left and right click handlers. Views are looked
 * up once in the constructor. Both buttons start with a handler that only dismisses the dialog,
 * until a caller replaces it.
 */
package com.cyvolio.share.createtask;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvolio.share.R;

public class TwoButtonDialog extends Dialog {
  private TextView titleView;
  private TextView subtitleView;
  private ImageView iconView;
  private TextView leftButton;
  private TextView rightButton;

  private Context context;
  
  /**
   * initViews must run here, since every setter dereferences the views it assigns.
   */
  public TwoButtonDialog(Context context) {
    super(context, R.style.bt_dialog);
    this.context = context;
    initViews();
  }

  /**
   * Null leaves the layout's current text in place; the other text setters follow the same rule.
   */
  public void setTitleText(String title) {
    if(title != null) {
      titleView.setText(title);
    }
  }
  
  public void setSubtitleText(String subtitle) {
    if(subtitle != null) {
      subtitleView.setText(subtitle);
    }
  }
  
  public void setLeftButtonText(String label) {
    if(label != null) {
      leftButton.setText(label);
    }
  }
  
  public void setRightButtonText(String label) {
    if(label != null) {
      rightButton.setText(label);
    }
  }
  
  /**
   * The listener is kept in the button's tag and read on each click, passing this dialog and which
   * 0 for both buttons; it replaces the default dismiss, so it must dismiss the dialog itself if
   * that is wanted.
   */
  public void setLeftButtonListener(OnClickListener listener) {
    leftButton.setTag(listener);
    leftButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        ((OnClickListener) leftButton.getTag()).onClick(TwoButtonDialog.this, 0);
      }
    });
  }
  
  public void setRightButtonListener(OnClickListener listener) {
    rightButton.setTag(listener);
    rightButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        ((OnClickListener) rightButton.getTag()).onClick(TwoButtonDialog.this, 0);
      }
    });
  }
  
  private void initViews() {
    View dialogView = LayoutInflater.from(context).inflate(R.layout.xl_dialog, null);

    View twoButtonContainer = dialogView.findViewById(R.id.xl_dlg_2btn_layout);
    twoButtonContainer.setVisibility(View.VISIBLE);

    titleView = (TextView) dialogView.findViewById(R.id.xl_dlg_title);
    titleView.setVisibility(View.VISIBLE);
    // The title stays on one line and is cut with an ellipsis at the end, while the subtitle may
    // wrap.
    titleView.setSingleLine();
    titleView.setEllipsize(TextUtils.TruncateAt.END);

    subtitleView = (TextView) dialogView.findViewById(R.id.xl_dlg_title2);
    subtitleView.setVisibility(View.VISIBLE);

    iconView = (ImageView) dialogView.findViewById(R.id.xl_dlg_icon);

    leftButton = (TextView) dialogView.findViewById(R.id.xl_dlg_left_btn);
    rightButton = (TextView) dialogView.findViewById(R.id.xl_dlg_right_btn);
    
    OnClickListener listener = new OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    };
    setLeftButtonListener(listener);
    setRightButtonListener(listener);
    setContentView(dialogView);
  }
}
