/*
 * Holds typed references to the six child views of the item_device layout: two plain views, an
 * icon, two text views and an inner LinearLayout. The root is a LinearLayout. inflate creates the
 * views and passes the root to bind. bind resolves each ID below the root in declaration order and
 * builds the instance. If any child is absent, bind throws a NullPointerException naming the first
 * absent ID instead. The binding stores nothing but these references, set once in the private
 * constructor.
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

public final class ItemDeviceBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * This field and deviceDot are typed as plain View, so their lookups accept any view class.
   */
  @NonNull
  public final View deviceDivider;

  @NonNull
  public final View deviceDot;

  @NonNull
  public final ImageView deviceIcon;

  @NonNull
  public final TextView deviceName;

  @NonNull
  public final LinearLayout deviceRow;

  @NonNull
  public final TextView deviceStatus;

  /**
   * Private, so the only way to obtain an instance is bind, which guarantees every argument is
   * non-null.
   */
  private ItemDeviceBinding(@NonNull LinearLayout rootView, @NonNull View deviceDivider,
      @NonNull View deviceDot, @NonNull ImageView deviceIcon, @NonNull TextView deviceName,
      @NonNull LinearLayout deviceRow, @NonNull TextView deviceStatus) {
    this.rootView = rootView;
    this.deviceDivider = deviceDivider;
    this.deviceDot = deviceDot;
    this.deviceIcon = deviceIcon;
    this.deviceName = deviceName;
    this.deviceRow = deviceRow;
    this.deviceStatus = deviceStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDeviceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * attachToParent set to true needs a non-null parent for the addView call below.
   */
  @NonNull
  public static ItemDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false keeps the returned view as this layout's root, which bind
    // requires.
    View root = inflater.inflate(R.layout.item_device, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDeviceBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by its ID.
    int id;
    // A failed check leaves id at the ID just tried and jumps to the throw. With deviceName
    // missing, for instance, three lookups succeed, the fourth returns null, and deviceRow and
    // deviceStatus are never searched.
    missingId: {
      id = R.id.deviceDivider;
      View deviceDivider = ViewBindings.findChildViewById(rootView, id);
      if (deviceDivider == null) {
        break missingId;
      }

      id = R.id.deviceDot;
      View deviceDot = ViewBindings.findChildViewById(rootView, id);
      if (deviceDot == null) {
        break missingId;
      }

      id = R.id.deviceIcon;
      // The assignment casts the found view to ImageView, so a view of another class throws
      // ClassCastException here.
      ImageView deviceIcon = ViewBindings.findChildViewById(rootView, id);
      if (deviceIcon == null) {
        break missingId;
      }

      id = R.id.deviceName;
      TextView deviceName = ViewBindings.findChildViewById(rootView, id);
      if (deviceName == null) {
        break missingId;
      }

      id = R.id.deviceRow;
      LinearLayout deviceRow = ViewBindings.findChildViewById(rootView, id);
      if (deviceRow == null) {
        break missingId;
      }

      id = R.id.deviceStatus;
      TextView deviceStatus = ViewBindings.findChildViewById(rootView, id);
      if (deviceStatus == null) {
        break missingId;
      }

      // Throws ClassCastException if the root given to bind is not a LinearLayout.
      return new ItemDeviceBinding((LinearLayout) rootView, deviceDivider, deviceDot, deviceIcon,
          deviceName, deviceRow, deviceStatus);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
