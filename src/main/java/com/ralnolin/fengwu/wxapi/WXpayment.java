/*
 * A lazily created singleton holds one WeChat IWXAPI bound to the application Context. It turns a
 * WXPrepay order into a PayReq and sends it to WeChat.
 */
package com.ralnolin.fengwu.wxapi;

import android.content.Context;

import com.ralnolin.bean.WXPrepay;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXpayment {
	
	private static final String TAG = "MicroMsg.SDKSample.PayActivity";
	private IWXAPI api;
	private Context context;
	private static WXpayment instance=null;
	/* 创建 IWXAPI */
	private WXpayment(Context context) {
		// Keeping the application Context rather than the caller's means the long-lived singleton
		// does not hold on to an Activity.
		this.context = context.getApplicationContext();
		
		api = WXAPIFactory.createWXAPI(this.context, "YOUR_WECHAT_APP_ID");
	}

	/**
	 * The first caller's application Context is kept. Later calls return the same instance and
	 * ignore their argument.
	 */
	public static WXpayment getInstance(Context context)
	{
		if(null==instance)
		{
			instance=new WXpayment(context);
		}
		return instance;
	}
	
	public void pay(WXPrepay order){
		
		// A null order sends nothing and reports nothing to the caller.
		if(null!=order)
		{
			PayReq req = new PayReq();
			req.appId = order.getAppid();
			req.partnerId = order.getPartnerid();
			req.prepayId = order.getPrepayid();
			req.nonceStr = order.getNoncestr();
			req.timeStamp = order.getTimestamp();
			req.packageValue = order.getPkg();
			req.sign = order.getSign();
			// The order's payId rides along in extData, next to the signed payment fields.
			req.extData = order.getPayId(); 
			
			api.sendReq(req);	
		}
	}
}
