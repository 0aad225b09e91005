/*
 * Relays customer-page calls from the front end to a back-end server and to the WeChat Work
 * message API. Most endpoints either forward the caller's query string through getReturn or post a
 * request bean stamped with the session's "userid" to a named ".ihtm" endpoint, then return the
 * server's reply unchanged. The bind-approval path is the exception: sendEstaBindBean persists the
 * request, builds an approval card, sends it through sendButtonInteractionMessage and may recall
 * an earlier card. Every handler that calls getUserid fails with ServiceException when the session
 * carries no userid.
 */
package com.yk.qiyeweixinmp.controller;

import com.alibaba.fastjson.JSON;
import com.yk.qiyeweixinmp.bean.ButtonInteraction;
import com.yk.qiyeweixinmp.bean.ButtonList;
import com.yk.qiyeweixinmp.bean.HorizontalContentList;
import com.yk.qiyeweixinmp.bean.MainTitle;
import com.yk.qiyeweixinmp.bean.MsgidBean;
import com.yk.qiyeweixinmp.bean.ParameterBean;
import com.yk.qiyeweixinmp.bean.ResultBean;
import com.yk.qiyeweixinmp.bean.ServerResponseBean;
import com.yk.qiyeweixinmp.bean.TemplateCard;
import com.yk.qiyeweixinmp.bean.WxMpProperties;
import com.yk.qiyeweixinmp.exception.ServiceException;
import com.yk.qiyeweixinmp.pageBean.ContactsBean;
import com.yk.qiyeweixinmp.pageBean.CustomerBean;
import com.yk.qiyeweixinmp.pageBean.EstaBindBean;
import com.yk.qiyeweixinmp.pageBean.EstaCommBean;
import com.yk.qiyeweixinmp.pageBean.PageQueryBean;
import com.yk.qiyeweixinmp.util.FileUtil;
import com.yk.qiyeweixinmp.util.PostUtil;

import java.net.URI;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.multipart.MultipartFile;

//客户页面
@RestController
@RequestMapping("/pageCustomer")
@CrossOrigin
public class PageCustomerQueryController {

    private static final Logger log = LoggerFactory.getLogger(PageCustomerQueryController.class);

    @Resource
    private RestTemplate restTemplate;

    /**
     * Used as a String.format pattern whose first %s receives the endpoint name, for example
     * "EstaRela.ihtm", so the property must contain exactly that placeholder.
     */
    @Value("${qywx.serverUrl}")
    private String serverUrl;


    /**
     * Reads the user id that an earlier session step must have stored, and throws instead of
     * returning null so no handler sends a request without an owner.
     */
    private static String getUserid(HttpServletRequest request) {
        String userid = (String) request.getSession().getAttribute("userid");
        if (userid == null) {
            throw new ServiceException("获取用户userid有误,请重新点击工作台");
        }
        return userid;
    }

    /**
     * Rejects names containing '/', '\\' or NUL, and the names "." and "..", because the value
     * becomes a file name in FileUtil.writeToFile. A null name is returned unchanged.
     */
    private static String requireFileName(String name) {
        if (name != null && (name.indexOf('/') >= 0 || name.indexOf('\\') >= 0
                || name.indexOf('\0') >= 0 || ".".equals(name) || "..".equals(name))) {
            throw new ServiceException("联系人编号有误");
        }
        return name;
    }

    /**
     * One formatter is shared by all requests; DateTimeFormatter is immutable, so concurrent use
     * needs no locking.
     */
    DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    @Resource
    private WxMpProperties wxMpProperties;

    /**
     * Falls back to "yes" when the property is absent.
     */
    @Value("${system.strParent:yes}")
    String strParent;

    /**
     * Builds a GET URL from serverUrl, the endpoint name, the session user id and the caller's raw
     * query string, then returns whatever JSON the server sends back as a generic Object.
     */
    public Object getReturn(HttpServletRequest request, String path) {
        String queryString = request.getQueryString();
        String user_id = (String) request.getSession().getAttribute("userid");
        // A request without a query string yields null here; using "" keeps the word "null" out of
        // the URL, which then simply ends in "&".
        if (queryString == null) {
            queryString = "";
        }
        String url = String.format(serverUrl + "?user_id=%s&%s", path, user_id, queryString);
        // Passing a URI rather than a String keeps RestTemplate from treating braces as template
        // variables or encoding the already-encoded query string a second time.
        Object forObject = restTemplate.getForObject(URI.create(url), Object.class);
        log.info("请求：{},结果：{}", url, forObject);
        return forObject;
    }

    //客户列表集合
    @GetMapping("/estaInfoByLm")
    public Object estaInfoByLm(HttpServletRequest request) {
        return getReturn(request, "EstaInfoByLm.ihtm");

    }


    //关联共享人
    @PostMapping("/estaBind")
    public Object estaBind(HttpServletRequest request, @RequestBody EstaBindBean estaBind) {
        // The session user overrides any user_id the client put in the body.
        String url = String.format(serverUrl, "EstaBind.ihtm");
        estaBind.setUser_id(getUserid(request));
        // The bean is flattened by PostUtil.obj2Map before posting, unlike estaLmUpda and similar
        // handlers, which post the bean itself.
        ServerResponseBean body = restTemplate
                .postForObject(url, PostUtil.obj2Map(estaBind), ServerResponseBean.class);
        log.info("estaBind:,请求数据:{},body:{}", estaBind, body);
        return body;
    }

    //发送申请关联共享人的审批消息
    @PostMapping("/sendEstaBindBean")
    public Object sendEstaBindBean(HttpServletRequest request, @RequestBody EstaBindBean estaBind) {
        // Saves the bind request under the lm_uid file name, sends an approval card to to_uid, and
        // after a successful send uses the second file's returned buffer to recall an earlier
        // card.
        ButtonInteraction buttonInteraction = new ButtonInteraction();
        estaBind.setFr_uid(getUserid(request));
        // Must run before the write below because lm_uid is used as the file name there and again
        // with the "&resp" suffix.
        requireFileName(estaBind.getLm_uid());
        // Stores the full request, including the session-derived fr_uid set just above, so it can
        // be read back later under the same lm_uid.
        FileUtil.writeToFile(estaBind.getLm_uid(), new JSONObject(estaBind).toString());

        buttonInteraction.setTouser(estaBind.getTo_uid());
        buttonInteraction.setApproval_status("3");
        TemplateCard template_card = new TemplateCard();
        MainTitle main_title = new MainTitle();
        main_title.setTitle(estaBind.getEstName());
        main_title.setDesc("申请关联共享人");
        template_card.setMain_title(main_title);
        List<HorizontalContentList> list = new ArrayList<>();
        list.add(new HorizontalContentList("申请人", estaBind.getStafName()));
        // Dates the card with today's server-local date, for example "2024-05-01".
        list.add(new HorizontalContentList("申请日期", dateFormatter.format(LocalDate.now())));
        template_card.setHorizontal_content_list(list);
        // The id has the form "apply@<0..999999>@<lm_uid>", for example "apply@4217@L9", so the
        // lm_uid can be split back out of a later card callback. The random middle part varies the
        // id between repeated requests for the same contact.
        String taskId = "apply@" + new Random().nextInt(1000000) + "@" + estaBind.getLm_uid();
        template_card.setTask_id(taskId);
        log.info("taskId：{}", taskId);
        buttonInteraction.setTemplate_card(template_card);
        ResultBean body = sendButtonInteractionMessage(buttonInteraction);
        log.info("body：{}", body);
        // An errcode of 0 means WeChat Work accepted the card; any other code skips the save and
        // recall and only logs the failure.
        if (body.getErrcode() == 0) {
            log.info("发送成功{}", body);
            //获取撤回参数
            StringBuffer previousResp = FileUtil.writeToFile(estaBind.getLm_uid() + "&resp", new JSONObject(body).toString());
            if (previousResp.length() > 0) {
                ResultBean result = JSON.parseObject(previousResp.toString(), ResultBean.class);
                MsgidBean msgidBean = new MsgidBean();
                msgidBean.setMsgid(result.getMsgid());
                // Posts that earlier result's msgid to the WeChat Work recall API, so the approver
                // is left with only the newest card. The recall reply is logged but does not
                // change the response.
                String url = "https://qyapi.weixin.qq.com/cgi-bin/message/recall?access_token=%s";
                url = String.format(url, wxMpProperties.getAccessToken());
                Object o = restTemplate.postForObject(url, msgidBean, Object.class);
                log.info("撤回结果:{}", o);
            }
            return body;
        }
        log.info("estaBind:,请求数据:{},body:{}", estaBind, body);
        return body;
    }


    //向服务器发送申批消息点评模板
    public ResultBean sendButtonInteractionMessage(ButtonInteraction buttonInteraction) {
        TemplateCard template_card = buttonInteraction.getTemplate_card();
        List<ButtonList> button_list = new LinkedList<>();
        // The list order, reject first and then agree, fixes the order of the buttons on the card.
        button_list.add(new ButtonList("驳回", 3, "2"));
        button_list.add(new ButtonList("同意", 1, "1"));
        String url = "https://qyapi.weixin.qq.com/cgi-bin/message/send?access_token=%s";
        //获得token
        url = String.format(url, wxMpProperties.getAccessToken());
        // The agent id and token come from WxMpProperties on every send, so each call uses
        // whatever values those properties hold at that moment.
        buttonInteraction.setAgentid(wxMpProperties.getAgentId());
        template_card.setButton_list(button_list);
        ResultBean forObject = restTemplate.postForObject(url, buttonInteraction, ResultBean.class);
        log.info("发送模板{}，发送结果：{}", buttonInteraction, forObject);
        return forObject;
    }

    //客户扩展信息
    @GetMapping("/estaRela")
    public Object estaRela(HttpServletRequest request, PageQueryBean pageQueryBean) {
        // The session user replaces any user_id bound from the query parameters before the request
        // is forwarded.
        pageQueryBean.setUser_id(getUserid(request));
        String url = String.format(serverUrl, "EstaRela.ihtm");
        ServerResponseBean body = restTemplate
                .postForObject(url, PostUtil.obj2Map(pageQueryBean), ServerResponseBean.class);
        log.info("客户扩展信息:,请求数据:{},body:{}", pageQueryBean, body);
        return body;
    }

    //客户信息
    @GetMapping("/estaInfo")
    public Object estaInfo(HttpServletRequest request) {
        return getReturn(request, "EstaInfo.ihtm");

    }

    //报价信息
    @GetMapping("/quotInfo")
    public Object quotInfo(HttpServletRequest request) {
        return getReturn(request, "QuotInfo.ihtm");
    }

    //客户商机列表
    @GetMapping("/busiInfo")
    public Object busiInfo(HttpServletRequest request) {
        return getReturn(request, "BusiInfo.ihtm");
    }

    //查询客户主跟进人与共享人集合
    @GetMapping("/estaMngList")
    public Object estaMngList(HttpServletRequest request) {

        return getReturn(request, "EstaMngList.ihtm");

    }

    //查询客户标签
    @GetMapping("/labeList")
    public Object labeList(HttpServletRequest request) {
        return getReturn(request, "LabeList.ihtm");
    }

    //客户聊天记录
    @GetMapping("/estaCommList")
    public Object estaCommList(HttpServletRequest request, PageQueryBean pageQueryBean) {
        // Same pattern as estaRela: the query-bound bean is stamped with the session user,
        // flattened and posted.
        pageQueryBean.setUser_id(getUserid(request));
        String url = String.format(serverUrl, "EstaCommList.ihtm");
        ServerResponseBean body = restTemplate
                .postForObject(url, PostUtil.obj2Map(pageQueryBean), ServerResponseBean.class);
        log.info("客户聊天记录:,请求数据:{},body:{}", pageQueryBean, body);
        return body;
    }

    //更新/修改客户联系人
    @PostMapping("/estaLmUpda")
    public Object estaLmUpda(HttpServletRequest request, @RequestBody ContactsBean contactsBean) {
        String url = String.format(serverUrl, "EstaLmUpda.ihtm");
        contactsBean.setUser_id(getUserid(request));
        // Posts the bean itself rather than obj2Map's result and returns only the response body,
        // discarding the status and headers.
        ServerResponseBean body = restTemplate.postForEntity(url, contactsBean, ServerResponseBean.class).getBody();
        log.info("更新客户联系人:,请求数据:{},body:{}", contactsBean, body);
        return body;
    }

    //新增客户
    @PostMapping("/estaAdd")
    public Object estaAdd(HttpServletRequest request, @RequestBody CustomerBean customerBean) {
        String url = String.format(serverUrl, "EstaAdd.ihtm");
        customerBean.setUser_id(getUserid(request));
        ServerResponseBean body = restTemplate.postForEntity(url, customerBean, ServerResponseBean.class).getBody();
        log.info("新增客户:,请求数据:{},body:{}", customerBean, body);
        return body;
    }

    //客户列表
    @GetMapping("/estaListForSele")
    public Object estaListForSele(ParameterBean parameterBean, HttpServletRequest request) {
        // Throws when the session has no user, so the method stops here before any paging defaults
        // are applied.
        String userid = getUserid(request);
        parameterBean.setUser_id(userid);
        // Always clears ts_id, whatever the client supplied.
        parameterBean.setTs_id("");
        // Missing paging values default to start index 0 and page size 10, so a bare request
        // returns the first ten rows.
        if (parameterBean.getStar_inde() == null) {
            parameterBean.setStar_inde(0);
        }
        if (parameterBean.getPage_size() == null) {
            parameterBean.setPage_size(10);
        }

        String url = String.format(serverUrl, "EstaListForSele.ihtm");
        if (userid != null) {
            ServerResponseBean body = restTemplate.postForObject(url, PostUtil.obj2Map(parameterBean), ServerResponseBean.class);
            log.info("url：{}，param：{},body：{}", url, parameterBean, body);
            return body;
        }
        return null;
    }


    //提交评论
    @PostMapping("/estaCommAdd")
    public Object estaCommAdd(EstaCommBean obj, HttpServletRequest request, @RequestParam(value = "files", required = false) MultipartFile[] files
    ) {
        String userid = getUserid(request);
        obj.setUser_id(userid);
        String url = String.format(serverUrl, "EstaCommAdd.ihtm");
        // Forwards only the bound EstaCommBean fields and the session user id.
        ServerResponseBean body = restTemplate.postForEntity(url, obj, ServerResponseBean.class).getBody();
        log.info("请求：{},结果{}", obj, body);
        return body;
    }


    //更新标签
    @PostMapping("/estaLabeUpda")
    public Object estaLabeUpda(HttpServletRequest request, @RequestBody PageQueryBean pageQueryBean) {
        String url = String.format(serverUrl, "EstaLabeUpda.ihtm");
        // The user id is set after the JSON body is bound, so a user_id sent by the client is
        // overwritten.
        pageQueryBean.setUser_id(getUserid(request));
        ServerResponseBean body = restTemplate.postForEntity(url, pageQueryBean, ServerResponseBean.class).getBody();
        log.info("更新客户标签:{},body:{}", pageQueryBean, body);
        return body;
    }


    //更新主跟进人
    @PostMapping("/estaUpdaMng")
    public Object estaUpdaMng(HttpServletRequest request, @RequestBody PageQueryBean pageQueryBean) {
        String url = String.format(serverUrl, "EstaUpdaMng.ihtm");
        // As in estaLabeUpda, the session user id overrides the body's value before the bean is
        // posted to EstaUpdaMng.ihtm.
        pageQueryBean.setUser_id(getUserid(request));
        ServerResponseBean body = restTemplate.postForEntity(url, pageQueryBean, ServerResponseBean.class).getBody();
        log.info("更新主跟进人:{},body:{}", pageQueryBean, body);
        return body;
    }


}
