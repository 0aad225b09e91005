/*
 * Query fields; star_inde and page_size are Integers, so an unset value is null, not 0.
 */
package com.yk.qiyeweixinmp.bean;

import lombok.Data;

@Data
public class ParameterBean {
    private String user_id;
    private String search_type;
    private Integer star_inde;
    private Integer page_size;
    private String pay_type;
    private String parse_back;
    private String ts_id;
}
