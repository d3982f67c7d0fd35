/*
 * Lets the user choose which camera the capture screen opens and record the spoken phrase that
 * takes a photo. Both choices live in private shared preferences: "camera" holds key "cam" (0 for
 * the back camera, 1 for the front) and "command" holds key "com", which falls back to the
 * defaultcommand string resource. VoiceCamera reads the same keys. onCreate loads both values into
 * the radio buttons and the label. The two radio listeners keep the buttons exclusive while they
 * write the id. Tapping the command row starts the system recognizer, and onActivityResult stores
 * and shows its first result.
 */
package com.ixtavan.voicecamera;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;

public class Settings extends Activity {
	
	TextView dcam, vcom, command;
	RadioButton fcam, bcam;
	RelativeLayout vcommand;
	SharedPreferences pref, cpref;
	/**
	 * Request code that lets onActivityResult tell the recognizer's reply apart from any other
	 * activity result.
	 */
	private final int REQ_CODE_SPEECH_INPUT = 100;
	Camera camera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        
        dcam = (TextView) findViewById(R.id.dcam);
        vcom = (TextView) findViewById(R.id.vcom);
        command = (TextView) findViewById(R.id.command);
        fcam = (RadioButton) findViewById(R.id.fcam);
        bcam = (RadioButton) findViewById(R.id.bcam);
        vcommand = (RelativeLayout) findViewById(R.id.vcommand);
        pref = getSharedPreferences("camera", MODE_PRIVATE);    
        cpref = getSharedPreferences("command", MODE_PRIVATE);
        
        // Until a phrase has been recorded, the label shows the defaultcommand resource.
        String c = cpref.getString("com", getResources().getString(R.string.defaultcommand).toString());
        command.setText(c);
        //Front camera check
        if(Camera.getNumberOfCameras()==2){
        	int i = pref.getInt("cam", 0);
        	if(i==0){
        		bcam.setChecked(true);
        		fcam.setChecked(false);
        	}else if(i==1){
            	fcam.setChecked(true);
            	bcam.setChecked(false);
            }
        }else{
        	fcam.setEnabled(false);
        }
        
        // A checked front button stores 1. An unchecked one re-checks the back button and stores
        // 0, so each tap leaves exactly one button checked and a matching id saved.
        fcam.setOnClickListener(new OnClickListener(){
        	public void onClick(View v){
        		if(fcam.isChecked()){
        			bcam.setChecked(false);
            		SharedPreferences.Editor ed = pref.edit();
            		ed.putInt("cam", 1);
            		ed.commit();
        		}else{
        			bcam.setChecked(true);
        			SharedPreferences.Editor ed = pref.edit();
            		ed.putInt("cam", 0);
            		ed.commit();
        		}
        	}
        });
        
        // Mirrors the front listener: a checked back button stores 0, and an unchecked one passes
        // the choice to the front button and stores 1.
        bcam.setOnClickListener(new OnClickListener(){
        	public void onClick(View v){
        		if(bcam.isChecked()){
        			fcam.setChecked(false);
            		SharedPreferences.Editor ed = pref.edit();
            		ed.putInt("cam", 0);
            		ed.commit();
        		}else{
        			fcam.setChecked(true);
        			SharedPreferences.Editor ed = pref.edit();
            		ed.putInt("cam", 1);
            		ed.commit();
        		}
        	}
        });
        
        vcommand.setOnClickListener(new OnClickListener(){
        	public void onClick(View v){
        		promptSpeechInput();
        	}
        });
    }
    
    
    /**
	 * Prompting for a Speech Input
	 * */
	private void promptSpeechInput() {
		// The free-form model in the device's default locale lets any phrase become the command.
		// The empty prompt means the recognizer shows no text.
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		Locale loc = Locale.getDefault();
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, loc);
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "");
		try {
			startActivityForResult(intent, REQ_CODE_SPEECH_INPUT);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(getApplicationContext(),
					getString(R.string.not_support_stt).toString(),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Receiving speech input
	 * */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case REQ_CODE_SPEECH_INPUT: {
			// A cancelled or failed recognition changes nothing, so the previous command stays.
			if (resultCode == RESULT_OK && null != data) {

				ArrayList<String> result = data
						.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

				SharedPreferences.Editor ed = cpref.edit();
				// Only the top-ranked alternative is kept. VoiceCamera compares speech against
				// this string, ignoring case.
				ed.putString("com", result.get(0));
				ed.commit();
				
				command.setText(result.get(0));
			}
			break;
		}

		}
	}
}
