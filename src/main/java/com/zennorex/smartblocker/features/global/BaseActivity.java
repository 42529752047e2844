/*
 * Base for screens: onCreate sets the subclass's layout, binds its ButterKnife fields, then calls
 * initializeViews, so bound views are ready to use there. One loading dialog per activity is shown
 * through the support FragmentManager, dismissed by hideLoading from any thread, and dismissed
 * again in onPause.
 */
package com.zennorex.smartblocker.features.global;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

import butterknife.ButterKnife;

public abstract class BaseActivity extends AppCompatActivity {

	private LoadingDialog loadingDialog = new LoadingDialog();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(getLayoutId());
		// Binding needs the content view set first, since it looks the views up inside it.
		ButterKnife.bind(this);

		initializeViews();
	}

	public abstract int getLayoutId();

	public abstract void initializeViews();


	/*
	 * POP FRAGMENT
	 */
	public boolean popFragment() {
		FragmentManager fm = getSupportFragmentManager();
		// Returns false when the back stack is empty, leaving the caller to handle back itself.
		if (fm.getBackStackEntryCount() > 0) {
			fm.popBackStack();
			return true;
		}

		return false;
	}


	@Override
	protected void onPause() {
		if (loadingDialog.isAdded()) {
			loadingDialog.dismiss();
		}

		super.onPause();
	}

	protected void showLoading() {
		// A pending dismissal runs first, and showNow adds the dialog at once, so isAdded tells
		// whether it is up.
		getSupportFragmentManager().executePendingTransactions();
		if (!loadingDialog.isAdded()) {
			loadingDialog.showNow(getSupportFragmentManager(), "");
		}
	}

	protected void hideLoading() {
		// Dismissing touches the UI, so off the main thread the work is posted to the UI thread
		// and the check is repeated there.
		if (Looper.getMainLooper().equals(Looper.myLooper())) {
			// main Thread
			if (loadingDialog.isAdded()) {
				loadingDialog.dismiss();
			}
		}
		else {
			// non main Thread

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (loadingDialog.isAdded()) {
						loadingDialog.dismiss();
					}
				}
			});
		}
	}
}
