/*
 * Holds typed references to the views of the server-list layout, so callers reach them without
 * repeated id lookups. Either inflate overload builds the view tree from
 * R.layout.fragment_server_list and hands it to bind. bind can also be called directly on a view
 * that was inflated elsewhere. It resolves every required child by id in a fixed order and stops
 * at the first one that is absent. The resulting object never changes: each field is set once in
 * the private constructor, and getRoot returns that same LinearLayout every time.
 */
package com.zenvifen.vpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenvifen.vpn.R;
import com.zenvifen.vpn.ui.widget.SegmentedControl;

public final class FragmentServerListBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, which narrows the ViewBinding return type to
   * LinearLayout so callers need no cast.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final View bottomFade;

  @NonNull
  public final TextView doneButton;

  @NonNull
  public final TextView emptyState;

  @NonNull
  public final TextView issueAction;

  @NonNull
  public final LinearLayout issueCard;

  @NonNull
  public final ImageView issueIcon;

  @NonNull
  public final TextView issueSecondary;

  @NonNull
  public final TextView issueText;

  @NonNull
  public final TextView issueTitle;

  @NonNull
  public final TextView pingAgeText;

  @NonNull
  public final ImageButton refreshButton;

  @NonNull
  public final ImageButton searchClearButton;

  @NonNull
  public final EditText searchInput;

  @NonNull
  public final SegmentedControl segments;

  @NonNull
  public final RecyclerView serverRecycler;

  private FragmentServerListBinding(@NonNull LinearLayout rootView, @NonNull View bottomFade,
      @NonNull TextView doneButton, @NonNull TextView emptyState, @NonNull TextView issueAction,
      @NonNull LinearLayout issueCard, @NonNull ImageView issueIcon,
      @NonNull TextView issueSecondary, @NonNull TextView issueText, @NonNull TextView issueTitle,
      @NonNull TextView pingAgeText, @NonNull ImageButton refreshButton,
      @NonNull ImageButton searchClearButton, @NonNull EditText searchInput,
      @NonNull SegmentedControl segments, @NonNull RecyclerView serverRecycler) {
    this.rootView = rootView;
    this.bottomFade = bottomFade;
    this.doneButton = doneButton;
    this.emptyState = emptyState;
    this.issueAction = issueAction;
    this.issueCard = issueCard;
    this.issueIcon = issueIcon;
    this.issueSecondary = issueSecondary;
    this.issueText = issueText;
    this.issueTitle = issueTitle;
    this.pingAgeText = pingAgeText;
    this.refreshButton = refreshButton;
    this.searchClearButton = searchClearButton;
    this.searchInput = searchInput;
    this.segments = segments;
    this.serverRecycler = serverRecycler;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentServerListBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater has no container to resolve the root's XML layout attributes
    // against, so the returned root is detached and carries no parent-specific layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentServerListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, and attaching is done by hand below. Passing the
    // parent here still lets the inflater build the root's layout params for that container type.
    View root = inflater.inflate(R.layout.fragment_server_list, parent, false);
    // When this is true the parent must be non-null, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after any attach, so a missing child is reported only once the root is already
    // inside the parent.
    return bind(root);
  }

  @NonNull
  public static FragmentServerListBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup overwrites id before it searches, so when a break leaves this block, id names
    // exactly the view that was not found. For example, if the search field is absent, the twelve
    // lookups before it succeed, id holds R.id.searchInput, and the message ends with that
    // resource's name in package:id/searchInput form.
    missingId: {
      id = R.id.bottomFade;
      View bottomFade = ViewBindings.findChildViewById(rootView, id);
      if (bottomFade == null) {
        break missingId;
      }

      id = R.id.doneButton;
      // findChildViewById is generic in its return type, so a view of another class under this id
      // fails with a ClassCastException at this assignment instead of producing the missing-view
      // error.
      TextView doneButton = ViewBindings.findChildViewById(rootView, id);
      if (doneButton == null) {
        break missingId;
      }

      id = R.id.emptyState;
      TextView emptyState = ViewBindings.findChildViewById(rootView, id);
      if (emptyState == null) {
        break missingId;
      }

      id = R.id.issueAction;
      TextView issueAction = ViewBindings.findChildViewById(rootView, id);
      if (issueAction == null) {
        break missingId;
      }

      id = R.id.issueCard;
      LinearLayout issueCard = ViewBindings.findChildViewById(rootView, id);
      if (issueCard == null) {
        break missingId;
      }

      id = R.id.issueIcon;
      ImageView issueIcon = ViewBindings.findChildViewById(rootView, id);
      if (issueIcon == null) {
        break missingId;
      }

      id = R.id.issueSecondary;
      TextView issueSecondary = ViewBindings.findChildViewById(rootView, id);
      if (issueSecondary == null) {
        break missingId;
      }

      id = R.id.issueText;
      TextView issueText = ViewBindings.findChildViewById(rootView, id);
      if (issueText == null) {
        break missingId;
      }

      id = R.id.issueTitle;
      TextView issueTitle = ViewBindings.findChildViewById(rootView, id);
      if (issueTitle == null) {
        break missingId;
      }

      id = R.id.pingAgeText;
      TextView pingAgeText = ViewBindings.findChildViewById(rootView, id);
      if (pingAgeText == null) {
        break missingId;
      }

      id = R.id.refreshButton;
      ImageButton refreshButton = ViewBindings.findChildViewById(rootView, id);
      if (refreshButton == null) {
        break missingId;
      }

      id = R.id.searchClearButton;
      ImageButton searchClearButton = ViewBindings.findChildViewById(rootView, id);
      if (searchClearButton == null) {
        break missingId;
      }

      id = R.id.searchInput;
      EditText searchInput = ViewBindings.findChildViewById(rootView, id);
      if (searchInput == null) {
        break missingId;
      }

      id = R.id.segments;
      SegmentedControl segments = ViewBindings.findChildViewById(rootView, id);
      if (segments == null) {
        break missingId;
      }

      id = R.id.serverRecycler;
      RecyclerView serverRecycler = ViewBindings.findChildViewById(rootView, id);
      if (serverRecycler == null) {
        break missingId;
      }

      // The root is cast without a check, so binding a view that is not a LinearLayout throws
      // ClassCastException even when every child was found.
      return new FragmentServerListBinding((LinearLayout) rootView, bottomFade, doneButton,
          emptyState, issueAction, issueCard, issueIcon, issueSecondary, issueText, issueTitle,
          pingAgeText, refreshButton, searchClearButton, searchInput, segments, serverRecycler);
    }
    // This point is reached only through a break. getResourceName turns the numeric id into its
    // readable name for the message, which keeps the failure traceable to a specific layout entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
