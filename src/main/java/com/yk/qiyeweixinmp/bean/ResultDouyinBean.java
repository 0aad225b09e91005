/*
 * Reply with untyped data, which Jackson reads as maps, and a message.
 */
package com.yk.qiyeweixinmp.bean;

import lombok.Data;

@Data
public class ResultDouyinBean {
    private Object data;
    private String message;
}
