package com.telrevel.doc.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.telrevel.doc.data.repository.manage.entity.WikiDynamicPassword;
import com.telrevel.doc.openapi.param.DynamicPasswordListParam;
import com.telrevel.doc.openapi.param.PageRequest;
import com.telrevel.doc.x.result.Result;

import java.util.List;

/**
 * 动态密码 服务类
 */
public interface WikiDynamicPasswordManager extends IService<WikiDynamicPassword> {

    /**
     * 分页查询动态密码
     * @param record 记录
     * @param pageRequest 分页信息
     * @return 动态密码
     */
    Result<List<WikiDynamicPassword>> listPasswords(DynamicPasswordListParam record, PageRequest<WikiDynamicPassword> pageRequest);

    /**
     * 添加动态密码
     */
    WikiDynamicPassword addPassword(WikiDynamicPassword wikiDynamicPassword);

    /**
     * 编辑密码
     */
    WikiDynamicPassword updatePassword(WikiDynamicPassword wikiDynamicPassword);

    /**
     * 删除密码
     * @param id
     */
    void deletePassword(Long id);

    /**
     * 修改密码状态
     * @param wikiDynamicPassword
     * @param state
     */
    void resetPasswordState(WikiDynamicPassword wikiDynamicPassword, String state);

    /**
     * 生成动态密码
     * @param ipNumber
     * @param accessNumber
     * @param indate
     * @param outdate
     * @return
     */
    WikiDynamicPassword generatePassword(int ipNumber, Long accessNumber, String indate, String outdate);

    /**
     * 检查密码
     * @param ipNumber
     * @param accessNumber
     * @return
     */
    boolean checkPassword(int ipNumber, Long accessNumber);

    /**
     * 根据密码代码查询密码
     * @param pCode
     * @return
     */
    WikiDynamicPassword findPasswordByCode(String pCode);

    /**
     * 统计动态密码编码的访问数量
     * @param code 编码
     * @param dayNum 天数
     * @return Long
     */
    long countAttempts(String code, int dayNum);


}
