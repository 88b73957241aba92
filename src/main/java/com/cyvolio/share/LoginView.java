/*
 * Login screen built as a RelativeLayout that inflates its layout into itself. It fills the fields
 * from stored credentials, checks the input, starts a login through AccountManager and handles the
 * result it receives as a LoginHelperCallback. On success it stores the credentials and either
 * goes to XlShareActivity or, when isMemberValid is true, first runs ExpVipAction, whose outcome
 * arrives in openExpVipActionResult. The loading dialog shown when a login starts is dismissed
 * through hideLoading, which posts to the handler created with the view.
 */
package com.cyvolio.share;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.share.provider.database.StatReporter;
import com.cyvolio.share.service.DownloadEngine;
import com.cyvolio.share.service.MemberInfo;
import com.cyvolio.share.util.AppConfig;
import com.cyvolio.share.util.CommonUtils;
import com.cyvolio.share.util.CryptoUtil;
import com.cyvolio.share.util.ExpVipAction;
import com.cyvolio.share.util.Logger;
import com.cyvolio.share.util.PrefsHelper;
import com.cyvolio.share.view.CustomDialog;
import com.cyvolio.share.view.ProgressDialog2;

public class LoginView extends RelativeLayout implements View.OnClickListener, AccountManager.LoginHelperCallback, ExpVipAction.ExpVipActionListener{

	/**
	 * Must stay equal to AccountManager's preferences name so both read and write the same stored
	 * credentials.
	 */
	private static final String PREFS_NAME = "ACOUNT_PREFERENCES";
	private static final String ACCOUNT = "ACCOUNT";
	private static final String PASSWORD = "PASSWORD";
	/**
	 * Kept through PrefsHelper rather than through preferencesEditor.
	 */
	private static final String AUTO_LOGIN = "auto_login";
	private Logger log = new Logger(LoginView.class);
	EditText usernameInput, passwordInput;
	ImageView deleteUsernameButton, deletePasswordButton;
	Button loginButton;
	RelativeLayout registerLayout;
	CheckBox autoLoginCheck;
	private SharedPreferences preferences = null;
	private SharedPreferences.Editor preferencesEditor = null;
	/**
	 * Created on the thread that builds the view; hideLoading posts here so the dialog is
	 * dismissed on that thread.
	 */
	private Handler handler = new Handler();
	private String account, password;
	Activity activity;
	private AccountManager accountManager;
	 /**
	  * Set when the dialog's positive button is pressed so the dismiss listener that follows skips
	  * its own handling; cleared after each dismissal.
	  */
	 private boolean actionClicked = false;
	private final LayoutInflater inflater;
	private ProgressDialog2 loadingDialog;
	View rootView;
	StatReporter settingsStore;

	/**
	 * The layout is inflated before initView because initView looks up children of rootView, and
	 * initView runs before clearLoginInfo because that method uses the input fields.
	 */
	public LoginView(Activity activity) {
		super(activity);
		this.activity = activity;
		inflater = LayoutInflater.from(this.activity);
		rootView = inflater.inflate(R.layout.login, this);
		
		settingsStore = StatReporter.getInstance(this.activity);
		AppConfig.debugEnabled = false;
		preferences = this.activity.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		preferencesEditor = preferences.edit();
		accountManager = AccountManager
				.getInstance(this.activity.getApplicationContext());
		// Registered here, again on attach and again in doLogin; AccountManager ignores
		// duplicates.
		accountManager.addCallback(this);
		loadingDialog = new ProgressDialog2(this.activity);
		initView();
		clearLoginInfo();
	}

	/**
	 * Only when AppConfig.verboseLog is set: it empties the fields, turns off auto-login and
	 * blanks the stored account and password, then clears the flag so the wipe happens once.
	 */
	public void clearLoginInfo() {
		if (AppConfig.verboseLog) {
			usernameInput.setText("");
			passwordInput.setText("");
			PrefsHelper.create(activity).putBoolean(AUTO_LOGIN, false);
			preferencesEditor.putString(ACCOUNT, "");
			preferencesEditor.putString(PASSWORD, "");
			preferencesEditor.commit();
			AppConfig.verboseLog = false;
		}
		usernameInput.clearFocus();
	}

	/**
	 * Expects reg_result, ACCOUNT and PASSWORD extras; when registration succeeded it fills both
	 * fields and logs in at once.
	 */
	public void onRegisterResult(Intent data) {
		if (data.getBooleanExtra("reg_result", false)) {
			account = data.getStringExtra("ACCOUNT");
			if (account != "") {
				usernameInput.setText(account);
				usernameInput.setSelection(usernameInput.length());
			}
			log.debug("initview mAccount=" + account);
			usernameInput.requestFocus();
			password = data.getStringExtra(PASSWORD);
			passwordInput.setText(password);
			passwordInput.setSelection(passwordInput.length());
			doLogin();
		}
	}

	private void initView() {
		log.debug("initview");
		usernameInput = (EditText) rootView.findViewById(R.id.editTextLoginUsername);
		passwordInput = (EditText) rootView.findViewById(R.id.editTextLoginPassword);
		// 获取保存的账号密码
		account = accountManager.getSavedAccount();
		password = accountManager.getSavedPassword();

		if (account != null && account != "") {
			usernameInput.setText(account);
			usernameInput.setSelection(usernameInput.length());
		}
		log.debug("initview mAccount=" + account);
		usernameInput.requestFocus();
		if (password != null && password != "") {
			passwordInput.setText(password);
			passwordInput.setSelection(passwordInput.length());
		}
		// The clear icons start visible only when their field has text; the watchers below keep
		// them in step while the user types.
		deleteUsernameButton = (ImageView) rootView.findViewById(R.id.deleteUsernameImg);
		if (account != null && account.length() > 0) {
			deleteUsernameButton.setVisibility(View.VISIBLE);
		} else {
			deleteUsernameButton.setVisibility(View.INVISIBLE);
		}
		deleteUsernameButton.setOnClickListener(this);
		deletePasswordButton = (ImageView) rootView.findViewById(R.id.deleteUserpswImg);
		if (passwordInput != null && passwordInput.length() > 0) {
			deletePasswordButton.setVisibility(View.VISIBLE);
		} else {
			deletePasswordButton.setVisibility(View.INVISIBLE);
		}
		deletePasswordButton.setOnClickListener(this);
		// 用户名输入框监听
		usernameInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() > 0) {
					deleteUsernameButton
							.setVisibility(ImageView.VISIBLE);
				} else {
					deleteUsernameButton
							.setVisibility(ImageView.INVISIBLE);
				}
			}
		});
		// 密码监听
		passwordInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() > 0) {
					deletePasswordButton
							.setVisibility(ImageView.VISIBLE);
				} else {
					deletePasswordButton
							.setVisibility(ImageView.INVISIBLE);
				}
			}
		});

		loginButton = (Button) rootView.findViewById(R.id.buttonLogin);
		loginButton.setOnClickListener(this);
		registerLayout = (RelativeLayout) rootView
				.findViewById(R.id.register_new_acount);

		registerLayout.setOnClickListener(this);
		// Auto-login defaults to on when no value has been stored yet.
		boolean autoLoginValue = PrefsHelper.create(activity).getBoolean(
				AUTO_LOGIN, true);
		autoLoginCheck = (CheckBox) rootView.findViewById(R.id.checkBoxAutoLogin);
		autoLoginCheck.setChecked(autoLoginValue);
		autoLoginCheck
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						log.debug("onCheckedChanged=" + isChecked);
						PrefsHelper.create(activity).putBoolean(AUTO_LOGIN,
								isChecked);
					}
				});
		// If a login is still in progress when the view is built, the loading dialog is shown
		// again so the pending result has something to dismiss.
		if (accountManager.loginState == AccountManager.LoginState.LOGINING) {
			CommonUtils.showMessageDialog(loadingDialog, "正在登录");
		}
	}

	/**
	 * With save true it stores both encrypted forms of the trimmed username, and the password only
	 * when auto-login is checked; otherwise the password keys are blanked. With save false it
	 * blanks all four keys and turns off auto-login, overwriting the checkbox value written first.
	 */
	private void saveAccount(boolean save) {
		PrefsHelper.create(activity).putBoolean(AUTO_LOGIN,
				autoLoginCheck.isChecked());
		if (save) {
			try {
				String strUserName = usernameInput.getText().toString().trim();
				String strPassword = passwordInput.getText().toString().trim();
				String u = CryptoUtil.encrypt(strUserName);
				String p = CryptoUtil.encrypt(strPassword);
				String u2 = CryptoUtil.encryptWithMd5Key(strUserName);
				String p2 = CryptoUtil.encryptWithMd5Key(strPassword);
				preferencesEditor.putString(ACCOUNT, u);
				preferencesEditor.putString("ACCOUNT_MD5", u2);
				if (autoLoginCheck.isChecked()) {
					preferencesEditor.putString(PASSWORD, p);
					preferencesEditor.putString("PASSWORD_MD5", p2);
				} else {
					preferencesEditor.putString(PASSWORD, "");
					preferencesEditor.putString("PASSWORD_MD5", "");
				}
				preferencesEditor.commit();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			PrefsHelper.create(activity).putBoolean(AUTO_LOGIN, false);
			preferencesEditor.putString(ACCOUNT, "");
			preferencesEditor.putString(PASSWORD, "");
			preferencesEditor.putString("ACCOUNT_MD5", "");
			preferencesEditor.putString("PASSWORD_MD5", "");
			preferencesEditor.commit();
		}
	}

	/**
	 * Rejects an empty username or one that is exactly a single space, then an empty password;
	 * otherwise it sends the trimmed values.
	 */
	private void doLogin() {
		log.debug("initLogin");
		if (usernameInput.getText().length() < 1
				|| usernameInput.getText().toString().equals(" ")) {
			Toast.makeText(activity,
					getResources().getString(R.string.please_enter_account),Toast.LENGTH_SHORT).show();
			usernameInput.requestFocus();
		} else if (passwordInput.getText().length() < 1) {
			Toast.makeText(
					activity,
					"请输入密码",
					Toast.LENGTH_SHORT).show();
			passwordInput.requestFocus();
		} else {
			CommonUtils.showMessageDialog(loadingDialog, "正在登录");
			// callBack removes this listener after a success, so it is added again to make sure a
			// later attempt is heard.
			accountManager.addCallback(this);
			accountManager.login(usernameInput.getText().toString().trim(),
					passwordInput.getText().toString().trim());
		}
	}

	@Override
	public void onClick(View v) {
		InputMethodManager imm;
		switch (v.getId()) {
		case R.id.deleteUsernameImg:
			usernameInput.setText("");
			deleteUsernameButton.setVisibility(ImageView.INVISIBLE);
			break;
		case R.id.deleteUserpswImg:
			passwordInput.setText("");
			deletePasswordButton.setVisibility(ImageView.INVISIBLE);
			break;
		case R.id.buttonLogin:
			// The soft keyboard is hidden before the login starts so it does not cover the loading
			// dialog.
			imm = (InputMethodManager) activity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			passwordInput.requestFocus();
			imm.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);
			doLogin();
			break;
		case R.id.register_new_acount:
			// Registration opens only when CommonUtils.isDownloadServiceRunningFor passes;
			// otherwise a no-network toast is shown.
			if (CommonUtils.isDownloadServiceRunningFor(activity)){
				Intent intent = new Intent(activity, RegisterAcitivity.class);
				activity.startActivityForResult(intent, 101);
			}else{
				CommonUtils.showToast(activity, "无网络连接", 1000);
			}
			break;
		default:
			break;
		}
	}
	/**
	 * Registration follows window attachment, so a detached view is not called back.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		accountManager.addCallback(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		accountManager.removeCallback(this);
		super.onDetachedFromWindow();
	}

	/**
	 * Posting defers the dismissal to the handler's thread, after the message being handled.
	 */
	private void hideLoading() {
		handler.post(new Runnable() {

			@Override
			public void run() {
				CommonUtils.dismissMessageDialog(loadingDialog);
			}
		});
	}
	/**
	 * Decides by parm1 alone, for both msgtype 0 and 1. Since AccountManager calls listeners
	 * before rewriting the code, -200 and -201 can still arrive here.
	 */
	@Override
	public void callBack(int msgtype, int parm1) {
		if (parm1 == 0 || parm1 == -200 || parm1 == -201) {
			// Removed before anything else so this success is handled once, even if a later result
			// arrives.
			accountManager.removeCallback(this);
			saveAccount(true);
			MemberInfo memberInfo = DownloadEngine.getInstance(activity).memberInfo;
			// Non-VIP members, or VIPs with a recent expiry, go through ExpVipAction; the loading
			// dialog stays until openExpVipActionResult.
			if (accountManager.isMemberValid(memberInfo)) {
				ExpVipAction expVipAction = new ExpVipAction(activity, this);
				expVipAction.startExpVipAction(memberInfo.userid, memberInfo.session_id);
			} else {
				// Otherwise it dismisses the dialog and goes straight to the main screen.
				hideLoading();
				Intent intent = new Intent(activity, XlShareActivity.class);
				activity.startActivity(intent);
				activity.finish();
				activity.overridePendingTransition(R.anim.translate_between_interface_right_in,R.anim.translate_between_interface_left_out);
			}
		} else {
			// Only codes 2 and 3 wipe the stored credentials; other failures keep them for the
			// next attempt.
			hideLoading();
			// fail.
			if (parm1 == 2 // 帐号不存在
					|| parm1 == 3) {
				saveAccount(false);
			}
		}
	}

	/**
	 * Reached only from the result dialog. It clears show_lx_help before opening the main screen.
	 */
	private void goToMainPage() {
		PrefsHelper.create(activity).putBoolean("show_lx_help", false);
		Intent intent = new Intent(activity, XlShareActivity.class);
		activity.startActivity(intent);
		activity.finish();
		activity.overridePendingTransition(R.anim.translate_between_interface_right_in,R.anim.translate_between_interface_left_out);
	}
	
	/**
	 * Result 2 goes straight to the main screen, and 3 logs out with a toast. Any other result
	 * shows a dialog: 0 is treated as success with a next-step button, and anything else as
	 * failure with a retry that runs ExpVipAction again and returns here.
	 */
	@Override
	public void openExpVipActionResult(final int result) {
		hideLoading();
		if (result == 2) {
			Intent intent = new Intent(activity, XlShareActivity.class);
			activity.startActivity(intent);
			activity.finish();
			activity.overridePendingTransition(R.anim.translate_between_interface_right_in,R.anim.translate_between_interface_left_out);
		} else if (result == 3) {
			// Resetting the shared state makes a later login call reach the engine instead of
			// AccountManager's already-logged-in path.
			accountManager.loginState = AccountManager.LoginState.COMMON;
			DownloadEngine.getInstance(activity).userLogout();
			AppConfig.debugEnabled = false;
			CommonUtils.showToast(
					activity,
					"领取体验会员失败,当天的免费名额已被领取完毕,请明天再试!",
					Toast.LENGTH_LONG);
		} else {
			CustomDialog.AlertDialogBuilder builder = new CustomDialog.AlertDialogBuilder(
					activity);
			LayoutInflater inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ViewGroup layout = (ViewGroup) inflater.inflate(
					R.layout.register_success_dialog, null, true);

			TextView messageTv = (TextView) layout.findViewById(R.id.pop_txt1);
			TextView tvSeemore = (TextView) layout.findViewById(R.id.see_more_function);
			ImageView imgPop = (ImageView) layout.findViewById(R.id.pop_img1);
			builder.setView(layout);

			// Any result other than 0 (2 and 3 were handled above) switches the dialog to its
			// failure text and image.
			if (result != 0) {
				messageTv.setText(R.string.exp_vip_fail_toast);
				tvSeemore.setVisibility(View.GONE);
				imgPop.setImageResource(R.drawable.share_not_find);
			}
			builder.setPositiveButton(
					result == 0 ? R.string.next_step
							: R.string.anew_download,
					new DialogInterface.OnClickListener() {
						// 确认按钮按下之后的回调函数
						@Override
						public void onClick(DialogInterface dialog, int which) {
							log.debug("onclick");
							actionClicked = true;
							if (result == 0) {
								goToMainPage();
							} else {
								CommonUtils
										.showMessageDialog(loadingDialog,"正在领取体验会员资格");
								MemberInfo memberInfo = DownloadEngine
										.getInstance(activity).memberInfo;
								ExpVipAction expVipAction = new ExpVipAction(
										activity, LoginView.this);
								expVipAction.startExpVipAction(
										memberInfo.userid,
										memberInfo.session_id);
							}
						}
					});
			CustomDialog dialog = builder.create();
			// Dismissal also follows a button press; actionClicked tells the two apart. A
			// dismissal without a press goes to the main screen on success and logs out on
			// failure.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                  @Override
                  public void onDismiss(DialogInterface arg0) {
                	  log.debug("dismiss");
                      if (!actionClicked) {
                    	  if (result == 0)
                              goToMainPage();
                          else {
                        	  accountManager.loginState = AccountManager.LoginState.COMMON;
                      		  DownloadEngine.getInstance(activity).userLogout();
                      		  AppConfig.debugEnabled = false;
                          }
                      }
                      // Cleared so the next dialog starts without a stale press.
                      actionClicked = false;
                  }
              });
			dialog.show();
		}
	}
}
