/*
 * Product type picker. It builds one SetupStepItem per SpeakerType with the first one checked, and
 * shows them in a list whose rows act as a single radio group over the shared products list. Next
 * copies the checked type into the static selectedProductType. If an unregistered route already
 * exists, it goes straight to a connecting screen; otherwise the next step depends on the product
 * type. onStart runs the same check, so this screen is skipped when an unregistered speaker is
 * already visible. The arguments flag addingNewSpeaker changes what Prev does and is passed on to
 * the following steps.
 */
package com.lge.media.musicflow.setup.steps;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lge.media.musicflow.R;
import com.lge.media.musicflow.route.MusicFlowRoute;

import java.util.ArrayList;
import java.util.Collection;

public class ProductSelectFragment extends BaseSetupFragment {

    /**
     * Built in onCreateView and shared by the adapter and the click handlers, so one list holds
     * the checked state that both use.
     */
    public ArrayList<SetupStepItem> products;
    /**
     * Read from the arguments in onCreateView; it stays false when no arguments were given.
     */
    boolean addingNewSpeaker;

    public static ProductSelectFragment newInstance() {
        return new ProductSelectFragment();
    }

    /**
     * True if any registered route has network type 0. The BRIDGE branch uses this to skip the
     * bridge instructions.
     */
    public boolean hasConnectedBridge() {
        boolean hasBridge = false;
        Collection<MusicFlowRoute> routes = getMediaRouteMap().values();
        for (MusicFlowRoute route : routes) {
            if (route.isRegistered() && route.getNetworkType() == 0) {
                hasBridge = true;
                break;
            }
        }

        return hasBridge;
    }

    /**
     * Uses the same mapping as BaseSetupFragment.onRouteAdded, but reports whether it navigated.
     * Route types other than -1, 0, 1 and 2 also return false.
     */
    protected boolean proceedToNextStep() {
        int routeState = getRouteState();

        switch (routeState) {
            case -1:
                // no unregistered route found, keep waiting
                return false;
            case 0:
                showConnecting();
                return true;
            case 1:
            case 2:
                showConnectingWithNewSpeaker();
                return true;
        }

        return false;
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Bundle args = this.getArguments();
        if (args != null) {
            addingNewSpeaker = args.getBoolean("arg_adding_a_new_speaker");
        }

        View v = inflater.inflate(R.layout.fragment_setup_select_product, container, false);
        ((TextView) v.findViewById(android.R.id.title)).setText(R.string.setup_select_product);
        ((TextView) v.findViewById(android.R.id.title)).setContentDescription(getString(
                R.string.setup_select_product)+", "+getString(
                R.string.label_title)+"1");
        Button btnLeft = ((Button) v.findViewById(android.R.id.button1));
        btnLeft.setText(R.string.setup_prev);
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When adding a new speaker, Prev cancels the whole activity with RESULT_CANCELED
                // instead of going back one step.
                if (addingNewSpeaker) {
                    mActivityReference.get().setResult(Activity.RESULT_CANCELED);
                    mActivityReference.get().finish();
                } else {
                    mActivityReference.get().onBackPressed();
                }
            }
        });

        Button btnRight = ((Button) v.findViewById(android.R.id.button2));
        btnRight.setText(R.string.setup_next);
        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Takes the first checked item. If none is checked, selectedProductType keeps its
                // previous value.
                for (SetupStepItem item : products) {
                    if (item.checked) {
                        selectedProductType = item.speakerType;
                        break;
                    }
                }

                // The product type decides the next screen only when no unregistered route is
                // waiting.
                if (!proceedToNextStep()) {
                    BaseSetupFragment nextFragment = null;
                    SetupIndex index = null;
                    switch (selectedProductType) {
                        case SOUNDBAR:
                        case SMARTAUDIO:
                            nextFragment = SelectConnectionModeFragment.newInstance();
                            index = SetupIndex.CONNECTION_MODE;
                            if (addingNewSpeaker) {
                                Bundle args = new Bundle();
                                args.putBoolean("arg_adding_a_new_speaker", true);
                                nextFragment.setArguments(args);
                            }
                            break;
                        case PORTABLE:
                            // A portable speaker added as a new speaker goes to the add-product
                            // description with the flag set; otherwise it goes to the first
                            // portable instruction screen.
                            if (addingNewSpeaker) {
                                nextFragment = AddProductDescriptionFragment.newInstance();
                                index = SetupIndex.ADD_PRODUCT;
                                Bundle args = new Bundle();
                                args.putBoolean("arg_adding_a_new_speaker", true);
                                nextFragment.setArguments(args);
                            } else {
                                nextFragment = SetupPortableDescriptionFragment.newInstance();
                                index = SetupIndex.PORTABLE_1;
                            }
                            break;
                        case BRIDGE:
                            // if there's an existing bridge connected, continue to the
                            // connection mode; otherwise go to bridge connection instructions
                            if (hasConnectedBridge()) {
                                nextFragment = SelectConnectionModeFragment.newInstance();
                                index = SetupIndex.CONNECTION_MODE;
                                if (addingNewSpeaker) {
                                    Bundle args = new Bundle();
                                    args.putBoolean("arg_adding_a_new_speaker", true);
                                    nextFragment.setArguments(args);
                                }
                            } else {
                                nextFragment = BridgeDescriptionFragment.newInstance2();
                                index = SetupIndex.BRIDGE;
                            }
                            break;
                        default:
                            break;
                    }

                    // The default branch leaves nextFragment null, so the click does nothing.
                    if (nextFragment != null) {
                        replaceFragment(nextFragment, getString(index.stringResId));
                    }
                }
            }
        });

        products = new ArrayList<>();
        for (SpeakerType type : SpeakerType.values()) {
            products.add(new SetupStepItem(type));
        }

        // The first SpeakerType constant is preselected, which matches the SMARTAUDIO default only
        // if SMARTAUDIO is declared first.
        products.get(0).setChecked(true);

        ListView productListView = (ListView) v.findViewById(android.R.id.list);

        ProductListAdapter adapter = new ProductListAdapter(getActivity());
        productListView.setAdapter(adapter);
        // Lets the list take part in nested scrolling with its scrolling parent.
        android.support.v4.view.ViewCompat.setNestedScrollingEnabled(productListView, true);

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

        // This runs after super.onStart has registered the route listener. An unregistered route
        // that already exists is handled here at once, since it will not trigger onRouteAdded
        // again.
        proceedToNextStep();
    }

    private class ProductListAdapter extends ArrayAdapter<SetupStepItem> {

        public ProductListAdapter(Context context) {
            super(context, R.layout.item_product_list, products);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // Rows may reuse convertView, so every property that depends on the item is set again
            // below.
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View view;
            if (convertView == null) {
                view = inflater.inflate(R.layout.item_product_list, null);
            } else {
                view = convertView;
            }

            final SpeakerType type = getItem(position).speakerType;

            LinearLayout selectSpeakerLayout = (LinearLayout) view.findViewById(R.id.select_speaker_layout);
            RadioButton radioButton = (RadioButton) view.findViewById(R.id.radio_button);
            ImageView speakerImage = (ImageView) view.findViewById(R.id.speaker_image);
            TextView speakerName = (TextView) view.findViewById(R.id.speaker_name);

            radioButton.setChecked(getItem(position).checked);

            selectSpeakerLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Unchecking every item before checking the tapped one keeps exactly one item
                    // checked. For example, tapping row 2 unchecks row 0, and notifyDataSetChanged
                    // then redraws every row's radio, icon and color.
                    for (SetupStepItem item : products) {
                        item.setChecked(false);
                    }

                    products.get(position).setChecked(true);
                    ProductListAdapter.this.notifyDataSetChanged();
                }
            });

            speakerImage.setImageResource(products.get(position).checked ? type.selectedIcon : type.normalIcon);
            speakerName.setText(type.titleRes);
            // The color follows the radio state set above, which mirrors the item's checked flag.
            speakerName.setTextColor(android.support.v4.content.ContextCompat.getColor(getContext(), radioButton.isChecked() ? R.color.setup_highlight_text_color : R.color.setup_text_color));

            return view;
        }
    }
}
