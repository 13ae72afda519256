/*
 * Builds the ESC/POS byte stream of a kitchen order ticket from the same JSON shape as a native
 * receipt: the sale number, date, time and order type, then each item with its modifiers and deal
 * contents, and the item count. It carries no prices, totals, logo, shop header or footer. All
 * text goes through NativeEscPosReceipt's Writer, and category rows, modifiers and deal contents
 * through its category and itemDetails, so they print as on the receipt.
 */
package com.caldalio.pos;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeEscPosKitchen {
  private NativeEscPosKitchen() {}

  /**
   * configuredWidth is read as printer dots: 384 or less gives 32 text columns, anything wider
   * gives 48. A null input or a missing sale aborts with an exception before anything is written.
   */
  static byte[] build(JSONObject input, int configuredWidth) throws Exception {
    if (input == null) throw new Exception("Missing kitchen ticket");
    JSONObject sale = input.optJSONObject("sale");
    if (sale == null) throw new Exception("Incomplete kitchen ticket");
    NativeEscPosReceipt.Writer writer = new NativeEscPosReceipt.Writer(configuredWidth <= 384 ? 32 : 48);

    writer.command(0x1B, 0x40); // reset
    writer.align(1);
    writer.bold(true);
    writer.wrapped("KITCHEN ORDER");
    writer.bold(false);
    writer.align(0);

    writer.leftRight("Sale #: " + NativeEscPosReceipt.value(sale, "saleId", "-"), NativeEscPosReceipt.clean(input.optString("displayDate", "")));
    writer.wrapped("Time: " + NativeEscPosReceipt.clean(input.optString("displayTime", "")));
    String orderType = sale.optString("order_type", "");
    String orderMeta = NativeEscPosReceipt.clean(sale.optString("order_meta", ""));
    if ("dinein".equals(orderType)) writer.wrapped(orderMeta.length() > 0 ? "Dine-In (" + orderMeta + ")" : "Dine-In");
    else if ("delivery".equals(orderType)) writer.wrapped("Delivery");

    writer.separator();
    int totalItems = 0;
    JSONArray items = sale.optJSONArray("items");
    if (items != null) {
      for (int i = 0; i < items.length(); i++) {
        JSONObject item = items.optJSONObject(i);
        if (item == null) continue;
        if (item.optBoolean("is_category", false)) {
          NativeEscPosReceipt.category(writer, item);
          continue;
        }
        // Deal contents are printed under the item whose product_id they name.
        if (!item.isNull("deal_id")) continue;

        int qty = Math.max(1, item.optInt("qty", 1));
        totalItems += qty;
        writer.bold(true);
        writer.wrapped(qty + " x " + NativeEscPosReceipt.clean(item.optString("name", "Item")));
        writer.bold(false);
        NativeEscPosReceipt.itemDetails(writer, items, item);
      }
    }

    writer.separator();
    writer.wrapped("Total Items: " + totalItems);
    writer.lineFeed();
    writer.lineFeed();
    writer.lineFeed();
    return writer.toByteArray();
  }
}
