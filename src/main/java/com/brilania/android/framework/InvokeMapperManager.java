/*
 * Reads runtime annotations from a page class once and caches, per class, its layout id, its
 * methods keyed by item id and its fields keyed by item id. registerPage must run first. It calls
 * initClassInfo to create the empty per-class maps, then fills them by scanning the methods and
 * fields the class itself declares. invokeMethod later looks the method up by the caller's exact
 * runtime class and an item id, calls it by reflection and reports the outcome as an InvokeResult
 * status instead of throwing. getItemMap and getLayoutId return the cached entries, or null for a
 * class that was never registered.
 */
package com.brilania.android.framework;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class InvokeMapperManager {
	/**
	 * Keyed by the exact class; each inner map goes from item id to method.
	 */
	private static final Map<Class, Map<Integer, Method>> MethodMap = new HashMap<Class, Map<Integer, Method>>();
	private static final Map<Class, Map<Integer, Field>> FieldMap = new HashMap<Class, Map<Integer, Field>>();
	/**
	 * Doubles as the set of registered classes: a class counts as loaded once it has an entry
	 * here.
	 */
	private static final Map<Class,Integer> classMap=new HashMap<Class, Integer>();
	public static boolean isClassLoaded(Class pageClass)
	{
		return classMap.containsKey(pageClass);	
	}
	public static void registerPage(Class pageClass) {
		// Repeat calls stop here, so a class is scanned only once and its maps are never reset.
		if (isClassLoaded(pageClass)) {
			return;
		}
		Annotation annotation = pageClass.getAnnotation(Page.class);
		// Without @Page nothing is recorded, so later lookups for the class yield null and
		// invokeMethod reports status 2.
		if (annotation == null)
			return;
		if (annotation instanceof Page) {
			Page page = (Page) annotation;
			initClassInfo(pageClass, page.layoutId());
			
			// getDeclaredMethods skips inherited methods, so only methods written on this class
			// itself are mapped.
			Method[] methods = pageClass.getDeclaredMethods();
			for (Method method : methods) {
				ListenerAdapter listener = method.getAnnotation(ListenerAdapter.class);
				if (listener != null) {
					// Skips the default itemId of -1 and any other non-positive id; if two methods
					// share an id, whichever is iterated last wins.
					if (listener.itemId() > 0) {
						Map<Integer, Method> methodMap = MethodMap.get(pageClass);
						methodMap.put(listener.itemId(), method);
					}
				}
			}
			Field[] fields=pageClass.getDeclaredFields();
			for (Field field : fields) {
				ViewItem viewItem = field.getAnnotation(ViewItem.class);
				if (viewItem != null) {					
					Map<Integer, Field> fieldMap = FieldMap.get(pageClass);
					// Unlike methods, every annotated field is stored whatever its item id.
					fieldMap.put(viewItem.itemId(), field);
				}
			}
		}
	}
	
	public static InvokeResult invokeMethod(Object obj, int itemId,
			Object... args) {
		InvokeResult result = new InvokeResult();
		Method method = null;
		if (obj == null) {
			result.setMessage("参数为空或者方法名称为空");
			result.setStatus(1);
			result.setResult(null);
		} else {
			// Lookup uses the object's exact class, so an instance of an unregistered subclass
			// gets status 2 even if its parent was registered.
			Class key = obj.getClass();
			Map<Integer, Method> methodMap = MethodMap.get(key);
			if (methodMap == null) {
				result.setMessage("类" + obj.getClass().getName() + "没有注册");
				result.setStatus(2);
				result.setResult(null);
			} else {
				method = methodMap.get(itemId);
				if (method == null) {
					result.setMessage("该类没有注册名为：" + itemId + "的方法");
					result.setStatus(2);
					result.setResult(null);
				}else
				{
					try {
						// Status 0 also covers void methods, whose result is null; reflection
						// failures and exceptions thrown by the target both end as status 3.
						result.setResult(method.invoke(obj, args));
						result.setStatus(0);
					} catch (Exception e) {
						result.setMessage("反射调用错误：" + e.getMessage());
						result.setException(e);
						result.setStatus(3);
						result.setResult(null);
					}					
				}
			}
		}
		return result;
	}
	public static Map<Integer,Field> getItemMap(Class pageClass)
	{
		return FieldMap.get(pageClass);
	}
	public static Integer getLayoutId(Class pageClass)
	{
		return classMap.get(pageClass);
	}
	private static void initClassInfo(Class pageClass, Integer pageLayoutId) {
		classMap.put(pageClass, pageLayoutId);
		MethodMap.put(pageClass, new HashMap<Integer, Method>());
		FieldMap.put(pageClass, new HashMap<Integer, Field>());
	}	
}
