/*
 * Body for update_template_card; MessageController overwrites agentid before it is sent.
 */
package com.yk.qiyeweixinmp.bean;

import lombok.Data;

@Data
public class UpdateTemplateCard {
    private Integer agentid;
    private String response_code;
    private Button button;
}
