/*
 * Gives typed access to the view_tab_bar layout, whose FrameLayout root doubles as the tabBar
 * field and holds the tabHome, tabSettings and tabSupport groups with their child views. inflate
 * produces the root and hands it to bind. bind casts the root, looks up twelve children by ID in a
 * fixed order, and either builds the binding or throws on the first one that is absent.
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
import com.zenvifen.vpn.ui.widget.MaxWidthLinearLayout;

public final class ViewTabBarBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Same object as rootView, exposed as a public field.
   */
  @NonNull
  public final FrameLayout tabBar;

  /**
   * Typed as the app's MaxWidthLinearLayout, so the tabBarItems view must be that class or a
   * subclass; a plain LinearLayout with this ID makes bind throw ClassCastException.
   */
  @NonNull
  public final MaxWidthLinearLayout tabBarItems;

  @NonNull
  public final LinearLayout tabHome;

  @NonNull
  public final ImageView tabHomeIcon;

  @NonNull
  public final TextView tabHomeLabel;

  @NonNull
  public final LinearLayout tabSettings;

  /**
   * Kept as plain View, so any view class may carry the tabSettingsDot ID without affecting bind.
   */
  @NonNull
  public final View tabSettingsDot;

  @NonNull
  public final ImageView tabSettingsIcon;

  @NonNull
  public final TextView tabSettingsLabel;

  @NonNull
  public final LinearLayout tabSupport;

  @NonNull
  public final TextView tabSupportBadge;

  @NonNull
  public final ImageView tabSupportIcon;

  @NonNull
  public final TextView tabSupportLabel;

  /**
   * Private; every instance comes from bind after all twelve lookups have succeeded.
   */
  private ViewTabBarBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout tabBar,
      @NonNull MaxWidthLinearLayout tabBarItems, @NonNull LinearLayout tabHome,
      @NonNull ImageView tabHomeIcon, @NonNull TextView tabHomeLabel,
      @NonNull LinearLayout tabSettings, @NonNull View tabSettingsDot,
      @NonNull ImageView tabSettingsIcon, @NonNull TextView tabSettingsLabel,
      @NonNull LinearLayout tabSupport, @NonNull TextView tabSupportBadge,
      @NonNull ImageView tabSupportIcon, @NonNull TextView tabSupportLabel) {
    this.rootView = rootView;
    this.tabBar = tabBar;
    this.tabBarItems = tabBarItems;
    this.tabHome = tabHome;
    this.tabHomeIcon = tabHomeIcon;
    this.tabHomeLabel = tabHomeLabel;
    this.tabSettings = tabSettings;
    this.tabSettingsDot = tabSettingsDot;
    this.tabSettingsIcon = tabSettingsIcon;
    this.tabSettingsLabel = tabSettingsLabel;
    this.tabSupport = tabSupport;
    this.tabSupportBadge = tabSupportBadge;
    this.tabSupportIcon = tabSupportIcon;
    this.tabSupportLabel = tabSupportLabel;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewTabBarBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no parent-derived layout params and is not
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewTabBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is applied by hand after inflating detached, so bind always receives the tab
    // bar root and never the parent.
    View root = inflater.inflate(R.layout.view_tab_bar, parent, false);
    // Needs a non-null parent whenever attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewTabBarBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The cast comes before any lookup, so a root that is not a FrameLayout fails at once with
      // ClassCastException rather than with a missing-view error.
      FrameLayout tabBar = (FrameLayout) rootView;

      // Each ID is stored before its lookup and the block is left at the first null, so with
      // tabHomeIcon and tabSupportBadge both absent, the message names tabHomeIcon.
      id = R.id.tabBarItems;
      MaxWidthLinearLayout tabBarItems = ViewBindings.findChildViewById(rootView, id);
      if (tabBarItems == null) {
        break missingId;
      }

      id = R.id.tabHome;
      LinearLayout tabHome = ViewBindings.findChildViewById(rootView, id);
      if (tabHome == null) {
        break missingId;
      }

      id = R.id.tabHomeIcon;
      ImageView tabHomeIcon = ViewBindings.findChildViewById(rootView, id);
      if (tabHomeIcon == null) {
        break missingId;
      }

      id = R.id.tabHomeLabel;
      TextView tabHomeLabel = ViewBindings.findChildViewById(rootView, id);
      if (tabHomeLabel == null) {
        break missingId;
      }

      id = R.id.tabSettings;
      LinearLayout tabSettings = ViewBindings.findChildViewById(rootView, id);
      if (tabSettings == null) {
        break missingId;
      }

      id = R.id.tabSettingsDot;
      View tabSettingsDot = ViewBindings.findChildViewById(rootView, id);
      if (tabSettingsDot == null) {
        break missingId;
      }

      id = R.id.tabSettingsIcon;
      ImageView tabSettingsIcon = ViewBindings.findChildViewById(rootView, id);
      if (tabSettingsIcon == null) {
        break missingId;
      }

      id = R.id.tabSettingsLabel;
      TextView tabSettingsLabel = ViewBindings.findChildViewById(rootView, id);
      if (tabSettingsLabel == null) {
        break missingId;
      }

      id = R.id.tabSupport;
      LinearLayout tabSupport = ViewBindings.findChildViewById(rootView, id);
      if (tabSupport == null) {
        break missingId;
      }

      id = R.id.tabSupportBadge;
      TextView tabSupportBadge = ViewBindings.findChildViewById(rootView, id);
      if (tabSupportBadge == null) {
        break missingId;
      }

      id = R.id.tabSupportIcon;
      ImageView tabSupportIcon = ViewBindings.findChildViewById(rootView, id);
      if (tabSupportIcon == null) {
        break missingId;
      }

      id = R.id.tabSupportLabel;
      TextView tabSupportLabel = ViewBindings.findChildViewById(rootView, id);
      if (tabSupportLabel == null) {
        break missingId;
      }

      // Both rootView and tabBar receive the same root object.
      return new ViewTabBarBinding((FrameLayout) rootView, tabBar, tabBarItems, tabHome, tabHomeIcon,
          tabHomeLabel, tabSettings, tabSettingsDot, tabSettingsIcon, tabSettingsLabel, tabSupport,
          tabSupportBadge, tabSupportIcon, tabSupportLabel);
    }
    // Thrown only after a break; getResourceName turns id into a package-qualified name for the
    // message.
    throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
  }
}
