/*
 * Binds the sheet_ended layout. bind resolves the two TextViews endedBuy and endedLater by id and
 * reuses the LinearLayout root as sheetContent, and both inflate overloads end in bind. A missing
 * child makes bind throw a NullPointerException with that id's resource name instead of returning
 * a partly filled holder.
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

public final class SheetEndedBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView endedBuy;

  @NonNull
  public final TextView endedLater;

  /**
   * This holds the root itself, so sheetContent and getRoot() are one object.
   */
  @NonNull
  public final LinearLayout sheetContent;

  private SheetEndedBinding(@NonNull LinearLayout rootView, @NonNull TextView endedBuy,
      @NonNull TextView endedLater, @NonNull LinearLayout sheetContent) {
    this.rootView = rootView;
    this.endedBuy = endedBuy;
    this.endedLater = endedLater;
    this.sheetContent = sheetContent;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetEndedBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetEndedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only shapes the root's layout params. Attaching needs a non-null parent when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.sheet_ended, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetEndedBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported after the block.
    int id;
    // endedBuy is checked first, so if both buttons are absent the message names endedBuy.
    missingId: {
      id = R.id.endedBuy;
      TextView endedBuy = ViewBindings.findChildViewById(rootView, id);
      if (endedBuy == null) {
        break missingId;
      }

      id = R.id.endedLater;
      TextView endedLater = ViewBindings.findChildViewById(rootView, id);
      if (endedLater == null) {
        break missingId;
      }

      // The root is cast after both lookups pass, and no id search is made for it.
      LinearLayout sheetContent = (LinearLayout) rootView;

      return new SheetEndedBinding((LinearLayout) rootView, endedBuy, endedLater, sheetContent);
    }
    // Resolves the id of the failed lookup to its full resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
