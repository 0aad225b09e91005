/*
 * Holds one msgid string, with accessors and equality from Lombok.
 */
package com.yk.qiyeweixinmp.bean;

import lombok.Data;

@Data
public class MsgidBean {
    private String msgid;
}
