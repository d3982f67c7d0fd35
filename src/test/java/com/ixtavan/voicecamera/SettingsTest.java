/*
 * Tests the Settings screen by reusing VoiceCameraTest's helpers to register cameras, seed
 * SharedPreferences, open the camera screen and feed it speech. The checks cover the shown command
 * and camera, which come from the "command"/"com" and "camera"/"cam" entries and default to "take
 * photo" and the back camera. They also cover storing the camera choice and the recognised
 * command, and that the camera screen then uses both.
 */
package com.ixtavan.voicecamera;

import static com.ixtavan.voicecamera.VoiceCameraTest.cameras;
import static com.ixtavan.voicecamera.VoiceCameraTest.open;
import static com.ixtavan.voicecamera.VoiceCameraTest.say;
import static com.ixtavan.voicecamera.VoiceCameraTest.shown;
import static com.ixtavan.voicecamera.VoiceCameraTest.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * setup() runs the activity through create and resume, so the preferences are read here.
	 * Values must be stored before this call, which is why the test rebuilds the screen after
	 * store().
	 */
	static Settings settings() {
		return Robolectric.buildActivity(Settings.class).setup().get();
	}

	@Test
	public void showsTheSavedCommandAndCamera() {
		// Cameras are registered before the screen is built because the front option is enabled
		// only when a second camera exists.
		cameras(2);
		Settings s = settings();
		assertEquals("take photo", s.command.getText().toString());
		assertTrue(s.bcam.isChecked());

		store("camera", "cam", 1);
		store("command", "com", "say cheese");
		s = settings();
		assertEquals("say cheese", s.command.getText().toString());
		assertTrue(s.fcam.isChecked());
		assertFalse(s.bcam.isChecked());
		assertTrue(s.fcam.isEnabled());
	}

	@Test
	public void oneCameraDisablesFront() {
		cameras(1);
		assertFalse(settings().fcam.isEnabled());
	}

	@Test
	public void cameraChoiceIsStoredAndOpened() throws Exception {
		cameras(2);
		Settings s = settings();
		s.fcam.performClick();
		assertFalse(s.bcam.isChecked());
		// The radio buttons store the camera id in the "cam" key, 1 for front and 0 for back, as
		// soon as they are clicked.
		assertEquals(1, s.pref.getInt("cam", -1));
		// open(0) asks for normal mode, so the id of the opened camera comes from the stored
		// choice alone.
		open(0);
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());

		s.bcam.performClick();
		assertFalse(s.fcam.isChecked());
		assertEquals(0, s.pref.getInt("cam", -1));
		open(0);
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
	}

	/**
	 * Clicks the voice-command button and takes the activity started for a result, checking that
	 * it is a speech-recognition request. The test can then answer it.
	 */
	static ShadowActivity.IntentForResult record(Settings s) {
		s.vcommand.performClick();
		ShadowActivity.IntentForResult asked = shadowOf(s).getNextStartedActivityForResult();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.getAction());
		return asked;
	}

	@Test
	public void recordedCommandIsStoredShownAndCapturesOnTheCameraScreen() throws Exception {
		cameras(2);
		Settings s = settings();
		ArrayList<String> heard = new ArrayList<>();
		heard.add("Cheese please");
		// Only the first of the two matches is expected to be stored, with its case kept as
		// "Cheese please".
		heard.add("take photo");
		shadowOf(s).receiveResult(record(s).intent, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard));
		assertEquals("Cheese please", s.cpref.getString("com", null));
		assertEquals("Cheese please", s.command.getText().toString());

		VoiceCamera a = open(0);
		// The phrase is spoken in lower case, so the camera screen matches the saved command
		// without regard to case.
		say("cheese please");
		shown(a);
	}

	@Test
	public void cancelledRecognitionKeepsTheCommand() {
		cameras(2);
		Settings s = settings();
		// A cancelled result with null data leaves the "com" key unset, and the default command
		// stays shown.
		shadowOf(s).receiveResult(record(s).intent, Activity.RESULT_CANCELED, null);
		assertNull(s.cpref.getString("com", null));
		assertEquals("take photo", s.command.getText().toString());
	}

	@Test
	public void noRecogniserToasts() {
		cameras(2);
		// With this set, Robolectric refuses to start an intent that no installed activity
		// handles. The recognition request fails and Settings shows its toast instead.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		Settings s = settings();
		s.vcommand.performClick();
		assertEquals("Speech input is not supported on this device.", ShadowToast.getTextOfLatestToast());
	}
}
