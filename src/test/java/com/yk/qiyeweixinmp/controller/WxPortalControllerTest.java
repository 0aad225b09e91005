/*
 * Drives the WeChat Work callback endpoints as WeChat would. Events are built as XML, encrypted
 * and signed with the WeChatStandIn helpers, and posted to /customProcessMsg or /externalcontact,
 * each with its own token and AES key. Tests then check the calls the service makes in response:
 * tag lookups and LabeChan updates, EstaBindExam on an approved bind, BillExam, replies through
 * the service's own /message endpoints, and pushes to a customer's WebSocket. URL verification,
 * signature refusal and the two /message endpoints are checked too. answerApply first sends the
 * bind card through /pageCustomer/sendEstaBindBean, so the answer posted afterwards refers to a
 * card the service has sent.
 */
package com.yk.qiyeweixinmp.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.qq.weixin.mp.aes.AesException;
import com.yk.qiyeweixinmp.ServiceTest;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.handler.TextWebSocketHandler;
import standin.WeChatStandIn;

class WxPortalControllerTest extends ServiceTest {
    /**
     * The service's own base URL; replies to an answered apply are expected as HTTP calls to its
     * /message endpoints, not as direct WeChat API calls.
     */
    private static final String SERVICE = "http://localhost:8080/message/";

    /**
     * Read from the same configuration the service uses, so events built here verify and decrypt
     * with its keys; the application pair serves /customProcessMsg and the externalcontact pair
     * serves /externalcontact.
     */
    @Value("${qywx.corpid}")
    private String corpid;
    @Value("${application.token}")
    private String token;
    @Value("${application.encodingAESKey}")
    private String aesKey;
    @Value("${externalcontact.token}")
    private String eToken;
    @Value("${externalcontact.encodingAESKey}")
    private String eAesKey;
    /**
     * The real port of the running server, needed for the WebSocket connection that MockMvc cannot
     * carry.
     */
    @LocalServerPort
    private int port;

    /** The event posted to path as WeChat posts it: fields in CDATA, encrypted and signed. */
    private ResultActions callback(String path, String fields) throws Exception {
        // Only /externalcontact uses the external-contact token and key; every other path gets the
        // application pair.
        boolean contact = path.equals("/externalcontact");
        // The regex wraps each simple element's text in CDATA, so <Id>t1</Id> becomes
        // <Id><![CDATA[t1]]></Id>, before the whole XML is encrypted for the corp id.
        String encrypt = WeChatStandIn.encrypt(contact ? eAesKey : aesKey, corpid, "<xml><ToUserName><![CDATA[" + corpid
                + "]]></ToUserName><MsgType><![CDATA[event]]></MsgType>" + fields.replaceAll("<(\\w+)>([^<]*)</", "<$1><![CDATA[$2]]></") + "</xml>");
        // The signature covers token, timestamp, nonce and cipher text, so the same timestamp and
        // nonce must be sent as parameters. The body is the XML envelope whose Encrypt field holds
        // the cipher text.
        return mvc.perform(post(path).param("msg_signature", WeChatStandIn.signature(contact ? eToken : token, "1700000000", "n1", encrypt))
                .param("timestamp", "1700000000").param("nonce", "n1").content(WeChatStandIn.envelope(corpid, encrypt)));
    }

    @Test
    void urlVerificationAnswersTheEchostrAndRefusesAWrongSignature() throws Exception {
        // echostr is encrypted like an event, and the endpoint must answer with the plain text,
        // here echo-1.
        String echo = WeChatStandIn.encrypt(aesKey, corpid, "echo-1");
        String signature = WeChatStandIn.signature(token, "1", "n", echo);
        mvc.perform(get("/customProcessMsg").param("msg_signature", signature).param("timestamp", "1").param("nonce", "n")
                .param("echostr", echo)).andExpect(content().string("echo-1"));
        String contactEcho = WeChatStandIn.encrypt(eAesKey, corpid, "echo-2");
        mvc.perform(get("/externalcontact").param("msg_signature", WeChatStandIn.signature(eToken, "1", "n", contactEcho))
                .param("timestamp", "1").param("nonce", "n").param("echostr", contactEcho))
                .andExpect(content().string("echo-2"));
        // Sending timestamp 2 against a signature made with 1 breaks the check, and MockMvc
        // rethrows the handler's AesException wrapped as the cause.
        Exception e = assertThrows(Exception.class, () -> mvc.perform(get("/customProcessMsg").param("msg_signature", signature)
                .param("timestamp", "2").param("nonce", "n").param("echostr", echo)));
        assertInstanceOf(AesException.class, e.getCause());
        // an event signed with the other callback's token
        String encrypt = WeChatStandIn.encrypt(aesKey, corpid, "<xml></xml>");
        e = assertThrows(Exception.class, () -> mvc.perform(post("/customProcessMsg").param("timestamp", "1").param("nonce", "n")
                .param("msg_signature", WeChatStandIn.signature(eToken, "1", "n", encrypt)).content(WeChatStandIn.envelope(corpid, encrypt))));
        assertInstanceOf(AesException.class, e.getCause());
    }

    @Test
    void tagChangesReachLabeChan() throws Exception {
        // An update of tag t1 makes the service look the tag up by id to learn its group and name,
        // then report TAG_UPDA with group g1 to LabeChan.
        expect(QYAPI + "externalcontact/get_corp_tag_list?access_token=TOKEN",
                "{\"errmsg\":\"ok\",\"tag_group\":[{\"group_id\":\"g1\",\"group_name\":\"G\",\"tag\":[{\"id\":\"t1\",\"name\":\"VIP\"}]}]}")
                .andExpect(json("{\"tag_id\":[\"t1\"]}"));
        expect(BACKEND + "LabeChan.ihtm", OK).andExpect(json("{\"type\":\"TAG_UPDA\",\"grou_id\":\"g1\",\"tag_id\":\"t1\",\"name\":\"VIP\"}"));
        // Deleting a group needs no lookup, and LabeChan gets GROU_DELE with the event's id as
        // grou_id.
        expect(BACKEND + "LabeChan.ihtm", OK).andExpect(json("{\"type\":\"GROU_DELE\",\"grou_id\":\"g2\"}"));
        callback("/customProcessMsg", "<Event>change_external_tag</Event><ChangeType>update</ChangeType><TagType>tag</TagType><Id>t1</Id>")
                .andExpect(status().isOk());
        // The second event comes through /externalcontact, so both callback paths handle tag
        // changes.
        callback("/externalcontact", "<Event>change_external_tag</Event><ChangeType>delete</ChangeType><TagType>tag_group</TagType><Id>g2</Id>")
                .andExpect(status().isOk());
    }

    /**
     * Sends a bind card for lmUid, then posts the approver's answer; event key 1 approves and 2
     * rejects. server.verify() confirms the card went out before the answer's expectations are
     * registered after bindServer.
     */
    private ResultActions answerApply(String lmUid, String eventKey) throws Exception {
        expect(QYAPI + "message/send?access_token=TOKEN", "{\"errcode\":0,\"msgid\":\"m1\",\"response_code\":\"r1\"}");
        mvc.perform(post("/pageCustomer/sendEstaBindBean").session(session).contentType(MediaType.APPLICATION_JSON)
                .content("{\"to_uid\":\"boss\",\"lm_uid\":\"" + lmUid + "\",\"estName\":\"E\",\"name\":\"N\"}"));
        server.verify();
        bindServer();
        if ("1".equals(eventKey)) {
            // Only an approval binds the customer: EstaBindExam gets a form with fr_uid u1 (the
            // asker), to_uid boss and the contact id.
            server.expect(requestTo(BACKEND + "EstaBindExam.ihtm")).andExpect(org.springframework.test.web.client.match.MockRestRequestMatchers
                    .content().formDataContains(Map.of("fr_uid", "u1", "to_uid", "boss", "lm_uid", lmUid))).andRespond(withSuccess());
        }
        // The label that replaces the card's button: 已同意 for key 1, 已驳回 for any other key.
        String msg = "1".equals(eventKey) ? "已同意" : "已驳回";
        // The asker u1 is told through the service's sendMessage, titled with estName. The card is
        // then updated through updateTemplateCard with the response_code r1 returned when it was
        // sent.
        expect(SERVICE + "sendMessage", "{}").andExpect(json("{\"touser\":\"u1\",\"title\":\"E\"}"));
        expect(SERVICE + "updateTemplateCard", "{}").andExpect(json("{\"response_code\":\"r1\",\"button\":{\"replace_name\":\"" + msg + "\"}}"));
        // The TaskId ends in @ plus lmUid, matching the suffix of the task_id on the card that was
        // sent.
        return callback("/customProcessMsg", "<Event>template_card_event</Event><TaskId>apply@77@" + lmUid + "</TaskId><EventKey>" + eventKey + "</EventKey>");
    }

    @Test
    void agreedApplyBindsTheCustomerAndAnswersBothSides() throws Exception {
        answerApply("lm" + System.nanoTime(), "1").andExpect(status().isOk());
    }

    @Test
    void rejectedApplyOnlyAnswersBothSides() throws Exception {
        answerApply("lm" + System.nanoTime(), "2").andExpect(status().isOk());
    }

    @Test
    void billCardReachesBillExam() throws Exception {
        // A bill card's task id, here PAY_5, goes to BillExam as task_id, with event key 2 as stat
        // and FromUserName alice as user_id.
        expect(BACKEND + "BillExam.ihtm", OK).andExpect(json("{\"task_id\":\"PAY_5\",\"stat\":\"2\",\"user_id\":\"alice\"}"));
        callback("/customProcessMsg", "<FromUserName>alice</FromUserName><Event>template_card_event</Event><TaskId>PAY_5</TaskId><EventKey>2</EventKey>")
                .andExpect(status().isOk());
    }

    @Test
    void customerChangeIsPushedToThePagesOfThatCustomer() throws Exception {
        // Pushed messages are collected here so the test thread can wait for one with a timeout.
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        // A real WebSocket client against the running server, opened for customer wm42 by the last
        // path segment.
        WebSocketSession socket = new StandardWebSocketClient().doHandshake(new TextWebSocketHandler() {
            @Override
            protected void handleTextMessage(WebSocketSession session, TextMessage message) {
                received.add(message.getPayload());
            }
        }, "ws://localhost:" + port + "/webSocket/wm42").get(5, TimeUnit.SECONDS);
        // The edit event names external user wm42, and the service must push the change type to
        // pages open for that customer.
        callback("/externalcontact", "<Event>change_external_contact</Event><ChangeType>edit_external_contact</ChangeType>"
                + "<UserID>u1</UserID><ExternalUserID>wm42</ExternalUserID>").andExpect(status().isOk());
        // poll gives null after 5 seconds with nothing received, which fails the assertion.
        assertEquals("edit_external_contact", received.poll(5, TimeUnit.SECONDS));
        socket.close();
    }

    @Test
    void sendMessageSendsATextCard() throws Exception {
        expect(QYAPI + "message/send?access_token=TOKEN", "{\"errcode\":0,\"msgid\":\"m9\"}").andExpect(json("{\"touser\":\"u1\","
                + "\"msgtype\":\"textcard\",\"agentid\":1000002,\"textcard\":{\"title\":\"T\",\"description\":\"D\",\"url\":\"http://localhost:8080\"}}"));
        mvc.perform(post("/message/sendMessage").contentType(MediaType.APPLICATION_JSON)
                .content("{\"touser\":\"u1\",\"title\":\"T\",\"description\":\"D\"}")).andExpect(jsonPath("$.msgid").value("m9"));
    }

    @Test
    void updateTemplateCardReplacesTheButtons() throws Exception {
        // updateTemplateCard adds the agent id to the caller's body and passes WeChat's errcode
        // back.
        expect(QYAPI + "message/update_template_card?access_token=TOKEN", "{\"errcode\":0}")
                .andExpect(json("{\"agentid\":1000002,\"response_code\":\"r1\",\"button\":{\"replace_name\":\"已同意\"}}"));
        mvc.perform(post("/message/updateTemplateCard").contentType(MediaType.APPLICATION_JSON)
                .content("{\"response_code\":\"r1\",\"button\":{\"replace_name\":\"已同意\"}}")).andExpect(jsonPath("$.errcode").value(0));
    }
}
