/*
 * Exposes two POST endpoints under /ai-answer that pass paged listing and deletion of
 * AiAnswerRecord rows straight to AiAnswerRecordService, adding no logic of their own.
 */
package com.telrevel.doc.auth.login;

import com.telrevel.doc.data.repository.manage.entity.AiAnswerRecord;
import com.telrevel.doc.openapi.param.PageRequest;
import com.telrevel.doc.param.IdParam;
import com.telrevel.doc.service.AiAnswerRecordService;
import com.telrevel.doc.x.annotation.Permission;
import com.telrevel.doc.x.result.ApiResult;
import com.telrevel.doc.x.result.Result;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/ai-answer")
@Permission(value = "SYSTEM_MANAGE")
public class AiAnswerController {
	
	@Resource
	AiAnswerRecordService aiAnswerRecordService;
	
	@PostMapping("/list")
	public Result<List<AiAnswerRecord>> list(AiAnswerRecord param, PageRequest<AiAnswerRecord> pageRequest) {
		// The bound record serves as the filter and pageRequest as the paging input, and the
		// service's Result is returned unchanged.
		return aiAnswerRecordService.pageRecords(param, pageRequest);
	}
	
	@PostMapping("/delete")
	public Result<Object> delete(IdParam param) {
		// The ok reply is sent only if deleteRecord returns without throwing; a missing id is
		// passed on as null.
		aiAnswerRecordService.deleteRecord(param.getId());
		return ApiResult.ok();
	}
}
