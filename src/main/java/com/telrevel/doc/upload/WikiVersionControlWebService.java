/*
 * Reads and switches the version-control flag of a space (sourceType 1) or an integrate
 * (sourceType 2), choosing the record by sourceId. Both methods load the record first and fail
 * with a not-found error before any permission check. They then either copy the stored flag into a
 * response or write a new flag, with the modification time and the user taken from UserContext. A
 * sourceType that is neither 1 nor 2 matches no branch: reading returns the vo with only id and
 * type set, and updating does nothing.
 */
package com.telrevel.doc.upload;

import com.telrevel.doc.api.vo.SpaceVersionControlVo;
import com.telrevel.doc.data.repository.manage.entity.WikiIntegrate;
import com.telrevel.doc.data.repository.manage.entity.WikiSpace;
import com.telrevel.doc.enums.ErrorMessage;
import com.telrevel.doc.param.SpaceVersionControlParam;
import com.telrevel.doc.service.UserDataAuthService;
import com.telrevel.doc.service.WikiIntegrateManager;
import com.telrevel.doc.service.WikiSpaceManager;
import com.telrevel.doc.user.DocUserDetails;
import com.telrevel.doc.user.UserContext;
import com.telrevel.doc.x.assertion.AssertionException;

import java.util.Date;
import java.util.Objects;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

/**
 * 空间、文集的版本控制开关；sourceType 1:空间 2:文集
 */
@Service
public class WikiVersionControlWebService {
	@Resource
	WikiSpaceManager wikiSpaceService;
	@Resource
	WikiIntegrateManager wikiIntegrateService;
	@Resource
	UserDataAuthService userDataAuthService;

	/**
	 * Copies sourceId and sourceType into the result before branching, so the caller gets them
	 * back even when versionControl stays unset.
	 */
	public SpaceVersionControlVo getVersionControl(SpaceVersionControlParam param) {
		SpaceVersionControlVo versionControlVo = new SpaceVersionControlVo();
		versionControlVo.setSourceId(param.getSourceId());
		versionControlVo.setSourceType(param.getSourceType());
		if (Objects.equals(param.getSourceType(), 1)) {
			WikiSpace wikiSpace = wikiSpaceService.getById(param.getSourceId());
			if (wikiSpace == null) {
				throw new AssertionException(ErrorMessage.SPACE_NOT_FOUND);
			}
			// The space exists, but the check on its id, creator and type fails, so the call stops
			// before the flag is read.
			if (!userDataAuthService.hasDataAuthOfKind(wikiSpace.getId(), wikiSpace.getCreateUserId(), wikiSpace.getType())) {
				throw new AssertionException(ErrorMessage.NO_PERMISSION_TO_VIEW_RECORD);
			}
			versionControlVo.setVersionControl(wikiSpace.getVersionControl());
		} else if (Objects.equals(param.getSourceType(), 2)) {
			WikiIntegrate wikiIntegrate = wikiIntegrateService.getById(param.getSourceId());
			if (wikiIntegrate == null) {
				throw new AssertionException(ErrorMessage.RECORD_NOT_FOUND);
			}
			versionControlVo.setVersionControl(wikiIntegrate.getVersionControl());
		}
		return versionControlVo;
	}

	public void updateVersionControl(SpaceVersionControlParam param) {
		// Fetched once and used by both branches for the modifier name and id; the integrate
		// branch also compares its id with the charge user.
		DocUserDetails currentUser = UserContext.getCurrentUser();
		if (Objects.equals(param.getSourceType(), 1)) {
			WikiSpace wikiSpace = wikiSpaceService.getById(param.getSourceId());
			if (wikiSpace == null) {
				throw new AssertionException(ErrorMessage.SPACE_NOT_FOUND);
			}
			if (!userDataAuthService.canViewData(wikiSpace.getId(), wikiSpace.getCreateUserId())) {
				throw new AssertionException(ErrorMessage.NO_EDIT_PERMISSION_FOR_SPACE);
			}
			// A fresh entity with only the id, the new flag and the modification stamps goes to
			// updateById, rather than the loaded record.
			WikiSpace updateSpace = new WikiSpace();
			updateSpace.setId(wikiSpace.getId());
			updateSpace.setVersionControl(param.getVersionControl());
			updateSpace.setModified(new Date());
			updateSpace.setModifyUser(currentUser.getUsername());
			updateSpace.setModifyUserId(currentUser.getUserId());
			wikiSpaceService.updateById(updateSpace);
		} else if (Objects.equals(param.getSourceType(), 2)) {
			WikiIntegrate wikiIntegrate = wikiIntegrateService.getById(param.getSourceId());
			if (wikiIntegrate == null) {
				throw new AssertionException(ErrorMessage.RECORD_NOT_FOUND);
			}
			// System managers may change any integrate. Anyone else must be its charge user,
			// compared with Objects.equals.
			if (!UserContext.isSystemManage() && !Objects.equals(wikiIntegrate.getChargeUserId(), currentUser.getUserId())) {
				throw new AssertionException(ErrorMessage.NO_PERMISSION_TO_OPERATE_RECORD);
			}
			WikiIntegrate updateIntegrate = new WikiIntegrate();
			updateIntegrate.setId(wikiIntegrate.getId());
			updateIntegrate.setVersionControl(param.getVersionControl());
			updateIntegrate.setModified(new Date());
			updateIntegrate.setModifyUser(currentUser.getUsername());
			updateIntegrate.setModifyUserId(currentUser.getUserId());
			wikiIntegrateService.updateById(updateIntegrate);
		}
	}
}
