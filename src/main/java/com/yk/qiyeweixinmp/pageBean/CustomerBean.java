/*
 * Every field except user_id defaults to "". PostUtil.obj2Map therefore sends an unset field as an
 * empty parameter instead of leaving it out, and only an unset user_id is dropped.
 */
package com.yk.qiyeweixinmp.pageBean;

import lombok.Data;

@Data
public class CustomerBean {
    private String user_id;
    private String mng_name = "";
    private String mng_id = "";
    private String pool_id = "";
    private String sour_id = "";
    private String trad_type = "";
    private String clie_name = "";
    private String addr = "";
    private String phon = "";
    private String lm_name = "";
    private String lm_phon = "";
    private String mark = "";
}
