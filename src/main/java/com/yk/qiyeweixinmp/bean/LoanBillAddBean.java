/*
 * Same fields as RequestBillData; only the type is its own.
 */
package com.yk.qiyeweixinmp.bean;

public class LoanBillAddBean extends RequestBillData {
}
