/*
 * Gives every UI block its id and default click behaviour, and walks view trees to find blocks.
 * The static set of registered block classes is read by several methods: setBaseAttributes
 * attaches a click listener only to clickable blocks whose exact class is not in the set, and
 * findParent stops only at an ancestor whose exact class is in it. When such a listener fires, the
 * block's own handleOnClickUiBlock runs first and MessageHelper is used only if that returns
 * false. The other helpers search a view's ancestors or descendants for a given block type, attach
 * an activity's BlockManager, or start a property animation.
 */
package com.alradex.android.block.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.alradex.android.AlradexLog;
import com.alradex.android.R;
import com.alradex.android.app.AlradexBaseActivity;
import com.alradex.android.block.BlockManager;
import com.alradex.android.message.MessageHelper;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class UiBlockHelper {

  /**
   * Membership is tested with getClass(), so a subclass of a listed type does not count as
   * registered.
   */
  private static final Set<Type> blockClasses = new HashSet<>();

  static {
    blockClasses.add(RootBlock.class);
    blockClasses.add(FragmentRootBlock.class);
    blockClasses.add(PlaygroundBlock.class);
    blockClasses.add(FrameBlock.class);
    blockClasses.add(ArrayBlock.class);
    blockClasses.add(SpinnerBlock.class);
    blockClasses.add(ScrollBlock.class);
    blockClasses.add(WebBlock.class);
    blockClasses.add(WebMapBlock.class);
    blockClasses.add(WebVideoBlock.class);
    blockClasses.add(RecyclerBlock.class);
    blockClasses.add(MapListBlock.class);
    blockClasses.add(VerticalTextListBlock.class);
    blockClasses.add(SwipeRefreshBlock.class);
    blockClasses.add(ImageGalleryBlock.class);
  }

  public static String setBaseAttributes(@NonNull Context context, @NonNull UiBlock block,
      @NonNull AttributeSet attrs, int defStyleAttr) {
    TypedArray a = context.getTheme().obtainStyledAttributes(
        attrs, R.styleable.UiBlock, defStyleAttr, 0);

    String blockId = a.getString(R.styleable.UiBlock_block_id);
    // An explicit block_id attribute wins; a missing or empty one falls back to a generated id.
    if (TextUtils.isEmpty(blockId)) {
      blockId = generateUiBlockId();
    }

    // Registered block classes get no listener here.
    if (block.getView().isClickable() && isUnregisteredBlock(block)) {
      block.getView().setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (AlradexLog.DEBUG) {
            AlradexLog.d(block.toString());
          }

          if (block.handleOnClickUiBlock()) {
            return;
          }

          MessageHelper.sendMessage(block);
        }
      });
    }

    a.recycle();
    return blockId;
  }

  /**
   * Shared by every block in the process; incrementAndGet keeps ids distinct when called from
   * several threads.
   */
  private static AtomicInteger idCounter = new AtomicInteger();

  public static String generateUiBlockId() {
    // The counter is printed in decimal after the prefix, so the first id is t_u0x1 and the tenth
    // is t_u0x10.
    return String.format(Locale.getDefault(), "t_u0x%d", idCounter.incrementAndGet());
  }

  private static boolean isUnregisteredBlock(UiBlock block) {
    return !blockClasses.contains(block.getClass());
  }

  public static boolean setAdapter(@NonNull UiBlockGroup block, @NonNull BaseListAdapter adapter) {
    boolean result = false;

    // A block that does not support lists is left untouched and false is returned.
    if (block.isListSupportedBlock()) {
      block.setListBlockAdapter(adapter);
      adapter.notifyItemChanged();
      result = true;
    }
    return result;
  }

  /**
   * Returns null rather than an empty list when the block is not a ViewGroup. Only direct children
   * are visited. A child that is a ListBlockContainer with a non-null list block is replaced by
   * that list block's view.
   */
  public static List<UiBlock> getSubBlockList(@NonNull UiBlock uiBlock) {
    List<UiBlock> uiBlockList = null;

    if (uiBlock instanceof ViewGroup) {
      uiBlockList = new ArrayList<>();
      ViewGroup vg = (ViewGroup) uiBlock;
      for (int i = 0; i < vg.getChildCount(); ++i) {
        View v = vg.getChildAt(i);
        if (v instanceof UiBlock) {
          if (v instanceof ListBlockContainer) {
            UiBlock listBlock = ((ListBlockContainer) v).getListBlock();
            if (listBlock != null) {
              v = listBlock.getView();
            }
          }
          uiBlockList.add((UiBlock) v);
        }
      }
    }

    return uiBlockList;
  }

  public static void updateScreenElements(@NonNull UiBlock block) {
  }

  @Nullable
  public static UiBlock findParent(@NonNull View view) {
    View parent = view;
    // The search starts at the parent, so the view itself is never returned. Checking instanceof
    // View stops at the top of the hierarchy, whose parent is not a View.
    while (parent.getParent() instanceof View && (parent = (View) parent.getParent()) != null) {
      Class clz = parent.getClass();
      if (blockClasses.contains(clz)) {
        return (UiBlock) parent;
      }
    }
    return null;
  }

  /**
   * Depth-first, pre-order search that includes the view itself. The class must match exactly, so
   * subclasses of clz are skipped. The result is cast unchecked to T.
   */
  public static <T> T findFirstUiBlock(@Nullable View view, @NonNull Class<? extends UiBlock> clz) {
    if (view == null)
      return null;

    T b = null;
    if (view.getClass().equals(clz))
      b = (T) view;
    else if (view instanceof ViewGroup) {
      ViewGroup vg = (ViewGroup) view;
      for (int i = 0; i < vg.getChildCount(); ++i) {
        if ((b = findFirstUiBlock(vg.getChildAt(i), clz)) != null)
          break;
      }
    }
    return b;
  }

  @Nullable
  public static PlaygroundBlock getPlaygroundBlock(@NonNull UiBlock uiBlock) {
    View parent = uiBlock.getView();
    while (parent.getParent() instanceof View && (parent = (View) parent.getParent()) != null) {
      // Uses instanceof, so unlike findParent a subclass of PlaygroundBlock also matches.
      if (parent instanceof PlaygroundBlock)
        return (PlaygroundBlock) parent;
    }
    return null;
  }

  public static void setBlockManager(@NonNull UiBlock uiBlock, @NonNull AlradexBaseActivity activity) {
    BlockManager blockManager = BlockManager.find(activity);
    // If the activity has no BlockManager, the block keeps its current one.
    if (blockManager != null) {
      uiBlock.setBlockManager(blockManager);
    }
  }

  public static UiBlockPropertyAnimator animate(UiBlock uiblock) {
    return new UiBlockPropertyAnimator(uiblock);
  }
}
