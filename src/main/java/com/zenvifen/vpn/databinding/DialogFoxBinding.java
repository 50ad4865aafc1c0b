/*
 * Binds a dialog layout's FrameLayout root to typed fields for a scrim view, a card of the custom
 * MaxWidthLinearLayout type, a NestedScrollView, a title, a message, a button row, and primary and
 * secondary button texts. inflate creates the layout and passes its root to bind. bind resolves
 * all eight child views by id before calling the private constructor, so a returned instance never
 * holds a null field. If any child is absent, bind throws instead of returning a partial binding.
 */
package com.zenvifen.vpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenvifen.vpn.R;
import com.zenvifen.vpn.ui.widget.MaxWidthLinearLayout;

public final class DialogFoxBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout dialogButtons;

  @NonNull
  public final MaxWidthLinearLayout dialogCard;

  @NonNull
  public final TextView dialogMessage;

  @NonNull
  public final TextView dialogPrimary;

  /**
   * This is the same FrameLayout as rootView, exposed publicly. bind takes it from the root by
   * cast because findChildViewById searches only the root's descendants.
   */
  @NonNull
  public final FrameLayout dialogRoot;

  /**
   * The field is typed as plain View, so any view class carrying this id in the layout satisfies
   * the lookup.
   */
  @NonNull
  public final View dialogScrim;

  @NonNull
  public final NestedScrollView dialogScroll;

  @NonNull
  public final TextView dialogSecondary;

  @NonNull
  public final TextView dialogTitle;

  private DialogFoxBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout dialogButtons,
      @NonNull MaxWidthLinearLayout dialogCard, @NonNull TextView dialogMessage,
      @NonNull TextView dialogPrimary, @NonNull FrameLayout dialogRoot, @NonNull View dialogScrim,
      @NonNull NestedScrollView dialogScroll, @NonNull TextView dialogSecondary,
      @NonNull TextView dialogTitle) {
    this.rootView = rootView;
    this.dialogButtons = dialogButtons;
    this.dialogCard = dialogCard;
    this.dialogMessage = dialogMessage;
    this.dialogPrimary = dialogPrimary;
    this.dialogRoot = dialogRoot;
    this.dialogScrim = dialogScrim;
    this.dialogScroll = dialogScroll;
    this.dialogSecondary = dialogSecondary;
    this.dialogTitle = dialogTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogFoxBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogFoxBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching through addView after inflating keeps root pointing at the inflated view rather
    // than at the parent. If attachToParent is true, parent must be non-null.
    View root = inflater.inflate(R.layout.dialog_fox, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogFoxBinding bind(@NonNull View rootView) {
    // Look up each required child; the first missing one is reported by its id.
    int id;
    // id is reassigned before every lookup, so after a break it still holds the id that failed.
    // For example, if dialogButtons through dialogScrim are found but dialogScroll is not, the
    // message names the dialogScroll resource.
    missingId: {
      id = R.id.dialogButtons;
      LinearLayout dialogButtons = ViewBindings.findChildViewById(rootView, id);
      if (dialogButtons == null) {
        break missingId;
      }

      id = R.id.dialogCard;
      MaxWidthLinearLayout dialogCard = ViewBindings.findChildViewById(rootView, id);
      if (dialogCard == null) {
        break missingId;
      }

      id = R.id.dialogMessage;
      TextView dialogMessage = ViewBindings.findChildViewById(rootView, id);
      if (dialogMessage == null) {
        break missingId;
      }

      id = R.id.dialogPrimary;
      TextView dialogPrimary = ViewBindings.findChildViewById(rootView, id);
      if (dialogPrimary == null) {
        break missingId;
      }

      FrameLayout dialogRoot = (FrameLayout) rootView;

      id = R.id.dialogScrim;
      View dialogScrim = ViewBindings.findChildViewById(rootView, id);
      if (dialogScrim == null) {
        break missingId;
      }

      id = R.id.dialogScroll;
      NestedScrollView dialogScroll = ViewBindings.findChildViewById(rootView, id);
      if (dialogScroll == null) {
        break missingId;
      }

      id = R.id.dialogSecondary;
      TextView dialogSecondary = ViewBindings.findChildViewById(rootView, id);
      if (dialogSecondary == null) {
        break missingId;
      }

      id = R.id.dialogTitle;
      TextView dialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (dialogTitle == null) {
        break missingId;
      }

      return new DialogFoxBinding((FrameLayout) rootView, dialogButtons, dialogCard, dialogMessage,
          dialogPrimary, dialogRoot, dialogScrim, dialogScroll, dialogSecondary, dialogTitle);
    }
    // getResourceName yields the full package:type/entry name. A NullPointerException is what
    // callers of bind receive for an incomplete layout.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
