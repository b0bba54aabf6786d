/*
 * Base for setup step screens that hand their results to PrepareSetupActivity through
 * mActivityReference and re-check Wi-Fi on start and whenever the network disconnects. When the
 * reference yields null, the handoff is skipped silently.
 */
package com.lge.media.musicflow.setup.ezsetup;

import android.net.NetworkInfo;
import com.lge.media.musicflow.route.bleseamless.BleDeviceInfo;

import java.util.ArrayList;

public abstract class SetupStepFragment extends BaseSetupFragment {
  protected void updateActivityStep(int step) {
    // The cast assumes the host is a PrepareSetupActivity; when get() returns null, no step is
    // launched.
    PrepareSetupActivity prepareSetupActivity = (PrepareSetupActivity)this.mActivityReference.get();
    if (prepareSetupActivity != null)
      prepareSetupActivity.launchSetupStart(step); 
  }
  
  @Override
  public void onNetworkStateChanged(NetworkInfo.State state) {
    // Only DISCONNECTED triggers the Wi-Fi check; every other state is ignored.
    if (state == NetworkInfo.State.DISCONNECTED)
      checkWifiAndPrompt(); 
  }
  
  protected void updateDeviceLists(ArrayList<BleDeviceInfo> readyList, ArrayList<BleDeviceInfo> notReadyList, ArrayList<BleDeviceInfo> legacyList) {
    PrepareSetupActivity prepareSetupActivity = (PrepareSetupActivity)this.mActivityReference.get();
    if (prepareSetupActivity != null)
      prepareSetupActivity.launchSetupProcess(readyList, notReadyList, legacyList); 
  }
  
  @Override
  public void onStart() {
    super.onStart();
    // The check runs each time the fragment becomes visible, after the base class's onStart.
    checkWifiAndPrompt();
  }
  
  @Override
  public void onStop() {
    super.onStop();
  }
}
