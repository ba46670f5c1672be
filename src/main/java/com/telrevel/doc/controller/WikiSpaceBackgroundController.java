/*
 * Lists and deletes space background entries under /doc-wiki/space-background by calling the
 * MyBatis-Plus service methods of WikiSpaceBackgroundManager directly from the controller. Listing
 * builds its query inline, and deletion carries an extra SYSTEM_MANAGE role on its Permission
 * annotation.
 */
package com.telrevel.doc.controller;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.telrevel.doc.data.repository.manage.entity.WikiSpaceBackground;
import com.telrevel.doc.x.annotation.Permission;
import com.telrevel.doc.param.IdParam;
import com.telrevel.doc.x.result.ApiResult;
import com.telrevel.doc.x.result.Result;
import com.telrevel.doc.service.WikiSpaceBackgroundManager;

import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 空间背景
 *
 */
@Permission
@RestController
@RequestMapping("/doc-wiki/space-background")
public class WikiSpaceBackgroundController {
	private static Logger logger = LoggerFactory.getLogger(WikiSpaceBackgroundController.class);

    @Resource
    WikiSpaceBackgroundManager wikiSpaceBackgroundService;

    @PostMapping("/list")
    public Result<List<WikiSpaceBackground>> list() {
        // Returns every row whose yn column equals 1, with no paging. Only id, tag name, config
        // type, background and color type are selected, so the other properties of each returned
        // entity are left null.
        LambdaQueryWrapper<WikiSpaceBackground> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(WikiSpaceBackground::getYn, 1);
        wrapper.select(WikiSpaceBackground::getId, WikiSpaceBackground::getTagName, WikiSpaceBackground::getConfigType, WikiSpaceBackground::getBackground, WikiSpaceBackground::getColorType);
        return ApiResult.ok(wikiSpaceBackgroundService.list(wrapper));
    }

	@PostMapping("/delete")
	@Permission(role = "SYSTEM_MANAGE")
	public Result<Object> delete(IdParam param) {
        // The boolean from removeById is ignored, so the response reports success even when no row
        // has the given id.
        wikiSpaceBackgroundService.removeById(param.getId());
        return ApiResult.ok();
    }
}
