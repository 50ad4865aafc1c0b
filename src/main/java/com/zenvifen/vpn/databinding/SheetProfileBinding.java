/*
 * Exposes the views of the sheet_profile layout as typed, non-null fields, including a Material
 * ShapeableImageView for avatarImage and the FoxSwitch and FoxSpinner widgets for autoRenewSwitch
 * and profileBillingSpinner. The two inflate methods build the tree from R.layout.sheet_profile
 * and hand its root to bind; bind can also wrap a root inflated elsewhere. bind resolves fourteen
 * views by ID below that root and takes the root itself as sheetContent. It creates the binding
 * only when none is missing, and otherwise throws with the first missing resource name.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenvifen.vpn.R;
import com.zenvifen.vpn.ui.widget.FoxSpinner;
import com.zenvifen.vpn.ui.widget.FoxSwitch;
import com.google.android.material.imageview.ShapeableImageView;

public final class SheetProfileBinding implements ViewBinding {
  /**
   * Same object as sheetContent; getRoot() hands it out.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView autoRenewCaption;

  @NonNull
  public final LinearLayout autoRenewRow;

  @NonNull
  public final FoxSwitch autoRenewSwitch;

  @NonNull
  public final ShapeableImageView avatarImage;

  @NonNull
  public final TextView avatarLetter;

  @NonNull
  public final LinearLayout profileActions;

  @NonNull
  public final FrameLayout profileBillingLoading;

  @NonNull
  public final FoxSpinner profileBillingSpinner;

  @NonNull
  public final TextView profileId;

  @NonNull
  public final LinearLayout profileIdRow;

  @NonNull
  public final TextView profileName;

  @NonNull
  public final TextView profilePrimary;

  @NonNull
  public final LinearLayout profileRows;

  @NonNull
  public final TextView profileSecondary;

  /**
   * Holds the root itself, cast in bind, not a view found by ID.
   */
  @NonNull
  public final LinearLayout sheetContent;

  /**
   * Only bind calls this, after fourteen successful lookups, so no field starts out null; it does
   * nothing beyond storing the arguments.
   */
  private SheetProfileBinding(@NonNull LinearLayout rootView, @NonNull TextView autoRenewCaption,
      @NonNull LinearLayout autoRenewRow, @NonNull FoxSwitch autoRenewSwitch,
      @NonNull ShapeableImageView avatarImage, @NonNull TextView avatarLetter,
      @NonNull LinearLayout profileActions, @NonNull FrameLayout profileBillingLoading,
      @NonNull FoxSpinner profileBillingSpinner, @NonNull TextView profileId,
      @NonNull LinearLayout profileIdRow, @NonNull TextView profileName,
      @NonNull TextView profilePrimary, @NonNull LinearLayout profileRows,
      @NonNull TextView profileSecondary, @NonNull LinearLayout sheetContent) {
    this.rootView = rootView;
    this.autoRenewCaption = autoRenewCaption;
    this.autoRenewRow = autoRenewRow;
    this.autoRenewSwitch = autoRenewSwitch;
    this.avatarImage = avatarImage;
    this.avatarLetter = avatarLetter;
    this.profileActions = profileActions;
    this.profileBillingLoading = profileBillingLoading;
    this.profileBillingSpinner = profileBillingSpinner;
    this.profileId = profileId;
    this.profileIdRow = profileIdRow;
    this.profileName = profileName;
    this.profilePrimary = profilePrimary;
    this.profileRows = profileRows;
    this.profileSecondary = profileSecondary;
    this.sheetContent = sheetContent;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetProfileBinding inflate(@NonNull LayoutInflater inflater) {
    // Passing no parent leaves the root unattached and without layout parameters from a container;
    // the caller adds getRoot() wherever it belongs.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // inflate receives the parent for layout parameters only. With attachToRoot true it would
    // return the parent rather than the sheet root, and the casts in bind would then apply to the
    // wrong view.
    View root = inflater.inflate(R.layout.sheet_profile, parent, false);
    // Attaching requires a non-null parent, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetProfileBinding bind(@NonNull View rootView) {
    // When a view is missing, id holds the ID that was not found.
    int id;
    // Any lookup that comes back null breaks out of this block, skipping the return and landing on
    // the throw with id still set to the failed ID.
    missingId: {
      id = R.id.autoRenewCaption;
      // findChildViewById looks through the descendants of rootView and gives null when none has
      // the ID. The generic result is cast to the field's type, so a view of another class under
      // that ID throws ClassCastException instead.
      TextView autoRenewCaption = ViewBindings.findChildViewById(rootView, id);
      if (autoRenewCaption == null) {
        break missingId;
      }

      id = R.id.autoRenewRow;
      LinearLayout autoRenewRow = ViewBindings.findChildViewById(rootView, id);
      if (autoRenewRow == null) {
        break missingId;
      }

      id = R.id.autoRenewSwitch;
      FoxSwitch autoRenewSwitch = ViewBindings.findChildViewById(rootView, id);
      if (autoRenewSwitch == null) {
        break missingId;
      }

      id = R.id.avatarImage;
      ShapeableImageView avatarImage = ViewBindings.findChildViewById(rootView, id);
      if (avatarImage == null) {
        break missingId;
      }

      id = R.id.avatarLetter;
      TextView avatarLetter = ViewBindings.findChildViewById(rootView, id);
      if (avatarLetter == null) {
        break missingId;
      }

      id = R.id.profileActions;
      LinearLayout profileActions = ViewBindings.findChildViewById(rootView, id);
      if (profileActions == null) {
        break missingId;
      }

      id = R.id.profileBillingLoading;
      FrameLayout profileBillingLoading = ViewBindings.findChildViewById(rootView, id);
      if (profileBillingLoading == null) {
        break missingId;
      }

      id = R.id.profileBillingSpinner;
      FoxSpinner profileBillingSpinner = ViewBindings.findChildViewById(rootView, id);
      if (profileBillingSpinner == null) {
        break missingId;
      }

      id = R.id.profileId;
      TextView profileId = ViewBindings.findChildViewById(rootView, id);
      if (profileId == null) {
        break missingId;
      }

      id = R.id.profileIdRow;
      LinearLayout profileIdRow = ViewBindings.findChildViewById(rootView, id);
      if (profileIdRow == null) {
        break missingId;
      }

      id = R.id.profileName;
      TextView profileName = ViewBindings.findChildViewById(rootView, id);
      if (profileName == null) {
        break missingId;
      }

      id = R.id.profilePrimary;
      TextView profilePrimary = ViewBindings.findChildViewById(rootView, id);
      if (profilePrimary == null) {
        break missingId;
      }

      id = R.id.profileRows;
      LinearLayout profileRows = ViewBindings.findChildViewById(rootView, id);
      if (profileRows == null) {
        break missingId;
      }

      id = R.id.profileSecondary;
      TextView profileSecondary = ViewBindings.findChildViewById(rootView, id);
      if (profileSecondary == null) {
        break missingId;
      }

      // The root must itself be a LinearLayout; otherwise this cast throws ClassCastException
      // before the binding is built.
      LinearLayout sheetContent = (LinearLayout) rootView;

      return new SheetProfileBinding((LinearLayout) rootView, autoRenewCaption, autoRenewRow,
          autoRenewSwitch, avatarImage, avatarLetter, profileActions, profileBillingLoading,
          profileBillingSpinner, profileId, profileIdRow, profileName, profilePrimary, profileRows,
          profileSecondary, sheetContent);
    }
    // Turns the integer ID into a readable name, such as one ending in id/profileName, so the
    // exception message tells which view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    // Failing here instead of returning a binding with gaps is what lets every public field be
    // declared @NonNull.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
