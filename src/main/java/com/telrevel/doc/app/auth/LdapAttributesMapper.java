/*
 * Spring LDAP attribute mapper that hands back each search entry's raw JNDI Attributes unchanged,
 * leaving callers to read individual attribute values themselves.
 */
package com.telrevel.doc.app.auth;

import javax.naming.directory.Attributes;

import org.springframework.ldap.NamingException;
import org.springframework.ldap.core.AttributesMapper;

public class LdapAttributesMapper implements AttributesMapper<Attributes> {
    @Override
    public Attributes mapFromAttributes(Attributes attributes) throws javax.naming.NamingException {
        return this.passThrough(attributes);
    }

    public Attributes passThrough(Attributes attributes) throws NamingException {
        return attributes;
    }
}
