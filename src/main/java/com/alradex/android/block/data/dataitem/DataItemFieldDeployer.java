/*
 * Turns a list of field infos into views. It picks one of four layouts from whether a title and
 * header images are present, builds fields through DataItemFieldHelper and deploys each into a
 * scroll content group, while the commerce field goes into a separate external container. Helpers
 * run in a fixed order per mode. Each takes the next view ID from a shared counter and stores the
 * ID its field's deploy call returns, so later fields receive IDs after earlier ones. An optional
 * callback hears one start event, a run of per-helper results and one finish event, and disperse
 * clears both containers again while keeping the scroll content child.
 */
package com.alradex.android.block.data.dataitem;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;

import com.alradex.android.R;
import com.alradex.android.block.data.DataItemFieldInfo;
import com.alradex.android.block.data.dataitem.commerce.CommerceDataItemField;
import com.alradex.android.block.data.dataitem.common.AuthorDataItemField;
import com.alradex.android.block.data.dataitem.common.CreatedDateDataItemField;
import com.alradex.android.block.data.dataitem.common.OptionsDataItemField;
import com.alradex.android.block.data.dataitem.image.ImageHeaderDataItemField;
import com.alradex.android.block.data.dataitem.text.TextTitleDataItemField;
import com.alradex.android.constants.DataBlockConstants;
import com.alradex.android.util.DataItemFieldUtils;
import com.alradex.android.util.DeviceUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * DataItemFieldDeployer deploys a list of DataItemFieldInfo objects into
 * layout ViewGroups by creating DataItemField objects that display the data.
 *
 * Fields are deployed using a certain deployment mode; this mode determines
 * which fields are deployed and in what order.
 */
public class DataItemFieldDeployer {

    /** Special deployment modes */
    public static class Deployment {
        /**
         * Lint limits values annotated with DeploymentMode to these four constants, and SOURCE
         * retention keeps the annotation out of compiled classes.
         */
        @IntDef({
                PLAIN, ARTICLE, IMAGE, STYLED_ARTICLE
        })
        @Retention(RetentionPolicy.SOURCE)
        public @interface DeploymentMode {}
        public static final int PLAIN = 0;
        public static final int ARTICLE = 1;
        public static final int IMAGE = 2;
        public static final int STYLED_ARTICLE = 3;

        /**
         * Get the correct deployment mode: plain, article, image, or styled article.
         */
        public static @DeploymentMode int getDeploymentMode(List<DataItemFieldInfo> dataItemFieldInfos) {
            boolean hasTitle = DataItemFieldUtils.hasDataItemFieldType(dataItemFieldInfos, DataBlockConstants.DataItemFieldType.TEXT_TITLE);
            boolean hasHeaderImage =
                    DataItemFieldUtils.hasDataItemFieldType(dataItemFieldInfos, DataBlockConstants.DataItemFieldType.IMAGE_HEADER) ||
                    DataItemFieldUtils.hasDataItemFieldType(dataItemFieldInfos, DataBlockConstants.DataItemFieldType.IMAGE_LIST_HEADER);
            // The two flags give four modes: neither is PLAIN, title only is ARTICLE, header only
            // is IMAGE and both is STYLED_ARTICLE. Either IMAGE_HEADER or IMAGE_LIST_HEADER counts
            // as a header image.
            if (!hasHeaderImage) {
                if (hasTitle) {
                    return DataItemFieldDeployer.Deployment.ARTICLE;
                } else {
                    return DataItemFieldDeployer.Deployment.PLAIN;
                }
            } else {
                if (hasTitle) {
                    return DataItemFieldDeployer.Deployment.STYLED_ARTICLE;
                } else {
                    return DataItemFieldDeployer.Deployment.IMAGE;
                }
            }
        }

        /**
         * Builds a debug label. A value outside the four constants falls to the last branch, so 7
         * yields "DeploymentMode: 7 " with a trailing space.
         */
        public static String toString(@DeploymentMode int deploymentMode) {
            StringBuilder result = new StringBuilder();
            result.append("DeploymentMode: ");
            if (deploymentMode == PLAIN) {
                result.append("PLAIN (no header images, no title)");
            } else if (deploymentMode == ARTICLE) {
                result.append("ARTICLE (no header images, title)");
            } else if (deploymentMode == IMAGE) {
                result.append("IMAGE (header images, no title)");
            } else if (deploymentMode == STYLED_ARTICLE) {
                result.append("STYLED_ARTICLE (header images, title)");
            } else {
                result.append(deploymentMode).append(" ");
            }
            return result.toString();
        }
    }

    /**
     * "Disperse" a set of deployed data items. This removes all views from the scrollContent
     * ViewGroup and every child of the external container except the scroll content view.
     *
     * @param scrollContent a content item to disperse the view from
     */
    public static void disperse(@NonNull ViewGroup scrollContent, @NonNull ViewGroup externalContainerToDisperse) {
        // Every scroll content child is removed, whatever its ID.
        scrollContent.removeAllViews();
        // Walks from the last index down, so removing child i never shifts the indices still to be
        // visited; a forward loop would skip the child after each removal.
        for (int i = externalContainerToDisperse.getChildCount() - 1; i >= 0; i--) {
            View child = externalContainerToDisperse.getChildAt(i);
            int id = child.getId();
            // Only a child with ID scroll_content survives. Every other child is removed,
            // including whatever deployCommerceField placed there when this is the same container
            // that was passed to deploy.
            if (id != R.id.scroll_content) {
                externalContainerToDisperse.removeViewAt(i);
                // @todo dispose each / any field here?
            }
        }
    }

    /**
     * Deploy a list of DataItemFieldInfo objects into the given content and external content container.
     */
    public static void deploy(Context context,
                              DataItem dataItem,
                              List<DataItemFieldInfo> dataFieldInfoList,
                      @NonNull ViewGroup scrollContent,
                      @NonNull ViewGroup externalContainer,
                      @Nullable DataItemFieldDeployCallback callback) {
        // The mode is derived once here and passed unchanged to every helper and callback event.
        int deploymentMode = Deployment.getDeploymentMode(dataFieldInfoList);
        deployFields(context, deploymentMode, dataItem, dataFieldInfoList, scrollContent, externalContainer, callback);
    }

    /**
     * Deploy field infos using the given deployment mode.
     */
    private static void deployFields(Context context, @Deployment.DeploymentMode int deploymentMode, DataItem dataItem, List<DataItemFieldInfo> dataFieldInfoList, @NonNull ViewGroup scrollContent, @NonNull ViewGroup externalContainer, @Nullable DataItemFieldDeployCallback callback) {
        // onDeployStart fires before any view is added.
        if (callback != null) {
            callback.onDeployStart(deploymentMode);
        }
        // The AtomicInteger is a mutable holder shared by the helpers. Each one reads it with get,
        // passes it to a field's deploy and stores the returned next ID, so IDs advance through
        // every deployed field starting at data_item_header_group.
        AtomicInteger id = new AtomicInteger(R.id.data_item_header_group);
        // Order within each case is the order views are added. ARTICLE puts the created date above
        // the title and author. The image modes put the headers first and the author before the
        // date, and STYLED_ARTICLE adds the title after the date. An int outside the four
        // constants matches no case and goes straight to the plain fields.
        switch (deploymentMode) {
            case Deployment.PLAIN: {
                deployCreatedDateField(context, deploymentMode, dataItem, dataFieldInfoList, scrollContent, id, callback);
                deployAuthorField(context, deploymentMode, dataItem, dataFieldInfoList, scrollContent, id, callback);
                deployOptionsField(context, deploymentMode, dataItem, dataFieldInfoList, scrollContent, id, callback);
                break;
            }
            case Deployment.ARTICLE: {
                deployCreatedDateField(context, deploymentMode, dataItem, dataFieldInfoList, scrollContent, id, callback);
                deployTitleField(context, deploymentMode, dataFieldInfoList, scrollContent, id, callback);
                deployAuthorField(context, deploymentMode, dataItem, dataFieldInfoList, scrollContent, id, callback);
                deployOptionsField(context, deploymentMode, dataItem, dataFieldInfoList, scrollContent, id, callback);
                break;
            }
            case Deployment.IMAGE: {
                deployImageHeaders(context, deploymentMode, dataFieldInfoList, scrollContent, id, callback);

                deployAuthorField(context, deploymentMode, dataItem, dataFieldInfoList, scrollContent, id, callback);
                deployCreatedDateField(context, deploymentMode, dataItem, dataFieldInfoList, scrollContent, id, callback);
                deployOptionsField(context, deploymentMode, dataItem, dataFieldInfoList, scrollContent, id, callback);
                break;
            }
            case Deployment.STYLED_ARTICLE: {
                deployImageHeaders(context, deploymentMode, dataFieldInfoList, scrollContent, id, callback);

                deployAuthorField(context, deploymentMode, dataItem, dataFieldInfoList, scrollContent, id, callback);
                deployCreatedDateField(context, deploymentMode, dataItem, dataFieldInfoList, scrollContent, id, callback);
                deployTitleField(context, deploymentMode, dataFieldInfoList, scrollContent, id, callback);
                deployOptionsField(context, deploymentMode, dataItem, dataFieldInfoList, scrollContent, id, callback);
                break;
            }
        }

        // Deploys every displayable field of a type not listed in isPlainFieldType into
        // scrollContent. When a commerce field exists, the last of them gets extra bottom padding
        // for the commerce button group.
        deployPlainFields(context, deploymentMode, dataFieldInfoList, scrollContent, id, callback);

        // Deploy the commerce field into the externalContainer instead of the scrollContent container!
        deployCommerceFieldIfDisplayable(context, deploymentMode, dataItem, dataFieldInfoList, externalContainer, id, callback);

        // onDeployFinish fires after the commerce step, so the callback sees it only once all
        // views are in place.
        if (callback != null) {
            callback.onDeployFinish(deploymentMode);
        }
    }

    /**
     * Deploys only the first AUTHOR info; later duplicates are ignored. The info must pass
     * canDisplayField and the helper, given the info and the data item, must return an
     * AuthorDataItemField. Otherwise onDeployed(false, null, null) is reported and the ID counter
     * is left unchanged.
     */
    private static void deployAuthorField(Context context, @Deployment.DeploymentMode int deploymentMode, DataItem dataItem, List<DataItemFieldInfo> dataItemFieldInfoList, @NonNull ViewGroup scrollContent, AtomicInteger id, @Nullable DataItemFieldDeployCallback callback) {
        List<DataItemFieldInfo> itemFieldInfos = DataItemFieldUtils.getDataItemFieldForType(dataItemFieldInfoList, DataBlockConstants.DataItemFieldType.AUTHOR);
        if (!itemFieldInfos.isEmpty()) {
            DataItemFieldInfo fieldInfo = itemFieldInfos.get(0);
            if (DataItemFieldUtils.canDisplayField(fieldInfo)) {
                DataItemField<DataItemFieldInfo> field = DataItemFieldHelper.createDataItemField(context, fieldInfo, dataItem);
                if (field != null && field instanceof AuthorDataItemField) {
                    final AuthorDataItemField dataItemField = (AuthorDataItemField) field;
                    // deploy receives the current ID and returns the next free one, which becomes
                    // the counter value for the next helper.
                    int nextId = dataItemField.deploy(deploymentMode, scrollContent, id.get());
                    id.set(nextId);
                    if (callback != null) {
                        callback.onDeployed(true, dataItemField, null);
                    }
                    // Returning here skips the failure report below, so each call of this helper
                    // reports exactly once.
                    return;
                }
            }
        }
        if (callback != null) {
            callback.onDeployed(false, null, null);
        }
    }

    /**
     * Same first-match pattern as the author helper, applied to the first CREATED_DATE info and a
     * CreatedDateDataItemField.
     */
    private static void deployCreatedDateField(Context context, @Deployment.DeploymentMode int deploymentMode, DataItem dataItem, List<DataItemFieldInfo> dataItemFieldInfoList, @NonNull ViewGroup scrollContent, AtomicInteger id, @Nullable DataItemFieldDeployCallback callback) {
        List<DataItemFieldInfo> itemFieldInfos = DataItemFieldUtils.getDataItemFieldForType(dataItemFieldInfoList, DataBlockConstants.DataItemFieldType.CREATED_DATE);
        if (!itemFieldInfos.isEmpty()) {
            DataItemFieldInfo fieldInfo = itemFieldInfos.get(0);
            if (DataItemFieldUtils.canDisplayField(fieldInfo)) {
                DataItemField<DataItemFieldInfo> field = DataItemFieldHelper.createDataItemField(context, fieldInfo, dataItem);
                if (field != null && field instanceof CreatedDateDataItemField) {
                    final CreatedDateDataItemField dataItemField = (CreatedDateDataItemField) field;
                    int nextId = dataItemField.deploy(deploymentMode, scrollContent, id.get());
                    id.set(nextId);
                    if (callback != null) {
                        callback.onDeployed(true, dataItemField, null);
                    }
                    return;
                }
            }
        }
        if (callback != null) {
            callback.onDeployed(false, null, null);
        }
    }

    /**
     * Same first-match pattern for OPTIONS. After deploying, it adjusts the option set from other
     * fields in the list before reporting success.
     */
    private static void deployOptionsField(Context context, @Deployment.DeploymentMode int deploymentMode, DataItem dataItem, List<DataItemFieldInfo> dataItemFieldInfoList, @NonNull ViewGroup scrollContent, AtomicInteger id, @Nullable DataItemFieldDeployCallback callback) {
        List<DataItemFieldInfo> itemFieldInfos = DataItemFieldUtils.getDataItemFieldForType(dataItemFieldInfoList, DataBlockConstants.DataItemFieldType.OPTIONS);
        if (!itemFieldInfos.isEmpty()) {
            DataItemFieldInfo fieldInfo = itemFieldInfos.get(0);
            if (DataItemFieldUtils.canDisplayField(fieldInfo)) {
                DataItemField<DataItemFieldInfo> field = DataItemFieldHelper.createDataItemField(context, fieldInfo, dataItem);
                if (field != null && field instanceof OptionsDataItemField) {
                    final OptionsDataItemField dataItemField = (OptionsDataItemField) field;
                    int nextId = dataItemField.deploy(deploymentMode, scrollContent, id.get());
                    id.set(nextId);

                    // The option changes run after deploy, so they act on an already deployed
                    // field. Views and like follow their own fields, while bookmark and share are
                    // added to every deployed options field.
                    applyViewsOption(dataItemFieldInfoList, dataItemField);
                    applyLikeOption(dataItemFieldInfoList, dataItemField);
                    addBookmarkOption(dataItemFieldInfoList, dataItemField);
                    addShareOption(dataItemFieldInfoList, dataItemField);

                    if (callback != null) {
                        callback.onDeployed(true, dataItemField, null);
                    }
                    return;
                }
            }
        }
        if (callback != null) {
            callback.onDeployed(false, null, null);
        }
    }

    /**
     * Adds OPTION_VIEWS only when the first VIEWS info exists and is displayable. A missing or
     * undisplayable VIEWS info removes it, so the outcome never depends on the option's prior
     * state.
     */
    private static void applyViewsOption(List<DataItemFieldInfo> dataItemFieldInfoList, OptionsDataItemField dataItemField) {
        List<DataItemFieldInfo> viewsFields = DataItemFieldUtils.getDataItemFieldForType(dataItemFieldInfoList, DataBlockConstants.DataItemFieldType.VIEWS);
        if (!viewsFields.isEmpty()) {
            DataItemFieldInfo viewsFieldInfo = viewsFields.get(0);
            if (DataItemFieldUtils.canDisplayField(viewsFieldInfo)) {
                dataItemField.addOptions(OptionsDataItemField.OPTION_VIEWS);
            } else {
                dataItemField.removeOptions(OptionsDataItemField.OPTION_VIEWS);
            }
        } else {
            dataItemField.removeOptions(OptionsDataItemField.OPTION_VIEWS);
        }
    }

    /**
     * Same rule for OPTION_LIKE, driven by the first LIKE info.
     */
    private static void applyLikeOption(List<DataItemFieldInfo> dataItemFieldInfoList, OptionsDataItemField dataItemField) {
        List<DataItemFieldInfo> likeFields = DataItemFieldUtils.getDataItemFieldForType(dataItemFieldInfoList, DataBlockConstants.DataItemFieldType.LIKE);
        if (!likeFields.isEmpty()) {
            DataItemFieldInfo likeFieldInfo = likeFields.get(0);
            if (DataItemFieldUtils.canDisplayField(likeFieldInfo)) {
                dataItemField.addOptions(OptionsDataItemField.OPTION_LIKE);
            } else {
                dataItemField.removeOptions(OptionsDataItemField.OPTION_LIKE);
            }
        } else {
            dataItemField.removeOptions(OptionsDataItemField.OPTION_LIKE);
        }
    }

    /**
     * Bookmark is added whatever the list holds.
     */
    private static void addBookmarkOption(List<DataItemFieldInfo> dataItemFieldInfoList, OptionsDataItemField dataItemField) {
        dataItemField.addOptions(OptionsDataItemField.OPTION_BOOKMARK);
    }

    /**
     * Share, like bookmark, is added whatever the list holds.
     */
    private static void addShareOption(List<DataItemFieldInfo> dataItemFieldInfoList, OptionsDataItemField dataItemField) {
        dataItemField.addOptions(OptionsDataItemField.OPTION_SHARE);
    }

    /**
     * Deploys the first TEXT_TITLE info. This helper calls createDataItemField without the data
     * item and has no canDisplayField step, so success depends only on the helper returning a
     * TextTitleDataItemField.
     */
    private static void deployTitleField(Context context, @Deployment.DeploymentMode int deploymentMode, List<DataItemFieldInfo> dataFieldInfoList, @NonNull ViewGroup scrollContent, AtomicInteger id, @Nullable DataItemFieldDeployCallback callback) {
        List<DataItemFieldInfo> itemFieldInfos = DataItemFieldUtils.getDataItemFieldForType(dataFieldInfoList, DataBlockConstants.DataItemFieldType.TEXT_TITLE);
        if (!itemFieldInfos.isEmpty()) {
            DataItemFieldInfo fieldInfo = itemFieldInfos.get(0);
            DataItemField<DataItemFieldInfo> field = DataItemFieldHelper.createDataItemField(context, fieldInfo);
            if (field != null && field instanceof TextTitleDataItemField) {
                final TextTitleDataItemField dataItemField = (TextTitleDataItemField) field;
                int nextId = dataItemField.deploy(deploymentMode, scrollContent, id.get());
                id.set(nextId);
                if (callback != null) {
                    callback.onDeployed(true, dataItemField, null);
                }
                return;
            }
        }
        if (callback != null) {
            callback.onDeployed(false, null, null);
        }
    }

    /**
     * Merges every header image info into one ImageHeaderDataItemField. For each IMAGE_HEADER or
     * IMAGE_LIST_HEADER info the helper can build a field for, the value is collected and the
     * field is remembered. The last one built supplies the info for the merged field. No
     * canDisplayField step is applied to these infos.
     */
    private static void deployImageHeaders(Context context, @Deployment.DeploymentMode int deploymentMode, List<DataItemFieldInfo> dataItemFieldInfoList, @NonNull ViewGroup scrollContent, AtomicInteger id, @Nullable DataItemFieldDeployCallback callback) {
        DataItemField<DataItemFieldInfo> field = null;
        boolean deployed = false;

        // Collect the network URLs of the header image fields
        List<DataItemFieldInfo> itemFieldInfos = DataItemFieldUtils.getDataItemFieldForType(dataItemFieldInfoList, DataBlockConstants.DataItemFieldType.IMAGE_HEADER);
        ArrayList<Uri> uris = new ArrayList<>();
        for (DataItemFieldInfo dataItemFieldInfo : itemFieldInfos) {
            DataItemField<DataItemFieldInfo> tempField = DataItemFieldHelper.createDataItemField(context, dataItemFieldInfo);
            if (tempField != null) {
                // Only values whose string form URLUtil accepts as an http or https URL become
                // URIs. Other values are dropped, yet the field still counts as deployed, and a
                // null value turns into the string "null" and is dropped.
                if (URLUtil.isNetworkUrl(String.valueOf(dataItemFieldInfo.getValue()))) {
                    // Parse URL
                    Uri uriHeaderURL = Uri.parse(String.valueOf(dataItemFieldInfo.getValue()));
                    uris.add(uriHeaderURL);
                }

                if (callback != null) {
                    // Each source field is reported individually with available false, because
                    // only the merged field goes into the view.
                    callback.onDeployed(false, tempField, null);
                }

                // Overwritten on every match. After both loops, field holds the last
                // IMAGE_LIST_HEADER field if any was built, and otherwise the last IMAGE_HEADER
                // field.
                field = tempField;
                deployed = true;
            }
        }

        // Collect the string keys of the other header image fields
        itemFieldInfos = DataItemFieldUtils.getDataItemFieldForType(dataItemFieldInfoList, DataBlockConstants.DataItemFieldType.IMAGE_LIST_HEADER);
        ArrayList<String> imageKeys = new ArrayList<>();
        for (int i = 0, itemFieldInfosSize = itemFieldInfos.size(); i < itemFieldInfosSize; i++) {
            DataItemFieldInfo dataItemFieldInfo = itemFieldInfos.get(i);
            DataItemField<DataItemFieldInfo> tempField = DataItemFieldHelper.createDataItemField(context, dataItemFieldInfo);
            if (tempField != null) {
                Object value = dataItemFieldInfo.getValue();
                // Only String values become keys; other value types are skipped while the field
                // still counts as deployed.
                if (value != null && value instanceof String) {
                    imageKeys.add(String.valueOf(value));
                }

                if (callback != null) {
                    callback.onDeployed(false, tempField, null);
                }

                field = tempField;
                deployed = true;
            }
        }

        // Deploy a single image header holding all collected URIs and keys
        if (field != null && field.getDataItemFieldInfo() != null) {
            // Example: two IMAGE_HEADER infos with https values and one IMAGE_LIST_HEADER info
            // with a String value give a bundle with two URIs under "uris" and one key under
            // "keys". The merged field then takes its info from the list header field.
            Bundle dataBundle = new Bundle();
            dataBundle.putParcelableArrayList("uris", uris);
            dataBundle.putStringArrayList("keys", imageKeys);

            ImageHeaderDataItemField imageHeaderField = new ImageHeaderDataItemField(context);
            imageHeaderField.setItemFieldInfo(field.getDataItemFieldInfo(), dataBundle);
            int nextId = imageHeaderField.deploy(deploymentMode, scrollContent, id.get());
            id.set(nextId);
            // field now points to the deployed merged field, which the final callback reports.
            field = imageHeaderField;
        }
        // The final report passes deployed, which is true when any source field was built. If the
        // last built field has no info, no merged field is deployed and the report carries that
        // source field instead.
        if (callback != null) {
            callback.onDeployed(deployed, field, null);
        }
    }

    /**
     * Deploys, in descending order, every displayable info whose type isPlainFieldType accepts,
     * provided the helper's field implements DataItemFieldDeploymentTarget. Any other built field,
     * or a null, is reported with available false.
     */
    private static void deployPlainFields(Context context, @Deployment.DeploymentMode int deploymentMode, List<DataItemFieldInfo> dataItemFieldInfoList, @NonNull ViewGroup scrollContent, AtomicInteger id, @Nullable DataItemFieldDeployCallback callback) {
        // Set when any COMMERCE info is in the list, before it is known whether one will be
        // deployed.
        boolean deployedCommerceFieldAvailable = DataItemFieldUtils.hasDataItemFieldType(dataItemFieldInfoList, DataBlockConstants.DataItemFieldType.COMMERCE);
        DataItemField<DataItemFieldInfo> lastPlainDataItemField = null;
        DataItemFieldInfo[] sortedArray = sortFieldInfosDescending(dataItemFieldInfoList);
        for (DataItemFieldInfo fieldInfo : sortedArray) {
            if (DataItemFieldUtils.canDisplayField(fieldInfo) && isPlainFieldType(fieldInfo)) {
                DataItemField<DataItemFieldInfo> field = DataItemFieldHelper.createDataItemField(context, fieldInfo);
                if (field != null && field instanceof DataItemFieldDeploymentTarget) {
                    // Deploy PLAIN Fields via DataItemFieldDeploymentTarget! :)
                    DataItemFieldDeploymentTarget dataItemField = (DataItemFieldDeploymentTarget) field;
                    int nextId = dataItemField.deploy(deploymentMode, scrollContent, id.get());
                    id.set(nextId);
                    // Remembers the last plain field deployed, so the commerce padding goes on
                    // that field.
                    lastPlainDataItemField = field;

                    if (callback != null) {
                        callback.onDeployed(true, lastPlainDataItemField, null);
                    }
                } else {
                    if (callback != null) {
                        callback.onDeployed(false, field, null);
                    }
                }
            }
        }

        // Padding is added only when at least one plain field was deployed; with none, nothing is
        // padded.
        if (deployedCommerceFieldAvailable && lastPlainDataItemField != null) {
            // If there's a commerce field, add room for the commerce button group below the last plain field
            View lastDataItemView = lastPlainDataItemField.getView();
            // The new bottom padding is the commerce button group height, read as a dimension and
            // passed through dipToPixels, plus the view's existing bottom padding.
            int paddingBottom = DeviceUtils.dipToPixels(
                    context,
                    DeviceUtils.getDimension(context, R.dimen.dataItemCommerceButtonGroupHeight)
            ) + lastDataItemView.getPaddingBottom();
            // Left, top and right padding are kept as read; only the bottom changes.
            ViewCompat.setPaddingRelative(
                    lastDataItemView,
                    lastDataItemView.getPaddingLeft(),
                    lastDataItemView.getPaddingTop(),
                    lastDataItemView.getPaddingRight(),
                    paddingBottom
            );
        }
    }

    /**
     * Sorts a copy, leaving the caller's list in its original order. Collections.reverseOrder
     * reverses natural ordering, so the elements must be mutually Comparable or the sort throws
     * ClassCastException.
     */
    private static DataItemFieldInfo[] sortFieldInfosDescending(List<DataItemFieldInfo> dataItemFieldInfoList) {
        DataItemFieldInfo[] sortedArray = dataItemFieldInfoList.toArray(new DataItemFieldInfo[dataItemFieldInfoList.size()]);
        Arrays.sort(sortedArray, Collections.reverseOrder());
        return sortedArray;
    }

    /**
     * Types listed here are handled by the dedicated helpers or the commerce step. Returning false
     * keeps deployPlainFields from deploying them a second time.
     */
    private static boolean isPlainFieldType(DataItemFieldInfo fieldInfo) {
        switch (fieldInfo.getFieldType()) {
            case DataBlockConstants.DataItemFieldType.AUTHOR:
            case DataBlockConstants.DataItemFieldType.CREATED_DATE:
            case DataBlockConstants.DataItemFieldType.OPTIONS:
            case DataBlockConstants.DataItemFieldType.COMMERCE:
            case DataBlockConstants.DataItemFieldType.TEXT_TITLE:
            case DataBlockConstants.DataItemFieldType.IMAGE_HEADER:
            case DataBlockConstants.DataItemFieldType.IMAGE_LIST_HEADER:
                // 'Other' processing
                return false;
            default:
                // A 'plain' / normal field type
                return true;
        }
    }

    /**
     * Scans for the first displayable COMMERCE info and then hands off to deployCommerceField,
     * which selects again by taking the first COMMERCE info in list order. If no commerce info is
     * displayable, no callback event is sent for commerce at all.
     */
    private static void deployCommerceFieldIfDisplayable(Context context, @Deployment.DeploymentMode int deploymentMode, DataItem dataItem, List<DataItemFieldInfo> dataItemFieldInfoList, @NonNull ViewGroup container, AtomicInteger id, @Nullable DataItemFieldDeployCallback callback) {
        DataItemFieldInfo[] sortedArray = sortFieldInfosDescending(dataItemFieldInfoList);
        for (DataItemFieldInfo fieldInfo : sortedArray) {
            if (!DataItemFieldUtils.canDisplayField(fieldInfo)) {
                // DataItemField can not deploy this field! :/
                continue;
            }
            switch (fieldInfo.getFieldType()) {
                case DataBlockConstants.DataItemFieldType.COMMERCE: {
                    deployCommerceField(context, deploymentMode, dataItem, dataItemFieldInfoList, container, id, callback);
                    return;
                }
                default:
                    // Nothing required, deployed PLAIN!
            }
        }
    }

    /**
     * Same first-match pattern as the author helper, but it deploys into the external container
     * rather than scroll content. The shared ID counter still advances, so commerce views get IDs
     * after every scroll content field.
     */
    private static void deployCommerceField(Context context, @Deployment.DeploymentMode int deploymentMode, DataItem dataItem, List<DataItemFieldInfo> dataItemFieldInfoList, @NonNull ViewGroup container, AtomicInteger id, @Nullable DataItemFieldDeployCallback callback) {
        List<DataItemFieldInfo> itemFieldInfos = DataItemFieldUtils.getDataItemFieldForType(dataItemFieldInfoList, DataBlockConstants.DataItemFieldType.COMMERCE);
        if (!itemFieldInfos.isEmpty()) {
            DataItemFieldInfo fieldInfo = itemFieldInfos.get(0);
            if (DataItemFieldUtils.canDisplayField(fieldInfo)) {
                DataItemField<DataItemFieldInfo> field = DataItemFieldHelper.createDataItemField(context, fieldInfo, dataItem);
                if (field != null && field instanceof CommerceDataItemField) {
                    final CommerceDataItemField dataItemField = (CommerceDataItemField) field;
                    int nextId = dataItemField.deploy(deploymentMode, container, id.get());
                    id.set(nextId);
                    if (callback != null) {
                        callback.onDeployed(true, dataItemField, null);
                    }
                    return;
                }
            }
        }
        if (callback != null) {
            callback.onDeployed(false, null, null);
        }
    }

    /**
     * Receives the progress events of deployFields: one start, a run of onDeployed reports and one
     * finish, all carrying the mode chosen for the list.
     */
    public interface DataItemFieldDeployCallback {
        void onDeployStart(@Deployment.DeploymentMode int deploymentMode);

        /**
         * available is true for a deployed field and false for a skipped field or a merged header
         * source, and in the false case field may be null. Every call in this class passes null
         * for incomingData.
         */
        void onDeployed(boolean available, @Nullable DataItemField<DataItemFieldInfo> field, @Nullable Bundle incomingData);

        void onDeployFinish(@Deployment.DeploymentMode int deploymentMode);
    }
}
