/*
 * Shows the preset catalogue as a list in three views (all, downloaded and favorite) and takes a
 * tapped preset through download and opening. onCreate reads presets from PresetLoader, reverses
 * them for display, and builds three PresetAdapters from parallel lists plus a position list that
 * maps each row back to an index in presets. A row click resolves that index. It then shows the
 * open dialog for a preset already unpacked, or the download dialog otherwise. A finished download
 * unzips, marks the preset downloaded and moves on to the open dialog, which hands off to the host
 * through OnPresetItemClickListener.
 */
package com.dravenex.dubstepdrumpadsguru.menu;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapter.PresetAdapter;

import app.sync.PresetsTask;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import com.dravenex.dubstepdrumpadsguru.R;
import com.dravenex.dubstepdrumpadsguru.presets.Preset;
import com.dravenex.dubstepdrumpadsguru.presets.PresetLoader;
import com.dravenex.dubstepdrumpadsguru.util.AppUtils;
import com.dravenex.dubstepdrumpadsguru.util.UnzipTask;

import com.downloader.Error;
import com.downloader.OnCancelListener;
import com.downloader.OnDownloadListener;
import com.downloader.OnPauseListener;
import com.downloader.OnProgressListener;
import com.downloader.OnStartOrResumeListener;
import com.downloader.PRDownloader;
import com.downloader.Progress;

import java.io.File;
import java.util.ArrayList;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnPresetItemClickListener}
 * interface.
 */
public class PresetListFragment extends Fragment implements PresetAdapter.OnItemClickListener{
	/**
	 * Host activity, set in onAttach and cleared in onDetach.
	 */
	private OnPresetItemClickListener listener;
	private PresetAdapter allAdapter;
	private PresetAdapter downloadedAdapter;
	private PresetAdapter favoriteAdapter;
	private RecyclerView recyclerView;

	/**
	 * Root of the app's external files directory with a trailing slash. Downloads, unzipped
	 * folders and the sample-file check all build on it.
	 */
	private String basePath;

	Button downloadFilterButton;
	Button favoriteFilterButton;

	/**
	 * Preset chosen by the last row click. The dialogs, the download callbacks and the favorite
	 * toggle all read it, so a later click changes what pending callbacks see.
	 */
	Preset selectedPreset;
    MaterialDialog progressDialog;

	private PresetLoader presetLoader;
	/**
	 * Index of the last preset; row j of the all list shows preset lastIndex - j.
	 */
	private int lastIndex;
	private ArrayList<Preset> presets;
	/**
	 * Each position list runs parallel to its adapter's rows and holds indices into presets.
	 * onPresetRowClick picks the list that matches the current filterMode.
	 */
	private ArrayList<Integer> allPositions = new ArrayList<>();
	private ArrayList<Integer> downloadedPositions = new ArrayList<>();
	private ArrayList<Integer> favoritePositions = new ArrayList<>();
	private Context context;
	private SharedPreferences prefs;
	private String userHash;

	/**
	 * Current list view. It starts at FILTER_ALL, which matches the adapter set in onCreateView.
	 */
	private int filterMode = 0;
	private final int FILTER_ALL = 0;
	private final int FILTER_DOWNLOADED = 1;
	private final int FILTER_FAVORITE = 2;

	public static PresetListFragment newInstance() {
		PresetListFragment fragment = new PresetListFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Implemented by the host. In MenuActivity, openTutorial chooses TutorialActivity over
	 * MainActivity, and presetDownloadable carries the preset's purchased flag.
	 */
	public interface OnPresetItemClickListener {
		void onPresetItemClick(int position, boolean openTutorial, boolean presetDownloadable);
	}

	public PresetListFragment() {
	}

	/**
	 * Opens the video by its id with whatever app handles the short YouTube link.
	 */
	private void openYoutube(String id) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse("https://youtu.be/" + id));
		startActivity(i);
	}

	/**
	 * Determinate 0 to 100 bar that cannot be cancelled or dismissed automatically, so only the
	 * download callbacks close it.
	 */
	private void showDownloadProgress() {
        progressDialog = new MaterialDialog.Builder(context)
                .widgetColorRes(R.color.accent_yellow)
                .backgroundColorRes(R.color.colorPrimary)
                .title(selectedPreset.getKey())
                .progress(false, 100)
                .contentColorRes(R.color.text_description)
                .content(R.string.dialog_download_preset_prompt_downloading)
                .autoDismiss(false)
                .cancelable(false)
                .build();

        progressDialog.show();
    }

	private void showExistingPresetDialog(final int position) {
		// A completed download can call this after detach, when context is null, and then nothing
		// is shown.
		if (context == null) {
			return;
		}
		// Computed once when the dialog is built and passed on with either button.
		final boolean isPresetDownloadable = selectedPreset.getPurchased().equals("1");

		final MaterialDialog dialog = new MaterialDialog.Builder(context)
				.widgetColorRes(R.color.accent_yellow)
				.backgroundColorRes(R.color.colorPrimary)
				.customView(R.layout.dialog_open_existing_preset, false)
				.title(selectedPreset.getKey())
				.positiveText(R.string.dialog_preset_with_tutor_open)
				.negativeText(R.string.dialog_preset_with_tutor_tutorial)
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
						listener.onPresetItemClick(position, false, isPresetDownloadable);
					}
				})
				.onNegative(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
						listener.onPresetItemClick(position, true, isPresetDownloadable);
					}
				})
				.build();

		final View view = dialog.getCustomView();
		final Button favoriteButton = view.findViewById(R.id.button_open_preset_favorite);
		final ImageView imageView = view.findViewById(R.id.image_view_existing_youtube_preview);
		final TextView textView = view.findViewById(R.id.text_view_existing_tag);

		// Favorite state is kept in prefs as 1 or 0 under "Favorite_" plus the preset key, and the
		// button shows it when the dialog opens.
		if (prefs.getInt("Favorite_" + selectedPreset.getKey(), 0) == 1) {
			favoriteButton.setBackgroundResource(R.drawable.icon_filter_favorite_active);
		}

		favoriteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap flips the stored flag. The favorite list built in onCreate is not
				// rebuilt here, so it shows the change only when the fragment is created again.
				if (prefs.getInt("Favorite_" + selectedPreset.getKey(), 0) == 0) {
					favoriteButton.setBackgroundResource(R.drawable.icon_filter_favorite_active);
					prefs.edit().putInt("Favorite_" + selectedPreset.getKey(), 1).apply();
				} else {
					favoriteButton.setBackgroundResource(R.drawable.icon_filter_favorite_default);
					prefs.edit().putInt("Favorite_" + selectedPreset.getKey(), 0).apply();
				}
			}
		});

		// A thumbnail is loaded only for a real video id; otherwise the image view collapses to
		// zero height.
		if (selectedPreset.getYoutubeId() != null &&
			!(selectedPreset.getYoutubeId().equals("https://youtube.com"))) {
			String url = AppUtils.serverUrl("https://i.ytimg.com/vi/" + selectedPreset.getYoutubeId() + "/hqdefault.jpg");
			// Uses the application context for Glide and turns disk caching off, so each dialog
			// fetches the thumbnail again. A failed load shows the default thumbnail.
			Glide.with(context.getApplicationContext())
					.load(url)
					.placeholder(R.drawable.thumbnail_default)
					.diskCacheStrategy(DiskCacheStrategy.NONE)
					.error(R.drawable.thumbnail_default)
					.into(imageView);
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openYoutube(selectedPreset.getYoutubeId());
				}
			});
		} else {
			imageView.getLayoutParams().height = 0;
		}

		if (selectedPreset.getTag() != null) {
			textView.setText(selectedPreset.getTag());
		}
		dialog.show();
	}

	/**
	 * Offers to download a preset that is not yet present. Yes starts the download and then the
	 * progress dialog, and cancel only closes this dialog.
	 */
	private void showNewPresetDialog(final int position) {
		if (context == null) {
			return;
		}

		final MaterialDialog dialog = new MaterialDialog.Builder(context)
				.widgetColorRes(R.color.accent_yellow)
				.backgroundColorRes(R.color.colorPrimary)
				.customView(R.layout.dialog_open_new_preset, false)

				.title(selectedPreset.getKey())
				.positiveText(R.string.dialog_download_preset_prompt_yes)
				.negativeText(R.string.dialog_cancel)
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
						// The zip is named after the preset's file name and saved under basePath,
						// which is where onDownloadComplete unzips it from.
						downloadPreset(AppUtils.serverUrl("https://content.example/resources/presets/" + selectedPreset.getFileName() + ".zip"),
								selectedPreset.getFileName() + ".zip", position);
						// The progress listener updates this dialog through the progressDialog
						// field.
						showDownloadProgress();

					}
				})
				.onNegative(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
					}
				})
					.build();

		View view = dialog.getCustomView();
		ImageView imageView = view.findViewById(R.id.image_view_new_youtube_preview);
		TextView textView = view.findViewById(R.id.text_view_new_tag);

		if (selectedPreset.getYoutubeId() != null &&
			!(selectedPreset.getYoutubeId().equals("https://youtube.com"))) {
			String url = AppUtils.serverUrl("https://i.ytimg.com/vi/" + selectedPreset.getYoutubeId() + "/hqdefault.jpg");
			Glide.with(context.getApplicationContext())
					.load(url)
					.placeholder(R.drawable.thumbnail_default)
					.diskCacheStrategy(DiskCacheStrategy.NONE)
					.error(R.drawable.thumbnail_default)
					.into(imageView);
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openYoutube(selectedPreset.getYoutubeId());
				}
			});
		} else {
			imageView.getLayoutParams().height = 0;
		}

		if (selectedPreset.getTag() != null) {
			textView.setText(selectedPreset.getTag());
		}
		dialog.show();
	}

	/**
	 * Must run before presets are read in onCreate, because it creates presetLoader and sets
	 * prefs, userHash and basePath. PresetsTask starts only when a userhash pref exists, since
	 * "nohash" is the default for a missing one.
	 */
	void loadPresets() {
		presetLoader = new PresetLoader();
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		userHash = prefs.getString("userhash", "nohash");
		basePath = context.getExternalFilesDir(null).toString() + "/";
		if (!userHash.equals("nohash")) {
			new PresetsTask(context, userHash).execute();
		}
	}

	/**
	 * Swaps the RecyclerView between the three prebuilt adapters and updates the two filter icons.
	 * It needs the views from onCreateView.
	 */
	private void applyFilter(int filterMode) {
		this.filterMode = filterMode;
		switch (filterMode) {
		case FILTER_ALL:
			downloadFilterButton.setBackgroundResource(R.drawable.icon_filter_downloaded_default);
			favoriteFilterButton.setBackgroundResource(R.drawable.icon_filter_favorite_default);
			recyclerView.setAdapter(allAdapter);
			recyclerView.invalidate();
			break;
		case FILTER_DOWNLOADED:
			downloadFilterButton.setBackgroundResource(R.drawable.icon_filter_downloaded_active);
			favoriteFilterButton.setBackgroundResource(R.drawable.icon_filter_favorite_default);
			recyclerView.setAdapter(downloadedAdapter);
			recyclerView.invalidate();
			break;
		case FILTER_FAVORITE:
			favoriteFilterButton.setBackgroundResource(R.drawable.icon_filter_favorite_active);
			downloadFilterButton.setBackgroundResource(R.drawable.icon_filter_downloaded_default);
			recyclerView.setAdapter(favoriteAdapter);
			recyclerView.invalidate();
			break;
		}
	}

	/**
	 * Downloads into basePath. Progress feeds the dialog, success unzips and opens the preset, and
	 * failure closes the dialog and shows a no-connection toast.
	 */
	private void downloadPreset(String url, final String fileName, final int position) {
		PRDownloader.download(url, basePath + "/", fileName)
			.build()
			.setOnStartOrResumeListener(new OnStartOrResumeListener() {
				@Override
				public void onStartOrResume() {
				}
			})
			.setOnPauseListener(new OnPauseListener() {
				@Override
				public void onPause() {
				}
			})
			.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel() {
				}
			})
			.setOnProgressListener(new OnProgressListener() {
				@Override
				public void onProgress(Progress progress) {
					// Multiplying as long keeps large byte counts from overflowing int. For
					// example, 512 of 2048 bytes gives 51200 / 2048 = 25 percent.
					final int progressPercent = (int) (progress.currentBytes * 100L / progress.totalBytes);
					if (progressDialog != null) {
						progressDialog.setProgress(progressPercent);
					}
				}
			})
			.start(new OnDownloadListener() {
				@Override
				public void onDownloadComplete() {
					// Unpacks the zip into basePath, where onPresetRowClick looks for the preset's
					// sample file.
					new UnzipTask(basePath + fileName, basePath).unzip();
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					// Marks the preset downloaded with "1" under its key, the same flag that
					// onCreate and onPresetRowClick read.
					prefs.edit().putString(selectedPreset.getKey(), "1").apply();
					// Goes straight to the open dialog for the same position.
					showExistingPresetDialog(position);
				}

				@Override
				public void onError(Error error) {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					if (context != null) {
						Toast.makeText(context, R.string.connection_detector_no_internet, Toast.LENGTH_SHORT).show();
					}
				}
			});
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.context = context;
        if (context instanceof OnPresetItemClickListener) {
            listener = (OnPresetItemClickListener) context;
        } else {
			throw new RuntimeException(context.toString()
                    + " must implement onPresetItemClickListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		loadPresets();
		// loadPresets must run first, because it creates presetLoader and sets prefs and basePath
		// used below.
		presets = presetLoader.load(getContext());
		// An empty preset list gives lastIndex -1 and leaves all three lists empty.
		lastIndex = presets.size() - 1;

		int size = presets.size();

		ArrayList<String> allKeys = new ArrayList<>();
		ArrayList<String> allTags = new ArrayList<>();
		ArrayList<String> allSubtitles = new ArrayList<>();
		ArrayList<String> allImages = new ArrayList<>();
		ArrayList<String> downloadedKeys = new ArrayList<>();
		ArrayList<String> downloadedTags = new ArrayList<>();
		ArrayList<String> downloadedSubtitles = new ArrayList<>();
		ArrayList<String> downloadedImages = new ArrayList<>();
		ArrayList<String> favoriteKeys = new ArrayList<>();
		ArrayList<String> favoriteTags = new ArrayList<>();
		ArrayList<String> favoriteSubtitles = new ArrayList<>();
		ArrayList<String> favoriteImages = new ArrayList<>();

		// Presets are listed in reverse order, newest first
		for (int i = 0; i < size; i++) {
			// For example, with five presets, rows 0 to 4 show presets 4, 3, 2, 1 and 0.
			allKeys.add(presets.get(size - i - 1).getKey());
			allTags.add(presets.get(size - i - 1).getTag());
			allSubtitles.add(presets.get(size - i - 1).getSubtitle());
			allImages.add(presets.get(size - i - 1).getImage());
		}

		// Walks the display rows and copies each row whose download or favorite flag is set.
		// lastIndex - j turns row j back into an index in presets, so with lastIndex 4, downloaded
		// rows 1 and 3 give downloadedPositions [3, 1].
		for (int j = 0; j < allKeys.size(); j++) {
			if (prefs.getString(allKeys.get(j), "0").equals("1")) {
				downloadedPositions.add(lastIndex - j);
				downloadedKeys.add(allKeys.get(j));
				downloadedTags.add(allTags.get(j));
				downloadedSubtitles.add(allSubtitles.get(j));
				downloadedImages.add(allImages.get(j));
			}
			if (prefs.getInt("Favorite_" + allKeys.get(j), 0) == 1) {
				favoritePositions.add(lastIndex - j);
				favoriteKeys.add(allKeys.get(j));
				favoriteTags.add(allTags.get(j));
				favoriteSubtitles.add(allSubtitles.get(j));
				favoriteImages.add(allImages.get(j));
			}
		}

		// For example, lastIndex 4 gives [4, 3, 2, 1, 0], one entry per row of the all list.
		allPositions = new ArrayList<>();
		for (int k = 0; k < allKeys.size(); k++) {
			allPositions.add(lastIndex - k);
		}

		// Each adapter takes its lists in the same row order, and the position lists passed here
		// are the ones onPresetRowClick reads.
		allAdapter = new PresetAdapter(getContext(), allKeys, allTags, allImages, allSubtitles, allPositions);
		downloadedAdapter = new PresetAdapter(getContext(), downloadedKeys, downloadedTags, downloadedImages, downloadedSubtitles, downloadedPositions);
		favoriteAdapter = new PresetAdapter(getContext(), favoriteKeys, favoriteTags, favoriteImages, favoriteSubtitles, favoritePositions);
    }

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_preset_list, container, false);

		downloadFilterButton = view.findViewById(R.id.button_filter_download);
		favoriteFilterButton = view.findViewById(R.id.button_filter_favorite);
		downloadFilterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				applyFilter(filterMode == FILTER_DOWNLOADED ? FILTER_ALL : FILTER_DOWNLOADED);
			}
		});
		favoriteFilterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				applyFilter(filterMode == FILTER_FAVORITE ? FILTER_ALL : FILTER_FAVORITE);
			}
		});

		recyclerView = view.findViewById(R.id.recycler_view_presets);
		recyclerView.setHasFixedSize(true);

		RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
		recyclerView.setLayoutManager(layoutManager);

		// Starts on the all list. The fragment receives row clicks from all three adapters, so
		// clicks keep working after a filter switch.
		recyclerView.setAdapter(allAdapter);
		allAdapter.setOnItemClickListener(this);
		downloadedAdapter.setOnItemClickListener(this);
		favoriteAdapter.setOnItemClickListener(this);
		return view;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
		// A download that completes later then opens no dialog for the screen that has gone.
		context = null;
	}

	@Override
	public void onPresetRowClick(int position) {
		int presetPosition = 0;

		switch (filterMode) {
		case FILTER_ALL:
			presetPosition = allPositions.get(position);
			break;
		case FILTER_DOWNLOADED:
			presetPosition = downloadedPositions.get(position);
			break;
		case FILTER_FAVORITE:
			presetPosition = favoritePositions.get(position);
			break;
		}

		selectedPreset = presets.get(presetPosition);

		// A preset counts as present only if its downloaded flag is "1" and this _12.wav sample
		// exists. Otherwise the download dialog is shown again, even after an earlier download.
		File lastPadSample = new File(basePath + selectedPreset.getFileName() + "/" + selectedPreset.getFileName() + "_12.wav");

		if (prefs.getString(selectedPreset.getKey(), "0").equals("1") && lastPadSample.exists()) {
			showExistingPresetDialog(presetPosition);
		} else {
			showNewPresetDialog(presetPosition);
		}
	}
}
