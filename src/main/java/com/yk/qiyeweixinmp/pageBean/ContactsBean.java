/*
 * Five string fields that all start null, unlike CustomerBean's empty defaults.
 */
package com.yk.qiyeweixinmp.pageBean;

import lombok.Data;

@Data
public class ContactsBean {
    private String user_id;
    private String esta_id;
    private String lm_uid;
    private String lm_name;
    private String lm_phon;
}
