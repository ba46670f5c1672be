package com.telrevel.doc.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.telrevel.doc.x.result.ApiResult;
import com.telrevel.doc.data.repository.manage.entity.AiThirdPartySync;

import java.util.List;

/**
 * 第三方同步记录接口
 */
public interface AiThirdPartySyncService extends IService<AiThirdPartySync>  {

    /**
     * 查询列表
     */
    List<AiThirdPartySync> listSyncRecords(AiThirdPartySync param);

	/**
	 * 新增或修改同步数据
	 */
	ApiResult<AiThirdPartySync> saveSyncRecord(AiThirdPartySync param);

	/**
	 * 加载同步数据
	 */
	ApiResult<AiThirdPartySync> loadSyncRecord(Long id);

	/**
	 * 校验数据是否同步
	 */
	boolean isSyncDone(Long oldId, String newId);
}
