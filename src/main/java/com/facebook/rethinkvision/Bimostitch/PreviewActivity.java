/*
 * Shows stitched panorama previews one at a time, lets the user page through them and edit each
 * preview's settings, then starts the final stitch for all of them. On a fresh launch it enqueues
 * a preview job with preview_id -1 and save_preview_states true, and the job service reports back
 * through local broadcasts that mProgressReceiver handles. UI work from those broadcasts goes
 * through runWhenReady. While the activity is resumed, that work runs on the UI thread. Otherwise
 * it waits in a list shared with RetainFragment until onResumeFragments drains it. Pressing done
 * on the last preview enqueues one final job per settings entry and finishes the activity.
 */
package com.facebook.rethinkvision.Bimostitch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdView;

import java.util.List;

public class PreviewActivity extends AppCompatActivity implements View.OnClickListener
{

	/**
	 * Stays -1 until the first preview list arrives; update() treats -1 as a new list and builds
	 * one settings entry per preview.
	 */
	private int position = -1;
	private String[] previews = null;
	private String[] image_paths = null;
	/**
	 * Indexed by preview_id, so settings[i].preview_id == i. onActivityResult writes an edited
	 * entry back into the slot named by its own preview_id.
	 */
	private BimostitchSettings[] settings = null;
	static final String PREVIEW_PATHS = "preview_paths";
	static final String POSITION = "POSITION";
	static final String CLEAN_UP = "CLEAN_UP";

	private MultiTouchImageView preview_window;
	private ActionBar action_bar;
	protected Boolean mReady = false;
	/**
	 * Comes from RetainFragment, so callbacks queued while paused survive recreation. If no
	 * fragment is found it stays null, and runWhenReady then drops callbacks that arrive while not
	 * ready.
	 */
	public List<Runnable> mPendingCallbacks = null;
	private final Handler mCallbackHandler = new Handler();
	/**
	 * Cleared once the final jobs are enqueued, so onDestroy does not delete the temp directory
	 * after the work is handed off.
	 */
	protected boolean cleanUp = true;
	protected boolean stitchingFromCamera;

	private Button back_button;
	private Button done_button;

	private ProgressBar horizontal_bar;
	private ProgressBar circular_bar;
	private TextView progress_text;

	/**
	 * Starts true, and only the horizontal-bar branch of a stitch_done report clears it. A job
	 * that showed only the circular spinner leaves Back and Up blocked.
	 */
	private boolean disable_back_button = true;

	private BroadcastReceiver mProgressReceiver = new BroadcastReceiver()
	{

		@Override
		public void onReceive (Context context, Intent intent)
		{
			// Three kinds of broadcast: stitch_done carries the preview paths, stitch_start shows
			// a spinner, and anything else is treated as a progress message.
			if (intent.getBooleanExtra("com.facebook.rethinkvision.Bimostitch.stitch_done", false))
			{
				runWhenReady(new Runnable()
				{
					Intent intent;

					// onReceive's intent parameter is not final, so it is handed to the deferred
					// runnable through this setter, which returns the runnable so it can be passed
					// inline.
					Runnable setIntent (Intent intent)
					{
						this.intent = intent;
						return this;
					}

					@Override
					public void run ()
					{
						// Hides whichever indicator is showing. Only the end of a horizontal-bar
						// job re-enables Back.
						if (circular_bar.getVisibility() == View.VISIBLE)
						{
							circular_bar.setVisibility(View.GONE);
						} else if (horizontal_bar.getVisibility() == View.VISIBLE)
						{
							horizontal_bar.setVisibility(View.GONE);
							progress_text.setVisibility(View.GONE);
							disable_back_button = false;
						}
						Bundle extras = intent.getExtras();
						String[] paths = null;
						if (extras != null)
						{
							paths = extras.getStringArray("progress reports");
						}
						// A report without a paths array means stitching found no match. A toast
						// is shown and the current previews stay.
						if (paths == null)
						{
							PreviewActivity.this.showMessage(getResources().getString(R.string.no_match));
						} else
						{
							// A preview_id of -1 makes update() adopt these paths as the preview
							// list. Any other id only moves to that index in the stored list, and
							// the paths are then used only for the null check.
							update(paths, extras.getInt("preview_id"));
						}
					}
				}.setIntent(intent));
			} else if (intent.getBooleanExtra("com.facebook.rethinkvision.Bimostitch.stitch_start", false))
			{   // start a spinner if stitching just started, unless a stitching job is already showing progress
				if (horizontal_bar.getVisibility() != View.VISIBLE)
				{
					runWhenReady(new Runnable()
					{
						@Override
						public void run ()
						{
							showCircularProgressDialog();
						}
					});
				}
			} else
			{
				// Progress messages are expected as a string array of [percent, text]; see
				// updateProgress.
				Bundle extras = intent.getExtras();
				if (extras != null)
				{
					String [] update = extras.getStringArray("progress message");
					onProgressUpdate(update);
				}
			}
		}
	};

	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (getResources().getBoolean(R.bool.portrait_only))
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		setContentView(R.layout.activity_preview);

		// Banners are personalised outside the EEA. Inside the EEA or when the location is
		// unknown, the choice follows the consent status, and an unknown status loads no banner. A
		// failed consent update also loads none.
		ConsentInformation consentInformation = ConsentInformation.getInstance(this);
		String[] publisherIds = {"pub-0000000000000000"};
		consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
			@Override
			public void onConsentInfoUpdated(ConsentStatus consentStatus) {
				if (ConsentInformation.getInstance(PreviewActivity.this).isRequestLocationInEeaOrUnknown()) {
					if (consentStatus == ConsentStatus.NON_PERSONALIZED) {
						AdView adView = findViewById(R.id.adView);
						AdsManager.requestBannerAds(adView, true);
					} else if (consentStatus == ConsentStatus.PERSONALIZED) {
						AdView adView = findViewById(R.id.adView);
						AdsManager.requestBannerAds(adView, false);
					}
				} else {
					AdView adView = findViewById(R.id.adView);
					AdsManager.requestBannerAds(adView, false);
				}
			}

			@Override
			public void onFailedToUpdateConsentInfo(String s) {

			}
		});

		Intent intent = getIntent();

		preview_window = findViewById(R.id.preview);
		horizontal_bar = findViewById(R.id.preview_progress_bar);
		progress_text = findViewById(R.id.preview_progress_text);
		circular_bar = findViewById(R.id.circular_progressBar);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		action_bar = getSupportActionBar();

		if (action_bar != null)
		{
			action_bar.setDisplayShowTitleEnabled(true);
			action_bar.setDisplayHomeAsUpEnabled(true);
		}

		done_button = findViewById(R.id.doneButton);
		back_button = findViewById(R.id.backButton);

		done_button.setOnClickListener(this);
		back_button.setOnClickListener(this);

		done_button.setVisibility(View.GONE);
		back_button.setVisibility(View.GONE);

		// Registered before the job is enqueued so early reports reach the receiver; unregistered
		// in onDestroy.
		LocalBroadcastManager.getInstance(this).registerReceiver(mProgressReceiver, new IntentFilter("com.facebook.rethinkvision.Bimostitch.action.FOREGROUND_STITCH"));

		// Fresh launch: the extras must be present, since getBoolean is called on them unchecked.
		// preview_id -1 marks the first report as a whole new preview list.
		if (intent != null && savedInstanceState == null)
		{
			Bundle extras = intent.getExtras();
			BimostitchSettings settings = new BimostitchSettings(this);
			stitchingFromCamera = extras.getBoolean("camera_images", false);
			settings.preview_id = -1;
			settings.save_preview_states = true;
			image_paths = extras.getStringArray("SELECTED_IMAGES");
			BimostitchJobService.enqueueWork(this, settings, image_paths, false);
		} else if (savedInstanceState != null)
		{
			image_paths = savedInstanceState.getStringArray("SELECTED_IMAGES");
			previews = savedInstanceState.getStringArray(PREVIEW_PATHS);
			position = savedInstanceState.getInt(POSITION);
			cleanUp = savedInstanceState.getBoolean(CLEAN_UP);
			stitchingFromCamera = savedInstanceState.getBoolean("camera_images");
			settings = (BimostitchSettings[]) savedInstanceState.getSerializable("settings");
			update(previews, position);

		}

		RetainFragment retainFragment = RetainFragment.findOrCreateRetainFragment(this.getSupportFragmentManager());
		if (retainFragment != null)
		{
			mPendingCallbacks = retainFragment.mPendingPreviewCallbacks;
		}

	}

	@Override
	public void onSaveInstanceState (Bundle savedInstanceState)
	{
		// Save the current state of selected images and progress reports so that update() may be called.
		savedInstanceState.putStringArray("SELECTED_IMAGES", image_paths);
		savedInstanceState.putStringArray(PREVIEW_PATHS, previews);
		savedInstanceState.putInt(POSITION, position);
		savedInstanceState.putBoolean(CLEAN_UP, cleanUp);
		savedInstanceState.putBoolean("camera_images", stitchingFromCamera);
		savedInstanceState.putSerializable("settings", settings);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu (Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.preview_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Sends a copy of the current preview's settings to be edited. The edited copy comes back
	 * through onActivityResult.
	 */
	private void startQuickSettingsActivity ()
	{
		if (settings != null)
		{
			Intent intent = new Intent(this, QuickSettingsActivity.class);
			intent.putExtra("settings", settings[position]);
			startActivityForResult(intent, 0);
		} else
		{
			Toast.makeText(this, this.getString(R.string.no_match), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.Settings:
				startQuickSettingsActivity();
				return true;
			case android.R.id.home:
				// Up is consumed but ignored while stitching blocks navigation, matching
				// onBackPressed.
				if (!disable_back_button)
					BimostitchActivity.navigateUpToHome(this);
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onClick (View v)
	{
		// done steps forward and back steps back. For example, at position 2 of 3 previews, done
		// gives pos 3, which is not below 3, so the final stitch starts. Back from 0 gives -1,
		// which is clamped to 0.
		int pos = position;

		if (v == done_button)
			pos++;
		else if (v == back_button)
			pos--;

		if (pos < previews.length)
		{
			update(previews, pos > 0 ? pos : 0);
		} else
		{
			// Every entry is enqueued as a non-preview job. Only the entry whose preview_id is the
			// last index gets the final flag true, so with 3 previews, ids 0 and 1 pass false and
			// id 2 passes true.
			for (BimostitchSettings setting : settings)
			{
				setting.save_preview_states = false;
				setting.stitchingFromCamera = stitchingFromCamera;
				if (setting.preview_id != settings.length - 1)
				{
					BimostitchJobService.enqueueWork(this, setting, image_paths, false);
				}
				else
				{
					BimostitchJobService.enqueueWork(this, setting, image_paths, true);
				}
			}
			cleanUp = false;
			finish();
		}
	}

	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		// QuickSettingsActivity's cancel path finishes without a result intent, so data is null
		// and nothing changes.
		if (data == null)
			return;

		BimostitchSettings settings = (BimostitchSettings) data.getSerializableExtra("settings");
		// The returned copy replaces the entry in its own preview_id slot, and apply() re-runs the
		// preview stitch for that index.
		this.settings[settings.preview_id] = settings;
		apply(settings.preview_id);
	}

	@Override
	public void onDestroy ()
	{
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mProgressReceiver);
		// A recreated activity shows the same previews again, so they stay for it.
		if (cleanUp && !isChangingConfigurations())
		{
			// Delete all thumbnails & images stored in the temporary directory
			BimostitchActivity.clearDir(this, "temp");
		}
		super.onDestroy();
	}

	/**
	 * array_string[0] must parse as an integer progress value and [1] is the label. Reports are
	 * ignored unless the horizontal bar is showing.
	 */
	protected void updateProgress (String... array_string)
	{
		if (horizontal_bar.getVisibility() == View.VISIBLE)
		{
			horizontal_bar.setProgress(Integer.parseInt(array_string[0]));
			progress_text.setText(array_string[1]);
		}
	}

	public void showMessage (String AlertMessage)
	{
		Toast.makeText(this, AlertMessage, Toast.LENGTH_LONG).show();
	}

	public void showCircularProgressDialog ()
	{
		circular_bar.setVisibility(View.VISIBLE);
	}

	@Override
	public void onResumeFragments ()
	{
		super.onResumeFragments();
		mReady = true;

		// Execute any pending callbacks
		if (mPendingCallbacks != null)
		{
			// Counts first so that only the callbacks already queued are drained; each is removed
			// from the front, keeping arrival order.
			int count = mPendingCallbacks.size();
			while (count-- > 0)
				runOnUiThread(mPendingCallbacks.remove(0));
		}
	}

	@Override
	public void onPause ()
	{
		super.onPause();
		// Once paused, runWhenReady queues work instead of touching views.
		mReady = false;
	}

	public void onProgressUpdate (String... strings)
	{
		runWhenReady(new Runnable()
		{
			String[] report;

			// strings is not final, so the report reaches the deferred runnable through this
			// setter.
			Runnable setReport (String[] str)
			{
				report = str;
				return this;
			}

			@Override
			public void run ()
			{
				updateProgress(report);
			}
		}.setReport(strings));

	}

	/**
	 * Runs now when resumed, queues when not. If there is no queue, the work is dropped.
	 */
	public void runWhenReady (Runnable runObj)
	{
		if (mReady)
			runOnUiThread(runObj);
		else if (mPendingCallbacks != null)
			mPendingCallbacks.add(runObj);
	}

	public void apply (int pos)
	{
		// Posted through mCallbackHandler, so the job is enqueued on a later main-loop turn rather
		// than inside onActivityResult. The index is bound through setPos.
		mCallbackHandler.post(new Runnable()
		{
			int position;

			Runnable setPos (int position)
			{
				this.position = position;
				return this;
			}

			@Override
			public void run ()
			{
				BimostitchSettings setting = settings[position];
				// Marks the job as a preview re-stitch so its result comes back as a stitch_done
				// report for this preview_id.
				setting.save_preview_states = true;
				BimostitchJobService.enqueueWork(PreviewActivity.this, setting, image_paths, false);
			}
		}.setPos(pos));
	}

	@Override
	public void onBackPressed()
	{
		if (!disable_back_button)
			super.onBackPressed();
	}

	private void update(String[] paths, int pos)
	{
		if (paths == null)
			return;

		position = pos;
		// -1 signals a new list. It is stored, done is shown, and fresh default settings are built
		// with preview_id i at index i.
		if ( position == -1 )
		{
			position = 0;			// Change position out of the -1
			previews = paths;
			done_button.setVisibility(View.VISIBLE);
			settings = new BimostitchSettings[previews.length];
			for (int i=0;i<previews.length;i++)
			{
				settings[i] = new BimostitchSettings(this);
				settings[i].preview_id = i;
			}
		}
		// Title such as "<preview> 1/3" for position 0 of 3 previews.
		String preview = this.getString(R.string.preview) + " " + (position + 1) + "/" + previews.length;
		action_bar.setTitle(preview);
		// The image file is decoded with requested bounds of 1000 by 1000 and RGB_565 pixels, not
		// at full resolution.
		preview_window.setImageBitmap( BitmapHelper.decodeSampledBitmap(previews[position], 1000, 1000, Bitmap.Config.RGB_565) );

		if ( position == 0 )
			back_button.setVisibility(View.GONE);
		else
			back_button.setVisibility(View.VISIBLE);

	}
}
