/*
 * Receives clue submissions over POST. One endpoint only logs the body and answers with an empty
 * ClueResult. The other forwards a clue that has a phone to the backend in two calls: first it
 * resolves a source id by name, then it adds the clue with that id.
 */
package com.yk.qiyeweixinmp.controller;

import com.yk.qiyeweixinmp.bean.ClueBean;
import com.yk.qiyeweixinmp.bean.ClueResult;
import com.yk.qiyeweixinmp.bean.ResultBean;
import com.yk.qiyeweixinmp.bean.ServerResponseBean;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

@RestController
@RequestMapping(value = "/clue")
public class ClueController {
    private static final Logger log = LoggerFactory.getLogger(ClueController.class);
    @Resource
    private RestTemplate restTemplate;
    @Value("${qywx.serverUrl}")
    private String serverUrl;

    @PostMapping("/receive")
    public ClueResult receive(@RequestBody ClueBean clueBean) {
        log.info("clueBean：{}", clueBean);
        return new ClueResult();
    }

    @PostMapping("/receive2")
    public ResultBean receive(@RequestBody ClueBean clueBean, String type) {
        // A missing type falls back to the fixed label, so the source lookup always receives a
        // name.
        if (type == null) {
            type = "未知";
        }
        ResultBean resultBean = new ResultBean();
        // Only an empty-string phone skips forwarding; a null phone still goes on to the backend
        // calls.
        if (!"".equals(clueBean.getLm_phon())) {
            // serverUrl is used as a format pattern whose %s takes the endpoint name; the appended
            // name parameter takes type.
            String url = String.format(serverUrl + "?name=%s", "ClueSourGetOrAdd.ihtm", type);
            ResultBean forObject = restTemplate.getForObject(url, ResultBean.class);
            url = String.format(serverUrl, "ClueAdd.ihtm");
            // The id returned by the lookup becomes the clue's sour_id, and the phone is copied
            // from lm_phon into phon before the add call.
            clueBean.setSour_id(forObject.getData().getId());
            clueBean.setPhon(clueBean.getLm_phon());
            ServerResponseBean body = restTemplate.postForEntity(url, clueBean, ServerResponseBean.class).getBody();
            log.info("clueBean2：{},结果：{}", clueBean, body);
        }
        // The reply is success whatever the backend returned, since the add call's body is only
        // logged.
        resultBean.setErrcode(0);
        resultBean.setErrmsg("成功");
        return resultBean;
    }

}
