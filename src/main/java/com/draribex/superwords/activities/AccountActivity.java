/*
 * Backs the account screen that subclasses build on. onCreate inflates the account layout,
 * initControls sets the logo title from an HTML string and keeps the email field, and the getters
 * read the email and password boxes as typed.
 */
package com.draribex.superwords.activities;

import android.os.Bundle;
import android.text.Html;
import android.widget.EditText;
import android.widget.TextView;

import com.draribex.superwords.R;

public class AccountActivity extends BaseActivity {
	EditText email;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_account);
	}
	
	void initControls(){
		TextView t = (TextView) findViewById(R.id.logoTitle);
		t.setText(Html.fromHtml(getResources().getString(R.string.SuperWords)));
		email = (EditText) findViewById(R.id.email);
	}
	
	/**
	 * Looks the view up again on each call, so it works even before initControls has set the email
	 * field.
	 */
	String getEmail(){
		return ((EditText) findViewById(R.id.email)).getText().toString();
	}
	
	String getPassword(){
		return ((EditText) findViewById(R.id.password)).getText().toString();
	}
}
