// Stand-in for the workflow engine: written from what the units call.
package com.toolsonair.core.workflow.model.port.param;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER})
public @interface TimecodePortParam {
	String name();
	String uid();
	boolean isInput() default false;
	boolean isOutput() default false;
}
