package com.telrevel.doc.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.telrevel.doc.data.repository.manage.entity.WikiShareComment;
import com.telrevel.doc.openapi.param.PageRequest;
import com.telrevel.doc.vo.ShareCommentVo;
import com.telrevel.doc.x.result.Result;

import java.util.List;

/**
 * <p>
 * 分享页面评论表 服务类
 * </p>
 *
 */
public interface WikiShareCommentManager extends IService<WikiShareComment> {

    /**
     * 分享评论查询
     *
     * @param record 记录
     * @param pageRequest 分页信息
     * @return 分享评论
     */
    Result<List<ShareCommentVo>> listShareComments(WikiShareComment record, PageRequest<WikiShareComment> pageRequest);

    /**
     * 添加分享评论
     * @param record 记录
     */
    WikiShareComment addShareComment(WikiShareComment record);

    /**
     * 删除分享评论
     * @param id id
     */
    void deleteShareComment(Long id);

    /**
     * 隐藏分享评论
     * @param id id
     */
    void hideShareComment(Long id);

    /**
     * 统计分享评论
     * @param record 参数
     * @return 结果
     */
    Result<Long> countShareComments(WikiShareComment record);
}
