/*
 * Binds the item_exc_skeleton layout: a LinearLayout root containing two ShimmerViews, a nested
 * LinearLayout and a plain View. inflate produces the view tree and bind resolves the four
 * children by id in a fixed order. bind returns a binding only when every lookup succeeds, and
 * otherwise throws with the resource name of the first id it could not find.
 */
package com.zenvifen.vpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenvifen.vpn.R;
import com.zenvifen.vpn.ui.widget.ShimmerView;

public final class ItemExcSkeletonBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ShimmerView skelBar1;

  /**
   * Typed as a plain View, so any view under this id is accepted, whereas skelBar1 and skelIcon
   * must actually be ShimmerViews or their assignment fails with a ClassCastException.
   */
  @NonNull
  public final View skelBar2;

  @NonNull
  public final LinearLayout skelBars;

  @NonNull
  public final ShimmerView skelIcon;

  private ItemExcSkeletonBinding(@NonNull LinearLayout rootView, @NonNull ShimmerView skelBar1,
      @NonNull View skelBar2, @NonNull LinearLayout skelBars, @NonNull ShimmerView skelIcon) {
    this.rootView = rootView;
    this.skelBar1 = skelBar1;
    this.skelBar2 = skelBar2;
    this.skelBars = skelBars;
    this.skelIcon = skelIcon;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemExcSkeletonBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The root is inflated with attachToParent false so parent-derived layout params apply, then
   * added manually; true here with a null parent fails at addView.
   */
  @NonNull
  public static ItemExcSkeletonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_exc_skeleton, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemExcSkeletonBinding bind(@NonNull View rootView) {
    // The id being looked up is kept so a missing view can be named in the exception.
    int id;
    // The order matters only for reporting: if both skelBar1 and skelIcon are missing, skelBar1 is
    // the one named because it is checked first.
    missingId: {
      id = R.id.skelBar1;
      ShimmerView skelBar1 = ViewBindings.findChildViewById(rootView, id);
      if (skelBar1 == null) {
        break missingId;
      }

      id = R.id.skelBar2;
      View skelBar2 = ViewBindings.findChildViewById(rootView, id);
      if (skelBar2 == null) {
        break missingId;
      }

      id = R.id.skelBars;
      LinearLayout skelBars = ViewBindings.findChildViewById(rootView, id);
      if (skelBars == null) {
        break missingId;
      }

      id = R.id.skelIcon;
      ShimmerView skelIcon = ViewBindings.findChildViewById(rootView, id);
      if (skelIcon == null) {
        break missingId;
      }

      // The root must be a LinearLayout for this cast to succeed.
      return new ItemExcSkeletonBinding((LinearLayout) rootView, skelBar1, skelBar2, skelBars,
          skelIcon);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
