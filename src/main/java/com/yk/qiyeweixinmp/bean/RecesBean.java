/*
 * Carries a single id string, with accessors and equality from Lombok.
 */
package com.yk.qiyeweixinmp.bean;

import lombok.Data;

@Data
public class RecesBean {
    private String id;
}
