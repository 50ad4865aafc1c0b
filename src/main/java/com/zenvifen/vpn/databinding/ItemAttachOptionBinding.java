/*
 * Binds the item_attach_option layout, whose root is a LinearLayout, to typed fields for an icon
 * view and two text views. inflate builds the hierarchy and passes its root to bind. bind looks up
 * the three children in order and builds an instance only when all three exist. Otherwise it
 * throws a NullPointerException naming the first absent ID. The fields are final, so a binding
 * always refers to the views it was built from.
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

public final class ItemAttachOptionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView attachIcon;

  @NonNull
  public final TextView attachName;

  @NonNull
  public final TextView attachSub;

  private ItemAttachOptionBinding(@NonNull LinearLayout rootView, @NonNull ImageView attachIcon,
      @NonNull TextView attachName, @NonNull TextView attachSub) {
    this.rootView = rootView;
    this.attachIcon = attachIcon;
    this.attachName = attachName;
    this.attachSub = attachSub;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAttachOptionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null; inflation itself never attaches, so bind
   * always gets this layout's own root.
   */
  @NonNull
  public static ItemAttachOptionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_attach_option, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAttachOptionBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by its ID.
    int id;
    // If attachName is missing, attachIcon has already been found, id holds R.id.attachName at the
    // break, and attachSub is never looked up.
    missingId: {
      id = R.id.attachIcon;
      ImageView attachIcon = ViewBindings.findChildViewById(rootView, id);
      if (attachIcon == null) {
        break missingId;
      }

      id = R.id.attachName;
      TextView attachName = ViewBindings.findChildViewById(rootView, id);
      if (attachName == null) {
        break missingId;
      }

      id = R.id.attachSub;
      TextView attachSub = ViewBindings.findChildViewById(rootView, id);
      if (attachSub == null) {
        break missingId;
      }

      // Throws ClassCastException if the root passed to bind is not a LinearLayout.
      return new ItemAttachOptionBinding((LinearLayout) rootView, attachIcon, attachName,
          attachSub);
    }
    // The numeric ID is converted to its resource name so that the message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
