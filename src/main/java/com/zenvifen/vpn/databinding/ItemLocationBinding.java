/*
 * Gives typed access to the eleven child views of the item_location layout under a FrameLayout
 * root: text views, a FlagView, a FoxSpinner, a SignalBarsView, an ImageButton, nested layouts and
 * a plain divider View. Either inflate overload inflates the layout and passes the root to bind.
 * bind resolves all eleven children by id, in alphabetical field order, and builds the binding
 * only when every lookup succeeds. Otherwise it throws a NullPointerException naming the first id
 * it could not find, so a returned binding never has a null field.
 */
package com.zenvifen.vpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenvifen.vpn.R;
import com.zenvifen.vpn.ui.widget.FlagView;
import com.zenvifen.vpn.ui.widget.FoxSpinner;
import com.zenvifen.vpn.ui.widget.SignalBarsView;

public final class ItemLocationBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView locationBadge;

  /**
   * A FrameLayout nested under the FrameLayout root, distinct from the view getRoot returns.
   */
  @NonNull
  public final FrameLayout locationCard;

  @NonNull
  public final ImageView locationCheck;

  /**
   * Declared as a plain View, so whatever view carries this id satisfies the lookup without a type
   * check.
   */
  @NonNull
  public final View locationDivider;

  @NonNull
  public final FlagView locationFlag;

  /**
   * A LinearLayout child of the root; each child-view type must match the layout or the assignment
   * in bind fails with a ClassCastException.
   */
  @NonNull
  public final LinearLayout locationMain;

  @NonNull
  public final TextView locationName;

  @NonNull
  public final FoxSpinner locationPingSpinner;

  @NonNull
  public final SignalBarsView locationSignal;

  @NonNull
  public final ImageButton locationStar;

  @NonNull
  public final TextView locationSubtitle;

  /**
   * Private: the only way in is bind, which supplies all twelve references after checking each
   * lookup.
   */
  private ItemLocationBinding(@NonNull FrameLayout rootView, @NonNull TextView locationBadge,
      @NonNull FrameLayout locationCard, @NonNull ImageView locationCheck,
      @NonNull View locationDivider, @NonNull FlagView locationFlag,
      @NonNull LinearLayout locationMain, @NonNull TextView locationName,
      @NonNull FoxSpinner locationPingSpinner, @NonNull SignalBarsView locationSignal,
      @NonNull ImageButton locationStar, @NonNull TextView locationSubtitle) {
    this.rootView = rootView;
    this.locationBadge = locationBadge;
    this.locationCard = locationCard;
    this.locationCheck = locationCheck;
    this.locationDivider = locationDivider;
    this.locationFlag = locationFlag;
    this.locationMain = locationMain;
    this.locationName = locationName;
    this.locationPingSpinner = locationPingSpinner;
    this.locationSignal = locationSignal;
    this.locationStar = locationStar;
    this.locationSubtitle = locationSubtitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemLocationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The root is inflated detached, so the parent only supplies layout parameters, and is then
   * added manually when attachToParent is true; that case needs a non-null parent because addView
   * is called on it.
   */
  @NonNull
  public static ItemLocationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_location, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemLocationBinding bind(@NonNull View rootView) {
    // The id being looked up is kept so a missing view can be named in the exception.
    int id;
    // Eleven lookups run in sequence; the first null breaks out with id left at that lookup, e.g.
    // if locationFlag and locationStar are both missing, the exception names locationFlag because
    // it is checked first.
    missingId: {
      id = R.id.locationBadge;
      TextView locationBadge = ViewBindings.findChildViewById(rootView, id);
      if (locationBadge == null) {
        break missingId;
      }

      id = R.id.locationCard;
      FrameLayout locationCard = ViewBindings.findChildViewById(rootView, id);
      if (locationCard == null) {
        break missingId;
      }

      id = R.id.locationCheck;
      ImageView locationCheck = ViewBindings.findChildViewById(rootView, id);
      if (locationCheck == null) {
        break missingId;
      }

      id = R.id.locationDivider;
      View locationDivider = ViewBindings.findChildViewById(rootView, id);
      if (locationDivider == null) {
        break missingId;
      }

      id = R.id.locationFlag;
      FlagView locationFlag = ViewBindings.findChildViewById(rootView, id);
      if (locationFlag == null) {
        break missingId;
      }

      id = R.id.locationMain;
      LinearLayout locationMain = ViewBindings.findChildViewById(rootView, id);
      if (locationMain == null) {
        break missingId;
      }

      id = R.id.locationName;
      TextView locationName = ViewBindings.findChildViewById(rootView, id);
      if (locationName == null) {
        break missingId;
      }

      id = R.id.locationPingSpinner;
      FoxSpinner locationPingSpinner = ViewBindings.findChildViewById(rootView, id);
      if (locationPingSpinner == null) {
        break missingId;
      }

      id = R.id.locationSignal;
      SignalBarsView locationSignal = ViewBindings.findChildViewById(rootView, id);
      if (locationSignal == null) {
        break missingId;
      }

      id = R.id.locationStar;
      ImageButton locationStar = ViewBindings.findChildViewById(rootView, id);
      if (locationStar == null) {
        break missingId;
      }

      id = R.id.locationSubtitle;
      TextView locationSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (locationSubtitle == null) {
        break missingId;
      }

      // The root must be a FrameLayout for this cast; the arguments follow the constructor's
      // parameter order.
      return new ItemLocationBinding((FrameLayout) rootView, locationBadge, locationCard,
          locationCheck, locationDivider, locationFlag, locationMain, locationName,
          locationPingSpinner, locationSignal, locationStar, locationSubtitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Failing here rather than returning null means callers can use every public field of the
    // result directly.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
