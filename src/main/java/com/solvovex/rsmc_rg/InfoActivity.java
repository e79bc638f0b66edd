/*
 * Shows the starting intent's message extra in the info TextView; without that extra,
 * getStringExtra gives null.
 */
package com.solvovex.rsmc_rg;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * 显示通知中的消息。
 */
public class InfoActivity extends Activity {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info);
		TextView info = findViewById(R.id.info);
		info.setText(getIntent().getStringExtra("message"));
	}
}
