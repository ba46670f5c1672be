/*
 * Abstract base with no state or methods; subclasses call its empty constructor.
 */
package com.telrevel.doc.spi.inert;

public abstract class AbstractReserved {

	public AbstractReserved() {

	}

}
