/*
 * Class annotation giving the layout id that InvokeMapperManager.registerPage caches for the
 * class.
 */
package com.brilania.android.framework;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Page
{
    int layoutId();
}
