/*
 * Builds the navigation menu as three vertical lists (music sources, speakers and other settings),
 * each fed by its own NavigationAdapter. The caller's menu id arrives as the selected_menu
 * argument. It is read in onCreate and marks the matching row as selected when onCreateView builds
 * the rows. Tapping any row sends that row's menu id back to the hosting activity with RESULT_OK
 * and closes it. The close button instead goes through onBackPressed, which NavigationActivity
 * turns into RESULT_CANCELED.
 */
package com.lge.media.musicflow.navigation2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.lge.media.musicflow.R;
import com.lge.media.musicflow.SpeakerRouteFragment;

import java.util.ArrayList;

public class NavigationFragment extends SpeakerRouteFragment {

    /**
     * Menu id of the screen the user came from, used only to decide which row is drawn as
     * selected.
     */
    private int selectedMenu;

    /**
     * Each list backs one adapter, which keeps the list itself rather than a copy.
     */
    private final ArrayList<NavigationItem> musicItems = new ArrayList<NavigationItem>();
    private final ArrayList<NavigationItem> speakerItems = new ArrayList<NavigationItem>();
    private final ArrayList<NavigationItem> etcItems = new ArrayList<NavigationItem>();

    public static NavigationFragment newInstance(int selectedMenu) {
        NavigationFragment fragment = new NavigationFragment();
        Bundle args = new Bundle();
        args.putInt("selected_menu", selectedMenu);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Going through the activity's back handling makes closing return a cancel rather than a
     * selection.
     */
    private void onCloseClick(View view) {
        getActivity().onBackPressed();
    }

    private void onEtcItemClick(View view, int itemId) {
        selectMenuItem(itemId);
    }

    private void onSpeakerItemClick(View view, int itemId) {
        selectMenuItem(itemId);
    }

    private void onMusicItemClick(View view, int itemId) {
        selectMenuItem(itemId);
    }

    /**
     * All three lists share this method. The result carries the menu id, an R.id value such as
     * nav_settings, under the key navigation_drawer_item_position, not a list index.
     */
    public void selectMenuItem(int itemId) {
        Intent data = new Intent();
        data.putExtra("navigation_drawer_item_position", itemId);
        getActivity().setResult(Activity.RESULT_OK, data);
        getActivity().finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This needs the bundle set by newInstance, because getArguments() is null for a fragment
        // created without it.
        selectedMenu = getArguments().getInt("selected_menu");
    }

    /**
     * There is one listener per list, and all of them end in selectMenuItem. As field initializers
     * they already exist when onCreateView passes them to the adapters.
     */
    NavigationAdapter.ItemClickListener musicListener = (view, itemId) -> onMusicItemClick(view, itemId);
    NavigationAdapter.ItemClickListener speakerListener = (view, itemId) -> onSpeakerItemClick(view, itemId);
    NavigationAdapter.ItemClickListener etcListener = (view, itemId) -> onEtcItemClick(view, itemId);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_navigation, container, false);

        Button closeButton = (Button) view.findViewById(R.id.navigation_close_button);
        // The close button's click goes to onCloseClick.
        closeButton.setOnClickListener((v) -> onCloseClick(v));

        View musicHeader = view.findViewById(R.id.textview_category_music_header);
        // The spoken description joins the category name, a comma, the label_title string and the
        // digit 1, for example "<music category>, <title label>1". The same pattern is used for
        // all three headers.
        musicHeader.setContentDescription(getString(R.string.navigation_category_music) + ", " + getString(R.string.label_title) + "1");

        // One decoration instance is shared by all three lists and draws a divider between rows of
        // a vertical list.
        DividerItemDecoration divider = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);

        LinearLayoutManager musicManager = new LinearLayoutManager(getContext());
        musicManager.setOrientation(LinearLayoutManager.VERTICAL);
        // Music rows go into the list with id recyclerview_change_device.
        RecyclerView musicList = (RecyclerView) view.findViewById(R.id.recyclerview_change_device);
        musicList.setLayoutManager(musicManager);
        musicList.addItemDecoration(divider);

        View speakerHeader = view.findViewById(R.id.textview_category_speaker_header);
        speakerHeader.setContentDescription(getString(R.string.navigation_category_speakers) + ", " + getString(R.string.label_title) + "1");

        LinearLayoutManager speakerManager = new LinearLayoutManager(getContext());
        speakerManager.setOrientation(LinearLayoutManager.VERTICAL);
        // Speaker rows go into the list with id recyclerview_effect.
        RecyclerView speakerList = (RecyclerView) view.findViewById(R.id.recyclerview_effect);
        speakerList.setLayoutManager(speakerManager);
        speakerList.addItemDecoration(divider);

        View etcHeader = view.findViewById(R.id.textview_cagegory_etc_header);
        etcHeader.setContentDescription(getString(R.string.navigation_category_etc) + ", " + getString(R.string.label_title) + "1");

        LinearLayoutManager etcManager = new LinearLayoutManager(getContext());
        etcManager.setOrientation(LinearLayoutManager.VERTICAL);
        // Other rows go into the list with id recyclerview_manual.
        RecyclerView etcList = (RecyclerView) view.findViewById(R.id.recyclerview_manual);
        etcList.setLayoutManager(etcManager);
        etcList.addItemDecoration(divider);

        // Each row holds an icon, a title, the menu id returned on tap, and whether that id equals
        // selectedMenu. For example, with nav_local_library passed in, only the second music row
        // is selected. An id that matches no row leaves every row unselected.
        musicItems.add(new NavigationItem(R.drawable.ic_navi_item_cover, R.string.navigation_my_music_cover, R.id.nav_music_cover, selectedMenu == R.id.nav_music_cover));
        musicItems.add(new NavigationItem(R.drawable.ic_navi_item_this_device, R.string.navigation_music_library_local_phone, R.id.nav_local_library, selectedMenu == R.id.nav_local_library));
        musicItems.add(new NavigationItem(R.drawable.ic_navi_item_library, R.string.navigation_music_server, R.id.nav_music_server, selectedMenu == R.id.nav_music_server));
        musicItems.add(new NavigationItem(R.drawable.ic_navi_item_google_cast, R.string.google_cast_setting_ready_apps, R.id.nav_google_cast_services, selectedMenu == R.id.nav_google_cast_services));

        speakerItems.add(new NavigationItem(R.drawable.ic_navi_item_speaker_list, R.string.navigation_connected_speakers, R.id.nav_speaker_list, selectedMenu == R.id.nav_speaker_list));
        speakerItems.add(new NavigationItem(R.drawable.ic_navi_item_add_speakers, R.string.navigation_add_speakers, R.id.nav_add_speakers, selectedMenu == R.id.nav_add_speakers));

        etcItems.add(new NavigationItem(R.drawable.ic_navi_item_settings, R.string.navigation_settings, R.id.nav_settings, selectedMenu == R.id.nav_settings));

        NavigationAdapter musicAdapter = new NavigationAdapter(musicItems, musicListener);
        // Stable ids come from NavigationAdapter.getItemId, which returns the position. That stays
        // fixed because these lists are not changed after being handed over.
        musicAdapter.setHasStableIds(true);
        musicList.setAdapter(musicAdapter);

        NavigationAdapter speakerAdapter = new NavigationAdapter(speakerItems, speakerListener);
        speakerAdapter.setHasStableIds(true);
        speakerList.setAdapter(speakerAdapter);

        NavigationAdapter etcAdapter = new NavigationAdapter(etcItems, etcListener);
        etcAdapter.setHasStableIds(true);
        etcList.setAdapter(etcAdapter);

        return view;
    }
}
