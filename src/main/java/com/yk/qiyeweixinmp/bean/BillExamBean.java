/*
 * Lombok @Data generates accessors, equals, hashCode and toString; every field except user_id and
 * acces starts with a non-null default.
 */
package com.yk.qiyeweixinmp.bean;

import java.util.List;

import lombok.Data;

@Data
public class BillExamBean {
    private String user_id;
    private String stat = "1";
    private String task_id = "";
    private String type = "1";
    private String mark = "";
    private String rece_name = "";
    private String rece_id = "0";
    private String ba_id = "0";
    private String chan_date = "N";
    private List<AttaBean> acces;
}
