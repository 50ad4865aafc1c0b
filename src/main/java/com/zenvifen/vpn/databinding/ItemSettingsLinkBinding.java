/*
 * Binds the item_settings_link layout: a LinearLayout root containing a plain View, a nested
 * LinearLayout and a TextView. inflate creates the view tree, optionally adds it to a parent, and
 * hands it to bind. bind resolves each child by id and constructs the binding only once all three
 * are found. On the first failed lookup it throws instead of returning.
 */
package com.zenvifen.vpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenvifen.vpn.R;

public final class ItemSettingsLinkBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed as plain View, so the lookup accepts any view with this id.
   */
  @NonNull
  public final View linkDivider;

  /**
   * A LinearLayout nested below the root LinearLayout, separate from the view getRoot returns.
   */
  @NonNull
  public final LinearLayout linkRow;

  @NonNull
  public final TextView linkTitle;

  private ItemSettingsLinkBinding(@NonNull LinearLayout rootView, @NonNull View linkDivider,
      @NonNull LinearLayout linkRow, @NonNull TextView linkTitle) {
    this.rootView = rootView;
    this.linkDivider = linkDivider;
    this.linkRow = linkRow;
    this.linkTitle = linkTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSettingsLinkBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The view is inflated detached so the parent only supplies layout params; it is added via
   * addView when attachToParent is true, which then requires a non-null parent.
   */
  @NonNull
  public static ItemSettingsLinkBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_settings_link, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSettingsLinkBinding bind(@NonNull View rootView) {
    // The id being looked up is kept so a missing view can be named in the exception.
    int id;
    // Lookups go linkDivider, linkRow, linkTitle; a layout lacking linkRow and linkTitle reports
    // linkRow, the first one checked.
    missingId: {
      id = R.id.linkDivider;
      View linkDivider = ViewBindings.findChildViewById(rootView, id);
      if (linkDivider == null) {
        break missingId;
      }

      id = R.id.linkRow;
      LinearLayout linkRow = ViewBindings.findChildViewById(rootView, id);
      if (linkRow == null) {
        break missingId;
      }

      id = R.id.linkTitle;
      TextView linkTitle = ViewBindings.findChildViewById(rootView, id);
      if (linkTitle == null) {
        break missingId;
      }

      // Casting requires the layout root to be a LinearLayout; otherwise a ClassCastException is
      // thrown.
      return new ItemSettingsLinkBinding((LinearLayout) rootView, linkDivider, linkRow, linkTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
