/*
 * Supplies category icons with labels to a grid, building each cell from the
 * home_category_fragment layout. Every getView call inflates a fresh view instead of reusing
 * convertView. It sizes the icon to an ivWH square stretched to fill, and loads the category's
 * second icon URL through the shared ImageLoader. A right-hand divider is shown on every cell
 * except each fifth one.
 */
package com.ralnolin.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnolin.bean.Category;
import com.ralnolin.control.tool.DisplayUtil;
import com.ralnolin.control.tool.Util;
import com.ralnolin.fengwu.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * 首页主服务列表
 */
public class HomeCategory2Adapter extends BaseAdapter {
    private Context context;
    private ArrayList<Category> categorys;
    /**
     * Shows the default drawable for an empty URI or a failed load, and caches in memory and on
     * disc.
     */
    private DisplayImageOptions options;
    /**
     * Icon side in pixels is the screen width minus 15dp, divided by 14. For example, 1080px with
     * 15dp as 45px gives (1080 - 45) / 14 = 73.
     */
    private int ivWH;

    public HomeCategory2Adapter(Context context, ArrayList<Category> categorys) {
        this.context = context;
        this.categorys = categorys;
        options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.img_pic_default).showImageOnFail(R.drawable.img_pic_default).cacheInMemory(true).cacheOnDisc(true).build();
        // 图标高度
        ivWH = (Util.getScreenWidth(context) - DisplayUtil.dip2px(context, 15)) / 14;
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
        View view = View.inflate(context, R.layout.home_category_fragment, null);
        ImageView iv = (ImageView) view.findViewById(R.id.home_category_gv_iv);
        TextView tv = (TextView) view.findViewById(R.id.home_category_gv_tv);

        // Positions 4, 9, 14 and so on leave the divider as the layout defines it, and every other
        // position shows it. The view is freshly inflated, so no earlier setting carries over.
        if ((position + 1) % 5 != 0) {
            view.findViewById(R.id.home_category_gv_right_line).setVisibility(View.VISIBLE);
        }
        ViewGroup.LayoutParams mParams = iv.getLayoutParams();
        mParams.width = ivWH;
        mParams.height = ivWH;
        iv.setLayoutParams(mParams);
        // FIT_XY stretches the icon to fill the square regardless of its aspect ratio.
        iv.setScaleType(ImageView.ScaleType.FIT_XY);

        Category category = categorys.get(position);

        tv.setText(category.getName());
        String url = category.getIconUrl2();
        ImageLoader.getInstance().displayImage(url, iv, options);

        return view;
    }
}
