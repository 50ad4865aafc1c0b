/*
 * Binds the item_location_header layout: a FrameLayout root containing a LinearLayout and two
 * TextViews. The inflate overloads build the tree and pass the root to bind. bind resolves the
 * three children by id in a fixed order. It returns a binding only when all three are present and
 * otherwise throws, naming the first missing id.
 */
package com.zenvifen.vpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenvifen.vpn.R;

public final class ItemLocationHeaderBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * A LinearLayout nested inside the FrameLayout root, so it is a different view from getRoot().
   */
  @NonNull
  public final LinearLayout headerContent;

  @NonNull
  public final TextView headerCount;

  @NonNull
  public final TextView headerTitle;

  private ItemLocationHeaderBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout headerContent, @NonNull TextView headerCount,
      @NonNull TextView headerTitle) {
    this.rootView = rootView;
    this.headerContent = headerContent;
    this.headerCount = headerCount;
    this.headerTitle = headerTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemLocationHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflating with attachToParent false lets parent supply layout params without adding the view;
   * the addView below only runs on request and requires a non-null parent.
   */
  @NonNull
  public static ItemLocationHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_location_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemLocationHeaderBinding bind(@NonNull View rootView) {
    // The id being looked up is kept so a missing view can be named in the exception.
    int id;
    // Checked in the order headerContent, headerCount, headerTitle; if both TextViews are missing,
    // headerCount is the one reported.
    missingId: {
      id = R.id.headerContent;
      LinearLayout headerContent = ViewBindings.findChildViewById(rootView, id);
      if (headerContent == null) {
        break missingId;
      }

      id = R.id.headerCount;
      TextView headerCount = ViewBindings.findChildViewById(rootView, id);
      if (headerCount == null) {
        break missingId;
      }

      id = R.id.headerTitle;
      TextView headerTitle = ViewBindings.findChildViewById(rootView, id);
      if (headerTitle == null) {
        break missingId;
      }

      // A root of any type other than FrameLayout makes this cast throw a ClassCastException.
      return new ItemLocationHeaderBinding((FrameLayout) rootView, headerContent, headerCount,
          headerTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // A binding is never returned with a null field; binding either succeeds completely or throws.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
