/*
 * Exposes generic pass-through endpoints under /pageScrm that let the front end name any backend
 * page. GET requests are forwarded with their query string and POST requests with their JSON body,
 * in both cases with user_id taken from the session. Every page name goes through
 * PostUtil.requirePath, and every call needs a session "userid", since getUserid throws
 * ServiceException otherwise. serverUrl is a format pattern whose first %s receives the page name.
 */
package com.yk.qiyeweixinmp.controller;

import com.yk.qiyeweixinmp.bean.RequestBillData;
import com.yk.qiyeweixinmp.bean.ServerResponseBean;
import com.yk.qiyeweixinmp.exception.ServiceException;
import com.yk.qiyeweixinmp.util.PostUtil;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

@RestController
@RequestMapping("/pageScrm")
@CrossOrigin
public class PageScrmQueryController {

    private static final Logger log = LoggerFactory.getLogger(PageScrmQueryController.class);

    @Resource
    private RestTemplate restTemplate;

    @Value("${qywx.serverUrl}")
    private String serverUrl;

    /**
     * Returns the session's "userid" attribute and throws ServiceException when it is missing.
     */
    private static String getUserid(HttpServletRequest request) {
        String userid = (String) request.getSession().getAttribute("userid");
        if (userid == null) {
            throw new ServiceException("获取用户userid有误,请重新点击工作台");
        }
        return userid;
    }

    /**
     * Drops empty pairs and any pair whose URL-decoded, trimmed name is user_id, keeping the rest
     * in order and still encoded; "x=1&user_id=2" becomes "x=1".
     */
    private static String withoutUserId(String queryString) {
        StringBuilder sb = new StringBuilder();
        for (String pair : queryString.split("&")) {
            String name = pair.split("=", 2)[0];
            try {
                name = URLDecoder.decode(name, "UTF-8");
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                // keep the name as given
            }
            if (pair.isEmpty() || "user_id".equals(name.trim())) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(pair);
        }
        return sb.toString();
    }

    /**
     * Unlike PageQueryController.getReturn, this takes the user id from getUserid, so a request
     * without a session fails before any backend call.
     */
    public Object getReturn(HttpServletRequest request, String path) {
        String queryString = request.getQueryString();
        String user_id = getUserid(request);
        if (queryString == null) {
            queryString = "";
        }
        queryString = withoutUserId(queryString);

        // Format arguments fill in order: the page name goes into serverUrl's placeholder, then
        // the session user id, then the filtered query.
        String url = String.format(serverUrl + "?user_id=%s&%s", path, user_id, queryString);
        Object forObject = restTemplate.getForObject(URI.create(url), Object.class);
        log.info("请求：{},结果：{}", url, forObject);
        return forObject;
    }

    /**
     * The path query parameter is itself part of the query string and is not filtered out, so the
     * backend also receives path=... alongside the other parameters.
     */
    @GetMapping("/getServerData")
    public Object getServerData(HttpServletRequest request, String path) {
        return getReturn(request, PostUtil.requirePath(path));
    }

    /**
     * Posts the body converted into a map by PostUtil.obj2Map, whereas postServer below posts the
     * RequestBillData bean itself; both first overwrite user_id with the session value.
     */
    @PostMapping("/postServerData")
    public Object postServerData(HttpServletRequest request, @RequestBody RequestBillData requestData) {
        String url = String.format(serverUrl, PostUtil.requirePath(requestData.getPath()));
        String userid = getUserid(request);
        requestData.setUser_id(userid);
        ServerResponseBean body = restTemplate.postForEntity(url, PostUtil.obj2Map(requestData), ServerResponseBean.class).getBody();
        log.info("请求:{},body:{}", requestData, body);
        return body;
    }
    @PostMapping("/postServer")
    public Object postServer(HttpServletRequest request, @RequestBody RequestBillData requestData) {
        String url = String.format(serverUrl, PostUtil.requirePath(requestData.getPath()));
        String userid = getUserid(request);
        requestData.setUser_id(userid);
        ServerResponseBean body = restTemplate.postForEntity(url, requestData, ServerResponseBean.class).getBody();
        log.info("请求:{},body:{}", requestData, body);
        return body;
    }

}
