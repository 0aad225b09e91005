/*
 * Checks that the customer and SCRM pages relay each request to the backend's .ihtm pages, or to
 * the WeChat Work message API, with the session's user_id put in whatever the caller sent. In
 * every expectation that user is u1. Each test first queues the outbound calls with expect, each
 * with its canned reply and a check on its query, form or JSON body. It then drives the
 * controllers through MockMvc with the shared session and reads stat, msgid or msg from the
 * answer. The SCRM tests also show that getServerData, postServerData and postServer reach
 * whatever backend page the path field names.
 */
package com.yk.qiyeweixinmp.controller;

import static org.hamcrest.Matchers.endsWith;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.content;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.yk.qiyeweixinmp.ServiceTest;

import java.net.URI;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.http.client.MockClientHttpRequest;
import org.springframework.test.web.client.match.MockRestRequestMatchers;

class PageCustomerScrmTest extends ServiceTest {

    @Test
    void customerReadsCarryTheSessionUser() throws Exception {
        // Backend page names; the controller path is the same name with its first letter lowered,
        // so EstaInfoByLm is called as /pageCustomer/estaInfoByLm.
        String[] pages = {"EstaInfoByLm", "EstaInfo", "QuotInfo", "BusiInfo", "EstaMngList", "LabeList"};
        for (String page : pages) {
            // The expected URL puts user_id=u1 ahead of the caller's esta_id and q, and keeps
            // %E5%BC%A0 encoded exactly once.
            expect(BACKEND + page + ".ihtm?user_id=u1&esta_id=7&q=%E5%BC%A0", OK);
        }
        // The requests are built from a URI rather than a template string, because the builder
        // would encode a template string again and turn each % into %25.
        for (String page : pages) {
            // an escaped value reaches the backend as it came
            mvc.perform(get(URI.create("/pageCustomer/" + page.substring(0, 1).toLowerCase() + page.substring(1) + "?esta_id=7&q=%E5%BC%A0")).session(session))
                    .andExpect(jsonPath("$.stat").value("OK"));
        }
    }

    @Test
    void estaBindSharesTheCustomerAsAForm() throws Exception {
        // The client sends JSON, but EstaBind must be posted as a form holding the session user
        // plus the fields that were given.
        expect(BACKEND + "EstaBind.ihtm", OK).andExpect(content().formDataContains(Map.of("user_id", "u1", "to_uid", "bob", "estName", "E")))
                // fields not given are not sent
                .andExpect(request -> assertFalse(((MockClientHttpRequest) request).getBodyAsString().contains("lm_uid")));
        mvc.perform(post("/pageCustomer/estaBind").session(session).contentType(MediaType.APPLICATION_JSON)
                .content("{\"to_uid\":\"bob\",\"estName\":\"E\"}")).andExpect(jsonPath("$.stat").value("OK"));
    }

    @Test
    void sendEstaBindBeanSendsTheCardAndRecallsTheUnansweredOne() throws Exception {
        // nanoTime makes the contact id unique, so the second send below finds only the card this
        // test sent as unanswered.
        String lmUid = "lm" + System.nanoTime();
        String request = "{\"to_uid\":\"boss\",\"lm_uid\":\"" + lmUid + "\",\"estName\":\"E\",\"stafName\":\"S\"}";
        // The first send must produce a button_interaction card to boss for agent 1000002, titled
        // with estName, with buttons keyed 2 then 1. Its task_id ends in @ plus the contact id,
        // the suffix the card event in WxPortalControllerTest carries back.
        expect(QYAPI + "message/send?access_token=TOKEN", "{\"errcode\":0,\"msgid\":\"m1\",\"response_code\":\"r1\"}")
                .andExpect(json("{\"touser\":\"boss\",\"msgtype\":\"template_card\",\"agentid\":1000002,\"template_card\":"
                        + "{\"card_type\":\"button_interaction\",\"main_title\":{\"title\":\"E\"},\"button_list\":[{\"key\":\"2\"},{\"key\":\"1\"}]}}"))
                .andExpect(MockRestRequestMatchers.jsonPath("$.template_card.task_id", endsWith("@" + lmUid)));
        mvc.perform(post("/pageCustomer/sendEstaBindBean").session(session).contentType(MediaType.APPLICATION_JSON).content(request))
                .andExpect(jsonPath("$.msgid").value("m1"));
        bindServer();
        // A second send for the same contact makes two calls: it sends a new card (m2) and recalls
        // m1, which is still unanswered, with a recall body naming only that msgid.
        expect(QYAPI + "message/send?access_token=TOKEN", "{\"errcode\":0,\"msgid\":\"m2\",\"response_code\":\"r2\"}");
        expect(QYAPI + "message/recall?access_token=TOKEN", "{\"errcode\":0}").andExpect(json("{\"msgid\":\"m1\"}"));
        // The answer carries the new msgid, not the recalled one.
        mvc.perform(post("/pageCustomer/sendEstaBindBean").session(session).contentType(MediaType.APPLICATION_JSON).content(request))
                .andExpect(jsonPath("$.msgid").value("m2"));
        // a contact id that names another folder is refused before anything is sent
        mvc.perform(post("/pageCustomer/sendEstaBindBean").session(session).contentType(MediaType.APPLICATION_JSON)
                .content("{\"to_uid\":\"boss\",\"lm_uid\":\"../x\"}")).andExpect(jsonPath("$.msg").value("联系人编号有误"));
    }

    @Test
    void customerExtrasAndChatRecords() throws Exception {
        expect(BACKEND + "EstaRela.ihtm", OK).andExpect(content().formDataContains(Map.of("user_id", "u1", "esta_id", "7")));
        // Both extras are posted as forms, and EstaCommList keeps the caller's page_size 5.
        expect(BACKEND + "EstaCommList.ihtm", OK).andExpect(content().formDataContains(Map.of("user_id", "u1", "esta_id", "7", "page_size", "5")));
        // The user_id=u2 in the second path must not reach the backend, because the expectation
        // above wants u1.
        for (String path : new String[]{"estaRela?esta_id=7", "estaCommList?esta_id=7&page_size=5&user_id=u2"}) {
            mvc.perform(get("/pageCustomer/" + path).session(session)).andExpect(jsonPath("$.stat").value("OK"));
        }
    }

    @Test
    void customerEditsCarryTheSessionUser() throws Exception {
        // Each edit page gets JSON with user_id u1 added; each expectation names only the fields
        // that page must receive.
        expect(BACKEND + "EstaLmUpda.ihtm", OK).andExpect(json("{\"user_id\":\"u1\",\"esta_id\":\"7\",\"lm_name\":\"L\"}"));
        expect(BACKEND + "EstaAdd.ihtm", OK).andExpect(json("{\"user_id\":\"u1\",\"clie_name\":\"C\"}"));
        expect(BACKEND + "EstaLabeUpda.ihtm", OK).andExpect(json("{\"user_id\":\"u1\",\"tag_id_str\":\"t1,t2\"}"));
        expect(BACKEND + "EstaUpdaMng.ihtm", OK).andExpect(json("{\"user_id\":\"u1\",\"mng_id\":\"m\"}"));
        // One body serves all four edit paths.
        String body = "{\"esta_id\":\"7\",\"lm_name\":\"L\",\"clie_name\":\"C\",\"tag_id_str\":\"t1,t2\",\"mng_id\":\"m\"}";
        for (String path : new String[]{"estaLmUpda", "estaAdd", "estaLabeUpda", "estaUpdaMng"}) {
            mvc.perform(post("/pageCustomer/" + path).session(session).contentType(MediaType.APPLICATION_JSON).content(body))
                    .andExpect(jsonPath("$.stat").value("OK"));
        }
    }

    @Test
    void customerListIsPaged() throws Exception {
        // The form fills in star_inde 0 and page_size 10, which the request leaves out, and passes
        // search_type on.
        expect(BACKEND + "EstaListForSele.ihtm", OK).andExpect(content().formDataContains(
                Map.of("user_id", "u1", "ts_id", "", "star_inde", "0", "page_size", "10", "search_type", "k")));
        mvc.perform(get("/pageCustomer/estaListForSele?search_type=k&ts_id=9").session(session)).andExpect(jsonPath("$.stat").value("OK"));
    }

    @Test
    void estaCommAddPostsTheComment() throws Exception {
        // estaCommAdd takes multipart form fields but posts them on as JSON with the session user.
        expect(BACKEND + "EstaCommAdd.ihtm", OK).andExpect(json("{\"user_id\":\"u1\",\"esta_id\":\"7\",\"cont\":\"hi\"}"));
        mvc.perform(multipart("/pageCustomer/estaCommAdd").param("esta_id", "7").param("cont", "hi").session(session))
                .andExpect(jsonPath("$.stat").value("OK"));
    }

    @Test
    void scrmPassesAnyPathWithTheSessionUser() throws Exception {
        // For getServerData the backend page comes from the path parameter. The query keeps that
        // parameter after user_id=u1 and drops the caller's user_id=evil.
        expect(BACKEND + "SalePoolList.ihtm?user_id=u1&path=SalePoolList.ihtm&type=%E5%BC%A0", OK);
        // postServerData sends the remaining fields as a form while postServer sends them as JSON,
        // both with user_id u1.
        expect(BACKEND + "SalePoolAdd.ihtm", OK).andExpect(content().formDataContains(Map.of("user_id", "u1", "mark", "m")));
        expect(BACKEND + "SalePoolUpda.ihtm", OK).andExpect(json("{\"user_id\":\"u1\",\"mark\":\"m\"}"));
        mvc.perform(get(URI.create("/pageScrm/getServerData?path=SalePoolList.ihtm&type=%E5%BC%A0&user_id=evil")).session(session))
                .andExpect(jsonPath("$.stat").value("OK"));
        // a path with a query of its own would put its user_id first
        mvc.perform(get(URI.create("/pageScrm/getServerData?path=SalePoolList.ihtm%3Fuser_id%3Devil")).session(session))
                .andExpect(jsonPath("$.msg").value("path有误"));
        mvc.perform(post("/pageScrm/postServerData").session(session).contentType(MediaType.APPLICATION_JSON)
                .content("{\"path\":\"SalePoolAdd.ihtm\",\"mark\":\"m\"}")).andExpect(jsonPath("$.stat").value("OK"));
        mvc.perform(post("/pageScrm/postServer").session(session).contentType(MediaType.APPLICATION_JSON)
                .content("{\"path\":\"SalePoolUpda.ihtm\",\"mark\":\"m\"}")).andExpect(jsonPath("$.stat").value("OK"));
    }
}
