/*
 * Binds the sheet_device_slots layout into a holder of thirteen child views, with the LinearLayout
 * root stored both as the private root and as sheetContent. Both inflate overloads end in bind.
 * bind casts the root first, then resolves the children by id in alphabetical order, and then
 * either constructs the holder or throws a NullPointerException naming the first missing id.
 */
package com.zenvifen.vpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenvifen.vpn.R;
import com.zenvifen.vpn.ui.widget.FoxSpinner;

/**
 * Only bind creates instances. The final fields then keep the views found under the root that was
 * bound.
 */
public final class SheetDeviceSlotsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Refers to the root view, so it is the same object getRoot() returns.
   */
  @NonNull
  public final LinearLayout sheetContent;

  @NonNull
  public final ProgressBar slotsBar;

  @NonNull
  public final LinearLayout slotsCallout;

  @NonNull
  public final TextView slotsDone;

  @NonNull
  public final TextView slotsFree;

  @NonNull
  public final LinearLayout slotsList;

  @NonNull
  public final TextView slotsMessage;

  @NonNull
  public final LinearLayout slotsPlaceholder;

  @NonNull
  public final TextView slotsRetry;

  @NonNull
  public final NestedScrollView slotsScroll;

  /**
   * Declared as the app's FoxSpinner class, so the view carrying this id must be that widget or
   * bind fails on the assignment.
   */
  @NonNull
  public final FoxSpinner slotsSpinner;

  @NonNull
  public final TextView slotsTitle;

  @NonNull
  public final LinearLayout slotsUsage;

  @NonNull
  public final TextView slotsUsed;

  /**
   * Arguments in bind must follow this order exactly. Many parameters share the TextView or
   * LinearLayout type, so a transposition would compile yet bind the wrong views.
   */
  private SheetDeviceSlotsBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout sheetContent, @NonNull ProgressBar slotsBar,
      @NonNull LinearLayout slotsCallout, @NonNull TextView slotsDone, @NonNull TextView slotsFree,
      @NonNull LinearLayout slotsList, @NonNull TextView slotsMessage,
      @NonNull LinearLayout slotsPlaceholder, @NonNull TextView slotsRetry,
      @NonNull NestedScrollView slotsScroll, @NonNull FoxSpinner slotsSpinner,
      @NonNull TextView slotsTitle, @NonNull LinearLayout slotsUsage,
      @NonNull TextView slotsUsed) {
    this.rootView = rootView;
    this.sheetContent = sheetContent;
    this.slotsBar = slotsBar;
    this.slotsCallout = slotsCallout;
    this.slotsDone = slotsDone;
    this.slotsFree = slotsFree;
    this.slotsList = slotsList;
    this.slotsMessage = slotsMessage;
    this.slotsPlaceholder = slotsPlaceholder;
    this.slotsRetry = slotsRetry;
    this.slotsScroll = slotsScroll;
    this.slotsSpinner = slotsSpinner;
    this.slotsTitle = slotsTitle;
    this.slotsUsage = slotsUsage;
    this.slotsUsed = slotsUsed;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetDeviceSlotsBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent, so no layout params come from a container and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetDeviceSlotsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only informs layout params here. addView is called on it when attachToParent is
    // true, so that case needs a non-null parent.
    View root = inflater.inflate(R.layout.sheet_device_slots, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetDeviceSlotsBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported after the block.
    int id;
    // The root is cast before any id search. A root that is not a LinearLayout therefore throws
    // ClassCastException even when every child exists, and no missing-id message is produced.
    missingId: {
      LinearLayout sheetContent = (LinearLayout) rootView;

      // If slotsRetry were the only absent view, the seven lookups before it would succeed and id
      // would hold R.id.slotsRetry when the block breaks.
      id = R.id.slotsBar;
      ProgressBar slotsBar = ViewBindings.findChildViewById(rootView, id);
      if (slotsBar == null) {
        break missingId;
      }

      id = R.id.slotsCallout;
      LinearLayout slotsCallout = ViewBindings.findChildViewById(rootView, id);
      if (slotsCallout == null) {
        break missingId;
      }

      id = R.id.slotsDone;
      TextView slotsDone = ViewBindings.findChildViewById(rootView, id);
      if (slotsDone == null) {
        break missingId;
      }

      id = R.id.slotsFree;
      TextView slotsFree = ViewBindings.findChildViewById(rootView, id);
      if (slotsFree == null) {
        break missingId;
      }

      id = R.id.slotsList;
      LinearLayout slotsList = ViewBindings.findChildViewById(rootView, id);
      if (slotsList == null) {
        break missingId;
      }

      id = R.id.slotsMessage;
      TextView slotsMessage = ViewBindings.findChildViewById(rootView, id);
      if (slotsMessage == null) {
        break missingId;
      }

      id = R.id.slotsPlaceholder;
      LinearLayout slotsPlaceholder = ViewBindings.findChildViewById(rootView, id);
      if (slotsPlaceholder == null) {
        break missingId;
      }

      id = R.id.slotsRetry;
      TextView slotsRetry = ViewBindings.findChildViewById(rootView, id);
      if (slotsRetry == null) {
        break missingId;
      }

      id = R.id.slotsScroll;
      NestedScrollView slotsScroll = ViewBindings.findChildViewById(rootView, id);
      if (slotsScroll == null) {
        break missingId;
      }

      id = R.id.slotsSpinner;
      FoxSpinner slotsSpinner = ViewBindings.findChildViewById(rootView, id);
      if (slotsSpinner == null) {
        break missingId;
      }

      id = R.id.slotsTitle;
      TextView slotsTitle = ViewBindings.findChildViewById(rootView, id);
      if (slotsTitle == null) {
        break missingId;
      }

      id = R.id.slotsUsage;
      LinearLayout slotsUsage = ViewBindings.findChildViewById(rootView, id);
      if (slotsUsage == null) {
        break missingId;
      }

      id = R.id.slotsUsed;
      TextView slotsUsed = ViewBindings.findChildViewById(rootView, id);
      if (slotsUsed == null) {
        break missingId;
      }

      // Passing the root twice makes rootView and sheetContent identical references.
      return new SheetDeviceSlotsBinding((LinearLayout) rootView, sheetContent, slotsBar,
          slotsCallout, slotsDone, slotsFree, slotsList, slotsMessage, slotsPlaceholder, slotsRetry,
          slotsScroll, slotsSpinner, slotsTitle, slotsUsage, slotsUsed);
    }
    // The recorded id is resolved to its full resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
