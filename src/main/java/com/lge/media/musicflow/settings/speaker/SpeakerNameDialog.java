/*
 * Lets the user edit a speaker's name. The current name comes in through the arguments, is read in
 * onCreate, and is placed in the edit field with the cursor at its end. On OK the field's text
 * goes to the target fragment through onActivityResult with result code 109 and a "selected_name"
 * extra; Cancel closes without a result. onStart makes the dialog non-cancelable and captures the
 * OK button, which exists only once the dialog is shown.
 */
package com.lge.media.musicflow.settings.speaker;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lge.media.musicflow.MultiroomDialogFragment;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.util.DeviceUtils;

public class SpeakerNameDialog extends MultiroomDialogFragment implements DialogInterface.OnClickListener {

    private EditText nameEdit = null;
    private Button clearButton = null;
    /**
     * Stays null until onStart, which is why the text watcher checks it.
     */
    private Button okButton = null;
    private String selectedName = null;


    public static SpeakerNameDialog newInstance(String selectedName) {
        SpeakerNameDialog dialog = new SpeakerNameDialog();
        Bundle args = new Bundle();
        args.putString("selected_name", selectedName);
        dialog.setArguments(args);
        return dialog;
    }

    private void setupListeners() {
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if (okButton != null) {
                    // After each edit, OK is enabled only while the field has text, so an emptied
                    // name cannot be confirmed.
                    okButton.setEnabled(charSequence.length() != 0);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        nameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // The Done action or the Enter key only hides the keyboard and does not confirm.
                // Returning true consumes the event.
                if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(nameEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    return true;
                }

                return false;
            }
        });

        // Screen readers hear the label followed by the current text, or followed by the hint when
        // the field is empty.
        nameEdit.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                StringBuilder stringBuilder;
                if (nameEdit.getText().length() > 0) {
                    stringBuilder = new StringBuilder();
                    stringBuilder.append(getString(R.string.speaker_name))
                            .append(", ")
                            .append(nameEdit.getText());
                } else {
                    stringBuilder = new StringBuilder();
                    stringBuilder.append(getString(R.string.speaker_name))
                            .append(", ")
                            .append(nameEdit.getHint());
                }
                info.setText(stringBuilder.toString());
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cleared text passes through the text watcher, which disables OK.
                nameEdit.setText("");
            }
        });
    }

    @Override
    protected View createDialog(AlertDialog.Builder builder) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        builder.setCustomTitle(DeviceUtils.createTitleView(getActivity(), getString(R.string.speaker_name)));
        View dialogLayout = inflater.inflate(R.layout.dialog_custom_speaker_name_and_icon, null);
        if (dialogLayout != null) {
            nameEdit = (EditText) dialogLayout.findViewById(R.id.speaker_name_edit);
            clearButton = (Button) dialogLayout.findViewById(R.id.clear_button);
        }
        // The cursor goes after the last character so typing continues the name. nameEdit is only
        // found when the inflate returned a view.
        if (selectedName != null) {
            nameEdit.setText(selectedName);
            nameEdit.setSelection(selectedName.length());
        }

        // Runs after the initial text is set, so setting that text does not trigger the watcher.
        setupListeners();

        builder.setPositiveButton(android.R.string.ok, this);
        builder.setNegativeButton(android.R.string.cancel, this);

        return dialogLayout;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The keyboard is hidden for any button before the choice is handled.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(nameEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
                dialog.cancel();
                break;
            case DialogInterface.BUTTON_POSITIVE:
                // The text is sent as typed, with no trimming.
                selectedName = nameEdit.getText().toString();
                Intent intent = new Intent();
                intent.putExtra("selected_name", selectedName);
                // The caller must have set a target fragment; otherwise getTargetFragment returns
                // null.
                getTargetFragment().onActivityResult(getTargetRequestCode(), 109, intent);
                dialog.dismiss();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        selectedName = getArguments().getString("selected_name");
    }

    @Override
    public void onStart() {
        super.onStart();
        // The dialog's buttons exist only after it is shown, which happens in super.onStart, so
        // getButton has to come after that call.
        AlertDialog dialog = (AlertDialog) getDialog();

        if (dialog != null) {
            // With cancel turned off, the back key and taps outside the dialog do not close it;
            // only the two buttons do.
            dialog.setCancelable(false);
            okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        }
    }
}
