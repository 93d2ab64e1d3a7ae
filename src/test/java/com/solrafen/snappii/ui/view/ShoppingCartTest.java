/*
 * Three tests of the team store, cart and PayPal checkout button, each launching the app and
 * reading the cart from SnappiiApplication's ShoppingCart. The first adds three items through the
 * store list and item detail screens, the jersey twice, and checks the subtotal and shipping
 * texts. It then presses checkout and checks the cancelled toast and the items left in the cart.
 * The second presses the checkout button inside the donate control. The third fills the cart
 * directly with prices in loose formats, checks the totals, then removes a row and checks the new
 * totals.
 */
package com.solrafen.snappii.ui.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.paypal.android.MEP.CheckoutButton;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.ShoppingCart;
import com.solrafen.snappii.config.controls.ShoppingCartItem;
import com.solrafen.snappii.testing.AppHost;
import com.solrafen.snappii.testing.StubServer;
import com.solrafen.snappii.testing.Views;
import com.solrafen.snappii.values.SListItem;
import com.xfusion_media.oregon_athletics.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * Items of the team store go into the cart, which totals them with shipping and tax; the
 * PayPal checkout (a stand-in that never takes a payment) answers not paid and the cart stays.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShoppingCartTest {

    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    @Test
    public void storeItemsAreTotalledInTheCartAndCheckoutIsNotPaid() throws Exception {
        AppHost host = AppHost.launch();
        host.openTab("Shop");
        addToCart(host, "Home Jersey");
        addToCart(host, "Cap");
        // Adding the jersey again raises its count instead of adding a row, as the two-item,
        // count-two checks below expect.
        addToCart(host, "Home Jersey");

        host.clickButton("My cart");
        SShoppingCartView cart = host.waitForView(SShoppingCartView.class);
        host.waitFor(() -> cart.findViewById(R.id.txt_subtotal_price) != null, "the cart's total");
        host.screenshot("shop-cart");
        // The subtotal puts the dollar sign in front and shipping puts it after, and each string
        // is compared exactly as rendered.
        assertEquals("$139.48", text(cart, R.id.txt_subtotal_price));
        assertEquals("16.16$", text(cart, R.id.txt_shipping_price));

        Views.first(cart, CheckoutButton.class).performClick();
        host.pump();
        // Checkout ends in the cancelled toast, and the application's cart still holds both rows
        // afterwards.
        assertEquals("The order was cancelled.", ShadowToast.getTextOfLatestToast());
        List<ShoppingCartItem> items = SnappiiApplication.getInstance().getShoppingCart().getItems();
        assertEquals(2, items.size());
        assertEquals(2, items.get(0).getCount());
    }

    @Test
    public void paypalDonationAnswersNotPaid() {
        AppHost host = AppHost.launch();
        host.openTab("Shop");
        Views.first(host.control("donate"), CheckoutButton.class).performClick();
        host.pump();
        assertEquals("The order was cancelled.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pricesAreReadLenientlyAndARemovalRetotalsTheCart() {
        ShoppingCart shoppingCart = SnappiiApplication.getInstance().getShoppingCart();
        // The prices are kept as text, so the cart parses "$1,50", "free" and "19.50" itself.
        shoppingCart.add(item("Pennant", "$1,50", 2));
        shoppingCart.add(item("Raffle ticket", "free", 1));
        shoppingCart.add(item("Cap", "19.50", 1));
        AppHost host = AppHost.launch();
        host.openTab("Shop");
        host.clickButton("My cart");
        SShoppingCartView cart = host.waitForView(SShoppingCartView.class);
        host.waitFor(() -> cart.findViewById(R.id.txt_subtotal_price) != null, "the cart's total");
        // 1.50 × 2 + 0 + 19.50 = 22.5, so the comma is read as a decimal point, "free" counts as
        // zero and the total drops trailing zeros.
        assertEquals("$22.5", text(cart, R.id.txt_subtotal_price));
        assertEquals("6.8$", text(cart, R.id.txt_shipping_price));

        // Row 2, the third item added, is taken as the cap, so removing it leaves 1.50 × 2 + 0 =
        // 3.
        removeRow(host, cart, 2);
        host.waitFor(() -> "$3".equals(text(cart, R.id.txt_subtotal_price)), "the new total");
        assertEquals("5.24$", text(cart, R.id.txt_shipping_price));
        // The removal reaches the application's cart too, leaving the pennant and the raffle
        // ticket.
        assertEquals(2, shoppingCart.getItems().size());
    }

    /**
     * Builds a fresh row view from the cart's adapter instead of using the displayed one, clicks
     * its second child (the remove control), then pumps so the cart view can retotal.
     */
    private static void removeRow(AppHost host, SShoppingCartView cart, int position) {
        ViewGroup row = (ViewGroup) cart.getAdapter().getView(position, null, cart);
        row.getChildAt(1).performClick();
        host.pump();
    }

    /**
     * Builds a cart item directly, bypassing the store screens, so any price text reaches the
     * cart's own parsing.
     */
    private static ShoppingCartItem item(String name, String price, int count) {
        ShoppingCartItem item = new ShoppingCartItem();
        item.setName(name);
        item.setPrice(price);
        item.setCount(count);
        return item;
    }

    /**
     * Opens the store list from the Shop screen and opens the row whose <Name> field equals the
     * name. It taps the detail's first image to add the item, confirms the alert, then backs out
     * twice so the next call can press Team store again.
     */
    private static void addToCart(AppHost host, String name) {
        host.clickButton("Team store");
        SListView store = host.waitForView(SListView.class);
        host.waitFor(() -> store.getAdapter() != null, "the store's items");
        for (int i = 0; i < store.getCount(); i++) {
            // If no row matches, nothing is clicked and the wait for the detail view below has
            // nothing to find.
            if (name.equals(((SListItem) store.getItemAtPosition(i)).getFieldByTag("<Name>"))) {
                store.performItemClick(null, i, i);
                host.pump();
                break;
            }
        }
        ListItemView detail = host.waitForView(ListItemView.class);
        Views.first(detail, ImageView.class).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Two backs undo the detail and the store list, returning to the screen that holds the
        // Team store button.
        host.current().onBackPressed();
        host.current().onBackPressed();
        host.pump();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
