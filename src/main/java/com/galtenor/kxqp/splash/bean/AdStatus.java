package com.galtenor.kxqp.splash.bean;

/**
 * 并行拉取中单个广告的状态
 */
public enum AdStatus {
    /** 等待拉取 */
    WAITING,
    /** 拉取中 */
    STARTED,
    /** 有填充 */
    LOAD_SUCCESS,
    /** 无填充 */
    NO_AD,
    /** 超时 */
    OUTTIME
}
