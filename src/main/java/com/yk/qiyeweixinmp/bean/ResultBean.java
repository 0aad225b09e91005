/*
 * Response bean with an Integer errcode, errmsg and payload fields; Lombok @Data generates its
 * accessors.
 */
package com.yk.qiyeweixinmp.bean;

import lombok.Data;

@Data
public class ResultBean {

    private Integer errcode;
    private String errmsg;
    /**
     * Object-typed fields accept any value.
     */
    private Object external_contact;
    private Object follow_user;
    private Object tag_group;
    private String response_code;
    private String msgid;
    private String schedule_id;
    private RecesBean data;

}
