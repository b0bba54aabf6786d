/*
 * Shows a speaker firmware update dialog in one of three modes, chosen by the guide type argument.
 * Mode 0 is a single speaker's update notice, mode 1 pages through several speakers so each can be
 * accepted or skipped, and mode 2 is a single speaker's update-failed notice. newInstance packs
 * the mode, a position or count and the speaker list into arguments. onCreate unpacks them and
 * cuts a five-character suffix from a backend version, which createDialog compares with
 * appVersionCode to choose between two notice texts. Results go back to the target fragment
 * through onActivityResult, with either the accepted position or the per-speaker confirmed array.
 */
package com.lge.media.musicflow.setup.steps.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lge.media.musicflow.MultiroomDialogFragment;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.route.model.SystemVersionResponse;
import com.lge.media.musicflow.settings.updates.dialog.UpdateSettingFragment.SpeakerUpdateInfo;
import com.lge.media.musicflow.speaker.ProductModel;
import com.lge.media.musicflow.util.DeviceUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class UpdateInfoDialog extends MultiroomDialogFragment {
    /**
     * Speakers to describe, copied in onCreate from the serialized argument list; indexed by
     * listPosition in modes 0 and 2 and by currentIndex in mode 1.
     */
    private ArrayList<SpeakerUpdateInfo> updateList = new ArrayList<SpeakerUpdateInfo>();
    /**
     * One accept flag per speaker in mode 1, sized to totalCount in onCreate and sent back whole
     * as the total_count extra; it stays null in the other modes.
     */
    private boolean[] confirmed;
    /**
     * The cast-apply text shows only when the parsed version suffix is smaller than this value.
     */
    private int appVersionCode = 50331;
    private int guideType = 0;
    /**
     * Index of the speaker shown in modes 0 and 2, returned as single_position; in mode 1 it stays
     * 0 because that argument slot holds the page count instead.
     */
    private int listPosition = 0;
    /**
     * Page shown in mode 1; it grows by one on each accept or skip until the last page.
     */
    private int currentIndex = 0;
    /**
     * Taken in onCreate from updateList at listPosition, so in mode 1 every page is compared using
     * the first speaker's suffix.
     */
    private String versionSuffix;
    /**
     * Page count for mode 1, read from the list_position argument.
     */
    private int totalCount = 0;

    /**
     * The position argument is the shown speaker's index for guide types 0 and 2 but the page
     * count for guide type 1, and onCreate reads it that way.
     */
    public static UpdateInfoDialog newInstance(int guideType, ArrayList<SpeakerUpdateInfo> updateList, int position) {
        UpdateInfoDialog fragment = new UpdateInfoDialog();
        Bundle args = new Bundle();
        args.putInt("guide_type", guideType);
        args.putInt("list_position", position);
        args.putSerializable("update_info_list", updateList);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Shows "Main : " followed by the backend version, or hides the view when that version is null
     * or empty.
     */
    private void bindVersionText(TextView versionText, SystemVersionResponse info) {
        String beVersion = info.getBackendVersion();
        if (!TextUtils.isEmpty(beVersion)) {
            versionText.setText("Main : " + beVersion);
        } else {
            versionText.setVisibility(View.GONE);
        }
    }

    @Override
    protected View createDialog(final AlertDialog.Builder builder) {
        // Stays null for any guide type other than 0, 1 or 2, so no custom body is returned.
        View dialogLayout = null;
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final String castApplyText = getResources().getString(R.string.google_cast_function_apply);
        final String minorBugFixText = getResources().getString(R.string.update_minor_bug_fix);
        builder.setCustomTitle(DeviceUtils.createTitleView(getActivity(), getString(R.string.update)));

        switch (guideType) {
            case 0:
                dialogLayout = inflater.inflate(R.layout.dialog_update_info, null);
                if (dialogLayout != null) {
                    ImageView deviceImage = (ImageView)dialogLayout.findViewById(R.id.device_image);
                    TextView deviceName = (TextView)dialogLayout.findViewById(R.id.device_name);
                    TextView updateVersion = (TextView)dialogLayout.findViewById(R.id.update_version_be);
                    TextView updateInfo = (TextView)dialogLayout.findViewById(R.id.update_info);

                    deviceImage.setImageResource(updateList.get(listPosition).getIconResId());
                    deviceName.setText(updateList.get(listPosition).speakerName);
                    bindVersionText(updateVersion, updateList.get(listPosition).versionInfo);
                    // The apply text needs three things: a product type other than NP8350, a
                    // non-empty suffix, and a suffix below appVersionCode. Integer.parseInt throws
                    // NumberFormatException if the suffix holds a non-digit.
                    if (!ProductModel.NP8350.toString().equalsIgnoreCase(updateList.get(listPosition).productType)
                            && !TextUtils.isEmpty(versionSuffix) && appVersionCode > Integer.parseInt(versionSuffix)) {
                        updateInfo.setText(castApplyText);
                    } else {
                        updateInfo.setText(minorBugFixText);
                    }
                }

                // Accept sends key_ok and the speaker's position with result code 0; the target
                // fragment must have been set with setTargetFragment, or the call has nothing to
                // reach.
                builder.setPositiveButton(R.string.setup_terms_of_use_accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent resultIntent = new Intent();
                        resultIntent.putExtra("key_ok", true);
                        resultIntent.putExtra("single_position", listPosition);
                        getTargetFragment().onActivityResult(getTargetRequestCode(), 0, resultIntent);
                        dialog.dismiss();
                    }
                });

                // Close only dismisses, so the target fragment gets no result.
                builder.setNegativeButton(R.string.google_cast_close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                break;
            case 1: {
                // Pages through the speakers one by one, recording accept/skip per speaker
                final View pageLayout = inflater.inflate(R.layout.dialog_update_info, null);
                // One-based page number for the counter; for example, currentIndex 0 with
                // totalCount 3 shows "1 / 3".
                final int pageNumber = currentIndex + 1;
                final ImageView deviceImage = (ImageView)pageLayout.findViewById(R.id.device_image);
                final TextView deviceName = (TextView)pageLayout.findViewById(R.id.device_name);
                final TextView versionText = (TextView)pageLayout.findViewById(R.id.update_version_be);
                final TextView updateInfo = (TextView)pageLayout.findViewById(R.id.update_info);
                final TextView pageText = (TextView)pageLayout.findViewById(R.id.update_page);
                // The negative label is fixed when the builder is set up: close when the first
                // shown page is also the last, skip otherwise. With totalCount 3 and currentIndex
                // 0 it reads skip.
                final int skipResId = totalCount == currentIndex + 1 ? R.string.google_cast_close : R.string.setup_skip;

                deviceImage.setImageResource(updateList.get(currentIndex).getIconResId());
                deviceName.setText(updateList.get(currentIndex).speakerName);
                bindVersionText(versionText, updateList.get(currentIndex).versionInfo);
                // versionSuffix is shared by all pages, so only productType can change the choice
                // from one speaker to the next.
                if (!ProductModel.NP8350.toString().equalsIgnoreCase(updateList.get(currentIndex).productType)
                    && !TextUtils.isEmpty(versionSuffix) && appVersionCode > Integer.parseInt(versionSuffix)) {
                    updateInfo.setText(castApplyText);
                } else {
                    updateInfo.setText(minorBugFixText);
                }
                pageText.setText(pageNumber + " / " + totalCount);
                pageText.setVisibility(View.VISIBLE);

                builder.setPositiveButton(R.string.setup_terms_of_use_accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // On the last page, record the acceptance and report the whole flag array
                        // instead of moving on.
                        if (totalCount == currentIndex + 1) {
                            confirmed[currentIndex] = true;
                            Intent resultIntent = new Intent();
                            // Adds key_ok when any page was accepted; the last flag was just set
                            // to true, so the loop breaks at or before the final index.
                            for (int i = 0; i <= confirmed.length; i++) {
                                if (confirmed[i] == true) {
                                    resultIntent.putExtra("key_ok", true);
                                    break;
                                }
                            }
                            resultIntent.putExtra("single_position", listPosition);
                            resultIntent.putExtra("total_count", confirmed);
                            resultIntent.putExtra("is_total", true);

                            // RESULT_FIRST_USER together with is_total marks a paged summary,
                            // unlike the result code 0 that modes 0 and 2 use.
                            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_FIRST_USER, resultIntent);
                            dialog.dismiss();
                            return;
                        }
                        // The page view is detached from its parent because a view can have only
                        // one parent, and builder.show() below builds a new dialog from the same
                        // builder.
                        ViewGroup parent = (ViewGroup)pageLayout.getParent();
                        if (parent != null) {
                            parent.removeView(pageLayout);
                        }
                        // Record the acceptance for this page, then move to the next page and
                        // refill the same views with that speaker.
                        confirmed[currentIndex] = true;
                        currentIndex = currentIndex + 1;
                        deviceImage.setImageResource(updateList.get(currentIndex).getIconResId());
                        deviceName.setText(updateList.get(currentIndex).speakerName);
                        SystemVersionResponse version = updateList.get(currentIndex).versionInfo;
                        bindVersionText(versionText, version);
                        if (!ProductModel.NP8350.toString().equalsIgnoreCase(updateList.get(currentIndex).productType)
                                && !TextUtils.isEmpty(versionSuffix) && appVersionCode > Integer.parseInt(versionSuffix)) {
                            updateInfo.setText(castApplyText);
                        } else {
                            updateInfo.setText(minorBugFixText);
                        }
                        pageText.setText((currentIndex + 1) + " / " + totalCount);
                        pageText.setVisibility(View.VISIBLE);

                        // Shows a new dialog from the builder, which still holds these listeners,
                        // so the next click goes on paging from the updated currentIndex.
                        builder.show();
                    }
                });

                builder.setNegativeButton(skipResId, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // confirmed.length equals totalCount as set in onCreate, so this is the
                        // same last-page test the accept path uses.
                        if (confirmed.length == currentIndex + 1) {
                            confirmed[currentIndex] = false;
                            Intent resultIntent = new Intent();
                            // key_ok is added only if an earlier page was accepted; if every page
                            // was skipped, the intent holds just the array and is_total.
                            for (int i = 0; i < confirmed.length; i++) {
                                if (confirmed[i] == true) {
                                    resultIntent.putExtra("key_ok", true);
                                    break;
                                }
                            }

                            // Unlike the accept path, no single_position extra is added here.
                            resultIntent.putExtra("total_count", confirmed);
                            resultIntent.putExtra("is_total", true);
                            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_FIRST_USER, resultIntent);
                            dialog.dismiss();
                            return;
                        }
                        ViewGroup parent = (ViewGroup)pageLayout.getParent();
                        if (parent != null) {
                            parent.removeView(pageLayout);
                        }
                        // Record the skip for this page, then advance and refill the views exactly
                        // as the accept path does.
                        confirmed[currentIndex] = false;
                        currentIndex = currentIndex + 1;
                        deviceImage.setImageResource(updateList.get(currentIndex).getIconResId());
                        deviceName.setText(updateList.get(currentIndex).speakerName);
                        SystemVersionResponse version = updateList.get(currentIndex).versionInfo;
                        bindVersionText(versionText, version);
                        if (!ProductModel.NP8350.toString().equalsIgnoreCase(updateList.get(currentIndex).productType)
                                && !TextUtils.isEmpty(versionSuffix) && appVersionCode > Integer.parseInt(versionSuffix)) {
                            updateInfo.setText(castApplyText);
                        } else {
                            updateInfo.setText(minorBugFixText);
                        }
                        pageText.setText((currentIndex + 1) + " / " + totalCount);
                        pageText.setVisibility(View.VISIBLE);

                        builder.show();
                    }
                });
                dialogLayout = pageLayout;
                break;
            }
            // Failure notice: the version line shows the failure string instead of a backend
            // version, and update_info is left as the layout sets it.
            case 2:
                dialogLayout = inflater.inflate(R.layout.dialog_update_info, null);
                if (dialogLayout != null) {
                    ImageView deviceImage = (ImageView)dialogLayout.findViewById(R.id.device_image);
                    TextView deviceName = (TextView)dialogLayout.findViewById(R.id.device_name);
                    TextView updateVersion = (TextView)dialogLayout.findViewById(R.id.update_version_be);

                    deviceImage.setImageResource(updateList.get(listPosition).getIconResId());
                    deviceName.setText(updateList.get(listPosition).speakerName);
                    updateVersion.setText(R.string.google_cast_fail_update);
                }

                // Accept returns the same key_ok and single_position result as mode 0.
                builder.setPositiveButton(R.string.setup_terms_of_use_accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent resultIntent = new Intent();
                        resultIntent.putExtra("key_ok", true);
                        resultIntent.putExtra("single_position", listPosition);
                        getTargetFragment().onActivityResult(getTargetRequestCode(), 0, resultIntent);
                        dialog.dismiss();
                    }
                });

                builder.setNegativeButton(R.string.google_cast_close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                break;
            default:
                break;
        }
        return dialogLayout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is retained across configuration changes, so currentIndex and confirmed
        // keep the paging progress when the activity is recreated.
        setRetainInstance(true);
        guideType = getArguments().getInt("guide_type");

        // Mode 1 reads list_position as the page count; the other modes read it as the speaker
        // index.
        if (guideType == 1) {
            totalCount = getArguments().getInt("list_position");
            confirmed = new boolean[totalCount];
            Arrays.fill(confirmed, false);
        } else {
            listPosition = getArguments().getInt("list_position");
        }
        // If the list argument is missing, updateList stays empty and the get below throws
        // IndexOutOfBoundsException.
        if (getArguments().getSerializable("update_info_list") != null) {
            updateList.addAll((java.util.ArrayList<SpeakerUpdateInfo>)getArguments().getSerializable("update_info_list"));
        }

        // In mode 1 listPosition is still 0, so the suffix comes from the first speaker in the
        // list.
        versionSuffix = updateList.get(listPosition).versionInfo.getBackendVersion();
        if (!TextUtils.isEmpty(versionSuffix)) {
            // Drops the last dot and everything after it, then keeps the last five characters; for
            // example, "1.2.34567.89" becomes "1.2.34567" and then "34567". A version with no dot,
            // or with fewer than five characters before its last dot, makes substring throw.
            versionSuffix = versionSuffix.substring(0, versionSuffix.lastIndexOf("."));
            versionSuffix = versionSuffix.substring(versionSuffix.length() - 5, versionSuffix.length());  // last five characters before the final dot
        }
    }
}
