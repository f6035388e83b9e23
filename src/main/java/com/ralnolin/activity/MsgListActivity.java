/*
 * Shows a paged list of chat conversations fetched from a server and lets the user swipe a row to
 * delete it, tap a row to open a chat, or use the title menu button to reach customer service.
 * onStart works out the user, logging in from local storage if needed, and loads the first page.
 * Each page's "data" array is parsed with Gson into ChatMsgItem objects. refresh either replaces
 * or appends them in mConversations, the one list the adapter reads. Stopping a scroll on the last
 * row loads the next page of 20, and each new chat-SDK message reloads the first page.
 */
package com.ralnolin.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.ralnolin.application.CrashHandler;
import com.ralnolin.bean.ChatMsgItem;
import com.ralnolin.bean.Config;
import com.ralnolin.bean.Service1;
import com.ralnolin.bean.User;
import com.ralnolin.control.service.ServiceManager;
import com.ralnolin.control.tool.DisplayUtil;
import com.ralnolin.control.tool.MyDownloadListener;
import com.ralnolin.control.user.UserManager;
import com.ralnolin.fengwu.R;
import com.ralnolin.view.MyAlertDialog;
import com.ralnolin.view.MyProgressBarDialog;
import com.ralnolin.view.MyToast;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.easemob.chatuidemo.DemoApplication;
import com.easemob.chatuidemo.activity.ChatActivity;
import com.easemob.chatuidemo.adapter.ChatAllHistoryAdapter;
import com.easemob.exceptions.EaseMobException;
import com.google.gson.Gson;
import com.mobi.controler.tools.download.DownloadCenter;
import com.mobi.controler.tools.download.DownloadTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 消息列表
 */
public class MsgListActivity extends MyBaseActivity implements View.OnClickListener, EMEventListener{

    /**
     * Swipe-enabled list; every row gets the single delete menu item built in initFooterView.
     */
    private SwipeMenuListView mListConversation;

    /**
     * Set in onStart, either straight from UserManager or after a local login succeeds.
     */
    private User mUser;

    private ChatAllHistoryAdapter mAdapterConversation;
    /**
     * The same instance is handed to the adapter, so it is changed in place and each change is
     * followed by notifyDataSetChanged.
     */
    private List<ChatMsgItem> mConversations;

    /**
     * Shown while deleting and cancelled by the network callbacks and by the delayed task in
     * refresh.
     */
    private MyProgressBarDialog pDialog;
    /**
     * Empty-state view, made visible whenever mConversations has no items.
     */
    private View nodataView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views and listeners are set up here; loading waits for onStart, which runs after
        // onCreate, so the adapter already exists when refresh first uses it.
        setContentView(R.layout.activity_msg_list);

        pDialog = new MyProgressBarDialog(this);
        pDialog.setCancelable(true);

        mListConversation = (SwipeMenuListView) findViewById(R.id.msg_list_conversation);

        ((TextView) findViewById(R.id.tv_title)).setText("消息");
        nodataView = findViewById(R.id.layout_no_data_linearlayout);

        findViewById(R.id.btn_title_back).setOnClickListener(this);

        findViewById(R.id.btn_title_menu).setOnClickListener(this);

        // Drives paging: the listener requests the next page when scrolling stops at the last row.
        mListConversation.setOnScrollListener(new ListScrollListener());

        initFooterView();
    }

    /**
     * Only defers to the base class; conversations are loaded in onStart instead.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    private void initFooterView() {
        mConversations = new ArrayList<>();
        // The adapter keeps this list reference, which is why refresh and deleteItem mutate
        // mConversations rather than assigning a new list.
        mAdapterConversation = new ChatAllHistoryAdapter(this, 1, mConversations);
        mListConversation.setAdapter(mAdapterConversation);
        mListConversation.setOnItemClickListener(new MyOnItemClickListener());

        // step 1. create a SwipeMenuCreator
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem item1;
                // create "delete" item
                item1 = new SwipeMenuItem(getApplicationContext());
                item1.setBackground(ContextCompat.getDrawable(MsgListActivity.this, R.drawable.view_bg_14));
                // Menu width is 60 dp converted to pixels for the current screen density.
                item1.setWidth(DisplayUtil.dip2px(MsgListActivity.this, 60));
                item1.setTitle("删除");
                item1.setTitleSize(14);
                item1.setTitleColor(ContextCompat.getColor(MsgListActivity.this, R.color.text_2));
                // add to menu
                menu.addMenuItem(item1);
            }
        };

        // set creator
        mListConversation.setMenuCreator(creator);

        // step 2. listener item click event
        mListConversation.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                // Checks the position against the current list before indexing, since a reload may
                // have shrunk the list after the row was drawn.
                if(mConversations != null && mConversations.size() > position){
                    final ChatMsgItem mItem = mConversations.get(position);

                    showDeleteItemDialog(mItem);
                }
                return false;
            }
        });
    }

    /**
     * 弹出删除会话的提示框
     * @param mItem
     */
    private void showDeleteItemDialog(final ChatMsgItem mItem) {
        final MyAlertDialog mDialog = new MyAlertDialog(this);

        // The title embeds the friend's nickname; the cancel button has no listener of its own.
        mDialog.setTitle(String.format("确定要删除和“%s”的所有聊天记录吗？", mItem.getFriendNickname()));
        mDialog.setNegativeButton("取消", null);
        mDialog.setPositiveButton("确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletion runs asynchronously, so the dialog closes before the server answers.
                deleteItem(mItem);
                mDialog.dismiss();
            }
        });
    }

    /**
     * 删除这个会话
     * @param mItem
     */
    protected void deleteItem(final ChatMsgItem mItem) {
        // Shows progress, then asks the server to delete the friendship identified by the item's
        // self id and friend id; local state changes only in onSuccess.
        pDialog.show();

        StringBuilder sb = new StringBuilder();
        sb.append("http://im.example/im-service/friends/delete");
        sb.append("?selfId=").append(mItem.getSelfId());
        sb.append("&friendId=").append(mItem.getFriendId());
        sb.append("&terminal=fengwuBuyer");
        sb.append("&platform=android");

        DownloadTask task = new DownloadTask();
        task.mUrl = sb.toString();
        task.mIsSimple = true;
        task.mTag = "deleteItem";
        task.mId = "deleteItem" + mItem;
        // Cookie settings match those used by loadServerMessageList.
        task.cookieStatus = 2;
        task.cookiePath = "linjiacookie";

        DownloadCenter.getInstance(this).start(task, new MyDownloadListener() {
            @Override
            public void onSuccess(JSONObject obj) {
                if(pDialog != null)
                    pDialog.cancel();

                //从数据源中移除
                mConversations.remove(mItem);
                //从View中更新
                mAdapterConversation.notifyDataSetChanged();

                //SDK中删除
                EMChatManager.getInstance().deleteConversation(mItem.getFriendId());

                // Same empty-state rule as in refresh, so deleting the last row shows the no-data
                // view.
                if(mConversations.size() == 0){
                    nodataView.setVisibility(View.VISIBLE);
                }else{
                    nodataView.setVisibility(View.GONE);
                }

                MyToast.showToast(MsgListActivity.this ,"");
            }

            @Override
            public void onFail(String msg) {
                if(pDialog != null)
                    pDialog.cancel();
                // On failure the server's message is shown and the list is left as it was.
                MyToast.showToast(MsgListActivity.this ,msg);
            }
        });
    }

    @Override
    public void onStart(){
        // Registered before the base class starts and undone in onStop, so new-message events only
        // arrive while the activity is started.
        EMChatManager.getInstance().registerEventListener(this);
        super.onStart();
        mUser = UserManager.getInstance(this).getUser();

        // With no cached user, a local login is attempted; its success loads the first page, its
        // failure does nothing, and a false return (no local login record) closes the activity.
        if(mUser == null){
            boolean isExist = UserManager.getInstance(this).loginFromLocal(new UserManager.LoginListener() {
                @Override
                public void onSuccess(User user) {
                    mUser = user;
                    loadServerMessageList(true);
                }

                @Override
                public void onFail(String msg) {

                }
            });

            if(!isExist){
                finish();
            }
        }else{
            // User already known, so the first page is requested right away.
            loadServerMessageList(true);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        EMChatManager.getInstance().unregisterEventListener(this);
    }

    /**
     * 加载网络私信列表
     * @param isRefresh 是否是刷新，如果是刷新的话，消息列表应该是0
     */
    private void loadServerMessageList(final boolean isRefresh) {
        // Reads the user again rather than using mUser; if it is null, no request is made.
        User user = UserManager.getInstance(this).getUser();

        if(user != null) {
            // Offset is 0 for a refresh and the current count when paging, e.g. with 20 rows
            // loaded the request asks for start=20, size=20.
            int size = 0;

            if(!isRefresh){
                size = mConversations.size();
            }
            StringBuilder sb = new StringBuilder();
            sb.append("http://im.example/im-service/friends/query-friends");
            sb.append("?selfId=").append(user.getUserId());
            sb.append("&start=").append(size);
            sb.append("&size=" + 20);
            sb.append("&terminal=fengwuBuyer");
            sb.append("&platform=android");

            DownloadTask task = new DownloadTask();
            task.mUrl = sb.toString();
            task.mIsSimple = true;
            task.mTag = "loadServerMessageList";
            // The task id is the same constant for the first page and later pages.
            task.mId = "loadServerMessageList";
            task.cookieStatus = 2;
            task.cookiePath = "linjiacookie";

            DownloadCenter.getInstance(this).start(task, new MyDownloadListener() {
                @Override
                public void onSuccess(JSONObject obj) {
                    // A missing or empty "data" array yields an empty page: on refresh this clears
                    // the list and shows the empty view, while when paging nothing changes.
                    JSONArray jArr = obj.optJSONArray("data");

                    final List<ChatMsgItem> lists = new ArrayList<>();

                    if(jArr != null && jArr.length() > 0) {
                        Gson gson = new Gson();
                        for (int i = 0; i < jArr.length(); i++) {
                            // Each array element is turned back into JSON text and deserialized by
                            // Gson into a ChatMsgItem.
                            ChatMsgItem fromJson = gson.fromJson(jArr.optJSONObject(i).toString(), ChatMsgItem.class);
                            lists.add(fromJson);
                        }
                    }

                    refresh(isRefresh, lists);

                    if(pDialog != null)
                        pDialog.cancel();
                }

                @Override
                public void onFail(String msg) {
                    if(pDialog != null)
                        pDialog.cancel();

                    // On failure refresh runs with an empty page and no clearing, so existing rows
                    // stay and the empty view is re-evaluated.
                    refresh(false, new ArrayList<ChatMsgItem>());
                    MyToast.showToast(MsgListActivity.this, msg);
                }
            });
        }
    }

    /**
     * Merges one page into mConversations: a refresh clears first, otherwise the page is appended.
     * It then notifies the adapter, toggles the empty view and cancels the progress dialog 1000 ms
     * later.
     */
    private void refresh(boolean isRefresh, List<ChatMsgItem> lists) {
        if(mConversations == null){
            mConversations = new ArrayList<>();
        }
        mConversations.size();

        // Clearing before addAll makes a refresh replace the list instead of duplicating the first
        // page.
        if(isRefresh){
            mConversations.clear();
        }

        mConversations.addAll(lists);
        mAdapterConversation.notifyDataSetChanged();

        if(mConversations.size() == 0){
            nodataView.setVisibility(View.VISIBLE);
        }else{
            nodataView.setVisibility(View.GONE);
        }

        // The delayed cancel closes the progress dialog one second after any refresh, whichever
        // path called it.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                pDialog.cancel();
            }
        }, 1000);
    }

    /**
     * 载入最近聊天对话(取得新消息列表)
     */
    private List<ChatMsgItem> loadConversationsWithRecentChat(List<ChatMsgItem> lists) {
        // 获取所有会话，包括陌生人
        Hashtable<String, EMConversation> conversations = EMChatManager.getInstance().getAllConversations();

        // 过滤掉messages size为0的conversation，并记下最后一条消息的时间用于排序
        List<Pair<Long, EMConversation>> sortList = new ArrayList<Pair<Long, EMConversation>>();
        // Hashtable methods lock on the table itself, so holding that lock keeps SDK updates out
        // while the values are iterated.
        synchronized (conversations) {
            for (EMConversation conversation : conversations.values()) {
                // Conversations with no messages are skipped, because the later steps read the
                // last message.
                if (conversation.getAllMessages().size() != 0) {
                    sortList.add(new Pair<Long, EMConversation>(conversation.getLastMessage().getMsgTime(), conversation));
                }
            }
        }

        // A sorting error is printed and ignored, leaving the pairs in iteration order.
        try {
            sortConversationByLastChatTime(sortList);
        } catch (Exception e) {
            e.printStackTrace();
        }

        List<ChatMsgItem> list = new ArrayList<>();
        for (Pair<Long, EMConversation> sortItem : sortList) {
            EMConversation conversation = sortItem.second;

            // Linear search by friend id: only conversations missing from the server list are
            // turned into new items.
            boolean isFind = false;

            for (ChatMsgItem item : lists) {
                if(TextUtils.equals(item.getFriendId(), conversation.getUserName())){
                    isFind = true;
                    break;
                }
            }

            if(!isFind) {
                EMMessage lastMessage = conversation.getLastMessage();

                ChatMsgItem item = new ChatMsgItem();
                item.setId(conversation.getUserName());
                item.setLastTime(lastMessage.getMsgTime());

                // Nickname and avatar come from the "nick" and "iconUrl" attributes of the last
                // message; if reading them throws, the exception is swallowed and both fields stay
                // unset.
                try {
                    //设置昵称属性
                    item.setFriendNickname(lastMessage.getStringAttribute("nick"));
                    //设置头像地址属性
                    item.setFriendPortrait(lastMessage.getStringAttribute("iconUrl"));
                } catch (EaseMobException e) {

                }

                // Preview text is the message body for text, a placeholder for image or voice, and
                // empty for any other type.
                String msg = "";
                switch (lastMessage.getType()) {
                    case TXT:
                        TextMessageBody body = (TextMessageBody) lastMessage.getBody();
                        msg = body.getMessage();
                        break;
                    case IMAGE:
                        msg = "[图片]";
                        break;
                    case VOICE:
                        msg = "[语音]";
                        break;
                    default:
                        break;
                }

                item.setLastMessage(msg);

                // The friend is the other party: the recipient for a sent message and the sender
                // for a received one.
                if (lastMessage.direct == EMMessage.Direct.SEND) {
                    item.setFriendId(lastMessage.getTo());
                } else {
                    item.setFriendId(lastMessage.getFrom());
                }

                list.add(item);
            }
        }
        return list;
    }

    /**
     * 根据最后一条消息的时间排序
     *
     */
    private void sortConversationByLastChatTime(List<Pair<Long, EMConversation>> conversationList) {
        // Sorts newest first: for times 100 and 200 the comparator returns 1 when con2 holds 200,
        // so 200 is placed before 100.
        Collections.sort(conversationList, new Comparator<Pair<Long, EMConversation>>() {
            @Override
            public int compare(final Pair<Long, EMConversation> con1, final Pair<Long, EMConversation> con2) {

                if (con1.first == con2.first) {
                    return 0;
                } else if (con2.first > con1.first) {
                    return 1;
                } else {
                    return -1;
                }
            }
        });
    }

    @Override
    protected void myOnClick(View v) {
        // Each title button records a touch action with CrashHandler before acting.
        switch (v.getId()){
            case R.id.btn_title_back:
                //加入轨迹
                CrashHandler.addTouchAction("MsgListActivity : btn_title_back");
                finish();
                break;
            case R.id.btn_title_menu:
                //加入轨迹
                CrashHandler.addTouchAction("MsgListActivity : btn_title_menu");
                // Without a logged-in user the menu button opens the login screen instead.
                if(UserManager.getInstance(this).getUser() == null){
                    startActivity(new Intent(this, ThirdpartyLoginActivity.class));

                }else {
                    // Uses the cached config's system id when present; otherwise the general
                    // config is fetched first, and both paths end in loadServiceInfo.
                    final Config config = UserManager.getInstance(this).getConfig();

                    //如果配置信息存在，且包含了客服Id，则进入服务详情
                    if (config != null && !TextUtils.isEmpty(config.getSystemId())) {
                        loadServiceInfo(config.getSystemId());
                    } else {
                        loadGeneralConfig();
                    }
                }
                break;
        }
    }

    /**
     * 加载通用配置，获取到客服ID
     */
    private void loadGeneralConfig() {
        UserManager.getInstance(this).loadGeneralConfig(new MyDownloadListener() {
            @Override
            public void onSuccess(JSONObject obj) {
                try {
                    // A missing "data" object makes data.toString throw inside the try, which ends
                    // in the failure toast.
                    JSONObject data = obj.optJSONObject("data");
                    String configData = data.toString();
                    Gson gson = new Gson();
                    Config config = gson.fromJson(configData, Config.class);

                    loadServiceInfo(config.getSystemId());

                } catch (Exception e) {
                    e.printStackTrace();
                    MyToast.showToast(MsgListActivity.this, "获取客服信息失败");
                }
            }

            @Override
            public void onFail(String msg) {
                MyToast.showToast(MsgListActivity.this, msg);
            }
        });
    }

    /**
     * 加载服务信息，客服详情
     *
     * @param serviceId 服务ID
     */
    private void loadServiceInfo(String serviceId) {
        ServiceManager.getInstance(this).loadServiceInfo(serviceId, new MyDownloadListener() {
            @Override
            public void onSuccess(JSONObject obj) {
                // data is read outside the try, but its toString call is inside, so a missing
                // "data" object also ends in the failure toast.
                JSONObject data = obj.optJSONObject("data");
                try {
                    Gson gson = new Gson();
                    Service1 mServiceInfo = gson.fromJson(data.toString(), Service1.class);

                    openChatActivity(mServiceInfo);
                } catch (Exception e) {
                    e.printStackTrace();
                    MyToast.showToast(MsgListActivity.this, "获取客服信息失败");
                }
            }

            @Override
            public void onFail(String msg) {
                MyToast.showToast(MsgListActivity.this, msg);
            }
        });
    }

    /**
     * 跳转到客服私聊页面
     *
     * @param service 服务信息
     */
    private void openChatActivity(Service1 service) {
        Intent intent = new Intent();
        intent.setClass(this, ChatActivity.class);
        // Opens the chat as an official one with the service owner's user id, and passes the whole
        // service object as an extra.
        intent.putExtra("chatType", 1);
        intent.putExtra("userId", service.getOwner().getUserId());
        intent.putExtra("is_official", true);
        intent.putExtra("mService", service);

        startActivity(intent);
    }

    @Override
    public void onEvent(EMNotifierEvent event) {
        // Only new-message events reload the list, always from the first page; other events are
        // ignored.
        switch (event.getEvent()) {
            case EventNewMessage: // 普通消息
                loadServerMessageList(true);
                break;
            default:
                break;
        }
    }

    /**
     * adapter中listview的点击事件
     */
    private class MyOnItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            //加入轨迹
            CrashHandler.addTouchAction("MsgListActivity : MyOnItemClickListener");

            // Looks up the tapped conversation using the id argument as the list index.
            ChatMsgItem conversation = mConversations.get((int)id);

            String username =conversation.getFriendId();

            // Tapping a conversation with the current user's own id shows a toast instead of
            // opening a chat.
            if (username.equals(DemoApplication.getInstance().getUserName()))
                Toast.makeText(MsgListActivity.this, "不能和自己聊天", Toast.LENGTH_SHORT).show();
            else {

                //发送广播
                sendBroadcast(new Intent("com.ralnolin.ralnolin.broadcast.message_item_click"));

                // 进入聊天页面
                Intent intent = new Intent(MsgListActivity.this, ChatActivity.class);
                // The chat screen receives only the friend id.
                intent.putExtra("userId", username);
                startActivity(intent);
            }
        }
    }

    /**
     * MsgListActivity 对listView的滚动监听事件
     */
    private class ListScrollListener implements AbsListView.OnScrollListener {

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Paging triggers only when scrolling stops with the last visible row equal to the
            // last item, e.g. with 20 rows, position 19 requests start=20.
            switch (scrollState) {
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE: //当ListView的滑动状态为停下的时候
                    // 当前滚动状态下view中最后一条可视item的索引
                    if (view.getLastVisiblePosition() == mConversations.size() - 1) {
                        // 加载更多
                        loadServerMessageList(false);
                    }
                    break;
            }
        }
    }

    @Override
    protected String currentActivityName() {
        return MsgListActivity.class.getSimpleName();
    }

}
