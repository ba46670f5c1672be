/*
 * Adds to BaseMapper CRUD for PageViewLog one per-user query returning Long ids.
 */
package com.telrevel.doc.data.repository.manage.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.telrevel.doc.data.repository.manage.entity.PageViewLog;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface PageViewLogMapper extends BaseMapper<PageViewLog> {
	/**
	 * Takes the user id as a String bound under the name userId.
	 */
	List<Long> recentlySpaceList(@Param("userId") String userId);
}
