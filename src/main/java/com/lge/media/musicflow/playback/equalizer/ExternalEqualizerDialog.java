/*
 * Shows a sound-effect dialog for the current speaker and keeps it in step with that speaker over
 * a socket connection. onCreate reads the route's model name, type, allowed effect list and
 * address, registers routeListener and asks for the current equalizer state. Replies arrive
 * through updateData, and pushed events arrive through routeListener. Both feed
 * applyEqualizerInfo, which writes the shared fields and redraws the views through
 * updateEffectLabel. Arrow clicks, slider releases and the OK and Cancel buttons each set mode,
 * build mCurrentRequest and send it with writeToSocket, so the next reply is handled for that
 * request. The view fields are assigned only in bindViews, which createDialog calls.
 */
package com.lge.media.musicflow.playback.equalizer;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lge.media.musicflow.MediaBaseActivity;
import com.lge.media.musicflow.MultiroomDialogFragment;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.route.AsyncSocketManager;
import com.lge.media.musicflow.route.MediaRouteService;
import com.lge.media.musicflow.route.MusicFlowRoute;
import com.lge.media.musicflow.route.RouteMessageType;
import com.lge.media.musicflow.route.model.EqualizerInfoRequest;
import com.lge.media.musicflow.route.model.EqualizerInfoResponse;
import com.lge.media.musicflow.route.model.EqualizerSetRequest;
import com.lge.media.musicflow.route.model.FunctionInfoResponse;
import com.lge.media.musicflow.route.model.MultiroomResponse;
import com.lge.media.musicflow.speaker.ProductModel;
import com.lge.media.musicflow.speaker.SourceType;

import java.net.InetSocketAddress;

public class ExternalEqualizerDialog extends MultiroomDialogFragment
        implements DialogInterface.OnClickListener, View.OnClickListener,
        SeekBar.OnSeekBarChangeListener {
    /**
     * Event types routeListener is registered for. The same array is passed in onCreate and again
     * in onDestroy so that registration and removal match.
     */
    private static final RouteMessageType[] routeEvents = new RouteMessageType[]{
            RouteMessageType.EQ_NOTI_CHG,
            RouteMessageType.FUNC_INFO,
            RouteMessageType.FUNC_INFO_REQ
    };

    private final int presetStandard = 0;
    private final int presetBass = 1;
    private final int presetFlat = 2;
    private final int presetBoost = 3;
    private final int presetTrebleBass = 4;

    /**
     * Effect ids as sent in EqualizerSetRequest and compared with getCurrentEQ. Each is a final
     * int with a constant initializer, which makes it a compile-time constant that
     * updateEffectLabel can use as a case label.
     */
    private final int effectStandard = 0;
    private final int effectBass = 1;
    private final int effectFlat = 2;
    private final int effectBoost = 3;
    private final int effectTrebleBass = 4;
    private final int effectUserEq = 5;
    private final int effectMusic = 6;
    private final int effectCinema = 7;
    private final int effectNight = 8;
    private final int effectNews = 9;
    private final int effectVoice = 10;
    private final int effectIsound = 11;
    private final int effectAsc = 12;
    private final int effectMovie = 13;
    private final int effectBassBlast = 14;
    private final int effectDolbyAtmos = 15;

    private final int bypassOff = 0;
    private final int bypassOn = 1;

    /**
     * Tells reply handling what the last request was: EQ leads to the label and sliders being
     * redrawn, and CHECK leads to the stored confirm dialog being dismissed.
     */
    private enum EqualizerMode {
        EQ,
        BASS,
        TREBLE,
        BALANCE,
        CONFIRM,
        CHECK
    }

    /**
     * Effect id the dialog shows. It is set from replies and from arrow navigation, and it is
     * forced to effectOrder[0] when the speaker reports an effect that is not in its list.
     */
    private int currentEffect = 0;
    /**
     * Set to 1 after OK and to 0 after Cancel or a back cancel. In CHECK mode, confirmDialog is
     * dismissed when this holds either value.
     */
    private int confirmResult = 0;
    private EqualizerMode mode = EqualizerMode.EQ;
    private SeekBar balanceSeekBar;
    private SeekBar bassSeekBar;
    private SeekBar trebleSeekBar;
    /**
     * Offsets turn raw slider progress into the signed values spoken by the accessibility
     * delegates. Only raw progress is stored and sent: bass progress 8 is sent as 8 and read aloud
     * as 2.
     */
    private int bassOffset = -6;
    private int balanceOffset = -20;
    /**
     * Defaults are raw midpoints: balance 20 with offset -20, and bass or treble 6 with offset -6,
     * all read as 0 until the first EqualizerInfoResponse overwrites them.
     */
    private int balance = 20;
    private int treble = 6;
    private int bass = 6;
    private TextView effectLabel;
    private ImageView volumeLeftImage = null;
    private ImageView volumeRightImage = null;
    private ImageButton leftArrowButton = null;
    private ImageButton rightArrowButton = null;
    private LinearLayout bassLayout = null;
    private LinearLayout trebleLayout = null;
    private InetSocketAddress routeAddress = null;
    /**
     * Dialog handed to the button click handler, kept so the reply to the confirm request can
     * dismiss it. onCancel does not update it.
     */
    private DialogInterface confirmDialog = null;
    /**
     * Effects the speaker allows, in arrow order. The one-entry default is replaced by the route's
     * list in onCreate when a MediaRouteService is available.
     */
    private int[] effectOrder = new int[]{0};
    /**
     * Model type of the route. Values 2 and 3 disable balance in bindViews, and only type 2 can
     * show the tone button.
     */
    private int routeType = 0;
    private String routeModelName = null;

    public static ExternalEqualizerDialog newInstance() {
        return new ExternalEqualizerDialog();
    }

    /**
     * Records effect as current and asks the speaker to switch to it (request kind 0). Both arrows
     * are greyed and disabled so another switch can't be sent before a reply; updateData
     * re-enables them on any reply. With no address nothing changes, not even currentEffect.
     */
    private void sendEffect(int effect) {
        if (routeAddress != null) {
            this.currentEffect = effect;
            this.mode = EqualizerMode.EQ;
            this.mCurrentRequest = new EqualizerSetRequest(0, this.currentEffect);
            writeToSocket(routeAddress);
            this.leftArrowButton.setEnabled(false);
            this.rightArrowButton.setEnabled(false);
            this.leftArrowButton.setAlpha(0.3f);
            this.rightArrowButton.setAlpha(0.3f);
        }
    }

    /**
     * Copies the reported effect, balance, treble and bass into the fields, then checks the effect
     * against effectOrder. If the effect is not listed, the first listed effect is chosen and
     * sent: a report of 15 with order {0,1,2} switches to 0. An empty list skips the check. Ends
     * by redrawing for the current mode.
     */
    private void applyEqualizerInfo(EqualizerInfoResponse result) {
        this.currentEffect = result.getCurrentEQ();
        this.balance = result.getBalance();
        this.treble = result.getTreble();
        this.bass = result.getBass();
        if (this.effectOrder.length != 0) {
            boolean available = false;
            for (int i = 0; i < this.effectOrder.length; i++) {
                if (this.currentEffect == this.effectOrder[i]) {
                    available = true;
                }
            }
            if (!available) {
                this.currentEffect = this.effectOrder[0];
                sendEffect(this.currentEffect);
            }
        }
        updateDialogMode();
    }

    /**
     * In EQ mode, redraws the label and sliders. In CHECK mode, dismisses the stored confirm
     * dialog when confirmResult is 0 or 1 and one is stored. Otherwise it does nothing.
     */
    private void updateDialogMode() {
        if (this.mode == EqualizerMode.EQ) {
            updateEffectLabel();
        } else if (this.mode == EqualizerMode.CHECK) {
            if (this.confirmResult == 1 && this.confirmDialog != null) {
                this.confirmDialog.dismiss();
            } else if (this.confirmResult == 0 && this.confirmDialog != null) {
                this.confirmDialog.dismiss();
            }
        }
    }

    /**
     * Looks up every view in the inflated body and draws the initial state. It then makes this
     * fragment the listener for the three sliders and both arrows, and sets up the spoken
     * descriptions and the balance slider's enabled state.
     */
    public void bindViews(View view) {
        this.volumeLeftImage = (ImageView) view.findViewById(R.id.volume_l_image);
        this.volumeRightImage = (ImageView) view.findViewById(R.id.volume_r_image);
        this.bassLayout = (LinearLayout) view.findViewById(R.id.layout_bass);
        this.trebleLayout = (LinearLayout) view.findViewById(R.id.layout_treble);
        this.bassSeekBar = (SeekBar) view.findViewById(R.id.bass_progressbar);
        this.trebleSeekBar = (SeekBar) view.findViewById(R.id.treble_progressbar);
        this.balanceSeekBar = (SeekBar) view.findViewById(R.id.balance_progressbar);
        this.effectLabel = (TextView) view.findViewById(R.id.text_eqtype);
        this.leftArrowButton = (ImageButton) view.findViewById(R.id.btn_eq_left_arrow);
        this.rightArrowButton = (ImageButton) view.findViewById(R.id.btn_eq_right_arrow);
        updateEffectLabel();
        this.bassSeekBar.setOnSeekBarChangeListener(this);
        this.trebleSeekBar.setOnSeekBarChangeListener(this);
        this.balanceSeekBar.setOnSeekBarChangeListener(this);
        this.leftArrowButton.setOnClickListener(this);
        this.rightArrowButton.setOnClickListener(this);
        // Each delegate builds its description whenever node info is requested, so it always
        // follows the current progress. For bass, progress 0 reads as -6 and progress 6 reads as
        // 0; -6 and 6 are passed as the range.
        this.bassSeekBar.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setContentDescription(getString(R.string.label_bass_sound_effect, bassSeekBar.getProgress() + bassOffset, -6, 6));
            }
        });
        this.trebleSeekBar.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                // Treble also uses bassOffset, so its progress maps to the same signed scale as
                // bass.
                info.setContentDescription(getString(R.string.label_treble_sound_effect, trebleSeekBar.getProgress() + bassOffset, -6, 6));
            }
        });
        this.balanceSeekBar.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                // The side is chosen by the sign after the -20 offset. Progress 5 gives -15 and is
                // read as L 15. Progress 27 gives 7 and is read as R 7. Progress 20 gives 0 and
                // uses the zero-value string.
                int value = balanceSeekBar.getProgress() + balanceOffset;
                String description;
                if (value < 0) {
                    description = getString(R.string.label_balance_sound_effect, "L", Math.abs(value), 20, 0, 20, 100);
                } else if (value > 0) {
                    description = getString(R.string.label_balance_sound_effect, "R", Math.abs(value), 20, 0, 20, 100);
                } else {
                    description = getString(R.string.label_balance_sound_effect_zero, value, 20, 0, 20, 100);
                }
                info.setContentDescription(description);
            }
        });
        // The thumb is loaded up front so that routes with balance enabled get it back in the else
        // branch.
        Drawable balanceThumb = ContextCompat.getDrawable(getContext(), R.drawable.icon_music_player_sliderthumb);
        // For route types 2 and 3, the balance slider is disabled, its thumb removed and the side
        // icons switched to disabled images. Other types get an enabled slider and the normal
        // icons. A failure in setThumb(null) is only logged.
        if (this.routeType == 2 || this.routeType == 3) {
            this.balanceSeekBar.setEnabled(false);
            try {
                this.balanceSeekBar.setThumb(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.volumeLeftImage.setImageResource(R.drawable.ic_sound_bar_vol_l_disabled);
            this.volumeRightImage.setImageResource(R.drawable.ic_sound_bar_vol_r_disabled);
        } else {
            this.balanceSeekBar.setEnabled(true);
            this.balanceSeekBar.setThumb(balanceThumb);
            this.volumeLeftImage.setImageResource(R.drawable.ic_popup_vol_l_normal);
            this.volumeRightImage.setImageResource(R.drawable.ic_popup_vol_r_normal);
        }
    }

    /**
     * Sets the label text and spoken description for currentEffect; an id with no case here leaves
     * the previous text. Dolby Atmos hides both arrows, user EQ shows the bass and treble rows,
     * and other effects keep them hidden. Stored raw values are then pushed into the sliders.
     * setProgress only reaches the empty onProgressChanged, so redrawing sends nothing to the
     * speaker.
     */
    public void updateEffectLabel() {
        switch (this.currentEffect) {
            case effectStandard:
                this.effectLabel.setText(getString(R.string.eq_standard));
                this.effectLabel.setContentDescription(getString(R.string.label_current_sound_effect, getString(R.string.eq_standard)));
                break;
            case effectBass:
                this.effectLabel.setText(getString(R.string.eq_bass));
                this.effectLabel.setContentDescription(getString(R.string.label_current_sound_effect, getString(R.string.eq_bass)));
                break;
            case effectFlat:
                this.effectLabel.setText(getString(R.string.eq_flat));
                this.effectLabel.setContentDescription(getString(R.string.label_current_sound_effect, getString(R.string.eq_flat)));
                break;
            case effectBoost:
                this.effectLabel.setText(getString(R.string.eq_boost));
                this.effectLabel.setContentDescription(getString(R.string.label_current_sound_effect, getString(R.string.eq_boost)));
                break;
            case effectTrebleBass:
                this.effectLabel.setText(getString(R.string.eq_treble_bass));
                this.effectLabel.setContentDescription(getString(R.string.label_current_sound_effect, getString(R.string.eq_treble_bass)));
                break;
            case effectUserEq:
                this.effectLabel.setText(getString(R.string.eq_user_eq));
                this.effectLabel.setContentDescription(getString(R.string.label_current_sound_effect, getString(R.string.eq_user_eq)));
                break;
            case effectMusic:
                this.effectLabel.setText(getString(R.string.eq_music));
                this.effectLabel.setContentDescription(getString(R.string.label_current_sound_effect, getString(R.string.eq_music)));
                break;
            case effectCinema:
                this.effectLabel.setText(getString(R.string.eq_cinema));
                this.effectLabel.setContentDescription(getString(R.string.label_current_sound_effect, getString(R.string.eq_cinema)));
                break;
            case effectNight:
                this.effectLabel.setText(getString(R.string.eq_night));
                this.effectLabel.setContentDescription(getString(R.string.label_current_sound_effect, getString(R.string.eq_night)));
                break;
            case effectNews:
                this.effectLabel.setText(getString(R.string.eq_news));
                this.effectLabel.setContentDescription(getString(R.string.label_current_sound_effect, getString(R.string.eq_news)));
                break;
            case effectVoice:
                this.effectLabel.setText(getString(R.string.eq_voice));
                this.effectLabel.setContentDescription(getString(R.string.label_current_sound_effect, getString(R.string.eq_voice)));
                break;
            case effectIsound:
                this.effectLabel.setText(getString(R.string.eq_isound));
                this.effectLabel.setContentDescription(getString(R.string.label_current_sound_effect, getString(R.string.eq_isound)));
                break;
            case effectAsc:
                this.effectLabel.setText(getString(R.string.eq_asc));
                this.effectLabel.setContentDescription(getString(R.string.label_current_sound_effect, getString(R.string.eq_asc)));
                break;
            case effectMovie:
                this.effectLabel.setText(getString(R.string.eq_movie));
                this.effectLabel.setContentDescription(getString(R.string.label_current_sound_effect, getString(R.string.eq_movie)));
                break;
            case effectBassBlast:
                this.effectLabel.setText(getString(R.string.eq_bass_blast));
                this.effectLabel.setContentDescription(getString(R.string.label_current_sound_effect, getString(R.string.eq_bass_blast)));
                break;
            case effectDolbyAtmos:
                this.effectLabel.setText(getString(R.string.eq_dolby_atmos));
                this.effectLabel.setContentDescription(getString(R.string.label_current_sound_effect, getString(R.string.eq_dolby_atmos)));
                break;
        }
        // Rows are hidden first so that only the user EQ branch below shows them again.
        hideToneLayouts();
        if (this.currentEffect == effectDolbyAtmos) {
            this.leftArrowButton.setVisibility(View.INVISIBLE);
            this.rightArrowButton.setVisibility(View.INVISIBLE);
        } else {
            this.leftArrowButton.setVisibility(View.VISIBLE);
            this.rightArrowButton.setVisibility(View.VISIBLE);
            if (this.currentEffect == effectUserEq) {
                showToneLayouts();
            }
        }
        this.balanceSeekBar.setProgress(this.balance);
        this.bassSeekBar.setProgress(this.bass);
        this.trebleSeekBar.setProgress(this.treble);
    }

    public void showToneLayouts() {
        this.bassLayout.setVisibility(View.VISIBLE);
        this.trebleLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the custom title and the body. The tone button opens EqualizerToneDialog with this
     * fragment as target, found by the tag "external_equalizer_dialog", so its result returns
     * through onActivityResult. OK and Cancel both go to onClick(DialogInterface, int). Returns
     * the body view.
     */
    @Override
    protected View createDialog(AlertDialog.Builder builder) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View titleLayout = inflater.inflate(R.layout.dialog_external_equalizer_title, null);
        if (titleLayout != null) {
            final ImageButton toneDialogButton = (ImageButton) titleLayout.findViewById(R.id.test_tone_button);
            toneDialogButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EqualizerToneDialog dialog = EqualizerToneDialog.newInstance();
                    // findFragmentByTag returns null when no fragment has that tag, so the result
                    // reaches this dialog only if it was shown under that tag.
                    dialog.setTargetFragment(getFragmentManager().findFragmentByTag("external_equalizer_dialog"), TONE_CONTROL_DIALOG_REQUEST_CODE);
                    dialog.show(getActivity().getSupportFragmentManager(), "tone_control_dialog");
                }
            });
            // The button shows only for route type 2 when the model is not the excluded
            // ProductModel. A null model name makes equalsIgnoreCase return false, so type 2 then
            // still shows it.
            if (this.routeType == 2 && !ProductModel.LAS650M.name().equalsIgnoreCase(this.routeModelName)) {
                toneDialogButton.setVisibility(View.VISIBLE);
            }
            TextView titleTextView = (TextView) titleLayout.findViewById(R.id.dialog_title_text);
            titleTextView.setContentDescription(getString(R.string.sound_effect) + ", " + getString(R.string.label_title) + "1");
            builder.setCustomTitle(titleLayout);
        }
        View body = inflater.inflate(R.layout.dialog_external_equalizer, null);
        if (body != null) {
            bindViews(body);
        }
        builder.setPositiveButton(android.R.string.ok, this);
        builder.setNegativeButton(android.R.string.cancel, this);
        builder.setView(body);
        return body;
    }


    /**
     * GONE takes the rows out of the layout, so the dialog shrinks instead of leaving blank space.
     */
    public void hideToneLayouts() {
        this.bassLayout.setVisibility(View.GONE);
        this.trebleLayout.setVisibility(View.GONE);
    }

    /**
     * When the tone dialog returns, asks the speaker for fresh state in EQ mode so changes made
     * there show up here. Other request codes, or no address, are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != TONE_CONTROL_DIALOG_REQUEST_CODE || this.routeAddress == null) {
            return;
        }
        this.mode = EqualizerMode.EQ;
        this.mCurrentRequest = new EqualizerInfoRequest();
        writeToSocket(routeAddress);
    }

    /**
     * A back or outside cancel sends the same confirm request as the Cancel button: kind 4 with
     * value 0, in CHECK mode.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (this.routeAddress != null) {
            this.confirmResult = 0;
            this.mode = EqualizerMode.CHECK;
            this.mCurrentRequest = new EqualizerSetRequest(4, 0);
            writeToSocket(routeAddress);
        }
    }

    /**
     * OK sends kind 4 with value 1, and Cancel sends kind 4 with value 0. Both use CHECK mode so
     * the reply dismisses the stored dialog. Any other button returns without sending.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (this.routeAddress == null) {
            return;
        }
        this.confirmDialog = dialog;
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                this.confirmResult = 1;
                this.mode = EqualizerMode.CHECK;
                this.mCurrentRequest = new EqualizerSetRequest(4, 1);
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                this.confirmResult = 0;
                this.mode = EqualizerMode.CHECK;
                this.mCurrentRequest = new EqualizerSetRequest(4, 0);
                break;
            default:
                return;
        }
        writeToSocket(routeAddress);
    }

    /**
     * Arrows step through effectOrder with wraparound, going one step further when they land on
     * Dolby Atmos. The new effect is then sent, the label redrawn and announced for accessibility.
     */
    @Override
    public void onClick(View view) {
        if (this.routeAddress == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.btn_eq_left_arrow:
                try {
                    // With order {0,1,2}, current 0 is at index 0 and wraps to effect 2, and
                    // current 2 steps back to 1. If the current effect is not listed, the loop
                    // changes nothing and that same effect is sent again.
                    for (int i = this.effectOrder.length - 1; i >= 0; i--) {
                        if (this.effectOrder[i] == this.currentEffect) {
                            if (i == 0) {
                                i = this.effectOrder.length - 1;
                            } else {
                                i--;
                            }
                            this.currentEffect = this.effectOrder[i];
                            // Dolby Atmos is not reachable with the arrows; step over it
                            if (this.currentEffect == effectDolbyAtmos) {
                                // If Dolby Atmos sits at index 0, i becomes -1 and the array
                                // access throws; the catch below then takes the last entry.
                                i--;
                                this.currentEffect = this.effectOrder[i];
                            }
                            break;
                        }
                    }
                } catch (Exception e) {
                    this.currentEffect = this.effectOrder[this.effectOrder.length - 1];
                }
                break;
            case R.id.btn_eq_right_arrow:
                try {
                    // With order {0,15,1}, current 0 moves to index 1, which is 15, so it steps on
                    // to 1. If 15 is the last entry, i runs past the end, the access throws, and
                    // the catch takes effectOrder[0].
                    for (int i = 0; i < this.effectOrder.length; i++) {
                        if (this.effectOrder[i] == this.currentEffect) {
                            if (i == this.effectOrder.length - 1) {
                                i = 0;
                            } else {
                                i++;
                            }
                            this.currentEffect = this.effectOrder[i];
                            // Dolby Atmos is not reachable with the arrows; step over it
                            if (this.currentEffect == effectDolbyAtmos) {
                                i++;
                                this.currentEffect = this.effectOrder[i];
                            }
                            break;
                        }
                    }
                } catch (Exception e) {
                    this.currentEffect = this.effectOrder[0];
                }
                break;
        }
        // sendEffect sets mode to EQ first, so updateDialogMode redraws the label right away
        // rather than waiting for the reply.
        sendEffect(this.currentEffect);
        updateDialogMode();
        // announceForAccessibility needs API 16 (Jelly Bean), hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && this.effectLabel != null) {
            this.effectLabel.announceForAccessibility(this.effectLabel.getText());
        }
    }

    /**
     * The retained instance keeps the field state across configuration changes. If no service
     * exists, the defaults stay and routeAddress stays null, so every sending handler returns
     * early.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        refreshRouteMap();
        setRetainInstance(true);
        // This registration pairs with the removal in onDestroy. Without that removal, the
        // listener would keep running after the fragment is gone.
        AsyncSocketManager.getInstance().addMessageCallbacks(routeEvents, routeListener);
        MediaRouteService service = MediaBaseActivity.getMediaRouteService();
        if (service != null) {
            MusicFlowRoute route = service.getCurrentRoute();
            this.routeModelName = route.getModelName();
            this.routeType = route.getModelType();
            this.effectOrder = route.getEqList();
            this.routeAddress = service.getCurrentSocketAddress();
            if (this.routeAddress != null) {
                this.mCurrentRequest = new EqualizerInfoRequest();
                writeToSocket(routeAddress);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AsyncSocketManager.getInstance().removeMessageCallbacks(routeEvents, routeListener);
    }

    /**
     * Left empty, so dragging and programmatic setProgress send nothing; a value is sent only when
     * the thumb is released.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    /**
     * On release, stores the slider's raw progress and sends it with kind 1 for bass, 2 for treble
     * and 3 for balance. eqType starts at 3, so any other slider id is sent as balance.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (this.routeAddress == null) {
            return;
        }
        int eqType = 3;
        switch (seekBar.getId()) {
            case R.id.balance_progressbar:
                eqType = 3;
                this.balance = seekBar.getProgress();
                break;
            case R.id.bass_progressbar:
                eqType = 1;
                this.bass = seekBar.getProgress();
                break;
            case R.id.treble_progressbar:
                eqType = 2;
                this.treble = seekBar.getProgress();
                break;
        }
        this.mode = EqualizerMode.EQ;
        this.mCurrentRequest = new EqualizerSetRequest(eqType, seekBar.getProgress());
        writeToSocket(routeAddress);
    }

    /**
     * Handles replies to this fragment's own requests on the UI thread, because every branch
     * touches views. If the activity reference is gone, the reply is dropped and the arrows stay
     * disabled.
     */
    @Override
    public void updateData(final MultiroomResponse<?> result, final InetSocketAddress address) {
        if (this.mActivityReference != null && this.mActivityReference.get() != null) {
            this.mActivityReference.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (result instanceof EqualizerInfoResponse) {
                        applyEqualizerInfo((EqualizerInfoResponse) result);
                    } else if (mode == EqualizerMode.CHECK) {
                        if (confirmResult == 1 && confirmDialog != null) {
                            confirmDialog.dismiss();
                        } else if (confirmResult == 0 && confirmDialog != null) {
                            confirmDialog.dismiss();
                        }
                    } else {
                        updateDialogMode();
                    }
                    // Re-enables the arrows after every reply, undoing the disabling done in
                    // sendEffect.
                    leftArrowButton.setEnabled(true);
                    rightArrowButton.setEnabled(true);
                    leftArrowButton.setAlpha(1.0f);
                    rightArrowButton.setAlpha(1.0f);
                }
            });
        }
    }

    /**
     * Receives pushed messages for routeEvents and handles them on the UI thread. Messages from
     * any address other than the selected route are ignored. Equalizer state is applied the same
     * way as a reply. A function change whose id maps to SourceType.MIC closes the dialog;
     * dismissAllowingStateLoss lets it close even after state has been saved.
     */
    private AsyncSocketManager.MessageCallback routeListener = new AsyncSocketManager.MessageCallback() {
        @Override
        public void onMessage(final InetSocketAddress address, final Object message) {
            if (mActivityReference != null && mActivityReference.get() != null) {
                mActivityReference.get().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (address.equals(getSelectedRouteSocketAddress())) {
                            if (message instanceof EqualizerInfoResponse) {
                                EqualizerInfoResponse result = (EqualizerInfoResponse) message;
                                applyEqualizerInfo(result);
                            } else if ((message instanceof FunctionInfoResponse)
                                    && SourceType.fromId(((FunctionInfoResponse) message).getFunction()) == SourceType.MIC) {
                                dismissAllowingStateLoss();
                            }
                        }
                    }
                });
            }
        }
    };
}
