/*
 * Shows the signed-in account page. onViewCreated fills the user's name and e-mail from the
 * activity's passport token, wires sign-out and the store's subscription page, and sets the
 * subscription state through updateSubscription. When the activity reports that billing has
 * connected, onBillingConnected lists the store's subscriptions as buttons, cheapest first, and
 * each button buys through the activity. Nothing is listed for a subscribed user. After a
 * purchase, a background thread refreshes the passport token and then reruns updateSubscription on
 * the UI thread, which clears the product buttons once the new state says subscribed.
 */
package com.talsafen.offlinelib.account;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talsafen.offlinelib.R;
import com.talsafen.promtservicelib.passport.PromtPassportUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Signed-in page: the user's name and e-mail, the subscription state, the store's subscriptions to
 * buy (once billing has connected), the store's subscription page for the store that sold the
 * subscription, and sign-out.
 */
public class AccountInfoFragment extends AccountFragmentBase {

    public AccountInfoFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_account_info, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final AccountActivityBase activity = getAccountActivity();
        // optString gives an empty string for a missing key, and a null token gives empty strings
        // too, so the login line is then empty.
        JSONObject token = activity.getPromtToken();
        String name = token != null ? token.optString("display_name") : "";
        String email = token != null ? token.optString("email") : "";
        // Without a display name the e-mail takes its place.
        ((TextView) view.findViewById(R.id.userlogin)).setText(name.isEmpty() ? email : name);
        ((TextView) view.findViewById(R.id.useremail)).setText(email);

        // Sign-out is handled by the activity's own onClick, not by this fragment.
        view.findViewById(R.id.buttonSignOut).setOnClickListener(activity);
        view.findViewById(R.id.buttonManageSubscriptions).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // updateSubscription hides this button when the URL is empty, so it is only
                // clickable with a URL to open.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getSubscriptionsUrl())));
            }
        });

        // Uses only the stored passport state; the product list is filled later, when
        // onBillingConnected is called.
        updateSubscription(view);
    }

    private void updateSubscription(View view) {
        AccountActivityBase activity = getAccountActivity();
        boolean subscribed = PromtPassportUtils.isSubscribed(activity);
        ((TextView) view.findViewById(R.id.textSubscription)).setText(
                subscribed ? R.string.account_premium_active : R.string.account_premium_inactive);
        // The store's subscription page is offered only for a subscription bought in this store.
        view.findViewById(R.id.buttonManageSubscriptions).setVisibility(
                subscribed && activity.isMyPayProvider() && !activity.getSubscriptionsUrl().isEmpty()
                        ? View.VISIBLE : View.GONE);
        // A subscribed user has nothing more to buy, so any buttons added earlier by
        // onBillingConnected are dropped.
        if (subscribed)
            ((LinearLayout) view.findViewById(R.id.layoutProducts)).removeAllViews();
    }

    @Override
    public void onBillingConnected() {
        // Without a view (not yet created or already destroyed) there is no list to fill.
        View view = getView();
        if (view == null)
            return;
        final AccountActivityBase activity = getAccountActivity();
        if (PromtPassportUtils.isSubscribed(activity))
            return;

        List<InAppProduct> products = new ArrayList<>(activity.getInAppPurchases(null).values());
        // An empty product map is treated as the store being unreachable, so the error line is
        // shown instead of buttons.
        if (products.isEmpty()) {
            showNoConnection();
            return;
        }
        clearErrors();
        // Prices are compared in micros, so 990000 (0.99) sorts before 4990000 (4.99).
        Collections.sort(products, new Comparator<InAppProduct>() {
            @Override
            public int compare(InAppProduct a, InAppProduct b) {
                return Integer.compare(a.priceAmountMicros, b.priceAmountMicros);
            }
        });

        LinearLayout layout = view.findViewById(R.id.layoutProducts);
        // Clearing first keeps a repeated billing report from adding a second set of buttons.
        layout.removeAllViews();
        for (final InAppProduct product : products) {
            // For a product with price "4.99" and period "P1M", the format receives the store
            // name, "4.99" and the one-month plural text.
            String text = getString(R.string.account_product_format, product.storeName, product.price,
                    getPeriod(product.subscriptionPeriod));
            // A trial is offered only to users who never had this subscription.
            if (!product.freeTrialPeriod.isEmpty() && !activity.isOldSubscription(product.getSku()))
                text += "\n" + getString(R.string.account_product_trial, getPeriod(product.freeTrialPeriod));
            Button button = new Button(getContext());
            button.setText(text);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The purchase is started by product id through the activity.
                    getAccountActivity().buySubscription(product.getSku());
                }
            });
            layout.addView(button);
        }
    }

    @Override
    public void onPurchaseSucceeded(InAppProduct product) {
        Toast.makeText(getContext(), getString(R.string.account_purchase_succeeded, product.storeName), Toast.LENGTH_LONG).show();

        // The passport learns of the purchase from the store; a fresh token carries the new state.
        final Context context = getContext().getApplicationContext();
        // The refresh runs off the UI thread, and the fragment may have lost its activity or view
        // by the time it ends, hence the null checks before updating.
        new Thread() {
            public void run() {
                PromtPassportUtils.refreshToken(context);
                PromtPassportUtils.updateLoginPane(context);
                if (getActivity() == null)
                    return;
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        if (getView() != null)
                            updateSubscription(getView());
                    }
                });
            }
        }.start();
    }

    /**
     * A store period such as "P1M" as text ("1 month"); anything else is shown as it is.
     */
    private String getPeriod(String period) {
        if (period == null)
            return "";
        // Matches only a single-unit period such as "P3M"; a combined one like "P1Y2M" fails and
        // is returned unchanged.
        Matcher m = Pattern.compile("P(\\d+)([DWMY])").matcher(period);
        if (!m.matches())
            return period;
        int count = Integer.parseInt(m.group(1));
        int res;
        switch (m.group(2)) {
            case "D": res = R.plurals.account_period_day; break;
            case "W": res = R.plurals.account_period_week; break;
            case "M": res = R.plurals.account_period_month; break;
            // The pattern allows only D, W, M or Y, so the default branch is always the year.
            default: res = R.plurals.account_period_year; break;
        }
        // count is both the plural selector and the format argument, so "P3M" gives the month
        // plural filled with 3.
        return getResources().getQuantityString(res, count, count);
    }
}
