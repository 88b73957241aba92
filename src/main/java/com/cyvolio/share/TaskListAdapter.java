/*
 * Adapter that binds each task in the list to a recycled row. Each row shows the name, size, a
 * status line from mTaskState and a type icon from the file name. A selection mark replaces the
 * download button while DownloadFragment.isMultiSelectMode is set. The list is held by reference,
 * so changes to it show up in later getCount and getView calls. Taps on a row's download button go
 * to the ItemActionListener given to setItemListener.
 */
package com.cyvolio.share;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvolio.share.service.TaskInfo;
import com.cyvolio.share.util.CommonUtils;
import com.cyvolio.share.util.FileTypeUtil;

import java.text.DecimalFormat;
import java.util.List;

public class TaskListAdapter extends BaseAdapter {

	private List<TaskInfo> tasks;
	/**
	 * -1 means no row is highlighted.
	 */
	private int selectedPosition = -1;
	private int pendingPosition = -1;
	private LayoutInflater inflater;

	/**
	 * Caches the row's child views in the row tag so recycled rows skip findViewById.
	 */
	class ViewHolder {
		public TextView nameText;
		public TextView sizeText;
		public ImageView iconView;
		public TextView timeText;
		public ImageView downloadImage;
		public ImageView checkBox;
	}

	public TaskListAdapter(Context p_context, List<TaskInfo> p_locations) {
		inflater = LayoutInflater.from(p_context);
		tasks = p_locations;
	}
	ItemActionListener itemListener;

	public void setItemListener(ItemActionListener itemListener) {
		this.itemListener = itemListener;
	}

	public void setSelectedPosition(int position) {
		selectedPosition = position;
	}

	@Override
	public int getCount() {
		return tasks.size();
	}

	public TaskInfo getTask(int position) {
		return tasks.get(position);
	}

	@Override
	public Object getItem(int position) {
		return this.getTask(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids change whenever the list's order changes.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.my_file_lixian_item, null);

			holder = new ViewHolder();
			holder.nameText = (TextView) convertView
					.findViewById(R.id.textViewDetailName);
			holder.sizeText = (TextView) convertView
					.findViewById(R.id.textViewDetailSize);
			holder.downloadImage = (ImageView) convertView
					.findViewById(R.id.download_image);
			holder.iconView = (ImageView) convertView
					.findViewById(R.id.bt_icon);
			holder.timeText = (TextView) convertView
					.findViewById(R.id.remaintimeTextView);
			holder.checkBox = (ImageView) convertView
					.findViewById(R.id.checkBoxSelect);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final TaskInfo task = this.getTask(position);
		// The selection mark and the download button take turns: exactly one is visible, depending
		// on the global multi-select flag.
		holder.checkBox.setVisibility(DownloadFragment.isMultiSelectMode ? View.VISIBLE
				: View.INVISIBLE);
		holder.downloadImage.setVisibility(!DownloadFragment.isMultiSelectMode ? View.VISIBLE
				: View.INVISIBLE);

		holder.checkBox
				.setImageResource(task.isSelected ? R.drawable.check_click
						: R.drawable.check_common);
		if (position == selectedPosition) {
			convertView.setBackgroundResource(R.drawable.liebiao_back_click);
		} else {
			convertView
					.setBackgroundResource(R.drawable.bg_local_file_selector);
		}
		// The listener is set again on every bind, so a recycled row reports its current position
		// and task.
		final View itemView = convertView;
		holder.downloadImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View p_view) {
				if (itemListener != null) {
					itemListener.onItemAction(itemView, position, task);
				}
			}
		});
		holder.nameText.setText(task.mFileName);
		holder.timeText.setVisibility(View.VISIBLE);
		// The percent pattern multiplies by 100 and keeps up to two decimals.
		DecimalFormat format = new DecimalFormat("##.##%");
		switch (task.mTaskState) {
		// 等待下载
		case 1:
			holder.timeText.setText("云端等待下载");
			break;
		// 在下载
		case 2:
			// Progress is in units of 1/10000; for example, 4567 becomes 0.4567 and shows as
			// 45.67%.
			double progress = (double) task.progress / (double) 10000;
			holder.timeText.setText("云端下载中" + format.format(progress));
			break;
		// 暂停
		case 4:
			holder.timeText.setText("云端已暂停");
			break;
		// Shows the remaining days taken from live_time.
		case 8:
			holder.timeText.setText(new String("剩余") + task.live_time
					+ new String("天"));
			break;
		// 任务失败
		case 16:
			holder.timeText.setText("云端下载失败");
			break;
		case 32:
			holder.timeText.setText("已过期");
			break;
		// 已删除
		case 64:
			holder.timeText.setText("已删除");
			break;
		}
		// Type 5 always gets the folder icon; other tasks get the first icon whose file-name test
		// matches, falling back to the generic icon. Both branches format the size with two
		// decimals.
		if (task.task_type == 5)// 种子类型
		{
			holder.iconView.setImageResource(R.drawable.icon_bt_folder);
			holder.sizeText.setText(CommonUtils.formatFileSizeWithPrecision(
					task.fileSize, 2));
		} else {
			if (FileTypeUtil.isVideoFile(task.mFileName))
				holder.iconView.setImageResource(R.drawable.icon_movie);
			else if (FileTypeUtil.isApkFile(task.mFileName))
				holder.iconView.setImageResource(R.drawable.icon_apk);
			else if (FileTypeUtil.isAudioFile(task.mFileName))
				holder.iconView.setImageResource(R.drawable.icon_music);
			else if (FileTypeUtil.isImageFile(task.mFileName))
				holder.iconView.setImageResource(R.drawable.icon_image);
			else if (FileTypeUtil.isArchiveFile(task.mFileName))
				holder.iconView.setImageResource(R.drawable.icon_rar);
			else if (FileTypeUtil.isPdfFile(task.mFileName))
				holder.iconView.setImageResource(R.drawable.icon_pdf);
			else if (FileTypeUtil.isTorrentFile(task.mFileName))
				holder.iconView.setImageResource(R.drawable.icon_bt);
			else if (FileTypeUtil.isEd2kUrl(task.mFileName))
				holder.iconView.setImageResource(R.drawable.icon_emule);
			else if (FileTypeUtil.isMagnetUrl(task.mFileName))
				holder.iconView.setImageResource(R.drawable.icon_magicnet);
			else
				holder.iconView.setImageResource(R.drawable.icon_other);
			holder.sizeText.setText(CommonUtils.formatFileSizeWithPrecision(
					task.fileSize, 2));
		}
		return convertView;
	}

	interface ItemActionListener {
		void onItemAction(View itemView, int position, TaskInfo task);
	}
}
