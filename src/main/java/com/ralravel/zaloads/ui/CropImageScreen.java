/*
 * Lets the user crop an image named by the IMAGE_URI extra and hands the cropped file's absolute
 * path back to the caller as IMAGE_URI with RESULT_OK. onCreate adds the layout, onRetry binds the
 * views, initDialogs wires the buttons and the three callbacks, and loadIntentData then reads the
 * extras, sets the crop mode and loads the image with Picasso. That order matters, because each
 * later step dereferences views bound by onRetry. On API N and up, crop and rotate first check a
 * storage permission, and a granted write request re-enters the crop. performCrop writes a JPEG
 * into the cache directory, and saveCallback's Uri handler sets the result and finishes the
 * activity.
 */
package com.ralravel.zaloads.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.isseiaoki.simplecropview.CropImageView;
import com.isseiaoki.simplecropview.b.b_2;
import com.isseiaoki.simplecropview.b.c;
import com.isseiaoki.simplecropview.b.d;
import com.squareup.picasso.Picasso;
import com.ralravel.zaloads.R;
import com.ralravel.zaloads.util.Logger;
import com.ralravel.zaloads.util.ToastUtils;
import com.ralravel.zaloads.ui.baseui.BaseActivity;

import java.io.File;

public class CropImageScreen extends BaseActivity {
	private static final String logTag = CropImageScreen.class.getSimpleName();
	/**
	 * Bound in onRetry; every other method dereferences it, so onRetry has to run before them.
	 */
	private CropImageView cropView = null;
	/**
	 * Replaced by the IMAGE_URI extra; while it stays empty or blank, loadIntentData loads
	 * nothing.
	 */
	private String imageUri = "";
	
	/**
	 * The fit and free buttons act as a toggle: after any click on either, only the other one is
	 * visible.
	 */
	private View fitButton = null;
	private View freeButton = null;
	private c cropCallback;
	private d saveCallback;
	private b_2 bitmapCallback;
	
	private View rotateLeftButton = null;
	private View rotateRightButton = null;
	private View cropButton = null;
	
	/**
	 * These defaults apply only when extras exist but lack the key; with no extras at all the
	 * buttons keep their layout visibility.
	 */
	private boolean allowFullscreen = false;
	private boolean cropCover = true;
	
	/**
	 * Sets CUSTOM mode with a(480, 250) before any extras are read; loadIntentData repeats the
	 * same call when cropCover is true.
	 */
	private void onRetry() {
		// initialize view
		this.cropView = (CropImageView) findViewById(R.id.zad__aci_civ_image);
		this.cropView.setCropMode(CropImageView.CropMode.CUSTOM);
		this.cropView.a(480, 250);
		
		this.fitButton = findViewById(R.id.zad__aci_mn_crop_fit);
		this.freeButton = findViewById(R.id.zad__aci_mn_crop_free);
		
		this.rotateLeftButton = findViewById(R.id.zad__aci_mn_rotate_left);
		this.rotateRightButton = findViewById(R.id.zad__aci_mn_rotate_right);
		
		this.cropButton = findViewById(R.id.zad__aci_mn_crop);
	}
	
	private void initDialogs() {
		this.fitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Switches to FIT_IMAGE and swaps the buttons, so the visible one always offers
				// the mode not in use.
				CropImageScreen.this.cropView.setCropMode(CropImageView.CropMode.FIT_IMAGE);
				CropImageScreen.this.freeButton.setVisibility(View.VISIBLE);
				CropImageScreen.this.fitButton.setVisibility(View.GONE);
			}
		});
		
		this.freeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CropImageScreen.this.cropView.setCropMode(CropImageView.CropMode.FREE);
				CropImageScreen.this.freeButton.setVisibility(View.GONE);
				CropImageScreen.this.fitButton.setVisibility(View.VISIBLE);
			}
		});
		
		this.rotateLeftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CropImageScreen.this.rotateLeftWithPermission();
			}
		});
		
		this.rotateRightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CropImageScreen.this.rotateRightWithPermission();
			}
		});
		
		this.cropButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CropImageScreen.this.cropWithStoragePermission();
			}
		});
		
		this.cropCallback = new c() {
			@Override
			public void a() {
			}
			
		};
		
		// The Uri handler checks that the saved path is a regular file before returning it. The
		// finally block finishes the activity on every outcome, so a missing file or an exception
		// returns without RESULT_OK, and the caller gets Android's default cancelled result. The
		// no-argument handler only hides the dialog and leaves the screen open.
		this.saveCallback = new d() {
			@Override
			public void a(Uri savedUri) {
				hideLoadingDialog();
				
				try {
					// For the file Uri built by createOutputUri, getPath yields the cache file's
					// path.
					File file = new File(savedUri.getPath());
					if (file.isFile()) {
						Intent intent = new Intent();
						intent.putExtra("IMAGE_URI", file.getAbsolutePath());
						setResult(RESULT_OK, intent);
					} else {
						ToastUtils.show("File not exist");
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					finish();
				}
			}
			
			@Override
			public void a() {
				hideLoadingDialog();
			}
		};
		
		// The Bitmap handler does nothing; the no-argument handler clears the loading dialog and
		// shows the generic error toast.
		this.bitmapCallback = new b_2() {
			@Override
			public void a(Bitmap bitmap) {
				
			}
			
			@Override
			public void a() {
				hideLoadingDialog();
				ToastUtils.show(R.string.zad__mess_unknown_error);
			}
		};
	}
	
	// Load intent data
	private void loadIntentData() {
		// Any exception here is logged and the screen stays open without an image.
		try {
			Bundle bundle = getIntent().getExtras();
			if (bundle != null) {
				// load image uri
				this.imageUri = bundle.getString("IMAGE_URI");
				this.cropCover = bundle.getBoolean("CROP_COVER", true);
				this.allowFullscreen = bundle.getBoolean("ALLOW_FULLSCREEN_IMAGE", false);
				
				// With allowFullscreen, the free button shows first, so the first toggle moves to
				// FREE. Without it, both buttons are hidden and only cropCover decides the mode.
				if (this.allowFullscreen) {
					this.freeButton.setVisibility(View.VISIBLE);
					this.fitButton.setVisibility(View.GONE);
				} else {
					this.freeButton.setVisibility(View.GONE);
					this.fitButton.setVisibility(View.GONE);
				}
				
				// cropCover true keeps CUSTOM with the same 480, 250 pair as onRetry; false
				// switches to SQUARE.
				if (this.cropCover) {
					this.cropView.setCropMode(CropImageView.CropMode.CUSTOM);
					this.cropView.a(480, 250);
				} else {
					this.cropView.setCropMode(CropImageView.CropMode.SQUARE);
				}
				
				if (this.imageUri != null && this.imageUri.trim().length() != 0) {
					if (this.imageUri.startsWith("http://") || this.imageUri.startsWith("https://")) {
						Picasso.get()
						.load(this.imageUri)
						.into(this.cropView);
					} else if (this.imageUri.startsWith("content://")) {
						Picasso.get()
						.load(this.imageUri)
						.into(this.cropView);
					}
					else {
						Picasso.get()
							.load("file:///" + this.imageUri)
							.into(this.cropView);
					}					
				}
			}
		} catch (Exception ex) {
			Logger.error(logTag, ex);
		}
	}
	
	/**
	 * Below API N the crop runs at once. On N and up without WRITE_EXTERNAL_STORAGE, it requests
	 * the permission with code 5003 and returns. onRequestPermissionsResult calls this method
	 * again after a grant, so the crop then proceeds.
	 */
	private void cropWithStoragePermission() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			performCrop();
		} else {
			int readPermisson = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (readPermisson != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 5003);
				return;
			} else {
				performCrop();
			}
		}
	}
	
	/**
	 * Turns the image by 270 degrees. On API N and up this requires READ_EXTERNAL_STORAGE, and a
	 * missing grant starts request 5002 without rotating.
	 */
	private void rotateLeftWithPermission() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			this.cropView.rotateImage(CropImageView.RotateDegrees.ROTATE_270D);
		} else {
			int readPermisson = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
			if (readPermisson != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 5002);
				return;
			} else {
				this.cropView.rotateImage(CropImageView.RotateDegrees.ROTATE_270D);
			}
		}
	}
	
	/**
	 * Same gate as rotating left, but turns the image by 90 degrees.
	 */
	private void rotateRightWithPermission() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			this.cropView.rotateImage(CropImageView.RotateDegrees.ROTATE_90D);
		} else {
			int readPermisson = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
			if (readPermisson != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 5002);
				return;
			} else {
				this.cropView.rotateImage(CropImageView.RotateDegrees.ROTATE_90D);
			}
		}
	}
	
	/**
	 * The loading dialog is shown before the crop starts. The catch block hides it on a
	 * synchronous failure; otherwise the save and bitmap handlers hide it.
	 */
	private void performCrop() {
		try {
			// Show dialog
			this.showLoadingDialog(this.getString(R.string.zad__mess_cropping_image));
			
			// Set file type
			this.cropView.setCompressFormat(Bitmap.CompressFormat.JPEG);
			
			// perform cropping
			if (this.cropCover) {
				// A cover crop passes 480, 250 to b; any other crop passes 150, 150.
				this.cropView.b(480, 250);
			} else {
				this.cropView.b(150, 150);
			}
			
			// Each crop gets a fresh output Uri; the result arrives through bitmapCallback and
			// saveCallback.
			this.cropView.a(createOutputUri(), bitmapCallback, saveCallback);
		} catch (Exception e) {
			ToastUtils.show(R.string.zad__mess_unknown_error);
			e.printStackTrace();
			this.hideLoadingDialog();
		}
	}
	
	/**
	 * The file sits in the app cache directory and is named by the current time in milliseconds,
	 * so two crops in the same millisecond would share a name.
	 */
	private Uri createOutputUri() {
		File file = new File(getCacheDir(), "" + System.currentTimeMillis());
		return Uri.fromFile(file);
	}
	
	/**
	 * The layout must be added before onRetry looks up views, and initDialogs must come before
	 * loadIntentData changes button visibility.
	 */
	@Override
	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Add child into parent
		this.addChildLayout(R.layout.zad__crop_image_layout);
		
		// initialize view
		this.onRetry();
		
		this.initDialogs();
		
		// load intent param if it has been defined
		this.loadIntentData();
	};

	/**
	 * For 5003, a grant re-checks the permission and re-enters cropWithStoragePermission. For
	 * 5002, only a denial produces a visible effect (a toast). An empty grantResults array counts
	 * as a denial.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 5003: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				
				int readPermisson = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            	if (readPermisson != PackageManager.PERMISSION_GRANTED) {
            		return;
            	} else {
            		cropWithStoragePermission();
            	}

			} else {
				// permission denied
				ToastUtils.show(R.string.zad__mess_deny_permission_write_external_storage);
			}
			break;
		}
		case 5002: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				
				int readPermisson = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            	if (readPermisson != PackageManager.PERMISSION_GRANTED) {
            		return;
            	} else {
            		
            	}

			} else {
				// permission denied
				ToastUtils.show(R.string.zad__mess_deny_permission_read_external_storage);
			}
			break;
		}
		}
	}
}
