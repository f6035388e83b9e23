package com.ralnolin.control;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.ralnolin.adapter.ImageFolderAdapter;
import com.ralnolin.bean.LocalMediaFolder;
import com.ralnolin.fengwu.R;

import java.util.List;

/**
 * 图片文件夹弹窗: a drop-down list of the picture folders, 60% of the screen high. A tap outside
 * closes it; the caller closes it after a folder is chosen.
 */
public class FolderWindow extends PopupWindow {

	private ImageFolderAdapter adapter;

	public FolderWindow(Context context) {
		View window = LayoutInflater.from(context).inflate(R.layout.window_picture_folder, null);
		RecyclerView recyclerView = (RecyclerView) window.findViewById(R.id.window_folder_list);
		recyclerView.setLayoutManager(new LinearLayoutManager(context));
		adapter = new ImageFolderAdapter(context);
		recyclerView.setAdapter(adapter);

		setContentView(window);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight((int) (context.getResources().getDisplayMetrics().heightPixels * 0.6f));
		setFocusable(true);
		setOutsideTouchable(true);
		// A background is needed for outside taps and the back key to close the window.
		setBackgroundDrawable(new ColorDrawable(0xFFFFFFFF));
	}

	public void bindFolder(List<LocalMediaFolder> folders) {
		adapter.bindFolder(folders);
	}

	public void setOnItemClickListener(ImageFolderAdapter.OnItemClickListener l) {
		adapter.setOnItemClickListener(l);
	}
}
