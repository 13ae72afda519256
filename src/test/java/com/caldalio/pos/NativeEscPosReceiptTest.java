/*
 * Checks NativeEscPosReceipt.build by reading its output back as text through printedLines, which
 * strips the ESC/POS commands, so assertions compare padded column text. receipt wraps a sale JSON
 * with a fixed date, time and shop name, and lines builds that receipt at a given dot width. The
 * image-only test inspects raw bytes instead.
 */
package com.caldalio.pos;

import static com.caldalio.pos.PosTestSupport.printedLines;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeEscPosReceiptTest {
    private static JSONObject receipt(String sale) throws Exception {
        return new JSONObject("{\"displayDate\":\"16/12/2026\",\"displayTime\":\"05:40 pm\",\"shop\":{\"shop_name\":\"Cafe\"},\"sale\":" + sale + "}");
    }

    private static List<String> lines(String sale, int width) throws Exception {
        return printedLines(NativeEscPosReceipt.build(receipt(sale), width));
    }

    /**
     * The separator length shows 32 columns at 384 dots and 48 at 576. An empty sale still prints
     * "Rs 0" for the subtotal, right-aligned to the last column.
     */
    @Test public void columnsFollowThePaperWidth() throws Exception {
        assertTrue(lines("{}", 384).contains("--------------------------------"));
        List<String> wide = lines("{}", 576);
        assertTrue(wide.contains("------------------------------------------------"));
        assertTrue(wide.contains("Subtotal:                                   Rs 0"));
    }

    @Test public void linesWrapAndPadToTheLastColumn() throws Exception {
        // The 43-character name wraps at a word boundary into two lines. The quantity line puts 3
        // x 150 on the left and the line total Rs 450 on the right.
        List<String> out = lines("{\"items\":[{\"name\":\"Extra Large Chicken Tikka Pizza With Cheese\",\"qty\":3,\"price\":150}],\"subtotal\":450}", 384);
        int name = out.indexOf("Extra Large Chicken Tikka Pizza");
        assertEquals(Arrays.asList("With Cheese", "3 x 150                   Rs 450"), out.subList(name + 1, name + 3));
        assertTrue(out.contains("Subtotal:                 Rs 450"));
        assertTrue(out.contains("Total Items: 3"));
    }

    @Test public void moneyDropsWholeDecimalsAndGroupsThousands() throws Exception {
        // Unit prices keep two decimals, so 12.5 prints as 12.50. Amounts that come out whole lose
        // them: 2 x 12.5 prints as Rs 25, 1500.0 as Rs 1,500, and 1234.004 as Rs 1,234.
        List<String> out = lines("{\"items\":[{\"name\":\"Tea\",\"qty\":2,\"price\":12.5}],\"subtotal\":1500.0,\"total\":1234.004}", 384);
        assertTrue(out.contains("2 x 12.50                  Rs 25"));
        assertTrue(out.contains("Subtotal:               Rs 1,500"));
        assertTrue(out.contains("TOTAL:  Rs 1,234"));
    }

    @Test public void deliveryDetailsSplitIntoTwoLinesAndTheRest() throws Exception {
        // order_meta is split on "|": the first two parts get their own lines, and everything
        // after the second stays joined on a third line.
        List<String> out = lines("{\"order_type\":\"delivery\",\"order_meta\":\"Ali | 0300 | House 5 | Street 2\"}", 384);
        int heading = out.indexOf("DELIVERY DETAILS");
        assertEquals(Arrays.asList("Ali", "0300", "House 5 | Street 2"), out.subList(heading + 1, heading + 4));
    }

    @Test public void dealContentsPrintUnderTheirItemOnly() throws Exception {
        // Content rows print once, under the item whose product_id matches, whether deal_id is a
        // number or a string. A missing qty prints as x1, and Total Items is 1 because only the
        // deal itself counts.
        List<String> out = lines("{\"items\":[{\"name\":\"Family Deal\",\"qty\":1,\"price\":900,\"product_id\":7},"
                + "{\"name\":\"Fries\",\"qty\":2,\"deal_id\":7},{\"name\":\"Cola\",\"deal_id\":\"7\"},{\"name\":\"Snacks\",\"is_category\":true}]}", 384);
        int deal = out.indexOf("Family Deal");
        assertEquals(Arrays.asList("1 x 900                   Rs 900", "- Fries x2", "- Cola x1"), out.subList(deal + 1, deal + 4));
        assertEquals(1, out.stream().filter(line -> line.contains("Fries")).count());
        assertTrue(out.contains("Snacks"));
        assertTrue(out.contains("Total Items: 1"));
    }

    @Test public void refundPrintsRefundedAndNetLines() throws Exception {
        // Without net_amount, the net is the total minus the refund, 1000 - 300 = 700. A given
        // net_amount of 650 is printed as it is.
        List<String> out = lines("{\"total\":1000,\"refund_total\":300}", 384);
        assertTrue(out.contains("REFUNDED:                -Rs 300"));
        assertTrue(out.contains("NET TOTAL:                Rs 700"));
        assertTrue(lines("{\"total\":1000,\"refund_total\":300,\"net_amount\":650}", 384).contains("NET TOTAL:                Rs 650"));
    }

    @Test public void imageOnlyPrintsTheCardAlone() throws Exception {
        Bitmap card = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
        new Canvas(card).drawColor(Color.BLACK);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        card.compress(Bitmap.CompressFormat.PNG, 100, png);
        // An all-black 100x50 PNG arrives as a data URL with image_only set, so the output holds
        // only the image and line feeds, with no shop name or text.
        JSONObject input = receipt("{}").put("image_only", true).put("logoData", "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
        byte[] out = NativeEscPosReceipt.build(input, 384);
        // 2.5x upscaling caps the card at 250x125 dots: 32 bytes a row.
        byte[] head = {0x1B, 0x40, 0x1B, 0x4D, 0, 0x1B, 0x32, 0x1B, 0x61, 1, 0x1D, 0x76, 0x30, 0, 32, 0, 125, 0};
        assertArrayEquals(head, Arrays.copyOf(out, head.length));
        // The header, 32 x 125 = 4000 image bytes and three line feeds make up the whole output,
        // so nothing else follows the card.
        assertEquals(head.length + 32 * 125 + 3, out.length);
        // The card is all black, so the first image byte has all eight of its dots set.
        assertEquals((byte) 0xFF, out[head.length]);
        assertArrayEquals(new byte[]{10, 10, 10}, Arrays.copyOfRange(out, out.length - 3, out.length));
    }
}
