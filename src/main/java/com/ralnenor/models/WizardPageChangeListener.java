/*
 * Keeps the adapter's page index and the Next button in step with the pager's selected page.
 */
package com.ralnenor.models;

import android.support.v4.view.ViewPager;
import android.widget.Button;

final class WizardPageChangeListener implements ViewPager.OnPageChangeListener {
	
	private WizardPagerAdapter wizPagerAdapter;
	private Button nextButton;
	private BluetoothReader reader;
	
	WizardPageChangeListener(BluetoothReader reader, WizardPagerAdapter wizPagerAdapter, Button nextButton) {
		this.reader = reader;
		this.wizPagerAdapter = wizPagerAdapter;
		this.nextButton = nextButton;
	}
	
	public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}
	
	public final void onPageSelected(int position) {
		// Recording the position here lets the next advance start from a page reached by swiping,
		// not only by the button.
		wizPagerAdapter.currentPage = position;
		// Index 1 is treated as the final page: the button becomes Close and the reader is
		// notified; every other index shows Next.
		if (position == 1) {
			nextButton.setText("Close");
			BluetoothReader.onLastPageSelected(reader);
		} else nextButton.setText("Next");
	}
	
	public final void onPageScrollStateChanged(int state) {
	}
	
}
