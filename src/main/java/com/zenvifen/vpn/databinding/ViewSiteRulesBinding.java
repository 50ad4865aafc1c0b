/*
 * Holds typed references to the views of the view_site_rules layout, including an EditText and a
 * Material ChipGroup. Callers get it from either inflate overload or from bind on an existing
 * root. bind resolves all eight children by ID before the private constructor runs, so no field is
 * null once returned.
 */
package com.zenvifen.vpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenvifen.vpn.R;
import com.google.android.material.chip.ChipGroup;

public final class ViewSiteRulesBinding implements ViewBinding {
  /**
   * Reachable only through getRoot; unlike some layouts, no public field aliases the root here.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout rulesCard;

  @NonNull
  public final LinearLayout rulesEmpty;

  @NonNull
  public final TextView rulesEmptyText;

  @NonNull
  public final TextView siteAdd;

  @NonNull
  public final TextView siteHint;

  /**
   * Typed as EditText, so the siteInput view must be an EditText or subclass, or bind fails with
   * ClassCastException.
   */
  @NonNull
  public final EditText siteInput;

  @NonNull
  public final TextView sitesFooter;

  /**
   * ChipGroup comes from the Material Components library, so binding this layout needs that
   * library present.
   */
  @NonNull
  public final ChipGroup zoneChips;

  private ViewSiteRulesBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout rulesCard,
      @NonNull LinearLayout rulesEmpty, @NonNull TextView rulesEmptyText,
      @NonNull TextView siteAdd, @NonNull TextView siteHint, @NonNull EditText siteInput,
      @NonNull TextView sitesFooter, @NonNull ChipGroup zoneChips) {
    this.rootView = rootView;
    this.rulesCard = rulesCard;
    this.rulesEmpty = rulesEmpty;
    this.rulesEmptyText = rulesEmptyText;
    this.siteAdd = siteAdd;
    this.siteHint = siteHint;
    this.siteInput = siteInput;
    this.sitesFooter = sitesFooter;
    this.zoneChips = zoneChips;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewSiteRulesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewSiteRulesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Not attached during inflation, so the returned view is this layout's root; parent is still
    // passed so layout params can be created.
    View root = inflater.inflate(R.layout.view_site_rules, parent, false);
    // parent must be non-null whenever attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewSiteRulesBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Lookups stop at the first null, so this order decides which ID an error names; with
      // siteHint and zoneChips both absent, siteHint is reported.
      id = R.id.rulesCard;
      LinearLayout rulesCard = ViewBindings.findChildViewById(rootView, id);
      if (rulesCard == null) {
        break missingId;
      }

      id = R.id.rulesEmpty;
      LinearLayout rulesEmpty = ViewBindings.findChildViewById(rootView, id);
      if (rulesEmpty == null) {
        break missingId;
      }

      id = R.id.rulesEmptyText;
      TextView rulesEmptyText = ViewBindings.findChildViewById(rootView, id);
      if (rulesEmptyText == null) {
        break missingId;
      }

      id = R.id.siteAdd;
      TextView siteAdd = ViewBindings.findChildViewById(rootView, id);
      if (siteAdd == null) {
        break missingId;
      }

      id = R.id.siteHint;
      TextView siteHint = ViewBindings.findChildViewById(rootView, id);
      if (siteHint == null) {
        break missingId;
      }

      id = R.id.siteInput;
      EditText siteInput = ViewBindings.findChildViewById(rootView, id);
      if (siteInput == null) {
        break missingId;
      }

      id = R.id.sitesFooter;
      TextView sitesFooter = ViewBindings.findChildViewById(rootView, id);
      if (sitesFooter == null) {
        break missingId;
      }

      id = R.id.zoneChips;
      ChipGroup zoneChips = ViewBindings.findChildViewById(rootView, id);
      if (zoneChips == null) {
        break missingId;
      }

      // The root is cast only here, so a root that is not a LinearLayout fails after all eight
      // lookups succeed.
      return new ViewSiteRulesBinding((LinearLayout) rootView, rulesCard, rulesEmpty, rulesEmptyText,
          siteAdd, siteHint, siteInput, sitesFooter, zoneChips);
    }
    // id holds the missing child's ID, which is turned into its resource name for the message.
    throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
  }
}
