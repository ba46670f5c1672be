/*
 * Brings the database schema up to release 2.5.6 when the bean is created, using the version
 * stored in system config to choose a path. If no version is stored and there are no tables, it
 * runs the full schema script. If no version is stored but tables exist, it runs every upgrade
 * script. Otherwise it runs only the scripts for releases after the stored one. Scripts are
 * classpath files keyed by the configured database type, split on semicolons and run one statement
 * at a time through the mapper. The stored version is rewritten only after all of this completes
 * without an exception.
 */
package com.telrevel.doc.license;

import cn.hutool.core.date.DateTime;

import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.statement.SQLAlterTableAddColumn;
import com.alibaba.druid.sql.ast.statement.SQLAlterTableAddIndex;
import com.alibaba.druid.sql.ast.statement.SQLAlterTableItem;
import com.alibaba.druid.sql.ast.statement.SQLAlterTableStatement;
import com.alibaba.druid.sql.ast.statement.SQLColumnDefinition;
import com.alibaba.druid.sql.ast.statement.SQLCreateIndexStatement;
import com.alibaba.druid.sql.ast.statement.SQLCreateTableStatement;
import com.telrevel.doc.data.repository.manage.mapper.UserInfoMapper;
import com.telrevel.doc.enums.SystemConfigKey;
import com.telrevel.doc.release.ReleaseHistory;
import com.telrevel.doc.release.ReleaseInfo;
import com.telrevel.doc.service.AiPageSegmentService;
import com.telrevel.doc.service.SystemConfigService;
import com.telrevel.doc.service.WikiPageContentManager;
import com.telrevel.doc.service.WikiPageVersionManager;
import com.telrevel.doc.vo.AuthCodeBean;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Service;
import org.springframework.util.FileCopyUtils;

/**
 * 数据库升级
 **/
@Service
public class DatabaseUpgrader {
	private static final Logger log = LoggerFactory.getLogger(DatabaseUpgrader.class);

	/**
	 * Selects the sql/<dbType>/ folder that every script path is built from, and defaults to
	 * mysql.
	 */
	@Value("${aibp.doc.manage.datasource.type:mysql}")
	public String dbType;
	@Resource
	UserInfoMapper userInfoMapper;
	@Resource
	SystemConfigService systemConfigService;
	@Resource
	LicenseService systemAuthService;
	@Resource
	WikiPageContentManager wikiPageContentService;
	@Resource
	WikiPageVersionManager wikiPageVersionService;
	@Resource
	AiPageSegmentService aiPageSegmentService;

	@PostConstruct
	public void init() {
		try {
			log.info("Start checking current database DDL version");
			// A blank result here means no version was ever recorded, and that is what selects the
			// fresh-install or run-everything paths below.
			String version = systemConfigService.getConfigValue2(SystemConfigKey.SYSTEM_VERSION);
			if (Objects.equals(version, "2.5.6")) {
				log.info("Current database DDL is up to date: {}", version);
				return;
			}
			// The update-license date is checked before any DDL runs, so an expired license stops
			// the process without touching the schema.
			AuthCodeBean authCodeBean = systemAuthService.loadAuthFromConfig();
			if (authCodeBean != null && authCodeBean.getUpgradeEnd() != null) {
				DateTime upgradeTime = DateTime.of(authCodeBean.getUpgradeEnd());
				if (upgradeTime.isBefore(ReleaseHistory.expireTime)) {
					log.error("Your system update license has expired. You cannot use this new version. Please roll back the program package and renew before upgrading the system.");
					log.error("您购买的系统更新权已过期，不能再使用此新版本，请先回退程序包并续费后再升级系统。");
					System.exit(0);
				}
			}
			// The table list is used only to tell an empty database from an existing one when no
			// version is stored; upgradeFromVersion receives it but does not read it.
			List<String> tableList = userInfoMapper.getTableList();
			if (StringUtils.isBlank(version)) {
				if (CollectionUtils.isEmpty(tableList)) {
					initDatabase();
				} else {
					upgradeAllVersions();
				}
			} else {
				upgradeFromVersion(version, tableList);
			}
			// 从 2025-07-01 之前发布的版本升级时，需额外处理已有数据
			ReleaseInfo releaseInfo = ReleaseHistory.getReleaseList().stream().filter(r -> Objects.equals(r.getVersion(), version)).findFirst().orElse(null);
			if (releaseInfo != null && DateTime.of(releaseInfo.getReleaseDate(), "yyyy-MM-dd").isBefore(DateTime.of("2025-07-01", "yyyy-MM-dd"))) {
				wikiPageContentService.refreshContentCache();
				wikiPageVersionService.refreshVersionCache();
				aiPageSegmentService.rebuildSegmentIndex();
			}
			// This runs only when nothing above has thrown, so a failure leaves the old version in
			// place and the whole check repeats on the next startup.
			systemConfigService.putConfigString(SystemConfigKey.SYSTEM_VERSION, "2.5.6");
		} catch (Exception e) {
			// Exceptions from individual statements are caught inside the script runners, so this
			// catch sees only failures from the config, license, mapper and cache calls.
			log.error("Failed to execute upgrade SQL. Please manually execute the upgrade SQL or modify the version record in the system_config table to: {}. Exception: {}", "2.5.6", e.getMessage(), e);
		}
	}

	/**
	 * Runs only when no version is recorded and the table list is empty.
	 */
	public void initDatabase() {
		log.info("Start initializing database DDL script");
		String fullSql = readResourceText("sql/" + dbType + "/full/full.sql");
		if (StringUtils.isBlank(fullSql)) {
			log.error("Failed to initialize database DDL script. No executable DDL script file found");
			return;
		}
		String[] sqlArr = fullSql.split(";");
		for (String sql : sqlArr) {
			if (StringUtils.isBlank(sql)) {
				continue;
			}
			try {
				// A failing statement is logged at info level and skipped, so the statements after
				// it still run.
				userInfoMapper.executeSql(sql);
			} catch (Exception e) {
				log.info("Exception occurred while executing upgrade SQL: " + e.getMessage());
			}
		}
		log.info("Database DDL script initialization completed");
	}

	/**
	 * Walks the release list from the last index to the first. Entries are skipped up to and
	 * including the one whose version equals the stored version, and a script runs for every entry
	 * visited after it. If the stored version is not in the list, no script runs, yet init still
	 * records 2.5.6.
	 */
	public void upgradeFromVersion(String version, List<String> tableList) {
		log.info("Upgrade database DDL script: {} --> {}", version, "2.5.6");
		boolean updateFlag = false;
		List<ReleaseInfo> releaseList = ReleaseHistory.getReleaseList();
		// 倒序遍历版本列表，从当前版本之后的版本开始执行升级脚本
		for (int i = releaseList.size() - 1; i >= 0; i--) {
			ReleaseInfo releaseInfo = releaseList.get(i);
			if (!updateFlag) {
				if (Objects.equals(releaseInfo.getVersion(), version)) {
					updateFlag = true;
				}
				continue;
			}
			runUpgradeScript(releaseInfo.getVersion(), tableList);
		}
		log.info("Database DDL script upgrade completed");
	}

	/**
	 * A missing or blank script file counts as having no changes for that release, not as an
	 * error.
	 */
	public void runUpgradeScript(String version, List<String> tableList) {
		log.info("Start upgrading database DDL script: " + version);
		String sqlText = readResourceText("sql/" + dbType + "/upgrade/" + version + ".sql");
		if (StringUtils.isBlank(sqlText)) {
			log.info("No database DDL script for this version, skipping: " + version);
			return;
		}
		String[] sqlArr = sqlText.split(";");
		for (String sql : sqlArr) {
			if (StringUtils.isBlank(sql)) {
				continue;
			}
			try {
				userInfoMapper.executeSql(sql);
			} catch (Exception e) {
				log.info("Exception occurred while executing upgrade SQL: " + e.getMessage());
			}
		}
		log.info("Database DDL script upgrade completed: " + version);
	}

	/**
	 * Runs the upgrade script of every listed release, from the last index to the first, for a
	 * database that has tables but no recorded version. Each statement's failure is logged and
	 * skipped the same way as in runUpgradeScript.
	 */
	public void upgradeAllVersions() {
		log.info("Initial upgrade database DDL script: {} --> {}", "2.0.0", "2.5.6");
		List<ReleaseInfo> releaseList = ReleaseHistory.getReleaseList();
		for (int i = releaseList.size() - 1; i >= 0; i--) {
			ReleaseInfo releaseInfo = releaseList.get(i);
			String sqlText = readResourceText("sql/" + dbType + "/upgrade/" + releaseInfo.getVersion() + ".sql");
			if (StringUtils.isBlank(sqlText)) {
				log.info("No DDL script for this version, skipping: " + releaseInfo.getVersion());
				continue;
			}
			String[] sqlArr = sqlText.split(";");
			for (String sql : sqlArr) {
				if (StringUtils.isBlank(sql)) {
					continue;
				}
				try {
					userInfoMapper.executeSql(sql);
				} catch (Exception e) {
					log.info("Exception occurred while executing upgrade SQL: " + e.getMessage());
				}
			}
		}
		log.info("Database DDL script upgrade completed: 2.5.6");
	}

	/**
	 * Throws when a CREATE TABLE targets a table already in tableList, comparing names with
	 * backticks removed. Any other statement type passes.
	 */
	public void checkTableNotExists(SQLStatement item, List<String> tableList) {
		if (!(item instanceof SQLCreateTableStatement)) {
			return;
		}
		String tableName = ((SQLCreateTableStatement) item).getTableName();
		tableName = StringUtils.remove(tableName, "`");
		if (tableList.contains(tableName)) {
			throw new RuntimeException("Table already exists：" + tableName);
		}
	}

	public void checkIndexNotExists(SQLStatement item) {
		if (!(item instanceof SQLCreateIndexStatement)) {
			return;
		}
		SQLCreateIndexStatement indexStatement = (SQLCreateIndexStatement) item;
		String tableName = StringUtils.remove(indexStatement.getTableName(), "`");
		String indexName = StringUtils.remove(indexStatement.getIndexDefinition().getName().getSimpleName(), "`");
		List<Map<String, Object>> indexList = userInfoMapper.getTableIndexList(tableName);
		// Index rows are read under either Key_name or KEY_NAME, so the index names are found
		// whichever key spelling the mapper's rows use.
		List<String> indexNameList = indexList.stream().map(o -> String.valueOf(o.getOrDefault("Key_name", o.get("KEY_NAME")))).collect(Collectors.toList());
		if (indexNameList.contains(indexName)) {
			throw new RuntimeException("Table index already exists：" + tableName + "." + indexName);
		}
	}

	/**
	 * Loads the target table's current columns and indexes once. It then throws on the first ADD
	 * COLUMN or ADD INDEX item whose name, with backticks removed, already exists. Other alter
	 * items are not checked.
	 */
	public void checkAlterTableConflicts(SQLStatement item) {
		if (!(item instanceof SQLAlterTableStatement)) {
			return;
		}
		SQLAlterTableStatement tabStatement = (SQLAlterTableStatement) item;
		String tableName = StringUtils.remove(tabStatement.getTableName(), "`");
		List<Map<String, Object>> columnList = userInfoMapper.getTableColumnList(tableName);
		// Column names are read under either Field or FIELD, the same way index names are read
		// under either key spelling.
		List<String> columnNameList = columnList.stream().map(o -> String.valueOf(o.getOrDefault("Field", o.get("FIELD")))).collect(Collectors.toList());
		List<Map<String, Object>> indexList = userInfoMapper.getTableIndexList(tableName);
		List<String> indexNameList = indexList.stream().map(o -> String.valueOf(o.getOrDefault("Key_name", o.get("KEY_NAME")))).collect(Collectors.toList());
		for (SQLAlterTableItem tabItem : tabStatement.getItems()) {
			if (tabItem instanceof SQLAlterTableAddColumn) {
				SQLAlterTableAddColumn addColumn = (SQLAlterTableAddColumn) tabItem;
				for (SQLColumnDefinition columnDefine : addColumn.getColumns()) {
					String columnName = StringUtils.remove(columnDefine.getColumnName(), "`");
					if (columnNameList.contains(columnName)) {
						throw new RuntimeException("Field already exists：" + tableName + "." + columnName);
					}
				}
			} else if (tabItem instanceof SQLAlterTableAddIndex) {
				SQLAlterTableAddIndex addIndex = (SQLAlterTableAddIndex) tabItem;
				String indexName = StringUtils.remove(addIndex.getIndexDefinition().getName().getSimpleName(), "`");
				if (indexNameList.contains(indexName)) {
					throw new RuntimeException("Table index already exists：" + tableName + "." + indexName);
				}
			}
		}
	}

	/**
	 * Returns null both when the resource is missing and when reading it fails. Callers treat that
	 * the same as an empty script. The bytes are decoded as UTF-8.
	 */
	private String readResourceText(String path) {
		ClassPathResource classPathResource = new ClassPathResource(path);
		if (!classPathResource.exists()) {
			return null;
		}
		try {
			byte[] bytes = FileCopyUtils.copyToByteArray(classPathResource.getInputStream());
			return new String(bytes, StandardCharsets.UTF_8);
		} catch (IOException e) {
			return null;
		}
	}
}
