/*
 * Runs the enterprise WeChat sign-in flow. authorize redirects the browser to the OAuth page, with
 * a callback to getuserinfo that carries the original query string, so type comes back unchanged.
 * getuserinfo trades the code for a user ticket, then trades the ticket for the user's detail. It
 * binds the employee at the backend and stores the userid in the session, and redirectByType then
 * picks the destination. getSessionUser later reads that session value, and qrConnect separately
 * builds the QR login URL.
 */
package com.yk.qiyeweixinmp.controller;

import com.yk.qiyeweixinmp.bean.ServerResponseBean;
import com.yk.qiyeweixinmp.bean.StafBind;
import com.yk.qiyeweixinmp.bean.TicketBean;
import com.yk.qiyeweixinmp.bean.Userdetail;
import com.yk.qiyeweixinmp.bean.Userinfo;
import com.yk.qiyeweixinmp.bean.WxMpProperties;
import com.yk.qiyeweixinmp.exception.ServiceException;
import com.yk.qiyeweixinmp.result.Result;
import com.yk.qiyeweixinmp.util.DESUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.HtmlUtils;

@RestController
@CrossOrigin(origins = "*", maxAge = 3600)
public class Oauth2Controller {
    private static final Logger log = LoggerFactory.getLogger(Oauth2Controller.class);
    @Resource
    private RestTemplate restTemplate;
    @Resource
    private WxMpProperties wxMpProperties;
    @Value("${qywx.serverUrl}")
    private String serverUrl;

    /**
     * 构造独立窗口登录二维码
     */
    @GetMapping("/qrConnect")
    public String qrConnect(@RequestParam String redirectUri) {
        // The target is encoded before formatting, so its own query characters stay inside the
        // redirect_uri value.
        redirectUri = URLEncoder.encode(redirectUri, StandardCharsets.UTF_8);
        String url = "https://open.work.weixin.qq.com/wwopen/sso/qrConnect?appid=%s&agentid=%s&redirect_uri=%s&state=1";
        url = String.format(url, wxMpProperties.getCorpid(), wxMpProperties.getAgentId(), redirectUri);
        log.info("构造独立窗口登录二维码  redirectUri：{}； url:{}", redirectUri, url);
        return url;
    }

    //获取验证码
    @GetMapping("/authorize")
    public void authorize(HttpServletResponse response, HttpServletRequest request) throws Exception {
        // The whole incoming query string is passed through, so parameters such as type and taskId
        // reach getuserinfo and redirectByType.
        String redirectUri = wxMpProperties.getQywxServerUrl() + "/getuserinfo?" + request.getQueryString();
        String url = "https://open.weixin.qq.com/connect/oauth2/authorize?appid=%s&redirect_uri=%s&response_type=code&scope=snsapi_privateinfo&agentid=%s&state=2#wechat_redirect";
        url = String.format(url, wxMpProperties.getCorpid(), URLEncoder.encode(redirectUri, StandardCharsets.UTF_8), wxMpProperties.getAgentId());
        log.info("redirectUri：{}； url:{},QueryString：{}", redirectUri, url,request.getQueryString());
        response.sendRedirect(url);
    }

    //获取微信用户信息
    @GetMapping("/getuserinfo")
    public void getuserinfo(@RequestParam String code, @RequestParam String type, HttpServletResponse response, HttpServletRequest request) throws IOException {
        String url = "https://qyapi.weixin.qq.com/cgi-bin/user/getuserinfo?access_token=%s&code=%s";
        url = String.format(url, wxMpProperties.getAccessToken(), code);
        Userinfo userinfo = restTemplate.getForObject(url, Userinfo.class);
        log.info("code：{}；userinfo：{},type：{}", code, userinfo, type);
        response.setContentType("text/html;charset=utf-8");
        // A nonzero errcode ends the flow with status 200 and the remote message, so no ticket is
        // requested.
        if (userinfo.getErrcode() != 0) {
            response.setStatus(200);
            response.getWriter().println("连接超时，请关闭窗口重新点击访问<br/><br/>");
            response.getWriter().println(userinfo.getErrmsg());
            response.getWriter().close();
            return;
        }

        TicketBean ticket = new TicketBean();
        // The user_ticket from the first call is what the detail request below sends, so the two
        // calls must run in this order.
        ticket.setUser_ticket(userinfo.getUser_ticket());
        url = "https://qyapi.weixin.qq.com/cgi-bin/user/getuserdetail?access_token=%s";
        url = String.format(url, wxMpProperties.getAccessToken());
        Userdetail userdetail = restTemplate.postForObject(url, ticket, Userdetail.class);
        log.info("获取访问用户敏感信息：{}", userdetail);

        if (userdetail.getErrcode() != 0) {
            response.setStatus(200);
            response.getWriter().println(userdetail.getErrmsg());
            response.getWriter().close();
            return;
        }
        // Both a real null and the literal text null count as a missing mobile and end the flow
        // with status 505.
        if ("null".equals(userdetail.getMobile()) || userdetail.getMobile() == null) {
            response.setStatus(505);
            response.getWriter().println("获取手机号码失败，请在企业微信允许");
            response.getWriter().close();
            return;
        }
        StafBind stafBind = new StafBind();
        stafBind.setImg(userdetail.getAvatar());
        stafBind.setUser_id(userdetail.getUserid());
        stafBind.setPhon(userdetail.getMobile());
        url = String.format(serverUrl, "StafBind.ihtm");
        // The binding is posted before the userid check below, and its reply is only logged, so a
        // failed bind does not stop the login.
        ServerResponseBean body = restTemplate.postForEntity(url, stafBind, ServerResponseBean.class).getBody();
        log.info("员工绑定:,请求数据:{},body:{}", stafBind, body);

        if (userdetail.getUserid() == null) {
            response.setStatus(200);
            response.getWriter().println("获取用户失败，请在企业微信使用");
            response.getWriter().close();
            return;
        }
        // getSessionUser reads this session attribute; without it, that endpoint throws
        // ServiceException.
        request.getSession().setAttribute("userid", userdetail.getUserid());
        redirectByType(type, response, request, userdetail.getUserid());
    }

    /**
     * Chooses where the login lands by type. Two types go to in-app hash routes and one to a
     * relative customer page. Two go to server pages, using an encrypted or a checked userid, and
     * one goes to a task page; anything else gets a 501 reply.
     */
    private void redirectByType(String type, HttpServletResponse response, HttpServletRequest request, String userid) throws IOException {
        response.setContentType("text/html;charset=utf-8");
        if ("busiList".equals(type)) {
            String url = wxMpProperties.getQywxServerUrl() + "/#/busiList";
            response.sendRedirect(url);
        } else if ("finaList".equals(type)) {
            String url = wxMpProperties.getQywxServerUrl() + "/#/finaList";
            response.sendRedirect(url);
        } else if ("customer".equals(type)) {
            String url = "./customer/customer.html";
            response.sendRedirect(url);
        } else if ("serverHome".equals(type)) {
            // Here the userid reaches Auth.ihtm only after DESUtil.encrypt, while the server
            // branch sends it unencrypted to StafChec.
            String url = String.format(wxMpProperties.getProxyServerUrl(), "Auth.ihtm?user_id=" + DESUtil.encrypt(userid));
            log.info("url：{}", url);
            response.sendRedirect(url);
        } else if ("server".equals(type)) {
            String url = String.format(wxMpProperties.getServerUrl(), "StafChec.ihtm?user_id=" + userid);
            ServerResponseBean errBean = restTemplate.getForObject(url, ServerResponseBean.class);
            log.info("serverResponseBean：{}", errBean);
            // Only a stat of exactly OK lets the user through; any other reply shows its errMsg
            // with status 201.
            if ("OK".equals(errBean.getStat())) {
                url = "./";
                response.sendRedirect(url);
            } else {
                response.setStatus(201);
                response.getWriter().println(" <meta name=\"viewport\" content=\"width=device-width,initial-scale=1,user-scalable=0\"><center>");
                response.getWriter().println(errBean.getErrMsg());
                response.getWriter().close();
            }
        } else if ("message".equals(type)) {
            // A missing taskId becomes empty text, which splits into one part and so falls into
            // the error branch.
            String taskId = Objects.toString(request.getParameter("taskId"), "");
            // taskId has the form PREFIX_id. For example, PAY_42 splits into PAY and 42 and
            // redirects to the PAY route with id=42; any part after the second is ignored.
            String[] s = taskId.split("_");
            if (s.length < 2) {
                // The bad value is HTML-escaped before it is echoed into the page.
                response.getWriter().println("url有误" + HtmlUtils.htmlEscape(taskId));
                response.getWriter().close();
                return;
            }
            String url = wxMpProperties.getQywxServerUrl();
            if ("PAY".equals(s[0])) {
                url = url + "/#/PAY?id=" + s[1];
            } else if ("FEE".equals(s[0])) {
                url = url + "/#/FEE?id=" + s[1];
            } else if ("LOANIN".equals(s[0])) {
                url = url + "/#/loanInPage?id=" + s[1];
            } else if ("LOANOUT".equals(s[0])) {
                url = url + "/#/loanOutPage?id=" + s[1];
            }
            // An unknown prefix still redirects, to the bare qywx server URL.
            response.sendRedirect(url);
        } else {
            // Unknown or missing types get status 501 and a plain error text.
            response.setStatus(501);
            response.setHeader("viewport", "width=device-width, initial-scale=1.0, maximum-scale=1.0, minimum-scale=1.0, viewport-fit=cover");
            response.getWriter().println("非法请求");
            response.getWriter().close();
        }
    }

    //获取会话中的用户userid
    @GetMapping("/getSessionUser")
    public Result getUser(HttpServletRequest request) {
        // Within this class, the value is set only by a getuserinfo run in the same session that
        // reaches the redirect step.
        String userid = (String) request.getSession().getAttribute("userid");
        if (userid == null) {
            throw new ServiceException("获取用户userid有误,请重新点击工作台");
        }
        return Result.ok(userid);
    }
}
