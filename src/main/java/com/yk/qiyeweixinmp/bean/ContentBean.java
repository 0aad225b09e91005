/*
 * Holds one comment record; Lombok @Data generates its accessors, equals, hashCode and toString.
 */
package com.yk.qiyeweixinmp.bean;

import lombok.Data;

@Data
public class ContentBean {

    /**
     * Boxed, so unset means null, while the primitive fields default to zero.
     */
    private Integer challenge;
    private String at_user_id;
    private long create_time;
    private int level;
    private int reply_comment_total;
    private String comment_user_id;
    private String avatar;
    private String comment_id;
    private String reply_to_comment_id;
    private String content;
    private int digg_count;
    private String parent_id;
    private String nick_name;
    private String reply_to_item_id;
  

}
