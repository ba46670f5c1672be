/*
 * Serves file downloads over HTTP by turning each GET request into a FileGetParam and handing the
 * raw request and response to the common web service, which writes the reply itself. Both handlers
 * return void, so Spring serializes nothing.
 */
package com.telrevel.doc.controller;

import com.telrevel.doc.param.FileGetParam;
import com.telrevel.doc.upload.CommonWebService;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class CommonFileController {
	private static Logger logger = LoggerFactory.getLogger(CommonFileController.class);
	
	@Resource
	CommonWebService wikiCommonWebService;
	
	@GetMapping(value = {"/doc-wiki/common/file", "/telrevel-doc-wiki/common/file"})
	public void file(HttpServletRequest req, HttpServletResponse res, FileGetParam param) {
		wikiCommonWebService.file(req, res, param);
	}
	
	@GetMapping(value = "/doc-wiki/file/{path}")
	public void fileFromPath(HttpServletRequest req, HttpServletResponse res, @PathVariable("path") String path) {
		// A path segment carries a single value, so it is wrapped in a FileGetParam. The same
		// service call then serves both routes.
		FileGetParam param = new FileGetParam(path);
		wikiCommonWebService.file(req, res, param);
	}
}
