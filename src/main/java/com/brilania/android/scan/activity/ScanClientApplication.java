package com.brilania.android.scan.activity;

import android.app.Activity;
import android.app.Application;

import com.brilania.android.scan.engine.ServiceResponse;

import java.util.LinkedList;
import java.util.List;

/**
 * 应用入口：记录打开的页面，保存验券结果供结果页读取
 */
public class ScanClientApplication extends Application {
	private static ScanClientApplication instance;
	/** 银河解码服务是否已经开始初始化 */
	public static boolean init = false;
	/** 最近一次验券的返回结果 */
	public ServiceResponse tcodeResponse;
	/** 最近一次显示的页面 */
	public Class clazz;
	private List<Activity> activityList = new LinkedList<Activity>();

	public static ScanClientApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public void addActivity(Activity activity) {
		activityList.add(activity);
	}

	public void finishActivity(Activity activity) {
		activityList.remove(activity);
	}

	/** 关闭所有页面 */
	public void finishAllActivity() {
		for (Activity activity : new LinkedList<Activity>(activityList)) {
			activity.finish();
		}
		activityList.clear();
	}
}
