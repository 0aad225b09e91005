/*
 * getuserinfo reply; its user_ticket goes into the getuserdetail request.
 */
package com.yk.qiyeweixinmp.bean;

import lombok.Data;

@Data
public class Userinfo {
    private int errcode;
    private String errmsg;
    private String user_ticket;
}
