/*
 * Binds the item_term_tile layout, giving typed access to its chip, label and price text views
 * under a LinearLayout root. The inflate overloads feed the new tree into bind, which requires all
 * three children before the private constructor runs.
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

public final class ItemTermTileBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView termChip;

  @NonNull
  public final TextView termLabel;

  @NonNull
  public final TextView termPrice;

  private ItemTermTileBinding(@NonNull LinearLayout rootView, @NonNull TextView termChip,
      @NonNull TextView termLabel, @NonNull TextView termPrice) {
    this.rootView = rootView;
    this.termChip = termChip;
    this.termLabel = termLabel;
    this.termPrice = termPrice;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTermTileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTermTileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is left to addView below, never to the inflater, so a true attachToParent needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.item_term_tile, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTermTileBinding bind(@NonNull View rootView) {
    // Each lookup stores its id first, so the error below can name the missing view.
    int id;
    // Lookups run chip, label, price, and the first null breaks out with id set to it. A tile
    // lacking termLabel reports termLabel even if termPrice is also missing.
    missingId: {
      id = R.id.termChip;
      TextView termChip = ViewBindings.findChildViewById(rootView, id);
      if (termChip == null) {
        break missingId;
      }

      id = R.id.termLabel;
      TextView termLabel = ViewBindings.findChildViewById(rootView, id);
      if (termLabel == null) {
        break missingId;
      }

      id = R.id.termPrice;
      TextView termPrice = ViewBindings.findChildViewById(rootView, id);
      if (termPrice == null) {
        break missingId;
      }

      return new ItemTermTileBinding((LinearLayout) rootView, termChip, termLabel, termPrice);
    }
    // getResourceName turns the saved id into its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
