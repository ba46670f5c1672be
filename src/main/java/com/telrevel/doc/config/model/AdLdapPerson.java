/*
 * Maps LDAP entries of object class organizationalPerson onto objects carrying their distinguished
 * name as id, plus display name and mail attributes.
 */
package com.telrevel.doc.config.model;

import javax.naming.Name;

import lombok.Data;

import org.springframework.ldap.odm.annotations.Attribute;
import org.springframework.ldap.odm.annotations.Entry;
import org.springframework.ldap.odm.annotations.Id;

@Entry(objectClasses = "organizationalPerson")
@Data
public class AdLdapPerson {

    @Id
    private Name id;

    @Attribute(name = "displayName")
    private String displayName;

    @Attribute(name = "mail")
    private String mail;
}
