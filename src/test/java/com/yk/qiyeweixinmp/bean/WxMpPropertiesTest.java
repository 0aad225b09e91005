/*
 * Tests WxMpProperties outside Spring: a plain instance with corpid and secret set and a
 * RestTemplate put into its private field. The strict mock expects exactly two gettoken calls in
 * order. The error reply must throw with WeChat's errmsg and cache nothing, the second reply must
 * be cached, and a third request would fail as unexpected.
 */
package com.yk.qiyeweixinmp.bean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;

import com.yk.qiyeweixinmp.exception.ServiceException;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.web.client.RestTemplate;

class WxMpPropertiesTest {

    @Test
    void accessTokenIsFetchedOnceAndARefusalIsReported() {
        RestTemplate restTemplate = new RestTemplate();
        MockRestServiceServer server = MockRestServiceServer.bindTo(restTemplate).build();
        // The template variables must expand to exactly this URL for the mock to match it.
        String url = "https://qyapi.weixin.qq.com/cgi-bin/gettoken?corpid=c1&corpsecret=s1";
        server.expect(requestTo(url)).andRespond(withSuccess("{\"errcode\":40001,\"errmsg\":\"invalid credential\"}", MediaType.APPLICATION_JSON));
        server.expect(requestTo(url)).andRespond(withSuccess("{\"errcode\":0,\"access_token\":\"T1\",\"expires_in\":7200}", MediaType.APPLICATION_JSON));
        WxMpProperties properties = new WxMpProperties();
        properties.setCorpid("c1");
        properties.setSecret("s1");
        // restTemplate has no setter, so the test writes the private field directly.
        ReflectionTestUtils.setField(properties, "restTemplate", restTemplate);

        assertEquals("获取access_token失败：invalid credential", assertThrows(ServiceException.class, properties::getAccessToken).getMessage());
        assertEquals("T1", properties.getAccessToken());
        assertEquals("T1", properties.getAccessToken());
        server.verify();
    }
}
