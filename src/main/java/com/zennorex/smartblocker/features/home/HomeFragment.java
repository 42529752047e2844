/*
 * Main screen: shows device and network status icons, an overall shield status and a blocked-count
 * label. The host context must implement HomeFragmentListener. onAttach asks it for the latest
 * threats, and the scan and stop buttons ask it to start or stop a scan. Results come back through
 * fetchThreatsCompleted or fetchThreatsCancelled, which fade out the scanning overlay and
 * recompute the status views. Status and history rows push detail fragments onto the child back
 * stack over R.id.root.
 */
package com.zennorex.smartblocker.features.home;

import android.animation.Animator;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.zennorex.active.shield.engine.threat.Threat;
import com.zennorex.active.shield.engine.threat.ThreatSeverity;
import com.zennorex.smartblocker.R;
import com.zennorex.smartblocker.features.global.BaseFragment;
import com.zennorex.smartblocker.features.history.HistoryFragment;
import com.zennorex.smartblocker.listener.FetchThreatsListener;
import com.zennorex.smartblocker.listener.HomeFragmentListener;
import com.zennorex.smartblocker.service.Database;

import java.util.List;

public class HomeFragment extends BaseFragment implements FetchThreatsListener {

	private static final String TAG = "HomeFragment";

	@BindView(R.id.btn_scan) Button scanButton;
	@BindView(R.id.btn_stop_scan) Button stopButton;
	@BindView(R.id.view_scanning) View scanningView;

	@BindView(R.id.img_network_status) ImageView ivNetworkStatus;
	@BindView(R.id.img_system_status) ImageView ivSystemStatus;
	@BindView(R.id.txt_allowed) TextView tvAllowed;
	@BindView(R.id.txt_blocked) TextView tvBlocked;
	@BindView(R.id.img_status) ImageView ivStatus;
	@BindView(R.id.txt_status) TextView tvStatus;

	/**
	 * Set in onAttach and cleared in onDetach; the click handlers use it without a null check.
	 */
	private HomeFragmentListener mListener;


	public static HomeFragment newInstance() {
		return new HomeFragment();
	}

	public HomeFragment() {
	}

	// LIFE CYCLE ---

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Attaching to a context that is not a HomeFragmentListener throws at once.
		if (context instanceof HomeFragmentListener) {
			mListener = (HomeFragmentListener) context;
			// Requested before onCreateView runs, so the reply must arrive after the views are
			// bound, because the callbacks touch them.
			mListener.fetchLatestThreats(this);
		}
		else {
			throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	@Override
	public int getLayoutId() {
		return R.layout.fragment_home;
	}

	@Override
	public void initializeViews() {
	}

	@Override
	public void onResume() {
		super.onResume();

		// Refreshes the blocked count on each resume; the cast ignores success, so result must be
		// a Long in every case. For example, 5 shows "5 blocked".
		Database.getInstance().getHistoryCount(new Database.DBListener() {
			@Override
			public void onCompleted(boolean success, Object result) {
				tvBlocked.setText(((Long)result).longValue() + " blocked");

			}

			@Override
			public void onLoadRules(String[] ips, String[] domains) {

			}
		});
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}


	// ACTIONS ---------------------------------------------

	@OnClick(R.id.btn_scan)
	void onScanDevice() {
		Log.d(TAG, "scanning");

		// The overlay appears before the scan starts and is hidden only when a fetch callback
		// arrives.
		showScanningView();
		mListener.startScanThreats(this);
	}

	@OnClick(R.id.btn_stop_scan)
	void onStopScan() {
		// The overlay stays up until fetchThreatsCancelled reports back.
		mListener.stopScanThreats(this);
	}

	@OnClick(R.id.btn_network_status)
	void onGoNetworkStatus() {
		// Added rather than replaced, so this screen stays underneath. The back-stack entry lets
		// the detail fragment's onBack pop it, and the four animations are enter, exit, pop-enter
		// and pop-exit.
		getChildFragmentManager()
				.beginTransaction()
				.setCustomAnimations(R.anim.enter_from_right_fast, R.anim.exit_to_left, R.anim.enter_from_left_fast, R.anim.exit_to_right_fast)
				.addToBackStack(null)
				.add(R.id.root, NetworkInfoFragment.newInstance())
				.commit();
	}

	@OnClick(R.id.btn_system_status)
	void onGoSystemStatus() {
		getChildFragmentManager()
				.beginTransaction()
				.setCustomAnimations(R.anim.enter_from_right_fast, R.anim.exit_to_left, R.anim.enter_from_left_fast, R.anim.exit_to_right_fast)
				.addToBackStack(null)
				.add(R.id.root, SystemInfoFragment.newInstance())
				.commit();
	}

	/**
	 * Opens history with a back button; the type decides what HistoryFragment loads.
	 */
	@OnClick(R.id.row_allowed)
	void onClickAllowed() {
		getChildFragmentManager()
				.beginTransaction()
				.setCustomAnimations(R.anim.enter_from_right_fast, R.anim.exit_to_left, R.anim.enter_from_left_fast, R.anim.exit_to_right_fast)
				.addToBackStack(null)
				.add(R.id.root, HistoryFragment.newInstance(HistoryFragment.TYPE_ALLOWED, true))
				.commit();
	}

	@OnClick(R.id.row_blocked)
	void onClickBlocked() {
		getChildFragmentManager()
			.beginTransaction()
			.setCustomAnimations(R.anim.enter_from_right_fast, R.anim.exit_to_left, R.anim.enter_from_left_fast, R.anim.exit_to_right_fast)
			.addToBackStack(null)
			.add(R.id.root, HistoryFragment.newInstance(HistoryFragment.TYPE_BLOCKED, true))
			.commit();
	}

	// HELPER ----

	private void updateUIWithThreats(List<Threat> threatList) {
		// A null list leaves the status views as they were.
		if ( threatList == null ) return;

		int numOfSystemThreats = 0;
		int numOfNetworkThreats = 0;
		boolean atRisk = false;
		// Categories other than DEVICE and NETWORK are not counted, but their severity still sets
		// atRisk. Example: one DEVICE LOW and one NETWORK HIGH threat give counts of 1 and 1, so
		// both icons show failed and atRisk is true.
		for ( Threat threat : threatList ) {
			switch ( threat.getThreatCategory() ) {
				case DEVICE:
					numOfSystemThreats ++;
					break;
				case NETWORK:
					numOfNetworkThreats ++;
					break;
				default:
					break;
			}
			if (threat.getSeverity() == ThreatSeverity.HIGH) {
				atRisk = true;
			}
		}
		Log.d(TAG, "scaned : " + numOfSystemThreats + " : " + numOfNetworkThreats);

		ivNetworkStatus.setImageResource(numOfNetworkThreats > 0 ? R.mipmap.icon_status_failed : R.mipmap.icon_status_passed);
		ivSystemStatus.setImageResource(numOfSystemThreats > 0 ? R.mipmap.icon_status_failed : R.mipmap.icon_status_passed);

		// Precedence: any HIGH threat means at risk; otherwise any threat at all means not secure;
		// an empty list means secure. Example: a single DEVICE LOW threat gives not secure.
		if (atRisk) {
			tvStatus.setText(R.string.your_device_is_at_risk);
			ivStatus.setImageResource(R.mipmap.icon_shield_bad);
		}
		else if (threatList.size() > 0) {
			tvStatus.setText(R.string.your_device_is_not_secure);
			ivStatus.setImageResource(R.mipmap.icon_shield_bad);
		}
		else {
			tvStatus.setText(R.string.your_device_is_secure);
			ivStatus.setImageResource(R.mipmap.icon_shield_good);
		}
	}

	protected void showScanningView() {
		scanningView.setVisibility(View.VISIBLE);
		// Starting from alpha 0 makes each show fade in from transparent.
		scanningView.setAlpha(0);
		// Clearing the listener matters because the animator keeps it between animations; left in
		// place, hideScanningView's end handler would hide the view after this fade-in.
		scanningView.animate()
				.alpha(1)
				.setListener(null);
	}

	protected void hideScanningView() {
		scanningView.animate()
				.alpha(0)
				.setListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animation) {
					}

					@Override
					public void onAnimationEnd(Animator animation) {
						// INVISIBLE stops the faded overlay from taking touches while keeping its
						// layout space.
						scanningView.setVisibility(View.INVISIBLE);
					}

					@Override
					public void onAnimationCancel(Animator animation) {
					}

					@Override
					public void onAnimationRepeat(Animator animation) {
					}
				});
	}


	// FETCH THREATS LISTENER ----------------

	@Override
	public void fetchThreatsCompleted(List<Threat> threatList) {
		hideScanningView();
		updateUIWithThreats(threatList);
	}

	@Override
	public void fetchThreatsCancelled(List<Threat> threatList) {
		// Cancelled and completed fetches update the screen the same way.
		hideScanningView();
		updateUIWithThreats(threatList);
	}
}
