/*
 * Shows a live camera preview and takes a photo when the user speaks the stored command. Buttons
 * also capture, switch camera, retake, save or share. The activity is both the SurfaceHolder
 * callback, which opens and releases the camera as the preview surface appears and goes away, and
 * the RecognitionListener, which builds a fresh SpeechRecognizer after each error or unmatched
 * phrase. A match or the capture button calls takePicture and destroys the recognizer.
 * captureStarted then silences late callbacks and error restarts until retake builds a new
 * recognizer and clears the flag. The jpeg callback decodes, scales and rotates the frame into the
 * shared bitmap field, which the save and share threads later write out as PNG.
 */
package com.ixtavan.voicecamera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class VoiceCamera extends Activity implements SurfaceHolder.Callback, RecognitionListener {
	
	SurfaceView surfaceView;
	SurfaceHolder surfaceHolder;
	Camera camera;
	
	Button capture, switchcam, refresh, save, share;
	ImageView image;
	private SpeechRecognizer speech;
	/**
	 * True while a preview runs. switchCamera uses it to decide whether stopPreview is needed
	 * first.
	 */
	private boolean inPreview = false;
	SharedPreferences pref, cpref;
	/**
	 * 0 is the back camera and 1 the front, matching the "cam" preference written by Settings. The
	 * jpeg callback picks its rotation from this value.
	 */
	int cameraID;
	/**
	 * The save thread writes filename and the dialog's dismiss listener reads it. Null means
	 * nothing was saved.
	 */
	String command, filename;
	Bitmap bitmap;
	/**
	 * start is the intent extra that asks for a square preview. width is the screen width in
	 * pixels, used for both sides of that square and of the captured image.
	 */
	int start, width;
	RelativeLayout rel;
	private StartAppAd startAppAd;
	int currentZoomLevel = 1, maxZoomLevel;
	
	Camera.PictureCallback rawCallback;
	Camera.ShutterCallback shutterCallback;
	Camera.PictureCallback jpegCallback;
	
	/**
	 * Set when a capture begins and cleared by retake. The recognizer callbacks read it to stop
	 * listening after a capture, or to skip restarting after an error.
	 */
	Boolean captureStarted = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		StartAppSDK.init(this, "YOUR_DEVELOPER_ID", "YOUR_APP_ID", false);
		setContentView(R.layout.activity_voicecamera);	
		StartAppAd.showSlider(this);
		startAppAd = new StartAppAd(this);
		
		surfaceView = (SurfaceView)findViewById(R.id.surfaceView);
		rel = (RelativeLayout)findViewById(R.id.rel);
		switchcam = (Button)findViewById(R.id.switchcam);
		image = (ImageView)findViewById(R.id.image);
		refresh = (Button)findViewById(R.id.refresh);
		capture = (Button)findViewById(R.id.capture);
		save = (Button)findViewById(R.id.save);
		share = (Button)findViewById(R.id.share);
		refresh.setVisibility(View.INVISIBLE);
		save.setVisibility(View.INVISIBLE);
		share.setVisibility(View.INVISIBLE);
		
		//Square preview when the "start" extra is 1
		start = getIntent().getIntExtra("start", 0);
		// Example: on a 1080-pixel-wide screen the preview container becomes 1080 by 1080.
		if(start==1){
			DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
			width = displayMetrics.widthPixels;
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)rel.getLayoutParams();
			params.width = width;
			params.height = width;
			rel.setLayoutParams(params);
		}
		
		//Set back camera as default
		pref = getSharedPreferences("camera", MODE_PRIVATE);    
		cameraID = pref.getInt("cam", 0);
		
		cpref = getSharedPreferences("command", MODE_PRIVATE);
		command = cpref.getString("com", getResources().getString(R.string.defaultcommand).toString());
        // Built from resources around the current command, so the hint names both the capture
        // phrase and the close phrase.
        Toast.makeText(getApplicationContext(), 
    	getResources().getString(R.string.say).toString()+" \""+command+"\" "+getResources().getString(R.string.totake).toString()+"\n"+
    	getResources().getString(R.string.say).toString()+" \""+getResources().getString(R.string.close).toString()+"\" "+getResources().getString(R.string.toclose).toString(), 
    	Toast.LENGTH_LONG).show();
		
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// The first recognizer starts listening right away. It passes the locale as a language
		// preference and names the calling package, unlike the one in Settings.
		speech = SpeechRecognizer.createSpeechRecognizer(this);
		speech.setRecognitionListener(this);
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		Locale loc = Locale.getDefault();
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE,loc);
		intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, this.getPackageName());
		speech.startListening(intent);
		
		rawCallback = new Camera.PictureCallback() {
	        public void onPictureTaken(byte[] data, Camera camera) {
	            Log.d("Log", "onPictureTaken - raw");
	        }
	    };

	    shutterCallback = new Camera.ShutterCallback() {
	        public void onShutter() {
	             Log.i("Log", "onShutter'd");
	        }
	    };
	    
		jpegCallback = new Camera.PictureCallback() {
	        public void onPictureTaken(byte[] data, Camera camera) {
	        	BitmapFactory.Options options = new BitmapFactory.Options(); 
	            // inSampleSize 2 decodes at half the width and half the height. For example, a
	            // 3264x2448 frame becomes 1632x1224, a quarter of the pixels.
	            options.inSampleSize = 2;
	            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length,options);
	            
	        	// In square mode the frame is stretched to width by width without keeping its
	        	// aspect ratio, so the result matches the square preview.
	        	if(start==1)
	        		bitmap = Bitmap.createScaledBitmap(bitmap, width, width, false);
	        	
	            // Back-camera frames are turned 90 degrees, like the portrait display orientation
	            // set on the camera. Any id other than 0 or 1 leaves the bitmap as decoded.
	            if(cameraID == 0){
	            	Matrix matrix = new Matrix();
	            	matrix.postRotate(90);    
	            	bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	            }else if(cameraID == 1){
	            	// Front-camera frames are flipped vertically before being turned 270 degrees.
	            	Matrix matrix = new Matrix();
	            	matrix.preScale(1.0f, -1.0f);
	            	matrix.postRotate(270);    
	            	bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	            }
	            
	            // Swaps the preview controls for the review controls over the still image.
	            switchcam.setVisibility(View.INVISIBLE);
	    		capture.setVisibility(View.INVISIBLE);
	    		refresh.setVisibility(View.VISIBLE);
	    		save.setVisibility(View.VISIBLE);
	    		share.setVisibility(View.VISIBLE);
	    		image.setVisibility(View.VISIBLE);
	            image.setImageBitmap(bitmap);
	        
            // takePicture stops the preview, so it is restarted here to keep the camera live
            // behind the image view.
            camera.startPreview();
	        }
	    };
	    
	    
	   
	    switchcam.setOnClickListener(new OnClickListener() {             
	        public void onClick(View v) {
	           switchCamera();
	        }
	    });
	    
	    refresh.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				switchcam.setVisibility(View.VISIBLE);
	    		capture.setVisibility(View.VISIBLE);
	    		image.setVisibility(View.INVISIBLE);
				refresh.setVisibility(View.INVISIBLE);
				save.setVisibility(View.INVISIBLE);
	    		share.setVisibility(View.INVISIBLE);
	    		// The capture destroyed the previous recognizer, so a new one is built.
	    		// captureStarted is cleared so errors restart listening again.
	    		speech = SpeechRecognizer.createSpeechRecognizer(VoiceCamera.this);
				speech.setRecognitionListener(VoiceCamera.this);
				Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
				Locale loc = Locale.getDefault();
				intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE,loc);
				intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, VoiceCamera.this.getPackageName());
				speech.startListening(intent);
				captureStarted = false;
			}
		});
	   
	    capture.setOnClickListener(new OnClickListener() {             
	        public void onClick(View v) {
	           captureImage();
	           // The recognizer is destroyed so no further result can trigger another capture.
	           // captureStarted makes any late callbacks stop as well.
	           speech.destroy();
	           captureStarted = true;
	        }
	    });    
	    
	    save.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				final ProgressDialog ringProgressDialog = ProgressDialog.show(VoiceCamera.this, "", 
			            getString(R.string.save_image_), true);
			    // The dialog can't be cancelled. The worker thread dismisses it, and onDismiss
			    // then shows the saved path, or that nothing was saved.
			    ringProgressDialog.setCancelable(false);
			    new Thread(new Runnable() {

			        @Override
			        public void run() {
			            try {
			            	File dcimDir = Environment.getExternalStoragePublicDirectory
							        (Environment.DIRECTORY_DCIM);
			            	
			            	// The leading slash is folded into the child path, which gives a
			            	// "Voice Powered Camera" folder under DCIM.
			            	File pictureFileDir = new File(dcimDir,"/Voice Powered Camera");
			            	// mkdirs runs only when the folder is missing. If it fails, filename
			            	// is cleared before the dialog is dismissed, so the listener reports
			            	// that nothing was saved.
			            	if (!pictureFileDir.exists() && !pictureFileDir.mkdirs()) {
			            		Log.d("","Can't create directory to save image.");
			            		runOnUiThread(new Runnable() {
			            			public void run() {
			            				Toast.makeText(getApplicationContext(), "Can't create directory to save image.",
			            						Toast.LENGTH_LONG).show();
			            			}
			            		});
			            		filename = null;
			            		ringProgressDialog.dismiss();
			            		return;
			            	}
			            	
			            	// The millisecond timestamp, as in Photo_<millis>.jpg, keeps separate
			            	// saves from overwriting each other.
			            	String photoFile = "Photo_" + System.currentTimeMillis() + ".jpg";
			            	filename = pictureFileDir.getPath() + File.separator + photoFile;
			            	
			            	File pictureFile = new File(filename);
			            	try{
			            		if(!pictureFile.exists()){
			            			pictureFile.createNewFile();
			            		}
			            		FileOutputStream ostream = new FileOutputStream(pictureFile);
			            		try{
			            			// The bitmap is written as PNG, for which the quality argument
			            			// 10 has no effect. A false return becomes an IOException, so
			            			// the catch below clears filename.
			            			if(!bitmap.compress(Bitmap.CompressFormat.PNG, 10, ostream))
			            				throw new IOException("Can't write image.");
			            			ostream.flush();
			            		}finally{
			            			ostream.close();
			            		}
		            		} catch (Exception e) {
		            			e.printStackTrace();
		            			filename = null;
		            		} 
			                // The one-second pause keeps the progress dialog on screen before it
			                // is dismissed.
			                Thread.sleep(1000);
			            } catch (Exception e) {
			            }
			            // Reached whether the write succeeded or not, because both catch blocks
			            // swallow the exception. A failed write leaves filename null.
			            ringProgressDialog.dismiss();
			        }
			    }).start();
			    
			    // onDismiss runs on the UI thread and reads filename to choose between the
			    // saved-path toast and the not-saved toast.
			    ringProgressDialog.setOnDismissListener(new OnDismissListener(){
			    	public void onDismiss(DialogInterface dialog){
			    		if(filename != null)
			    			Toast.makeText(getApplicationContext(), getString(R.string.saved).toString()+" "+filename,
			    			        Toast.LENGTH_SHORT).show();
			    		else
			    			Toast.makeText(getApplicationContext(), getString(R.string.notsaved), Toast.LENGTH_SHORT).show();
			    	}
			    });
			    
			}
		});
	    
	    share.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				final ProgressDialog ringProgressDialog = ProgressDialog.show(VoiceCamera.this, "", 
						getString(R.string.plzwait), true);
			    ringProgressDialog.setCancelable(false);
			    new Thread(new Runnable() {

			        @Override
			        public void run() {
			            try {
			            	File sharePath = new File(Environment.getExternalStoragePublicDirectory
							        (Environment.DIRECTORY_DCIM), "share");
			            	
			            	// Appending ".png" to the File's path string gives share.png in DCIM.
			            	// It is one fixed file that each share overwrites.
			            	File pictureFile = new File(sharePath + ".png");
			            	try{
			            		if(!pictureFile.exists()){
			            			pictureFile.createNewFile();
			            		}
			            		FileOutputStream ostream = new FileOutputStream(pictureFile);
			            		try{
			            			bitmap.compress(Bitmap.CompressFormat.PNG, 10, ostream);
			            			ostream.flush();
			            		}finally{
			            			ostream.close();
			            		}
		            		} catch (Exception e) {
		            			e.printStackTrace();
		            		} 		            	

		            		Uri imageUri = Uri.parse("file:///sdcard/DCIM/share.png");
		            		// The chooser gets a file Uri with an image type, so any app that
		            		// accepts images is offered.
		            		Intent intent = new Intent(android.content.Intent.ACTION_SEND);		            		
		            		intent.setType("image/*");
		            		intent.putExtra(android.content.Intent.EXTRA_STREAM, imageUri);
		            		startActivity(Intent.createChooser(intent, 
		            			getString(R.string.share).toString()));
			            } catch (Exception e) {
			            }
			            // Reached after the chooser is launched or after any exception is
			            // swallowed, so the dialog always closes.
			            ringProgressDialog.dismiss();
			        }
			    }).start();
			    
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The recognizer may still be listening when the screen closes.
		speech.destroy();
	}
	
    private void captureImage() {
        // When no camera is open, for example after surfaceCreated failed to open one, a capture
        // request does nothing.
        if(camera != null)
        	camera.takePicture(shutterCallback, rawCallback, jpegCallback);
    }
    
	public void surfaceCreated(SurfaceHolder holder) {
		try
	    {
		    // Opens the camera chosen in Settings. If opening fails, the error is printed and the
		    // method returns with no preview.
		    camera=Camera.open(cameraID);
		    camera.setDisplayOrientation(90);
	    }
	    catch (RuntimeException e)
	    {
	        System.err.println(e);
	    return;
	    }
	    Camera.Parameters param;
	    // The parameters are read and written back unchanged.
	    param = camera.getParameters();
	    camera.setParameters(param);
	    try 
	    {
	        camera.setPreviewDisplay(surfaceHolder);
	        camera.startPreview();
	        inPreview = true;
	    }
	    catch (Exception e)
	    {
	        System.err.println(e);
	    }
	}
 
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	/**
	 * Stops and releases the camera so it can be opened again. Setting the field to null
	 * afterwards makes captureImage and onResults skip camera work.
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {
		if(camera != null){
			camera.stopPreview();
			camera.release();
		}
		camera = null;
	}
	
	public void refreshCamera()
	{
	    if (surfaceHolder.getSurface() == null)
	    {
	    	// preview surface does not exist
	    	return;
	    }
	    // stop preview before making changes
	    try 
	    {
	    	camera.stopPreview();
	    	inPreview = true;
	    }
	    catch (Exception e)
	    {
	    }
	    // reopen the camera and restart the preview
	    try 
	    {
	    	camera = Camera.open(cameraID);
	    	camera.setDisplayOrientation(90);
	    	camera.setPreviewDisplay(surfaceHolder);
	    	camera.startPreview();
	    	inPreview = true;
	    }
	    catch (Exception e)
	    {
	   
	    }
	}
	
	@SuppressLint("NewApi")
	public void switchCamera(){ 
	    // stopPreview is only called while a preview is running.
	    if(inPreview){
	    	camera.stopPreview();
	    	inPreview = false;
	    }
	    //release the current camera before opening another
	    if(camera != null)
	    	camera.release();

	    //swap the id of the camera to be used
	    if(Camera.getNumberOfCameras()==2){
	    	// With two cameras the id toggles: 0 becomes 1 and 1 becomes 0. Any other count shows
	    	// a toast and falls back to the back camera.
	    	cameraID = (cameraID + 1) % 2;
	    }else{
	    	Toast.makeText(getApplicationContext(), getResources().getString(R.string.camerror).toString(), Toast.LENGTH_SHORT).show();
	    	cameraID = 0;
	    }

	    
	    // Opened outside any try block, so a failure here leaves the click handler with the
	    // exception.
	    camera = Camera.open(cameraID);

	    //attach the new camera's preview to the surface
	    try {
	    	camera.setDisplayOrientation(90);
	    	camera.setPreviewDisplay(surfaceHolder);
	    } catch (IOException e) {
	        e.printStackTrace();
	    }
	    
	    camera.startPreview();
	    inPreview = true;
	}
	

	/**
	 * After a capture the destroyed recognizer may still deliver ready, speech-start or level
	 * callbacks. This one and the next two stop, cancel and destroy it, so listening does not
	 * continue.
	 */
	public void onReadyForSpeech(Bundle params) {
		if(captureStarted == true){
			speech.stopListening();
			speech.cancel();
	        speech.destroy();
		}
	}	
			
	public void onBeginningOfSpeech() {
		if(captureStarted == true){
			speech.stopListening();
			speech.cancel();
	        speech.destroy();
		}
	}	
			
	public void onRmsChanged(float rmsdB) {
		if(captureStarted == true){
			speech.stopListening();
			speech.cancel();
	        speech.destroy();
		}
	}
	
	public void onBufferReceived(byte[] buffer) {
	
	}
	
	public void onEndOfSpeech() {
	
	}
	
	/**
	 * Before a capture, each error replaces the recognizer and listens again, so the screen keeps
	 * listening with no limit. After a capture, errors are ignored.
	 */
	public void onError(int error) {
		if(captureStarted == false){
			speech.destroy();
			speech = SpeechRecognizer.createSpeechRecognizer(this);
			speech.setRecognitionListener(this);
			Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			Locale loc = Locale.getDefault();
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE,loc);
			intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, this.getPackageName());
			speech.startListening(intent);
		}
	}
	
	public void onResults(Bundle results) {
		// Only the first alternative is checked. It is compared, ignoring case, first to the
		// command reread from preferences and then to the close string.
		ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
		command = cpref.getString("com", getResources().getString(R.string.defaultcommand).toString());
		String close = getResources().getString(R.string.close).toString();
		if(camera != null){
			Camera.Parameters param = camera.getParameters();
			maxZoomLevel = param.getMaxZoom();
		}
		// A match captures the same way the button does. For example, a spoken "Cheese" matches a
		// stored "cheese".
		if(matches.get(0).equalsIgnoreCase(command)){	
			captureImage();
        	speech.destroy();
        	captureStarted = true;			
		}else if(matches.get(0).equalsIgnoreCase(close)){	
			finish();
		}else{
			// Any other phrase shows a toast and starts a fresh recognizer so the user can try
			// again.
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.wrongcommand).toString(), Toast.LENGTH_SHORT).show();
			speech.destroy();
			speech = SpeechRecognizer.createSpeechRecognizer(this);
	        speech.setRecognitionListener(this);
	        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
	        Locale loc = Locale.getDefault();
	        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE,loc);
	        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, this.getPackageName());
	        speech.startListening(intent);
		}
	}
	
	public void onPartialResults(Bundle partialResults) {
	
	}
	
	public void onEvent(int eventType, Bundle params) {
	
	}
	
}
