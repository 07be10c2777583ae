/*
 * Shows a screen that lights the camera flash as a torch and toggles it with a check box. Below
 * Lollipop it drives the legacy Camera through its parameters; otherwise camera stays null and
 * camera2 is used. On that path openCamera picks a non-front camera, makes an ImageReader as the
 * only output and opens the device, then onOpened builds a preview request and createSession
 * starts a repeating torch request. Whether camera is null picks the path in the toggle, back and
 * teardown handlers. onCreate also keeps the screen on, takes a wake lock and checks the box so
 * the torch comes on at start.
 */
package com.evtavia.flashalertoncallsms.call.activities;

import android.annotation.SuppressLint;
import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ImageReader;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.util.Size;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.evtavia.flashalertoncallsms.R;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Arrays;

public class FlashActivity extends Activity implements SurfaceHolder.Callback {

	/**
	 * Set in onOpened and nulled on close, disconnect or error; camera2On reads it to tell a
	 * finished open from a pending one.
	 */
	CameraDevice cameraDevice              ;
	CameraCaptureSession captureSession    ;
	private CaptureRequest.Builder requestBuilder ;
	private CaptureRequest captureRequest   ;

	/**
	 * The session's only output surface; non-null from the moment openCamera's scan runs until
	 * closeCamera2, even before the device has opened.
	 */
	ImageReader imageReader;
	/**
	 * Acquired in onCreate; onBackPressed releases and nulls it, so onDestroy does not release it
	 * a second time.
	 */
	PowerManager.WakeLock wakeLock;
	ImageView displayView;
	CheckBox toggleButton;

	SurfaceHolder surfaceHolder;

	// Camera에 대한 레퍼런스를 얻어옴
	Camera camera ;
	/**
	 * Kept as "0" when the scan picks no camera, for example when every camera faces front or the
	 * scan stops early.
	 */
	String cameraId = "0";

	@SuppressLint("NewApi")
	private void closeCamera2() {

		if( captureSession != null )
		{
			captureSession.close() ;
			captureSession = null ;
		}

		if( cameraDevice != null )
		{
			cameraDevice.close() ;
			cameraDevice = null ;
		}

		if( imageReader != null )
		{
			imageReader.close() ;
			imageReader = null ;
		}
	}

	@SuppressLint({"NewApi", "MissingPermission"})
	public void openCamera()
	{
		CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
			@Override
			public void onOpened( CameraDevice camera ) {
				cameraDevice = camera ;

				try {
					requestBuilder = cameraDevice.createCaptureRequest( CameraDevice.TEMPLATE_PREVIEW );
					// Relies on the reader made by the scan below, which runs before the device is
					// opened.
					requestBuilder.addTarget( imageReader.getSurface() ) ;

					createSession();
				} catch( CameraAccessException e ) {
					e.printStackTrace();
				}
			}

			@Override
			public void onDisconnected( CameraDevice camera ) {
				camera.close();
				cameraDevice = null ;
				Log.d("ASH","onDisconnected camera");

			}

			@Override
			public void onError( CameraDevice camera, int error ) {
				camera.close();
				cameraDevice = null ;
			}
		} ;


		CameraManager manager = ( CameraManager ) getSystemService( Context.CAMERA_SERVICE ) ;
		try {
			// Each camera that is not front-facing overwrites cameraId and imageReader, closing the
			// earlier reader, so the last one listed wins.
			for (String id : manager.getCameraIdList()) {
				Log.d("ASH","1111111 : " + id);
				CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);

				if (characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT) continue;

				StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

				Size[] sizes = map.getOutputSizes(ImageFormat.JPEG);

				// pick the output size with the smallest width
				Size smallest = null;
				// Smallest width wins, with the first one seen kept on ties: from 1920x1080,
				// 640x480 and 320x240 it keeps 320x240.
				for (Size size : sizes) {
					if (smallest == null || smallest.getWidth() > size.getWidth()) {
						smallest = size;
					}
				}

				Log.d("ASH", "!!!!" +  smallest.getWidth());

				if( imageReader != null ) imageReader.close() ;
				// At most two images can be held from this reader at once; its height follows the
				// chosen size.
				imageReader = ImageReader.newInstance( smallest.getWidth(), smallest.getHeight(), ImageFormat.JPEG, 2 ) ;
				cameraId = id;
			}
		} catch(CameraAccessException e) {
			e.printStackTrace();
		} catch(NullPointerException e) {
		}

		try {
			// With a null handler the state callbacks arrive on this thread's looper, which is the
			// main thread for every caller here.
			manager.openCamera( cameraId, stateCallback, null ) ;
		} catch( CameraAccessException e ) {
			e.printStackTrace();
		}

	}

	/**
	 * Opens the camera at once when CAMERA is held; otherwise asks for it under code 100, whose
	 * result onRequestPermissionsResult handles.
	 */
	@SuppressLint("NewApi")
	public void checkPermission() {
		if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
			openCamera();
		else
			requestPermissions(new String[]{Manifest.permission.CAMERA}, 100);
	}

	/**
	 * A closed camera is opened again, and onOpened lights the torch; an open one gets a new
	 * session. While an open is pending (reader set, device not yet), onOpened lights it.
	 */
	public void camera2On() throws CameraAccessException {
		if (imageReader == null)
			openCamera();
		else if (cameraDevice != null)
			createSession();
	}

	public void camera2Off() {
		closeCamera2();
	}

	@SuppressLint("NewApi")
	public void createSession() throws CameraAccessException
	{
		// Needs cameraDevice and requestBuilder set, which holds when called from onOpened or from
		// camera2On after an open has finished.
		cameraDevice.createCaptureSession( Arrays.asList( imageReader.getSurface() ), new CameraCaptureSession.StateCallback() {
			@Override
			public void onConfigured( CameraCaptureSession session ) {
				// Skips the torch if camera2Off or an error closed the device before configuration
				// finished.
				if( cameraDevice == null )
					return ;

				captureSession = session ;

				try {
					// Torch mode is set on the preview template and repeated, so the torch stays lit.
					requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
					captureRequest = requestBuilder.build() ;
					// No capture callback is given; nothing here reads the capture results.
					captureSession.setRepeatingRequest( captureRequest, null, null ) ;
				} catch( CameraAccessException e ) {
					e.printStackTrace();
				}
			}

			@Override
			public void onConfigureFailed( CameraCaptureSession session ) {

			}
		}, null ) ;
	}

	@Override
	public void onBackPressed() {
		// super finishes the activity; the torch and wake lock are then freed on whichever camera
		// path is active.
		super.onBackPressed();
		// 플래쉬를 끄고...

		if(this.camera == null)
			closeCamera2();
		else {
			// Flash is turned off before release, since a released Camera can no longer take
			// parameters.
			Parameters p = this.camera.getParameters();
			p.setFlashMode(Parameters.FLASH_MODE_OFF);
			this.camera.setParameters(p);
			this.camera.release();
		}

		this.wakeLock.release();
		this.wakeLock = null;
	}

	// Activity가 처음 만들어질 때 호출
	@SuppressLint({"NewApi", "WrongConstant"})
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.flash_on_off_main);


		// Camera.open() takes the first back-facing camera; on newer systems camera stays null,
		// which selects the camera2 path everywhere else.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
		{
			camera = Camera.open();
		}
		else
		{
			try {
				// checkPermission is looked up and called by reflection; any failure is only
				// printed, leaving the camera unopened.
				Method m =  this.getClass().getMethod("checkPermission");
				m.invoke(this);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		displayView = ( ImageView ) findViewById( R.id.displey );
		toggleButton = ( CheckBox ) findViewById( R.id.btn );

		toggleButton.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener()
		{
			@SuppressLint("NewApi")
			@Override
			public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
				// Checked: the camera2 path turns on through camera2On, the legacy path sets the
				// flash mode directly; both then show the lit image.
				if( isChecked )
				{
					if(camera == null) {
						try {
							Method m =  FlashActivity.this.getClass().getMethod("camera2On");
							m.invoke(FlashActivity.this);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					else{
						// On으로 설정해주고...
						Parameters p = camera.getParameters();
						// Torch mode is used when the flattened parameter string mentions torch
						// anywhere; otherwise plain "on".
						p.setFlashMode(( p.flatten().contains("torch") ? "torch" : "on" ) );
						camera.setParameters(p);
						camera.startPreview();
					}
					displayView.setImageResource( R.drawable.light_start );
					return ;
				}
				// Unchecked: the camera2 path closes the device entirely, while the legacy path
				// turns the flash off and stops the preview.
				if( camera == null )
				{
					try {
						Method m =  FlashActivity.this.getClass().getMethod("camera2Off");
						m.invoke(FlashActivity.this);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				else{
					Parameters p = camera.getParameters();
					p.setFlashMode( Parameters.FLASH_MODE_OFF );
					camera.setParameters( p );
					displayView.setImageResource( R.drawable.light_stop );
					camera.stopPreview();
				}
				displayView.setImageResource( R.drawable.light_stop );
			}
		} ) ;

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		// The partial lock keeps the CPU running; ON_AFTER_RELEASE pokes the user-activity timer
		// on release, so the screen stays on a little longer.
		wakeLock = pm.newWakeLock(PowerManager.ON_AFTER_RELEASE |
				PowerManager.PARTIAL_WAKE_LOCK, "flashlight");

		wakeLock.acquire();

		// This runs the listener's on path when the box starts unchecked; if permission was
		// already held, checkPermission has set the reader, so camera2On leaves lighting to
		// onOpened.
		toggleButton.setChecked(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// 옵션 아이템 추가
		menu.add(0, 1, 0, "Send Reporting");
		// Adds item id 1; onOptionsItemSelected does not check ids, so any selected item sends the
		// report.
		return super.onCreateOptionsMenu(menu);
	}

	// Activity가 종료될 때 최종적으로 호출됨
	@Override
	protected void onDestroy() {
		// Also frees what back leaves held when the screen closes another way.
		if( camera != null ) camera.release();
		camera = null;
		closeCamera2();
		if( wakeLock != null ) wakeLock.release();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:reports@flashlight.example"));
		emailIntent.putExtra(Intent.EXTRA_SUBJECT,  Build.MODEL);
		// The body holds the model and, on the legacy path only, the camera's flattened
		// parameters.
		emailIntent.putExtra(Intent.EXTRA_TEXT, Build.MODEL + "\n" + (camera != null ? camera.getParameters().flatten() : ""));
		startActivity(emailIntent);

		return super.onOptionsItemSelected(item);
	}

	// Activity가 일시정지 됐을 때 호출됨
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	@SuppressLint("NewApi")
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// 100 is the request code checkPermission uses.
		switch (requestCode) {
			case 100: {
				// An empty result, as when the request is cancelled, counts as a denial; denial
				// leaves through onBackPressed, which closes the screen and frees the wake lock.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					openCamera();
				} else {
					this.onBackPressed();
				}
				return;
			}
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults) ;
	}

	// Activity가 resume 됐을 때 호출됨
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
							   int height) {
		// Stores the holder and, only while it is still being created, attaches it to the legacy
		// camera's preview.
		surfaceHolder = holder;
		if(holder.isCreating())
		{
			try {
				camera.setPreviewDisplay(holder);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

	}
}
