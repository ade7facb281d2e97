/*
 * Base for the app's screens, holding behaviour they share: a navigation drawer, a network-state
 * service, in-app popup messages and refresh of a lock service token. onCreate starts the service
 * once per process through the static serviceIntent. onPostCreate wires the toolbar and drawer
 * when the layout has a msc_toolbar. onResume adjusts drawer items, registers the popup receiver
 * and starts the service, and onPause undoes both. onStart refreshes the stored token when it
 * expires within the hour.
 */
package com.telsarel.mscsecure.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.telsarel.mscsecure.AppState;
import com.telsarel.mscsecure.dialog.PopupDialog;
import com.telsarel.mscsecure.model.Account;
import com.telsarel.mscsecure.model.Message;
import com.telsarel.mscsecure.network.LockstateConnectApiManager;
import com.telsarel.mscsecure.network.model.LockstateLoginResponse;
import com.telsarel.mscsecure.service.NetworkStateService;
import com.telsarel.mscsecure.util.NetworkUtils;
import com.openhapp.android.R;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

@SuppressLint("Registered")
public class BaseActivity extends AppCompatActivity {
	/**
	 * Music stream volume restored when a popup with code 147 is dismissed.
	 */
	public static int savedStreamVolume;
	/**
	 * Static, so it is created once and shared by every screen; each resume starts the service and
	 * each pause or destroy stops it.
	 */
	public static Intent serviceIntent;
	public static Boolean sessionExpired = false;
	public static Boolean offlineMode = false;
	public static Boolean demoMode = false;
	protected Account account;
	/**
	 * Subclasses set these before onPostCreate runs: title becomes the action bar title, and a
	 * non-null email is shown in the drawer header.
	 */
	protected String title;
	protected String email;
	protected Toolbar toolbar;
	protected DrawerLayout drawerLayout;
	protected TextView emailTextView;
	protected NavigationView navigationView;
	public AudioManager audioManager;
	/**
	 * True while a popup dialog is open, so further broadcasts are dropped rather than stacked.
	 */
	private boolean popupShowing;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		account = new Account(this);
		// Only the first screen created in the process refreshes the network state and builds the
		// intent.
		if (serviceIntent == null) {
			NetworkUtils.updateNetworkState(this);
			serviceIntent = new Intent(this, NetworkStateService.class);
			startService(serviceIntent);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		toolbar = (Toolbar) findViewById(R.id.msc_toolbar);
		navigationView = (NavigationView) findViewById(R.id.navigation_view);
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		emailTextView = (TextView) findViewById(R.id.email_nav_header);
		// Only the toolbar is null-checked, so a layout with this toolbar is expected to contain
		// the navigation view and email text view too.
		if (toolbar != null) {
			setSupportActionBar(toolbar);
			ActionBar actionBar = getSupportActionBar();
			actionBar.setTitle(title);
			// The up indicator becomes a menu icon; onOptionsItemSelected turns that home press
			// into opening the drawer.
			actionBar.setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ic_menu_white_24dp));
			actionBar.setDisplayHomeAsUpEnabled(true);
			getSupportActionBar();
			if (email != null) {
				emailTextView.setText(email);
				emailTextView.setVisibility(TextView.VISIBLE);
			}
			navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
				// This method will trigger on item Click of navigation menu
				@Override
				public boolean onNavigationItemSelected(MenuItem menuItem) {
					// Mark the selected item as checked
					menuItem.setChecked(true);
					drawerLayout.closeDrawers();
					Intent intent = null;
					switch (menuItem.getItemId()) {
						case R.id.drawer_home:
							// Each case returns early when the chosen screen is the current one,
							// so no duplicate is started.
							if (BaseActivity.this.getClass().equals(HomeActivity.class))
								return true;
							intent = new Intent(BaseActivity.this, HomeActivity.class);
							break;
						case R.id.drawer_about:
							if (BaseActivity.this.getClass().equals(AboutActivity.class))
								return true;
							intent = new Intent(BaseActivity.this, AboutActivity.class);
							break;
						case R.id.drawer_cameras:
							if (BaseActivity.this.getClass().equals(CamerasSettingsActivity.class))
								return true;
							intent = new Intent(BaseActivity.this, CamerasSettingsActivity.class);
							break;
						case R.id.drawer_users:
							if (BaseActivity.this.getClass().equals(UsersActivity.class))
								return true;
							intent = new Intent(BaseActivity.this, UsersActivity.class);
							break;
						case R.id.drawer_help:
							if (BaseActivity.this.getClass().equals(ContactFormActivity.class))
								return true;
							intent = new Intent(BaseActivity.this, ContactFormActivity.class);
							break;
						case R.id.drawer_global_settings:
							if (BaseActivity.this.getClass().equals(GlobalSettingsActivity.class))
								return true;
							intent = new Intent(BaseActivity.this, GlobalSettingsActivity.class);
							break;
						case R.id.drawer_logout:
							Intent logoutIntent = new Intent(BaseActivity.this, SplashActivity.class);
							// Clearing the task removes every screen below the splash screen, so
							// back cannot return into the app.
							logoutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(logoutIntent);
							finish();
							return true;
						default:
							break;
					}
					startActivity(intent);
					return true;
				}

			});


		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		stopService(serviceIntent);
	}

	@Override
	protected void onPause() {
		super.onPause();
		audioManager = null;
		LocalBroadcastManager.getInstance(this).unregisterReceiver(popupReceiver);
		stopService(serviceIntent);
	}

	@Override
	protected void onResume() {
		if (toolbar != null) {

			// Drawer items are toggled by position: item 2 shows only with cameras present and
			// user type 1, items 3 and 5 are hidden while locked, and item 0 is hidden when
			// NetworkUtils.isLocal() is true. With cameras and user type 2, item 2 is first shown
			// and then hidden.
			if (AppState.cameras.isEmpty())
				navigationView.getMenu().getItem(2).setVisible(false);
			else
				navigationView.getMenu().getItem(2).setVisible(true);
			if (account.getUserType() != 1) {
				navigationView.getMenu().getItem(2).setVisible(false);
			}
			if (AppState.isLocked()) {
				navigationView.getMenu().getItem(3).setVisible(false);
				navigationView.getMenu().getItem(5).setVisible(false);
			}
			if (NetworkUtils.isLocal())
				navigationView.getMenu().getItem(0).setVisible(false);
		}
		super.onResume();
		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

		// Registered only while resumed and removed in onPause, so popups reach just the screen in
		// front.
		LocalBroadcastManager.getInstance(this).registerReceiver(popupReceiver,
				new IntentFilter("infoPopup"));
		startService(serviceIntent);
	}


	private BroadcastReceiver popupReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!popupShowing) {
				// A missing popup_code extra yields 0.
				final Integer code = intent.getIntExtra("popup_code", 0);
				Message message = Message.findByCode(code);
				PopupDialog pd = new PopupDialog(BaseActivity.this, message);
				// Code 147 also restores the music volume and releases the shared media player if
				// it is playing, before clearing the flag.
				if (code == 147) {
					pd.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialogInterface) {
							audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedStreamVolume, 	0);
							if (AppState.mediaPlayer != null && AppState.mediaPlayer.isPlaying()) {
								AppState.mediaPlayer.release();
								AppState.mediaPlayer = null;
							}
							popupShowing = false;
						}
					});
				} else {
					pd.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialogInterface) {
							popupShowing = false;
						}
					});
				}
				pd.show();
				// Set after show; each dismiss listener clears it, letting the next broadcast open
				// a popup.
				popupShowing = true;
			}
		}
	};


	@Override
	protected void onStart() {
		super.onStart();
		// The pref holds an absolute time in milliseconds, and a missing one reads -1, which
		// always triggers a refresh. With now at 1,000,000, inOneHour is 3,601,000, which exceeds
		// an expiry of 3,000,000, so a refresh starts.
		if (AppState.isLocked()) {
			SharedPreferences sharedPreferences = getSharedPreferences("lockstate", MODE_PRIVATE);
			long expiresInPref = sharedPreferences.getLong("lockstateExpiresInPref", -1);
			long now = System.currentTimeMillis();
			long inOneHour = now + 3600000;
			if (inOneHour > expiresInPref) {
				String refreshTokenPref = sharedPreferences.getString("lockstateRefreshTokenPref", "");
				LockstateConnectApiManager.getLoginService().refreshToken(
						"YOUR_LOCKSTATE_CLIENT_ID",
						"YOUR_LOCKSTATE_CLIENT_SECRET",
						refreshTokenPref,
						"refresh_token",
						new Callback<LockstateLoginResponse>() {
							@Override
							public void success(LockstateLoginResponse loginResponse, Response response) {
								// The new access token goes into AppState.savedState as well as
								// the preferences, and the new refresh token replaces the old one.
								AppState.savedState = loginResponse.accessToken;
								SharedPreferences sharedPreferences = getSharedPreferences("lockstate", MODE_PRIVATE);
								SharedPreferences.Editor editor = sharedPreferences.edit();
								editor.putString("lockstateAuthTokenPref", loginResponse.accessToken); // token
								editor.putString("lockstateRefreshTokenPref", loginResponse.refreshToken); // token
								// expiresIn is in seconds; the 1000L keeps the multiplication in
								// long, so 3600 becomes now plus 3,600,000 ms.
								long expiresInMillis = System.currentTimeMillis() + (loginResponse.expiresIn * 1000L);
								editor.putLong("lockstateExpiresInPref", expiresInMillis); // expires in
								editor.commit();
							}

							// Failures are ignored; the stored tokens stay as they were and the
							// check runs again on the next onStart.
							@Override
							public void failure(RetrofitError error) {
							}
						}

				);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open drawer and only otherwise leaves the screen.
		if (drawerLayout.isDrawerOpen(Gravity.START)) {
			drawerLayout.closeDrawers();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case android.R.id.home:
				drawerLayout.openDrawer(Gravity.START);
				handled = true;
				break;

			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// Wraps the base context with Calligraphy so its font handling applies to this screen's
		// views.
		super.attachBaseContext(uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper.wrap(newBase));
	}
}
