/*
 * Shows a map page inside a WebView and drives it entirely through JavaScript: each MapInterface
 * call builds a script with WebMapFunctions and posts it to the UI thread, while page events come
 * back through WebMapBindObject to the WebMapListener. Construction reads location, marker,
 * draggable and zoom values from XML, sets up the settings, bridge object and page client, then
 * loads the map URL. MapPageClient tracks mapLoaded. When the first page finishes, it applies the
 * zoom and notifies the listener, or, with no listener, applies the XML state once. A tap that
 * moves less than the touch slop becomes a click, a block message or a click on the enclosing list
 * item.
 */
package com.alradex.android.block.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.percent.PercentRelativeLayout;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.alradex.android.AlradexLog;
import com.alradex.android.R;
import com.alradex.android.app.AlradexBaseActivity;
import com.alradex.android.block.BlockManager;
import com.alradex.android.message.Message;
import com.alradex.android.message.MessageHandler;
import com.alradex.android.message.MessageHelper;
import com.alradex.android.message.MessageType;
import com.alradex.android.service.map.MapInterface;
import com.alradex.android.service.map.WebMapBindObject;
import com.alradex.android.service.map.WebMapFunctions;
import com.alradex.android.service.map.WebMapListener;
import com.alradex.android.service.map.WebMapUrlBuilder;
import com.alradex.android.util.MessageUtils;
import com.alradex.android.util.Utils;

/**
 * WebView-backed map block. Layout attributes come from XML. Every map operation runs as a
 * JavaScript call on the loaded map page, and the page reaches back through the object bound as
 * "AlradexAndroid".
 */
public class WebMapBlock extends WebView implements UiBlock, MapInterface {

  /**
   * Block identity and layout values, kept as plain fields behind the UiBlock getters and setters;
   * this class never computes them.
   */
  String blockId;
  float xInPercent;
  float yInPercent;
  float widthInPercent;
  float heightInPercent;
  int widthInPixels;
  int heightInPixels;
  BlockManager blockManager;

  private WebMapBindObject bindObject;
  private WebMapListener listener;
  /**
   * Position of the last ACTION_DOWN, compared with the ACTION_UP position in onTouchEvent to tell
   * a tap from a drag.
   */
  private float downX;
  private float downY;
  /**
   * Scaled paging touch slop in pixels, set once in setupWebView; a movement must stay below it on
   * both axes to count as a tap.
   */
  private int touchSlop;

  /**
   * Map state from XML, applied by restoreMapState (and zoomLevel by the page client) after the
   * first page finishes; a NaN latitude or longitude means no location was given.
   */
  private float latitude;
  private float longitude;
  private boolean showMarker;
  private boolean draggable;
  private int zoomLevel;
  /**
   * True from arrangeBlock until restoreMapState has run once, so a later reload of the first page
   * does not re-apply the XML state.
   */
  private boolean initPending;

  /**
   * Reset when any page starts and set when any page finishes, including pages reached by
   * navigation.
   */
  boolean mapLoaded; // true if current page is fully loaded

  public WebMapBlock(Context context) {
    this(context, null);
  }

  public WebMapBlock(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public WebMapBlock(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    // In a layout editor preview no attributes are read and no page is loaded. arrangeBlock runs
    // before setupWebView, so initPending is already true when the first page can finish.
    if (!isInEditMode()) {
      arrangeBlock(context, attrs, defStyleAttr);
      setupWebView();
    }
  }

  @Override protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    UiBlockHelper.updateScreenElements(this);
  }

  protected void arrangeBlock(Context context, AttributeSet attrs, int defStyleAttr) {
    blockId = UiBlockHelper.setBaseAttributes(context, this, attrs, defStyleAttr);

    TypedArray webBlockAttr = context.getTheme().obtainStyledAttributes(attrs, R.styleable.WebBlock, 0, 0);
    webBlockAttr.recycle();

    TypedArray mapBlockAttr = context.getTheme().obtainStyledAttributes(attrs,
        R.styleable.WebMapBlock, 0, 0);
    // NaN defaults mark a missing coordinate, and restoreMapState skips the marker and the move
    // unless both are set; marker and dragging default to on, zoom to 14.
    latitude = mapBlockAttr.getFloat(R.styleable.WebMapBlock_block_latitude, Float.NaN);
    longitude = mapBlockAttr.getFloat(R.styleable.WebMapBlock_block_longitude, Float.NaN);
    showMarker = mapBlockAttr.getBoolean(R.styleable.WebMapBlock_block_showMarker, true);
    draggable = mapBlockAttr.getBoolean(R.styleable.WebMapBlock_block_draggable, true);
    zoomLevel = mapBlockAttr.getInteger(R.styleable.WebMapBlock_block_zoomLevel, 14);
    mapBlockAttr.recycle();

    initPending = true;
  }

  @SuppressLint("AddJavascriptInterface") private void setupWebView() {
    // Paging slop is a wider tolerance than the plain touch slop, so a little finger drift during
    // a tap on the map still counts as a tap.
    touchSlop = ViewConfiguration.get(getContext()).getScaledPagingTouchSlop();
    // Order matters: JavaScript and the bridge object are in place and the page client is set
    // before loadUrl, so the first page load already has them and its start and finish callbacks
    // are seen.
    configureSettings();
    bindObject = new WebMapBindObject(this);
    // Page scripts reach this object under the name "AlradexAndroid", so renaming it cuts off
    // events coming from the page.
    addJavascriptInterface(bindObject, "AlradexAndroid");
    setWebViewClient(new MapPageClient(getContext()));
    // The initial page is built not draggable at zoom 14; the XML draggable and zoom values are
    // applied afterwards from MapPageClient.
    loadUrl(new WebMapUrlBuilder(getContext(), "google").draggable(false).zoom(14).build());
  }

  @Override public void onAttachedToActivity() {

  }

  @SuppressLint("SetJavaScriptEnabled") private void configureSettings() {
    WebSettings settings = getSettings();
    // Required, because every map operation here is a JavaScript call on the page.
    settings.setJavaScriptEnabled(true);
    settings.setAllowContentAccess(true);
    settings.setUseWideViewPort(true);
    settings.setSupportZoom(true);
    // Remote debugging of page scripts is turned on only in debug builds and only on API 19 and
    // later, where WebView.setWebContentsDebuggingEnabled exists; it is static, so it applies to
    // all WebViews in the app.
    if (AlradexLog.DEBUG) {
      if (Build.VERSION.SDK_INT >= 19) {
        setWebContentsDebuggingEnabled(true);
      }
    }
  }

  /**
   * Hands the listener to the bridge object too, so page callbacks and events from page scripts
   * reach the same listener. With forceRefresh the page reloads, so the new listener receives the
   * start and finish callbacks again.
   */
  public void setListener(WebMapListener listener, boolean forceRefresh) {
    this.listener = listener;
    bindObject.setListener(this.listener);
    if (forceRefresh) {
      reload();
    }
  }

  @Override public int getViewId() {
    return getId();
  }

  @Override public View getView() {
    return this;
  }

  @Override public void setBlockManager(@NonNull BlockManager blockManager) {
    this.blockManager = blockManager;
  }

  @Override public BlockManager getBlockManager() {
    return this.blockManager;
  }

  @Override @NonNull public String getBlockId() {
    return blockId;
  }

  @Override public float getXInPercent() {
    return xInPercent;
  }

  @Override public void setXInPercent(float x) {
    xInPercent = x;
  }

  @Override public float getYInPercent() {
    return yInPercent;
  }

  @Override public void setYInPercent(float y) {
    yInPercent = y;
  }

  @Override public float getWidthInPercent() {
    return widthInPercent;
  }

  @Override public void setWidthInPercent(float width) {
    widthInPercent = width;
  }

  @Override public float getHeightInPercent() {
    return heightInPercent;
  }

  @Override public void setHeightInPercent(float height) {
    heightInPercent = height;
  }

  @Override public int getWidthInPixels() {
    return widthInPixels;
  }

  @Override public void setWidthInPixels(int width) {
    widthInPixels = width;
  }

  @Override public int getHeightInPixels() {
    return heightInPixels;
  }

  @Override public void setHeightInPixels(int height) {
    heightInPixels = height;
  }

  @Override public Drawable getBackgroundDrawable() {
    return getBackground();
  }

  @Override public void setBackgroundWithDrawable(Drawable drawable) {
    // setBackground exists from API 16 (JELLY_BEAN); older versions use the deprecated call with
    // the same effect.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      setBackground(drawable);
    } else {
      //noinspection deprecation
      setBackgroundDrawable(drawable);
    }
  }

  @Override public void setBackgroundWithColor(int color) {
    setBackgroundColor(color);
  }

  @Override public void setBackgroundWithResource(int resid) {
    setBackgroundResource(resid);
  }

  @Override public void setDependency(UiBlock dependency) {
  }

  @Override public @Nullable UiBlock getDependency() {
    return null;
  }

  @Override public void setOnUiBlockClickListener(OnUiBlockClickListener listener) {
  }

  @Override public boolean handleOnClickUiBlock() {
    return false;
  }

  @Override public void registerForContextActionMode(@NonNull ActionMode.Callback callBack) {
  }

  @Override public void unregisterContextActionMode() {
  }

  @Override public void registerForContextMenu(@NonNull ContextMenuHandler contextMenuHandler) {
  }

  @Override public void unregisterForContextMenu() {
  }

  @Override public void onCreateContextMenu(ContextMenu menu) {

  }

  @Override public void onContextItemSelected(MenuItem menuItem) {

  }

  /**
   * Reporting a text editor lets the input method treat this view as an editor, so the soft
   * keyboard can open for input fields in the page.
   */
  @Override public boolean onCheckIsTextEditor() {
    return true;
  }

  public boolean isMapLoaded() {
    return mapLoaded;
  }

  /**
   * Page client that keeps mapLoaded current and tells the first map page from later pages by back
   * history: with no history the page is the initial map load.
   */
  class MapPageClient extends WebBlockClient {

    MapPageClient(@NonNull Context context) {
      super(context);
    }

    @Override public boolean onWebBlockPageStarted(WebView view, String url, Bitmap favicon) {
      // Cleared on every start, so isMapLoaded() is false while any page, including a reload, is
      // loading.
      mapLoaded = false;
      if (listener != null) {
        // WebMapBlock.super reaches WebView.canGoBack from the inner class; back history means a
        // navigation away from the first page, which the listener sees as onPageChanged.
        if (WebMapBlock.super.canGoBack()) {
          listener.onPageChanged(WebMapBlock.this);
        } else {
          listener.onMapLoadStarted(WebMapBlock.this);
        }
      }
      return false;
    }

    @Override public boolean onWebBlockPageFinished(WebView view, String url) {
      mapLoaded = true;
      if (listener != null) {
        if (WebMapBlock.super.canGoBack()) {
          listener.onPageChanged(WebMapBlock.this);
        } else {
          // The XML zoom is sent before the listener is told the map finished loading; the XML
          // location, marker and draggable values are not applied on this path.
          setZoomLevel(zoomLevel);
          listener.onMapLoadFinished(WebMapBlock.this);
        }
      } else {
        // Without a listener the XML state is applied on the first page only; initPending is
        // cleared first, so a reload of that page does not repeat it.
        if (!WebMapBlock.super.canGoBack() && initPending) {
          initPending = false;
          restoreMapState();
        }
      }
      return false;
    }
  }

  private void loadJavascript(String script) {
    loadJavascript(script, null);
  }

  /**
   * Each script is posted to the view's message queue, so it runs on the UI thread as WebView
   * requires even when called from another thread, and scripts run in the order they were
   * requested.
   */
  private void loadJavascript(final String script, final ValueCallback<String> resultCallback) {
    post(new Runnable() {
      public void run() {
        Utils.loadJavascript(WebMapBlock.this, script, resultCallback);
      }
    });
  }

  @Override public void enableMapTypeControl(boolean enabled) {
    loadJavascript(WebMapFunctions.enableMapTypeControl(enabled));
  }

  @Override public void enableZoomControl(boolean enabled) {
    loadJavascript(WebMapFunctions.enableZoomControl(enabled));
  }

  @Override public void enableStreetViewControl(boolean enabled) {
    loadJavascript(WebMapFunctions.enableStreetViewControl(enabled));
  }

  @Override public void setDraggable(boolean enabled) {
    loadJavascript(WebMapFunctions.setDraggable(enabled));
  }

  @Override public void enableScrollWheel(boolean enabled) {
    loadJavascript(WebMapFunctions.enableScrollWheel(enabled));
  }

  @Override public void enableScaleControl(boolean enabled) {
    loadJavascript(WebMapFunctions.enableScaleControl(enabled));
  }

  @Override public void enableSearch(boolean enabled) {
    // The view is focusable only while search is on; requestFocusFromTouch gives it focus even in
    // touch mode so key input can reach the page.
    setFocusable(enabled);
    setFocusableInTouchMode(enabled);
    if (enabled) {
      requestFocusFromTouch();
    }
    loadJavascript(WebMapFunctions.enableSearch(enabled));
  }

  @Override public void setZoomLevel(int level) {
    loadJavascript(WebMapFunctions.setZoomLevel(level));
  }

  @Override public void setMyLocation(double latitude, double longitude) {
    loadJavascript(WebMapFunctions.setMyLocation(latitude, longitude));
  }

  @Override public void moveToMyLocation() {
    loadJavascript(WebMapFunctions.moveToMyLocation());
  }

  @Override public void moveToLocation(double latitude, double longitude) {
    loadJavascript(WebMapFunctions.moveToLocation(latitude, longitude));
  }

  @Override public void unsetMyLocation() {
    loadJavascript(WebMapFunctions.unsetMyLocation());
  }

  @Override public void addInfoWindowToMyLocation(String contentString, int width, boolean autoOpen) {
    loadJavascript(WebMapFunctions.addInfoWindowToMyLocation(contentString, width, autoOpen));
  }

  @Override public void showInfoWindowOnMyLocation() {
    loadJavascript(WebMapFunctions.showInfoWindowOnMyLocation());
  }

  @Override public void closeInfoWindowOnMyLocation() {
    loadJavascript(WebMapFunctions.closeInfoWindowOnMyLocation());
  }

  @Override public void clearInfoWindowOnMyLocation() {
    loadJavascript(WebMapFunctions.clearInfoWindowOnMyLocation());
  }

  @Override public void addMarker(final int markerId, final double latitude, final double longitude) {
    loadJavascript(WebMapFunctions.addMarker(markerId, latitude, longitude));
  }

  /**
   * delay is in milliseconds, as for View.postDelayed; loadJavascript then posts the script once
   * more, so it runs after the delay plus any work already queued at that moment.
   */
  @Override public void addMarkerAtDelayed(final int markerId, final double latitude, final double longitude, long delay) {
    postDelayed(new Runnable() {
      @Override public void run() {
        loadJavascript(WebMapFunctions.addMarker(markerId, latitude, longitude));
      }
    }, delay);
  }

  @Override public void clearMarker(final int markerId) {
    loadJavascript(WebMapFunctions.clearMarker(markerId));
  }

  @Override public void clearMarkers() {
    loadJavascript(WebMapFunctions.clearMarkers());
  }

  @Override public void sendMarkerToFront(final int markerId) {
    loadJavascript(WebMapFunctions.sendMarkerToFront(markerId));
  }

  @Override public void addInfoWindow(int markerId, String content, int width, boolean autoOpen) {
    loadJavascript(WebMapFunctions.addInfoWindow(markerId, content, width, autoOpen));
  }

  @Override public void showInfoWindow(int markerId) {
    loadJavascript(WebMapFunctions.showInfoWindow(markerId));
  }

  @Override public void showAllInfoWindows() {
    loadJavascript(WebMapFunctions.showAllInfoWindows());
  }

  @Override public void closeInfoWindow(int markerId) {
    loadJavascript(WebMapFunctions.closeInfoWindow(markerId));
  }

  @Override public void clearInfoWindow(int markerId) {
    loadJavascript(WebMapFunctions.clearInfoWindow(markerId));
  }

  @Override public void closeAllInfoWindows() {
    loadJavascript(WebMapFunctions.closeAllInfoWindows());
  }

  @Override public void clearAllInfoWindows() {
    loadJavascript(WebMapFunctions.clearAllInfoWindows());
  }

  @Override public void addCircle(double latitude, double longitude, float radius) {
    loadJavascript(WebMapFunctions.addCircle(latitude, longitude, radius));
  }

  @Override public void addCircle(String label, double latitude, double longitude, float radius) {
    addCircle(latitude, longitude, radius);
  }

  @Override public void removeCircle(double latitude, double longitude) {
    loadJavascript(WebMapFunctions.removeCircle(latitude, longitude));
  }

  @Override public void removeCircle(String label, double latitude, double longitude) {
    removeCircle(latitude, longitude);
  }

  @Override public void clearAllCircles() {
    loadJavascript(WebMapFunctions.clearAllCircles());
  }

  /**
   * The centre arrives asynchronously as the string result of the page script, delivered to
   * resultCallback; its format is set by the script from WebMapFunctions.getCenter.
   */
  @Override public void getCenter(ValueCallback<String> resultCallback) {
    loadJavascript(WebMapFunctions.getCenter(), resultCallback);
  }

  /**
   * ACTION_DOWN records the start point. On ACTION_UP, a move below touchSlop on both axes is
   * treated as a tap: the click listener goes first, then the message or group click. A consumed
   * tap keeps the UP event from reaching the WebView.
   */
  @Override public boolean onTouchEvent(MotionEvent event) {
    // Example with a touchSlop of 16 px: DOWN at (100, 200) and UP at (110, 195) give offsets 10
    // and 5, both below 16, so it is a tap; UP at (130, 200) gives 30 on x, so the event goes to
    // the WebView as a map drag.
    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
      float upX = event.getX();
      float upY = event.getY();
      if (Math.abs(downX - upX) < touchSlop && Math.abs(downY - upY) < touchSlop) {
        // callOnClick returns true only when an OnClickListener is set, so handleTap runs only
        // without one.
        if (callOnClick() || handleTap()) {
          return true;
        }
      }
    } else if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
      downX = event.getX();
      downY = event.getY();
    }
    // ACTION_DOWN is always passed on so the WebView can start its own gesture handling; drags and
    // taps nobody consumed also end here.
    return super.onTouchEvent(event);
  }

  /**
   * A message attached to this view takes priority and is sent on the tap; only without one is the
   * tap offered to the enclosing list item.
   */
  private boolean handleTap() {
    if (MessageUtils.getMessage(this) != null) {
      MessageHelper.sendMessage(this);
      return true;
    } else {
      return performGroupClick();
    }
  }

  // Inside a RecyclerBlock list item, forward the tap to the
  // layout of the item that contains this view.
  private boolean performGroupClick() {
    // The tap is forwarded only inside a RecyclerBlock whose message shows a data item; no list,
    // or a list with another message type, leaves the event to the WebView.
    RecyclerBlock recyclerBlock = findRecyclerBlock();
    if (recyclerBlock == null) {
      return false;
    }
    Message message = MessageUtils.getMessage(recyclerBlock);
    if (message == null || message.getType() != MessageType.SHOW_DATA_ITEM) {
      return false;
    }
    // Clicking the item layout rather than this view triggers the item's own click handling.
    ViewGroup viewGroup = findPercentParent();
    if (viewGroup != null) {
      viewGroup.performClick();
      return true;
    }
    return false;
  }

  /**
   * Walks up to the nearest PercentRelativeLayout and returns its CardView parent when it has one,
   * otherwise the layout itself. The walk ends with null at the top, where the parent is null or
   * is not a View, such as the view root.
   */
  @Nullable private ViewGroup findPercentParent() {
    View view = getView();
    while (true) {
      ViewParent parent = view.getParent();
      if (parent == null) {
        return null;
      } else if (parent instanceof PercentRelativeLayout) {
        ViewParent grandParent = parent.getParent();
        if (grandParent != null && grandParent instanceof CardView) {
          return (CardView) grandParent;
        } else {
          return (ViewGroup) parent;
        }
      } else if (parent instanceof View) {
        view = (View) parent;
      } else {
        return null;
      }
    }
  }

  /**
   * Same upward walk as findPercentParent; null when this view is not inside a RecyclerBlock.
   */
  @Nullable private RecyclerBlock findRecyclerBlock() {
    View view = getView();
    while (true) {
      ViewParent parent = view.getParent();
      if (parent == null) {
        return null;
      } else if (parent instanceof RecyclerBlock) {
        return (RecyclerBlock) parent;
      } else if (parent instanceof View) {
        view = (View) parent;
      } else {
        return null;
      }
    }
  }

  /**
   * The block's own message (sent on a tap) is handled by the default handler on the UI thread.
   */
  @Override public void handleMessage(@NonNull Message message) {
    // A finishing activity drops the message, so no handler runs against a closing screen.
    AlradexBaseActivity activity = message.getActivity();
    if (!activity.isFinishing()) {
      activity.runOnUiThread(new MessageHandler(message));
    }
  }

  @Override public void cleanUp() {
    // The WebView is removed from its parent before destroy(), as WebView requires; the block must
    // not be used after this call.
    ViewParent parent = getParent();
    if (parent != null && parent instanceof ViewGroup) {
      ((ViewGroup) parent).removeView(this);
    }
    destroy();
  }

  @Override public void printInfo() {
    if (AlradexLog.DEBUG) {
      AlradexLog.d(toString());
    }
  }

  @Override public String getSimpleInfo() {
    return String.format("%s (%s)", this.getClass().getName(), getBlockId());
  }

  /**
   * Example: XML sets latitude 51.5, longitude -0.1 and showMarker false, so the map moves there
   * without a location marker, then draggable is applied. If either coordinate is missing, only
   * draggable is applied.
   */
  private void restoreMapState() {
    if (!Float.isNaN(latitude) && !Float.isNaN(longitude)) {
      if (showMarker) {
        setMyLocation(latitude, longitude);
      }
      moveToLocation(latitude, longitude);
    }
    setDraggable(draggable);
  }

  /**
   * Debug text used by printInfo; pixel sizes are not included.
   */
  @Override public String toString() {
    return this.getClass().getName() + " <mBlockId=" + blockId + ", mViewId=" + getId() +
        ", mXInPercent=" + xInPercent + ", mYInPercent=" + yInPercent +
        ", mWidthInPercent=" + widthInPercent + ", mHeightInPercent=" + heightInPercent + ">";
  }
}
