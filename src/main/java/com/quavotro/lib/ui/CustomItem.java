/*
 * Holds one list row: a title, an optional summary, an icon resource id where 0 makes the adapter
 * hide the icon, and a free data object the adapter never reads.
 */
package com.quavotro.lib.ui;

public class CustomItem
{
	public String	title;
	public String	summary;
	public int		iconRes;
	public Object	data;

	public CustomItem(String title)
	{
		this.title = title;
	}

	public CustomItem(int iconRes, String title)
	{
		this.iconRes = iconRes;
		this.title   = title;
	}

	public CustomItem(int iconRes, String title, String summary)
	{
		this.title   = title;
		this.summary = summary;
		this.iconRes = iconRes;
	}

	public CustomItem(int iconRes, String title, String summary, Object data)
	{
		this.title = title;
		this.summary = summary;
		this.iconRes = iconRes;
		this.data = data;
	}

	public CustomItem()
	{

	}
}
