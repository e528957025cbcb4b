/*
 * Shows CustomItem rows using a row layout and child view ids that are given after construction
 * through setLayoutItemRes. getView inflates a row only when there is no recycled view to reuse.
 * It caches that row's child views in a Holder stored as the view's tag. Optional text sizes and
 * colors are applied only at that inflation step, so rows inflated earlier keep their styling. On
 * every call, each child view is shown or hidden according to the item's content.
 */
package com.quavotro.lib.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

public class CustomAdapter extends ArrayAdapter<CustomItem>
{

	/**
	 * Holds the child views found once at inflation, so a recycled row skips the findViewById
	 * lookups.
	 */
	private class Holder
	{
		public ImageView ivIcon;
		public TextView  tvTitle;
		public TextView  tvSummary;
	}

	/**
	 * Set by setLayoutItemRes; for the icon, loading and color ids, getView treats zero as unset
	 * because it tests them with > 0.
	 */
	private int			 rowLayoutResId;
	private int			 rowIconResId;
	private int			 rowTitleResId;
	private int			 rowSummaryResId;
	private int			 rowLoadingResId;
	/**
	 * Passed to setTextSize, whose default unit is scaled pixels; zero keeps the size defined in
	 * the layout.
	 */
	private int			 textSizeTitle;
	private int			 textSizeSummary;
	private int			 rowTitleTextColorResId;
	private int			 rowSummaryTextColorResId;
	/**
	 * Overwritten on each inflation, so it refers only to the loading bar of the most recently
	 * inflated row.
	 */
	private ProgressBar	 pbCustomListViewLoading;

	public CustomAdapter(Context context, ArrayList<CustomItem> listItems)
	{
		// Resource 0 is passed because getView inflates rows itself; ArrayAdapter keeps the given
		// list, so the caller's later edits show after notifyDataSetChanged.
		super(context, 0, listItems);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		Holder holder;
		if(convertView == null)
		{
			convertView = LayoutInflater.from(getContext()).inflate(rowLayoutResId, null);
			if(rowLoadingResId > 0)
			{
				pbCustomListViewLoading = convertView.findViewById(rowLoadingResId);
				// Each newly inflated row starts with its loading bar hidden.
				pbCustomListViewLoading.setVisibility(View.GONE);
			}
			holder          = new Holder();
			holder.ivIcon   = convertView.findViewById(rowIconResId);
			holder.tvTitle  = convertView.findViewById(rowTitleResId);
			// Styling is set only here, so it stays with the view through every later reuse for
			// other positions.
			if(textSizeTitle > 0)
				holder.tvTitle.setTextSize(textSizeTitle);
			if(rowTitleTextColorResId > 0)
				holder.tvTitle.setTextColor(convertView.getResources().getColor(rowTitleTextColorResId));
			holder.tvSummary = convertView.findViewById(rowSummaryResId);
			if(textSizeSummary > 0)
				holder.tvSummary.setTextSize(textSizeSummary);
			if(rowSummaryTextColorResId > 0)
				holder.tvSummary.setTextColor(convertView.getResources().getColor(rowSummaryTextColorResId));
			convertView.setTag(holder);
		}
		else
			holder = (Holder) convertView.getTag();

		final CustomItem item = getItem(position);

		// Icons are handled only when the layout declares an icon view; an item with iconRes 0
		// collapses the ImageView with GONE, so the text takes its space.
		if(rowIconResId > 0)
		{
			if(item.iconRes > 0)
			{
				holder.ivIcon.setVisibility(View.VISIBLE);
				holder.ivIcon.setImageResource(item.iconRes);
			}
			else
			{
				holder.ivIcon.setImageResource(item.iconRes);
				holder.ivIcon.setVisibility(View.GONE);
			}
		}
		// A null or empty title hides the view; VISIBLE has to be set again because a recycled row
		// may have been hidden by an earlier item.
		if(TextUtils.isEmpty(item.title))
			holder.tvTitle.setVisibility(View.GONE);
		else
		{
			holder.tvTitle.setVisibility(View.VISIBLE);
			holder.tvTitle.setText(item.title);
		}
		// Thanks to the null check, a layout without a summary view works for items whose summary
		// is empty.
		if(TextUtils.isEmpty(item.summary))
		{
			if(holder.tvSummary != null)
				holder.tvSummary.setVisibility(View.GONE);
		}
		else
		{
			holder.tvSummary.setVisibility(View.VISIBLE);
			holder.tvSummary.setText(item.summary);
		}
		return convertView;
	}

	public void setLayoutItemRes(int layoutRes, int iconRes, int titleRes, int summaryRes, int loadingRes, int titleColorResId, int summaryColorResId)
	{
		rowLayoutResId			 = layoutRes;
		rowIconResId			 = iconRes;
		rowTitleResId			 = titleRes;
		rowSummaryResId			 = summaryRes;
		rowLoadingResId			 = loadingRes;
		rowTitleTextColorResId	 = titleColorResId;
		rowSummaryTextColorResId = summaryColorResId;
	}

	public void setTextSizeSummary(int size)
	{
		this.textSizeSummary = size;
	}

	public void setTextSizeTitle(int size)
	{
		this.textSizeTitle = size;
	}
}
