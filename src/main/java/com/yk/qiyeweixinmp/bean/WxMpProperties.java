/*
 * Binds the qywx.* keys through @ConfigurationProperties and caches one access token for the whole
 * application. getAccessToken is synchronized, so concurrent callers wait for a single fetch
 * instead of each calling gettoken, and callers must read the token through it.
 */
package com.yk.qiyeweixinmp.bean;

import java.util.Map;

import javax.annotation.Resource;

import com.yk.qiyeweixinmp.exception.ServiceException;
import lombok.AccessLevel;
import lombok.Data;
import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * The qywx settings, and the application's access token, fetched from WeChat and kept until it expires.
 */
@Slf4j
@Data
@Component
@ConfigurationProperties("qywx")
public class WxMpProperties {
    private String corpid;
    private Integer agentId;
    private String secret;
    private String serverUrl;
    private String qywxServerUrl;
    private String proxyServerUrl;

    /**
     * Injected rather than bound; with no accessors, configuration binding never sees it.
     */
    @Resource
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    private RestTemplate restTemplate;
    @Setter(AccessLevel.NONE)
    private String accessToken;
    /**
     * Epoch milliseconds after which the token is fetched again; it is 0 until the first fetch.
     */
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    private long expiresAt;

    public synchronized String getAccessToken() {
        // A failed fetch throws before either field changes, so the next call simply tries again.
        if (accessToken == null || System.currentTimeMillis() >= expiresAt) {
            String url = "https://qyapi.weixin.qq.com/cgi-bin/gettoken?corpid={corpid}&corpsecret={secret}";
            Map<?, ?> body = restTemplate.getForObject(url, Map.class, corpid, secret);
            if (body == null || body.get("access_token") == null) {
                throw new ServiceException("获取access_token失败：" + (body == null ? "" : body.get("errmsg")));
            }
            // With expires_in 7200 the token is kept for (7200 - 60) * 1000 = 7,140,000 ms after
            // this moment.
            accessToken = (String) body.get("access_token");
            // renewed a minute before WeChat lets it lapse
            expiresAt = System.currentTimeMillis() + (((Number) body.get("expires_in")).longValue() - 60) * 1000;
            log.info("获取access_token，有效期{}秒", body.get("expires_in"));
        }
        return accessToken;
    }
}
