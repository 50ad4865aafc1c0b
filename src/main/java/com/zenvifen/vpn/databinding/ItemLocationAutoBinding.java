/*
 * Binds the item_location_auto layout, whose FrameLayout root holds a LinearLayout, an ImageView
 * and a FoxSwitch. The inflate overloads build the tree and delegate to bind. bind finds the three
 * children by id, in field order, before constructing the instance. A missing child stops binding
 * at once and is reported by resource name in a NullPointerException.
 */
package com.zenvifen.vpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenvifen.vpn.R;
import com.zenvifen.vpn.ui.widget.FoxSwitch;

public final class ItemLocationAutoBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * A LinearLayout inside the FrameLayout root, so it is a separate view from what getRoot
   * returns.
   */
  @NonNull
  public final LinearLayout autoCard;

  @NonNull
  public final ImageView autoIcon;

  @NonNull
  public final FoxSwitch autoSwitch;

  private ItemLocationAutoBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout autoCard,
      @NonNull ImageView autoIcon, @NonNull FoxSwitch autoSwitch) {
    this.rootView = rootView;
    this.autoCard = autoCard;
    this.autoIcon = autoIcon;
    this.autoSwitch = autoSwitch;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemLocationAutoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent is used for layout params during inflation but is not attached by the inflater; the
   * explicit addView below only runs when attachToParent is true and then requires parent to be
   * non-null.
   */
  @NonNull
  public static ItemLocationAutoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_location_auto, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemLocationAutoBinding bind(@NonNull View rootView) {
    // The id being looked up is kept so a missing view can be named in the exception.
    int id;
    // Each failed lookup breaks out with id naming it; e.g. when only autoSwitch is absent, the
    // first two lookups succeed and the message names autoSwitch.
    missingId: {
      id = R.id.autoCard;
      LinearLayout autoCard = ViewBindings.findChildViewById(rootView, id);
      if (autoCard == null) {
        break missingId;
      }

      id = R.id.autoIcon;
      ImageView autoIcon = ViewBindings.findChildViewById(rootView, id);
      if (autoIcon == null) {
        break missingId;
      }

      id = R.id.autoSwitch;
      FoxSwitch autoSwitch = ViewBindings.findChildViewById(rootView, id);
      if (autoSwitch == null) {
        break missingId;
      }

      // The root must be a FrameLayout, or this cast throws a ClassCastException.
      return new ItemLocationAutoBinding((FrameLayout) rootView, autoCard, autoIcon, autoSwitch);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
