/*
 * Drives the wireless setup step that hands the home Wi‑Fi SSID and password to a speaker and then
 * waits for it to reappear on the home network. In the first phase, a route reported at the
 * speaker's setup address triggers a product info request; if the speaker answers OK and is not
 * yet registered, a ShareHomeInfoRequest carries wifiSsid and wifiPassword to it. Once that reply
 * arrives, connectStep switches to the home phase, and later routes go to the inherited search
 * handling only while the phone's current SSID is contained in wifiSsid. A 120‑step countdown from
 * the parent search drives the progress bar, and a timeout replaces this screen with an error or
 * AP‑change guide.
 */
package com.lge.media.musicflow.setup.steps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lge.media.musicflow.MediaBaseActivity;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.route.AsyncSocketManager;
import com.lge.media.musicflow.route.MediaRouteService;
import com.lge.media.musicflow.route.MusicFlowRoute;
import com.lge.media.musicflow.route.model.DefaultResponse;
import com.lge.media.musicflow.route.model.MultiroomResponse;
import com.lge.media.musicflow.route.model.ProductInfoRequest;
import com.lge.media.musicflow.route.model.ProductInfoResponse;
import com.lge.media.musicflow.route.model.ShareHomeInfoRequest;
import com.lge.media.musicflow.util.DeviceUtils;

import java.net.InetSocketAddress;
import java.util.Map;

public class ConnectSpeakerFragment2 extends SpeakerSearchFragment implements MediaRouteService.RouteListener {
    /**
     * Log tag used by the Log.e calls in this class.
     */
    public static final String TAG6 = "h";
    /**
     * The speaker's address on its own setup AP (192.168.5.100, or the setting setup.softap.address), where the
     * first phase looks for it.
     */
    private final String speakerHost = System.getProperty("setup.softap.address", "192.168.5.100");
    /**
     * Every route event is compared against this host and port with equals, so only a route
     * reporting exactly this address and port 9741 counts as the speaker on its setup AP.
     */
    private final InetSocketAddress speakerAddress = new InetSocketAddress(speakerHost, 9741);
    /**
     * Starts in CONNECT_TO_SPEAKER; only the share‑home reply handler moves it to CONNECT_TO_HOME,
     * and nothing here moves it back.
     */
    private ConnectStep connectStep = ConnectStep.CONNECT_TO_SPEAKER;
    private ImageView productImage;
    private TextView statusText2;
    private ProgressBar progressBar;

    /**
     * Saves ssid under key_Ssid and password under key_password; onCreate reads both back.
     */
    public static ConnectSpeakerFragment2 newInstance(String ssid, String password) {
        ConnectSpeakerFragment2 fragment = new ConnectSpeakerFragment2();
        Bundle bundle = new Bundle();
        bundle.putString("key_Ssid", ssid);
        bundle.putString("key_password", password);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Sets the product picture and the "searching" text for the selected product type; for any
     * other type the layout's defaults are left as they are.
     */
    private void updateSearchingView() {
        TextView textView;
        String searchingText;
        switch (this.selectedProductType) {
            case SMARTAUDIO:
                this.productImage.setImageResource(R.drawable.wiz_connect_product_01);
                textView = this.statusText2;
                searchingText = getString(R.string.setup_searching_speaker, getString(R.string.setup_smart_audio));
                break;
            case SOUNDBAR:
                this.productImage.setImageResource(R.drawable.wiz_connect_product_01_soundbar);
                textView = this.statusText2;
                searchingText = getString(R.string.setup_searching_speaker, getString(R.string.setup_sound_bar));
                break;
            case PORTABLE:
                this.productImage.setImageResource(R.drawable.wiz_connect_product_01_portable);
                textView = this.statusText2;
                searchingText = getString(R.string.setup_searching_speaker, getString(R.string.setup_portable));
                break;
            default:
                return;
        }
        textView.setText(searchingText);
    }

    /**
     * Swaps to the second‑stage picture once the speaker has accepted the home network info; other
     * product types keep the current picture.
     */
    private void updateSetupImage() {
        ImageView imageView;
        int imageResId;
        switch (this.selectedProductType) {
            case SMARTAUDIO:
                imageView = this.productImage;
                imageResId = R.drawable.wiz_connect_product_02;
                break;
            case SOUNDBAR:
                imageView = this.productImage;
                imageResId = R.drawable.wiz_connect_product_02_soundbar;
                break;
            case PORTABLE:
                imageView = this.productImage;
                imageResId = R.drawable.wiz_connect_product_02_portable;
                break;
            default:
                return;
        }
        imageView.setImageResource(imageResId);
    }

    // Asks the speaker for its product info and, if it is not registered yet, shares the home network info with it.
    private void requestProductInfo() {
        // Two nested callbacks chain the requests: the product info reply decides whether the
        // share‑home request is sent at all.
        AsyncSocketManager.ResponseCallback productInfoCallback = new AsyncSocketManager.ResponseCallback() {
            public void handleProductInfo(ProductInfoResponse productInfoResponse) {
                // A failed reply or an already registered speaker ends the chain here with
                // connectStep unchanged, so a later route at the speaker address sends the product
                // info request again.
                if (productInfoResponse.isResultOk() && !productInfoResponse.isRegistered()) {
                    AsyncSocketManager.ResponseCallback shareHomeCallback = new AsyncSocketManager.ResponseCallback() {
                        public void handleDefaultResponse(final DefaultResponse defaultResponse) {
                            // The reply handler posts to the main looper so the step change, image
                            // update and toast all run on the UI thread, whichever thread delivers
                            // the response.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                public void run() {
                                    // The step moves to the home phase whether or not the reply
                                    // was OK, so the speaker address no longer triggers product
                                    // info requests after this point.
                                    ConnectSpeakerFragment2.this.connectStep = ConnectStep.CONNECT_TO_HOME;
                                    if (defaultResponse.isResultOk()) {
                                        ConnectSpeakerFragment2.this.updateSetupImage();
                                        return;
                                    }
                                    // On a non‑OK reply the user only sees a retry toast; the
                                    // search keeps running in the home phase.
                                    MediaBaseActivity mediaBaseActivity = ConnectSpeakerFragment2.this.mActivityReference.get();
                                    Toast.makeText(mediaBaseActivity.getApplicationContext(), R.string.setup_try_again, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }

                        @Override
                        public void onMessageReceived(MultiroomResponse multiroomResponse) {
                            handleDefaultResponse((DefaultResponse) multiroomResponse);
                        }
                    };
                    // The callback is stored in pendingRequests under the speaker address before
                    // the send, so the entry is in place before any reply can arrive.
                    ConnectSpeakerFragment2.this.pendingRequests.put(ConnectSpeakerFragment2.this.speakerAddress, shareHomeCallback);
                    AsyncSocketManager.getInstance().sendWithCallback(ConnectSpeakerFragment2.this.speakerAddress, new ShareHomeInfoRequest(ConnectSpeakerFragment2.this.wifiSsid, ConnectSpeakerFragment2.this.wifiPassword), shareHomeCallback);
                }
            }

            @Override
            public void onMessageReceived(MultiroomResponse multiroomResponse) {
                handleProductInfo((ProductInfoResponse) multiroomResponse);
            }
        };
        this.pendingRequests.put(this.speakerAddress, productInfoCallback);
        // The request carries false and this phone's unique id from MediaBaseActivity.
        AsyncSocketManager.getInstance().sendWithCallback(this.speakerAddress, new ProductInfoRequest(false, MediaBaseActivity.getDeviceUniqueId()), productInfoCallback);
    }

    @Override
    public void addUnregisteredSpeaker(Map<InetSocketAddress, AsyncSocketManager.ResponseCallback<?>> map, MusicFlowRoute musicFlowRoute) {
        Log.e(TAG6, "addUnregisteredSpeaker()");
        if (this.speakerAddress.equals(musicFlowRoute.getSocketAddress()) && this.connectStep == ConnectStep.CONNECT_TO_SPEAKER) {
            requestProductInfo();
        } else if (TextUtils.isEmpty(this.wifiSsid)) {
        } else {
            // In the home phase the route reaches the parent only when wifiSsid contains the
            // current SSID, e.g. wifiSsid "HomeNet" and current SSID "HomeNet"; an empty wifiSsid
            // skips every route that is not the speaker's setup address.
            if (this.wifiSsid.contains(getCurrentSsid()) && this.connectStep == ConnectStep.CONNECT_TO_HOME) {
                super.addUnregisteredSpeaker(map, musicFlowRoute);
            }
        }
    }

    @Override
    public void onSearchTimeout() {
        Log.e(TAG6, "showFailureView()");
        // Picks the failure screen from the current network: still on a network whose SSID
        // contains wifiSsid gives the network error screen, while no SSID or any other network
        // gives the guide to change AP for wifiSsid.
        String currentSsid = getCurrentSsid();
        replaceFragment(!TextUtils.isEmpty(currentSsid) && currentSsid.contains(this.wifiSsid) ? NetworkErrorFragment.newInstance(true, false, false) : ChangeApGuideFragment.newInstance(this.wifiSsid), getString(SetupIndex.CONNECTION_FAIL.stringResId));
    }

    @Override
    public void onSearchTick() {
        // The bar's maximum is 120, so a countdown of 90 shows 30 of 120 filled.
        this.progressBar.setProgress(120 - this.countdown);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A fresh start resets the search timer; a restored instance stops it instead, since
        // onCreate has already replaced this screen with the failure screen.
        if (savedInstanceState == null) {
            resetTimer();
        } else {
            stopTimer();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            this.wifiSsid = arguments.getString("key_Ssid");
            this.wifiPassword = arguments.getString("key_password");
        }
        // A recreated fragment does not resume the handshake; it goes straight to the connection
        // failure screen.
        if (savedInstanceState != null) {
            replaceFragment(NetworkErrorFragment.newInstance(true, false, false), getString(SetupIndex.CONNECTION_FAIL.stringResId));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_setup_wireless_connect_speaker, container, false);
        ((TextView) rootView.findViewById(android.R.id.title)).setText(R.string.setup_wireless_connection_title);
        ((TextView) rootView.findViewById(android.R.id.title)).setContentDescription(getString(R.string.setup_wireless_connection_title) + ", " + getString(R.string.label_title) + "1");
        this.statusText2 = (TextView) rootView.findViewById(android.R.id.text1);
        this.productImage = (ImageView) rootView.findViewById(android.R.id.icon);
        this.progressBar = (ProgressBar) rootView.findViewById(R.id.progress_horizontal);
        this.progressBar.setVisibility(View.VISIBLE);
        // Matches the 120 used in onSearchTick, so the bar fills as the countdown approaches zero.
        this.progressBar.setMax(120);
        updateSearchingView();
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        // Consume the back key release so the search cannot be left with it.
        rootView.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // The down event is left unconsumed.
                return keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_UP;
            }
        });
        DeviceUtils.setHidden(rootView.findViewById(R.id.root_layout));
        // Accessibility focus goes to the status text that updateSearchingView fills in.
        setAccessibilityFocus(rootView.findViewById(android.R.id.text1));
        return rootView;
    }

    @Override
    public void onRouteAdded(MusicFlowRoute musicFlowRoute) {
        Log.e(TAG6, "onRouteAdded()");
        // Same routing as addUnregisteredSpeaker, applied to routes the media route service adds.
        if (this.speakerAddress.equals(musicFlowRoute.getSocketAddress()) && this.connectStep == ConnectStep.CONNECT_TO_SPEAKER) {
            requestProductInfo();
        } else if (TextUtils.isEmpty(this.wifiSsid)) {
        } else {
            if (this.wifiSsid.contains(getCurrentSsid()) && this.connectStep == ConnectStep.CONNECT_TO_HOME) {
                super.onRouteAdded(musicFlowRoute);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The timer runs only while the fragment is started; onStop stops it again.
        startTimer();
    }

    @Override
    public void onStop() {
        stopTimer();
        super.onStop();
    }

    /**
     * The two phases of the handshake: reaching the speaker on its setup AP, then finding it again
     * on the home network.
     */
    private enum ConnectStep {
        CONNECT_TO_SPEAKER,
        CONNECT_TO_HOME
    }
}
