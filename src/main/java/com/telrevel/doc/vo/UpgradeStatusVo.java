/*
 * Tracks one upgrade run as a status code plus a growing log, and after every state change puts
 * this same instance into CacheHelper under a fixed key, so cache readers see progress.
 */
package com.telrevel.doc.vo;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

import com.telrevel.doc.util.CacheHelper;

import lombok.Data;

@Data
public class UpgradeStatusVo {
    /**
     * 1=进行中;2=成功;3=失败;
     */
    private int status;

    private StringBuilder logs;

    /**
     * Create instances through start(), because it initialises logs, which appendLog needs to be
     * non-null for any non-blank entry.
     */
    public static UpgradeStatusVo start() {
        UpgradeStatusVo upgradeStatus = new UpgradeStatusVo();
        upgradeStatus.setStatus(1);
        upgradeStatus.setLogs(new StringBuilder());
        upgradeStatus.syncCache();
        return upgradeStatus;
    }

    public void append(String log) {
        this.appendLog(log);
        this.syncCache();
    }

    public void success(String log) {
        this.appendLog(log);
        this.status = 2;
        this.syncCache();
    }

    public void error(String log) {
        this.appendLog(log);
        this.status = 3;
        this.syncCache();
    }

    /**
     * Only an in-progress status becomes success; a status already set to 3 by error() stays 3.
     */
    public void finish() {
        if (!Objects.equals(this.status, 1)) {
            return;
        }
        this.status = 2;
        this.syncCache();
    }

    private void appendLog(String log) {
        if (StringUtils.isBlank(log)) {
            return;
        }
        this.logs.append(log).append("\n");
    }

    private void syncCache() {
        CacheHelper.put("SYSTEM_UPGRADE_STATUS", this);
    }
}
