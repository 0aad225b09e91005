/*
 * getuserdetail reply; the tests treat a null mobile as a failed login.
 */
package com.yk.qiyeweixinmp.bean;

import lombok.Data;

@Data
public class Userdetail {
    private int errcode;
    private String errmsg;
    private String userid;
    private String mobile;
    private String avatar;
}
