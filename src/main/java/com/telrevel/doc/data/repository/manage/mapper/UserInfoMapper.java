package com.telrevel.doc.data.repository.manage.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.telrevel.doc.data.repository.manage.entity.UserInfo;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.session.ResultHandler;

/**
 * Besides user_info CRUD, carries the dialect-specific schema statements used by DatabaseUpgrader
 * and DatabaseBackupTask (SQL in mapper/{mysql|dm}/UserInfoMapper.xml).
 */
public interface UserInfoMapper extends BaseMapper<UserInfo> {

    /**
     * Table names of the current database; empty on a fresh install.
     */
    List<String> getTableList();

    /**
     * Runs one DDL/DML statement as given (${sql}), for the install and upgrade scripts.
     */
    void executeSql(@Param("sql") String sql);

    /**
     * One row per column, the column name under "Field" (MySQL) or "FIELD".
     */
    List<Map<String, Object>> getTableColumnList(@Param("tableName") String tableName);

    /**
     * One row per index column, the index name under "Key_name" (MySQL) or "KEY_NAME".
     */
    List<Map<String, Object>> getTableIndexList(@Param("tableName") String tableName);

    /**
     * One row holding the table's CREATE TABLE statement.
     */
    List<Map<String, Object>> getCreateTableSql(@Param("tableName") String tableName);

    /**
     * Index statements not contained in the CREATE TABLE statement; none on MySQL.
     */
    List<Map<String, Object>> getCreateTableIndexSql(@Param("tableName") String tableName);

    /**
     * Streams the rows of sql (${sql}) one by one to the handler, each row a map keyed by column name.
     */
    void streamQueryData(@Param("sql") String sql, ResultHandler<Map<String, Object>> handler);
}
