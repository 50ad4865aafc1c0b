/*
 * Gives typed access to the settings screen's views, built on a FrameLayout root inflated from
 * R.layout.fragment_settings. Most fields are plain views, but eight are ItemSettingsRowBinding
 * objects. For each of those, the included row is found by id like any other child, then handed
 * straight to that class's own bind, so the row's inner views are resolved while this binding is
 * built. inflate creates the tree and bind looks up every required id in a fixed order. bind then
 * either builds the holder, whose fields never change, or throws, naming the first id it could not
 * find.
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
import com.google.android.material.imageview.ShapeableImageView;

public final class FragmentSettingsBinding implements ViewBinding {
  /**
   * getRoot returns this as a FrameLayout, and bind casts the incoming view to that type, so
   * whatever is passed to bind must be a FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout devicesCard;

  @NonNull
  public final LinearLayout devicesContainer;

  @NonNull
  public final LinearLayout linksCard;

  @NonNull
  public final LinearLayout logoutCard;

  /**
   * bind requires both this text avatar and the image avatar below, so removing either one from
   * the layout makes binding fail.
   */
  @NonNull
  public final TextView profileAvatar;

  @NonNull
  public final ShapeableImageView profileAvatarImage;

  @NonNull
  public final LinearLayout profileCard;

  @NonNull
  public final TextView profileDevices;

  @NonNull
  public final TextView profileName;

  @NonNull
  public final TextView profilePlan;

  /**
   * Holds a nested binding rather than a view, so callers reach the row's contents through this
   * object. The same applies to the seven row fields that follow.
   */
  @NonNull
  public final ItemSettingsRowBinding rowAuto;

  @NonNull
  public final ItemSettingsRowBinding rowDns;

  @NonNull
  public final ItemSettingsRowBinding rowExceptions;

  @NonNull
  public final ItemSettingsRowBinding rowLanguage;

  @NonNull
  public final ItemSettingsRowBinding rowLeakProtection;

  @NonNull
  public final ItemSettingsRowBinding rowReport;

  @NonNull
  public final ItemSettingsRowBinding rowSlots;

  @NonNull
  public final ItemSettingsRowBinding rowUpdate;

  @NonNull
  public final LinearLayout rowsCard;

  @NonNull
  public final MaxWidthLinearLayout settingsColumn;

  @NonNull
  public final NestedScrollView settingsScroll;

  @NonNull
  public final LinearLayout topBar;

  @NonNull
  public final View topFade;

  private FragmentSettingsBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout devicesCard, @NonNull LinearLayout devicesContainer,
      @NonNull LinearLayout linksCard, @NonNull LinearLayout logoutCard,
      @NonNull TextView profileAvatar, @NonNull ShapeableImageView profileAvatarImage,
      @NonNull LinearLayout profileCard, @NonNull TextView profileDevices,
      @NonNull TextView profileName, @NonNull TextView profilePlan,
      @NonNull ItemSettingsRowBinding rowAuto, @NonNull ItemSettingsRowBinding rowDns,
      @NonNull ItemSettingsRowBinding rowExceptions, @NonNull ItemSettingsRowBinding rowLanguage,
      @NonNull ItemSettingsRowBinding rowLeakProtection, @NonNull ItemSettingsRowBinding rowReport,
      @NonNull ItemSettingsRowBinding rowSlots, @NonNull ItemSettingsRowBinding rowUpdate,
      @NonNull LinearLayout rowsCard, @NonNull MaxWidthLinearLayout settingsColumn,
      @NonNull NestedScrollView settingsScroll, @NonNull LinearLayout topBar,
      @NonNull View topFade) {
    this.rootView = rootView;
    this.devicesCard = devicesCard;
    this.devicesContainer = devicesContainer;
    this.linksCard = linksCard;
    this.logoutCard = logoutCard;
    this.profileAvatar = profileAvatar;
    this.profileAvatarImage = profileAvatarImage;
    this.profileCard = profileCard;
    this.profileDevices = profileDevices;
    this.profileName = profileName;
    this.profilePlan = profilePlan;
    this.rowAuto = rowAuto;
    this.rowDns = rowDns;
    this.rowExceptions = rowExceptions;
    this.rowLanguage = rowLanguage;
    this.rowLeakProtection = rowLeakProtection;
    this.rowReport = rowReport;
    this.rowSlots = rowSlots;
    this.rowUpdate = rowUpdate;
    this.rowsCard = rowsCard;
    this.settingsColumn = settingsColumn;
    this.settingsScroll = settingsScroll;
    this.topBar = topBar;
    this.topFade = topFade;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the root's XML layout attributes are not resolved against any container,
    // so the returned tree is detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is never delegated to the inflater. The parent is passed only so that the root's
    // layout params fit its type, and the add happens explicitly below.
    View root = inflater.inflate(R.layout.fragment_settings, parent, false);
    // A true flag with a null parent fails at addView, so callers asking to attach must supply the
    // container.
    if (attachToParent) {
      parent.addView(root);
    }
    // The tree is bound after it is attached, so a failing lookup leaves the root already in the
    // parent.
    return bind(root);
  }

  @NonNull
  public static FragmentSettingsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step sets id before searching, so any break leaves id pointing at the failed lookup.
    // For example, if the DNS row is missing, the eleven lookups before it succeed, the auto row's
    // nested bind has already run, and the thrown message names the rowDns resource.
    missingId: {
      id = R.id.devicesCard;
      // findChildViewById is generic, so a view of another class under this id fails with a
      // ClassCastException at this assignment rather than being reported as missing.
      LinearLayout devicesCard = ViewBindings.findChildViewById(rootView, id);
      if (devicesCard == null) {
        break missingId;
      }

      id = R.id.devicesContainer;
      LinearLayout devicesContainer = ViewBindings.findChildViewById(rootView, id);
      if (devicesContainer == null) {
        break missingId;
      }

      id = R.id.linksCard;
      LinearLayout linksCard = ViewBindings.findChildViewById(rootView, id);
      if (linksCard == null) {
        break missingId;
      }

      id = R.id.logoutCard;
      LinearLayout logoutCard = ViewBindings.findChildViewById(rootView, id);
      if (logoutCard == null) {
        break missingId;
      }

      id = R.id.profileAvatar;
      TextView profileAvatar = ViewBindings.findChildViewById(rootView, id);
      if (profileAvatar == null) {
        break missingId;
      }

      id = R.id.profileAvatarImage;
      ShapeableImageView profileAvatarImage = ViewBindings.findChildViewById(rootView, id);
      if (profileAvatarImage == null) {
        break missingId;
      }

      id = R.id.profileCard;
      LinearLayout profileCard = ViewBindings.findChildViewById(rootView, id);
      if (profileCard == null) {
        break missingId;
      }

      id = R.id.profileDevices;
      TextView profileDevices = ViewBindings.findChildViewById(rootView, id);
      if (profileDevices == null) {
        break missingId;
      }

      id = R.id.profileName;
      TextView profileName = ViewBindings.findChildViewById(rootView, id);
      if (profileName == null) {
        break missingId;
      }

      id = R.id.profilePlan;
      TextView profilePlan = ViewBindings.findChildViewById(rootView, id);
      if (profilePlan == null) {
        break missingId;
      }

      id = R.id.rowAuto;
      // Looked up as a plain View, since only the nested binding needs its concrete contents. The
      // null check must come before the nested bind, because that bind takes a non-null view.
      View rowAuto = ViewBindings.findChildViewById(rootView, id);
      if (rowAuto == null) {
        break missingId;
      }
      // The row is bound immediately after it is found. An exception from the nested bind leaves
      // this method straight away, skipping the missingId handler at the end, so its message does
      // not come from this class, and later ids are never checked.
      ItemSettingsRowBinding binding_rowAuto = ItemSettingsRowBinding.bind(rowAuto);

      id = R.id.rowDns;
      View rowDns = ViewBindings.findChildViewById(rootView, id);
      if (rowDns == null) {
        break missingId;
      }
      ItemSettingsRowBinding binding_rowDns = ItemSettingsRowBinding.bind(rowDns);

      id = R.id.rowExceptions;
      View rowExceptions = ViewBindings.findChildViewById(rootView, id);
      if (rowExceptions == null) {
        break missingId;
      }
      ItemSettingsRowBinding binding_rowExceptions = ItemSettingsRowBinding.bind(rowExceptions);

      id = R.id.rowLanguage;
      View rowLanguage = ViewBindings.findChildViewById(rootView, id);
      if (rowLanguage == null) {
        break missingId;
      }
      ItemSettingsRowBinding binding_rowLanguage = ItemSettingsRowBinding.bind(rowLanguage);

      id = R.id.rowLeakProtection;
      View rowLeakProtection = ViewBindings.findChildViewById(rootView, id);
      if (rowLeakProtection == null) {
        break missingId;
      }
      ItemSettingsRowBinding binding_rowLeakProtection = ItemSettingsRowBinding.bind(rowLeakProtection);

      id = R.id.rowReport;
      View rowReport = ViewBindings.findChildViewById(rootView, id);
      if (rowReport == null) {
        break missingId;
      }
      ItemSettingsRowBinding binding_rowReport = ItemSettingsRowBinding.bind(rowReport);

      id = R.id.rowSlots;
      View rowSlots = ViewBindings.findChildViewById(rootView, id);
      if (rowSlots == null) {
        break missingId;
      }
      ItemSettingsRowBinding binding_rowSlots = ItemSettingsRowBinding.bind(rowSlots);

      id = R.id.rowUpdate;
      View rowUpdate = ViewBindings.findChildViewById(rootView, id);
      if (rowUpdate == null) {
        break missingId;
      }
      ItemSettingsRowBinding binding_rowUpdate = ItemSettingsRowBinding.bind(rowUpdate);

      // The remaining lookups are plain containers again, checked only after all eight rows and
      // their nested bindings have succeeded.
      id = R.id.rowsCard;
      LinearLayout rowsCard = ViewBindings.findChildViewById(rootView, id);
      if (rowsCard == null) {
        break missingId;
      }

      id = R.id.settingsColumn;
      MaxWidthLinearLayout settingsColumn = ViewBindings.findChildViewById(rootView, id);
      if (settingsColumn == null) {
        break missingId;
      }

      id = R.id.settingsScroll;
      NestedScrollView settingsScroll = ViewBindings.findChildViewById(rootView, id);
      if (settingsScroll == null) {
        break missingId;
      }

      id = R.id.topBar;
      LinearLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.topFade;
      View topFade = ViewBindings.findChildViewById(rootView, id);
      if (topFade == null) {
        break missingId;
      }

      // The nested binding objects are passed here rather than the raw row views, and the root
      // cast is unchecked, so a non-FrameLayout root throws ClassCastException even after every
      // lookup has succeeded.
      return new FragmentSettingsBinding((FrameLayout) rootView, devicesCard, devicesContainer,
          linksCard, logoutCard, profileAvatar, profileAvatarImage, profileCard, profileDevices,
          profileName, profilePlan, binding_rowAuto, binding_rowDns, binding_rowExceptions,
          binding_rowLanguage, binding_rowLeakProtection, binding_rowReport, binding_rowSlots,
          binding_rowUpdate, rowsCard, settingsColumn, settingsScroll, topBar, topFade);
    }
    // Reached only by a break. getResourceName converts the stored numeric id to its readable
    // name, so the error identifies exactly which entry the settings layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
