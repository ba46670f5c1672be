package com.telrevel.doc.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.telrevel.doc.data.repository.manage.entity.WikiIntegrate;
import com.telrevel.doc.openapi.param.IntegrateListParam;
import com.telrevel.doc.openapi.param.OpenIntegrateParam;
import com.telrevel.doc.openapi.param.PageRequest;
import com.telrevel.doc.vo.WikiIntegrateVo;
import com.telrevel.doc.x.result.Result;

import java.util.List;
import java.util.Map;

/**
 * <p>
 * 集成管理 服务类
 * </p>
 *
 */
public interface WikiIntegrateManager extends IService<WikiIntegrate> {

    /**
     * 分页查询集成
     */
    Result<List<WikiIntegrate>> listIntegrations(IntegrateListParam record, PageRequest<WikiIntegrate> pageRequest);

    /**
     * 新增集成
     */
    WikiIntegrate addIntegrate(WikiIntegrate record);

    /**
     * 转换为集成视图
     */
    WikiIntegrateVo toIntegrateView(WikiIntegrate wikiIntegrate);

    /**
     * 集成内容查询
     * @param openIntegrateParam 查询参数
     */
    WikiIntegrateVo buildIntegrateView(OpenIntegrateParam openIntegrateParam);

    /**
     * 获取所有集成key
     * @return key
     */
    List<String> listIntegrateKeys(String typeKey);

    /**
     * 删除集成
     * @param id
     */
    void deleteIntegrate(Long id);

    /**
     * 根据key查询集成
     * @param key key
     * @return 集成
     */
    WikiIntegrate findIntegrateByKey(String key);

    /**
     * 更新集成
     * @param wikiIntegrate 集成
     */
    void updateIntegrate(WikiIntegrate wikiIntegrate);

    /**
     * 获取集成列表
     * @return key:集成
     */
    Map<String, WikiIntegrate> mapIntegratesByKey();

    /**
     * 根据标识查询集成记录是否存在
     * @param key 集成标识
     * @return 是否存在
     */
    boolean existsIntegrate(String key);

    /**
     * 根据主键ID查询集成记录
     * @param id 主键ID
     * @return 集成记录
     */
    WikiIntegrate findIntegrateByPage(Long id);
}
