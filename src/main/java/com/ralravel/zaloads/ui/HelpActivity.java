/*
 * Shows help: sets the toolbar title from the help string, then adds the help layout as the base
 * activity's child content.
 */
package com.ralravel.zaloads.ui;

import android.os.Bundle;

import com.ralravel.zaloads.R;
import com.ralravel.zaloads.ui.baseui.BaseActivity;

public class HelpActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setToolbarTitle(R.string.zad__nav_help);
		
		
		this.addChildLayout(R.layout.zad__activity_help);
	}
}
