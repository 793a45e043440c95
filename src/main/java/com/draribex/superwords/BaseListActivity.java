/*
 * Base for list screens. It holds the settings service, fetched in onCreate, and a ListView looked
 * up by the listview id on first use by setListAdapter or getListView. Subclasses must call
 * super.onCreate first and set a layout containing that id before either call.
 */
package com.draribex.superwords;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class BaseListActivity extends AppCompatActivity {

    ListView listView;
    SettingsService settingsService;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        settingsService = ServiceLocator.getInstance().getSettingsService(getApplicationContext());
    }

    protected void showToast(String message){
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }

    String l(int id) {
        return getBaseContext().getString(id);
    }

    protected Button getButton(int id){
        return (Button) findViewById(id);
    }

    protected void setListAdapter(ArrayAdapter adapter) {
        // The view is cached after the first lookup, so later calls reuse it.
        if (listView == null) {
            listView = (ListView) findViewById(R.id.listview);
        }
        listView.setAdapter(adapter);
    }

    protected ListView getListView(){
        if (listView == null) {
            listView = (ListView) findViewById(R.id.listview);
        }
        return listView;
    }




}
