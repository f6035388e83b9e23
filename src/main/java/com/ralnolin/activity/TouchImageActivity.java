/*
 * Shows a swipeable full-screen gallery of the ShareData list passed in the "imageData" extra,
 * opening at the "position" extra. The page listener keeps imageIndex on the visible page, and the
 * long-press action sheet reads it either to share that entry or to copy its image file into a
 * folder on external storage. Remote images come through ImageLoader, whose disk cache later
 * supplies the file for sharing and saving, while other entries are read as local file paths. A
 * tap on an image, or a click routed to myOnClick, closes the screen.
 */
package com.ralnolin.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralnolin.application.CrashHandler;
import com.ralnolin.bean.ShareData;
import com.ralnolin.control.ShareManager;
import com.ralnolin.control.tool.AndroidRomUtil;
import com.ralnolin.control.tool.BitmapUtil;
import com.ralnolin.control.tool.MD5Util;
import com.ralnolin.fengwu.R;
import com.ralnolin.view.ActionSheet;
import com.ralnolin.view.MeizuStatusbarColorUtils;
import com.ralnolin.view.MyToast;
import com.ralnolin.view.simpletouchimageview.MyPhotoView;
import com.ralnolin.view.simpletouchimageview.MyViewPager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.socialize.media.UMImage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;

import lf.view.tools.ImageGetter;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * 查看图片大图类
 *
 */
public class TouchImageActivity extends MyBaseActivity {

    /**
     * Pager that holds one MyPhotoView per entry in images.
     */
    private MyViewPager pager;
    private TextView pageText;
    /**
     * Entries given by the caller: an image address starting with http is loaded from the network,
     * and anything else is read as a local file path.
     */
    private List<ShareData> images;
    /**
     * Index of the page on screen. It starts at the requested position and is updated in
     * onPageSelected, and it picks the entry that toShare and save2StorageCard act on.
     */
    private int imageIndex;
    /**
     * Options for remote images: the default picture shows while loading, for an empty address and
     * on failure, and results are cached in memory and on disk, which is where toShare and
     * save2StorageCard later look for the file.
     */
    private DisplayImageOptions options;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_see_big_pic);

        // The status bar is tinted only from KitKat up; on MIUI and Flyme the icons are also
        // switched to light so they show on the black bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (mTintManager != null) {
                mTintManager.setStatusBarTintResource(android.R.color.black);
            }
            if (AndroidRomUtil.isMIUI()) {
                setStatusBarDarkMode(false, TouchImageActivity.this);
            } else if (AndroidRomUtil.isFlyme()) {
                MeizuStatusbarColorUtils.setStatusBarDarkIcon(TouchImageActivity.this, false);
            }
        }

        pager = (MyViewPager) findViewById(R.id.see_big_pic_viewpager); // 图片viewpage container
        pageText = (TextView) findViewById(R.id.see_big_pic_text); // 图片的索引
        // The cast is unchecked because the extra comes back as a plain Serializable.
        images = (List<ShareData>) getIntent().getSerializableExtra("imageData"); // 图片url集合
        // With no position given, the viewer opens on the first image.
        int position = getIntent().getIntExtra("position", 0); // 选中图片的索引
        imageIndex = position;

        pager.setAdapter(new ImageAdapter());
        pager.setCurrentItem(position);
        // The counter is one-based, so position 2 in a list of 5 shows "3/5".
        pageText.setText((position + 1) + "" + "/" + images.size());

        pager.setOnPageChangeListener(new MyPageChangeListener());

        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.showImageOnLoading(R.drawable.img_pic_default)
                .showImageForEmptyUri(R.drawable.img_pic_default)
                .showImageOnFail(R.drawable.img_pic_default)
                .cacheInMemory(true)
                .cacheOnDisc(true);
        options = builder.build();
    }

    @Override
    protected String currentActivityName() {
        return TouchImageActivity.class.getSimpleName();
    }

    /**
     * Builds pages on demand. Each page's view is also its key object, which is why
     * isViewFromObject compares by identity and destroyItem can cast the key back to a View to
     * remove it.
     */
    public class ImageAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public View instantiateItem(final ViewGroup container, int position) {
            MyPhotoView imageView = null;

            String url = images.get(position).getImgUrl();
            if (url != null) {
                imageView = new MyPhotoView(container.getContext());
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    // 图片是网络地址
                    ImageLoader.getInstance().displayImage(url, imageView, options);
                } else {
                    // 图片是本地地址
                    Bitmap bitmap = BitmapFactory.decodeFile(url);
                    // If the local file can't be decoded, the page stays blank; the default
                    // picture applies only to ImageLoader loads.
                    if (bitmap != null)
                        imageView.setImageBitmap(bitmap);
                }
                // 点击图片响应事件
                imageView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
                    // Tapping the photo closes the viewer.
                    @Override
                    public void onPhotoTap(View view, float x, float y) {
                        finish();
                    }
                });

                imageView.setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {
                        showSavePicDialog();
                        // Returning true consumes the long press, so no click follows it.
                        return true;
                    }
                });
            } else {
                // An entry with no address still gets an empty page, so the page count stays equal
                // to images.size(), but that page has no tap or long-press handlers.
                imageView = new MyPhotoView(container.getContext());
            }

            container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return imageView;
        }
    }

    // 展示操作对话框
    private void showSavePicDialog() {
        // 底部actionSheet  [iOS7]
        setTheme(R.style.ActionSheetStyleiOS7);
        // setTheme is called just before the builder is created, so the sheet is built under the
        // iOS7 style.
        ActionSheet.Builder builder = ActionSheet.createBuilder(this, getSupportFragmentManager());
        builder.setCancelButtonTitle("取消");
        builder.setOtherButtonTitles("分享给好友","保存图片到相册");
        builder.setCancelableOnTouchOutside(true).setListener(new ActionSheet.ActionSheetListener() {
            @Override
            public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

            }

            @Override
            public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                // Index 0 is the first extra button, share; any other index saves.
                if(index == 0){
                    toShare();
                }else{
                    save2StorageCard();
                }
            }
        });
        builder.show();
    }

    public void toShare() {
        // Guards against a missing list or an index past its end.
        if (images != null && images.size() > imageIndex) {
            ShareData sd = images.get(imageIndex);
            // Type "1" shares a link made from the entry's title, content, icon and url; type "0"
            // shares the image itself; any other type does nothing.
            if (TextUtils.equals("1", sd.getType())) {
                UMImage umImage = new UMImage(TouchImageActivity.this, sd.getIconUrl());
                ShareManager.getInstance().openShareView(TouchImageActivity.this, sd.getTitle(),
                        sd.getContent(), umImage, sd.getUrl());

            } else if (TextUtils.equals("0", sd.getType())) {
                String imageUrl = sd.getImgUrl();
                File discFile = null;
                // For remote images the file is looked up in ImageLoader's disk cache under the
                // same address, so it is only found if that image was already loaded with disk
                // caching.
                if (imageUrl.startsWith("http")) {
                    // 网络路径
                    discFile = ImageLoader.getInstance().getDiscCache().get(imageUrl);
                } else {
                    // 本地文件路径
                    discFile = new File(imageUrl);
                }

                String url = discFile.getAbsolutePath();

                // Two-pass decode: this pass only reads the image size into opts,
                // calculateInSampleSize turns it and the 240 by 380 target into a sample size, and
                // the second pass decodes at that reduced size.
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(url, opts);

                opts.inSampleSize = ImageGetter.calculateInSampleSize(opts, 240, 380);
                opts.inJustDecodeBounds = false;
                Bitmap bitmap = BitmapFactory.decodeFile(url, opts);

                // The reduced bitmap is compressed with a setting of 60 and used only as the share
                // thumbnail.
                Bitmap compressed = BitmapUtil.compressImage(bitmap, 60);

                // The full image is shared by its original address or path, with the small bitmap
                // as its thumbnail, a fixed title and no text or link.
                UMImage umImage = new UMImage(TouchImageActivity.this, imageUrl);
                umImage.setThumb(new UMImage(TouchImageActivity.this, compressed));
                ShareManager.getInstance().openShareView(TouchImageActivity.this, "风物", null, umImage,
                        null);
            }
        }
    }

    // 保存图片到本地相册
    public void save2StorageCard() {
        String name = null;
        if (images != null && images.size() > imageIndex) {
            try {
                String url = images.get(imageIndex).getImgUrl();
                File discFile = null;
                if (url.startsWith("http")) {
                    // 网络路径
                    discFile = ImageLoader.getInstance().getDiscCache().get(url);
                } else {
                    // 本地文件路径
                    discFile = new File(url);
                }

                String nameUrl = url;
                // A trailing ".jpeg" is stripped before hashing, so "a/b.jpeg" and "a/b" map to
                // the same file name.
                if (nameUrl.endsWith(".jpeg")) {
                    nameUrl = nameUrl.substring(0, nameUrl.length() - 5);
                }

                // The name comes from the MD5 of the address, so saving the same image again lands
                // in the "already exists" branch instead of making a copy.
                String bigName = MD5Util.MD5(nameUrl);
                name = bigName + ".jpeg";
                // Files go to DCIM/ralnolin on external storage, and mkdirs creates any missing
                // parent folders.
                String path = Environment.getExternalStorageDirectory() + "/DCIM/ralnolin/";
                File fileDir = new File(path);
                if (!fileDir.exists()) {
                    fileDir.mkdirs();
                }
                path = path + name;

                File filePath = new File(path);
                if (!filePath.exists()) {
                    // The empty target is created first and deleted again if the source is missing
                    // or the copy fails. This keeps a failed save from leaving a file that a later
                    // attempt would report as already existing.
                    filePath.createNewFile();
                    if (!discFile.exists() || !copyFile(discFile.getAbsolutePath(), path)) {
                        filePath.delete();
                        MyToast.showToast(TouchImageActivity.this, "保存失败");
                        return;
                    }

                    // The media scanner broadcast makes the gallery index the new file.
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    File file = new File(path);
                    Uri uri = Uri.fromFile(file);
                    intent.setData(uri);
                    sendBroadcast(intent);

                    MyToast.showToast(TouchImageActivity.this, "保存成功");
                } else {
                    MyToast.showToast(TouchImageActivity.this, "图片已存在");
                }
            } catch (Exception e) {
                // Any exception, for example from createNewFile on unwritable storage, ends in the
                // failure toast.
                MyToast.showToast(TouchImageActivity.this, "保存失败");
            }
        }
    }

    /**
     * Copies in chunks of 1444 bytes until read returns -1, and returns false on any exception. If
     * the source does not exist, nothing is written and true is still returned, so the caller
     * checks existence first, as save2StorageCard does.
     */
    private boolean copyFile(String oldPath, String newPath) {
        try {
            int byteread = 0;
            File oldfile = new File(oldPath);
            if (oldfile.exists()) { //文件存在时
                InputStream inStream = new FileInputStream(oldPath); //读入原文件
                FileOutputStream fs = new FileOutputStream(newPath);
                byte[] buffer = new byte[1444];
                while ((byteread = inStream.read(buffer)) != -1) {
                    fs.write(buffer, 0, byteread);
                }
                fs.close();
                inStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;

    }

    @Override
    protected void myOnClick(View v) {
        // Records the action with CrashHandler before closing.
        CrashHandler.addTouchAction("TouchImageActivity : finish");
        finish();
    }

    private class MyPageChangeListener implements ViewPager.OnPageChangeListener {

        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageSelected(int arg0) {
            // Keeps imageIndex on the visible page, so share and save act on it, and refreshes the
            // one-based counter.
            imageIndex = arg0;
            pageText.setText((arg0 + 1) + "" + "/" + images.size());
        }
    }

}
