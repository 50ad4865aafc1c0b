/*
 * Binds the media viewer dialog's LinearLayout root to typed fields: a bar, close and download
 * frames, a download icon with its own FoxSpinner, an image view, a video view, a stage frame, a
 * metadata text and a second FoxSpinner. bind resolves ten children by id in the alphabetical
 * order of their ids and builds the instance through the private constructor. The root itself is
 * taken by cast, so viewerRoot and rootView refer to the same LinearLayout.
 */
package com.zenvifen.vpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenvifen.vpn.R;
import com.zenvifen.vpn.ui.widget.FoxSpinner;

public final class DialogMediaViewerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout viewerBar;

  @NonNull
  public final FrameLayout viewerClose;

  @NonNull
  public final FrameLayout viewerDownload;

  @NonNull
  public final ImageView viewerDownloadIcon;

  @NonNull
  public final FoxSpinner viewerDownloadProgress;

  @NonNull
  public final ImageView viewerImage;

  @NonNull
  public final TextView viewerMeta;

  @NonNull
  public final FoxSpinner viewerProgress;

  @NonNull
  public final LinearLayout viewerRoot;

  @NonNull
  public final FrameLayout viewerStage;

  /**
   * Both viewerImage and viewerVideo are required by bind, so the layout must contain both even if
   * a caller shows only one of them.
   */
  @NonNull
  public final VideoView viewerVideo;

  private DialogMediaViewerBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout viewerBar, @NonNull FrameLayout viewerClose,
      @NonNull FrameLayout viewerDownload, @NonNull ImageView viewerDownloadIcon,
      @NonNull FoxSpinner viewerDownloadProgress, @NonNull ImageView viewerImage,
      @NonNull TextView viewerMeta, @NonNull FoxSpinner viewerProgress,
      @NonNull LinearLayout viewerRoot, @NonNull FrameLayout viewerStage,
      @NonNull VideoView viewerVideo) {
    this.rootView = rootView;
    this.viewerBar = viewerBar;
    this.viewerClose = viewerClose;
    this.viewerDownload = viewerDownload;
    this.viewerDownloadIcon = viewerDownloadIcon;
    this.viewerDownloadProgress = viewerDownloadProgress;
    this.viewerImage = viewerImage;
    this.viewerMeta = viewerMeta;
    this.viewerProgress = viewerProgress;
    this.viewerRoot = viewerRoot;
    this.viewerStage = viewerStage;
    this.viewerVideo = viewerVideo;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogMediaViewerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogMediaViewerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is inflated unattached and then added with addView, so bind receives the dialog's
    // own root and not the parent. attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_media_viewer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogMediaViewerBinding bind(@NonNull View rootView) {
    // Look up each required child; the first missing one is reported by its id.
    int id;
    // When several children are missing, only the first in this order is reported. For example, if
    // both viewerMeta and viewerVideo are absent, the exception names viewerMeta, since the break
    // happens there before id is reassigned.
    missingId: {
      id = R.id.viewerBar;
      LinearLayout viewerBar = ViewBindings.findChildViewById(rootView, id);
      if (viewerBar == null) {
        break missingId;
      }

      id = R.id.viewerClose;
      FrameLayout viewerClose = ViewBindings.findChildViewById(rootView, id);
      if (viewerClose == null) {
        break missingId;
      }

      id = R.id.viewerDownload;
      FrameLayout viewerDownload = ViewBindings.findChildViewById(rootView, id);
      if (viewerDownload == null) {
        break missingId;
      }

      id = R.id.viewerDownloadIcon;
      ImageView viewerDownloadIcon = ViewBindings.findChildViewById(rootView, id);
      if (viewerDownloadIcon == null) {
        break missingId;
      }

      id = R.id.viewerDownloadProgress;
      FoxSpinner viewerDownloadProgress = ViewBindings.findChildViewById(rootView, id);
      if (viewerDownloadProgress == null) {
        break missingId;
      }

      id = R.id.viewerImage;
      ImageView viewerImage = ViewBindings.findChildViewById(rootView, id);
      if (viewerImage == null) {
        break missingId;
      }

      id = R.id.viewerMeta;
      TextView viewerMeta = ViewBindings.findChildViewById(rootView, id);
      if (viewerMeta == null) {
        break missingId;
      }

      id = R.id.viewerProgress;
      FoxSpinner viewerProgress = ViewBindings.findChildViewById(rootView, id);
      if (viewerProgress == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the inflated root is not a LinearLayout. It is not a
      // lookup because findChildViewById never returns the root itself.
      LinearLayout viewerRoot = (LinearLayout) rootView;

      id = R.id.viewerStage;
      FrameLayout viewerStage = ViewBindings.findChildViewById(rootView, id);
      if (viewerStage == null) {
        break missingId;
      }

      id = R.id.viewerVideo;
      VideoView viewerVideo = ViewBindings.findChildViewById(rootView, id);
      if (viewerVideo == null) {
        break missingId;
      }

      // Arguments must follow the constructor's parameter order. Several parameters share a type
      // (three LinearLayouts, three FrameLayouts, two ImageViews and two FoxSpinners), so a swap
      // would still compile but bind the wrong views.
      return new DialogMediaViewerBinding((LinearLayout) rootView, viewerBar, viewerClose,
          viewerDownload, viewerDownloadIcon, viewerDownloadProgress, viewerImage, viewerMeta,
          viewerProgress, viewerRoot, viewerStage, viewerVideo);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
