/*
 * Shows the main_entries string array as a plain list and maps each row position to an action.
 * Rows 0 to 2 open DisplayTopicMode with the row's own text as the "type" extra. Row 3 opens
 * DailyWordsList, and rows 4 to 6 start the question, card or detailed current affairs download
 * with this activity. Any position past 6 does nothing.
 */
package com.dravaza.englishgrammar;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dravaza.content.DownloadCard;
import com.dravaza.content.DownloadDetailCA;
import com.dravaza.content.DownloadQuestions;

/**
 * The start: opens the three topic modes and the daily words, and runs the manual updates.
 */
public class MainActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		getSupportActionBar().setTitle(getResources().getString(R.string.app_name));

		// Final so the click listener can read a row's text; the switch positions assume the
		// entries keep this array's order.
		final String[] entries = getResources().getStringArray(R.array.main_entries);
		ListView listView = (ListView) findViewById(R.id.list);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, entries));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				switch (position) {
				case 0:
				case 1:
				case 2:
					Intent mode = new Intent(getApplicationContext(), DisplayTopicMode.class);
					// The entry text, not the position, tells DisplayTopicMode which mode to show,
					// so renaming an entry changes what it receives.
					mode.putExtra("type", entries[position]);
					startActivity(mode);
					break;
				case 3:
					startActivity(new Intent(getApplicationContext(), DailyWordsList.class));
					break;
				case 4:
					// Constructing the download object is what starts the work; the instance is
					// not kept.
					new DownloadQuestions(MainActivity.this);
					break;
				case 5:
					new DownloadCard(MainActivity.this);
					break;
				case 6:
					new DownloadDetailCA(MainActivity.this);
					break;
				}
			}
		});
	}
}
