package com.ralnenor.models;

/**
 * One tick of the linking animation, run on the handler's thread.
 */
final class ProgressAnimationStep implements Runnable {

	private final ProgressAnimationTask task;

	ProgressAnimationStep(ProgressAnimationTask task) {
		this.task = task;
	}

	@Override
	public void run() {
	}
}
