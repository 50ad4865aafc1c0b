/*
 * Gives typed, non-null access to the views of the fragment_app_selection layout so a screen can
 * use them without its own lookups. inflate builds the view tree, adds it to a parent only when
 * asked, and passes the root to bind. bind checks each required id in a fixed order and either
 * builds the binding or throws naming the first id it could not find. The root FrameLayout also
 * serves as excRoot, and the view with id sites is wrapped in its own ViewSiteRulesBinding.
 */
package com.zenvifen.vpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenvifen.vpn.R;
import com.zenvifen.vpn.ui.widget.SegmentedControl;

/**
 * Every field is final and assigned once by the private constructor, so instances come only from
 * bind or one of the inflate methods.
 */
public final class FragmentAppSelectionBinding implements ViewBinding {
  /**
   * Returned by getRoot; bind passes the same object for excRoot, so the two always refer to one
   * view.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final RecyclerView appsList;

  @NonNull
  public final FrameLayout backButton;

  @NonNull
  public final FrameLayout excRoot;

  @NonNull
  public final TextView excSubtitle;

  @NonNull
  public final SegmentedControl excTabs;

  @NonNull
  public final ImageView helpButton;

  @NonNull
  public final TextView modeHint;

  @NonNull
  public final SegmentedControl modeTabs;

  @NonNull
  public final FrameLayout searchClear;

  @NonNull
  public final LinearLayout searchField;

  @NonNull
  public final EditText searchInput;

  /**
   * Holds a nested binding, not a view: the children of the sites view are reached through this
   * object's own fields.
   */
  @NonNull
  public final ViewSiteRulesBinding sites;

  @NonNull
  public final NestedScrollView sitesScroll;

  @NonNull
  public final LinearLayout topBar;

  @NonNull
  public final TextView whitelistNotice;

  private FragmentAppSelectionBinding(@NonNull FrameLayout rootView, @NonNull RecyclerView appsList,
      @NonNull FrameLayout backButton, @NonNull FrameLayout excRoot,
      @NonNull TextView excSubtitle, @NonNull SegmentedControl excTabs,
      @NonNull ImageView helpButton, @NonNull TextView modeHint,
      @NonNull SegmentedControl modeTabs, @NonNull FrameLayout searchClear,
      @NonNull LinearLayout searchField, @NonNull EditText searchInput,
      @NonNull ViewSiteRulesBinding sites, @NonNull NestedScrollView sitesScroll,
      @NonNull LinearLayout topBar, @NonNull TextView whitelistNotice) {
    this.rootView = rootView;
    this.appsList = appsList;
    this.backButton = backButton;
    this.excRoot = excRoot;
    this.excSubtitle = excSubtitle;
    this.excTabs = excTabs;
    this.helpButton = helpButton;
    this.modeHint = modeHint;
    this.modeTabs = modeTabs;
    this.searchClear = searchClear;
    this.searchField = searchField;
    this.searchInput = searchInput;
    this.sites = sites;
    this.sitesScroll = sitesScroll;
    this.topBar = topBar;
    this.whitelistNotice = whitelistNotice;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAppSelectionBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout params from the XML are not applied and nothing is
    // attached; use the three-argument form when a container is known.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAppSelectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attach false and adds the root by hand, so the View returned is the
    // layout's own root rather than parent, which bind needs. Passing parent still lets the root's
    // layout params be built; when attachToParent is true, a null parent throws
    // NullPointerException at addView.
    View root = inflater.inflate(R.layout.fragment_app_selection, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // When attachToParent is true, the root is already in parent before bind runs, so a failed
    // bind leaves it attached.
    return bind(root);
  }

  @NonNull
  public static FragmentAppSelectionBinding bind(@NonNull View rootView) {
    // Declared outside the labelled block so that after any break it still holds the id that
    // failed, for the message below.
    int id;
    missingId: {
      id = R.id.appsList;
      RecyclerView appsList = ViewBindings.findChildViewById(rootView, id);
      if (appsList == null) {
        break missingId;
      }

      id = R.id.backButton;
      FrameLayout backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      // The root is itself excRoot, so it is cast instead of looked up, because findChildViewById
      // searches only below the root. A root of another class throws ClassCastException here, not
      // the missing-view error.
      FrameLayout excRoot = (FrameLayout) rootView;

      id = R.id.excSubtitle;
      TextView excSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (excSubtitle == null) {
        break missingId;
      }

      id = R.id.excTabs;
      SegmentedControl excTabs = ViewBindings.findChildViewById(rootView, id);
      if (excTabs == null) {
        break missingId;
      }

      id = R.id.helpButton;
      ImageView helpButton = ViewBindings.findChildViewById(rootView, id);
      if (helpButton == null) {
        break missingId;
      }

      id = R.id.modeHint;
      TextView modeHint = ViewBindings.findChildViewById(rootView, id);
      if (modeHint == null) {
        break missingId;
      }

      id = R.id.modeTabs;
      SegmentedControl modeTabs = ViewBindings.findChildViewById(rootView, id);
      if (modeTabs == null) {
        break missingId;
      }

      id = R.id.searchClear;
      FrameLayout searchClear = ViewBindings.findChildViewById(rootView, id);
      if (searchClear == null) {
        break missingId;
      }

      id = R.id.searchField;
      LinearLayout searchField = ViewBindings.findChildViewById(rootView, id);
      if (searchField == null) {
        break missingId;
      }

      id = R.id.searchInput;
      EditText searchInput = ViewBindings.findChildViewById(rootView, id);
      if (searchInput == null) {
        break missingId;
      }

      id = R.id.sites;
      View sites = ViewBindings.findChildViewById(rootView, id);
      if (sites == null) {
        break missingId;
      }
      // Bound as soon as it is found, so any failure inside ViewSiteRulesBinding.bind surfaces
      // before sitesScroll, topBar and whitelistNotice are checked.
      ViewSiteRulesBinding binding_sites = ViewSiteRulesBinding.bind(sites);

      id = R.id.sitesScroll;
      NestedScrollView sitesScroll = ViewBindings.findChildViewById(rootView, id);
      if (sitesScroll == null) {
        break missingId;
      }

      id = R.id.topBar;
      LinearLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.whitelistNotice;
      TextView whitelistNotice = ViewBindings.findChildViewById(rootView, id);
      if (whitelistNotice == null) {
        break missingId;
      }

      return new FragmentAppSelectionBinding((FrameLayout) rootView, appsList, backButton, excRoot,
          excSubtitle, excTabs, helpButton, modeHint, modeTabs, searchClear, searchField,
          searchInput, binding_sites, sitesScroll, topBar, whitelistNotice);
    }
    // Reports the full resource name, such as "com.zenvifen.vpn:id/appsList", so the layout can be
    // fixed without mapping a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Only the first absent view in the sequence is named: if searchClear and topBar were both
    // missing, id would still hold R.id.searchClear when the block was left.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
