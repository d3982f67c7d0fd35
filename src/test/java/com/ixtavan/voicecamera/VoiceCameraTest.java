/*
 * Robolectric tests of the VoiceCamera screen, plus static helpers that SettingsTest reuses. Each
 * test registers cameras, may seed SharedPreferences, and opens the screen through open(). It then
 * clicks buttons or feeds results and errors to the latest SpeechRecognizer. The assertions cover
 * the startup toast and camera, matching the saved or default command and the close word, and
 * listening again after a miss or error. They also cover the picture's halving, turning and
 * squaring, camera switching, and saving or sharing the picture, which finish later and so are
 * polled with await().
 */
package com.ixtavan.voicecamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.SurfaceHolder;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class VoiceCameraTest {

	/** Registers cameras 0 (back) and up to 1 (front) with the device stand-in. */
	static void cameras(int count) {
		// Ids start at 0, so count 2 gives back camera 0 and front camera 1. A count above 2 would
		// add more front-facing ids.
		for (int id = 0; id < count; id++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
			ShadowCamera.addCameraInfo(id, info);
		}
	}

	/** A 40x20 JPEG. */
	static byte[] jpeg() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A new BufferedImage is all black. Its 40x20 size is what the later size checks rely on:
		// 20x10 after the halving decode and 10x20 after the turn.
		ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "jpg", out);
		return out.toByteArray();
	}

	/**
	 * Starts the camera screen and creates its surface. The camera stand-in hands the picture
	 * callback an empty array, so the callback gets the JPEG above instead, as a device's would.
	 */
	static VoiceCamera open(int start) throws Exception {
		// setup() runs the activity through resume, so the "start" extra has been read and the
		// views exist before the surface callbacks run.
		VoiceCamera a = Robolectric.buildActivity(VoiceCamera.class,
				new Intent().putExtra("start", start)).setup().get();
		// Robolectric's fake holder does not call its callbacks on its own, so each registered
		// callback is told by hand that the activity's holder was created.
		for (SurfaceHolder.Callback c : shadowOf(a.surfaceView).getFakeSurfaceHolder().getCallbacks())
			c.surfaceCreated(a.surfaceHolder);
		final byte[] picture = jpeg();
		// The original callback is read before the field is replaced, so the wrapper forwards to
		// it with only the data argument swapped for the JPEG.
		final Camera.PictureCallback device = a.jpegCallback;
		a.jpegCallback = (data, camera) -> device.onPictureTaken(picture, camera);
		return a;
	}

	static SpeechRecognizer recognizer() {
		// A new recognizer appears after each miss or error, so tests fetch the latest one each
		// time instead of keeping a reference.
		return ShadowSpeechRecognizer.getLatestSpeechRecognizer();
	}

	static boolean listening(SpeechRecognizer r) {
		Intent i = shadowOf(r).getLastRecognizerIntent();
		// A null intent means the recognizer was never started. A destroyed recognizer counts as
		// not listening even if it was started.
		return !shadowOf(r).isDestroyed() && i != null && RecognizerIntent.ACTION_RECOGNIZE_SPEECH.equals(i.getAction());
	}

	/** The recognizer is destroyed, and an error after the capture starts no other. */
	static void assertListeningEnded() {
		SpeechRecognizer last = recognizer();
		assertTrue(shadowOf(last).isDestroyed());
		// If any listener were still active, this error would start a new recognizer, and the
		// assertSame below would fail.
		shadowOf(last).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
		assertSame(last, recognizer());
	}

	static void say(String phrase) {
		ArrayList<String> matches = new ArrayList<>();
		matches.add(phrase);
		// The second match is always "take photo". The test at wrongPhraseToastsAndListensAgain
		// gets "not recognised" with it present, which shows that only the first match is acted
		// on.
		matches.add("take photo");
		Bundle results = new Bundle();
		results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, matches);
		shadowOf(recognizer()).triggerOnResults(results);
	}

	static Bitmap shown(VoiceCamera a) {
		assertEquals(View.VISIBLE, a.image.getVisibility());
		// The cast throws unless the image holds a BitmapDrawable, so this also checks that a
		// picture was actually set.
		return ((BitmapDrawable) a.image.getDrawable()).getBitmap();
	}

	/** With a picture shown, refresh, save and share show; else switch and capture do. */
	static void assertButtons(VoiceCamera a, boolean picture) {
		// Hidden buttons are expected to be INVISIBLE, not GONE, in both states.
		int shown = picture ? View.VISIBLE : View.INVISIBLE, preview = picture ? View.INVISIBLE : View.VISIBLE;
		assertEquals(preview, a.capture.getVisibility());
		assertEquals(preview, a.switchcam.getVisibility());
		assertEquals(shown, a.refresh.getVisibility());
		assertEquals(shown, a.save.getVisibility());
		assertEquals(shown, a.share.getVisibility());
	}

	static void await(BooleanSupplier done) throws Exception {
		// Polls at most 100 times, 50 ms apart, for about 5 seconds. It idles the main looper each
		// time so that work posted from the background, such as toasts, gets to run.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	static void store(String file, String key, Object value) {
		android.content.SharedPreferences.Editor ed = RuntimeEnvironment.getApplication()
				.getSharedPreferences(file, Context.MODE_PRIVATE).edit();
		// Any value that is not an Integer is cast to String, so only these two types work.
		// commit() writes at once, so an activity built afterwards reads the new value.
		if (value instanceof Integer) ed.putInt(key, (Integer) value); else ed.putString(key, (String) value);
		ed.commit();
	}

	@Test
	public void startTellsTheWordsListensAndOpensTheSavedCamera() throws Exception {
		cameras(2);
		// Camera 1 is stored while open(0) asks for normal mode, so the opened id below comes from
		// the saved choice.
		store("camera", "cam", 1);
		VoiceCamera a = open(0);
		assertEquals("Say \"take photo\" to take a picture.\nSay \"close\" to close the camera.",
				ShadowToast.getTextOfLatestToast());
		assertTrue(listening(recognizer()));
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertEquals(90, shadowOf(a.camera).getDisplayOrientation());
		assertTrue(shadowOf(a.camera).isPreviewing());
	}

	@Test
	public void savedCommandTakesThePictureAndEndsListening() throws Exception {
		cameras(2);
		// The command is stored in mixed case and spoken in lower case. With a saved command, the
		// default "take photo" is then refused.
		store("command", "com", "Say Cheese");
		VoiceCamera a = open(0);
		say("take photo");
		assertEquals("Command not recognised, try again.", ShadowToast.getTextOfLatestToast());
		say("say cheese");
		shown(a);
		assertListeningEnded();
	}

	@Test
	public void closeWordFinishes() throws Exception {
		cameras(2);
		VoiceCamera a = open(0);
		// "CLOSE" in upper case still finishes, so the close word is also matched without regard
		// to case.
		say("CLOSE");
		assertTrue(a.isFinishing());
	}

	@Test
	public void wrongPhraseToastsAndListensAgain() throws Exception {
		cameras(2);
		VoiceCamera a = open(0);
		SpeechRecognizer first = recognizer();
		say("take photo now");
		assertEquals("Command not recognised, try again.", ShadowToast.getTextOfLatestToast());
		// A miss destroys the old recognizer and starts a fresh one rather than restarting the old
		// one.
		assertTrue(shadowOf(first).isDestroyed());
		assertNotSame(first, recognizer());
		assertTrue(listening(recognizer()));
		assertEquals(View.INVISIBLE, a.image.getVisibility());
	}

	@Test
	public void errorListensAgain() throws Exception {
		cameras(2);
		open(0);
		SpeechRecognizer first = recognizer();
		shadowOf(first).triggerOnError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT);
		assertTrue(shadowOf(first).isDestroyed());
		assertNotSame(first, recognizer());
		assertTrue(listening(recognizer()));
	}

	@Test
	public void captureButtonShowsThePictureAndItsButtons() throws Exception {
		cameras(2);
		VoiceCamera a = open(0);
		a.capture.performClick();
		shown(a);
		assertButtons(a, true);
		assertListeningEnded();
	}

	/** Where the turn that made the shown picture sends the point (1, 2). */
	static float[] turned(Bitmap shown) {
		float[] point = {1, 2};
		shadowOf(shown).getCreatedFromMatrix().mapPoints(point);
		return point;
	}

	@Test
	public void pictureIsHalvedAndTurnedForEachCamera() throws Exception {
		cameras(2);
		VoiceCamera back = open(0);
		back.capture.performClick();
		Bitmap b = shown(back);
		// getCreatedFromBitmap returns the decoded bitmap the shown one was made from: 40x20
		// halved to 20x10, then turned to 10x20.
		Bitmap decoded = shadowOf(b).getCreatedFromBitmap();
		assertEquals(20, decoded.getWidth());
		assertEquals(10, decoded.getHeight());
		assertEquals(10, b.getWidth());
		assertEquals(20, b.getHeight());
		// 90°: (x, y) goes to (-y, x).
		assertArrayEquals(new float[] {-2, 1}, turned(b), 0.001f);

		store("camera", "cam", 1);
		// The stored front camera affects only screens opened after it is stored. This new screen
		// opens camera 1.
		VoiceCamera front = open(0);
		front.capture.performClick();
		Bitmap f = shown(front);
		assertEquals(10, f.getWidth());
		assertEquals(20, f.getHeight());
		// Flipped, then 270°: (x, y) goes to (-y, -x).
		assertArrayEquals(new float[] {-2, -1}, turned(f), 0.001f);
	}

	@Test
	public void switchTogglesBetweenTwoCameras() throws Exception {
		cameras(2);
		VoiceCamera a = open(0);
		a.switchcam.performClick();
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertTrue(shadowOf(a.camera).isPreviewing());
		assertEquals(90, shadowOf(a.camera).getDisplayOrientation());
		a.switchcam.performClick();
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
	}

	@Test
	public void switchWithOneCameraToastsAndKeepsCameraZero() throws Exception {
		cameras(1);
		VoiceCamera a = open(0);
		a.switchcam.performClick();
		assertEquals("This device has no second camera to switch to.", ShadowToast.getTextOfLatestToast());
		// Switching with one camera keeps cameraID at 0 and leaves camera 0 previewing.
		assertEquals(0, a.cameraID);
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		assertTrue(shadowOf(a.camera).isPreviewing());
	}

	@Test
	public void refreshGoesBackToThePreviewAndListens() throws Exception {
		cameras(2);
		VoiceCamera a = open(0);
		a.capture.performClick();
		a.refresh.performClick();
		assertEquals(View.INVISIBLE, a.image.getVisibility());
		assertButtons(a, false);
		assertTrue(listening(recognizer()));
		say("take photo");
		shown(a);
	}

	@Test
	public void saveWritesThePngAndTellsThePath() throws Exception {
		cameras(2);
		VoiceCamera a = open(0);
		a.capture.performClick();
		a.save.performClick();
		// Saving finishes after the click returns, so the test waits for both the filename field
		// and the "Image saved:" toast.
		await(() -> a.filename != null && ShadowToast.getTextOfLatestToast().startsWith("Image saved:"));
		File saved = new File(a.filename);
		assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
				"Voice Powered Camera"), saved.getParentFile());
		assertTrue(saved.getName().matches("Photo_\\d+\\.jpg"));
		assertEquals("Image saved: " + a.filename, ShadowToast.getTextOfLatestToast());
		assertPng(saved);
	}

	@Test
	public void saveThatFailsSaysNotSaved() throws Exception {
		cameras(2);
		VoiceCamera a = open(0);
		a.capture.performClick();
		Path dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
				"Voice Powered Camera").toPath();
		// A link to nowhere: the folder is missing and can't be made.
		Files.createSymbolicLink(dir, dir.resolveSibling("missing"));
		a.save.performClick();
		await(() -> "Image not saved.".equals(ShadowToast.getTextOfLatestToast()));
		// Both toasts appear on the failed save: the directory message, then "Image not saved.".
		assertTrue(ShadowToast.showedToast("Can't create directory to save image."));
		// A file where the folder should be: the picture can't be written.
		Files.delete(dir);
		Files.createFile(dir);
		// Clearing the toasts stops await from being satisfied by the first attempt's "Image not
		// saved.".
		ShadowToast.reset();
		a.save.performClick();
		await(() -> "Image not saved.".equals(ShadowToast.getTextOfLatestToast()));
	}

	static void assertPng(File file) throws Exception {
		byte[] head = new byte[4];
		try (FileInputStream in = new FileInputStream(file)) {
			assertEquals(4, in.read(head));
		}
		// A PNG file begins with one byte followed by the ASCII letters "PNG", so bytes 1 to 3 are
		// compared.
		assertEquals("PNG", new String(head, 1, 3, "US-ASCII"));
	}

	@Test
	public void shareWritesThePictureAndOffersAChooser() throws Exception {
		cameras(2);
		VoiceCamera a = open(0);
		a.capture.performClick();
		a.share.performClick();
		// The chooser is started only after the picture is written, so the test polls until an
		// activity has been started.
		await(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/*", send.getType());
		assertEquals(Uri.parse("file:///sdcard/DCIM/share.png"), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertPng(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "share.png"));
	}

	/** As after Camera.open failed: the surface exists but the camera is null. */
	@Test
	public void withoutACameraNothingCrashesAndSwitchOpensOne() throws Exception {
		cameras(2);
		// Built with no "start" extra and with no surface callbacks run. Speech results,
		// destroying the surface and switching must then not crash, and switching must open a
		// camera and start its preview.
		VoiceCamera a = Robolectric.buildActivity(VoiceCamera.class).setup().get();
		say("take photo now");
		assertTrue(listening(recognizer()));
		say("take photo");
		a.surfaceDestroyed(a.surfaceHolder);
		a.switchcam.performClick();
		assertTrue(shadowOf(a.camera).isPreviewing());
	}

	@Test
	public void squareModeSquaresThePreviewAndThePicture() throws Exception {
		cameras(2);
		VoiceCamera a = open(1);
		// In square mode the container rel takes the screen width as both width and height, and
		// the picture is scaled to that same size.
		int width = a.getResources().getDisplayMetrics().widthPixels;
		assertEquals(width, a.rel.getLayoutParams().width);
		assertEquals(width, a.rel.getLayoutParams().height);
		a.capture.performClick();
		Bitmap b = shown(a);
		assertEquals(width, b.getWidth());
		assertEquals(width, b.getHeight());
	}
}
