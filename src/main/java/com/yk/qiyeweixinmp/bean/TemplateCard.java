/*
 * Button-interaction card holding the title, key/value rows, task_id and buttons, with card_type
 * preset.
 */
package com.yk.qiyeweixinmp.bean;

import java.util.List;

import lombok.Data;

@Data
public class TemplateCard {
    private String card_type = "button_interaction";
    private MainTitle main_title;
    private List<HorizontalContentList> horizontal_content_list;
    private String task_id;
    private List<ButtonList> button_list;
}
