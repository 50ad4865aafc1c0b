/*
 * Gives typed access to the language sheet's title and list container. Both inflate methods end in
 * bind, which looks up the two children by ID, throws naming the first one absent, and otherwise
 * wraps them with the root, which also serves as sheetContent.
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

public final class SheetLanguageBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout languageList;

  @NonNull
  public final TextView languageTitle;

  @NonNull
  public final LinearLayout sheetContent;

  private SheetLanguageBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout languageList, @NonNull TextView languageTitle,
      @NonNull LinearLayout sheetContent) {
    this.rootView = rootView;
    this.languageList = languageList;
    this.languageTitle = languageTitle;
    this.sheetContent = sheetContent;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetLanguageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetLanguageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches, even with a parent, because the parent here only supplies layout
    // params. The addView call below does the attaching, so attachToParent true requires a
    // non-null parent.
    View root = inflater.inflate(R.layout.sheet_language, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetLanguageBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // languageList is searched first. If it is absent, id still holds its ID when the block is
    // left, so the message names languageList even though languageTitle was never checked.
    missingId: {
      id = R.id.languageList;
      LinearLayout languageList = ViewBindings.findChildViewById(rootView, id);
      if (languageList == null) {
        break missingId;
      }

      id = R.id.languageTitle;
      TextView languageTitle = ViewBindings.findChildViewById(rootView, id);
      if (languageTitle == null) {
        break missingId;
      }

      // The root itself becomes sheetContent, so this field and getRoot() are one object. A root
      // of any other type fails this cast.
      LinearLayout sheetContent = (LinearLayout) rootView;

      return new SheetLanguageBinding((LinearLayout) rootView, languageList, languageTitle,
          sheetContent);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
