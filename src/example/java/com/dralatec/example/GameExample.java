/*
 * Runs one end-to-end pass under Robolectric. A local GameServer serves a DLC package from a temp
 * folder, and Highway is pointed at that server. The example then initializes the modules, logs
 * in, sends an event, gives coins, gifts some away, syncs the package, signs data and queries
 * purchases. The modules answer asynchronously, so each step polls through waitFor until the
 * server or the module shows the expected effect before the next step relies on it. The server is
 * stopped only at the end, so a step that times out throws before the server is stopped.
 */
package com.dralatec.example;

import android.app.Activity;

import com.calmebex.iapnative.billing.extensions.AN_BillingClient_Extension;
import com.calmebex.iapnative.core.utility.AN_HashStorage;
import com.android.billingclient.api.BillingClient;
import com.dralatec.dlc.DralatecDLC;
import com.dralatec.gifting.DralatecGifting;
import com.dralatec.highway.DralatecHighway;
import com.dralatec.highway.HighwayConfig;
import com.dralatec.levelup.LevelUp;
import com.dralatec.profile.DralatecProfile;
import com.dralatec.profile.domain.IProvider;
import com.dralatec.server.GameServer;
import com.dralatec.store.DralatecStore;
import com.dralatec.store.StoreInventory;
import com.dralatec.sync.DralatecSync;
import com.ixlaza.keystoretool.KeyStoreSignature;
import com.ixlaza.keystoretool.standin.AndroidKeyStoreProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.Callable;

/**
 * Does the game's part on a Robolectric device: starts the plug-ins in the order a game does,
 * against the server's stand-in on 127.0.0.1, and uses each module once.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    @Test
    public void run() throws Exception {
        // Lays out one package, intro, holding welcome.txt, in the folder the server is given to
        // serve packages from.
        File packages = Files.createTempDirectory("dlc").toFile();
        new File(packages, "intro").mkdir();
        Files.writeString(new File(packages, "intro/welcome.txt").toPath(), "Welcome to level one!");
        GameServer server = new GameServer("example-game-key", packages);
        server.start();
        server.expectState("balances");
        // Must come before Highway initializes or starts, because HighwayConfig builds every full
        // URL from these bases and returns null while they are unset.
        HighwayConfig.getInstance().setUrls(server.highwayUrl(), server.servicesUrl());
        AndroidKeyStoreProvider.install();
        // Takes an activity through create, start and resume before any module is initialized.
        Robolectric.buildActivity(Activity.class).setup();

        DralatecHighway.getInstance().initialize("example-secret", "example-game-key");
        DralatecSync.getInstance().initialize(true, true);
        DralatecGifting.getInstance().initialize();
        DralatecStore.getInstance().initialize(new JSONObject().put("goods", new JSONArray())
                .put("currencies", new JSONArray().put(new JSONObject().put("itemId", "coin"))));
        DralatecProfile.getInstance().initialize();
        LevelUp.initialize(new JSONObject().put("mainWorld", new JSONObject().put("itemId", "main")));
        // Highway is started only after the modules it reports on are initialized, and DLC is
        // initialized last, after the start.
        DralatecHighway.getInstance().start();
        DralatecDLC.getInstance().initialize();

        DralatecProfile.getInstance().login(IProvider.Provider.FACEBOOK, "player-1");
        // The uid comes back from the server after login; the wait ends once it reads social-1,
        // the value this example expects its local server to give the Facebook profile.
        waitFor(() -> "social-1".equals(DralatecHighway.getInstance().getDralatecUID()));
        String uid = DralatecHighway.getInstance().getDralatecUID();
        System.out.println("Highway: player logged in, uid " + uid + " (" + DralatecHighway.getInstance().getUIDType() + ")");

        DralatecHighway.getInstance().sendEvent("level_started", new JSONObject().put("level", 1));
        waitFor(() -> server.eventNames().contains("level_started"));
        System.out.println("Highway: the server got events " + server.eventNames());

        // Waits until the server holds a balances entry for this uid, because getJSONObject throws
        // on a missing key and that exception would end waitFor at once instead of retrying.
        waitFor(() -> server.state(uid).has("balances"));
        StoreInventory.giveVirtualItem("coin", 50);
        waitFor(() -> server.state(uid).getJSONObject("balances").getJSONObject("coin").getInt("balance") == 50);
        System.out.println("Sync: 50 coins given; the server's state for " + uid + " is " + server.state(uid));

        // sendGift is not called just once; it is retried every 50 ms until it returns true.
        waitFor(() -> DralatecGifting.getInstance().sendGift(IProvider.Provider.FACEBOOK.getValue(), "friend-1", "coin", 20));
        waitFor(() -> !server.pendingGifts(IProvider.Provider.FACEBOOK.getValue(), "friend-1").isEmpty());
        // Sending takes the gift out of the local balance: 50 given minus 20 sent leaves 30.
        waitFor(() -> StoreInventory.getVirtualItemBalance("coin") == 30);
        System.out.println("Gifting: 20 coins sent to friend-1, pending at the server: "
                + server.pendingGifts(IProvider.Provider.FACEBOOK.getValue(), "friend-1")
                + "; coins left: " + StoreInventory.getVirtualItemBalance("coin"));

        DralatecDLC.getInstance().startSync("intro");
        waitFor(() -> !DralatecDLC.getInstance().getListOfFiles("intro").isEmpty());
        String welcome = DralatecDLC.getInstance().getPathToFile("intro", "welcome.txt");
        System.out.println("DLC: package intro synced, " + welcome.substring(welcome.indexOf("dralatec/"))
                + " says \"" + Files.readString(new File(welcome).toPath()) + "\"");

        byte[] data = ("save of " + uid).getBytes(StandardCharsets.UTF_8);
        // get() blocks until the signing result is ready, and the same key alias is then used to
        // verify.
        byte[] signature = KeyStoreSignature.sign("player-save", data).get();
        System.out.println("Keystore: signature " + Base64.getEncoder().encodeToString(signature).substring(0, 24)
                + "..., verified: " + KeyStoreSignature.verify("player-save", data, signature).get()
                + ", verified for other data: " + KeyStoreSignature.verify("player-save", new byte[]{1}, signature).get());

        // The client is kept in AN_HashStorage, and the extension finds it by the returned id.
        int billingClientId = AN_HashStorage.add(new BillingClient());
        System.out.println("Billing: purchases query answered " + AN_BillingClient_Extension.QueryPurchases(billingClientId, "inapp"));
        server.stop();
    }

    /**
     * Calls the condition first and sleeps 50 ms between tries, so a condition that is already
     * true returns at once. After 15 s without success it throws AssertionError, and any exception
     * from the condition itself ends the wait immediately.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("The example timed out");
            }
            Thread.sleep(50);
        }
    }
}
