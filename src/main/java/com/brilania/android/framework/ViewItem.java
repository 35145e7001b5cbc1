/*
 * Field annotation whose itemId InvokeMapperManager.registerPage records as the key for that
 * field.
 */
package com.brilania.android.framework;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ViewItem
{
	int itemId();
}
