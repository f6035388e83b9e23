/*
 * Shows the shopping cart as a list, one row per service, each with a nested row for every price
 * option whose quantity is above zero. Rows are rebuilt from CartManager's goods in refreshData,
 * and every bind recomputes the store-level state: whether the store's minimum purchase is met,
 * which total-reduce promotion tier applies, the home-visit fee and the net price. Click listeners
 * change the shared Price objects in place, such as quantity and checked flag, then call
 * notifyDataSetChanged so getView recomputes totals from that state. Settling checks per-item
 * minimum counts, the store minimum and login, then opens the buy screen.
 */
package com.ralnolin.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnolin.activity.BuyActivity;
import com.ralnolin.activity.MainActivity;
import com.ralnolin.activity.ServiceDetailsActivity;
import com.ralnolin.activity.ServicePriceDetailsActivity;
import com.ralnolin.activity.ThirdpartyLoginActivity;
import com.ralnolin.activity.fragment.CartFragment;
import com.ralnolin.application.CrashHandler;
import com.ralnolin.bean.Price;
import com.ralnolin.bean.Promotion;
import com.ralnolin.bean.Promotion.TotalReduceEntity;
import com.ralnolin.bean.Service1;
import com.ralnolin.bean.ShopPathFrom;
import com.ralnolin.control.CartManager;
import com.ralnolin.control.tool.ArithTool;
import com.ralnolin.control.tool.MyAnimationUtils;
import com.ralnolin.control.tool.Util;
import com.ralnolin.control.user.UserManager;
import com.ralnolin.fengwu.R;
import com.ralnolin.view.MyAlertDialog;
import com.ralnolin.view.MyConfirmDialog;
import com.ralnolin.view.MyToast;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.umeng.analytics.MobclickAgent;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CartGoodsAdapter extends BaseAdapter implements OnClickListener {
    /**
     * Host callback; refreshData calls it on every reload, including the first one from the
     * constructor.
     */
    private CartFragment.OnCartInteractionListener mListener;
    private Context mContext;
    /**
     * Adapter-owned copy of the cart's services. It is created once and then cleared and refilled,
     * so it is not null after construction.
     */
    private ArrayList<Service1> list;
    /**
     * Shared money formatter used for every price and promotion amount shown in rows and messages.
     */
    private DecimalFormat df;
    /**
     * Image options for the nested option thumbnails. The same placeholder drawable is shown while
     * loading, for an empty URL and on failure, and images are cached in memory and on disc.
     */
    private DisplayImageOptions options;

    public CartGoodsAdapter(Context context, CartFragment.OnCartInteractionListener listener) {
        mContext = context;
        mListener = listener;
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        options = builder.showImageOnLoading(R.drawable.img_pic_default).showImageForEmptyUri(R.drawable.img_pic_default)
                .showImageOnFail(R.drawable.img_pic_default).cacheInMemory(true).cacheOnDisc(true).imageScaleType(ImageScaleType.EXACTLY)
                .build();
        df = Util.getDecimalFormat();
        // Loads the cart right away, so the listener must already be assigned before this call.
        refreshData();
    }

    @Override
    public int getCount() {
        // The null guards only matter before the first refreshData; afterwards the size follows
        // the cart contents.
        return list == null ? 0 : list.size();
    }

    @Override
    public Object getItem(int position) {
        return list == null ? null : list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Copies the current goods from CartManager into the existing list and redraws. The list holds
     * the same Service1 objects, so edits made by the listeners below change the cart's own data.
     */
    public void refreshData() {
        if (list == null) {
            list = new ArrayList<>();
        } else {
            list.clear();
        }
        ArrayList<Service1> goods = CartManager.getInstance(mContext)
                .getGoods();
        for (Service1 service1 : goods) {
            list.add(service1);
        }
        // Notifies the host on every reload, not only the first one; deletions and removals reach
        // here too.
        mListener.onEnterSupermarket();
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder mHolder;
        // View-holder reuse: views are looked up and the shared click listeners attached only when
        // a row is first inflated, and recycled rows reuse the holder from the tag.
        if (convertView == null) {
            mHolder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.layout_cart_item, null);
            mHolder.cbAll = (ImageView) convertView.findViewById(R.id.cart_item_checkbox_all);
            mHolder.mzLayout = convertView.findViewById(R.id.cart_item_mz_layout);

            mHolder.btnInshop = convertView.findViewById(R.id.cart_item_btn_inshop);
            mHolder.tv_mzDesc = (TextView) convertView.findViewById(R.id.cart_item_tv_mz_desc);
            mHolder.tv_inshop = (TextView) convertView.findViewById(R.id.cart_item_tv_inshop);

            mHolder.tvCategory = (TextView) convertView.findViewById(R.id.cart_item_tv_category);
            mHolder.tvTitle = (TextView) convertView.findViewById(R.id.cart_item_tv_title);
            mHolder.subItemLayout = (LinearLayout) convertView.findViewById(R.id.cart_item_goods_list_layout);
            mHolder.tvPrice = (TextView) convertView.findViewById(R.id.cart_item_tv_price);
            mHolder.tvDesc = (TextView) convertView.findViewById(R.id.cart_item_tv_desc);
            mHolder.btnSettle = (Button) convertView.findViewById(R.id.cart_item_btn_settle);
            mHolder.btnDetele = (Button) convertView.findViewById(R.id.cart_item_btn_detele);
            mHolder.tvTitle.setOnClickListener(this);
            mHolder.btnInshop.setOnClickListener(this);
            mHolder.btnDetele.setOnClickListener(this);
            convertView.setTag(mHolder);
        } else {
            mHolder = (ViewHolder) convertView.getTag();
        }
        Service1 service = (Service1) list.get(position);

        // The delete button's tag is the service id as a String, and the title and in-shop views
        // get a Bundle. onClick casts each tag to these exact types.
        mHolder.btnDetele.setTag(service.getId());

        Bundle b = new Bundle();
        b.putString("id", service.getId());
        b.putBoolean("isMarket", service.isMarket());
        mHolder.tvTitle.setTag(b);
        mHolder.btnInshop.setTag(b);

        mHolder.tvTitle.setText(service.getTitle());
        // The row's gross total comes from CartManager, while settling totals only the checked
        // options itself.
        double totalPrice = CartManager.getInstance(mContext).getTotalPrice(service);

        mHolder.btnSettle.setOnClickListener(new MySettleOnClickListener(service));
        // The store checkbox is reset and then set again only if at least one option with a
        // positive quantity is checked. The option rows are cleared because recycled rows would
        // otherwise keep the previous service's sub-items.
        mHolder.cbAll.setSelected(false);
        mHolder.subItemLayout.removeAllViews();

        ArrayList<Price> goods = service.getPrices();
        boolean isMarket = service.isMarket();
        for (Price goodsSimpleInfo : goods) {
            if (goodsSimpleInfo.getQuantity() > 0 && goodsSimpleInfo.isChecked()) {
                mHolder.cbAll.setSelected(true);
            }
            // Options with zero quantity get no sub-row, and they also cannot turn the store
            // checkbox on.
            if (goodsSimpleInfo.getQuantity() > 0) {
                View subItem = createSubItem(isMarket, goodsSimpleInfo);
                mHolder.subItemLayout.addView(subItem);
            }
        }
        // reduce stays 0 unless a promotion tier is actually reached; it is later subtracted from
        // the displayed price.
        Double reduce = 0.0;
        boolean bool = false;
        // Minimum-purchase shortfall. For example, a 50 minimum with a 30 total gives 20, so the
        // shortfall message shows and promotions are not evaluated at all.
        Double qg = ArithTool.sub(service.getMinBuyPrice(), totalPrice);
        if (qg > 0) {
            bool = true;
            mHolder.tv_inshop.setText("去凑单");
            mHolder.tv_mzDesc.setText(String.format("满%s元起购，还差%s元", df.format(service.getMinBuyPrice()), df.format(qg)));
        } else {
            // Promotions are considered only once the minimum purchase is met, that is when the
            // shortfall is zero or negative.
            Promotion promotion = service.getPromotion();
            if (promotion != null) {
                List<TotalReduceEntity> total_reduce = promotion.getTotal_reduce();
                if (total_reduce != null && total_reduce.size() > 0) {
                    bool = true;
                    // Sorts the tiers in place on the Promotion's own list, smallest threshold
                    // first, so the scan below can stop at the first tier that is not yet reached.
                    Collections.sort(total_reduce, new MyComparator());

                    // Finds the last tier whose threshold is strictly below the total. With tiers
                    // 100 and 200 and a total of 150, index ends at 0; with a total of 80 the loop
                    // breaks at once and index stays 0.
                    int index = 0;
                    for (int i = 0; i < total_reduce.size(); i++) {
                        TotalReduceEntity tre = total_reduce.get(i);
                        if (tre.getTotal() >= totalPrice) {
                            break;
                        } else {
                            index = i;
                        }
                    }
                    // index defaults to 0, so this tier may not be reached yet; the check below
                    // decides which message to build.
                    TotalReduceEntity tre = total_reduce.get(index);
                    String str = "";
                    // Reached branch: a total of 150 gives reduce 10 for a 100/10 tier, and later
                    // tiers such as 200/30 are appended as further goals. A total exactly equal to
                    // a threshold does not count as reached.
                    if (tre.getTotal() < totalPrice) {
                        reduce = tre.getReduce();
                        str = String.format("已购满%s元，已减%s元", df.format(tre.getTotal()), df.format(tre.getReduce()));
                        mHolder.tv_inshop.setText("再逛逛");
                        for (int i = index + 1; i < total_reduce.size(); i++) {
                            TotalReduceEntity tre0 = total_reduce.get(i);
                            str += String.format("；购满%s元可减%s元", df.format(tre0.getTotal()), df.format(tre0.getReduce()));
                        }
                    } else {
                        mHolder.tv_inshop.setText("去凑单");
                        str = String.format("购满%s元可减%s元", df.format(tre.getTotal()), df.format(tre.getReduce()));
                        for (int i = index + 1; i < total_reduce.size(); i++) {
                            TotalReduceEntity tre0 = total_reduce.get(i);
                            str += String.format("；购满%s元可减%s元", df.format(tre0.getTotal()), df.format(tre0.getReduce()));
                        }
                    }
                    mHolder.tv_mzDesc.setText(str);
                }
            }
        }
        // The promotion bar shows only if a shortfall or promotion message was written; otherwise
        // it is hidden so a recycled row's text does not linger.
        mHolder.mzLayout.setVisibility(bool ? View.VISIBLE : View.GONE);
        // A new listener is bound on each bind so it toggles this service's options, not those of
        // the row the view was recycled from.
        mHolder.cbAll.setOnClickListener(new MySupermarketAllOnClickListener(goods));
        // Passes the tier reduction along so the shown price is the total minus the discount plus
        // any fee.
        refreshBuyState(mHolder, totalPrice, service.getMinBuyPrice(), service.getNoFixFeePrice(), service.getFixFee(), reduce);

        return convertView;
    }

    /**
     * Orders total-reduce tiers by threshold, smallest first. The difference of the two totals
     * plus 0.5 is cast to int to give the sign.
     */
    public class MyComparator implements Comparator<TotalReduceEntity> {
        @Override
        public int compare(TotalReduceEntity o1, TotalReduceEntity o2) {
            return (int) (o1.getTotal() - o2.getTotal() + 0.5);
        }
    }

    /**
     * Builds the delete-confirmation dialog for a whole service. Confirming removes it by id from
     * CartManager, reloads the rows and updates the main screen's cart badge when hosted by
     * MainActivity.
     */
    private void showDeteleDialog(final String id) {
        final MyAlertDialog mDialog = new MyAlertDialog(mContext);
        mDialog.setTitle("确定要删除吗？");
        mDialog.setNegativeButton("取消", null);
        mDialog.setPositiveButton("删除", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashHandler.addTouchAction("CartGoodsAdapter : showDeteleDialog_ok");
                CartManager.getInstance(mContext).removeGoods(id);
                refreshData();
                if (mContext instanceof MainActivity) {
                    ((MainActivity) mContext).refreshCartGoodsCount();
                }
                mDialog.dismiss();
            }
        });
    }

    /**
     * Inflates one option row and binds it to the given Price. Its minus, plus and checkbox
     * listeners keep that Price object and change it directly.
     */
    private View createSubItem(boolean isMarket, Price gsInfo) {
        View view = View.inflate(mContext, R.layout.layout_cart_sub_item, null);
        TextView tvName = (TextView) view.findViewById(R.id.cart_sub_item_tv_name);
        TextView tvPrice = (TextView) view.findViewById(R.id.cart_sub_item_tv_price);
        TextView tvCount = (TextView) view.findViewById(R.id.cart_sub_item_tv_count);
        ImageView ivPic = (ImageView) view.findViewById(R.id.cart_sub_item_iv_pic);
        ImageView ivMinus = (ImageView) view.findViewById(R.id.cart_sub_item_count_minus);
        ImageView ivPlus = (ImageView) view.findViewById(R.id.cart_sub_item_count_plus);

        ImageView cb = (ImageView) view.findViewById(R.id.cart_sub_item_checkbox);
        LinearLayout layout = (LinearLayout) view.findViewById(R.id.cart_sub_item_layout);
        Bundle b = new Bundle();
        b.putString("id", gsInfo.getId());
        b.putBoolean("isMarket", isMarket);
        // The tag carries the price id that the shared onClick reads to open the price detail
        // screen.
        layout.setTag(b);
        cb.setSelected(gsInfo.isChecked());

        tvName.setText(gsInfo.getName());
        // Price and unit are joined with no separator, for example a formatted amount followed
        // directly by the unit text.
        tvPrice.setText(String.format("%s%s", df.format(gsInfo.getPrice()), gsInfo.getPriceUnit()));
        tvCount.setText(String.valueOf(gsInfo.getQuantity()));
        ImageLoader.getInstance().displayImage(gsInfo.getPicUrl(), ivPic, options);

        ivMinus.setOnClickListener(new MySubItemReduceClickListener(tvCount, gsInfo));
        ivPlus.setOnClickListener(new MySubItemAppendClickListener(tvCount, gsInfo, isMarket));
        cb.setOnClickListener(new MySupermarketItemOnClickListener(gsInfo));
        layout.setOnClickListener(this);
        return view;
    }

    /**
     * Works out the home-visit fee and writes the net price. The fee is charged when it is
     * positive and either the free-fee threshold is above the total or there is no threshold (0);
     * otherwise it is waived.
     */
    private void refreshBuyState(ViewHolder mHolder, Double totalPrice, Double minBuyPrice, Double noFixFeePrice, Double fixFee, Double reduce) {
        Double deliveryFee = ArithTool.round(fixFee, 2);
        Double noDeliveryFeePrice = ArithTool.round(noFixFeePrice, 2);

        // Example: fee 10 and threshold 100 with a total of 80 shows the free-over-threshold hint
        // and keeps the fee, so 80 - 0 + 10 = 90 is shown.
        if (deliveryFee > 0) {
            if (noDeliveryFeePrice > totalPrice) {
                mHolder.tvDesc.setVisibility(View.VISIBLE);
                String nde = Util.priceFormat(noDeliveryFeePrice);
                String de = Util.priceFormat(deliveryFee);
                mHolder.tvDesc.setText(String.format("满%s免%s上门费", nde, de));
            } else {
                // A zero threshold means the fee is never waived, so it is always added and the
                // extra-fee text shows.
                if (noDeliveryFeePrice == 0) {
                    mHolder.tvDesc.setVisibility(View.VISIBLE);
                    String de = Util.priceFormat(deliveryFee);
                    mHolder.tvDesc.setText(String.format("另需上门费%s", de));
                } else {
                    // Threshold reached: the fee drops out of the price and the hint text is
                    // cleared.
                    deliveryFee = 0.0;
                    mHolder.tvDesc.setText("");
                }
            }
        } else {
            deliveryFee = 0.0;
            mHolder.tvDesc.setText("");
        }

        // Net price = gross total - promotion reduction + fee; for a total of 150 with a tier of
        // 10 off and a waived fee this shows 140.
        mHolder.tvPrice.setText(String.format("%s元", df.format(totalPrice - reduce + deliveryFee)));
    }

    /**
     * Handles the settle button for one service. It checks per-option minimum counts, the store's
     * minimum purchase and the one-item rule, then requires login before opening BuyActivity with
     * the service.
     */
    private class MySettleOnClickListener implements OnClickListener {
        private Service1 service;

        public MySettleOnClickListener(Service1 service) {
            this.service = service;
        }

        @Override
        public void onClick(View v) {
            CrashHandler.addTouchAction("CartGoodsAdapter : MySettle");
            // totalMoney adds up price times quantity for checked options only, so unchecked
            // options do not count toward the store minimum here.
            double totalMoney = 0;
            double money = service.getMinBuyPrice();

            ArrayList<Price> prices = service.getPrices();
            int isCheckedCount = 0;

            for (Price goodsSimpleInfo : prices) {
                if (!goodsSimpleInfo.isChecked())
                    continue;

                // The minimum count comes from a string; an unparsable value keeps the default of
                // 1.
                int num = 1;
                try {
                    num = Integer.parseInt(goodsSimpleInfo.getMinBuyNum());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                int totalNum = goodsSimpleInfo.getQuantity();
                totalMoney += goodsSimpleInfo.getPrice() * goodsSimpleInfo.getQuantity();

                // The first checked option with some quantity that is still below its minimum
                // count stops settling with a toast naming how many more are needed, for example a
                // minimum of 3 with 1 in the cart needs 2 more.
                if (totalNum > 0 && num > totalNum) {
                    MyToast.showToast(mContext, goodsSimpleInfo.getName() + "项目" + num + "个起购，还需增加" + (num - totalNum) + "个即可下单", Toast.LENGTH_LONG);
                    return;
                }

                // Only checked options with a positive quantity count as chosen; checked ones at
                // zero are ignored.
                if (goodsSimpleInfo.isChecked() && goodsSimpleInfo.getQuantity() > 0) {
                    isCheckedCount++;
                }

            }

            // Settling needs at least one chosen option.
            if (isCheckedCount == 0) {
                MyToast.showToast(mContext, "请至少选择一个项目");
            } else {
                // Both amounts are rounded half-up to 2 decimals before they are compared, so
                // floating-point noise in the sum does not cause a shortfall on its own.
                BigDecimal b1 = new BigDecimal(money);
                money = b1.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                b1 = new BigDecimal(totalMoney);
                totalMoney = b1.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                // The store minimum is not met by the checked options alone; the toast gives the
                // rounded difference still to add.
                if (money > totalMoney) {
                    b1 = new BigDecimal(money - totalMoney);
                    double f1 = b1.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                    MyToast.showToast(mContext, "该店铺" + money + "元起购，请添加" + f1 + "元商品即可下单", Toast.LENGTH_LONG);
                } else {
                    // The remaining branches run in this order: a negative rounded gap, then
                    // stores with getIsManyItems of 0 when more than one option is chosen, and
                    // last login before the buy screen opens.
                    BigDecimal b = new BigDecimal(totalMoney - service.getMinBuyPrice());
                    double f1 = b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                    if (f1 < 0) {
                        String format = df.format(-f1);
                        MyToast.showToast(mContext, String.format("差%s元起购", format));
                    } else if (service.getIsManyItems() == 0 && isCheckedCount > 1) {// 不可以同时购买多个项目;0
                                                                                    // 多订单；1单订单
                        showManyItemsDialog();
                    } else if (checkIsLogin()) {
                        // Records a buy analytics event before the buy screen opens.
                        MobclickAgent.onEvent(mContext, "buy");
                        Intent intent1 = new Intent(mContext, BuyActivity.class);
                        intent1.putExtra("mService", service);
                        mContext.startActivity(intent1);
                    }
                }
            }
        }

        /**
         * Builds the notice for stores that allow only one item per order.
         */
        private void showManyItemsDialog() {
            MyConfirmDialog mDialog = new MyConfirmDialog(mContext);
            mDialog.setMessage("抱歉！该店每单只能预定一项商品，如需预约多项商品请分成多个订单");
            mDialog.setPositiveButton("确定", null);
        }

    }

    /**
     * Minus button for one option. It lowers the quantity by one, or offers removal when the next
     * step would go below 1 or below the option's minimum count.
     */
    private class MySubItemReduceClickListener implements OnClickListener {
        private TextView tvItemNum;
        private Price gsInfo;

        public MySubItemReduceClickListener(TextView tvItemNum, Price gsInfo) {
            this.gsInfo = gsInfo;
            this.tvItemNum = tvItemNum;
        }

        @Override
        public void onClick(View v) {
            CrashHandler.addTouchAction("CartGoodsAdapter : MySubItemReduce");
            int count = gsInfo.getQuantity();

            // A quantity of 1 or less cannot go lower, so removal is offered instead.
            if (count <= 1) {
                showRemoveAlertDialog();
            } else {
                int minBuyNum = 1;
                try {
                    minBuyNum = Integer.parseInt(gsInfo.getMinBuyNum());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                // With a minimum count above 1, sitting exactly at it means the next step would go
                // below the minimum. For example, minimum 3 at count 3 offers removal, while count
                // 4 goes to 3.
                if (minBuyNum > 1 && count == minBuyNum) {
                    showRemoveAlertDialog();
                } else {
                    // The count text is updated right away, and the redraw afterwards recomputes
                    // totals, promotions and fees from the changed Price.
                    count--;
                    gsInfo.setQuantity(count);
                    tvItemNum.setText(String.valueOf(count));
                    if (mContext instanceof MainActivity) {
                        ((MainActivity) mContext).refreshCartGoodsCount();
                    }
                    notifyDataSetChanged();
                }
            }
        }

        /**
         * Asks to remove this option. Confirming zeroes its quantity, removes it through
         * CartManager, updates the badge and reloads every row.
         */
        private void showRemoveAlertDialog() {
            final MyAlertDialog mDialog = new MyAlertDialog(mContext);
            mDialog.setTitle("是否删除该商品");
            mDialog.setCancelable(false);
            mDialog.setNegativeButton("取消", null);
            mDialog.setPositiveButton("确定", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CrashHandler.addTouchAction("CartGoodsAdapter : showRemoveAlertDialog_ok");
                    gsInfo.setQuantity(0);
                    CartManager.getInstance(mContext).removeGoodsItem(gsInfo);
                    if (mContext instanceof MainActivity) {
                        ((MainActivity) mContext).refreshCartGoodsCount();
                    }
                    mDialog.dismiss();
                    refreshData();
                }
            });
        }
    }

    /**
     * Plus button for one option. It raises the quantity while respecting the minimum count,
     * purchase limit and, for market items, stock.
     */
    private class MySubItemAppendClickListener implements OnClickListener {
        private Price gsInfo;
        private boolean isMarket;
        private TextView tvNum;

        public MySubItemAppendClickListener(TextView tv, Price gsInfo, boolean isMarket) {
            tvNum = tv;
            this.gsInfo = gsInfo;
            this.isMarket = isMarket;
        }

        @Override
        public void onClick(View v) {
            CrashHandler.addTouchAction("CartGoodsAdapter : MySubItemAppend");
            int count = this.gsInfo.getQuantity();
            int minBuyNum = 1;
            try {
                minBuyNum = Integer.parseInt(this.gsInfo.getMinBuyNum());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            // From zero the quantity jumps straight to the minimum count, for example 0 to 3 when
            // the minimum is 3; otherwise it goes up by one, 3 to 4.
            if (count == 0 && count < minBuyNum) {
                count = minBuyNum;
            } else {
                count++;
            }

            // A limit of 0 means no limit. Going over the limit shows a toast and leaves the
            // quantity unchanged.
            if (this.gsInfo.getLimitNum() != 0 && count > this.gsInfo.getLimitNum()) {
                MyToast.showToast(mContext, String.format("此商品仅限购%d件，看看其他商品吧~", this.gsInfo.getLimitNum()));
                return;
            }

            // Stock is checked only for market services; zero stock and a count above stock both
            // stop the change before anything is written.
            if (isMarket && this.gsInfo.getStockNum() == 0) {
                MyToast.showToast(mContext, "库存不够，去看看其他商品吧");
                return;
            } else if (isMarket && count > this.gsInfo.getStockNum()) {
                MyToast.showToast(mContext, "库存只有这么多了~");
                return;
            }

            // The new count is written only after every check passes, so a rejected click leaves
            // both the Price and the text as they were.
            this.tvNum.setText(String.valueOf(count));
            this.gsInfo.setQuantity(count);

            MyAnimationUtils.startScaleAnimation(this.tvNum);

            if (mContext instanceof MainActivity) {
                ((MainActivity) mContext).refreshCartGoodsCount();
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Store-level checkbox: sets every option with a positive quantity to the opposite of the
     * checkbox's current selected state. Zero-quantity options are left as they are.
     */
    private class MySupermarketAllOnClickListener implements OnClickListener {
        private ArrayList<Price> goods;

        public MySupermarketAllOnClickListener(ArrayList<Price> goods) {
            this.goods = goods;
        }

        @Override
        public void onClick(View v) {
            CrashHandler.addTouchAction("CartGoodsAdapter : MySupermarketAll");
            ImageView cb = (ImageView) v;
            for (Price gsInfo : goods) {
                if (gsInfo.getQuantity() > 0) {
                    gsInfo.setChecked(!cb.isSelected());
                }
                notifyDataSetChanged();
            }
        }

    }

    /**
     * Per-option checkbox: flips the Price's checked flag from the image's current selected state,
     * and the redraw then refreshes the store checkbox and totals.
     */
    private class MySupermarketItemOnClickListener implements OnClickListener {
        private Price gsInfo;

        public MySupermarketItemOnClickListener(Price gsInfo) {
            this.gsInfo = gsInfo;
        }

        @Override
        public void onClick(View v) {
            CrashHandler.addTouchAction("CartGoodsAdapter : MySupermarketItem");
            ImageView cb = (ImageView) v;
            this.gsInfo.setChecked(!cb.isSelected());
            notifyDataSetChanged();
        }
    }

    /**
     * With no signed-in user this opens the login screen and returns false, so callers only go on
     * when it returns true.
     */
    private boolean checkIsLogin() {
        boolean isLogin = true;
        if (UserManager.getInstance(mContext).getUser() == null) {
            mContext.startActivity(new Intent(mContext, ThirdpartyLoginActivity.class));
            isLogin = false;
        }
        return isLogin;
    }

    /**
     * Shared handler for the title, in-shop, delete and option-row views. It dispatches by view id
     * and reads the tag set during binding.
     */
    @Override
    public void onClick(View v) {
        // Rapid repeat taps are ignored so a screen or dialog is not opened twice.
        if (Util.isFastDoubleClick()) {
            return;
        }
        switch (v.getId()) {
        // An option row opens the price detail screen for the option id stored in its Bundle tag.
        case R.id.cart_sub_item_layout:
            CrashHandler.addTouchAction("CartGoodsAdapter : cart_sub_item_layout");
            Bundle b = (Bundle) v.getTag();
            if (b != null) {
                Intent intent = new Intent();
                intent.setClass(mContext, ServicePriceDetailsActivity.class);
                intent.putExtra("id", b.getString("id"));
                mContext.startActivity(intent);
            }
            break;
        // The title and in-shop button share a Bundle tag and both open the service detail screen,
        // marked as coming from the cart.
        case R.id.cart_item_btn_inshop:
        case R.id.cart_item_tv_title:
            CrashHandler.addTouchAction("CartGoodsAdapter : cart_item_tv_title");
            b = (Bundle) v.getTag();
            if (b != null) {
                Intent intent = new Intent(mContext, ServiceDetailsActivity.class);
                intent.putExtra("service_id", b.getString("id"));
                intent.putExtra("shopFromPath", ShopPathFrom.SHOP_CART);
                mContext.startActivity(intent);
            }
            break;
        // The delete button's tag is the bare service id, which goes to the confirmation dialog.
        case R.id.cart_item_btn_detele:
            CrashHandler.addTouchAction("CartGoodsAdapter : cart_item_btn_detele");
            String sid = (String) v.getTag();
            if (sid != null) {
                showDeteleDialog(sid);
            }
            break;
        }
    }

    /**
     * Caches the views of one service row so recycled rows skip the lookups; option sub-rows are
     * not cached and are inflated again on every bind.
     */
    private class ViewHolder {
        ImageView cbAll;
        View mzLayout;

        View btnInshop;
        TextView tv_mzDesc;
        TextView tv_inshop;

        TextView tvCategory;
        TextView tvTitle;
        LinearLayout subItemLayout;
        TextView tvPrice;
        TextView tvDesc;
        Button btnSettle;
        Button btnDetele;
    }

}
