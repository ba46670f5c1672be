/*
 * Manages AI function records and hands their code to PythonScriptRunner. Listing reads the
 * current user from UserContext to scope the results by visibility range. Saving stamps audit
 * fields from the same user. buildFunctionRequest parses the stored JSON parameter list and runs
 * the function's code and entry name with it. buildFunctionResponse passes only the code to the
 * requirement installer.
 */
package com.telrevel.doc.service.impl;

import com.alibaba.fastjson2.JSON;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.telrevel.doc.apiquery.PythonExecuteResult;
import com.telrevel.doc.data.repository.manage.entity.AiAppFunction;
import com.telrevel.doc.data.repository.manage.mapper.AiAppFunctionMapper;
import com.telrevel.doc.enums.ErrorMessage;
import com.telrevel.doc.x.assertion.AssertionException;
import com.telrevel.doc.flow.rule.NodeFuncParam;
import com.telrevel.doc.openapi.param.PageRequest;
import com.telrevel.doc.service.AiAppFunctionManager;
import com.telrevel.doc.user.DocUserDetails;
import com.telrevel.doc.user.UserContext;
import com.telrevel.doc.util.PythonScriptRunner;

import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * <p>
 * AI函数 服务实现类
 * </p>
 *
 */
@Service
public class AiAppFunctionServiceImpl extends ServiceImpl<AiAppFunctionMapper, AiAppFunction> implements AiAppFunctionManager {

	@Override
	public IPage<AiAppFunction> pageAppFunctions(AiAppFunction vo, PageRequest<AiAppFunction> pageRequest) {
		// Visibility range 1 returns only the caller's own range-1 functions, and range 2 returns
		// all range-2 functions. Any other value, null included, returns the union: the caller's
		// own range-1 functions or any range-2 function.
		DocUserDetails currentUser = UserContext.getCurrentUser();
		LambdaQueryWrapper<AiAppFunction> queryWrapper = new QueryWrapper<AiAppFunction>().lambda();
		queryWrapper.eq(AiAppFunction::getYn, 1);
		if (Objects.equals(vo.getVisibleRang(), 1)) {
			queryWrapper.eq(AiAppFunction::getVisibleRang, 1).eq(AiAppFunction::getCreateUserId, currentUser.getUserId());
		} else if (Objects.equals(vo.getVisibleRang(), 2)) {
			queryWrapper.eq(AiAppFunction::getVisibleRang, 2);
		} else {
			// The nested and() wraps the OR in parentheses, so the yn condition still applies to
			// both branches.
			queryWrapper.and(query -> query.and(query1 -> query1.eq(AiAppFunction::getVisibleRang, 1).eq(AiAppFunction::getCreateUserId, currentUser.getUserId())).or()
					.eq(AiAppFunction::getVisibleRang, 2));
		}
		if (StringUtils.isNotBlank(vo.getFuncName())) {
			// The keyword is matched with LIKE against name, description and main. It is grouped
			// in one and() so the ORs cannot bypass the visibility condition.
			queryWrapper.and(query -> query.like(AiAppFunction::getFuncName, vo.getFuncName()).or()
					.like(AiAppFunction::getFuncDesc, vo.getFuncName()).or()
					.like(AiAppFunction::getFuncMain, vo.getFuncName()));
		}
		queryWrapper.orderByDesc(AiAppFunction::getId);
		// The column list leaves out funcCode and the modify fields, so page rows carry null in
		// those properties.
		queryWrapper.select(AiAppFunction::getId, AiAppFunction::getFuncName, AiAppFunction::getFuncDesc,
				AiAppFunction::getFuncParams, AiAppFunction::getFuncMain, AiAppFunction::getVisibleRang,
				AiAppFunction::getCreated, AiAppFunction::getCreateUser);
		return this.page(pageRequest.toPage(), queryWrapper);
	}

	@Override
	@Transactional(rollbackFor = Exception.class)
	public AiAppFunction addAppFunction(AiAppFunction appFunction) {
		// Modify fields are stamped on every save, while the create fields and yn are set only
		// when the id is null, which means insert.
		DocUserDetails currentUser = UserContext.getCurrentUser();
		appFunction.setModified(new Date());
		appFunction.setModifyUser(currentUser.getUsername());
		appFunction.setModifyUserId(currentUser.getUserId());
		if (appFunction.getId() == null) {
			appFunction.setYn(1);
			appFunction.setCreated(new Date());
			appFunction.setCreateUser(currentUser.getUsername());
			appFunction.setCreateUserId(currentUser.getUserId());
			this.save(appFunction);
		} else {
			this.updateById(appFunction);
		}
		return appFunction;
	}

	@Override
	@Transactional(rollbackFor = Exception.class)
	public void deleteAppFunction(Long id) {
		// An unknown id raises RECORD_NOT_FOUND before the removal.
		AiAppFunction appFunction = this.getById(id);
		if (appFunction == null) {
			throw new AssertionException(ErrorMessage.RECORD_NOT_FOUND);
		}
		this.removeById(id);
	}

	@Override
	public AiAppFunction findAppFunction(Long id) {
		// Throws instead of returning null, so callers get a non-null record or an exception.
		AiAppFunction oldData = this.getById(id);
		if (oldData == null) {
			throw new AssertionException(ErrorMessage.RECORD_NOT_FOUND);
		}
		return oldData;
	}

	@Override
	public PythonExecuteResult buildFunctionRequest(AiAppFunction appFunction) {
		// funcParams is expected to hold a JSON array of NodeFuncParam. The parsed list, the code
		// and funcMain go to executePythonCode, whose result is returned unchanged.
		List<NodeFuncParam> nodeFuncParams = JSON.parseArray(appFunction.getFuncParams(), NodeFuncParam.class);
		return PythonScriptRunner.executePythonCode(appFunction.getFuncCode(), appFunction.getFuncMain(), nodeFuncParams);
	}

	@Override
	public PythonExecuteResult buildFunctionResponse(AiAppFunction appFunction) {
		// Only funcCode is used here; installRequired works from the code text alone.
		return PythonScriptRunner.installRequired(appFunction.getFuncCode());
	}
}
