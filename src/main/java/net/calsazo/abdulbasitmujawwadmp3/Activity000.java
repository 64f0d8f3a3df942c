/*
 * Shows the three top screens as a plain text list and starts the one tapped. TITLES and SCREENS
 * are parallel arrays, so one list position indexes both.
 */
package net.calsazo.abdulbasitmujawwadmp3;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher (activity 000): lists the three top screens by their titles and opens the one
 * tapped. R.array.activity_000_classes names it as the screens' parent.
 */
public class Activity000 extends AndromoActivity {
	/**
	 * Same order as SCREENS: a new screen needs an entry at the same index in both arrays, or a
	 * tap opens the wrong screen.
	 */
	private static final int[] TITLES = {R.string.Audio315800_activity_title,
			R.string.Podcast21236_activity_title, R.string.Podcast28667_activity_title};
	private static final Class<?>[] SCREENS = {Audio315800.class, Podcast21236.class, Podcast28667.class};

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_000);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.app_name);
		// Titles are resolved to strings here because the ArrayAdapter shows each element's
		// toString().
		String[] titles = new String[TITLES.length];
		for (int i = 0; i < TITLES.length; i++)
			titles[i] = getString(TITLES[i]);
		ListView list = (ListView) findViewById(R.id.activity_000_list);
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position is the row index, and the rows were built from TITLES in order, so
				// SCREENS[position] is the screen of the tapped title.
				startActivity(new Intent(Activity000.this, SCREENS[position]));
			}
		});
	}
}
