/*
 * Lists history rows from Database. newInstance stores a type and a back-button flag as arguments.
 * initializeViews installs an empty adapter and shows or hides the back button, and each onResume
 * reloads the rows into the adapter. Only TYPE_ALL and TYPE_BLOCKED trigger a load, so a
 * TYPE_ALLOWED list stays empty.
 */
package com.zennorex.smartblocker.features.history;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import butterknife.BindView;
import butterknife.OnClick;

import com.zennorex.smartblocker.R;
import com.zennorex.smartblocker.features.global.BaseFragment;
import com.zennorex.smartblocker.service.Database;

import java.util.ArrayList;

public class HistoryFragment extends BaseFragment {

	@BindView(R.id.btn_back) ImageButton btnBack;
	@BindView(R.id.listview) ListView listView;

	private static String TAG = "HistoryFragment";

	/**
	 * List type, passed through the "type" argument.
	 */
	public static int TYPE_ALL = 0;
	public static int TYPE_BLOCKED = 1;
	public static int TYPE_ALLOWED = 2;

	private HistoryAdapter historyAdapter;


	public static HistoryFragment newInstance() {
		return newInstance(TYPE_ALL, false);
	}

	/**
	 * Arguments survive fragment recreation, unlike constructor fields.
	 */
	public static HistoryFragment newInstance(int type, boolean hasBack) {
		Bundle bundle = new Bundle();
		bundle.putInt("type", type);
		bundle.putBoolean("has_back", hasBack);

		HistoryFragment fragment = new HistoryFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public int getLayoutId() {
		return R.layout.fragment_history;
	}

	@Override
	public void initializeViews() {

		historyAdapter = new HistoryAdapter(new ArrayList<>());
		listView.setAdapter(historyAdapter);

		// Arguments are read without a null check, so the fragment must come from newInstance.
		boolean hasBack = getArguments().getBoolean("has_back", false);
		if (hasBack) {
			btnBack.setVisibility(View.VISIBLE);
		}
		else {
			btnBack.setVisibility(View.GONE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		Log.d(TAG, "On Resume");

		// Reloading in onResume refreshes the list each time the fragment comes back into view.
		int type = getArguments().getInt("type", HistoryFragment.TYPE_ALL);
		if (type == HistoryFragment.TYPE_ALL || type == HistoryFragment.TYPE_BLOCKED) {
			Database.getInstance().getHistory(new Database.DBListener() {
				@Override
				public void onCompleted(boolean success, Object result) {
					if (success) {
						// On success `result` must be an ArrayList, or this cast throws.
						historyAdapter.replaceData((ArrayList)result);
					}
				}

				@Override
				public void onLoadRules(String[] ips, String[] domains) {

				}
			});
		}
	}


	/**
	 * Pops whichever manager holds this fragment; when HomeFragment adds it, that is
	 * HomeFragment's child manager.
	 */
	@OnClick(R.id.btn_back) void onBack() {
		getFragmentManager().popBackStack();
	}
}
