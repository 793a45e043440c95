/*
 * Base for learning-session screens. On creation it asks for microphone permission. It keeps the
 * shared top bar: the dictionary title, correct and error counts held in static DApplication
 * fields, and a progress bar sized from settings. Leaving a session can save each word's state,
 * schedule a reminder and open the dictionary screen. The back button asks for confirmation
 * through a dialog before it lets the screen go.
 */
package com.draribex.superwords.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.draribex.superwords.DApplication;
import com.draribex.superwords.DDataSource;
import com.draribex.superwords.R;
import com.draribex.superwords.ServiceLocator;
import com.draribex.superwords.model.WordMeaningExt;
import com.draribex.superwords.service.SettingsService;

import java.util.Stack;

public class BaseLearnActivity extends BaseActivity {

    /**
     * The three mode values are stored in the mode field, which starts as DIRECT_MODE.
     */
    static final int DIRECT_MODE = 0;
    static final int REVERSE_MODE = 1;
    static final int ASK_TO_CONTINUE_MODE = 2;

    TextView errorsText;
    ProgressBar progressBar;
    TextView progressText;

    int mode = DIRECT_MODE;
    /**
     * True from the first back press until the dialog is answered or cancelled; a back press while
     * it is true does the normal back action.
     */
    boolean exitDialogShown = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkPermissions();
        // Cleared on each creation so a recreated screen starts by asking again.
        exitDialogShown = false;
    }

    /**
     * Requests RECORD_AUDIO with request code 1 when it is not granted. When a rationale is due,
     * a toast explains it first.
     */
    private void checkPermissions() {
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.RECORD_AUDIO);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            //ask for permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
                Toast.makeText(this, R.string.Record_audio_rationale, Toast.LENGTH_LONG).show();
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    1);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.learn_options_menu, menu);
        //this will show icons on the options menu
        if (menu instanceof MenuBuilder) {
            MenuBuilder m = (MenuBuilder) menu;
            //noinspection RestrictedApi
            m.setOptionalIconsVisible(true);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Inserts meaning at index 0 of the stack, which is the bottom, shifting the others up one.
     * Example: [a, b] grows to [a, b, null], then becomes [a, a, b] and finally [meaning, a, b].
     * Because a Stack pops from the end, the inserted item comes out last.
     */
    protected void arrayUnShift(WordMeaningExt meaning, Stack<WordMeaningExt> a) {
        int n = a.size();
        a.setSize(a.size() + 1);
        for (; n > 0; n--) {
            a.set(n, a.get(n - 1));
        }
        a.set(0, meaning);
    }

    protected void initTopControls() {
        setTitle(DApplication.currentDictionary.getTitle());
        errorsText = (TextView) findViewById(R.id.answers_errors);
        // Fills the format string with the correct count first and the error count second, both
        // from session-wide statics.
        errorsText.setText(getString(R.string.value_slash_value, DApplication.countCorrect, DApplication.countErrors));
        initProgressBar();
    }

    /**
     * This method calculates max progress bar value.
     * Depending on selected types of questions.
     */
    protected void initProgressBar() {
        this.progressBar = (ProgressBar) this.findViewById(R.id.progressBar1);
        this.progressText = (TextView) this.findViewById(R.id.progressText);
        SettingsService prefs = getSettingsService();
        boolean writeFunctions = prefs.isWriteFunctions();
        int wordsCount = prefs.getCountWordsToLearn();
        // Allows two progress units per word for each step, with two steps, or three when writing
        // is on. For example, 10 words with writing on gives a max of 60.
        int max = (writeFunctions ? 6 : 4) * wordsCount;
        this.progressBar.setMax(max);
        this.progressBar.setProgress(0);
        this.progressText.setText("");
    }

    /**
     * This method is used to update progress bar.
     *
     * @param step the screen's step: 0 flash cards or speech, 1 multiple choice, 2 writing
     * @param remaining number of cards or questions left in the step
     */
    protected void showProgress(int step, int remaining) {
        this.progressBar.setProgress(1);
        SettingsService prefs = getSettingsService();
        boolean writeFunctions = prefs.isWriteFunctions();
        int words = prefs.getCountWordsToLearn();
        int max = (writeFunctions ? 6 : 4) * words;
        // This reduces to 2*words*(step+1) - remaining - 1, which does not depend on max.
        // With words=10, step=0 and remaining=0 it gives 19, and with max 40 that is 47.5%,
        // shown as 47 because the int cast truncates.
        int position = max - (max - (step * 2 * words) - (2 * words - (remaining))) - 1;
        // Multiplying by 1. makes the division floating point; with integer division any position
        // below max would give 0.
        double percent = position * 1. / (max * 1.) * 100.;
        this.progressBar.setProgress(position);
        this.progressText.setText(getString(R.string.value_percent, (int) percent));
    }

    protected void showErrors(boolean isError) {
        if (isError) {
            // The counters are static on DApplication, so they carry over between the learning
            // screens of one session.
            DApplication.countErrors++;
        } else {
            DApplication.countCorrect++;
        }
        errorsText.setText(getString(R.string.value_slash_value, DApplication.countCorrect, DApplication.countErrors));
    }

    @Override
    protected void showToast(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }

    protected void showToast(int messageResource) {
        Toast.makeText(getApplicationContext(), messageResource, Toast.LENGTH_SHORT).show();
    }

    protected void saveLearningState() {
        // Opens its own data source, writes the state of each word in DApplication.wordsToLearn,
        // then closes it.
        DDataSource dataSource = new DDataSource(this);
        dataSource.open();
        for (WordMeaningExt meaning : DApplication.wordsToLearn) {
            dataSource.saveMeaningState(meaning);
        }
        dataSource.close();
    }

    protected void goToDictionary() {
        DDataSource dataSource = new DDataSource(this);
        dataSource.open();

        Intent intent = new Intent(this, DictionaryActivity.class);
        // The dictionary screen receives the current dictionary's id under the key dict_id.
        intent.putExtra("dict_id", DApplication.currentDictionary.getId());

        // Scheduled while dataSource is still open, because the reminder timeout is read through
        // it. The source is closed only after startActivity.
        startReminder(dataSource);

        startActivity(intent);

        dataSource.close();
    }

    /**
     * This will show reminders in future.
     *
     * @param dataSource source used to read the reminder timeout
     */
    private void startReminder(DDataSource dataSource) {
        // With reminders turned off in settings, nothing is scheduled.
        if (!settingsService.isReminderFunctions()) {
            return;
        }

        ServiceLocator.getInstance().getReminderService().scheduleReminder(
                getApplicationContext(),
                DApplication.currentDictionary.getId(),
                DApplication.currentDictionary.getReminderTimeout(dataSource)
        );
    }

    @Override
    public void onBackPressed() {
        // The first press sets the flag and falls through to show the dialog.
        if (!exitDialogShown) {
            exitDialogShown = true;
        } else {
            super.onBackPressed();
            return;
        }

        // The negative button is labelled Yes and ends the session through goToDictionary. The
        // positive button is labelled No and only clears the flag. Cancelling also clears it, so
        // the next back press asks again.
        new AlertDialog.Builder(this)
                .setTitle(R.string.Learning_in_progress)
                .setMessage(R.string.Are_you_sure_to_stop_session)
                .setNegativeButton(R.string.Yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        exitDialogShown = false;
                        goToDictionary();
                    }

                })
                .setPositiveButton(R.string.No, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        exitDialogShown = false;
                    }

                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        exitDialogShown = false;
                        // reset
                    }
                })
                .create()
                .show();
    }

}
