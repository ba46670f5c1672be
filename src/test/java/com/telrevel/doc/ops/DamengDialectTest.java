package com.telrevel.doc.ops;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.baomidou.mybatisplus.annotation.DbType;
import com.baomidou.mybatisplus.extension.plugins.MybatisPlusInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.PaginationInnerInterceptor;
import com.telrevel.doc.config3.DataSourceConfig;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.session.Configuration;
import org.junit.jupiter.api.Test;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.jdbc.datasource.SimpleDriverDataSource;

/**
 * The Dameng dialect as far as it can be followed without a Dameng server (none runs here): with
 * aibp.doc.manage.datasource.type=dm, DataSourceConfig builds MyBatis from mapper/dm with DM paging,
 * and the upgrader's sql/dm/full/full.sql makes the tables the MySQL script makes.
 */
class DamengDialectTest {
	private static final PathMatchingResourcePatternResolver RESOLVER = new PathMatchingResourcePatternResolver();

	private static String text(Resource resource) throws Exception {
		return new String(resource.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/**
	 * Built on its own thread, as the server starts: ApplicationHome, which DataSourceConfig asks
	 * whether it runs from a jar, reports nothing under a JUnit stack. Nothing connects to the
	 * database while the session factory is built.
	 */
	private static Configuration damengConfiguration() throws Exception {
		DataSourceConfig config = new DataSourceConfig();
		config.dbType = "dm";
		AtomicReference<Object> built = new AtomicReference<>();
		Thread builder = new Thread(() -> {
			try {
				built.set(config.sqlSessionFactory(new SimpleDriverDataSource()).getObject().getConfiguration());
			} catch (Exception e) {
				built.set(e);
			}
		});
		builder.start();
		builder.join();
		if (built.get() instanceof Exception) {
			throw (Exception) built.get();
		}
		return (Configuration) built.get();
	}

	@Test
	void damengMappersAnswerEveryMysqlStatement() throws Exception {
		Configuration configuration = damengConfiguration();
		PaginationInnerInterceptor paging = (PaginationInnerInterceptor) configuration.getInterceptors().stream()
				.filter(MybatisPlusInterceptor.class::isInstance).map(MybatisPlusInterceptor.class::cast).findFirst().orElseThrow()
				.getInterceptors().get(0);
		assertEquals(DbType.DM, paging.getDbType());

		Pattern namespace = Pattern.compile("namespace=\"([\\w.]+)\"");
		Pattern statement = Pattern.compile("<(?:select|insert|update|delete) id=\"(\\w+)\"");
		Resource[] mysqlMappers = RESOLVER.getResources("classpath:/mapper/mysql/*Mapper.xml");
		assertTrue(mysqlMappers.length > 10);
		for (Resource mysql : mysqlMappers) {
			String xml = text(mysql);
			Matcher ns = namespace.matcher(xml);
			assertTrue(ns.find());
			for (Matcher id = statement.matcher(xml); id.find(); ) {
				MappedStatement dm = configuration.getMappedStatement(ns.group(1) + "." + id.group(1));
				assertTrue(dm.getResource().contains("mapper/dm/" + mysql.getFilename()), dm.getResource());
			}
		}
		// the counters Dameng can't upsert with ON DUPLICATE KEY
		String addNum = configuration.getMappedStatement("com.telrevel.doc.data.repository.manage.mapper.WikiStatisticsActionFlowMapper.addNum")
				.getBoundSql(Map.of("column", "visit_count", "dt", 1, "spaceId", 1L, "pageId", 1L, "userId", 1L)).getSql();
		assertTrue(addNum.startsWith("merge into wiki_statistics_action_flow"), addNum);
	}

	/**
	 * Table name to its column names, in order, of a full.sql script.
	 */
	private static Map<String, List<String>> tables(String script) throws Exception {
		String sql = text(RESOLVER.getResource("classpath:/sql/" + script + "/full/full.sql"));
		Map<String, List<String>> tables = new LinkedHashMap<>();
		Matcher table = Pattern.compile("CREATE TABLE (?:IF NOT EXISTS )?`?(\\w+)`? \\((.*?)\\n\\)", Pattern.DOTALL).matcher(sql);
		while (table.find()) {
			tables.put(table.group(1), Pattern.compile("(?m)^  `?(\\w+)`? [A-Z]").matcher(table.group(2)).results()
					.map(m -> m.group(1)).filter(c -> !List.of("PRIMARY", "KEY", "UNIQUE").contains(c)).toList());
		}
		return tables;
	}

	@Test
	void damengSchemaMakesTheMysqlTables() throws Exception {
		Map<String, List<String>> dm = tables("dm");
		assertEquals(57, dm.size());
		assertEquals(tables("mysql"), dm);
		String sql = text(RESOLVER.getResource("classpath:/sql/dm/full/full.sql"));
		for (String mysqlOnly : List.of("`", "AUTO_INCREMENT", "ENGINE=", "LONGTEXT", "  KEY ", "now()")) {
			assertFalse(sql.contains(mysqlOnly), mysqlOnly);
		}
	}
}
