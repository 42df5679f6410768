/*
 * Shows one preset for sale, plays its audio preview and sends a purchase request. onCreate loads
 * the preset named by the "preset_position" extra, then initViews and loadPresetInfo fill the
 * screen; both depend on that load having succeeded, because initViews reads the loaded preset.
 * The listen button drives a single MediaPlayer whose prepare callback starts playback and a
 * once-a-second loop that moves the seek bar. The buy button either opens the coin screen or runs
 * a purchase task whose result code is shown in a dialog. A successful or already-made purchase
 * stores the user hash in shared preferences under the preset position key.
 */
package com.dravenex.dubstepdrumpadsguru;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dravenex.dubstepdrumpadsguru.tasks.PresetPurchaseTask;
import com.dravenex.dubstepdrumpadsguru.presets.Preset;
import com.dravenex.dubstepdrumpadsguru.presets.PresetLoader;
import com.dravenex.dubstepdrumpadsguru.util.AppUtils;
import com.dravenex.dubstepdrumpadsguru.util.ConnectionDetector;
import com.dravenex.dubstepdrumpadsguru.menu.MenuActivity;

import java.io.File;
import java.util.concurrent.ExecutionException;

public class PurchasePreset extends Activity implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, View.OnClickListener, View.OnTouchListener {

	/**
	 * Copied from the loader in initViews and null until then; loadPresetInfo reads it.
	 */
	Preset preset;
	PresetLoader presetLoader;
	/**
	 * Also used as the shared-preferences key that marks this preset as owned.
	 */
	private String presetPosition;

	private ImageView logoImage;
	private TextView nameText;
	private TextView descriptionText;
	private TextView tagsText;
	private TextView coinsText;
	private Button listenButton;
	private Button buyButton;
	private Button backButton;
	private MediaPlayer mediaPlayer;
	/**
	 * Preview length in milliseconds, set in onPrepared and used to convert between playback
	 * position and the bar's percentage scale.
	 */
	private int duration;
	private Dialog dialog;
	private SharedPreferences preferences;
	private ConnectionDetector connectionDetector;
	private String purchaseResult;
	private Intent presetsIntent;
	/**
	 * Holds "nohash" when no user hash is stored; the buy button then opens the coin screen
	 * instead of sending a purchase.
	 */
	private String userHash;
	private boolean presetDownloadable;

	private String previewUrl;
	private String logoFileName;
	private SeekBar seekBar;
	private final Handler handler = new Handler();

	// Shows the result of a purchase request in a dialog
	private void showPurchaseResult(String purchaseResult) {
		AlertDialog.Builder buyBuilder = new AlertDialog.Builder(PurchasePreset.this, AlertDialog.THEME_HOLO_DARK);
		// The dialog can't be cancelled, so Continue, which goes to the menu, is the only way out.
		buyBuilder.setCancelable(false);
		LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.dialog_purchase_completed, null);
		buyBuilder.setView(layout);
		TextView message = (TextView) layout.findViewById(R.id.textViewDialogPurchaseCompletedMessage);
		Button continueButton = (Button) layout.findViewById(R.id.buttonDialogPurchaseCompletedContinue);
		// This text stays for any result other than "1", "-2" or "-3".
		String resultText = "Error. Please contact us.";
		if (purchaseResult.equals("1")) {
			resultText = getString(R.string.buy_preset_succcess);
			// A success and an "already bought" result both mark ownership by mapping the preset
			// position to the user hash; commit writes it at once.
			preferences.edit().putString(presetPosition, userHash).commit();
		} else if (purchaseResult.equals("-2")) {
			resultText = getString(R.string.buy_preset_not_enough_coins);
		} else if (purchaseResult.equals("-3")) {
			resultText = getString(R.string.buy_preset_preset_already_bought);
			preferences.edit().putString(presetPosition, userHash).commit();
		}
		message.setText(resultText);
		continueButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				startActivity(presetsIntent);
			}
		});
		dialog = buyBuilder.create();
		// The layout is set after create so that the dialog spans the full screen width.
		dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		dialog.show();
	}

	/**
	 * Finds the views, reads the stored login hash and coin count, and creates the player with
	 * this activity as its buffering, completion and prepared listener. Call it only after
	 * presetLoader.load has succeeded, because it copies loadedPreset.
	 */
	void initViews() {
		listenButton = findViewById(R.id.purchase_preset_listen);
		buyButton = findViewById(R.id.purchase_preset_buy);
		backButton = findViewById(R.id.purchase_preset_back);
		logoImage = findViewById(R.id.purchase_preset_logo);

		listenButton.setOnClickListener(this);
		buyButton.setOnClickListener(this);

		coinsText = findViewById(R.id.text_coins);
		nameText = findViewById(R.id.purchase_preset_name);
		descriptionText = findViewById(R.id.purchase_preset_description);
		tagsText = findViewById(R.id.purchase_preset_tags);

		seekBar = findViewById(R.id.purchase_preset_seekBar);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		userHash = preferences.getString("userhash", "nohash");
		if (userHash.equals("nohash")) {
			buyButton.setText(getString(R.string.purchase_preset_login_buy));
		}
		coinsText.setText(preferences.getString("coin_amount", "0"));
		seekBar.setMax(99);
		seekBar.setOnTouchListener(this);
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnBufferingUpdateListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnPreparedListener(this);
		presetsIntent = new Intent(this, MenuActivity.class);
		connectionDetector = new ConnectionDetector(this);
		preset = presetLoader.loadedPreset;
	}

	/**
	 * Needs the preset set by initViews. The logo comes from a file in the app's external
	 * presetLogos folder; if that file is missing, the bundled default logo is used, and any
	 * exception while decoding is printed and leaves the logo unset.
	 */
	void loadPresetInfo() {
		nameText.setText(preset.getName().toUpperCase());
		descriptionText.setText(preset.getDescription());
		tagsText.setText(preset.getTags());
		// The preview URL is the fixed listenPreview path plus the preset's preview file name,
		// passed through AppUtils.serverUrl.
		previewUrl = AppUtils.serverUrl("http://presets.example/resources/pads_app/listenPreview/" + preset.getPreviewFile());
		logoFileName = preset.getLogoFileName();

		Log.d("Purchase", logoFileName);

		String rootFolder = getExternalFilesDir(null).toString() + "/" + "presetLogos" + "/";
		Log.d("Purchase", rootFolder);
		Bitmap bmp = null;

		try {
			File img = new File(rootFolder + logoFileName);
			if (img.exists()) {
				bmp = BitmapFactory.decodeFile(rootFolder + logoFileName);
			} else {
				bmp = BitmapFactory.decodeResource(getResources(),R.drawable.default_preset_logo);
			}
			logoImage.setImageBitmap(bmp);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_purchase_preset);

		// Position of the selected preset, passed by the caller
		Intent i = getIntent();
		presetPosition = i.getStringExtra("preset_position");

		presetLoader = new PresetLoader();
		presetDownloadable = i.getBooleanExtra("isPresetDownloadable", true);

		// When load returns false, no views, player or click handlers are set up, so the screen
		// shows only its bare layout.
		if (presetLoader.load(presetPosition, this)) {
			initViews();
			loadPresetInfo();
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_purchase_preset, menu);
		return true;
	}

	public void backToPresetsMenu(View view) {
		startActivity(new Intent(this, MenuActivity.class));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		// percent tells how much of the stream has buffered and is shown as the bar's secondary
		// progress.
		seekBar.setSecondaryProgress(percent);

	}

	@Override
	public void onClick(View v) {
		if (v == listenButton) {
			// Both buttons check the connection first and only show a toast when offline.
			if (connectionDetector.isConnected()) {
				if (!mediaPlayer.isPlaying()) {
					// The preview streams again from its start; onPrepared starts it.
					try {
						mediaPlayer.reset();
						mediaPlayer.setDataSource(previewUrl);
						mediaPlayer.prepareAsync();
					} catch (Exception e) {
						e.printStackTrace();
					}
					// The label changes to stop at once, before preparation finishes and playback
					// begins.
					listenButton.setText(R.string.purchase_preset_stop);
				} else {
					// A stopped player can't be started again directly; the next press resets it
					// and prepares it anew.
					mediaPlayer.stop();
					listenButton.setText(R.string.purchase_preset_listen);
				}
			} else
				Toast.makeText(this, R.string.connection_detector_no_internet, Toast.LENGTH_SHORT).show();
		}
		if (v == buyButton) {
			if (connectionDetector.isConnected()) {
				if (userHash.equals("nohash"))
					startActivity(new Intent(this, BuyCoinsActivity.class));
				else {

					try {
						// get() waits for the task to finish, so the dialog is built only after
						// the result string has arrived.
						purchaseResult = new PresetPurchaseTask(this, userHash, presetPosition).execute().get();
					} catch (InterruptedException e) {
						e.printStackTrace();
					} catch (ExecutionException e) {
						e.printStackTrace();
					}
					showPurchaseResult(purchaseResult);
				}
			} else
				Toast.makeText(this, R.string.connection_detector_no_internet, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Saved here because both the progress loop and seeking divide by it.
		duration = mediaPlayer.getDuration();
		mediaPlayer.start();
		updateProgress();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		listenButton.setText(R.string.purchase_preset_listen);

	}

	private void updateProgress() {
		// Example: at 93,750 ms of a 187,500 ms preview the ratio is 0.5, so progress becomes 50.
		seekBar.setProgress((int) (((float) mediaPlayer.getCurrentPosition() / duration) * 100));

		// Posts itself again every second while playing; once playback stops or completes, no new
		// update is posted and the loop ends.
		if (mediaPlayer.isPlaying()) {
			Runnable nextUpdate = new Runnable() {
				@Override
				public void run() {
					updateProgress();
				}
			};
			handler.postDelayed(nextUpdate, 1000);
		}
	}

	@Override
	public void onDestroy() {
		// Drops any pending progress update before the player is released, so no queued update
		// runs against it.
		handler.removeCallbacksAndMessages(null);
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
		super.onDestroy();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (v.getId() == R.id.purchase_preset_seekBar) {
			// The bar takes the touch first, so its progress is the touched one.
			v.onTouchEvent(event);
			if (mediaPlayer.isPlaying()) {
				SeekBar sb = (SeekBar) v;
				// The division comes first: for a 187,500 ms preview, 187500 / 100 = 1875, so
				// touching progress 50 seeks to 93,750 ms.
				int newPosition = (duration / 100) * sb.getProgress();
				mediaPlayer.seekTo(newPosition);
			}
			// Returns true to consume the touch, since the bar has already handled it.
			return true;
		}
		return false;
	}

}
