/*
 * Upgrades the running jar in place: it asks a remote service for the newest package, downloads
 * and verifies a zip, and extracts the new jar beside the current one. It then writes a script
 * that swaps the jars and starts a new JVM, and this JVM exits. upgradeAsync runs checkUpgrade,
 * downloadAndReplace and restartApplication in that order and reports each step into an
 * UpgradeStatusVo. The static fields are shared across these calls: init sets installDir,
 * checkUpgrade resets and fills latestUpgradeInfo, and downloadAndReplace reads it. A flag cached
 * under SYSTEM_UPGRADE_LOCK stops a second upgrade from starting while one is running.
 */
package com.telrevel.doc.upgrade;

import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.StopWatch;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.StreamProgress;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.JdkUtil;
import cn.hutool.core.util.RuntimeUtil;
import cn.hutool.core.util.ZipUtil;
import cn.hutool.crypto.SecureUtil;
import cn.hutool.http.HttpUtil;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.TypeReference;
import com.telrevel.doc.release.MessageUtil;
import com.telrevel.doc.release.ReleaseHistory;
import com.telrevel.doc.enums.ErrorMessage;
import com.telrevel.doc.license.LicenseService;
import com.telrevel.doc.vo.AuthCodeBeanVo;
import com.telrevel.doc.vo.CheckUpgradeVo;
import com.telrevel.doc.vo.UpgradeStatusVo;
import com.telrevel.doc.util.CacheHelper;
import com.telrevel.doc.x.result.ApiResult;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.system.ApplicationHome;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

/**
 * 系统升级
 */
@Component
public class SystemUpgradeService {
    private static Logger logger = LoggerFactory.getLogger(SystemUpgradeService.class);
    private static final String APP_NAME = "aibp-doc";
    /**
     * Directory that holds the running jar. It stays null unless init finds the code was started
     * from a .jar file, and upgradeAsync refuses to run while it is null.
     */
    private static String installDir = null;
    /**
     * SHA-256 expected for the last package this process downloaded. A later attempt skips the
     * download when the server still reports the same hash.
     */
    private static String lastDownloadSha256 = null;
    /**
     * Result of the most recent checkUpgrade. It is reset to null at the start of each check, so
     * it stays null whenever the check fails or finds nothing new.
     */
    public static CheckUpgradeVo latestUpgradeInfo = null;
    @Resource
    LicenseService systemAuthService;

    /**
     * Any error while resolving the path is swallowed, which leaves installDir null and the
     * upgrade disabled.
     */
    @PostConstruct
    public void init() {
        // 当前安装地址
        try {
            // When the code runs from classes rather than a packaged jar, the path does not end in
            // .jar and init stops here.
            String installPath = new ApplicationHome(this.getClass()).getSource().getPath();
            if (!installPath.endsWith(".jar")) {
                return;
            }
            // Example: /opt/app/aibp-doc.jar gives /opt/app. A jar at the root, /aibp-doc.jar,
            // gives an empty string, which defaultIfBlank turns into "/".
            installDir = installPath.substring(0, installPath.lastIndexOf(File.separator));
            installDir = StringUtils.defaultIfBlank(installDir, "/");
            // Removes restart scripts left by an earlier upgrade, since restartApplication writes
            // them into this same directory.
            FileUtil.del(new File(installDir, "temporary.bat"));
            FileUtil.del(new File(installDir, "temporary.sh"));
        } catch (Throwable e) {
        }
    }

    /**
     * Reads the status object cached under SYSTEM_UPGRADE_STATUS; nothing in this class writes
     * that key itself.
     */
    public UpgradeStatusVo getUpgradeStatus() {
        return CacheHelper.get("SYSTEM_UPGRADE_STATUS", UpgradeStatusVo.class);
    }

    /**
     * Runs on Spring's async executor when called through the bean proxy. The synchronized keyword
     * and the cached lock flag together turn away a second call while an upgrade is in progress.
     */
    @Async
    public synchronized void upgradeAsync(Locale locale) {
        // LocaleContextHolder is thread-bound, so the caller's locale is set on this worker thread
        // for the message lookups below.
        LocaleContextHolder.setLocale(locale);
        if (Objects.equals(CacheHelper.get("SYSTEM_UPGRADE_LOCK", Boolean.class), Boolean.TRUE) || installDir == null) {
            logger.warn("正在升级中，请等待升级完成");
            return;
        }
        // The flag is set before any work starts, so a call that arrives after this point sees the
        // lock and returns.
        CacheHelper.put("SYSTEM_UPGRADE_LOCK", true);
        UpgradeStatusVo upgradeStatusVo = UpgradeStatusVo.start();
        // 使用 UUID 作为临时解压目录名称
        File tmpDir = new File(installDir, IdUtil.simpleUUID());
        try {
            // 升级前检测
            upgradeStatusVo.append(MessageUtil.getMessage(ErrorMessage.START_CHECK_UPGRADE));
            // checkUpgrade may throw on network or parse errors; such errors reach the catch below
            // and are reported as an upgrade failure.
            checkUpgrade();
            // 判断 checkUpgrade 后有没有成功获取到了结果
            if (latestUpgradeInfo == null) {
                upgradeStatusVo.append(MessageUtil.getMessage(ErrorMessage.NO_UPGRADE_INFO));
                return;
            }
            // 判断升级包有没有过期
            if (latestUpgradeInfo.isUpgradeExpired()) {
                upgradeStatusVo.append(MessageUtil.getMessage(ErrorMessage.AUTH_CODE_EXPIRED));
                return;
            }
            // 下载&校验&解压&替换文件
            downloadAndReplace(upgradeStatusVo, tmpDir);
            // Success is recorded, the temp directory deleted and the lock cleared before the
            // restart, because System.exit inside restartApplication keeps the finally block from
            // running.
            upgradeStatusVo.append(MessageUtil.getMessage(ErrorMessage.UPDATE_COMPLETE_RESTARTING));
            // 成功状态+升级提示
            upgradeStatusVo.success(MessageUtil.getMessage(ErrorMessage.UPDATE_RESTART_MANUALLY));
            // 短暂等待后再重启
            Thread.sleep(3300);
            // 删除升级目录
            FileUtil.del(tmpDir);
            // 状态标记
            CacheHelper.put("SYSTEM_UPGRADE_LOCK", false);
            // 重启应用
            restartApplication();
        } catch (Exception e) {
            // Only the message is logged; the same text is appended to the failure message passed
            // to the status object.
            logger.error("自动升级失败：{}", e.getMessage());
            upgradeStatusVo.error(MessageUtil.getMessage(ErrorMessage.UPGRADE_FAILED) + e.getMessage());
        } finally {
            // Runs on failure and on each early return, and removes the extraction folder whether
            // or not the unzip got that far.
            CacheHelper.put("SYSTEM_UPGRADE_LOCK", false);
            upgradeStatusVo.finish();
            FileUtil.del(tmpDir);
        }
    }

    /**
     * Returns null when the response is missing, not ok or without data. It also returns null when
     * the reported lastVersion is already in ReleaseHistory and its upgradeDate is not after
     * ReleaseHistory.expireTime. Otherwise it stores the data in latestUpgradeInfo and returns it,
     * marked expired when the license's upgradeEnd falls before the package's upgradeDate.
     */
    public CheckUpgradeVo checkUpgrade() {
        latestUpgradeInfo = null;
        // The timeout is five seconds, and the source parameter tells the service which product is
        // asking.
        String post = HttpUtil.post("https://upgrade.example/open-api/system/checkUpgrade", Collections.singletonMap("source", APP_NAME), 5000);
        ApiResult<CheckUpgradeVo> apiResult = JSON.parseObject(post, new TypeReference<ApiResult<CheckUpgradeVo>>() {
        });
        if (apiResult == null || !apiResult.isOk() || apiResult.getData() == null) {
            return null;
        }

        // 如果最新版本已经更新，跳过
        String lastVersion = apiResult.getData().getLastVersion();
        Date upgradeDate = apiResult.getData().getUpgradeDate();
        boolean exists = ReleaseHistory.getReleaseList().stream().anyMatch(releaseInfo -> Objects.equals(releaseInfo.getVersion(), lastVersion));
        // A known version whose upgradeDate equals expireTime counts as installed. The same
        // version with a later upgradeDate is still offered as an upgrade.
        if (exists && DateTime.of(upgradeDate).isBeforeOrEquals(ReleaseHistory.expireTime)) {
            return null;
        }

        latestUpgradeInfo = apiResult.getData();
        // 授权凭证的升级期限早于新版本发布日期时，标记为已过期
        AuthCodeBeanVo authCodeBean = systemAuthService.getAuthInfo();
        // When any of the three values is null, the package is not marked expired; when it is
        // marked, upgradeAsync stops with the AUTH_CODE_EXPIRED message.
        if (authCodeBean != null && authCodeBean.getUpgradeEnd() != null && latestUpgradeInfo.getUpgradeDate() != null && DateTime.of(authCodeBean.getUpgradeEnd()).isBefore(latestUpgradeInfo.getUpgradeDate())) {
            latestUpgradeInfo.setUpgradeExpired(true);
        }
        return latestUpgradeInfo;
    }

    /**
     * Requires latestUpgradeInfo to have been set by checkUpgrade. The zip sits at a fixed
     * upgrade.zip path in installDir, so a later attempt can reuse it.
     */
    public void downloadAndReplace(UpgradeStatusVo upgradeStatusVo, File tmpDir) {
        // 下载zip文件
        File zipFile = new File(installDir, "upgrade.zip");
        // 默认需要下载
        boolean needDownload = true;
        // An existing zip is reused when its own SHA-256 matches the expected hash, or when this
        // process last downloaded a package with that same hash. Either way, the check after the
        // download branch makes the final decision.
        if (zipFile.exists()) {
            // 用哈希判断是否需要重新下载
            String newestFileHash = latestUpgradeInfo.getFileSha256();
            String localBackupFileHash = SecureUtil.sha256(zipFile);
            if (StringUtils.equals(localBackupFileHash, newestFileHash)) {
                needDownload = false;
                logger.info("文件的hash值没有变化，无需重新下载");
                upgradeStatusVo.append(MessageUtil.getMessage(ErrorMessage.FILE_HASH_NO_CHANGE));
            } else if (StringUtils.equals(lastDownloadSha256, newestFileHash)) {
                needDownload = false;
                logger.info("最后下载的hash值没有变化，无需重新下载");
                upgradeStatusVo.append(MessageUtil.getMessage(ErrorMessage.LAST_DOWNLOAD_HASH_NO_CHANGE));
            }
        }
        if (needDownload) {
            upgradeStatusVo.append(MessageUtil.getMessage(ErrorMessage.START_DOWNLOAD_NEW_VERSION));
            StopWatch stopWatch = new StopWatch();
            stopWatch.start();
            AtomicLong currentProgress = new AtomicLong(0);
            // The timeout is one hour, in milliseconds. The listener reports only multiples of
            // five, and each value once: for a 200 MB file, 100 MB received gives 50, which is
            // appended, while 51 is skipped.
            HttpUtil.downloadFile(latestUpgradeInfo.getDownloadUrl(), zipFile, 3600000, progressListener(progress -> {
                // 只当下载百分比的数值变化后才输出给前端
                if (progress > 0 && currentProgress.get() != progress) {
                    // 每 5% 展示一次
                    if (progress % 5 == 0) {
                        currentProgress.set(progress);
                        upgradeStatusVo.append(MessageUtil.getMessage(ErrorMessage.DOWNLOAD_NEW_VERSION_PROGRESS) + progress + "%");
                    }
                }
            }));
            // Recorded as soon as the download returns, before the hash check below has passed.
            lastDownloadSha256 = latestUpgradeInfo.getFileSha256();
            stopWatch.stop();
            logger.info("下载新版本耗时：{}ms", stopWatch.getLastTaskTimeMillis());
            upgradeStatusVo.append(MessageUtil.getMessage(ErrorMessage.DOWNLOAD_NEW_VERSION_COST) + stopWatch.getLastTaskTimeMillis() + "ms");
        }

        // 再次校验文件 hash
        String newestFileHash = latestUpgradeInfo.getFileSha256();
        // Verification runs whether or not a download took place, so a reused or a fresh zip with
        // the wrong hash stops the upgrade here, before anything is extracted with GBK entry names
        // into tmpDir.
        String localBackupFileHash = SecureUtil.sha256(zipFile);
        if (!StringUtils.equals(localBackupFileHash, newestFileHash)) {
            throw new RuntimeException(MessageUtil.getMessage(ErrorMessage.FILE_CHECK_FAILED));
        }
        // 解压
        ZipUtil.unzip(zipFile, tmpDir, Charset.forName("GBK"));
        // 找到解压后的第一个目录
        File targetDir = null;
        // The package must contain a top-level folder. The first directory returned by listFiles
        // is used, and the platform does not define the order of that list.
        File[] listFiles = tmpDir.listFiles();
        if (listFiles != null) {
            targetDir = Arrays.stream(listFiles).filter(File::isDirectory).findFirst().orElse(null);
        }
        if (targetDir == null) {
            throw new RuntimeException(MessageUtil.getMessage(ErrorMessage.TARGET_FILE_NOT_FOUND));
        }
        // 文件替换
        File targetJarFile = new File(targetDir, String.format("%s.jar", APP_NAME));
        File destJarFile = new File(installDir, String.format("%s.latest.jar", APP_NAME));
        // Copies aibp-doc.jar from that folder to aibp-doc.latest.jar beside the running jar,
        // replacing an older copy; the restart script later renames it into place.
        FileUtil.copy(targetJarFile, destJarFile, true);
    }

    /**
     * Writes a script for the current OS into installDir, starts it with installDir as the working
     * directory, then exits this JVM with status 0 so the script can swap the jars and launch the
     * new version.
     */
    private void restartApplication() throws Exception {
        // 限制最大内存
        long maxMemorySystem = RuntimeUtil.getMaxMemory();
        // Max heap in MB, limited to the range 1024 to 32768: a 4 GiB JVM limit gives -Xmx4096m,
        // 512 MiB gives 1024, and 64 GiB gives 32768. The minimum heap is fixed at 256m.
        long maxMemoryStr = Math.min(32 * 1024L, Math.max(1024, maxMemorySystem / (1024 * 1024)));
        String xms = "-Xms" + "256m" + " -Xmx" + maxMemoryStr + "m";
        // JDK 8 does not accept --add-opens, so the option is left empty there.
        String addOpens = JdkUtil.IS_JDK8 ? "" : "--add-opens java.base/java.lang=ALL-UNNAMED";

        ProcessBuilder processBuilder;
        if (SystemUtils.IS_OS_WINDOWS) {
            // windows重启脚本
            StringBuilder bat = new StringBuilder();
            bat.append("@echo off\n");
            // The batch script kills this process by PID, then any JVM whose jps line contains the
            // jar name; %% is how a batch file writes a loop variable.
            bat.append("taskkill /f /pid ").append(RuntimeUtil.getPid()).append("\n");
            bat.append("for /f \"usebackq tokens=1-2\" %%a in (`jps -l ^| findstr {{name}}.jar`) do (taskkill /f /pid %%a)\n");
            // The current jar is kept as aibp-doc.backup.jar before the new one moves into its
            // place.
            bat.append("move /Y {{name}}.jar {{name}}.backup.jar\n");
            bat.append("move /Y {{name}}.latest.jar {{name}}.jar\n");
            bat.append("java -jar ").append(addOpens).append(" ").append(xms).append(" {{name}}.jar");
            // The {{name}} placeholders become APP_NAME, and cmd start runs the script as a
            // separate process.
            FileUtil.writeString(StringUtils.replace(bat.toString(), "{{name}}", APP_NAME), new File(installDir, "temporary.bat"), "UTF-8");
            processBuilder = new ProcessBuilder("cmd", "/c", "start", "temporary.bat");
        } else {
            // mac、linux重启脚本
            String sh = "kill $(ps aux | grep '{{name}}.jar' | awk '{print $2}')\n" +
                    "mv {{name}}.jar {{name}}.backup.jar\n" +
                    "mv {{name}}.latest.jar {{name}}.jar\n" +
                    "nohup java -jar " + addOpens + " " + xms + " {{name}}.jar >/dev/null 2>&1 &";
            // The shell script kills each process whose ps line contains the jar name, swaps the
            // jars the same way, and starts the new jar with nohup in the background.
            FileUtil.writeString(StringUtils.replace(sh, "{{name}}", APP_NAME), new File(installDir, "temporary.sh"), "UTF-8");
            processBuilder = new ProcessBuilder("sh", "temporary.sh");
        }
        processBuilder.directory(new File(installDir));
        processBuilder.start();
        // The JVM ends here, so no code after restartApplication in upgradeAsync runs.
        System.exit(0);
    }

    /**
     * 下载监听
     */
    private static StreamProgress progressListener(Consumer<Long> listener) {
        // Only progress events are forwarded; start and finish do nothing.
        return new StreamProgress() {
            @Override
            public void start() {
                // do nothing
            }

            @Override
            public void progress(long total, long progressSize) {
                // Integer percentage, truncated: 1,049,000 of 10,490,000 bytes gives 10, and
                // 1,100,000 of 10,490,000 also gives 10.
                listener.accept(progressSize * 100L / total);
            }

            @Override
            public void finish() {
                // do nothing
            }
        };
    }

}
