package com.dravaza.englishgrammar.helper;

import android.app.Activity;
import android.widget.SimpleAdapter;

import com.dravaza.englishgrammar.R;

import java.util.ArrayList;
import java.util.HashMap;

/** Rows of the daily word sets: the set's name and its status. */
public class CustomDailyWordListAdapter extends SimpleAdapter {

	public CustomDailyWordListAdapter(Activity activity, ArrayList<HashMap<String, String>> data) {
		super(activity, data, R.layout.row_daily_word_list, new String[] { "name", "quiz_status" },
				new int[] { R.id.tv_name, R.id.tv_quiz_status });
	}
}
