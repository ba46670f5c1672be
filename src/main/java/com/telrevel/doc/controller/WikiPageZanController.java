/*
 * Exposes like-record endpoints under /doc-wiki/page/zan. Each handler binds a WikiPageZan entity
 * from the request parameters, hands it to WikiPageZanWebService and returns that service's Result
 * unchanged.
 */
package com.telrevel.doc.controller;

import com.telrevel.doc.data.repository.manage.entity.WikiPageZan;
import com.telrevel.doc.x.annotation.Permission;
import com.telrevel.doc.x.result.Result;
import com.telrevel.doc.core.web.WikiPageZanWebService;

import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 页面点赞管理
 *
 */
@Permission
@RestController
@RequestMapping("/doc-wiki/page/zan")
public class WikiPageZanController {

    private static Logger logger = LoggerFactory.getLogger(WikiPageZanController.class);

    @Resource
    WikiPageZanWebService wikiPageZanWebService;

    @PostMapping("/list")
    public Result<List<WikiPageZan>> list(WikiPageZan query) {
        // Both handlers bind the same entity type, and properties absent from the request stay at
        // the entity's defaults.
        return wikiPageZanWebService.list(query);
    }

    @PostMapping("/update")
    public Result<Object> update(WikiPageZan wikiPageZan) {
        return wikiPageZanWebService.update(wikiPageZan);
    }

}
