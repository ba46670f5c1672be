/*
 * Declares an abstract class with no declared members; it cannot be instantiated directly.
 */
package com.telrevel.doc.x.runtime;

public abstract class Cursor {


}
