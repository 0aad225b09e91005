/*
 * user_id, esta_id and cont strings, all null until set.
 */
package com.yk.qiyeweixinmp.pageBean;

import lombok.Data;

@Data
public class EstaCommBean {
    private String user_id;
    private String esta_id;
    private String cont;
}
