/*
 * Boots the Spring application from main and turns on @Async methods and @Scheduled tasks.
 * Component scanning skips every class annotated with ConfigurationMarker, so such classes become
 * beans only if something else registers them.
 */
package com.telrevel.doc;

import com.telrevel.doc.x.annotation.ConfigurationMarker;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.FilterType;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * Starts the wiki server.
 */
@EnableAsync
@EnableScheduling
@SpringBootApplication
@ComponentScan(excludeFilters = @ComponentScan.Filter(type = FilterType.ANNOTATION, classes = ConfigurationMarker.class))
public class DocWikiApplication {

	public static void main(String[] args) {
		SpringApplication.run(DocWikiApplication.class, args);
	}
}
