/*
 * Binds each map's "Number" value into tv_number of row_number and then colors the cell background
 * by the same map's "is_attamp" value.
 */
package com.dravaza.englishgrammar.helper;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import com.dravaza.englishgrammar.R;

import java.util.ArrayList;
import java.util.HashMap;

/** Cells of the go-to grid: the word's number, green once it has been read. */
public class CustomAdapterNumbers extends SimpleAdapter {
	private final ArrayList<HashMap<String, String>> data;

	public CustomAdapterNumbers(Activity activity, ArrayList<HashMap<String, String>> data) {
		super(activity, data, R.layout.row_number, new String[] { "Number" },
				new int[] { R.id.tv_number });
		this.data = data;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		// Only the exact string "1" gets the first color; any other value or a missing key gets
		// the second. The color is set on every call because a recycled convertView still carries
		// the previous row's color.
		view.setBackgroundColor("1".equals(data.get(position).get("is_attamp")) ? 0xFF81C784 : 0xFFE0E0E0);
		return view;
	}
}
