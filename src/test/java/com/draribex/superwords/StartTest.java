package com.draribex.superwords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.robolectric.RuntimeEnvironment;

import com.draribex.superwords.activities.DictionariesActivity;
import com.draribex.superwords.activities.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherSendsANewUserToWelcome() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof DApplication);
        DictionariesActivity activity = Robolectric.buildActivity(DictionariesActivity.class).setup().get();
        assertEquals(WelcomeActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
