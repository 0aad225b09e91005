/*
 * Base for integration tests. Each test gets MockMvc on the full context and a
 * MockRestServiceServer freshly bound to the shared RestTemplate, which is verified afterwards, so
 * an expected outside call that never happens fails the test. A call nobody expected fails at
 * once.
 */
package com.yk.qiyeweixinmp;

import static org.springframework.test.web.client.match.MockRestRequestMatchers.content;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;

import javax.annotation.Resource;

import org.hamcrest.Matchers;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.client.ExpectedCount;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.test.web.client.RequestMatcher;
import org.springframework.test.web.client.ResponseActions;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.client.RestTemplate;

/**
 * The whole service on a random port; its RestTemplate answered by {@link #server}, so what reaches
 * WeChat and the backend is asserted there.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
public abstract class ServiceTest {
    protected static final String BACKEND = "http://localhost:8086/";
    protected static final String QYAPI = "https://qyapi.weixin.qq.com/cgi-bin/";
    /**
     * The smallest backend success reply: stat OK with an empty errMsg.
     */
    protected static final String OK = "{\"stat\":\"OK\",\"errMsg\":\"\"}";

    @Resource
    protected MockMvc mvc;
    @Resource
    private RestTemplate restTemplate;
    protected MockRestServiceServer server;
    protected MockHttpSession session = new MockHttpSession();

    @BeforeEach
    protected void bindServer() {
        // bindTo replaces any earlier mock on the RestTemplate, so calling bindServer again
        // mid-test starts a new set of expectations; ignoreExpectOrder lets them be met in any
        // order.
        server = MockRestServiceServer.bindTo(restTemplate).ignoreExpectOrder(true).build();
        // the access token is fetched once and kept
        server.expect(ExpectedCount.between(0, 1), requestTo(Matchers.startsWith(QYAPI + "gettoken?")))
                .andRespond(withSuccess("{\"errcode\":0,\"access_token\":\"TOKEN\",\"expires_in\":7200}", MediaType.APPLICATION_JSON));
        // Only requests built with .session(session) carry this user; all other requests start
        // with no userid.
        session.setAttribute("userid", "u1");
    }

    @AfterEach
    void verifyServer() {
        server.verify();
    }

    /** A body holding at least what json holds. */
    protected static RequestMatcher json(String json) {
        return content().json(json);
    }

    /** One call to url, answered with json. */
    protected ResponseActions expect(String url, String json) {
        // Each URL is expected exactly once; matchers added to the returned actions still apply
        // even though the response is already set.
        ResponseActions actions = server.expect(requestTo(url));
        actions.andRespond(withSuccess(json, MediaType.APPLICATION_JSON));
        return actions;
    }
}
