/*
 * Builds a backup of a fixed list of database tables and uploads it to the configured file storage
 * as one zip. The backup is skipped when the auto-backup setting is 0 or no storage type is set.
 * For each table it may stream the selected rows into INSERT statements in a per-table .sql file
 * inside a temporary directory. For every table it collects the CREATE TABLE and index DDL into
 * createTableDdl.sql. The directory is then zipped and uploaded under /dbBackup, and both the
 * directory and the zip are deleted afterwards. If no table produced a row, nothing is uploaded.
 */
package com.telrevel.doc.x.task;

import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.StopWatch;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.IoUtil;
import cn.hutool.core.util.SystemPropsUtil;
import cn.hutool.core.util.ZipUtil;

import com.telrevel.doc.data.repository.manage.mapper.UserInfoMapper;
import com.telrevel.doc.config2.SystemConfigHolder;
import com.telrevel.doc.x.result.ApiResult;
import com.telrevel.doc.storage.InMemoryMultipartFile;
import com.telrevel.doc.storage.StorageRouter;
import com.telrevel.doc.release.IdGenerator;

import dm.jdbc.driver.DmdbNClob;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Database table backup
 */
@Component
public class DatabaseBackupTask {
	private static Logger logger = LoggerFactory.getLogger(DatabaseBackupTask.class);
	@Resource
	UserInfoMapper userInfoMapper;
	@Resource
	StorageRouter fileStorageService;

	/**
	 * Table data backup
	 */
	public void backupKeyTables() {
		// Not allowed to back up the database
		Integer enableAutoBackup = SystemConfigHolder.getSystemSetting().getEnableAutoBackup();
		// Only an explicit 0 disables backup; a null setting fails Objects.equals and the backup
		// still runs.
		if (Objects.equals(enableAutoBackup, 0)) {
			return;
		}
		
		// If wiki_storage is not configured, do not back up database
		if(StringUtils.isBlank(SystemConfigHolder.getWikiStorage().getFileStorageType())){
			logger.error("File storage type is not configured, database backup will not be performed");
			return;
		}
		
		// Declared outside the try so the finally block can close and delete whatever was created
		// before a failure.
		File zipFile = null;
		FileInputStream zipStream =null;
		// Create a temporary directory and delete it after the backup is completed
		String backupName = DateTime.now().toString("yyyyMMdd") + "_" + IdGenerator.nextId() + IdGenerator.nextId();
		// The working directory is the JVM temp dir plus a name of the form yyyyMMdd_ followed by
		// two generated ids, so concurrent or same-day runs get separate directories.
		String backupFilePath = new File(SystemPropsUtil.get("java.io.tmpdir"), backupName).getPath();
		try {
			StopWatch stopWatch = new StopWatch();
			stopWatch.start("dataBackup");
			// A two-dimensional array, the first is the table name. The second parameter is the SQL (empty if the data is not backed up)
			List<String[]> tableList = Arrays.asList(new String[][]{
					{"auth_info", "select * from auth_info"},
					{"department", "select * from department where yn=1"},
					{"system_config", "select * from system_config where yn=1"},
					{"user_auth", "select * from user_auth"},
					{"user_data_auth", "select * from user_data_auth where del_flag=0"},
					{"user_info", "select * from user_info"},
					{"user_setting", "select * from user_setting"},
					{"wiki_custom_component", "select * from wiki_custom_component where yn=1"},
					{"wiki_domain_mapping", "select * from wiki_domain_mapping where yn=1"},
					{"wiki_dynamic_password", "select * from wiki_dynamic_password where yn=1"},
					{"wiki_integrate", "select * from wiki_integrate where yn=1"},
					{"wiki_page_comment", "select a.* from wiki_page_comment a join wiki_page b on a.page_id=b.id where a.del_flag=0 and b.del_flag=0"},
					{"wiki_page_content", "select a.* from wiki_page_content a join wiki_page b on a.page_id=b.id where b.del_flag=0"},
					{"wiki_page_favorite", "select * from wiki_page_favorite where favorite=1"},
					{"wiki_page_file", "select * from wiki_page_file where del_flag=0"},
					{"wiki_page", "select * from wiki_page where del_flag=0"},
					{"wiki_page_template", "select * from wiki_page_template where yn=1"},
					{"wiki_page_version", "select a.* from wiki_page_version a join wiki_version_control b on a.version_id=b.id where a.yn=1 and b.yn=1"},
					{"wiki_page_zan", "select * from wiki_page_zan"},
					{"wiki_share_comment", "select * from wiki_share_comment where process_status=0"},
					{"wiki_space_favorite", "select * from wiki_space_favorite where del_flag=0"},
					{"wiki_space_group", "select * from wiki_space_group where yn=1"},
					{"wiki_space", "select * from wiki_space where del_flag=0"},
					{"wiki_version_control", "select * from wiki_version_control where yn=1"},
					{"wiki_api_service", "select * from wiki_api_service where yn=1"},
					{"wiki_api_environment", "select * from wiki_api_environment where yn=1"},
					{"wiki_api_env_service", "select * from wiki_api_env_service where yn=1"},
					{"ai_answer_record", "select * from ai_answer_record where yn=1"},
					{"user_department", "select * from user_department where yn=1"},
					{"ai_page", "select * from ai_page"},
					{"ai_page_segment", "select * from ai_page_segment"},
					{"ai_application", "select * from ai_application where yn=1"},
					{"ai_app_function", "select * from ai_app_function where yn=1"},
					{"wiki_space_background", "select * from wiki_space_background where yn=1"},
					{"wiki_webhook_config", "select * from wiki_webhook_config where yn=1"},
					{"ai_third_party_config", "select * from ai_third_party_config where yn=1"},
					{"wiki_tags", "select * from wiki_tags where yn=1"},
					{"wiki_page_tags", "select * from wiki_page_tags where yn=1"},
					{"ai_third_party_sync", "select * from ai_third_party_sync where yn=1"},
					
					// Do not back up the data of the following tables
					{"user_message", ""},
					{"user_login_log", ""},
					{"wiki_dynamic_password_visit", ""},
					{"wiki_page_history", ""},
					{"wiki_statistics_action_flow", ""},
					{"wiki_statistics_page_dt", ""},
					{"wiki_statistics_total_dt", ""},
					{"wiki_statistics_user_dt", ""},
					{"ai_app_chat", ""},
					{"ai_app_chat_msg", ""},
					{"ai_app_statistic", ""},
					{"page_view_log", ""},
					{"page_action_log", ""},
					{"wiki_webhook_log", ""},
					{"ai_inner_chat", ""},
					{"ai_inner_chat_msg", ""},
					{"ai_inner_statistic", ""},
					{"ai_qywx_kf_msg", ""},
			});
			// Concatenate table structures and index statements
			StringBuilder dataSql = new StringBuilder();
			// Whether the data has been read
			AtomicBoolean isData = new AtomicBoolean(false);
			// Tables are handled in list order and the DDL text is appended in that same order, so
			// the DDL file follows the list.
			tableList.forEach((Consumer<String[]>) keyTables -> {
				// Read data, create SQL, and create table structure and index statements
				if(StringUtils.isNotBlank(keyTables[1])){
					// The return value is the number of rows written, which is 0 for an empty
					// table; on an export error it is the rows counted before the failure.
					Integer dataCount = exportTableData(keyTables[0], keyTables[1], backupFilePath);
					// OR-accumulates across tables, so a single table with at least one row is
					// enough to continue to packaging.
					isData.set(isData.get() || (dataCount > 0));
				}
				// Get table creation information
				List<Map<String, Object>> createTableSql = userInfoMapper.getCreateTableSql(keyTables[0]);
				if (CollectionUtils.isNotEmpty(createTableSql)) {
					Map<String, Object> stringObjectMap = createTableSql.get(0);
					// Only the first DDL value containing "CREATE TABLE" from the first result row
					// is kept; the break stops at that value.
					for (Object value : stringObjectMap.values()) {
						String ddl = (String) value;
						if (StringUtils.contains(ddl, "CREATE TABLE")) {
							// A terminator is added only when missing, so "CREATE TABLE t (...)"
							// becomes "CREATE TABLE t (...);\n", while a statement already ending
							// in ';' gets just "\n".
							boolean isEnd = ddl.trim().endsWith(";");
							dataSql.append(ddl).append(isEnd ? "\n" : ";\n");
							break;
						}
					}
				}
				// Get table index information
				List<Map<String, Object>> indexSql = userInfoMapper.getCreateTableIndexSql(keyTables[0]);
				if (CollectionUtils.isNotEmpty(indexSql)) {
					Map<String, Object> stringObjectMap = indexSql.get(0);
					// Unlike the table DDL, every value of the first index row is appended, each
					// terminated the same way.
					for (Object value : stringObjectMap.values()) {
						String ddl = (String) value;
						boolean isEnd = ddl.trim().endsWith(";");
						dataSql.append(ddl).append(isEnd ? "\n" : ";\n");
					}
				}
				// A blank line separates one table's DDL from the next.
				dataSql.append("\n");
			});
			// The return inside try still runs the finally block, so any temp files already
			// written are removed.
			if(!isData.get()){
				logger.info("No data was backed up, upload will not be performed");
				return;
			}
			
			// Save the table structure and index statements to a file
			String createTableDdlFile = backupFilePath + File.separator + "createTableDdl.sql";
			// The DDL file is written only after all tables are processed, and only when some data
			// exists.
			FileUtil.appendString(dataSql.toString(), createTableDdlFile, StandardCharsets.UTF_8);
			logger.info("Data reading completed, start packaging");
			
			// Compress the temporary directory
			zipFile = ZipUtil.zip(backupFilePath);
			// The stream is kept in a field-level variable so the finally block closes it before
			// the zip file is deleted.
			zipStream = new FileInputStream(zipFile);
			logger.info("Data packaging completed, start uploading");
			
			// Upload the zip file to a dedicated backup directory
			String fileName = backupName + ".zip";
			String monthPath = DateTime.now().toString("yyyy/MM");
			// The target path is /dbBackup/ plus a yyyy/MM folder and the zip name, so backups are
			// grouped by month.
			String filePath = "/dbBackup/" + monthPath + "/" + fileName;
			InMemoryMultipartFile multipartFile = new InMemoryMultipartFile(fileName, zipStream);

			// The upload goes through whichever storage handler is current at call time.
			ApiResult result = fileStorageService.getCurrentHandler().upload(multipartFile, filePath);
			// A failed upload is only logged; there is no retry, and the temp files are still
			// deleted in finally.
			if (!result.isOk()) {
				logger.error("Data upload failed: {}", result.getErrMsg());
			}
			stopWatch.stop();
			logger.info("Total time for automatic backup of key table data: {}ms", stopWatch.getLastTaskTimeMillis());
		} catch (Exception e) {
			logger.error("Automatic backup of key table data failed", e);
		} finally {
			// The stream is closed first so the zip file is no longer held open when it is
			// deleted.
			IoUtil.close(zipStream);
			// Delete the temporary file
			try {
				// Each deletion has its own try, so a failure removing the directory does not
				// prevent removing the zip.
				FileUtil.del(backupFilePath);
			} catch (Exception e) {
				// ignore
			}
			// Delete the temporary compressed package
			try {
				FileUtil.del(zipFile);
			} catch (Exception e) {
				// ignore
			}
		}
	}
	
	/**
	 * Export table data
	 */
	public Integer exportTableData(String tableName, String selectAllSql, String backupFilePath) {
		// An AtomicInteger is used because the row callback below is a lambda and cannot reassign
		// a local counter.
		AtomicInteger count = new AtomicInteger(0);
		try {
			StopWatch stopWatch = new StopWatch();
			// Each table gets its own file named after the table inside the backup directory.
			String saveTableFile = backupFilePath + File.separator + tableName + ".sql";
			stopWatch.start("dataBackup");
			StringBuilder sql = new StringBuilder();
			// Get table field names
			List<Map<String, Object>> tableInfoList = userInfoMapper.getTableColumnList(tableName);
			// The column name is read from the "Field" key, falling back to "FIELD", so either key
			// case in the column listing works. A row with neither key yields the text "null".
			List<String> colList = tableInfoList.stream().map(map -> String.valueOf(map.getOrDefault("Field", map.get("FIELD")))).collect(Collectors.toList());
			String cols = String.join(", ", colList);
			// Rows arrive one at a time through the callback, so the whole table is never held in
			// memory; only the pending INSERT text is buffered.
			userInfoMapper.streamQueryData(selectAllSql, resultContext -> {
				@SuppressWarnings("unchecked")
				Map<String, Object> rowData = (Map<String, Object>) resultContext.getResultObject();
				sql.append("INSERT INTO ").append(tableName).append(" (").append(cols).append(") VALUES (");
				for (String col : colList) {
					// Values are looked up by the exact column names from the listing, so a result
					// key spelled differently gives null and is written as null.
					Object value = rowData.get(col);
					if (null == value) {
						sql.append("null, ");
					} else if (value instanceof String || value instanceof DmdbNClob) {
						String valueStr = String.valueOf(value);
						if(value instanceof DmdbNClob){
							try {
								valueStr = IoUtil.read(((DmdbNClob)value).do_getCharacterStream());
							} catch (Exception ignored) {
								valueStr = "";
							}
						}
						// Backslashes are doubled before quotes are escaped; the reverse order
						// would double the backslash just added for a quote. For example, a'b\c
						// becomes a\'b\\c.
						valueStr = StringUtils.replace(valueStr, "\\", "\\\\");
						valueStr = StringUtils.replace(valueStr, "\'", "\\\'");
						sql.append("'").append(valueStr).append("', ");
					} else if (value instanceof LocalDateTime) {
						// Handle LocalDateTime type
						String formattedDateTime = ((LocalDateTime) value).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
						// The pattern keeps whole seconds only, so fractional seconds are dropped.
						sql.append("'").append(formattedDateTime).append("', ");
					} else if (value instanceof DateTime) {
						String formattedDate = ((DateTime) value).toString("yyyy-MM-dd HH:mm:ss");
						sql.append("'").append(formattedDate).append("', ");
					} else if (value instanceof Integer || value instanceof Long || value instanceof Double || value instanceof Float || value instanceof Boolean) {
						// Handle numeric types and boolean without quotes
						sql.append(value).append(", ");
					} else {
						// Handle other types by quoting their toString() value
						sql.append("'").append(value).append("', ");
					}
				}
				// Cuts the trailing ", " left by the last value, turning "(1, 'a', " into "(1,
				// 'a');\n".
				sql.delete(sql.length() - 2, sql.length()).append(");\n");
				// Writes to the file on every 50th row. With 120 rows, writes happen after rows 50
				// and 100, and the last 20 are written after the stream ends.
				if (count.incrementAndGet() % 50 == 0) {
					// Append SQL to the file, reducing frequency by appending every 50 lines
					FileUtil.appendString(sql.toString(), saveTableFile, StandardCharsets.UTF_8);
					sql.setLength(0);
				}
			});
			// Flushes the leftover rows that did not fill a batch of 50; for an empty table the
			// buffer is empty and no file is created.
			if (sql.length() > 0) {
				// Append SQL to the file
				FileUtil.appendString(sql.toString(), saveTableFile, StandardCharsets.UTF_8);
				sql.setLength(0);
			}
			stopWatch.stop();
			logger.info("Automatic backup of key table completed: {}, total rows: {}, time: {}ms", tableName, count.get(), stopWatch.getLastTaskTimeMillis());
		} catch (Exception e) {
			// The error is logged and the partial count is still returned, so the caller continues
			// with the next table.
			logger.error("Automatic backup of key table data failed: {}", tableName, e);
		}
		return count.get();
	}
}
