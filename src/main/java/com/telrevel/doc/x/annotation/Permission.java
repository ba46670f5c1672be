package com.telrevel.doc.x.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A call that needs a login. With authority codes given (in any of the elements), the user needs
 * at least one of them; with none, a login is enough.
 */
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Permission {
	String[] value() default {};

	String[] authNames() default {};

	String[] role() default {};

	String[] module() default {};
}
