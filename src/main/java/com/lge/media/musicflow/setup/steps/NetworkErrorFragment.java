/*
 * Shows why a speaker search failed and offers three ways on: search again, cancel, or open a
 * connection guide. The three flags travel as arguments and are read back in onCreate, so they
 * survive recreation. The fail text and the title depend instead on the shared
 * selectedProductType. Cancel and the back key both set result code 810 and finish the activity.
 */
package com.lge.media.musicflow.setup.steps;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lge.media.musicflow.MediaBaseActivity;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.setup.steps.dialog.ConnectionGuideDialog;
import com.lge.media.musicflow.util.DeviceUtils;

/**
 * Error step shown after a speaker search times out. The newInstance flags decide how many times
 * Search again calls fm.popBackStack() and which help guide opens.
 */
public class NetworkErrorFragment extends BaseSetupFragment {
    public static final String TAG5 = "f";

    /**
     * All three flags default to false, and they stay false when the fragment has no arguments.
     */
    private boolean isNewWireless = false;
    private boolean isAddingNew = false;
    private boolean changeApGuide = false;

    public static NetworkErrorFragment newInstance(boolean isNewWireless, boolean isAddingNew, boolean changeApGuide) {
        NetworkErrorFragment fragment = new NetworkErrorFragment();

        Bundle bundle = new Bundle();
        bundle.putBoolean("is_new_wireless", isNewWireless);
        bundle.putBoolean("is_adding_new", isAddingNew);
        bundle.putBoolean("change_ap_guide", changeApGuide);
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Only the back release is handled; returning true keeps the default back behaviour from also
     * running.
     */
    private boolean handleKey(View view, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            mActivityReference.get().setResult(810);
            mActivityReference.get().finish();
            return true;
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            isNewWireless = bundle.getBoolean("is_new_wireless");
            isAddingNew = bundle.getBoolean("is_adding_new");
            changeApGuide = bundle.getBoolean("change_ap_guide");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_network_error, container, false);

        view.findViewById(R.id.search_again_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = mActivityReference.get().getSupportFragmentManager();
                int popCnt;
                // Pop count from the two flags: neither set gives 2, isNewWireless alone gives 4,
                // changeApGuide alone gives 3, and both give 5. Each popBackStack call queues one
                // pop, so the fragment manager unwinds that many entries.
                if (isNewWireless) {
                    popCnt = 4;
                } else {
                    popCnt = 2;
                }

                if (changeApGuide) {
                    popCnt = popCnt + 1;
                }
                for (int i = 0; i < popCnt; i++) { // pop backs
                    fm.popBackStack();
                }

            }
        });
        // Cancel ends the whole setup activity with result code 810 rather than going back a step.
        view.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivityReference.get().setResult(810);
                mActivityReference.get().finish();
            }
        });

        view.findViewById(R.id.setup_help_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity check covers clicks that arrive after the fragment is detached.
                if (getActivity() != null) {
                    // connectionType 1 opens guide 0. connectionType 2 opens guide 2 when adding a
                    // new speaker and guide 1 otherwise. Any other value opens no dialog.
                    int connectionType = BaseSetupFragment.selectedProductType.connectionType;
                    ConnectionGuideDialog dialog;
                    if (connectionType != 1) {
                        if (connectionType != 2) {
                            dialog = null;
                        } else if (isAddingNew) {
                            dialog = ConnectionGuideDialog.newInstance(2);
                        } else {
                            dialog = ConnectionGuideDialog.newInstance(1);
                        }
                    } else {
                        dialog = ConnectionGuideDialog.newInstance(0);
                    }
                    if (dialog != null) {
                        dialog.show(getActivity().getSupportFragmentManager(), "");
                    }

                }
            }
        });

        TextView failText = ((TextView) view.findViewById(R.id.fail_text));
        // Product types without a case keep whatever text the layout already holds.
        switch (selectedProductType) {
            case BRIDGE:
                failText.setText(getString(R.string.setup_no_speaker_bridge));
                break;
            case SMARTAUDIO:
                failText.setText(getString(R.string.setup_no_speaker_smartaudio));
                break;
            case SOUNDBAR:
                failText.setText(getString(R.string.setup_no_speaker_soundbar));
                break;
            case PORTABLE:
                failText.setText(getString(R.string.setup_no_speaker_portable));
                break;
            default:
                break;
        }

        TextView title = (TextView) view.findViewById(android.R.id.title);
        // connectionType 1 gets the wired title and every other value gets the wireless one, so a
        // type with no help guide still shows the wireless title.
        int resId = selectedProductType.connectionType == 1 ? R.string.setup_wired_connection_title : R.string.setup_wireless_connection_title;
        title.setText(resId);

        view.setFocusableInTouchMode(true);
        view.requestFocus();
        // The back release gets the same handling as Cancel.
        view.setOnKeyListener((v, keyCode, event) -> handleKey(v, keyCode, event));

        DeviceUtils.setHidden(view.findViewById(R.id.layout_network_error_whole));

        setAccessibilityFocus(title);
        return view;
    }
}
