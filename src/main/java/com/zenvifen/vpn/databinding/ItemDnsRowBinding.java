/*
 * Maps the item_dns_row layout, whose root is a FrameLayout, to typed fields for a check icon, a
 * divider, two text views and an inner LinearLayout row. inflate builds the hierarchy and passes
 * the root to bind. bind looks up the five children in a fixed order and returns a binding holding
 * all of them. Otherwise it throws a NullPointerException naming the first absent ID. The fields
 * are set once and never changed.
 */
package com.zenvifen.vpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenvifen.vpn.R;

public final class ItemDnsRowBinding implements ViewBinding {
  /**
   * Unlike the row field, the root is a FrameLayout, and getRoot returns it as that type.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView dnsCheck;

  /**
   * Plain View, so the lookup accepts any class of view under this ID.
   */
  @NonNull
  public final View dnsDivider;

  @NonNull
  public final TextView dnsName;

  @NonNull
  public final LinearLayout dnsRow;

  @NonNull
  public final TextView dnsSub;

  private ItemDnsRowBinding(@NonNull FrameLayout rootView, @NonNull ImageView dnsCheck,
      @NonNull View dnsDivider, @NonNull TextView dnsName, @NonNull LinearLayout dnsRow,
      @NonNull TextView dnsSub) {
    this.rootView = rootView;
    this.dnsCheck = dnsCheck;
    this.dnsDivider = dnsDivider;
    this.dnsName = dnsName;
    this.dnsRow = dnsRow;
    this.dnsSub = dnsSub;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDnsRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDnsRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params; the returned view stays this layout's root for bind.
    View root = inflater.inflate(R.layout.item_dns_row, parent, false);
    // Requires a non-null parent when true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDnsRowBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by its ID.
    int id;
    // The search covers only views below the root. For example, if dnsRow is absent, three lookups
    // succeed, id is R.id.dnsRow at the break, and dnsSub is not searched.
    missingId: {
      id = R.id.dnsCheck;
      ImageView dnsCheck = ViewBindings.findChildViewById(rootView, id);
      if (dnsCheck == null) {
        break missingId;
      }

      id = R.id.dnsDivider;
      View dnsDivider = ViewBindings.findChildViewById(rootView, id);
      if (dnsDivider == null) {
        break missingId;
      }

      id = R.id.dnsName;
      TextView dnsName = ViewBindings.findChildViewById(rootView, id);
      if (dnsName == null) {
        break missingId;
      }

      id = R.id.dnsRow;
      LinearLayout dnsRow = ViewBindings.findChildViewById(rootView, id);
      if (dnsRow == null) {
        break missingId;
      }

      id = R.id.dnsSub;
      TextView dnsSub = ViewBindings.findChildViewById(rootView, id);
      if (dnsSub == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a FrameLayout.
      return new ItemDnsRowBinding((FrameLayout) rootView, dnsCheck, dnsDivider, dnsName, dnsRow,
          dnsSub);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
