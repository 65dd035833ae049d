/*
 * Builds the help screen from two sources: two fixed feedback rows and one row per page listed in
 * R.array.help_content. Each entry of that array is the resource id of a string array whose
 * element 0 is the row label and element 1 is the page file name. onViewCreated adds the feedback
 * rows first. It then appends the page rows only when HelpData reports that at least one listed
 * page exists. Tapping a page row looks the page up again by its array index and opens it through
 * HelpData. Both feedback actions write a marker into the "PMT_FREE_SHARED_PREF_NAME" preferences.
 */
package com.talsafen.offlinelib;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talsafen.analytics.Tracker;
import com.talsafen.promtservicelib.Dialogs;
import com.talsafen.promtservicelib.FeedBackSysInfo;
import com.talsafen.promtservicelib.PMTUtils;

public class HelpFragment extends BaseFragment {

    /**
     * Builds the feedback email on an AsyncTask while a progress dialog is shown. The dialog is
     * closed at the end of doInBackground, after the feedback intent has been handed to PMTUtils.
     */
    private void feedbackSendEmail() {
        Tracker.eventFeedbackSendEmail();
        final ProgressDialog progresDlg = Dialogs.showProgress(getContext(), R.string.feedback_progress_msg);

        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                String strSubject = getContext().getString(R.string.feedback_message_caption);
                String strBody;

                PackageInfo pInfo = null;
                // On success this stores the running versionName under
                // PREF_FEEDBACK_NORATE_VERSION. If NameNotFoundException is thrown, pInfo stays
                // null and the version is left out of the subject.
                try {
                    pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
                    SharedPreferences sp = getContext().getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE);
                    sp.edit().putString("PREF_FEEDBACK_NORATE_VERSION", pInfo.versionName).commit();
                } catch (PackageManager.NameNotFoundException e) {
                }
                // The subject takes the form caption<app name><version>, for example
                // "Feedback<MyApp><2.1>", or ends after <app name> when the package info could not
                // be read.
                strSubject = String.format("%s<%s>", strSubject, getContext().getString(R.string.app_name));
                if (pInfo != null) {
                    strSubject = strSubject + String.format("<%s>", pInfo.versionName);
                }
                // The separator, body caption and system info start seven lines below the top of
                // the body.
                strBody = "\n\n\n\n\n\n\n";
                strBody += "====================" + "\n";
                strBody += getContext().getString(R.string.feedback_message_body) + "\n";
                strBody += "====================" + "\n";

                strBody += FeedBackSysInfo.getInfo(getContext());
                PMTUtils.startOutActivity(getContext(), PMTUtils.getFeedbackIntent(getContext(), strSubject, strBody));
                
                Dialogs.closeProgress(progresDlg);
                return null;
            }
        };
        task.execute();
    }

    private void feedbackShowPlayMarket() {
        Tracker.eventFeedbackAppstore();
        Intent intent = PMTUtils.getPlayMarketIntent(getContext());
        PMTUtils.startOutActivity(getContext(), intent);

        // Stores 1 under PREF_FEEDBACK_NORATE right after the store intent is passed on.
        SharedPreferences sp = getContext().getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE);
        sp.edit().putInt("PREF_FEEDBACK_NORATE", 1).commit();
    }

    /**
     * Returns true as soon as one listed page exists according to HelpData.isHelpPageExist. It
     * returns false when the array is empty or no listed page exists.
     */
    public static boolean isHelpAvailable(Context context) {
        boolean ret = false;
        TypedArray helpContent = context.getResources().obtainTypedArray(R.array.help_content);
        if (helpContent == null)
            return false;

        for (int i = 0; i < helpContent.length(); i++) {
            int id = helpContent.getResourceId(i, 0);
            // getResourceId returns the default 0 for entries that are not resource references, so
            // those entries are skipped.
            if (id > 0) {
                String[] pageInfo = context.getResources().getStringArray(id);
                // Element 1 of each page array is the file name, so every page array needs at
                // least two items.
                ret = HelpData.isHelpPageExist(context, pageInfo[1]);
                if (ret)
                    break;
            }
        }
        return ret;
    }

    /**
     * The help caption is made visible only here, so it keeps its layout visibility when no help
     * page exists.
     */
    private void loadHelp(View view) {
        TypedArray helpContent = getResources().obtainTypedArray(R.array.help_content);
        if (helpContent == null)
            return;

        TextView tvLabel = view.findViewById(R.id.labelHelp);
        tvLabel.setText(getResources().getText(R.string.help_caption));
        tvLabel.setVisibility(View.VISIBLE);
        ViewGroup contentView = view.findViewById(R.id.idHelpContent);

        LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        for (int i = 0; i < helpContent.length(); i++) {
            int id = helpContent.getResourceId(i, 0);
            if (id > 0) {
                String[] pageInfo = getResources().getStringArray(id);
                String label = pageInfo[0];
                String file = pageInfo[1];
                View view1 = vi.inflate(R.layout.lv_item_help, null);
                TextView textView = view1.findViewById(R.id.help_label);
                textView.setText(label);
                // The tag is the position in help_content, and showHelpItem resolves the label and
                // file from that position again.
                view1.findViewById(R.id.helpItem).setTag(i);
                view1.findViewById(R.id.helpItem).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v.getTag() != null)
                            showHelpItem((Integer) v.getTag());
                    }
                });
                // addView without an index appends each page row after the two feedback rows that
                // addCaption inserted.
                contentView.addView(view1);
            }
        }
        helpContent.recycle();
    }

    /**
     * An index whose entry has no resource id leaves fileName empty, so the method returns without
     * opening anything.
     */
    private void showHelpItem(int pageNo) {
        String fileName = "", title = "";
        TypedArray helpContent = getResources().obtainTypedArray(R.array.help_content);
        int id = helpContent.getResourceId(pageNo, 0);
        if (id > 0) {
            String[] pageInfo = getResources().getStringArray(id);
            title = pageInfo[0];
            fileName = pageInfo[1];
        }
        helpContent.recycle();
        if (fileName.isEmpty())
            return;
        // The host activity must be a PMTProjActivityBase; any other activity makes this cast
        // throw ClassCastException.
        boolean useOfflineHelp = ((PMTProjActivityBase) getActivity()).isLocalHelp();
        HelpData.openHelpPage(getContext(), title, fileName, useOfflineHelp);
    }

    /**
     * The explicit indices 0 and 1 keep the email row first and the rating row second, ahead of
     * any children the layout already has.
     */
    protected void addCaption(View view) {
        ViewGroup contentView = view.findViewById(R.id.idHelpContent);

        LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View viFeedback;

        //Обратная связь
        viFeedback = vi.inflate(R.layout.lv_item_help_feedback, null);
        ((TextView)viFeedback.findViewById(R.id.feedback_label)).setText(getString(R.string.feedback_item_0));
        ((TextView)viFeedback.findViewById(R.id.feedback_descr)).setText(getString(R.string.feedback_subitem_0));
        viFeedback.findViewById(R.id.feedbackItem).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                feedbackSendEmail();
            }
        });
        contentView.addView(viFeedback, 0);

        //пятерка
        viFeedback = vi.inflate(R.layout.lv_item_help_feedback, null);
        ((TextView)viFeedback.findViewById(R.id.feedback_label)).setText(getString(R.string.feedback_item_1));
        ((TextView)viFeedback.findViewById(R.id.feedback_descr)).setText(getString(R.string.feedback_subitem_1));
        viFeedback.findViewById(R.id.feedbackItem).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                feedbackShowPlayMarket();
            }
        });
        contentView.addView(viFeedback, 1);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.help, container, false);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // addCaption must run before loadHelp so that the page rows land after the feedback rows.
        addCaption(view);
        if (isHelpAvailable(getContext()))
            loadHelp(view);

    }
}
