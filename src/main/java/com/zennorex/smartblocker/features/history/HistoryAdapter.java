package com.zennorex.smartblocker.features.history;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennorex.smartblocker.R;
import com.zennorex.smartblocker.model.History;

import java.util.ArrayList;

/**
 * ListView rows of history entries: type icon, target and age.
 */
public class HistoryAdapter extends BaseAdapter {

	private ArrayList<History> data;

	public HistoryAdapter(ArrayList<History> data) {
		this.data = data;
	}

	/**
	 * Takes the given list itself, not a copy, so callers that fill it in place keep it shown.
	 */
	public void replaceData(ArrayList<History> data) {
		this.data = data;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public History getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView
				: LayoutInflater.from(parent.getContext()).inflate(R.layout.item_history, parent, false);
		History history = getItem(position);
		((ImageView) view.findViewById(R.id.img_icon)).setImageResource(history.getIconResId());
		((TextView) view.findViewById(R.id.txt_target)).setText(history.getTarget());
		((TextView) view.findViewById(R.id.txt_date)).setText(history.getDateAgo());
		return view;
	}
}
