/*
 * Shows the services of one category in a single-page view pager. onCreate reads the category, ids
 * and names from the intent. It builds the page right away when CategoryManager already holds both
 * secondary tag maps; otherwise it fetches them first in a chain: loadSecondaryTagAll, then
 * loadSecondaryTags, then initCategoryList. initCategoryList takes tags from the passed Category
 * when it carries tag info, and otherwise fetches the sub-category list and picks the entry whose
 * id matches. Both paths end in initData, which adds a ServiceGridViewFragment for the category
 * id, the sub-category name and the first tag.
 */
package com.ralnolin.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.ralnolin.activity.fragment.ServiceGridViewFragment;
import com.ralnolin.adapter.FragmentServiceListAdapter;
import com.ralnolin.application.CrashHandler;
import com.ralnolin.application.RalnolinApplication;
import com.ralnolin.bean.Category;
import com.ralnolin.control.category.CategoryManager;
import com.ralnolin.control.tool.MyDownloadListener;
import com.ralnolin.control.user.UserManager;
import com.ralnolin.fengwu.R;
import com.ralnolin.view.MyAlertDialog;
import com.ralnolin.view.MyToast;
import com.ralnolin.view.MyViewPager;
import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 类别界面
 */

public class CategoryDetailsActivity extends MyBaseActivity {
    private CategoryManager categoryInstance;
    private List<Fragment> totalFragment;
    private MyViewPager viewPager;
    private Button mBtnService;
    private Category category;
    private String category_id;
    /**
     * Sub-category name given to the fragment when no sub_name extra was passed.
     */
    private static final String CATEGORY_NAME_ALL = "全部";

    /**
     * Tags of the current category; the first one selects the fragment's initial tag, and
     * getCategoryList exposes the whole list.
     */
    private ArrayList<String> tagArray;
    private String sub_name;

    private FragmentServiceListAdapter fragmentAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        category = (Category) getIntent().getSerializableExtra("category");
        category_id = getIntent().getStringExtra("category_id");
        String category_name = getIntent().getStringExtra("category_name");
        sub_name = getIntent().getStringExtra("sub_name");

        setContentView(R.layout.activity_category_details);
        mBtnService = (Button) findViewById(R.id.category_details_btn_service);
        viewPager = (MyViewPager) findViewById(R.id.category_details_shop_viewpager);

        viewPager.setScanScroll(true);

        findViewById(R.id.category_details_btn_back).setOnClickListener(this);
        findViewById(R.id.category_details_btn_refresh).setOnClickListener(this);
        findViewById(R.id.category_details_btn_search).setOnClickListener(this);


        // The button keeps its layout text unless a name came with the intent; loadSubCategoryList
        // may replace it later with the server's name.
        if (!TextUtils.isEmpty(category_name)) {
            mBtnService.setText(category_name);
        }

        categoryInstance = CategoryManager.getInstance(this);

        // Both tag maps must be cached before the category list is built; if either is missing,
        // both are loaded first and initCategoryList runs from the second callback.
        if ((null != categoryInstance.getSecondaryTagAll())
                && (null != categoryInstance.getSecondaryTags())) {
            initCategoryList();
        } else {
            loadSecondaryTagAll();
        }
    }

    private void initCategoryList() {
        // A Category passed with tag info needs no request: its tags are appended and its id
        // replaces the category_id extra.
        if (null != category && null != category.getTagsInfo()) {
            if (null == tagArray) {
                tagArray = new ArrayList<>();
            }
            ArrayList<String> tags = category.getTags();
            if (tags != null)
                tagArray.addAll(tags);
            category_id = category.getId();
            initData();
        } else {
            // Without tag info, the id from the Category object, if one was passed, takes
            // precedence over the extra before the server lookup.
            if (null != category) {
                category_id = category.getId();
            }
            loadSubCategoryList();
        }
    }

    private void initData() {
        if(null==totalFragment){
            totalFragment = new ArrayList<>();
        }
        // Example: with no sub_name extra and tags [x, y], the fragment gets category_id,
        // CATEGORY_NAME_ALL and x; with no tags the tag name stays null.
        String sub_CateName=null,tagName=null;
        if(!TextUtils.isEmpty(sub_name)){
            sub_CateName = sub_name;
        }else{
            sub_CateName = CATEGORY_NAME_ALL;
        }
        if (tagArray!= null && tagArray.size() > 0) {
            tagName = tagArray.get(0);
        }
        ServiceGridViewFragment mFragment = new ServiceGridViewFragment(category_id,sub_CateName, tagName);
        totalFragment.add(mFragment);
        // Each call appends one fragment; the adapter is created on the first call and only
        // notified afterwards, so it keeps working on the same list.
        if (null == fragmentAdapter) {
            fragmentAdapter = new FragmentServiceListAdapter(getSupportFragmentManager(), totalFragment);
            viewPager.setAdapter(fragmentAdapter);
        } else {
            fragmentAdapter.notifyDataSetChanged();
        }
    }

    public ArrayList<String> getCategoryList() {
        return tagArray;
    }

    private void loadSecondaryTagAll() {
        categoryInstance.loadSecondaryTagAll(new MyDownloadListener() {
            @Override
            public void onSuccess(JSONObject obj) {
                JSONObject optData = obj.optJSONObject("data");
                // Stores the parsed map in the shared CategoryManager, where a later onCreate
                // finds it; the second map is fetched only after this one succeeds.
                categoryInstance.setSecondaryTagAll(categoryInstance.getMapFromJson(optData));
                loadSecondaryTags();
            }

            @Override
            public void onFail(String msg) {
                MyToast.showToast(CategoryDetailsActivity.this, msg);
            }
        });
    }

    private void loadSecondaryTags() {
        categoryInstance.loadSecondaryTags(new MyDownloadListener() {
            @Override
            public void onSuccess(JSONObject obj) {
                JSONObject optData = obj.optJSONObject("data");
                categoryInstance.setSecondaryTags(categoryInstance.getMapFromJson(optData));
                initCategoryList();
            }

            @Override
            public void onFail(String msg) {
                MyToast.showToast(CategoryDetailsActivity.this, msg);
            }
        });
    }

    private void loadSubCategoryList() {
        CategoryManager.getInstance(this).loadSubCategory(category_id, new MyDownloadListener() {
            @Override
            public void onSuccess(JSONObject obj) {
                JSONArray data = obj.optJSONArray("data");

                for (int i = 0; i < data.length(); i++) {
                    JSONObject jObj = data.optJSONObject(i);

                    String optString = jObj.optString("id");
                    // Only the entry whose id equals category_id is used, and the loop stops at
                    // the first match; if none matches, initData never runs and the pager stays
                    // empty.
                    if (TextUtils.equals(optString, category_id)) {
                        JSONArray optJSONArray = jObj.optJSONArray("tags");
                        if (null != optJSONArray) {
                            // Replaces any tags collected earlier with the server's list for this
                            // category.
                            tagArray = new Gson().fromJson(optJSONArray.toString(), ArrayList.class);
                        }

                        String name = jObj.optString("name");

                        // The literal string "null" is skipped as well, since optString returns it
                        // for a JSON null value.
                        if (!TextUtils.isEmpty(name) && !"null".equals(name)) {
                            mBtnService.setText(name);
                        }
                        UserManager userManager = UserManager.getInstance(CategoryDetailsActivity.this);
                        // Reports the view of this category, with its name, before the page is
                        // built.
                        userManager.uploadPostEvent("ClassView", "title", name);
                        initData();
                        break;
                    }
                }
            }

            @Override
            public void onFail(final String msg) {
                MyToast.showToast(CategoryDetailsActivity.this, msg);
            }
        });
    }

    /**
     * Returns the category id to the caller under result code 12312 and closes this screen,
     * leaving the caller to act on it.
     */
    public void jumpNearFragment(String categoryId) {
        Intent intent = new Intent();
        intent.putExtra("categoryId", categoryId);
        setResult(12312, intent);
        finish();
    }

    public void goToPlayShop() {
        String packageName = "com.ralnolin.daowaymerchant";
        Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
        PackageInfo packageInfo;
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent; the
            // exception becomes a null packageInfo, which selects the fallback.
            packageInfo = getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            packageInfo = null;
            e.printStackTrace();
        }
        if (packageInfo != null) {
            startActivity(intent);
        } else {
            Intent intent2 = new Intent(Intent.ACTION_VIEW);
            intent2.setData(Uri.parse("market://details?id="+packageName));
            if (checkHasApp(intent2)) {
                startActivity(intent2);
            } else {
                MyAlertDialog mDialog = new MyAlertDialog(this);
                mDialog.setTitle("请先下载“到位商家版”");
                mDialog.setNegativeButton("取消", null);
                mDialog.setPositiveButton("去下载", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Uri uri = Uri.parse("http://android.myapp.com/myapp/detail.htm?apkName=com.android.daowaymerchant");
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                        mDialog.dismiss();
                    }
                });
            }
        }
    }

    /**
     * True when at least one activity resolves the intent, so startActivity will find a handler.
     */
    private boolean checkHasApp(Intent paramIntent) {
        List<ResolveInfo> localList = getPackageManager().queryIntentActivities(paramIntent,
                PackageManager.GET_INTENT_FILTERS);
        if ((localList != null) && (localList.size() > 0))
            return true;
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        // Logs the analytics event on every resume, not just the first display.
        MobclickAgent.onEvent(this, "classify");
        super.onResume();
    }

    @Override
    protected void myOnClick(View v) {
        switch (v.getId()) {
            case R.id.category_details_btn_back:
                CrashHandler.addTouchAction("CategoryDetailsActivity : category_details_btn_back");
                finish();
                break;
            case R.id.category_details_btn_search:
                CrashHandler.addTouchAction("CategoryDetailsActivity : category_details_btn_search");
                startActivity(new Intent(this, SearchActivity.class));
                break;
            // Only records the touch; no other action follows.
            case R.id.category_btn_hongbao:
                CrashHandler
                        .addTouchAction("CategoryDetailsActivity : category_btn_hongbao");
                break;
            case R.id.btn_my_shop:
                CrashHandler
                        .addTouchAction("CategoryDetailsActivity : btn_my_shop");
                goToPlayShop();
                break;

        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the class intent held by the application when this screen is destroyed.
        RalnolinApplication.setOrderClickClassIntent(null);
    }

    @Override
    protected String currentActivityName() {
        return null;
    }
}
