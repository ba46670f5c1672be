/*
 * Gives version control rows the standard MyBatis-Plus CRUD and nothing more.
 */
package com.telrevel.doc.data.repository.manage.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.telrevel.doc.data.repository.manage.entity.WikiVersionControl;

public interface WikiVersionControlMapper extends BaseMapper<WikiVersionControl> {


}
