/*
 * LDAP context source whose anonymous environment does not follow referrals and, when SSL is
 * enabled, switches JNDI to the ssl protocol with the Sun LDAP context factory. The no-argument
 * constructor leaves SSL off.
 */
package com.telrevel.doc.app.auth;

import cn.hutool.core.io.FileUtil;

import java.util.Hashtable;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ldap.core.support.LdapContextSource;

public class SslLdapContextSource extends LdapContextSource {
    private static final Logger log = LoggerFactory.getLogger(SslLdapContextSource.class);
    private boolean sslEnabled = false;
    private String ldapTrustStore;
    private String trustStorePassword;

    public SslLdapContextSource() {
    }

    public SslLdapContextSource(String ldapTrustStore, String trustStorePassword, boolean sslEnabled) {
        this.sslEnabled = sslEnabled;
        this.ldapTrustStore = ldapTrustStore;
        this.trustStorePassword = trustStorePassword;
    }

    @Override
    public Hashtable<String, Object> getAnonymousEnv() {
        Hashtable anonymousEnv = super.getAnonymousEnv();
        // Referrals returned by the server are ignored rather than followed.
        anonymousEnv.put("java.naming.referral", "ignore");
        if (this.sslEnabled) {
            // without a configured trust store, the platform's default trust store is used
            if (StringUtils.isNotBlank(this.ldapTrustStore) && StringUtils.isNotBlank(this.trustStorePassword)) {
                log.info("ldap trustStore: {}，file exist: {}", this.ldapTrustStore, FileUtil.exist(this.ldapTrustStore));
                // These are JVM-wide system properties, so the trust store applies to every SSL
                // connection in the process, not just LDAP. They are rewritten on each call when
                // SSL is on and both values are set.
                System.setProperty("javax.net.ssl.trustStore", this.ldapTrustStore);
                System.setProperty("javax.net.ssl.trustStorePassword", this.trustStorePassword);
            }
            anonymousEnv.put("java.naming.security.protocol", "ssl");
            anonymousEnv.put("java.naming.factory.initial", "com.sun.jndi.ldap.LdapCtxFactory");
        }
        return anonymousEnv;
    }
}
