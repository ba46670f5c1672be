package com.telrevel.doc.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.IService;
import com.telrevel.doc.enums.SystemConfigKey;
import com.telrevel.doc.openapi.param.PageRequest;
import com.telrevel.doc.vo.SystemConfigVo;
import com.telrevel.doc.data.repository.manage.entity.SystemConfig;

/**
 * 系统配置接口
 */
public interface SystemConfigService extends IService<SystemConfig> {

    /**
     * 查询分页数据
     */
    IPage<SystemConfig> pageSystemConfigs(SystemConfig entity, PageRequest<SystemConfig> pageRequest);

    /**
     * 新增或修改
     */
    SystemConfig saveSystemConfig(SystemConfig entity);

    /**
     * 删除
     */
    void deleteSystemConfig(Long id);

    /**
     * 刷新配置
     */
    void refreshConfigKey(SystemConfigKey key2);

    /**
     * 获取配置属性
     */
    String getConfigValue2(SystemConfigKey key);

    /**
     * 加载配置对象
     */
    <T> T getConfigAs(SystemConfigKey key, Class<T> val);

    /**
     * 校验AI配置是否开启
     */
    boolean isConfigEnabled();

    /**
     * 获取配置版本
     */
    String getConfigVersion();

    /**
     * 更新配置对象
     */
    void putConfigString(SystemConfigKey key, String valJson);

    /**
     * 更新配置
     */
    void putConfigObject(SystemConfigKey key, Object val);

    /**
     * 查询系统设置配置
     */
    SystemConfigVo loadSystemOptions(boolean byId);

    /**
     * 更新系统配置
     */
    void saveSystemOptions(SystemConfigVo vo);

    /**
     * 校验配置是否存在
     */
    boolean hasConfigKey(String configKey);

    /**
     * 刷新配置
     */
    void reloadConfigs();

    /**
     * 重置配置
     */
    void resetConfigs();

    /**
     * 校验配置是否开启
     */
    boolean isConfigSet(SystemConfigKey syncQywxDept);
}
