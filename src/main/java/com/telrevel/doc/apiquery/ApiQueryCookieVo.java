/*
 * Holds one cookie's attributes as plain fields. They are either set one by one after the
 * no-argument constructor, through Lombok setters, or copied from a java.net.HttpCookie.
 */
package com.telrevel.doc.apiquery;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import java.net.HttpCookie;

@Data
@EqualsAndHashCode
@ToString
public class ApiQueryCookieVo {
    private String name;
    private String value;

    private String domain;
    private String path;
    private long maxAge;
    private boolean httpOnly;
    private boolean secure;

    public ApiQueryCookieVo() {

    }

    /**
     * Copies each attribute once, so later changes to the HttpCookie are not seen here; maxAge
     * keeps HttpCookie's value as is, including -1 for no expiry.
     */
    public ApiQueryCookieVo(HttpCookie cookie) {
        this.name = cookie.getName();
        this.value = cookie.getValue();

        this.domain = cookie.getDomain();
        this.path = cookie.getPath();
        this.maxAge = cookie.getMaxAge();
        this.httpOnly = cookie.isHttpOnly();
        this.secure = cookie.getSecure();
    }
}
