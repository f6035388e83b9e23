/*
 * Empty subclass, so all WeChat callback handling is inherited from WXCallbackActivity.
 */
package com.ralnolin.fengwu.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {

}
