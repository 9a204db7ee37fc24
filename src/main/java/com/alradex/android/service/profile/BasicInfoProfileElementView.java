/*
 * A profile row for basic-info fields that refuses edit mode for fields ProfileUtils marks
 * non-editable, and a builder that derives the row's title, display value, input type and max
 * lines from a field name. The builder resolves the name to a field type once, then applies every
 * setting from it. It sets MODE_INFO before edit mode, because the parent only honours edit mode
 * in that view mode.
 */
package com.alradex.android.service.profile;

import android.content.Context;

import com.alradex.android.AlradexLog;
import com.alradex.android.util.ProfileUtils;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Basic profile fields that are not editable ignore edit mode.
 */
public class BasicInfoProfileElementView extends DefaultProfileElementView {

  public BasicInfoProfileElementView(Context context) {
    super(context);
  }

  @Override
  public void setEditMode(boolean editing) {
    // Non-editable fields stay in display mode; the request is only logged in debug builds.
    if (!ProfileUtils.editable(getFieldType())) {
      if (AlradexLog.DEBUG) { // just log
        AlradexLog.d("edit mode is not supported for %s",
            ProfileUtils.getTitleForField(getContext(), getFieldType()));
      }
    } else {
      super.setEditMode(editing);
    }
  }

  public static class Builder implements com.alradex.android.Builder<BasicInfoProfileElementView> {

    /**
     * Shared by all builders of this class, so each built view gets a distinct increasing id. It
     * is a separate counter from the parent builder's, so ids can coincide across the two classes.
     */
    private static AtomicInteger idGenerator = new AtomicInteger();

    private final Context context;
    private final String fieldName, fieldValue;

    public Builder(Context context, String fieldName, String fieldValue) {
      this.context = context;
      this.fieldName = fieldName;
      this.fieldValue = fieldValue;
    }

    private boolean firstFlag = false;

    public Builder first(boolean value) {
      firstFlag = value;
      return this;
    }

    private boolean editModeFlag = false;

    public Builder editMode(boolean editing) {
      editModeFlag = editing;
      return this;
    }

    @Override
    public BasicInfoProfileElementView build() {
      int fieldType = ProfileUtils.getFieldType(fieldName);

      BasicInfoProfileElementView view = new BasicInfoProfileElementView(context);
      // Set the field type before anything else, since setEditMode reads it through getFieldType.
      view.setId(idGenerator.incrementAndGet());
      view.setFieldType(fieldType);

      view.setTitle(ProfileUtils.getTitleForField(context, fieldType));
      view.setContent(ProfileUtils.getHumanReadableValue(fieldType, fieldValue));
      view.setContentInputType(ProfileUtils.getInputTypeForField(fieldType));
      view.setContentInputMaxLines(ProfileUtils.getMaxLinesForField(fieldType));

      view.setOnSelectListener(selectListener);
      // The first row hides its divider.
      view.setDividerVisible(!firstFlag);
      view.setViewMode(MODE_INFO);
      view.setEditMode(editModeFlag);
      return view;
    }

    private OnSelectListener selectListener;

    public Builder listener(OnSelectListener listener) {
      selectListener = listener;
      return this;
    }
  }
}
