/*
 * Binds the views of the sheet_payment_result layout to typed fields. The inflate methods create
 * the tree and pass its root to bind, which resolves nine views by ID below the root and reuses
 * the root as sheetContent. The private constructor runs only after every lookup succeeds;
 * otherwise bind throws with the name of the first missing ID.
 */
package com.zenvifen.vpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenvifen.vpn.R;
import com.zenvifen.vpn.ui.widget.FoxSpinner;
import com.zenvifen.vpn.ui.widget.FoxSwitch;

public final class SheetPaymentResultBinding implements ViewBinding {
  /**
   * Returned by getRoot(); bind stores the same object here and in sheetContent.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView resultAutoCaption;

  @NonNull
  public final LinearLayout resultAutoRow;

  @NonNull
  public final FoxSwitch resultAutoSwitch;

  @NonNull
  public final ImageView resultIcon;

  @NonNull
  public final TextView resultPrimary;

  @NonNull
  public final TextView resultSecondary;

  @NonNull
  public final FoxSpinner resultSpinner;

  @NonNull
  public final TextView resultSub;

  @NonNull
  public final TextView resultTitle;

  /**
   * Not a descendant: bind fills it by casting the root, so it equals getRoot().
   */
  @NonNull
  public final LinearLayout sheetContent;

  /**
   * Reached only from bind once all nine lookups are non-null; the constructor just keeps the
   * references.
   */
  private SheetPaymentResultBinding(@NonNull LinearLayout rootView,
      @NonNull TextView resultAutoCaption, @NonNull LinearLayout resultAutoRow,
      @NonNull FoxSwitch resultAutoSwitch, @NonNull ImageView resultIcon,
      @NonNull TextView resultPrimary, @NonNull TextView resultSecondary,
      @NonNull FoxSpinner resultSpinner, @NonNull TextView resultSub,
      @NonNull TextView resultTitle, @NonNull LinearLayout sheetContent) {
    this.rootView = rootView;
    this.resultAutoCaption = resultAutoCaption;
    this.resultAutoRow = resultAutoRow;
    this.resultAutoSwitch = resultAutoSwitch;
    this.resultIcon = resultIcon;
    this.resultPrimary = resultPrimary;
    this.resultSecondary = resultSecondary;
    this.resultSpinner = resultSpinner;
    this.resultSub = resultSub;
    this.resultTitle = resultTitle;
    this.sheetContent = sheetContent;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetPaymentResultBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root is left detached and without container layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetPaymentResultBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false even with a parent, so that inflate returns the new root that bind
    // expects. Attaching, which needs a non-null parent, happens in the addView call below.
    View root = inflater.inflate(R.layout.sheet_payment_result, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetPaymentResultBinding bind(@NonNull View rootView) {
    // When a view is missing, id holds the ID that was not found.
    int id;
    // A break from any failed lookup skips the return and falls through to the throw. Views are
    // checked in the order written here, so id names the first one not found.
    missingId: {
      id = R.id.resultAutoCaption;
      TextView resultAutoCaption = ViewBindings.findChildViewById(rootView, id);
      if (resultAutoCaption == null) {
        break missingId;
      }

      id = R.id.resultAutoRow;
      LinearLayout resultAutoRow = ViewBindings.findChildViewById(rootView, id);
      if (resultAutoRow == null) {
        break missingId;
      }

      id = R.id.resultAutoSwitch;
      FoxSwitch resultAutoSwitch = ViewBindings.findChildViewById(rootView, id);
      if (resultAutoSwitch == null) {
        break missingId;
      }

      id = R.id.resultIcon;
      ImageView resultIcon = ViewBindings.findChildViewById(rootView, id);
      if (resultIcon == null) {
        break missingId;
      }

      id = R.id.resultPrimary;
      TextView resultPrimary = ViewBindings.findChildViewById(rootView, id);
      if (resultPrimary == null) {
        break missingId;
      }

      id = R.id.resultSecondary;
      TextView resultSecondary = ViewBindings.findChildViewById(rootView, id);
      if (resultSecondary == null) {
        break missingId;
      }

      id = R.id.resultSpinner;
      FoxSpinner resultSpinner = ViewBindings.findChildViewById(rootView, id);
      if (resultSpinner == null) {
        break missingId;
      }

      id = R.id.resultSub;
      TextView resultSub = ViewBindings.findChildViewById(rootView, id);
      if (resultSub == null) {
        break missingId;
      }

      id = R.id.resultTitle;
      TextView resultTitle = ViewBindings.findChildViewById(rootView, id);
      if (resultTitle == null) {
        break missingId;
      }

      // The cast fails with ClassCastException when the root handed to bind is not a LinearLayout.
      LinearLayout sheetContent = (LinearLayout) rootView;

      return new SheetPaymentResultBinding((LinearLayout) rootView, resultAutoCaption, resultAutoRow,
          resultAutoSwitch, resultIcon, resultPrimary, resultSecondary, resultSpinner, resultSub,
          resultTitle, sheetContent);
    }
    // getResourceName yields a name in package:id/entry form, for example one ending in
    // id/resultIcon if that view is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
