/*
 * Wraps the item_detail_row layout, a LinearLayout root holding a nested LinearLayout, a divider
 * view and two text views, in typed final fields. The inflate overloads build the hierarchy and
 * pass its root to bind. bind checks the four children in order and constructs the binding only
 * when every one is present. When one is absent, bind throws a NullPointerException naming it.
 * Callers then set the fields directly; the class does not change any view.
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

public final class ItemDetailRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout rowBody;

  /**
   * Declared as plain View, so any view class under this ID passes the lookup.
   */
  @NonNull
  public final View rowDivider;

  @NonNull
  public final TextView rowLabel;

  @NonNull
  public final TextView rowValue;

  private ItemDetailRowBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout rowBody,
      @NonNull View rowDivider, @NonNull TextView rowLabel, @NonNull TextView rowValue) {
    this.rootView = rootView;
    this.rowBody = rowBody;
    this.rowDivider = rowDivider;
    this.rowLabel = rowLabel;
    this.rowValue = rowValue;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDetailRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDetailRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only to build layout params; it is attached afterward, so the returned
    // binding wraps the row itself and not the parent.
    View root = inflater.inflate(R.layout.item_detail_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDetailRowBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by its ID.
    int id;
    // The first null result breaks out of this block with id still set to the failed ID. For
    // example, a layout lacking rowLabel stops after two successful lookups, and the message names
    // rowLabel.
    missingId: {
      id = R.id.rowBody;
      LinearLayout rowBody = ViewBindings.findChildViewById(rootView, id);
      if (rowBody == null) {
        break missingId;
      }

      id = R.id.rowDivider;
      View rowDivider = ViewBindings.findChildViewById(rootView, id);
      if (rowDivider == null) {
        break missingId;
      }

      id = R.id.rowLabel;
      TextView rowLabel = ViewBindings.findChildViewById(rootView, id);
      if (rowLabel == null) {
        break missingId;
      }

      id = R.id.rowValue;
      TextView rowValue = ViewBindings.findChildViewById(rootView, id);
      if (rowValue == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException.
      return new ItemDetailRowBinding((LinearLayout) rootView, rowBody, rowDivider, rowLabel,
          rowValue);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
