/*
 * Wraps the item_exc_empty layout, whose root is itself a single TextView, so there are no child
 * lookups. The inflate overloads inflate it detached, add it to the parent when asked, and pass
 * the root to bind, which wraps it unchanged.
 */
package com.zenvifen.vpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.zenvifen.vpn.R;

public final class ItemExcEmptyBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  private ItemExcEmptyBinding(@NonNull TextView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemExcEmptyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemExcEmptyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_exc_empty, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemExcEmptyBinding bind(@NonNull View rootView) {
    // @NonNull is not enforced at runtime, so a null root is rejected here before the cast.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Requires the layout root to be a TextView, or a ClassCastException is thrown.
    return new ItemExcEmptyBinding((TextView) rootView);
  }
}
