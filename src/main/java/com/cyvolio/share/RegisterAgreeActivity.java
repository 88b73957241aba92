/*
 * Shows the registration agreement layout with its first content title drawn in fake bold, and
 * closes when its back button is tapped.
 */
package com.cyvolio.share;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

public class RegisterAgreeActivity extends Activity{
	
	private TextView mTitle1;
	private Button mBtnBack;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_agree);
		
		mTitle1 = (TextView) findViewById(R.id.textViewContentTitle_1);
		// Fake bold thickens the strokes through the view's paint, so no bold typeface is needed.
		mTitle1.getPaint().setFakeBoldText(true);
		mBtnBack = (Button) findViewById(R.id.btnBack);
		mBtnBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	
}
