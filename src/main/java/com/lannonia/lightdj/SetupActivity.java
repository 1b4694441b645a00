/*
 * Settings screen that lists the saved light connections, toggles stored preferences, shows
 * sign-in and subscription state, and opens support mail and social pages. onCreate looks up the
 * views, attaches listeners and does a first refresh. onResume recomputes the connection list,
 * account panel and subscription text, because screens opened from here can change any of them.
 * The connection list is also rebuilt whenever an in-process broadcast arrives. The receiver
 * registered in onCreate is unregistered in onDestroy, so the two must stay paired.
 */
package com.lannonia.lightdj;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.jaredrummler.android.device.DeviceName;
import com.lannonia.lightdj.billing.ui.SubscriptionActivity;
import com.lannonia.lightdj.firebase.PrivacyPolicyActivity;
import com.lannonia.lightdj.nanoleaf.NanoleafPairingActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Implements the fragment's listener so taps on a connection row come back to
 * connectionItemSelected.
 */
public class SetupActivity extends AppCompatActivity implements ConnectionItemFragment.ConnectionItemSelectedListener {
	private static final String TAG = "SetupActivity";
	private LightDJApplication application;
	private LightDJSharedPreferences prefs;
	/**
	 * Kept as a field so onDestroy can unregister the same instance that onCreate registered.
	 */
	private BroadcastReceiver connectionStatusReceiver;
	/**
	 * Looked up after the first connectionStatusUpdated call in onCreate, so it is still null
	 * during that call.
	 */
	private ConnectionItemFragment connectionsFragment;
	private Button cloudButton;
	private Button subscribeButton;
	private LinearLayout mLDJNLayout;
	private TextView mUserDisplayName;
	private TextView mUserEmail;
	private ImageView mUserProfilePicture;
	/**
	 * Application context, used for string lookups in updateSubscriptionStatusAndButton.
	 */
	private Context context;
	private TextView cloudExpirationTxt;

	/**
	 * Returned unchanged by getFacebookPageURL, whatever context it is given.
	 */
	public static String FACEBOOK_URL = "https://www.facebook.com/LannoNia";
	public static String FACEBOOK_PAGE_ID = "LannoNia";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setup);

		context = getApplicationContext();
		// The cast throws ClassCastException unless the manifest's application class is
		// LightDJApplication.
		application = (LightDJApplication)context;

		prefs = LightDJSharedPreferences.getInstance(context);

		connectionStatusReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				connectionStatusUpdated();
			}
		};
		// LocalBroadcastManager delivers only broadcasts sent inside this process whose action
		// equals the connectionstatus string resource.
		LocalBroadcastManager.getInstance(this).registerReceiver(connectionStatusReceiver, new IntentFilter(getString(R.string.connectionstatus)));

		// Refreshes only if the service already exists; otherwise the first broadcast or onResume
		// does it. Because connectionsFragment is not yet set, this call rebuilds the stored list
		// but skips the adapter notify.
		if(application.getLightService() != null) {
			connectionStatusUpdated();
		}

		connectionsFragment = (ConnectionItemFragment) getSupportFragmentManager()
				.findFragmentById(R.id.connectionsFragment);

		final ImageButton newConnectionButton = findViewById(R.id.newConnectionButton);
		if (newConnectionButton != null) {
			newConnectionButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					doNewConnection();
				}
			});
		}

		cloudButton = findViewById(R.id.cloudButton);
		if (cloudButton != null) {
			cloudButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					goToCloud();
				}
			});
		}

		// The signed-in layout leads to the same screen as cloudButton; updateFirebaseInfo shows
		// only one of the two.
		mLDJNLayout = findViewById(R.id.ldjnLayout);
		if (mLDJNLayout != null) {
			mLDJNLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					goToCloud();
				}
			});
		}

		mUserDisplayName = findViewById(R.id.user_display_name);
		mUserEmail = findViewById(R.id.user_email);
		mUserProfilePicture = findViewById(R.id.user_profile_picture);

		// Each switch below follows one pattern: its initial state is read from prefs, and a click
		// writes the new state back. A click listener is used rather than a checked-change
		// listener, so the setChecked call during load does not write the value back.
		final Switch hidePhotoSwitch = findViewById(R.id.photoSwitch);
		if(hidePhotoSwitch != null) {
			hidePhotoSwitch.setChecked(prefs.getHidePhotosensitivityDialog());
			hidePhotoSwitch.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					boolean isChecked = ((Switch)v).isChecked();
					prefs.setHidePhotosensitivityDialog(isChecked);
				}
			});
		}

		final Switch debugSwitch = findViewById(R.id.debugSwitch);
		if(debugSwitch != null) {
			debugSwitch.setChecked(prefs.getDebugLogging());
			debugSwitch.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					boolean isChecked = ((Switch)v).isChecked();
					prefs.setDebugLogging(isChecked);
				}
			});
		}

		final Switch nlConnectSwitch = findViewById(R.id.nlConnectSwitch);
		if(nlConnectSwitch != null) {
			nlConnectSwitch.setChecked(prefs.getNLConnectionAnimation());
			nlConnectSwitch.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					boolean isChecked = ((Switch)v).isChecked();
					prefs.setNLConnectionAnimation(isChecked);
				}
			});
		}

		final Switch autoStartHESwitch = findViewById(R.id.autoStartHESwitch);
		if(autoStartHESwitch != null) {
			autoStartHESwitch.setChecked(prefs.getAutoStartHueEnt());
			autoStartHESwitch.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					boolean isChecked = ((Switch)v).isChecked();
					prefs.setAutoStartHueEnt(isChecked);
				}
			});
		}

		final Switch hueHttpSwitch = findViewById(R.id.hueHttpSwitch);
		if(hueHttpSwitch != null) {
			hueHttpSwitch.setChecked(prefs.getHueHTTP());
			hueHttpSwitch.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					boolean isChecked = ((Switch)v).isChecked();
					prefs.setHueHTTP(isChecked);
				}
			});
		}

		final Switch hueUpnpSwitch = findViewById(R.id.hueUpnpSwitch);
		if(hueUpnpSwitch != null) {
			hueUpnpSwitch.setChecked(prefs.getHueUPNP());
			hueUpnpSwitch.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					boolean isChecked = ((Switch)v).isChecked();
					prefs.setHueUPNP(isChecked);
				}
			});
		}

		final Switch hueMdnsSwitch = findViewById(R.id.hueMdnsSwitch);
		if(hueMdnsSwitch != null) {
			hueMdnsSwitch.setChecked(prefs.getHueMDNS());
			hueMdnsSwitch.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					boolean isChecked = ((Switch)v).isChecked();
					prefs.setHueMDNS(isChecked);
				}
			});
		}

		final Button emailButton = findViewById(R.id.emailButton);
		if (emailButton != null) {
			emailButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					emailSupport();
				}
			});
		}

		cloudExpirationTxt = findViewById(R.id.cloudExpirationTxt);

		subscribeButton = findViewById(R.id.subscribeButton);

		// Update IAP status of the app for immediate display
		updateSubscriptionStatusAndButton();

		updateFirebaseInfo();

		final Button debugButton = findViewById(R.id.debugButton);
		if (debugButton != null) {
			debugButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendDebug();
				}
			});
		}

		final ImageButton facebookButton = findViewById(R.id.facebookButton);
		if (facebookButton != null) {
			facebookButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(getOpenFacebookIntent(getApplicationContext()));
				}
			});
		}

		final ImageButton instagramButton = findViewById(R.id.instagramButton);
		if (instagramButton != null) {
			instagramButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					goToInstagram();
				}
			});
		}

		final ImageButton twitterButton = findViewById(R.id.twitterButton);
		if (twitterButton != null) {
			twitterButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					goToTwitter();
				}
			});
		}

		final ImageButton facebookGroupButton = findViewById(R.id.facebookGroupButton);
		if (facebookGroupButton != null) {
			facebookGroupButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					goToFBGroup();
				}
			});
		}

		final TextView groupText = findViewById(R.id.usersGroupText);
		if(groupText != null) {
			groupText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					goToFBGroup();
				}
			});
		}
	}

	/**
	 * Skips all work unless both views exist. A DEMO build checks four cases in order: native
	 * subscription, cloud subscription, legacy or full purchase, then not subscribed. So a native
	 * subscription wins even if a cloud one is also active. Any other build always shows the
	 * deluxe unlocked text and hides the button.
	 */
	private void updateSubscriptionStatusAndButton() {
		if(subscribeButton != null && cloudExpirationTxt != null) {
			if (BuildConfig.DEMO) {
				if (Content.isNativeSubscriptionActive()) {
					long subscriptionExpiry = Content.nativeSubscriptionExpiration;
					// Formats in the device's default time zone and locale. In UTC, an expiry of 0
					// ms gives "1970-01-01 00:00:00".
					SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					Date expirationDate = new Date(subscriptionExpiry);
					String subscriptionEndDate = formatter.format(expirationDate);

					String dateText = "Subscribed through:\n" + subscriptionEndDate;
					cloudExpirationTxt.setText(dateText);
					cloudExpirationTxt.setVisibility(View.VISIBLE);
					subscribeButton.setVisibility(View.VISIBLE);
					// setOnClickListener replaces any earlier listener, so the repeated calls from
					// onResume do not pile up handlers.
					subscribeButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							goToSubscribe();
						}
					});
				} else if (Content.isCloudSubscriptionActive()) {
					long cloudExpiry = Content.cloudSubscriptionExpiration;
					String cloudExpirationText;
					// An expiry equal to this value marks a full purchase, not a dated
					// subscription, so the unlocked text is shown in place of a date.
					if (cloudExpiry == FirebaseService.getInstance().fullPurchaseFakeExpirationMs) {
						cloudExpirationText = context.getString(R.string.app_unlocked);
					} else {
						SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						Date expirationDate = new Date(cloudExpiry);
						String endDate = formatter.format(expirationDate);

						String productType = Content.getCloudProductType(Content.cloudProductId);
						// Gives two lines: the product type followed by " subscription expires:",
						// then the formatted date.
						cloudExpirationText = productType + " subscription expires:\n" + endDate;
					}
					// Hidden because a cloud subscription is already active.
					subscribeButton.setVisibility(View.GONE);
					cloudExpirationTxt.setText(cloudExpirationText);
					cloudExpirationTxt.setVisibility(View.VISIBLE);
				} else if (Content.isLegacyDeluxe() || Content.isFullIAP()) {
					subscribeButton.setVisibility(View.VISIBLE);
					subscribeButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							goToSubscribe();
						}
					});
					cloudExpirationTxt.setText(context.getString(R.string.app_unlocked));
					cloudExpirationTxt.setVisibility(View.VISIBLE);
				} else { // Not subscribed
					subscribeButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							goToSubscribe();
						}
					});
					subscribeButton.setVisibility(View.VISIBLE);
					cloudExpirationTxt.setVisibility(View.GONE);
				}
			} else { // Deluxe
				subscribeButton.setVisibility(View.GONE);
				cloudExpirationTxt.setText(context.getString(R.string.deluxe_app_unlocked));
				cloudExpirationTxt.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Reads the Firebase user that is signed in right now. A signed-in user gets the profile panel
	 * and the sign-in button is hidden; with no user, the opposite.
	 */
	private void updateFirebaseInfo() {
		FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

		if (user != null) {
			// User is signed in
			if (user.getPhotoUrl() != null) {
				Uri photoUrl = user.getPhotoUrl();
				// Glide loads the image asynchronously and ties the request to this activity's
				// lifecycle. If there is no photo URL, the view keeps whatever it showed before.
				Glide.with(this)
						.load(photoUrl)
						.into(mUserProfilePicture);
			}

			String email = user.getEmail();
			// TextUtils.isEmpty treats null and "" alike, so both show the placeholder.
			mUserEmail.setText(TextUtils.isEmpty(email) ? "No email" : email);

			String name = user.getDisplayName();
			mUserDisplayName.setText(TextUtils.isEmpty(name) ? "No display name" : name);

			cloudButton.setVisibility(View.GONE);
			mLDJNLayout.setVisibility(View.VISIBLE);
		} else {
			cloudButton.setVisibility(View.VISIBLE);
			mLDJNLayout.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {
		// Runs on first display too, right after onCreate, so every panel is refreshed once with
		// all views in place.
		super.onResume();

		connectionStatusUpdated();
		updateFirebaseInfo();
		updateSubscriptionStatusAndButton();
	}

	/**
	 * Does nothing until the service exists. Otherwise prefs rebuilds its connection list from the
	 * service, and the fragment's adapter is told to redraw.
	 */
	private void connectionStatusUpdated() {
		MBLightService lightService = application.getLightService();
		if(lightService != null) {
			prefs.regenerateConnectionsList(lightService);

			if(connectionsFragment != null) {
				connectionsFragment.getAdapter().notifyDataSetChanged();
			}
		}
	}

	private void doNewConnection() {
		// The dialog passes each row's array position to onClick, so this order must match the
		// index checks below. For example, tapping the third row gives index 2, which opens
		// pairing.
		String[] connectionTypes = {"Philips Hue Bridge", "LIFX Lights", "Nanoleaf Light Panels"};

		// Prompt to select the connection type, then go on to connect
		new AlertDialog.Builder(this, R.style.AlertDialogStyle).setTitle("Add New Connection:")
				.setNegativeButton("Cancel", null).setItems(connectionTypes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dlg, int connectionTypeIndex) {
				if(connectionTypeIndex == 0) {
					startHueSetup();
				} else if(connectionTypeIndex == 1) {
					// This light type has no pairing flow here; its entry opens the
					// troubleshooting screen.
					showLIFXTroubleshooting();
				} else if(connectionTypeIndex == 2) {
					startNanoleafSetup();
				}
			}
		}).create()
				.show();
	}

	private void showLIFXTroubleshooting() {
		final Intent troubleshootingIntent = new Intent(this, LIFXTroubleshootingActivity.class);
		startActivity(troubleshootingIntent);
	}

	private void goToSubscribe() {
		Intent intent = new Intent(this, SubscriptionActivity.class);
		// Passes tab index 2 under the selectedTab key for the subscription screen to read.
		intent.putExtra(getString(R.string.selectedTab), 2);
		startActivity(intent);
	}

	private void goToCloud() {
		// Both the sign-in button and the signed-in layout lead here.
		Intent intent = new Intent(this, PrivacyPolicyActivity.class);
		startActivity(intent);
	}

	/**
	 * Asks for confirmation first; only OK builds the mail. The log file from the app's external
	 * documents folder is shared as a FileProvider content URI, so the receiving mail app can read
	 * it without file-path access. The body adds the device name and Android release.
	 */
	private void sendDebug() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle)
				.setMessage(R.string.emaillogmessage)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						File filelocation = new File(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "lightdjlog.txt");
						Uri path = FileProvider.getUriForFile(SetupActivity.this, "com.lannonia.lightdj.demo.fileprovider", filelocation);
						Intent emailIntent = new Intent(Intent.ACTION_SEND);

// Set the email address and subject
						emailIntent.setType("vnd.android.cursor.dir/email");
						String to[] = {"support@mail.example"};
						emailIntent.putExtra(Intent.EXTRA_EMAIL, to);
						emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Light DJ Android Debug Info");
						emailIntent.putExtra(Intent.EXTRA_STREAM, path);
						emailIntent.putExtra(Intent.EXTRA_TEXT, "----- Light DJ Android Debug Info -----\n" + "Device name: " + DeviceName.getDeviceName() + "\nAndroid version: " + Build.VERSION.RELEASE + "\n");

						// If no app can handle the chooser's intent, the ActivityNotFoundException
						// is turned into a toast instead of a crash.
						try {
							// Send it off to the Activity-Chooser
							startActivity(Intent.createChooser(emailIntent, "Send mail..."));
						} catch (ActivityNotFoundException e) {
							Toast.makeText(SetupActivity.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
						}

					}
				})
				.setIcon(android.R.drawable.ic_dialog_alert);

		builder.show();
	}

	/**
	 * The checks run in order: the troubleshooting-only type first, then any item holding a panel
	 * reference. That item opens the config screen, keyed by MAC address. Everything else is
	 * treated as a bridge and opens the bridge screen with its ID.
	 */
	@Override
	public void connectionItemSelected(ConnectionItem selectedItem) {
		if(selectedItem.isLifxConnection()) {
			showLIFXTroubleshooting();
		} else if(selectedItem.getNanoleafReference() != null) {
			String nanoleafMacAddr = selectedItem.getNanoleafReference().getMacAddr();
			Intent intent = new Intent(this, NanoleafConfigActivity.class);
			intent.putExtra(getString(R.string.requestedNanoleafInfo), nanoleafMacAddr);
			startActivity(intent);
		} else {
			String bridgeID = selectedItem.getHueBridgeID();
			Intent intent = new Intent(this, HueConnectionActivity.class);
			intent.putExtra(getString(R.string.requestedBridgeInfo), bridgeID);
			startActivity(intent);
		}
	}

	private void startHueSetup() {
		// Same screen as editing a bridge, but without the requestedBridgeInfo extra that
		// connectionItemSelected adds.
		final Intent hueIntent = new Intent(this, HueConnectionActivity.class);
		startActivity(hueIntent);
	}

	private void startNanoleafSetup() {
		final Intent nanoleafIntent = new Intent(this, NanoleafPairingActivity.class);
		startActivity(nanoleafIntent);
	}

	/**
	 * The message/rfc822 type limits the chooser to mail-capable apps. The body starts empty.
	 */
	private void emailSupport() {
		Intent emailIntent = new Intent(Intent.ACTION_SEND);

// Set the email address and subject
		emailIntent.setType("message/rfc822");
		String to[] = {"support@mail.example"};
		emailIntent.putExtra(Intent.EXTRA_EMAIL, to);
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Light DJ Android Help");
		emailIntent.putExtra(Intent.EXTRA_TEXT, "");

		try {
			// Send it off to the Activity-Chooser
			startActivity(Intent.createChooser(emailIntent, "Send mail..."));
		} catch (android.content.ActivityNotFoundException ex) {
			Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
		}
	}

	private void goToInstagram() {
		Uri uri = Uri.parse("http://instagram.com/_u/lightdj");
		Intent instagramIntent = new Intent(Intent.ACTION_VIEW, uri);

		// Pinning the package targets the native app. isIntentAvailable then decides whether to
		// use it or fall back to the web profile.
		instagramIntent.setPackage("com.instagram.android");

		if (isIntentAvailable(getApplicationContext(), instagramIntent)) {
			startActivity(instagramIntent);
		} else {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/lightdj")));
		}
	}

	/**
	 * MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, which startActivity
	 * needs for an implicit intent. An empty list gives false.
	 */
	private boolean isIntentAvailable(Context ctx, Intent intent) {
		final PackageManager packageManager = ctx.getPackageManager();
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}

	/**
	 * A plain view intent for the web address, handled by whatever app claims that URL.
	 */
	private static Intent getOpenFacebookIntent(Context context) {
		String facebookUrl = getFacebookPageURL(context);
		return new Intent(Intent.ACTION_VIEW, Uri.parse(facebookUrl));
	}

	public static String getFacebookPageURL(Context context) {
		return FACEBOOK_URL;
	}

	/**
	 * getPackageInfo throws NameNotFoundException when the app is absent. The catch then switches
	 * to the web address, and startActivity runs either way. FLAG_ACTIVITY_NEW_TASK is added only
	 * on the app path.
	 */
	private void goToTwitter() {
		Intent intent = null;
		try {
			// get the Twitter app if possible
			this.getPackageManager().getPackageInfo("com.twitter.android", 0);
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?user_id=2998692847"));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		} catch (Exception e) {
			// no Twitter app, revert to browser
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/lannonia"));
		}
		this.startActivity(intent);
	}

	private void goToFBGroup() {
		// Always opens the web address, with no check for an installed app.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/groups/lightdjusers"));
		startActivity(intent);
	}

	@Override
	protected void onDestroy() {
		// LocalBroadcastManager is a process-wide singleton, so skipping this would keep the
		// receiver and this activity reachable after destruction.
		super.onDestroy();

		// Unregister the connection status receiver
		LocalBroadcastManager.getInstance(this).unregisterReceiver(connectionStatusReceiver);
	}
}
