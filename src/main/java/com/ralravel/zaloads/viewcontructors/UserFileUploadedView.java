/*
 * Shows one uploaded user file as a thumbnail or an extension badge, with its name, its upload
 * date, and edit and delete buttons. The constructors inflate the layout once. setData fills
 * everything from a UserFileEntity and rebinds the two click handlers, which pass that entity to
 * the FileActionListener set through setOnItemInteraction. Because the handlers read the listener
 * field only when clicked, the listener can be set before or after setData.
 */
package com.ralravel.zaloads.viewcontructors;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.ralravel.zaloads.R;
import com.ralravel.zaloads.entity.UserFileEntity;
import com.ralravel.zaloads.util.DateUtils;
import com.ralravel.zaloads.util.Logger;

public class UserFileUploadedView extends FrameLayout {
	private static final String TAG = UserFileUploadedView.class.getSimpleName();

	private Context context = null;
	private ImageView imageView = null;
	private TextView fileNameView = null;
	private TextView uploadDateView = null;
	private View editView = null;
	private View deleteView = null;
	private View extensionContainer = null;
	private TextView extensionText = null;
	private FileActionListener listener = null;

	public UserFileUploadedView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.context = context;

		initViews();
	}

	public UserFileUploadedView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

		initViews();
	}

	private void initViews() {
		try {
			LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			layoutInflater.inflate(R.layout.zad__vc_user_file_uploaded_contructor_layout, this, true);

			imageView = (ImageView) findViewById(R.id.zad__ufi_iv_image);
			fileNameView = (TextView) findViewById(R.id.zad__ufi_tv_file_name);
			uploadDateView = (TextView) findViewById(R.id.zad__ufi_tv_upload_date);
			editView = findViewById(R.id.zad__ufi_v_edit);
			deleteView = findViewById(R.id.zad__ufi_v_delete);
			extensionContainer = findViewById(R.id.zad__ufi_v_file_extension);
			extensionText = (TextView) findViewById(R.id.zad__ufi_tv_file_extension);
		}
		catch (Exception e) {
			Logger.logException(TAG, e);
		}
	}

	/**
	 * A null entity is ignored. A null or blank URL skips the preview step, so the image and badge
	 * keep their earlier state, while the name, date and handlers are still set.
	 */
	public void setData(final UserFileEntity entity) {
		if (entity != null) {
			try {
				if (entity.fileUrl != null && entity.fileUrl.trim().length() != 0) {
					try {
						// The extension is everything from the last dot of the URL's last path
						// segment. A segment with no dot throws here, and the catch below shows
						// the unknown-file badge.
						String lastSegment = Uri.parse(entity.fileUrl).getLastPathSegment();
						String fileExt = lastSegment.substring(lastSegment.lastIndexOf("."));

						// JPG and PNG, in any letter case, load from the URL with Picasso, resized
						// to 240 by 160 and center-cropped to fill that box.
						if (fileExt != null && (fileExt.equalsIgnoreCase(".jpg") || fileExt.equalsIgnoreCase(".png"))) {
							extensionContainer.setVisibility(GONE);
							imageView.setVisibility(VISIBLE);

							Picasso.get().load(entity.fileUrl).resize(240, 160).centerCrop().into(imageView);
						}
						else if (fileExt != null && fileExt.trim().length() != 0) {
							extensionContainer.setVisibility(VISIBLE);
							imageView.setVisibility(GONE);
							extensionText.setText(fileExt.toUpperCase());
						}
						else {
							extensionContainer.setVisibility(VISIBLE);
							imageView.setVisibility(GONE);
							extensionText.setText(R.string.zad__tv_unknown_file);
						}
					}
					catch (Exception e) {
						extensionContainer.setVisibility(VISIBLE);
						imageView.setVisibility(GONE);
						extensionText.setText(R.string.zad__tv_unknown_file);
					}
				}

				fileNameView.setText(entity.fileName);
				uploadDateView.setText(DateUtils.formatTimestamp(entity.created));

				// Each call replaces both click listeners, and the handlers capture this call's
				// entity, so a reused view reports the item it shows last.
				editView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (listener != null) {
							listener.onEdit(entity);
						}
					}
				});

				deleteView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (listener != null) {
							listener.onDelete(entity);
						}
					}
				});
			}
			catch (Exception e) {
				Logger.logException(TAG, e);
			}
		}
	}

	/**
	 * May be null, and clicks then do nothing, since both handlers check the field first.
	 */
	public void setOnItemInteraction(FileActionListener listener) {
		this.listener = listener;
	}

	/**
	 * Callbacks that a file row reports through; the edit and delete buttons call onEdit and
	 * onDelete with the entity shown.
	 */
	public interface FileActionListener {
		void onFileSelected(UserFileEntity entity);
		void onDelete(UserFileEntity entity);
		void onEdit(UserFileEntity entity);
	}
}
