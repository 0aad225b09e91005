/*
 * Lombok-generated data holder for a sale pool record, with string rule settings and two lists of
 * RuleData entries.
 */
package com.yk.qiyeweixinmp.bean;

import java.util.List;

import lombok.Data;

@Data
public class SalePool {
    private String id;
    private String user_id;
    private String name;
    private String type;
    private String auto_rule;
    private String auto_rule_days;
    private String back_rule;
    private String back_rule_days;
    private List<RuleData> manas;
    private List<RuleData> membs;
}
