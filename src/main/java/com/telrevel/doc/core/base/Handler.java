/*
 * Declares an empty abstract class; with no members of its own, only a subclass can be
 * instantiated.
 */
package com.telrevel.doc.core.base;

public abstract class Handler {
}
