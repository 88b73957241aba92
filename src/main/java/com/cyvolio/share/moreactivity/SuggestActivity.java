package com.cyvolio.share.moreactivity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.cyvolio.share.R;
import com.cyvolio.share.provider.database.StatReporter;
import com.cyvolio.share.util.CommonUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 意见反馈. The text goes out as a statistics report, the channel the app has for reports.
 */
public class SuggestActivity extends BackBaseActivity {
	private EditText mEditSuggest;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_suggest);
		mBtnBack = (Button) findViewById(R.id.btnBack);
		mBtnBack.setOnClickListener(this);
		mEditSuggest = (EditText) findViewById(R.id.editTextSuggest);
		findViewById(R.id.btnSubmitSuggest).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() != R.id.btnSubmitSuggest) {
			super.onClick(v);
			return;
		}
		String text = mEditSuggest.getText().toString().trim();
		if (text.length() == 0) {
			CommonUtils.showToast(this, "请输入反馈内容", Toast.LENGTH_SHORT);
		} else if (!CommonUtils.isDownloadServiceRunningFor(this)) {
			CommonUtils.showToast(this, "无网络连接", Toast.LENGTH_SHORT);
		} else {
			try {
				StatReporter.getInstance(this).reportCustomEvent("xl_share_suggest", text.length(),
						URLEncoder.encode(text, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			CommonUtils.showToast(this, "感谢您的反馈", Toast.LENGTH_SHORT);
			finish();
		}
	}
}
