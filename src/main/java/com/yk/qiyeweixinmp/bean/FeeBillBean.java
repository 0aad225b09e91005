/*
 * Adds nothing to RequestBillData; only its type differs.
 */
package com.yk.qiyeweixinmp.bean;

public class FeeBillBean extends RequestBillData {
}
