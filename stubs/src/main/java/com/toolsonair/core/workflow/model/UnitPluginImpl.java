// Stand-in for the workflow engine: written from what the units call.
package com.toolsonair.core.workflow.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface UnitPluginImpl {
	String name();
	long uid();
	String version() default "1.0";
	String defaultInputTriggerUid() default "trgi";
	String defaultInputTriggerName() default "In";
	String defaultOutputTriggerUid() default "trgo";
	String defaultOutputTriggerName() default "Out";
	String defaultFailTriggerUid() default "f41l";
	String defaultFailTriggerName() default "Fail";
}
