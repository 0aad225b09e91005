/*
 * Seven strings (user_id, fr_uid, to_uid, lm_uid and three names), all null until set.
 */
package com.yk.qiyeweixinmp.pageBean;

import lombok.Data;

@Data
public class EstaBindBean {
    private String user_id;
    private String fr_uid;
    private String to_uid;
    private String lm_uid;
    private String estName;
    private String name;
    private String stafName;
}
