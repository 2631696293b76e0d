package com.jalravex.cinebox.scene.remocon;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.jalravex.cinebox.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsOnTheConnectScreenWithTheRemoteOff() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        EditText input = activity.findViewById(R.id.connect_address_input);
        assertTrue(input.isEnabled());
        assertTrue(activity.findViewById(R.id.connect_button).isEnabled());
        assertFalse(activity.findViewById(R.id.power).isEnabled());
        assertFalse(activity.findViewById(R.id.num_0).isEnabled());
        controller.pause().stop().destroy();
    }
}
