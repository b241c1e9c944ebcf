/*
 * Tests SectionAdapter with small TextAdapter fixtures. Positions are flattened across sections in
 * the order they were added, and view types are offset once for each distinct child adapter. Child
 * changes are relayed to the list's observers until clear. A last test checks that
 * SetBaseAdapter.replaceAll keeps its own copy of the list.
 */
package com.garbenor.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The list rules the screens rest on: SectionAdapter's position → section mapping with a view-type
 * range per section, its change relay, and SetBaseAdapter.replaceAll copying its argument.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SectionAdapterTest {
	
	/** Items starting with "x" are view type 1, the others type 0. */
	private static class TextAdapter extends SetBaseAdapter<String>{
		/**
		 * Returned as getViewTypeCount. It must exceed any type getItemViewType returns, so a
		 * fixture holding an "x" item needs at least 2.
		 */
		private int mTypeCount;
		TextAdapter(int nTypeCount, String... items){
			mTypeCount = nTypeCount;
			// Fills SetBaseAdapter's backing list directly in the constructor.
			mListObject.addAll(Arrays.asList(items));
		}
		@Override
		public int getViewTypeCount() {
			return mTypeCount;
		}
		@Override
		public int getItemViewType(int position) {
			return ((String)getItem(position)).startsWith("x") ? 1 : 0;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// No views are needed, because the tests read only counts, items and types.
			return null;
		}
	}
	
	@Test
	public void positionsMapToSectionsEachWithItsOwnViewTypes() {
		TextAdapter a = new TextAdapter(2, "a0", "xa1");
		TextAdapter b = new TextAdapter(1, "b0");
		// A divider section contributes one row whose item is null and which is disabled.
		SectionDividerAdapter d = new SectionDividerAdapter(5);
		SectionAdapter sectionAdapter = new SectionAdapter();
		sectionAdapter.addSection(a);
		sectionAdapter.addSection(b);
		sectionAdapter.addSection(d);
		sectionAdapter.addSection(b);	// the same instance twice
		
		// There are four sections but only three distinct adapters, since b appears twice.
		assertEquals(4, sectionAdapter.getSectionCount());
		assertEquals(5, sectionAdapter.getCount());
		assertEquals(Arrays.asList("a0", "xa1", "b0", null, "b0"),
				Arrays.asList(sectionAdapter.getItem(0), sectionAdapter.getItem(1), sectionAdapter.getItem(2),
						sectionAdapter.getItem(3), sectionAdapter.getItem(4)));
		// a: 0,1; b: 2; divider: 3; b again shares its range
		assertEquals(4, sectionAdapter.getViewTypeCount());
		// Worked mapping: a's types 0 and 1 stay 0 and 1, b's type 0 is offset to 2, and the
		// divider takes 3. The second b reuses offset 2, so there are 4 types, not 5.
		assertEquals(Arrays.asList(0, 1, 2, 3, 2),
				Arrays.asList(sectionAdapter.getItemViewType(0), sectionAdapter.getItemViewType(1), sectionAdapter.getItemViewType(2),
						sectionAdapter.getItemViewType(3), sectionAdapter.getItemViewType(4)));
		assertTrue(sectionAdapter.isEnabled(2));
		// Position 2 is an ordinary item and is enabled. Position 3 is the divider and is not.
		assertFalse(sectionAdapter.isEnabled(3));
	}
	
	@Test
	public void sectionChangesReachTheListUntilClear() {
		// An array lets the anonymous observer increment the count.
		final int[] nChanged = new int[1];
		TextAdapter b = new TextAdapter(1, "b0");
		SectionAdapter sectionAdapter = new SectionAdapter();
		sectionAdapter.addSection(b);
		sectionAdapter.addSection(b);
		sectionAdapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				nChanged[0]++;
			}
		});
		
		// A change in b is reported once even though b is added twice. Each copy now shows b's two
		// items, so the total is 4.
		b.addItem("b1");
		assertEquals(1, nChanged[0]);
		assertEquals(4, sectionAdapter.getCount());
		
		// clear notifies once and stops listening to the sections, so b's later change never
		// arrives.
		sectionAdapter.clear();
		assertEquals(2, nChanged[0]);
		assertEquals(0, sectionAdapter.getCount());
		b.addItem("b2");
		assertEquals(2, nChanged[0]);
	}
	
	@Test
	public void replaceAllCopiesTheGivenList() {
		List<String> listSource = new ArrayList<String>(Arrays.asList("1", "2"));
		TextAdapter adapter = new TextAdapter(1);
		// A read-only live view, as Contact.getAllMember() hands out.
		adapter.replaceAll(Collections.unmodifiableList(listSource));
		// Clearing the source leaves the adapter's two items in place, so replaceAll copied the
		// list.
		listSource.clear();
		assertEquals(2, adapter.getCount());
		
		// removeItem succeeds on the adapter's own copy, which is not read-only like the list it
		// was given.
		adapter.removeItem("1");
		assertEquals(1, adapter.getCount());
		assertEquals("2", adapter.getItem(0));
	}
}
