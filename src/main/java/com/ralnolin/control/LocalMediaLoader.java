package com.ralnolin.control;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.ralnolin.bean.LocalMedia;
import com.ralnolin.bean.LocalMediaFolder;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 读取本地图片: queries the device's images (jpeg and png) through the MediaStore on a worker
 * thread, newest first, and groups them by directory. The listener is called on the main thread
 * with the folder "所有图片" (every image) first, then one folder per directory in the order their
 * newest image was found. The first folder is there even when no image is found.
 */
public class LocalMediaLoader {

	/**
	 * 图片加载完成的回调
	 */
	public interface LocalMediaLoadListener {
		void loadComplete(List<LocalMediaFolder> folders);
	}

	private static final String ALL_IMAGES = "所有图片";

	private static final String[] IMAGE_PROJECTION = {
			MediaStore.Images.Media.DATA,
			MediaStore.Images.Media.DATE_ADDED };

	private Context mContext;

	/**
	 * @param type the kind of media; 1 (images) is the only kind the app loads
	 */
	public LocalMediaLoader(Context context, int type) {
		mContext = context.getApplicationContext();
	}

	public void loadAllImage(final LocalMediaLoadListener listener) {
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				final List<LocalMediaFolder> folders = queryFolders();
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.loadComplete(folders);
					}
				});
			}
		}).start();
	}

	private List<LocalMediaFolder> queryFolders() {
		LocalMediaFolder allFolder = new LocalMediaFolder(ALL_IMAGES, "");
		LinkedHashMap<String, LocalMediaFolder> folderMap = new LinkedHashMap<String, LocalMediaFolder>();
		Cursor cursor = null;
		try {
			cursor = mContext.getContentResolver().query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					IMAGE_PROJECTION,
					MediaStore.Images.Media.MIME_TYPE + "=? or " + MediaStore.Images.Media.MIME_TYPE + "=?",
					new String[] { "image/jpeg", "image/png" },
					MediaStore.Images.Media.DATE_ADDED + " DESC");
			if (cursor != null) {
				int dataIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				while (cursor.moveToNext()) {
					String path = cursor.getString(dataIndex);
					if (path == null) {
						continue;
					}
					LocalMedia media = new LocalMedia(path);
					allFolder.getImages().add(media);
					File dir = new File(path).getParentFile();
					String dirPath = dir == null ? "" : dir.getAbsolutePath();
					LocalMediaFolder folder = folderMap.get(dirPath);
					if (folder == null) {
						folder = new LocalMediaFolder(dir == null ? "" : dir.getName(), dirPath);
						folderMap.put(dirPath, folder);
					}
					folder.getImages().add(media);
				}
			}
		} catch (Exception e) {
			// No permission or no media provider: whatever was read so far is returned.
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		List<LocalMediaFolder> folders = new ArrayList<LocalMediaFolder>();
		folders.add(allFolder);
		folders.addAll(folderMap.values());
		return folders;
	}
}
