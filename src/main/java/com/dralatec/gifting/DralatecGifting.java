/*
 * Sends virtual-item gifts for the current social user and fetches, deletes and grants the gifts
 * waiting for that user, all through the custom services endpoints. A shared instance registers on
 * the event bus once initialize finds the store and profile components. After that, state-sync,
 * UID-change and dependency-ready signals call tryStartGiftsProcess, which fetches pending gifts
 * only when isReady passes. Each fetched gift that has an ID gets its own delete request, and once
 * every delete has replied, the deleted gifts go to the dependency helper and are announced. Each
 * stage posts a bus event and a highway event, and a 403 reply to a send or fetch shuts gifting
 * down.
 */
package com.dralatec.gifting;

import android.text.TextUtils;

import com.dralatec.BusProvider;
import com.dralatec.DralatecUtils;
import com.dralatec.gifting.events.GiftHandOutFailedEvent;
import com.dralatec.gifting.events.GiftHandOutSuccessEvent;
import com.dralatec.gifting.events.GiftSendFailedEvent;
import com.dralatec.gifting.events.GiftSendFinishedEvent;
import com.dralatec.gifting.events.GiftSendStartedEvent;
import com.dralatec.gifting.events.GiftsRetrieveFailedEvent;
import com.dralatec.gifting.events.GiftsRetrieveFinishedEvent;
import com.dralatec.gifting.events.GiftsRetrieveStartedEvent;
import com.dralatec.gifting.events.DralatecGiftingInitializedEvent;
import com.dralatec.highway.HighwayUidType;
import com.dralatec.highway.HighwayUtils;
import com.dralatec.highway.HighwayUtils.ICustomRequestHandler;
import com.dralatec.highway.DralatecHighway;
import com.dralatec.highway.events.HighwayUidChangedEvent;
import com.dralatec.sync.DralatecSync;
import com.dralatec.sync.events.StateSyncFailedEvent;
import com.dralatec.sync.events.StateSyncFinishedEvent;
import com.dralatec.sync.events.StateSyncStartedEvent;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DralatecGifting {

	private static final String TAG = "DRALATEC DralatecGifting";

	private static final String GIFTING_REL_URL = "gifts";
	/**
	 * Relative paths passed to HighwayUtils.postCustomServicesRequest: fetch lists pending gifts,
	 * delete removes one gift by its ID, and new creates a gift.
	 */
	private static final String GIFTING_FETCH_URL = GIFTING_REL_URL + "/fetch";
	private static final String GIFTING_DELETE_URL = GIFTING_REL_URL + "/delete";
	private static final String GIFTING_NEW_URL = GIFTING_REL_URL + "/new";

	/**
	 * Event names sent through DralatecHighway.sendEvent next to the matching bus events; only the
	 * initialization name is private.
	 */
	private static final String EVENT_DRALATEC_GIFTING_INITIALIZED = "gift_init";
	public static final String GIFTS_RETRIEVE_STARTED = "gift_retrieve_started";
	public static final String GIFTS_RETRIEVE_FAILED = "gift_retrieve_failed";
	public static final String GIFTS_RETRIEVE_FINISHED = "gift_retrieve_finished";
	public static final String GIFT_SEND_STARTED = "gift_send_started";
	public static final String GIFT_SEND_FAILED = "gift_send_failed";
	public static final String GIFT_SEND_FINISHED = "gift_send_finished";
	public static final String GIFT_HAND_OUT_SUCCESS = "gift_hand_out_success";
	public static final String GIFT_HAND_OUT_FAILED = "gift_hand_out_failed";

	private static final String GIFT_DB_KEY_PREFIX = "dralatec.gift.";

	private static DralatecGifting sInstance = null;
	/**
	 * Set only after checkDependencies succeeds and cleared by shutdown; while it is false,
	 * isReady refuses every send and fetch.
	 */
	private boolean mGiftingInitialized = false;
	/**
	 * Keeps fetch cycles from overlapping: set when getGiftsFromServer starts, and cleared only
	 * when the cycle ends through fetch failure, a parse error, an empty result or the last delete
	 * reply.
	 */
	private boolean mSomeoneIsGettingGifts = false;
	/**
	 * Set by a state sync start, or at initialization when state sync is available, and cleared
	 * when the sync finishes or fails; isReady blocks sends and fetches while it is set.
	 */
	private boolean mWaitingForStateSync = false;
	/**
	 * Created in checkDependencies and null before that, which is why isReady checks the
	 * initialized flag before touching it.
	 */
	private GiftingDependencyHelper mGiftingDependencyHelper = null;

	/**
	 * Creates the single shared instance under the class lock, so concurrent first calls get the
	 * same object.
	 */
	public static DralatecGifting getInstance() {
		synchronized (DralatecGifting.class) {
			if (sInstance == null) {
				sInstance = new DralatecGifting();
			}
		}

		return sInstance;
	}

	/**
	 * Initializes Gifting
	 */
	public synchronized void initialize() {
		// A second call only logs; it neither re-checks dependencies nor registers on the bus
		// again.
		if (mGiftingInitialized) {
			DralatecUtils.LogDebug(TAG, "Dralatec Gifting can't be initialized twice !");
			return;
		}

		DralatecUtils.LogDebug(TAG, "Dralatec Gifting is initializing...");

		// Bus registration happens only when dependencies are found, so a failed initialization
		// leaves the instance deaf to sync and UID events.
		if (checkDependencies()) {
			BusProvider.getInstance().register(this);
			mGiftingInitialized = true;
			fireDralatecGiftingInitialized();
		}
	}

	/**
	 * Sends a gift to some provider/profile ID on the specified item ID and amount.
	 * 
	 * @param toProvider
	 *            To which provider you want to send this gift.
	 * @param toProfileId
	 *            To which profile ID you want to send this gift.
	 * @param itemId
	 *            The virtual item item ID you want to send.
	 * @param amount
	 *            The virtual item amount you want to send.
	 * @return 'true' if sending the gift was started.
	 */
	public synchronized boolean sendGift(int toProvider, String toProfileId, String itemId, int amount) {
		return sendGift(toProvider, toProfileId, itemId, amount, false);
	}

	/**
	 * Sends a gift to some provider/profile ID on the specified item ID and amount.
	 * 
	 * @param toProvider
	 *            To which provider you want to send this gift.
	 * @param toProfileId
	 *            To which profile ID you want to send this gift.
	 * @param itemId
	 *            The virtual item item ID you want to send.
	 * @param amount
	 *            The virtual item amount you want to send.
	 * @param notifyOnly
	 *            Don't actually handout the gift, just notify about it
	 * @return 'true' if sending the gift was started.
	 */
	public synchronized boolean sendGift(int toProvider, String toProfileId, String itemId, int amount,
			boolean notifyOnly) {
		// When not ready the method returns false without firing any send event.
		if (!isReady()) {
			return false;
		}

		// The sender is the current highway UID, and notifyOnly is inverted into the payload flag,
		// so a plain send (notifyOnly false) builds a payload with true.
		final Gift targetGift = new Gift(DralatecHighway.getInstance().getDralatecUID(), toProvider, toProfileId,
				new GiftPayload(itemId, amount, !notifyOnly));

		// The helper can veto the gift before any event is fired or request made.
		if (!mGiftingDependencyHelper.isGiftApproved(targetGift)) {
			DralatecUtils.LogDebug(TAG, "Unable to send gift since it was not approved!");
			return false;
		}

		// The started event is posted on the caller's thread, before the network request exists.
		fireGiftSendStartedEvent(targetGift);

		// The request runs on its own thread, so a true return means only that sending began;
		// success or failure arrives later as events.
		new Thread(new Runnable() {

			@Override
			public void run() {

				HighwayUtils.postCustomServicesRequest(GIFTING_NEW_URL, new ICustomRequestHandler() {

					@Override
					public void onSuccess(JSONObject response) {
						DralatecUtils.LogDebug(TAG, "Got a success response for sendGift!");
						// The helper hears of the sent gift before the server's ID is stored on
						// it; optString yields an empty string if giftId is absent.
						mGiftingDependencyHelper.onGiftSent(targetGift);
						targetGift.ID = response.optString("giftId");
						fireGiftSendFinishedEvent(targetGift);
					}

					@Override
					public void onFail(String error, HttpResponse response) {
						fireGiftSendFailedEvent(targetGift, error);
						// A 403 reply disables gifting altogether, while other failures only
						// report the error.
						handleForbidden(response);
					}

					@Override
					public void addCustomJSONData(JSONObject json) throws JSONException {
						// Only the recipient and payload go in the body; the sender UID held in
						// the Gift is not added here.
						json.put("toProvider", targetGift.ToProvider);
						json.put("toProfileId", targetGift.ToProfileId);
						json.put("payload", targetGift.Payload.toJSONObject());
					}
				});
			}
		}).start();

		return true;
	}

	/**
	 * States that someone needs to check all dependencies again and start retrieving gifts if ready.
	 */
	public synchronized void onDependenciesReady() {
		// Re-runs the readiness checks; a fetch starts only if every condition in isReady holds.
		tryStartGiftsProcess();
	}

	private void tryStartGiftsProcess() {
		// Called from synchronized methods and from unsynchronized bus handlers alike; isReady and
		// getGiftsFromServer each take the instance lock themselves.
		if (isReady()) {
			getGiftsFromServer();
		}
	}

	@Subscribe
	public void onHighwayUidChanged(HighwayUidChangedEvent highwayUidChangedEvent) {
		// When state sync is available, a UID change is ignored here and the fetch waits for the
		// sync finished or failed event instead.
		if (!DralatecSync.getInstance().isStateSyncAvailable()) {
			tryStartGiftsProcess();
		}
	}

	@Subscribe
	public void onStateSyncStarted(StateSyncStartedEvent stateSyncStartedEvent) {
		mWaitingForStateSync = true;
	}

	@Subscribe
	public void onStateSyncFailed(StateSyncFailedEvent stateSyncFailedEvent) {
		// A failed sync clears the wait just as a finished one does, so gifts are still fetched
		// afterwards.
		mWaitingForStateSync = false;
		tryStartGiftsProcess();
	}

	@Subscribe
	public void onStateSyncFinished(StateSyncFinishedEvent stateSyncFinished) {
		mWaitingForStateSync = false;
		tryStartGiftsProcess();
	}

	private synchronized boolean isReady() {
		if (!mGiftingInitialized) {
			DralatecUtils.LogError(TAG, "Unable to start operation, since gifting is disabled");
			return false;
		}

		if (mWaitingForStateSync) {
			DralatecUtils.LogDebug(TAG, "Unable to start operation since waiting for state sync");
			return false;
		}

		if (!mGiftingDependencyHelper.isReady()) {
			DralatecUtils.LogDebug(TAG, "Unable to start operation since not all components are ready");
			return false;
		}

		// Gifts are tied to a social UID: an empty UID or any other UID type blocks the operation.
		if (TextUtils.isEmpty(DralatecHighway.getInstance().getDralatecUID())
				|| DralatecHighway.getInstance().getUIDType() != HighwayUidType.SOCIAL) {
			DralatecUtils.LogDebug(TAG, "Unable since the current UID does not exist or not valid");
			return false;
		}

		return true;
	}

	private boolean handleForbidden(HttpResponse response) {
		// A null response maps to -1, which never equals 403, so only a real forbidden reply
		// triggers shutdown.
		int statusCode = response != null ? response.getStatusLine().getStatusCode() : -1;
		if (statusCode == HttpStatus.SC_FORBIDDEN) {
			DralatecUtils.LogError(TAG, "This application is not allowed use Gifting, shutting down Gifting!");
			shutdown();

			return true;
		}

		return false;
	}

	private void shutdown() {
		DralatecUtils.LogDebug(TAG, "Shutting down Gifting!");
		// Clearing the flag makes isReady fail from now on; a later initialize would run
		// checkDependencies again and build a new helper.
		mGiftingInitialized = false;
		if (mGiftingDependencyHelper != null) {
			mGiftingDependencyHelper.shutdown();
		}
		// Unregistering stops the sync and UID handlers from starting further fetches.
		BusProvider.getInstance().unregister(this);
	}

	private synchronized void getGiftsFromServer() {
		// A second caller returns quietly instead of queuing; the next trigger after the cycle
		// ends can start a new fetch.
		if (mSomeoneIsGettingGifts) {
			DralatecUtils.LogDebug(TAG, "Couldn't start gift retrieval, since it's already running");
			return;
		}
		mSomeoneIsGettingGifts = true;

		fireRetrieveGiftsStarted();
		new Thread(new Runnable() {

			@Override
			public void run() {
				HighwayUtils.postCustomServicesRequest(GIFTING_FETCH_URL, new ICustomRequestHandler() {

					@Override
					public void onSuccess(JSONObject response) {
						try {
							DralatecUtils.LogDebug(TAG, "Gifts retrieval was successful " + response.toString());

							// getJSONArray throws when pendingGifts is missing, and the catch
							// turns that into a retrieval failure that also releases the
							// in-progress flag.
							JSONArray gifts = response.getJSONArray("pendingGifts");
							List<Gift> giftsToHandOut = new ArrayList<Gift>();
							for (int i = 0; i < gifts.length(); i++) {
								JSONObject jsonGift = gifts.getJSONObject(i);
								Gift gift = new Gift(jsonGift);
								// Gifts without an ID are dropped because the delete step needs
								// one.
								if (!TextUtils.isEmpty(gift.ID)) {
									giftsToHandOut.add(gift);
								}
							}

							// Listeners get the filtered list before any delete is sent; handout
							// events follow separately.
							fireRetrieveGiftsFinished(giftsToHandOut);

							// With gifts to hand out the in-progress flag stays set, and
							// handoutGifts clears it after the last delete reply.
							if (!giftsToHandOut.isEmpty()) {
								handoutGifts(giftsToHandOut);
							} else {
								mSomeoneIsGettingGifts = false;
							}
						} catch (JSONException e) {
							mSomeoneIsGettingGifts = false;
							fireRetrieveGiftsFailed("Unable to get gifts from server " + e.getLocalizedMessage());
						}
					}

					@Override
					public void onFail(String error, HttpResponse response) {
						mSomeoneIsGettingGifts = false;
						fireRetrieveGiftsFailed(error);
						handleForbidden(response);
					}

					@Override
					public void addCustomJSONData(JSONObject json) throws JSONException {
						// The helper alone decides what the fetch request body carries.
						mGiftingDependencyHelper.applyFetchData(json);
					}
				});
			}
		}).start();
	}

	private void handoutGifts(final List<Gift> gifts) {
		if (gifts == null || gifts.isEmpty()) {
			return;
		}

		new Thread(new Runnable() {

			@Override
			public void run() {
				// A one-element array lets the anonymous callbacks share a counter: each delete
				// reply, success or failure, lowers it once, and the reply that brings it to zero
				// grants the collected gifts. Example: three gifts whose second delete fails leave
				// toHandOut with two gifts, granted after the third reply.
				final int[] giftCount = new int[1];
				giftCount[0] = gifts.size();
				final List<Gift> toHandOut = new ArrayList<Gift>();

				for (int i = 0; i < gifts.size(); i++) {
					final Gift targetGift = gifts.get(i);
					HighwayUtils.postCustomServicesRequest(GIFTING_DELETE_URL, new ICustomRequestHandler() {

						@Override
						public void onSuccess(JSONObject response) {
							DralatecUtils.LogDebug(TAG, "Gift " + targetGift.ID + " was successfully deleted");

							// Only gifts whose server copy was deleted are granted, so a gift
							// whose delete failed is not handed out here.
							toHandOut.add(targetGift);

							giftCount[0]--;
							if (giftCount[0] <= 0) {
								handleHandoutGifts(toHandOut);
								mSomeoneIsGettingGifts = false;
							}
						}

						@Override
						public void onFail(String error, HttpResponse response) {
							// Unlike send and fetch failures, a failed delete does not check for
							// 403.
							fireGiftHandOutFailed(targetGift, "Unable to delete received gifts from server: " + error);

							giftCount[0]--;
							if (giftCount[0] <= 0) {
								handleHandoutGifts(toHandOut);
								mSomeoneIsGettingGifts = false;
							}
						}

						@Override
						public void addCustomJSONData(JSONObject json) throws JSONException {
							json.put("giftId", targetGift.ID);
						}
					});
				}
			}
		}).start();
	}

	/**
	 * For each gift, the helper processes the received gift first, and the success event is fired
	 * after that.
	 */
	private void handleHandoutGifts(List<Gift> giftsToHandOut) {
		for (Gift gift : giftsToHandOut) {
			mGiftingDependencyHelper.handleReceivedGift(gift);
			fireGiftHandOutSuccess(gift);
		}
	}

	private void fireGiftSendStartedEvent(Gift gift) {
		DralatecUtils.LogDebug(TAG, "Gift to " + gift.ToProfileId + " started send");
		BusProvider.getInstance().post(new GiftSendStartedEvent(gift));

		// If building the extra data throws, the partly filled object is still sent with the
		// highway event below.
		JSONObject extra = new JSONObject();
		try {
			extra.put("toProvider", gift.ToProvider);
			extra.put("toProfileId", gift.ToProfileId);
		} catch (JSONException e) {
			DralatecUtils.LogError(TAG, "Unable to create extra data for gift send started event: "
					+ e.getLocalizedMessage());
		}

		DralatecHighway.getInstance().sendEvent(GIFT_SEND_STARTED, extra);
	}

	private void fireGiftSendFinishedEvent(Gift gift) {
		DralatecUtils.LogDebug(TAG, "Gift to " + gift.ToProfileId + " sent");
		BusProvider.getInstance().post(new GiftSendFinishedEvent(gift));

		JSONObject extra = new JSONObject();
		try {
			extra.put("giftId", gift.ID);
		} catch (JSONException e) {
			DralatecUtils.LogError(TAG, "Unable to create extra data for gift send finished event: "
					+ e.getLocalizedMessage());
		}

		DralatecHighway.getInstance().sendEvent(GIFT_SEND_FINISHED, extra);
	}

	private void fireGiftSendFailedEvent(Gift gift, String error) {
		DralatecUtils.LogDebug(TAG, "Gift to " + gift.ToProfileId + " failed to send: " + error);
		BusProvider.getInstance().post(new GiftSendFailedEvent(gift, error));

		JSONObject extra = new JSONObject();
		try {
			extra.put("toProvider", gift.ToProvider);
			extra.put("toProfileId", gift.ToProfileId);
		} catch (JSONException e) {
			DralatecUtils.LogError(TAG, "Unable to create extra data for gift send failed event: "
					+ e.getLocalizedMessage());
		}

		DralatecHighway.getInstance().sendEvent(GIFT_SEND_FAILED, extra);
	}

	private void fireGiftHandOutSuccess(Gift gift) {
		DralatecUtils.LogDebug(TAG, "Gift " + gift.ID + " was handed out");
		BusProvider.getInstance().post(new GiftHandOutSuccessEvent(gift));

		JSONObject extra = new JSONObject();
		try {
			extra.put("giftId", gift.ID);
		} catch (JSONException e) {
			DralatecUtils.LogError(TAG, "Unable to create extra data for gift handed out event: "
					+ e.getLocalizedMessage());
		}

		DralatecHighway.getInstance().sendEvent(GIFT_HAND_OUT_SUCCESS, extra);
	}

	private void fireGiftHandOutFailed(Gift gift, String error) {
		DralatecUtils.LogError(TAG, "Gift " + gift.ID + " FAILED to hand out: " + error);
		BusProvider.getInstance().post(new GiftHandOutFailedEvent(gift, error));

		JSONObject extra = new JSONObject();
		try {
			extra.put("giftId", gift.ID);
		} catch (JSONException e) {
			DralatecUtils.LogError(TAG, "Unable to create extra data for gift hand out failed event: "
					+ e.getLocalizedMessage());
		}

		DralatecHighway.getInstance().sendEvent(GIFT_HAND_OUT_FAILED, extra);
	}

	/**
	 * Retrieval events carry an empty extra object to the highway; only the bus event for a
	 * finished retrieval carries the gift list.
	 */
	private void fireRetrieveGiftsStarted() {
		DralatecUtils.LogDebug(TAG, "Gifts retrieval started!");
		BusProvider.getInstance().post(new GiftsRetrieveStartedEvent());
		DralatecHighway.getInstance().sendEvent(GIFTS_RETRIEVE_STARTED, new JSONObject());
	}

	private void fireRetrieveGiftsFinished(List<Gift> pendingGifts) {
		DralatecUtils.LogDebug(TAG, "Gifts retrieved successfully!");
		BusProvider.getInstance().post(new GiftsRetrieveFinishedEvent(pendingGifts));
		DralatecHighway.getInstance().sendEvent(GIFTS_RETRIEVE_FINISHED, new JSONObject());
	}

	private void fireRetrieveGiftsFailed(String error) {
		DralatecUtils.LogError(TAG, "Gifts retrieval failed: " + error);
		BusProvider.getInstance().post(new GiftsRetrieveFailedEvent(error));
		DralatecHighway.getInstance().sendEvent(GIFTS_RETRIEVE_FAILED, new JSONObject());
	}

	private void fireDralatecGiftingInitialized() {
		DralatecUtils.LogDebug(TAG, "Dralatec Gifting is initialized!");
		BusProvider.getInstance().post(new DralatecGiftingInitializedEvent());
		DralatecHighway.getInstance().sendEvent(EVENT_DRALATEC_GIFTING_INITIALIZED, new JSONObject());
	}

	/**
	 * Both the store and profile components must be present; the helper is created only then, and
	 * when state sync exists the instance starts out waiting so the first fetch follows the sync.
	 */
	private boolean checkDependencies() {
		DralatecUtils.LogDebug(TAG, "Checking gifting dependencies...");

		if (HighwayUtils.isStoreComponentAvailable() && HighwayUtils.isProfileComponentAvailable()) {
			DralatecUtils.LogDebug(TAG, "All dependencies have been located, gifting will be initialized");
			mGiftingDependencyHelper = new GiftingDependencyHelper();

			if (DralatecSync.getInstance().isStateSyncAvailable()) {
				DralatecUtils.LogDebug(TAG, "State sync was detected, will become dependency");
				mWaitingForStateSync = true;
			}
			return true;
		}

		DralatecUtils.LogError(TAG, "Unable to find all dependencies for Gifting, Gifting will be disabled!");

		return false;
	}

}
