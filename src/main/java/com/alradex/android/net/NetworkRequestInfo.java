/*
 * Holds what is needed to build one HTTP request (method, base URL, headers, query strings,
 * timeout and retry settings) together with the pagination state for list loads that fetch one
 * page at a time. setQueryType picks a mode and getUrl builds the final address from the current
 * state. Statuses passed to setRequestStatus are keyed by that full URL. When a page comes back
 * empty, or fails too often, the current page steps back and is recorded as the last page, so
 * later increasePage calls stop there and arrivedAtTheLastPage reports true. reset clears statuses
 * and retry counts and returns to the unpaged state.
 */
package com.alradex.android.net;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.SparseIntArray;

import com.alradex.android.AlradexLog;
import com.alradex.android.Preferences;
import com.alradex.android.R;
import com.alradex.android.auth.AuthInfo;
import com.alradex.android.auth.AuthManager;
import com.alradex.android.constants.NetworkConstants;
import com.alradex.android.util.NetworkUtils;
import com.alradex.android.util.ToastUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Mutable state shared by the request builders and their callbacks; the header and query-string
 * maps are handed out directly, not as copies.
 */
public final class NetworkRequestInfo {

    /**
     * Page value meaning "unpaged": reset returns to it, and getUrl adds no page parameters while
     * page is zero.
     */
    public static final int PAGE_LOAD = 0;

    /**
     * Number of non-empty failures of one page after which setRequestStatus stops retrying that
     * page and steps back one page.
     */
    private static final int MAX_LOAD_RETRY_COUNT = 3;

    /**
     * Default URL parameter names for the page number and page size; setPageFieldName and
     * setPageSizeFieldName replace them.
     */
    private static final String DEFAULT_PAGE_FIELD_NAME = "page";

    private static final String DEFAULT_PAGE_SIZE_FIELD_NAME = "per_page";

    public static final int DEFAULT_PAGE_SIZE = 10;

    private final Context context;

    private final int method;
    /**
     * Base URL without query strings or page parameters; getUrl rebuilds the full address on every
     * call.
     */
    private String url;

    /**
     * Filled first from the caller's headers, then Accept-Language and, when signed in,
     * Authorization are written over any same-named entries.
     */
    private final Map<String, String> headers = new HashMap<>();
    /**
     * Extra parameters appended by getUrl for every method, not only GET.
     */
    private final Map<String, String> queryStrings = new HashMap<>();

    private int timeoutInMillis = NetworkRequest.NETWORK_REQUEST_TIMEOUT_IN_MILLIS;
    private int retryCount = NetworkRequest.NETWORK_REQUEST_RETRY_COUNT;

    /**
     * Written only by applyPage: QUERY_TYPE_LOAD_PAGE for a positive page, QUERY_TYPE_LOAD
     * otherwise.
     */
    private int queryType = NetworkRequest.QUERY_TYPE_LOAD; // default is page load
    /**
     * Zero means unpaged; one or more is the page currently requested.
     */
    private int page = 0;
    /**
     * Zero means no end of the list is known yet; once above zero, applyPage will not move page
     * past it.
     */
    private int lastPage = page;
    private int pageSize = DEFAULT_PAGE_SIZE;
    private String pageFieldName = DEFAULT_PAGE_FIELD_NAME;
    private String pageSizeFieldName = DEFAULT_PAGE_SIZE_FIELD_NAME;

    /**
     * True when a load starts over (reset, plain load, first page) and false when stepping between
     * later pages; read through needInvalidate.
     */
    private boolean invalidate = true;

    /**
     * Latest status per full request URL; each page gets its own entry because the page parameters
     * are part of the URL.
     */
    private final Map<String, Integer> requestStatuses = new HashMap<>();
    /**
     * Failure counts per page number; SparseIntArray returns 0 for a page with no entry.
     */
    private final SparseIntArray pageRetryCounts = new SparseIntArray();

    /**
     * Status of a specific request.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface RequestStatus {
    }

    /**
     * The given maps are copied into this object's own maps, so later changes to the caller's maps
     * do not reach it; null maps leave them empty. Default headers are added afterwards and win
     * over caller headers with the same name.
     */
    public NetworkRequestInfo(@NonNull final Context context, final int method, @Nullable final String url,
                              @Nullable final Map<String, String> headers,
                              @Nullable final Map<String, String> queryStrings) {

        this.context = context;
        this.method = method;
        this.url = url;

        if (headers != null) {
            this.headers.putAll(headers);
        }
        if (queryStrings != null) {
            this.queryStrings.putAll(queryStrings);
        }

        initHeaders();
    }

    private void initHeaders() {
        putHeader("Accept-Language", Locale.getDefault().getLanguage());

        loadAuthToken();
    }

    /**
     * Sets a bearer Authorization header only when AuthManager reports signed in and the stored
     * auth has a non-empty access token; otherwise an Authorization header passed to the
     * constructor is left as it was.
     */
    private void loadAuthToken() {
        String authToken = null;
        if (AuthManager.getInstance().isSignedIn(context)) {
            AuthInfo authInfo = Preferences.getAuth(context);
            authToken = authInfo == null ? null : authInfo.getAccessToken();
        }

        if (!TextUtils.isEmpty(authToken)) {
            setAuthToken(authToken);
        }
    }

    /**
     * Replaces any existing Authorization value; for example, token "abc" gives "Bearer abc".
     * Locale.US keeps the formatting independent of the device locale.
     */
    public void setAuthToken(@NonNull final String authToken) {
        headers.put("Authorization", String.format(Locale.US, "Bearer %s", authToken));
    }

    public void clearAuthToken() {
        headers.remove("Authorization");
    }

    /**
     * Used both when appending the page to GET URLs and when setRequestStatus reads the page back
     * from a URL, so it has to be set before requests are built.
     */
    public void setPageFieldName(final String pageFieldName) {
        this.pageFieldName = pageFieldName;
    }

    public void setPageSizeFieldName(final String sizeFieldName) {
        this.pageSizeFieldName = sizeFieldName;
    }

    /**
     * A URL with no recorded status yields NOT_FOUND instead of null, so callers can compare the
     * result directly.
     */
    @RequestStatus
    public int getRequestStatus(@NonNull final String url) {
        Integer value = requestStatuses.get(url);
        return value == null ? NetworkConstants.Http.RequestStatus.NOT_FOUND : value;
    }

    public String getRequestStatusAsString(@NonNull final String url) {
        return NetworkUtils.getRequestStatusAsString(getRequestStatus(url));
    }

    /**
     * Returns -1 when the URL has no page parameter or its value is not a whole number; for
     * example, "page=abc" logs the parse error and yields -1.
     */
    private int parsePageFromUrl(@NonNull final String url) {
        String value = NetworkUtils.getValueOfQueryString(url, this.pageFieldName);
        int page = -1;
        if (!TextUtils.isEmpty(value)) {
            try {
                page = Integer.valueOf(value);
            } catch (NumberFormatException e) {
                AlradexLog.e(e, "cannot parse page value from url.");
            }
        }
        return page;
    }

    private int getPageRetryCount(final int page) {
        return pageRetryCounts.get(page);
    }

    /**
     * Records the status first. Page bookkeeping then runs only in paged mode, only for statuses
     * numerically above SUCCESS, and only when the URL names a page.
     */
    public void setRequestStatus(@NonNull final String url, @RequestStatus final int status) {
        requestStatuses.put(url, status);

        if (AlradexLog.DEBUG) {
            AlradexLog.d("%s [%s %s]", NetworkUtils.getRequestStatusAsString(status),
                    NetworkUtils.getMethodAsString(getMethod()), url);
        }

        if (this.queryType == NetworkRequest.QUERY_TYPE_LOAD_PAGE && status > NetworkConstants.Http.RequestStatus.SUCCESS) {
            final int page = parsePageFromUrl(url);
            if (page >= 0) { // -1 means it didn't has the page number.
                // Example: page 5 comes back empty while page is 5. Page and lastPage both become
                // 4, and because applyPage clamps to lastPage, later increasePage calls stay on 4.
                // The result never drops below page 1.
                if (status == NetworkConstants.Http.RequestStatus.EMPTY) {
                    if (this.page >= page) {
                        this.page = Math.max(1, page - 1);
                    }

                    this.lastPage = this.page;
                    this.pageRetryCounts.delete(this.page);

                    // With the end at page 1 no toast appears, so an empty first page shows no
                    // message.
                    if (this.lastPage > 1) {
                        ToastUtils.showToast(this.context, R.string.data_failed_to_load_more);
                    }

                    if (AlradexLog.DEBUG) {
                        AlradexLog.d("page: %d, last page %d", this.page, lastPage);
                    }
                } else {
                    // Example: page 3 fails for the third time, so retryCount reaches 3. Page and
                    // lastPage become 2, the count for page 3 is cleared and a load-failed toast
                    // is shown. Below three the page is kept, and increasePage asks for the same
                    // page again.
                    final int retryCount = getPageRetryCount(page) + 1;
                    this.pageRetryCounts.put(page, retryCount);
                    if (retryCount >= MAX_LOAD_RETRY_COUNT) {
                        this.page = Math.max(1, page - 1);
                        this.lastPage = this.page;
                        this.pageRetryCounts.delete(page);

                        ToastUtils.showToast(this.context, R.string.data_failed_to_load);
                    }

                    if (AlradexLog.DEBUG) {
                        AlradexLog.d("page: %d, last page %d, retry count: %d", this.page, this.lastPage, retryCount);
                    }
                }
            }
        }
    }

    /**
     * Returns to the unpaged state with no known end; every recorded status and retry count is
     * dropped.
     */
    public void reset() {
        this.invalidate = true;
        this.page = PAGE_LOAD;
        this.lastPage = this.page;

        this.requestStatuses.clear();
        this.pageRetryCounts.clear();
    }

    public int getMethod() {
        return method;
    }

    /**
     * Query strings are appended first. Only for GET with a page above zero are the page and
     * page-size parameters added; with default names and size, page 2 adds page=2 and per_page=10.
     * Because the result follows the current page and query strings, a status recorded under an
     * earlier URL is not found under a later one.
     */
    public String getUrl() {
        final String fullUrl = NetworkUtils.appendQueryString(this.url, buildQueryStringArray());
        return this.method == NetworkConstants.Http.Method.GET && this.page > 0 ?
                NetworkUtils.appendQueryString(fullUrl, this.pageFieldName, String.valueOf(this.page),
                        this.pageSizeFieldName, String.valueOf(this.pageSize)) : fullUrl;
    }

    public void setUrl(@NonNull final String url) {
        this.url = url;
    }

    public void putQueryString(@NonNull final String name, @NonNull final String value) {
        this.queryStrings.put(name, value);
    }

    public void removeQueryString(@NonNull final String name) {
        this.queryStrings.remove(name);
    }

    /**
     * The map itself is returned, so entries added through it appear in later URLs and in JSON
     * request params.
     */
    public Map<String, String> getQueryStringMap() {
        return this.queryStrings;
    }

    /**
     * Flattens the map into name, value, name, value and so on, and returns null when it is empty.
     * The order follows HashMap iteration, so parameter order in the URL is not fixed.
     */
    private String[] buildQueryStringArray() {
        String[] strArr = this.queryStrings.isEmpty() ? null : new String[queryStrings.size() * 2];

        if (strArr != null) {
            int index = 0;
            for (Map.Entry<String, String> entry : queryStrings.entrySet()) {
                strArr[index++] = entry.getKey();
                strArr[index++] = entry.getValue();
            }
        }

        return strArr;
    }

    public void putHeader(@NonNull final String name, @NonNull final String value) {
        this.headers.put(name, value);
    }

    /**
     * Returns the live map; the request classes send it with or over their base headers.
     */
    public Map<String, String> getHeaders() {
        return this.headers;
    }

    public String getHeader(final String headerName) {
        return this.headers.get(headerName);
    }

    public boolean needInvalidate() {
        return this.invalidate;
    }

    /**
     * NOT_SPECIFIED and LOAD return to page 0 and ask for invalidation. LOAD_PAGE goes through
     * increasePage, which switches queryType through applyPage. Other values change nothing.
     */
    public void setQueryType(final int type) {
        switch (type) {
            case NetworkRequest.QUERY_TYPE_NOT_SPECIFIED:
            case NetworkRequest.QUERY_TYPE_LOAD:
                applyPage(0);

                invalidate = true;
                break;

            case NetworkRequest.QUERY_TYPE_LOAD_PAGE:
                increasePage();
                break;
        }
    }

    public int getQueryType() {
        return this.queryType;
    }

    public void setPageSize(final int pageSize) {
        this.pageSize = pageSize;
    }

    public int getPageSize() {
        return this.pageSize;
    }

    /**
     * A positive page is clamped to lastPage when an end is known; for example, lastPage 3 and
     * page 4 give 3. It also forces paged mode and stores the page as a header under
     * pageFieldName. Zero or less switches to unpaged mode and removes the header stored under the
     * default page name.
     */
    private void applyPage(final int page) {
        if (page > 0) {
            this.page = this.lastPage > 0 ? Math.min(this.lastPage, page) : page;

            // force PAGINATION
            this.queryType = NetworkRequest.QUERY_TYPE_LOAD_PAGE;

            headers.put(this.pageFieldName, String.valueOf(this.page));
        } else {
            this.page = 0;

            this.queryType = NetworkRequest.QUERY_TYPE_LOAD;

            headers.remove(DEFAULT_PAGE_FIELD_NAME);
        }
    }

    public int getPage() {
        return this.page;
    }

    public int getLastPage() {
        return this.lastPage;
    }

    /**
     * From page 0 this starts at page 1 and asks for invalidation; from a later page the list is
     * kept and the step depends on the retry state.
     */
    public void increasePage() {
        if (this.page > 0) {
            this.invalidate = false;

            // Worked step: with retryCount 0 the added value is 1 ^ (0 & 1) = 1, so page 3 moves
            // to 4. With retryCount 2 it is 1 ^ (1 & 1) = 0, so page 3 is requested again.
            int retryCount = getPageRetryCount(this.page);
            // the current page's last request succeeded, so its retry count ends
            if (getRequestStatus(getUrl()) == NetworkConstants.Http.RequestStatus.SUCCESS) {
                this.pageRetryCounts.delete(this.page);
                retryCount = 0;
            }
            // stay on the current page while it is being retried
            applyPage(this.page + (1 ^ (Math.min(1, retryCount) & 1)));
        } else {
            this.invalidate = true;
            applyPage(1);
        }
    }

    /**
     * Does nothing at page 1 or below; otherwise it moves one page back and keeps the list.
     */
    public void decreasePage() {
        if (this.page > 1) {
            this.invalidate = false;
            applyPage(this.page - 1);
        }
    }

    /**
     * Plain arithmetic with no clamp to lastPage, unlike applyPage; page 0 gives 1.
     */
    public int getNextPage() {
        return this.page + 1;
    }

    /**
     * Never below 1: pages 0, 1 and 2 all give 1.
     */
    public int getPreviousPage() {
        return Math.max(1, this.page - 1);
    }

    /**
     * True only in paged mode once an end is known and the current page has reached it. For
     * example, lastPage 4 and page 4 give true, and lastPage 0 always gives false.
     */
    public boolean arrivedAtTheLastPage() {
        if (AlradexLog.DEBUG) {
            AlradexLog.d("query type: %s, last page: %s, page: %s",
                    NetworkRequest.getQueryTypeAsString(this.queryType), lastPage, page);
        }
        final boolean last = this.queryType == NetworkRequest.QUERY_TYPE_LOAD_PAGE &&
                this.lastPage > 0 && this.lastPage <= this.page;
        if (AlradexLog.DEBUG) {
            AlradexLog.d("return %s", last);
        }
        return last;
    }

    public void setTimeoutInMillis(final int timeout) {
        this.timeoutInMillis = timeout;
    }

    public int getTimeoutInMillis() {
        return this.timeoutInMillis;
    }

    public void setRetryCount(final int retryCount) {
        this.retryCount = retryCount;
    }

    public int getRetryCount() {
        return this.retryCount;
    }

    /**
     * Shows the base URL rather than the built one; the headers map is printed whole, including
     * any Authorization value.
     */
    @Override
    public String toString() {
        return getClass().getName() + "<mMethod=" + NetworkUtils.getMethodAsString(this.method) +
                ", mUrl=" + this.url +
                ", mHeaders=" + this.headers +
                ", mQueryString=" + this.queryStrings +
                ", mPage=" + this.page +
                ", mLastPage=" + this.lastPage +
                ", mPageSize=" + this.pageSize +
                ", mQueryType=" + NetworkRequest.getQueryTypeAsString(this.queryType) +
                ", mTimeoutInMillis=" + this.timeoutInMillis +
                ", mRetryCount=" + this.retryCount + ">";
    }

}
