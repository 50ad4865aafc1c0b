/*
 * Binds the logout sheet's title, device icon, device name and the two action texts to typed
 * fields. inflate always funnels into bind, which finds the five children by ID in order, throws
 * naming the first one absent, and otherwise builds the holder with the root doubling as
 * sheetContent.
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

public final class SheetLogoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView logoutConfirm;

  @NonNull
  public final ImageView logoutDeviceIcon;

  @NonNull
  public final TextView logoutDeviceName;

  @NonNull
  public final TextView logoutStay;

  @NonNull
  public final TextView logoutTitle;

  /**
   * Filled by bind with the root view itself rather than a child, so it is interchangeable with
   * getRoot().
   */
  @NonNull
  public final LinearLayout sheetContent;

  /**
   * Private, so every instance passes through bind, where all five lookups must have returned
   * non-null views.
   */
  private SheetLogoutBinding(@NonNull LinearLayout rootView, @NonNull TextView logoutConfirm,
      @NonNull ImageView logoutDeviceIcon, @NonNull TextView logoutDeviceName,
      @NonNull TextView logoutStay, @NonNull TextView logoutTitle,
      @NonNull LinearLayout sheetContent) {
    this.rootView = rootView;
    this.logoutConfirm = logoutConfirm;
    this.logoutDeviceIcon = logoutDeviceIcon;
    this.logoutDeviceName = logoutDeviceName;
    this.logoutStay = logoutStay;
    this.logoutTitle = logoutTitle;
    this.sheetContent = sheetContent;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetLogoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passing a parent only shapes the root's layout params during inflation. Attachment is a
   * separate addView step taken when attachToParent is true, which then requires a non-null
   * parent.
   */
  @NonNull
  public static SheetLogoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.sheet_logout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * id is updated before each search, so whichever lookup first returns null leaves its own ID
   * behind. For example, if logoutConfirm and logoutDeviceIcon resolve but logoutDeviceName does
   * not, the break skips logoutStay and logoutTitle, and the message names logoutDeviceName.
   */
  @NonNull
  public static SheetLogoutBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.logoutConfirm;
      TextView logoutConfirm = ViewBindings.findChildViewById(rootView, id);
      if (logoutConfirm == null) {
        break missingId;
      }

      id = R.id.logoutDeviceIcon;
      ImageView logoutDeviceIcon = ViewBindings.findChildViewById(rootView, id);
      if (logoutDeviceIcon == null) {
        break missingId;
      }

      id = R.id.logoutDeviceName;
      TextView logoutDeviceName = ViewBindings.findChildViewById(rootView, id);
      if (logoutDeviceName == null) {
        break missingId;
      }

      id = R.id.logoutStay;
      TextView logoutStay = ViewBindings.findChildViewById(rootView, id);
      if (logoutStay == null) {
        break missingId;
      }

      id = R.id.logoutTitle;
      TextView logoutTitle = ViewBindings.findChildViewById(rootView, id);
      if (logoutTitle == null) {
        break missingId;
      }

      // No search is needed since the root is reused. The cast requires the layout root to be a
      // LinearLayout.
      LinearLayout sheetContent = (LinearLayout) rootView;

      return new SheetLogoutBinding((LinearLayout) rootView, logoutConfirm, logoutDeviceIcon,
          logoutDeviceName, logoutStay, logoutTitle, sheetContent);
    }
    // Reached only by a break. The resource name makes the absent view identifiable in the
    // NullPointerException message rather than showing a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
