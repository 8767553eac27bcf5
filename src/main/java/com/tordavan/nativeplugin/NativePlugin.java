/*
 * Gives a host engine a set of Android services through one object: a spinning progress indicator
 * laid over the activity's content view, clipboard text, locale fields, memory figures, uptime,
 * asset bytes, the app-settings screen and a debuggable/emulator check. The constructor must run
 * first, because it fills the static context, activity and content layout that most other methods
 * read, and it records itself for getInstance. Strings and byte arrays cross the boundary as
 * UTF-8. Indicator work is posted to the UI thread through the activity, so it is skipped when the
 * context is not an activity.
 */
package com.tordavan.nativeplugin;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Debug;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.framgia.android.emulator.EmulatorDetector;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Currency;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

public class NativePlugin {
	private static final Charset UTF8_CHARSET = Charset.forName("UTF-8");
	private static Context mContext;
	private static Activity mActivity;
	private static FrameLayout mFrameLayout;

	private ProgressBar mProgress;
	private int activityIndicatorStyle;
	private float activityIndicatorScale;
	private float activityScreenX;
	private float activityScreenY;

	private static NativePlugin npInstance = null;
	static int testFlags = 0;

	/**
	 * Each construction overwrites the static instance, context, activity and layout, so the
	 * latest caller's context wins for every method.
	 */
	public NativePlugin(ContextWrapper ctx) {
		npInstance = this;
		mContext = ctx;
		if (mContext != null && mContext instanceof Activity) {
			mActivity = (Activity) mContext;
			View contentView = mActivity.getWindow().getDecorView().findViewById(android.R.id.content);
			// The layout is kept only when the content view is a FrameLayout, since the indicator
			// is added to it as a child.
			if (contentView != null && contentView instanceof FrameLayout) {
				mFrameLayout = (FrameLayout)contentView;
			}
		}
		else {
			mActivity = null;
			mFrameLayout = null;
		}
		activityIndicatorStyle = 0;
		activityIndicatorScale = 1.0f;
		activityScreenX = 0.5f;
		activityScreenY = 0.5f;
		// Gives the constructing thread a looper if it has none; the clipboard methods return
		// false or an empty result on any thread without one.
		if (Looper.myLooper() == null) {
			Looper.prepare();
		}
	}

	public synchronized static NativePlugin getInstance() {
		return npInstance;
	}

	public synchronized static Activity getActivity() {
		return mActivity;
	}

	/**
	 * Without an activity the runnable is dropped, so indicator start and stop have no effect for
	 * a non-activity context.
	 */
	private void runOnUiThread (Runnable r) {
		if (mActivity != null) {
			mActivity.runOnUiThread(r);
		}
	}

	/**
	 * Screen position is a fraction of the content view and the bar's size is 7% of each view side
	 * times the scale. Example: a 1080x1920 view at scale 1 and position 0.5/0.5 gives a 75x134
	 * bar with margins starting at x 503 (540 - 37) and y 893 (960 - 67).
	 */
	public void startActivityIndicator(final float screenX, final float screenY, final int indicatorStyle, final float indicatorScale) {
		activityIndicatorStyle = indicatorStyle;
		activityIndicatorScale = indicatorScale;
		activityScreenX = screenX;
		activityScreenY = screenY;

		if (mFrameLayout != null) {
			runOnUiThread(new Runnable() {
				public void run() {
					final View contentView = mFrameLayout;
					final int viewWidth = contentView.getWidth();
					final int viewHeight = contentView.getHeight();
					final int progWidth = (int)(viewWidth * 0.07f * activityIndicatorScale);
					final int progHeight = (int)(viewHeight * 0.07f * activityIndicatorScale);
					final int xPos =  contentView.getLeft() + (int)(viewWidth * activityScreenX) - (progWidth / 2);
					final int yPos =  contentView.getTop() + (int)(viewHeight * activityScreenY) - (progHeight / 2);

					android.widget.FrameLayout.LayoutParams flParams =
							new android.widget.FrameLayout.LayoutParams(progWidth, progHeight);
					flParams.setMargins(xPos, yPos, xPos+progWidth, yPos+progHeight);

					// Only the first call builds the bar, so its style is fixed until
					// stopActivityIndicator clears it; later calls just move and resize it.
					if (mProgress == null) {
						// indicator style indexes the progress bar style attribute
						int[] progStyles = {
								android.R.attr.progressBarStyleLarge,
								android.R.attr.progressBarStyleSmall,
								android.R.attr.progressBarStyleLargeInverse,
								android.R.attr.progressBarStyleSmallInverse
						};
						int progStyle = progStyles[activityIndicatorStyle];
						mProgress = new ProgressBar(mContext, null, progStyle);
						mProgress.setIndeterminate(true);
						mFrameLayout.addView(mProgress, flParams);
						mProgress.setVisibility(View.VISIBLE);
						mFrameLayout.bringChildToFront(mProgress);
					} else {
						mProgress.setLayoutParams(flParams);
					}
				}
			});
		}
	}

	public void stopActivityIndicator() {
		runOnUiThread(new Runnable() {
			public void run() {
				// Clearing mProgress lets the next start call create a new bar with the style then
				// requested.
				if (mProgress != null) {
					mProgress.setVisibility(View.GONE);
					if (mFrameLayout != null) {
						mFrameLayout.removeView(mProgress);
					}
					mProgress = null;
				}
			}
		});
	}

	public void openAppSettings() {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		// The package: URI points the system settings screen at this app's own details page.
		Uri uri = Uri.parse("package:" + mContext.getPackageName());
		intent.setData(uri);
		mContext.startActivity(intent);
	}

	public long getUptime() {
		// elapsedRealtime counts milliseconds since boot, so this returns microseconds; 2500 ms
		// becomes 2,500,000.
		return SystemClock.elapsedRealtime() * 1000;
	}

	public boolean setClipboard(byte[] bytes)
	{
		// The text arrives as UTF-8 bytes and is stored as a plain-text clip.
		String text = new String(bytes, UTF8_CHARSET);
		if (Looper.myLooper() != null) {
			ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
			if (clipboard != null) {
				ClipData clip = ClipData.newPlainText("Your OTP", text);
				if (clip != null) {
					clipboard.setPrimaryClip(clip);
					return true;
				}
			}
		}
		return false;
	}

	public byte[] getClipboard()
	{
		String text = "";
		if (Looper.myLooper() != null) {
			ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
			if (clipboard != null) {
				ClipData clipdata = clipboard.getPrimaryClip();
				if (clipdata != null) {
					// Only the first clip item is read, and any failure while reading its text
					// leaves the result empty instead of throwing.
					ClipData.Item item = clipdata.getItemAt(0);
					try {
						CharSequence t = item.getText();
						if (t != null) {
							text = t.toString();
						}
					} catch (Throwable e) {
					}
				}
			}
		}
		// An empty byte array means no looper, no clipboard, no clip or no text.
		return text.getBytes(UTF8_CHARSET);
	}

    /**
     * The field code selects one part of the default locale; unknown codes return null.
     */
    public String getLocaleInfo(int field) {
        String result;
        switch (field) {
            case 0x59: // language
                result = Locale.getDefault().getLanguage();
                break;
            case 0x67: // ISO3 language
                result = Locale.getDefault().getISO3Language();
                break;
            case 0x5A: // country
                result = Locale.getDefault().getCountry();
                break;
            case 0x68: // ISO3 country
                result = Locale.getDefault().getISO3Country();
                break;
            case 0x15: // Currency code iso4217
                result = Currency.getInstance(Locale.getDefault()).getCurrencyCode();
                break;
            default:
                result = null;
                break;
        }
        return result;
    }

	public static int getInfoState()
	{
		// Bit 4 marks a debuggable build and bit 2 an emulator, so a debuggable build on an
		// emulator returns 6.
		if ((mContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			testFlags = 4;
		} else {
			testFlags = 0;
		}
		final CountDownLatch detected = new CountDownLatch(1);
		EmulatorDetector.with(mActivity)
				.detect(new EmulatorDetector.OnEmulatorDetectorListener() {
					@Override
					public void onResult(boolean isEmulator) {
						testFlags |= (isEmulator?2:0);
						detected.countDown();
					}
				});
		// The detector answers on a thread of its own, so its result is waited for.
		try {
			// Blocks the caller until the detector reports; if interrupted, the interrupt flag is
			// restored and the flags are returned as they stand.
			detected.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return testFlags;
	}

	public void killApplication()
	{
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	byte[] readBuffer = null;
	public byte[] loadFromAssets(byte[] data) {
		// The asset name comes in as UTF-8; the buffer is sized from available(), and null is
		// returned when the asset cannot be opened.
		String name = new String(data, UTF8_CHARSET);
		readBuffer = null;
		try {
			InputStream stream = mContext.getAssets().open(name);
			readBuffer = new byte[stream.available()];
			// One read may return fewer bytes than asked for, so the buffer is filled in full.
			new DataInputStream(stream).readFully(readBuffer);
			stream.close();
		} catch (IOException e) {
		}
		return readBuffer;
	}



	/**
	 * One array is reused and returned on every call, so slots a call does not refill keep their
	 * earlier values, zero at first.
	 */
	long[] memStats = new long[6];

	public long[] getMemStats(int memoryStatsMask) {
		// Higher masks add more slots: 0 fills slots 1 and 2 with native heap figures, 1 also
		// fills 3 to 5 with system memory figures, 2 or more also fills slot 0; a negative mask
		// returns the array untouched.
		if (memoryStatsMask >= 0) {

			memStats[1] = Debug.getNativeHeapAllocatedSize();
			memStats[2] = Debug.getNativeHeapSize();
			if (memoryStatsMask >= 1) {
				ActivityManager am = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);
				if (am != null) {
					ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
					am.getMemoryInfo(memInfo);
					memStats[3] = memInfo.availMem;
					memStats[4] = memInfo.threshold;
					memStats[5] = memInfo.totalMem;
					if (memoryStatsMask >= 2) {
						// C flags = 2,  result: [ 0 1 2 3 4 5 ]
						Debug.MemoryInfo dbgInfo = am.getProcessMemoryInfo(new int[] {android.os.Process.myPid()})[0];
						// getTotalPss reports kilobytes, so multiplying by 1024 gives bytes.
						memStats[0] = dbgInfo.getTotalPss()*1024;
					}
				}
			}
		}
		return memStats;
	}

	public static void FixupAttribution()
	{
        // Each null attribution field is replaced with an empty string so later readers of this
        // object see no null text fields.
        AdjustAttribution result = Adjust.getAttribution();
        if (result.trackerName == null) {
            result.trackerName = "";
        }
        if (result.network == null) {
            result.network = "";
        }
        if (result.trackerToken == null) {
            result.trackerToken = "";
        }
        if (result.campaign == null) {
            result.campaign = "";
        }
        if (result.adgroup == null) {
            result.adgroup = "";
        }
        if (result.creative == null) {
            result.creative = "";
        }
        if (result.clickLabel == null) {
            result.clickLabel = "";
        }
        if (result.adid == null) {
            result.adid = "";
        }
	}
}
