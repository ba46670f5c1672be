/*
 * Adds to BaseMapper CRUD for AiPageSegment a keyword search returning DocPageVo rows.
 */
package com.telrevel.doc.data.repository.manage.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.telrevel.doc.data.repository.manage.entity.AiPageSegment;
import com.telrevel.doc.data.repository.manage.param.HanLpParam;
import com.telrevel.doc.data.repository.manage.vo.DocPageVo;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface AiPageSegmentMapper extends BaseMapper<AiPageSegment> {
	/**
	 * Binds kbIds, keywordList, matchKeywords, searchMatchRule and topNum by name; topNum is a
	 * primitive int and cannot be null, unlike searchMatchRule.
	 */
	List<DocPageVo> searchSegment(@Param("kbIds") List<String> kbIds, @Param("keywordList") List<HanLpParam> keywordList, @Param("matchKeywords") String matchKeywords, @Param("searchMatchRule") Integer searchMatchRule, @Param("topNum") int topNum);
}
