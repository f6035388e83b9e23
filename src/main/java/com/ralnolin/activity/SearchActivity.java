/*
 * Drives a search screen with three sources of keywords: an input box that fetches autocomplete
 * suggestions as the user types, a grid of hot keywords filled when a broadcast announces they
 * have loaded, and a list of past searches kept by ServiceManager. Every path (typed text,
 * keyboard action, suggestion, hot keyword, history entry) sets mCurContent and then calls
 * startSearch. That call opens the results screen with request code 88 and records the keyword in
 * history. When that screen returns, onActivityResult sees 88 and closes this activity too.
 * Swiping on SildingFinishLayout and the back button also finish it, while the back key first
 * clears the input if suggestions are showing.
 */
package com.ralnolin.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralnolin.application.CrashHandler;
import com.ralnolin.control.service.ServiceManager;
import com.ralnolin.control.tool.DisplayUtil;
import com.ralnolin.control.tool.MyDownloadListener;
import com.ralnolin.control.tool.Util;
import com.ralnolin.fengwu.R;
import com.ralnolin.view.MyFlexibleListView;
import com.ralnolin.view.MyProgressBarDialog;
import com.ralnolin.view.SearchHistoryAdapter;
import com.ralnolin.view.SildingFinishLayout;
import com.ralnolin.view.UnitAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 搜索页面
 **/

public class SearchActivity extends MyBaseActivity implements
        AdapterView.OnItemClickListener {

    private View btnSearch;
    private EditText mEditSearch;
    private ArrayList<String> wordList;
    private String mCurContent;
    private GridView mSmGridView;
    private MyProgressBarDialog rl_pb;
    ArrayList<String> smHotKeys;
    private UnitAdapter smAdapter;
    private MyFlexibleListView mAssociateListview;
    private ArrayAdapter<String> mAssociateAdapter;
    private ImageView clear;
    private LinearLayout searchHotLayout;
    private LinkedHashMap<String, Integer> historys;
    private SearchHistoryAdapter mSearchHistoryAdapter;
    private ListView mListHistory;
    private Button mBtnClear;
    private View smHotLayout;
    private LinearLayout mLayoutHot;
    private PopupWindow mPopup;
    /**
     * Only the hot-key load action is acted on; the other registered action reaches onReceive and
     * passes through with no effect.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.ralnolin.ralnolin.ACTION_SM_FOR_SEARCH_HOT_KEY_LOAD_OVER".equals(action)) {
                ArrayList<String> hots = ServiceManager.getInstance(SearchActivity.this).getSmHotKey();
                if (hots.size() > 0) {
                    mSmGridView.setVisibility(View.VISIBLE);
                    smHotLayout.setVisibility(View.VISIBLE);
                    // The label string is removed from the fetched list so it never appears as a
                    // clickable keyword.
                    if (hots.contains("热搜")) {
                        hots.remove("热搜");
                    }
                    // Keywords are appended to the list the adapter already holds, so
                    // notifyDataSetChanged refreshes the grid. The grid's height is then
                    // recomputed for four columns.
                    smHotKeys.addAll(hots);
                    smAdapter.notifyDataSetChanged();
                    setGridViewHeightBasedOnChildren(mSmGridView, 4);
                } else {
                    mSmGridView.setVisibility(View.GONE);
                    smHotLayout.setVisibility(View.GONE);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search);

        mEditSearch = (EditText) findViewById(R.id.search_edit_search);
        mAssociateListview = (MyFlexibleListView) findViewById(R.id.search_input_associate_listview);

        // The long argument is used as the index into wordList; for an ArrayAdapter the item id
        // equals the row position.
        mAssociateListview
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> arg0, View arg1,
                                            int index, long position) {
                        mCurContent = wordList.get((int) position);
                        startSearch(0,false);
                    }
                });

        smHotKeys = new ArrayList<String>();
        smAdapter = new UnitAdapter(this, smHotKeys);

        mSmGridView = (GridView) findViewById(R.id.search_sm_gridview);
        mSmGridView.setAdapter(smAdapter);
        mSmGridView.setOnItemClickListener(this);

        smHotLayout = findViewById(R.id.search_layout_sm_hot_linearlayout);
        rl_pb = new MyProgressBarDialog(this);
        clear = (ImageView) findViewById(R.id.search_edit_clear);
        findViewById(R.id.search_edit_ifly).setOnClickListener(this);
        btnSearch = findViewById(R.id.search_edit_btn_search);
        // 返回按钮
        findViewById(R.id.search_btn_back).setOnClickListener(this);

        clear.setOnClickListener(this);
        btnSearch.setOnClickListener(this);

        // 键盘搜索动作监听
        mEditSearch.setOnEditorActionListener(new MyOnEditorActionListener());
        // 添加输入监听
        mEditSearch.addTextChangedListener(new MyTextChangedListener());

        SildingFinishLayout mSildingFinishLayout = (SildingFinishLayout) findViewById(R.id.sildingFinishLayout);
        mSildingFinishLayout
                .setOnSildingFinishListener(new SildingFinishLayout.OnSildingFinishListener() {

                    @Override
                    public void onSildingFinish() {
                        finish();
                    }
                });

        mSildingFinishLayout.setTouchView(mSildingFinishLayout);

        mListHistory = (ListView) findViewById(R.id.search_list_history);
        searchHotLayout = (LinearLayout) findViewById(R.id.search_hot_layout);
        MyOnItemClickListener itemListener = new MyOnItemClickListener();
        MyOnClickListener onClickListener = new MyOnClickListener();

        mBtnClear = (Button) findViewById(R.id.search_history_btn_clear);
        mBtnClear.setOnClickListener(onClickListener);

        mListHistory.setOnItemClickListener(itemListener);

        // The receiver is registered before the load is requested, so the completion broadcast can
        // be received even if it is sent quickly.
        IntentFilter intentFilterUpate = new IntentFilter();
        intentFilterUpate
                .addAction("com.ralnolin.ralnolin.ACTION_SERVICES_FOR_SEARCH_HOT_KEY_LOAD_OVER");
        intentFilterUpate
                .addAction("com.ralnolin.ralnolin.ACTION_SM_FOR_SEARCH_HOT_KEY_LOAD_OVER");
        registerReceiver(mBroadcastReceiver, intentFilterUpate);

        ServiceManager.getInstance(this).loadSmForSearchHotKey();

        // 搜索历史
        historys = ServiceManager.getInstance(this).getHistorySearchKeys();
        // With no stored history the whole history section is hidden.
        if (historys.size() == 0) {
            searchHotLayout.setVisibility(View.GONE);
        }

        // The adapter is built over the map that historys refers to, so edits to that map appear
        // after notifyDataSetChanged.
        if (mSearchHistoryAdapter == null) {
            mSearchHistoryAdapter = new SearchHistoryAdapter(this, historys);
            mListHistory.setAdapter(mSearchHistoryAdapter);
        } else {
            mSearchHistoryAdapter.setStrings(historys);
            mSearchHistoryAdapter.notifyDataSetChanged();
        }
        // Gives the history list an explicit height equal to its measured rows plus spacing,
        // treated as one column.
        setGridViewHeightBasedOnChildren(mListHistory, 1);

        mEditSearch.requestFocus();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // 搜索历史
        if (mListHistory.getVisibility() == View.VISIBLE) {
            historys = ServiceManager.getInstance(this).getHistorySearchKeys();
            mSearchHistoryAdapter.notifyDataSetChanged();
            setGridViewHeightBasedOnChildren(mListHistory, 1);

            if (historys.size() == 0) {
                searchHotLayout.setVisibility(View.GONE);
            } else {
                searchHotLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 动态设置listview的高度
     *
     * @param listView
     */
    public void setGridViewHeightBasedOnChildren(AbsListView listView,
                                                 int numColumns) {
        // Leaves the height unchanged when there is no adapter.
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }

        if (numColumns <= 0) {
            numColumns = 1;
        }

        int itemSpacingH = DisplayUtil.dip2px(this, 4.0F);
        int totalHeight = 0;
        int row = 0;
        // The row count is items divided by columns, rounded up: 10 items in 4 columns gives 10 %
        // 4 = 2 > 0, so 10 / 4 + 1 = 3 rows.
        if (listAdapter.getCount() % numColumns > 0) {
            row = listAdapter.getCount() / numColumns + 1;
        } else {
            row = listAdapter.getCount() / numColumns;
        }
        // Measures the views for adapter positions 0 to row-1 with an unspecified size and sums
        // their heights, counting one view per row.
        for (int i = 0; i < row; i++) {
            View listItem = listAdapter.getView(i, null, listView);
            listItem.measure(0, 0); // 计算子项View 的宽高
            totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Adds 4 dp of spacing per row, converted to pixels. Three rows of 100 px, with 4 dp equal
        // to 8 px, give 300 + 24 = 324 px.
        params.height = totalHeight + itemSpacingH * row;
        listView.setLayoutParams(params);
    }

    /**
     * 加载输入提示
     */
    private void loadWords(String key) {

        // Each call starts a new request for key. Results replace wordList's contents in place, so
        // the adapter created on the first success stays attached and later results only need
        // notifyDataSetChanged.
        ServiceManager.getInstance(this).loadSearchAutoCompleteWords(key, new MyDownloadListener() {

                    @Override
                    public void onSuccess(JSONObject response) {

                        JSONArray optArr = response.optJSONArray("data");

                        if (wordList == null) {
                            wordList = new ArrayList<String>();
                        } else {
                            wordList.clear();
                        }

                        // A missing "data" array leaves wordList empty, which hides the suggestion
                        // list below.
                        if (optArr != null) {
                            for (int i = 0; i < optArr.length(); i++) {
                                wordList.add(optArr.opt(i).toString());
                            }
                        }

                        if (wordList.size() > 0) {
                            mAssociateListview.setVisibility(View.VISIBLE);

                            if (mAssociateAdapter == null) {
                                mAssociateAdapter = new ArrayAdapter<String>(
                                        SearchActivity.this,
                                        R.layout.item_search_associate_text,
                                        wordList);
                                mAssociateListview.setAdapter(mAssociateAdapter);
                            } else {
                                mAssociateAdapter.notifyDataSetChanged();
                            }
                        } else {
                            mAssociateListview.setVisibility(View.GONE);
                        }
                    }

                    // A failed request leaves the current suggestions as they are.
                    @Override
                    public void onFail(String reason) {

                    }
                }
        );


    }

    /**
     * Dispatches clicks by view id for the back, clear, voice and search buttons; each records a
     * touch action with CrashHandler first.
     */
    @Override
    protected void myOnClick(View v) {
        switch (v.getId()) {
            case R.id.search_btn_back:// 返回
                CrashHandler.addTouchAction("SearchActivity : search_btn_back");
                // The keyboard is asked to hide first, and finish runs 300 ms later on a Handler
                // created on the UI thread.
                hideSoftInput();
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        finish();
                    }
                }, 300L);
                break;
            case R.id.search_edit_clear:// 清空输入框
                CrashHandler.addTouchAction("SearchActivity : search_edit_clear");
                // Clearing the text fires MyTextChangedListener, which hides the suggestions and
                // the clear icon.
                mEditSearch.setText("");
                mEditSearch.requestFocus();

                break;
            case R.id.search_edit_ifly:// 语音搜索
                CrashHandler.addTouchAction("SearchActivity : search_edit_ifly");

                // Voice search opens a separate activity and passes this screen's name under
                // "fromActivity".
                Intent intent = new Intent(SearchActivity.this,SpeechSearchActivity.class);

                intent.putExtra("fromActivity", "SearchActivity");

                startActivity(intent);
                break;
            case R.id.search_edit_btn_search:// 搜索按钮
                CrashHandler.addTouchAction("SearchActivity : search_edit_btn_search");
                prepareSearch();
                break;

            default:
                break;
        }
    }

    private class MyOnEditorActionListener implements
            TextView.OnEditorActionListener {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // The action is consumed in both cases: left unconsumed, it comes back as an Enter key
            // and the search starts a second time.
            if (actionId == EditorInfo.IME_ACTION_SEARCH
                    || actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
                prepareSearch();
                return true;
            }
            return false;
        }
    }

    /**
     * action and isSimpleSearch travel as the "action" and "isHot" extras next to the keyword;
     * hot-grid clicks pass true and every other path passes false.
     */
    private void startSearch(int action,boolean isSimpleSearch) {

        Intent mIntent = new Intent(this,
                SearchHotHistoryActivity.class);

        mIntent.putExtra("action", action);
        mIntent.putExtra("isHot",isSimpleSearch);
        mIntent.putExtra("content", mCurContent);
        startActivityForResult(mIntent, 88);

        // The keyword is recorded in history only after the results screen has been requested.
        ServiceManager.getInstance(this).addHistorySearchKey(mCurContent, 1);
    }

    /**
     * 检查搜索字段是否为空
     */
    private boolean prepareSearch() {
        // Surrounding whitespace is trimmed, so input of only spaces counts as empty and starts
        // nothing.
        mCurContent = mEditSearch.getText().toString().trim();
        boolean isEmpty = TextUtils.isEmpty(mCurContent);
        if (!isEmpty) {
            startSearch(0,false);
        }
        // Returns true when nothing was searched and false when a search began.
        return isEmpty;
    }

    /**
     * 输入提示监听
     */
    private class MyTextChangedListener implements TextWatcher {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            // Empty text hides the suggestions and the clear icon. Any other text calls loadWords
            // on each change, so every keystroke issues its own request.
            if (TextUtils.isEmpty(s)) {
                mAssociateListview.setVisibility(View.GONE);
                clear.setVisibility(View.GONE);
            } else {
                loadWords(s.toString());
                clear.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }

    }

    @Override
    protected void onDestroy() {
        mEditSearch = null;
        unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    }

    /**
     * Grid clicks are ignored while mCurContent equals the label string. Otherwise a click on the
     * hot-key grid takes the keyword at index id and starts a hot search.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        if ("热搜".equals(mCurContent)) {
            return;
        }
        if (parent.getAdapter() == smAdapter) {
            mCurContent = smHotKeys.get((int) id);
            startSearch(0,true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int arg1, Intent arg2) {
        super.onActivityResult(requestCode, arg1, arg2);
        // Any return from the results screen also closes the search page, whatever result code
        // arrives.
        if (requestCode == 88) {
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {

            // 如果当前的联想列表可见的，那么就恢复搜索框的状态
            if (mAssociateListview.getVisibility() == View.VISIBLE) {

                // Clearing the text hides the suggestions through the text watcher, and returning
                // true keeps the activity open. With no suggestions shown, the key falls through
                // to the default handling.
                mEditSearch.setText("");
                return true;
            }

        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 历史数据列表点击监听
     */
    private class MyOnItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(final AdapterView<?> parent, View view,
                                final int position, long id) {
            // Rapid repeated taps are dropped through Util.isFastDoubleClick.
            if (Util.isFastDoubleClick()) {
                return;
            }

            int id2 = parent.getId();
            if (R.id.search_list_history == id2) {
                // 清除输入框焦点
                mEditSearch.clearFocus();
                // History is a LinkedHashMap, so the entry at the clicked position is found by
                // walking the entries in iteration order and counting. A position past the end
                // leaves his empty.
                int i = 0;
                String his = "";
                Set<Map.Entry<String, Integer>> entrys = historys.entrySet();
                for (Iterator<Map.Entry<String, Integer>> iterator = entrys
                        .iterator(); iterator.hasNext(); ) {
                    Map.Entry<String, Integer> entry = iterator.next();
                    if (i == position) {
                        his = entry.getKey();
                        break;
                    }
                    i++;
                }

                mCurContent = his;
                startSearch(0,false);
            }

        }
    }

    private class MyOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Applies the same guard against rapid repeated taps as the history list.
            if (Util.isFastDoubleClick()) {
                return;
            }
            if (v.equals(mBtnClear)) {
                CrashHandler.addTouchAction("SearchActivity : mBtnClear");
                // Clears both the stored keys and the local map the adapter shows, then shrinks
                // the list and hides the section.
                ServiceManager.getInstance(SearchActivity.this).clearHistorySearchKeys();
                historys.clear();
                mSearchHistoryAdapter.notifyDataSetChanged();
                setGridViewHeightBasedOnChildren(mListHistory, 1);
                searchHotLayout.setVisibility(View.GONE);
            } else if (v == clear) {
                CrashHandler.addTouchAction("SearchActivity : clear");
                mEditSearch.setText("");
                mEditSearch.requestFocus();
            } else {
                // Views other than the two buttons carry their keyword as the view tag. They start
                // a search only while mCurContent is not the label string.
                if (!"热搜".equals(mCurContent)) {
                    CrashHandler.addTouchAction("SearchActivity : startSearch");
                    mCurContent = (String) v.getTag();
                    startSearch(0,false);
                }
            }

        }
    }

    @Override
    protected String currentActivityName() {
        // Returns the simple class name, "SearchActivity", as this screen's name.
        return SearchActivity.class.getSimpleName();
    }

}
