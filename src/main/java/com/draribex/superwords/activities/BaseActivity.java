/*
 * Shared behaviour for the app's activities. onCreate first applies the stored language to the
 * base context's resources, then keeps the settings service from ServiceLocator in a field. The
 * options-menu hooks keep the volume-button item's checkmark matching that setting and flip the
 * setting when the item is picked. Small helpers show toasts, set text, fetch strings and cast
 * buttons. initLanguage runs before settingsService is assigned, so it fetches the service itself.
 */
package com.draribex.superwords.activities;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.draribex.superwords.R;
import com.draribex.superwords.ServiceLocator;
import com.draribex.superwords.service.SettingsService;

import java.util.Locale;

/**
 * Common helpers shared by the activities of the application.
 */
public class BaseActivity extends AppCompatActivity {

    public SettingsService settingsService;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before subclasses set their layouts after super.onCreate, so those layouts pick up
        // the chosen language's strings.
        initLanguage();
        settingsService = ServiceLocator.getInstance().getSettingsService(getApplicationContext());
    }

    /**
     * Applies the language stored in settings, if one is set.
     */
    private void initLanguage() {
        String appLang = ServiceLocator.getInstance().getSettingsService(getApplicationContext()).getLanguage();
        // An empty stored language keeps the device default, and no locale or configuration is
        // changed.
        if ("".equals(appLang)) {
            return;
        }
        Locale locale = new Locale(appLang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, null);
    }

    /**
     * Override this method to use volume buttons for navigation.
     *
     * @return boolean
     */
    protected boolean useVolumeNavigation() {
        // Reads the field set in onCreate, so it is valid only after onCreate has run.
        return settingsService.isUseVolumeButtons();
    }

    /**
     * Returns preference Service.
     *
     * @return SettingsService
     */
    protected SettingsService getSettingsService() {
        return ServiceLocator.getInstance().getSettingsService(getApplicationContext());
    }

    /**
     * We need to handle menu elements;
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // findItem returns null when the inflated menu has no volume item, so screens without it
        // skip the checkmark update.
        MenuItem item = menu.findItem(R.id.options_menu_volume);
        if (item != null) {
            boolean useVolumeButtons = settingsService.isUseVolumeButtons();
            item.setChecked(useVolumeButtons);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.options_menu_volume) {
            // Only flips the setting. The checkmark catches up the next time onPrepareOptionsMenu
            // runs, and the item is still passed to super.
            settingsService.toggleUseVolumeButtons(getApplicationContext());
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * shows small message.
     *
     * @param message message
     */
    protected void showToast(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }

    protected void setTextViewText(int id, String txt) {
        TextView tv = (TextView) findViewById(id);
        tv.setText(txt);
    }

    /**
     * Looks strings up through the base context, whose resources carry the locale set in
     * initLanguage.
     */
    public String l(int id) {
        return getBaseContext().getResources().getString(id);
    }

    Button getButton(int id) {
        return (Button) (findViewById(id));
    }

}
