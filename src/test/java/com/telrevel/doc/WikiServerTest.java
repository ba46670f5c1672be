package com.telrevel.doc;

import com.telrevel.stubs.StubServer;
import com.telrevel.stubs.StubsMain;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Starts the whole server once per test run, as its main class does, on a database emptied at the
 * start of the run. It starts on its own thread: Spring Boot's ApplicationHome reports no jar or
 * classes folder to code running under a JUnit stack, which a real start never is.
 */
public abstract class WikiServerTest {
	static final String DB = System.getProperty("test.db", "doc_wiki_test");
	/**
	 * The loopback address the stand-ins listen on (127.0.0.1 unless -Dstubs.address says otherwise).
	 */
	static final String STUBS = System.getProperty("stubs.address", "127.0.0.1");
	private static ConfigurableApplicationContext context;
	protected static StubServer stubs;

	protected static synchronized ConfigurableApplicationContext context() {
		if (context == null) {
			try {
				String hosts = Files.readString(Path.of("stubs/hosts")).replaceAll("(?m)^127\\.0\\.0\\.1 (?!localhost)", STUBS + " ");
				Files.writeString(Path.of(System.getProperty("jdk.net.hosts.file")), hosts);
				stubs = StubsMain.start(STUBS, "stubs");
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			try (Connection connection = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/", "root", "")) {
				connection.createStatement().execute("DROP DATABASE IF EXISTS " + DB);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			String url = "jdbc:mysql://127.0.0.1:3306/" + DB
					+ "?useUnicode=true&characterEncoding=utf8&allowMultiQueries=true&createDatabaseIfNotExist=true";
			Thread starter = new Thread(() -> context = SpringApplication.run(DocWikiApplication.class,
					"--server.port=0", "--aibp.doc.manage.datasource.url=" + url));
			starter.start();
			try {
				starter.join();
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			if (context == null) {
				throw new IllegalStateException("the server did not start");
			}
		}
		return context;
	}

	protected static <T> T bean(Class<T> type) {
		return context().getBean(type);
	}

	protected static WikiClient client() {
		return new WikiClient(((WebServerApplicationContext) context()).getWebServer().getPort());
	}
}
