/*
 * Stores customer-service messages pulled from the WeCom kf API and chooses which one a bot reply
 * should answer. sendKfMsg first syncs new messages into the table, starting from the cursor saved
 * on the newest row. It then scans the latest 50 rows for that open kf id, looking for an
 * unhandled customer text message; if none is found, it falls back to an unhandled enter-session
 * event that carries a welcome code. It marks the chosen row handled, deletes older rows, and
 * fills in the reply parameters. A question that exactly matches a transfer phrase is instead
 * handed to a randomly chosen available servicer.
 */
package com.telrevel.doc.service.impl;

import cn.hutool.core.date.DateTime;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.telrevel.doc.data.repository.manage.entity.AiQywxKfMsg;
import com.telrevel.doc.data.repository.manage.entity.AiThirdPartyConfig;
import com.telrevel.doc.data.repository.manage.mapper.AiQywxKfMsgMapper;
import com.telrevel.doc.service.AiQywxKfMsgService;
import com.telrevel.doc.chat.bot.WeComMessenger;
import com.telrevel.doc.ai.chat2.AiThirdPartyMsgExtra;
import com.telrevel.doc.ai.chat2.SendCardMsg;
import com.telrevel.doc.x.result.ApiResult;
import com.telrevel.doc.enums.ErrorMessage;
import com.telrevel.doc.x.assertion.AssertionException;
import com.telrevel.doc.openapi.param.PageRequest;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 企业微信客服消息
 */
@Service
public class AiQywxKfMsgServiceImpl extends ServiceImpl<AiQywxKfMsgMapper, AiQywxKfMsg> implements AiQywxKfMsgService {
	private static Logger logger = LoggerFactory.getLogger(AiQywxKfMsgServiceImpl.class);
	/**
	 * Matched against the whole trimmed question, so a phrase inside a longer sentence does not
	 * trigger a transfer.
	 */
	private final static Set<String> transferKeywords = new HashSet<>(Arrays.asList("人工", "转人工", "找人工", "人工客服", "转人工客服"));

	@Override
	public IPage<AiQywxKfMsg> pageKfMsgs(AiQywxKfMsg req, PageRequest<AiQywxKfMsg> page) {
		LambdaQueryWrapper<AiQywxKfMsg> queryWrapper = new QueryWrapper<AiQywxKfMsg>().lambda();
		queryWrapper.orderByDesc(AiQywxKfMsg::getId);
		return this.page(page.toPage(), queryWrapper);
	}

	@Override
	@Transactional(rollbackFor = Exception.class)
	public AiQywxKfMsg saveKfMsg(AiQywxKfMsg param) {
		// A null id means insert; any other id updates that row.
		if (param.getId() == null) {
			this.save(param);
		} else {
			this.updateById(param);
		}
		return param;
	}

	@Override
	@Transactional(rollbackFor = Exception.class)
	public void deleteKfMsg(Long id) {
		// The explicit lookup turns a missing id into RECORD_NOT_FOUND instead of a silent no-op
		// delete.
		AiQywxKfMsg msg = this.getById(id);
		if (msg == null) {
			throw new AssertionException(ErrorMessage.RECORD_NOT_FOUND);
		}
		this.removeById(id);
	}

	/**
	 * synchronized on the service instance, so within one JVM, two calls cannot sync and pick the
	 * same message at the same time.
	 */
	@Override
	public synchronized boolean sendKfMsg(SendCardMsg param) {
		// 最新的消息同步
		syncMessages(param);

		// 同一个客服的最新消息，找到后需要将历史消息删除
		List<AiQywxKfMsg> recentMsgs = this.list(new LambdaQueryWrapper<AiQywxKfMsg>()
				.eq(AiQywxKfMsg::getOpenKfId, param.getExtra().getOpenKfId())
				.orderByDesc(AiQywxKfMsg::getId).last("limit 50"));

		// 找到最新的消息，取出用户的提问
		Date createTime = param.getExtra().getCreateTime();
		// Since rows are ordered by id descending, the newest eligible row wins. Eligible means
		// status 0, type text, origin 3, and sent at or after the extra's createTime.
		AiQywxKfMsg firstMsg = null;
		// 先找到可以用的text文本消息
		for (AiQywxKfMsg msg : recentMsgs) {
			if (!Objects.equals(msg.getMsgStatus(), 0)) {
				continue;
			}
			if (!Objects.equals(msg.getMsgType(), "text")) {
				continue;
			}
			DateTime nowTime = DateTime.of(createTime);
			// Messages sent before createTime are skipped: with a createTime of 10:00:05, a
			// message sent at 10:00:03 is ignored.
			if (!nowTime.isBeforeOrEquals(msg.getSendTime())) {
				continue;
			}
			if (!Objects.equals(msg.getOrigin(), 3)) {
				continue;
			}
			firstMsg = msg;
			break;
		}
		if (firstMsg == null) {
			// 没有找到文本消息，处理进入会话的event消息
			AiQywxKfMsg welcomeMsg = null;
			// The event fallback needs status 0, type event, origin 4, event type enter_session, a
			// send time no earlier than createTime, and a non-blank welcome code.
			for (AiQywxKfMsg msg : recentMsgs) {
				if (!Objects.equals(msg.getMsgStatus(), 0)) {
					continue;
				}
				if (!Objects.equals(msg.getMsgType(), "event")) {
					continue;
				}
				if (!Objects.equals(msg.getOrigin(), 4)) {
					continue;
				}
				if (!Objects.equals(msg.getEventType(), "enter_session")) {
					continue;
				}
				DateTime nowTime = DateTime.of(createTime);
				if (!nowTime.isBeforeOrEquals(msg.getSendTime())) {
					continue;
				}
				if (StringUtils.isBlank(msg.getWelcomeCode())) {
					continue;
				}
				welcomeMsg = msg;
				break;
			}
			if (welcomeMsg != null) {
				// The welcome code and receiver are set on param, but the method still returns
				// false below because no text message was found.
				param.setWelcomeCode(welcomeMsg.getWelcomeCode());
				param.setReceiveId(welcomeMsg.getExternalUserid());
				markHandled(welcomeMsg.getId());
			}
		}

		// 清除此客服之前的历史消息记录
		Long lastId = recentMsgs.stream().mapToLong(AiQywxKfMsg::getId).min().orElse(0L);
		// The smallest id among the 50 recent rows is the cutoff, and rows below it are deleted
		// whether or not a message was chosen. With no rows the cutoff is 0 and nothing is
		// removed.
		this.remove(new LambdaQueryWrapper<AiQywxKfMsg>()
				.eq(AiQywxKfMsg::getOpenKfId, param.getExtra().getOpenKfId())
				.lt(AiQywxKfMsg::getId, lastId));

		if (firstMsg == null) {
			// 没有找到一条可用的消息
			return false;
		}

		// 填充需要的参数
		markHandled(firstMsg.getId());
		// The question is trimmed before the transfer check, so surrounding spaces do not stop an
		// exact match.
		param.setReceiveId(firstMsg.getExternalUserid());
		param.setQuestion(StringUtils.trim(firstMsg.getTextContent()));
		param.getExtra().setMsgId(firstMsg.getMsgId());

		// 判断一下是否要转人工客服
		if (transferKeywords.contains(param.getQuestion())) {
			// A successful transfer returns false so no bot reply follows. A failed transfer falls
			// through and the question is answered normally.
			if (transferToHuman(param)) {
				return false;
			}
		}

		return true;
	}

	private void markHandled(Long id) {
		// 更新已处理的消息
		AiQywxKfMsg update = new AiQywxKfMsg();
		update.setId(id);
		// Status 1 marks the row as handled, which removes it from both selection loops above.
		update.setMsgStatus(1);
		this.updateById(update);
	}

	// 转人工
	private boolean transferToHuman(SendCardMsg param) {
		// Any failure along the way returns false rather than throwing: no token, no servicer
		// list, no servicer with status 0, or a non-zero errcode.
		AiThirdPartyConfig config = param.getConfig();
		AiThirdPartyMsgExtra extra = param.getExtra();
		ApiResult tokenRet = WeComMessenger.getAccessToken(config.getCorpId(), config.getAppSecret());
		if (!tokenRet.isOk()) {
			return false;
		}
		String accessToken = (String) tokenRet.getData();

		String servicerRespStr = HttpRequest.get("https://qyapi.weixin.qq.com/cgi-bin/kf/servicer/list?access_token=" + accessToken + "&open_kfid=" + extra.getOpenKfId())
				.timeout(5000)
				.execute().body();
		JSONArray servicerList = JSON.parseObject(servicerRespStr).getJSONArray("servicer_list");
		if (CollectionUtils.isEmpty(servicerList)) {
			return false;
		}
		// 只选取状态为0的客服，从中随机分配一个
		List<JSONObject> servicers = servicerList.stream().map(it -> (JSONObject) it).filter(it -> Objects.equals(it.getInteger("status"), 0)).collect(Collectors.toList());
		if (CollectionUtils.isEmpty(servicers)) {
			return false;
		}
		// Each servicer with status 0 has an equal chance of being picked.
		JSONObject servicer = servicers.get(new Random().nextInt(servicers.size()));

		JSONObject msgSend = new JSONObject();
		msgSend.put("open_kfid", extra.getOpenKfId());
		msgSend.put("external_userid", param.getReceiveId());
		msgSend.put("service_state", 3);
		msgSend.put("servicer_userid", servicer.getString("userid"));
		HttpResponse response = HttpRequest.post("https://qyapi.weixin.qq.com/cgi-bin/kf/service_state/trans?access_token=" + accessToken)
				.body(msgSend.toJSONString())
				.timeout(5000)
				.execute();
		JSONObject res = JSON.parseObject(response.body());
		// A non-zero errcode is logged with the raw body, and the caller treats it as a failed
		// transfer.
		if (!Objects.equals(res.getInteger("errcode"), 0)) {
			logger.error("qywx transfer to human error:{}", response.body());
			return false;
		}
		return true;
	}

	// 将最新的消息拉取出来
	private void syncMessages(SendCardMsg param) {
		// Pulls every new message for the open kf id into the table, in batches of up to 100,
		// until the API reports no more.
		AiThirdPartyConfig config = param.getConfig();
		AiThirdPartyMsgExtra extra = param.getExtra();

		// 获取数据库的游标信息
		AiQywxKfMsg latestMsg = this.getOne(new LambdaQueryWrapper<AiQywxKfMsg>()
				.eq(AiQywxKfMsg::getOpenKfId, extra.getOpenKfId())
				.orderByDesc(AiQywxKfMsg::getId)
				.last("limit 1"));
		String cursor = null;
		if (latestMsg != null) {
			// When the table has no row for this kf id, a null cursor is sent.
			cursor = latestMsg.getNextCursor();
		}

		// 获取访问令牌
		String accessToken;
		ApiResult tokenRet = WeComMessenger.getAccessToken(config.getCorpId(), config.getAppSecret());
		if (!tokenRet.isOk()) {
			// Unlike transferToHuman, a token failure here throws, and the exception escapes
			// sendKfMsg.
			throw new AssertionException(tokenRet.getErrMsg());
		}
		accessToken = (String) tokenRet.getData();
		String url = "https://qyapi.weixin.qq.com/cgi-bin/kf/sync_msg?access_token=" + accessToken;
		HttpResponse response = null;
		String errorMsg = null;

		// 开始下载拉取消息
		Integer code = 0;
		// At most 1000 requests are made. Each one advances the cursor, and the loop stops when
		// has_more is not 1.
		for (int i = 0; i < 1000; i++) {
			JSONObject params = new JSONObject();
			params.put("limit", 100);
			params.put("voice_format", 0);
			params.put("cursor", cursor);
			params.put("token", extra.getToken());
			params.put("open_kfid", extra.getOpenKfId());
			response = HttpRequest.post(url)
					.body(params.toJSONString())
					.timeout(5000)
					.execute();
			JSONObject res = JSON.parseObject(response.body());
			code = res.getInteger("errcode");
			if (!Objects.equals(code, 0)) {
				// 出现错误直接报错
				logger.error("qywx send msg error:{}", response.body());
				errorMsg = res.getString("errmsg");
				// Rows saved by earlier iterations stay in the table, because sendKfMsg is not
				// transactional.
				throw new AssertionException(ErrorMessage.MESSAGE_SEND_FAILED, errorMsg);
			}
			cursor = res.getString("next_cursor");
			JSONArray msgList = res.getJSONArray("msg_list");
			if (CollectionUtils.isNotEmpty(msgList)) {
				// 获取到消息，转成对象列表
				for (int k = 0; k < msgList.size(); k++) {
					JSONObject msgObj = msgList.getJSONObject(k);
					AiQywxKfMsg msgRecord = new AiQywxKfMsg();
					msgRecord.setOpenKfId(extra.getOpenKfId());
					msgRecord.setMsgId(msgObj.getString("msgid"));
					msgRecord.setExternalUserid(msgObj.getString("external_userid"));
					msgRecord.setMsgType(msgObj.getString("msgtype"));
					msgRecord.setOrigin(msgObj.getInteger("origin"));
					// Each row stores the cursor returned with its batch, so the newest row's
					// cursor is where the next sync resumes.
					msgRecord.setNextCursor(cursor);
					// send_time is in seconds and is multiplied by 1000 for milliseconds; 12
					// becomes 12000.
					msgRecord.setSendTime(DateTime.of(msgObj.getLong("send_time") * 1000));

					JSONObject textObj = msgObj.getJSONObject("text");
					if (textObj != null && Objects.equals(msgRecord.getMsgType(), "text")) {
						// Only the first 1000 characters of the text are kept.
						msgRecord.setTextContent(StringUtils.left(textObj.getString("content"), 1000));
					}
					JSONObject eventObj = msgObj.getJSONObject("event");
					if (eventObj != null && Objects.equals(msgRecord.getMsgType(), "event")) {
						msgRecord.setEventType(eventObj.getString("event_type"));
						msgRecord.setWelcomeCode(eventObj.getString("welcome_code"));
						// For events, the user id inside the event object replaces the top-level
						// one.
						msgRecord.setExternalUserid(eventObj.getString("external_userid"));
					}

					// 将消息数据入库，下次读取最新的入库游标信息
					this.save(msgRecord);
				}
			}
			if (!Objects.equals(res.getInteger("has_more"), 1)) {
				// 没有更多数据了
				break;
			}
		}
	}
}
