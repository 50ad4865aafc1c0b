/*
 * Binds the forced-update dialog layout, whose root is a ScrollView, to typed fields for
 * forcedButton, forcedChangelog, forcedText and forcedWhatsNewTitle. inflate inflates the layout,
 * optionally adds it to a parent, then passes the root to bind. bind looks up each child in a
 * fixed order and builds the instance through the private constructor, so no field is ever null.
 */
package com.zenvifen.vpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenvifen.vpn.R;

public final class DialogForcedUpdateBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView forcedButton;

  @NonNull
  public final LinearLayout forcedChangelog;

  /**
   * This is the same ScrollView object as rootView; bind takes it from the root itself rather than
   * looking it up by id.
   */
  @NonNull
  public final ScrollView forcedRoot;

  @NonNull
  public final TextView forcedText;

  @NonNull
  public final TextView forcedWhatsNewTitle;

  private DialogForcedUpdateBinding(@NonNull ScrollView rootView, @NonNull TextView forcedButton,
      @NonNull LinearLayout forcedChangelog, @NonNull ScrollView forcedRoot,
      @NonNull TextView forcedText, @NonNull TextView forcedWhatsNewTitle) {
    this.rootView = rootView;
    this.forcedButton = forcedButton;
    this.forcedChangelog = forcedChangelog;
    this.forcedRoot = forcedRoot;
    this.forcedText = forcedText;
    this.forcedWhatsNewTitle = forcedWhatsNewTitle;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogForcedUpdateBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogForcedUpdateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false and adding the view afterwards keeps the returned view as the
    // layout root, which bind requires. A true flag with a null parent fails at addView.
    View root = inflater.inflate(R.layout.dialog_forced_update, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogForcedUpdateBinding bind(@NonNull View rootView) {
    // Look up each required child; the first missing one is reported by its id.
    int id;
    missingId: {
      id = R.id.forcedButton;
      TextView forcedButton = ViewBindings.findChildViewById(rootView, id);
      if (forcedButton == null) {
        break missingId;
      }

      id = R.id.forcedChangelog;
      LinearLayout forcedChangelog = ViewBindings.findChildViewById(rootView, id);
      if (forcedChangelog == null) {
        break missingId;
      }

      // The root cannot be found with findChildViewById, which searches only below the given view,
      // so it is taken by cast. This cast and the one on return throw ClassCastException if the
      // root is not a ScrollView.
      ScrollView forcedRoot = (ScrollView) rootView;

      id = R.id.forcedText;
      TextView forcedText = ViewBindings.findChildViewById(rootView, id);
      if (forcedText == null) {
        break missingId;
      }

      id = R.id.forcedWhatsNewTitle;
      TextView forcedWhatsNewTitle = ViewBindings.findChildViewById(rootView, id);
      if (forcedWhatsNewTitle == null) {
        break missingId;
      }

      return new DialogForcedUpdateBinding((ScrollView) rootView, forcedButton, forcedChangelog,
          forcedRoot, forcedText, forcedWhatsNewTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
