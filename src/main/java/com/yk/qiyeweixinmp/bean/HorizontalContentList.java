/*
 * One key/value row of a template card, set through the all-args constructor.
 */
package com.yk.qiyeweixinmp.bean;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class HorizontalContentList {
    private String keyname;
    private String value;
}
