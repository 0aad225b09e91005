/*
 * Button part of UpdateTemplateCard, carrying replace_name for the updated button.
 */
package com.yk.qiyeweixinmp.bean;

import lombok.Data;

@Data
public class Button {
    private String replace_name;
}
