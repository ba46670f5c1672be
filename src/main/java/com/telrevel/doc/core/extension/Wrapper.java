/*
 * An empty abstract class with no fields or methods, so it cannot be instantiated directly.
 */
package com.telrevel.doc.core.extension;

public abstract class Wrapper {
}
