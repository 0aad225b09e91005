/*
 * The title and desc shown as a template card's main title.
 */
package com.yk.qiyeweixinmp.bean;

import lombok.Data;

@Data
public class MainTitle {
    private String title;
    private String desc;
}
