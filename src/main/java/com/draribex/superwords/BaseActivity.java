/*
 * Common base for the app's activities, giving shortcuts for the settings service, short toasts,
 * setting a text view by id, reading string resources and finding buttons.
 */
package com.draribex.superwords;

import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {

    public BaseActivity() {
    }

    protected SettingsService getSettingsService(){
        // Settings are fetched from the shared service locator with the application context rather
        // than this activity.
        return ServiceLocator.getInstance().getSettingsService(getApplicationContext());
    }

    protected void showToast(String message){
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }

    protected void setTextViewText(int containerId, String text){
        TextView tv = (TextView) findViewById(containerId);
        tv.setText(text);
    }

    /**
     * Shorthand for get Translated string resource
     */
    String l(int id) {
        return getBaseContext().getResources().getString(id);
    }

    Button getButton(int id){
        return (Button) findViewById(id);
    }
}
