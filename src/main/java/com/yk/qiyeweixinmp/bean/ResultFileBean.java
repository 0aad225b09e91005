/*
 * Matches a reply of the form data.items[], where each item is an AttaBean name and path.
 */
package com.yk.qiyeweixinmp.bean;

import java.util.List;

import lombok.Data;

@Data
public class ResultFileBean {
    private FileData data;

    @Data
    public static class FileData {
        private List<AttaBean> items;
    }
}
