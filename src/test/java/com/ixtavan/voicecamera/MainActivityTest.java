/*
 * Builds MainActivity with Robolectric and clicks its three buttons in turn. After each click it
 * checks which activity was started and the int "start" extra it carries.
 */
package com.ixtavan.voicecamera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void buttonsStartTheirScreens() {
		MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		Button[] buttons = {m.camera, m.square, m.settings};
		Class<?>[] screens = {VoiceCamera.class, VoiceCamera.class, Settings.class};
		// -1 is also the default passed to getIntExtra below, so for Settings this asserts that no
		// "start" extra was sent.
		int[] starts = {0, 1, -1};
		for (int i = 0; i < 3; i++) {
			buttons[i].performClick();
			// getNextStartedActivity removes the intent it returns, so each pass sees only the
			// intent started by its own click.
			Intent started = shadowOf(m).getNextStartedActivity();
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
			assertEquals(starts[i], started.getIntExtra("start", -1));
		}
	}
}
