/*
 * Runs a three-step account sign-up screen: an email step, a password step and a picture
 * verification-code step, each with one tab and one panel. Button handlers check input locally,
 * show a progress dialog and post a request to a background HandlerThread, which calls the shared
 * AccountRegisterClient. The client's replies reach mUICallBackHandler on the main thread, which
 * dismisses the dialog and then either moves to the next step or shows an error toast. Flags
 * remember which steps the server already accepted, so moving back and forth skips repeated checks
 * until the text is edited. Leaving through finish returns the email, the password and the outcome
 * to the caller.
 */
package com.cyvolio.share;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.HandlerThread;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.share.provider.database.StatReporter;
import com.cyvolio.share.service.AccountRegisterClient;
import com.cyvolio.share.util.CommonUtils;
import com.cyvolio.share.util.Logger;
import com.cyvolio.share.view.CustomDialog;
import com.cyvolio.share.view.ProgressDialog2;

public class RegisterAcitivity extends Activity {

	public static final String ACCOUNT = "account";
	public static final String PASSWORD = "password";
	public static final String REG_RESULT = "reg_result";
	/**
	 * Used as the result code in finish; nothing here starts another activity with it.
	 */
	public static final int REG_REQUEST_CODE = 101;

	private View mViewBack;
	private EditText mEditEmail;
	private Button mBtnSubmitEmail;
	private EditText mEditVerifyCode;
	private Button mBtnSubmitVerifyCode;
	private EditText mEditPassword;
	private Button mBtnSubmitPassWord;
	private CheckBox mCbShowPassword;
	private ImageView mIvVerifyCode;
	private ProgressBar mPbVerifyCodeSwitching;
	private TextView mTvSwitchVerifyCode;
	private TextView mTvTabEmail;
	private TextView mTvTabPassword;
	private TextView mTvTabVerifyCode;

	private RelativeLayout mRlEmail;
	private RelativeLayout mRlPassword;
	private RelativeLayout mRlVerifyCode;

	private ProgressDialog2 mDialog;
	private AccountRegisterClient mRegisterEngine;
	private Logger log = new Logger(RegisterAcitivity.class);
	private Handler hHandler;
	private CommunicateThread hThread;
	/**
	 * Request codes for the background thread only; the UI handler switches on the separate
	 * numeric codes 100 to 103.
	 */
	private final int HMSG_GET_VERIFYCODE = 90;
	private final int HMSG_START_REGISTER = 91;
	private final int HMSG_CHECK_ACCOUNT = 92;
	private final int HMSG_CHECK_PASSWORD = 93;

	/**
	 * Set true only by a register reply with code 0 or 4010, and read by finish.
	 */
	private boolean reg_success = false;
	private CheckBox mCbAgree;
	private TextView mTvShowAgree;
	private final String reg_protocal = "http://i.vendor.example/tos.shtml?referfrom=ZC_7";

	private final int UI_ACCOUNT = 10;
	private final int UI_PASSWORD = 11;
	private final int UI_VERIFYCODE = 12;
	/**
	 * Current step; onBack reads it to choose between stepping back and finishing.
	 */
	private int mNowUI = UI_ACCOUNT;
	/**
	 * True once a picture has loaded; the refresh tap clears it so a new one is fetched.
	 */
	private boolean has_verifycode = false;
	/**
	 * Set when the server accepts the email or password, cleared by the text watchers on any edit.
	 */
	private boolean has_email_checked = false;
	private boolean has_password_checked = false;

	private InputMethodManager mInputMethodManager;

	/**
	 * Captured at each submit; the register request reads these fields directly, so all three must
	 * be set before HMSG_START_REGISTER is posted.
	 */
	private String mEmail;
	private String mPassword;
	private String mVerifycode;

	/**
	 * Has its own looper, so each blocking client call stalls only this thread, and requests run
	 * one at a time in posting order.
	 */
	class CommunicateThread extends HandlerThread implements Callback {

		public CommunicateThread(String name) {
			super(name);
		}

		/**
		 * For HMSG_CHECK_ACCOUNT, arg1 holds the type from checkAccountType and obj the email; for
		 * HMSG_CHECK_PASSWORD, obj holds the password.
		 */
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case HMSG_GET_VERIFYCODE:
				mRegisterEngine.getVerifyCode();
				break;
			case HMSG_CHECK_ACCOUNT:
				int old_account_type = msg.arg1;
				String account = (String) msg.obj;
				mRegisterEngine.checkAccountAvailable(old_account_type, account);
				break;
			case HMSG_CHECK_PASSWORD:
				String pass = (String) msg.obj;
				mRegisterEngine.checkPasswordAvailable(pass);
				break;
			case HMSG_START_REGISTER:
				// Reads the activity's fields on this thread; they were written on the UI thread
				// before the message was posted.
				mRegisterEngine.startRegister(1, mEmail, mPassword, mVerifycode);
				break;
			}
			// Returning false lets the Handler also run its own handleMessage, which does nothing
			// for a plain Handler.
			return false;
		}
	}

	/**
	 * Created during field initialization on the main thread, so it is bound to the main looper
	 * and may touch views.
	 */
	private Handler mUICallBackHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Dismissed for every reply, so the progress dialog from any step comes down once an
			// answer arrives.
			CommonUtils.dismissMessageDialog(mDialog);
			switch (msg.what) {
			case 101:
				// Picture reply: on arg1 0, obj is the Bitmap; on failure the spinner is hidden
				// and the old picture is shown again.
				if (msg.arg1 == 0) {
					mPbVerifyCodeSwitching.setVisibility(View.GONE);
					Bitmap bmp = (Bitmap) msg.obj;
					mIvVerifyCode.setImageBitmap(bmp);
					mIvVerifyCode.setVisibility(View.VISIBLE);
					has_verifycode = true;
				} else {
					mPbVerifyCodeSwitching.setVisibility(View.GONE);
					mIvVerifyCode.setVisibility(View.VISIBLE);
				}
				break;
			case 100:
				// Register reply: obj is a Long start time, reported with the result code before
				// any branching.
				long startTime = (Long) msg.obj;
				StatReporter.getInstance(RegisterAcitivity.this).reportRegister(startTime, mEmail, msg.arg1);
				// 4010 is treated as a successful registration as well
				if (msg.arg1 == 0 || msg.arg1 == 4010) {
					CommonUtils.showToast(RegisterAcitivity.this, "注册成功", Toast.LENGTH_SHORT);
					reg_success = true;
					finish();
				} else {
					// A failed attempt asks for a new picture first; hHandler is null after
					// onDestroy, which stops that request.
					if (hHandler != null) {
						hHandler.obtainMessage(HMSG_GET_VERIFYCODE).sendToTarget();
					}
					errorHandle(msg.what, msg.arg1);
					reg_success = false;
				}
				break;
			case 102:
				if (msg.arg1 == 0) {
					// Email accepted: move on, and let the next tap on the email button skip the
					// server check.
					switchUI(UI_PASSWORD);
					has_email_checked = true;
				} else {
					errorHandle(msg.what, msg.arg1);
				}
				break;
			case 103:
				if (msg.arg1 == 0) {
					switchUI(UI_VERIFYCODE);
					has_password_checked = true;
					// Fetches a picture only when none is loaded yet, so returning to this step
					// keeps the current one.
					if (!has_verifycode && hHandler != null) {
						hHandler.obtainMessage(HMSG_GET_VERIFYCODE).sendToTarget();
					}
				} else {
					errorHandle(msg.what, msg.arg1);
				}
				break;
			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		// Views come first because the listeners and reply handler use them.
		initViews();
		hThread = new CommunicateThread("NetWork-Communicate-Thread");
		// getLooper waits for the thread's looper, so the thread must be started before the
		// handler is built on it.
		hThread.start();
		hHandler = new Handler(hThread.getLooper(), hThread);
		mRegisterEngine = AccountRegisterClient.getInstance();
		// The client is a shared instance, so onDestroy must clear this handler again.
		mRegisterEngine.setHandler(mUICallBackHandler);
		mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Detaching stops replies reaching this activity's views; nulling hHandler keeps late
		// replies from posting new requests, and quitting the looper ends the thread and drops its
		// pending messages.
		mRegisterEngine.setHandler(null);
		hHandler = null;
		hThread.getLooper().quit();
	}

	/**
	 * Type 1 sets the password hint, type 2 the picture-code hint, and any other value does
	 * nothing.
	 */
	private void setHintString(int type, EditText ed) {
		if (type == 1) {
			SpannableString ss = new SpannableString("请输入密码（6-16个字符，区分大小写）");
			RelativeSizeSpan ass = new RelativeSizeSpan(0.7f);
			// The span shrinks the bracketed note to 70%: the prompt is five characters, so the
			// note runs from index 5 to the string's end at 20.
			ss.setSpan(ass, 5, 20, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			ed.setHint(ss);
		} else if (type == 2) {
			SpannableString ss = new SpannableString("请输入图片验证码（不区分大小写）");
			RelativeSizeSpan ass = new RelativeSizeSpan(0.7f);
			// Here the prompt is eight characters and the bracketed note runs from index 8 to the
			// end at 16.
			ss.setSpan(ass, 8, 16, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			ed.setHint(ss);
		}
	}

	private void initViews() {
		mViewBack = findViewById(R.id.btnBack);

		mTvTabEmail = (TextView) findViewById(R.id.tab_account);
		mTvTabPassword = (TextView) findViewById(R.id.tab_password);
		mTvTabVerifyCode = (TextView) findViewById(R.id.tab_verifycode);
		mDialog = new ProgressDialog2(this);

		mRlEmail = (RelativeLayout) findViewById(R.id.rl_account);
		mEditEmail = (EditText) findViewById(R.id.editTextEmail);
		mBtnSubmitEmail = (Button) findViewById(R.id.btnSubmitEmail);
		mCbAgree = (CheckBox) findViewById(R.id.checkBoxAgree);
		mTvShowAgree = (TextView) findViewById(R.id.textViewAgree);

		mRlPassword = (RelativeLayout) findViewById(R.id.rl_password);
		mEditPassword = (EditText) findViewById(R.id.editTextPassword);
		setHintString(1, mEditPassword);
		// Without long press the password field opens no text-selection menu.
		mEditPassword.setLongClickable(false);
		mBtnSubmitPassWord = (Button) findViewById(R.id.btnSubmitPassword);
		mCbShowPassword = (CheckBox) findViewById(R.id.checkBoxShowPass);

		mRlVerifyCode = (RelativeLayout) findViewById(R.id.rl_verifycode);
		mEditVerifyCode = (EditText) findViewById(R.id.editTextVerifyCode);
		setHintString(2, mEditVerifyCode);
		mBtnSubmitVerifyCode = (Button) findViewById(R.id.btnSubmitVerifyCode);
		mIvVerifyCode = (ImageView) findViewById(R.id.imageViewVerifyCode);
		mTvSwitchVerifyCode = (TextView) findViewById(R.id.textViewSwitchVerifyCode);
		mPbVerifyCodeSwitching = (ProgressBar) findViewById(R.id.pbVerifyCodeWaiting);

		mBtnSubmitEmail.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Checked in order: agreement box, the CommonUtils check (toast otherwise), then
				// whether the email was already accepted.
				if (mCbAgree.isChecked()) {
					if (CommonUtils.isDownloadServiceRunningFor(getApplicationContext())) {
						if (has_email_checked) {
							switchUI(UI_PASSWORD);
						} else {
							mEmail = mEditEmail.getText().toString().trim();

							int account_type = mRegisterEngine.checkAccountType(mEmail);
							mInputMethodManager.hideSoftInputFromWindow(mEditEmail.getWindowToken(), 0);

							// Only type 1 goes to the server; -3 and every other value get a local
							// toast.
							if (account_type == 1) {
								CommonUtils.showMessageDialog(mDialog, "正在检测邮箱可用性");

								Message msg = hHandler.obtainMessage(HMSG_CHECK_ACCOUNT);
								msg.arg1 = account_type;
								msg.obj = mEmail;
								msg.sendToTarget();

							} else if (account_type == -3) {
								CommonUtils.showToast(RegisterAcitivity.this, "邮箱不能含有中文", Toast.LENGTH_SHORT);
							} else {
								CommonUtils.showToast(RegisterAcitivity.this, "请输入正确的邮箱", Toast.LENGTH_SHORT);
							}
						}
					} else {
						CommonUtils.showToast(RegisterAcitivity.this, "无网络连接", 1000);
					}
				} else {
					CommonUtils.showToast(RegisterAcitivity.this, "请先阅读并同意示例网络服务协议", Toast.LENGTH_SHORT);
				}
			}
		});

		mBtnSubmitPassWord.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (CommonUtils.isDownloadServiceRunningFor(getApplicationContext())) {
					if (has_password_checked) {
						switchUI(UI_VERIFYCODE);
					} else {
						mPassword = mEditPassword.getText().toString().trim();
						mInputMethodManager.hideSoftInputFromWindow(mEditPassword.getWindowToken(), 0);
						// After trimming, the password must be 6 to 16 characters: "  abc123  "
						// trims to six and passes, while "abc12" fails.
						if (mPassword != null && !"".endsWith(mPassword) && mPassword.length() >= 6 && mPassword.length() <= 16) {
							// A password containing Chinese is turned down locally, before any
							// server check.
							if (mRegisterEngine.containsChinese(mPassword)) {
								CommonUtils.showToast(RegisterAcitivity.this, "密码不能含有中文", Toast.LENGTH_SHORT);
							} else {
								CommonUtils.showMessageDialog(mDialog, "正在检测密码可用性");
								Message msg = hHandler.obtainMessage(HMSG_CHECK_PASSWORD);
								msg.obj = mPassword;
								msg.sendToTarget();
							}
						} else {
							CommonUtils.showToast(RegisterAcitivity.this, "请输入6-16位字符的密码", Toast.LENGTH_SHORT);
						}
					}
				} else {
					CommonUtils.showToast(RegisterAcitivity.this, "无网络连接", 1000);
				}
			}
		});

		mBtnSubmitVerifyCode.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (CommonUtils.isDownloadServiceRunningFor(getApplicationContext())) {
					mVerifycode = mEditVerifyCode.getText().toString().trim();
					mInputMethodManager.hideSoftInputFromWindow(mEditVerifyCode.getWindowToken(), 0);

					// Any non-empty trimmed code starts registration, using the email and password
					// captured in earlier steps.
					if (mVerifycode != null && !"".endsWith(mVerifycode)) {
						CommonUtils.showMessageDialog(mDialog, "正在注册...");
						hHandler.obtainMessage(HMSG_START_REGISTER).sendToTarget();
					} else {
						CommonUtils.showToast(RegisterAcitivity.this, "请输入验证码", Toast.LENGTH_SHORT);
					}
				} else {
					CommonUtils.showToast(RegisterAcitivity.this, "无网络连接", 1000);
				}
			}
		});

		mCbShowPassword.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					mEditPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				} else {
					mEditPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}

				String pass = mEditPassword.getText().toString();
				if (pass != null) {
					// Moves the caret after the last character, e.g. index 7 for a seven-character
					// password.
					mEditPassword.setSelection(pass.length());
				}
			}
		});

		mTvSwitchVerifyCode.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (CommonUtils.isDownloadServiceRunningFor(getApplicationContext())) {
					// Spinner shows and the image hides until the picture reply arrives.
					has_verifycode = false;
					mPbVerifyCodeSwitching.setVisibility(View.VISIBLE);
					hHandler.obtainMessage(HMSG_GET_VERIFYCODE).sendToTarget();
					mIvVerifyCode.setVisibility(View.INVISIBLE);
				} else {
					CommonUtils.showToast(RegisterAcitivity.this, "无网络连接", 1000);
				}
			}
		});

		mViewBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onBack();
			}
		});

		mEditEmail.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Any edit drops the earlier server acceptance, so the next submit checks again.
				has_email_checked = false;
			}
		});

		mEditPassword.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// As with the email, an edited password must pass the server check again.
				has_password_checked = false;
			}
		});

		mTvShowAgree.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the agreement link in whatever app handles ACTION_VIEW for it.
				Uri uri = Uri.parse(reg_protocal);
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
			}
		});

		// The screen always starts on the email step.
		switchUI(UI_ACCOUNT);
	}

	@Override
	public void onBackPressed() {
		onBack();
	}

	@Override
	public void finish() {
		// The keys are the literal strings "ACCOUNT" and "PASSWORD"; either value is null if its
		// step was never submitted.
		Intent intent = new Intent();
		intent.putExtra("ACCOUNT", mEmail);
		intent.putExtra("PASSWORD", mPassword);
		intent.putExtra(REG_RESULT, reg_success);
		// REG_REQUEST_CODE is sent as the result code, and the outcome travels in the REG_RESULT
		// extra.
		setResult(REG_REQUEST_CODE, intent);
		super.finish();
	}

	private void onBack() {
		// Back moves one step back; only the email step leaves the screen.
		if (mNowUI == UI_ACCOUNT) {
			finish();
		} else if (mNowUI == UI_PASSWORD) {
			switchUI(UI_ACCOUNT);
		} else if (mNowUI == UI_VERIFYCODE) {
			switchUI(UI_PASSWORD);
		}
	}

	/**
	 * Both buttons dismiss and finish alike, and touches outside do not close the dialog.
	 */
	private void showSuccessDialog() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup v = (ViewGroup) inflater.inflate(R.layout.register_success_dialog, null, true);

		CustomDialog.AlertDialogBuilder dialogBuilder = new CustomDialog.AlertDialogBuilder(this);
		dialogBuilder.setContentView(v);
		dialogBuilder.setNegativeButton("跳过", new android.content.DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		});
		dialogBuilder.setPositiveButton("下一步", new android.content.DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		});
		CustomDialog dialog = dialogBuilder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	private void switchUI(int nextUI) {
		// mNowUI is set first so onBack sees the new step; each branch highlights one tab, shows
		// one panel and focuses its field, and any other value only updates mNowUI.
		mNowUI = nextUI;
		if (nextUI == UI_ACCOUNT) {
			mTvTabEmail.setBackgroundResource(R.drawable.reg_email_focus);
			mTvTabPassword.setBackgroundResource(R.drawable.reg_pass_unfocus);
			mTvTabVerifyCode.setBackgroundResource(R.drawable.reg_verify_unfocus);

			mRlEmail.setVisibility(View.VISIBLE);
			mRlPassword.setVisibility(View.GONE);
			mRlVerifyCode.setVisibility(View.GONE);

			mEditEmail.requestFocus();
		} else if (nextUI == UI_PASSWORD) {
			mTvTabEmail.setBackgroundResource(R.drawable.reg_email_unfocus);
			mTvTabPassword.setBackgroundResource(R.drawable.reg_pass_focus);
			mTvTabVerifyCode.setBackgroundResource(R.drawable.reg_verify_unfocus);

			mRlEmail.setVisibility(View.GONE);
			mRlPassword.setVisibility(View.VISIBLE);
			mRlVerifyCode.setVisibility(View.GONE);

			mEditPassword.requestFocus();
		} else if (nextUI == UI_VERIFYCODE) {
			mTvTabEmail.setBackgroundResource(R.drawable.reg_email_unfocus);
			mTvTabPassword.setBackgroundResource(R.drawable.reg_pass_unfocus);
			mTvTabVerifyCode.setBackgroundResource(R.drawable.reg_verify_focus);

			mRlEmail.setVisibility(View.GONE);
			mRlPassword.setVisibility(View.GONE);
			mRlVerifyCode.setVisibility(View.VISIBLE);

			mEditVerifyCode.requestFocus();
		}
	}

	/**
	 * Maps a failure code to a toast by reply type; for 102 unknown codes get a generic toast,
	 * while for 103 codes other than 2001 and 2002 show nothing.
	 */
	private void errorHandle(int msgWhat, int code) {
		switch (msgWhat) {
		case 100:
			if (code == 4006) {
				CommonUtils.showToast(RegisterAcitivity.this, "验证码错误，请重新输入", Toast.LENGTH_SHORT);
			} else if (code == 4006) {
				CommonUtils.showToast(RegisterAcitivity.this, "参数错误，注册失败", Toast.LENGTH_SHORT);
			} else {
				CommonUtils.showToast(RegisterAcitivity.this, "注册失败,请稍后重试", Toast.LENGTH_SHORT);
			}
			break;
		case 102:
			if (code == 1001) {
				CommonUtils.showToast(RegisterAcitivity.this, "该邮箱已使用，请重新输入", Toast.LENGTH_SHORT);
			} else if (code == 1002) {
				CommonUtils.showToast(RegisterAcitivity.this, "邮箱地址不正确，请重新输入", Toast.LENGTH_SHORT);
			} else {
				CommonUtils.showToast(RegisterAcitivity.this, "检测邮箱失败，请稍后重试", Toast.LENGTH_SHORT);
			}
			break;
		case 103:
			if (code == 2001) {
				CommonUtils.showToast(RegisterAcitivity.this, "密码太简单，请重新输入", Toast.LENGTH_SHORT);
			} else if (code == 2002) {
				CommonUtils.showToast(RegisterAcitivity.this, "密码长度不正确，请重新输入", Toast.LENGTH_SHORT);
			}
			break;
		}
	}
}
