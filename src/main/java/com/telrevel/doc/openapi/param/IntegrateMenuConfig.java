/*
 * Holds one integration menu node, parsed from JSON, whose children list nests further nodes.
 * getSpaceList turns a JSON array of such nodes into a flat list of the space menus that point at
 * a space. It looks at the top level and at the direct children of dropdown menus only. Deeper
 * levels are not visited.
 */
package com.telrevel.doc.openapi.param;

import com.alibaba.fastjson2.JSON;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import org.apache.commons.lang3.StringUtils;

/**
 * @Description : 对外集成页面配置
 * {"menuName":"标签六","code":"1","menuType":"dropdown","children":[
 *        {"menuName":"子标签三","code":"1-1","menuType":"space","spaceUuid":"4157234d466a46f2a744cf2e67093584","spacePageUuid":"","pageContent":"1"},
 *        {"menuName":"自定义页面","code":"1-3","menuType":"defined","pageContent":"22"},
 *        {"menuName":"子标签四","code":"2-6","menuType":"space","spaceUuid":"","spacePageUuid":"","pageContent":""},
 *        {"menuName":"子标签五子标签五子标签五子标签五","code":"3-0","menuType":"space","spaceUuid":"114b66ee5bb5471da47040f4a80836ff","spacePageUuid":"","pageContent":""}
 *        ]}
 */
@Data
@EqualsAndHashCode
@ToString
public class IntegrateMenuConfig {

    /**
     * 菜单名称
     */
    private String menuName;

    /**
     * 唯一标记
     */
    private String code;

    /**
     * 菜单类型[space=空间菜单 link=外部链接 defined=自定义页面 dropdown=下拉菜单]
     */
    private String menuType;

    /**
     * 关联空间UUID
     */
    private String spaceUuid;

    /**
     * 关联空间文章UUID
     */
    private String spacePageUuid;

    /**
     * 外部链接 || 自定义页面内容
     */
    private String pageContent;

    /**
     * 子菜单
     */
    private List<IntegrateMenuConfig> children;

    /**
     * Returns an immutable empty list for null, empty or whitespace-only input; otherwise the
     * returned list holds the parsed nodes themselves, in menu order. For the sample above, 1-1
     * and 3-0 are kept, 1-3 (defined) is skipped and 2-6 is dropped for its blank spaceUuid.
     */
    public static List<IntegrateMenuConfig> getSpaceList(String menuContent) {
        if (StringUtils.isBlank(menuContent)) {
            return Collections.emptyList();
        }
        List<IntegrateMenuConfig> list = new LinkedList<>();
        List<IntegrateMenuConfig> menus = JSON.parseArray(menuContent, IntegrateMenuConfig.class);
        for (IntegrateMenuConfig menu : menus) {
            if (Objects.equals(menu.getMenuType(), "space")) {
                list.add(menu);
            } else if (Objects.equals(menu.getMenuType(), "dropdown")) {
                // The children of a dropdown are read without a null check, and only those of type
                // space are kept.
                for (IntegrateMenuConfig child : menu.getChildren()) {
                    if (Objects.equals(child.getMenuType(), "space")) {
                        list.add(child);
                    }
                }
            }
        }
        // The blank-uuid filter runs after collection, so it applies to top-level and child
        // entries alike.
        return list.stream().filter(e -> StringUtils.isNotBlank(e.getSpaceUuid())).collect(Collectors.toList());
    }
}
