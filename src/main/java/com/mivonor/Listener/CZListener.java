package com.mivonor.Listener;

/**
 * Every callback uses CODE_SUCCESS (0) or CODE_FAILED (1) as its code.
 */
public interface CZListener {

    /** 成功 */
    int CODE_SUCCESS = 0;
    /** 失败 */
    int CODE_FAILED = 1;

    /**
     * 支付回调
     *
     * @param code <ul><li>{@link CZListener#CODE_SUCCESS} 成功</li><li>{@link CZListener#CODE_FAILED} 失败</li>
     */
    void onPay(int code);

    /**
     * 退出游戏回调
     *
     * @param code <ul><li>{@link CZListener#CODE_SUCCESS} 成功</li><li>{@link CZListener#CODE_FAILED} 失败</li>
     */
    void onExit(int code);

    /**
     * 登录回调
     *
     * @param code <ul><li>{@link CZListener#CODE_SUCCESS} 成功</li><li>{@link CZListener#CODE_FAILED} 失败</li>
     * @param data 登录返回的数据
     */
    void onLogin(int code, Object data);

    /**
     * 注销登录回调
     *
     * @param code <ul><li>{@link CZListener#CODE_SUCCESS} 成功</li><li>{@link CZListener#CODE_FAILED} 失败</li>
     */
    void onLogout(int code);


    /**
     * 初始化回调
     * @param code <ul><li>{@link CZListener#CODE_SUCCESS} 成功</li><li>{@link CZListener#CODE_FAILED} 失败</li>
     * @param data 初始化返回的数据
     */
    void onInit(int code,Object data);
}
