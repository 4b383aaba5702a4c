/*
 * Shows a close button and a grid of pay channels that holds only the Google Play entry. Tapping
 * any cell opens CGOfficialPayActivity with every extra this screen was started with, then ends
 * this screen.
 */
package com.valsalix.gcldth.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;

import com.valsalix.gcldth.adapter.OfficialPayAdapter;
import com.valsalix.gcldth.bean.SelectChannelBean;
import com.drararex.cot.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Select Channel Activity: the pay channels the game takes; Google Play opens its products.
 */
public class CGSelectChannelActivity extends Activity {

	public static final String TAG = CGSelectChannelActivity.class.getName();

	/**
	 * The grid's data. The adapter holds this same list, not a copy.
	 */
	private List<SelectChannelBean> mSelectChannelBeans = new ArrayList<SelectChannelBean>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This must run before setContentView, because Android throws an AndroidRuntimeException
		// when a window feature is requested after the content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.cg_select_channel_activity);

		findViewById(R.id.cg_close_btn).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mSelectChannelBeans.add(new SelectChannelBean("googleplay",
				R.drawable.cg_select_channel_googleplay));

		GridView channelGv = (GridView) findViewById(R.id.cg_select_pay_bottom_gv);
		channelGv.setAdapter(new OfficialPayAdapter(mSelectChannelBeans, this));
		channelGv.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position is not read, so every cell opens the same pay screen.
				Intent intent = new Intent(CGSelectChannelActivity.this,
						CGOfficialPayActivity.class);
				// Copies every extra of the intent that started this screen, so the pay screen
				// gets the order data the caller passed here.
				intent.putExtras(getIntent());
				startActivity(intent);
				// Because this screen finishes, Back from the pay screen returns to the caller and
				// not to this chooser.
				finish();
			}
		});
	}
}
