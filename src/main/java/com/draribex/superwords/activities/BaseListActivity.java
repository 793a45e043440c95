package com.draribex.superwords.activities;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.draribex.superwords.R;

public class BaseListActivity extends BaseActivity {

	ListView listView;
		
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}


	@Override
	protected void showToast(String message) {
		Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
	}

	@Override
	public String l(int id) {
		return getBaseContext().getString(id);
	}
	
	@Override
	protected Button getButton(int id) {
		return (Button) (findViewById(id));
	}		
		
	/**
	 * Both methods look up the view lazily, so the layout set by the subclass must contain
	 * R.id.listview before either is called. Otherwise listView stays null and the next use
	 * throws. A view with the id android.R.id.empty, where the layout has one, shows while the
	 * list is empty.
	 */
	protected void setListAdapter(ArrayAdapter adapter){
		if (listView == null){
			listView = (ListView) findViewById(R.id.listview);
		}
		listView.setEmptyView(findViewById(android.R.id.empty));
		listView.setAdapter(adapter);
	}
	
	protected ListView getListView(){
		if (listView == null){
			listView = (ListView) findViewById(R.id.listview);
		}		
		return listView;
	}
	
}
