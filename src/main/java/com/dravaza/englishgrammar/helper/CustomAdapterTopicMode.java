package com.dravaza.englishgrammar.helper;

import android.app.Activity;
import android.widget.SimpleAdapter;

import com.dravaza.englishgrammar.R;

import java.util.ArrayList;
import java.util.HashMap;

/** Rows of the subject list: the subject or topic name. */
public class CustomAdapterTopicMode extends SimpleAdapter {

	public CustomAdapterTopicMode(Activity activity, ArrayList<HashMap<String, String>> data) {
		super(activity, data, R.layout.row_topic_mode, new String[] { "category" },
				new int[] { R.id.tv_category });
	}
}
