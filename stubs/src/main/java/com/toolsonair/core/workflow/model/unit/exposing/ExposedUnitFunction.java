// Stand-in for the workflow engine: written from what the units call.
package com.toolsonair.core.workflow.model.unit.exposing;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ExposedUnitFunction {
	String name();
	String uid();
	String defaultOutputTriggerName() default "Out";
	String defaultOutputTriggerUid() default "trgo";
	String defaultFailTriggerName() default "Fail";
	String defaultFailTriggerUid() default "f41l";
}
