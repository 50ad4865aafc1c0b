/*
 * Holds typed references to the views of the item_sheet_option layout. The inflate overloads
 * produce the tree and pass it to bind. bind looks up six child ids, reuses the root itself as the
 * option row, and then calls the private constructor. The resulting binding keeps final references
 * to that one view tree.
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

public final class ItemSheetOptionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout optionBody;

  @NonNull
  public final ImageView optionCheck;

  @NonNull
  public final ImageView optionCheckbox;

  /**
   * Refers to the same object as the root; bind assigns it from the root rather than by lookup.
   */
  @NonNull
  public final LinearLayout optionRow;

  @NonNull
  public final TextView optionSub;

  @NonNull
  public final TextView optionTitle;

  @NonNull
  public final TextView optionValue;

  private ItemSheetOptionBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout optionBody,
      @NonNull ImageView optionCheck, @NonNull ImageView optionCheckbox,
      @NonNull LinearLayout optionRow, @NonNull TextView optionSub, @NonNull TextView optionTitle,
      @NonNull TextView optionValue) {
    this.rootView = rootView;
    this.optionBody = optionBody;
    this.optionCheck = optionCheck;
    this.optionCheckbox = optionCheckbox;
    this.optionRow = optionRow;
    this.optionSub = optionSub;
    this.optionTitle = optionTitle;
    this.optionValue = optionValue;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSheetOptionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSheetOptionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is never left to the inflater. When attachToParent is true, addView does it, so
    // parent must then be non-null.
    View root = inflater.inflate(R.layout.item_sheet_option, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSheetOptionBinding bind(@NonNull View rootView) {
    // Each lookup stores its id first, so the error below can name the missing view.
    int id;
    // Any null result breaks out with id still set to that lookup, and control skips the return to
    // reach the throw; the first missing id in order is the one reported.
    missingId: {
      id = R.id.optionBody;
      LinearLayout optionBody = ViewBindings.findChildViewById(rootView, id);
      if (optionBody == null) {
        break missingId;
      }

      id = R.id.optionCheck;
      ImageView optionCheck = ViewBindings.findChildViewById(rootView, id);
      if (optionCheck == null) {
        break missingId;
      }

      id = R.id.optionCheckbox;
      ImageView optionCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (optionCheckbox == null) {
        break missingId;
      }

      // The row is the root view itself, so it is cast rather than searched for. A root that is
      // not a LinearLayout throws ClassCastException here, before optionSub and the later lookups
      // run.
      LinearLayout optionRow = (LinearLayout) rootView;

      id = R.id.optionSub;
      TextView optionSub = ViewBindings.findChildViewById(rootView, id);
      if (optionSub == null) {
        break missingId;
      }

      id = R.id.optionTitle;
      TextView optionTitle = ViewBindings.findChildViewById(rootView, id);
      if (optionTitle == null) {
        break missingId;
      }

      id = R.id.optionValue;
      TextView optionValue = ViewBindings.findChildViewById(rootView, id);
      if (optionValue == null) {
        break missingId;
      }

      // rootView reaches the constructor twice in effect, once as the root and once as optionRow.
      return new ItemSheetOptionBinding((LinearLayout) rootView, optionBody, optionCheck,
          optionCheckbox, optionRow, optionSub, optionTitle, optionValue);
    }
    // Reached only through a break, so id names the view that could not be found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
