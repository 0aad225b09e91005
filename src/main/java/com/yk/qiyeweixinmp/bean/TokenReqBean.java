/*
 * Authorization-code exchange body; grant_type is preset and the other three must be set.
 */
package com.yk.qiyeweixinmp.bean;

import lombok.Data;

@Data
public class TokenReqBean {
    private String client_key;
    private String client_secret;
    private String code;
    private String grant_type = "authorization_code";
}
