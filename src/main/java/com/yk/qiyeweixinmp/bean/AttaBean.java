/*
 * Stored upload: the original file name and the path it is reachable under.
 */
package com.yk.qiyeweixinmp.bean;

import lombok.Data;

@Data
public class AttaBean {
    private String name;
    private String path;
}
