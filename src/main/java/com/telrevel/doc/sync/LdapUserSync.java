/*
 * Runs the LDAP user import asynchronously under the caller's identity, bracketing it with the
 * same cached progress key and UserContext setup used by the department syncs, both cleared in
 * finally.
 */
package com.telrevel.doc.sync;

import com.telrevel.doc.app.auth.LdapLogin;
import com.telrevel.doc.user.DocUserDetails;
import com.telrevel.doc.user.UserContext;
import com.telrevel.doc.util.CacheHelper;
import com.telrevel.doc.vo.SyncExternalDeptStatus;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
public class LdapUserSync {
	private static Logger logger = LoggerFactory.getLogger(LdapUserSync.class);

	@Resource
	LdapLogin ssoLdapLogin;

	@Async
	public void syncLdapUsers(DocUserDetails user) {
		try {
			// Resets the shared progress record for the duration of the import; whatever syncUsers
			// records there is dropped in finally.
			CacheHelper.put("SYNC_EXTERNAL_DEPT_STATUS", new SyncExternalDeptStatus());
			UserContext.setCurrentUser(user.getAccessToken(), user);
			ssoLdapLogin.syncUsers();
		} catch (Exception e) {
			// Import failures are logged and swallowed, so the async caller never sees them.
			logger.error("同步LDAP用户异常", e);
		} finally {
			UserContext.clean();
			CacheHelper.remove("SYNC_EXTERNAL_DEPT_STATUS");
		}
	}
}
