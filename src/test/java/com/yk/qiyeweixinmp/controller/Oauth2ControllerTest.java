/*
 * Covers the OAuth2 login flow. It builds the login URLs, then tests the /getuserinfo callback,
 * which turns the code into a user ticket and then user detail, binds the phone and avatar on the
 * backend, stores userid in the session and redirects by type. WeChat and backend calls are
 * answered by the inherited mock, with the token TOKEN from ServiceTest.
 */
package com.yk.qiyeweixinmp.controller;

import static org.hamcrest.Matchers.containsString;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.yk.qiyeweixinmp.ServiceTest;
import com.yk.qiyeweixinmp.util.DESUtil;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.ResultActions;

class Oauth2ControllerTest extends ServiceTest {

    @Test
    void qrConnectBuildsTheLoginUrl() throws Exception {
        // redirectUri is percent-encoded whole, so its own ?c=1 arrives as %3Fc%3D1 inside
        // redirect_uri.
        mvc.perform(get("/qrConnect").param("redirectUri", "http://a/b?c=1"))
                .andExpect(content().string("https://open.work.weixin.qq.com/wwopen/sso/qrConnect?appid=ww0000000000000001"
                        + "&agentid=1000002&redirect_uri=http%3A%2F%2Fa%2Fb%3Fc%3D1&state=1"));
    }

    @Test
    void authorizeComesBackToGetuserinfoWithTheQuery() throws Exception {
        // The whole incoming query goes inside redirect_uri, so WeChat returns to /getuserinfo
        // with type and taskId intact.
        mvc.perform(get("/authorize?type=message&taskId=PAY_7"))
                .andExpect(redirectedUrl("https://open.weixin.qq.com/connect/oauth2/authorize?appid=ww0000000000000001"
                        + "&redirect_uri=http%3A%2F%2Flocalhost%3A8080%2Fgetuserinfo%3Ftype%3Dmessage%26taskId%3DPAY_7"
                        + "&response_type=code&scope=snsapi_privateinfo&agentid=1000002&state=2#wechat_redirect"));
    }

    /**
     * Queues the calls of one login: getuserinfo with code c1, getuserdetail posting ticket t1,
     * and StafBind.ihtm only when a mobile is given. mobile is raw JSON, so it is either a quoted
     * string or null.
     */
    private ResultActions login(String type, String mobile, MockHttpSession session) throws Exception {
        expect(QYAPI + "user/getuserinfo?access_token=TOKEN&code=c1", "{\"errcode\":0,\"user_ticket\":\"t1\"}");
        expect(QYAPI + "user/getuserdetail?access_token=TOKEN",
                "{\"errcode\":0,\"userid\":\"alice\",\"mobile\":" + mobile + ",\"avatar\":\"http://img\"}")
                .andExpect(json("{\"user_ticket\":\"t1\"}"));
        if (mobile != null) {
            expect(BACKEND + "StafBind.ihtm", OK)
                    .andExpect(json("{\"user_id\":\"alice\",\"phon\":\"13800000000\",\"img\":\"http://img\"}"));
        }
        return mvc.perform(get("/getuserinfo?code=c1&type=" + type).session(session));
    }

    @Test
    void getuserinfoBindsTheUserAndRedirectsToTheServer() throws Exception {
        MockHttpSession session = new MockHttpSession();
        // The server type also checks the user with StafChec.ihtm before redirecting to ./.
        expect(BACKEND + "StafChec.ihtm?user_id=alice", OK);
        login("server", "\"13800000000\"", session).andExpect(redirectedUrl("./"));
        assertEquals("alice", session.getAttribute("userid"));
        // getSessionUser returns the session's userid as data.
        mvc.perform(get("/getSessionUser").session(session)).andExpect(jsonPath("$.data").value("alice"));
    }

    @Test
    void getuserinfoRedirectsWhereTheTypeSays() throws Exception {
        login("serverHome", "\"13800000000\"", new MockHttpSession())
                .andExpect(redirectedUrl("http://localhost:8086/Auth.ihtm?user_id=" + DESUtil.encrypt("alice")));
        bindServer();
        login("busiList", "\"13800000000\"", new MockHttpSession()).andExpect(redirectedUrl("http://localhost:8080/#/busiList"));
        bindServer();
        expect(BACKEND + "StafChec.ihtm?user_id=alice", "{\"stat\":\"ERR\",\"errMsg\":\"not bound\"}");
        // A StafChec reply with stat ERR gives status 201 and a body containing its errMsg.
        login("server", "\"13800000000\"", new MockHttpSession()).andExpect(status().is(201))
                .andExpect(content().string(containsString("not bound")));
        bindServer();
        // An unrecognised type answers 501.
        login("other", "\"13800000000\"", new MockHttpSession()).andExpect(status().is(501));
    }

    @Test
    void getuserinfoMessageOpensTheBillOfTheTask() throws Exception {
        expect(QYAPI + "user/getuserinfo?access_token=TOKEN&code=c1", "{\"errcode\":0,\"user_ticket\":\"t1\"}");
        expect(QYAPI + "user/getuserdetail?access_token=TOKEN", "{\"errcode\":0,\"userid\":\"alice\",\"mobile\":\"1\"}");
        expect(BACKEND + "StafBind.ihtm", OK);
        // taskId LOANOUT_9 must open the loanOutPage route with id 9; no session is passed here.
        mvc.perform(get("/getuserinfo?code=c1&type=message&taskId=LOANOUT_9"))
                .andExpect(redirectedUrl("http://localhost:8080/#/loanOutPage?id=9"));
    }

    @Test
    void getuserinfoAnswersWeChatErrorsAndAMissingMobile() throws Exception {
        expect(QYAPI + "user/getuserinfo?access_token=TOKEN&code=bad", "{\"errcode\":40029,\"errmsg\":\"invalid code\"}");
        // A WeChat errcode stops the flow at the first call, with status 200 and errmsg in the
        // body.
        mvc.perform(get("/getuserinfo?code=bad&type=server"))
                .andExpect(status().isOk()).andExpect(content().string(containsString("invalid code")));
        bindServer();
        MockHttpSession session = new MockHttpSession();
        // A null mobile gives status 505, makes no StafBind call and leaves no userid in the
        // session.
        login("server", null, session).andExpect(status().is(505));
        assertEquals(null, session.getAttribute("userid"));
    }

    @Test
    void getSessionUserWithoutLoginAnswersTheMessage() throws Exception {
        // Without a session userid, the interceptor's message comes back in a code-500 Result.
        mvc.perform(get("/getSessionUser")).andExpect(jsonPath("$.code").value(500))
                .andExpect(jsonPath("$.msg").value("获取用户userid有误,请重新点击工作台"));
    }

    @Test
    void verifyFileAnswersItsName() throws Exception {
        // The part of the file name between WW_verify_ and .txt is echoed back as the body.
        mvc.perform(get("/WW_verify_abc123.txt")).andExpect(content().string("abc123"));
    }
}
