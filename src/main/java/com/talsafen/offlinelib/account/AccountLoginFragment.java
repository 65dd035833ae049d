package com.talsafen.offlinelib.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talsafen.offlinelib.R;

/**
 * Sign-in page: login and password, register, restore password, Google and VKontakte. The buttons
 * go to the activity's onClick, which reads the login and password fields it is given here.
 */
public class AccountLoginFragment extends AccountFragmentBase {

    public AccountLoginFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_account_login, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final AccountActivityBase activity = getAccountActivity();
        activity.login = view.findViewById(R.id.login);
        activity.password = view.findViewById(R.id.password);

        view.findViewById(R.id.buttonPromt).setOnClickListener(activity);
        view.findViewById(R.id.buttonRegister).setOnClickListener(activity);
        view.findViewById(R.id.buttonVkontakte).setOnClickListener(activity);
        view.findViewById(R.id.buttonGoogle).setOnClickListener(activity);
        // Google sign-in needs Google Play services on the device.
        if (!activity.isGoogleServicesAvailable())
            view.findViewById(R.id.buttonGoogle).setVisibility(View.GONE);

        view.findViewById(R.id.textRestorePassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.restorePassword();
            }
        });
    }
}
