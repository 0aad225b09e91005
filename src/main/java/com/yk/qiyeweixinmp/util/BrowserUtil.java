/*
 * Recognises the WeChat in-app browser by the MicroMessenger marker in User-Agent, and builds the
 * ERR reply that asks the user to open the page in WeChat Work.
 */
package com.yk.qiyeweixinmp.util;

import com.yk.qiyeweixinmp.bean.ServerResponseBean;

import javax.servlet.http.HttpServletRequest;

public class BrowserUtil {
    public static boolean isWXbrowser(HttpServletRequest request) {
        String userAgent = request.getHeader("User-Agent");
        // A request with no User-Agent header counts as not WeChat.
        return userAgent != null && userAgent.contains("MicroMessenger");
    }

    public static ServerResponseBean errMsg() {
        ServerResponseBean bean = new ServerResponseBean();
        bean.setStat("ERR");
        bean.setErrMsg("请在企业微信中打开");
        return bean;
    }
}
