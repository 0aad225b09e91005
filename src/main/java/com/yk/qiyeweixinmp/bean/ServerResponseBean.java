/*
 * Backend reply: stat ("OK" or "ERR"), errMsg and untyped data.
 */
package com.yk.qiyeweixinmp.bean;

import lombok.Data;

@Data
public class ServerResponseBean {
    private String stat;
    private String errMsg;
    private Object data;
}
