/*
 * Abstract base with no state or methods; subclasses call its empty constructor.
 */
package com.telrevel.doc.spi.idle;

public abstract class AbstractStub {

	public AbstractStub() {

	}

}
