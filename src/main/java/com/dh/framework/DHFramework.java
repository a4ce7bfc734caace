/*
 * Holds one shared configuration object built from the app's metadata and sets up logging from it.
 * getConf remembers the first non-null context it gets, reloads the metadata Bundle into DATA on
 * every call and runs the logging setup only on the first call. MAINLOOP_HANDLER targets the main
 * thread, and its callback consumes every plain message, so only posted Runnables do work.
 */
package com.dh.framework;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dh.framework.constant.DHConst;
import com.dh.framework.utils.DHMetaDataUtils;
import com.dh.logsdk.log.Log;

/**
 * 框架，供外部调用。
 */
public final class DHFramework {

	public static final float VERSION = 1.757f;
	public static final String SDK_VERSION = "1.7.6.15";// sdk版本
	public static final String SDK_NAME = "framework";// sdk用处

	public static final Handler MAINLOOP_HANDLER = new Handler(Looper.getMainLooper(), new MainCallback());

	/** 配置信息 */
	private final DHConfig conf = new DHConfig();

	/** 应用上下文 */
	private Context mContext = null;
	/** 单例 */
	private static final DHFramework instance = new DHFramework();

	/** 构造函数 */
	private DHFramework() {
	}

	/**
	 * 单例
	 * 
	 * @return 实例
	 */
	public static DHFramework getInstance() {
		return instance;
	}

	/**
	 * 获取配置
	 * 
	 * @param ctx
	 * @return 配置信息
	 */
	public DHConfig getConf(Context ctx) {
		// Later contexts are used for reloading but are not stored.
		if (mContext == null) {
			mContext = ctx;
		}
		conf.initConf(ctx);
		return conf;
	}

	/**
	 * 获取上下文
	 * 
	 * @return 上下文环境
	 */
	public Context getContext() {
		return mContext;
	}

	/**
	 * 配置
	 */
	public class DHConfig {

		/** 数据部分 */
		public Bundle DATA = null;

		/**
		 * 是否初始化了log库
		 */
		boolean logInitialized = false;

		private DHConfig() {
		}

		/** 初始化配置 */
		public void initConf(Context ctx) {
			initMetaData(ctx);
			if (!logInitialized) {
				initLog(ctx);
				// The flag is set even if ctx was null and initLog did nothing, so setup is tried
				// only once.
				logInitialized = true;
			}
		}

		/**
		 * 初始化元数据
		 * 
		 * @param ctx
		 *            上下文
		 * @return 是否初始化成功
		 */
		public boolean initMetaData(Context ctx) {
			DATA = DHMetaDataUtils.getMetaData(ctx);
			return isInit();
		}

		/**
		 * 初始化LOG库
		 * 
		 * @param ctx
		 */
		public void initLog(Context ctx) {
			if (ctx != null) {
				// One metadata flag, dh_log, switches console printing, file writing and error
				// capture together.
				boolean isLog = DHMetaDataUtils.getBoolean(ctx, "dh_log");
				Log.setPrint(isLog);
				Log.setWrite(isLog);// 设置是否输出log到文件
				Log.setError(isLog);// 设置是否捕获错误
				Log.setCustomTagPrefix(DHConst.LOG_TAG);
				Log.setPath(ctx.getPackageName());
				android.util.Log.i(DHConst.LOG_TAG, "initLog: " + isLog);

			}
		}

		/**
		 * 是否初始化了
		 * 
		 * @return 是否初始化了
		 */
		public boolean isInit() {
			// A Bundle with no keys counts as not initialized, which DHFaq treats as bad config.
			return (DATA != null && !DATA.isEmpty());
		}

		/** toString */
		@Override
		public String toString() {
			String data = DATA.toString();
			Log.d(data);
			return data;
		}
	}

	/** 主线程回调 */
	private static class MainCallback implements Handler.Callback {
		@Override
		public boolean handleMessage(Message msg) {
			return true;
		}
	}
}
