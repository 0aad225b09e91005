/*
 * Acts as a gateway from the WeChat Work front end to a backend server whose base address is the
 * format pattern serverUrl. Each endpoint takes the caller's request, injects the user id stored
 * in the HTTP session under "userid", forwards the request through the shared RestTemplate and
 * returns the backend's reply unchanged. Read-only pages go through getReturn, which copies the
 * incoming query string minus any user_id pair. Bill create and update endpoints bind a bean,
 * overwrite its user_id, optionally store uploaded files through FileUtil and POST the bean. The
 * only state is injected configuration, and most endpoints need a session with "userid" set, since
 * getUserid throws otherwise.
 */
package com.yk.qiyeweixinmp.controller;

import com.yk.qiyeweixinmp.bean.BillExamBean;
import com.yk.qiyeweixinmp.bean.FeeBillBean;
import com.yk.qiyeweixinmp.bean.LoanBillAddBean;
import com.yk.qiyeweixinmp.bean.ParameterBean;
import com.yk.qiyeweixinmp.bean.PayBillBean;
import com.yk.qiyeweixinmp.bean.RequestBillData;
import com.yk.qiyeweixinmp.bean.ResultBean;
import com.yk.qiyeweixinmp.bean.ServerResponseBean;
import com.yk.qiyeweixinmp.bean.WxMpProperties;
import com.yk.qiyeweixinmp.exception.ServiceException;
import com.yk.qiyeweixinmp.pageBean.PageQueryBean;
import com.yk.qiyeweixinmp.util.BrowserUtil;
import com.yk.qiyeweixinmp.util.FileUtil;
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
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/page")
@CrossOrigin
public class PageQueryController {

    private static final Logger log = LoggerFactory.getLogger(PageQueryController.class);

    /**
     * Shared client for every outbound call; its message converters decide how posted beans and
     * maps are serialized.
     */
    @Resource
    private RestTemplate restTemplate;

    @Resource
    private WxMpProperties wxMpProperties;

    /**
     * Base address used as a String.format pattern: every call substitutes a backend page name,
     * such as "FtList.ihtm", for its first %s, so the value must contain exactly one such
     * placeholder.
     */
    @Value("${qywx.serverUrl}")
    private String serverUrl;
    /**
     * Passed to FileUtil.saveFile with every upload; defaults to "yes" when system.strParent is
     * not configured.
     */
    @Value("${system.strParent:yes}")
    String strParent;

    /**
     * Forwards a GET to the backend page path, sending the session user id first and then the
     * caller's own parameters. Format arguments fill in order: path goes into serverUrl's
     * placeholder, then user_id, then the filtered query. For path "AdjuInfo.ihtm", user "u1" and
     * query "id=7&user_id=x", the pattern with AdjuInfo.ihtm is followed by "?user_id=u1&id=7".
     */
    public Object getReturn(HttpServletRequest request, String path) {
        String queryString = request.getQueryString();
        String user_id = (String) request.getSession().getAttribute("userid");
        // With no query string the URL ends in "user_id=u1&", and the backend receives that
        // trailing separator as is.
        if (queryString == null) {
            queryString = "";
        }
        // Strips client-supplied user_id pairs so that the only user_id the backend sees is the
        // one taken from the session.
        queryString = withoutUserId(queryString);
        String url = String.format(serverUrl + "?user_id=%s&%s", path, user_id, queryString);
        // Passing a URI rather than a String keeps RestTemplate from expanding braces or
        // re-encoding, so the caller's percent-encoding reaches the backend unchanged; URI.create
        // throws IllegalArgumentException if the assembled text is not a valid URI.
        Object forObject = restTemplate.getForObject(URI.create(url), Object.class);
        log.info("请求：{},结果：{}", url, forObject);
        return forObject;
    }

    /**
     * Rebuilds a query string from every non-empty pair whose decoded, trimmed name is not
     * user_id, keeping the original order and encoding. Example: in "a=1&user%5Fid=x&&b=2" the
     * second name decodes to user_id, so it and the empty pair are dropped and "a=1&b=2" is
     * returned; an empty input returns "".
     */
    private static String withoutUserId(String queryString) {
        StringBuilder sb = new StringBuilder();
        for (String pair : queryString.split("&")) {
            // The limit of 2 keeps only the text before the first '=', so a pair without '=' is
            // treated as a bare name.
            String name = pair.split("=", 2)[0];
            try {
                // Decoding catches encoded spellings of user_id; a malformed escape such as "%zz"
                // makes decode throw IllegalArgumentException, and the raw name is compared
                // instead.
                name = URLDecoder.decode(name, "UTF-8");
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                // keep the name as given
            }
            // Empty pairs come from leading, trailing or doubled '&' characters and are skipped so
            // no stray separators are copied.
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
     * Reads the user id placed in the session under "userid" and throws ServiceException when it
     * is absent, so callers never proceed with a null id.
     */
    private static String getUserid(HttpServletRequest request) {
        String userid = (String) request.getSession().getAttribute("userid");
        if (userid == null) {
            throw new ServiceException("获取用户userid有误,请重新点击工作台");
        }
        return userid;
    }

    /**
     * Fetches an external contact's details directly from the WeChat Work API, using the access
     * token from WxMpProperties and the userId request parameter, and maps the JSON reply onto
     * ResultBean; no session is read.
     */
    @GetMapping("/getCurExternalContact")
    public ResultBean getCurExternalContact(String userId) {
        String url = "https://qyapi.weixin.qq.com/cgi-bin/externalcontact/get?access_token=%s&external_userid=%s";
        url = String.format(url, wxMpProperties.getAccessToken(), userId);
        ResultBean resultBean = restTemplate.getForObject(url, ResultBean.class);
        log.info("userId:{},联系人信息：{}", userId, resultBean);
        return resultBean;
    }

    /**
     * This and the following GET endpoints differ only in the backend page; each forwards the
     * request through getReturn.
     */
    @GetMapping("/getLoanBillInfo")
    public Object LoanBillInfo(HttpServletRequest request) {
        return getReturn(request, "LoanBillInfo.ihtm");
    }

    @GetMapping("/getBusiListForExam")
    public Object BusiListForExam(HttpServletRequest request) {
        return getReturn(request, "BusiListForExam.ihtm");
    }

    @GetMapping("/getFinaListForExam")
    public Object FinaListForExam(HttpServletRequest request) {
        return getReturn(request, "FinaListForExam.ihtm");
    }

    @GetMapping("/getAdjuInfo")
    public Object AdjuInfo(HttpServletRequest request) {
        return getReturn(request, "AdjuInfo.ihtm");
    }

    @GetMapping("/getInvoInfo")
    public Object InvoInfo(HttpServletRequest request) {
        return getReturn(request, "InvoInfo.ihtm");
    }

    @GetMapping("/getIncoInfo")
    public Object IncoInfo(HttpServletRequest request) {
        return getReturn(request, "IncoInfo.ihtm");
    }

    @GetMapping("/getTranInfo")
    public Object TranInfo(HttpServletRequest request) {
        return getReturn(request, "TranInfo.ihtm");
    }

    @GetMapping("/getReceInfo")
    public Object ReceInfo(HttpServletRequest request) {
        return getReturn(request, "ReceInfo.ihtm");
    }

    @GetMapping("/getBillExamNoFlow")
    public Object BillExamNoFlow(HttpServletRequest request) {
        return getReturn(request, "BillExamNoFlow.ihtm");
    }

    /**
     * Checks for the WeChat browser before touching the session, so other clients get
     * BrowserUtil.errMsg() as a normal response body rather than the session error. The id and the
     * user id fill the {id} and {user_id} URI template variables in that order, and RestTemplate
     * encodes them.
     */
    @GetMapping("/payBillInfo")
    public Object payBillInfo(HttpServletRequest request, String id) {
        log.info("付款单详情。。。。。。。。{}", id);
        // 判断是否微信浏览器
        if (!BrowserUtil.isWXbrowser(request)) {
            return BrowserUtil.errMsg();
        }
        String userid = getUserid(request);
        // The page name with its template markers goes into serverUrl's placeholder; the braces
        // pass through String.format untouched because they are not format specifiers.
        String url = String.format(serverUrl, "PayBillInfo.ihtm?id={id}&user_id={user_id}");
        log.info("付款单详情 url{}", url);
        return restTemplate.getForObject(url, Object.class, id, userid);
    }

    /**
     * Same flow as payBillInfo, against the fee bill detail page.
     */
    @GetMapping("/feeBill")
    public Object feeBill(HttpServletRequest request, String id) {
        log.info("费用单改。。。。。。。。{}", id);
        // 判断是否微信浏览器
        if (!BrowserUtil.isWXbrowser(request)) {
            return BrowserUtil.errMsg();
        }
        String userid = getUserid(request);
        String url = String.format(serverUrl, "FeeBillInfo.ihtm?id={id}&user_id={user_id}");
        log.info("费用单 url{}", url);
        return restTemplate.getForObject(url, Object.class, id, userid);
    }

    /**
     * Fetches a list with no user id and no session check.
     */
    @GetMapping("/ftList")
    public Object ftList() {
        String url = String.format(serverUrl, "FtList.ihtm");
        Object forObject = restTemplate.getForObject(url, Object.class);
        log.info("url：{}，forObject:{}", url, forObject);
        return forObject;
    }

    /**
     * ts_id comes from the caller's request parameter; it and the session user id are expanded
     * into the URI template in that order.
     */
    @GetMapping("/baList")
    public Object baList(HttpServletRequest request, String ts_id) {
        String userid = getUserid(request);
        if (userid != null) {
            String url = String.format(serverUrl, "BaList.ihtm?ts_id={ts_id}&user_id={user_id}");
            Object forObject = restTemplate.getForObject(url, Object.class, ts_id, userid);
            log.info("url：{}，forObject:{}", url, forObject);
            return forObject;
        }
        return null;
    }

    /**
     * The user id is concatenated into the page name before formatting instead of being passed as
     * a template variable.
     */
    @GetMapping("/isList")
    public Object isList(HttpServletRequest request) {
        String userid = getUserid(request);
        if (userid != null) {
            String url = String.format(serverUrl, "TsList.ihtm?user_id=" + userid);
            Object forObject = restTemplate.getForObject(url, Object.class);
            log.info("forObject:{}", forObject);
            return forObject;
        }
        return null;
    }

    /**
     * Multipart endpoint: bean fields bind from form parameters rather than a JSON body, so
     * optional "files" parts can arrive in the same request. When files are present,
     * FileUtil.saveFile stores them and its result becomes the bean's acces value. The session
     * user id overwrites any user_id sent in the form before the bean is posted.
     */
    @PostMapping("/feeBillAdd")
    public Object feeBillAdd(FeeBillBean obj, HttpServletRequest request, @RequestParam(value = "files", required = false) MultipartFile[] files) {
        String userid = getUserid(request);
        obj.setUser_id(userid);
        String url = String.format(serverUrl, "FeeBillAdd.ihtm");
        if (files != null) {
            obj.setAcces(FileUtil.saveFile(files, strParent));
        }
        ServerResponseBean body = restTemplate.postForEntity(url, obj, ServerResponseBean.class).getBody();
        log.info("请求新增费用单：{},结果{}", obj, body);
        return body;
    }

    /**
     * JSON variant for updates: it accepts no uploads, and the session's user_id replaces the one
     * in the body.
     */
    @PostMapping("/feeBillUpda")
    public Object feeBillUpda(HttpServletRequest request, @RequestBody FeeBillBean obj) {
        String userid = getUserid(request);
        obj.setUser_id(userid);
        String url = String.format(serverUrl, "FeeBillUpda.ihtm");
        ServerResponseBean body = restTemplate.postForEntity(url, obj, ServerResponseBean.class).getBody();
        log.info("修改费用单：{},结果{}", obj, body);
        return body;
    }

    /**
     * Same flow as feeBillAdd, for pay bills.
     */
    @PostMapping("/payBillAdd")
    public Object payBillAdd(PayBillBean obj, HttpServletRequest request, @RequestParam(value = "files", required = false) MultipartFile[] files) {
        String userid = getUserid(request);
        obj.setUser_id(userid);
        String url = String.format(serverUrl, "PayBillAdd.ihtm");
        if (files != null) {
            obj.setAcces(FileUtil.saveFile(files, strParent));
        }
        ServerResponseBean body = restTemplate.postForEntity(url, obj, ServerResponseBean.class).getBody();
        log.info("请求新增付款单：{},结果：{}", obj, body);
        return body;
    }

    /**
     * Same flow as feeBillUpda, for pay bills.
     */
    @PostMapping("/payBillUpda")
    public Object payBillUpda(HttpServletRequest request, @RequestBody PayBillBean obj) {
        String userid = getUserid(request);
        obj.setUser_id(userid);
        String url = String.format(serverUrl, "PayBillUpda.ihtm");
        ServerResponseBean body = restTemplate.postForEntity(url, obj, ServerResponseBean.class).getBody();
        log.info("请求修改付款单：{},结果：{}", obj, body);
        return body;
    }

    /**
     * Selection list query with paging defaults: a missing star_inde becomes 0 and a missing
     * page_size becomes 10, so the first page of ten rows is requested. search_type is forced to
     * "FEE" whatever the caller sent, and the bean is posted as the map PostUtil.obj2Map builds
     * from it.
     */
    @GetMapping("/busiListForSele")
    public Object busiListForSele(ParameterBean parameterBean, HttpServletRequest request) {
        String userid = getUserid(request);
        parameterBean.setUser_id(userid);
        parameterBean.setSearch_type("FEE");
        if (parameterBean.getStar_inde() == null) {
            parameterBean.setStar_inde(0);
        }
        if (parameterBean.getPage_size() == null) {
            parameterBean.setPage_size(10);
        }
        String url = String.format(serverUrl, "BusiListForSele.ihtm");
        if (userid != null) {
            return restTemplate.postForObject(url, PostUtil.obj2Map(parameterBean), ServerResponseBean.class);
        }
        return null;
    }

    /**
     * Same as busiListForSele, except that search_type is left as the caller sent it.
     */
    @GetMapping("/estaListForSele")
    public Object estaListForSele(ParameterBean parameterBean, HttpServletRequest request) {
        String userid = getUserid(request);
        parameterBean.setUser_id(userid);
        if (parameterBean.getStar_inde() == null) {
            parameterBean.setStar_inde(0);
        }
        if (parameterBean.getPage_size() == null) {
            parameterBean.setPage_size(10);
        }
        String url = String.format(serverUrl, "EstaListForSele.ihtm");
        if (userid != null) {
            ServerResponseBean body = restTemplate.postForObject(url, PostUtil.obj2Map(parameterBean), ServerResponseBean.class);
            // obj2Map is called a second time here only for logging, building another map from the
            // same bean.
            log.info("url：{}，param：{},body：{}", url, PostUtil.obj2Map(parameterBean), body);
            return body;
        }
        return null;
    }

    /**
     * No paging defaults here, so star_inde and page_size pass through as sent, possibly null.
     * search_type is forced to "FEE", and a pay_type of exactly "PURCHASE" (case-sensitive) also
     * sets parse_back to "1".
     */
    @GetMapping("/coopListOrPurcListForSele")
    public Object coopListOrPurcListForSele(ParameterBean parameterBean, HttpServletRequest request) {
        String userid = getUserid(request);
        parameterBean.setUser_id(userid);
        parameterBean.setSearch_type("FEE");
        if ("PURCHASE".equals(parameterBean.getPay_type())) {
            parameterBean.setParse_back("1");
        }
        log.info("{}", parameterBean);
        String url = String.format(serverUrl, "CoopListOrPurcListForSele.ihtm");
        if (userid != null) {
            ServerResponseBean body = restTemplate.postForObject(url, PostUtil.obj2Map(parameterBean), ServerResponseBean.class);
            log.info("url：{}，param：{},body：{}", url, PostUtil.obj2Map(parameterBean), body);
            return body;
        }
        return null;
    }

    /**
     * Approval lists are exposed as GET, but the query parameters are bound into PageQueryBean and
     * forwarded to the backend as a POST body with the session user id. The next two endpoints
     * repeat this for the waiting and completed lists.
     */
    @GetMapping("/examSubmList")
    public Object examSubmList(HttpServletRequest request, PageQueryBean pageQueryBean) {
        String url = String.format(serverUrl, "ExamSubmList.ihtm");
        String userId = getUserid(request);
        pageQueryBean.setUser_id(userId);
        ServerResponseBean body = restTemplate.postForEntity(url, pageQueryBean, ServerResponseBean.class).getBody();
        log.info("已提交的审批:{},body:{}", pageQueryBean, body);
        return body;
    }

    @GetMapping("/examWaitList")
    public Object examWaitList(HttpServletRequest request, PageQueryBean pageQueryBean) {
        String url = String.format(serverUrl, "ExamWaitList.ihtm");
        String userId = getUserid(request);
        pageQueryBean.setUser_id(userId);
        ServerResponseBean body = restTemplate.postForEntity(url, pageQueryBean, ServerResponseBean.class).getBody();
        log.info("待处理的审批:{},body:{}", pageQueryBean, body);
        return body;
    }

    @GetMapping("/examCompList")
    public Object examCompList(HttpServletRequest request, PageQueryBean pageQueryBean) {
        String url = String.format(serverUrl, "ExamCompList.ihtm");
        String userId = getUserid(request);
        pageQueryBean.setUser_id(userId);
        ServerResponseBean body = restTemplate.postForEntity(url, pageQueryBean, ServerResponseBean.class).getBody();
        log.info("已处理的审批:{},body:{}", pageQueryBean, body);
        return body;
    }

    /**
     * Same multipart flow as feeBillAdd, posting the bill review to BillExam.ihtm.
     */
    @PostMapping("/billExam")
    public Object billExam(BillExamBean obj, HttpServletRequest request, @RequestParam(value = "files", required = false) MultipartFile[] files) {
        String userid = getUserid(request);
        obj.setUser_id(userid);
        String url = String.format(serverUrl, "BillExam.ihtm");
        if (files != null) {
            obj.setAcces(FileUtil.saveFile(files, strParent));
        }
        ServerResponseBean body = restTemplate.postForEntity(url, obj, ServerResponseBean.class).getBody();
        log.info("请求单据审核：{},结果{}", obj, body);
        return body;
    }

    /**
     * Same multipart flow as feeBillAdd, for loan bills; loanBillUpda below repeats it for
     * updates, so an update can also attach files.
     */
    @PostMapping("/loanBillAdd")
    public Object loanBillAdd(LoanBillAddBean obj, HttpServletRequest request, @RequestParam(value = "files", required = false) MultipartFile[] files) {
        String userid = getUserid(request);
        obj.setUser_id(userid);
        String url = String.format(serverUrl, "LoanBillAdd.ihtm");
        if (files != null) {
            obj.setAcces(FileUtil.saveFile(files, strParent));
        }
        ServerResponseBean body = restTemplate.postForEntity(url, obj, ServerResponseBean.class).getBody();
        log.info("请求借出入单：{},结果{}", obj, body);
        return body;
    }

    @PostMapping("/loanBillUpda")
    public Object loanBillUpda(LoanBillAddBean obj, HttpServletRequest request, @RequestParam(value = "files", required = false) MultipartFile[] files) {
        String userid = getUserid(request);
        obj.setUser_id(userid);
        String url = String.format(serverUrl, "LoanBillUpda.ihtm");
        if (files != null) {
            obj.setAcces(FileUtil.saveFile(files, strParent));
        }
        ServerResponseBean body = restTemplate.postForEntity(url, obj, ServerResponseBean.class).getBody();
        log.info("修改借出入单：{},结果{}", obj, body);
        return body;
    }

    /**
     * Generic forwarder: the backend page comes from the path in the JSON body, passed through
     * PostUtil.requirePath before formatting. The whole body, with its user_id replaced by the
     * session's, is then posted as is.
     */
    @PostMapping("/postServer")
    public Object postServer(HttpServletRequest request, @RequestBody RequestBillData requestData) {
        // The path is resolved before the session check, so if requirePath throws, it does so even
        // for a request without a session.
        String url = String.format(serverUrl, PostUtil.requirePath(requestData.getPath()));
        String userid = getUserid(request);
        requestData.setUser_id(userid);
        ServerResponseBean body = restTemplate.postForEntity(url, requestData, ServerResponseBean.class).getBody();
        log.info("请求:{},body:{}", requestData, body);
        return body;
    }

}
