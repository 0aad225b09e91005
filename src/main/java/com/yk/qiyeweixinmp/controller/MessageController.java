/*
 * Sends application messages through WeChat's message API. Each handler fills in the configured
 * agentId, appends the cached access token to the URL, posts the body as JSON and returns the
 * reply as parsed, without checking its errcode.
 */
package com.yk.qiyeweixinmp.controller;

import com.yk.qiyeweixinmp.bean.Articles;
import com.yk.qiyeweixinmp.bean.UpdateTemplateCard;
import com.yk.qiyeweixinmp.bean.WxMpProperties;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

//应用消息
@Slf4j
@RestController
@RequestMapping("/message")
public class MessageController {

    @Resource
    private RestTemplate restTemplate;
    @Resource
    private WxMpProperties wxMpProperties;

    //向成员发送文本卡片消息
    @PostMapping("/sendMessage")
    public Object sendMessage(@RequestBody Articles articles) {
        // A card with no url of its own opens qywxServerUrl instead.
        if (articles.getUrl() == null) {
            articles.setUrl(wxMpProperties.getQywxServerUrl());
        }
        // LinkedHashMap keeps the keys in insertion order in both the JSON sent and the log line.
        Map<String, Object> textcard = new LinkedHashMap<>();
        textcard.put("title", articles.getTitle());
        textcard.put("description", articles.getDescription());
        textcard.put("url", articles.getUrl());
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("touser", articles.getTouser());
        message.put("msgtype", "textcard");
        // agentid always comes from configuration and never from the request.
        message.put("agentid", wxMpProperties.getAgentId());
        message.put("textcard", textcard);
        // getAccessToken may itself call WeChat, and it throws ServiceException when no token is
        // granted, which the caller receives as a code-500 Result.
        String url = String.format("https://qyapi.weixin.qq.com/cgi-bin/message/send?access_token=%s", wxMpProperties.getAccessToken());
        // RestTemplate serializes the map as JSON and parses the reply into maps; a non-2xx status
        // throws instead of returning.
        Object body = restTemplate.postForObject(url, message, Object.class);
        log.info("发送文本卡片：{}，结果：{}", message, body);
        return body;
    }

    //更新模版卡片消息的按钮
    @PostMapping("/updateTemplateCard")
    public Object updateTemplateCard(@RequestBody UpdateTemplateCard updateTemplateCard) {
        // Replaces any agentid the caller sent.
        updateTemplateCard.setAgentid(wxMpProperties.getAgentId());
        String url = String.format("https://qyapi.weixin.qq.com/cgi-bin/message/update_template_card?access_token=%s", wxMpProperties.getAccessToken());
        Object body = restTemplate.postForObject(url, updateTemplateCard, Object.class);
        log.info("更新模版卡片：{}，结果：{}", updateTemplateCard, body);
        return body;
    }
}
