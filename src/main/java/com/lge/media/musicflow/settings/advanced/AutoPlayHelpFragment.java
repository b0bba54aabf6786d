/*
 * Plays a looping animated guide for automatic music play by toggling the visibility of stacked
 * guide images. onCreateView looks up the images and applies the first frame. onStart starts
 * GuideAnimationHandler, which picks the next of five steps, calls showStep on the fragment and
 * reschedules itself with that step's delay. onStop removes pending messages, so no step runs
 * while the fragment is stopped. After step 0, each step changes only the images it touches, so
 * the steps rely on running in order from step 0.
 */
package com.lge.media.musicflow.settings.advanced;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lge.media.musicflow.R;
import com.lge.media.musicflow.settings.BaseSettingsFragment;

import java.lang.ref.WeakReference;

public class AutoPlayHelpFragment extends BaseSettingsFragment {

	private static final String TAG = AutoPlayHelpFragment.class.getSimpleName();

    private ImageView guideImage11 = null;
	private ImageView guideImage12 = null;
	private ImageView guideImage31 = null;
	private ImageView guideImage32 = null;
	private ImageView guideImage21 = null;
	private ImageView guideImage22 = null;
	private ImageView guideImage41 = null;
	private ImageView guideImage42 = null;
	private ImageView guideImage43 = null;
	private ImageView guideImage44 = null;
	private ImageView guideImage55 = null;

    private GuideAnimationHandler animationHandler = new GuideAnimationHandler(this);

    /**
     * Dispatches a step index from the handler; indices outside 0 to 4 do nothing, though the
     * handler's modulo keeps them in range.
     */
    private void showStep(int idx) {
        switch (idx) {
            case 0:
                showStep0();
                break;
            case 1:
                showStep1();
                break;
            case 2:
                showStep2();
                break;
            case 3:
                showStep3();
                break;
            case 4:
                showStep4();
                break;
        }
    }

    /**
     * Holds the fragment through a WeakReference so queued messages do not keep it alive; a
     * message that arrives after the fragment is gone is dropped and not rescheduled.
     */
    private static class GuideAnimationHandler extends Handler {

        private WeakReference<AutoPlayHelpFragment> fragmentRef;
        private int frameIndex = 0;

        /**
         * Delay in milliseconds after showing each step, indexed by step; one full cycle takes
         * 700+400+300+300+750 = 2450 ms.
         */
        private int[] frameDelays = {
                700, 400, 300, 300, 750
        };

        public GuideAnimationHandler(AutoPlayHelpFragment fragment) {
            fragmentRef = new WeakReference<AutoPlayHelpFragment>(fragment);
        }

        public void start() {
            // Resetting the index makes every start begin with step 0, which restores each image
            // to the starting frame.
            frameIndex = 0;
            sendEmptyMessage(2);
        }

        public void stop() {
            // Passing null removes all pending messages, which ends the self-rescheduling chain.
            removeCallbacksAndMessages(null);
        }

        @Override
        public void handleMessage(Message msg) {
            AutoPlayHelpFragment fragment = fragmentRef.get();
            if (fragment == null) return;
            switch (msg.what) {
                case 2:
                    // Example: with frameIndex 7, idx is 7 % 5 = 2, so step 2 is shown and the
                    // next message follows after 300 ms.
                    int idx = frameIndex++ % frameDelays.length;
                    fragment.showStep(idx);
                    sendEmptyMessageDelayed(2, frameDelays[idx]);
                    break;
            }
        }
    }

	public static AutoPlayHelpFragment newInstance() {
		
		return new AutoPlayHelpFragment();
	}
	
	public AutoPlayHelpFragment() {
		
	}
	
	/**
	 * Show step 0
	 */
	private void showStep0() {
		
		// Restores the starting frame: only images 31 and 41 stay visible, which undoes what steps
		// 1 to 4 changed.
		guideImage31.setVisibility(View.VISIBLE);
		guideImage32.setVisibility(View.INVISIBLE);
		
		guideImage21.setVisibility(View.INVISIBLE);
		guideImage22.setVisibility(View.INVISIBLE);
		
		guideImage41.setVisibility(View.VISIBLE);
		guideImage42.setVisibility(View.INVISIBLE);
		guideImage43.setVisibility(View.INVISIBLE);
		guideImage44.setVisibility(View.INVISIBLE);
		
		guideImage55.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Show step 1
	 */
	private void showStep1() {

		// Builds on step 0 by swapping image 31 for 32 and revealing 21.
		guideImage31.setVisibility(View.INVISIBLE);
		guideImage32.setVisibility(View.VISIBLE);
		guideImage21.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Show step 2
	 */
	private void showStep2() {
		
		guideImage21.setVisibility(View.INVISIBLE);
		guideImage22.setVisibility(View.VISIBLE);
		
		guideImage41.setVisibility(View.INVISIBLE);
		guideImage42.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Show step 3
	 */
	private void showStep3() {

		// Repeats step 2's setting of images 21 and 22, then swaps 42 for 43.
		guideImage21.setVisibility(View.INVISIBLE);
		guideImage22.setVisibility(View.VISIBLE);
		
		guideImage42.setVisibility(View.INVISIBLE);
		guideImage43.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Show step 4
	 */
	private void showStep4() {

		// Final frame; the following step 0 hides 44 and 55 again.
		guideImage43.setVisibility(View.INVISIBLE);
		guideImage44.setVisibility(View.VISIBLE);
		
		guideImage55.setVisibility(View.VISIBLE);
	}

	@Override
	protected String getTitle() {
	    return getString(R.string.auto_music_play);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_auto_play_help,container,false);

		/**
		 * Initialize guide images.
		 */
		guideImage11 = (ImageView)view.findViewById(R.id.guide_img_11);
		guideImage12 = (ImageView)view.findViewById(R.id.guide_img_12);
	
		guideImage31 = (ImageView)view.findViewById(R.id.guide_img_31);
		guideImage32 = (ImageView)view.findViewById(R.id.guide_img_32);
	
		guideImage21 = (ImageView)view.findViewById(R.id.guide_img_21);
		guideImage22 = (ImageView)view.findViewById(R.id.guide_img_22);
	
		guideImage41 = (ImageView)view.findViewById(R.id.guide_img_41);
		guideImage42 = (ImageView)view.findViewById(R.id.guide_img_42);
		guideImage43 = (ImageView)view.findViewById(R.id.guide_img_43);
		guideImage44 = (ImageView)view.findViewById(R.id.guide_img_44);
	
		guideImage55 = (ImageView)view.findViewById(R.id.guide_img_55);
		// Applies the first frame before the handler starts, so the images are already in their
		// starting state when the view first appears.
		showStep0();
		
		setActionBarTitle(getString(R.string.auto_music_play));

		View title = view.findViewById(R.id.how_to_use_title);
		// The heading's spoken description joins the usage title and the title label with a comma,
		// followed by "2".
		title.setContentDescription(getString(R.string.auto_music_play_usage_title)
				+ ", " + getString(R.string.label_title) + "2");

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
        // Started here and stopped in onStop, so the animation runs only while the fragment is
        // started.
        animationHandler.start();
	}

	@Override
	public void onStop() {
		super.onStop();
        animationHandler.stop();
	}
}
