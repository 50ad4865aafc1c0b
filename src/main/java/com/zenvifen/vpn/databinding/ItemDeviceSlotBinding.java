/*
 * Binds the item_device_slot layout, a LinearLayout root, to eight typed final fields. These are
 * text views, image views, a plain divider view and a FoxSpinner. The inflate overloads build the
 * views and route the root through bind. bind looks up the eight IDs in order and passes them to a
 * private constructor. When any lookup returns null, bind stops and throws a NullPointerException
 * naming that ID. Nothing is stored apart from these references.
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

public final class ItemDeviceSlotBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView slotApp;

  @NonNull
  public final TextView slotConfirm;

  @NonNull
  public final TextView slotDate;

  /**
   * Plain View type, so the lookup accepts any view class under this ID.
   */
  @NonNull
  public final View slotDivider;

  @NonNull
  public final ImageView slotFree;

  @NonNull
  public final ImageView slotIcon;

  @NonNull
  public final TextView slotName;

  /**
   * A view of another class under this ID makes the lookup in bind throw ClassCastException.
   */
  @NonNull
  public final FoxSpinner slotProgress;

  /**
   * Callable only from bind, after all eight lookups have succeeded.
   */
  private ItemDeviceSlotBinding(@NonNull LinearLayout rootView, @NonNull TextView slotApp,
      @NonNull TextView slotConfirm, @NonNull TextView slotDate, @NonNull View slotDivider,
      @NonNull ImageView slotFree, @NonNull ImageView slotIcon, @NonNull TextView slotName,
      @NonNull FoxSpinner slotProgress) {
    this.rootView = rootView;
    this.slotApp = slotApp;
    this.slotConfirm = slotConfirm;
    this.slotDate = slotDate;
    this.slotDivider = slotDivider;
    this.slotFree = slotFree;
    this.slotIcon = slotIcon;
    this.slotName = slotName;
    this.slotProgress = slotProgress;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDeviceSlotBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater has no container to build the root's layout params from.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDeviceSlotBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here, so the inflater returns this layout's root; attaching, when
    // asked, happens in the next step and needs a non-null parent.
    View root = inflater.inflate(R.layout.item_device_slot, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDeviceSlotBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by its ID.
    int id;
    // Each null check breaks to the throw with id unchanged. For example, if slotFree is the only
    // absent view, four lookups succeed, id is R.id.slotFree, and slotIcon, slotName and
    // slotProgress are skipped.
    missingId: {
      id = R.id.slotApp;
      TextView slotApp = ViewBindings.findChildViewById(rootView, id);
      if (slotApp == null) {
        break missingId;
      }

      id = R.id.slotConfirm;
      TextView slotConfirm = ViewBindings.findChildViewById(rootView, id);
      if (slotConfirm == null) {
        break missingId;
      }

      id = R.id.slotDate;
      TextView slotDate = ViewBindings.findChildViewById(rootView, id);
      if (slotDate == null) {
        break missingId;
      }

      id = R.id.slotDivider;
      View slotDivider = ViewBindings.findChildViewById(rootView, id);
      if (slotDivider == null) {
        break missingId;
      }

      id = R.id.slotFree;
      ImageView slotFree = ViewBindings.findChildViewById(rootView, id);
      if (slotFree == null) {
        break missingId;
      }

      id = R.id.slotIcon;
      ImageView slotIcon = ViewBindings.findChildViewById(rootView, id);
      if (slotIcon == null) {
        break missingId;
      }

      id = R.id.slotName;
      TextView slotName = ViewBindings.findChildViewById(rootView, id);
      if (slotName == null) {
        break missingId;
      }

      id = R.id.slotProgress;
      FoxSpinner slotProgress = ViewBindings.findChildViewById(rootView, id);
      if (slotProgress == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a LinearLayout.
      return new ItemDeviceSlotBinding((LinearLayout) rootView, slotApp, slotConfirm, slotDate,
          slotDivider, slotFree, slotIcon, slotName, slotProgress);
    }
    // Converts the failed numeric ID into its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
