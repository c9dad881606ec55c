package com.dornefen.audiofield;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dornefen.audiofield.util.IabHelper;
import com.dornefen.audiofield.util.IabResult;
import com.dornefen.audiofield.util.Inventory;
import com.dornefen.audiofield.util.Purchase;

public class UpgradeActivity extends Activity implements View.OnClickListener {

	// ==========================================================
	// Constants
	// ==========================================================

	// (arbitrary) request code for the purchase flow
	private static final int RC_REQUEST = 10001;

	// Product ID for Pro
	private static final String SKU_PRO_VERSION = "pro_version";

	// ==========================================================
	// Variables
	// ==========================================================

	// The helper object
	private IabHelper iabHelper;

	private ImageView screenIcon;
	private TextView screenTitle;
	private LinearLayout upgradeLayout;
	private LinearLayout purchaseLayout;

	// Listener that's called when we know inventory has been queried
	private IabHelper.QueryInventoryFinishedListener gotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			// Have we been disposed of in the meantime? If so, quit.
			if (iabHelper == null) return;

			// Is it a failure?
			if (result.isFailure()) {
				complain("Failed to query inventory.");
				return;
			}

			// Do we have the Pro Version?
			Purchase premiumPurchase = inventory.getPurchase(SKU_PRO_VERSION);
			boolean isProVersion = (premiumPurchase != null && verifyDeveloperPayload(premiumPurchase));

			// Unlock?
			if (isProVersion) {
				showPurchaseConfirm();
				TrialManager tm = new TrialManager(UpgradeActivity.this);
				tm.init();
				tm.unlock();
			}
		}
	};

	private IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			// If we were disposed of in the meantime, quit.
			if (iabHelper == null) return;

			if (result.isFailure()) {
				return;
			}
			if (!verifyDeveloperPayload(purchase)) {
				return;
			}

			if (purchase.getSku().equals(SKU_PRO_VERSION)) {
				// Bought the Pro version; unlock it
				showPurchaseConfirm();
				TrialManager tm = new TrialManager(UpgradeActivity.this);
				tm.init();
				tm.unlock();
			}
		}
	};

	// ==========================================================
	// Main Functions
	// ==========================================================

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upgrade_activity);

		screenIcon = (ImageView) findViewById(R.id.screen_icon);
		screenTitle = (TextView) findViewById(R.id.screen_title);
		upgradeLayout = (LinearLayout) findViewById(R.id.upgrade_layout);
		purchaseLayout = (LinearLayout) findViewById(R.id.purchase_layout);

		Button backButton = (Button) findViewById(R.id.back_button);
		Button purchaseButton = (Button) findViewById(R.id.purchase_button);
		Button returnButton = (Button) findViewById(R.id.return_button);

		backButton.setOnClickListener(this);
		purchaseButton.setOnClickListener(this);
		returnButton.setOnClickListener(this);

		String base64EncodedPublicKey = HelperUtils.getPublicKey();

		// Create the helper, passing it our context and the public key to verify signatures
		// with
		iabHelper = new IabHelper(this, base64EncodedPublicKey);
		iabHelper.enableDebugLogging(false);

		// Start setup. This is asynchronous and the specified listener will be called once
		// setup completes.
		iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					complain("Problem setting up in-app billing.");
					return;
				}

				// Have we been disposed of in the meantime? If so, quit.
				if (iabHelper == null) return;

				// IAB is fully set up. Now, let's get an inventory of stuff we own.
				iabHelper.queryInventoryAsync(gotInventoryListener);
			}
		});

		// Adjust layout for devices with very small screen sizes
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		float screenWidth = metrics.widthPixels / metrics.density;
		if (screenWidth < 360) {
			TextView upgradeIntro = (TextView) findViewById(R.id.upgrade_intro);
			upgradeIntro.setVisibility(View.GONE);

			LinearLayout linearLayout = (LinearLayout) upgradeLayout.getChildAt(1);
			ViewGroup.LayoutParams param = linearLayout.getLayoutParams();
			param.height = 480;
			linearLayout.invalidate();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (sharedPrefs.getBoolean("keep_screen_on", true)) {
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	@Override
	protected void onDestroy() {
		if (iabHelper != null) {
			try {
				iabHelper.dispose();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			iabHelper = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Pass on the activity result to the helper for handling
		if (iabHelper != null && !iabHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled, so handle it ourselves
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	// ==========================================================
	// Interface Functions
	// ==========================================================

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.back_button:
		case R.id.return_button:
			finish();
			break;

		case R.id.purchase_button:
			onUpgradeAppButtonClicked();
			break;

		default:
			break;
		}
	}

	public void onUpgradeAppButtonClicked() {
		// launch purchase flow for upgrade
		String payload = "";

		iabHelper.launchPurchaseFlow(this, SKU_PRO_VERSION, RC_REQUEST, purchaseFinishedListener,
				payload);
	}

	// ==========================================================
	// Helpers
	// ==========================================================

	/**
	 * Accepts every purchase; the developer payload is not checked.
	 */
	private boolean verifyDeveloperPayload(Purchase p) {
		return true;
	}

	private void showPurchaseConfirm() {
		screenIcon.setImageResource(R.drawable.ic_action_confirm);
		screenTitle.setText(R.string.done);
		upgradeLayout.setVisibility(View.GONE);
		Animation fadeInAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		purchaseLayout.startAnimation(fadeInAnimation);
		purchaseLayout.setVisibility(View.VISIBLE);
	}

	private void complain(String message) {
		alert("Error: " + message);
	}

	private void alert(String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);
		bld.create().show();
	}
}
