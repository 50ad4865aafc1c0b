/*
 * Holds typed references to the views of the sheet_payment layout, so callers reach each one
 * through a field instead of a repeated lookup. Both inflate methods build the view tree and end
 * in bind, and bind can also be handed a tree that was inflated elsewhere. bind looks up 23 views
 * by ID below the root and takes the root itself as sheetContent. It calls the private constructor
 * only after every lookup has succeeded; otherwise the first missing ID ends in an exception that
 * names it. Instances only store references and keep no other state.
 */
package com.zenvifen.vpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenvifen.vpn.R;
import com.zenvifen.vpn.ui.widget.FoxSpinner;
import com.zenvifen.vpn.ui.widget.MaxHeightScrollView;

public final class SheetPaymentBinding implements ViewBinding {
  /**
   * Root of the bound tree, returned by getRoot(); bind passes the same object here and as
   * sheetContent.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout devicesBlock;

  @NonNull
  public final GridLayout devicesGrid;

  @NonNull
  public final TextView devicesHint;

  @NonNull
  public final ImageButton devicesMinus;

  @NonNull
  public final ImageButton devicesPlus;

  @NonNull
  public final TextView devicesValue;

  @NonNull
  public final LinearLayout downgradeBlock;

  @NonNull
  public final TextView downgradeSub;

  @NonNull
  public final TextView payButton;

  @NonNull
  public final ImageButton payClose;

  @NonNull
  public final TextView payError;

  @NonNull
  public final LinearLayout payForm;

  @NonNull
  public final FrameLayout payLoading;

  @NonNull
  public final TextView payLoadingError;

  @NonNull
  public final FoxSpinner payLoadingSpinner;

  @NonNull
  public final TextView payNote;

  @NonNull
  public final MaxHeightScrollView payScroll;

  @NonNull
  public final TextView paySubtitle;

  @NonNull
  public final TextView paySupport;

  @NonNull
  public final TextView payTitle;

  @NonNull
  public final LinearLayout planRow;

  /**
   * Filled with the root view itself rather than a descendant, so it is the same LinearLayout as
   * getRoot().
   */
  @NonNull
  public final LinearLayout sheetContent;

  @NonNull
  public final LinearLayout summaryRows;

  @NonNull
  public final GridLayout termGrid;

  /**
   * Private, so every instance comes from bind after all 23 lookups returned non-null views; it
   * stores each argument and does nothing else.
   */
  private SheetPaymentBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout devicesBlock,
      @NonNull GridLayout devicesGrid, @NonNull TextView devicesHint,
      @NonNull ImageButton devicesMinus, @NonNull ImageButton devicesPlus,
      @NonNull TextView devicesValue, @NonNull LinearLayout downgradeBlock,
      @NonNull TextView downgradeSub, @NonNull TextView payButton, @NonNull ImageButton payClose,
      @NonNull TextView payError, @NonNull LinearLayout payForm, @NonNull FrameLayout payLoading,
      @NonNull TextView payLoadingError, @NonNull FoxSpinner payLoadingSpinner,
      @NonNull TextView payNote, @NonNull MaxHeightScrollView payScroll,
      @NonNull TextView paySubtitle, @NonNull TextView paySupport, @NonNull TextView payTitle,
      @NonNull LinearLayout planRow, @NonNull LinearLayout sheetContent,
      @NonNull LinearLayout summaryRows, @NonNull GridLayout termGrid) {
    this.rootView = rootView;
    this.devicesBlock = devicesBlock;
    this.devicesGrid = devicesGrid;
    this.devicesHint = devicesHint;
    this.devicesMinus = devicesMinus;
    this.devicesPlus = devicesPlus;
    this.devicesValue = devicesValue;
    this.downgradeBlock = downgradeBlock;
    this.downgradeSub = downgradeSub;
    this.payButton = payButton;
    this.payClose = payClose;
    this.payError = payError;
    this.payForm = payForm;
    this.payLoading = payLoading;
    this.payLoadingError = payLoadingError;
    this.payLoadingSpinner = payLoadingSpinner;
    this.payNote = payNote;
    this.payScroll = payScroll;
    this.paySubtitle = paySubtitle;
    this.paySupport = paySupport;
    this.payTitle = payTitle;
    this.planRow = planRow;
    this.sheetContent = sheetContent;
    this.summaryRows = summaryRows;
    this.termGrid = termGrid;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetPaymentBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the new root is attached nowhere and gets no layout parameters
    // from a container; the caller has to place getRoot() in a view tree itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetPaymentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only to supply layout parameters for the root. attachToRoot stays false
    // because inflating with true would return the parent instead of the new root, and bind would
    // then search the wrong view.
    View root = inflater.inflate(R.layout.sheet_payment, parent, false);
    // When attaching, parent has to be non-null, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetPaymentBinding bind(@NonNull View rootView) {
    // When a view is missing, id holds the ID that was not found.
    int id;
    // Every failed lookup breaks out of this labeled block to the throw after it; only a run in
    // which all lookups succeed reaches the return inside.
    missingId: {
      // id is set before each lookup so that after a break it still holds the ID that failed. The
      // lookups run in this fixed order, so when several views are missing only the first one here
      // is reported.
      id = R.id.devicesBlock;
      // findChildViewById searches below rootView and yields null when no descendant has the ID.
      // Its result is cast to the declared type without a check, so a view of another class under
      // this ID throws ClassCastException here instead of reaching the missing-view path.
      LinearLayout devicesBlock = ViewBindings.findChildViewById(rootView, id);
      if (devicesBlock == null) {
        break missingId;
      }

      id = R.id.devicesGrid;
      GridLayout devicesGrid = ViewBindings.findChildViewById(rootView, id);
      if (devicesGrid == null) {
        break missingId;
      }

      id = R.id.devicesHint;
      TextView devicesHint = ViewBindings.findChildViewById(rootView, id);
      if (devicesHint == null) {
        break missingId;
      }

      id = R.id.devicesMinus;
      ImageButton devicesMinus = ViewBindings.findChildViewById(rootView, id);
      if (devicesMinus == null) {
        break missingId;
      }

      id = R.id.devicesPlus;
      ImageButton devicesPlus = ViewBindings.findChildViewById(rootView, id);
      if (devicesPlus == null) {
        break missingId;
      }

      id = R.id.devicesValue;
      TextView devicesValue = ViewBindings.findChildViewById(rootView, id);
      if (devicesValue == null) {
        break missingId;
      }

      id = R.id.downgradeBlock;
      LinearLayout downgradeBlock = ViewBindings.findChildViewById(rootView, id);
      if (downgradeBlock == null) {
        break missingId;
      }

      id = R.id.downgradeSub;
      TextView downgradeSub = ViewBindings.findChildViewById(rootView, id);
      if (downgradeSub == null) {
        break missingId;
      }

      id = R.id.payButton;
      TextView payButton = ViewBindings.findChildViewById(rootView, id);
      if (payButton == null) {
        break missingId;
      }

      id = R.id.payClose;
      ImageButton payClose = ViewBindings.findChildViewById(rootView, id);
      if (payClose == null) {
        break missingId;
      }

      id = R.id.payError;
      TextView payError = ViewBindings.findChildViewById(rootView, id);
      if (payError == null) {
        break missingId;
      }

      id = R.id.payForm;
      LinearLayout payForm = ViewBindings.findChildViewById(rootView, id);
      if (payForm == null) {
        break missingId;
      }

      id = R.id.payLoading;
      FrameLayout payLoading = ViewBindings.findChildViewById(rootView, id);
      if (payLoading == null) {
        break missingId;
      }

      id = R.id.payLoadingError;
      TextView payLoadingError = ViewBindings.findChildViewById(rootView, id);
      if (payLoadingError == null) {
        break missingId;
      }

      id = R.id.payLoadingSpinner;
      FoxSpinner payLoadingSpinner = ViewBindings.findChildViewById(rootView, id);
      if (payLoadingSpinner == null) {
        break missingId;
      }

      id = R.id.payNote;
      TextView payNote = ViewBindings.findChildViewById(rootView, id);
      if (payNote == null) {
        break missingId;
      }

      id = R.id.payScroll;
      MaxHeightScrollView payScroll = ViewBindings.findChildViewById(rootView, id);
      if (payScroll == null) {
        break missingId;
      }

      id = R.id.paySubtitle;
      TextView paySubtitle = ViewBindings.findChildViewById(rootView, id);
      if (paySubtitle == null) {
        break missingId;
      }

      id = R.id.paySupport;
      TextView paySupport = ViewBindings.findChildViewById(rootView, id);
      if (paySupport == null) {
        break missingId;
      }

      id = R.id.payTitle;
      TextView payTitle = ViewBindings.findChildViewById(rootView, id);
      if (payTitle == null) {
        break missingId;
      }

      id = R.id.planRow;
      LinearLayout planRow = ViewBindings.findChildViewById(rootView, id);
      if (planRow == null) {
        break missingId;
      }

      // The root is not found by ID but cast directly; if the inflated or supplied root is not a
      // LinearLayout, this throws ClassCastException.
      LinearLayout sheetContent = (LinearLayout) rootView;

      id = R.id.summaryRows;
      LinearLayout summaryRows = ViewBindings.findChildViewById(rootView, id);
      if (summaryRows == null) {
        break missingId;
      }

      id = R.id.termGrid;
      GridLayout termGrid = ViewBindings.findChildViewById(rootView, id);
      if (termGrid == null) {
        break missingId;
      }

      // rootView is cast a second time for the first argument, so rootView and sheetContent hold
      // one and the same object.
      return new SheetPaymentBinding((LinearLayout) rootView, devicesBlock, devicesGrid,
          devicesHint, devicesMinus, devicesPlus, devicesValue, downgradeBlock, downgradeSub,
          payButton, payClose, payError, payForm, payLoading, payLoadingError, payLoadingSpinner,
          payNote, payScroll, paySubtitle, paySupport, payTitle, planRow, sheetContent, summaryRows,
          termGrid);
    }
    // Converts the numeric ID into its full resource name of the form package:id/name, so a
    // missing grid gives a message ending in id/termGrid rather than a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view is reported as a NullPointerException instead of a partially filled binding,
    // so no public field can be read as null.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
