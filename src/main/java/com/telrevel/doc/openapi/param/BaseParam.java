package com.telrevel.doc.openapi.param;

/**
 * Base for the AI parameter classes; the subclasses declare their own fields.
 */
public class BaseParam {

}
