/*
 * The initializer reads ManageConfig.isCustomizedNavigation each time an instance is built.
 */
package com.telrevel.doc.auth.vo;

import com.telrevel.doc.config.ManageConfig;

import lombok.Data;

/**
 * 定制导航配置：是否启用定制导航（aibp.doc.manage.customized.navigation）
 */
@Data
public class CustomizedNavigationVo {
	private boolean customizedNavigation = ManageConfig.isCustomizedNavigation;
}
