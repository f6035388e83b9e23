/*
 * Shows a shop's company name, certification badge, description and a button for company images in
 * a page of the shop-details activity. The Service1 object comes through the constructor or
 * setService and is read only in onResume, so data set later shows on the next resume. Views are
 * inflated once and kept, and onDestroyView detaches the root so it can be reattached.
 * getViewHieght estimates the page's content height from a fixed base plus measured child heights.
 */
package com.ralnolin.activity.fragment.ShopDetailsFragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralnolin.activity.BaseFragment;
import com.ralnolin.activity.ServiceDetailsActivity;
import com.ralnolin.bean.Service1;
import com.ralnolin.control.tool.DisplayUtil;
import com.ralnolin.control.tool.Util;
import com.ralnolin.control.user.UserManager;
import com.ralnolin.fengwu.R;
import com.ralnolin.view.MyPScrollView;
import com.ralnolin.view.PullPushLayout;

public class ShopAboutFragment extends BaseFragment {

    private View rootView;
    private View nameLayout;
    private View ivRZ;
    private TextView tvName, tvDesc;
    private View btnSjzz;
    private MyPScrollView mScrollview;
    private Service1 mService;

    public ShopAboutFragment() {
    }

    public ShopAboutFragment(Service1 s) {
        mService = s;
    }

    /**
     * Only stores the object; the views are updated on the next onResume.
     */
    public void setService(Service1 s) {
        mService = s;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The root view is built once and reused, so the lookups below run only the first time.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_shop_about_layout, container, false);

            nameLayout = rootView.findViewById(R.id.shop_about_tv_company_name_layout);
            ivRZ = rootView.findViewById(R.id.shop_about_iv_company_rz);
            tvName = (TextView) rootView.findViewById(R.id.shop_about_tv_company_name);
            tvDesc = (TextView) rootView.findViewById(R.id.shop_about_tv_description);
            btnSjzz = rootView.findViewById(R.id.shop_about_btn_see_sjzz);
            // Button clicks go to the host activity, which the cast requires to be
            // ServiceDetailsActivity.
            btnSjzz.setOnClickListener(((ServiceDetailsActivity) getActivity()));

            /** !!!!! 滑动部分start !!!!!! */
            int height = ((ServiceDetailsActivity) getActivity()).getViewPagerMinHeight();
            // Heights under 100 px are taken as not yet known and replaced by screen height minus
            // 99dp, e.g. 1920 px at density 3 gives 1920 - 297 = 1623.
            if (height < 100) {
                height = Util.getScreenHeight(getActivity())
                        - DisplayUtil.dip2px(getActivity(), 99);
            }
            ViewGroup.LayoutParams params = mScrollview.getLayoutParams();
            params.height = height;
            mScrollview.setLayoutParams(params);

            PullPushLayout parentScrollView = ((ServiceDetailsActivity) getActivity())
                    .getScrollView();
            mScrollview.setParentScrollView(parentScrollView);
        }
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        UserManager.getInstance(getActivity()).uploadPostEvent(currentPageName());
        // With no service set the views keep their inflated content.
        if (mService != null) {
            String name = mService.getCompanyName();
            // The literal string "null" is treated as no name, which hides both the name row and
            // the certification badge.
            if (TextUtils.equals("null", name)) {
                name = "";
            }
            if (TextUtils.isEmpty(name)) {
                nameLayout.setVisibility(View.GONE);
            } else {
                nameLayout.setVisibility(View.VISIBLE);
                tvName.setText(name);
            }

            // The badge follows the name: shown only when a name is shown.
            ivRZ.setVisibility(TextUtils.isEmpty(name) ? View.GONE : View.VISIBLE);
            // The company-images button appears only when the service reports having such images.
            if (mService.isHasCompanyImgs()) {
                btnSjzz.setVisibility(View.VISIBLE);
            } else {
                btnSjzz.setVisibility(View.GONE);
            }

            String desc = mService.getDescription();
            // A description equal to the literal "null" is shown as blank.
            if (TextUtils.equals("null", desc)) {
                desc = "";
            }
            tvDesc.setText(desc);
        }
    }

    public void setAllowListViewScroll(boolean flag) {
        if (mScrollview != null) {
            mScrollview.setAllowScroll(flag);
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
    public void onDestroyView() {
        // Detaches the cached root from its old container so it can be returned again by
        // onCreateView.
        if (rootView != null) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        super.onDestroyView();
    }

    @Override
    public String currentPageName() {
        return ShopAboutFragment.class.getSimpleName();
    }

    public int getViewHieght() {
        // Starts from a 215dp base and adds the measured heights of the name, the description and
        // the visible button; before layout these measure 0, so e.g. at density 2 the result is
        // just 430 px.
        int d = DisplayUtil.dip2px(getActivity(), 215);
        if (tvName != null)
            d += tvName.getMeasuredHeight();

        if (tvDesc != null)
            d += tvDesc.getMeasuredHeight();

        if (btnSjzz != null && btnSjzz.getVisibility() == View.VISIBLE)
            d += btnSjzz.getMeasuredHeight();
        return d;
    }

}
