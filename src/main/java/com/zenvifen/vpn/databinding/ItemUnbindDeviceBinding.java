/*
 * Wraps the item_unbind_device layout in a holder of typed references to its six child views plus
 * its LinearLayout root. Both inflate overloads end in bind, which looks up each required child by
 * id and then either builds the holder through the private constructor or throws an exception
 * naming the first id it could not find. A caller therefore gets a complete set of views or no
 * holder at all.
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
import com.zenvifen.vpn.ui.widget.FoxSpinner;

/**
 * Instances come only from bind, and every reference is final, so a holder keeps pointing at the
 * views found under the root that was passed to bind.
 */
public final class ItemUnbindDeviceBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView unbindAction;

  @NonNull
  public final View unbindDivider;

  @NonNull
  public final ImageView unbindIcon;

  @NonNull
  public final TextView unbindName;

  @NonNull
  public final FoxSpinner unbindProgress;

  @NonNull
  public final TextView unbindThis;

  private ItemUnbindDeviceBinding(@NonNull LinearLayout rootView, @NonNull TextView unbindAction,
      @NonNull View unbindDivider, @NonNull ImageView unbindIcon, @NonNull TextView unbindName,
      @NonNull FoxSpinner unbindProgress, @NonNull TextView unbindThis) {
    this.rootView = rootView;
    this.unbindAction = unbindAction;
    this.unbindDivider = unbindDivider;
    this.unbindIcon = unbindIcon;
    this.unbindName = unbindName;
    this.unbindProgress = unbindProgress;
    this.unbindThis = unbindThis;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemUnbindDeviceBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater has no container to derive the root's layout params from, and
    // nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemUnbindDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build matching layout params. Attachment
    // always happens in the next step, so attachToParent true needs a non-null parent because
    // addView is called on it directly.
    View root = inflater.inflate(R.layout.item_unbind_device, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemUnbindDeviceBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported after the block.
    int id;
    // Lookups run in a fixed order, so when several views are absent the message names the
    // earliest one. For example, if both unbindIcon and unbindName are missing, id still holds
    // R.id.unbindIcon when the block breaks.
    missingId: {
      id = R.id.unbindAction;
      // The result is assigned to a concrete widget type, so a view with this id but a different
      // class throws ClassCastException here rather than returning null.
      TextView unbindAction = ViewBindings.findChildViewById(rootView, id);
      if (unbindAction == null) {
        break missingId;
      }

      id = R.id.unbindDivider;
      View unbindDivider = ViewBindings.findChildViewById(rootView, id);
      if (unbindDivider == null) {
        break missingId;
      }

      id = R.id.unbindIcon;
      ImageView unbindIcon = ViewBindings.findChildViewById(rootView, id);
      if (unbindIcon == null) {
        break missingId;
      }

      id = R.id.unbindName;
      TextView unbindName = ViewBindings.findChildViewById(rootView, id);
      if (unbindName == null) {
        break missingId;
      }

      id = R.id.unbindProgress;
      FoxSpinner unbindProgress = ViewBindings.findChildViewById(rootView, id);
      if (unbindProgress == null) {
        break missingId;
      }

      id = R.id.unbindThis;
      TextView unbindThis = ViewBindings.findChildViewById(rootView, id);
      if (unbindThis == null) {
        break missingId;
      }

      // The root is cast only after all six lookups succeed, so a root of another type surfaces as
      // a ClassCastException, not as the missing-view error.
      return new ItemUnbindDeviceBinding((LinearLayout) rootView, unbindAction, unbindDivider,
          unbindIcon, unbindName, unbindProgress, unbindThis);
    }
    // getResourceName returns the full package:type/entry name of the id recorded last, and that
    // name becomes the message suffix.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
