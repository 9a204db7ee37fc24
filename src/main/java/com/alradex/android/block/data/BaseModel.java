/*
 * Defines the abstract item model that data blocks hold and that helpers such as DataBlockHelper
 * read. Subclasses supply three text slots, an icon and a title resource. By default the title,
 * subtitle, description and searchable text are routed through those slots. Public fields of the
 * concrete subclass are read by reflection, either all at once into a map or one by name, so
 * filtering and sharing code can look values up by field name. The owning data block is attached
 * through setDataBlock and read back through getDataBlock.
 */
package com.alradex.android.block.data;

import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.alradex.android.AlradexLog;
import com.alradex.android.util.Utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * Provides a way to implement a model class.
 *
 */
public abstract class BaseModel implements Parcelable {

    /**
     * Stays null until setDataBlock is called, even though getDataBlock is marked non-null.
     */
    private DataBlock dataBlock;

    public void setDataBlock(@NonNull DataBlock dataBlock) {
        this.dataBlock = dataBlock;
    }

    @NonNull
    public final DataBlock getDataBlock() {
        return dataBlock;
    }

    public abstract String getTitleResId();

    public abstract String getText1();

    public abstract String getText2();

    public abstract String getText3();

    public abstract String getIconUrl();

    public abstract String getIconResId();

    /**
     * Returns -1 unless a subclass overrides it; getItemHeight follows the same default.
     */
    public int getItemWidth() {
        return -1;
    }

    public int getItemHeight() {
        return -1;
    }

    public String getTitle() {
        return getText1();
    }

    public String getSubTitle() {
        return getText2();
    }

    public String getDescription() {
        return getText3();
    }

    /**
     * Defaults to the title, which in turn defaults to getText1, so DataBlockHelper.filter
     * searches text1 unless a subclass overrides either method.
     */
    public String getSearchableText() {
        return getTitle();
    }

    @NonNull
    public final Map<String, Object> getFieldMap() {
        Map<String, Object> fieldMap = new HashMap<>();
        // getDeclaredFields covers only fields declared on the runtime class itself, so public
        // fields declared in a superclass are left out; non-public fields are skipped by the
        // modifier check.
        for (Field field : getClass().getDeclaredFields()) {
            int modifiers = field.getModifiers();
            if (Modifier.isPublic(modifiers)) {
                try {
                    Object value = field.get(this);
                    String fieldName = field.getName();
                    fieldMap.put(fieldName, value);
                } catch (IllegalAccessException e) {
                    // A failed read is logged and that field is simply missing from the map; the
                    // rest of the map is still built.
                    AlradexLog.e(e, "failed to get a member (%s)", field);
                }
            }
        }
        return fieldMap;
    }

    /**
     * Uses getField, which also finds inherited public fields. Returns null when the name is
     * empty, no public field has that name, or it cannot be read, so a field that holds null
     * cannot be told apart from a miss.
     */
    public Object get(String fieldName) {
        Object value = null;
        if (!TextUtils.isEmpty(fieldName)) {
            Class clazz = getClass();

            try {
                Field field = clazz.getField(fieldName);
                value = field.get(this);
            } catch (NoSuchFieldException e) {
                AlradexLog.d("cannot find the field %s (%s).", fieldName, e.getLocalizedMessage());
            } catch (IllegalAccessException e) {
                AlradexLog.d("field %s is not accessible (%s).", fieldName, e.getLocalizedMessage());
            }
        }
        return value;
    }

    @Override
    public String toString() {
        // Each text is passed through Utils.ellipsize with a limit of 20 to keep the string short.
        return getClass().getName() + " <mIconUrl=" + getIconUrl() + ", mTitle="
                + Utils.ellipsize(getTitle(), 20) + ", mSubTitle=" + Utils.ellipsize(getSubTitle(), 20)
                + ", mDescription=" + Utils.ellipsize(getDescription(), 20) + ">";
    }
}
