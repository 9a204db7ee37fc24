/*
 * Builds display widgets and edit widgets for data item fields by switching on the field type, and
 * lays out an ordinary display widget inside a RelativeLayout. For most types, createDataItemField
 * first runs the private isValidFieldValue check, so an empty, malformed or wrongly shaped value
 * yields null instead of a widget; the two header image types skip that check. createEditableField
 * does no validation, so an empty value still gets an editor. setPaddingForOrdinaryField works on
 * a widget that already exists. It derives the widget's BELOW anchor and its padding from the
 * deploy mode, the anchor view id and the field's type, in that order.
 */
package com.alradex.android.block.data.dataitem;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.webkit.URLUtil;
import android.widget.RelativeLayout;

import com.alradex.android.AlradexLog;
import com.alradex.android.R;
import com.alradex.android.app.AlradexBaseActivity;
import com.alradex.android.block.data.DataItemFieldInfo;
import com.alradex.android.block.data.dataitem.audio.AudioDataItemEditField;
import com.alradex.android.block.data.dataitem.audio.AudioDataItemField;
import com.alradex.android.block.data.dataitem.barcode.BarcodeDataItemEditField;
import com.alradex.android.block.data.dataitem.barcode.BarcodeDataItemField;
import com.alradex.android.block.data.dataitem.call.CallDataItemEditField;
import com.alradex.android.block.data.dataitem.call.CallDataItemField;
import com.alradex.android.block.data.dataitem.comment.CommentDataItemField;
import com.alradex.android.block.data.dataitem.commerce.CommerceDataItemField;
import com.alradex.android.block.data.dataitem.common.AuthorDataItemField;
import com.alradex.android.block.data.dataitem.common.CreatedDateDataItemField;
import com.alradex.android.block.data.dataitem.common.OptionsDataItemField;
import com.alradex.android.block.data.dataitem.date.DateDataItemEditField;
import com.alradex.android.block.data.dataitem.date.DateDataItemField;
import com.alradex.android.block.data.dataitem.html.HtmlDataItemEditField;
import com.alradex.android.block.data.dataitem.html.HtmlDataItemField;
import com.alradex.android.block.data.dataitem.image.ImageDataItemEditField;
import com.alradex.android.block.data.dataitem.image.ImageDataItemField;
import com.alradex.android.block.data.dataitem.image.ImageListDataItemEditField;
import com.alradex.android.block.data.dataitem.image.ImageListDataItemField;
import com.alradex.android.block.data.dataitem.map.AddressDataItemEditField;
import com.alradex.android.block.data.dataitem.map.LocationDataItemEditField;
import com.alradex.android.block.data.dataitem.map.MapDataItemField;
import com.alradex.android.block.data.dataitem.number.NumberDataItemEditField;
import com.alradex.android.block.data.dataitem.rating.RatingDataItemField;
import com.alradex.android.block.data.dataitem.text.TextDataItemEditField;
import com.alradex.android.block.data.dataitem.text.TextDataItemField;
import com.alradex.android.block.data.dataitem.text.TextSubTitleDataItemField;
import com.alradex.android.block.data.dataitem.text.TextTitleDataItemField;
import com.alradex.android.block.data.dataitem.video.VideoUrlDataItemEditField;
import com.alradex.android.block.data.dataitem.video.VideoUrlDataItemField;
import com.alradex.android.constants.DataBlockConstants;
import com.alradex.android.service.call.CallData;
import com.alradex.android.service.call.CallOptions;
import com.alradex.android.util.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class for {@link DataItemField}.
 */
public final class DataItemFieldHelper {

    /**
     * Every member is static; the private constructor keeps the class from being instantiated.
     */
    private DataItemFieldHelper() { }

    /**
     * Set padding on the view of the data item field to be deployed.
     *
     * @param context        Context
     * @param field          The data item field to be deployed.
     * @param deployMode     one of the values defined in
     *                       {@link DataItemFieldDeployer.Deployment}.
     * @param anchorId       anchor id for dynamic layouting.
     */
    public static void setPaddingForOrdinaryField(@NonNull Context context,
                                                  @NonNull DataItemField<DataItemFieldInfo> field,
                                                  int deployMode,
                                                  int anchorId) {
        // These params replace any layout params the view already had. The BELOW rules added
        // further down change this same object after it has been set on the view.
        RelativeLayout.LayoutParams layoutParams
            = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                              RelativeLayout.LayoutParams.WRAP_CONTENT);
        field.getView().setLayoutParams(layoutParams);

        // The four base paddings are read in pixels from dimension resources. The mode switch and
        // the field-type checks below may double them, replace them or zero them.
        int paddingStart = context.getResources()
                .getDimensionPixelSize(R.dimen.dataItemMarginStart);
        int paddingTop = context.getResources()
                .getDimensionPixelSize(R.dimen.dataItemMarginTop);
        int paddingEnd = context.getResources()
                .getDimensionPixelSize(R.dimen.dataItemMarginEnd);
        int paddingBottom = context.getResources()
                .getDimensionPixelSize(R.dimen.dataItemMarginBottom);
        switch (deployMode) {
            case DataItemFieldDeployer.Deployment.PLAIN:
            case DataItemFieldDeployer.Deployment.ARTICLE:
                // A positive id names a real anchor view. Anchoring to the header group is handled
                // the same way as having no anchor here: no BELOW rule is added, and the header
                // padding path is used instead.
                if (anchorId > 0 && anchorId != R.id.data_item_header_group) {
                    layoutParams.addRule(RelativeLayout.BELOW, anchorId);
                    if (anchorId == R.id.data_item_title) {
                        // A field directly under the title gets double the base top padding; for
                        // example, a base of 8 px becomes 16 px.
                        paddingTop *= 2;
                    }
                } else {
                    // The top padding is replaced, not added to. For example, a header margin of
                    // 16 plus an action bar of 56 gives 72, and a status bar of 24 in an
                    // AlradexBaseActivity raises it to 96.
                    paddingTop = context.getResources()
                            .getDimensionPixelSize(R.dimen.dataItemCreatedDateMarginTopHeader)
                            + Utils.getAttrPixels(context, R.attr.actionBarSize);
                    // The status bar height is added only for a AlradexBaseActivity; any other
                    // context gets header margin plus action bar only.
                    if (context instanceof AlradexBaseActivity) {
                        paddingTop += ((AlradexBaseActivity) context).getStatusBarHeight();
                    }
                }
                break;
            case DataItemFieldDeployer.Deployment.IMAGE:
            case DataItemFieldDeployer.Deployment.STYLED_ARTICLE:
                // In these two modes the field is always placed below some view. The created date,
                // title and author anchors collapse onto the header group, any other positive
                // anchor is kept, and no anchor also means the header group.
                if (anchorId > 0) {
                    if (anchorId == R.id.data_item_created_date
                        || anchorId == R.id.data_item_title
                        || anchorId == R.id.data_item_author) {
                        // This reassigns the parameter, so the debug log below prints the
                        // redirected id rather than the one the caller passed.
                        anchorId = R.id.data_item_header_group;
                    }
                } else {
                    anchorId = R.id.data_item_header_group;
                }
                layoutParams.addRule(RelativeLayout.BELOW, anchorId);
                // The doubling applies whenever the final anchor is the header group, including
                // the case where no anchor was given; for example, 8 px becomes 16 px.
                if (anchorId == R.id.data_item_header_group) {
                    paddingTop *= 2;
                }
                break;
            // Any other mode adds no BELOW rule and keeps the base top padding.
            default:
                break;
        }
        // The field-type adjustments run after the mode adjustments, so COMMENT doubles whatever
        // top the mode produced. For example, in IMAGE mode under the header group, a base of 8
        // becomes 16 and then 32.
        final DataItemFieldInfo data = field.getDataItemFieldInfo();
        // When the field has no info, the mode-based paddings are applied unchanged.
        if (data != null) {
            if (data.getFieldType() == DataBlockConstants.DataItemFieldType.IMAGE_LIST) {
                paddingStart = paddingEnd = 0;
            } else if (data.getFieldType() == DataBlockConstants.DataItemFieldType.RATING) {
                paddingStart = paddingEnd = paddingBottom = 0;
            } else if (data.getFieldType() == DataBlockConstants.DataItemFieldType.COMMENT) {
                paddingTop = 2 * paddingTop;
                paddingStart = paddingEnd = paddingBottom = 0;
            }
        }
        // Relative padding puts start and end on opposite physical sides in a right-to-left
        // layout.
        ViewCompat.setPaddingRelative(field.getView(),
                paddingStart, paddingTop, paddingEnd, paddingBottom);
        // The final anchor id and the four final paddings are logged only in debug builds.
        if (AlradexLog.DEBUG) {
            AlradexLog.d("anchor id: %s, mode: %s, field: %s\n%s, %s, %s, %s",
                        anchorId, DataItemFieldDeployer.Deployment.toString(deployMode), field,
                        paddingStart, paddingTop, paddingEnd, paddingBottom);
        }
    }

    /**
     * Creates a data item widget instance on the specified context, {@code context}, by
     * referencing {@code fieldInfo} information.
     *
     * @param context   Context
     * @param fieldInfo data item field info
     * @return Data Item Widget, can be {@code nullable}.
     * @see #createDataItemField(Context, DataItemFieldInfo, DataItem)
     */
    @Nullable
    public static DataItemField<DataItemFieldInfo> createDataItemField(
            @NonNull Context context, @NonNull DataItemFieldInfo fieldInfo) {
        // Delegates with a null item, so the CREATED_DATE, OPTIONS and AUTHOR widgets receive null
        // where they would otherwise receive the DataItem.
        return createDataItemField(context, fieldInfo, null);
    }

    /**
     * Creates a data item widget instance on the specified context, {@code context}, by referencing
     * {@code fieldInfo} information.
     *
     * @param context      Context
     * @param fieldInfo    data item field info
     * @param item         A instance can represents {@code fieldInfo} detail value.
     * @return Data Item Widget if valid field value, otherwise null.
     */
    @Nullable
    public static DataItemField<DataItemFieldInfo> createDataItemField(
            @NonNull Context context, @NonNull DataItemFieldInfo fieldInfo, @Nullable DataItem item) {
        // Stays null when the type has no case below or its value fails isValidFieldValue.
        DataItemField<DataItemFieldInfo> field = null;
        switch (fieldInfo.getFieldType()) {
            case DataBlockConstants.DataItemFieldType.TEXT:
                // A TEXT widget is built only for a non-empty value; an empty string or null
                // returns null.
                if (isValidFieldValue(fieldInfo.getFieldType(), fieldInfo.getValue())) {
                    field = new TextDataItemField(context);
                    field.setItemFieldInfo(fieldInfo,
                            fieldInfo.getValue());
                }
                break;
            case DataBlockConstants.DataItemFieldType.NUMBER:
                if (isValidFieldValue(fieldInfo.getFieldType(), fieldInfo.getValue())) {
                    // NUMBER is displayed through the same text widget as TEXT; only the editor
                    // uses a number-specific widget.
                    field = new TextDataItemField(context);
                    field.setItemFieldInfo(fieldInfo,
                            fieldInfo.getValue());
                }
                break;
            case DataBlockConstants.DataItemFieldType.HTML:
                if (isValidFieldValue(fieldInfo.getFieldType(), fieldInfo.getValue())) {
                    field = new HtmlDataItemField(context);
                    field.setItemFieldInfo(fieldInfo,
                            fieldInfo.getValue());
                }
                break;
            case DataBlockConstants.DataItemFieldType.LOCATION:
            case DataBlockConstants.DataItemFieldType.ADDRESS:
                // LOCATION and ADDRESS share one map widget, and their only requirement is a
                // non-empty value.
                if (isValidFieldValue(fieldInfo.getFieldType(), fieldInfo.getValue())) {
                    field = new MapDataItemField(context);
                    field.setItemFieldInfo(fieldInfo,
                            fieldInfo.getValue());
                }
                break;
            case DataBlockConstants.DataItemFieldType.IMAGE:
                // IMAGE needs an http or https URL, otherwise no widget is created.
                if (isValidFieldValue(fieldInfo.getFieldType(), fieldInfo.getValue())) {
                    field = new ImageDataItemField(context);
                    field.setItemFieldInfo(fieldInfo,
                            fieldInfo.getValue());
                }
                break;
            case DataBlockConstants.DataItemFieldType.IMAGE_HEADER:
                // The header image is built without validation, so a null value or a value that is
                // not a URL still yields a widget.
                field = new ImageDataItemField(context);
                field.setItemFieldInfo(fieldInfo, fieldInfo.getValue());
                break;
            case DataBlockConstants.DataItemFieldType.IMAGE_LIST:
                if (isValidFieldValue(fieldInfo.getFieldType(), fieldInfo.getValue())) {
                    field = new ImageListDataItemField(context);
                    field.setItemFieldInfo(fieldInfo,
                            fieldInfo.getValue());
                }
                break;
            case DataBlockConstants.DataItemFieldType.IMAGE_LIST_HEADER:
                // As with IMAGE_HEADER, the header image list skips validation and always yields a
                // widget.
                field = new ImageListDataItemField(context);
                field.setItemFieldInfo(fieldInfo, fieldInfo.getValue());
                break;
            case DataBlockConstants.DataItemFieldType.VIDEO_URL:
                if (isValidFieldValue(fieldInfo.getFieldType(), fieldInfo.getValue())) {
                    field = new VideoUrlDataItemField(context);
                    field.setItemFieldInfo(fieldInfo,
                            fieldInfo.getValue());
                }
                break;
            case DataBlockConstants.DataItemFieldType.VOICE_RECORD:
                if (isValidFieldValue(fieldInfo.getFieldType(), fieldInfo.getValue())) {
                    field = new AudioDataItemField(context);
                    field.setItemFieldInfo(fieldInfo,
                            fieldInfo.getValue());
                }
                break;
            case DataBlockConstants.DataItemFieldType.BARCODE:
                // BARCODE needs a string that splits into exactly two comma-separated parts.
                if (isValidFieldValue(fieldInfo.getFieldType(), fieldInfo.getValue())) {
                    field = new BarcodeDataItemField(context);
                    field.setItemFieldInfo(fieldInfo,
                            fieldInfo.getValue());
                }
                break;
            case DataBlockConstants.DataItemFieldType.COMMENT:
                if (isValidFieldValue(fieldInfo.getFieldType(), fieldInfo.getValue())) {
                    // The order is set only when the value is valid. It is written to the caller's
                    // own fieldInfo object before the widget is built, giving the comment the
                    // largest possible order value.
                    fieldInfo.setOrder(Integer.MAX_VALUE);
                    field = new CommentDataItemField(context);
                    field.setItemFieldInfo(fieldInfo,
                            fieldInfo.getValue());
                }
                break;
            case DataBlockConstants.DataItemFieldType.CREATED_DATE:
                if (isValidFieldValue(fieldInfo.getFieldType(), fieldInfo.getValue())) {
                    field = new CreatedDateDataItemField(context);
                    // CREATED_DATE is given the DataItem rather than the field value. Its validity
                    // check always passes, so this widget is always created.
                    field.setItemFieldInfo(fieldInfo, item);
                }
                break;
            case DataBlockConstants.DataItemFieldType.DATE:
                if (isValidFieldValue(fieldInfo.getFieldType(), fieldInfo.getValue())) {
                    field = new DateDataItemField(context);
                    field.setItemFieldInfo(fieldInfo,
                            fieldInfo.getValue());
                }
                break;
            case DataBlockConstants.DataItemFieldType.RATING:
                if (isValidFieldValue(fieldInfo.getFieldType(), fieldInfo.getValue())) {
                    field = new RatingDataItemField(context);
                    field.setItemFieldInfo(fieldInfo,
                            fieldInfo.getValue());
                }
                break;
            case DataBlockConstants.DataItemFieldType.OPTIONS:
                if (isValidFieldValue(fieldInfo.getFieldType(), fieldInfo.getValue())) {
                    field = new OptionsDataItemField(context);
                    // OPTIONS also receives the DataItem and always passes validation.
                    field.setItemFieldInfo(fieldInfo,
                            item);
                }
                break;
            case DataBlockConstants.DataItemFieldType.AUTHOR:
                if (isValidFieldValue(fieldInfo.getFieldType(), fieldInfo.getValue())) {
                    field = new AuthorDataItemField(context);
                    // AUTHOR also receives the DataItem and always passes validation.
                    field.setItemFieldInfo(fieldInfo, item);
                }
                break;
            case DataBlockConstants.DataItemFieldType.COMMERCE:
                if (isValidFieldValue(fieldInfo.getFieldType(), fieldInfo.getValue())) {
                    field = new CommerceDataItemField(context);
                    field.setItemFieldInfo(fieldInfo,
                            fieldInfo.getValue());
                }
                break;
            case DataBlockConstants.DataItemFieldType.CALL:
                if (isValidFieldValue(fieldInfo.getFieldType(), fieldInfo.getValue())) {
                    // CALL is valid when its JSON yields a name, a number or a network image URL;
                    // see isValidFieldValue.
                    field = new CallDataItemField(context);
                    field.setItemFieldInfo(fieldInfo,
                            fieldInfo.getValue());
                }
                break;
            case DataBlockConstants.DataItemFieldType.TEXT_TITLE:
                if (isValidFieldValue(fieldInfo.getFieldType(), fieldInfo.getValue())) {
                    field = new TextTitleDataItemField(context);
                    field.setItemFieldInfo(fieldInfo,
                            fieldInfo.getValue());
                }
                break;
            case DataBlockConstants.DataItemFieldType.TEXT_SUB_TITLE:
                if (isValidFieldValue(fieldInfo.getFieldType(), fieldInfo.getValue())) {
                    field = new TextSubTitleDataItemField(context);
                    field.setItemFieldInfo(fieldInfo,
                            fieldInfo.getValue());
                }
                break;
            // Any other field type returns null.
            default:
                // does nothing.
                break;
        }
        return field;
    }

    /**
     * Creates a editable data item widget instance on the specified context, {@code context}, by
     * referencing {@code fieldInfo} information.
     *
     * @param context   Context
     * @param fieldInfo data item field info
     * @return Editable Widget for a supported field type, otherwise null.
     */
    @Nullable
    public static EditableDataItemField createEditableField(
            @NonNull Context context, @NonNull DataItemFieldInfo fieldInfo) {
        // There is no value validation here; the result is null only for a type without a case
        // below.
        EditableDataItemField editableField = null;
        switch (fieldInfo.getFieldType()) {
            // The three text types share one editor, even though their display widgets differ.
            case DataBlockConstants.DataItemFieldType.TEXT:
            case DataBlockConstants.DataItemFieldType.TEXT_TITLE:
            case DataBlockConstants.DataItemFieldType.TEXT_SUB_TITLE:
                editableField = new TextDataItemEditField(context);
                editableField.setItemFieldInfo(fieldInfo, fieldInfo.getValue());
                break;
            // NUMBER gets its own editor, although it is displayed with the text widget.
            case DataBlockConstants.DataItemFieldType.NUMBER:
                editableField = new NumberDataItemEditField(context);
                editableField.setItemFieldInfo(fieldInfo, fieldInfo.getValue());
                break;
            case DataBlockConstants.DataItemFieldType.HTML:
                editableField = new HtmlDataItemEditField(context);
                editableField.setItemFieldInfo(fieldInfo, fieldInfo.getValue());
                break;
            // An image and its header variant share one editor; an empty value is still editable.
            case DataBlockConstants.DataItemFieldType.IMAGE:
            case DataBlockConstants.DataItemFieldType.IMAGE_HEADER:
                editableField = new ImageDataItemEditField(context);
                editableField.setItemFieldInfo(fieldInfo, fieldInfo.getValue());
                break;
            case DataBlockConstants.DataItemFieldType.IMAGE_LIST:
            case DataBlockConstants.DataItemFieldType.IMAGE_LIST_HEADER:
                editableField = new ImageListDataItemEditField(context);
                editableField.setItemFieldInfo(fieldInfo, fieldInfo.getValue());
                break;
            case DataBlockConstants.DataItemFieldType.VIDEO_URL:
                editableField = new VideoUrlDataItemEditField(context);
                editableField.setItemFieldInfo(fieldInfo, fieldInfo.getValue());
                break;
            case DataBlockConstants.DataItemFieldType.CALL:
                editableField = new CallDataItemEditField(context);
                editableField.setItemFieldInfo(fieldInfo, fieldInfo.getValue());
                break;
            case DataBlockConstants.DataItemFieldType.VOICE_RECORD:
                editableField = new AudioDataItemEditField(context);
                editableField.setItemFieldInfo(fieldInfo, fieldInfo.getValue());
                break;
            case DataBlockConstants.DataItemFieldType.BARCODE:
                editableField = new BarcodeDataItemEditField(context);
                editableField.setItemFieldInfo(fieldInfo, fieldInfo.getValue());
                break;
            case DataBlockConstants.DataItemFieldType.DATE:
                editableField = new DateDataItemEditField(context);
                editableField.setItemFieldInfo(fieldInfo, fieldInfo.getValue());
                break;
            // LOCATION and ADDRESS get separate editors, although they share one display widget.
            case DataBlockConstants.DataItemFieldType.LOCATION:
                editableField = new LocationDataItemEditField(context);
                editableField.setItemFieldInfo(fieldInfo, fieldInfo.getValue());
                break;
            case DataBlockConstants.DataItemFieldType.ADDRESS:
                editableField = new AddressDataItemEditField(context);
                editableField.setItemFieldInfo(fieldInfo, fieldInfo.getValue());
                break;
            // COMMENT, RATING, COMMERCE, AUTHOR, CREATED_DATE, OPTIONS and any other type fall
            // through here and return null.
            default:
                break;
        }
        return editableField;
    }

    /**
     * The result starts as false and only the matching case can set it to true. A JSON parse
     * failure is swallowed, which leaves it false, so an unknown type or a malformed value never
     * yields true.
     */
    private static boolean isValidFieldValue(int fieldType, Object fieldValue) {
        boolean isValid = false;
        switch (fieldType) {
            case DataBlockConstants.DataItemFieldType.TEXT:
                // String.valueOf on a non-null value uses its toString. A non-String value
                // therefore passes when its text is non-empty; for example, the Integer 0 becomes
                // "0" and is valid.
                isValid = fieldValue != null && !TextUtils.isEmpty(String.valueOf(fieldValue));
                break;
            case DataBlockConstants.DataItemFieldType.NUMBER:
                isValid = fieldValue != null && !TextUtils.isEmpty(String.valueOf(fieldValue));
                break;
            case DataBlockConstants.DataItemFieldType.HTML:
                // HTML must be a String holding a JSON object. For example,
                // {"value":"<p>Hi</p>","options":{}} is valid, while an empty "value", a missing
                // key or text that is not JSON gives false.
                if (fieldValue != null && fieldValue instanceof String) {
                    try {
                        final JSONObject json
                                = new JSONObject(String.valueOf(fieldValue));
                        // Both keys must be present, but only "value" is checked for content;
                        // "options" may hold anything.
                        final boolean valueAvailable = json.has("value") && json.has("options");
                        isValid = valueAvailable
                                && !TextUtils.isEmpty(json.getString("value"));
                    } catch (JSONException ignored) {
                    }
                }
                break;
            case DataBlockConstants.DataItemFieldType.IMAGE_LIST:
            case DataBlockConstants.DataItemFieldType.IMAGE_LIST_HEADER:
                // Only the whole value is checked for being non-empty; the individual entries
                // inside the list are not inspected.
                isValid = fieldValue != null
                        && !TextUtils.isEmpty(String.valueOf(fieldValue));
                break;
            case DataBlockConstants.DataItemFieldType.IMAGE:
            case DataBlockConstants.DataItemFieldType.IMAGE_HEADER:
                isValid = fieldValue != null && URLUtil.isNetworkUrl(String.valueOf(fieldValue));
                break;
            case DataBlockConstants.DataItemFieldType.BARCODE:
                if (fieldValue != null && fieldValue instanceof String) {
                    // For example, "a,b" splits into 2 parts and is valid, "ab" gives 1 part and
                    // "a,b,c" gives 3, and both of those are invalid.
                    final String[] parts = TextUtils.split(String.valueOf(fieldValue), ",");
                    isValid = parts != null && parts.length == 2;
                }
                break;
            case DataBlockConstants.DataItemFieldType.VIDEO_URL:
            case DataBlockConstants.DataItemFieldType.VOICE_RECORD:
                isValid = fieldValue != null
                        && URLUtil.isNetworkUrl(String.valueOf(fieldValue));
                break;
            case DataBlockConstants.DataItemFieldType.COMMERCE:
                if (fieldValue != null && fieldValue instanceof String) {
                    try {
                        final JSONObject json
                                = new JSONObject(String.valueOf(fieldValue));
                        // Only the presence of the three keys is tested; their values are not
                        // inspected.
                        isValid = json.has("datablock_id")
                                && json.has("data_id")
                                && json.has("options");
                    } catch (JSONException ignored) {
                    }
                }
                break;
            case DataBlockConstants.DataItemFieldType.RATING:
                if (fieldValue != null && fieldValue instanceof String) {
                    try {
                        final JSONObject json
                                = new JSONObject(String.valueOf(fieldValue));
                        // Applies the same three-key presence test as COMMERCE.
                        isValid = json.has("datablock_id")
                                && json.has("data_id")
                                && json.has("options");
                    } catch (JSONException ignored) {
                    }
                }
                break;
            case DataBlockConstants.DataItemFieldType.COMMENT:
                if (fieldValue != null && fieldValue instanceof String) {
                    try {
                        final JSONObject json
                                = new JSONObject(String.valueOf(fieldValue));
                        // Applies the same three-key presence test as COMMERCE and RATING.
                        isValid = json.has("datablock_id")
                                && json.has("data_id")
                                && json.has("options");
                    } catch (JSONException ignored) {
                    }
                }
                break;
            case DataBlockConstants.DataItemFieldType.AUTHOR:
            case DataBlockConstants.DataItemFieldType.CREATED_DATE:
            case DataBlockConstants.DataItemFieldType.OPTIONS:
                // These three are always valid, because their widgets are fed the DataItem rather
                // than the field value.
                isValid = true;
                break;
            case DataBlockConstants.DataItemFieldType.LOCATION:
            case DataBlockConstants.DataItemFieldType.ADDRESS:
            case DataBlockConstants.DataItemFieldType.DATE:
                // Only a non-empty text is required; the date or location text is not parsed here.
                isValid = fieldValue != null
                        && !TextUtils.isEmpty(String.valueOf(fieldValue));
                break;
            case DataBlockConstants.DataItemFieldType.CALL:
                if (fieldValue != null && fieldValue instanceof String) {
                    // If the text is not a JSON object, break leaves the switch with isValid still
                    // false.
                    JSONObject json = null;
                    try {
                        json = new JSONObject(String.valueOf(fieldValue));
                    } catch (JSONException ignored) {
                        break;
                    }
                    CallOptions options = null;
                    try {
                        // "options" must be a nested JSON object; if it is missing or not an
                        // object, getJSONObject throws and options stays null. Gson then maps the
                        // object's text onto CallOptions.
                        final JSONObject optionsJson = json.getJSONObject("options");
                        options = new Gson().fromJson(optionsJson.toString(), CallOptions.class);
                    } catch (JSONException ignored) {
                    }
                    CallData data = null;
                    try {
                        // "value" must be a string that itself holds JSON text, for example
                        // {"value":"{\"name\":\"A\"}"}. A missing key or bad JSON leaves data
                        // null.
                        final String callValue = json.getString("value");
                        data = new Gson().fromJson(callValue, CallData.class);
                    } catch (JSONException | JsonSyntaxException ignored) {
                    }
                    // When useCommonNumber is set, the options alone decide the result, and the
                    // data is not consulted even if the options turn out to be empty.
                    if (options != null && options.getUseCommonNumber()) {
                        // By De Morgan's law this is true when the name is non-empty, the number
                        // is non-empty or the image URL is http(s). For example, name "", number
                        // "123" and image null is valid, while all three empty or null is invalid.
                        isValid = !(
                                TextUtils.isEmpty(options.getName())
                                        && TextUtils.isEmpty(options.getNumber())
                                        && !URLUtil.isNetworkUrl(options.getImageUrl()));
                    } else if (data != null) {
                        // This fallback is used when there are no options or useCommonNumber is
                        // off. If data is also null, isValid stays false.
                        isValid = !(
                                TextUtils.isEmpty(data.getName())
                                        && TextUtils.isEmpty(data.getNumber())
                                        && !URLUtil.isNetworkUrl(data.getImageUrl()));
                    }
                }
                break;
            case DataBlockConstants.DataItemFieldType.TEXT_TITLE:
                // TEXT_TITLE and TEXT_SUB_TITLE use the same non-empty rule as TEXT.
                isValid = fieldValue != null
                        && !TextUtils.isEmpty(String.valueOf(fieldValue));
                break;
            case DataBlockConstants.DataItemFieldType.TEXT_SUB_TITLE:
                isValid = fieldValue != null
                        && !TextUtils.isEmpty(String.valueOf(fieldValue));
                break;
            default:
                // does nothing.
                break;
        }
        return isValid;
    }
}
