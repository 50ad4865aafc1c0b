/*
 * Binds the sheet_device layout into a holder of eighteen child views, with the root LinearLayout
 * also exposed as sheetContent. bind is the only path to an instance: both inflate overloads end
 * in it, and it fetches each child by id in a fixed order. It then either calls the private
 * constructor with every view or throws a NullPointerException naming the first id it could not
 * find. Every field is final, so a holder keeps referring to the views found under the root passed
 * to bind.
 */
package com.zenvifen.vpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenvifen.vpn.R;

/**
 * Each field's declared class must match the widget behind its id, because bind assigns each
 * lookup result to that class, and a mismatch throws ClassCastException during binding.
 */
public final class SheetDeviceBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout deviceAction;

  @NonNull
  public final ImageView deviceActionIcon;

  @NonNull
  public final TextView deviceActionText;

  @NonNull
  public final FrameLayout deviceAvatar;

  @NonNull
  public final ImageView deviceAvatarIcon;

  /**
   * Typed as plain View, so any widget class carrying this id is accepted.
   */
  @NonNull
  public final View deviceDot;

  @NonNull
  public final FrameLayout deviceEdit;

  @NonNull
  public final ImageButton deviceEditCancel;

  @NonNull
  public final ImageButton deviceEditSave;

  @NonNull
  public final LinearLayout deviceEditor;

  @NonNull
  public final EditText deviceNameInput;

  @NonNull
  public final LinearLayout deviceRows;

  @NonNull
  public final TextView deviceSlots;

  @NonNull
  public final TextView deviceStatus;

  @NonNull
  public final TextView deviceThisChip;

  @NonNull
  public final TextView deviceTitle;

  @NonNull
  public final LinearLayout deviceView;

  @NonNull
  public final GridLayout iconGrid;

  /**
   * This holds the root itself, not a looked-up child, so it is the same object getRoot() returns.
   */
  @NonNull
  public final LinearLayout sheetContent;

  /**
   * Parameter order must match the argument list in bind. Five parameters are TextViews and six
   * are LinearLayouts, so two swapped arguments of the same type would still compile while
   * pointing fields at the wrong views.
   */
  private SheetDeviceBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout deviceAction,
      @NonNull ImageView deviceActionIcon, @NonNull TextView deviceActionText,
      @NonNull FrameLayout deviceAvatar, @NonNull ImageView deviceAvatarIcon,
      @NonNull View deviceDot, @NonNull FrameLayout deviceEdit,
      @NonNull ImageButton deviceEditCancel, @NonNull ImageButton deviceEditSave,
      @NonNull LinearLayout deviceEditor, @NonNull EditText deviceNameInput,
      @NonNull LinearLayout deviceRows, @NonNull TextView deviceSlots, @NonNull TextView deviceStatus,
      @NonNull TextView deviceThisChip, @NonNull TextView deviceTitle,
      @NonNull LinearLayout deviceView, @NonNull GridLayout iconGrid,
      @NonNull LinearLayout sheetContent) {
    this.rootView = rootView;
    this.deviceAction = deviceAction;
    this.deviceActionIcon = deviceActionIcon;
    this.deviceActionText = deviceActionText;
    this.deviceAvatar = deviceAvatar;
    this.deviceAvatarIcon = deviceAvatarIcon;
    this.deviceDot = deviceDot;
    this.deviceEdit = deviceEdit;
    this.deviceEditCancel = deviceEditCancel;
    this.deviceEditSave = deviceEditSave;
    this.deviceEditor = deviceEditor;
    this.deviceNameInput = deviceNameInput;
    this.deviceRows = deviceRows;
    this.deviceSlots = deviceSlots;
    this.deviceStatus = deviceStatus;
    this.deviceThisChip = deviceThisChip;
    this.deviceTitle = deviceTitle;
    this.deviceView = deviceView;
    this.iconGrid = iconGrid;
    this.sheetContent = sheetContent;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetDeviceBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no container-derived layout params and stays
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is never done by the inflater here. addView runs only when requested, and it
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.sheet_device, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetDeviceBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported after the block.
    int id;
    // The eighteen lookups run top to bottom, and the first null result ends the block. For
    // example, if deviceEditor and iconGrid are both absent, the tenth lookup fails first and the
    // message names deviceEditor.
    missingId: {
      id = R.id.deviceAction;
      LinearLayout deviceAction = ViewBindings.findChildViewById(rootView, id);
      if (deviceAction == null) {
        break missingId;
      }

      id = R.id.deviceActionIcon;
      ImageView deviceActionIcon = ViewBindings.findChildViewById(rootView, id);
      if (deviceActionIcon == null) {
        break missingId;
      }

      id = R.id.deviceActionText;
      TextView deviceActionText = ViewBindings.findChildViewById(rootView, id);
      if (deviceActionText == null) {
        break missingId;
      }

      id = R.id.deviceAvatar;
      FrameLayout deviceAvatar = ViewBindings.findChildViewById(rootView, id);
      if (deviceAvatar == null) {
        break missingId;
      }

      id = R.id.deviceAvatarIcon;
      ImageView deviceAvatarIcon = ViewBindings.findChildViewById(rootView, id);
      if (deviceAvatarIcon == null) {
        break missingId;
      }

      id = R.id.deviceDot;
      View deviceDot = ViewBindings.findChildViewById(rootView, id);
      if (deviceDot == null) {
        break missingId;
      }

      id = R.id.deviceEdit;
      FrameLayout deviceEdit = ViewBindings.findChildViewById(rootView, id);
      if (deviceEdit == null) {
        break missingId;
      }

      id = R.id.deviceEditCancel;
      ImageButton deviceEditCancel = ViewBindings.findChildViewById(rootView, id);
      if (deviceEditCancel == null) {
        break missingId;
      }

      id = R.id.deviceEditSave;
      ImageButton deviceEditSave = ViewBindings.findChildViewById(rootView, id);
      if (deviceEditSave == null) {
        break missingId;
      }

      id = R.id.deviceEditor;
      LinearLayout deviceEditor = ViewBindings.findChildViewById(rootView, id);
      if (deviceEditor == null) {
        break missingId;
      }

      id = R.id.deviceNameInput;
      // deviceNameInput must be an EditText in the layout; a plain TextView with this id would
      // fail the assignment.
      EditText deviceNameInput = ViewBindings.findChildViewById(rootView, id);
      if (deviceNameInput == null) {
        break missingId;
      }

      id = R.id.deviceRows;
      LinearLayout deviceRows = ViewBindings.findChildViewById(rootView, id);
      if (deviceRows == null) {
        break missingId;
      }

      id = R.id.deviceSlots;
      TextView deviceSlots = ViewBindings.findChildViewById(rootView, id);
      if (deviceSlots == null) {
        break missingId;
      }

      id = R.id.deviceStatus;
      TextView deviceStatus = ViewBindings.findChildViewById(rootView, id);
      if (deviceStatus == null) {
        break missingId;
      }

      id = R.id.deviceThisChip;
      TextView deviceThisChip = ViewBindings.findChildViewById(rootView, id);
      if (deviceThisChip == null) {
        break missingId;
      }

      id = R.id.deviceTitle;
      TextView deviceTitle = ViewBindings.findChildViewById(rootView, id);
      if (deviceTitle == null) {
        break missingId;
      }

      id = R.id.deviceView;
      LinearLayout deviceView = ViewBindings.findChildViewById(rootView, id);
      if (deviceView == null) {
        break missingId;
      }

      id = R.id.iconGrid;
      GridLayout iconGrid = ViewBindings.findChildViewById(rootView, id);
      if (iconGrid == null) {
        break missingId;
      }

      // The root is reused rather than searched for, and it is cast only after every child lookup
      // has passed.
      LinearLayout sheetContent = (LinearLayout) rootView;

      // The root appears twice, as rootView and as sheetContent. Both arguments refer to the same
      // object.
      return new SheetDeviceBinding((LinearLayout) rootView, deviceAction, deviceActionIcon,
          deviceActionText, deviceAvatar, deviceAvatarIcon, deviceDot, deviceEdit, deviceEditCancel,
          deviceEditSave, deviceEditor, deviceNameInput, deviceRows, deviceSlots, deviceStatus,
          deviceThisChip, deviceTitle, deviceView, iconGrid, sheetContent);
    }
    // id still holds the failed lookup's value, which resolves to a package:type/entry name for
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
