/*
 * Drives the commerce screens end to end under Robolectric, clicking through the deal field, cart,
 * order form and order history as a user would, and checking the texts that the server's replies
 * put on screen. Each test signs in and empties that user's cart first, so earlier tests on the
 * same account leave nothing behind. Setup the UI need not exercise, such as filling a cart or
 * placing an order, goes straight to the server's REST paths through call(), using the signed-in
 * user's bearer token. Order states are moved on the shared server object, then a fresh detail
 * screen is opened to read them. Screens load asynchronously, so every read after a click waits
 * first with waitFor or idle.
 */
package com.mimefen.dreamrichsecondlife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import com.alradex.android.app.AlradexCartActivity;
import com.alradex.android.app.AlradexDataItemActivity;
import com.alradex.android.app.AlradexOrderActivity;
import com.alradex.android.app.AlradexOrderHistoryActivity;
import com.alradex.android.app.AlradexOrderHistoryDetailActivity;
import com.alradex.android.auth.AuthManager;
import com.alradex.android.block.data.dataitem.commerce.CommerceDataItemField;
import com.alradex.android.service.commerce.CartDealListElementView;
import com.alradex.android.service.commerce.CartDealProductListElementView;
import com.alradex.android.util.CommerceUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.Gson;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Deals on the record screen, cart, order, order history and detail, against the stand-in server. */
public class CommerceTest extends AppTest {

    // ---- jobs ----

    @Test
    public void recordShowsTheDealAndAddToCartLeadsToTheCart() {
        Activity home = launch();
        signInToEmptyCart("kim@example.com", "Secret#2468");
        // Record 130 carries a deal on sale; record 129 is used below for one that is not.
        CommerceDataItemField field = record(home, "130");
        // Spinner position 1 is the seed pack; its new row starts at 1, so one increase gives 2
        // and a price of 2 × ₩12,000 = ₩24,000.
        View row = pick(field, 1);
        assertEquals("Seed pack", text(row, R.id.name));
        row.findViewById(R.id.increase).performClick();
        assertEquals("2", text(row, R.id.counter));
        assertEquals("₩24,000.00", text(row, R.id.price));
        field.findViewById(R.id.add_to_cart).performClick();
        // The add is answered asynchronously, so the looper keeps idling until an AlertDialog is
        // the latest dialog.
        waitFor("added dialog", () -> {
            idle(1000);
            return ShadowDialog.getLatestDialog() instanceof AlertDialog;
        });
        // Confirming the dialog is what goes on to the cart screen, so startNext can only find the
        // cart after it.
        confirm();
        AlradexCartActivity cart = startNext(AlradexCartActivity.class);
        View line = cartLine(cart, "Seed pack");
        assertEquals("2", text(line, R.id.counter));
    }

    @Test
    public void cartChangesQuantitiesDeletesLinesAndOrdersTheCheckedDeals() {
        Activity home = launch();
        String token = signInToEmptyCart("lee@example.com", "Secret#1357");
        // Puts one of each product of deal 1 into the cart through the server, so the cart opens
        // with two lines without using the deal UI.
        call("POST", "commerce/carts", token, "{\"deal_id\":1,\"product_info\":[{\"product_id\":11,\"quantity\":1},{\"product_id\":12,\"quantity\":1}]}");
        // The record screen is opened only for its cart menu item; the field's context is the
        // activity hosting it.
        AlradexDataItemActivity item = (AlradexDataItemActivity) record(home, "130").getContext();
        shadowOf(item).clickMenuItem(R.id.action_cart);
        AlradexCartActivity cart = startNext(AlradexCartActivity.class);
        View seeds = cartLine(cart, "Seed pack");
        // Climbs from the product line to its deal view, whose total_price covers all of the
        // deal's lines.
        View up = seeds;
        while (!(up instanceof CartDealListElementView)) up = (View) up.getParent();
        View deal = up;
        // Deal totals here are the lines plus ₩2,500: one seed pack at ₩12,000 and one trowel at
        // ₩8,000 give 12,000 + 8,000 + 2,500 = ₩22,500.
        assertEquals("₩22,500.00", text(deal, R.id.total_price));
        seeds.findViewById(R.id.increase).performClick();
        // The new quantity goes through the server, so the prices are read only after the counter
        // shows it: 24,000 + 8,000 + 2,500 = ₩34,500.
        waitFor("new quantity", () -> text(seeds, R.id.counter).equals("2"));
        assertEquals("₩24,000.00", text(seeds, R.id.price));
        assertEquals("₩34,500.00", text(deal, R.id.total_price));
        View trowel = cartLine(cart, "Hand trowel");
        trowel.findViewById(R.id.delete).performClick();
        // The line's view leaves its parent once the server confirms the delete; the deal then
        // totals 24,000 + 2,500 = ₩26,500.
        waitFor("line deleted", () -> trowel.getParent() == null);
        assertEquals("₩26,500.00", text(deal, R.id.total_price));
        // The cart total counts only checked deals; none is checked yet, hence ₩0.00 until the
        // deal's select box is clicked.
        assertEquals("₩0.00", cartTotal(cart));
        deal.findViewById(R.id.select).performClick();
        assertEquals("₩26,500.00", cartTotal(cart));
        cart.findViewById(R.id.order).performClick();
        AlradexOrderActivity order = startNext(AlradexOrderActivity.class);
        // The order form loads its deals asynchronously; exactly one row shows that only the
        // checked deal was carried over.
        waitFor("order form", () -> ((ViewGroup) order.findViewById(R.id.deals)).getChildCount() == 1);
        assertEquals("Garden starter kit", text(order.findViewById(R.id.deals), R.id.name));
        assertEquals("₩26,500.00", text(order.findViewById(R.id.deals), R.id.total_price));
    }

    @Test
    public void buyNowOpensTheOrderAndThePlacedOrderWaitsForPayment() {
        Activity home = launch();
        signInToEmptyCart("park@example.com", "Secret#9753");
        CommerceDataItemField field = record(home, "130");
        // Picks one seed pack at quantity 1; buying now skips the cart.
        pick(field, 1);
        field.findViewById(R.id.instant_purchase).performClick();
        AlradexOrderActivity order = startNext(AlradexOrderActivity.class);
        // The order button is enabled only once the form has loaded.
        waitFor("order form", () -> order.findViewById(R.id.order).isEnabled());
        View form = order.getWindow().getDecorView();
        // The count text has words around the number; stripping every non-digit leaves the bare
        // quantity.
        assertEquals("1", text(order.findViewById(R.id.products), R.id.count).replaceAll("\\D", ""));
        setText(order, R.id.recipient_name, "Park Hyun");
        setText(order, R.id.recipient_address, "Seoul");
        setText(order, R.id.recipient_contact1, "01055556666");
        form.findViewById(R.id.pay_vbank).performClick();
        form.findViewById(R.id.order).performClick();
        // A placed order lands on its own detail screen, with the toast telling the payment state.
        AlradexOrderHistoryDetailActivity detail = startNext(AlradexOrderHistoryDetailActivity.class);
        assertEquals("Your order was placed. It is waiting for payment.", ShadowToast.getTextOfLatestToast());
        View d = loaded(detail);
        assertEquals("Waiting for deposit", text(d, R.id.status));
        assertEquals("Park Hyun", text(d, R.id.recipient_name));
        assertEquals("Stand-in Bank", text(d, R.id.bank_name));
        // One seed pack plus the deal's extra: 12,000 + 2,500 = ₩14,500 to deposit.
        assertEquals("₩14,500.00", text(d, R.id.bank_amount));
        assertEquals("Cancel deposit", text(d, R.id.left_btn));
    }

    @Test
    public void orderHistoryListsOrdersAndTheDetailCancelsTheDeposit() {
        Activity home = launch();
        // The order is placed through the server so that it is the only one on the history list.
        long id = placeOrder(signInToEmptyCart("lee@example.com", "Secret#1357"), "vbank");
        // Message type 2820 opens the order history, as the next started activity shows.
        send(home, 2820);
        AlradexOrderHistoryActivity history = startNext(AlradexOrderHistoryActivity.class);
        View row = historyRow(history, id);
        assertEquals("Garden starter kit", text(row, R.id.title));
        assertEquals("Waiting for deposit", text(row, R.id.status));
        row.performClick();
        // The row opens the detail for a result; starting that same intent here lets the result be
        // handed back to the history later.
        Intent opened = shadowOf(history).getNextStartedActivityForResult().intent;
        AlradexOrderHistoryDetailActivity detail = start(opened);
        View d = loaded(detail);
        assertEquals("Garden starter kit", text(d.findViewById(R.id.order_deals), R.id.name));
        assertEquals("Seed pack", text(d.findViewById(R.id.products), R.id.name));
        assertEquals("₩14,500.00", text(d, R.id.total_price));
        assertEquals("Lee Jiyoung", text(d, R.id.recipient_name));
        d.findViewById(R.id.left_btn).performClick();
        confirm();
        // Cancelling is confirmed in a dialog and answered by the server, so the status is polled
        // until it changes.
        waitFor("cancelled", () -> text(d, R.id.status).equals("Deposit cancelled"));
        assertEquals(View.GONE, d.findViewById(R.id.button_group).getVisibility());
        // The detail reports RESULT_OK after cancelling; feeding that to the history by hand is
        // what makes it reload its list.
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        shadowOf(history).receiveResult(opened, Activity.RESULT_OK, null);
        waitFor("list reloaded", () -> text(historyRow(history, id), R.id.status).equals("Deposit cancelled"));
    }

    // ---- rules ----

    @Test
    public void dealsNotOnSaleSayWhyAndDoNotOpen() {
        Activity home = launch();
        // Record 129's deal is not on sale, so its purchase button shows the reason instead.
        CommerceDataItemField field = record(home, "129");
        assertEquals("Temporarily unavailable", text(field, R.id.purchase));
        field.findViewById(R.id.purchase).performClick();
        idle(1000);
        // Clicking that button leaves the option group hidden.
        assertEquals(View.INVISIBLE, field.findViewById(R.id.option_group).getVisibility());
    }

    @Test
    public void selectedQuantitiesStayWithinOneAndThePurchaseLimitAndTheCartWithinStock() {
        Activity home = launch();
        signInToEmptyCart("kim@example.com", "Secret#2468");
        CommerceDataItemField field = record(home, "130");
        View seeds = pick(field, 1);
        // Decreasing at 1 is refused, so 1 is the lower bound.
        seeds.findViewById(R.id.decrease).performClick();
        assertEquals("1", text(seeds, R.id.counter));
        // Three increases from 1 would give 4 but stop at the limit of 3.
        for (int i = 0; i < 3; i++) seeds.findViewById(R.id.increase).performClick();
        assertEquals("3", text(seeds, R.id.counter)); // purchase limit 3
        ((Spinner) field.findViewById(R.id.options)).setSelection(1);
        idle(1000);
        assertEquals("This option is already selected.", ShadowToast.getTextOfLatestToast());
        View trowel = pick(field, 2);
        trowel.findViewById(R.id.increase).performClick();
        trowel.findViewById(R.id.increase).performClick(); // 3 within the limit of 5, above the stock of 2
        // The row's limit allows 3, but the server checks stock and refuses the whole add.
        field.findViewById(R.id.add_to_cart).performClick();
        waitFor("refused", () -> "You can buy at most 2 of Hand trowel.".equals(ShadowToast.getTextOfLatestToast()));
        // Message type 2819 opens the cart, which must show its empty view.
        send((Activity) field.getContext(), 2819);
        AlradexCartActivity cart = startNext(AlradexCartActivity.class);
        waitFor("empty cart", () -> cart.findViewById(R.id.empty).getVisibility() == View.VISIBLE); // nothing was added
    }

    @Test
    public void statusButtonsFollowTheOrderAndPaymentComesOnlyFromTheBillingService() {
        launch();
        String token = signInToEmptyCart("park@example.com", "Secret#9753");
        // A card order still starts unpaid; only the billing side marks it paid.
        long first = placeOrder(token, "card");
        View d = loaded(detail(first));
        assertEquals("Waiting for deposit", text(d, R.id.status)); // unpaid by default
        // markPaid is the server's own switch; the app has no path that sets paid.
        assertTrue(server.markPaid(first));
        d = loaded(detail(first));
        assertEquals("Cancel payment", text(d, R.id.left_btn));
        server.advanceOrder(first);
        d = loaded(detail(first));
        assertEquals("Cancel order", text(d, R.id.left_btn));
        d.findViewById(R.id.left_btn).performClick();
        // Cancel order asks for a reason in a dialog; the first EditText in its window takes it.
        EditText memo = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class);
        memo.setText("Ordered twice");
        confirm();
        // The lambda needs an effectively final copy, because d was reassigned above.
        View requested = d;
        waitFor("cancel requested", () -> text(requested, R.id.status).equals("Cancel requested"));
        // The reason typed in the dialog reaches the server as the order's processMemo.
        assertEquals("Ordered twice", order(token, first).get("processMemo").getAsString());

        // Paid and advanced twice, the second order is shipping and carries the invoice number INV
        // plus its id.
        long second = placeOrder(token, "card");
        server.markPaid(second);
        server.advanceOrder(second);
        server.advanceOrder(second);
        View shipping = loaded(detail(second));
        assertEquals("INV" + second, text(shipping, R.id.invoice_number));
        assertEquals("Product received", text(shipping, R.id.left_btn));
        shipping.findViewById(R.id.left_btn).performClick();
        confirm();
        // Marking the product received moves it to Delivered, which offers return and completion
        // instead.
        waitFor("delivered", () -> text(shipping, R.id.status).equals("Delivered"));
        assertEquals("Request return", text(shipping, R.id.left_btn));
        assertEquals("Complete order", text(shipping, R.id.right_btn));
        shipping.findViewById(R.id.right_btn).performClick();
        confirm();
        waitFor("finished", () -> text(shipping, R.id.status).equals("Order finished"));
        assertEquals(View.GONE, shipping.findViewById(R.id.button_group).getVisibility());
    }

    @Test
    public void aStatusCodeThatIsNotANumberOffersNoAction() throws Exception {
        launch();
        long id = placeOrder(signInToEmptyCart("kim@example.com", "Secret#2468"), "card");
        AlradexOrderHistoryDetailActivity detail = detail(id);
        View d = loaded(detail);
        // Fetches the same reply the screen got and rewrites orderStatusCode to a word rather than
        // a number.
        JSONObject reply = new JSONObject(call("GET", "commerce/orders/" + id, AuthManager.getInstance().getAuth().getAccessToken(), null));
        reply.getJSONObject("data").getJSONObject("orderInfo").put("orderStatusCode", "cancelled");
        // Hands the altered reply straight to the screen's result callback with status 200,
        // skipping the network.
        detail.onResult(200, null, CommerceUtils.getOrderHistoryDetail(reply));
        assertEquals(View.GONE, d.findViewById(R.id.left_btn).getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id.button_group).getVisibility());
    }

    @Test
    public void cartOrdersAndAddingToCartNeedSignIn() {
        Activity home = launch();
        // Signs the user out; the record and its deal still open without an account.
        AuthManager.getInstance().clearAuth(home);
        CommerceDataItemField field = record(home, "130");
        pick(field, 1);
        field.findViewById(R.id.add_to_cart).performClick();
        waitFor("refused", () -> "Sign in first.".equals(ShadowToast.getTextOfLatestToast()));
        // Message types 2819 (cart) and 2820 (history) each answer with a toast; the reset keeps
        // the first toast from satisfying the second wait.
        for (int type : new int[] {2819, 2820}) {
            ShadowToast.reset();
            send(home, type);
            waitFor("toast", () -> "Please sign in.".equals(ShadowToast.getTextOfLatestToast()));
        }
        // Drains every started activity and checks that none is the cart or the order history.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            assertNotEquals(AlradexCartActivity.class.getName(), i.getComponent().getClassName());
            assertNotEquals(AlradexOrderHistoryActivity.class.getName(), i.getComponent().getClassName());
        }
    }

    // ---- helpers ----

    /** Signs in on the real sign-in screen, empties the user's cart and returns the token. */
    static String signInToEmptyCart(String email, String password) {
        // Signs in through the app's own screen, so AuthManager holds the token the screens will
        // use.
        signIn(email, password);
        String token = AuthManager.getInstance().getAuth().getAccessToken();
        // The cart reply nests lines as data.items[].cartProducts[]; each line is deleted by its
        // cartId, leaving the cart empty whatever earlier tests put in it.
        JsonObject cart = json(call("GET", "commerce/carts", token, null));
        for (JsonElement deal : cart.getAsJsonObject("data").getAsJsonArray("items")) {
            for (JsonElement line : deal.getAsJsonObject().getAsJsonArray("cartProducts")) {
                call("DELETE", "commerce/carts/" + line.getAsJsonObject().get("cartId").getAsLong(), token, null);
            }
        }
        return token;
    }

    /** The stand-in server's reply to a call made with the user's token. */
    static String call(String method, String path, String token, String json) {
        try {
            // The path is joined with a slash, so callers pass it without a leading one.
            HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/" + path).openConnection();
            c.setRequestMethod(method);
            c.setRequestProperty("Authorization", "Bearer " + token);
            if (json != null) {
                c.setRequestProperty("Content-Type", "application/json");
                // A body is sent only when json is given; GET and DELETE pass null.
                c.setDoOutput(true);
                c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
            }
            // Replies of status 400 and above are read from the error stream, so a refused call
            // returns the server's error body instead of throwing.
            return new String((c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Network failures fail the test rather than reaching the caller as checked
            // exceptions.
            throw new AssertionError(e);
        }
    }

    /** Places an order of one seed pack (deal 1) the way the order screen does, and returns its id. */
    static long placeOrder(String token, String payMethod) {
        // After signInToEmptyCart the cart holds only this line, so the order is one seed pack
        // totalling ₩14,500.
        call("POST", "commerce/carts", token, "{\"deal_id\":1,\"product_info\":[{\"product_id\":11,\"quantity\":1}]}");
        String reply = call("POST", "commerce/orders/payment", token, "{\"deal_ids\":[1],\"payMethod\":\"" + payMethod + "\",\"deliveryInfo\":"
                + "{\"recipientName\":\"Lee Jiyoung\",\"recipientAddress_1\":\"Busan\",\"recipientPhone\":\"01098765432\"}}");
        // The new order's id sits at data.orderInfo.orderId in the payment reply.
        return json(reply).getAsJsonObject("data").getAsJsonObject("orderInfo").get("orderId").getAsLong();
    }

    static JsonObject json(String text) {
        return new Gson().fromJson(text, JsonObject.class);
    }

    static JsonObject order(String token, long id) {
        // Returns the data object of the order reply; processMemo is read from it.
        return json(call("GET", "commerce/orders/" + id, token, null)).getAsJsonObject("data");
    }

    /** The detail screen of an order, opened as an order history row opens it. */
    static AlradexOrderHistoryDetailActivity detail(long id) {
        // The order id travels in the __id extra, as the history row puts it.
        return start(new Intent(RuntimeEnvironment.getApplication(), AlradexOrderHistoryDetailActivity.class).putExtra("__id", id));
    }

    static View loaded(AlradexOrderHistoryDetailActivity detail) {
        // The screen counts as loaded once its deal list has rows; the decor view is returned so
        // lookups reach every part of the screen.
        waitFor("order detail", () -> ((ViewGroup) detail.findViewById(R.id.order_deals)).getChildCount() > 0);
        return detail.getWindow().getDecorView();
    }

    static View historyRow(AlradexOrderHistoryActivity history, long id) {
        RecyclerView list = firstPage(history.getWindow().getDecorView());
        // Only the first row is checked, so the order must be the first one listed.
        View row = row(list, 0);
        assertEquals("Order #" + id, text(row, R.id.order_id));
        return row;
    }

    /** Opens a record as message 2309 does and waits for its deal. */
    static CommerceDataItemField record(Activity from, String id) {
        // Message 2309 carries the fixed value 22487 and the record id; the item screen it starts
        // is taken from the queue.
        send(from, 2309, "22487", id);
        AlradexDataItemActivity item = startNext(AlradexDataItemActivity.class);
        CommerceDataItemField field = view(item, CommerceDataItemField.class);
        // The deal has loaded once the options spinner has an adapter.
        waitFor("deal", () -> ((Spinner) field.findViewById(R.id.options)).getAdapter() != null);
        return field;
    }

    /** Opens the options and picks the product at the spinner position; returns its selected row. */
    static View pick(CommerceDataItemField field, int position) {
        // Purchase is clicked only while the group is hidden, so a second pick does not click it
        // again.
        if (field.findViewById(R.id.option_group).getVisibility() != View.VISIBLE) {
            field.findViewById(R.id.purchase).performClick();
        }
        idle(1000);
        ViewGroup selected = field.findViewById(R.id.selected_options);
        int before = selected.getChildCount();
        ((Spinner) field.findViewById(R.id.options)).setSelection(position);
        idle(1000);
        // Each pick must add exactly one row; a refused or repeated pick fails here.
        assertEquals(before + 1, selected.getChildCount());
        // Child 0 is taken as the row just added, which the tests rely on when they pick a second
        // product.
        return selected.getChildAt(0);
    }

    static View cartLine(AlradexCartActivity cart, String name) {
        // A one-element array lets the lambda hand its match back out.
        View[] hit = new View[1];
        waitFor("cart line " + name, () -> {
            ViewGroup deals = cart.findViewById(R.id.cart_deals);
            for (int i = 0; i < deals.getChildCount(); i++) {
                ViewGroup products = deals.getChildAt(i).findViewById(R.id.products);
                for (int j = 0; j < products.getChildCount(); j++) {
                    // Products are matched by their name text; if several match, the last one
                    // found is kept.
                    if (text(products.getChildAt(j), R.id.name).equals(name)) hit[0] = products.getChildAt(j);
                }
            }
            // Polling continues until the match is a cart product view, so a partly built list is
            // not accepted.
            return hit[0] instanceof CartDealProductListElementView;
        });
        return hit[0];
    }

    static String cartTotal(AlradexCartActivity cart) {
        // The cart total is the total_price beside the order button, reached through the button's
        // parent, because each deal view has its own total_price.
        return text((View) cart.findViewById(R.id.order).getParent(), R.id.total_price);
    }
}
