/*
 * Binds the sheet_auto_select layout. Fresh inflation and an existing view both go through bind,
 * which resolves five child views by id and reuses the LinearLayout root itself as sheetContent.
 * The resulting holder exposes these as final public fields. Any missing child stops binding with
 * a NullPointerException that carries that id's resource name.
 */
package com.zenvifen.vpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenvifen.vpn.R;

public final class SheetAutoSelectBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView autoCancel;

  @NonNull
  public final LinearLayout autoList;

  @NonNull
  public final TextView autoSave;

  @NonNull
  public final NestedScrollView autoScroll;

  @NonNull
  public final TextView autoTitle;

  /**
   * This is not a separate child: bind stores the root view here, so sheetContent and getRoot()
   * return the same object.
   */
  @NonNull
  public final LinearLayout sheetContent;

  private SheetAutoSelectBinding(@NonNull LinearLayout rootView, @NonNull TextView autoCancel,
      @NonNull LinearLayout autoList, @NonNull TextView autoSave,
      @NonNull NestedScrollView autoScroll, @NonNull TextView autoTitle,
      @NonNull LinearLayout sheetContent) {
    this.rootView = rootView;
    this.autoCancel = autoCancel;
    this.autoList = autoList;
    this.autoSave = autoSave;
    this.autoScroll = autoScroll;
    this.autoTitle = autoTitle;
    this.sheetContent = sheetContent;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetAutoSelectBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetAutoSelectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only shapes the root's layout params. Attachment follows separately and requires
    // a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.sheet_auto_select, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetAutoSelectBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported after the block.
    int id;
    // Lookup order is autoCancel, autoList, autoSave, autoScroll, autoTitle. The first absent view
    // ends the block while id still holds its value, so with autoSave and autoTitle both missing
    // the message names autoSave.
    missingId: {
      id = R.id.autoCancel;
      TextView autoCancel = ViewBindings.findChildViewById(rootView, id);
      if (autoCancel == null) {
        break missingId;
      }

      id = R.id.autoList;
      LinearLayout autoList = ViewBindings.findChildViewById(rootView, id);
      if (autoList == null) {
        break missingId;
      }

      id = R.id.autoSave;
      TextView autoSave = ViewBindings.findChildViewById(rootView, id);
      if (autoSave == null) {
        break missingId;
      }

      id = R.id.autoScroll;
      NestedScrollView autoScroll = ViewBindings.findChildViewById(rootView, id);
      if (autoScroll == null) {
        break missingId;
      }

      id = R.id.autoTitle;
      TextView autoTitle = ViewBindings.findChildViewById(rootView, id);
      if (autoTitle == null) {
        break missingId;
      }

      // The cast happens only after all five lookups succeed. sheetContent needs no id search
      // because it is the root.
      LinearLayout sheetContent = (LinearLayout) rootView;

      return new SheetAutoSelectBinding((LinearLayout) rootView, autoCancel, autoList, autoSave,
          autoScroll, autoTitle, sheetContent);
    }
    // The id left over from the failed lookup is turned into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
