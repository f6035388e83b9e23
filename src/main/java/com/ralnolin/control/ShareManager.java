/*
 * Shows a share dialog anchored to the bottom of an activity and, when the user taps a platform
 * button, sends the stored title, description, image and link through the Umeng ShareAction API.
 * openShareView stores the share data in fields of one lazily created instance, builds the dialog
 * and registers lifecycle callbacks that clear those fields when that activity is destroyed.
 * onClick maps each button to a SHARE_MEDIA value, calls shareToFriend and dismisses the dialog.
 * Success, error and cancel results go to the listener set with setOnShareSuccessListener if there
 * is one, otherwise to a toast on the stored activity.
 */
package com.ralnolin.control;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.ralnolin.application.CrashHandler;
import com.ralnolin.control.tool.Util;
import com.ralnolin.fengwu.R;
import com.ralnolin.view.MyToast;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMMin;
import com.umeng.socialize.media.UMWeb;

public class ShareManager  implements View.OnClickListener{
    private static ShareManager instance;
    private ShareManager(){}
    /**
     * Double-checked locking creates the shared instance on the first call; later calls return it
     * without entering the lock.
     */
    public static ShareManager getInstance(){
        if(instance==null){
            synchronized(ShareManager.class){
                if(instance==null){
                    instance = new ShareManager();
                }
            }
        }
        return instance;
    }

    /**
     * Per-share state: each openShareView call overwrites every one of these fields, so a share
     * always uses the data of the most recently opened dialog. The lifecycle callback nulls the
     * activity, dialog and image when that activity is destroyed.
     */
    private Dialog mDialog;
    private Activity activity;
    private String title;
    private String content;
    private String targetUrl;
    private UMImage image;
    private String detailId;

    /**
     * Only onActivityDestroyed acts, and only for the activity last passed to openShareView: it
     * unregisters itself and drops the references so the singleton stops pointing at a finished
     * activity.
     */
    private final Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity a, Bundle b) {}
        @Override
        public void onActivityStarted(Activity a) {}
        @Override
        public void onActivityResumed(Activity a) {}
        @Override
        public void onActivityPaused(Activity a) {}
        @Override
        public void onActivityStopped(Activity a) {}
        @Override
        public void onActivitySaveInstanceState(Activity a, Bundle b) {}
        @Override
        public void onActivityDestroyed(Activity a) {
            if(a==activity){
                a.getApplication().unregisterActivityLifecycleCallbacks(this);
                activity = null;
                mDialog = null;
                image = null;
            }
        }
    };

    /**
     * For success, error and cancel, forwards to mListener when one is set; otherwise shows a
     * toast on the stored activity, and shows nothing once that activity has been destroyed and
     * cleared.
     */
    private UMShareListener umShareListener = new UMShareListener() {
        @Override
        public void onResult(SHARE_MEDIA share_media) {
            if(mListener!=null){
                mListener.onResult(share_media);
            }else if(activity!=null){
                MyToast.showToast(activity, "分享成功");
            }
        }

        @Override
        public void onError(SHARE_MEDIA share_media, Throwable throwable) {
            if(mListener!=null){
                mListener.onError(share_media,throwable);
            }else if(activity!=null){
                // With no throwable the suffix stays empty and the toast shows only the failure
                // text; otherwise the exception message is appended after " :".
                String error = "";
                if(throwable!=null){
                    error = " :"+throwable.getMessage();
                }
                MyToast.showToast(activity, "分享失败"+error);
            }
        }

        @Override
        public void onCancel(SHARE_MEDIA share_media) {
            if(mListener!=null){
                mListener.onCancel(share_media);
            }else if(activity!=null){
                MyToast.showToast(activity, "分享取消了");
            }
        }

        @Override
        public void onStart(SHARE_MEDIA share_media) {}
    };

    /**
     * 分享APP
     * @param act activity
     */
    public void shareOfficialApp(Activity act,int drawable){
        // Shares the app itself: a fixed title and description, the given drawable resource as
        // image and a fixed link, with no detail id, so the WEIXIN button sends a web link.
        openShareView(act
                ,"到位 - 高品质上门服务直约平台"
                ,"好服务来的快！家政、按摩、维修、美容、搬家、养车、外卖...轻松预约，即刻上门。"
                ,new UMImage(act,drawable)
                ,"http://www.shareapp.example/app?share=1");
    }

    /**
     * Passes a null detail id, so the mini-program branch in shareToFriend is never taken for
     * shares opened this way.
     */
    public void openShareView(Activity act, String title, String content, UMImage image, String targetUrl){
        openShareView(act,title,content,image,targetUrl,null);
    }

    public void openShareView(Activity act, String title, String content, UMImage image, String targetUrl,String detailId){
        // Unregistering first stops the same callbacks object from being registered twice when the
        // dialog is opened again in the same application.
        act.getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        act.getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);
        activity = act;
        this.title = title;
        this.content = content;
        this.image = image;
        this.targetUrl = targetUrl;
        this.detailId = detailId;
        // A new dialog is built on every call, and the earlier mDialog reference is replaced
        // without being dismissed here.
        mDialog = new Dialog(act, R.style.dialog_share);
        mDialog.setContentView(R.layout.share_layout);
        //微信
        mDialog.findViewById(R.id.share_btn_wx).setOnClickListener(this);
        //朋友圈
        mDialog.findViewById(R.id.share_btn_pyq).setOnClickListener(this);
        //微博
        mDialog.findViewById(R.id.share_btn_sina).setOnClickListener(this);
        //QQ
        mDialog.findViewById(R.id.share_btn_qq).setOnClickListener(this);
        //关闭
        mDialog.findViewById(R.id.share_btn_close).setOnClickListener(this);
        //适配改变dialog
        Window window = mDialog.getWindow();
        // Bottom gravity plus full width makes the dialog span the bottom edge of the screen; the
        // changed attributes only take effect once written back with setAttributes.
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.BOTTOM;
        wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(wlp);
        //添加动画
        window.setWindowAnimations(R.style.shareDialogWindowAnim);
        mDialog.show();
    }

    @Override
    public void onClick(View v) {
        // A tap that Util.isFastDoubleClick reports as too soon after the previous one is ignored,
        // so a double tap cannot start two shares.
        if(Util.isFastDoubleClick()){
            return;
        }
        // Each platform button records the tap through CrashHandler.addTouchAction, starts the
        // share, then dismisses the dialog; the close button only records the tap and dismisses.
        switch (v.getId()){
            case R.id.share_btn_wx:
                CrashHandler.addTouchAction("ShareManager : share_btn_wx");
                shareToFriend(SHARE_MEDIA.WEIXIN);
                mDialog.dismiss();
                break;
            case R.id.share_btn_pyq:
                CrashHandler.addTouchAction("ShareManager : share_btn_pyq");
                shareToFriend(SHARE_MEDIA.WEIXIN_CIRCLE);
                mDialog.dismiss();
                break;
            case R.id.share_btn_sina:
                CrashHandler.addTouchAction("ShareManager : share_btn_sina");
                shareToFriend(SHARE_MEDIA.SINA);
                mDialog.dismiss();
                break;
            case R.id.share_btn_qq:
                CrashHandler.addTouchAction("ShareManager : share_btn_qq");
                shareToFriend(SHARE_MEDIA.QQ);
                mDialog.dismiss();
                break;
            case R.id.share_btn_close:
                CrashHandler.addTouchAction("ShareManager : share_btn_close");
                mDialog.dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * Does nothing when no image was given, because the image is needed as the thumbnail of link
     * shares and as the payload of image-only shares.
     */
    private void shareToFriend(SHARE_MEDIA shareMedia){
        if(image!=null){
            ShareAction sa = new ShareAction(activity);
            sa.setPlatform(shareMedia);
            // With a URL, share=1 is appended to the stored targetUrl field, joined with '&' when
            // a query already exists and with '?' otherwise. For example, /item?id=5 becomes
            // /item?id=5&share=1 and /item becomes /item?share=1. Without a URL, the bare image is
            // shared.
            if(!TextUtils.isEmpty(targetUrl)){
                //给分享出去的url拼接上share=1参数
                if(targetUrl.contains("?")){
                    targetUrl += "&share=1";
                }else{
                    targetUrl += "?share=1";
                }

                //微信好友且有详情id时分享小程序，其余走网页分享
                if(shareMedia == SHARE_MEDIA.WEIXIN && !TextUtils.isEmpty(detailId)){
                    UMMin umMin = new UMMin(targetUrl);
                    umMin.setThumb(image);
                    if(!TextUtils.isEmpty(title)){
                        umMin.setTitle(title);
                    }
                    if(!TextUtils.isEmpty(content)){
                        umMin.setDescription(content);
                    }
                    umMin.setPath("/pages/index/detail/detail?detailId="+detailId);//小程序的页面详情地址
                    umMin.setUserName("YOUR_MINI_PROGRAM_ID");//小程序的原始id
                    sa.withMedia(umMin);
                }else{
                    //网页类型
                    UMWeb web = new UMWeb(targetUrl);
                    // Title and description are set only when they are non-empty; otherwise they
                    // are left unset on the web object.
                    if(!TextUtils.isEmpty(title)){
                        web.setTitle(title);
                    }
                    if(!TextUtils.isEmpty(content)){
                        web.setDescription(content);
                    }
                    web.setThumb(image);
                    sa.withMedia(web);
                }
            }else{
                //图片类型
                sa.withMedia(image);
            }
            // The callback must be attached before share() so the outcome reaches umShareListener.
            sa.setCallback(umShareListener);
            sa.share();
        }
    }

    /**
     * Optional external result handler; while it is null, umShareListener falls back to toasts.
     * Nothing here resets it, so it stays in effect for later shares until it is replaced.
     */
    private UMShareListener mListener;

    public void setOnShareSuccessListener(UMShareListener listener) {
        this.mListener = listener;
    }

}
