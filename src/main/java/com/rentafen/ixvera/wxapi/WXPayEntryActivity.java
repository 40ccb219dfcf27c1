package com.rentafen.ixvera.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

/**
 * 接收微信支付后的回调信息
 */
public class WXPayEntryActivity extends AbsWXPayCallbackActivity {

}
