/*
 * Wraps the item_support_system layout, whose only required child is the systemText view. The
 * inflate overloads create the tree and pass it to bind, which builds the binding once that child
 * is found.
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

public final class ItemSupportSystemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView systemText;

  private ItemSupportSystemBinding(@NonNull LinearLayout rootView,
      @NonNull TextView systemText) {
    this.rootView = rootView;
    this.systemText = systemText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSupportSystemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSupportSystemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout params. Attaching happens through addView, which needs a
    // non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.item_support_system, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSupportSystemBinding bind(@NonNull View rootView) {
    // With a single lookup there is no labeled block: a missing systemText throws straight away,
    // naming its resource.
    int id = R.id.systemText;
    TextView systemText = ViewBindings.findChildViewById(rootView, id);
    if (systemText == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
    // The cast assumes a LinearLayout root; another root type throws ClassCastException.
    return new ItemSupportSystemBinding((LinearLayout) rootView, systemText);
  }
}
