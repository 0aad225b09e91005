/*
 * Receives enterprise WeChat callbacks for a self-built app and for customer contact, and relays
 * them to a back-end server. Each GET handler answers the URL verification handshake. Each POST
 * handler decrypts the XML payload with a WXBizMsgCrypt built from its own token and AES key plus
 * the corp id, converts the XML to JSON and dispatches on MsgType and Event. Tag changes go
 * through sendTagChangeType, which looks up names and sends a LabeChan record. Template-card
 * clicks settle a file-stored binding application or forward a bill approval. Contact changes are
 * pushed to WebSocketServer.
 */
package com.yk.qiyeweixinmp.controller;

import com.alibaba.fastjson.JSON;
import com.qq.weixin.mp.aes.AesException;
import com.qq.weixin.mp.aes.WXBizMsgCrypt;
import com.yk.qiyeweixinmp.bean.Articles;
import com.yk.qiyeweixinmp.bean.BillExamBean;
import com.yk.qiyeweixinmp.bean.Button;
import com.yk.qiyeweixinmp.bean.LabeChan;
import com.yk.qiyeweixinmp.bean.ResultBean;
import com.yk.qiyeweixinmp.bean.ServerResponseBean;
import com.yk.qiyeweixinmp.bean.TagBean;
import com.yk.qiyeweixinmp.bean.TagGroup;
import com.yk.qiyeweixinmp.bean.TagResultBean;
import com.yk.qiyeweixinmp.bean.UpdateTemplateCard;
import com.yk.qiyeweixinmp.bean.WxMpProperties;
import com.yk.qiyeweixinmp.pageBean.EstaBindBean;
import com.yk.qiyeweixinmp.server.WebSocketServer;
import com.yk.qiyeweixinmp.util.FileUtil;
import com.yk.qiyeweixinmp.util.PostUtil;

import java.io.IOException;
import java.util.List;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;
import org.json.JSONObject;
import org.json.XML;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

@Slf4j
@RestController
public class WxPortalController {

	@Resource
	private  WebSocketServer webSocketServer;
	@Resource
	private WxMpProperties wxMpProperties;
	@Resource
	private RestTemplate restTemplate;
	/**
	 * Token and AES key for the self-built app callback; the externalcontact pair below is used
	 * only by the customer-contact endpoints.
	 */
	@Value("${application.token}")
	private String sToken;
	@Value("${application.encodingAESKey}")
	private String sEncodingAESKey;

	/**
	 * A base address that gets paths such as /message/sendMessage appended; serverUrl below is
	 * instead a String.format template whose %s receives a page name like EstaBindExam.ihtm.
	 */
	@Value("${qywx.qywxServerUrl}")
	private String qywxServerUrl;

	@Value("${qywx.serverUrl}")
	private String serverUrl;

	@Value("${externalcontact.token}")
	private String eToken;

	@Value("${externalcontact.encodingAESKey}")
	private String eEncodingAESKey;
	/**
	 * 自定义应用
	 *
	 * @return
	 */
	@GetMapping("customProcessMsg")
	public String validateCustomProcessMsg(@RequestParam("msg_signature") String msgSignature,
                               @RequestParam("timestamp") String timestamp,
								   @RequestParam("nonce") String nonce,
								   @RequestParam("echostr") String echostr) throws AesException {
		// VerifyURL checks the signature over timestamp, nonce and echostr, then returns the
		// decrypted echostr, which must come back as the plain response body to complete the
		// handshake.
		log.info("自定义应用get。。。。。。。。接收到来自微信服务器的customProcessMsg认证消息：[{}, {}, {}, {}]",msgSignature,timestamp,nonce,echostr);

		//内部企业应用
		WXBizMsgCrypt wxcpt = new WXBizMsgCrypt(sToken, sEncodingAESKey, wxMpProperties.getCorpid());

		return  wxcpt.VerifyURL(msgSignature,timestamp,nonce,echostr);

	}



	/**
	 * 自定义应用回调
	 */
	@PostMapping("customProcessMsg")
	public void customProcessMsg(String msg_signature,
								 String timestamp,
								 String nonce,
								 @RequestBody String postData) throws AesException {
		// msg_signature, timestamp and nonce bind from query parameters; the body is the encrypted
		// XML envelope, which DecryptMsg verifies and decrypts, throwing AesException on failure.
		log.info("自定义应用post。。。。。。。。接收到来自微信服务器的customProcessMsg认证消息");
		//内部企业应用
		WXBizMsgCrypt wxcpt = new WXBizMsgCrypt(sToken, sEncodingAESKey, wxMpProperties.getCorpid());
		//解密
		String sMsg = wxcpt.DecryptMsg(msg_signature, timestamp, nonce,postData);

		// The XML root becomes an "xml" key, so fields are read from that object; MsgType defaults
		// to an empty string, so a payload without it skips all handling.
		JSONObject  jsonObject = XML.toJSONObject(sMsg);
		JSONObject xml = jsonObject.getJSONObject("xml");
		//回调消息类型事件、成员消息、主客户消息等
		String msgType = "";
		if (xml.has("MsgType")) {
			msgType = xml.getString("MsgType");
		}

		log.info("customProcessMsg：{}，msgType：{}",jsonObject,msgType);


		//处理消息

		if("event".equals(msgType)){
			String event = xml.getString("Event");
			String changeType = "";
			if (xml.has("ChangeType")) {
				changeType = xml.getString("ChangeType");
			}
			// Events whose ChangeType is shuffle are ignored; every other change goes to
			// sendTagChangeType, with a missing TagType or Id passed on as an empty string.
			if("change_external_tag".equals(event) && !"shuffle".equals(changeType)){
				//事件
				log.info("changeType:{}",changeType);
				//tag_group（标签组）、tag（标签）
				String tagType = "";
				if (xml.has("TagType")) {
					tagType = xml.getString("TagType");
				}
				//标签变动
				String id = "";
				if (xml.has("Id")) {
					id = xml.getString("Id");
				}
				sendTagChangeType(id,tagType,changeType);


			} else if("template_card_event".equals(event)){
				//模板卡片中的选择
				log.info("template_card_event:{}",event);
				String taskId = "";
				if (xml.has("TaskId")) {
					taskId = xml.getString("TaskId");
				}
				String eventKey = "";

				if (xml.has("EventKey")) {
					eventKey = xml.getString("EventKey");
				}
				// A TaskId containing apply is a binding application and must have at least three
				// @-separated parts; for a@apply@k, file k holds the EstaBindBean and file k&resp
				// holds the stored send result.
				if(taskId.indexOf("apply")>-1){
					log.info("taskId{}",taskId);
					String[] s = taskId.split("@");
					StringBuffer estaBindBuffer =null;
					StringBuffer respBuffer =null;
					try {
						estaBindBuffer = FileUtil.readFile(s[2], true);
						respBuffer = FileUtil.readFile(s[2] + "&resp", true);
					} catch (IOException e) {
						e.printStackTrace();
						// A read failure ends the callback without updating the card or notifying
						// anyone.
						return;
					}
					EstaBindBean estaBind = JSON.parseObject(estaBindBuffer.toString(), EstaBindBean.class);
					ResultBean result = JSON.parseObject(respBuffer.toString(), ResultBean.class);
					Button button = new Button();
					UpdateTemplateCard updateTemplateCard = new UpdateTemplateCard();
					// The response_code saved from the original card send identifies which sent
					// card gets updated.
					updateTemplateCard.setResponse_code(result.getResponse_code());
					String msg="已驳回";

					// EventKey 1 is the only case that posts the binding to the back end; any
					// other key keeps the rejected text and only updates the card and notifies.
					if(eventKey.equals("1")){
						msg="已同意";
						//向后端返回同意绑定
						String url = String.format(serverUrl, "EstaBindExam.ihtm");
						ServerResponseBean body= restTemplate.postForObject(url, PostUtil.obj2Map(estaBind), ServerResponseBean.class);
						log.info("绑定客户审核:,请求数据:{},body:{}",estaBind,body);
					}
					log.info("msg{}",msg);
					// Whatever was chosen, the applicant is notified and the card's button text is
					// replaced with the outcome.
					sendButtonInteractionMessage(estaBind,msg);
					button.setReplace_name(msg);
					updateTemplateCard.setButton(button);

					Object body =
							restTemplate.postForEntity(qywxServerUrl+"/message/updateTemplateCard",updateTemplateCard, Object.class).
									getBody();
					log.info("改变审核人按钮结果:{}",body);
				}else {
					// Any other card click is a bill approval: task id, chosen key and clicking
					// user go to BillExam.ihtm via the WxMpProperties template, not the injected
					// serverUrl.
					String  userName = xml.getString("FromUserName");
					BillExamBean billExamBean = new BillExamBean();
					billExamBean.setTask_id(taskId);
					billExamBean.setStat(eventKey);
					billExamBean.setUser_id(userName);
					String url = String.format(wxMpProperties.getServerUrl(), "BillExam.ihtm");
					ServerResponseBean body = restTemplate.postForEntity(url, billExamBean, ServerResponseBean.class).getBody();
					log.info("请求单据审核：{},结果{}",billExamBean,body);
				}
			}
		}
	}
	/**
	 * 绑定客户推送审核人消息
	 */
	public void sendButtonInteractionMessage(EstaBindBean estaBind,String status){

		// The article goes to the applicant's Fr_uid, with the establishment name as title and an
		// HTML description whose status line sits in its own highlight div; the reply is only
		// logged.
		Articles articles = new Articles();
		articles.setTitle(estaBind.getEstName());
		articles.setDescription("<div>联系人："+estaBind.getName()+"</div><div>关联共享人结果：</div><div class=\"highlight\">"+status+"</div>");
		articles.setTouser(estaBind.getFr_uid());

		Object body = restTemplate.postForEntity(qywxServerUrl + "/message/sendMessage", articles, Object.class).getBody();
		log.info("推送审核结果通知:{}",body);
	}
	/**
	 * 验证域名
	 * @param param
	 * @return
	 */
		@GetMapping("/WW_verify_{param}.txt")
		public String getVerify(@PathVariable String param){
			// Echoes the path segment, so a request for WW_verify_X.txt returns X as the file
			// content.
			return param;
		}



	@GetMapping("externalcontact")
	public String validateExternalcontact(@RequestParam("msg_signature") String msgSignature,
									   @RequestParam("timestamp") String timestamp,
									   @RequestParam("nonce") String nonce,
									   @RequestParam("echostr") String echostr) throws AesException {
		log.info("自定义应用。。。。。。。。接收到来自微信服务器的externalcontact认证消息：[{}, {}, {}, {}]",msgSignature,timestamp,nonce,echostr);

		// Uses the customer-contact token and key, so only callbacks signed with that pair verify
		// here.
		WXBizMsgCrypt wxcpt = new WXBizMsgCrypt(eToken, eEncodingAESKey, wxMpProperties.getCorpid());

		return  wxcpt.VerifyURL(msgSignature,timestamp,nonce,echostr);

	}


	/**
	 * 客户联系回调
	 */
	@PostMapping("externalcontact")
	public void externalcontact(String msg_signature,
								String timestamp,
								String nonce,
								 @RequestBody String postData) throws AesException {
		log.info("接收到来自微信服务器的externalcontact认证消息");
		WXBizMsgCrypt wxcpt = new WXBizMsgCrypt(eToken, eEncodingAESKey, wxMpProperties.getCorpid());

		String sMsg = wxcpt.DecryptMsg(msg_signature, timestamp, nonce,postData);

		JSONObject  jsonObject = XML.toJSONObject(sMsg);
		JSONObject xml = jsonObject.getJSONObject("xml");
		//回调消息类型事件、成员消息、主客户消息等
		String msgType =xml.getString("MsgType");

		log.info("externalcontact ：{}，msgType：{}",jsonObject,msgType);
		//处理消息

		if("event".equals(msgType)){
			String event = xml.getString("Event");
			String changeType =xml.getString("ChangeType");
			if("change_external_tag".equals(event) && !"shuffle".equals(changeType)){
				//tag_group（标签组）、tag（标签）
				String tagType = xml.getString("TagType");
				//标签变动
				String id = xml.getString("Id");
				sendTagChangeType(id,tagType,changeType);

			} else if("change_external_chat".equals(event)) {
				//客户群事件
				log.info("客户群事件,事件:{}",changeType);
			}else if("change_external_contact".equals(event)){
				//企业客户事件
				String externalUserID = xml.getString("ExternalUserID");
				log.info("企业客户事件,事件:{},企业服务人员的UserID：{},外部联系人的userid：{}",changeType,xml.getString("UserID"),externalUserID);
				// Sends the change type keyed by the external user id through WebSocketServer;
				// chat events above are only logged.
				webSocketServer.sendInfo(changeType,externalUserID);
			}
		}

	}
	/*
	 GROU_ADD 标签组 新增
        GROU_UPDA  标签组 更新
        GROU_DELE  标签组 删除
        TAG_ADD 标签 新增
        TAG_UPDA   标签 更新
        TAG_DELE   标签 删除

	 */
	private void sendTagChangeType(String id,String tagType,String changeType) {
		// Maps change and tag type onto a LabeChan type code; deletions carry only the id and skip
		// the lookup, while create and update query the corp tag list to fill in name and group.
		log.info("id:{},事件:{},标签类型：{}",id,changeType,tagType);
		LabeChan labeChan = new LabeChan();
		if ("delete".equals(changeType)) {
			if ("tag_group".equals(tagType)) {
				labeChan.setType("GROU_DELE");
				labeChan.setGrou_id(id);
			} else {
				labeChan.setType("TAG_DELE");
				labeChan.setTag_id(id);
			}
		}else {
			if ("tag_group".equals(tagType)) {
				if ("create".equals(changeType)) {
					labeChan.setType("GROU_ADD");
				} else {
					labeChan.setType("GROU_UPDA");
				}
			} else {
				if ("create".equals(changeType)) {
					labeChan.setType("TAG_ADD");
				} else {
					labeChan.setType("TAG_UPDA");
				}
			}
			// The query filters by group_id for a group or tag_id for a tag, with the id wrapped
			// in a one-element array, e.g. {"tag_id":["X"]}.
			String url = "https://qyapi.weixin.qq.com/cgi-bin/externalcontact/get_corp_tag_list?access_token=%s";
			url = String.format(url, wxMpProperties.getAccessToken());
			JSONObject json = new JSONObject();
			String key = "tag_id";
			if ("tag_group".equals(tagType)) {
				key = "group_id";
			}
			json.putOpt(key, new String[]{id});

			TagResultBean tagResultBean = restTemplate.postForObject(url, json.toString(), TagResultBean.class);
			// Only an errmsg of ok fills in names; otherwise the record goes out with just its
			// type.
			if (tagResultBean.getErrmsg().equals("ok")) {
				List<TagGroup> tagGroup = tagResultBean.getTag_group();
				// Each returned group sets Grou_id. If the id matches the group, its name is taken
				// and the outer loop ends. Otherwise its tags are searched, and that inner break
				// leaves only the tag loop, so later groups keep overwriting Grou_id.
				for (TagGroup tag_group : tagGroup) {
					labeChan.setGrou_id(tag_group.getGroup_id());
					if (id.equals(tag_group.getGroup_id())) {
						labeChan.setName(tag_group.getGroup_name());
						break;
					}
					for (TagBean tagBean : tag_group.getTag()) {
						if (id.equals(tagBean.getId())) {
							labeChan.setTag_id(tagBean.getId());
							labeChan.setName(tagBean.getName());
							break;
						}
					}
				}
			}
		}

		//回调服务器
		try {
			//新增标签时先休眠3秒
			if(labeChan.getType().equals("TAG_ADD")){
				// Blocks the callback thread for three seconds before the back end is told of a
				// new tag; every change type is sent, whether or not the lookup succeeded.
				Thread.sleep(3000);
			}
			// The server template's %s receives LabeChan.ihtm; only InterruptedException is
			// caught, so a failed post propagates out of the callback handler.
			String url = String.format(wxMpProperties.getServerUrl(), "LabeChan.ihtm");
			ServerResponseBean body = restTemplate.postForEntity(url, labeChan, ServerResponseBean.class).getBody();
			log.info("请求：{},结果{}",labeChan,body);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}


}
