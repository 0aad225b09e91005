/*
 * Checks the bill, approval and choice-list pages under /page. Each request must reach the
 * matching backend .ihtm page with the session's user_id u1 in place of any user_id the caller
 * sends. Depending on the endpoint it goes as a query, a form or JSON. Also covered are the login
 * check that turns away requests without a session user, the bill detail pages that are served
 * only to a WeChat User-Agent, and the WeChat Work external-contact lookup. Each test queues the
 * backend calls it expects with expect, then issues the MockMvc requests that should make them.
 */
package com.yk.qiyeweixinmp.controller;

import static org.springframework.test.web.client.match.MockRestRequestMatchers.content;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.yk.qiyeweixinmp.ServiceTest;

import java.net.URI;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;

class PageQueryControllerTest extends ServiceTest {
    /**
     * A User-Agent carrying wxwork and MicroMessenger markers, which the bill detail pages accept,
     * while the plain browser agent in billDetailOnlyInsideWeChat is refused.
     */
    private static final String WX_BROWSER = "Mozilla/5.0 wxwork/4.1 MicroMessenger/7.0.1";

    @Test
    void loginInterceptorRefusesASessionWithoutUserid() throws Exception {
        // These requests carry no session. The check therefore fails for /page, /pageCustomer and
        // /pageScrm alike, and the same message comes back in the JSON body.
        for (String path : new String[]{"/page/ftList", "/pageCustomer/estaInfo", "/pageScrm/getServerData?path=A.ihtm"}) {
            mvc.perform(get(path)).andExpect(jsonPath("$.msg").value("获取用户userid有误,请重新点击工作台"));
        }
        // geocoding is let through (and has no handler here)
        mvc.perform(get("/pageCustomer/geocoding")).andExpect(status().isNotFound());
    }

    @Test
    void billReadsCarryTheSessionUserInstead() throws Exception {
        // Each page is reached as /page/get plus its name.
        String[] pages = {"LoanBillInfo", "BusiListForExam", "FinaListForExam", "AdjuInfo", "InvoInfo",
                "IncoInfo", "TranInfo", "ReceInfo", "BillExamNoFlow"};
        for (String page : pages) {
            // The backend URL keeps id and the still-escaped k after user_id=u1 and drops
            // user_id=evil. The reply data echoes the page name, so each request is shown to hit
            // its own page and not just any queued expectation.
            expect(BACKEND + page + ".ihtm?user_id=u1&id=3&k=%E5%BC%A0", "{\"data\":\"" + page + "\"}");
        }
        for (String page : pages) {
            mvc.perform(get(URI.create("/page/get" + page + "?id=3&user_id=evil&k=%E5%BC%A0")).session(session))
                    .andExpect(jsonPath("$.data").value(page));
        }
    }

    @Test
    void curExternalContactComesFromWeChat() throws Exception {
        // The userId parameter goes to the WeChat Work API as external_userid, with the access
        // token (TOKEN here), and the API's reply is passed back.
        expect(QYAPI + "externalcontact/get?access_token=TOKEN&external_userid=wm1", "{\"errcode\":0,\"external_contact\":{\"name\":\"n\"}}");
        mvc.perform(get("/page/getCurExternalContact?userId=wm1").session(session)).andExpect(jsonPath("$.external_contact.name").value("n"));
    }

    @Test
    void billDetailOnlyInsideWeChat() throws Exception {
        // Detail reads go to the backend with id, then user_id=u1; feeBill maps to
        // FeeBillInfo.ihtm.
        expect(BACKEND + "PayBillInfo.ihtm?id=5&user_id=u1", OK);
        expect(BACKEND + "FeeBillInfo.ihtm?id=6&user_id=u1", OK);
        mvc.perform(get("/page/payBillInfo?id=5").session(session).header("User-Agent", WX_BROWSER)).andExpect(jsonPath("$.stat").value("OK"));
        mvc.perform(get("/page/feeBill?id=6").session(session).header("User-Agent", WX_BROWSER)).andExpect(jsonPath("$.stat").value("OK"));
        // The same request with a User-Agent lacking the WeChat markers gets stat ERR, and no
        // third backend call is queued for it.
        mvc.perform(get("/page/feeBill?id=6").session(session).header("User-Agent", "Mozilla/5.0")).andExpect(jsonPath("$.stat").value("ERR"));
    }

    @Test
    void choiceLists() throws Exception {
        // FtList is expected with no query at all, while BaList and TsList get user_id; isList
        // maps to TsList.ihtm.
        expect(BACKEND + "FtList.ihtm", OK);
        expect(BACKEND + "BaList.ihtm?ts_id=2&user_id=u1", OK);
        expect(BACKEND + "TsList.ihtm?user_id=u1", OK);
        for (String path : new String[]{"/page/ftList", "/page/baList?ts_id=2", "/page/isList"}) {
            mvc.perform(get(path).session(session)).andExpect(jsonPath("$.stat").value("OK"));
        }
    }

    @Test
    void billsAreAddedWithTheirAttachments() throws Exception {
        // The backend page is the path with a capital first letter, so billExam posts to
        // BillExam.ihtm.
        String[] paths = {"feeBillAdd", "payBillAdd", "loanBillAdd", "loanBillUpda", "billExam"};
        for (String path : paths) {
            String page = path.substring(0, 1).toUpperCase() + path.substring(1);
            // Each add sends JSON whose acces array lists the uploaded file by its name, a.pdf,
            // next to the form fields and user_id u1.
            expect(BACKEND + page + ".ihtm", OK).andExpect(json("{\"user_id\":\"u1\",\"mark\":\"m\",\"acces\":[{\"name\":\"a.pdf\"}]}"));
        }
        for (String path : paths) {
            // The multipart part is named files, and user_id=evil in the form must not override
            // the session user.
            mvc.perform(multipart("/page/" + path).file(new MockMultipartFile("files", "a.pdf", "application/pdf", new byte[]{1}))
                    .param("mark", "m").param("user_id", "evil").session(session)).andExpect(jsonPath("$.stat").value("OK"));
        }
    }

    @Test
    void billsAreEdited() throws Exception {
        // Edits arrive as JSON and go on as JSON with nested items kept and user_id u1 added.
        expect(BACKEND + "FeeBillUpda.ihtm", OK).andExpect(json("{\"user_id\":\"u1\",\"bill_id\":\"b1\",\"items\":[{\"cost\":\"9\"}]}"));
        expect(BACKEND + "PayBillUpda.ihtm", OK).andExpect(json("{\"user_id\":\"u1\",\"bill_id\":\"b1\",\"items\":[{\"cost\":\"9\"}]}"));
        for (String path : new String[]{"feeBillUpda", "payBillUpda"}) {
            mvc.perform(post("/page/" + path).session(session)
                    .contentType(MediaType.APPLICATION_JSON).content("{\"bill_id\":\"b1\",\"items\":[{\"cost\":\"9\"}]}"))
                    .andExpect(jsonPath("$.stat").value("OK"));
        }
    }

    @Test
    void pagedChoiceListsArePostedAsForms() throws Exception {
        // Paged choice lists are posted as forms, with star_inde 0, page_size 10 and search_type
        // FEE filled in when not given.
        expect(BACKEND + "BusiListForSele.ihtm", OK).andExpect(content().formDataContains(
                Map.of("user_id", "u1", "search_type", "FEE", "star_inde", "0", "page_size", "10")));
        // A star_inde given by the caller, here 20, replaces the default 0.
        expect(BACKEND + "EstaListForSele.ihtm", OK).andExpect(content().formDataContains(Map.of("star_inde", "20", "page_size", "10")));
        // For this list pay_type is passed on and parse_back 1 is added.
        expect(BACKEND + "CoopListOrPurcListForSele.ihtm", OK).andExpect(content().formDataContains(
                Map.of("pay_type", "PURCHASE", "parse_back", "1", "search_type", "FEE")));
        for (String path : new String[]{"busiListForSele", "estaListForSele?star_inde=20", "coopListOrPurcListForSele?pay_type=PURCHASE"}) {
            mvc.perform(get("/page/" + path).session(session)).andExpect(jsonPath("$.stat").value("OK"));
        }
    }

    @Test
    void approvalLists() throws Exception {
        for (String page : new String[]{"ExamSubmList", "ExamWaitList", "ExamCompList"}) {
            // Approval lists go out as JSON, where star_inde from the query is expected as the
            // number 0.
            expect(BACKEND + page + ".ihtm", OK).andExpect(json("{\"user_id\":\"u1\",\"star_inde\":0}"));
        }
        for (String path : new String[]{"examSubmList", "examWaitList", "examCompList"}) {
            mvc.perform(get("/page/" + path + "?star_inde=0").session(session))
                    .andExpect(jsonPath("$.stat").value("OK"));
        }
    }

    @Test
    void postServerPostsAnyBillPath() throws Exception {
        // postServer posts the whole body to the page named by path, keeps path itself in the JSON
        // and adds user_id u1.
        expect(BACKEND + "LoanBillAdd.ihtm", OK).andExpect(json("{\"user_id\":\"u1\",\"cost\":\"5\",\"path\":\"LoanBillAdd.ihtm\"}"));
        mvc.perform(post("/page/postServer").session(session).contentType(MediaType.APPLICATION_JSON)
                .content("{\"path\":\"LoanBillAdd.ihtm\",\"cost\":\"5\"}")).andExpect(jsonPath("$.stat").value("OK"));
    }
}
