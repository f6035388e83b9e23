/*
 * Supplies a category's sub-tags as icon-and-label grid cells built from the
 * home_category_fragment layout. Each getView call inflates a fresh view, stretches the icon into
 * an ivWH square and loads the tag's image URL through the shared ImageLoader. A null tag list
 * yields an empty grid.
 */
package com.ralnolin.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnolin.bean.CategoryTags;
import com.ralnolin.control.tool.DisplayUtil;
import com.ralnolin.control.tool.Util;
import com.ralnolin.fengwu.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * 首页主服务子标签列表
 */
public class HomeCategorySubAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<CategoryTags.TagsEntity> categorys;
    /**
     * Shows the default drawable for an empty URI or a failed load, and caches in memory and on
     * disc.
     */
    private DisplayImageOptions options;
    /**
     * Icon side in pixels is the screen width minus 15dp, divided by 15. For example, 1080px with
     * 15dp as 45px gives (1080 - 45) / 15 = 69.
     */
    private int ivWH;

    public HomeCategorySubAdapter(Context context, ArrayList<CategoryTags.TagsEntity> categorys) {
        this.context = context;
        this.categorys = categorys;
        options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.img_pic_default).showImageOnFail(R.drawable.img_pic_default).cacheInMemory(true).cacheOnDisc(true).build();
        // 图标高度
        ivWH = (Util.getScreenWidth(context) - DisplayUtil.dip2px(context, 15)) / 15;
    }

    @Override
    public int getCount() {
        int count = 0;
        if (categorys != null) {
            count = categorys.size();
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
        iv.setLayoutParams(mParams);
        // FIT_XY stretches the tag image to fill the square regardless of its aspect ratio.
        iv.setScaleType(ImageView.ScaleType.FIT_XY);

        CategoryTags.TagsEntity category = categorys.get(position);

        tv.setText(category.getName());
        // The icon comes from the tag's own image URL and the label from the tag's name.
        String url = category.getTagImgUrl();
        ImageLoader.getInstance().displayImage(url, iv, options);

        return view;
    }
}
