package com.ralnolin.view;

import android.widget.SectionIndexer;

/**
 * Section indexer over a list laid out section after section: counts[i] rows belong to
 * sections[i], in order. Example: counts {1, 1, 3, 0, 2} puts section 0 at row 0, section 1 at
 * row 1, section 2 at rows 2-4, the empty section 3 at row 5 (where section 4 starts) and section
 * 4 at rows 5-6.
 */
public class MySectionIndexer implements SectionIndexer {

	private final String[] mSections;
	private final int[] mCounts;
	/** The first row of each section. */
	private final int[] mPositions;
	private final int mCount;

	/**
	 * Both arrays must have the same length.
	 */
	public MySectionIndexer(String[] sections, int[] counts) {
		mSections = sections;
		mCounts = counts;
		mPositions = new int[counts.length];
		int position = 0;
		for (int i = 0; i < counts.length; i++) {
			mPositions[i] = position;
			position += counts[i];
		}
		mCount = position;
	}

	@Override
	public Object[] getSections() {
		return mSections;
	}

	/**
	 * Returns the first row of the section, or -1 when there is no such section or it starts past
	 * the last row (an empty section at the end). An empty section inside the list gives the first
	 * row of the next section that has rows.
	 */
	@Override
	public int getPositionForSection(int section) {
		if (section < 0 || section >= mSections.length) {
			return -1;
		}
		int position = mPositions[section];
		return position < mCount ? position : -1;
	}

	/**
	 * Returns the section that holds the row; empty sections never hold one. Rows before the
	 * first or past the last are clamped to the first or last section with rows.
	 */
	@Override
	public int getSectionForPosition(int position) {
		int last = 0;
		for (int i = 0; i < mCounts.length; i++) {
			if (mCounts[i] <= 0) {
				continue;
			}
			if (position < mPositions[i] + mCounts[i]) {
				return i;
			}
			last = i;
		}
		return last;
	}
}
