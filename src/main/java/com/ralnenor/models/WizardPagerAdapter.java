/*
 * Supplies the wizard's pages from an in-memory list of views and tracks which page the wizard is
 * on.
 */
package com.ralnenor.models;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

final class WizardPagerAdapter extends PagerAdapter {
	
	private ArrayList views;
	public int currentPage = 0;
	
	public WizardPagerAdapter(BluetoothReader reader) {
		views = new ArrayList();
	}
	
	public final Object instantiateItem(ViewGroup container, int position) {
		View view = (View)views.get(position);
		container.addView(view);
		return view;
	}
	
	/**
	 * Removes by index rather than using object, relying on the view list never changing order.
	 */
	public final void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View)views.get(position));
	}
	
	public final int getCount() {
		return views.size();
	}
	
	public final boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
	
	/**
	 * Returns the new page count, so the first added view yields 1.
	 */
	public final int addView(View view) {
		views.add(view);
		return views.size();
	}
	
	/**
	 * Increments first, then compares: with two pages, index 0 becomes 1 and returns true, while
	 * index 1 becomes 2 and returns false, leaving the index out of range.
	 */
	public final boolean advance() {
		currentPage++;
		if (currentPage < getCount() ) {
			if (currentPage < getCount()) {
				return true;
			}
		}
		return false;
	}
	
}
