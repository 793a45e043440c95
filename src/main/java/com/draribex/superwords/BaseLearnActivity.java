/*
 * Base for the learning screens. initTopControls wires the progress bar, the progress text and the
 * correct/error counter from the current layout, and it must run before showProgress or
 * showErrors, which update those views. The progress scale is six steps per word to learn. The
 * correct and error tallies live in static DApplication fields, so they carry across screens.
 */
package com.draribex.superwords;

import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.draribex.superwords.model.WordMeaningExt;

import java.util.Stack;

public class BaseLearnActivity extends BaseActivity {

    final static int DIRECT_MODE = 0;
    final static int REVERSE_MODE = 1;
    final static int ASK_TO_CONTINUE_MODE = 2;

    ProgressBar progressBar;

    //need for learn mode to determine what variant of question was
    int mode = DIRECT_MODE;

    TextView progressText;
    TextView errorsText;

    /**
     * Inserts w at index 0 by growing the stack by one and shifting each element up, starting from
     * the end. For example, [a, b] becomes [a, b, null], then [a, b, b], then [a, a, b], and
     * finally [w, a, b].
     */
    protected void arrayUnShift(final WordMeaningExt w, Stack<WordMeaningExt> array){
        int s = array.size();
        array.setSize(array.size()+1);
        while(s>0){
            array.set(s, array.get(s-1));
            s--;
        }
        array.set(0, w);
    }

    protected void initTopControls(){
        setTitle(DApplication.current_dictionary.getTitle());

        progressBar = (ProgressBar) findViewById(R.id.progressBar1);

        progressText = (TextView) findViewById(R.id.progressText);

        SettingsService settingsService = getSettingsService();

        // For 10 words the bar's maximum is 60.
        progressBar.setMax(settingsService.getCountWordsToLearn()*6);
        progressBar.setProgress(0);
        progressText.setText("");

        errorsText = (TextView) findViewById(R.id.answers_errors);
        errorsText.setText(getString(R.string.value_slash_value, DApplication.count_correct, DApplication.count_errors));
    }

    protected void showProgress(int step, int remaining){
        progressBar.setProgress(1);
        int countWordsToLearn = getSettingsService().getCountWordsToLearn();
        int max_progress = countWordsToLearn*6 ;
        // Reduces to 2*c*step + 2*c - remaining - 1 for c words; for c = 10, step 0 and none
        // remaining that is 19 of 60.
        int progressValue = max_progress-(max_progress-step*2*countWordsToLearn -(2*countWordsToLearn - remaining)) - 1;
        progressBar.setProgress(progressValue);
        Double d1 = (double) progressValue; //current value
        Double d2 = (double) max_progress; //max value
        // The percentage is truncated toward zero, so 19 of 60 gives 31.
        int d = (int)((d1*1.0/(d2*1.0))*100); //percentage

        progressText.setText(getString(R.string.value_percent, d) );
    }

    protected void showErrors(boolean isError){
        // Each call counts one answer in the global tallies and redraws the counter.
        if (isError){
            DApplication.count_errors++;
        } else {
            DApplication.count_correct++;
        }
        errorsText.setText(getString(R.string.value_slash_value, DApplication.count_correct, DApplication.count_errors));
    }

    @Override
    protected void showToast(String message){
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }

}
