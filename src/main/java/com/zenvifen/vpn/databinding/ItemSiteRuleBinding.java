/*
 * Gives typed access to the six required child views of the item_site_rule layout, including a
 * FrameLayout under ruleDelete and a FoxSwitch under ruleSwitch. The inflate overloads create the
 * tree and hand it to bind. bind finds each child and fails on the first absent one, so it builds
 * the binding through the private constructor only when all six views are present.
 */
package com.zenvifen.vpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenvifen.vpn.R;
import com.zenvifen.vpn.ui.widget.FoxSwitch;

public final class ItemSiteRuleBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Declared as a FrameLayout, but bind assigns the lookup result without checking its type. A
   * view of another class under this id would therefore surface in bind as a ClassCastException.
   */
  @NonNull
  public final FrameLayout ruleDelete;

  @NonNull
  public final View ruleDivider;

  @NonNull
  public final ImageView ruleIcon;

  @NonNull
  public final TextView ruleKind;

  @NonNull
  public final FoxSwitch ruleSwitch;

  @NonNull
  public final TextView ruleValue;

  private ItemSiteRuleBinding(@NonNull LinearLayout rootView, @NonNull FrameLayout ruleDelete,
      @NonNull View ruleDivider, @NonNull ImageView ruleIcon, @NonNull TextView ruleKind,
      @NonNull FoxSwitch ruleSwitch, @NonNull TextView ruleValue) {
    this.rootView = rootView;
    this.ruleDelete = ruleDelete;
    this.ruleDivider = ruleDivider;
    this.ruleIcon = ruleIcon;
    this.ruleKind = ruleKind;
    this.ruleSwitch = ruleSwitch;
    this.ruleValue = ruleValue;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSiteRuleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSiteRuleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches. With attachToParent true, the addView call attaches the root and
    // requires a non-null parent.
    View root = inflater.inflate(R.layout.item_site_rule, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSiteRuleBinding bind(@NonNull View rootView) {
    // Each lookup stores its id first, so the error below can name the missing view.
    int id;
    // Lookups run in field order from ruleDelete to ruleValue. A break here skips the return and
    // lands on the throw, with id naming the failed lookup.
    missingId: {
      id = R.id.ruleDelete;
      FrameLayout ruleDelete = ViewBindings.findChildViewById(rootView, id);
      if (ruleDelete == null) {
        break missingId;
      }

      id = R.id.ruleDivider;
      View ruleDivider = ViewBindings.findChildViewById(rootView, id);
      if (ruleDivider == null) {
        break missingId;
      }

      id = R.id.ruleIcon;
      ImageView ruleIcon = ViewBindings.findChildViewById(rootView, id);
      if (ruleIcon == null) {
        break missingId;
      }

      id = R.id.ruleKind;
      TextView ruleKind = ViewBindings.findChildViewById(rootView, id);
      if (ruleKind == null) {
        break missingId;
      }

      id = R.id.ruleSwitch;
      FoxSwitch ruleSwitch = ViewBindings.findChildViewById(rootView, id);
      if (ruleSwitch == null) {
        break missingId;
      }

      id = R.id.ruleValue;
      TextView ruleValue = ViewBindings.findChildViewById(rootView, id);
      if (ruleValue == null) {
        break missingId;
      }

      // The root must be a LinearLayout, matching the type getRoot declares; otherwise this cast
      // throws ClassCastException.
      return new ItemSiteRuleBinding((LinearLayout) rootView, ruleDelete, ruleDivider, ruleIcon,
          ruleKind, ruleSwitch, ruleValue);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
