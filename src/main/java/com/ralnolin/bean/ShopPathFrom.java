package com.ralnolin.bean;

/**
 * Names the screen or entry point a shop or item page was opened from. If ordinal() values are
 * ever stored or sent, reordering or inserting constants changes them.
 */
public enum ShopPathFrom {

    /**首页**/
    SHOP_HOME,
    /**附近商品**/
    SHOP_NEAR,
    /**搜索**/
    SHOP_SEARCH,
    /**分类**/
    SHOP_CLASSIFY,
    /**Banner**/
    SHOP_BANNER,
    /**专题**/
    SHOP_EVENT,
    /**订单**/
    SHOP_INDENT,
    /**聊天**/
    SHOP_CHAT,
    /**再次购买**/
    SHOP_PURCHASE_AGAIN,
    /**收藏界面**/
    SHOP_COLLECTION,
    /**常用商品**/
    SHOP_OFTEN_BUY,
    /**其它**/
    SHOP_OTHER,
    /**快速购买界面**/
    SHOP_START,
    /**猫耳社区收藏**/
    SHOP_COLLECT,
    /**订单完成后推荐的商品*/
    SHOP_ORDER_RECOMMEND,
    /**首页活动入口**/
    SHOP_DISCOUNT,
    /**购物车**/
    SHOP_CART

}
