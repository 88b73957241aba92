package com.cyvolio.share.model;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cyvolio.share.DownloadFragment;
import com.cyvolio.share.R;
import com.cyvolio.share.cache.ShareFile;
import com.cyvolio.share.util.CommonUtils;

import java.util.List;

/**
 * Rows of cloud play history or of a BT's sub files, on the my_file_lixian_item row. The row button
 * plays a BT sub file at once (1003 to the handler); on a history item it opens a menu over
 * menuParent with play (1000) and delete (1001). In multi-select the check box shows instead.
 */
public class BtLastPlayAdapter extends BaseAdapter {
	private final Activity activity;
	private final Handler handler;
	private final View menuParent;
	private List<ShareFile> items;
	private int selectedPosition = -1;

	public BtLastPlayAdapter(Activity activity, List<ShareFile> items, Handler handler, View menuParent) {
		this.activity = activity;
		this.items = items;
		this.handler = handler;
		this.menuParent = menuParent;
	}

	public void setData(List<ShareFile> items) {
		this.items = items;
	}

	public void setItems(List<ShareFile> items) {
		this.items = items;
	}

	public void setSelectedPosition(int position) {
		selectedPosition = position;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(activity).inflate(R.layout.my_file_lixian_item, parent, false);
		}
		final ShareFile item = items.get(position);
		((TextView) convertView.findViewById(R.id.textViewDetailName)).setText(Uri.decode(item.fileName));
		((TextView) convertView.findViewById(R.id.textViewDetailSize)).setText(item.selected ? ""
				: CommonUtils.formatFileSizeWithPrecision(item.fileSize, 2));
		((TextView) convertView.findViewById(R.id.remaintimeTextView)).setText(item.sourceTag == null ? "" : item.sourceTag);
		((ImageView) convertView.findViewById(R.id.bt_icon)).setImageResource(item.selected ? R.drawable.icon_bt_folder
				: R.drawable.icon_movie);
		ImageView check = (ImageView) convertView.findViewById(R.id.checkBoxSelect);
		check.setImageResource(item.checked ? R.drawable.check_click : R.drawable.check_common);
		check.setVisibility(DownloadFragment.isMultiSelectMode && !item.hidden ? View.VISIBLE : View.INVISIBLE);
		View button = convertView.findViewById(R.id.download_image);
		button.setVisibility(DownloadFragment.isMultiSelectMode && !item.hidden ? View.INVISIBLE : View.VISIBLE);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (item.hidden) {
					handler.obtainMessage(1003, item).sendToTarget();
				} else {
					showMenu(item);
				}
			}
		});
		convertView.setBackgroundResource(position == selectedPosition ? R.drawable.liebiao_back_click
				: R.drawable.bg_local_file_selector);
		return convertView;
	}

	private void showMenu(final ShareFile item) {
		View menu = LayoutInflater.from(activity).inflate(R.layout.menu_pop, null);
		final PopupWindow popup = new PopupWindow(menu, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popup.setOutsideTouchable(true);
		popup.setBackgroundDrawable(new ColorDrawable(0));
		for (int id : new int[] { R.id.menu_pop2, R.id.menu_pop3, R.id.menu_pop5, R.id.menu_pop_remote, R.id.menu_pop_share }) {
			menu.findViewById(id).setVisibility(View.GONE);
		}
		((TextView) menu.findViewById(R.id.pop_txt1)).setText(item.selected ? R.string.open : R.string.bo_fang);
		((ImageView) menu.findViewById(R.id.pop_img1)).setImageResource(item.selected ? R.drawable.icon_open : R.drawable.icon_play);
		((TextView) menu.findViewById(R.id.pop_txt4)).setText(R.string.delete);
		((ImageView) menu.findViewById(R.id.pop_img4)).setImageResource(R.drawable.icon_delete);
		menu.findViewById(R.id.menu_pop1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popup.dismiss();
				handler.obtainMessage(1000, item).sendToTarget();
			}
		});
		menu.findViewById(R.id.menu_pop4).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popup.dismiss();
				handler.obtainMessage(1001, item).sendToTarget();
			}
		});
		popup.showAtLocation(menuParent, Gravity.CENTER, 0, 0);
	}
}
