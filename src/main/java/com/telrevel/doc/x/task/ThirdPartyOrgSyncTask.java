/*
 * Runs the scheduled department sync from a third-party source. It reads the sync settings from
 * system config and continues only when they exist and the daily-sync flag is 1. It then sets the
 * open-API current user from the loaded user summary, exports departments with those settings and
 * logs the elapsed time. Any exception is logged, not rethrown.
 */
package com.telrevel.doc.x.task;

import cn.hutool.core.date.StopWatch;

import com.telrevel.doc.enums.SystemConfigKey;
import com.telrevel.doc.openapi.param.SyncExternalParam;
import com.telrevel.doc.service.DepartmentService;
import com.telrevel.doc.service.SystemConfigService;
import com.telrevel.doc.service.UserInfoService;
import com.telrevel.doc.user.UserContext;

import java.util.Objects;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 组织架构的定时同步服务
 */
@Component
public class ThirdPartyOrgSyncTask {
    private static Logger logger = LoggerFactory.getLogger(ThirdPartyOrgSyncTask.class);

    @Resource
    DepartmentService departmentService;
    @Resource
    SystemConfigService systemConfigService;
    @Resource
    private UserInfoService userInfoService;

    /**
     * 定时同步组织架构
     */
    public void syncOrganization() {
        try {
            SyncExternalParam syncParam = systemConfigService.getConfigAs(SystemConfigKey.SYNC_THIRD_PARTY_CONFIG, SyncExternalParam.class);
            // A missing config or any daily-sync value other than 1, including null, skips the
            // sync silently.
            if (syncParam == null || !Objects.equals(syncParam.getDailySync(), 1)) {
                return;
            }
            // 设置开放接口的当前用户
            UserContext.setOpenApiCurrentUser(userInfoService.loadUserSummary());
            // 计算耗时
            StopWatch stopWatch = new StopWatch();
            stopWatch.start();
            // Runs after the open-API user is set in the user context.
            departmentService.exportDepartments(syncParam);
            stopWatch.stop();
            logger.info("同步外部组织架构数据总耗时：{}ms", stopWatch.getLastTaskTimeMillis());
        } catch (Exception e) {
            logger.error("同步外部组织架构失败", e);
        }
    }
}
