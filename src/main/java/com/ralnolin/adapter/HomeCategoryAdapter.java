/*
 * Supplies category icons with labels to a grid, showing at most maxCount categories. Each getView
 * call inflates a new home_category_fragment view, sizes its icon to an ivWH square and loads the
 * category's second icon URL through the shared ImageLoader. A null category list yields an empty
 * grid.
 */
package com.ralnolin.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnolin.bean.Category;
import com.ralnolin.control.tool.Util;
import com.ralnolin.fengwu.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * 首页主服务列表
 */
public class HomeCategoryAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<Category> categorys;
    /**
     * Shows the default drawable for an empty URI or a failed load, and caches in memory and on
     * disc.
     */
    private DisplayImageOptions options;
    /**
     * Icon side in pixels is the screen width divided by 6.18 and truncated: 1080px gives 174.75,
     * stored as 174.
     */
    private int ivWH;
    /**
     * Cap on the number of cells. getCount reports at most this many, so later categories are
     * never drawn, although getItem can still return them.
     */
    private int maxCount;

    public HomeCategoryAdapter(Context context, ArrayList<Category> categorys, int maxCount) {
        this.context = context;
        this.categorys = categorys;
        this.maxCount = maxCount;
        options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.img_pic_default).showImageOnFail(R.drawable.img_pic_default).cacheInMemory(true).cacheOnDisc(true).build();
        // 图标高度
        ivWH = (int) (Util.getScreenWidth(context) / 6.18);
    }

    @Override
    public int getCount() {
        int count = 0;
        if (categorys != null) {
            if (categorys.size() > maxCount) {
                count = maxCount;
            } else {
                count = categorys.size();
            }
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        return categorys == null ? null : categorys.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new view is inflated on every call, so convertView is never reused.
        View view = View.inflate(context, R.layout.home_category_fragment, null);
        ImageView iv = (ImageView) view.findViewById(R.id.home_category_gv_iv);
        TextView tv = (TextView) view.findViewById(R.id.home_category_gv_tv);

        ViewGroup.LayoutParams mParams = iv.getLayoutParams();
        mParams.width = ivWH;
        mParams.height = ivWH;
        // No scale type is set here, so the image scales as the layout defines.
        iv.setLayoutParams(mParams);

        Category category = categorys.get(position);

        tv.setText(category.getName());
        String url = category.getIconUrl2();
        ImageLoader.getInstance().displayImage(url, iv, options);

        return view;
    }
}
