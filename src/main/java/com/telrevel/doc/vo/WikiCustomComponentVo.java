/*
 * Carries a custom component's name, description, content and template, with chainable setters
 * that return this.
 */
package com.telrevel.doc.vo;

import com.telrevel.doc.data.repository.manage.entity.WikiCustomComponent;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
@NoArgsConstructor
public class WikiCustomComponentVo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;

    private String desc;

    private String content;

    private String template;

    /**
     * Renames the entity's fields onto shorter names, for example componentName to name and
     * templateCode to template.
     */
    public WikiCustomComponentVo(WikiCustomComponent component) {
        this.name = component.getComponentName();
        this.desc = component.getComponentDesc();
        this.content = component.getComponentContent();
        this.template = component.getTemplateCode();
    }

}
