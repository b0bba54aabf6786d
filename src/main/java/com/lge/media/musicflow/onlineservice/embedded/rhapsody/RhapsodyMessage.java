/*
 * Static helpers that show Rhapsody alert dialogs and short toasts, plus a shared genre-name
 * suffix. The static flag mDialogShow is set when the exception or play-confirm dialog is shown
 * and cleared when one of its buttons dismisses it; the expire dialogs leave it untouched. Every
 * dialog is built non-cancelable with the same style, title and icon, shown at once and returned
 * so callers can dismiss it later. showMessage maps library and playlist events to an "added" or
 * "removed" toast posted on the main thread.
 */
package com.lge.media.musicflow.onlineservice.embedded.rhapsody;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lge.media.musicflow.R;
import com.lge.media.musicflow.onlineservice.embedded.EmbeddedBaseFragment;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.fragment.RhapsodyAlertDialog;

public class RhapsodyMessage {

	public enum MessageType {
		AddTrackToLibrarySuccess,
		AddAlbumToLibrarySuccess,
		RemoveTrackToLibrarySuccess,
		RemoveAlbumToLibrarySuccess,
		NoContentInLibrary,
		AddPlayListToLibrarySuccess,
		AddTrackToPlaylistSuccess,
		RemovedAlbumToPlaylist,
		DataDoesNotExist
	}

	/**
	 * Stored with a leading separator by setGenreName, so it can be appended directly to a title.
	 */
	static public String mGenreName = "";
	/**
	 * True while an exception or play-confirm dialog is open; being static, it is shared by all
	 * callers.
	 */
	static public boolean mDialogShow = false;

	/**
	 * exceptionDialog - return dialog, as you can dismiss according to
	 * status.
	 */
	public static AlertDialog exceptionDialog(Context ctx, String description) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx, R.style.AlertDialog_Multiroom);
		builder.setTitle(ctx.getResources().getString(R.string.rhapsody_info_alert));
		builder.setMessage(description);
		builder.setCancelable(false);
		builder.setIcon(R.drawable.ic_set_alarm);
		// Set before the dialog is shown; only the confirm button clears it, and since the dialog
		// is non-cancelable, the back key cannot close it.
		mDialogShow = true;
		builder.setPositiveButton(R.string.rhapsody_info_confirm, new DialogInterface.OnClickListener() {

		    @Override
		    public void onClick(DialogInterface dialog, int which) {
			    dialog.dismiss();
			    mDialogShow = false;
		    }
		});
		final AlertDialog dialog = builder.create();
		dialog.show();

		return dialog;
	}

	/**
	 * expireDialog - return dialog, as you can dismiss according to status.
	 */
	public static AlertDialog expireDialog(Context ctx,String type) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx, R.style.AlertDialog_Multiroom);
		builder.setTitle(ctx.getResources().getString(R.string.rhapsody_info_alert));

		builder.setCancelable(false);
		// A null type, or one containing the napster string resource, selects the first expiry
		// message; any other type gets the second.
		if( type == null || type.contains(ctx.getResources().getString(R.string.napster)))
		{
			builder.setMessage(R.string.rhapsody_noti_account_expired_1);
		}else
		{
			builder.setMessage(R.string.rhapsody_noti_account_expired_2);
		}
		builder.setIcon(R.drawable.ic_set_alarm);
		builder.setPositiveButton(R.string.rhapsody_info_confirm, new DialogInterface.OnClickListener() {

		    @Override
		    public void onClick(DialogInterface dialog, int which) {
			    dialog.dismiss();
		    }
		});

		final AlertDialog dialog = builder.create();
		dialog.show();

		return dialog;
	}

	public static AlertDialog expireDialogAndKillActivity(final Activity activity, String type) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialog_Multiroom);
		builder.setTitle(activity.getResources().getString(R.string.rhapsody_info_alert));

		builder.setCancelable(false);
		if( type == null || type.contains(activity.getResources().getString(R.string.napster)))
		{
			builder.setMessage(R.string.rhapsody_noti_account_expired_1);
		}else
		{
			builder.setMessage(R.string.rhapsody_noti_account_expired_2);
		}
		builder.setIcon(R.drawable.ic_set_alarm);
		builder.setPositiveButton(R.string.rhapsody_info_confirm, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Finishes the activity after dismissing, so the user cannot go on using that
				// screen once the account is expired.
				activity.finish();
			}
		});

		final AlertDialog dialog = builder.create();
		dialog.show();

		return dialog;
	}

	public static void expireDialogFromService(Context ctx) {
		// Starts RhapsodyAlertDialog as an activity through a one-shot immutable PendingIntent, so
		// a caller holding only a Context can still raise the notice; a cancelled intent is only
		// logged.
		PendingIntent pi = PendingIntent.getActivity(ctx,
				0,
				new Intent(ctx, RhapsodyAlertDialog.class),
				PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
		try {
			pi.send();
		} catch (PendingIntent.CanceledException e) {
			e.printStackTrace();
		}
	}

	public static String getGenreName() {
		return mGenreName;
	}

	public static AlertDialog popupPlayConfirmDialog(Context ctx) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx, R.style.AlertDialog_Multiroom);
		builder.setTitle(ctx.getResources().getString(R.string.rhapsody_info_alert));
		builder.setMessage(R.string.rhapsody_account_another_location);
		builder.setCancelable(false);
		builder.setIcon(R.drawable.ic_set_alarm);
		// Both buttons clear this flag; only confirm marks play as confirmed and restarts
		// playback.
		mDialogShow = true;

		builder.setPositiveButton(R.string.rhapsody_info_confirm, new DialogInterface.OnClickListener() {

		    @Override
		    public void onClick(DialogInterface dialog, int which) {
			    RhapsodyPlayer.setPlayConfirm(true);
			    RhapsodyPlayer.playRestart();
			    dialog.dismiss();
			    mDialogShow = false;
		    }
		});

		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				mDialogShow = false;
			}
		});

		final AlertDialog dialog = builder.create();
		dialog.show();

		return dialog;
	}

	public static void setGenreName(String name) {
		// Example: "Rock" becomes " - Rock" and "" stays "". The name must not be null.
		mGenreName = name.isEmpty() ? "" : " - " + name;
	}

	public static void showMessage(final Context context, MessageType type) {
		int msgResId = 0;
		// NoContentInLibrary and DataDoesNotExist map to no toast here; msgResId stays 0 and
		// nothing is shown.
		switch (type) {
			case AddTrackToLibrarySuccess:
			case AddAlbumToLibrarySuccess:
			case AddPlayListToLibrarySuccess:
			case AddTrackToPlaylistSuccess:
				msgResId = R.string.rhapsody_info_added;
				break;
			case RemoveTrackToLibrarySuccess:
			case RemoveAlbumToLibrarySuccess:
			case RemovedAlbumToPlaylist:
				msgResId = R.string.rhapsody_info_removed;
				break;
			default:
				break;
		}
		if ( msgResId != 0) {
			final int messageResId = msgResId;
			
			// Posting to the main looper lets this be called from any thread.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
			    @Override
			    public void run() {
					Toast.makeText(context, messageResId, Toast.LENGTH_SHORT).show();
			    }
			});
		}
	}
	
	@Deprecated
	public static void showMessage(EmbeddedBaseFragment fragment, MessageType type) {
		showMessage(fragment.getActivity(), type);
	}

	@Deprecated
	public static void showTextToListView(EmbeddedBaseFragment fragment, MessageType type, RelativeLayout relativeLayout) {
		TextView textView = new TextView(fragment.getActivity());
		int txtResId = 0;
		// Only the two no-data types choose a text.
		switch (type) {
			case NoContentInLibrary:
			case DataDoesNotExist:
				txtResId = R.string.rhapsody_info_data_does_not_exist;
				break;
		}
		textView.setText(txtResId);

		// Replaces whatever view sits at index 0, so the layout must already have at least one
		// child.
		relativeLayout.removeViewAt(0);
		relativeLayout.addView(textView);
	}

}
