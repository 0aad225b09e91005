/*
 * Another RequestBillData subtype with no fields of its own.
 */
package com.yk.qiyeweixinmp.bean;

public class PayBillBean extends RequestBillData {
}
