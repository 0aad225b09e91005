/*
 * Tag list reply: errmsg and the groups, each holding its own tags.
 */
package com.yk.qiyeweixinmp.bean;

import java.util.List;

import lombok.Data;

@Data
public class TagResultBean {
    private String errmsg;
    private List<TagGroup> tag_group;
}
