/*
 * Builds the account form shared by the account screens. initControls fills a spinner with device
 * account names that look like email addresses, plus a trailing "other" entry, and switches to a
 * typed email field when that entry is picked or when no such account exists. simple_mode records
 * which of the two inputs is live, and getEmail reads from the spinner or the text field to match.
 * The content view must be set before initControls runs, since every control is looked up by id.
 */
package com.draribex.superwords;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;
import android.text.Html;
import android.util.Patterns;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class AccountActivity extends BaseActivity {

	/**
	 * True while the email comes from the spinner; false once the typed field is in use.
	 */
	boolean simple_mode = true; 
	Spinner spinner;
	EditText email;
	ImageButton button;
	ArrayList<EmailItem> emails;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_account);


	}
	
	
	void initControls(){
        final TextView title = (TextView) findViewById(R.id.textView4);
        title.setText(Html.fromHtml(getResources().getString(R.string.SuperWords)));
        
        spinner = (Spinner) findViewById(R.id.spinner1);
        email = (EditText) findViewById(R.id.email);
        button = (ImageButton) findViewById(R.id.imageButton2);
        final Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        Account[] accounts = AccountManager.get(this).getAccounts();
        emails = new ArrayList<EmailItem>();
        for (Account account : accounts) {
            // Only account names matching the platform email pattern are offered, so accounts with
            // other kinds of names are skipped.
            if (emailPattern.matcher(account.name).matches()) {
                emails.add(new EmailItem(account.name, account.name));
            }
        }
        if (!emails.isEmpty()){
        	// The "other" entry has an empty email, which the selection listener below uses as its
        	// marker to switch to typed input. It is added only when at least one real address was
        	// found.
        	emails.add(new EmailItem("", l(R.string.other)));
            spinner = (Spinner) findViewById(R.id.spinner1);
            ArrayAdapter<EmailItem> adapter = new ArrayAdapter<EmailItem>(this, android.R.layout.simple_spinner_item, emails);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
            spinner.setAdapter(adapter);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
    			@Override
    			public void onItemSelected(AdapterView<?> parent, View view,
    					int position, long id) {
    				if (emails.get(position).email.equals("")){
    					simple_mode = false;
    					email.setVisibility(View.VISIBLE);
    					spinner.setVisibility(View.INVISIBLE);
    					button.setVisibility(View.VISIBLE);
    				}
    			}
    			@Override
    			public void onNothingSelected(AdapterView<?> arg0) {
    			}
            });	
        } else {
        	// With no matching accounts the typed field is the only input. It is stretched to fill
        	// the space below the title, and the button that returns to the spinner is hidden.
        	simple_mode = false;
        	email.setVisibility(View.VISIBLE);
        	RelativeLayout.LayoutParams relativeParam = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT); 
        	relativeParam.addRule(RelativeLayout.BELOW, R.id.title); 
        	email.setLayoutParams(relativeParam);
        	spinner.setVisibility(View.INVISIBLE);
        	button.setVisibility(View.INVISIBLE);
        }
        
        button.setOnClickListener(new View.OnClickListener(){
        	@Override
        	public void onClick(View v) {
        		// Returns to spinner mode and reselects the first address, so the "other" entry is
        		// no longer the selection.
        		simple_mode = true;
        		email.setVisibility(View.INVISIBLE);
        		spinner.setVisibility(View.VISIBLE);
        		spinner.setSelection(0);   //set default value
        		button.setVisibility(View.INVISIBLE);
        	}
        });
        
	}

	class EmailItem {
		String email="";
		String title="";
		EmailItem(String email, String title){
			this.email = email;
			this.title = title;
		}

		@Override
		public String toString() {
			return title;
		}
	};


	
	
	String getEmail(){
		if (simple_mode){
			return ((EmailItem)((Spinner)findViewById(R.id.spinner1)).getSelectedItem()).email;
		} else{
			return ((EditText)findViewById(R.id.email)).getText().toString();
		}
	}

	
	String getPassword(){
		return ((EditText)findViewById(R.id.password)).getText().toString();
	}
}
