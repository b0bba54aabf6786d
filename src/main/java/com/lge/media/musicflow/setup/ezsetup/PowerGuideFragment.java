/*
 * Shows the power guide setup step: a titled screen with a vertical list of three expandable
 * product guides and a close button that pops the back stack. ProductItem carries each row's icon,
 * title, type code and an expanded flag that PowerGuideAdapter reads when binding and flips on
 * header taps. The adapter, list layout and divider are created fresh on each onCreateView.
 */
package com.lge.media.musicflow.setup.ezsetup;

import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lge.media.musicflow.R;

import java.util.ArrayList;

/**
 * expanded defaults to false, so every row starts collapsed.
 */
public class PowerGuideFragment extends SetupStepFragment { public static class ProductItem { public boolean expanded;

  
  public int iconResId;
  
  public int titleResId;
  
  /**
   * Type code matched in PowerGuideAdapter.bindItem: 1 smart audio, 2 soundbar, 3 portable.
   */
  public int type;
  
  ProductItem(int iconResId, int titleResId, int type) {
    this.iconResId = iconResId;
    this.titleResId = titleResId;
    this.type = type;
  } }
  
  public static final String TAG = "h";
  
  public static PowerGuideFragment newInstance() {
    return new PowerGuideFragment();
  }
  
  /**
   * List order sets the positions 1 to 3 spoken in each header's description.
   */
  private ArrayList<ProductItem> createProductList() {
    ArrayList<ProductItem> items = new ArrayList<>();
    items.add(new ProductItem(R.drawable.wiz_list_product_h5, R.string.music_flow, 1));
    items.add(new ProductItem(R.drawable.wiz_list_product_soundbar, R.string.music_flow_bar, 2));
    items.add(new ProductItem(R.drawable.wiz_list_product_portable, R.string.music_flow_portable, 3));
    return items;
  }

  
  private void closeFragment(View view) {
    getFragmentManager().popBackStack();
  }
  
  @Override
  public void onBluetoothStateChanged(int prevState, int newState) {}
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_new_setup_power_guide, container, false);
    ((TextView)view.findViewById(android.R.id.title)).setText(R.string.new_setup_power_guide);
    ((TextView)view.findViewById(android.R.id.title)).setContentDescription(getString(R.string.new_setup_power_guide) + ", " + getString(R.string.label_title) + "1");
    PowerGuideAdapter adapter = new PowerGuideAdapter(getActivity(), createProductList());
    // Pairs with the adapter's getItemId, which returns the position as the id.
    adapter.setHasStableIds(true);
    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
    linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
    RecyclerView recyclerView = (RecyclerView)view.findViewById(android.R.id.list);
    recyclerView.setAdapter(adapter);
    // With no item animator, rows change without animation when the adapter calls
    // notifyDataSetChanged.
    recyclerView.setItemAnimator(null);
    recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
    recyclerView.setLayoutManager(linearLayoutManager);
    Button closeButton = (Button)view.findViewById(android.R.id.button1);
    closeButton.setText(R.string.close);
    closeButton.setOnClickListener(clicked -> closeFragment(clicked));
    // Accessibility focus starts on the screen title, whose description ends in level 1.
    setAccessibilityFocus(view.findViewById(android.R.id.title));
    return view;
  }
}
