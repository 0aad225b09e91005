/*
 * Query filters plus star_inde and page_size, boxed so that an unset value stays null.
 */
package com.yk.qiyeweixinmp.pageBean;

import lombok.Data;

@Data
public class PageQueryBean {
    private String user_id;
    private String esta_id;
    private String tag_id_str;
    private String mng_id;
    private String mng_name;
    private Integer star_inde;
    private Integer page_size;
}
