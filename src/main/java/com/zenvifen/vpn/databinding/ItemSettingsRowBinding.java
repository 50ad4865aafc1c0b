/*
 * Holds typed references to the views of the item_settings_row layout, so callers can reach them
 * without their own id lookups. Both inflate overloads pass the new tree to bind, and callers may
 * also call bind on a tree they already hold. bind resolves each required child id in turn and
 * only then runs the private constructor. Every reference is final and set once, so a binding
 * describes one tree for its whole life.
 */
package com.zenvifen.vpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenvifen.vpn.R;
import com.zenvifen.vpn.ui.widget.FoxSwitch;

public final class ItemSettingsRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final View rowBadge;

  @NonNull
  public final ImageView rowChevron;

  @NonNull
  public final View rowDivider;

  @NonNull
  public final ImageView rowIcon;

  /**
   * Unlike the root, this view is found by searching the root's children, so the layout needs a
   * descendant with id rowRoot in addition to the outer LinearLayout.
   */
  @NonNull
  public final LinearLayout rowRoot;

  @NonNull
  public final TextView rowSub;

  @NonNull
  public final FoxSwitch rowSwitch;

  @NonNull
  public final TextView rowTitle;

  @NonNull
  public final TextView rowValue;

  private ItemSettingsRowBinding(@NonNull LinearLayout rootView, @NonNull View rowBadge,
      @NonNull ImageView rowChevron, @NonNull View rowDivider, @NonNull ImageView rowIcon,
      @NonNull LinearLayout rowRoot, @NonNull TextView rowSub, @NonNull FoxSwitch rowSwitch,
      @NonNull TextView rowTitle, @NonNull TextView rowValue) {
    this.rootView = rootView;
    this.rowBadge = rowBadge;
    this.rowChevron = rowChevron;
    this.rowDivider = rowDivider;
    this.rowIcon = rowIcon;
    this.rowRoot = rowRoot;
    this.rowSub = rowSub;
    this.rowSwitch = rowSwitch;
    this.rowTitle = rowTitle;
    this.rowValue = rowValue;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSettingsRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSettingsRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build matching layout params, and attachment
    // is always false here. The addView below does the attaching instead, so the parent must be
    // non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.item_settings_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSettingsRowBinding bind(@NonNull View rootView) {
    // Each lookup stores its id first, so the error below can name the missing view.
    int id;
    // A break skips the return and falls through to the throw. Lookups run in the order listed, so
    // only the first missing view is reported: with rowChevron and rowIcon both absent, the
    // message names rowChevron.
    missingId: {
      id = R.id.rowBadge;
      View rowBadge = ViewBindings.findChildViewById(rootView, id);
      if (rowBadge == null) {
        break missingId;
      }

      id = R.id.rowChevron;
      ImageView rowChevron = ViewBindings.findChildViewById(rootView, id);
      if (rowChevron == null) {
        break missingId;
      }

      id = R.id.rowDivider;
      View rowDivider = ViewBindings.findChildViewById(rootView, id);
      if (rowDivider == null) {
        break missingId;
      }

      id = R.id.rowIcon;
      ImageView rowIcon = ViewBindings.findChildViewById(rootView, id);
      if (rowIcon == null) {
        break missingId;
      }

      id = R.id.rowRoot;
      LinearLayout rowRoot = ViewBindings.findChildViewById(rootView, id);
      if (rowRoot == null) {
        break missingId;
      }

      id = R.id.rowSub;
      TextView rowSub = ViewBindings.findChildViewById(rootView, id);
      if (rowSub == null) {
        break missingId;
      }

      id = R.id.rowSwitch;
      FoxSwitch rowSwitch = ViewBindings.findChildViewById(rootView, id);
      if (rowSwitch == null) {
        break missingId;
      }

      id = R.id.rowTitle;
      TextView rowTitle = ViewBindings.findChildViewById(rootView, id);
      if (rowTitle == null) {
        break missingId;
      }

      id = R.id.rowValue;
      TextView rowValue = ViewBindings.findChildViewById(rootView, id);
      if (rowValue == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a LinearLayout; any other root type throws
      // ClassCastException here, after all lookups have passed.
      return new ItemSettingsRowBinding((LinearLayout) rootView, rowBadge, rowChevron, rowDivider,
          rowIcon, rowRoot, rowSub, rowSwitch, rowTitle, rowValue);
    }
    // getResourceName turns the numeric id back into its package-qualified resource name for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
