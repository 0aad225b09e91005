/*
 * Pairs a path string with a user_id string.
 */
package com.yk.qiyeweixinmp.bean;

import lombok.Data;

@Data
public class UtilBean {
    private String path;
    private String user_id;
}
