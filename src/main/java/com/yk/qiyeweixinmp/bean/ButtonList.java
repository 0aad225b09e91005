/*
 * One card button holding text, a style number and a key, set through the all-args constructor.
 */
package com.yk.qiyeweixinmp.bean;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class ButtonList {
    private String text;
    private int style;
    private String key;
}
