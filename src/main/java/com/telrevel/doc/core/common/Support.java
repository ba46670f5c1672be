/*
 * An empty abstract class with no fields or methods, so it cannot be instantiated directly.
 */
package com.telrevel.doc.core.common;

public abstract class Support {
}
