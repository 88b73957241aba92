/*
 * Screen where the user enters a six-character activation code to bind a device. A click checks
 * the code is non-blank and exactly six characters, checks connectivity, shows the progress dialog
 * and calls RemoteControl.public_bindDevices with the trimmed code. A nonzero return is posted
 * straight to mHandler as message 10000; onResume also registers mHandler with RemoteControl, and
 * the handler treats 10000 as the bind result, closing the dialog and showing a toast chosen by
 * arg1. With no network the login screen is opened instead.
 */
package com.cyvolio.share.remotedownload;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.share.LoginActivity;
import com.cyvolio.share.R;
import com.cyvolio.share.qrcode.ShareUtils;

public class BindDeviceActivity extends Activity {
	private TextView tvTitle;
	private ImageView btnBack;
	
	private EditText activateCodeEdit;
	private Button activateBtn;
	
	private ProgressDialog mDialog;
	
	/**
	 * Created with the no-argument constructor on the UI thread, so messages are handled on that
	 * thread and may touch views.
	 */
	private Handler mHandler = new Handler() {   
        @Override   
        public void handleMessage(Message msg) {   
            switch (msg.what) {   
            // bind device response
            case 10000:
            	ShareUtils.dismissProgressDialog(mDialog);
            	// arg1 carries the result: 0 finishes the screen, 62 reports too many bound
            	// devices, 63 a device bound to another user, 102 and 103 code errors, and any
            	// other value is shown with its number.
            	if(msg.arg1 == 0)
            	{
            		ShareUtils.showToast(BindDeviceActivity.this, "绑定设备成功！", Toast.LENGTH_SHORT);
            		finish();
            	}
            	else if(msg.arg1 == 62)
            	{
            		ShareUtils.showToast(BindDeviceActivity.this, "绑定设备数超过最大限制！", Toast.LENGTH_SHORT);
            	}
            	else if(msg.arg1 == 63)
            	{
            		ShareUtils.showToast(BindDeviceActivity.this, "该设备已经绑定到其它用户", Toast.LENGTH_SHORT);
            	}
            	else if(msg.arg1 == 102)
            	{
            		ShareUtils.showToast(BindDeviceActivity.this, "激活码错误", Toast.LENGTH_SHORT);
            	}
            	else if(msg.arg1 == 103)
            	{
            		ShareUtils.showToast(BindDeviceActivity.this, getString(R.string.error_tip_vericode_error), Toast.LENGTH_SHORT);
            	}
            	else
            	{
            		ShareUtils.showToast(BindDeviceActivity.this, "绑定设备失败！错误码"+msg.arg1, Toast.LENGTH_SHORT);
            	}
            	break;       
            default:   
                break;   
            }   
        }
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.remote_code_bind_device);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		btnBack = (ImageView) findViewById(R.id.btnBack);
		activateCodeEdit = (EditText) findViewById(R.id.activateCodeEdit);
		activateBtn = (Button) findViewById(R.id.activateBtn);

		tvTitle.setText("激活设备");
		
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Focus is moved to the code field so its window token can be used to hide the
				// keyboard before leaving.
				InputMethodManager im = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				activateCodeEdit.requestFocus();
				im.hideSoftInputFromWindow(activateCodeEdit.getWindowToken(), 0);
				finish();
			}
		});
		
		activateBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String activateCode = activateCodeEdit.getText().toString();
				// Trimming makes a field of only spaces count as empty.
				if(activateCode == null || activateCode.trim().equals("") ) {
					ShareUtils.showToast(BindDeviceActivity.this, "请输入激活码", Toast.LENGTH_SHORT);
				}
				else {
					// Length is checked on the untrimmed text, while the trimmed text is sent, so
					// " 12345" passes and sends "12345".
					if(isKeyValid( activateCode )) {
						if(ShareUtils.isNetworkAvailable(BindDeviceActivity.this))
		            	{
		            		ShareUtils.showProgressDialog(mDialog, "正在激活设备...");
		            		String peerID = activateCode.trim();
		            		int ret = RemoteControl.getInstance(BindDeviceActivity.this).public_bindDevices(peerID);
		            		// A zero return leaves the dialog showing until a 10000 message
		            		// arrives; a nonzero one goes through the handler so the dialog is
		            		// dismissed and the error shown the same way.
		            		if (ret != 0) {
		            			mHandler.obtainMessage(10000, ret, -1).sendToTarget();
		            		}
		            	}
		            	else
		            	{
		            		ShareUtils.showToast(BindDeviceActivity.this, "没有网络，请检查网络连接", Toast.LENGTH_LONG);
		            		
		            		Intent intent = new Intent();
		            		intent.setClass(BindDeviceActivity.this, LoginActivity.class);
		            		startActivity(intent);
		            	}
					} else {
						ShareUtils.showToast(BindDeviceActivity.this, "激活码不合法，请重新输入", Toast.LENGTH_SHORT);
					}
				}
			}
		});
		
		// One dialog is created here and reused for every attempt; the click listeners only read
		// it when clicked, after onCreate has finished.
		mDialog = new ProgressDialog(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Registered on every resume so RemoteControl delivers responses to this visible instance.
		RemoteControl.getInstance(this).setActivityHandler(mHandler);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Hides the keyboard when the screen loses the foreground so it does not stay open over
		// the next screen.
		InputMethodManager im = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		activateCodeEdit.requestFocus();
		im.hideSoftInputFromWindow(activateCodeEdit.getWindowToken(), 0);
	}
	
	/**
	 * Only the length matters: any six characters pass, e.g. "abc123" is valid and "12345" is not.
	 */
	public boolean isKeyValid(String activeKey) {
		boolean valid = true;
		if (activeKey.length() != 6) {
			valid = false;
		}
		return valid;
	}
}
