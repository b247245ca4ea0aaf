/*
 * Previews a local file before upload. JPG and PNG files are loaded into the image view with
 * Picasso, and other files show their extension in a text badge instead. The constructors inflate
 * the layout once, and setData picks which of the two views is visible for each file it is given.
 */
package com.ralravel.zaloads.viewcontructors;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.squareup.picasso.Picasso;
import com.ralravel.zaloads.R;
import com.ralravel.zaloads.uicomponent.AutoFitTextView;
import com.ralravel.zaloads.uicomponent.RectangleImageView;
import com.ralravel.zaloads.util.Logger;

import java.io.File;

public class PreviewFileUploadView extends FrameLayout {
	private static final String TAG = PreviewFileUploadView.class.getSimpleName();

	private Context context = null;
	private View extensionView = null;
	private RectangleImageView imageView = null;
	private AutoFitTextView extensionText = null;

	public PreviewFileUploadView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.context = context;

		initViews();
	}

	public PreviewFileUploadView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

		initViews();
	}

	private void initViews() {
		try {
			LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			layoutInflater.inflate(R.layout.zad__vc_preview_file_layout, this, true);

			imageView = (RectangleImageView) findViewById(R.id.zad__ufp_iv_image);
			extensionView = findViewById(R.id.zad__ufp_v_file_extension);
			extensionText = (AutoFitTextView) findViewById(R.id.zad__ufp_tv_file_extension);
		}
		catch (Exception e) {
			Logger.logException(TAG, e);
		}
	}

	/**
	 * A null or empty file leaves the views as they were, since file.length() is 0 both for an
	 * empty file and for one that does not exist.
	 */
	public void setData(File file) {
		try {
			if (file != null && file.length() != 0) {
				String filePath = file.getAbsolutePath();

				if (filePath != null && filePath.trim().length() != 0) {
					try {
						// The extension includes the dot, so "/dir/photo.JPG" gives ".JPG", which
						// matches case-insensitively. A file name with no dot makes substring throw,
						// and the inner catch shows the unknown-file badge.
						String fileExt = file.getName().substring(file.getName().lastIndexOf("."));

						if (fileExt != null && (fileExt.equalsIgnoreCase(".jpg") || fileExt.equalsIgnoreCase(".png"))) {
							extensionView.setVisibility(GONE);
							imageView.setVisibility(VISIBLE);
							Picasso.get().load("file://" + filePath).into(imageView);
						}
						else if (fileExt != null && fileExt.trim().length() != 0) {
							extensionView.setVisibility(VISIBLE);
							imageView.setVisibility(GONE);
							extensionText.setText(fileExt.toUpperCase());
						}
						else {
							extensionView.setVisibility(VISIBLE);
							imageView.setVisibility(GONE);
							extensionText.setText(R.string.zad__tv_unknown_file);
						}
					}
					catch (Exception e) {
						extensionView.setVisibility(VISIBLE);
						imageView.setVisibility(GONE);
						extensionText.setText(R.string.zad__tv_unknown_file);
					}
				}
			}
		}
		catch (Exception e) {
			// This outer catch logs failures, while the inner one turns extension errors into the
			// unknown badge without logging.
			Logger.logException(TAG, e);
		}
	}
}
