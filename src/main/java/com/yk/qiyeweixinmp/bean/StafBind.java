/*
 * Body for StafBind.ihtm: the avatar img, user_id and phon.
 */
package com.yk.qiyeweixinmp.bean;

import lombok.Data;

@Data
public class StafBind {
    private String img;
    private String user_id;
    private String phon;
}
