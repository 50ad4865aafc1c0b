/*
 * Binds the sheet_support_attach layout, whose root and one descendant list are the only views
 * exposed. The inflate methods create the tree and call bind. bind looks up attachList by ID,
 * casts the root to a LinearLayout for both rootView and sheetContent, and throws with the
 * resource name when attachList is absent.
 */
package com.zenvifen.vpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenvifen.vpn.R;

public final class SheetSupportAttachBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout attachList;

  @NonNull
  public final LinearLayout sheetContent;

  private SheetSupportAttachBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout attachList, @NonNull LinearLayout sheetContent) {
    this.rootView = rootView;
    this.attachList = attachList;
    this.sheetContent = sheetContent;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetSupportAttachBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetSupportAttachBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so that inflate returns the new root; attaching to parent, which
    // then must be non-null, happens just below.
    View root = inflater.inflate(R.layout.sheet_support_attach, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetSupportAttachBinding bind(@NonNull View rootView) {
    // When a view is missing, id holds the ID that was not found.
    int id;
    missingId: {
      id = R.id.attachList;
      LinearLayout attachList = ViewBindings.findChildViewById(rootView, id);
      if (attachList == null) {
        break missingId;
      }

      // Not found by ID: this is the root itself, cast, so sheetContent and getRoot() are the same
      // LinearLayout.
      LinearLayout sheetContent = (LinearLayout) rootView;

      return new SheetSupportAttachBinding((LinearLayout) rootView, attachList, sheetContent);
    }
    // For example, a name ending in id/attachList when that list is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
