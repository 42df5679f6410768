/*
 * Hosts a five-page menu: a ViewPager of fragments kept in step with a bottom navigation bar, and
 * preset launching gated by one interstitial ad. onCreate sets up the views and starts the ad
 * load. The first preset click after a load shows the ad and parks the click's arguments in
 * fields, and the ad's dismissal callback replays onPresetItemClick to start TutorialActivity or
 * MainActivity. Back presses and the back button show a loaded ad first and go to MainActivity
 * when it closes, or at once when none is loaded.
 */
package com.dravenex.dubstepdrumpadsguru.menu;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dravenex.dubstepdrumpadsguru.R;
import com.dravenex.dubstepdrumpadsguru.main.MainActivity;
import com.dravenex.dubstepdrumpadsguru.tutorials.TutorialActivity;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import fragments.CustomPresetsFragment;
import fragments.RecordsFragment;
import fragments.SettingsFragment;
import fragments.TutorialsFragment;

public class MenuActivity extends AppCompatActivity implements PresetListFragment.OnPresetItemClickListener {
	public MenuActivity(){
		super();
	}

	/**
	 * Maps pager index to page: 0 presets, 1 records, 2 custom presets, 3 tutorials, 4 settings.
	 * navigationListener and onPageSelected use the same indices, so all three must change
	 * together.
	 */
	public class MenuPagerAdapter extends FragmentPagerAdapter {
		public MenuPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			switch (position) {
				case 0:
					// Each new fragment is also kept in the activity's field. The pager calls
					// getItem only when it must create a page, so these fields stay null for pages
					// it has not created.
					fragment = presetListFragment = PresetListFragment.newInstance();
                    break;
				case 1:
					fragment = recordsFragment = RecordsFragment.newInstance();
					break;
				case 2:
					fragment = customPresetsFragment = CustomPresetsFragment.newInstance();
					break;
				case 3:
					fragment = tutorialsFragment = TutorialsFragment.newInstance();
					break;
				case 4:
					fragment = settingsFragment = SettingsFragment.newInstance();
					break;
			}
			return fragment;
		}

		@Override
		public int getCount() {
			// Must match the number of cases in getItem, since any index past 4 makes getItem
			// return null.
			return 5;
		}
	}

	private InterstitialAd interstitialAd;

	/**
	 * Turns a tapped tab into a pager move. Returning true marks the tab as selected, while
	 * returning false for an unknown id leaves the selection unchanged.
	 */
	private BottomNavigationView.OnNavigationItemSelectedListener navigationListener =
			new BottomNavigationView.OnNavigationItemSelectedListener() {
				@Override
				public boolean onNavigationItemSelected(@NonNull MenuItem item) {
					switch (item.getItemId()) {
                        case R.id.navigation_presets:
                            viewPager.setCurrentItem(0);
                            return true;
                        case R.id.navigation_records:
                            viewPager.setCurrentItem(1);
                            return true;
                        case R.id.navigation_custom_presets:
                            viewPager.setCurrentItem(2);
                            return true;
                        case R.id.navigation_tutorials:
                            viewPager.setCurrentItem(3);
                            return true;
                        case R.id.navigation_settings:
                            viewPager.setCurrentItem(4);
                            return true;
                        default:
                            return false;
                    }
				}
			};
	private BottomNavigationView bottomNavigation;
	/**
	 * These three fields hold the arguments of the click that triggered the ad, so the dismissal
	 * callback can replay it.
	 */
	private boolean presetDownloadable;
	private boolean openTutorial;
	/**
	 * The ad is loaded only in onCreate and this flag is never reset, so preset clicks show at
	 * most one ad per activity instance.
	 */
	private boolean adShown = false;
	private int presetPosition = 33;

	private ViewPager viewPager;
	private MenuPagerAdapter pagerAdapter;

	private PresetListFragment presetListFragment;
	private RecordsFragment recordsFragment;
	private CustomPresetsFragment customPresetsFragment;
	private TutorialsFragment tutorialsFragment;
	private SettingsFragment settingsFragment;

    private void initPlaceholder() {
    }

    @Override
	public void onPresetItemClick(int presetPosition, boolean openTutorial, boolean presetDownloadable) {
		this.presetPosition = presetPosition;
		this.openTutorial = openTutorial;
		this.presetDownloadable = presetDownloadable;

		// The first click shows the ad; the preset is opened once the ad is dismissed
		if (interstitialAd != null && !adShown) {
			interstitialAd.show(MenuActivity.this);
			// Set right after show so that onAdDismissedFullScreenContent replays this click
			// instead of going to MainActivity.
			adShown = true;
		} else {
			Intent intent;

			// TutorialActivity receives the position as an int under two keys, while MainActivity
			// receives it as a String, so each receiver must read the matching type. For example,
			// position 7 is sent as int 7 to the tutorial and as "7" to MainActivity.
			if (openTutorial) {
				intent = new Intent(MenuActivity.this, TutorialActivity.class);
				intent.putExtra("preset_position", presetPosition);
				intent.putExtra("tutorial_preset_position", presetPosition);
			} else {
				intent = new Intent(MenuActivity.this, MainActivity.class);
				intent.putExtra("preset_position", Integer.toString(presetPosition));
			}

			intent.putExtra("isPresetDownloadable", presetDownloadable);
			startActivity(intent);
		}
	}

	/**
	 * Requests one interstitial. The ad object is held only from load until dismissal, and a
	 * failed load leaves it null, so each gated path starts its activity directly.
	 */
	void loadInterstitialAd(){
		AdRequest adRequest = new AdRequest.Builder().build();
		InterstitialAd.load(this,"ca-app-pub-0000000000000000/0000000000", adRequest,
			new InterstitialAdLoadCallback() {
				@Override
				public void onAdLoaded(@NonNull InterstitialAd ad) {
					interstitialAd = ad;
					interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
						@Override
						public void onAdDismissedFullScreenContent() {
							// Cleared before the replay so that onPresetItemClick takes its else
							// branch and starts the activity instead of showing the ad again.
							interstitialAd = null;
							if (adShown) {
								onPresetItemClick(presetPosition, openTutorial, presetDownloadable);
							} else {
								Intent intent = new Intent(MenuActivity.this, MainActivity.class);
								startActivity(intent);
							}
						}

						@Override
						public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
							// When showing fails, the press goes on as after a dismissed ad.
							interstitialAd = null;
							onAdDismissedFullScreenContent();
						}

						@Override
						public void onAdShowedFullScreenContent() {
						}

						@Override
						public void onAdImpression() {
						}

						@Override
						public void onAdClicked() {
						}

					});
				}

				@Override
				public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
					interstitialAd = null;
				}
			});
	}

	/**
	 * Takes the same path as onBackPressed. A loaded ad is shown and its dismissal starts
	 * MainActivity; without an ad, MainActivity starts at once.
	 */
	public void goBack() {
		if (interstitialAd != null) {
			interstitialAd.show(MenuActivity.this);
		} else {
			Intent intent = new Intent(MenuActivity.this, MainActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Must run after setContentView, because it looks up the navigation bar, the pager and the
	 * back button in activity_menu.
	 */
	void setupViews() {
		bottomNavigation = findViewById(R.id.navigation);
		bottomNavigation.setOnNavigationItemSelectedListener(navigationListener);
		pagerAdapter = new MenuPagerAdapter(getSupportFragmentManager());
		viewPager = findViewById(R.id.container);
		viewPager.setAdapter(pagerAdapter);

		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// Keeps the bottom bar in step when the user swipes, using the same index mapping
				// as MenuPagerAdapter.
				switch (position) {
				case 0:
					bottomNavigation.setSelectedItemId(R.id.navigation_presets);
					break;
				case 1:
					bottomNavigation.setSelectedItemId(R.id.navigation_records);
					break;
				case 2:
					bottomNavigation.setSelectedItemId(R.id.navigation_custom_presets);
					break;
				case 3:
					bottomNavigation.setSelectedItemId(R.id.navigation_tutorials);
					break;
				case 4:
					bottomNavigation.setSelectedItemId(R.id.navigation_settings);
					break;
                default:
                    break;
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

        Button backButton = findViewById(R.id.menu_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
	}

	@Override
	public void onBackPressed() {
		// Does not call super, so the default back action never runs. Leaving goes to
		// MainActivity, either at once or after the ad closes.
		if (interstitialAd != null) {
			interstitialAd.show(MenuActivity.this);
		} else {
			Intent intent = new Intent(MenuActivity.this, MainActivity.class);
			startActivity(intent);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menu);
        initPlaceholder();
		// Until the load callback fires, interstitialAd is null and preset clicks open presets
		// directly.
		setupViews();
        loadInterstitialAd();
	}

    @Override
	protected void onResume() {
        super.onResume();
	}
}
