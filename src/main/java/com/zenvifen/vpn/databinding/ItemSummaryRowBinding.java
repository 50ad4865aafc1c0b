/*
 * Wraps the item_summary_row layout, exposing its divider, label and value views next to the
 * LinearLayout root. The inflate overloads build the tree and pass it to bind, which requires all
 * three children before calling the private constructor.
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

public final class ItemSummaryRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final View summaryDivider;

  @NonNull
  public final TextView summaryLabel;

  @NonNull
  public final TextView summaryValue;

  private ItemSummaryRowBinding(@NonNull LinearLayout rootView, @NonNull View summaryDivider,
      @NonNull TextView summaryLabel, @NonNull TextView summaryValue) {
    this.rootView = rootView;
    this.summaryDivider = summaryDivider;
    this.summaryLabel = summaryLabel;
    this.summaryValue = summaryValue;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSummaryRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSummaryRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only shapes layout params here. Attaching is done by addView when requested,
    // which then needs a non-null parent.
    View root = inflater.inflate(R.layout.item_summary_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSummaryRowBinding bind(@NonNull View rootView) {
    // Each lookup stores its id first, so the error below can name the missing view.
    int id;
    // Checks go divider, label, value. If summaryLabel and summaryValue are both missing, the
    // break after summaryLabel means only summaryLabel appears in the message.
    missingId: {
      id = R.id.summaryDivider;
      View summaryDivider = ViewBindings.findChildViewById(rootView, id);
      if (summaryDivider == null) {
        break missingId;
      }

      id = R.id.summaryLabel;
      TextView summaryLabel = ViewBindings.findChildViewById(rootView, id);
      if (summaryLabel == null) {
        break missingId;
      }

      id = R.id.summaryValue;
      TextView summaryValue = ViewBindings.findChildViewById(rootView, id);
      if (summaryValue == null) {
        break missingId;
      }

      // The cast assumes a LinearLayout root; another root type throws ClassCastException.
      return new ItemSummaryRowBinding((LinearLayout) rootView, summaryDivider, summaryLabel,
          summaryValue);
    }
    // id still holds the value set just before the failing lookup.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
