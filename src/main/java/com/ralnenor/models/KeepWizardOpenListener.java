package com.ralnenor.models;

import android.content.DialogInterface;

/**
 * "No" on the close question: the wizard stays open on its last page.
 */
final class KeepWizardOpenListener implements DialogInterface.OnClickListener {

	private final WizardNextClickListener next;

	KeepWizardOpenListener(WizardNextClickListener next) {
		this.next = next;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		WizardPagerAdapter adapter = next.reader.wizPagerAdapter;
		adapter.currentPage = adapter.getCount() - 1;
		next.dialogShown.set(false);
	}
}
