/*
 * Body of the getuserdetail call, carrying the user_ticket that getuserinfo returned.
 */
package com.yk.qiyeweixinmp.bean;

import lombok.Data;

@Data
public class TicketBean {
    private String user_ticket;
}
