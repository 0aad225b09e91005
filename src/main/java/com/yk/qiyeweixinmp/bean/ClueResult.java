/*
 * Reply that defaults to code 0 and "success" until changed.
 */
package com.yk.qiyeweixinmp.bean;

import lombok.Data;

@Data
public class ClueResult {
    private int code = 0;
    private String message = "success";
}
