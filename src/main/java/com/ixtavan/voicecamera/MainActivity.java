/*
 * Inflates activity_main, then binds one click listener to each button. Each listener starts an
 * activity by explicit Intent and waits for no result. The camera button passes "start" 0, the
 * square button passes 1, and the Settings button passes no extra.
 */
package com.ixtavan.voicecamera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

/**
 * The launcher: opens the camera screen, the square camera screen ("start" extra 1) or Settings.
 */
public class MainActivity extends Activity {

	/**
	 * These fields are package-visible so MainActivityTest can click the buttons directly. They
	 * stay null until onCreate has run.
	 */
	Button camera, square, settings;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// findViewById only finds these views after setContentView has set the layout. Moving
		// these lookups above it would leave the fields null, and the listener calls below would
		// throw.
		camera = (Button) findViewById(R.id.camera);
		square = (Button) findViewById(R.id.square);
		settings = (Button) findViewById(R.id.settings);

		camera.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				// VoiceCamera reads the "start" extra as an int, so 0 here and 1 for the square
				// button pick its mode.
				startActivity(new Intent(MainActivity.this, VoiceCamera.class).putExtra("start", 0));
			}
		});

		square.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				startActivity(new Intent(MainActivity.this, VoiceCamera.class).putExtra("start", 1));
			}
		});

		settings.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				startActivity(new Intent(MainActivity.this, Settings.class));
			}
		});
	}
}
