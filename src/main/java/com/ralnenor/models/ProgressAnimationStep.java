package com.ralnenor.models;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * One tick of the linking animation, run on the handler's thread: it moves the highlighted
 * indicator, and once the reader is connected it stops and the title says so.
 */
final class ProgressAnimationStep implements Runnable {

	private final ProgressAnimationTask task;

	ProgressAnimationStep(ProgressAnimationTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		if (!task.running) {
			return;
		}
		if (task.reader.connected) {
			task.running = false;
			task.cancel();
			task.titleView.setText("Bluetooth reader linked");
			return;
		}
		int indicators = task.pageIndicators.getChildCount();
		task.tick = (task.tick + 1) % indicators;
		for (int i = 0; i < indicators; i++) {
			((ImageView) task.pageIndicators.getChildAt(i)).setImageDrawable((Drawable) task.indicatorImages.get(i == task.tick ? 1 : 0));
		}
	}
}
