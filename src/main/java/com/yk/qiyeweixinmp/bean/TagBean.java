/*
 * One tag of a TagGroup: its id and name.
 */
package com.yk.qiyeweixinmp.bean;

import lombok.Data;

@Data
public class TagBean {
    private String id;
    private String name;
}
