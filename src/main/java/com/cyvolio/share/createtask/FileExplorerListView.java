package com.cyvolio.share.createtask;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * File list with two uses. After setRootDirectory it browses folders from that root, showing sub
 * folders (ending in "/") and files with the given suffix, with ".." to go up; a folder tap opens
 * it. After setFileList it shows the given paths. A file tap reports the full path.
 */
public class FileExplorerListView extends ListView {
	public interface OnFileClickListener {
		void onFileClick(String fileName);
	}

	private final List<String> paths = new ArrayList<String>();
	private final ArrayAdapter<String> adapter;
	private OnFileClickListener fileClickListener;
	private File rootDirectory;
	private File currentDirectory;
	private String suffix;

	public FileExplorerListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, new ArrayList<String>()) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView row = (TextView) super.getView(position, convertView, parent);
				row.setTextColor(0xff333333);
				return row;
			}
		};
		setAdapter(adapter);
		setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				File file = new File(paths.get(position));
				if (currentDirectory != null && file.isDirectory()) {
					showDirectory(file);
				} else if (fileClickListener != null) {
					fileClickListener.onFileClick(file.getPath());
				}
			}
		});
	}

	public void setOnFileClickListener(OnFileClickListener listener) {
		fileClickListener = listener;
	}

	public void setRootDirectory(String path, String suffix) {
		this.suffix = suffix;
		rootDirectory = new File(path);
		showDirectory(rootDirectory);
	}

	public File getCurrentDirectory() {
		return currentDirectory != null ? currentDirectory : rootDirectory;
	}

	public void setFileList(ArrayList<String> files) {
		updateFileList(files);
	}

	public void updateFileList(ArrayList<String> files) {
		clearFiles();
		if (files != null) {
			for (String path : files) {
				paths.add(path);
				adapter.add(new File(path).getName());
			}
		}
		adapter.notifyDataSetChanged();
	}

	public void clearFiles() {
		paths.clear();
		adapter.clear();
	}

	private void showDirectory(File dir) {
		currentDirectory = dir;
		clearFiles();
		if (!dir.equals(rootDirectory) && dir.getParentFile() != null) {
			paths.add(dir.getParent());
			adapter.add("..");
		}
		File[] files = dir.listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (File file : files) {
				if (file.isDirectory()) {
					paths.add(file.getPath());
					adapter.add(file.getName() + "/");
				}
			}
			for (File file : files) {
				if (file.isFile() && file.getName().toLowerCase().endsWith(suffix)) {
					paths.add(file.getPath());
					adapter.add(file.getName());
				}
			}
		}
		adapter.notifyDataSetChanged();
	}
}
