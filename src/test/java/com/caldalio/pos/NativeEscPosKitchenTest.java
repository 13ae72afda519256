/*
 * Checks NativeEscPosKitchen.build in two ways. One test sends a payload carrying nativeKitchen
 * through the bridge to the built-in printer and compares the bytes end to end. The other turns
 * the built bytes back into text lines. TICKET holds a category row, an item with a modifier, a
 * deal item, and one content row that points at that deal.
 */
package com.caldalio.pos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sunmi.peripheral.printer.StandInPrinter;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeEscPosKitchenTest {
    /**
     * Filled in a static block because the JSONObject constructor throws a checked exception.
     */
    private static final JSONObject TICKET;
    static {
        try {
            TICKET = new JSONObject("{\"displayDate\":\"16/12/2026\",\"displayTime\":\"05:40 pm\",\"sale\":{\"saleId\":88,\"order_type\":\"dinein\",\"order_meta\":\"Table 4\",\"items\":["
                + "{\"name\":\"Grill\",\"is_category\":true},{\"name\":\"Burger\",\"qty\":2,\"price\":450,\"modifiers\":[{\"name\":\"No onion\"}]},"
                + "{\"name\":\"Family Deal\",\"qty\":1,\"price\":900,\"product_id\":7},{\"name\":\"Fries\",\"qty\":2,\"deal_id\":7}]}}");
        } catch (Exception e) { throw new ExceptionInInitializerError(e); }
    }

    @Test public void kitchenTicketReachesTheBuiltInPrinterAsBuilt() throws Exception {
        StandInPrinter printer = PosTestSupport.registerPrinter();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The test passes only if the activity prints the nativeKitchen ticket at 576 dots for the
        // 80 paper width, and not the html.
        JSONObject payload = new JSONObject().put("title", "Kitchen").put("paperWidth", "80").put("html", "<p>ticket</p>").put("nativeKitchen", TICKET);
        PosTestSupport.finishLoad(activity, "https://register.example/app/pos").printHtml(payload.toString());
        PosTestSupport.awaitToast("Receipt sent to the built-in printer.");
        assertArrayEquals(NativeEscPosKitchen.build(TICKET, 576), PosTestSupport.rawBytes(printer));
    }

    @Test public void ticketListsItemsWithoutPrices() throws Exception {
        List<String> lines = PosTestSupport.printedLines(NativeEscPosKitchen.build(TICKET, 384));
        assertEquals(Arrays.asList("KITCHEN ORDER", "Sale #: 88            16/12/2026", "Time: 05:40 pm", "Dine-In (Table 4)"), lines.subList(0, 4));
        int burger = lines.indexOf("2 x Burger");
        // Total Items is 3, from the burger's 2 plus the deal's 1. The fries row adds nothing,
        // because rows with a deal_id are skipped and printed only as "- Fries x2" under the deal.
        assertEquals(Arrays.asList("+ No onion", "1 x Family Deal", "- Fries x2", "--------------------------------", "Total Items: 3"), lines.subList(burger + 1, burger + 6));
        assertTrue(lines.contains("Grill"));
        // Checks that no currency text appears anywhere on the ticket.
        assertFalse(String.join("\n", lines).contains("Rs"));
    }

    @Test public void ticketWithoutASaleThrows() {
        assertThrows(Exception.class, () -> NativeEscPosKitchen.build(new JSONObject().put("displayDate", "16/12/2026"), 384));
    }
}
