/*
 * End-to-end Robolectric tests of the comment screens against the backend that setUp starts. They
 * cover writing a comment with pictures from the device or the camera, cropping a picture, reading
 * a technician's comments and replying, and editing or deleting from my comments. Each test builds
 * activities, taps views and follows the intents they start, waiting through AppTest.waitFor
 * wherever a server answer or posted work must arrive first. placePictures writes three 40x30
 * bitmaps and registers them in MediaStoreStandIn, an in-memory images table under the media store
 * authority, so the picker and cropper read them through the content resolver. post seeds a
 * comment straight through OrderManager for the edit and delete tests.
 */
package com.ralnolin.activity;

import static com.ralnolin.testing.AppTest.tap;
import static com.ralnolin.testing.AppTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.TextView;

import com.ralnolin.bean.Comment;
import com.ralnolin.bean.ShareData;
import com.ralnolin.fengwu.R;
import com.ralnolin.testing.AppTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

/** Comment on an order with pictures; read, reply to and manage comments. */
@RunWith(RobolectricTestRunner.class)
public class CommentJobsTest {

    /**
     * Runs before every test so each one starts with the backend up, the app's singletons reset
     * and a fixed account signed in; the comment, like and reply requests below are all made as
     * that account.
     */
    @Before
    public void setUp() {
        AppTest.startBackend();
        AppTest.resetSingletons();
        AppTest.signIn("13800000001", "123456");
    }

    /**
     * JUnit runs this after every test, failed ones included, so requests a test leaves behind are
     * dropped before the next setUp.
     */
    @After
    public void tearDown() {
        AppTest.dropRequests();
    }

    /** The finished order 5001, rated 4 with two pictures of the device, then in my comments. */
    @Test
    public void commentOnAnOrderWithPicturesFromTheDevice() throws Exception {
        // Two Camera pictures and one screenshot; the folder count "(2)" and the grid sizes of 3
        // and 2 below depend on exactly these.
        placePictures();
        // As the orders list (OrderAdapter, action 4) opens it for a finished order.
        CommentOrderActivity screen = Robolectric.buildActivity(CommentOrderActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CommentOrderActivity.class)
                        .putExtra("myOrderId", "5001").putExtra("serviceTitle", "日常保洁 2小时")
                        .putExtra("serviceImgUrl", "")).setup().get();
        // The title shown comes from the serviceTitle extra.
        assertEquals("日常保洁 2小时", text(screen, R.id.comment_service_name));

        // The first picture tile opens the picker; follow gives the SelectPictureActivity the
        // screen started.
        tap(screen.findViewById(R.id.comment_image_1));
        SelectPictureActivity select = AppTest.follow(screen, SelectPictureActivity.class);
        // A count of 3 means all three device pictures, so the grid holds 4 items with the camera
        // cell.
        RecyclerView grid = pictures(select, 3);
        // Tapping the picker's title opens the folder popup; the row at adapter position 2 must be
        // the Camera folder holding the 2 camera pictures.
        tap(select.findViewById(R.id.select_pic_title));
        PopupWindow folders = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        RecyclerView folderList = folders.getContentView().findViewById(R.id.window_folder_list);
        View camera = row(folderList, 2);
        assertEquals("Camera", ((TextView) camera.findViewById(R.id.item_folder_name)).getText().toString());
        assertEquals("(2)", ((TextView) camera.findViewById(R.id.item_folder_image_num)).getText().toString());
        // Choosing the folder closes the popup and narrows the grid to that folder, 2 pictures
        // plus the camera cell.
        camera.performClick();
        assertFalse(folders.isShowing());
        grid = pictures(select, 2);
        // Positions 1 and 2 are the two pictures, since position 0 is the camera cell; checking
        // both makes the counter read "2".
        tap(row(grid, 1).findViewById(R.id.item_picture_check));
        tap(row(grid, 2).findViewById(R.id.item_picture_check));
        assertEquals("2", text(select, R.id.select_pic_tv_count));
        tap(select.findViewById(R.id.select_pic_btn_ok));
        // Delivers the picker's result to the comment screen so its tiles fill with the two chosen
        // pictures.
        returnResult(screen, select);

        // Two picked: the third tile adds more, up to the two still free.
        tap(screen.findViewById(R.id.comment_image_3));
        // The picker again shows all 3 pictures; checking a third is refused with a toast naming
        // the 2 slots still free.
        select = AppTest.follow(screen, SelectPictureActivity.class);
        grid = pictures(select, 3);
        tap(row(grid, 1).findViewById(R.id.item_picture_check));
        tap(row(grid, 2).findViewById(R.id.item_picture_check));
        tap(row(grid, 3).findViewById(R.id.item_picture_check));
        assertEquals("你最多可以选择2张图片", ShadowToast.getTextOfLatestToast());
        // Finished with no result handed back, so the comment keeps only the first two pictures.
        select.finish();

        ((EditText) screen.findViewById(R.id.comment_service_et)).setText("阿姨准时上门，打扫得很干净");
        ((RatingBar) screen.findViewById(R.id.ratingBar1)).setRating(4);
        // The upload and post are asynchronous, so the test waits for the success toast and then
        // for the screen to finish itself.
        tap(screen.findViewById(R.id.comment_order_btn_submit2));
        waitToast("评论提交成功");
        AppTest.waitFor("the screen to close", screen::isFinishing);

        // A fresh MainActivity reaches my comments through the me tab, the way a user would, to
        // see the comment as the server returns it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(main.findViewById(R.id.main_tab_me));
        tap(main.findViewById(R.id.me_layout_my_comments));
        MyCommentsActivity mine = AppTest.follow(main, MyCommentsActivity.class);
        // A rating of 4 selects star 4 but not star 5, and two pictures show picture 2 while
        // picture 3 stays gone.
        View row = firstRowWith(mine.findViewById(R.id.my_comments_listview), "阿姨准时上门，打扫得很干净");
        assertEquals("日常保洁 2小时", text(row, R.id.item_my_comments_text_title));
        assertTrue(row.findViewById(R.id.item_my_comments_img_star_4).isSelected());
        assertFalse(row.findViewById(R.id.item_my_comments_img_star_5).isSelected());
        assertEquals(View.VISIBLE, row.findViewById(R.id.item_my_comments_iv_pic_2).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.item_my_comments_iv_pic_3).getVisibility());

        // Tapping the second picture starts TouchImageActivity with position 1, the zero-based
        // index of the tapped picture, and both pictures as ShareData.
        tap(row.findViewById(R.id.item_my_comments_iv_pic_2));
        Intent enlarge = shadowOf(mine).getNextStartedActivity();
        assertEquals(TouchImageActivity.class.getName(), enlarge.getComponent().getClassName());
        assertEquals(1, enlarge.getIntExtra("position", -1));
        @SuppressWarnings("unchecked")
        ArrayList<ShareData> shown = (ArrayList<ShareData>) enlarge.getSerializableExtra("imageData");
        assertEquals(2, shown.size());
        for (ShareData picture : shown) {
            // Served back as uploaded: the device's 40x30 pictures, not the server's placeholder.
            byte[] served = read(picture.getImgUrl());
            Bitmap bitmap = android.graphics.BitmapFactory.decodeByteArray(served, 0, served.length);
            assertEquals(40, bitmap.getWidth());
            assertEquals(30, bitmap.getHeight());
        }
    }

    /** A technician's comments under the tabs, one comment with its replies, and a reply. */
    @Test
    public void readATechniciansCommentsAndReplyToOne() {
        // No screen of the app opens the technician's list: started as CommentListActivity reads it.
        CommentListActivity list = Robolectric.buildActivity(CommentListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CommentListActivity.class)
                        .putExtra("technicianId", "2001")).setup().get();
        // The technician id comes only from the extra; rows fill once the server answers, hence
        // the wait on adapter and count.
        ListView rows = list.findViewById(R.id.comment_list_list_comment);
        AppTest.waitFor("the comments", () -> rows.getAdapter() != null && items(rows).getCount() > 0);
        // tab_tv_4_1 holds the number of bad comments; the bad tab's list must end with exactly
        // that many rows, and at least one is needed for the row looked up below.
        int bad = Integer.parseInt(text(list, R.id.comment_list_tab_tv_4_1));
        assertTrue(bad >= 1);
        tap(list.findViewById(R.id.comment_list_tab_btn_4));
        AppTest.waitFor("the bad ones", () -> items(rows).getCount() == bad);
        firstRowWith(rows, "没有按约定的时间上门，打电话也没人接。");
        // No row of the bad tab has star 3 selected, so every bad comment is under three stars.
        for (int i = 0; i < bad; i++) {
            assertFalse(items(rows).getView(i, null, rows).findViewById(R.id.service_details_img_star_3).isSelected());
        }

        // The all tab's row count must match the total in tab_tv_1_1.
        tap(list.findViewById(R.id.comment_list_tab_btn_1));
        AppTest.waitFor("all", () -> items(rows).getCount()
                == Integer.parseInt(text(list, R.id.comment_list_tab_tv_1_1)));
        View row = firstRowWith(rows, "阿姨很细心，厨房和卫生间都打扫得很干净。");
        // endsWith leaves room for whatever the row puts before the reply text.
        assertTrue(text(row, R.id.item_comment_tv_reply).endsWith("感谢您的好评，欢迎再次预约！"));
        // The like count is read before tapping; rows are rebuilt from the adapter, so the row is
        // looked up again to see the selected state and a count one higher.
        int likes = Integer.parseInt(text(row, R.id.item_comment_location_btn_like));
        tap(row.findViewById(R.id.item_comment_location_btn_like));
        AppTest.waitFor("the like", () -> firstRowWith(rows, "阿姨很细心，厨房和卫生间都打扫得很干净。")
                .findViewById(R.id.item_comment_location_btn_like).isSelected());
        assertEquals(String.valueOf(likes + 1), text(firstRowWith(rows, "阿姨很细心，厨房和卫生间都打扫得很干净。"),
                R.id.item_comment_location_btn_like));
        tap(row.findViewById(R.id.item_comment_layout_item));
        // Tapping the row body opens the comment's detail; its reply list needs at least 3 entries
        // so positions 1 and 2 can be checked.
        CommentInfoActivity info = AppTest.follow(list, CommentInfoActivity.class);
        ListView replies = info.findViewById(R.id.reply_comment_listview);
        AppTest.waitFor("the comment", () -> replies.getAdapter() != null && replies.getAdapter().getCount() >= 3);
        assertEquals("商家回复", text(replies.getAdapter().getView(1, null, replies), R.id.item_reply_comment_tv_name));
        assertEquals("请问是哪位阿姨？", text(replies.getAdapter().getView(2, null, replies), R.id.item_reply_comment_tv_content));
        // The reply is appended at index before, the old count, and carries the signed-in
        // account's name as the server returns it.
        int before = replies.getAdapter().getCount();

        ((EditText) info.findViewById(R.id.reply_comment_et_input)).setText("是王阿姨，推荐");
        tap(info.findViewById(R.id.reply_comment_btn_submit));
        AppTest.waitFor("the reply", () -> replies.getAdapter().getCount() == before + 1);
        View mine = replies.getAdapter().getView(before, null, replies);
        assertEquals("小王", text(mine, R.id.item_reply_comment_tv_name));
        assertEquals("是王阿姨，推荐", text(mine, R.id.item_reply_comment_tv_content));
    }

    /** A new photo: the camera cell, once the camera is allowed, takes one for the comment. */
    @Test
    public void aNewPhotoIsTakenOnceTheCameraIsAllowed() throws Exception {
        // Pictures are placed so the picker's grid reaches 3 pictures before the camera cell is
        // tapped.
        placePictures();
        // The device has a camera app.
        ComponentName camera = new ComponentName("com.android.camera", "com.android.camera.Camera");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(camera, capture);
        // As the service's comments (CommentActivity) open it.
        CommentOrderActivity screen = Robolectric.buildActivity(CommentOrderActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CommentOrderActivity.class)
                        .putExtra("service_id", "202").putExtra("serviceTitle", "服务202")).setup().get();
        // Opened with service_id rather than myOrderId, as the service's comments screen does.
        tap(screen.findViewById(R.id.comment_image_1));
        SelectPictureActivity select = AppTest.follow(screen, SelectPictureActivity.class);
        // Position 0 of the grid is the camera cell.
        tap(row(pictures(select, 3), 0));

        // The picker first asks for permissions; both are granted and PERMISSIONS_GRANTED is fed
        // back, and only then is the capture intent started.
        Intent ask = shadowOf(select).getNextStartedActivity();
        assertEquals(PermissionsActivity.class.getName(), ask.getComponent().getClassName());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(select).receiveResult(ask, PermissionsActivity.PERMISSIONS_GRANTED, null);
        Intent shoot = shadowOf(select).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shoot.getAction());
        // The picker chooses the output file through EXTRA_OUTPUT; a yellow JPEG is written there
        // as a camera app would, and RESULT_OK comes with null data because the picture is already
        // at that URI.
        Uri photo = shoot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writePicture(new File(photo.getPath()), Color.YELLOW, Bitmap.CompressFormat.JPEG);
        shadowOf(select).receiveResult(shoot, Activity.RESULT_OK, null);
        // With one picture taken, the second tile becomes visible for another.
        returnResult(screen, select);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.comment_image_2).getVisibility());

        ((EditText) screen.findViewById(R.id.comment_service_et)).setText("拍了一张照片");
        tap(screen.findViewById(R.id.comment_order_btn_submit2));
        waitToast("评论提交成功");
    }

    /**
     * The cropper (the cropper library's CropImageView): a picture of the media store, as the
     * album hands it on, is shown and saved as a new picture that the caller gets back.
     */
    @Test
    public void aPictureIsCropped() throws Exception {
        placePictures();
        // As ShopkeeperInfoActivity hands the album's answer on to it.
        Uri picture = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CropImageActivity.class).setData(picture)).setup().get();
        // Saving finishes the cropper with RESULT_OK and the saved file's path in imgPath.
        tap(crop.findViewById(R.id.btn_crop_save));
        AppTest.waitFor("the crop", crop::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        String path = shadowOf(crop).getResultIntent().getStringExtra("imgPath");
        android.graphics.BitmapFactory.Options size = new android.graphics.BitmapFactory.Options();
        // inJustDecodeBounds reads only the size, so the saved picture is checked to lie in the
        // cache path and fit within the 40x30 source.
        size.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeFile(path, size);
        assertTrue(path, path.startsWith(com.ralnolin.control.Path.getCachePath()));
        assertTrue(size.outWidth > 0 && size.outWidth <= 40 && size.outHeight > 0 && size.outHeight <= 30);
    }

    /** A comment with neither a label nor text is refused before anything is sent. */
    @Test
    public void anEmptyCommentIsRefused() {
        // No picture, no label and text of spaces only: the blank text counts as empty, so a toast
        // asks for a label or text and the screen stays open.
        CommentOrderActivity screen = Robolectric.buildActivity(CommentOrderActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CommentOrderActivity.class)
                        .putExtra("myOrderId", "5001").putExtra("serviceTitle", "日常保洁 2小时")).setup().get();
        ((EditText) screen.findViewById(R.id.comment_service_et)).setText("   ");
        tap(screen.findViewById(R.id.comment_order_btn_submit2));
        assertEquals("请选择或输入评价内容", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
    }

    /** A two-star comment on a service counts in the bad tab and shows there. */
    @Test
    public void aScoreIsCountedInItsTab() {
        // The config (which lets comments be written) comes with the app's start.
        Robolectric.buildActivity(MainActivity.class).setup();
        AppTest.waitFor("the config", () -> com.ralnolin.control.user.UserManager
                .getInstance(RuntimeEnvironment.getApplication()).getConfig() != null);
        // As the app link detail/openComment/102 opens it (MyUriParseUtil).
        CommentActivity comments = Robolectric.buildActivity(CommentActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CommentActivity.class)
                        .putExtra("service_id", "102").putExtra("serviceTitle", "服务102")).setup().get();
        ListView rows = comments.findViewById(R.id.comment_list_comment);
        AppTest.waitFor("the counts", () -> rows.getAdapter() != null);
        // Total, bad and good counts are read before posting, so the new comment's effect on each
        // can be checked.
        int total = Integer.parseInt(text(comments, R.id.comment_tab_tv_1_1));
        int bad = Integer.parseInt(text(comments, R.id.comment_tab_tv_4_1));
        int good = Integer.parseInt(text(comments, R.id.comment_tab_tv_2_1));

        // The menu button starts CommentOrderActivity once the screen is ready; peek waits without
        // taking the intent, so follow still finds it.
        tap(comments.findViewById(R.id.comment_btn_menu));
        AppTest.waitFor("the comment screen", () -> shadowOf(comments).peekNextStartedActivity() != null);
        CommentOrderActivity write = AppTest.follow(comments, CommentOrderActivity.class);
        ((RatingBar) write.findViewById(R.id.ratingBar1)).setRating(2);
        // Label button 2 adds its label to the text; the label and the typed text are joined with
        // "，", which gives the row text looked up below.
        tap(write.findViewById(R.id.comment_select_btn_2));
        ((EditText) write.findViewById(R.id.comment_service_et)).setText("来晚了一个小时");
        tap(write.findViewById(R.id.comment_order_btn_submit2));
        // Under three stars without pictures the app asks first; publish anyway.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.alert_btn_positive));
        waitToast("评论提交成功");

        // Tapping the all tab reloads the counts: total and bad each go up by one and good stays,
        // so two stars counts as bad only.
        tap(comments.findViewById(R.id.comment_tab_btn_1));
        AppTest.waitFor("new counts", () -> Integer.parseInt(text(comments, R.id.comment_tab_tv_1_1)) == total + 1);
        assertEquals(bad + 1, Integer.parseInt(text(comments, R.id.comment_tab_tv_4_1)));
        assertEquals(good, Integer.parseInt(text(comments, R.id.comment_tab_tv_2_1)));
        tap(comments.findViewById(R.id.comment_tab_btn_4));
        AppTest.waitFor("the bad tab", () -> items(rows).getCount() == bad + 1);
        View row = firstRowWith(rows, "准时上门，来晚了一个小时");
        assertEquals(View.VISIBLE, row.findViewById(R.id.item_comment_btn_delete).getVisibility());
    }

    /** A comment edited from my comments: its label and text come back, and the change is kept. */
    @Test
    public void aCommentIsEditedFromMyComments() {
        // Posted as label 2's text, "，" and "人很好"; the edit screen splits it back, selecting
        // button 2 and putting only "人很好" in the text box.
        post("301", "准时上门，人很好");
        MyCommentsActivity mine = Robolectric.buildActivity(MyCommentsActivity.class).setup().get();
        ListView rows = mine.findViewById(R.id.my_comments_listview);
        AppTest.waitFor("my comments", () -> rows.getAdapter() != null);
        tap(firstRowWith(rows, "准时上门，人很好").findViewById(R.id.item_my_comments_btn_modify));
        CommentOrderActivity edit = AppTest.follow(mine, CommentOrderActivity.class);
        assertEquals("修改评论", text(edit, R.id.comment_order_tv_title));
        assertTrue(edit.findViewById(R.id.comment_select_btn_2).isSelected());
        assertEquals("人很好", text(edit, R.id.comment_service_et));

        ((EditText) edit.findViewById(R.id.comment_service_et)).setText("人很好，下次还约");
        ((RatingBar) edit.findViewById(R.id.ratingBar1)).setRating(3);
        tap(edit.findViewById(R.id.comment_order_btn_submit2));
        waitToast("评论提交成功");
        AppTest.waitFor("the screen to close", edit::isFinishing);
        // Handing the edit screen's result back makes my comments show the new text without a
        // reload.
        returnResult(mine, edit);
        firstRowWith(rows, "准时上门，人很好，下次还约");

        // A fresh screen reloads from the server to show the change was kept there.
        MyCommentsActivity again = Robolectric.buildActivity(MyCommentsActivity.class).setup().get();
        ListView reloaded = again.findViewById(R.id.my_comments_listview);
        AppTest.waitFor("my comments", () -> reloaded.getAdapter() != null);
        View row = firstRowWith(reloaded, "准时上门，人很好，下次还约");
        assertTrue(row.findViewById(R.id.item_my_comments_img_star_3).isSelected());
        assertFalse(row.findViewById(R.id.item_my_comments_img_star_4).isSelected());
    }

    /** A comment being edited stays an edit when the screen is turned: the change replaces it. */
    @Test
    public void anEditKeptThroughATurnOfTheScreenReplacesTheComment() {
        // Posted text starts with label 3's text, so the edit screen selects button 3.
        post("202", "态度很好，擦窗很仔细");
        MyCommentsActivity mine = Robolectric.buildActivity(MyCommentsActivity.class).setup().get();
        ListView rows = mine.findViewById(R.id.my_comments_listview);
        AppTest.waitFor("my comments", () -> rows.getAdapter() != null);
        int count = items(rows).getCount();
        tap(firstRowWith(rows, "态度很好，擦窗很仔细").findViewById(R.id.item_my_comments_btn_modify));
        // The started intent is built directly and the activity recreated, as on a turn of the
        // screen; it must still be in edit mode.
        CommentOrderActivity edit = Robolectric.buildActivity(CommentOrderActivity.class,
                shadowOf(mine).getNextStartedActivity()).setup().recreate().get();
        assertEquals("修改评论", text(edit, R.id.comment_order_tv_title));
        assertTrue(edit.findViewById(R.id.comment_select_btn_3).isSelected());

        ((EditText) edit.findViewById(R.id.comment_service_et)).setText("擦窗很仔细，下次还约");
        tap(edit.findViewById(R.id.comment_order_btn_submit2));
        waitToast("评论提交成功");
        // The reloaded list has the same count as before, so the edit replaced the comment instead
        // of adding one.
        MyCommentsActivity again = Robolectric.buildActivity(MyCommentsActivity.class).setup().get();
        ListView reloaded = again.findViewById(R.id.my_comments_listview);
        firstRowWith(reloaded, "态度很好，擦窗很仔细，下次还约");
        assertEquals(count, items(reloaded).getCount());
    }

    /** A comment deleted in my comments is gone there and from the server. */
    @Test
    public void aDeletedCommentIsGone() {
        // The posted comment's id is kept so the reloaded list can be checked for it by id, not
        // just by text.
        Comment posted = post("201", "删掉这一条");
        MyCommentsActivity mine = Robolectric.buildActivity(MyCommentsActivity.class).setup().get();
        ListView rows = mine.findViewById(R.id.my_comments_listview);
        AppTest.waitFor("my comments", () -> rows.getAdapter() != null);
        int count = items(rows).getCount();
        View row = firstRowWith(rows, "删掉这一条");
        // Delete asks for confirmation first; the positive button deletes, and the list shrinks by
        // one once "已删除" shows.
        tap(row.findViewById(R.id.item_my_comments_btn_delete));
        Dialog ask = ShadowDialog.getLatestDialog();
        tap(ask.findViewById(R.id.alert_btn_positive));
        waitToast("已删除");
        assertEquals(count - 1, items(rows).getCount());

        MyCommentsActivity again = Robolectric.buildActivity(MyCommentsActivity.class).setup().get();
        ListView reloaded = again.findViewById(R.id.my_comments_listview);
        AppTest.waitFor("my comments", () -> reloaded.getAdapter() != null);
        for (int i = 0; i < items(reloaded).getCount(); i++) {
            assertFalse(posted.getId().equals(((Comment) items(reloaded).getItem(i)).getId()));
        }
    }

    // ---- helpers of this class ----

    /** A five-star comment on a service, posted by the app's own OrderManager as the comment screen does. */
    private static Comment post(String serviceId, String text) {
        // A one-element array lets the listener hand its result out of the anonymous class; the
        // wait holds until the callback fills it.
        final Comment[] posted = new Comment[1];
        // Arguments: false, the service id, a score of 5, the text, and an empty string for
        // pictures.
        com.ralnolin.control.order.OrderManager.getInstance(RuntimeEnvironment.getApplication()).commentOrder(
                false, serviceId, 5, text, "", new com.ralnolin.control.tool.MyDownloadListener() {
                    @Override
                    public void onSuccess(org.json.JSONObject obj) {
                        // Gson turns the response's data object into a Comment, which carries the
                        // id the delete test compares.
                        posted[0] = new com.google.gson.Gson().fromJson(obj.optJSONObject("data").toString(), Comment.class);
                    }

                    @Override
                    public void onFail(String msg) {
                        throw new AssertionError(msg);
                    }
                });
        AppTest.waitFor("the comment", () -> posted[0] != null);
        return posted[0];
    }

    /**
     * Only the latest toast is compared, so a toast replaced by a later one before the check is
     * not matched.
     */
    private static void waitToast(String text) {
        AppTest.waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The grid of the picture screen once it shows the camera cell and this many pictures. */
    private static RecyclerView pictures(SelectPictureActivity select, int count) {
        // The grid holds count + 1 items because the camera cell comes first.
        RecyclerView grid = select.findViewById(R.id.select_pic_folder_list);
        AppTest.waitFor(count + " pictures", () -> grid.getAdapter().getItemCount() == count + 1);
        return grid;
    }

    /**
     * Measuring and laying out at 480x800 makes the RecyclerView bind its view holders;
     * findViewHolderForAdapterPosition returns null for a position not laid out, so position must
     * fit in that area.
     */
    private static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The app's adapter of a list, without the list's header and footer. */
    private static android.widget.ListAdapter items(ListView list) {
        // The cast requires the list to have a header or footer, so its adapter is a
        // HeaderViewListAdapter.
        return ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    /** The first row of a list whose comment text is the given one, once the list has it. */
    private static View firstRowWith(ListView list, String comment) {
        // Waits until a match exists, then searches again so the row returned is freshly built.
        AppTest.waitFor("a row with " + comment, () -> list.getAdapter() != null && rowWith(list, comment) != null);
        return rowWith(list, comment);
    }

    /**
     * Each row is built with getView and no recycled view, so the views returned are not the ones
     * on screen. Both text ids are checked because the comment lists and my comments use different
     * row layouts; null means no match.
     */
    private static View rowWith(ListView list, String comment) {
        for (int i = 0; i < items(list).getCount(); i++) {
            View row = items(list).getView(i, null, list);
            for (int id : new int[] {R.id.item_comment_text_comment, R.id.item_my_comments_text_comment}) {
                TextView t = row.findViewById(id);
                if (t != null && comment.equals(t.getText().toString())) {
                    return row;
                }
            }
        }
        return null;
    }

    private static void returnResult(Activity to, Activity from) {
        // The child must have finished; its own start intent, result code and data reach the
        // parent's onActivityResult, and idling the main looper runs the work that posts.
        assertTrue(from.isFinishing());
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static byte[] read(String url) throws Exception {
        // Reads the whole response body of the URL into memory.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /** Pictures on the device, in its media store as the camera and the screenshot tool leave them. */
    private static void placePictures() throws Exception {
        // The mounted state lets code that checks external storage use it. Dates 1000, 2000 and
        // 3000 order the pictures by date_added, with the screenshot newest.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        placePicture("DCIM/Camera/IMG_1.jpg", Color.RED, 1000);
        placePicture("DCIM/Camera/IMG_2.jpg", Color.BLUE, 2000);
        placePicture("Pictures/Screenshots/Screen_1.png", Color.GREEN, 3000);
    }

    /**
     * The extension picks both the compression format and the mime type: ".png" gives PNG and
     * image/png, anything else JPEG and image/jpeg.
     */
    private static void placePicture(String path, int color, long date) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        writePicture(file, color, path.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Images.Media.DATE_ADDED, date);
        values.put(MediaStore.Images.Media.MIME_TYPE, path.endsWith(".png") ? "image/png" : "image/jpeg");
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    private static void writePicture(File file, int color, Bitmap.CompressFormat format) throws Exception {
        // Parent folders are made first, since FileOutputStream fails when they are missing.
        file.getParentFile().mkdirs();
        // Every picture is 40x30 in one color, the size the upload and crop tests check for.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, 90, out);
        }
    }

    /** The device's media store as far as pictures go: its images table, in memory. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Created in onCreate and used by every method after it.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // A null path gives an in-memory database, so the images table lasts only as long as
            // this provider. Its columns use MediaStore's names so the app's projections and the
            // inserted ContentValues match.
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, date_added INTEGER, mime_type TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The uri is ignored: any query reads the images table.
            return db.query("images", projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Returns the uri with the new row id appended; in a fresh table the first insert gets
            // id 1.
            return Uri.withAppendedPath(uri, String.valueOf(db.insert("images", null, values)));
        }

        @Override
        public android.os.ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // The last path segment is taken as _id; with no such row a FileNotFoundException
            // names the uri, otherwise the file at _data is opened read-only whatever mode is
            // asked.
            try (Cursor c = db.query("images", new String[] {"_data"}, "_id=?",
                    new String[] {uri.getLastPathSegment()}, null, null, null)) {
                if (!c.moveToFirst()) {
                    throw new java.io.FileNotFoundException(uri.toString());
                }
                return android.os.ParcelFileDescriptor.open(new File(c.getString(0)),
                        android.os.ParcelFileDescriptor.MODE_READ_ONLY);
            }
        }

        @Override
        public String getType(Uri uri) {
            return "image/*";
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Deleting changes nothing and reports 0 rows.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Updating changes nothing and reports 0 rows.
            return 0;
        }
    }
}
