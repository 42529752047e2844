/*
 * Detail screen showing the local IP, BSSID, gateway and netmask from NetworkUtils, plus a GOOD or
 * BAD network status. Values are read once when the view is created. The status comes from the
 * threat list held in SBApplication.sharedApplication, not from a new scan. HomeFragment adds this
 * screen on its child back stack, which onBack pops.
 */
package com.zennorex.smartblocker.features.home;

import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.zennorex.active.shield.engine.threat.Threat;
import com.zennorex.smartblocker.R;
import com.zennorex.smartblocker.SBApplication;
import com.zennorex.smartblocker.features.global.BaseFragment;
import com.zennorex.smartblocker.utils.NetworkUtils;

import java.util.List;

public class NetworkInfoFragment extends BaseFragment {

	@BindView(R.id.txt_ip) TextView txtIp;
	@BindView(R.id.txt_bssid) TextView txtBssid;
	@BindView(R.id.txt_gateway) TextView txtGateway;
	@BindView(R.id.txt_netmask) TextView txtNetmask;
	@BindView(R.id.txt_status) TextView txtStatus;

	public static NetworkInfoFragment newInstance() {
		return new NetworkInfoFragment();
	}

	@Override
	public int getLayoutId() {
		return R.layout.fragment_network_info;
	}

	@Override
	public void initializeViews() {
		txtIp.setText(NetworkUtils.getLocalIpAddress());
		txtBssid.setText(NetworkUtils.getBSSID(getContext()));
		txtGateway.setText(NetworkUtils.getGateway(getContext()));
		txtNetmask.setText(NetworkUtils.getLocalNetmask());
		updateUIWithThreats();
	}

	private void updateUIWithThreats() {
		List<Threat> threatList = SBApplication.sharedApplication.getThreatsDetected();
		// With no stored list, the status label keeps its layout text.
		if (threatList == null) return;

		int numOfNetworkThreats = 0;

		// Example: threats [DEVICE, NETWORK, NETWORK] give a count of 2, so the label reads BAD on
		// red; only a count of 0 gives GOOD.
		for ( Threat threat : threatList ) {
			switch ( threat.getThreatCategory() ) {
				case NETWORK:
					numOfNetworkThreats ++;
					break;
				default:
					break;
			}
		}
		if (numOfNetworkThreats > 0) {
			txtStatus.setText("BAD");
			txtStatus.setBackground(getActivity().getResources().getDrawable(R.drawable.btn_bg_red_16));
		}
		else {
			txtStatus.setText("GOOD");
			txtStatus.setBackground(getActivity().getResources().getDrawable(R.drawable.btn_bg_green_16));
		}

	}


	@OnClick(R.id.btn_back) void onBack() {
		// Pops the entry HomeFragment pushed, revealing it again.
		getFragmentManager().popBackStack();
	}
}
