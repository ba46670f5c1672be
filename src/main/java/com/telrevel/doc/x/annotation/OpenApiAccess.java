package com.telrevel.doc.x.annotation;

import com.telrevel.doc.enums.ApiAction;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A signed open-API call: the signature of its content is checked for the given action.
 */
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface OpenApiAccess {
	ApiAction action();
}
