/*
 * Plays a video ad in a VideoPlayer, with an ad badge and a logo pinned to the bottom corners.
 * start asks AdManager for an ad using the set size and duration bounds, and onSuccess downloads
 * the first creative and gives the player its URL. Player callbacks then drive tracking: play
 * start, the 25, 50 and 75 percent marks, and completion, with errors also forwarded to the
 * listener when one is set. Each request resets the quartile flags and the closed flag.
 */
package com.zalrelor.youlansdk.views.ad;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zalrelor.youlansdk.AdManager;
import com.zalrelor.youlansdk.entity.AdResponse;
import com.zalrelor.youlansdk.entity.Creative;
import com.zalrelor.youlansdk.listeners.ActionCallback;
import com.zalrelor.youlansdk.listeners.AdRequestCallback;
import com.zalrelor.youlansdk.listeners.AdVideoListener;
import com.zalrelor.youlansdk.utils.AdClickHandler;
import com.zalrelor.youlansdk.utils.AdTracker;
import com.zalrelor.youlansdk.utils.Downloader;
import com.zalrelor.youlansdk.utils.ErrorLogger;
import com.zalrelor.youlansdk.utils.ResourceUtils;
import com.zalrelor.youlansdk.utils.Utils;
import com.zalrelor.youlansdk.views.base.VideoPlayer;

/**
 * Acts both as the ad-request callback and as the player's listener.
 */
public class AdVideo extends RelativeLayout implements AdRequestCallback,
		VideoPlayer.PlayerListener {
	private String adSpaceId;
	private int width = 0;
	private int height = 0;
	/**
	 * Duration bounds sent with every ad request; setMnd and setMxd change them.
	 */
	private int minDuration = 15;
	private int maxDuration = 60;
	private AdVideoListener listener;
	private Context context;

	private VideoPlayer player;
	private ImageView adBadge;
	private ImageView logoImage;
	/**
	 * One flag per quartile, so each mark is tracked once per request.
	 */
	private boolean reached25 = false;
	private boolean reached50 = false;
	private boolean reached75 = false;

	private boolean closed = false;
	private AdResponse adResponse;

	public AdVideo(Context context) {
		super(context);

		this.context = context;
		initViews();
	}

	public AdVideo(Context context, AttributeSet attrs) {
		super(context, attrs);

		readAttributes(context, attrs);

		this.context = context;

		initViews();
	}

	/**
	 * The player is built with its sound and close buttons hidden and progress shown, and it
	 * reports back to this view. A tap on it tracks code 11 and hands the click to AdClickHandler.
	 */
	private void initViews() {
		player = new VideoPlayer(context);
		player.setShowSoundButton(false);
		player.setShowCloseButton(false);
		player.setShowProgress(true);
		player.setAdMediaPlayerListener(this);
		player.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					if (listener != null) {
						listener.onClick();
					}

					AdTracker.getInstance().track(adResponse,
							11);
					AdClickHandler.handle(context, adResponse,
							11, listener);
				} catch (Exception e) {
					ErrorLogger.log(AdVideo.class, e);
				}
			}
		});
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		player.setLayoutParams(params);
		addView(player);

		Drawable adDrawable = getResources().getDrawable(
				ResourceUtils.getResourceId(getContext(), "ylsdk_ad"));
		adBadge = new ImageView(context);
		adBadge.setImageDrawable(adDrawable);

		int adBadgeWidth = Utils.dip2px(getContext(), 30);
		// The height keeps the aspect ratio at a 30 dp width, plus 15 px; the logo below gets the
		// same extra height.
		int adBadgeHeight = (int) Math.round(adBadgeWidth * 1.0d
				/ adDrawable.getIntrinsicWidth()
				* adDrawable.getIntrinsicHeight()) + 15;
		LayoutParams adBadgeParams = new LayoutParams(adBadgeWidth,
				adBadgeHeight);
		// Pinned to the layout's bottom-left corner; the START rule is added only above
		// JELLY_BEAN.
		adBadgeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adBadgeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
			adBadgeParams.addRule(RelativeLayout.ALIGN_PARENT_START);
		}

		adBadge.setLayoutParams(adBadgeParams);
		addView(adBadge);

		int logoWidth = Utils.dip2px(getContext(), 60);
		Drawable logoDrawable = getResources().getDrawable(
				ResourceUtils.getResourceId(getContext(), "ylsdk_logo"));
		int logoHeight = (int) Math.round(logoWidth * 1.0d / logoDrawable.getIntrinsicWidth()
				* logoDrawable.getIntrinsicHeight()) + 15;

		logoImage = new ImageView(context);
		logoImage.setImageDrawable(logoDrawable);
		LayoutParams logoParams = new LayoutParams(logoWidth, logoHeight);
		logoParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		logoParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
			logoParams.addRule(RelativeLayout.ALIGN_PARENT_END);
		}

		logoImage.setLayoutParams(logoParams);
		addView(logoImage);
	}

	private void readAttributes(Context context, AttributeSet attrs) {
		if (attrs != null) {
			setAdSpaceId(attrs.getAttributeValue(null, "adspace_id"));

			this.context = context;
		}
	}

	/**
	 * Clears all per-ad state before the request, so a new ad reports its own quartiles and close.
	 */
	private void requestAd() {
		reached25 = false;
		reached50 = false;
		reached75 = false;

		closed = false;

		AdManager.requestAd(context, adSpaceId, width, height, minDuration, maxDuration, this);
	}

	/**
	 * Only the listener is told here; the close tracking is sent in closeAd.
	 */
	private void notifyClosed() {
		if (!closed) {
			closed = true;

			if (listener != null) {
				listener.closed();
			}
		}
	}

	public void closeAd() {
		// Tracked on every call, outside the closed guard.
		AdTracker.getInstance().track(adResponse, 20);
		notifyClosed();
		Utils.closeSelf(this);
	}

	@Override
	public void onCompletion() {
		AdTracker.getInstance().track(adResponse, 23);

		if (listener != null) {
			listener.finished();
		}
	}

	public void onDestroy() {
		player.destroyDrawingCache();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		// The detach path tells the listener about the close but sends no close tracking.
		notifyClosed();
		player.destroyDrawingCache();
	}

	@Override
	public void onError(int what, String error) {
		// The player's numeric error code is dropped, and only the text reaches the listener.
		if (listener != null) {
			listener.failed(error);
		}
	}

	@Override
	public void onFailed(String message) {
		if (listener != null) {
			listener.failed(message);
		}
	}

	/**
	 * Lifecycle hooks the host calls; they only forward to the player.
	 */
	public void onPause() {
		player.pause();
	}

	@Override
	public void onPlayStarted(int milliseconds) {
		AdTracker.getInstance().track(adResponse, 22);

		if (listener != null) {
			listener.onPlayStarted(milliseconds);
		}
	}

	// reports each playback quartile once
	@Override
	public void onProgress(int percent) {
		// The highest mark is checked first, so a jump from 20 to 80 percent tracks only the 75
		// mark, and the 25 and 50 marks are sent for that ad only if progress later falls below
		// 75.
		if (percent >= 75) {
			if (reached75) {
				return;
			}

			reached75 = true;

			AdTracker.getInstance().track(adResponse,
					31);
		} else if (percent >= 50) {
			if (reached50) {
				return;
			}

			reached50 = true;

			AdTracker.getInstance().track(adResponse,
					30);
		} else if (percent >= 25) {
			if (reached25) {
				return;
			}

			reached25 = true;

			AdTracker.getInstance().track(adResponse,
					29);
		}
	}

	public void onResume() {
		player.resume();
	}

	@Override
	public void onSuccess(AdResponse response) {
		// The response is stored before the null check, so a null response also clears the
		// previous one.
		this.adResponse = response;

		if (response == null) {
			onFailed("no response was found");
			return;
		}

		Creative creative = response.firstCreative();
		if (creative == null) {
			onFailed("failed get material");
			return;
		}
		
		// The video is downloaded first, and the player gets the result's URL rather than
		// creative.url.
		Downloader.download(creative.url, new ActionCallback<Downloader.DownloadResult>() {

			@Override
			public void action(Downloader.DownloadResult result, int status, Exception e) {
				// Only a non-null result with status 1 goes on; onAdReady fires before the player
				// gets the URL.
				if (result == null || status != 1) {
					onFailed("failed to download creative");
					return;
				}

				try {
					if (listener != null) {
						listener.onAdReady();
					}

					player.setUrl(result.getUrl());

					AdTracker.getInstance().track(adResponse,
							2);
				} catch (Exception e1) {
					onFailed("failed get material");
				} finally {
					// Closed on every path once a result exists.
					result.close();
				}
			}
		});
	}

	public void setAdSpaceId(String adSpaceId) {
		this.adSpaceId = adSpaceId;
	}

	public void setListener(AdVideoListener listener) {
		this.listener = listener;
	}

	/**
	 * Changes the bounds only for later requests, not for one already sent.
	 */
	public void setMnd(int minDuration) {
		this.minDuration = minDuration;
	}
	
	public void setMxd(int maxDuration) {
		this.maxDuration = maxDuration;
	}
	
	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public void start() {
		// Below ICE_CREAM_SANDWICH, no request is made and no callback fires.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			return;
		}

		requestAd();
	}

	public void start(String adSpaceId) {
		setAdSpaceId(adSpaceId);

		start();
	}

	public void start(String adSpaceId, AdVideoListener listener) {
		setListener(listener);

		start(adSpaceId);
	}
}
