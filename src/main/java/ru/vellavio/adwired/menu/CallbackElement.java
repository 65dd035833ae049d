/*
 * Menu item that asks the user to confirm a callback request, then collects a name and phone
 * number and submits them with the banner id and the device MAC address to a callback service.
 * onClick checks connectivity and opens the confirmation dialog; its positive button opens the
 * input dialog, whose send button builds CallbackData and starts a CallbackSubmitter. The inner
 * classes read context and bannerId from the enclosing element.
 */
package ru.vellavio.adwired.menu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URL;

import org.json.JSONObject;

import ru.vellavio.adwired.banner.AdAction;
import ru.vellavio.adwired.client.submitter.AdAbstractJSON;
import ru.vellavio.adwired.client.submitter.AdAbstractSubmitter;
import ru.vellavio.adwired.network.AWNetworkManager;
import ru.vellavio.adwired.utilites.AWDeviceInfo;
import ru.vellavio.adwired.utilites.AWLog;
import ru.vellavio.adwired.utilites.AWResources;
import ru.vellavio.adwired.utilites.Utilites;

/**
 * Элемент всплывающего меню "Отправить запрос обратного звонка"
 * 
 */
public class CallbackElement extends AdMenuElement {

    /**
     * Идентификатор баннера
     */
    private String bannerId;

    /**
     * Создание элемента меню обратного звонка
     * 
     * @param context
     *            Контекст приложения
     * @param bannerId
     *            Идентификатор баннера
     */
    public CallbackElement(Context context, String bannerId) {
	// The base constructor leaves the name empty, so getName falls back to getDefaultName and
	// shows the callback label.
	super(context);
	this.bannerId = bannerId;
    }

    @Override
    protected String getDefaultName() {
	return AWResources.getInstance(context).callback_button;
    }

    @Override
    public AdAction onClick() {
	AdAction action = null;
	try {
	    if (AWNetworkManager.isAnyTypeConnected(context)) {
		createNotificationDialog().show();
		action = AdAction.SEND_CALLBACK;
	    } else {
		Toast message = Toast.makeText(context, AWResources.getInstance(context).connection_offline,
			Toast.LENGTH_SHORT);
		message.show();
		action = AdAction.NO_ACTION;
	    }
	} catch (Exception e) {
	    AWLog.getInstance().writeErrorLine(e);
	}
	return action;
    }

    private AlertDialog createNotificationDialog() {
	AlertDialog dialog = null;
	try {
	    AlertDialog.Builder builder = new AlertDialog.Builder(context);
	    AWResources resources = AWResources.getInstance(context);
	    builder.setTitle(resources.callback_title);
	    builder.setMessage(resources.callback_message);
	    // One listener serves both buttons and tells them apart by the button code it receives.
	    DialogInterface.OnClickListener notificationDialogListener = getNotificationDialogListener();
	    builder.setPositiveButton(resources.dialog_accept, notificationDialogListener);
	    builder.setNegativeButton(resources.dialog_deny, notificationDialogListener);
	    dialog = builder.create();
	} catch (Exception e) {
	    AWLog.getInstance().writeErrorLine(e);
	}
	return dialog;
    }

    private DialogInterface.OnClickListener getNotificationDialogListener() {
	return new DialogInterface.OnClickListener() {
	    // Accept opens the input dialog; any other button only dismisses this one.
	    public void onClick(DialogInterface dialogInterface, int button) {
		try {
		    switch (button) {
		    case DialogInterface.BUTTON_POSITIVE:
			AlertDialog dialog = createInputDialog();
			dialog.show();
			break;
		    default:
			dialogInterface.dismiss();
			break;
		    }
		} catch (Exception e) {
		    AWLog.getInstance().writeErrorLine(e);
		}
	    };
	};
    }

    private AlertDialog createInputDialog() {
	AlertDialog dialog = null;
	try {
	    AWResources resources = AWResources.getInstance(context);
	    AlertDialog.Builder builder = new AlertDialog.Builder(context);
	    builder.setTitle(resources.callback_info_title);
	    // The form is built first so that its edit fields exist before the listener captures them.
	    RootDialogView rootView = new RootDialogView();
	    DialogInterface.OnClickListener dialogListener = getInputDialogListener(rootView.getEditName(),
		    rootView.getEditNumber());
	    builder.setPositiveButton(resources.callback_send, dialogListener);
	    builder.setNegativeButton(resources.dialog_cancel, dialogListener);
	    builder.setView(rootView.getMainLayout());
	    dialog = builder.create();
	} catch (Exception e) {
	    AWLog.getInstance().writeErrorLine(e);
	}
	return dialog;
    }

    /**
     * Builds the input form in its constructor: a vertical layout holding a name label and field,
     * then a number label and field. Margins and padding are raw pixel values, and the text size
     * is in scaled pixels, so text is 15 sp with 5 px padding.
     */
    private class RootDialogView {
	private int textSize = 15;
	private int padding = 5;
	private int margin = 5;

	TextView titleName;
	EditText editName;
	TextView titleNumber;
	EditText editNumber;
	LinearLayout mainLayout;

	private RootDialogView() {
	    AWResources resources = AWResources.getInstance(context);
	    mainLayout = createLinearLayout(resources);
	}

	private EditText getEditName() {
	    return editName;
	}

	private EditText getEditNumber() {
	    return editNumber;
	}

	private LinearLayout getMainLayout() {
	    return mainLayout;
	}

	/**
	 * The edit fields are assigned here, so the getters return them only after the constructor has
	 * run.
	 */
	private LinearLayout createLinearLayout(AWResources resources) {
	    LinearLayout layout = new LinearLayout(context);
	    layout.setOrientation(LinearLayout.VERTICAL);
	    setStyle(layout);
	    LinearLayout.LayoutParams contentParams = getContentParams();
	    layout.setLayoutParams(contentParams);

	    titleName = createTitleName(resources);
	    editName = createEditName();
	    titleNumber = createTitleNumber(resources);
	    editNumber = createEditNumber();

	    LinearLayout.LayoutParams matchWidthParams = getMatchWidthParams();

	    // Labels wrap their content while the edit fields span the full width, all with the same
	    // margin.
	    layout.addView(titleName, contentParams);
	    layout.addView(editName, matchWidthParams);
	    layout.addView(titleNumber, contentParams);
	    layout.addView(editNumber, matchWidthParams);

	    return layout;
	}

	private LinearLayout.LayoutParams getContentParams() {
	    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
		    LinearLayout.LayoutParams.WRAP_CONTENT);
	    params.setMargins(margin, margin, margin, margin);
	    return params;
	}

	private LinearLayout.LayoutParams getMatchWidthParams() {
	    LinearLayout.LayoutParams matchWidthParams = new LinearLayout.LayoutParams(
		    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	    matchWidthParams.setMargins(margin, margin, margin, margin);
	    return matchWidthParams;
	}

	private TextView createTitleNumber(AWResources resources) {
	    TextView titleNumber = new TextView(context);
	    titleNumber.setText(resources.callback_number);
	    setStyle(titleNumber);
	    return titleNumber;
	}

	private EditText createEditNumber() {
	    EditText editNumber = new EditText(context);
	    setStyle(editNumber);
	    // Prefills the number with the device's own line number when the platform returns one; any
	    // failure, such as a missing phone permission, is ignored and leaves the field empty.
	    try {
		TelephonyManager tMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String number = tMgr.getLine1Number();
		if (!Utilites.isEmptyString(number))
		    editNumber.setText(number);
	    } catch (Exception e) {
	    }
	    return editNumber;
	}

	private TextView createTitleName(AWResources resources) {
	    TextView titleName = new TextView(context);
	    titleName.setText(resources.callback_name);
	    setStyle(titleName);
	    return titleName;
	}

	private EditText createEditName() {
	    EditText editName = new EditText(context);
	    setStyle(editName);
	    return editName;
	}

	public void setStyle(View view) {
	    view.setPadding(padding, padding, padding, padding);
	    // EditText is a TextView subclass, so the edit fields get the text size too.
	    if (view instanceof TextView) {
		((TextView) view).setTextSize(textSize);
	    }
	}
    }

    private DialogInterface.OnClickListener getInputDialogListener(final EditText name, final EditText number) {
	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dialogInterface, int button) {
		try {
		    switch (button) {
		    case DialogInterface.BUTTON_POSITIVE:
			Editable textName = name.getText();
			Editable textNumber = number.getText();
			if (textName != null && textNumber != null) {
			    String personName = textName.toString();
			    String personNumber = textNumber.toString();
			    sendCallback(personName, personNumber);
			}
			break;
		    default:
			dialogInterface.dismiss();
			break;
		    }
		} catch (Exception e) {
		    AWLog.getInstance().writeErrorLine(e);
		}
	    }
	};
	return dialogClickListener;
    }

    private class CallbackSubmitter extends AdAbstractSubmitter {
	String CALLBACK_SERVICE = "http://ads.example/services/callback";

	private CallbackSubmitter(CallbackData callbackData) {
	    super(callbackData);
	}

	@Override
	protected URL getURL() {
	    URL url = null;
	    try {
		url = new URL(CALLBACK_SERVICE);
	    } catch (Exception e) {
		AWLog.getInstance().writeErrorLine(e);
	    }
	    return url;
	}

	/**
	 * Serializes the JSON data held by the base submitter; returns null if building it throws.
	 */
	public String getJSONString() {
	    String jsonString = null;
	    try {
		jsonString = json.toJSON().toString();
	    } catch (Exception e) {
		AWLog.getInstance().writeErrorLine(e);
	    }
	    return jsonString;
	}

	@Override
	public void onInteractionFinished(boolean isSuccess) {

	}
    }

    private void sendCallback(String name, String number) {
	try {
	    // Each request gets its own data object and submitter, and start() hands the request to
	    // that submitter.
	    CallbackData callbackData = new CallbackData(name, number);
	    CallbackSubmitter submitter = new CallbackSubmitter(callbackData);
	    submitter.start();
	} catch (Exception e) {
	    AWLog.getInstance().writeErrorLine(e);
	}
    }

    /**
     * Holds only the user's name and number; the banner id and device address are read when the
     * object is serialized.
     */
    public class CallbackData extends AdAbstractJSON {
	public static final String BANNER_ID = "ban";
	public static final String DEVICE = "dev";
	public static final String USER_NAME = "usr";
	public static final String USER_NUMBER = "tel";

	private String personName;
	private String personNumber;

	private CallbackData(String personName, String personNumber) {
	    this.personName = personName;
	    this.personNumber = personNumber;
	}

	@Override
	public JSONObject toJSON() {
	    JSONObject result = null;
	    try {
		// A fresh object on each call so repeated serialization starts from empty keys ban, dev,
		// usr and tel; the result stays null if any put throws.
		json = new JSONObject();
		AWDeviceInfo deviceInfo = new AWDeviceInfo(context);
		putString(BANNER_ID, bannerId);
		putString(DEVICE, deviceInfo.getMACAddress());
		putString(USER_NAME, personName);
		putString(USER_NUMBER, personNumber);
		result = json;
	    } catch (Exception e) {
		AWLog.getInstance().writeErrorLine(e);
	    }
	    return result;
	}
    }
}
