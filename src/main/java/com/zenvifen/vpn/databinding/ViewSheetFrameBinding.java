/*
 * Binds the view_sheet_frame layout: a FrameLayout root that also serves as sheetFrame, plus
 * sheetBody and sheetHandle found by ID. inflate creates the layout and passes its root to bind,
 * which returns a binding only when both children exist and throws otherwise.
 */
package com.zenvifen.vpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenvifen.vpn.R;

public final class ViewSheetFrameBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout sheetBody;

  @NonNull
  public final FrameLayout sheetFrame;

  /**
   * Typed as plain View, so any view class carrying the sheetHandle ID satisfies the lookup.
   */
  @NonNull
  public final View sheetHandle;

  private ViewSheetFrameBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout sheetBody,
      @NonNull FrameLayout sheetFrame, @NonNull View sheetHandle) {
    this.rootView = rootView;
    this.sheetBody = sheetBody;
    this.sheetFrame = sheetFrame;
    this.sheetHandle = sheetHandle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewSheetFrameBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewSheetFrameBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached so the result is the frame itself; attaching, if asked, happens next and
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.view_sheet_frame, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewSheetFrameBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.sheetBody;
      LinearLayout sheetBody = ViewBindings.findChildViewById(rootView, id);
      if (sheetBody == null) {
        break missingId;
      }

      // The frame is the root itself; a root that is not a FrameLayout fails this cast.
      FrameLayout sheetFrame = (FrameLayout) rootView;

      id = R.id.sheetHandle;
      View sheetHandle = ViewBindings.findChildViewById(rootView, id);
      if (sheetHandle == null) {
        break missingId;
      }

      return new ViewSheetFrameBinding((FrameLayout) rootView, sheetBody, sheetFrame, sheetHandle);
    }
    // id names the first child not found; sheetBody is checked before sheetHandle.
    throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
  }
}
