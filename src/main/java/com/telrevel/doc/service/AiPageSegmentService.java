package com.telrevel.doc.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.telrevel.doc.data.repository.manage.entity.AiPageSegment;
import com.telrevel.doc.data.repository.manage.vo.DocPageVo;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 页面片段服务接口
 */
public interface AiPageSegmentService extends IService<AiPageSegment> {

    /**
     * 检索相关片段
     */
    List<AiPageSegment> listSegmentsByPage(Long minScore, Long maxCount);

    /**
     * 批量查询页面片段内容
     */
    List<DocPageVo> searchPageSegments(List<String> queryList, String pageSource, int maxCount, float minScore);

    /**
     * 查询片段内容
     */
    Map<Long, String> mapSegmentContents(Set<Long> segmentIds);

    /**
     * 重建片段索引
     */
    void rebuildSegmentIndex();
}
