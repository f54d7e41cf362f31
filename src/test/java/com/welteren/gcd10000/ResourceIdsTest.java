/*
 * Checks that the ids compiled into R match the packaged resources: the app name string resolves
 * by its id, and the common title layout inflates with its title TextView. The test runs under a
 * plain Application, so the app's own application class is not created.
 */
package com.welteren.gcd10000;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The packaged resources answer to the numbers that the given R classes hold. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourceIdsTest {
    @Test
    public void stringsAndLayoutsLoadByTheGivenIds() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(0x7f080000, R.string.app_name);
        assertEquals("GCD10000", context.getString(R.string.app_name));
        // With no parent, the layout is inflated on its own.
        View title = LayoutInflater.from(context).inflate(R.layout.layout_common_title, null);
        assertTrue(title.findViewById(R.id.tv_page_title) instanceof TextView);
    }
}
