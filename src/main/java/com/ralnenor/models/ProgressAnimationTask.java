/*
 * Bridges a timer thread to the thread of the given Handler: each time the Timer fires, run posts
 * a fresh ProgressAnimationStep, built with this task, onto that Handler, so any view work in the
 * step runs there.
 */
package com.ralnenor.models;

import android.os.Handler;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.TimerTask;

final class ProgressAnimationTask extends TimerTask {
	
	private Handler handler;
	
	/**
	 * These flags and counters are package-visible and mutable, unlike the final view references,
	 * so other classes in the package can read and change them between runs.
	 */
	boolean running = true;
	int tick = 0, count = 0;
	
	final BluetoothReader reader;
	final ImageView leftImage, rightImage;
	final WizardPagerAdapter wizPagerAdapter;
	final List indicatorImages;
	final LinearLayout pageIndicators;
	final TextView titleView;
	
	ProgressAnimationTask(BluetoothReader reader, Handler handler, ImageView leftImage, ImageView rightImage, WizardPagerAdapter wizPagerAdapter, List indicatorImages, LinearLayout pageIndicators, TextView titleView) {
		this.reader = reader;
		this.handler = handler;
		this.leftImage = leftImage;
		this.rightImage = rightImage;
		this.wizPagerAdapter = wizPagerAdapter;
		this.indicatorImages = indicatorImages;
		this.pageIndicators = pageIndicators;
		this.titleView = titleView;
	}
		
	@Override
	public final void run() {
		handler.post(new ProgressAnimationStep(this));
	}
	
}
