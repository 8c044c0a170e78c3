/*
 * Shows one intro image in a fragment and lets the user leave the intro from it. newInstance sets
 * the image resource id directly on the instance. onSaveInstanceState writes the id under
 * "IntroFragment:Content" and onCreate reads it back, so the image survives recreation. Leaving
 * the intro records the tutorial as shown, starts ExpandedActivity and finishes the host activity.
 * The "not now" button does this on every page that inflates. Tapping the image does it only on
 * the lightbox5 page.
 */
package com.jallevex.apptray.dev.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.apptap.appfinder.tracfone.R;
import com.jallevex.apptray.dev.activity.ExpandedActivity;
import com.jallevex.apptray.dev.helpers.AppPreferences;

/**
 * A fragment to show the intro page to the user.
 *
 */
public final class IntroFragment extends Fragment {
	private final static String TAG = "IntroFragment";
	
	/**
	 * Held only in this field, not in fragment arguments, so it outlives recreation only through
	 * the saved-state bundle.
	 */
	private int imageResId;

	/**
	 * Creates the fragment.
	 * @param imageResId which resource to show.
	 * @return a fragment with the desired image.
	 */
	public static IntroFragment newInstance(int imageResId) {
		IntroFragment f = new IntroFragment();
		f.imageResId = imageResId;
		return f;
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			// The key check keeps the id from newInstance when there is no saved state or the key
			// is absent.
			if (savedInstanceState != null && savedInstanceState.containsKey("IntroFragment:Content")) {
				imageResId = savedInstanceState.getInt("IntroFragment:Content");
			}
		} catch (Exception ignored) {
		}
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		try {
			View result = inflater.inflate(R.layout.intro_page, null);
			// The image view is found with an id from the support preference library's R class,
			// not from this app's R.
			ImageView imageView = (ImageView) result.findViewById(android.support.v7.preference.R.id.image);
			imageView.setImageResource(imageResId);

			// Only the lightbox5 page makes the image tappable, so no other page can finish the
			// intro by tapping its image.
			if (imageResId == R.drawable.lightbox5) {
				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public final void onClick(View v) {
						// Passes the default shared preferences to setTutorialShown before
						// launching. finish() then removes the intro activity, so Back from
						// ExpandedActivity does not return here.
						AppPreferences.setTutorialShown(PreferenceManager.getDefaultSharedPreferences(getActivity()));
						Intent expandActivity = new Intent(getActivity(), ExpandedActivity.class);
						getActivity().startActivity(expandActivity);
						getActivity().finish();
					}
				});
			}

			result.findViewById(R.id.not_now_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View v) {
					AppPreferences.setTutorialShown(PreferenceManager.getDefaultSharedPreferences(getActivity()));
					Intent expandActivity = new Intent(getActivity(), ExpandedActivity.class);
					getActivity().startActivity(expandActivity);
					getActivity().finish();
				}
			});
	
			return result;
		} catch (Exception ignored) {
		}
		// Reached when inflation or a view lookup throws; the fragment then has no view.
		return null;
	}

	@Override
	public final void onSaveInstanceState(Bundle outState) {
		try {
			super.onSaveInstanceState(outState);
			outState.putInt("IntroFragment:Content", imageResId);
		} catch (Exception ignored) {
		}
	}
}
