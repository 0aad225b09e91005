/*
 * Uniform reply body: ok gives code 200 with msg 成功 and the data, and fail gives code 500 with the
 * message.
 */
package com.yk.qiyeweixinmp.result;

import lombok.Data;

@Data
public class Result {
    private int code;
    private String msg;
    private Object data;

    public static Result ok(Object data) {
        Result result = new Result();
        result.setCode(200);
        result.setMsg("成功");
        result.setData(data);
        return result;
    }

    /**
     * data stays null; GlobalExceptionHandler builds every failure reply here.
     */
    public static Result fail(String msg) {
        Result result = new Result();
        result.setCode(500);
        result.setMsg(msg);
        return result;
    }
}
