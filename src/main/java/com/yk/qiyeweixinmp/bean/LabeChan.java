/*
 * Plain holder of type, grou_id, tag_id and name as strings.
 */
package com.yk.qiyeweixinmp.bean;

import lombok.Data;

@Data
public class LabeChan {
    private String type;
    private String grou_id;
    private String tag_id;
    private String name;
}
