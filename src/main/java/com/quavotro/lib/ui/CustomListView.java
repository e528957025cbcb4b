/*
 * Shows CustomItem rows through a CustomAdapter that shares this view's listItems list. Each set
 * method clears and refills that list in place, then notifies the adapter, so the adapter's
 * reference to the list stays current. Row layout ids reach the adapter through setLayoutResId.
 */
package com.quavotro.lib.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import java.util.ArrayList;

public class CustomListView extends ListView
{
	private Context evContext;
	/**
	 * Shared with the adapter; the set methods change its contents and never reassign the field.
	 */
	private ArrayList<CustomItem> listItems = new ArrayList<CustomItem>();
	private CustomAdapter adapter;

	public CustomListView(Context context, ArrayList<CustomItem> listItems, int background)
	{
		super(context);
		if(background > 0)
			setBackgroundResource(background);
		evContext = context;
		// Assigned before createAdapter, so the adapter wraps the caller's list, which later set
		// calls clear and refill.
		this.listItems = listItems;
		createAdapter();
	}

	public CustomListView(Context context, int[] iconResIds, String[] titles)
	{
		super(context);
		evContext = context;
		// createAdapter has to run before set, because set notifies the adapter.
		createAdapter();
		set(iconResIds, titles);
	}

	public CustomListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		evContext = context;
		createAdapter();
	}

	private void createAdapter()
	{
		adapter = new CustomAdapter(evContext, listItems);
		this.setAdapter(adapter);
	}

	/**
	 * Narrows the return type, so callers can reach the CustomAdapter setters without a cast.
	 */
	@Override
	public CustomAdapter getAdapter()
	{
		return adapter;
	}

	public void notifyDataSetChanged()
	{
		adapter.notifyDataSetChanged();
	}

	public void set(ArrayList<CustomItem> items)
	{
		listItems.clear();
		// Copies the elements rather than keeping the passed list, because the adapter holds
		// listItems.
		if(items != null && !items.isEmpty())
			for(CustomItem item : items)
				listItems.add(item);
		if(!listItems.isEmpty())
			setSelection(0);
		adapter.notifyDataSetChanged();
	}

	public void set(int[] iconResIds, String[] titles)
	{
		listItems.clear();
		// iconResIds needs at least titles.length entries; the null summary makes the adapter hide
		// the summary view.
		for(int a = 0; a < titles.length; a++)
			listItems.add(new CustomItem(iconResIds[a], titles[a], null));
		adapter.notifyDataSetChanged();
	}

	public void set(int[] iconResIds, String[] titles, String[] summaries)
	{
		listItems.clear();
		int iconResId = 0;
		String summary;
		for(int a = 0; a < titles.length; a++)
		{
			// A null array gives icon 0 and an empty summary, both of which get hidden; for
			// example, set(null, {"A","B"}, null) yields two rows with titles only.
			iconResId = iconResIds == null ? 0 : iconResIds[a];
			summary = summaries == null ? "" : summaries[a];
			listItems.add(new CustomItem(iconResId, titles[a], summary));
		}
		adapter.notifyDataSetChanged();
	}

	public void setStrings(ArrayList<String> strings)
	{
		listItems.clear();
		if(!(strings == null || strings.isEmpty()))
		{
			for(String item : strings)
				listItems.add(new CustomItem(item));
		}
		if(!listItems.isEmpty())
			setSelection(0);
		adapter.notifyDataSetChanged();
	}

	public void setItemSummary(int index, String summary)
	{
		listItems.get(index).summary = summary;
		notifyDataSetChanged();
	}

	public void setItemTitle(int index, String title)
	{
		listItems.get(index).title = title;
		notifyDataSetChanged();
	}

	public void setLayoutResId(int layout, int titleResId)
	{
		// Zeros turn off the icon, summary, loading bar and color overrides for this title-only
		// layout.
		setLayoutResId(layout, 0, titleResId, 0, 0, 0, 0);
	}

	public void setLayoutResId(int layoutResId, int iconResId, int titleResId, int summaryResId, int loadingResId, int titleColorResId, int summaryColorResId)
	{
		adapter.setLayoutItemRes(layoutResId, iconResId, titleResId, summaryResId, loadingResId, titleColorResId, summaryColorResId);
	}

	/**
	 * Overwrites the summaries of the first summaries.length items in order, so the list must hold
	 * at least that many items.
	 */
	public void updateSummary(String[] summaries)
	{
		for(int a = 0; a < summaries.length; a++)
			listItems.get(a).summary = summaries[a];
		adapter.notifyDataSetChanged();
	}
}
