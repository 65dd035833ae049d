/*
 * Static helpers that build and show the library's dialogs: alert dialogs with buttons or a list,
 * choice lists, progress spinners, a feedback picker, push-channel settings, a rate reminder and a
 * timed popup. Most helpers build the dialog first. When the Context is an Activity, they post the
 * show call to its UI thread, so they can be called off that thread. The feedback, rate and
 * tryShowRateDialog methods share the private preferences file PMT_FREE_SHARED_PREF_NAME. The
 * PREF_FEEDBACK_NORATE and PREF_FEEDBACK_NORATE_VERSION values written by the first two decide
 * whether tryShowRateDialog shows the reminder again, and PREF_FEEDBACK_COUNTER paces it.
 */
package com.talsafen.promtservicelib;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.talsafen.analytics.Tracker;
import com.talsafen.push.PromtPush;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 * Wrapper for AlertDialog for usage in Dialogs. <br>
 *
 */
public class Dialogs
{
    public static boolean isShowRoamingDlg;

    /**
     * Null is ignored and any exception from dismiss is swallowed, so callers can pass whatever
     * showProgress returned without checking it first.
     */
    public static void closeProgress(ProgressDialog dlg)
    {
        if (dlg == null)
            return;

        try {
            dlg.dismiss();
        } catch (Exception e) {};
    }

    /**
     * Delegates with a null title, so the title resource actually becomes the dialog's message
     * text, or the list header when there are more than three buttons.
     */
    public static void show(Context ctx, DialogInterface.OnClickListener callback, int title,
            int... buttons)
    {
        String[] buttonsStr = new String[buttons.length];
        for (int i = 0; i < buttons.length; ++i) {
            buttonsStr[i] = ctx.getString(buttons[i]);
        }

        show(ctx, callback, null, ctx.getString(title), buttonsStr);
    }
    
    /**
     * Resolves every string resource and delegates to the String overload, keeping the title.
     */
    public static void show(Context ctx, DialogInterface.OnClickListener callback,
                            int title, int message,
                            int... buttons)
    {
        String[] buttonsStr = new String[buttons.length];
        for (int i = 0; i < buttons.length; ++i) {
            buttonsStr[i] = ctx.getString(buttons[i]);
        }

        show(ctx, callback, ctx.getString(title), ctx.getString(message), buttonsStr);
    }

    /**
     * Passes a null title, so the dialog has no title unless more than three buttons turn the
     * message into the list header.
     */
    public static void show(Context ctx, DialogInterface.OnClickListener callback, String message,
            String... buttons)
    {
        show(ctx, callback, null, message, buttons);
    }

    /**
     * Only the message and button ids are resolved here; the title is already a String.
     */
    public static void show(Context ctx, DialogInterface.OnClickListener callback,
            String title, int message,
            int... buttons)
    {
        String[] buttonsStr = new String[buttons.length];
        for (int i = 0; i < buttons.length; ++i) {
            buttonsStr[i] = ctx.getString(buttons[i]);
        }

        show(ctx, callback, title, ctx.getString(message), buttonsStr);
    }

    /**
     * Delegates with cancelable set to false, so the user must press a button or pick a list item
     * to close the dialog.
     */
    public static void show(Context ctx, DialogInterface.OnClickListener callback, String title, String message,
            String... buttons)
    {
        show(ctx, callback, title, message, false, buttons);
    }

    /**
     * if title == null - there is no title in Dlg
     */
    public static void show(Context ctx, DialogInterface.OnClickListener callback, final String title, final String message,
            final boolean cancelble,
            final String... buttons)
    {
        // The layout depends on the button count. Zero buttons gives a single OK button, one to
        // three become positive, negative and neutral buttons in array order, and more than three
        // become a list. Every choice goes to the same callback, whose which argument tells them
        // apart.
        final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

        // With more than three buttons the message is not set as body text; the default branch may
        // use it as the title instead.
        if (buttons.length <= 3)
            builder.setMessage(message);

        if (!TextUtils.isEmpty(title))
            builder.setTitle(title);

        switch (buttons.length) {
        case 1:
            builder.setPositiveButton(buttons[0], callback);
            break;
        case 2:
            // buttons[0] arrives in the callback as which == BUTTON_POSITIVE (-1) and buttons[1]
            // as BUTTON_NEGATIVE (-2); in the three-button case buttons[2] arrives as
            // BUTTON_NEUTRAL (-3).
            builder.setNegativeButton(buttons[1], callback);
            builder.setPositiveButton(buttons[0], callback);
            break;
        case 3:
            builder.setNeutralButton(buttons[2], callback);
            builder.setNegativeButton(buttons[1], callback);
            builder.setPositiveButton(buttons[0], callback);
            break;
        case 0:
            builder.setPositiveButton(R.string.ok, callback);
            break;
        // Example: title null, message "Pick" and buttons {A,B,C,D} give a list titled Pick;
        // tapping C calls the callback with which == 2.
        default:
            if (TextUtils.isEmpty(title))
                builder.setTitle(message);
            builder.setItems(buttons, callback);
            break;
        }

        builder.setCancelable(cancelble);

        // For an Activity the dialog is shown on its UI thread, and any exception from show is
        // swallowed there; other contexts show on the calling thread with no catch.
        if (ctx instanceof Activity) {
            ((Activity)ctx).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try{
                        builder.show();
                    } catch (Exception e) {}
                }
            });
        }
        else
            builder.show();
    }

    /**
     * show choice dlg
     */
    public static void showChoice(Context ctx, final DialogInterface.OnClickListener callback, String title,
                                  final String[] items) {
        // -1 preselects no item. Each tap calls the callback with the item index, and there are no
        // buttons, so the dialog stays open until it is cancelled or the callback dismisses it.
        final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(title)
                .setSingleChoiceItems(items, -1, callback)
                .setCancelable(true);

        if(ctx instanceof Activity)
            ((Activity)ctx).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    builder.show();
                }
            });
        else
            builder.show();
    }

    /**
     * list of items in dialog
     */
    public static void showChoiceList(Context ctx, final DialogInterface.OnClickListener callback, String title,
                                      final String[] items) {
        // Unlike showChoice, a plain item list closes the dialog after a tap, passing the tapped
        // index to the callback.
        final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(title)
                .setItems(items, callback)
                .setCancelable(true);

        if(ctx instanceof Activity)
            ((Activity)ctx).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    builder.show();
                }
            });
        else
            builder.show();
    }

    public static ProgressDialog showProgress(Context ctx)
    {
        final ProgressDialog progresDlg = new ProgressDialog(ctx);
        // Shown before setContentView so the dialog's window and default layout exist before
        // progress_simple replaces them; a BadTokenException at this point is ignored.
        try {
            progresDlg.show();
        } catch (WindowManager.BadTokenException e) {};
        progresDlg.setCancelable(false);
        // ColorDrawable(0) is a fully transparent color, so only the progress_simple layout is
        // visible.
        progresDlg.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        progresDlg.setContentView(R.layout.progress_simple);

        if (ctx instanceof Activity) {

            ((Activity)ctx).runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    progresDlg.show();

                }
            });
        }
        else
            progresDlg.show();

        // The caller owns the returned dialog and should end it with closeProgress.
        return progresDlg;
    }

    public static ProgressDialog showProgress(Context ctx, int message)
    {
        // A title of 0 means no title, because the full overload sets only titles greater than
        // zero.
        return showProgress(ctx, 0, ctx.getString(message), null);
    }

    public static ProgressDialog showProgress(Context ctx, String message)
    {
        return showProgress(ctx, 0, message, null);
    }

    public static ProgressDialog showProgress(Context ctx, int title, int message)
    {
        return showProgress(ctx, title, ctx.getString(message), null);
    }

    public static ProgressDialog showProgress(Context ctx, int title, String message,
            DialogInterface.OnCancelListener cancelListener)
    {
        final ProgressDialog progresDlg = new ProgressDialog(ctx);
        // Resource ids are positive, so 0 serves as the "no title" value used by the shorter
        // overloads.
        if (title > 0)
            progresDlg.setTitle(title);
        progresDlg.setMessage(message);
        // Back cancels only when a cancel listener exists, and touching outside never cancels.
        // Without a listener, the caller must close the dialog, for example with closeProgress.
        progresDlg.setCancelable(cancelListener != null);
        progresDlg.setCanceledOnTouchOutside(false);
        progresDlg.setOnCancelListener(cancelListener);

        if (ctx instanceof Activity) {
            ((Activity)ctx).runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    progresDlg.show();

                }
            });
        }
        else
            progresDlg.show();

        return progresDlg;
    }

    /**
     * Like the listener variant of showProgress, but with a negative button that calls
     * negBtnListeners. Back still cancels only when cancelListener is non-null.
     */
    public static ProgressDialog showProgressWithCancelButton(Context ctx, int message,
            int negBtnCaptionRes, DialogInterface.OnCancelListener cancelListener,
            DialogInterface.OnClickListener negBtnListeners)
    {
        final ProgressDialog progresDlg = new ProgressDialog(ctx);
        progresDlg.setMessage(ctx.getString(message));

        progresDlg.setCancelable(cancelListener != null);
        progresDlg.setCanceledOnTouchOutside(false);
        progresDlg.setOnCancelListener(cancelListener);

        progresDlg.setButton(
                            DialogInterface.BUTTON_NEGATIVE,
                            ctx.getString(negBtnCaptionRes),
                            negBtnListeners);

        if (ctx instanceof Activity) {
            ((Activity)ctx).runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    progresDlg.show();

                }
            });
        }
        else
            progresDlg.show();

        return progresDlg;
    }

    public static void showFeedbackDialog(final Context ctx, final DialogInterface.OnDismissListener onClose)
    {
        // Any RuntimeException while building or showing this dialog is swallowed, so on failure
        // no dialog appears and onClose is not called.
        try{
            Tracker.eventShowFeedback();

            LayoutInflater inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View content = inflater.inflate(R.layout.send_feedback, null);

            ListView lv = (ListView)content.findViewById(R.id.lvFeedback);

            // Each map is one list row; the tags and layoutRows arrays below pair the label key
            // with R.id.feedback_label and descr with R.id.feedback_descr by position.
            ArrayList<Map<String, String>> data = new ArrayList<Map<String, String>>(2);
            Map<String, String> m = new HashMap<String, String>();

            m.put("label", ctx.getString(R.string.feedback_item_0));
            m.put("descr", ctx.getString(R.string.feedback_subitem_0));
            data.add(m);

            m = new HashMap<String, String>();
            m.put("label", ctx.getString(R.string.feedback_item_1));
            m.put("descr", ctx.getString(R.string.feedback_subitem_1));
            data.add(m);

            int[] layoutRows = { R.id.feedback_label, R.id.feedback_descr };
            String[] tags = { "label", "descr"};
            SimpleAdapter adapter = new SimpleAdapter(ctx, data, R.layout.lv_item_feedback, tags, layoutRows);
            lv.setAdapter(adapter);


            final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            // The positive button is labelled with the cancel string and cancels the dialog, which
            // also dismisses it and so fires onClose.
            builder
                .setView(content)
                .setTitle(R.string.feedback_title)
                .setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dlg, int id)
                {
                    dlg.cancel();
                }
            });

            if (onClose != null)
                builder.setOnDismissListener(onClose);

            // Created before the item listener is attached, so the listener can dismiss this exact
            // instance.
            final AlertDialog dlg = builder.create();

            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    switch(position) {
                    case 0:
                        // send feedback
                        Tracker.eventFeedbackSendEmail();

                        // The progress dialog is shown here and closed at the end of
                        // doInBackground, after the feedback intent has been started.
                        final ProgressDialog progresDlg = showProgress(ctx, R.string.feedback_progress_msg);

                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected void onPreExecute()
                            {
                                super.onPreExecute();
                            }

                            @Override
                            protected Void doInBackground(Void... nothing)
                            {
                                String message_caption = ctx.getString(R.string.feedback_message_caption);
                                PackageInfo pi = null;

                                try
                                {
                                    pi = ctx.getPackageManager().getPackageInfo(
                                            ctx.getPackageName(),
                                            0);

                                    // Storing the current versionName makes tryShowRateDialog skip
                                    // the reminder until versionName changes; if the package
                                    // lookup fails, nothing is stored and pi stays null.
                                    ctx.getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE)
                                    .edit().putString("PREF_FEEDBACK_NORATE_VERSION", pi.versionName).commit();
                                } catch(PackageManager.NameNotFoundException e) {};

                                // Example: caption "Feedback", app name "App" and version "2.1"
                                // give Feedback<App><2.1>; without package info the text ends at
                                // <App>.
                                message_caption = String.format("%s<%s>", message_caption,
                                        ctx.getString(R.string.app_name));
                                if (pi != null)
                                    message_caption += String.format("<%s>", pi.versionName);

                                // Seven newlines leave room above a separator block holding
                                // feedback_message_body, followed by the FeedBackSysInfo.getInfo
                                // text.
                                final String msg_str = String.format("\n\n\n\n\n\n\n====================\n%s\n====================\n", ctx.getString(R.string.feedback_message_body))
                                        +
                                                FeedBackSysInfo.getInfo(ctx);

                                PMTUtils.startOutActivity(ctx,
                                        PMTUtils.getFeedbackIntent(
                                                ctx,
                                                message_caption,
                                                msg_str));

                                closeProgress(progresDlg);

                                return null;
                            }

                        }.execute();
                        break;
                    case 1:
                        // rate our app
                        Tracker.eventFeedbackAppstore();

                        PMTUtils.startOutActivity(ctx, PMTUtils.getPlayMarketIntent(ctx));

                        // Storing 1 makes tryShowRateDialog return at its first check from then
                        // on.
                        ctx.getSharedPreferences(
                                "PMT_FREE_SHARED_PREF_NAME",
                                Context.MODE_PRIVATE)
                                .edit()
                                .putInt("PREF_FEEDBACK_NORATE", 1)
                                .commit();
                        break;
                    }
                    // Runs for every tapped row, so onClose, if set, fires after either action.
                    dlg.dismiss();
                }
            });

            dlg.show();

        } catch(RuntimeException e) {
        }
    }
    
    /**
     * Диалог настроек Push
     * @param context
     */
    public static void showPushSettingsDlg(final Context context, final DialogInterface.OnDismissListener close)
    {
        // The checkbox states come from the inflated layout. Cancel and outside touch are
        // disabled, so OK is the only way out.
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View content = inflater.inflate(R.layout.push_settings_dlg, null);
        
        final CheckBox cbNews = (CheckBox)content.findViewById(R.id.news);
        final CheckBox cbSales = (CheckBox)content.findViewById(R.id.sales);
        
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder
            .setView(content)
            .setTitle(R.string.pushdlg_title)
        .setCancelable(false)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Both channel choices are applied first; close is then called directly with this
                // dialog, before cancel.
                PromtPush.setSalesChannel(context, cbSales.isChecked());
                PromtPush.setNewsChannel(context, cbNews.isChecked());
                if (close != null)
                    close.onDismiss(dialog);
                dialog.cancel();
            }
        });

        
        // The dialog is created and shown only when context is an Activity, on its UI thread; for
        // any other context this method shows nothing.
        if (context instanceof Activity) {
            ((Activity)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    Dialog dlg = builder.create();
                    dlg.setCanceledOnTouchOutside(false);
                    dlg.setCancelable(false);
                    dlg.show();

                }
            });
        }
    }

    /**
     * title and comment are string resource ids, chosen by tryShowRateDialog according to whether
     * a version was stored earlier.
     */
    public static void showRateDialog(final Context ctx, int title, int comment)
    {
        try{
            Tracker.eventFeedbackRiminderOpen();

            LayoutInflater inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View content = inflater.inflate(R.layout.rate, null);

            TextView tvComment = (TextView)content.findViewById(R.id.rate_comment);
            tvComment.setText(ctx.getString(comment));

            ListView lv = (ListView)content.findViewById(R.id.lvRate);

            ArrayList<Map<String, String>> data = new ArrayList<Map<String, String>>(2);
            Map<String, String> m = new HashMap<String, String>();

            m.put("label", ctx.getString(R.string.rate_item_0));
            data.add(m);

            m = new HashMap<String, String>();
            m.put("label", ctx.getString(R.string.rate_item_1));
            data.add(m);

            m = new HashMap<String, String>();
            m.put("label", ctx.getString(R.string.rate_item_2));
            data.add(m);

            int[] layoutRows = { R.id.rate_item };
            String[] tags = { "label" };
            SimpleAdapter adapter = new SimpleAdapter(ctx, data, R.layout.lv_item_rate, tags, layoutRows);
            lv.setAdapter(adapter);

            // Uses the SMSDialogStyle theme. There are no buttons, so the dialog closes through a
            // row tap or the default cancel behaviour.
            final AlertDialog.Builder builder = new AlertDialog.Builder(ctx, R.style.SMSDialogStyle);
            builder
                .setView(content)
                .setTitle(ctx.getString(title));

            final AlertDialog dlg = builder.create();

            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    switch(position) {
                    // Sets the same PREF_FEEDBACK_NORATE flag as the feedback dialog's second row,
                    // turning the reminder off for good.
                    case 0:
                        // rate our app
                        Tracker.eventFeedbackRiminderAppstore();

                        PMTUtils.startOutActivity(ctx, PMTUtils.getPlayMarketIntent(ctx));

                        ctx.getSharedPreferences(
                                "PMT_FREE_SHARED_PREF_NAME",
                                Context.MODE_PRIVATE)
                                .edit()
                                .putInt("PREF_FEEDBACK_NORATE", 1)
                                .commit();
                        break;
                    // No thanks stores the current versionName, which hides the reminder until
                    // versionName changes; it also records a postpone event.
                    case 1:
                        Tracker.eventFeedbackRiminderNoThanks();

                        try{
                            // store version
                            PackageInfo pi = ctx.getPackageManager().getPackageInfo(
                                    ctx.getPackageName(),
                                    0);

                            ctx.getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE)
                            .edit().putString("PREF_FEEDBACK_NORATE_VERSION", pi.versionName).commit();
                        } catch(PackageManager.NameNotFoundException e) {};

                        Tracker.eventFeedbackRiminderPostpone();
                        break;

                    // Postpone writes no preference, so only the counter check in
                    // tryShowRateDialog governs the next showing.
                    case 2:
                        // Postpone
                        Tracker.eventFeedbackRiminderPostpone();

                        break;
                    }
                    dlg.dismiss();
                }
            });

            dlg.show();

        } catch(RuntimeException e) {
        }
    }

    public static void tryShowRateDialog(Context ctx)
    {
        try{
            // A non-zero PREF_FEEDBACK_NORATE turns the reminder off for good. It is set by row 1
            // of the feedback dialog or row 0 of the rate dialog.
            if(ctx.getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE).getInt("PREF_FEEDBACK_NORATE", 0) != 0)
                return ;

            // get ignore version
            String ignoreVersion = ctx.getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE)
                              .getString("PREF_FEEDBACK_NORATE_VERSION", "");

            // get version
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);

            // The reminder is considered only when no version is stored or the stored one differs.
            // Example: stored 2.0 and current 2.1 pass and use the rate_title_1 texts; stored 2.1
            // returns without showing.
            if(ignoreVersion.isEmpty() || ignoreVersion.compareTo(pi.versionName) != 0)
            {
                int title = R.string.rate_title;
                int comment = R.string.rate_comment;

                if(!ignoreVersion.isEmpty())
                {
                    title = R.string.rate_title_1;
                    comment = R.string.rate_comment_1;
                }

                // count is the stored counter plus one. With 19 stored, count is 20, so the dialog
                // shows and the counter is reset to 0; with 5 stored, count is 6 and nothing
                // happens. Here the counter is written only when it is reset.
                int count = ctx.getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE).getInt("PREF_FEEDBACK_COUNTER", 0) + 1;

                if(count >= 20)
                {
                    showRateDialog(ctx, title, comment);

                    ctx.getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE)
                    .edit()
                    .putInt("PREF_FEEDBACK_COUNTER", 0)
                    .commit();
                }
            }
        } catch(RuntimeException e) {
        } catch(PackageManager.NameNotFoundException e) {
        }
    }

    /**
     * Shows layout viewId in a translucent, title-less Dialog and dismisses it duration_ms
     * milliseconds later by posting to its decor view. A tap outside or Back closes it sooner.
     */
    public static void showToast(Context ctx, int viewId, int duration_ms, int styleId)
    {
        final Dialog dialog = new Dialog(ctx, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(viewId);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.show();
        // styleId is applied as the window animation style after the dialog is shown.
        dialog.getWindow().getAttributes().windowAnimations = styleId;
        dialog.getWindow().getDecorView().postDelayed(new Runnable() {
            public void run()
            {
               dialog.dismiss();
            }
        }, duration_ms);
    }
}
