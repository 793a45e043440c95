/*
 * Welcome screen: shows the title rendered from an HTML string resource and wires two buttons that
 * start SignInActivity or CreateAccountActivity. It never finishes itself, so it stays beneath the
 * screen it starts.
 */
package com.draribex.superwords.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.draribex.superwords.R;

/**
 * First screen for a user who is not logged in: sign in or create an account.
 */
public class WelcomeActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);

		TextView t = (TextView) findViewById(R.id.logoTitle);
		// The title resource is parsed as HTML, so its markup becomes styled text instead of
		// showing literally.
		t.setText(Html.fromHtml(getResources().getString(R.string.SuperWords)));

		getButton(R.id.signInButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(WelcomeActivity.this, SignInActivity.class));
			}
		});

		getButton(R.id.signUpButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(WelcomeActivity.this, CreateAccountActivity.class));
			}
		});
	}
}
