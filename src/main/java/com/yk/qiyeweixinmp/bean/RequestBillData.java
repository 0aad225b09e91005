/*
 * Bean holding bill request fields as strings plus two lists, inheriting from UtilBean, with
 * accessors, equals, hashCode and toString generated by Lombok @Data.
 */
package com.yk.qiyeweixinmp.bean;

import java.util.List;

import lombok.Data;

@Data
public class RequestBillData extends UtilBean {

    /**
     * String fields start as empty strings, so getters return "" rather than null until set.
     */
    private String rece_name = "";
    private String ba_id = "";
    private String bill_id = "";
    private String fee_date = "";
    private String mark = "";
    private String rece_id = "";
    private String date= "";
    private String desc= "";
    private String esta_ba = "";
    private String rp_name = "";
    private String cost = "";
    /**
     * Starts as "1" instead of empty.
     */
    private String stat = "1";
    private String task_id = "";
    /**
     * Starts as "N" instead of empty.
     */
    private String chan_date = "N";
    private String esta_id = "";
    private String tag_id_str = "";
    private String staf_id = "";
    private String mng_id = "";
    private String mng_name = "";
    private String show_all = "";
    private String date_sel = "";
    private String search_key = "";
    private String search_type = "";
    private String pay_type = "";
    private String parse_back = "";
    /**
     * Neither list has an initializer, so both stay null until set.
     */
    private List<ItemsBean> items;
    private List<AttaBean> acces;

}
