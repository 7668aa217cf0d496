package com.galtenor.kxqp.avds;

/**
 * 并行加载中单个广告的回调
 */
public class AvdParallelCallBack extends AvdSplashCallBackImp {
}
