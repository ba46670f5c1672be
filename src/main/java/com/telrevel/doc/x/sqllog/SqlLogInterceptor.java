/*
 * A MyBatis plugin that wraps Executor and, before each intercepted update or query, rebuilds the
 * statement's SQL with the parameter values written in place of the ? placeholders. It logs that
 * text at info level and then proceeds with the real call. The logged text is only for reading;
 * the statement that runs is unchanged.
 */
package com.telrevel.doc.x.sqllog;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.ibatis.cache.CacheKey;
import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.ParameterMapping;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Plugin;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.reflection.MetaObject;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.RowBounds;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 打印sql的拦截器
 */
@Intercepts({@Signature(type = Executor.class, method = "update", args = {MappedStatement.class, Object.class}),
        @Signature(type = Executor.class, method = "query", args = {MappedStatement.class, Object.class, RowBounds.class, ResultHandler.class}),
        @Signature(type = Executor.class, method = "query", args = {MappedStatement.class, Object.class, RowBounds.class, ResultHandler.class, CacheKey.class, BoundSql.class})})
public class SqlLogInterceptor implements Interceptor {
    private static final Logger logger = LoggerFactory.getLogger(SqlLogInterceptor.class);

    @Override
    public Object intercept(Invocation invocation) throws Throwable {
        // All three intercepted signatures take the MappedStatement first and the parameter object
        // second.
        final MappedStatement ms = (MappedStatement) invocation.getArgs()[0];
        Object parameter = null;
        if (invocation.getArgs().length > 1) {
            parameter = invocation.getArgs()[1];
        }
        // Evaluates any dynamic SQL against this parameter, so the logged text has the same shape
        // as the statement that runs.
        BoundSql boundSql = ms.getBoundSql(parameter);
        String sql = getExecutableSql(ms.getConfiguration(), boundSql);
        logger.info(sql);
        return invocation.proceed();
    }

    @Override
    public Object plugin(Object target) {
        // Only executors are wrapped; any other target is returned as it is.
        if (target instanceof Executor) {
            return Plugin.wrap(target, this);
        } else {
            return target;
        }
    }

    @Override
    public void setProperties(Properties properties) {

    }

    // Strings and dates are quoted, with dates in medium China-locale format; other values use
    // toString, and null becomes the quoted text 'null'. E.g. 42 gives 42 and "abc" gives 'abc'.
    private String formatParameter(Object value) {
        String parsedValue = null;
        if (value instanceof String) {
            parsedValue = "'" + value.toString() + "'";
        } else if (value instanceof Date) {
            DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.CHINA);
            parsedValue = "'" + formatter.format(value) + "'";
        } else if (value != null) {
            parsedValue = value.toString();
        } else {
            parsedValue = "'null'";
        }
        return parsedValue;
    }

    // Collapses whitespace, then fills placeholders in order. A parameter type with its own type
    // handler, such as a single Long, fills the first ?. Otherwise each mapping's property is read
    // from the parameter object, or failing that from the additional parameters created by dynamic
    // SQL.
    public String getExecutableSql(Configuration configuration, BoundSql boundSql) {
        Object parameterObject = boundSql.getParameterObject();
        List<ParameterMapping> parameterMappings = boundSql.getParameterMappings();
        // E.g. "SELECT *\n  FROM t WHERE id = ?" becomes "SELECT * FROM t WHERE id = ?".
        final StringBuilder sql = new StringBuilder(boundSql.getSql().replaceAll("[\\s]+", " "));
        int lastIndex = 0;
        if (CollectionUtils.isNotEmpty(parameterMappings) && parameterObject != null) {
            boolean match = configuration.getTypeHandlerRegistry().hasTypeHandler(parameterObject.getClass());
            if (match) {
                replaceNextPlaceholder(sql, lastIndex, formatParameter(parameterObject));
            } else {
                MetaObject metaObject = configuration.newMetaObject(parameterObject);
                for (ParameterMapping parameterMapping : parameterMappings) {
                    String propertyName = parameterMapping.getProperty();
                    if (metaObject.hasGetter(propertyName)) {
                        Object obj = metaObject.getValue(propertyName);
                        lastIndex = replaceNextPlaceholder(sql, lastIndex, formatParameter(obj));
                    } else if (boundSql.hasAdditionalParameter(propertyName)) {
                        Object obj = boundSql.getAdditionalParameter(propertyName);
                        lastIndex = replaceNextPlaceholder(sql, lastIndex, formatParameter(obj));
                    }
                }
            }
        }
        return sql.toString();
    }

    // Replaces the first ? at or after lastIndex and returns the position just past the inserted
    // value, so a ? inside an inserted value is never picked up. E.g. in "a = ? and b = ?" with
    // value 'x', index is 4, the text becomes "a = 'x' and b = ?", and 7 is returned for the next
    // search.
    private int replaceNextPlaceholder(StringBuilder sql, int lastIndex, String value) {
        int index = sql.indexOf("?", lastIndex);
        if (index >= 0) {
            sql.replace(index, index + 1, value);
        }
        lastIndex = index + value.length();
        return lastIndex;
    }
}
