package com.ralravel.zaloads.uicomponent;

import android.content.Context;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputFilter;
import android.util.AttributeSet;

import com.ralravel.zaloads.R;

/**
 * Ô nhập text với nền riêng
 *
 */
public class ZadEditText extends AppCompatEditText {
    public ZadEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Preview keeps the default background.
        if (!isInEditMode()) {
            initView();
        }
    }

    public ZadEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (!isInEditMode()) {
            initView();
        }
    }

    private void initView() {
        // setBackground exists from API 16; older versions use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setBackground(ContextCompat.getDrawable(getContext(), R.drawable.zad__edit_text_style));
        } else {
            setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.zad__edit_text_style));
        }
    }

    /**
     * Hàm thiết lập giới hạn ký tự
     *
     * @param maxLength độ dài tối đa được phép nhập
     */
    public void setMaxLength(int maxLength) {
        InputFilter inputFilter = new InputFilter.LengthFilter(maxLength);
        // Replaces every existing filter, including a maxLength set in XML.
        setFilters(new InputFilter[]{inputFilter});
    }

    /**
     * Overload của hàm thiết lập giới hạn ký tự
     * @param maxLength độ dài tối đa được phép nhập
     */
    public void setMaxLength(long maxLength) {
        // Values outside int range throw NumberFormatException, e.g. 3000000000.
        InputFilter inputFilter = new InputFilter.LengthFilter(Integer.valueOf(String.valueOf(maxLength)));
        setFilters(new InputFilter[]{inputFilter});
    }

}
