/*
 * Checks that Samsung purchases reach the server's Samsung pay-result endpoint, either posted
 * directly by PaymentTask or found on disk by CheckBillingHandler. order() first gets a real order
 * id, and store() writes the record files that the handler scans. awaitWaiting advances the main
 * looper's clock so that delayed rescans come due.
 */
package com.cytalor.platform.billing;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cytalor.platform.SdkTestBase;
import com.cytalor.platform.bean.SansungBean;
import com.cytalor.platform.http.GetSamsungPayOrderIdTask;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

public class SamsungPaymentTest extends SdkTestBase {
    private static final String RESULT = "/api/pay_result/samsung";

    private String order() throws Exception {
        String[] id = new String[1];
        // The callback fills the one-slot array with ok joined to the id: true and 123 give
        // "true123". A non-null slot therefore also signals that the task has finished.
        new GetSamsungPayOrderIdTask("gem_60", "S1", app, (ok, orderId) -> id[0] = ok + orderId).execute();
        await(() -> id[0] != null);
        assertTrue(id[0].startsWith("true"));
        // Drops the four letters of "true", which leaves 123 in that example.
        return id[0].substring(4);
    }

    /** Stores payment lines as the SDK leaves them under tbg_payment: name, line, name, line... */
    private File store(String... files) throws Exception {
        File dir = new File(app.getFilesDir().getParent(), "tbg_payment");
        dir.mkdirs();
        for (int i = 0; i < files.length; i += 2) {
            Files.write(new File(dir, files[i]).toPath(), files[i + 1].getBytes());
        }
        return dir;
    }

    /** Idles through the handler's 30 second waits until the condition holds. */
    private void awaitWaiting(Callable<Boolean> condition) throws Exception {
        await(() -> {
            // Each poll first moves the main looper's clock forward by 30 seconds, so messages
            // posted with a delay run before the condition is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            return condition.call();
        });
    }

    @Test
    public void samsungPurchaseIsPostedForVerification() throws Exception {
        String orderId = order();
        SansungBean bean = new SansungBean();
        bean.PurchaseId = "p-1";
        bean.VerifyUrl = "https://verify.example/p-1";
        new PaymentTask(app, orderId, bean).execute();
        await(() -> server.isConfirmed(orderId));
        Map<String, String> sent = server.last(RESULT);
        assertEquals("p-1", sent.get("purchaseID"));
        assertEquals(bean.VerifyUrl, sent.get("VerifyUrl"));
    }

    @Test
    public void storedPaymentsArePostedOnceAndDeleted() throws Exception {
        String a = order();
        String b = order();
        // Two records name real orders. The third is an empty file, which must be removed without
        // being posted.
        File dir = store("1", "{\"order_id\":\"" + a + "\"}\n", "2", "{\"order_id\":\"" + b + "\"}", "3", "");
        CheckBillingHandler.getInstance(app).checkFileDir();
        CheckBillingHandler.getInstance(app).checkFileDir();
        awaitWaiting(() -> dir.list().length == 0);
        assertTrue(server.isConfirmed(a));
        assertTrue(server.isConfirmed(b));
        // Expects exactly one post per non-empty record, with none for the empty file and none for
        // the repeated scan.
        assertEquals(2, server.requests(RESULT).size());
    }

    @Test
    public void aRefusedPaymentStaysAndIsPostedAgainLater() throws Exception {
        File dir = store("1", "{\"order_id\":\"unknown\"}");
        CheckBillingHandler.getInstance(app).checkFileDir();
        await(() -> server.requests(RESULT).size() == 1);
        // The retry arrives only after idling forward, and the refused record is still on disk
        // afterwards.
        awaitWaiting(() -> server.requests(RESULT).size() == 2);
        assertTrue(new File(dir, "1").exists());
    }
}
