/*
 * Declares an abstract class with no declared members; it cannot be instantiated directly.
 */
package com.telrevel.doc.x.support;

public abstract class Provider {


}
