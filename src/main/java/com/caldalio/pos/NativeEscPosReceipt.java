/*
 * Builds the byte stream of ESC/POS commands for one printed receipt from a JSON object that
 * carries a sale and a shop. build resets the printer and then does one of two things: it prints
 * only a decoded image card, or it lays out the logo, shop header, sale details, items, totals and
 * footer in that order. All text goes through the nested Writer, which owns one growing buffer and
 * a fixed column count of 32 or 48. Writer cleans, wraps, pads and encodes each line. The two
 * raster helpers turn a base64 image into a 1-bit GS v 0 block and return null on any failure, so
 * a bad image is simply left out.
 */
package com.caldalio.pos;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeEscPosReceipt {
  /**
   * Every text line is encoded with this charset, but all column arithmetic in Writer counts Java
   * chars, so the alignment assumes one column per character.
   */
  private static final Charset PRINTER_CHARSET = Charset.forName("GB18030");

  private NativeEscPosReceipt() {}

  /**
   * configuredWidth is read as printer dots: 384 or less gives 32 text columns, anything wider
   * gives 48 (for example 576 gives 48). A null input or a missing sale or shop object aborts with
   * an exception before anything is written.
   */
  static byte[] build(JSONObject input, int configuredWidth) throws Exception {
    if (input == null) throw new Exception("Missing native receipt");
    JSONObject sale = input.optJSONObject("sale");
    JSONObject shop = input.optJSONObject("shop");
    if (sale == null || shop == null) throw new Exception("Incomplete native receipt");
    int width = configuredWidth <= 384 ? 32 : 48;
    Writer writer = new Writer(width);

    writer.command(0x1B, 0x40); // reset
    writer.command(0x1B, 0x4D, 0); // Font A
    writer.command(0x1B, 0x32); // default line spacing

    // In image-only mode the output is the reset commands, the centred card if it decoded, and
    // three feeds; a card that fails to decode leaves just the reset and the feeds.
    if (input.optBoolean("image_only", false)) {
      byte[] card = cardRaster(input.optString("logoData", ""), configuredWidth);
      if (card != null) {
        writer.align(1);
        writer.raw(card);
      }
      writer.lineFeed();
      writer.lineFeed();
      writer.lineFeed();
      return writer.toByteArray();
    }

    // The logo is fitted to a shorter height box than the card; a null result skips both the logo
    // and its two spacing feeds.
    byte[] logo = logoRaster(input.optString("logoData", ""), configuredWidth);
    if (logo != null) {
      writer.align(1);
      writer.raw(logo);
      writer.lineFeed();
      writer.lineFeed();
    }

    String shopName = clean(shop.optString("shop_name", "CaldaLio"));
    if (shopName.length() > 0) {
      writer.align(1);
      writer.bold(true);
      writer.wrapped(shopName);
      writer.bold(false);
    }
    writer.align(1);
    // wrapped prints nothing for blank text, so a missing address or phone adds no empty line.
    writer.wrapped(clean(shop.optString("address", "")));
    writer.wrapped(clean(shop.optString("phone", "")));
    // notEmpty tests the cleaned text, so an NTN of only spaces or the literal "null" is skipped.
    if (notEmpty(shop.optString("ntn_number", ""))) writer.wrapped("NTN: " + clean(shop.optString("ntn_number", "")));
    if (notEmpty(shop.optString("license_no", ""))) writer.wrapped("License: " + clean(shop.optString("license_no", "")));

    writer.align(0);
    writer.separator();
    // value falls back to "-" when saleId is absent, JSON null or blank; numeric ids are turned
    // into text with String.valueOf.
    writer.leftRight("Sale #: " + value(sale, "saleId", "-"), clean(input.optString("displayDate", "")));
    writer.leftRight("Time: " + clean(input.optString("displayTime", "")), clean(sale.optString("cashier_name", "Admin")));
    String orderType = sale.optString("order_type", "");
    String orderMeta = clean(sale.optString("order_meta", ""));
    if ("dinein".equals(orderType)) writer.wrapped(orderMeta.length() > 0 ? "Dine-In (" + orderMeta + ")" : "Dine-In");
    else if ("delivery".equals(orderType)) writer.wrapped("Delivery");
    else writer.wrapped("");

    String stamp = clean(input.optString("statusStamp", ""));
    if (stamp.length() > 0) {
      writer.separator();
      writer.align(1);
      writer.bold(true);
      writer.wrapped(stamp);
      writer.bold(false);
      writer.align(0);
    }

    // The meta string is split on the exact token " | "; clean has already collapsed runs of
    // spaces, so wider separators still match. For example "A | B | C | D" prints "A", "B" and
    // then "C | D" rejoined on one line.
    if ("delivery".equals(orderType) && orderMeta.length() > 0) {
      String[] parts = orderMeta.split(" \\| ");
      writer.separator();
      writer.bold(true);
      writer.wrapped("DELIVERY DETAILS");
      writer.bold(false);
      if (parts.length > 0) writer.wrapped(clean(parts[0]));
      if (parts.length > 1) writer.wrapped(clean(parts[1]));
      if (parts.length > 2) {
        StringBuilder rest = new StringBuilder();
        for (int i = 2; i < parts.length; i++) {
          if (rest.length() > 0) rest.append(" | ");
          rest.append(parts[i]);
        }
        writer.wrapped(clean(rest.toString()));
      }
    }

    writer.separator();
    int totalItems = 0;
    JSONArray items = sale.optJSONArray("items");
    if (items != null) {
      for (int i = 0; i < items.length(); i++) {
        JSONObject item = items.optJSONObject(i);
        if (item == null) continue;
        if (item.optBoolean("is_category", false)) {
          category(writer, item);
          continue;
        }
        // isNull is true for a missing key as well as JSON null, so only rows with a real deal_id
        // are skipped here; they are printed under their parent item by the scan below.
        if (!item.isNull("deal_id")) continue;

        // Quantity is floored at 1, so a 0 or negative qty counts as 1 both on the line and in
        // totalItems. For example qty 3 at price 150 prints "3 x 150" and "Rs 450".
        int qty = Math.max(1, item.optInt("qty", 1));
        double price = item.optDouble("price", 0);
        totalItems += qty;
        writer.bold(true);
        writer.wrapped(clean(item.optString("name", "Item")));
        writer.bold(false);
        writer.leftRight(qty + " x " + money(price), "Rs " + money(price * qty));
        itemDetails(writer, items, item);
      }
    }

    writer.separator();
    // Subtotal is always printed; discount and delivery fee appear only when positive.
    writer.leftRight("Subtotal:", "Rs " + money(sale.optDouble("subtotal", 0)));
    double discount = sale.optDouble("discount", 0);
    if (discount > 0) writer.leftRight("Discount:", "-Rs " + money(discount));
    double delivery = sale.optDouble("delivery_fee", 0);
    if (delivery > 0) writer.leftRight("Delivery Fee:", "Rs " + money(delivery));
    writer.separator();

    writer.bold(true);
    // Bold is switched on around the call, so the total prints bold whether or not double width
    // fits.
    writer.leftRightDoubleWidthIfFits("TOTAL:", "Rs " + money(sale.optDouble("total", 0)));
    writer.bold(false);
    double refundTotal = sale.optDouble("refund_total", 0);
    if (refundTotal > 0) {
      writer.leftRight("REFUNDED:", "-Rs " + money(refundTotal));
      writer.bold(true);
      // net_amount is preferred; without it the net is total minus refund, floored at 0. For
      // example a total of 1000 with 300 refunded gives 700.
      writer.leftRight("NET TOTAL:", "Rs " + money(sale.optDouble("net_amount", Math.max(0, sale.optDouble("total", 0) - refundTotal))));
      writer.bold(false);
    }

    // The branches are checked in order: a cash-on-delivery delivery wins over payment_pending,
    // and only otherwise are change and udhaar printed. The method is uppercased, but the match on
    // "cod" ignores case anyway.
    String status = sale.optString("status", "completed");
    String paymentMethod = clean(sale.optString("payment_method", "cash")).toUpperCase(Locale.US);
    if ("delivery".equals(orderType) && "cod".equalsIgnoreCase(paymentMethod)) {
      writer.bold(true);
      writer.leftRight("CASH ON DELIVERY:", "Rs " + money(sale.optDouble("total", 0)));
      writer.bold(false);
    } else if ("payment_pending".equals(status)) {
      writer.bold(true);
      writer.leftRight("PAYMENT DUE:", "Rs " + money(sale.optDouble("total", 0)));
      writer.bold(false);
    } else {
      double change = sale.optDouble("change", 0);
      if (change > 0) writer.leftRight("Change:", "Rs " + money(change));
      double udhaar = sale.optDouble("udhaar", 0);
      if (udhaar > 0) writer.leftRight("Udhaar:", "Rs " + money(udhaar));
    }

    writer.separator();
    writer.align(1);
    writer.wrapped("Total Items: " + totalItems);
    writer.lineFeed();
    writer.bold(true);
    writer.wrapped(clean(shop.optString("receipt_footer", "Shukriya! Dobara Tashreef Laen")));
    writer.bold(false);
    writer.lineFeed();
    // These credit lines are printed on every full receipt, and the three feeds after them end the
    // stream.
    writer.wrapped("- Developed By -");
    writer.wrapped("Sample Studio");
    writer.wrapped("00000000000");
    writer.lineFeed();
    writer.lineFeed();
    writer.lineFeed();
    return writer.toByteArray();
  }

  /**
   * A category row prints its name centred and bold between dashed rules; no_top leaves out the
   * upper rule.
   */
  static void category(Writer writer, JSONObject item) {
    if (!item.optBoolean("no_top", false)) writer.separator();
    writer.align(1);
    writer.bold(true);
    writer.wrapped(clean(item.optString("name", "")));
    writer.bold(false);
    writer.align(0);
    writer.separator();
    writer.lineFeed();
  }

  /**
   * Prints an item's "+ modifier" lines. Then, when the item has a product_id, it rescans the whole
   * list for rows whose deal_id equals it and prints each match as an indented child line with its
   * own quantity, also floored at 1.
   */
  static void itemDetails(Writer writer, JSONArray items, JSONObject item) {
    JSONArray modifiers = item.optJSONArray("modifiers");
    if (modifiers != null) {
      for (int m = 0; m < modifiers.length(); m++) {
        JSONObject modifier = modifiers.optJSONObject(m);
        if (modifier != null) writer.wrapped("+ " + clean(modifier.optString("name", "")));
      }
    }
    String productId = value(item, "product_id", "");
    if (productId.length() > 0) {
      for (int d = 0; d < items.length(); d++) {
        JSONObject deal = items.optJSONObject(d);
        if (deal != null && !deal.isNull("deal_id") && productId.equals(value(deal, "deal_id", ""))) {
          writer.wrapped("  - " + clean(deal.optString("name", "")) + " x" + Math.max(1, deal.optInt("qty", 1)));
        }
      }
    }
  }


  /**
   * Takes a data URL whose part before the comma must contain "base64". The image is scaled to fit
   * the paper width and at most 2000 dots of height, and upscaling is capped at 2.5x. For example
   * a 200x100 image on a 384-dot printer gets min(2.5, 1.92, 20) = 1.92 and becomes 384x192.
   */
  private static byte[] cardRaster(String dataUrl, int configuredWidth) {
    Bitmap source = null;
    try {
      int comma = dataUrl.indexOf(',');
      if (comma < 0 || !dataUrl.substring(0, comma).contains("base64")) return null;
      byte[] encoded = Base64.decode(dataUrl.substring(comma + 1), Base64.DEFAULT);
      source = BitmapFactory.decodeByteArray(encoded, 0, encoded.length);
      if (source == null) return null;

      int maxWidth = configuredWidth <= 384 ? 384 : 576;
      int maxHeight = 2000;
      float scale = Math.min(2.5f, Math.min(maxWidth / (float) source.getWidth(), maxHeight / (float) source.getHeight()));

      // A scale within 1% of 1 is treated as no change, so near-fit images are not resampled.
      if (Math.abs(scale - 1f) > 0.01f) {
        Bitmap scaled = Bitmap.createScaledBitmap(
          source,
          Math.max(1, Math.round(source.getWidth() * scale)),
          Math.max(1, Math.round(source.getHeight() * scale)),
          true
        );
        // The original is recycled only when createScaledBitmap returned a new bitmap; the finally
        // block then frees whichever one source holds.
        if (scaled != source) source.recycle();
        source = scaled;
      }

      int width = source.getWidth();
      int height = source.getHeight();
      // Each row is padded to whole bytes, so a width of 385 needs 49 bytes and the last byte
      // carries 7 zero bits.
      int bytesPerRow = (width + 7) / 8;
      ByteArrayOutputStream out = new ByteArrayOutputStream(8 + bytesPerRow * height);
      // GS v 0 raster image header
      out.write(0x1D); out.write(0x76); out.write(0x30); out.write(0x00);
      // Width in bytes and height in dots are written low byte first after the mode byte 0;
      // neither can exceed 65535.
      out.write(bytesPerRow & 0xFF);
      out.write((bytesPerRow >> 8) & 0xFF);
      out.write(height & 0xFF);
      out.write((height >> 8) & 0xFF);

      for (int y = 0; y < height; y++) {
        for (int xByte = 0; xByte < bytesPerRow; xByte++) {
          int bits = 0;
          for (int bit = 0; bit < 8; bit++) {
            int x = xByte * 8 + bit;
            if (x >= width) continue;
            int c = source.getPixel(x, y);
            // Luma uses 30/59/11 weights. A pixel prints black only if it is not nearly
            // transparent (alpha above 24) and darker than 170; pure red gives gray 76 and prints
            // black. Bits fill from the most significant end, so the leftmost pixel is 0x80.
            int gray = (Color.red(c) * 30 + Color.green(c) * 59 + Color.blue(c) * 11) / 100;
            boolean black = Color.alpha(c) > 24 && gray < 170;
            if (black) bits |= (0x80 >> bit);
          }
          out.write(bits);
        }
      }
      return out.toByteArray();
    } catch (Throwable ignored) {
      return null;
    } finally {
      try { if (source != null && !source.isRecycled()) source.recycle(); } catch (Throwable ignored) {}
    }
  }

  /**
   * Uses the same pipeline as cardRaster, but the height box is 210 dots on narrow paper and 270
   * on wide paper. For example a 500x500 logo at 384 dots scales by min(2.5, 0.768, 0.42) = 0.42
   * to 210x210.
   */
  private static byte[] logoRaster(String dataUrl, int configuredWidth) {
    Bitmap source = null;
    try {
      int comma = dataUrl.indexOf(',');
      if (comma < 0 || !dataUrl.substring(0, comma).contains("base64")) return null;
      byte[] encoded = Base64.decode(dataUrl.substring(comma + 1), Base64.DEFAULT);
      source = BitmapFactory.decodeByteArray(encoded, 0, encoded.length);
      if (source == null) return null;

      int maxWidth = configuredWidth <= 384 ? 384 : 576;
      int maxHeight = configuredWidth <= 384 ? 210 : 270;
      float scale = Math.min(2.5f, Math.min(maxWidth / (float) source.getWidth(), maxHeight / (float) source.getHeight()));
      if (Math.abs(scale - 1f) > 0.01f) {
        Bitmap scaled = Bitmap.createScaledBitmap(source, Math.max(1, Math.round(source.getWidth() * scale)), Math.max(1, Math.round(source.getHeight() * scale)), true);
        if (scaled != source) source.recycle();
        source = scaled;
      }

      int width = source.getWidth();
      int height = source.getHeight();
      int bytesPerRow = (width + 7) / 8;
      ByteArrayOutputStream out = new ByteArrayOutputStream(8 + bytesPerRow * height);
      out.write(0x1D); out.write(0x76); out.write(0x30); out.write(0x00);
      out.write(bytesPerRow & 0xFF);
      out.write((bytesPerRow >> 8) & 0xFF);
      out.write(height & 0xFF);
      out.write((height >> 8) & 0xFF);

      for (int y = 0; y < height; y++) {
        for (int xByte = 0; xByte < bytesPerRow; xByte++) {
          int bits = 0;
          for (int bit = 0; bit < 8; bit++) {
            int x = xByte * 8 + bit;
            if (x >= width) continue;
            int c = source.getPixel(x, y);
            int gray = (Color.red(c) * 30 + Color.green(c) * 59 + Color.blue(c) * 11) / 100;
            boolean black = Color.alpha(c) > 24 && gray < 170;
            if (black) bits |= (0x80 >> bit);
          }
          out.write(bits);
        }
      }
      return out.toByteArray();
    } catch (Throwable ignored) {
      return null;
    } finally {
      try { if (source != null && !source.isRecycled()) source.recycle(); } catch (Throwable ignored) {}
    }
  }

  /**
   * Maps typographic dashes, quotes and non-breaking spaces to ASCII, turns tabs and line breaks
   * into single spaces, collapses repeated whitespace and trims. Null and the literal words "null"
   * or "undefined" (any case) become an empty string.
   */
  static String clean(String value) {
    if (value == null) return "";
    value = value
      .replace('\u00A0', ' ')
      .replace('\u2013', '-')  // en dash
      .replace('\u2014', '-')  // em dash
      .replace('\u2018', '\'')
      .replace('\u2019', '\'')
      .replace('\u201C', '"')
      .replace('\u201D', '"');
    value = value.replaceAll("[\\r\\n\\t]+", " ").replaceAll("\\s{2,}", " ").trim();
    if ("null".equalsIgnoreCase(value) || "undefined".equalsIgnoreCase(value)) return "";
    return value;
  }

  /**
   * Does the same character mapping as clean but never trims or collapses spaces, so the padding
   * that leftRight builds reaches the printer intact.
   */
  private static String printerLine(String value) {
    if (value == null) return "";
    return value
      .replace('\u00A0', ' ')
      .replace('\u2013', '-')
      .replace('\u2014', '-')
      .replace('\u2018', '\'')
      .replace('\u2019', '\'')
      .replace('\u201C', '"')
      .replace('\u201D', '"')
      .replace('\r', ' ')
      .replace('\n', ' ')
      .replace('\t', ' ');
  }

  private static boolean notEmpty(String value) {
    return value != null && clean(value).length() > 0;
  }

  /**
   * Returns the fallback for a missing key, a JSON null or a value that cleans to blank; any other
   * value is printed through String.valueOf.
   */
  static String value(JSONObject object, String key, String fallback) {
    if (object == null || object.isNull(key)) return fallback;
    String out = clean(String.valueOf(object.opt(key)));
    return out.length() == 0 ? fallback : out;
  }

  /**
   * Values within 0.005 of a whole number print without decimals: 1500.0 gives "1,500" and
   * 1234.004 gives "1,234", while 12.5 gives "12.50".
   */
  private static String money(double value) {
    long rounded = Math.round(value);
    if (Math.abs(value - rounded) < 0.005) return String.format(Locale.US, "%,d", rounded);
    return String.format(Locale.US, "%,.2f", value);
  }

  /**
   * Width is floored at 8. Each line breaks at the last space at or before the width, unless there
   * is no such space or it falls in the first half of the line; then the word is cut hard at the
   * width. For example width 10 turns "abcdefghijklmno" into "abcdefghij" and "klmno". Blank input
   * gives an empty list.
   */
  private static List<String> wrap(String value, int width) {
    ArrayList<String> out = new ArrayList<String>();
    String text = clean(value);
    int safeWidth = Math.max(8, width);
    while (text.length() > safeWidth) {
      int breakAt = text.lastIndexOf(' ', safeWidth);
      if (breakAt < safeWidth / 2) breakAt = safeWidth;
      out.add(text.substring(0, breakAt).trim());
      text = text.substring(breakAt).trim();
    }
    if (text.length() > 0) out.add(text);
    return out;
  }

  /**
   * A zero or negative count gives an empty string.
   */
  private static String repeat(char value, int count) {
    StringBuilder out = new StringBuilder(Math.max(0, count));
    for (int i = 0; i < count; i++) out.append(value);
    return out.toString();
  }

  /**
   * Holds one output buffer for the whole receipt; every command and line is appended in call
   * order, and toByteArray snapshots the result.
   */
  static final class Writer {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final int width;

    Writer(int width) { this.width = width; }

    void raw(byte[] data) { if (data != null) out.write(data, 0, data.length); }
    /**
     * Only the low byte of each argument is written, so every value must already be in 0 to 255.
     */
    void command(int... values) { for (int value : values) out.write(value & 0xFF); }
    /**
     * The value is passed straight through; build uses 0 for left and 1 for centre.
     */
    void align(int alignment) { command(0x1B, 0x61, alignment); }
    void bold(boolean enabled) { command(0x1B, 0x45, enabled ? 1 : 0); }
    void lineFeed() { out.write('\n'); }

    void text(String value) {
      byte[] bytes = printerLine(value).getBytes(PRINTER_CHARSET);
      out.write(bytes, 0, bytes.length);
      lineFeed();
    }

    /**
     * Blank text prints nothing at all, not even an empty line; any other text may span several
     * lines of at most width characters.
     */
    void wrapped(String value) {
      if (clean(value).length() == 0) return;
      for (String line : wrap(clean(value), width)) text(line);
    }

    void separator() { text(repeat('-', width)); }

    /**
     * When both parts fit with at least one space between them, the right part is padded out to
     * end on the last column. For example at width 32, "Subtotal:" (9) and "Rs 450" (6) get 17
     * spaces. Otherwise the left part is wrapped to the columns left beside the right part (at
     * least 10), and the right part goes on the last wrapped line when it fits.
     */
    void leftRight(String left, String right) {
      left = clean(left);
      right = clean(right);
      if (left.length() + right.length() + 1 <= width) {
        text(left + repeat(' ', width - left.length() - right.length()) + right);
        return;
      }
      List<String> lines = wrap(left, Math.max(10, width - right.length() - 1));
      for (int i = 0; i < lines.size(); i++) {
        String line = lines.get(i);
        if (i == lines.size() - 1 && line.length() + right.length() + 1 <= width) {
          text(line + repeat(' ', width - line.length() - right.length()) + right);
        } else text(line);
      }
      // With an empty left part the right part is printed alone, flush right.
      if (lines.size() == 0) text(repeat(' ', Math.max(0, width - right.length())) + right);
    }

    /**
     * GS ! 0x10 doubles the character width, so only half the columns are available. At width 48
     * that leaves 24, and "TOTAL:" with "Rs 1,500" needs 15, so it prints double width before the
     * size is reset to normal. Text too long for half width falls back to a normal leftRight line.
     */
    void leftRightDoubleWidthIfFits(String left, String right) {
      left = clean(left);
      right = clean(right);
      int logicalWidth = Math.max(8, width / 2);
      if (left.length() + right.length() + 1 <= logicalWidth) {
        command(0x1D, 0x21, 0x10);
        text(left + repeat(' ', logicalWidth - left.length() - right.length()) + right);
        command(0x1D, 0x21, 0x00);
      } else {
        leftRight(left, right);
      }
    }

    byte[] toByteArray() { return out.toByteArray(); }
  }
}
