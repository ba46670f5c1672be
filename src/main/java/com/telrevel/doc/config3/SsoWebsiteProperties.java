/*
 * Holds the settings bound from the sso.website.* properties, and Lombok's @Data provides the
 * getters and setters that Spring Boot's binding uses to fill the four fields.
 */
package com.telrevel.doc.config3;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = SsoWebsiteProperties.PREFIX)
@Data
public class SsoWebsiteProperties {
    public final static String PREFIX = "sso.website";

    /**
     * Stays false when the property is absent.
     */
    private boolean enable;
    private String tokenCookieKey;
    private String userInfoUrl;
    private String loginPageUrl;

}
