/*
 * Shows a draggable floating button over other apps for visitors who are not logged in, and opens
 * a promotion screen when it is tapped. onStartCommand stops the service when a user exists;
 * otherwise it builds the window once through initDestopText. The touch listener moves the window
 * and records in isMove whether the gesture was a drag; the click listener checks that flag to
 * ignore drags. The last position is saved in SharedPreferences, so a later start reopens the
 * button there. A tap reads the first start-screen entry of the stored Config and opens a web page
 * or a service detail screen, or removes the button when there is nothing to show.
 */
package com.ralnolin.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.ralnolin.activity.BannerWebviewActivity;
import com.ralnolin.activity.ServiceDetailsActivity;
import com.ralnolin.application.CrashHandler;
import com.ralnolin.bean.Config;
import com.ralnolin.bean.User;
import com.ralnolin.control.tool.Util;
import com.ralnolin.control.user.UserManager;
import com.ralnolin.fengwu.R;

import java.util.List;

/**
 * <p>
 * 促销悬浮窗
 * </p>
 */
public class PromotionService extends Service {

    /**
     * Used to add, move and remove the floating window.
     */
    private WindowManager mWindowManager;

    /**
     * Shared by the initial addView and the touch listener; changing x and y and then calling
     * updateViewLayout is what moves the window.
     */
    private WindowManager.LayoutParams wmParams;

    /**
     * Null means no window is shown. It guards onStartCommand and onDestroy and is cleared after
     * every removal, so the view is never removed twice.
     */
    private LinearLayout mFloatLayout;

    private ImageButton mFloatView;

    /** 记录拖着 mFloatView 移动的状态 */
    private boolean isMove;

    /**
     * The "redbagLocation" preferences, holding the saved lastx and lasty.
     */
    private SharedPreferences sp;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        User u = UserManager.getInstance(this).getUser();
        if (u != null) {
            PromotionService.this.stopSelf();
        } else {
            // Repeated start commands must not add a second window.
            if (null == mFloatLayout) {
                initDestopText();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void initDestopText() {
        sp = getSharedPreferences("redbagLocation", MODE_PRIVATE);
        wmParams = new WindowManager.LayoutParams();
        mWindowManager = (WindowManager) getApplicationContext().getSystemService(
                Context.WINDOW_SERVICE);

        // 设置window type
        wmParams.type = LayoutParams.TYPE_PRIORITY_PHONE;
        // 设置图片格式，效果为背景透明
        wmParams.format = PixelFormat.TRANSLUCENT;
        // 设置Window flag
        wmParams.flags = LayoutParams.FLAG_KEEP_SCREEN_ON
                | LayoutParams.FLAG_NOT_FOCUSABLE;

        // 调整悬浮窗显示的停靠位置为左侧置顶
        wmParams.gravity = Gravity.LEFT | Gravity.TOP;
        // 以屏幕左上角为原点，设置x、y初始值，相对于gravity
        wmParams.x = sp.getInt("lastx", Util.getScreenWidth(PromotionService.this) / 2 - 40);
        // With no saved position, x defaults to half the screen width minus 40 and y to three
        // fifths of the height; for example, a 1080×1920 screen gives (500, 1152).
        wmParams.y = sp.getInt("lasty", Util.getScreenHeight(PromotionService.this) * 3 / 5);

        // 设置悬浮窗口长宽数据
        wmParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        wmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        // 设置悬浮窗口的view
        LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
        // Inflated without a parent because the WindowManager becomes its container.
        mFloatLayout = (LinearLayout) inflater.inflate(R.layout.float_layout, null);

        // 重要的一步，这里要把这个悬浮窗口的View挂载在mWindowManager上
        mWindowManager.addView(mFloatLayout, wmParams);
        // Only this inner button receives the touch and click listeners.
        mFloatView = (ImageButton) mFloatLayout.findViewById(R.id.float_id);

        mFloatLayout.measure(android.view.View.MeasureSpec.makeMeasureSpec(0,
                        android.view.View.MeasureSpec.UNSPECIFIED),
                android.view.View.MeasureSpec.makeMeasureSpec(0,
                        android.view.View.MeasureSpec.UNSPECIFIED));

        mFloatView.setOnTouchListener(new View.OnTouchListener() {
            // startX and startY hold the previous event's position for the per-move delta; rawX
            // and rawY keep the down position for the drag test.
            private int startX;
            private int startY;
            private int rawX;
            private int rawY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false lets the events reach the button's own handling, so a click
                // still fires after a drag; isMove exists to filter that out.
                boolean consumeFlag = false;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startX = (int) event.getRawX();
                        startY = (int) event.getRawY();
                        rawX = startX;
                        rawY = startY;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        int newX = (int) event.getRawX();
                        int newY = (int) event.getRawY();

                        // The delta is measured from the previous MOVE event, not from DOWN,
                        // because startX and startY are reset after each update.
                        int dx = newX - startX;
                        int dy = newY - startY;

                        wmParams.x += dx;
                        wmParams.y += dy;

                        // Keeps the window from leaving the screen on the left or top edge.
                        if (wmParams.x < 0) {
                            wmParams.x = 0;
                        }
                        if (wmParams.y < 0) {
                            wmParams.y = 0;
                        }
                        // Only a position beyond the display is pulled back, to 50 px inside it;
                        // for example, x 1100 on a 1080 px width becomes 1030.
                        if (wmParams.x > mWindowManager.getDefaultDisplay().getWidth()) {
                            wmParams.x = mWindowManager.getDefaultDisplay().getWidth() - 50;
                        }
                        // Same rule vertically, with an 80 px margin.
                        if (wmParams.y > mWindowManager.getDefaultDisplay().getHeight()) {
                            wmParams.y = mWindowManager.getDefaultDisplay().getHeight() - 80;
                        }

                        mWindowManager.updateViewLayout(mFloatLayout, wmParams);

                        startX = (int) event.getRawX();
                        startY = (int) event.getRawY();
                        break;

                    case MotionEvent.ACTION_UP:
                        int newX2 = (int) event.getRawX();
                        int newY2 = (int) event.getRawY();
                        // A drag is any gesture that moved more than 10 px on either axis from the
                        // down point; for example, down at (200,300) and up at (205,312) gives dy
                        // 12, so isMove is true.
                        isMove = !(Math.abs(rawX - newX2) <= 10 && Math
                                .abs(rawY - newY2) <= 10);
                        // The position is saved on every release, taps included, and commit writes
                        // it synchronously.
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putInt("lastx", wmParams.x);
                        editor.putInt("lasty", wmParams.y);
                        editor.commit();
                        break;
                    default:
                        break;
                }
                return consumeFlag;
            }
        });

        mFloatView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Records the tap for CrashHandler before any early return.
                CrashHandler.addTouchAction("PromotionService : mFloatView");
                if (isMove) {
                    //拖动图标的同时也当成点击事件触发，所以这里使用 isMove
                    return;
                } else if (Util.isFastDoubleClick()) {
                    return;
                }
                // Stays empty unless a user is logged in at click time.
                String userId = "";
                Config config = UserManager.getInstance(PromotionService.this).getConfig();
                // Without a Config the button removes itself; mFloatLayout becomes null, so a
                // later start command would build it again.
                if (null == config) {
                    if (null != mWindowManager && null != mFloatLayout) {
                        mWindowManager.removeView(mFloatLayout);
                        mFloatLayout = null;
                    }
                    return;
                }
                List<Config.Start_screensEntity> screens_list = config.getStart_screens();
                if (null != screens_list && screens_list.size() > 0) {
                    // Only the first start-screen entry is used.
                    Config.Start_screensEntity screen = screens_list.get(0);
                    String href = screen.getTarget();
                    if (!TextUtils.isEmpty(href)) {
                        // For "webpage", a logged-in user's id is appended as a query; for
                        // example, id 42 gives href + "?userId=42".
                        if ("webpage".equals(screen.getType())) {
                            User u = UserManager.getInstance(PromotionService.this).getUser();
                            if (null != u) {
                                userId = "?userId=" + u.getUserId();
                            }
                            Intent intent = new Intent(PromotionService.this, BannerWebviewActivity.class);
                            // NEW_TASK is required because the activity is started from a Service
                            // context, not an Activity.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("url", href + userId);
                            startActivity(intent);
                        } else if ("service".equals(screen
                                .getType())) {
                            Intent intent = new Intent();
                            intent.setClass(PromotionService.this, ServiceDetailsActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // For "service", the target string itself is passed as the service id;
                            // any other type does nothing.
                            intent.putExtra("service_id", href);
                            startActivity(intent);
                        }
                    }
                } else {
                    // An empty or missing list also removes the button.
                    if (null != mWindowManager && null != mFloatLayout) {
                        mWindowManager.removeView(mFloatLayout);
                        mFloatLayout = null;
                    }
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // The click handler may already have removed the view and cleared the field.
        if (mFloatLayout != null) {
            mWindowManager.removeView(mFloatLayout);
            mFloatLayout = null;
        }
        super.onDestroy();
    }

}
