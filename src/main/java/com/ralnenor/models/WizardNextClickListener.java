/*
 * Handles the wizard's Next button: it moves the pager forward while pages remain, otherwise asks
 * whether to close the wizard.
 */
package com.ralnenor.models;

import android.app.AlertDialog;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.concurrent.atomic.AtomicBoolean;

final class WizardNextClickListener implements View.OnClickListener {
	
	final AtomicBoolean dialogShown;
	
	final BluetoothReader reader;
	private WizardPagerAdapter wizPagerAdapter;
	private ViewPager pager;
	
	WizardNextClickListener(BluetoothReader reader, WizardPagerAdapter wizPagerAdapter, ViewPager pager, AtomicBoolean dialogShown) {
		this.reader = reader;
		this.wizPagerAdapter = wizPagerAdapter;
		this.pager = pager;
		this.dialogShown = dialogShown;
	}
	
	public final void onClick(View view) {
		// advance increments currentPage even when it returns false, so after the dialog the index
		// sits one past the last page.
		boolean result = wizPagerAdapter.advance();
		if (result)
			pager.setCurrentItem(wizPagerAdapter.currentPage);
		else {
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(reader.context);
			AlertDialog alert = alertBuilder.setTitle("Bluetooth Linking Wizard").setMessage("Linking has not completed. Do you wish to close the wizard?").setNegativeButton("No", new KeepWizardOpenListener(this)).setPositiveButton("Yes", new CloseWizardListener(this)).create();
			// The dialog cannot be dismissed with Back, so one of the two buttons must be chosen;
			// the listeners receive this object to reach the reader and dialog flag.
			alert.setCancelable(false);
			alert.show();
			// The AtomicBoolean is shared with the creator, so others can see that a dialog is
			// open.
			dialogShown.set(true);
		}
	}
	
}
