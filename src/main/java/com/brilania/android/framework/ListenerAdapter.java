/*
 * Runtime-retained method annotation; a positive itemId makes InvokeMapperManager map the method
 * to that id.
 */
package com.brilania.android.framework;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ListenerAdapter
{
	int itemId() default -1;
	boolean useDefault() default false;
	Class forwardPage() default ListenerAdapter.class;
}
