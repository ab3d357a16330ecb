/*
 * Shows one image, animated GIF or HTML5 ad in a RelativeLayout that stacks an image view and a
 * web view under a close button, an ad badge and a logo. A caller sets the space id, size and
 * listener, then calls start, which asks AdManager for an ad; the answer comes back through
 * onSuccess or onFailed. onSuccess picks the image view or the web view by creative type and
 * places everything through layoutAd, which onLayout also reruns from the current bitmap or
 * creative size. Taps and closes go to AdTracker and the listener, and the closed flag keeps the
 * close report to one per request.
 */
package com.zalrelor.youlansdk.views.ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zalrelor.youlansdk.AdManager;
import com.zalrelor.youlansdk.entity.AdResponse;
import com.zalrelor.youlansdk.entity.Creative;
import com.zalrelor.youlansdk.listeners.ActionCallback;
import com.zalrelor.youlansdk.listeners.AdItstListener;
import com.zalrelor.youlansdk.listeners.AdRequestCallback;
import com.zalrelor.youlansdk.utils.AdClickHandler;
import com.zalrelor.youlansdk.utils.AdTracker;
import com.zalrelor.youlansdk.utils.Downloader;
import com.zalrelor.youlansdk.utils.ErrorLogger;
import com.zalrelor.youlansdk.utils.ResourceUtils;
import com.zalrelor.youlansdk.utils.Utils;

/**
 * Implements AdRequestCallback so AdManager can hand the ad response straight back to this view.
 */
public class AdITST extends RelativeLayout implements AdRequestCallback {

    private boolean showCloseButton = true;
    private String adSpaceId;
    private int width;
    private int height;
    private AdItstListener listener;
    /**
     * Kept from the constructor for building child views, handling clicks and requesting ads.
     */
    private Context context;

    private ImageView adImageView;
    private WebView webView;
    private ImageView adBadge;
    private ImageView logoImage;
    /**
     * Last accepted response, used for tracking, click handling and, when no bitmap is shown, as
     * the size source in onLayout; null until onSuccess accepts one.
     */
    private AdResponse adResponse;
    /**
     * Guards notifyClosed so a close is reported at most once; requestAd resets it.
     */
    private boolean closed = false;
    private ImageView closeButton;

    public AdITST(Context context) {
        super(context);

        this.context = context;

        initViews();
    }

    /**
     * XML constructor: reads adspace_id before the child views are built.
     */
    public AdITST(Context context, AttributeSet attrs) {
        super(context, attrs);

        readAttributes(context, attrs);

        this.context = context;

        initViews();
    }

    /**
     * Builds the children in z-order, with the image view and web view filling the layout and the
     * close button, badge and logo added on top. The image view gets a generated id first because
     * the other three are placed by rules relative to it.
     */
    private void initViews() {
        setBackgroundColor(Color.TRANSPARENT);

        adImageView = new ImageView(context);
        adImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        adImageView.setId(Utils.generateViewId());
        // Shared by the image view and the web view, so a tap on either counts as an ad click.
        OnTouchListener onTouchListener = new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consumes every non-UP event so the gesture keeps coming to this listener and the
                // release can be handled here.
                if (event.getAction() != MotionEvent.ACTION_UP) {
                    return true;
                }

                try {
                    // ignore touches released outside the view
                    if (event.getX() <= 0 || event.getY() <= 0 || event.getX() >= v.getRight() - v.getLeft() || event.getY() >= v.getBottom() - v.getTop()) {
                        return true;
                    }

                    if (listener != null) {
                        listener.onClick();
                    }

                    // The click is tracked before AdClickHandler acts on it, and both get the same
                    // event code 11.
                    AdTracker.getInstance().track(adResponse, 11);
                    AdClickHandler.handle(context, adResponse, 11, listener);
                } catch (Exception e) {
                    ErrorLogger.log(AdITST.class, e);
                }
                // After a handled click, returning false lets the touched view process the release
                // itself.
                return false;
            }
        };
        adImageView.setOnTouchListener(onTouchListener);
        addView(adImageView, params);

        webView = new WebView(context);
        // A minimal initial scale together with the wide viewport and overview mode lets page
        // content be fitted to the view width.
        webView.setInitialScale(1);
        webView.setOnTouchListener(onTouchListener);
        webView.setBackgroundColor(Color.TRANSPARENT);

        WebSettings webSettings = webView.getSettings();

        // Media autoplay without a user gesture is enabled only above JELLY_BEAN, the only range
        // where this setter is called.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.setMediaPlaybackRequiresUserGesture(false);
        }

        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        LayoutParams webParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addView(webView, webParams);

        closeButton = new ImageView(context);

        // Drawables are found by name through ResourceUtils rather than through a generated R id.
        Drawable closeDrawable = getResources().getDrawable(ResourceUtils.getResourceId(getContext(), "ylsdk_close_button"));
        closeButton.setImageDrawable(closeDrawable);
        // A 25 dp square pinned to the image view's top-right corner; the END rule is added only
        // above JELLY_BEAN.
        LayoutParams closeParams = new LayoutParams(Utils.dip2px(context, 25), Utils.dip2px(context, 25));
        closeParams.addRule(RelativeLayout.ALIGN_TOP, adImageView.getId());
        closeParams.addRule(RelativeLayout.ALIGN_RIGHT, adImageView.getId());

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            closeParams.addRule(RelativeLayout.ALIGN_END, adImageView.getId());
        }

        closeButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                closeAd();
            }
        });
        addView(closeButton, closeParams);

        Drawable adDrawable = getResources().getDrawable(ResourceUtils.getResourceId(getContext(), "ylsdk_ad"));
        int adBadgeWidth = Utils.dip2px(getContext(), 30);
        // The height keeps the drawable's aspect ratio at a 30 dp width; for example, a 60x24
        // drawable at a 90 px width gives round(90/60*24) = 36 px.
        int adBadgeHeight = (int) Math.round(adBadgeWidth * 1.0d / adDrawable.getIntrinsicWidth() * adDrawable.getIntrinsicHeight() );

        adBadge = new ImageView(context);
        adBadge.setImageDrawable(adDrawable);
        LayoutParams adBadgeParams = new LayoutParams(adBadgeWidth, adBadgeHeight);
        adBadgeParams.addRule(RelativeLayout.ALIGN_LEFT, adImageView.getId());

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            adBadgeParams.addRule(RelativeLayout.ALIGN_START, adImageView.getId());
        }

        adBadgeParams.addRule(RelativeLayout.ALIGN_BOTTOM, adImageView.getId());
        this.addView(adBadge, adBadgeParams);

        // The logo goes at the image view's bottom-right, opposite the badge at the bottom-left.
        logoImage = new ImageView(context);

        Drawable logoDrawable = getResources().getDrawable(ResourceUtils.getResourceId(getContext(), "ylsdk_logo"));

        int logoWidth = Utils.dip2px(getContext(), 50);
        // The height keeps the drawable's aspect ratio.
        int logoHeight = (int) Math.round(logoWidth * 1.0d / logoDrawable.getIntrinsicWidth() * logoDrawable.getIntrinsicHeight());
        logoImage.setImageDrawable(logoDrawable);
        LayoutParams logoParams = new LayoutParams(logoWidth, logoHeight);
        logoParams.addRule(RelativeLayout.ALIGN_RIGHT, adImageView.getId());

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            logoParams.addRule(RelativeLayout.ALIGN_END, adImageView.getId());
        }

        logoParams.addRule(RelativeLayout.ALIGN_BOTTOM, adImageView.getId());
        this.addView(logoImage, logoParams);
    }

    /**
     * Places the children by hand for a creative of the given size, overriding the rule-based
     * placement. Utils.calcuAdViewRect supplies the ad rectangle. The badge and logo go at its
     * lower corners, and the close button goes at the top, inset from the right by rect.left.
     */
    private void layoutAd(int width, int height) {
        // Skips the layout when either dimension is zero, which also keeps the division below from
        // dividing by zero.
        if (width * height == 0) {
            return;
        }

        int measuredWidth = getMeasuredWidth();
        int measuredHeight = getMeasuredHeight();

        // A zero measured width, as before the first measure pass, falls back to the window width.
        if (measuredWidth == 0) {
            measuredWidth = Utils.getWindowWidth(context);
        }

        if (measuredHeight == 0) {
            // The height then follows the creative's aspect ratio: a 1080 px width with a 600x500
            // creative gives 1080*500/600 = 900.
            measuredHeight = measuredWidth * height / width;
        }

        Rect rect = Utils.calcuAdViewRect(getMeasuredWidth(), getMeasuredHeight(), width, height);

        if (rect != null) {
            // The bottom edge sits halfway between rect.bottom and the view's bottom. With
            // measuredHeight 900 and rect.bottom 800 that is 900 - round(100/2) = 850, and the
            // badge's top sits one measured height above it.
            adBadge.layout(rect.left, measuredHeight - (int) Math.round((measuredHeight - rect.bottom) / 2.0d) - adBadge.getMeasuredHeight(), rect.left + adBadge.getMeasuredWidth(), measuredHeight - (int) Math.round((measuredHeight - rect.bottom) / 2.0d) - adBadge.getMeasuredHeight() + adBadge.getMeasuredHeight());
            logoImage.layout(measuredWidth - rect.left - logoImage.getMeasuredWidth(), measuredHeight - (int) Math.round((measuredHeight - rect.bottom) / 2.0d) - logoImage.getMeasuredHeight(), measuredWidth - rect.left - logoImage.getMeasuredWidth() + logoImage.getMeasuredWidth(), measuredHeight - (int) Math.round((measuredHeight - rect.bottom) / 2.0d) - logoImage.getMeasuredHeight() + logoImage.getMeasuredHeight());
            // The close button sits at the very top, with its right edge at measuredWidth -
            // rect.left.
            closeButton.layout(measuredWidth - rect.left - closeButton.getMeasuredWidth(), 0, measuredWidth - rect.left - closeButton.getMeasuredWidth() + closeButton.getMeasuredWidth(), closeButton.getMeasuredHeight());
            adImageView.layout(rect.left, rect.top, rect.left + rect.right, rect.top + rect.bottom);
            webView.layout(rect.left, rect.top, rect.left + rect.right, rect.top + rect.bottom);
        }

        // Runs even when no rectangle comes back, so the badge and logo are shown and the close
        // button follows showCloseButton either way.
        adBadge.setVisibility(View.VISIBLE);
        logoImage.setVisibility(View.VISIBLE);
        closeButton.setVisibility(showCloseButton ? View.VISIBLE : View.GONE);
    }

    /**
     * Reads the unprefixed adspace_id attribute; if the attribute is missing, the space id is
     * null.
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            setAdSpaceId(attrs.getAttributeValue(null, "adspace_id"));

            this.context = context;
        }
    }

    /**
     * Resets the closed flag so a new ad can report its own close; the configured width and height
     * are sent with the request.
     */
    private void requestAd() {
        closed = false;

        AdManager.requestAd(context, adSpaceId, width, height, this);
    }

    /**
     * A synchronized check-and-set on closed, so the tracking code 20 and listener.closed happen
     * once no matter how many paths call it.
     */
    private synchronized void notifyClosed() {
        if (!closed) {
            closed = true;
            AdTracker.getInstance().track(adResponse, 20);
            if (listener != null) {
                listener.closed();
            }
        }
    }

    /**
     * Reports the close before removing the view; if the removal detaches it, onDetachedFromWindow
     * finds closed already set and does nothing more.
     */
    public void closeAd() {
        notifyClosed();
        Utils.closeSelf(this);
    }

    public void closeSelf(View view) {
        Utils.closeSelf(view);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // A view detached without closeAd still reports a close.
        notifyClosed();
    }

    @Override
    public void onFailed(String message) {
        if (listener != null) {
            listener.failed(message);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        int width = 0;
        int height = 0;

        if (adImageView != null && adImageView.getDrawable() != null) {
            if (adImageView.getDrawable() instanceof BitmapDrawable) {
                BitmapDrawable bitmapDrawable = (BitmapDrawable) adImageView.getDrawable();
                Bitmap bitmap = bitmapDrawable.getBitmap();

                if (bitmap == null) {
                    return;
                }

                width = bitmap.getWidth();
                height = bitmap.getHeight();
            } else {
                return;
            }
        } else {
            if (adResponse == null) {
                return;
            }

            Creative creative = adResponse.firstCreative();
            if (creative == null) {
                return;
            }

            width = creative.width;
            height = creative.height;
        }

        layoutAd(width, height);
    }

    @Override
    public void onSuccess(AdResponse response) {
        if (response == null) {
            onFailed("no response was found");
            return;
        }

        final Creative creative = response.firstCreative();
        // These rejections happen before adResponse is replaced, so the previous ad's tracking and
        // click data stay in place.
        if (creative == null || Utils.isNullOrEmpty(creative.url)) {
            onFailed("no creative was found");
            return;
        }

        this.adResponse = response;

        // clear the previously shown page
        webView.loadUrl("about:blank");

        if (creative.type.equals("img")) {
            // The callback runs when the download ends; only status 1 with a non-null stream is
            // accepted.
            Downloader.download(creative.url, new ActionCallback<Downloader.DownloadResult>() {

                @Override
                public void action(Downloader.DownloadResult result, int status, Exception e) {
                    if (result == null || status != 1 || result.getStream() == null) {
                        onFailed("failed to download creative");
                        return;
                    }

                    try {
                        // The raw bytes are kept so that Utils.isGif can check the same data that
                        // is decoded.
                        byte[] imageBytes = Utils.convertStreamToByteArray(result.getStream());
                        Bitmap bitmap = Utils.convertByteArrayTobitmap(imageBytes);

                        if (bitmap == null) {
                            onFailed("failed to decode image creative");
                            return;
                        }

                        if (listener != null) {
                            // onAdReady fires after a successful decode and before the creative is
                            // placed.
                            listener.onAdReady();
                        }

                        // animated GIFs are shown through the web view
                        if (Utils.isGif(imageBytes)) {
                            // Layout runs before the HTML loads, sized from the decoded bitmap.
                            layoutAd(bitmap.getWidth(), bitmap.getHeight());

                            // The placeholders, in order, are viewport width, img width, img
                            // height and img src; %% gives the literal percent signs in the CSS,
                            // and the table-cell body centres the image both ways.
                            String format = "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\"><head><meta charset='UTF-8'/><meta name=\"viewport\" content=\"width=%s,target-densitydpi=device-dpi,minimum-scale=0.1,maximum-scale=10,user-scalable=yes\"/><style type=\"text/css\">html,body{width:100%%;height:100%%}html{display:table}body{display:table-cell;vertical-align:middle;text-align:center}*{margin:0;padding:0}</style></head><body><img id='img' width='%s' height='%s' src=\"%s\"/></body></html>";
                            // The URL is HTML-escaped before it goes into the src attribute, and a
                            // null URL leaves src empty.
                            String imageUrl = result.getUrl() == null ? "" : TextUtils.htmlEncode(String.valueOf(result.getUrl()));
                            String markup = String.format(format, bitmap.getWidth(), bitmap.getWidth(), bitmap.getHeight(), imageUrl);
                            // With a null base URL, the web view fetches the image itself from
                            // src.
                            webView.loadDataWithBaseURL(null, markup, "text/html", "utf-8", null);

                            webView.setVisibility(View.VISIBLE);
                            adImageView.setVisibility(View.INVISIBLE);
                        } else {
                            adImageView.setImageBitmap(bitmap);
                            layoutAd(bitmap.getWidth(), bitmap.getHeight());

                            webView.setVisibility(View.INVISIBLE);
                            adImageView.setVisibility(View.VISIBLE);
                        }


                        // Tracked with code 2 only when the creative was placed without an
                        // exception.
                        AdTracker.getInstance().track(adResponse, 2);
                    } catch (Exception e1) {
                        onFailed("failed to decode image creative");
                    } finally {
                        // The download result is closed on every path past the first check,
                        // including decode failures.
                        if (result != null) {
                            result.close();
                        }
                    }
                }
            });
        } else if (creative.type.equals("html5")) {
            webView.loadUrl(creative.url);
            webView.setVisibility(View.VISIBLE);
            adImageView.setVisibility(View.INVISIBLE);

            if (listener != null) {
                listener.onAdReady();
            }

            // The creative's dimensions are used only when their product is positive, otherwise
            // the current measured size is used; if that is zero too, layoutAd returns early.
            int width = creative.width * creative.height > 0 ? creative.width : getMeasuredWidth();
            int height = creative.width * creative.height > 0 ? creative.height : getMeasuredHeight();
            layoutAd(width, height);

            AdTracker.getInstance().track(adResponse, 2);
        } else {
            onFailed("unknown creative type");
        }
    }

    public void setAdSpaceId(String adSpaceId) {
        this.adSpaceId = adSpaceId;
    }

    public void setListener(AdItstListener listener) {
        this.listener = listener;
    }

    /**
     * Takes effect at once and is applied again by each layoutAd.
     */
    public void setShowCloseButton(boolean show) {
        this.showCloseButton = show;
        closeButton.setVisibility(showCloseButton ? View.VISIBLE : View.GONE);
    }

    /**
     * The size is sent with the ad request; it does not size the view.
     */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void start() {
        // Below ICE_CREAM_SANDWICH, nothing is requested and no listener callback fires.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return;
        }

        requestAd();
    }

    public void start(String adSpaceId) {
        // The overloads set the space id, and the listener, then take the same start path.
        setAdSpaceId(adSpaceId); start();
    }

    public void start(String adSpaceId, AdItstListener listener) {
        setListener(listener); start(adSpaceId);
    }
}
