/*
 * Wraps the item_exc_note layout, whose root is a lone TextView, so bind only checks for null and
 * casts. The inflate overloads inflate detached and add the root to the parent themselves only
 * when attachToParent is true, which then needs a non-null parent.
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

public final class ItemExcNoteBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  private ItemExcNoteBinding(@NonNull TextView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemExcNoteBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemExcNoteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_exc_note, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemExcNoteBinding bind(@NonNull View rootView) {
    // The annotation does not stop a null at runtime, so this explicit check gives a named failure
    // instead of a bare cast error.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The cast fails if the layout's root is anything other than a TextView.
    return new ItemExcNoteBinding((TextView) rootView);
  }
}
