package com.telrevel.doc.collect.unmodifiable;

/**
 * <p>
 * 不可修改标签
 */
interface UnmodifiableTag {

}
