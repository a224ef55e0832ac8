/*
 * Four implicitly static final int role constants, numbered 0 through 3.
 */
package com.zalmevik.hirtc.android.kit.engine;

public @interface HiCloudRole {
	/**
	 * 主播
	 */
	int Presenter = 0;
	/**
	 * 观众
	 */
	int Viewer = 1;
	/**
	 * 系统主播
	 */
	int SystemPresenter = 2;
	/**
	 * 系统观众
	 */
	int SystemViewer = 3;
}
