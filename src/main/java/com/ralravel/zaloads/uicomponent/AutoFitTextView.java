/*
 * Shrinks its text one pixel at a time until one line fits the view's width minus padding. The
 * size starts from a maximum taken from the initial text size and stops at a minimum floor.
 * Fitting runs again on measure, on width change and on text change.
 */
package com.ralravel.zaloads.uicomponent;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.util.TypedValue;

public class AutoFitTextView extends AppCompatTextView {
	
	private float minTextSize;//min text size in pixels 
	private float maxTextSize;//max text size in pixels
	
	public AutoFitTextView(Context context, AttributeSet attrs)
	{
		super(context,attrs);
		initTextSizes();
	}

	/**
	 * A starting size under 35px becomes 30px; otherwise the XML size is the ceiling. The floor is
	 * fixed at 20px. For example, 28px from XML gives a range of 30 down to 20.
	 */
	private void initTextSizes()
	{
		maxTextSize = getTextSize();
		if(maxTextSize<35f){
			maxTextSize =30f;
		}
		minTextSize = 20f;
	}
	/**
	 * From 30 to 20 this takes at most ten steps. Text still too wide at the floor stays at 20px.
	 */
	private void fitText(String text, int width)
	{
		if(width <= 0)
			return;

		int targetWidth = width - getPaddingLeft() - getPaddingRight();
		float size = maxTextSize;
		while(true) {
			setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
			if(size <= minTextSize || getPaint().measureText(text) <= targetWidth)
				break;
			size--;
			if(size<=minTextSize){
				size=minTextSize;
				break;
			}
		}
		setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}

	public float getMaxTextSize() {
		return maxTextSize;
	}

	public float getMinTextSize() {
		return minTextSize;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
		fitText(getText().toString(), parentWidth);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if(w != oldw)
			fitText(getText().toString(), w);
	}

	/**
	 * Before layout getWidth() is 0, so fitText returns early and onMeasure does the first fit.
	 */
	@Override
	protected void onTextChanged(final CharSequence text, final int start, final int lengthBefore, final int lengthAfter)
	{
		fitText(text.toString(), getWidth());
	}

	public void setMaxTextSize(int maxTextSize) {
		this.maxTextSize = maxTextSize;
	}

	public void setMinTextSize(int minTextSize) {
		this.minTextSize = minTextSize;
	}
}
