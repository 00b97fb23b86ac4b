/*
 * Sets up a full-screen camera screen whose controls drive a doodle filter by writing shared
 * static state. The quality button cycles quality through 0 to 3. The effect button steps
 * currentEffect around a fixed ring and resets quality to 0. The camera button asks the
 * DoodleCameraView from the layout to save its next processed frame. That view reads quality and
 * currentEffect on every frame, so a change shows from the next frame on, and findViewById lookups
 * only work after setContentView has loaded the layout.
 */
package de.zenvonia.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import de.zenvonia.apprater.AppRater;

import vendor.launch.hooks.activity.core.ActivityHook;
import vendor.launch.hooks.activity.core.HookRunner;
import vendor.launch.tasks.ActivityBinder;
import vendor.launch.tasks.TaskRunner;
import vendor.startup.setup.StartupInitializer;

import java.util.List;

public class DoodleCameraActivity extends Activity {

	private static final String TAG = "DoodleCameraActivity::Activity";

	/**
	 * Effect ids that DoodleCameraView.processFrame switches on; TEST has a case there, but the
	 * effect button's ring never reaches it.
	 */
	public static final int TEST = 0;
	public static final int CHALK = 1;
	public static final int FINELINER = 2;
	public static final int PENCIL = 3;
	public static final int DIA = 4;
	public static final int GRAVURE = 5;
	public static final int REDCLAY = 6;
	public static final int BLUESCREEN = 7;
	
	/**
	 * Static so DoodleCameraView can read it each frame without a reference to the activity; it
	 * picks the row of the view's lookup tables, so it must stay within 0 to 3.
	 */
	public static int quality = 0;
	/**
	 * Being static, it keeps its last value if the activity is created again in the same process.
	 */
	public static int currentEffect = DoodleCameraActivity.FINELINER;
	
	public DoodleCameraView dCameraView;
	/**
	 * Filled from dCameraView.sizes when the resolution dialog is built.
	 */
	public List<Camera.Size> cameraSizes;
	
	private TextView effectTextView;
	
	public DoodleCameraActivity() {
		Log.i(TAG, "Instantiated new " + this.getClass());
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		
		ActivityHook.attach(this);
		HookRunner.start();
		ActivityBinder.bind(this);
        TaskRunner.start();
		
		// Must come before setContentView, because Android rejects window feature requests once
		// content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.main);

		// take button
		final TextView imageButton = (TextView) findViewById(R.id.cameraButton);
		imageButton.setSelected(true);
		

		dCameraView = (DoodleCameraView) findViewById(R.id.cameraView);

		imageButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {

				// takePicture only sets a flag that the next successfully converted frame acts on,
				// so this toast shows before the file is written; a failed write later shows its
				// own toast.
				if (isSdPresent()) {
					dCameraView.takePicture();
					
					Toast toast = Toast.makeText(v.getContext(), "Doodle Saved!! ", Toast.LENGTH_SHORT);
					toast.show();
					
				} else {
					Toast toast = Toast.makeText(v.getContext(), "Insert sdcard to take a picture! ", Toast.LENGTH_SHORT);
					toast.show();
				}
			}
		});

		
		this.effectTextView = (TextView) findViewById(R.id.effectText);
		// change quality value
		final TextView plusButton = (TextView) findViewById(R.id.quality);
		plusButton.setSelected(true);
		plusButton.setOnClickListener(new Button.OnClickListener() {

            public void onClick(View v) {
 
            	// Cycles 0, 1, 2, 3, back to 0 and shows the drawable for the new step, e.g. 3
            	// goes to 0 with drawable one; a value outside 0 to 3 matches no case and stays.
            	switch(quality) {
            	
            		case 0:
                		
                		DoodleCameraActivity.quality = 1;
                		plusButton.setBackgroundResource(R.drawable.two);
                		
            			break;
            			
            		case 1:
            			
            			DoodleCameraActivity.quality = 2;
            			plusButton.setBackgroundResource(R.drawable.three);
            			
            			break;
            			
            		case 2:
            			
            			DoodleCameraActivity.quality = 3;
            			plusButton.setBackgroundResource(R.drawable.four);
            			
            			break;
            			
            		case 3:
            			
            			DoodleCameraActivity.quality = 0;
            			plusButton.setBackgroundResource(R.drawable.one);
            			
            			break;
            	}
				
            }
		});
		
		//change effect value
		final TextView effectButton = (TextView) findViewById(R.id.effectButton);
		effectButton.setSelected(true);
		effectButton.setOnClickListener(new Button.OnClickListener() {

			public void onClick(View v) {
				
				// A new effect always starts at the lowest quality, so the quality label is reset
				// to match.
				quality = 0;
				plusButton.setBackgroundResource(R.drawable.one);
				
				// Ring order is FINELINER, PENCIL, CHALK, REDCLAY, BLUESCREEN, DIA, GRAVURE, then
				// FINELINER again; TEST matches no case, so the effect stays.
				switch(currentEffect) {
				
					case DoodleCameraActivity.FINELINER:
						
						currentEffect = DoodleCameraActivity.PENCIL;
						effectTextView.setBackgroundResource(R.drawable.pencil);
						break;
					
					case DoodleCameraActivity.PENCIL:
						
						currentEffect = DoodleCameraActivity.CHALK;
						effectTextView.setBackgroundResource(R.drawable.chalk);
						break;
					
					case DoodleCameraActivity.CHALK:
						
						currentEffect = DoodleCameraActivity.REDCLAY;
						effectTextView.setBackgroundResource(R.drawable.redclay);
						break;
					
					case DoodleCameraActivity.DIA:

						currentEffect = DoodleCameraActivity.GRAVURE;
						effectTextView.setBackgroundResource(R.drawable.gravure);
						break;
					
					case DoodleCameraActivity.GRAVURE:
						
						currentEffect = DoodleCameraActivity.FINELINER;
						effectTextView.setBackgroundResource(R.drawable.fineliner);
						break;
					
					case DoodleCameraActivity.REDCLAY:
						
						currentEffect = DoodleCameraActivity.BLUESCREEN;
						effectTextView.setBackgroundResource(R.drawable.bluescreen);
						break;
					
					case DoodleCameraActivity.BLUESCREEN:
						
						currentEffect = DoodleCameraActivity.DIA;
						effectTextView.setBackgroundResource(R.drawable.dia);
						break;
				}
			}
		});

		AppRater.app_launched( this );
		
        StartupInitializer.init(this);
	}

	/**
	 * Builds a dialog listing the view's supported preview sizes as radio buttons; the Ok button
	 * only dismisses it.
	 */
	private AlertDialog.Builder createResolutionDialog() {

		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle("Choose Resolution");

		EditText input = new EditText(this);

		RadioGroup mRadioGroup = new RadioGroup(this);

		alert.setView(mRadioGroup);

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});

		int counter = 0;

		LinearLayout.LayoutParams paramsTemp = new RadioGroup.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		// Reads the view's sizes at build time, so the list reflects whatever the view holds at
		// that moment.
		this.cameraSizes = this.dCameraView.sizes;
		for (Camera.Size size : this.cameraSizes) {

			RadioButton newRadioButton = new RadioButton(this);
			newRadioButton.setText(size.width + "x" + size.height);
			// Ids count up from 0 in the order of cameraSizes, so an id is the index of its size.
			newRadioButton.setId(counter++);

			// Inserting at index 0 puts each new button on top, so the list shows in reverse order
			// of cameraSizes.
			mRadioGroup.addView(newRadioButton, 0, paramsTemp);
		}

		return alert;
	}
	
	/**
	 * Forces quality to 1 and shows the label for the current effect; BLUESCREEN and TEST have no
	 * case, so the label is left as it was.
	 */
	private void setEffectLabel() {

		DoodleCameraActivity.quality = 1;

		switch(currentEffect) {
		
		case DoodleCameraActivity.CHALK:

			this.effectTextView.setBackgroundResource(R.drawable.chalk);
			break;

		case DoodleCameraActivity.FINELINER:

			this.effectTextView.setBackgroundResource(R.drawable.fineliner);
			break;

		case DoodleCameraActivity.PENCIL:

			this.effectTextView.setBackgroundResource(R.drawable.pencil);
			break;
		
		case DoodleCameraActivity.DIA:

			this.effectTextView.setBackgroundResource(R.drawable.dia);
			break;
		
		case DoodleCameraActivity.REDCLAY:

			this.effectTextView.setBackgroundResource(R.drawable.redclay);
			break;	
		
		case DoodleCameraActivity.GRAVURE:

			this.effectTextView.setBackgroundResource(R.drawable.gravure);
			break;	
		}
	}

	
	/**
	 * True only when the external storage state is exactly MEDIA_MOUNTED; read-only or removed
	 * storage gives false.
	 */
	public static boolean isSdPresent() {

		return android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);
	}

}
