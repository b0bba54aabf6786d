/*
 * Lets the user pick the rear speaker mode for one speaker. The surround row sends a rear-speaker
 * request with true and the original row sends one with false, both to the address passed in, and
 * each tap then leaves the screen. The address and flag travel through fragment arguments, so the
 * fragment must be created with newInstance before onCreate reads them back.
 */
package com.lge.media.musicflow.settings.speaker;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.lge.media.musicflow.R;
import com.lge.media.musicflow.route.AsyncSocketManager;
import com.lge.media.musicflow.route.model.RearSpeakerSetRequest;
import com.lge.media.musicflow.settings.BaseSettingsFragment;

import java.net.InetSocketAddress;

public class RearSpeakerFragment extends BaseSettingsFragment {

   private boolean rearSpeaker = false;
   private InetSocketAddress address;

   /**
    * The keys written here are the ones onCreate reads; renaming only one side leaves the address
    * null.
    */
   public static RearSpeakerFragment newInstance(boolean rearSpeaker, InetSocketAddress address) {
      RearSpeakerFragment fragment = new RearSpeakerFragment();
      Bundle args = new Bundle();
      args.putBoolean("rear_speaker", rearSpeaker);
      args.putSerializable("selected_address", address);
      fragment.setArguments(args);
      return fragment;
   }

   @Override
   protected String getTitle() {
      return getString(R.string.rear_box);
   }

   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      rearSpeaker = getArguments().getBoolean("rear_speaker");
      address = (InetSocketAddress) getArguments().getSerializable("selected_address");
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View rootView = inflater.inflate(R.layout.rear_speaker_layout, container, false);

      LinearLayout surroundLayout = (LinearLayout) rootView.findViewById(R.id.rear_speaker_surround_layout);
      surroundLayout.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            // The request goes to the shared socket manager and the fragment pops itself at once,
            // without waiting for a reply from the speaker.
            AsyncSocketManager.getInstance().send(address, new RearSpeakerSetRequest(true));
            getFragmentManager().popBackStack();
         }
      });

      LinearLayout originLayout = (LinearLayout) rootView.findViewById(R.id.rear_speaker_origin_layout);
      originLayout.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            AsyncSocketManager.getInstance().send(address, new RearSpeakerSetRequest(false));
            getFragmentManager().popBackStack();
         }
      });

      setActionBarTitle(getTitle());

      return rootView;
   }

}
