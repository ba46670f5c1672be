/*
 * Declares an empty inner class carrying the ConfigurationMarker annotation inside a Spring
 * configuration class.
 */
package com.telrevel.doc.config3;

import com.telrevel.doc.x.annotation.ConfigurationMarker;

import org.springframework.context.annotation.Configuration;

@Configuration
public class ScanExclusionConfig {

    @ConfigurationMarker
    public class ExcludedBean { }
}
