/*
 * A profile row view that inflates one layout holding a title, two icons, text content, an input
 * field, a counter and a divider, and shows a subset chosen by the view mode. In MODE_INFO it can
 * switch between showing content as text and as an editable input. While editing, it watches the
 * input to recolour the title and to swap the title icon between empty and filled looks. The last
 * content set is kept in a field and copied into whichever view is active when the mode flips;
 * getValue returns that field, while getValueInEditMode reads the input. A builder sets every part
 * and assigns sequential ids.
 */
package com.alradex.android.service.profile;

import android.content.Context;
import android.support.annotation.IntRange;
import android.support.design.widget.TextInputEditText;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alradex.android.R;
import com.alradex.android.constants.ProfileConstants;

import java.util.concurrent.atomic.AtomicInteger;

public class DefaultProfileElementView extends FrameLayout implements TextWatcher {

  public interface OnSelectListener {
    void onSelect(DefaultProfileElementView view);
  }

  private ImageView titleIconView;
  private ImageView contentIconView;
  private TextView titleView;
  private TextView contentView;
  private TextView counterView;
  private TextInputEditText contentInputView;
  private View dividerView;
  private OnSelectListener selectListener;
  private String content;

  public static final int MODE_ACTIVITY = 0;  // 沒有title，有counter
  public static final int MODE_COMMERCE = 1;  // 有icon，沒有title
  public static final int MODE_INFO = 2;  // 有title，沒有icon

  /**
   * Starts at 0, but visibilities change only when setViewMode is called.
   */
  private int viewMode = 0;

  /**
   * Unknown modes store the value and change no visibility. This must run after initialize,
   * because it touches the inflated children, and before setEditMode, which acts only in
   * MODE_INFO.
   */
  public void setViewMode(int mode) {
    this.viewMode = mode;
    switch (viewMode) {
      case MODE_ACTIVITY: {
        counterView.setVisibility(VISIBLE);
        contentView.setVisibility(VISIBLE);
        contentIconView.setVisibility(VISIBLE);
        titleIconView.setVisibility(GONE);
        titleView.setVisibility(GONE);
        break;
      }
      case MODE_COMMERCE: {
        counterView.setVisibility(GONE);
        contentView.setVisibility(VISIBLE);
        contentIconView.setVisibility(VISIBLE);
        titleIconView.setVisibility(GONE);
        titleView.setVisibility(GONE);
        break;
      }
      case MODE_INFO: {
        counterView.setVisibility(GONE);
        contentView.setVisibility(VISIBLE);
        contentIconView.setVisibility(GONE);
        titleIconView.setVisibility(GONE);
        titleView.setVisibility(VISIBLE);
        break;
      }
      default:
        break;
    }
  }

  public DefaultProfileElementView(Context context) {
    this(context, null);
  }

  public DefaultProfileElementView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public DefaultProfileElementView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    // In the layout editor preview, inflation is skipped, so all child fields stay null and any
    // setter would fail with a NullPointerException.
    if (!isInEditMode()) {
      initialize(context);
    }
  }

  /**
   * Inflates into this view with attach set to true, then caches the children.
   */
  protected void initialize(Context context) {
    LayoutInflater.from(context)
        .inflate(R.layout.profile_fragment_item_layout, this, true);
    titleIconView = findViewById(R.id.title_icon);
    contentIconView = findViewById(R.id.content_icon);
    titleView = findViewById(R.id.title);
    contentView = findViewById(R.id.content);
    counterView = findViewById(R.id.counter);
    contentInputView = findViewById(R.id.input);
    contentInputView.setVisibility(GONE); // hide at first.
    dividerView = findViewById(R.id.divider);
  }

  private boolean editing;

  /**
   * Returns the live input text only while editing, and null otherwise, so callers must handle
   * null.
   */
  public String getValueInEditMode() {
    return editing ? contentInputView.getText().toString() : null;
  }

  /**
   * Acts only in MODE_INFO and only on a real change, so repeated calls never add the text watcher
   * twice. Entering copies content into the input and starts watching it. Leaving hides the input,
   * restores the stored content rather than the typed text, and stops watching. The title icon is
   * made visible in both branches, so it stays shown after the first switch.
   */
  public void setEditMode(boolean editing) {
    if (viewMode == MODE_INFO && this.editing != editing) {
      this.editing = editing;
      if (editing) {
        titleIconView.setVisibility(VISIBLE);
        contentView.setVisibility(GONE);
        contentInputView.setVisibility(VISIBLE);
        contentInputView.setText(content);
        contentInputView.addTextChangedListener(this);
        // Called directly because the setText above ran before the watcher was added, so
        // afterTextChanged did not fire for it.
        updateTitleAppearance();
      } else {
        titleIconView.setVisibility(VISIBLE);
        contentView.setVisibility(VISIBLE);
        contentView.setText(content);
        contentInputView.setVisibility(GONE);
        contentInputView.removeTextChangedListener(this);
      }
    }
  }

  /**
   * Empty input gets the gray icon and the empty-title colour; any text gets the black icon and
   * the normal colour.
   */
  private void updateTitleAppearance() {
    boolean isEmpty = TextUtils.isEmpty(contentInputView.getText());
    titleIconView.setImageResource(isEmpty ? R.drawable.ic_profile_modify_gray : R.drawable.ic_profile_modify_black);
    titleView.setTextColor(
        ResourcesCompat.getColor(getResources(), isEmpty ? R.color.profileTitleEmpty : R.color.profileTitle, null)
    );
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {

  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {

  }

  /**
   * Fires after each edit while the watcher is attached, keeping the title look in step with
   * whether the input is empty.
   */
  @Override
  public void afterTextChanged(Editable editable) {
    updateTitleAppearance();
  }

  /**
   * The IntRange annotations are lint hints only; nothing at runtime enforces that range.
   */
  private int fieldType = ProfileConstants.ProfileFieldType.UNDEFINED;

  @IntRange(from = 0, to = 0x0104)
  public int getFieldType() {
    return fieldType;
  }

  public void setFieldType(@IntRange(from = 0, to = 0x0104) int type) {
    this.fieldType = type;
  }

  /**
   * Wraps the listener in a click listener on the whole row, and passing null removes it. The
   * handler reads the field at click time.
   */
  public void setOnSelectListener(OnSelectListener listener) {
    selectListener = listener;
    if (selectListener != null) {
      setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          selectListener.onSelect((DefaultProfileElementView) v);
        }
      });
    } else {
      setOnClickListener(null);
    }
  }

  public void setTitleIcon(int resId) {
    this.titleIconView.setImageResource(resId);
  }

  public void setContentIcon(int resId) {
    this.contentIconView.setImageResource(resId);
  }

  public void setTitle(int resId) {
    this.titleView.setText(resId);
  }

  public void setTitle(String title) {
    this.titleView.setText(title);
  }

  /**
   * Stores the value and writes it to whichever view is current, so setting content while editing
   * replaces the user's typed text.
   */
  public void setContent(String content) {
    this.content = content;
    if (editing) {
      this.contentInputView.setText(this.content);
    } else {
      this.contentView.setText(this.content);
    }
  }

  public String getValue() {
    return content;
  }

  /**
   * Resolves the string resource, then follows the same path as the string overload.
   */
  public void setContent(int resId) {
    this.setContent(getContext().getString(resId));
  }

  public void setCounter(int count) {
    this.counterView.setText(String.valueOf(count));
  }

  /**
   * ORs the flags into the existing input type instead of replacing it, so flags build up across
   * calls. For example, TYPE_CLASS_TEXT (1) combined with TYPE_TEXT_FLAG_MULTI_LINE (0x20000)
   * gives 0x20001, and passing 0 changes nothing.
   */
  public void setContentInputType(int inputType) {
    this.contentInputView.setInputType(contentInputView.getInputType() | inputType);
  }

  /**
   * More than one line turns on the multi-line flag and the scroll container. One line or fewer
   * clears just that flag bit and leaves the other input-type bits as they are.
   */
  public void setContentInputMaxLines(int lines) {
    this.contentInputView.setMaxLines(lines);
    if (lines > 1) {
      contentInputView.setScrollContainer(true);
      setContentInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    } else {
      contentInputView.setScrollContainer(false);
      contentInputView.setInputType(contentInputView.getInputType() & ~InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    }
  }

  public void setDividerVisible(boolean visible) {
    // INVISIBLE rather than GONE keeps the divider's space in the layout.
    dividerView.setVisibility(visible ? VISIBLE : INVISIBLE);
  }

  public static class Builder implements com.alradex.android.Builder<DefaultProfileElementView> {

    /**
     * Static, so ids run 1, 2, 3 and onward across every view this builder class creates in the
     * process.
     */
    private static AtomicInteger idGenerator = new AtomicInteger();

    private final Context context;

    public Builder(Context context) {
      this.context = context;
      // Other fields keep Java defaults: zero resource ids, null strings, count 0, view mode 0
      // (MODE_ACTIVITY) and edit mode off.
      firstFlag = false;
      fieldType = ProfileConstants.ProfileFieldType.UNDEFINED;
    }

    private int fieldType;

    public Builder fieldType(int fieldType) {
      this.fieldType = fieldType;
      return this;
    }

    private String title;

    public Builder title(String title) {
      this.title = title;
      return this;
    }

    private int titleResId;

    public Builder title(int resId) {
      this.titleResId = resId;
      return this;
    }

    private String content;

    public Builder content(String content) {
      this.content = content;
      return this;
    }

    private int contentResId;

    public Builder content(int resId) {
      this.contentResId = resId;
      return this;
    }

    private int count;

    public Builder count(int count) {
      this.count = count;
      return this;
    }

    private int titleIconResId;

    public Builder titleIcon(int resId) {
      this.titleIconResId = resId;
      return this;
    }

    private int contentIconResId;

    public Builder contentIcon(int resId) {
      this.contentIconResId = resId;
      return this;
    }

    private int contentInputType;

    public Builder contentInputType(int inputType) {
      this.contentInputType = inputType;
      return this;
    }

    private boolean firstFlag;

    public Builder first(boolean first) {
      firstFlag = first;
      return this;
    }

    private int viewMode;

    public Builder viewMode(int mode) {
      viewMode = mode;
      return this;
    }

    private boolean editMode;

    public Builder editMode(boolean editing) {
      editMode = editing;
      return this;
    }

    private OnSelectListener listener;

    public Builder listener(OnSelectListener listener) {
      this.listener = listener;
      return this;
    }

    @Override
    public DefaultProfileElementView build() {
      DefaultProfileElementView view = new DefaultProfileElementView(context);
      view.setId(idGenerator.incrementAndGet());
      view.setFieldType(fieldType);

      // A positive resource id wins over the plain string. With neither set, null is passed as the
      // title.
      if (titleResId > 0) {
        view.setTitle(titleResId);
      } else {
        view.setTitle(title);
      }

      if (contentResId > 0) {
        view.setContent(contentResId);
      } else {
        view.setContent(content);
      }
      view.setCounter(count);
      // The default of 0 leaves the inflated input type unchanged, since it is ORed in.
      view.setContentInputType(contentInputType);

      view.setTitleIcon(titleIconResId);
      view.setContentIcon(contentIconResId);
      view.setOnSelectListener(listener);
      view.setDividerVisible(!firstFlag);

      // View mode must come before edit mode, because setEditMode only acts in MODE_INFO;
      // reversing them would leave an info row out of edit mode.
      view.setViewMode(viewMode);
      view.setEditMode(editMode);
      return view;
    }
  }
}
