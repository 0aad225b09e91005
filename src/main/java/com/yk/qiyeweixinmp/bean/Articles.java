/*
 * Text-card request for /message/sendMessage; a null url becomes qywxServerUrl.
 */
package com.yk.qiyeweixinmp.bean;

import lombok.Data;

@Data
public class Articles {
    private String title;
    private String description;
    private String touser;
    private String url;
}
