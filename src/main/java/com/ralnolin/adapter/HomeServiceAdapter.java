/*
 * Binds Price items into service rows. Each row shows the picture, title, current price,
 * struck-through original price, discount, saving, total-reduction label, appointment marker,
 * promoted marker and favorite toggle. getView first checks whether the appointment case applies;
 * when it does not, getReduceEntity picks a reduction tier, and that tier's amount feeds the
 * discount and saving figures. Listeners are attached once per inflated row and read position tags
 * that are refreshed on every bind. The favorite button requires a logged-in user, then sends a
 * remove or add request; on success it flips the item's flag and calls notifyDataSetChanged so the
 * icon is redrawn.
 */
package com.ralnolin.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnolin.activity.ServicePriceDetailsActivity;
import com.ralnolin.activity.ThirdpartyLoginActivity;
import com.ralnolin.application.CrashHandler;
import com.ralnolin.application.RalnolinApplication;
import com.ralnolin.bean.Price;
import com.ralnolin.bean.Promotion;
import com.ralnolin.bean.User;
import com.ralnolin.control.service.ServiceManager;
import com.ralnolin.control.tool.ArithTool;
import com.ralnolin.control.tool.DisplayUtil;
import com.ralnolin.control.tool.MyDownloadListener;
import com.ralnolin.control.tool.Util;
import com.ralnolin.control.user.UserManager;
import com.ralnolin.fengwu.R;
import com.ralnolin.view.MyImageView;
import com.ralnolin.view.MyToast;
import com.mobi.controler.tools.download.DownloadCenter;
import com.mobi.controler.tools.download.DownloadTask;
import com.mobi.controler.tools.download.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * A single listener serves both the row body and its favorite button, and onClick tells them apart
 * by view id.
 */
public class HomeServiceAdapter extends BaseAdapter implements
        View.OnClickListener {

    private ArrayList<Price> list;

    private Context mContext;

    private LayoutInflater mLayoutInflater;

    private DisplayImageOptions options;
    /**
     * Icon options: cached in memory and on disk, with no placeholder and no rounding; used by
     * addTagIcons.
     */
    private DisplayImageOptions options_icon;

    private int maxWidth;

    public HomeServiceAdapter(Context context, ArrayList<Price> list) {
        mContext = context;
        this.list = list;
        maxWidth = Util.getScreenWidth(mContext) - DisplayUtil.dip2px(mContext, 150);

        mLayoutInflater = LayoutInflater.from(context);

        // The default picture is shown for loading, empty and failed URLs; images are cached in
        // memory and on disk and drawn with 3dp rounded corners.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.img_pic_default)
                .showImageForEmptyUri(R.drawable.img_pic_default)
                .showImageOnFail(R.drawable.img_pic_default).cacheInMemory(true)
                .cacheOnDisc(true).imageScaleType(ImageScaleType.EXACTLY)
                .displayer(new RoundedBitmapDisplayer(DisplayUtil.dip2px(context, 3))) // 设置成圆角图片
                .build();

        options_icon = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();

        // Formatter for prices, reduction amounts, discount and saving.
        df = Util.getDecimalFormat();
    }

    @Override
    public Object getItem(int position) {
        return list == null ? null : list.get(position);
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so getView is never asked for a row and can read the list
        // directly.
        return list == null ? 0 : list.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private DecimalFormat df;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A new row is inflated and its views are looked up once; a recycled row reuses the holder
        // from its tag. Each conditional view must therefore be set explicitly on every bind.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mLayoutInflater.inflate(R.layout.layout_item_home_service, null);

            holder.mTextTitle = (TextView) convertView
                    .findViewById(R.id.item_service_text_title);
            holder.mTextPrice = (TextView) convertView
                    .findViewById(R.id.item_service_text_price);
            holder.mTextPriceUnit = (TextView) convertView
                    .findViewById(R.id.item_service_text_price_unit);
            holder.mTextOriginalPrice = (TextView) convertView
                    .findViewById(R.id.item_service_text_original_price);
            holder.mTextDiscount = (TextView) convertView
                    .findViewById(R.id.item_service_text_discount);
            holder.mTextRetrench = (TextView) convertView
                    .findViewById(R.id.item_service_text_retrench);
            holder.mImgPic = (MyImageView) convertView
                    .findViewById(R.id.item_service_img_img);
            holder.mIvCollection = (ImageView) convertView.findViewById(R.id.item_service_iv_collection);
            holder.mBtnCollection = convertView.findViewById(R.id.item_service_btn_collection);

            holder.mIvXYHF = convertView.findViewById(R.id.item_service_iv_xyhf);
            holder.mTvTR = (TextView) convertView.findViewById(R.id.item_service_text_total_reduce);
            holder.mTvFR = (TextView) convertView.findViewById(R.id.item_service_text_first_reduce);
            holder.mTvTuiguang = (TextView) convertView.findViewById(R.id.item_service_text_tuiguang);

            holder.itemLayout = convertView.findViewById(R.id.item_service_layout);

            // Listeners are set only at inflation. The listener is this adapter and the position
            // is re-tagged on each bind, so a recycled row still reports its current item.
            holder.itemLayout.setOnClickListener(this);
            holder.mBtnCollection.setOnClickListener(this);

            // The strike-through flag is set on the TextView's paint, so setting it once at
            // inflation keeps it for every later bind of this row.
            holder.mTextOriginalPrice.getPaint().setFlags(
                    Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Price price = list.get(position);

        holder.itemLayout.setTag(position);
        holder.mBtnCollection.setTag(position);

        String url = price.getPicUrl();
        ImageLoader.getInstance().displayImage(url, holder.mImgPic,
                options);

        String mTitle = price.getName();
        holder.mTextTitle.setText(mTitle);

        /******原价显示控制***********************************************************************/
        boolean canXY = false;
        double jiang = 0;
        // The appointment case applies when supportAppointment is 1 and the price is at least the
        // appointment minimum bill. For example, price 80 with a minimum of 50 qualifies, and
        // price 40 does not.
        double xyhf = price.getAppointmentMinBill();
        if(price.getSupportAppointment() == 1 && ArithTool.sub(price.getPrice(), xyhf) >= 0){
            canXY = true;
            holder.mIvXYHF.setVisibility(View.VISIBLE);
        }else{
            holder.mIvXYHF.setVisibility(View.GONE);
        }

        Promotion promotion = price.getPromotion();
        // In the appointment case no reduction label is shown and jiang stays 0. Otherwise the
        // chosen tier's reduction becomes jiang, which lowers the discount and raises the saving
        // below. The first-order label is hidden in both branches.
        if (!canXY && promotion != null) {
            List<Promotion.TotalReduceEntity> total_reduce = promotion.getTotal_reduce();
            if (total_reduce != null && total_reduce.size() > 0) {
                Promotion.TotalReduceEntity tre = getReduceEntity(price, total_reduce);
                jiang = tre.getReduce();
                holder.mTvTR.setVisibility(View.VISIBLE);
                holder.mTvTR.setText(String.format("满%s减%s", df.format(tre.getTotal()), df.format(jiang)));
            } else {
                holder.mTvTR.setVisibility(View.GONE);
            }
            holder.mTvFR.setVisibility(View.GONE);
        } else {
            holder.mTvTR.setVisibility(View.GONE);
            holder.mTvFR.setVisibility(View.GONE);
        }

        // The original price appears only when it exceeds the current price by more than 0.009 and
        // the appointment case does not apply.
        if (!canXY && (price.getOriginalPrice() - price.getPrice()) > 0.009) {
            holder.mTextOriginalPrice.setText(df.format(price.getOriginalPrice()) + "元");
            holder.mTextOriginalPrice.setVisibility(View.VISIBLE);
        } else {
            holder.mTextOriginalPrice.setVisibility(View.GONE);
        }
        // A price below one cent counts as unset and blanks both amount and unit.
        if (price.getPrice() > 0.009) {
            String format = df.format(price.getPrice());
            holder.mTextPrice.setText(format);
            holder.mTextPriceUnit.setText(price.getPriceUnit());
        } else {
            holder.mTextPrice.setText("");
            holder.mTextPriceUnit.setText("");
        }
        // 折扣
        double discount = 10;
        // Discount starts at 10, meaning none, and is computed only when both prices exceed 0.009.
        // The price minus jiang is divided by a tenth of the original price. For example, original
        // 100, price 80 and jiang 10 give (80 - 10) / 10 = 7, shown as 7折; with jiang 0 it would
        // be 8折.
        if (price.getOriginalPrice() > 0.009 && price.getPrice() > 0.009)
            discount = ArithTool.div(price.getPrice() - jiang, price.getOriginalPrice() / 10, 1);
        // A value of 10 or more (no discount, or a price above the original) hides the label.
        if (discount < 10) {
            holder.mTextDiscount.setText(String.format("%s折", df.format(discount)));
            holder.mTextDiscount.setVisibility(View.VISIBLE);
        } else {
            holder.mTextDiscount.setVisibility(View.GONE);
        }
        // The saving adds the reduction to the price difference. With the figures above, 100 - 80
        // + 10 = 30 is shown as 30元; the label is hidden unless the saving exceeds 0.009.
        double dou = price.getOriginalPrice() - price.getPrice() + jiang;
        if (dou > 0.009) {
            holder.mTextRetrench.setText(String.format("%s元", df.format(dou)));
            holder.mTextRetrench.setVisibility(View.VISIBLE);
        } else {
            holder.mTextRetrench.setVisibility(View.GONE);
        }

        // The icon follows the item's flag, which favoriteGoods changes before rebinding.
        if (price.isFavorite()) {
            holder.mIvCollection.setImageResource(R.drawable.img_service_item_collection_1);
        } else {
            holder.mIvCollection.setImageResource(R.drawable.img_service_item_collection_0);
        }

        if(price.isRecommend()){
            holder.mTvTuiguang.setVisibility(View.VISIBLE);
        }else{
            holder.mTvTuiguang.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Chooses from a non-empty list, so the result is never null. Reached tiers (threshold at or
     * below the price) win, taking the largest reduction and, on ties, the lower threshold.
     * Otherwise the lowest unreached threshold wins, taking the larger reduction on ties. With
     * price 50 and tiers (30,5), (40,8), (100,20) it returns (40,8), so jiang becomes 8.
     */
    private Promotion.TotalReduceEntity getReduceEntity(Price price, List<Promotion.TotalReduceEntity> total_reduce) {
        Promotion.TotalReduceEntity tre1 = null;
        Promotion.TotalReduceEntity tre2 = null;
        for (Promotion.TotalReduceEntity tr : total_reduce) {
            if (tr.getTotal() <= price.getPrice()) {
                if (tre2 == null) {
                    tre2 = tr;
                } else if (tre2.getReduce() < tr.getReduce()) {
                    tre2 = tr;
                } else if (tre2.getReduce() == tr.getReduce() && tre2.getTotal() > tr.getTotal()) {
                    tre2 = tr;
                }
            } else {
                if (tre1 == null) {
                    tre1 = tr;
                } else if (tre1.getTotal() > tr.getTotal()) {
                    tre1 = tr;
                } else if (tre1.getTotal() == tr.getTotal() && tre1.getReduce() < tr.getReduce()) {
                    tre1 = tr;
                }
            }
        }
        // A reached tier always takes precedence over the nearest unreached one.
        if (tre2 != null) tre1 = tre2;
        return tre1;
    }

    /**
     * Measures the pixel width of the string's drawn bounds with the given view's paint, so the
     * text size and typeface match that view.
     */
    private int getStringWidth(String str, TextView mView){

        Rect bounds = new Rect();

        TextPaint paint;

        paint = mView.getPaint();

        paint.getTextBounds(str, 0, str.length(), bounds);

        return bounds.width();
    }

    /**
     * Makes the container hold one image per URL. Existing children are reused in order; extra
     * URLs get new 16dp square images with 2dp right padding; surplus children are then removed
     * from the end. For example, 5 children and 3 URLs reload the first 3 and remove the children
     * at indexes 4 and 3. A null list leaves the container as it is.
     */
    private void addTagIcons(ArrayList<String> tagIcons, LinearLayout mTagIcons){
        if(tagIcons!=null ) {

            for (int i = 0 ; i < tagIcons.size(); i++) {
                String url = tagIcons.get(i);
                if (i < mTagIcons.getChildCount()) {
                    MyImageView iv = (MyImageView) mTagIcons.getChildAt(i);
                    ImageLoader.getInstance().displayImage(url, iv, options_icon);
                } else {
                    MyImageView iv = new MyImageView(mContext);
                    iv.setPadding(0, 0, DisplayUtil.dip2px(mContext, 2), 0);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            DisplayUtil.dip2px(mContext, 16),
                            DisplayUtil.dip2px(mContext, 16));
                    ImageLoader.getInstance().displayImage(url, iv, options_icon);
                    iv.setLayoutParams(params);
                    mTagIcons.addView(iv);
                }
            }
            int num = mTagIcons.getChildCount();
            // Removing from the last child backwards leaves the indexes of the children still to
            // be checked unchanged.
            for (int i = num; i > tagIcons.size(); i--) {
                mTagIcons.removeViewAt(i - 1);
            }

        }
    }

    /**
     * Holds the row's child views so a bind skips findViewById; stored in the inflated row's tag.
     */
    public static class ViewHolder {
        public View itemLayout;
        public MyImageView mImgPic;
        public TextView mTextTitle;
        public TextView mTextPrice;
        public TextView mTextPriceUnit;
        public TextView mTextOriginalPrice;
        public TextView mTextDiscount;
        public TextView mTextRetrench;
        public ImageView mIvCollection;
        public View mBtnCollection;

        public View mIvXYHF;
        public TextView mTvTR;
        public TextView mTvFR;

        public TextView mTvTuiguang;
    }

    @Override
    public void onClick(View v) {
        // Taps that Util.isFastDoubleClick reports as a quick repeat return early, so one tap
        // cannot fire twice.
        if (Util.isFastDoubleClick()) {
            return;
        }

        switch (v.getId()) {

            case R.id.item_service_layout:
                CrashHandler.addTouchAction("HomeServiceAdapter : item_service_layout");
                // The position comes from the tag set in getView, and the bounds check covers a
                // list that shrank after binding.
                int index = (int) v.getTag();
                if (index >= 0 && index < list.size())
                    openServiceDetailsActivity(list.get(index).getId());
                break;

            case R.id.item_service_btn_collection:
                CrashHandler.addTouchAction("HomeServiceAdapter : item_service_layout");
                // Favorites need a user; with no user, checkIsLogin opens the login screen and the
                // toggle is not performed.
                if(checkIsLogin()){
                    favoriteGoods((int) v.getTag());
                }
                break;

            default:
                break;
        }
    }

    /**
     * 检查是否已经登录
     *
     */
    public boolean checkIsLogin() {
        // Returns false after starting the third-party login screen when UserManager has no user;
        // the caller's action is not carried out afterwards.
        User user = UserManager.getInstance(mContext).getUser();
        if (user == null) {
            mContext.startActivity(new Intent(mContext, ThirdpartyLoginActivity.class));
            return false;
        }

        return true;
    }

    /**
     * 收藏/取消收藏
     *
     *
     */
    private void favoriteGoods(int index) {
        // Ignores the request when the list is missing or the position is past its end.
        if (list == null || index >= list.size())return;
        final Price price = list.get(index);
        // The current flag decides the direction. A favorite is removed through ServiceManager,
        // and any other item is added with a POST request built here.
        if (price.isFavorite()) {
            ServiceManager.getInstance(mContext).loadDelCollectionPrices(price.getId(), new MyDownloadListener() {

                @Override
                public void onSuccess(JSONObject obj) {
                    price.setFavorite(false);
                    // The local flag is flipped only after the server reports success;
                    // notifyDataSetChanged then rebinds the rows so getView swaps the icon.
                    notifyDataSetChanged();
                }

                @Override
                public void onFail(String msg) {
                    MyToast.showToast(mContext, msg);
                }
            });
        } else {
            User user = UserManager.getInstance(mContext).getUser();
            RequestParams params = new RequestParams();
            params.setPost(true);
            // userId is added only when a user exists, which the login check in onClick ensures
            // for taps.
            if (user != null)
                params.addBodyParameter("userId", user.getUserId());
            params.addBodyParameter("serviceId", price.getServiceId());
            params.addBodyParameter("priceId", price.getId());

            DownloadTask task = new DownloadTask();
            // The request goes to the favorites path under BASE_URL and is posted with userId,
            // serviceId and priceId as body parameters. The tag, id and cookie fields are set for
            // DownloadCenter.
            task.mUrl = RalnolinApplication.BASE_URL + "/ralnolin/rest/favorites";
            task.mIsSimple = true;
            task.requestParams = params;
            task.mTag = "addfavoriteGoods";
            task.mId = "addfavoriteGoods";
            task.isPost = true;
            task.cookieStatus = 2;
            task.cookiePath = "linjiacookie";

            DownloadCenter.getInstance(mContext).start(task, new MyDownloadListener() {

                @Override
                public void onSuccess(JSONObject obj) {
                    price.setFavorite(true);
                    notifyDataSetChanged();
                }

                @Override
                public void onFail(String msg) {
                    // On failure the flag is left as it was and the message is shown in a toast.
                    MyToast.showToast(mContext, msg);
                }
            });
        }
    }

    /**
     * 打开详情界面
     *
     * @param id 商品id
     */
    private void openServiceDetailsActivity(String id) {
        // Only the id extra is passed, and no click source is recorded.
        Intent intent = new Intent(mContext, ServicePriceDetailsActivity.class);
        intent.putExtra("id", id);
        mContext.startActivity(intent);
    }
}
