/*
 * Stand-in for Tencent's callback crypto library (not served by any package registry):
 * the failure that WXBizMsgCrypt reports.
 */
package com.qq.weixin.mp.aes;

public class AesException extends Exception {
    public static final int ValidateSignatureError = -40001;
    public static final int ParseXmlError = -40002;
    public static final int IllegalAesKey = -40004;
    public static final int ValidateCorpidError = -40005;
    public static final int DecryptAESError = -40007;

    private final int code;

    public AesException(int code, String message) {
        super(code + ": " + message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
