/*
 * Binds the shared MoreApp list to a grid. getCount and getItem read the list given at
 * construction, with getItem going through the bounds-checked getSelectedItem, and getView fills
 * one row layout per item.
 */
package com.SolveRix.ILoveThe2000s;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The More games grid: each item shows the app's icon, its name and its launch action.
 */
public class MoreAppsAdapter extends BaseAdapter
{
	private Guess guess;
	private ArrayList<MoreApp> apps;
	
	public MoreAppsAdapter(Guess guess, ArrayList<MoreApp> apps)
	{
		this.guess = guess;
		this.apps = apps;
	}
	
	/**
	 * The app at position, or null out of range.
	 */
	public MoreApp getSelectedItem(int position)
	{
		return position >= 0 && position < apps.size() ? apps.get(position) : null;
	}
	
	@Override
	public int getCount()
	{
		return apps.size();
	}
	
	@Override
	public Object getItem(int position)
	{
		return getSelectedItem(position);
	}
	
	@Override
	public long getItemId(int position)
	{
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A recycled view is refilled in full, including the installed badge, which is set to
		// visible or invisible. This way it never keeps a previous app's content.
		View item = convertView != null ? convertView : guess.getLayoutInflater().inflate(R.layout.otherapps_black_text, parent, false);
		// The position here is not range-checked; the grid asks only for positions below getCount.
		MoreApp app = apps.get(position);
		((ImageView) item.findViewById(R.id.textButton_image)).setImageBitmap(app.imageIcon);
		item.findViewById(R.id.imageInstalled).setVisibility(app.installed ? View.VISIBLE : View.INVISIBLE);
		((TextView) item.findViewById(R.id.TextButton_text)).setText(app.appName + "\n" + app.getLaunchAction());
		return item;
	}
}
