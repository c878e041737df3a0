/*
 * Gives typed, direct access to the views of the game screen layout so callers read fields instead
 * of looking views up by id each time. Callers get an instance from inflate, which builds the view
 * tree from the layout resource, or from bind, which wraps a tree that already exists. Both paths
 * end in bind, which looks up every required child id once, in a fixed order, and stops at the
 * first one that is absent. After construction nothing changes: every field is final and holds
 * exactly the view found for it.
 */
package com.dalsatra.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dalsatra.mobile.R;

public final class ActivityGameBinding implements ViewBinding {
  /**
   * Returned by getRoot; it is the view passed to bind, cast to FrameLayout, so that view must be
   * a FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView btnAttack;

  @NonNull
  public final ImageView btnInventory;

  @NonNull
  public final ImageButton btnSendChat;

  @NonNull
  public final EditText etChatInput;

  @NonNull
  public final FrameLayout frameExp;

  @NonNull
  public final FrameLayout frameHp;

  @NonNull
  public final FrameLayout frameMp;

  @NonNull
  public final FrameLayout frameTargetHp;

  @NonNull
  public final FrameLayout glContainer;

  @NonNull
  public final ImageView ivLoadingBg;

  @NonNull
  public final FrameLayout layoutLoading;

  @NonNull
  public final LinearLayout layoutPlayerBars;

  @NonNull
  public final LinearLayout layoutTarget;

  @NonNull
  public final ProgressBar pbLoading;

  @NonNull
  public final ScrollView svChat;

  @NonNull
  public final TextView tvChat;

  @NonNull
  public final TextView tvExp;

  @NonNull
  public final TextView tvHp;

  @NonNull
  public final TextView tvLevel;

  @NonNull
  public final TextView tvLoadingText;

  @NonNull
  public final TextView tvMp;

  @NonNull
  public final TextView tvTargetHp;

  @NonNull
  public final TextView tvTargetName;

  @NonNull
  public final View viewExpBar;

  @NonNull
  public final View viewHpBar;

  @NonNull
  public final View viewMpBar;

  @NonNull
  public final View viewTargetHpBar;

  private ActivityGameBinding(@NonNull FrameLayout rootView, @NonNull ImageView btnAttack,
      @NonNull ImageView btnInventory, @NonNull ImageButton btnSendChat,
      @NonNull EditText etChatInput, @NonNull FrameLayout frameExp, @NonNull FrameLayout frameHp,
      @NonNull FrameLayout frameMp, @NonNull FrameLayout frameTargetHp,
      @NonNull FrameLayout glContainer, @NonNull ImageView ivLoadingBg,
      @NonNull FrameLayout layoutLoading, @NonNull LinearLayout layoutPlayerBars,
      @NonNull LinearLayout layoutTarget, @NonNull ProgressBar pbLoading,
      @NonNull ScrollView svChat, @NonNull TextView tvChat, @NonNull TextView tvExp,
      @NonNull TextView tvHp, @NonNull TextView tvLevel, @NonNull TextView tvLoadingText,
      @NonNull TextView tvMp, @NonNull TextView tvTargetHp, @NonNull TextView tvTargetName,
      @NonNull View viewExpBar, @NonNull View viewHpBar, @NonNull View viewMpBar,
      @NonNull View viewTargetHpBar) {
    this.rootView = rootView;
    this.btnAttack = btnAttack;
    this.btnInventory = btnInventory;
    this.btnSendChat = btnSendChat;
    this.etChatInput = etChatInput;
    this.frameExp = frameExp;
    this.frameHp = frameHp;
    this.frameMp = frameMp;
    this.frameTargetHp = frameTargetHp;
    this.glContainer = glContainer;
    this.ivLoadingBg = ivLoadingBg;
    this.layoutLoading = layoutLoading;
    this.layoutPlayerBars = layoutPlayerBars;
    this.layoutTarget = layoutTarget;
    this.pbLoading = pbLoading;
    this.svChat = svChat;
    this.tvChat = tvChat;
    this.tvExp = tvExp;
    this.tvHp = tvHp;
    this.tvLevel = tvLevel;
    this.tvLoadingText = tvLoadingText;
    this.tvMp = tvMp;
    this.tvTargetHp = tvTargetHp;
    this.tvTargetName = tvTargetName;
    this.viewExpBar = viewExpBar;
    this.viewHpBar = viewHpBar;
    this.viewMpBar = viewMpBar;
    this.viewTargetHpBar = viewTargetHpBar;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    // Gives back the outer view of the tree, not one of the looked-up children; this is the view a
    // caller places on screen.
    return rootView;
  }

  @NonNull
  public static ActivityGameBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent and no attaching, so the new tree stays detached and gets no layout params
    // from a container; the caller must place getRoot somewhere itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityGameBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attaching off, even when the caller asked to attach, so the inflater
    // returns the layout's own root rather than the parent; the parent is still passed so its
    // layout params are applied to that root.
    View root = inflater.inflate(R.layout.activity_game, parent, false);
    if (attachToParent) {
      // With attachToParent true, parent must be non-null or this call throws
      // NullPointerException.
      parent.addView(root);
    }
    // Runs after the root has been added to parent, so if a view is missing the exception is
    // thrown with the root already attached.
    return bind(root);
  }

  @NonNull
  public static ActivityGameBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view id, reported if that view is missing.
    int id;
    // Each lookup failure breaks out of this block to the throw below, so reaching the return
    // means every view was found. The lookups run in a fixed order and only the first absent id is
    // reported: if tvHp and tvMp were both absent, id would still hold R.id.tvHp when the break
    // fires, and the message would name tvHp.
    missingId: {
      id = R.id.btnAttack;
      // Searches the descendants of rootView by id; the generic result is cast to the declared
      // type on assignment, so a view of a different class carrying this id fails with
      // ClassCastException instead of the missing-view message.
      ImageView btnAttack = ViewBindings.findChildViewById(rootView, id);
      if (btnAttack == null) {
        break missingId;
      }

      id = R.id.btnInventory;
      ImageView btnInventory = ViewBindings.findChildViewById(rootView, id);
      if (btnInventory == null) {
        break missingId;
      }

      id = R.id.btnSendChat;
      ImageButton btnSendChat = ViewBindings.findChildViewById(rootView, id);
      if (btnSendChat == null) {
        break missingId;
      }

      id = R.id.etChatInput;
      EditText etChatInput = ViewBindings.findChildViewById(rootView, id);
      if (etChatInput == null) {
        break missingId;
      }

      id = R.id.frameExp;
      FrameLayout frameExp = ViewBindings.findChildViewById(rootView, id);
      if (frameExp == null) {
        break missingId;
      }

      id = R.id.frameHp;
      FrameLayout frameHp = ViewBindings.findChildViewById(rootView, id);
      if (frameHp == null) {
        break missingId;
      }

      id = R.id.frameMp;
      FrameLayout frameMp = ViewBindings.findChildViewById(rootView, id);
      if (frameMp == null) {
        break missingId;
      }

      id = R.id.frameTargetHp;
      FrameLayout frameTargetHp = ViewBindings.findChildViewById(rootView, id);
      if (frameTargetHp == null) {
        break missingId;
      }

      id = R.id.glContainer;
      FrameLayout glContainer = ViewBindings.findChildViewById(rootView, id);
      if (glContainer == null) {
        break missingId;
      }

      id = R.id.ivLoadingBg;
      ImageView ivLoadingBg = ViewBindings.findChildViewById(rootView, id);
      if (ivLoadingBg == null) {
        break missingId;
      }

      id = R.id.layoutLoading;
      FrameLayout layoutLoading = ViewBindings.findChildViewById(rootView, id);
      if (layoutLoading == null) {
        break missingId;
      }

      id = R.id.layoutPlayerBars;
      LinearLayout layoutPlayerBars = ViewBindings.findChildViewById(rootView, id);
      if (layoutPlayerBars == null) {
        break missingId;
      }

      id = R.id.layoutTarget;
      LinearLayout layoutTarget = ViewBindings.findChildViewById(rootView, id);
      if (layoutTarget == null) {
        break missingId;
      }

      id = R.id.pbLoading;
      ProgressBar pbLoading = ViewBindings.findChildViewById(rootView, id);
      if (pbLoading == null) {
        break missingId;
      }

      id = R.id.svChat;
      ScrollView svChat = ViewBindings.findChildViewById(rootView, id);
      if (svChat == null) {
        break missingId;
      }

      id = R.id.tvChat;
      TextView tvChat = ViewBindings.findChildViewById(rootView, id);
      if (tvChat == null) {
        break missingId;
      }

      id = R.id.tvExp;
      TextView tvExp = ViewBindings.findChildViewById(rootView, id);
      if (tvExp == null) {
        break missingId;
      }

      id = R.id.tvHp;
      TextView tvHp = ViewBindings.findChildViewById(rootView, id);
      if (tvHp == null) {
        break missingId;
      }

      id = R.id.tvLevel;
      TextView tvLevel = ViewBindings.findChildViewById(rootView, id);
      if (tvLevel == null) {
        break missingId;
      }

      id = R.id.tvLoadingText;
      TextView tvLoadingText = ViewBindings.findChildViewById(rootView, id);
      if (tvLoadingText == null) {
        break missingId;
      }

      id = R.id.tvMp;
      TextView tvMp = ViewBindings.findChildViewById(rootView, id);
      if (tvMp == null) {
        break missingId;
      }

      id = R.id.tvTargetHp;
      TextView tvTargetHp = ViewBindings.findChildViewById(rootView, id);
      if (tvTargetHp == null) {
        break missingId;
      }

      id = R.id.tvTargetName;
      TextView tvTargetName = ViewBindings.findChildViewById(rootView, id);
      if (tvTargetName == null) {
        break missingId;
      }

      id = R.id.viewExpBar;
      View viewExpBar = ViewBindings.findChildViewById(rootView, id);
      if (viewExpBar == null) {
        break missingId;
      }

      id = R.id.viewHpBar;
      View viewHpBar = ViewBindings.findChildViewById(rootView, id);
      if (viewHpBar == null) {
        break missingId;
      }

      id = R.id.viewMpBar;
      View viewMpBar = ViewBindings.findChildViewById(rootView, id);
      if (viewMpBar == null) {
        break missingId;
      }

      id = R.id.viewTargetHpBar;
      View viewTargetHpBar = ViewBindings.findChildViewById(rootView, id);
      if (viewTargetHpBar == null) {
        break missingId;
      }

      // The FrameLayout cast happens only after all lookups succeed; a root of another type throws
      // ClassCastException here.
      return new ActivityGameBinding((FrameLayout) rootView, btnAttack, btnInventory, btnSendChat,
          etChatInput, frameExp, frameHp, frameMp, frameTargetHp, glContainer, ivLoadingBg,
          layoutLoading, layoutPlayerBars, layoutTarget, pbLoading, svChat, tvChat, tvExp, tvHp,
          tvLevel, tvLoadingText, tvMp, tvTargetHp, tvTargetName, viewExpBar, viewHpBar, viewMpBar,
          viewTargetHpBar);
    }
    // Turns the numeric id into its resource name so the message names the absent view instead of
    // an opaque number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
