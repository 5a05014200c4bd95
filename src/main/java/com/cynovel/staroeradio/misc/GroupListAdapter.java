/*
 * Lays out a sectioned list in a flat ListView: every section takes one header position followed
 * by its rows. Subclasses supply the counts, cells and headers through the protected hooks.
 * getView and getItemViewType map each flat position back to a section and row.
 */
package com.cynovel.staroeradio.misc;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public class GroupListAdapter extends BaseAdapter {

	@Override
	public int getCount() {

		int allRowCount = 0;
		
		// Each section adds its rows plus one header. For example, sections with 2 and 3 rows give
		// 3 + 4 = 7 positions.
		for(int i = 0, sectionsCount = getSectionsCount();i < sectionsCount;i++)
			allRowCount += getRowsCountInSection(i) + 1;
		
		return allRowCount;
	}
	
	@Override
	public Object getItem(int position) {
		return null;
	}
	
	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * A row of -1 marks a section's header position.
	 */
	class IndexPath {

		public IndexPath(int row, int section) {

			m_row = row;
			m_section = section;
		}
		
		public IndexPath(int index) {
			
			m_row = -1;
			m_section = index;
		}

		public boolean isSectionIndex() {
			
			return m_row == -1;
		}

		public int getRow() {

			return m_row;
		}

		public int getSection() {

			return m_section;
		}
		
		private int m_row;
		private int m_section;
	}

	// Each section takes one header position followed by its rows
	private IndexPath getIndexPath(int index) {

		int beforeSectionsCount = 0;

		// Sections are skipped while the position lies beyond them. With sections of 2 and 3 rows,
		// position 3 skips section 0 (3 − 3 = 0) and stops at section 1 with 0 left, giving row
		// −1, the header. Position 5 leaves 2, giving row 1 of section 1. A position at or past
		// getCount() runs out of sections and comes back with section equal to the section count.
		for(int i = 0, sectionsCount = getSectionsCount();i < sectionsCount;i++) {

			int sectionRowsCount = getRowsCountInSection(i);

			int restIndex = index - (sectionRowsCount + 1);

			if(restIndex < 0)
				break;

			beforeSectionsCount++;

			index = restIndex;
		}

		return new IndexPath(index - 1, beforeSectionsCount);
	}
	
	@Override
	public int getItemViewType(int position) {

		IndexPath ip = getIndexPath(position);
		
		// Type 0 is a header and 1 is a cell, matching the two types that getViewTypeCount
		// reports. ListView uses these types to recycle views.
		return ip.isSectionIndex() ? 0 : 1;
	}
	
	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		IndexPath ip = getIndexPath(position);
		
		if(ip.isSectionIndex()) {
			
			// ListView only recycles views of the same type here, so convertView is either null or
			// an earlier header, and the cast holds.
			return getListViewHeader(ip.getSection(), (ListViewHeader)convertView);
		}
		
		return getListViewCell(
				ip.getSection(), ip.getRow(), convertView, parent);
	}

	/**
	 * Subclasses must override these hooks; by default the list is empty and no views are made.
	 */
	protected int getSectionsCount() {

		return 0;
	}
	
	protected int getRowsCountInSection(int section) {

		return 0;
	}

	protected View getListViewCell(int section, int row, View view, ViewGroup vg) {

		return null;
	}

	/**
	 * getView calls only the four-argument overload.
	 */
	protected View getListViewCell(int section, int row, View view) {

		return null;
	}

	protected ListViewHeader getListViewHeader(int section, ListViewHeader view) {

		return null;
	}

}
