/*
 * onCreate splits each COUNTRIES entry into {name, code}, sorts the pairs by name into all and
 * copies them to shown. The adapter reads only shown. The search watcher rebuilds shown from all
 * after every edit, and a tap broadcasts the shown pair at that position. getNameByCode is static
 * and reads COUNTRIES directly, so it needs no running activity.
 */
package com.welteren.gcd10000.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welteren.gcd10000.R;
import com.welteren.gcd10000.utils.register.KeySort;
import com.welteren.gcd10000.utils.register.LanguageComparator_EN;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Country / calling-code picker for phone registration and password reset. The list is sorted by
 * name and grouped under its first letter; typing filters it by name or code. The choice goes back
 * as the ACTION_COUNTRY_CHOOSE broadcast with "info" = {name, code}.
 */
public class SearchListActivity extends Activity {
	/** name,calling code */
	private static final String[] COUNTRIES = { "Argentina,54", "Australia,61", "Austria,43", "Belgium,32",
			"Brazil,55", "Canada,1", "Chile,56", "China,86", "Colombia,57", "Czech Republic,420", "Denmark,45",
			"Egypt,20", "Finland,358", "France,33", "Germany,49", "Greece,30", "Hong Kong,852", "Hungary,36",
			"India,91", "Indonesia,62", "Ireland,353", "Israel,972", "Italy,39", "Japan,81", "Korea,82",
			"Macau,853", "Malaysia,60", "Mexico,52", "Netherlands,31", "New Zealand,64", "Norway,47",
			"Pakistan,92", "Philippines,63", "Poland,48", "Portugal,351", "Russia,7", "Saudi Arabia,966",
			"Singapore,65", "South Africa,27", "Spain,34", "Sweden,46", "Switzerland,41", "Taiwan,886",
			"Thailand,66", "Turkey,90", "Ukraine,380", "United Arab Emirates,971", "United Kingdom,44",
			"United States,1", "Vietnam,84" };

	/**
	 * Group key is the name's first letter, upper-cased with Locale.US so it does not depend on
	 * the device's locale; a name must be non-empty or substring throws.
	 */
	private final KeySort<String, String[]> letterKey = new KeySort<String, String[]>() {
		@Override
		public String getKey(String[] country) {
			return country[0].substring(0, 1).toUpperCase(Locale.US);
		}
	};
	/**
	 * all is the sorted full list and shown the filtered rows; both hold the same array objects.
	 */
	private final List<String[]> all = new ArrayList<String[]>();
	private final List<String[]> shown = new ArrayList<String[]>();
	private BaseAdapter adapter;

	/** Name of the country with the calling code, or "" when the list has none. */
	public static String getNameByCode(Context mContext, int code) {
		// The first match in array order is returned, so code 1 gives "Canada", not "United
		// States".
		for (String c : COUNTRIES) {
			String[] p = c.split(",");
			if (Integer.parseInt(p[1]) == code) {
				return p[0];
			}
		}
		return "";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_list);
		for (String c : COUNTRIES) {
			all.add(c.split(","));
		}
		final Comparator<String> byName = new LanguageComparator_EN();
		// Only names are compared, through LanguageComparator_EN.
		Collections.sort(all, new Comparator<String[]>() {
			@Override
			public int compare(String[] a, String[] b) {
				return byName.compare(a[0], b[0]);
			}
		});
		shown.addAll(all);
		findViewById(R.id.left_operate).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ListView list = (ListView) findViewById(R.id.search_list);
		adapter = new BaseAdapter() {
			public int getCount() {
				return shown.size();
			}

			public Object getItem(int position) {
				return shown.get(position);
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				View v = convertView != null ? convertView
						: getLayoutInflater().inflate(R.layout.list_searchlist_item, parent, false);
				String[] c = shown.get(position);
				String key = letterKey.getKey(c);
				TextView separator = (TextView) v.findViewById(R.id.separator);
				separator.setText(key);
				// The letter header shows only when the row above has a different letter. For
				// Argentina, Australia and Austria, only Argentina shows "A". The neighbours are
				// compared in shown, so this also holds after filtering.
				separator.setVisibility(position > 0 && key.equals(letterKey.getKey(shown.get(position - 1)))
						? View.GONE : View.VISIBLE);
				((TextView) v.findViewById(R.id.name)).setText(c[0]);
				((TextView) v.findViewById(R.id.tv_code)).setText("+" + c[1]);
				return v;
			}
		};
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent("com.welteren.gcd10000.ACTION_COUNTRY_CHOOSE");
				// setPackage keeps the broadcast inside this app.
				intent.setPackage(getPackageName());
				// The {name, code} array itself is the extra.
				intent.putExtra("info", shown.get(position));
				sendBroadcast(intent);
				finish();
			}
		});
		((EditText) findViewById(R.id.tv_search)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				// Trimmed, lower-cased and stripped of "+". A name matches on any substring and a
				// code only on a prefix: "+4" keeps 43, 45, 49 and others, and empty text keeps
				// every country.
				String text = s.toString().trim().toLowerCase(Locale.US).replace("+", "");
				shown.clear();
				for (String[] c : all) {
					if (c[0].toLowerCase(Locale.US).contains(text) || c[1].startsWith(text)) {
						shown.add(c);
					}
				}
				adapter.notifyDataSetChanged();
			}
		});
	}
}
