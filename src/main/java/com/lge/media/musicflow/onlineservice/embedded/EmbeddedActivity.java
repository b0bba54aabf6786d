/*
 * Hosts the browser fragment of one embedded online service, chosen from the "type" extra, and
 * provides a search action that opens OnlineSearchActivity for that service. Back handling
 * collapses the sliding pane first, then pops fragments, and finishes the activity on the last
 * entry; TuneIn can consume the back event before that. finish always adds a slide-out animation.
 */
package com.lge.media.musicflow.onlineservice.embedded;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.lge.media.musicflow.MediaBaseActivity;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.musiccover.onlineserviceedit.OnlineService;
import com.lge.media.musicflow.onlineservice.embedded.deezer.DeezerMainFragment;
import com.lge.media.musicflow.onlineservice.embedded.iheartradio.fragment.IHRMainMenuFragment;
import com.lge.media.musicflow.onlineservice.embedded.juke.JukeFragment;
import com.lge.media.musicflow.onlineservice.embedded.juke.api.JukeBaseAPIs;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.fragment.RhapsodyMainMenuFragment;
import com.lge.media.musicflow.onlineservice.embedded.search.OnlineSearchActivity;
import com.lge.media.musicflow.onlineservice.embedded.tunein.TuneInFragment;

public class EmbeddedActivity extends MediaBaseActivity {

  /**
   * Set in onCreate, either as the new fragment or as the one restored in the container;
   * onBackPressed checks whether it is TuneIn.
   */
  private Fragment mCurrentFragment = null;
  /**
   * Provider name from the "type" extra; it is passed to search and to some fragments and compared
   * case-insensitively with the Juke name.
   */
  private String mCPType = null;

  public EmbeddedActivity() {
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    if (inflateOptionsMenu(R.menu.ab_cp_search, menu)) {
      restoreActionBar();
      return true;
    } else {
      return super.onCreateOptionsMenu(menu);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        onBackPressed();
        return true;
      case R.id.media_search_menu_item: {
        // Juke search is refused until JukeBaseAPIs reports that all of its APIs are set; the tap
        // is consumed and a wait message is shown.
        if (getString(OnlineService.ServiceProvider.JUKE.nameResId).equalsIgnoreCase(mCPType)
                && !JukeBaseAPIs.isAllAPISet()) {
          Toast.makeText(this, getString(R.string.juke_msg_wait_for_loading), Toast.LENGTH_SHORT).show();
          return true;
        }

        Intent intent = new Intent(this, OnlineSearchActivity.class);
        intent.putExtra("cp_type", mCPType);

        startActivityForResult(intent, 14);
        return true;
      }
      default: {
        return super.onOptionsItemSelected(item);
      }
    }
  }

  @Override
  public void finish() {
    super.finish();
    // The call comes after super.finish, so the slide animation replaces the default exit
    // transition on every finish path, including the one in onBackPressed.
    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
  }

  @Override
  public void onBackPressed() {
    if (isSlidingUpPaneExpanded()) {
      collapseSlidingUpPane();
    } else {
      int count = getSupportFragmentManager().getBackStackEntryCount();
      // One entry means only the fragment added in onCreate is left; popping it would leave an
      // empty container, so the activity finishes instead.
      if (count == 1) {
        if( mCurrentFragment instanceof TuneInFragment) {
          // TuneIn returns its remaining screen count; a count of 1 or more means it handled back
          // within its own screens, so the activity stays open.
          int screenCount = ((TuneInFragment) mCurrentFragment).setBackKeyEvent(false);
          if (screenCount >= 1)
            return;
          mCurrentFragment = null;
        }
        finish();
      } else {
        getSupportFragmentManager().popBackStack();
      }
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setupMediaContentView(R.layout.activity_media, false, true);

    final Intent intent = getIntent();
    final Bundle args = intent.getExtras();

    if (args != null) {
      // The fragment is set up only on first creation. On recreation from saved state, the restored
      // fragment in the container is taken as mCurrentFragment.
      mCPType = args.getString("type");
      if (savedInstanceState == null) {

        // fromName may return null for an unknown type, and then no fragment is committed.
        OnlineService.ServiceProvider cp = OnlineService.ServiceProvider.fromName(mCPType, getResources());

        if (cp != null) {
          switch (cp) {
            case TUNEIN:
              mCurrentFragment = TuneInFragment.newInstance("", TuneInFragment.TYPE_NORMAL, false);
              break;
            case RHAPSODY:
            case NAPSTER:
              mCurrentFragment = RhapsodyMainMenuFragment.newInstance(mCPType);
              break;
            case IHEARTRADIO:
              mCurrentFragment = IHRMainMenuFragment.newInstance(mCPType);
              break;
            case JUKE:
              mCurrentFragment = JukeFragment.newInstance(mCPType);
              break;
            case DEEZER:
              mCurrentFragment = DeezerMainFragment.newInstance();
              break;
            default:
              break;
          }

          // addToBackStack puts the first fragment on the back stack, which is what gives the
          // count of 1 that onBackPressed checks; commitAllowingStateLoss does not throw if the
          // state has already been saved.
          getSupportFragmentManager().beginTransaction()
                  .replace(R.id.container, mCurrentFragment)
                  .addToBackStack(null)
                  .commitAllowingStateLoss();
        }
      } else {
        // The framework restores the fragment itself, so it is only looked up again in the
        // container.
        mCurrentFragment = getSupportFragmentManager().findFragmentById(R.id.container);
      }
    }
  }
}
