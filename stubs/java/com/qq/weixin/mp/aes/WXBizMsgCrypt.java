/*
 * Stand-in for Tencent's callback crypto library (not served by any package registry), written from
 * WeChat Work's callback protocol: the signature is the SHA1 of token, timestamp, nonce and cipher text
 * sorted and joined; the cipher text is Base64 of AES-256-CBC (key = Base64 of encodingAESKey + "=",
 * IV = its first 16 bytes, PKCS#7 padding to 32 bytes) over 16 random bytes, the message length as
 * 4 bytes in network order, the message and the receiver id (the corp id).
 */
package com.qq.weixin.mp.aes;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONException;
import org.json.XML;

/**
 * Only the receiving side is imitated: the official WeChat Work crypto class also offers
 * EncryptMsg for encrypted replies, which this stub lacks.
 */
public class WXBizMsgCrypt {
    private final String token;
    private final byte[] aesKey;
    private final String receiveId;

    public WXBizMsgCrypt(String token, String encodingAesKey, String receiveId) throws AesException {
        if (encodingAesKey == null || encodingAesKey.length() != 43) {
            throw new AesException(AesException.IllegalAesKey, "encodingAESKey must have 43 characters");
        }
        this.token = token;
        this.aesKey = Base64.getDecoder().decode(encodingAesKey + "=");
        this.receiveId = receiveId;
    }

    /**
     * The URL check: the echostr, signed and decrypted.
     */
    public String VerifyURL(String msgSignature, String timeStamp, String nonce, String echoStr) throws AesException {
        verify(msgSignature, timeStamp, nonce, echoStr);
        return decrypt(echoStr);
    }

    /**
     * A callback's body: the XML whose Encrypt field holds the signed, encrypted message.
     */
    public String DecryptMsg(String msgSignature, String timeStamp, String nonce, String postData) throws AesException {
        String encrypt;
        try {
            encrypt = XML.toJSONObject(postData).getJSONObject("xml").getString("Encrypt");
        } catch (JSONException e) {
            throw new AesException(AesException.ParseXmlError, e.getMessage());
        }
        verify(msgSignature, timeStamp, nonce, encrypt);
        return decrypt(encrypt);
    }

    private void verify(String msgSignature, String timeStamp, String nonce, String encrypt) throws AesException {
        String[] parts = {token, timeStamp, nonce, encrypt};
        if (Arrays.asList(parts).contains(null)) {
            throw new AesException(AesException.ValidateSignatureError, "signature parameters missing");
        }
        Arrays.sort(parts);
        if (!DigestUtils.sha1Hex(String.join("", parts)).equals(msgSignature)) {
            throw new AesException(AesException.ValidateSignatureError, "signature does not match");
        }
    }

    private String decrypt(String text) throws AesException {
        byte[] plain;
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"),
                    new IvParameterSpec(Arrays.copyOfRange(aesKey, 0, 16)));
            plain = cipher.doFinal(Base64.getDecoder().decode(text));
            int pad = plain[plain.length - 1];
            plain = Arrays.copyOf(plain, plain.length - (pad < 1 || pad > 32 ? 0 : pad));
        } catch (Exception e) {
            throw new AesException(AesException.DecryptAESError, e.toString());
        }
        // A plain text that is too short, or whose length runs past its end, is reported here as
        // DecryptAESError, whereas the official library reports such a buffer as IllegalBuffer.
        int length = plain.length < 20 ? -1 : ByteBuffer.wrap(plain, 16, 4).getInt();
        if (length < 0 || 20 + length > plain.length) {
            throw new AesException(AesException.DecryptAESError, "message length out of range");
        }
        String from = new String(plain, 20 + length, plain.length - 20 - length, StandardCharsets.UTF_8);
        if (!from.equals(receiveId)) {
            throw new AesException(AesException.ValidateCorpidError, "receiver id does not match");
        }
        return new String(plain, 20, length, StandardCharsets.UTF_8);
    }
}
