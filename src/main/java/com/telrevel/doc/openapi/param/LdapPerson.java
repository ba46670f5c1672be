/*
 * Maps LDAP entries of object class inetOrgPerson through Spring LDAP object-directory mapping,
 * exposing their displayName and mail attributes.
 */
package com.telrevel.doc.openapi.param;

import javax.naming.Name;

import lombok.Data;
import lombok.ToString;
import org.springframework.ldap.odm.annotations.Attribute;
import org.springframework.ldap.odm.annotations.Entry;
import org.springframework.ldap.odm.annotations.Id;

/**
 * @Description : LdapPerson
 */
@Data
@Entry(objectClasses = {"inetOrgPerson"})
@ToString
public class LdapPerson {
    // Holds the entry's distinguished name, which serves as the mapping key.
    @Id
    private Name id;

    @Attribute(name = "displayName")
    private String displayName;

    @Attribute(name = "mail")
    private String mail;
}
