/*
 * Gives typed, non-null access to the views of the sheet_unbind layout. Both inflate overloads end
 * in bind, and bind can also wrap a root inflated elsewhere. bind looks up each required child by
 * ID and either returns a complete instance or throws, so callers never null-check a field.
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

public final class SheetUnbindBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout sheetContent;

  @NonNull
  public final TextView unbindDone;

  @NonNull
  public final TextView unbindLabel;

  @NonNull
  public final LinearLayout unbindList;

  private SheetUnbindBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout sheetContent,
      @NonNull TextView unbindDone, @NonNull TextView unbindLabel,
      @NonNull LinearLayout unbindList) {
    this.rootView = rootView;
    this.sheetContent = sheetContent;
    this.unbindDone = unbindDone;
    this.unbindLabel = unbindLabel;
    this.unbindList = unbindList;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetUnbindBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetUnbindBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent without attaching lets the inflater build layout params for the root, and the
    // returned view stays the sheet root rather than the parent.
    View root = inflater.inflate(R.layout.sheet_unbind, parent, false);
    if (attachToParent) {
      // parent must be non-null whenever attachToParent is true, since addView is called on it
      // directly.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetUnbindBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // sheetContent is the root itself, obtained by cast rather than by lookup; a root that is
      // not a LinearLayout fails here with ClassCastException.
      LinearLayout sheetContent = (LinearLayout) rootView;

      id = R.id.unbindDone;
      TextView unbindDone = ViewBindings.findChildViewById(rootView, id);
      if (unbindDone == null) {
        break missingId;
      }

      id = R.id.unbindLabel;
      TextView unbindLabel = ViewBindings.findChildViewById(rootView, id);
      if (unbindLabel == null) {
        break missingId;
      }

      id = R.id.unbindList;
      LinearLayout unbindList = ViewBindings.findChildViewById(rootView, id);
      if (unbindList == null) {
        break missingId;
      }

      return new SheetUnbindBinding((LinearLayout) rootView, sheetContent, unbindDone,
          unbindLabel, unbindList);
    }
    // Reached only through a break, so id holds the child that was not found; for example, the
    // message ends in id/unbindList when only that child is absent.
    throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
  }
}
