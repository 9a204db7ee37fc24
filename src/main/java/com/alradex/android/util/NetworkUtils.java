/*
 * Network helpers that find the device's IP address, build JSON and multipart request data,
 * compose and parse query strings, open URLs in a browser and turn method and status codes into
 * labels. getIpAddress picks a source by the active connection type. On Wi-Fi it converts the
 * integer address from WifiManager, and on other types it scans the network interfaces for the
 * first non-loopback IPv4 address. The pair helpers take flat varargs in which each even position
 * holds a key and the next position holds its value.
 */
package com.alradex.android.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.alradex.android.AlradexLog;
import com.alradex.android.block.data.MultipartItem;
import com.alradex.android.constants.DataBlockConstants;
import com.alradex.android.constants.NetworkConstants;
import com.alradex.android.net.JsonNetworkRequest;
import com.alradex.android.net.NetworkRequest;
import com.alradex.android.net.NetworkRequestInfo;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class NetworkUtils {
    /**
     * Returns the first address on any interface that is neither loopback nor link-local, whether
     * IPv4 or IPv6, and throws a bare SocketException when there is none.
     */
    public static InetAddress getInetAddress() throws SocketException, UnknownHostException {

        for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
            NetworkInterface intf = en.nextElement();

            for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                InetAddress inetAddress = enumIpAddr.nextElement();

                if (InetAddress.class.isInstance(inetAddress) && !inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress()) {
                    return inetAddress;
                }
            }
        }

        throw new SocketException();
    }

    /**
     * A JSON request of the given method (0 GET, 3 DELETE) that retries up to 2 times, with the
     * listener when one is given. The request is only built here, not sent.
     */
    static NetworkRequest<JSONObject> createJsonRequest(@NonNull Context context, int method, @NonNull String url,
                                                        @Nullable NetworkRequest.NetworkRequestListener<JSONObject> listener) {
        NetworkRequestInfo info = new NetworkRequestInfo(context, method, url, null, null);
        info.setRetryCount(NetworkConstants.Http.DEFAULT_RETRY_COUNT);
        NetworkRequest<JSONObject> networkRequest = new JsonNetworkRequest(context, null, info);
        if (listener != null) {
            networkRequest.addListener(listener);
        }
        return networkRequest;
    }

    public static List<MultipartItem> createMultipartItemList(final String... args) {
        List<MultipartItem> list = new ArrayList<>();

        // A null array or an odd count gives an empty list; otherwise each pair becomes one TEXT
        // field, so ("name","a","id","7") yields two items.
        if (args != null && args.length % 2 == 0) {
            for (int i = 0; i < args.length; i += 2) {
                MultipartItem item = new MultipartItem.Builder(args[i], args[i+1])
                        .fieldType(DataBlockConstants.MultipartItemType.TEXT)
                        .build();

                list.add(item);
            }
        }

        return list;
    }

    /**
     * When no app can handle ACTION_VIEW for the URL, the failure is only logged and the call
     * returns normally.
     */
    public static void openExternalBrowser(@NonNull final Context context, @NonNull final String externalUrl) {
        try {
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(externalUrl));
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AlradexLog.e(e, "cannot open an external browser.");
        }
    }

    /**
     * Null args give null, not an empty map. Pairs are read two at a time, so an odd count throws
     * ArrayIndexOutOfBoundsException at the last key, and a repeated key keeps its last value.
     */
    public static Map<String, String> createParams(@Nullable final String... args) {
        Map<String, String> map = null;

        if (args != null) {
            map = new HashMap<>();
            for (int i = 0; i < args.length; i += 2) {
                map.put(args[i], args[i + 1]);
            }
        }

        return map;
    }

    /**
     * Builds the map exactly as createParams does: null gives null, and each key is mapped to the
     * entry that follows it.
     */
    public static Map<String, String> createQueryStrings(@Nullable final String... args) {
        Map<String, String> map = null;

        if (args != null) {
            map = new HashMap<>();
            for (int i = 0; i < args.length; i += 2) {
                map.put(args[i], args[i + 1]);
            }
        }

        return map;
    }

    @NonNull
    public static String appendQueryString(@NonNull String rawUrl, final String... queries) {
        // Pairs are joined as key=value with & between them and are not URL-encoded;
        // ("a","1","b","2") gives a=1&b=2.
        if (queries != null && queries.length >= 1) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < queries.length; i += 2) {
                sb.append(queries[i]);
                sb.append("=");
                sb.append(queries[i+1]);
                if (i + 2 < queries.length) {
                    sb.append("&");
                }
            }

            // A URL that already contains '?' gets the new pairs after '&', so x?p=1 becomes
            // x?p=1&a=1, while x becomes x?a=1.
            final String[] split = rawUrl.split("\\?");
            rawUrl = String.format((split.length > 1) ? "%s&%s": "%s?%s"
                    , rawUrl, sb.toString());
        }

        return rawUrl;
    }

    @NonNull
    public static Map<String, String> extractQueryString(@NonNull String url) {
        try {
            // The whole URL is decoded before it is split, so %26 and %3D in it act as separators
            // afterwards.
            url = URLDecoder.decode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // ignored.
        }

        Map<String, String> map = new HashMap<>();

        // Only the part after the first '?' is read. Pairs without '=' or with an empty value are
        // dropped, a=b=c keeps only a→b, and a repeated key keeps its last value.
        String[] split = url.split("\\?");
        if (split.length > 1) {
            String[] sp = split[1].split("&");
            for (String s : sp) {
                String[] spp = s.split("=");
                if (spp.length > 1) {
                    map.put(spp[0], spp[1]);
                }
            }
        }

        return map;
    }

    @Nullable
    public static String getValueOfQueryString(@NonNull final String url, @NonNull final String field) {
        // Returns null when the field is absent from the decoded query.
        return extractQueryString(url).get(field);
    }

    @NonNull
    public static String getMethodAsString(int method) {
        String methodAsString;

        switch (method) {
            case NetworkConstants.Http.Method.GET:
                methodAsString = "GET";
                break;
            case NetworkConstants.Http.Method.POST:
                methodAsString = "POST";
                break;
            case NetworkConstants.Http.Method.PUT:
                methodAsString = "PUT";
                break;
            case NetworkConstants.Http.Method.DELETE:
                methodAsString = "DELETE";
                break;
            case NetworkConstants.Http.Method.HEAD:
                methodAsString = "HEAD";
                break;
            case NetworkConstants.Http.Method.OPTIONS:
                methodAsString = "OPTIONS";
                break;
            case NetworkConstants.Http.Method.TRACE:
                methodAsString = "TRACE";
                break;
            case NetworkConstants.Http.Method.PATCH:
                methodAsString = "PATCH";
                break;
            case NetworkConstants.Http.Method.DEPRECATED_GET_OR_POST:
                methodAsString = "DEPRECATED GET OR POST";
                break;
            default:
                methodAsString = "Unknown";
        }

        return methodAsString;
    }

    @NonNull
    public static String getRequestStatusAsString(int status) {
        // Unknown is set in advance, so a code that matches no case keeps it.
        String statusAsString = "Unknown";

        switch (status) {
            case NetworkConstants.Http.RequestStatus.NOT_FOUND:
                statusAsString = "NOT FOUND";
                break;
            case NetworkConstants.Http.RequestStatus.REQUESTED:
                statusAsString = "REQUESTED";
                break;
            case NetworkConstants.Http.RequestStatus.SUCCESS:
                statusAsString = "SUCCESS";
                break;
            case NetworkConstants.Http.RequestStatus.FAILURE:
                statusAsString = "FAILURE";
                break;
            case NetworkConstants.Http.RequestStatus.EMPTY:
                statusAsString = "EMPTY";
                break;
        }

        return statusAsString;
    }

    public static String getIpAddress(@NonNull Context context) {

        // Returns null when no network is connected or connecting. Wi-Fi reads its address from
        // WifiManager, and every other connection type scans the interfaces for an IPv4 address.
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo network = cm.getActiveNetworkInfo();
        String ip = null;

        if (network != null && network.isConnectedOrConnecting()) {
            final int type = network.getType();
            if (type == ConnectivityManager.TYPE_WIFI) {
                ip = getWifiIpAddress(context);
            } else {
                ip = getInetHostAddress(true);
            }
        }

        return ip;
    }

    /**
     * Scans interfaces in enumeration order and returns the first non-loopback address of the
     * preferred family. With preferIpv4 that is an IPv4 string; otherwise it is an uppercase IPv6
     * string with any %scope suffix cut off. The result is null when nothing matches or the
     * interfaces cannot be listed.
     */
    private static String getInetHostAddress(boolean preferIpv4) {
        List<NetworkInterface> interfaces;
        try {
            interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
        } catch (SocketException e) {
            AlradexLog.e(e, "Unable to lookup network interfaces.");
            return null;
        }

        for (NetworkInterface intf : interfaces) {
            List<InetAddress> addrs = Collections.list(intf.getInetAddresses());

            for (InetAddress addr : addrs) {
                if (!addr.isLoopbackAddress()) {
                    String sAddr = addr.getHostAddress();

                    if (AlradexLog.DEBUG) AlradexLog.d("host name: %s, address: %s", addr.getHostName(), sAddr);

                    // A colon marks an IPv6 literal; in the IPv6 branch fe80::1%wlan0 becomes
                    // FE80::1.
                    boolean isIPv4 = sAddr.indexOf(':') < 0;

                    if (preferIpv4) {
                        if (isIPv4)
                            return sAddr;
                    } else {
                        if (!isIPv4) {
                            int delim = sAddr.indexOf('%');
                            return delim < 0 ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase();
                        }
                    }
                }
            }
        }

        return null;
    }

    private static String getWifiIpAddress(Context context) {
        final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        final int ipAddress = wifiManager.getConnectionInfo().getIpAddress();

        String ip = null;

        final byte[] addrBytes = BigInteger.valueOf(ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN) ? Integer.reverseBytes(ipAddress) : ipAddress).toByteArray();
        try {
            ip = InetAddress.getByAddress(addrBytes).getHostAddress();
        } catch (UnknownHostException e) {
            AlradexLog.e(e, "Unable to get host address.");
        }

        return ip;
    }
}
