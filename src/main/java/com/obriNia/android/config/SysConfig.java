/*
 * Keeps the version string, update path and connection type in static fields that the constructor
 * fills from resources. The static getters return "" and 0 until a SysConfig has been built with a
 * Context, and each later construction overwrites them. The class also builds the entry animation
 * used for lists.
 */
package com.obriNia.android.config;

import android.content.Context;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;

import com.obriNia.android.R;

/**
 * 系统配置：版本号、升级地址、连接方式，构造时从资源读入
 */
public class SysConfig {
	private static String sysVer = "";
	private static String updatePath = "";
	private static int connectType = 0;

	public SysConfig(Context ctx) {
		sysVer = ctx.getString(R.string.sys_ver);
		updatePath = ctx.getString(R.string.update_path);
		connectType = ctx.getResources().getInteger(R.integer.conn_type);
	}

	public static String getSysVer() {
		return sysVer;
	}

	public static String getUpdatePath() {
		return updatePath;
	}

	public static int getConnectType() {
		return connectType;
	}

	/**
	 * 发布版本，不是调试版本
	 */
	public static boolean isDebug() {
		return false;
	}

	/**
	 * 列表条目的进入动画：从上方滑入并淡入
	 * @param delay 条目之间的延迟（占单个动画时长的比例）
	 */
	public static LayoutAnimationController getLayoutAnimation(int delay) {
		// Passing true makes both animations share the set's interpolator.
		AnimationSet set = new AnimationSet(true);
		Animation fade = new AlphaAnimation(0.0f, 1.0f);
		fade.setDuration(100);
		set.addAnimation(fade);
		// Y runs from -1.0 of the view's own height to 0, so each entry starts one row above its
		// slot. The fade is done after 100 ms, while the slide takes 300 ms.
		Animation slide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		slide.setDuration(300);
		set.addAnimation(slide);
		// delay is a fraction of the set's duration, which is the longer 300 ms slide: 1 starts
		// each entry 300 ms after the previous one.
		return new LayoutAnimationController(set, delay);
	}
}
