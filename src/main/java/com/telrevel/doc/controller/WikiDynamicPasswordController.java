/*
 * Administers dynamic passwords, their visit records and payment-backed passwords behind the
 * Permission check. Password create, delete and list go to WikiDynamicPasswordManager, visit
 * paging goes to the visit manager, and payment status goes to ShareService. The payment endpoints
 * reuse the ordinary list and status calls, but first set flags on the incoming param.
 */
package com.telrevel.doc.controller;

import com.telrevel.doc.data.repository.manage.entity.WikiDynamicPassword;
import com.telrevel.doc.data.repository.manage.entity.WikiDynamicPasswordVisit;
import com.telrevel.doc.x.annotation.Permission;
import com.telrevel.doc.param.OrderStatusParam;
import com.telrevel.doc.openapi.param.DynamicPasswordListParam;
import com.telrevel.doc.openapi.param.PageRequest;
import com.telrevel.doc.api.vo.PaymentStatusVo;
import com.telrevel.doc.x.result.ApiResult;
import com.telrevel.doc.x.result.Result;
import com.telrevel.doc.service.WikiDynamicPasswordManager;
import com.telrevel.doc.service.WikiDynamicPasswordVisitManager;
import com.telrevel.doc.upload.ShareService;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 动态密码接口
 */
@Permission
@RestController
@RequestMapping("/doc-wiki/wiki-dynamic-password")
public class WikiDynamicPasswordController {
	
	@Resource
	WikiDynamicPasswordManager wikiDynamicPasswordService;
	@Resource
	WikiDynamicPasswordVisitManager wikiDynamicPasswordVisitService;
	@Resource
	ShareService wikiOpenApiWebService;
	
	@PostMapping("/update")
	public Result<Object> update(WikiDynamicPassword component) {
		return ApiResult.ok(wikiDynamicPasswordService.addPassword(component));
	}
	
	@PostMapping("/delete")
	public Result<Object> delete(WikiDynamicPassword component) {
		// Only the id is read from the bound password.
		wikiDynamicPasswordService.deletePassword(component.getId());
		return ApiResult.ok();
	}
	
	@PostMapping("/list")
	public Result<List<WikiDynamicPassword>> list(DynamicPasswordListParam param, PageRequest<WikiDynamicPassword> pageRequest) {
		return wikiDynamicPasswordService.listPasswords(param, pageRequest);
	}
	
	@PostMapping("/visit/list")
	public Result<List<WikiDynamicPasswordVisit>> visitList(WikiDynamicPasswordVisit param, PageRequest<WikiDynamicPasswordVisit> pageRequest) {
		// pageVisits returns plain data rather than a Result, so it is wrapped here.
		return ApiResult.ok(wikiDynamicPasswordVisitService.pageVisits(param, pageRequest));
	}
	
	@PostMapping("/payment/list")
	public Result<List<WikiDynamicPassword>> paymentList(DynamicPasswordListParam param, PageRequest<WikiDynamicPassword> pageRequest) {
		// Setting fromPayment to 1 overrides whatever the client sent, so this route always lists
		// with that filter on. The plain list route calls the same service method without it.
		param.setFromPayment(1);
		return wikiDynamicPasswordService.listPasswords(param, pageRequest);
	}
	
	@PostMapping("/payment/syncStatus")
	public Result<PaymentStatusVo> syncStatus(OrderStatusParam param) {
		// force is set to 1 whatever the client sent, so every call from this route reaches
		// queryPaymentStatus with force on.
		param.setForce(1);
		return wikiOpenApiWebService.queryPaymentStatus(param);
	}
}
