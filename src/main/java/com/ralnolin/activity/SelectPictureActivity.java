/*
 * Shows a grid of local images where the user picks up to a set number of pictures, switches
 * folders from a drop-down window, previews the picks, or takes a new photo. onCreate reads the
 * launch extras, builds the views and adapter, wires the listeners, then starts an asynchronous
 * load whose callback fills both the folder window and the grid. Selection changes reported by the
 * adapter drive the state and counters of the preview and done buttons. Both the done button and a
 * returned camera shot end in onResult, which returns file paths under "imageList" with RESULT_OK
 * and closes the screen.
 */
package com.ralnolin.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnolin.adapter.ImageFolderAdapter;
import com.ralnolin.adapter.ImageListAdapter;
import com.ralnolin.bean.LocalMedia;
import com.ralnolin.bean.LocalMediaFolder;
import com.ralnolin.bean.ShareData;
import com.ralnolin.control.FolderWindow;
import com.ralnolin.control.GridSpacingItemDecoration;
import com.ralnolin.control.LocalMediaLoader;
import com.ralnolin.control.Path;
import com.ralnolin.control.tool.DisplayUtil;
import com.ralnolin.control.tool.PermissionsChecker;
import com.ralnolin.fengwu.R;
import com.ralnolin.view.MyToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import lf.view.tools.ImageGetter;

public class SelectPictureActivity extends MyBaseActivity {
    public static final int REQUEST_CAMERA = 0x43;
    /**
     * Default only; onCreate overwrites it from the "maxSelectNum" extra before the adapter is
     * built with it.
     */
    private int maxSelectNum = 4;
    /**
     * Grid column count, shared by the layout manager and the spacing decoration so that spacing
     * matches the columns.
     */
    private int spanCount = 4;

    private TextView folderName;
    private TextView mImageCount;
    private TextView doneText;
    private TextView previewText;
    private ImageView ivArrow;
    private FolderWindow folderWindow;
    private RecyclerView recyclerView;
    private ImageListAdapter imageAdapter;

    int totalCount = 0;

    private boolean showCamera = true;

    /**
     * Set in startCamera before the capture starts and read back in onActivityResult. It is saved
     * in onSaveInstanceState because the result can arrive in a recreated instance.
     */
    private String cameraPath;// 保存图片的路径

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_picture);
        // Restores the photo path so a capture result delivered after recreation still finds its
        // file.
        if (savedInstanceState != null) {
            cameraPath = savedInstanceState.getString("cameraPath");
        }

        // Extras must be read before initView, because the adapter constructor takes maxSelectNum
        // and showCamera.
        maxSelectNum = getIntent().getIntExtra("maxSelectNum", 4);
        showCamera = getIntent().getBooleanExtra("showCamera", true);

        // Order matters: initView creates imageAdapter and folderWindow, registerListener
        // dereferences both, and the getImages callback binds data into them.
        initView();
        registerListener();
        getImages();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("cameraPath", cameraPath);
    }

    /**
     * 加载本地图片数据
     */
    private void getImages() {
        String sdcardState = Environment.getExternalStorageState();

        // 若暂无外部存储
        if (!sdcardState.equals(Environment.MEDIA_MOUNTED)) {
            Toast.makeText(this, "暂无外部存储", Toast.LENGTH_SHORT).show();
            // 其他，加载本地所有图片
        } else {
            // The callback hands every folder to the drop-down window and shows the images of the
            // first folder in the grid.
            new LocalMediaLoader(this, 1).loadAllImage(new LocalMediaLoader.LocalMediaLoadListener() {
                @Override
                public void loadComplete(List<LocalMediaFolder> folders) {
                    folderWindow.bindFolder(folders);
                    imageAdapter.bindImages(folders.get(0).getImages());
                }
            });
        }
    }

    private void initView() {
        folderName = (TextView) findViewById(R.id.select_pic_title);
        mImageCount = (TextView) findViewById(R.id.select_pic_tv_count);
        doneText = (TextView) findViewById(R.id.select_pic_btn_ok);
        previewText = (TextView) findViewById(R.id.select_pic_btn_preview);
        ivArrow = (ImageView) findViewById(R.id.select_pic_title_iv_arrow);
        findViewById(R.id.select_pic_back).setOnClickListener(this);
        folderName.setOnClickListener(this);
        previewText.setOnClickListener(this);
        doneText.setOnClickListener(this);

        folderWindow = new FolderWindow(this);
        recyclerView = (RecyclerView) findViewById(R.id.select_pic_folder_list);
        recyclerView.setHasFixedSize(true);
        // Spacing is given as 3dp and converted to pixels so it looks the same on every screen
        // density.
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(spanCount,
                DisplayUtil.dip2px(this, 3), false));
        recyclerView.setLayoutManager(new GridLayoutManager(this, spanCount));
        imageAdapter = new ImageListAdapter(this, maxSelectNum, showCamera);
        recyclerView.setAdapter(imageAdapter);
    }

    /**
     * 添加事件监听
     */
    public void registerListener() {

        // 图片选择了的监听
        imageAdapter.setOnImageSelectChangedListener(new ImageListAdapter.OnImageSelectChangedListener() {
            @Override
            public void onChange(List<LocalMedia> selectImages) {
                // 如果选择的图片>0，就设置“预览”和“完成”可以点击
                boolean enable = selectImages.size() != 0;
                doneText.setEnabled(enable);
                previewText.setEnabled(enable);
                mImageCount.setVisibility(enable ? View.VISIBLE : View.GONE);
                mImageCount.setText(String.valueOf(selectImages.size()));
                if (enable == true)
                    previewText.setText(String.format("预览(%d)", selectImages.size()));
                else
                    previewText.setText("预览");
            }

            @Override
            public void onTakePhoto() {//NOTE 照相
                startCamera();
            }

            @Override
            public void onPictureClick(LocalMedia media, int position) {
            }
        });

        // 相册列表的监听
        folderWindow.setOnItemClickListener(new ImageFolderAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(String folderName, List<LocalMedia> images) {
                // Dismissing the window also fires the dismiss listener below, which turns the
                // arrow back.
                folderWindow.dismiss();
                imageAdapter.bindImages(images);
                SelectPictureActivity.this.folderName.setText(folderName);
            }
        });

        // 文件夹列表关闭时的监听
        folderWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Undoes the 180-degree rotation applied in myOnClick when the folder window
                // opens.
                ivArrow.setRotation(0);
            }
        });

    }


    /**
     * 调用Camera
     */
    public void startCamera() {
        //NOTE 调用照相
        // 启动系统相机
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Only proceeds when some installed app can handle image capture; otherwise the tap has no
        // effect.
        if (cameraIntent.resolveActivity(getPackageManager()) != null) {
            // 创建图片文件名称及路径
            String photoName = ImageGetter.getPhotoFileName();
            // The full target path is kept in the field, so onActivityResult can scan and return
            // the file after the camera finishes.
            cameraPath = Path.getCachePath() + photoName;
            String[] permissions = new String[]{
                    Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE};

            PermissionsChecker checker = new PermissionsChecker(this);
            // If either the camera or the storage permission is missing, PermissionsActivity opens
            // with request code 104 and its reply is handled in onActivityResult; otherwise the
            // capture starts at once.
            if (checker.lacksPermissions(permissions)) {
                PermissionsActivity.startActivityForResult(this, new String[]{null, "需要拍照权限，请点击“去设置”-->权限-->选择允许使用摄像头", null, null}, 104, permissions);
            } else {
                ImageGetter.takeImage(this, cameraPath);
            }
        }
    }

    @Override
    protected void myOnClick(View v) {
        switch (v.getId()) {
            case R.id.select_pic_title://NOTE 文件夹下拉选择框
                if (folderWindow.isShowing()) {
                    folderWindow.dismiss();
                } else {
                    // The window is anchored below the title text, and the arrow is flipped to
                    // show that it is open.
                    folderWindow.showAsDropDown(folderName);
                    ivArrow.setRotation(180);
                }
                break;
            case R.id.select_pic_back:
                finish();
                break;
            case R.id.select_pic_btn_preview:
                List<LocalMedia> selectedImages = imageAdapter.getSelectedImages();
                // Each selected path is wrapped in a ShareData of type "0", and the viewer opens
                // at the first image.
                if (null != selectedImages && selectedImages.size() != 0) {
                    ArrayList<ShareData> mList = new ArrayList<ShareData>();
                    for (LocalMedia lm : selectedImages) {
                        ShareData sd = new ShareData();
                        sd.setImgUrl(lm.getPath());
                        sd.setType("0");
                        mList.add(sd);
                    }
                    Intent intent = new Intent(this, TouchImageActivity.class);
                    intent.putExtra("imageData", mList);
                    intent.putExtra("position", 0);
                    startActivity(intent);
                }
                break;
            case R.id.select_pic_btn_ok:
                List<LocalMedia> images = imageAdapter.getSelectedImages();
                // The selection-change listener enables this button only when at least one image
                // is selected.
                onSelectDone(images);
                break;
            default:
                break;
        }
    }

    @Override
    protected String currentActivityName() {
        return SelectPictureActivity.class.getSimpleName();
    }

    /**
     * 完成选择
     */
    public void onSelectDone(final List<LocalMedia> medias) {
        ArrayList<String> images = new ArrayList<String>();
        for (LocalMedia media : medias) {
            images.add(media.getPath());
        }
        onResult(images);
    }

    public void onSelectDone(final String path) {
        ArrayList<String> images = new ArrayList<String>();
        images.add(path);
        onResult(images);
    }

    /**
     * 返回结果
     */
    public void onResult(ArrayList<String> images) {
        // Result contract for the caller: RESULT_OK with the chosen paths as a string list under
        // "imageList".
        setResult(Activity.RESULT_OK, new Intent().putStringArrayListExtra("imageList", images));
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 104 passes whatever its result code is; every other request needs RESULT_OK.
        if (resultCode == Activity.RESULT_OK || requestCode == 104) {
            if (requestCode == ImageGetter.TYPE_IMAGE) {
                // A media-scanner broadcast registers the new photo with the system gallery, and
                // its single path is then returned as the result.
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(cameraPath))));
                onSelectDone(cameraPath);
            } else if (requestCode == 104) {
                // A RESULT_CANCELED reply from the permission screen starts the capture with the
                // stored path; any other code shows a toast instead.
                if (resultCode == Activity.RESULT_CANCELED)
                    ImageGetter.takeImage(this, cameraPath);
                else
                    MyToast.showToast(SelectPictureActivity.this, "请打开手机权限设置选择允许风物使用相机");
            }
        }
    }
}
