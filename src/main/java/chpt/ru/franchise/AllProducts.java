/*
 * Lets the user pick one product from a searchable list and returns its gds code to the activity
 * that started this one. onCreate fills productsList from the PTI_BASE query and binds it to a
 * SimpleAdapter. Each change in the search box refills that same list in place and notifies the
 * adapter. A row tap reads the code back from the row's pid view and finishes with RESULT_OK and a
 * "gid" extra.
 */
package chpt.ru.franchise;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import chpt.ru.franchise.utility.PTI_BASE;

import java.util.ArrayList;
import java.util.HashMap;

public class AllProducts extends ListActivity {

	/**
	 * Shared with the adapter, so it is cleared and refilled but never replaced; a new list object
	 * would not be seen by the adapter.
	 */
	ArrayList<HashMap<String, String>> productsList;
	SimpleAdapter adapter;
	PTI_BASE dbase;
	EditText inputsearch;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.all_products);

		productsList = new ArrayList<HashMap<String, String>>();
		dbase = new PTI_BASE(this);
		// Filled with an empty filter before the adapter is built, so the first screen shows the
		// unfiltered query result.
		UpdateArrayList("");
		// The click handler depends on "gds" being bound to the pid view.
		adapter = new SimpleAdapter(
				this, productsList,
				R.layout.list_item_products, new String[]{"gds", "name"},
				new int[]{R.id.pid, R.id.name});
		this.setListAdapter(adapter);

		// Click event for single list row
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// getting values from selected ListItem
				String gid = ((TextView) view.findViewById(R.id.pid)).getText()
						.toString();
				// Send Result to calling Activity
				Log.d("Franchise_QQ", gid);
				// The returned code is the row's displayed text, not a lookup in productsList by
				// position.
				Intent res = new Intent();
				res.putExtra("gid", gid);
				setResult(RESULT_OK, res);
				finish();
			}
		});
		inputsearch = (EditText) findViewById(R.id.Search);

		/**
		 * Enabling Search Filter
		 * */
		inputsearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
				// When user changed the Text
				Log.d("Franchise_QQ", "UpdateArrayList searching: "+cs + ", upper = "+cs.toString().toUpperCase());
				// The text is passed as typed; the upper-cased form only appears in the log.
				UpdateArrayList(cs.toString());
				Log.d("Franchise_QQ", "Notify Adapter");
				adapter.notifyDataSetChanged();
			}

			@Override
			public void beforeTextChanged(CharSequence cs, int arg1, int arg2,
										  int arg3) {
			}

			@Override
			public void afterTextChanged(Editable arg0) {

			}
		});

	}

	void UpdateArrayList(String fil)
	{
		// Clearing first means a query with no rows leaves the list empty rather than keeping old
		// rows.
		productsList.clear();
		dbase.open();
		Cursor cursor = dbase.getAllTovars(fil);
		// moveToFirst is false for an empty result, so the loop is skipped.
		if (cursor.moveToFirst()) {
			int GdsColIndex = cursor.getColumnIndex("gds");
			int nameColIndex = cursor.getColumnIndex("name");

			do {
				// creating new HashMap
				HashMap<String, String> map = new HashMap<String, String>();

				// adding each child node to HashMap key => value
				map.put("gds", cursor.getString(GdsColIndex));
				map.put("name", cursor.getString(nameColIndex));

				// adding HashList to ArrayList
				productsList.add(map);

			} while (cursor.moveToNext());

		} else {
			Log.d("Franchise_QQ", "0 rows");
		}
		// The cursor is closed before the database, on both the rows and no-rows paths.
		cursor.close();
		dbase.close();
	}

}
