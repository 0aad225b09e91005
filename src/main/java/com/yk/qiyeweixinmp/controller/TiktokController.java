/*
 * Exposes two Douyin open-platform endpoints under /tiktok. The first forwards a token request to
 * the platform's oauth/access_token/ path after filling in the static client key and secret. The
 * second receives webhook pushes, checks their SHA-1 signature against the same secret, and
 * answers with the challenge number from the payload. Both endpoints share the static credentials
 * and the base-address template, while main is a standalone printing helper.
 */
package com.yk.qiyeweixinmp.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.yk.qiyeweixinmp.bean.ContentBean;
import com.yk.qiyeweixinmp.bean.ResultDouyinBean;
import com.yk.qiyeweixinmp.bean.TokenReqBean;

import java.io.BufferedReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.codec.digest.DigestUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

@Slf4j
@RestController
@RequestMapping("/tiktok")
public class TiktokController {

    @Resource
    private RestTemplate restTemplate;

    private static String open_id ="YOUR_OPEN_ID";


    private static String clientKey="YOUR_CLIENT_KEY";
    private static String clientSecret="YOUR_CLIENT_SECRET";
    private static String accessToken="YOUR_ACCESS_TOKEN";

    /**
     * Format template whose %s receives the API path; for example, "oauth/access_token/" yields
     * the token endpoint.
     */
    private static  String serverUrl="https://open.douyin.com/%s";
    @GetMapping("/accessToken")
    public Object accessToken(TokenReqBean tokenReqBean){
        // The client supplies the other request fields, but key and secret are always overwritten
        // from the static values, so any the client sends are ignored.
        tokenReqBean.setClient_secret(clientSecret);
        tokenReqBean.setClient_key(clientKey);
        String url = String.format(serverUrl, "oauth/access_token/");
       // Posts the bean as the request body and returns the platform's reply to the caller
       // unchanged.
       ResultDouyinBean body= restTemplate.postForEntity(url,tokenReqBean, ResultDouyinBean.class).getBody();
       log.info("获取抖音信息 tokenReqBean：{},结果：{}",tokenReqBean,body);
       return body;
    }

    /**
     * 掉通接口。
     * 应用秘钥 用于验证消息体合法性
     * 获取信息内容。
     */
    @PostMapping ("/takeWebhooks")
    public ContentBean takeWebhooks(HttpServletRequest request){
        //获取请求内容
        String wholeStr = "";
        try{
            // readLine drops line terminators, so the text that is hashed and parsed is the body
            // with its line breaks removed.
            BufferedReader br = request.getReader();
            String str ;
            while((str = br.readLine()) != null){
                wholeStr += str;
            }
        }catch(Exception e){
            log.warn("获取请求内容失败{}",e);
        }

        // The expected signature is the hex SHA-1 of clientSecret followed by the body; a missing
        // header fails the comparison and the method returns null without parsing.
        String msgId = request.getHeader("Msg-Id");
        String signature = request.getHeader("X-Douyin-Signature");
        log.info("signature:{},msgId:{}",signature,msgId);
        //对内容进行加密得到签名
        String sign =DigestUtils.sha1Hex(clientSecret+wholeStr);
        //验证签名、认证合法性
        if (!sign.equals(signature)) {
            log.error("验签失败");
            return null;
        }
        // Only verified bodies get here; they must be JSON with a content object holding an
        // integer challenge, which is echoed back as the response.
        log.info("服务消息推送 wholeStr：{}",wholeStr);
        JSONObject jsonObject = JSON.parseObject(wholeStr);
        log.info("event:{},from_user_id:{}",jsonObject.get("event"),jsonObject.get("from_user_id"));
        JSONObject contentJson = jsonObject.getJSONObject("content");
        log.info("content:{}",contentJson);

        ContentBean content = new ContentBean();
        content.setChallenge(contentJson.getInteger("challenge"));
        return content;
    }

    /**
     * Not a request handler; prints the UTF-8 URL-encoded form of the literal.
     */
    public static void main(String[] args) throws UnsupportedEncodingException {
        String str = URLEncoder.encode("@9VxX1+aCX58gJ2G0a8JrF8791GbqOP6DPpJ0oAumLVkTavn160zdRmYqig357zEBCOOtjHVWvYc096E8wEeZWQ==", "utf-8");
        System.out.println(str);
    }
}
