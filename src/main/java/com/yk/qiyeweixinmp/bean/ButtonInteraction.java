/*
 * Template-card message body for touser, with msgtype preset to template_card.
 */
package com.yk.qiyeweixinmp.bean;

import lombok.Data;

@Data
public class ButtonInteraction {
    private String touser;
    private String msgtype = "template_card";
    private Integer agentid;
    private String approval_status;
    private TemplateCard template_card;
}
