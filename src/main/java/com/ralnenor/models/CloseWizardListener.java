package com.ralnenor.models;

import android.content.DialogInterface;

/**
 * "Yes" on the close question: the wizard closes and its timer stops.
 */
final class CloseWizardListener implements DialogInterface.OnClickListener {

	private final WizardNextClickListener next;

	CloseWizardListener(WizardNextClickListener next) {
		this.next = next;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		next.reader.wizard.dismiss();
		if (next.reader.timer != null) {
			next.reader.timer.cancel();
		}
		next.dialogShown.set(false);
	}
}
