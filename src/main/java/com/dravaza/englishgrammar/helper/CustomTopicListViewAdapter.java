package com.dravaza.englishgrammar.helper;

import android.app.Activity;
import android.widget.SimpleAdapter;

import com.dravaza.englishgrammar.R;

import java.util.ArrayList;
import java.util.HashMap;

/** Rows of a topic list: category, its number of questions and the percent solved. */
public class CustomTopicListViewAdapter extends SimpleAdapter {

	public CustomTopicListViewAdapter(Activity activity, ArrayList<HashMap<String, String>> data) {
		super(activity, data, R.layout.row_topic_list,
				new String[] { "category", "total_question", "complete" },
				new int[] { R.id.tv_category, R.id.tv_total_question, R.id.tv_complete });
	}
}
