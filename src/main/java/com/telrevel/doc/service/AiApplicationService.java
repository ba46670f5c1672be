package com.telrevel.doc.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.IService;
import com.telrevel.doc.openapi.param.AiAppChatListParam;
import com.telrevel.doc.openapi.param.AiAppCreateChatParam;
import com.telrevel.doc.openapi.param.AiAppStatisticsTrendParam;
import com.telrevel.doc.openapi.param.PageRequest;
import com.telrevel.doc.vo.AiAppStatisticTrendVo;
import com.telrevel.doc.vo.AiAppStatisticVo;
import com.telrevel.doc.vo.AiApplicationDetail;
import com.telrevel.doc.data.repository.manage.entity.AiAppChat;
import com.telrevel.doc.data.repository.manage.entity.AiAppChatMsg;
import com.telrevel.doc.data.repository.manage.entity.AiApplication;
import com.telrevel.doc.data.repository.manage.vo.AiAppChatMsgVo;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * AI应用信息接口
 */
public interface AiApplicationService extends IService<AiApplication> {

	/**
	 * 分页查询AI应用
	 */
	IPage<AiApplication> pageApps(AiApplication param, PageRequest<AiApplication> pr);

	/**
	 * 查询AI应用详情
	 */
	AiApplicationDetail loadAppDetail(Long id);

	/**
	 * 新增或修改AI应用
	 */
	AiApplication saveApp(AiApplication entity);

	/**
	 * 删除AI应用
	 */
	void deleteApp(Long id);

	/**
	 * 根据应用Key查询应用
	 */
	AiApplication findAppByKey(String key);

	/**
	 * 根据名称查询应用
	 */
	AiApplication findAppByName(String name);

	/**
	 * 导出应用调用密钥
	 */
	String exportAppKey(AiAppCreateChatParam param);

	/**
	 * 查询应用会话列表
	 */
	List<AiAppChat> listChats(AiAppCreateChatParam param);

	/**
	 * 查询会话消息列表
	 */
	List<AiAppChatMsg> listChatMessages(AiAppCreateChatParam param);

	/**
	 * 生成应用嵌入脚本
	 */
	String aiAppEmbedScript(HttpServletRequest request, String appKey);

	/**
	 * 查询应用统计设置
	 */
    AiAppStatisticVo loadAppSetting(Long id);

	/**
	 * 查询应用统计
	 */
	List<AiAppStatisticTrendVo> listAppItems(AiAppStatisticsTrendParam param);

	/**
	 * 分页查询用户对话
	 */
	Page<AiAppChat> pageChats(AiAppChatListParam param, PageRequest<AiAppChat> pageRequest);

    /**
     * 查询对话消息
     */
    List<AiAppChatMsg> listMessagesByChat(Long chatId);

    /**
     * 清理对话
     */
    void clearChats(AiAppCreateChatParam param);

	/**
	 * 查询对话详情
	 */
	AiAppChat findChat(Long chatId, String chatCode);

    /**
     * 分页查询对话消息
     */
    Page<AiAppChatMsgVo> pageChatMsgs(AiAppChatListParam param, PageRequest<AiAppChatMsg> pageRequest);
}
