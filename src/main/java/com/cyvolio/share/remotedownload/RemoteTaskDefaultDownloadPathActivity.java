/*
 * Lists the download paths a remote device reports and lets the user edit a default path, which is
 * returned to the caller. Each onResume hooks mHander into the shared RemoteControl, shows a
 * progress dialog and requests the paths. A 10005 reply with arg1 of 0 swaps in RemoteControl's
 * path list. onPause resets RemoteControl and drops queued messages, so each request and its reply
 * belong to one visible period. Leaving by the back arrow or the back key returns the trimmed edit
 * text as device_path with RESULT_OK.
 */
package com.cyvolio.share.remotedownload;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import com.cyvolio.share.R;
import com.cyvolio.share.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class RemoteTaskDefaultDownloadPathActivity extends Activity {
	
	private ImageView btnBack;
	private Button saveBtn;
	private EditText defaultPathEdit;
	private ListView path_list;
	
	private RemoteControl remoteControl;
	
	private List<String> paths = new ArrayList<String>();
	
	private RelativeLayout no_path_toast;
	
	private PathListAdapter mAdapter;
	
	/**
	 * Starts at 0, so the first path is checked as soon as the list fills. Row taps and
	 * radio-button checks change it.
	 */
	private int currentSelectedPosition = 0;
	
	private ProgressDialog mDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.remote_set_default_downloadpath);
		
		btnBack = (ImageView) findViewById(R.id.btnBack);
		saveBtn = (Button) findViewById(R.id.saveBtn);
		defaultPathEdit = (EditText) findViewById(R.id.defaultPathEdit);
		path_list = (ListView) findViewById(R.id.path_list);
		no_path_toast = (RelativeLayout) findViewById(R.id.no_path_toast);
		
		remoteControl = RemoteControl.getInstance(this);
		mDialog = new ProgressDialog(this);
		
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				Intent resultIntent = new Intent();
				resultIntent.putExtra("device_path", defaultPathEdit.getText().toString().trim());
				RemoteTaskDefaultDownloadPathActivity.this.setResult(Activity.RESULT_OK, resultIntent);
				finish();
				
			}
		});
		
		// Finishes without calling setResult, unlike the two back routes.
		saveBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		mAdapter = new PathListAdapter(this);
		path_list.setAdapter(mAdapter);
		path_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Redrawing lets getView move the check to the tapped row and clear it from every
				// other row.
				currentSelectedPosition = position;
				mAdapter.notifyDataSetChanged();
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		remoteControl.setActivityHandler(mHander);
		CommonUtils.showProgressDialog(mDialog, "正在获取下载路径...");
		remoteControl.public_getDownloadPaths();
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Detach from the shared instance (reset installs an idle handler, so late replies land
		// nowhere); onResume registers the handler again.
		remoteControl.reset();
		// Drops replies already queued on this handler, so none of them is handled while the
		// screen is paused.
		mHander.removeCallbacksAndMessages(null);
	}
	
	class PathListAdapter extends BaseAdapter
	{
		private LayoutInflater inflater;
		private PathViewHolder holder = null;

		public PathListAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			return (paths == null) ? 0 : paths.size();
		}

		public String getPath(int position) {
			return (paths == null) ? null : paths.get(position);
		}
		
		@Override
		public Object getItem(int position) {
			return getPath(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.remote_path_item, null);
				holder = new PathViewHolder();
				holder.pathRadioButton = (RadioButton) convertView.findViewById(R.id.pathRadioButton);
				convertView.setTag(holder);
			} else {
				holder = (PathViewHolder) convertView.getTag();
			}
			
			// Replaced on every bind so that a recycled button reports the position of the row it
			// now shows. Uncheck events are ignored; only a newly checked row moves the selection.
			holder.pathRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(isChecked)
					{
						currentSelectedPosition = position;
						mAdapter.notifyDataSetChanged();
					}
				}
			});
			
			String path = paths.get(position);
		
			holder.pathRadioButton.setText(path);
			
			// Only the row at currentSelectedPosition is checked. Calling setChecked on every bind
			// also clears any checked state a recycled view kept from its old row.
			if(currentSelectedPosition == position)
				holder.pathRadioButton.setChecked(true);
			else
				holder.pathRadioButton.setChecked(false);
			
			return convertView;
		}
		
		class PathViewHolder {
			public RadioButton pathRadioButton;
		}
	}
	private Handler mHander = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			CommonUtils.dismissProgressDialog(mDialog);
			switch (msg.what) {
			case 10005:
				if (msg.arg1 == 0) {
					// The adapter reads whatever list getRemotePaths returns. A reply with a
					// nonzero arg1 leaves the old paths in place.
					paths = remoteControl.getRemotePaths();
					
					mAdapter.notifyDataSetChanged();
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result = true;
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_BACK:
			final KeyEvent evt = event;
			if (evt.getAction() ==  KeyEvent.ACTION_DOWN) {
				
				Intent resultIntent = new Intent();
				resultIntent.putExtra("device_path", defaultPathEdit.getText().toString().trim());
				setResult(Activity.RESULT_OK, resultIntent);
				finish();
				break;
			}
			// other back key actions go to the default handling
		default:
			result = super.dispatchKeyEvent(event);
			break;
		}
		return result;
	}
}
