/*
 * Abstract base with no state or methods; subclasses call its empty constructor.
 */
package com.telrevel.doc.spi.filler;

public abstract class AbstractEmpty {

	public AbstractEmpty() {

	}

}
