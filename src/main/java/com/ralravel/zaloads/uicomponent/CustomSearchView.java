/*
 * A search box built from an inflated layout holding an input field and a clear button. Text
 * changes pass to at most one external TextWatcher, and they also enable or disable the clear
 * button by whether the text is empty. The enabled flag gates the clear button's click, and
 * setEnable also changes the button's enabled state. If inflation fails, the exception is logged
 * and the view fields may stay null, which is why each public setter checks for null first.
 */
package com.ralravel.zaloads.uicomponent;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ralravel.zaloads.R;
import com.ralravel.zaloads.util.Logger;

public class CustomSearchView extends FrameLayout {
    private static final String TAG = CustomSearchView.class.getSimpleName();
    private Context context = null;
    private EditText editText = null;
    private ImageView clearButton = null;
    /**
     * Checked when the clear button is clicked; typing does not change it.
     */
    private boolean enabled = true;
    /**
     * The single external watcher; setting a new one replaces it, and null stops forwarding.
     */
    private TextWatcher textWatcher = null;

    public CustomSearchView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomSearchView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        this.initViews();
    }

    private void initViews() {
        try {
            final LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.zad__cp_search_view_layout, this, true);

            this.editText = (EditText)this.findViewById(R.id.zad__ddv_et_input);
            this.clearButton = (ImageView)this.findViewById(R.id.zad__ddv_iv_clear);
            // The button starts disabled because the input starts empty; onTextChanged enables it
            // once text appears.
            this.clearButton.setEnabled(false);
            this.clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (CustomSearchView.this.enabled) {
                        // Setting empty text fires onTextChanged, which forwards the change and
                        // disables the button again.
                        CustomSearchView.this.editText.setText("");
                    }

                }
            });

            this.editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(final Editable s) {
                    if (CustomSearchView.this.textWatcher != null) {
                        CustomSearchView.this.textWatcher.afterTextChanged(s);
                    }

                }

                @Override
                public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
                    if (CustomSearchView.this.textWatcher != null) {
                        CustomSearchView.this.textWatcher.beforeTextChanged(s, start, count, after);
                    }
                }

                @Override
                public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                    if (CustomSearchView.this.textWatcher != null) {
                        CustomSearchView.this.textWatcher.onTextChanged(s, start, before, count);
                    }
                    if (CustomSearchView.this.clearButton != null) {
                        // This follows only the text length, so after setEnable(false) typing can
                        // re-enable the button. Its clicks stay ignored because the enabled flag
                        // is checked on click.
                        CustomSearchView.this.clearButton.setEnabled(s.length() != 0 ? true : false);
                    }
                }
            });

        } catch (final Exception e) {
            Logger.log(TAG, e);
        }
    }

    public void clearText() {
        if (this.editText != null) {
            // Like the clear button, this fires the text watcher and disables the clear button.
            this.editText.setText("");
        }
    }

    public void setEnable(final boolean enable) {
        this.enabled = enable;
        if (this.clearButton != null) {
            // Sets the button from the flag even when the text is empty. The next text change
            // resets it by length.
            this.clearButton.setEnabled(this.enabled);
        }
    }

    public void setHint(final int resId) {
        if (this.editText != null) {
            this.editText.setHint(resId);
        }
    }

    public void setHint(final String text) {
        if (this.editText != null) {
            this.editText.setHint(text);
        }
    }

    public void setOnTextChangeListener(final TextWatcher textWatcher) {
        this.textWatcher = textWatcher;
    }

}
