/*
 * Drives the clue, file and tiktok endpoints through MockMvc, with every backend and third-party
 * call checked by the inherited mock server. A call that is made but not expected, or expected but
 * never made, fails the test.
 */
package com.yk.qiyeweixinmp.controller;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;

import com.jayway.jsonpath.JsonPath;
import com.yk.qiyeweixinmp.ServiceTest;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;

class ClueFilesTiktokTest extends ServiceTest {

    @Test
    void clueReceiveIsAcknowledged() throws Exception {
        // No backend call is expected, so this receiver must answer code 0 without making any
        // outgoing call.
        mvc.perform(post("/clue/receive").contentType(MediaType.APPLICATION_JSON).content("{\"name\":\"n\",\"age\":3}"))
                .andExpect(jsonPath("$.code").value(0));
    }

    @Test
    void clueReceive2AddsTheClueUnderItsSource() throws Exception {
        // The type parameter names the clue source, and the id it resolves to, s9, must then
        // appear as sour_id in the ClueAdd body.
        expect(BACKEND + "ClueSourGetOrAdd.ihtm?name=ad", "{\"data\":{\"id\":\"s9\"}}");
        // Only lm_phon is posted, yet phon must equal it too; any other fields in the body are
        // ignored.
        expect(BACKEND + "ClueAdd.ihtm", OK).andExpect(json("{\"sour_id\":\"s9\",\"phon\":\"139\",\"lm_phon\":\"139\"}"));
        mvc.perform(post("/clue/receive2?type=ad").contentType(MediaType.APPLICATION_JSON).content("{\"lm_phon\":\"139\"}"))
                .andExpect(jsonPath("$.errcode").value(0));
        // Rebinding drops the earlier expectations, so any backend call made by the second request
        // fails as unexpected.
        bindServer();
        // no phone: nothing reaches the backend
        mvc.perform(post("/clue/receive2").contentType(MediaType.APPLICATION_JSON).content("{\"name\":\"n\"}"))
                .andExpect(jsonPath("$.errcode").value(0));
    }

    @Test
    void uploadFilesStoresThemAndTheirUrlGoesToTheFileServer() throws Exception {
        // A two-byte PNG upload; the reply lists its original name and a path under /upload/.
        String body = mvc.perform(multipart("/files/uploadFiles").file(new MockMultipartFile("files", "a.png", "image/png", new byte[]{1, 2})))
                .andExpect(jsonPath("$[0].name").value("a.png")).andReturn().getResponse().getContentAsString();
        String path = JsonPath.read(body, "$[0].path");
        // For example, the path /upload/<uuid>.png is read back from files/upload/<uuid>.png in
        // the working directory.
        assertArrayEquals(new byte[]{1, 2}, Files.readAllBytes(Paths.get("files", path)));
        // Fetching that path redirects to the same path on the backend host.
        mvc.perform(get(path)).andExpect(redirectedUrl("http://localhost:8086" + path));
    }

    @Test
    void uploadFiles1PassesThemToTheBackend() throws Exception {
        // The files must reach FileUpload.ihtm as multipart/form-data, and the reply's items come
        // back as the response.
        expect(BACKEND + "FileUpload.ihtm", "{\"data\":{\"items\":[{\"name\":\"a.txt\",\"path\":\"/f/a.txt\"}]}}")
                .andExpect(org.springframework.test.web.client.match.MockRestRequestMatchers.content()
                        .contentTypeCompatibleWith(MediaType.MULTIPART_FORM_DATA));
        mvc.perform(multipart("/files/uploadFiles1").file(new MockMultipartFile("files", "a.txt", "text/plain", "x".getBytes())))
                .andExpect(jsonPath("$[0].path").value("/f/a.txt"));
    }

    @Test
    void accessTokenIsExchangedWithTheAppKey() throws Exception {
        // The code from the query is sent in a JSON body with the configured client_key and the
        // preset grant_type, and the reply's data.access_token is passed through.
        expect("https://open.douyin.com/oauth/access_token/", "{\"data\":{\"access_token\":\"d1\"},\"message\":\"success\"}")
                .andExpect(json("{\"code\":\"c1\",\"client_key\":\"YOUR_CLIENT_KEY\",\"grant_type\":\"authorization_code\"}"));
        mvc.perform(get("/tiktok/accessToken?code=c1")).andExpect(jsonPath("$.data.access_token").value("d1"));
    }

    @Test
    void takeWebhooksAnswersTheChallengeOnlyWhenSigned() throws Exception {
        String event = "{\"event\":\"verify_webhook\",\"from_user_id\":\"f\",\"content\":{\"challenge\":42}}";
        // The signature is the SHA-1 hex of the client secret followed by the raw body; when it
        // matches, content.challenge (42 here) is echoed back as challenge.
        mvc.perform(post("/tiktok/takeWebhooks").content(event)
                        .header("X-Douyin-Signature", DigestUtils.sha1Hex("YOUR_CLIENT_SECRET" + event)))
                .andExpect(jsonPath("$.challenge").value(42));
        // A wrong signature gets an empty body rather than an error.
        mvc.perform(post("/tiktok/takeWebhooks").content(event).header("X-Douyin-Signature", "bad"))
                .andExpect(content().string(""));
    }
}
