/*
 * Gives typed access to the views of the QR login layout, held in final fields that bind fills.
 * Either inflate creates the layout, optionally adds it to a parent, and passes the root to bind.
 * bind checks each child id in turn and throws on the first one it cannot find.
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
import com.zenvifen.vpn.ui.widget.FoxSpinner;

/**
 * Every instance is built by bind after all of its views were found.
 */
public final class FragmentQrLoginBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout backButton;

  @NonNull
  public final TextView cancelButton;

  @NonNull
  public final LinearLayout qrCard;

  @NonNull
  public final View qrDot;

  @NonNull
  public final ImageView qrImage;

  @NonNull
  public final FrameLayout qrLogo;

  @NonNull
  public final FrameLayout qrPlate;

  @NonNull
  public final FoxSpinner qrProgress;

  @NonNull
  public final FrameLayout qrRoot;

  @NonNull
  public final TextView qrStatus;

  @NonNull
  public final TextView qrSub;

  @NonNull
  public final TextView qrTitle;

  /**
   * Private, so the only instances are ones whose arguments passed bind's checks.
   */
  private FragmentQrLoginBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout backButton,
      @NonNull TextView cancelButton, @NonNull LinearLayout qrCard, @NonNull View qrDot,
      @NonNull ImageView qrImage, @NonNull FrameLayout qrLogo, @NonNull FrameLayout qrPlate,
      @NonNull FoxSpinner qrProgress, @NonNull FrameLayout qrRoot, @NonNull TextView qrStatus,
      @NonNull TextView qrSub, @NonNull TextView qrTitle) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.cancelButton = cancelButton;
    this.qrCard = qrCard;
    this.qrDot = qrDot;
    this.qrImage = qrImage;
    this.qrLogo = qrLogo;
    this.qrPlate = qrPlate;
    this.qrProgress = qrProgress;
    this.qrRoot = qrRoot;
    this.qrStatus = qrStatus;
    this.qrSub = qrSub;
    this.qrTitle = qrTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentQrLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must not be null, because addView is called on it.
   */
  @NonNull
  public static FragmentQrLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false, LayoutInflater returns the layout's root rather than the parent.
    // bind then sees that root, and the parent, if given, only supplies layout params.
    View root = inflater.inflate(R.layout.fragment_qr_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentQrLoginBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    // Every break leaves id set to the lookup that failed. For example, with qrImage and qrSub
    // both absent, the error names qrImage, because qrImage comes earlier in the order.
    missingId: {
      id = R.id.backButton;
      FrameLayout backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.cancelButton;
      TextView cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.qrCard;
      LinearLayout qrCard = ViewBindings.findChildViewById(rootView, id);
      if (qrCard == null) {
        break missingId;
      }

      id = R.id.qrDot;
      View qrDot = ViewBindings.findChildViewById(rootView, id);
      if (qrDot == null) {
        break missingId;
      }

      id = R.id.qrImage;
      ImageView qrImage = ViewBindings.findChildViewById(rootView, id);
      if (qrImage == null) {
        break missingId;
      }

      id = R.id.qrLogo;
      FrameLayout qrLogo = ViewBindings.findChildViewById(rootView, id);
      if (qrLogo == null) {
        break missingId;
      }

      id = R.id.qrPlate;
      FrameLayout qrPlate = ViewBindings.findChildViewById(rootView, id);
      if (qrPlate == null) {
        break missingId;
      }

      id = R.id.qrProgress;
      FoxSpinner qrProgress = ViewBindings.findChildViewById(rootView, id);
      if (qrProgress == null) {
        break missingId;
      }

      // The root is taken from the argument, because the child search does not cover the root
      // itself. The cast throws ClassCastException if the root is not a FrameLayout, once the
      // first eight lookups have passed.
      FrameLayout qrRoot = (FrameLayout) rootView;

      id = R.id.qrStatus;
      TextView qrStatus = ViewBindings.findChildViewById(rootView, id);
      if (qrStatus == null) {
        break missingId;
      }

      id = R.id.qrSub;
      TextView qrSub = ViewBindings.findChildViewById(rootView, id);
      if (qrSub == null) {
        break missingId;
      }

      id = R.id.qrTitle;
      TextView qrTitle = ViewBindings.findChildViewById(rootView, id);
      if (qrTitle == null) {
        break missingId;
      }

      return new FragmentQrLoginBinding((FrameLayout) rootView, backButton, cancelButton, qrCard,
          qrDot, qrImage, qrLogo, qrPlate, qrProgress, qrRoot, qrStatus, qrSub, qrTitle);
    }
    // Only reached by a break; the integer id is turned into its resource name for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
