package com.rentafen.ixvera.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

/**
 * 接收微信登录后的授权信息
 */
public class WXEntryActivity extends AbsWXCallbackActivity {

}
