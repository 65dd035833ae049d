package com.talsafen.offlinelib.account;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.talsafen.offlinelib.R;

/**
 * Page of the account screen (R.id.content_frame). The activity reports billing events to it; the
 * error line, where the page has one (R.id.textError), shows failures.
 */
public class AccountFragmentBase extends Fragment {

    protected AccountActivityBase getAccountActivity() {
        return (AccountActivityBase) getActivity();
    }

    /**
     * The store has answered; the activity's product list is ready.
     */
    public void onBillingConnected() {
    }

    public void clearErrors() {
        TextView error = getErrorView();
        if (error != null)
            error.setVisibility(View.GONE);
    }

    public void showNoConnection() {
        showError(R.string.account_store_unavailable);
    }

    public void onPurchaseSucceeded(InAppProduct product) {
    }

    public void onPurchaseFailed() {
        showError(R.string.account_purchase_failed);
    }

    protected void showError(int resId) {
        TextView error = getErrorView();
        if (error == null)
            return;
        error.setText(resId);
        error.setVisibility(View.VISIBLE);
    }

    private TextView getErrorView() {
        View view = getView();
        if (view == null)
            return null;
        return (TextView) view.findViewById(R.id.textError);
    }
}
