/*
 * Fills the category list view with the categories held by CategoryManager and opens
 * CategoryDetailsActivity for a tapped row. refresh clears and refills the categorys list before
 * attaching a new adapter, and the item listener reads that same list.
 */
package com.ralnolin.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.ralnolin.adapter.CategoryHandlerAdapter;
import com.ralnolin.bean.Category;
import com.ralnolin.control.category.CategoryManager;
import com.ralnolin.fengwu.R;
import com.ralnolin.view.MyFlexibleListView;

import java.util.ArrayList;

/**
 * 分类列表处理
 */
public class CategoryHandler {
    private static final String TAG = "NavigationHandler";
    private Activity activity;
    private MyFlexibleListView mListView;
    private ArrayList<Category> categorys;
    private boolean allowAnim = true;

    // 初始化View
    private void initView() {
    	mListView = (MyFlexibleListView) activity.findViewById(R.id.category_listview);
    	mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(activity, CategoryDetailsActivity.class);
				// The row id is used as the index into categorys, and that category's id is passed
				// as the category_id extra; the result comes back under request code 32112.
				intent.putExtra("category_id", categorys.get((int)id).getId());
				activity.startActivityForResult(intent, 32112);
			}
		});
    }

    // 初始化数据
    private void initData() {
    	mListView.setAdapter(new CategoryHandlerAdapter(activity, categorys));
    }

    public void refresh(){
    	// The list object is kept across refreshes and cleared, so the click listener indexes the
    	// latest contents.
    	if(categorys == null){
    		categorys = new ArrayList<Category>();
    	}else{
    		categorys.clear();
    	}
    	categorys.addAll(CategoryManager.getInstance(activity).getCategoryList());
        mListView.setAdapter(new CategoryHandlerAdapter(activity, categorys));
    }
}
