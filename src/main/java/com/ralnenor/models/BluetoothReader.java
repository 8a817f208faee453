/*
 * Wraps the card-reader driver for the app. The inner Controller turns each driver callback into
 * an integer message code and posts it through ReaderMessageHandler, so the app hears it on that
 * handler's looper rather than inside the driver callback. stateChanged also records the link in
 * the volatile connected flag. startLinkingWizard builds a two-page dialog; onLastPageSelected
 * then connects the first bonded Bluetooth device and starts a timer-driven animation that polls
 * connected. startLinkingWizard must run first, because onLastPageSelected hands the wizard's
 * views and indicator images to that animation.
 */
package com.ralnenor.models;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pos.driver.CardDetectResult;
import com.pos.driver.InputMode;
import com.pos.driver.PhoneError;
import com.pos.driver.ReaderController;
import com.pos.driver.ReaderError;
import com.ralnenor.interfaces.DeviceHandler;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The SDK's reader: it turns the driver's events into calls of the app's DeviceHandler, and links
 * a Bluetooth reader through its wizard.
 */
public final class BluetoothReader {

	static String serialNumber = "";

	final Context context;
	final DeviceHandler deviceHandler;
	private final ReaderMessageHandler messages;
	private final ReaderController controller;
	/**
	 * Written by the driver's stateChanged and read by each animation tick on the main thread;
	 * volatile so that read sees the latest value without locking.
	 */
	volatile boolean connected;

	/**
	 * These wizard fields are set by startLinkingWizard and shared with its listeners, which
	 * dismiss the dialog and cancel the timer.
	 */
	Dialog wizard;
	WizardPagerAdapter wizPagerAdapter;
	Timer timer;
	private TextView titleView;
	private ImageView phoneImage;
	private ImageView readerImage;
	private LinearLayout pageIndicators;
	private List<Drawable> indicatorImages;

	public BluetoothReader(Context context, DeviceHandler deviceHandler) {
		this.context = context;
		this.deviceHandler = deviceHandler;
		this.messages = new ReaderMessageHandler(this);
		// Controller's constructor passes the outer context field to the driver, so it must be
		// created after context is assigned or the driver would get null.
		this.controller = new Controller();
	}

	/** The driver's events, as ReaderMessageHandler's messages. */
	private final class Controller extends ReaderController {
		Controller() {
			super(context);
		}

		@Override
		public void open() {
			send(1, null);
		}

		@Override
		public void close() {
			send(2, null);
		}

		@Override
		public void stateChanged(boolean state) {
			// The flag is set before posting, so by the time the message is handled the animation
			// can already see it. A true state sends the same code 1 as open, and a false state
			// the same code 2 as close.
			connected = state;
			send(state ? 1 : 2, null);
		}

		@Override
		public void cardDetected(CardDetectResult result, Hashtable cardData) {
			// Only these three results send a message; any other detect result is dropped.
			if (result == CardDetectResult.MCR) {
				send(4, new Card(cardData));
			} else if (result == CardDetectResult.BAD_SWIPE) {
				send(5, null);
			} else if (result == CardDetectResult.NO_CARD) {
				send(6, null);
			}
		}

		@Override
		public void reportPhoneError(PhoneError error) {
			// Other phone errors are not passed on to the app.
			if (error == PhoneError.PHONE_NOT_SUPPORTED) {
				send(7, null);
			}
		}

		@Override
		public void reportError(ReaderError error) {
			// A timeout sends code 8, and three different start or communication failures all
			// collapse into code 12; any other reader error sends nothing.
			if (error == ReaderError.TIMEOUT) {
				send(8, null);
			} else if (error == ReaderError.COMM_ERROR || error == ReaderError.FAIL_TO_START_AUDIO || error == ReaderError.FAIL_TO_START_BTV4) {
				send(12, null);
			}
		}

		@Override
		public void recovery(String text) {
			send(14, null);
		}
	}

	/**
	 * Queues the code and object on ReaderMessageHandler's looper, where the app's handler runs
	 * later.
	 */
	private void send(int what, Object object) {
		this.messages.obtainMessage(what, object).sendToTarget();
	}

	/** Listens for an audio-jack reader; one already plugged in starts at once. */
	public void startAudio() {
		this.controller.setInputMode(InputMode.AUDIO);
		// Audio input starts here only when a wired headset is already on; otherwise only the
		// input mode is set.
		if (((AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE)).isWiredHeadsetOn()) {
			this.controller.startAudioInput();
		}
	}

	/** Shows the linking wizard: a page asking to pair the reader, then the linking page. */
	public void startLinkingWizard() {
		LinearLayout root = new LinearLayout(this.context);
		root.setOrientation(LinearLayout.VERTICAL);
		// Padding, text size and the pager height below are fixed values and are not scaled for
		// screen density.
		root.setPadding(32, 32, 32, 32);
		this.titleView = new TextView(this.context);
		this.titleView.setText("Bluetooth Linking Wizard");
		this.titleView.setTextSize(20);
		root.addView(this.titleView);

		ViewPager pager = new ViewPager(this.context);
		this.wizPagerAdapter = new WizardPagerAdapter(this);
		TextView pairPage = new TextView(this.context);
		pairPage.setText("Pair the reader with this phone in the Bluetooth settings, then press Next.");
		this.wizPagerAdapter.addView(pairPage);
		LinearLayout linkPage = new LinearLayout(this.context);
		linkPage.setGravity(Gravity.CENTER);
		this.phoneImage = image("phone.png");
		this.readerImage = image("reader.png");
		linkPage.addView(this.phoneImage);
		TextView arrow = new TextView(this.context);
		arrow.setText("  \u2194  ");
		linkPage.addView(arrow);
		linkPage.addView(this.readerImage);
		this.wizPagerAdapter.addView(linkPage);
		pager.setAdapter(this.wizPagerAdapter);
		// The pager gets a fixed height of 240 pixels.
		root.addView(pager, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 240));

		// Index 0 is the plain indicator and index 1 the selected one; ProgressAnimationStep reads
		// them in the same order.
		this.indicatorImages = Arrays.asList(image("indicator.png").getDrawable(), image("indicator_selected.png").getDrawable());
		this.pageIndicators = new LinearLayout(this.context);
		this.pageIndicators.setGravity(Gravity.CENTER);
		for (int i = 0; i < this.wizPagerAdapter.getCount(); i++) {
			ImageView indicator = new ImageView(this.context);
			// Adds one indicator per adapter page, showing the first one selected because the
			// pager opens on page 0.
			indicator.setImageDrawable(this.indicatorImages.get(i == 0 ? 1 : 0));
			indicator.setPadding(8, 8, 8, 8);
			this.pageIndicators.addView(indicator);
		}
		root.addView(this.pageIndicators);

		Button nextButton = new Button(this.context);
		nextButton.setText("Next");
		// This AtomicBoolean is the flag that both close-question listeners reset to false after
		// either answer.
		nextButton.setOnClickListener(new WizardNextClickListener(this, this.wizPagerAdapter, pager, new AtomicBoolean(false)));
		pager.setOnPageChangeListener(new WizardPageChangeListener(this, this.wizPagerAdapter, nextButton));
		root.addView(nextButton);

		this.wizard = new Dialog(this.context);
		this.wizard.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.wizard.setContentView(root);
		this.wizard.show();
	}

	private ImageView image(String name) {
		ImageView view = new ImageView(this.context);
		// Class.getResourceAsStream resolves a bare name against this class's package, so the
		// images must sit beside the class on the classpath.
		view.setImageDrawable(new BitmapDrawable(this.context.getResources(), BitmapFactory.decodeStream(BluetoothReader.class.getResourceAsStream(name))));
		return view;
	}

	/**
	 * The wizard reached its last page: links the paired reader and starts the animation, or tells
	 * the app that no reader is paired.
	 */
	static void onLastPageSelected(BluetoothReader reader) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// A device without Bluetooth has no default adapter. That case and an empty bonded set
		// both end in code 13, with nothing connected.
		Set<BluetoothDevice> paired = adapter == null ? null : adapter.getBondedDevices();
		if (paired == null || paired.isEmpty()) {
			reader.send(13, null);
			return;
		}
		reader.send(0, null);
		// Connects whichever bonded device the set's iterator yields first; with several paired
		// readers, the choice follows that iteration order.
		reader.controller.connect(paired.iterator().next());
		// Cancels any earlier animation so that revisiting the last page does not run two at once.
		// A cancelled Timer cannot schedule again, so a new one is made.
		if (reader.timer != null) {
			reader.timer.cancel();
		}
		reader.timer = new Timer();
		// Ticks every 300 ms starting now; the main-looper Handler lets each tick touch the views
		// on the UI thread.
		reader.timer.schedule(new ProgressAnimationTask(reader, new Handler(Looper.getMainLooper()), reader.phoneImage, reader.readerImage,
				reader.wizPagerAdapter, reader.indicatorImages, reader.pageIndicators, reader.titleView), 0, 300);
	}
}
