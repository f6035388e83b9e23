/*
 * Turns in-app link strings into screen navigation. parserUri strips one of four accepted scheme
 * prefixes, then tests the remaining path against a chain of prefix and exact-match checks. The
 * first match builds an Intent, calls a MainActivity method, or sends a broadcast. Values are
 * taken from the text after the last slash, or after the last equals sign, and are often
 * URL-decoded as UTF-8 before being put into Intent extras. Several branches go through
 * checkIsLogin or openActivity, which open ThirdpartyLoginActivity instead of the target when
 * UserManager has no user.
 */
package com.ralnolin.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.ralnolin.application.RalnolinApplication;
import com.ralnolin.bean.ShopPathFrom;
import com.ralnolin.control.ShareManager;
import com.ralnolin.control.community.CommunityManager;
import com.ralnolin.control.order.OrderManager;
import com.ralnolin.control.user.UserManager;
import com.ralnolin.fengwu.R;
import com.easemob.chatuidemo.activity.ChatActivity;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

/**<p>url的解析类</p>
*/
public class MyUriParseUtil{
    
    /**
     * Null when built with the one-argument constructor; branches add the "referer" extra only
     * when it is non-null.
     */
    private String referer;
    /**
     * Used to start every screen; some branches cast it to MainActivity or Activity, so the kind
     * of Context passed decides which branches can act at all.
     */
    private Context mContext;
    
    public MyUriParseUtil(Context mContext) {
        this.mContext = mContext;
    }
    public MyUriParseUtil(Context mContext,String referer){
    	this.mContext = mContext;
    	this.referer = referer;
    }
    
    /**
     * 跳转至页面的方法
     * @param originUri 进入页面的url
     * @throws Exception 任何Exception
     */
    public void parserUri(String originUri) throws Exception{
        // Null or empty input returns without doing anything.
        if(TextUtils.isEmpty(originUri)){
            return;
        }
        String fullUri = "";
        if (originUri.startsWith("app://")) {
            fullUri = originUri.substring("app://".length());
        } else if (originUri.startsWith("fengwu://shop.example?")) {
            fullUri = originUri.substring("fengwu://shop.example?".length());
        } else if (originUri.startsWith("fengwu://store.example?")){
            fullUri = originUri.substring("fengwu://store.example?".length());
        } else if (originUri.startsWith("fengwu://")){
            fullUri = originUri.substring("fengwu://".length());
        } else {
            return;
        }
        
        
        // Only the first matching branch runs, and a path that matches none does nothing.
        // Exact-match tests such as "me/openCoupon" do not catch longer paths like
        // "me/openCoupon/exchange", which falls through to its own startsWith branch.
        if(fullUri.startsWith("chatlist/openChat")){
        	if (checkIsLogin()) {
	            // The id is the text after the last slash, for example "chatlist/openChat/abc"
	            // gives "abc"; it is not URL-decoded.
	            String id = fullUri.substring(fullUri.lastIndexOf("/")+1, fullUri.length());
				Intent intent = new Intent(mContext,ChatActivity.class);
				intent.putExtra("userId", id);
				mContext.startActivity(intent);
			}
        }else if(fullUri.startsWith("category/openSuper")){
            
            // Navigation happens only when the stored supermarket info has no id; otherwise this
            // branch does nothing.
            if(CommunityManager.getInstance(mContext).getSupermarketInfo().getId()==null){
            	
            	if(mContext instanceof MainActivity){
            		((MainActivity)mContext).change2CategoryFragment();
            	}else{
            		// Outside MainActivity, MainActivity is launched first and then told by
            		// broadcast, with changeActivityId 1, which screen to show.
            		mContext.startActivity(new Intent(mContext,MainActivity.class));
        			
        			//切换到服务分类
    				Intent intent = new Intent("com.ralnolin.ralnolin.broadcast.change_activity");
    				intent.putExtra("changeActivityId", 1);
    				this.mContext.sendBroadcast(intent); 
            	}
            }
        }else if(fullUri.startsWith("category/openService")){
            
            String id = fullUri.substring(fullUri.lastIndexOf("/")+1, fullUri.length());

			// 将此id转换成字符串
			try {
				// If decoding throws UnsupportedEncodingException, id keeps its raw, still-encoded
				// text.
				id = URLDecoder.decode(id, "UTF-8");
			} catch (UnsupportedEncodingException e) {
			}
            
            Intent data = new Intent();
            data.putExtra("categoryId", id);
            
            
            // From any other Context this branch builds the Intent but opens nothing.
            if(mContext instanceof MainActivity){
            	((MainActivity)mContext).openCategoryService(data);
            }
            
        }else if(fullUri.startsWith("entrance/openService")){
            
            
            String category_id;
            String sub_id = null;
            
            // With a query, the category is the text between the last slash and the last "?", and
            // the sub id is the text after the last "=". For example,
            // "entrance/openService/12?sub=34" gives "12" and "34".
            if(fullUri.contains("?")){
            	
            	category_id = fullUri.substring(fullUri.lastIndexOf("/") + 1, fullUri.lastIndexOf("?"));
            	
            	String subName = fullUri.substring(fullUri.lastIndexOf("=")+1, fullUri.length());
            	sub_id = subName;
            	
            }else{
            	category_id = fullUri.substring(fullUri.lastIndexOf("/") + 1, fullUri.length());
            }
            
			try {
				category_id = URLDecoder.decode(category_id, "UTF-8");
				
				if(sub_id!=null){
					sub_id = URLDecoder.decode(sub_id, "UTF-8");
				}
				
			} catch (UnsupportedEncodingException e) {
			}
			
            Intent intent = new Intent(mContext, CategoryDetailsActivity.class);
            
            intent.putExtra("category_id", category_id);
            // Without a query, sub_name is put as null.
            intent.putExtra("sub_name", sub_id);
            
            if(referer!=null){
				intent.putExtra("referer", referer);
			}
            
            // From MainActivity the screen is started for a result with request code 32112, so
            // MainActivity receives its result; elsewhere it is a plain start.
            if(mContext instanceof MainActivity){
        		((MainActivity)mContext).startActivityForResult(intent, 32112);
        		
        	}else{
        		mContext.startActivity(intent);
        	}
            
            
        }else if(fullUri.startsWith("search/openSuper")){
            
            String text = fullUri.substring(fullUri.lastIndexOf("/")+1, fullUri.length());
            
            try {
				// Action 0 with the decoded text as content opens the search screen on that query.
				text = URLDecoder.decode(text, "utf-8");
			} catch (UnsupportedEncodingException e) {
			}
			
            Intent data = new Intent(mContext,SearchHotHistoryActivity.class);
               
               //搜索
               data.putExtra("action", 0);
               
               //搜索内容
               data.putExtra("content", text);
               
               mContext.startActivity(data);
            
            
        }else if(fullUri.startsWith("search/openService")){
            
            
            String text = fullUri.substring(fullUri.lastIndexOf("/")+1, fullUri.length());
            
            // Unlike the other decodes, this call is not wrapped, so any exception from
            // URLDecoder.decode propagates out of parserUri.
            text = URLDecoder.decode(text, "utf-8");
            
            //若是没输入关键词点击搜索默认为热门服务
            if (TextUtils.isEmpty(text)) {
                //保存用户操作
                RalnolinApplication.setOrderClickAction("hotlist");
            }
            
            Intent data2 = new Intent(mContext,SearchHotHistoryActivity.class);
            
            //搜索
            data2.putExtra("action", 0);
            
            //搜索内容
            data2.putExtra("content", text);
            
            
            mContext.startActivity(data2);
            
        }else if(fullUri.startsWith("detail/openService") || fullUri.startsWith("detail/shop")){
            
            // The service id is used raw, and shopFromPath is always SHOP_HOME for both path
            // forms.
            String service_id = fullUri.substring(fullUri.lastIndexOf("/")+1, fullUri.length());
            
            Intent data = new Intent();
            data.setClass(mContext, ServiceDetailsActivity.class);
            
            data.putExtra("service_id", service_id); 
            
            if (referer!=null){
            	data.putExtra("referer", referer);
            }
            
            data.putExtra("shopFromPath", ShopPathFrom.SHOP_HOME);
            
            mContext.startActivity(data);
            
        }else if(fullUri.startsWith("detail/openSuper") || fullUri.startsWith("detail/item")){
            
        	String serviceId;
        	
        	// With a query, the id is read from the part before the first "?". Because url1 is a
        	// prefix of fullUri, its indices are valid in fullUri. For example,
        	// "detail/openSuper/111?count=2" gives "111".
        	if(fullUri.contains("?")){
        		
        		int splitPosition =  fullUri.indexOf("?");
        		
        		String url1 = fullUri.substring(0,splitPosition);// detail/openSuper/111
        		
        		String str2 = fullUri.substring( splitPosition + 1 );
        		
        		String arr[] = str2.split("=");
        		
        		serviceId = fullUri.substring(url1.lastIndexOf("/")+1, url1.length());
        		
        		String buyCount = arr.length > 1 ? arr[1] : null;
        		
        		// 目前不使用 


        	}else{
        		serviceId = fullUri.substring(fullUri.lastIndexOf("/")+1, fullUri.length());
        	}
            
            Intent data = new Intent();
            data.setClass(mContext, ServicePriceDetailsActivity.class);
            
            if(referer!=null){
            	data.putExtra("referer", referer);
            }

            data.putExtra("id", serviceId); 
            mContext.startActivity(data);
            
        }else if(fullUri.startsWith("order/openCategory")){
            
            // The segment must match an OrderState constant name exactly, including case.
            // Enum.valueOf throws for anything else, that exception is swallowed, and orderState
            // stays null, so nothing happens.
            String statusString = fullUri.substring(fullUri.lastIndexOf("/")+1, fullUri.length());
            
            if (mContext instanceof MainActivity) {
                OrderManager.OrderState orderState = null;
                try {
                    orderState = Enum.valueOf(OrderManager.OrderState.class, statusString);
                } catch (Exception e) {
                }
                
            if (orderState != null) {
                    ((MainActivity) mContext).orderFragmentCheckTab(orderState);
                }
            }
                
             
        }else if(fullUri.startsWith("order/openDetail")){
            
        	if(checkIsLogin()){
	            // Opens GuestOrderActivity as a buy order with the raw id taken from the path.
	            String orderId = fullUri.substring(fullUri.lastIndexOf("/")+1, fullUri.length());
	        
	            Intent data = new Intent(mContext, GuestOrderActivity.class);
	            data.putExtra("myOrderId",orderId);
	            data.putExtra("isBuyOrder",true);
	            mContext.startActivity(data);
        	}
            
        }else if(TextUtils.equals(fullUri, "me/openFavorites")){
            
        	// openActivity with one argument requires login, so a signed-out user gets the login
        	// screen instead.
        	openActivity(MyCollectionActivity.class);
            
        }else if(TextUtils.equals(fullUri, "me/openAddress")){
            
        	openActivity(AddressListActivity.class);
            
        }else if(TextUtils.equals(fullUri, "me/openWallet")){
        	
        	openActivity(MeWalletActivity.class);
        	
        }else if(TextUtils.equals(fullUri, "me/openWallet/recharge")){
        	if(checkIsLogin()){
	        	Intent data = new Intent(mContext,MyWalletRecharge.class);
	        	if(referer!=null){
	        		data.putExtra("referer", referer);
	        	}
	            mContext.startActivity(data);
        	}
        	
        }else if(TextUtils.equals(fullUri,"me/openCoupon")){
        	if(checkIsLogin()){
        		Intent data = new Intent(mContext,MyCouponsActivity.class);
        		if(referer!=null){
	        		data.putExtra("referer", referer);
	        	}
	            mContext.startActivity(data);
        	}
        	
        }else if(fullUri.startsWith("me/openCoupon/exchange")){
        	
        	if(checkIsLogin()){
	        	Intent data = new Intent(mContext,MyGetCouponActivity.class);
	        	if(referer!=null){
	        		data.putExtra("referer", referer);
	        	}
	            mContext.startActivity(data);
        	}
        }else if(TextUtils.equals(fullUri, "me/openMyStore")){
            
        	// Only works when the Context is MainActivity.
        	if(mContext instanceof MainActivity){
        		((MainActivity)mContext).goToPlayShop();
        	}
            
        }else if(TextUtils.equals(fullUri, "me/openInfo")){
        
        	if(checkIsLogin()){
        		Intent infoIntent = new Intent();
        		infoIntent.setClass(mContext,ShopkeeperInfoActivity.class);
        		infoIntent.putExtra("fromActivity", "meActivity");
        		mContext.startActivity(infoIntent);
        	}
        }else if (TextUtils.equals(fullUri, "action/shareApp")) {
            // The cast assumes mContext is an Activity; any other Context throws
            // ClassCastException here, after the analytics event has already been sent.
            MobclickAgent.onEvent(mContext, "share_app"); // 友盟事件分享APP
            ShareManager sManager = ShareManager.getInstance();
            sManager.shareOfficialApp((Activity)mContext, R.drawable.ic_launcher);
        } else if (TextUtils.equals(fullUri, "action/judge")) {
            //打开应用市场
            Intent judgeIntent = new Intent(Intent.ACTION_VIEW);
            // Points the store's details page at this app's own package name.
            judgeIntent.setData(Uri.parse("market://details?id=" + mContext.getPackageName()));
            
            // Starting an Intent that no installed activity can handle throws
            // ActivityNotFoundException, so the launch is skipped when nothing resolves it.
            if (checkHasApp(judgeIntent)) {
                mContext.startActivity(judgeIntent);
            }
        }else if (TextUtils.equals(fullUri, "entrance/openExpress")) {
            openActivity(ExpressActivity.class);
        }else if(fullUri.startsWith("detail/openComment")){
        	
            String mServiceId = fullUri.substring(fullUri.lastIndexOf("/")+1, fullUri.length());
            
            Intent data = new Intent(mContext, CommentActivity.class);
            data.putExtra("service_id",mServiceId);
            // The title comes from the stored supermarket info, not from the link.
            String title = CommunityManager.getInstance(mContext).getSupermarketInfo().getTitle();
            data.putExtra("serviceTitle", title);
            mContext.startActivity(data);
        	
        }else if (fullUri.startsWith("supermarket/openCategory")) {
        	
        	// Same navigation as category/openSuper, but without the supermarket-id condition.
        	if(mContext instanceof MainActivity){
        		((MainActivity)mContext).change2CategoryFragment();
        	}else{
        		mContext.startActivity(new Intent(mContext,MainActivity.class));
    			
    			//切换到服务分类
				Intent intent = new Intent("com.ralnolin.ralnolin.broadcast.change_activity");
				intent.putExtra("changeActivityId", 1);
				this.mContext.sendBroadcast(intent); 
        	}
			
		}else if(fullUri.startsWith("service/openCategory")){
            
            // Decoded like category/openService, but the Intent is built only inside MainActivity.
            String id = fullUri.substring(fullUri.lastIndexOf("/")+1, fullUri.length());
            
            try {
				id = URLDecoder.decode(id, "UTF-8");
			} catch (UnsupportedEncodingException e) {
			}
            
            if(mContext instanceof MainActivity){
            	Intent data = new Intent();
            	data.putExtra("categoryId", id);
            	((MainActivity)mContext).openCategoryService(data);
            }
			
            
        }else if(fullUri.startsWith("entrance/recommend/service")){
        	
        	// Sort defaults to an empty string when the link has no "=".
        	String sort = "";
        	
        	if(fullUri.contains("=")){
        		
        		sort = fullUri.substring(fullUri.lastIndexOf("=")+1, fullUri.length());
        	}
        	
        	Intent intent = new Intent(mContext,MoreServiceActivity.class);
        	intent.putExtra("sort", sort);
        	mContext.startActivity(intent);
        	
        }else if(fullUri.startsWith("me/openAccount")){
        	
        	openActivity(MyIncomeActivity.class);
        	
        }else if(fullUri.startsWith("me/openSpreader")){
        	
        	openActivity(MyGeneralizeActivity.class);
        	
        }else if(fullUri.startsWith("action/openUrl")){
        	
        	// The target address is everything after the last "=", decoded afterwards, so it must
        	// arrive percent-encoded for its own "=" signs not to move the split. Any decoding
        	// failure leaves the raw text in place.
        	String url = "";
        	if(fullUri.contains("=")){
        		url = fullUri.substring(fullUri.lastIndexOf("=")+1, fullUri.length());
        		try {
					url = URLDecoder.decode(url,"UTF-8");
				} catch (Exception e) {
				}
        	}
        	
        	Intent i = new Intent(mContext,BannerWebviewActivity.class);
        	i.putExtra("url", url);
        	mContext.startActivity(i);
        	
        }
    }
    
    
    
    
	/** 当前用户是否已经登录 */
	private boolean checkIsLogin() {
		// When no user is stored, the login screen opens and false is returned; callers then skip
		// their own target, and this code does not reopen it after login.
		UserManager instance = UserManager.getInstance(mContext);
		if (instance.getUser() == null) {
			mContext.startActivity(new Intent(mContext,ThirdpartyLoginActivity.class));
			return false;
		}
		return true;
	}
    
    /**
     * Defaults to requiring a logged-in user.
     */
    private void openActivity(Class< ? extends Activity> clazz){
    	openActivity(clazz, true);
    }
    
    private void openActivity(Class< ? extends Activity> clazz,boolean isLogin){
        
    	// When login is required and no user is stored, only the login screen opens, not the
    	// requested one.
    	if(isLogin && UserManager.getInstance(mContext).getUser() == null){
    		mContext.startActivity(new Intent(mContext,ThirdpartyLoginActivity.class));
    	}else{
    		mContext.startActivity(new Intent(mContext,clazz));
    	}
    }
    
    
    private boolean checkHasApp(Intent mainIntent) {
        PackageManager packageManager = mContext.getPackageManager();
        // Returns true when at least one activity can handle the Intent, and false for a null or
        // empty result.
        List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(mainIntent, PackageManager.GET_INTENT_FILTERS);
        if (resolveInfos != null && resolveInfos.size() > 0) {
            return true;
        }
        return false;
    }
    
}
