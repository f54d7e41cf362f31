/*
 * Walks the country picker from the password-reset screen. Tapping the country row starts
 * SearchListActivity, and filtering by "+49" leaves one entry. Choosing that entry finishes the
 * picker, and the reset screen then shows the country's name and dialling code.
 */
package com.welteren.gcd10000.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welteren.gcd10000.R;
import com.welteren.gcd10000.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Choosing the country of a phone number while resetting a password. */
@RunWith(RobolectricTestRunner.class)
public class SearchListActivityTest {

    @After
    public void closeWindows() {
        TestSupport.closeWindows();
    }

    @Test
    public void chosenCountryShowsOnThePasswordResetScreen() {
        ForgetPasswordActivity reset = Robolectric.setupActivity(ForgetPasswordActivity.class);
        // Before any choice is made, the reset screen shows China.
        assertEquals("China", ((TextView) reset.findViewById(R.id.name)).getText().toString());
        reset.findViewById(R.id.country).performClick();
        Intent started = shadowOf(reset).getNextStartedActivity();
        assertEquals(SearchListActivity.class.getName(), started.getComponent().getClassName());

        // The picker is built from the Intent the reset screen started, as it is in the app.
        SearchListActivity picker = Robolectric.buildActivity(SearchListActivity.class, started).setup().get();
        ((EditText) picker.findViewById(R.id.tv_search)).setText("+49");
        ListView list = (ListView) picker.findViewById(R.id.search_list);
        // Filtering by "+49" must leave exactly one row, and clicking position 0 chooses it.
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        // Drains the main looper so the picker's finish and the update of the reset screen run
        // before the asserts.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(picker.isFinishing());
        assertEquals("Germany", ((TextView) reset.findViewById(R.id.name)).getText().toString());
        assertEquals("+49", ((TextView) reset.findViewById(R.id.count)).getText().toString());
    }
}
