/*
 * Declares an abstract class with no declared members; it cannot be instantiated directly.
 */
package com.telrevel.doc.x.model;

public abstract class Provider {


}
