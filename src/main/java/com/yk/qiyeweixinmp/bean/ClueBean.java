/*
 * Lombok @Data generates accessors, equals, hashCode and toString for these clue fields.
 */
package com.yk.qiyeweixinmp.bean;

import lombok.Data;

@Data
public class ClueBean {
    /**
     * Fields from here through mark, plus telphone, ad_name, weixin and company, start as empty
     * strings; the other object fields start as null.
     */
    private String mng_name = "";
    private String mng_id = "";
    private String pool_id = "";
    private String user_id = "";
    private String sour_id = "";
    private String trad_type = "";
    private String clie_name = "";
    private String addr = "";
    private String phon = "";
    private String lm_name = "";
    private String lm_phon = "";
    private String mark = "";
    private String adv_id;
    private String app_name;
    private String convert_status;
    private String module_id;
    private String city;
    private String gender;
    private String module_name;
    private String name;
    private String clue_convert_status;
    private String email;
    private String telphone = "";
    private String ad_name = "";
    private String weixin = "";
    /**
     * Declared as Object, so it holds whatever value is assigned, with no type conversion here.
     */
    private Object remark_dict;
    private String promotion_name;
    private String modify_time;
    private String company = "";
    private String clue_data_source_detail;
    /**
     * A primitive int, so it is never null and reads as 0 when unset.
     */
    private int age;
}
