/*
 * Shows one language pack, picked by its index in LanguagePackHelper, as rows for translation
 * directions, phrasebooks, two OCR packs and a dictionary, plus size totals, a low-space warning
 * and a sliding progress panel. Each row has a button whose background, text, colour and enabled
 * state come from that component's state. updateData(int) stores the index and runs
 * runnableUpdateUI on a low-priority thread. That runnable reads states and sizes from the
 * LanguagePackInfo, keeps its choices in fields, then applies them to the views through
 * runOnUiThread. onInitUI must run first, because it finds every view and creates the runnable.
 * Component buttons start LanguagePackHelper.startAction on a worker thread or open the premium
 * screen, and checkbox clicks write the selection back into the model.
 */
package com.talsafen.content;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;

import com.talsafen.content.engine.ILanguagePack;
import com.talsafen.content.engine.ILanguagePack.EContentState;
import com.talsafen.content.engine.LanguagePackHelper;
import com.talsafen.content.engine.LanguagePackInfo;
import com.talsafen.content.services.ContentInstallerService;
import com.talsafen.promtservicelib.PMTUtils;
import com.talsafen.promtservicelib.passport.PromtPassportUtils;

import java.net.UnknownHostException;

public class DetailsFragment extends BaseFragment {

	/**
	 * Modes for visibleState. Search shows an indeterminate spinner and hides the details.
	 * NoInternet hides the details and makes the spinner INVISIBLE, so it keeps its space. Details
	 * shows the content and removes the spinner.
	 */
	enum ELayoutState {
		Search,
		NoInternet,
		Details
	}
	/**
	 * Built in onInitUI and started on a new thread by each updateData(int) call. Until onInitUI
	 * has run it is null, and a Thread given a null target does nothing when started.
	 */
	private Runnable runnableUpdateUI;
	/**
	 * Index of the pack that owns the visible progress panel. It is set to pos only when the
	 * slide-in animation ends and reset to -1 when the slide-out starts. A panel left over from
	 * another pack can then be hidden without animation.
	 */
	private int progressPos=-1;     //текущее установившиеся состояние контейнеров
	/**
	 * updateData(int) sets this before the worker thread starts, so runnableUpdateUI reads the new
	 * index. Every button and checkbox is tagged with it on each refresh.
	 */
	private int pos=-1;				//положение запрашиваемое 
	/**
	 * Download total shown in infoAllZipSize. It starts from the directions archive size and, in
	 * checkbox mode, grows by each selected component's archive size.
	 */
	float allZipSize;
	/**
	 * Rebuilt from zero on each refresh, from the sizes of installed components, and in checkbox
	 * mode also selected ones. Example: directions installed at 120 plus phrasebooks installed at
	 * 30 give 150. The result is compared with free space for the low-space warning.
	 */
	float allSize;
	/**
	 * This flag and the ones below are written by the background part of runnableUpdateUI and read
	 * by its UI-thread part. They hold working state for one refresh.
	 */
	boolean actionBtnVisible;
    boolean contBtnVisible;
	boolean cboxEnable;
	boolean infoAllZipSizeVisible;
	boolean labelLittleSpaceVisible;
    /**
     * Each component row has four values: enable flag, background drawable, text and text colour.
     * A background of -1 marks a component whose state is None, and the UI pass hides that row,
     * because real drawable ids are positive.
     */
    boolean dtBtnEnable;
    int dtBtnResBgrd;
    int dtBtnResTxt;
    int dtBtnTextColor;
    boolean pbBtnEnable;
    int pbBtnResBgrd;
    int pbBtnResTxt;
    int pbBtnTextColor;
    boolean edBtnEnable;
    int edBtnResBgrd;
    int edBtnResTxt;
    int edBtnTextColor;
    boolean ocr1BtnEnable;
    int ocr1BtnResBgrd;
    int ocr1BtnResTxt;
    int ocr1BtnTextColor;
    boolean ocr2BtnEnable;
    int ocr2BtnResBgrd;
    int ocr2BtnResTxt;
    int ocr2BtnTextColor;
	/**
	 * The same four values for btnInstallAll and btnAction. actionBtnResTxt stays -1 unless the
	 * pack is Downloading or Updating, where it becomes the cancel text that the progress checks
	 * look for.
	 */
	boolean actionBtnEnable;
	int actionBtnResBkd;
	int actionBtnResTxt;
	int actionBtnTextColor;
	private Button btnInstallAll;
	private Button btnDt;
	private Button btnPb;
	private Button btnOcr1;
	private Button btnOcr2;
	private Button btnEd;
	private Button btnAction;
	private TextView labelDirDescr;
	private View layoutDirections;
	private View layoutDt;
	private View layoutPhrasebooks;
	private View layoutOcr1;
	private View layoutOcr2;
	private View layoutDictionaries;
	private CheckBox cboxPb;
	private CheckBox cboxOcr1;
	private CheckBox cboxOcr2;
	private CheckBox cboxDt;
	private CheckBox cboxEd;
	private TextView labelNameDt;
	private TextView labelNamePb;
	private TextView labelNameOcr1;
	private TextView labelNameOcr2;
	private TextView labelNameEd;
	private TextView labelDescrDt;
	private TextView labelDescrPb;
	private TextView labelDescrOcr1;
	private TextView labelDescrOcr2;
	private TextView labelDescrEd;
	private TextView labelZipSizeDt;
	private TextView labelZipSizePb;
	private TextView labelZipSizeOcr1;
	private TextView labelZipSizeOcr2;
	private TextView labelZipSizeEd;
	private TextView labelLittleSpace;
	private TextView labelAllZipSize;
	private TextView labelAllSize;
	private TextView infoAllZipSize;
	private TextView infoAllSize;
	/**
	 * Size strings formatted in the background pass and copied onto the size labels in the UI
	 * pass.
	 */
	String labelEdZipSize;									//размер словаря
	String labelDtZipSize;
	String labelPbZipSize;
	String labelOcr1ZipSize;
	String labelOcr2ZipSize;
	/**
	 * Slide-in and slide-out for the progress panel. Their listeners keep progressPos and the
	 * panel's visibility in step.
	 */
	private Animation animPushUp, animPushDown;
	/**
	 * Shared by the component checkboxes and their name labels. A click on a name label flips its
	 * checkbox. A click on the checkbox has already toggled it, so only label ids are handled
	 * here. Afterwards every selection is copied into the model and the totals are recomputed.
	 */
	View.OnClickListener clickedListener = new View.OnClickListener() {
		public void onClick(View view) {
			if(view.getId()==R.id.labelCboxPb){
				cboxPb.setChecked(!cboxPb.isChecked());
			}else if(view.getId()==R.id.labelCboxEd){
				cboxEd.setChecked(!cboxEd.isChecked());
			}else if(view.getId()==R.id.labelCboxOcr1){
		           cboxOcr1.setChecked(!cboxOcr1.isChecked());
			}
			if(view.getId()==R.id.labelCboxOcr2){
				cboxOcr2.setChecked(!cboxOcr2.isChecked());
			}
			//запоминаем состояние в модели
			LanguagePackInfo langInfo=LanguagePackHelper.getLanguagePack(pos);
			if (langInfo!=null){
				// A disabled checkbox always stores false. This keeps components that cannot be
				// picked out of the totals, even if the box still looks checked.
				if (!cboxPb.isEnabled()) langInfo.setSelectedPhrasebooks(false);
				else langInfo.setSelectedPhrasebooks(cboxPb.isChecked());
				if (!cboxEd.isEnabled()) langInfo.setSelectedDictionary(false);
				else langInfo.setSelectedDictionary(cboxEd.isChecked());
				if (!cboxOcr1.isEnabled()) langInfo.setSelectedOcr1(false);
				else langInfo.setSelectedOcr1(cboxOcr1.isChecked());
				if (!cboxOcr2.isEnabled()) langInfo.setSelectedOcr2(false);
				else langInfo.setSelectedOcr2(cboxOcr2.isChecked());
			}
			updateAllData();
		}
	};
	/**
	 * Sets the fragment title from the pack at pos. Nothing changes when no pack exists there.
	 */
	public void drawTitle(){
		LanguagePackInfo languagePack = LanguagePackHelper.getLanguagePack(pos);
		if (languagePack!=null) super.setTitle(languagePack.getTitle());
	}
	/**
	 * True when something can still be installed: phrasebooks, OCR1 or OCR2 not installed, or, for
	 * subscribers only, directions or dictionary not installed. Example: an unsubscribed user
	 * whose only missing component is the dictionary gets false, and btnInstallAll is hidden.
	 */
	protected boolean isAvailableInstallAll(LanguagePackInfo languagePackInfo){
		boolean result=(isSubscribed&&(languagePackInfo.getDirsState()==EContentState.NotInstalled))||
				    			(languagePackInfo.getPhrasebookState()==EContentState.NotInstalled)||
				    			(languagePackInfo.getOcr1State()==EContentState.NotInstalled)||
				    			(languagePackInfo.getOcr2State()==EContentState.NotInstalled)||
				    			((isSubscribed)&&(languagePackInfo.getDictionaryState()==EContentState.NotInstalled));
		return result;
	}
    /**
     * Maps a component button id to the task given to LanguagePackHelper.startAction. Any other id
     * yields null.
     */
    private ILanguagePack.ETask getTask(int id){
    	return id==R.id.btnPb?ILanguagePack.ETask.Phrasebooks:
    		            id==R.id.btnEd?ILanguagePack.ETask.Dictionaries:
    		            	id==R.id.btnOcr1?ILanguagePack.ETask.Ocr1:
    		            		id==R.id.btnOcr2?ILanguagePack.ETask.Ocr2:
    		            		  id==R.id.btnDt?ILanguagePack.ETask.Dirs:null;
    }
	/**
	 * Click handler for the five component buttons. It reads the pack index from the button's tag
	 * and sends unsubscribed users to the premium screen for directions and dictionary. Otherwise
	 * it runs the pack action on a new thread and refreshes the screen when the action reports
	 * success.
	 */
	public class ClickContentButton implements View.OnClickListener {
		public void onClick(View view){

			// This local pos hides the field, so the click acts on the pack the button was last
			// bound to. A tag of -1 means no pack has been bound yet, and the click is ignored.
			final int pos = objToInt(view.getTag());
			if (pos==-1) return;
			final ILanguagePack.ETask task=getTask(view.getId());

            // This reset happens before the subscription check, so the selections are cleared even
            // when the premium screen opens instead of an install.
            if (view.getId() == R.id.btnDt){

                // сброс отмеченных словарей при онлайн установке языкового пакета
                LanguagePackInfo langInfo = LanguagePackHelper.getLanguagePack(pos);
                langInfo.setSelectedPhrasebooks(false);
                langInfo.setSelectedDictionary(false);
                langInfo.setSelectedOcr1(false);
                langInfo.setSelectedOcr2(false);
            }

            // An unsubscribed user pressing directions or dictionary gets the premium deep link,
            // and no action runs. The result comes back with request code 1282. If the activity
            // cannot start, for example because nothing handles the URI, the error is only
            // printed.
            if (!isSubscribed&&((view.getId()==R.id.btnDt)||(view.getId()==R.id.btnEd))){
    			
               try {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("promtone://premium"));
				intent.putExtra("CLOSE_AFTER_LOGIN", false);
				getActivity().startActivityForResult(intent, 1282);
		    } catch (Exception e1) {
				e1.printStackTrace();
		    }
            	return;
            }
        	// Captured before the thread starts, so the error toasts still have an activity if the
        	// fragment detaches meanwhile.
        	final Activity activity = getActivity();
        	// startAction runs off the UI thread because it may reach the network.
        	// UnknownHostException is how a missing connection shows up here.
        	new  Thread(new Runnable(){
				public void run() {
					try {
						// Refresh only when startAction returns true and the fragment is still
						// attached to an activity.
						if (LanguagePackHelper.startAction(activity, pos, task) && getActivity() != null){
							//обновить
							updateData();
						}

				    }
					catch (final UnknownHostException ex){
						// A Toast must be shown from the UI thread, so both failure paths post the
						// same network-error message there.
						activity.runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(activity, R.string.error_access_network, Toast.LENGTH_LONG).show();
							}
						});
					}
					catch(final Exception ex){
						activity.runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(activity, R.string.error_access_network, Toast.LENGTH_LONG).show();
							}
						});
					}
				}
			}).start();
		}
	}
	/**
	 * updateBackgroundColor depends on orientation, so it runs again after a configuration change.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		updateBackgroundColor();
	}
	
	/**
	 * Only inflates the layout. View lookup and listener setup happen in onInitUI.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		 return inflater.inflate(R.layout.details_fragment, container, false);
  }
	private Object _updateLock = new Object();
	/**
	 * Views found in onInitUI: the loading spinner, the details container, the scroll root, and
	 * the progress panel with its bar, percent and status labels.
	 */
	private ProgressBar pbUpdate;
	private View layoutDetails;
	private ScrollView scroll;
	private View layoutProgress;
	private ProgressBar progress;
	private TextView labelPercent;
	private TextView labelStatusInfo;
	/**
	 * Binds every view and listener, loads the panel animations, shows the loading spinner and
	 * creates runnableUpdateUI. View lookup is skipped when getView() is null, but the runnable is
	 * created either way.
	 */
	@Override
	protected void onInitUI(Bundle savedInstanceState) {
		super.onInitUI(savedInstanceState);
		//переинициализация
	    View view = getView();
		if (view!=null){
			scroll = (ScrollView) view.findViewById(R.id.scrollRoot);        
	    	pbUpdate = (ProgressBar) view.findViewById(R.id.pbUpdate);
     	    layoutDetails = view.findViewById(R.id.layoutDetails);
		    labelDirDescr = (TextView) view.findViewById(R.id.labelDirDescr);
			    layoutDirections = view.findViewById(R.id.layoutDt);
			    layoutDirections.setVisibility(View.VISIBLE);
					cboxDt = (CheckBox) view.findViewById(R.id.cboxDt);
					btnDt = (Button) view.findViewById(R.id.btnDt); 
					// Each content button gets its own ClickContentButton instance. The name
					// labels and checkboxes all share clickedListener.
					btnDt.setOnClickListener(new ClickContentButton());
					layoutDt = view.findViewById(R.id.layoutDt);
				    //направления
				    labelNameDt = (TextView) view.findViewById(R.id.labelCboxDt);
				    labelDescrDt = (TextView) view.findViewById(R.id.labelDetailsDt);
				    //размер
				    labelZipSizeDt = (TextView) view.findViewById(R.id.infoDt);
			    layoutPhrasebooks = view.findViewById(R.id.layoutPb);
			    //идиомы
					btnPb = (Button) view.findViewById(R.id.btnPb);
					btnPb.setOnClickListener(new ClickContentButton());
					//размер
					labelZipSizePb = (TextView) view.findViewById(R.id.infoPb);
					//название
					labelNamePb = (TextView) view.findViewById(R.id.labelCboxPb);
					labelNamePb.setOnClickListener(clickedListener);
					//описание
				    labelDescrPb = (TextView) view.findViewById(R.id.labelDetailsPb);
				    cboxPb = (CheckBox) view.findViewById(R.id.cboxPb);
					cboxPb.setOnClickListener(clickedListener);
			    layoutOcr1 = view.findViewById(R.id.layoutOcr1);
				//OCR1
					btnOcr1 = (Button) view.findViewById(R.id.btnOcr1);
					btnOcr1.setOnClickListener(new ClickContentButton());
					//размер
					labelZipSizeOcr1 = (TextView) view.findViewById(R.id.infoOcr1);
					//название
					labelNameOcr1 = (TextView) view.findViewById(R.id.labelCboxOcr1);
					labelNameOcr1.setOnClickListener(clickedListener);
					//описание
				    labelDescrOcr1 = (TextView) view.findViewById(R.id.labelDetailsOcr1);
				    cboxOcr1 = (CheckBox) view.findViewById(R.id.cboxOcr1);
					cboxOcr1.setOnClickListener(clickedListener);
			    layoutOcr2= view.findViewById(R.id.layoutOcr2);
				//OCR2
					btnOcr2 = (Button) view.findViewById(R.id.btnOcr2);
					btnOcr2.setOnClickListener(new ClickContentButton());
					//размер
					labelZipSizeOcr2 = (TextView) view.findViewById(R.id.infoOcr2);
					//название
					labelNameOcr2 = (TextView) view.findViewById(R.id.labelCboxOcr2);
					labelNameOcr2.setOnClickListener(clickedListener);
					//описание
				    labelDescrOcr2 = (TextView) view.findViewById(R.id.labelDetailsOcr2);
				    cboxOcr2 = (CheckBox) view.findViewById(R.id.cboxOcr2);
					cboxOcr2.setOnClickListener(clickedListener);
			    //словари
			    layoutDictionaries = view.findViewById(R.id.layoutEd);
					btnEd = (Button) view.findViewById(R.id.btnEd);
					btnEd.setOnClickListener(new ClickContentButton());
					//размер
					labelZipSizeEd = (TextView) view.findViewById(R.id.infoEd);
					//название
					labelNameEd = (TextView) view.findViewById(R.id.labelCboxEd);
					labelNameEd.setOnClickListener(clickedListener);
					//описание
				    labelDescrEd = (TextView) view.findViewById(R.id.labelDetailsEd);
				    cboxEd = (CheckBox) view.findViewById(R.id.cboxEd);
					cboxEd.setOnClickListener(clickedListener);
				labelAllZipSize = (TextView) view.findViewById(R.id.labelAllZipSize);
				infoAllZipSize = (TextView) view.findViewById(R.id.infoAllZipSize);
				labelAllSize = (TextView) view.findViewById(R.id.labelAllSize);
				infoAllSize = (TextView) view.findViewById(R.id.infoAllSize);
				labelLittleSpace = (TextView) view.findViewById(R.id.labelLittleSpace);
				// Stays hidden until a refresh finds too little free space.
				labelLittleSpace.setVisibility(View.GONE);
				btnAction = (Button) view.findViewById(R.id.btnAction);
				// btnAction and btnInstallAll share ClickActionButton. btnInstallAll is tagged
				// with pos at once, which is -1 while no pack has been set, and is tagged again on
				// every refresh.
				btnAction.setOnClickListener(new ClickActionButton());
				btnInstallAll = (Button) view.findViewById(R.id.btnInstallAll);
				btnInstallAll.setOnClickListener(new ClickActionButton());
				btnInstallAll.setTag(pos);
			 //Progress bar row
				layoutProgress = view.findViewById(R.id.layoutProgress);
					progress = (ProgressBar) view.findViewById(R.id.progress);
					labelPercent = (TextView) view.findViewById(R.id.labelPercent);
					labelStatusInfo = (TextView) view.findViewById(R.id.labelStatusInfo);
					animPushUp = AnimationUtils.loadAnimation(getActivity(), R.anim.push_up);
					// Once the slide-in finishes, the panel belongs to the pack on show. The UI
					// pass compares progressPos with pos to choose between animating the panel out
					// and hiding it at once.
					animPushUp.setAnimationListener(new Animation.AnimationListener() {
	                    public void onAnimationEnd(Animation animation) {  
	                    	progressPos = pos;
	                    }
	                    public void onAnimationRepeat(Animation animation) {}
	                    public void onAnimationStart(Animation animation) {}
	                });
					animPushDown = AnimationUtils.loadAnimation(getActivity(), R.anim.push_down);
					// When the slide-out finishes, the panel becomes INVISIBLE. If the panel is
					// already not visible when the animation starts, the animation is cancelled.
					animPushDown.setAnimationListener(new Animation.AnimationListener() {
		                    public void onAnimationEnd(Animation animation) {  
		                    	layoutProgress.setVisibility(View.INVISIBLE);
		                    }
		                    public void onAnimationRepeat(Animation animation) {}
		                    public void onAnimationStart(Animation animation) {
		                     	if (layoutProgress.getVisibility()!=View.VISIBLE)	animation.cancel();
		                    }
						});
				// The spinner stays until the first finished refresh switches to Details.
				visibleState(ELayoutState.Search);
				// If the helper reports an action in progress, a progress request is broadcast
				// through the activity, so getActivity() must be non-null here.
				if (LanguagePackHelper.isHelperStateRunAction()){
						//запросить состояние загрузки
						Intent intent = new Intent(ContentInstallerService.ACTION_GET_PROGRESS);
						getActivity().sendBroadcast(intent);
				}	
		}
		runnableUpdateUI = new Runnable() {
			public void run() {
				int pbPos, edPos, dtPos;
				// Returns early when the fragment is detached or no pack exists at pos. The screen
				// then keeps its earlier content, spinner included on a first load.
				if(isDetached())
					return;
				final LanguagePackInfo langInfo = LanguagePackHelper.getLanguagePack(pos);
				if(langInfo == null)
					return;
		        // Locals default to 0, so if a getter throws, the sizes not yet read count as 0.
		        float dtSize=0;
		        float dtSize1=0;
		        float pbSize=0;
		        float pbSize1=0;
		        float ocr1Size=0;
		        float ocr1Size1=0;
		        float ocr2Size=0;
		        float ocr2Size1=0;
		        float edSize=0;
		        float edSize1=0;
		        boolean edBtnNotFree;
			        // The whole background pass sits in one try. An exception is only logged, and
			        // the UI pass still runs with whatever fields were set, including values left
			        // from an earlier refresh.
			        try{
					        dtSize=langInfo.getZipFilesSize();
			    			// Internal packs add no directions download size.
			    			if (langInfo.isInternal()) dtSize = 0.0F;
					        pbSize=langInfo.getPbFilesSize();
					        pbSize1=langInfo.getPbZipFilesSize();
					        ocr1Size=langInfo.getOcr1FilesSize();
					        ocr1Size1 = langInfo.getOcr1ZipFilesSize();
					        ocr2Size=langInfo.getOcr2FilesSize();
					        ocr2Size1=langInfo.getOcr2ZipFilesSize();
					        edSize=langInfo.getEdFilesSize();
					        edSize1=langInfo.getEdZipFilesSize();
					        //к модели данных
					        //строки -  размеры языковых пакетов
			                pbPos=(pbSize1>0&&((int)pbSize1)==0)?R.string.details_item_size2:R.string.details_item_size;
			                labelPbZipSize=String.format(getString(pbPos), pbSize1);
			                //OCR1
			                pbPos=(ocr1Size1>0&&((int)ocr1Size1)==0)?R.string.details_item_size2:R.string.details_item_size;
			                labelOcr1ZipSize=String.format(getString(pbPos), ocr1Size1);
			                //OCR2
			                pbPos=(ocr2Size1>0&&((int)ocr2Size1)==0)?R.string.details_item_size2:R.string.details_item_size;
			                labelOcr2ZipSize=String.format(getString(pbPos), ocr2Size1);
			                //ED
			                edPos=(edSize1>0&&((int)edSize1)==0)?R.string.details_item_size2:R.string.details_item_size;
			                labelEdZipSize=String.format(getString(edPos), edSize1);
			                //DT
			                dtPos=(dtSize>0&&((int)dtSize)==0)?R.string.details_item_size2:R.string.details_item_size;
			                labelDtZipSize=String.format(getString(dtPos), dtSize);
			                
			                //обновление кнопок (по умолчанию)
			                //все размеры программы
			                allSize = 0.0f;
			                //включение всех блоков (по умолчанию)
			                actionBtnVisible=false; 
			                cboxEnable=false;
			                infoAllZipSizeVisible=false;
			                // contBtnVisible true means button mode, with one action button per
			                // row. false means checkbox mode, where rows show a checkbox and a
			                // size instead.
			                contBtnVisible = true;
			                //направления перевода
					        dtBtnEnable = true;
			                // Subscribers get a directions button driven by its state. Others
			                // always see the premium button with the default enable flag.
			                if (isSubscribed){
			                	dtBtnResBgrd = R.drawable.btn_ext_install;
			        	        dtBtnResTxt = R.string.button_action_install;
			        	        dtBtnTextColor = R.color.btn_text_color_install;
			        	        switch (langInfo.getDirsState()) { 
			        	            case None:
			        	                // -1 makes the UI pass hide both the directions button and
			        	                // its row.
			        	                dtBtnResBgrd = -1;                               
			        	                break;
			        	            case Installed:
			        	            	// Installed directions add getFilesSize() to allSize, and
			        	            	// the button offers delete.
			        	            	allSize += langInfo.getFilesSize();
			        	            	dtBtnResBgrd=R.drawable.btn_ext_delete;
			        	                dtBtnTextColor=R.color.btn_text_color_delete;
			        	                dtBtnResTxt=R.string.button_action_delete;
			        	                break;
			        	            case HasUpdates:
			        	            	dtBtnResBgrd=R.drawable.btn_ext_update;
			        	                dtBtnTextColor =R.color.btn_text_color_update;
			        					dtBtnResTxt = R.string.button_action_update;
			        	                break;
			        	            // Downloading and Updating share an enabled cancel button,
			        	            // which also brings up the progress panel.
			        	            case Downloading: 
			        	            case Updating: 
			        	            	dtBtnEnable = true;
			        	            	dtBtnResBgrd = R.drawable.btn_ext_cancel;
			        	            	dtBtnResTxt = R.string.button_action_cancel;
			            	        	dtBtnTextColor = R.color.btn_text_color_cancel;
			        	                break;
			        	            // While cancelling or uninstalling, the button is disabled and
			        	            // shows the matching text. It keeps the install background and
			        	            // colour set above.
			        	            case CancelingUpdate:
			        	            case CancelingInstall: 
			        	            	dtBtnEnable=false;
			        	                dtBtnResTxt=R.string.button_action_canceling;
			        	                break;
			        	            // Uninstalling has no break and falls into default, which only
			        	            // breaks, so nothing more is changed.
			        	            case Uninstalling: 
			        	            	dtBtnEnable=false;
			        	                dtBtnResTxt=R.string.button_action_uninstalling;
			        	            default:
			        	                break;
			        	        }	
			                }else{
			                	dtBtnResBgrd = R.drawable.btn_ext_premium;
			        	        dtBtnResTxt = R.string.button_action_premium;
			        	        dtBtnTextColor = R.color.btn_text_color_premium;
			                }
					        // Phrasebooks are not gated by subscription. Their states map to the
					        // same looks as the directions button.
					        pbBtnEnable=true;
		        	        pbBtnResBgrd = R.drawable.btn_ext_install;
		        	        pbBtnResTxt = R.string.button_action_install;
		        	        pbBtnTextColor = R.color.btn_text_color_install;
					        //фразы и словосочетания
					        switch (langInfo.getPhrasebookState()) { 
					            case None: 
			                        pbBtnResBgrd=-1; 
					                break;
					            case Installed: 
					            	allSize += pbSize;
					            	pbBtnResBgrd = R.drawable.btn_ext_delete;
			                        pbBtnTextColor = R.color.btn_text_color_delete;
			                        pbBtnResTxt = R.string.button_action_delete;            	
					                break;
					            case HasUpdates: 
					            	pbBtnResBgrd=R.drawable.btn_ext_update;
					            	pbBtnTextColor=R.color.btn_text_color_update;
					        	    pbBtnResTxt=R.string.button_action_update;
					            	break;
					            case Downloading: 
					            case Updating: 
					            	pbBtnEnable = true;
					            	pbBtnResBgrd=R.drawable.btn_ext_cancel;
			                        pbBtnResTxt=R.string.button_action_cancel;
			                        pbBtnTextColor = R.color.btn_text_color_cancel;
					                break;
					            case CancelingUpdate:
					            case CancelingInstall: 
					            	pbBtnEnable = false;
					                pbBtnResTxt=R.string.button_action_canceling;
					                break;
					            case Uninstalling: 
					            	pbBtnEnable = false;
			                        pbBtnResTxt=R.string.button_action_uninstalling;
			                        break;
					            default:
					                break;
					        }
					        // OCR1 uses the same state-to-look mapping as phrasebooks.
					        ocr1BtnEnable = true;
				        	ocr1BtnResBgrd = R.drawable.btn_ext_install;
				            ocr1BtnResTxt = R.string.button_action_install;
				            ocr1BtnTextColor = R.color.btn_text_color_install;
		        	        //OCR1
					        switch (langInfo.getOcr1State()) { 
					            case None: 
			                        ocr1BtnResBgrd=-1; 
					                break;
					            case Installed: 
					            	allSize += ocr1Size;
					            	ocr1BtnResBgrd = R.drawable.btn_ext_delete;
					            	ocr1BtnTextColor = R.color.btn_text_color_delete;
					            	ocr1BtnResTxt = R.string.button_action_delete;            	
					                break;
					            case HasUpdates: 
					            	ocr1BtnResBgrd=R.drawable.btn_ext_update;
					            	ocr1BtnTextColor=R.color.btn_text_color_update;
					            	ocr1BtnResTxt=R.string.button_action_update;
					            	break;
					            case Downloading: 
					            case Updating: 
					            	ocr1BtnEnable = true;
					            	ocr1BtnResBgrd = R.drawable.btn_ext_cancel;
					            	ocr1BtnTextColor = R.color.btn_text_color_cancel;
					            	ocr1BtnResTxt = R.string.button_action_cancel;
					                break;
					            case CancelingUpdate: 
					            case CancelingInstall: 
					            	ocr1BtnEnable = false;
					            	ocr1BtnResTxt = R.string.button_action_canceling;
					                break;
					            case Uninstalling: 
					            	ocr1BtnEnable = false;
					            	ocr1BtnResTxt = R.string.button_action_uninstalling;
					            default:
					                break;
					        }
					        // OCR2 uses the same mapping again.
					        ocr2BtnEnable = true;
					        ocr2BtnResBgrd =  R.drawable.btn_ext_install;
					        ocr2BtnResTxt = R.string.button_action_install;
					        ocr2BtnTextColor = R.color.btn_text_color_install;
			        	    //OCR2
					        switch (langInfo.getOcr2State()) { 
					            case None: 
			                        ocr2BtnResBgrd=-1; 
					                break;
					            case Installed: 
					            	allSize += ocr2Size;
					            	ocr2BtnResBgrd=R.drawable.btn_ext_delete;
					            	ocr2BtnTextColor=R.color.btn_text_color_delete;
					            	ocr2BtnResTxt=R.string.button_action_delete;            	
					                break;
					            case HasUpdates: 
					            	ocr2BtnResBgrd=R.drawable.btn_ext_update;
					            	ocr2BtnTextColor=R.color.btn_text_color_update;
					            	ocr2BtnResTxt=R.string.button_action_update;
					            	break;
					            case Downloading: 
					            case Updating: 
					            	ocr2BtnEnable = true;
					            	ocr2BtnResBgrd=R.drawable.btn_ext_cancel;
					            	ocr2BtnTextColor=R.color.btn_text_color_cancel;
					            	ocr2BtnResTxt = R.string.button_action_cancel;
					                break;
					            case CancelingUpdate: 
					            case CancelingInstall: 
					            	ocr2BtnEnable = false;
					            	ocr2BtnResTxt = R.string.button_action_canceling;
					                break;
					            case Uninstalling: 
					            	ocr2BtnEnable = false;
					            	ocr2BtnResTxt = R.string.button_action_uninstalling;
					            default:
					                break;
					        }
			                //Словарь
					        edBtnEnable = true;
			                if (isSubscribed){
					        	edBtnResBgrd = R.drawable.btn_ext_install;
					            edBtnResTxt = R.string.button_action_install;
					            edBtnTextColor = R.color.btn_text_color_install;
					            switch (langInfo.getDictionaryState()) { 
					                case None:
					            	     edBtnResBgrd=-1;                               
					                     break;
					                case Installed:
					                	allSize += edSize;
					                	edBtnResBgrd=R.drawable.btn_ext_delete;
					                    edBtnTextColor=R.color.btn_text_color_delete;
					                    edBtnResTxt=R.string.button_action_delete;
					                    break;
					                case HasUpdates: 
					                	edBtnResBgrd=R.drawable.btn_ext_update;
					                    edBtnTextColor=R.color.btn_text_color_update;
					                	edBtnResTxt=R.string.button_action_update;
					                	break;
					                case Downloading:
					                case Updating: 
					                	edBtnEnable = true;
					                	edBtnResBgrd=R.drawable.btn_ext_cancel;
					                    edBtnTextColor=R.color.btn_text_color_cancel;
					                	edBtnResTxt = R.string.button_action_cancel;
					                    break;
					                case CancelingUpdate:
					                case CancelingInstall: 
					                	edBtnEnable =false;
					                    edBtnResTxt=R.string.button_action_canceling;
					                	break;
					                case Uninstalling: 
					                	edBtnEnable=false;
					         	     	edBtnResTxt=R.string.button_action_uninstalling;
					         	     	break;
					                default:  break;
					            }
			                }
			                else{
			                	// For unsubscribed users, the dictionary row is hidden when its
			                	// state is None. Otherwise it shows the premium button.
			                	edBtnNotFree = langInfo.getDictionaryState()== EContentState.None;
			                	if (edBtnNotFree)
			                		edBtnResBgrd=-1;
			                	else{
			                		edBtnResBgrd = R.drawable.btn_ext_premium;
			                		edBtnResTxt = R.string.button_action_premium;
			                		edBtnTextColor = R.color.btn_text_color_premium;
			                	}	
			                }
			                //управление кнопкой установки, удаления
			                labelLittleSpaceVisible = false;
			                actionBtnResBkd=R.drawable.btn_ext_install;
			                actionBtnTextColor=R.color.btn_text_color_install;
			                actionBtnEnable = !LanguagePackHelper.isHelperStateRunAction();
			                actionBtnResTxt = -1;
			                switch (langInfo.getState()) { 
			                    // Internal packs keep button mode with no action button and no
			                    // download total.
			                    case Internal:
			                    	contBtnVisible = true; 
			                    	actionBtnVisible = false;
			                    	infoAllZipSizeVisible = false;
	    				    		break;
			            	    // Only a pack that is not installed enables the checkboxes, and
			            	    // that only takes effect in checkbox mode.
			            	    case NotInstalled:
			                		cboxEnable=true;
					                break;
					            case Installed:
					            	//включить пакеты кнопок
					            	contBtnVisible = true; 
					                actionBtnResBkd=R.drawable.btn_ext_install;
					                actionBtnTextColor=R.color.btn_text_color_install;
					            	infoAllZipSizeVisible = false;
					                break;
					            case HasUpdates:
					            	contBtnVisible = true;
					                infoAllZipSizeVisible=false;
					            	actionBtnVisible = false;
					                break;
					            // Updating disables the phrasebook and dictionary buttons, then
					            // falls through into Downloading to get the enabled cancel look.
					            // Example: an Updating pack ends with pbBtnEnable and edBtnEnable
					            // false and btnInstallAll enabled with cancel text.
					            case Updating: 
					            	contBtnVisible = true;
				                	pbBtnEnable = false;
				                	edBtnEnable=false;
					            case Downloading: 
					            actionBtnEnable = true;
					                actionBtnResTxt=R.string.button_action_cancel;
					            	actionBtnResBkd=R.drawable.btn_ext_cancel;
					                actionBtnTextColor=R.color.btn_text_color_cancel;
					                break;
					            // While cancelling, the pack buttons are disabled but keep the
					            // install look.
					            case CancelingUpdate:
					            case CancelingInstall: 
					            	actionBtnEnable = false;
				                    break;
					            case Uninstalling: 
					            	// Uninstalling and NotPurchased only change the pack button
					            	// background.
					            	actionBtnResBkd=R.drawable.btn_delete;
					            	infoAllZipSizeVisible=false;
				                    break;
					            case NotPurchased: 
					            	actionBtnResBkd=R.drawable.btn_purchase;
				                    break;
			                    default:  
			                    break;
			                }
			                // While the helper runs an action, only buttons that show cancel stay
			                // enabled; all others are disabled and greyed. This overrides the
			                // enables chosen above. Example: phrasebooks downloading while the
			                // dictionary is installed leaves the phrasebook cancel enabled and the
			                // dictionary delete disabled and grey.
			                if ((LanguagePackHelper.isHelperStateRunAction())&&(contBtnVisible)){
			                	pbBtnEnable = pbBtnResTxt==R.string.button_action_cancel;
			                	if (!pbBtnEnable) pbBtnTextColor = R.color.btn_text_color_disabled; 
			                	edBtnEnable = edBtnResTxt==R.string.button_action_cancel;
			                	if (!edBtnEnable) edBtnTextColor = R.color.btn_text_color_disabled;
			                	ocr1BtnEnable = ocr1BtnResTxt==R.string.button_action_cancel;
			                	if (!ocr1BtnEnable) ocr1BtnTextColor = R.color.btn_text_color_disabled;
			                	ocr2BtnEnable = ocr2BtnResTxt==R.string.button_action_cancel;
			                	if (!ocr2BtnEnable) ocr2BtnTextColor = R.color.btn_text_color_disabled;
			                	dtBtnEnable = dtBtnResTxt==R.string.button_action_cancel;
			                	if (!dtBtnEnable) dtBtnTextColor = R.color.btn_text_color_disabled;
			                	actionBtnEnable  = actionBtnResTxt==R.string.button_action_cancel;
			                	if (!actionBtnEnable) actionBtnTextColor = R.color.btn_text_color_disabled;
			                }
			                // The download total starts at the directions archive size, which is 0
			                // for internal packs.
			                allZipSize = dtSize;
			                // In checkbox mode, each selected component adds its installed size to
			                // allSize and its archive size to allZipSize.
			                if (!contBtnVisible) {
				                if (langInfo.isSelectedPhrasebooks()){ 
				                	allSize += pbSize;
				                	allZipSize += pbSize1;
				                }
				                if (langInfo.isSelectedDictionary()){
				                	allSize += edSize;
				                	allZipSize += edSize1;
				                }
				                
				                if (langInfo.isSelectedOcr1()) {
				                	allSize += ocr1Size;
				                	allZipSize += ocr1Size1;
				                }

				                if (langInfo.isSelectedOcr2()) {
				                	allSize += ocr2Size;
				                	allZipSize += ocr2Size1;
				                }            
			                }
			                
			                //проверка на наличие свояодного места
			                if ((langInfo.getState()!=EContentState.Internal)&&(getFreeSpaceMb()<allSize)) {
			                	labelLittleSpaceVisible=true;
			                }
			            }catch (Exception e1){
			            	Log.d("runnableUpdateUI", e1.toString());
			            }
						// Applies the fields to the views on the UI thread. langInfo was captured
						// as final from the background pass.
						runOnUiThread(new Runnable() {
							public void run() {
								// Switches from the spinner to the details, fading them in when
								// the spinner was showing.
								visibleState(ELayoutState.Details);
							   //общие данные
								labelDirDescr.setText(langInfo.getDescription());
							   //направления перевода
								cboxDt.setVisibility(contBtnVisible?View.INVISIBLE:View.VISIBLE);
								labelZipSizeDt.setVisibility(contBtnVisible?View.INVISIBLE:View.VISIBLE);
								btnDt.setVisibility(contBtnVisible?View.VISIBLE:View.GONE);
								btnDt.setTag(pos); 
								btnDt.setText(getString(dtBtnResTxt));
								labelNameDt.setText(langInfo.getDirName());
							    labelDescrDt.setText(langInfo.getDirDescr());
							    labelZipSizeDt.setText(labelDtZipSize);
							    
							   //пакет идиом
								cboxPb.setChecked(langInfo.isSelectedPhrasebooks());
								cboxPb.setTag(pos);
								//размер
								labelZipSizePb.setText(labelPbZipSize);
								cboxEd.setChecked(langInfo.isSelectedDictionary());
								cboxEd.setTag(pos);
								//размер
								labelZipSizeEd.setText(labelEdZipSize);
								cboxOcr1.setChecked(langInfo.isSelectedOcr1());
								cboxOcr1.setTag(pos);
								labelZipSizeOcr1.setText(labelOcr1ZipSize);
							   //пакет OCR1
								cboxOcr2.setChecked(langInfo.isSelectedOcr2());
								cboxOcr2.setTag(pos);
								labelZipSizeOcr2.setText(labelOcr2ZipSize);
			                  //кнопки управления трансляцией направлений
								if (labelLittleSpaceVisible) {
								  pbBtnEnable=false;
								  edBtnEnable=false;
								  ocr1BtnEnable=false;
								  ocr2BtnEnable=false;
								  actionBtnEnable = langInfo.getState()==EContentState.NotPurchased;
								  labelLittleSpace.setText(String.format(getString(R.string.details_label_little_space), (allSize-getFreeSpaceMb())+10));
								  layoutProgress.setVisibility(View.GONE);
								}
								labelLittleSpace.setVisibility(labelLittleSpaceVisible?View.VISIBLE:View.GONE);
				                // The row appears only when the component's state is not None.
				                // Checkbox enablement is applied only in checkbox mode.
				                if (pbBtnResBgrd>0){
				                	if (!contBtnVisible) cboxPb.setEnabled(cboxEnable);
				                	cboxPb.setVisibility((contBtnVisible)?View.INVISIBLE:View.VISIBLE);
				                	btnPb.setTag(pos);
				                	btnPb.setBackgroundResource(pbBtnResBgrd);
				                	btnPb.setText(getString(pbBtnResTxt));
				                    btnPb.setTextColor(getResources().getColor(pbBtnTextColor));
				                    btnPb.setEnabled(pbBtnEnable);
				                    btnPb.setVisibility(contBtnVisible?View.VISIBLE:View.GONE);
				                	labelZipSizePb.setVisibility((contBtnVisible)?View.INVISIBLE:View.VISIBLE);
				    			    labelNamePb.setText(langInfo.getPbName());
				    			    labelDescrPb.setText(langInfo.getPbDescr());  
				    			    layoutPhrasebooks.setVisibility(View.VISIBLE);
				    			     // The name turns red when the pack reports a new phrasebook.
				    			     int ocr2Color=(langInfo.hasNewPhrasebook()?Color.RED:Color.BLACK);
				                    labelNamePb.setTextColor(ocr2Color);
				                }else{ 
				                	layoutPhrasebooks.setVisibility(View.GONE);
				                }
				                // The crown icon is added in premium mode and cleared otherwise,
				                // so one pack's crown does not remain on the next. The row and
				                // button are hidden when the directions state is Online.
				                if (dtBtnResBgrd>0){
				                	btnDt.setTag(pos);
				                	btnDt.setBackgroundResource(dtBtnResBgrd);
				                	if (dtBtnResBgrd== R.drawable.btn_ext_premium){
				                		Drawable icon = AppCompatResources.getDrawable(getContext(), dtBtnEnable? R.drawable.ic_crown_22x22 :  R.drawable.ic_crown_disabled_22x22);
				                		btnDt.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
				                	}else{
				                		btnDt.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				                	}
				                	btnDt.setText(getString(dtBtnResTxt));
				                	btnDt.setTextColor(getResources().getColor(dtBtnTextColor));
				                	btnDt.setEnabled(dtBtnEnable);
				                	// & evaluates both sides. The button is visible only in button
				                	// mode and when the directions are not Online.
				                	btnDt.setVisibility(contBtnVisible&(langInfo.getDirsState()!=EContentState.Online)?View.VISIBLE:View.GONE);
				                	layoutDt.setVisibility(langInfo.getDirsState()!=EContentState.Online?View.VISIBLE:View.GONE);
				    			}
				                else{
				                	btnDt.setVisibility(View.GONE);
				                	layoutDt.setVisibility(View.GONE);
				    			}
				                // OCR1 row follows the same rules as phrasebooks and turns red
				                // when the pack reports new OCR1 content.
				                if (ocr1BtnResBgrd>0){
				                	if (!contBtnVisible) cboxOcr1.setEnabled(cboxEnable);
				                	cboxOcr1.setVisibility(contBtnVisible?View.INVISIBLE:View.VISIBLE);
				                	btnOcr1.setTag(pos);
				                	btnOcr1.setBackgroundResource(ocr1BtnResBgrd);
				                	btnOcr1.setText(getString(ocr1BtnResTxt));
				                	btnOcr1.setTextColor(getResources().getColor(ocr1BtnTextColor));
				                	btnOcr1.setEnabled(ocr1BtnEnable);
				                	btnOcr1.setVisibility(contBtnVisible?View.VISIBLE:View.GONE);
				                	labelZipSizeOcr1.setVisibility(contBtnVisible?View.INVISIBLE:View.VISIBLE);
				                    labelNameOcr1.setText(langInfo.getOcr1Name());
				                    labelDescrOcr1.setText(langInfo.getOcr1Descr());  
				                    layoutOcr1.setVisibility(View.VISIBLE);
				                    labelNameOcr1.setTextColor(langInfo.hasNewOcr1()?Color.RED:Color.BLACK);
				                }else layoutOcr1.setVisibility(View.GONE);
				                // OCR2 row is handled the same way as OCR1.
				                if (ocr2BtnResBgrd>0){
				                	if (!contBtnVisible) cboxOcr2.setEnabled(cboxEnable);
				                	cboxOcr2.setVisibility(contBtnVisible?View.INVISIBLE:View.VISIBLE);
				                	btnOcr2.setTag(pos);
				                	btnOcr2.setBackgroundResource(ocr2BtnResBgrd);
				                	btnOcr2.setText(getString(ocr2BtnResTxt));
				                	btnOcr2.setTextColor(getResources().getColor(ocr2BtnTextColor));
				                	btnOcr2.setEnabled(ocr2BtnEnable);
				                	btnOcr2.setVisibility(contBtnVisible?View.VISIBLE:View.GONE);
				                	labelZipSizeOcr2.setVisibility(contBtnVisible?View.INVISIBLE:View.VISIBLE);
				                    labelNameOcr2.setText(langInfo.getOcr2Name());
				                    labelDescrOcr2.setText(langInfo.getOcr2Descr());  
				                    layoutOcr2.setVisibility(View.VISIBLE);
				                    labelNameOcr2.setTextColor(langInfo.hasNewOcr2()?Color.RED:Color.BLACK);
				                }else layoutOcr2.setVisibility(View.GONE);
				                // Dictionary row: crown icon in premium mode, icon cleared
				                // otherwise, red name when the pack reports a new dictionary.
				                if (edBtnResBgrd>0){
				                	if (!contBtnVisible) cboxEd.setEnabled(cboxEnable);
				                	cboxEd.setVisibility(contBtnVisible?View.INVISIBLE:View.VISIBLE);
				                	btnEd.setTag(pos);
				                	btnEd.setBackgroundResource(edBtnResBgrd);
				                	if (edBtnResBgrd== R.drawable.btn_ext_premium){
				                		Drawable icon = AppCompatResources.getDrawable(getContext(), dtBtnEnable? R.drawable.ic_crown_22x22 :  R.drawable.ic_crown_disabled_22x22);
				                		btnEd.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
				                	}else{
				                		btnEd.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				                	}
				                	btnEd.setText(getString(edBtnResTxt));
				                	btnEd.setTextColor(getResources().getColor(edBtnTextColor));
				                	btnEd.setEnabled(edBtnEnable);
				                	btnEd.setVisibility(contBtnVisible?View.VISIBLE:View.GONE);
			    					labelZipSizeEd.setVisibility((contBtnVisible)?View.INVISIBLE:View.VISIBLE);
			    				    labelNameEd.setText(langInfo.getEdName());
			    				    labelDescrEd.setText(langInfo.getEdDescr());
			    				    layoutDictionaries.setVisibility(View.VISIBLE);
			    				    int ocrColor=(langInfo.hasNewDictionary()?Color.RED:Color.BLACK);
			    				    labelNameEd.setTextColor(ocrColor);
			    				}else layoutDictionaries.setVisibility(View.GONE);
				                // Totals: the download total row appears only when
				                // infoAllZipSizeVisible is set. The size label text depends on the
				                // same flag.
				                labelAllZipSize.setVisibility((infoAllZipSizeVisible)?View.VISIBLE:View.GONE);
								infoAllZipSize.setVisibility((infoAllZipSizeVisible)?View.VISIBLE:View.GONE);
								infoAllZipSize.setText(String.format(getString(R.string.details_item_size2), allZipSize));
							    labelAllSize.setText((infoAllZipSizeVisible)?R.string.details_label_size1:R.string.details_label_size2);
							    infoAllSize.setText(String.format(getString(R.string.details_item_size2), allSize));
	    					    // btnInstallAll uses the pack-level look. Its text is cancel only
	    					    // while the pack is Downloading, and its visibility follows
	    					    // isAvailableInstallAll.
	    					    btnInstallAll.setTag(pos);
					    		btnInstallAll.setBackgroundResource(actionBtnResBkd);
					    		btnInstallAll.setTextColor(getResources().getColor(actionBtnTextColor));
		    					btnInstallAll.setText(langInfo.getState()==EContentState.Downloading?R.string.button_action_cancel:R.string.button_action_install_all);
	    						btnInstallAll.setEnabled(actionBtnEnable);
	    						btnInstallAll.setVisibility(isAvailableInstallAll(langInfo)?View.VISIBLE:View.GONE);
	    				 //отображение прогресса
	    						
								if ((pbBtnResTxt==R.string.button_action_cancel)||
					        			(edBtnResTxt==R.string.button_action_cancel)||
					        			(ocr1BtnResTxt==R.string.button_action_cancel)||
					        			(ocr2BtnResTxt==R.string.button_action_cancel)||
					    				(dtBtnResTxt==R.string.button_action_cancel)||
					    				(actionBtnResTxt==R.string.button_action_cancel)){
					    	        			
									// A button showing cancel means an action is running on this
									// pack. The panel is scrolled into view, its status is reset
									// and it slides in; progressPos is set when the slide ends.
									if (layoutProgress.getVisibility()!=View.VISIBLE){
										scroll.fullScroll(ScrollView.FOCUS_DOWN);
										labelStatusInfo.setText(R.string.pull_to_refresh_refreshing_label);
										layoutProgress.startAnimation(animPushUp);
										layoutProgress.setVisibility(View.VISIBLE);
									}
								}else {
									// With no cancel anywhere, a panel owned by this pack gives up
									// ownership and slides out. A panel still showing for another
									// pack is hidden at once.
									if (progressPos == pos){
										if (layoutProgress.getVisibility()==View.VISIBLE){
															progressPos = -1;
															scroll.fullScroll(ScrollView.FOCUS_DOWN);
															layoutProgress.startAnimation(animPushDown);
														}
									}else if (layoutProgress.getVisibility()==View.VISIBLE){
										layoutProgress.setVisibility(View.INVISIBLE);
									}
								}
				                //кнопка дополнительных действий
			    				btnAction.setTag(pos);
					    		// btnAction takes the pack-level background and the pack's state
					    		// title. Its visibility follows actionBtnVisible.
					    		btnAction.setBackgroundResource(actionBtnResBkd);
								btnAction.setText(langInfo.getTitleState(getActivity()));
								btnAction.setEnabled(actionBtnEnable);
					    		btnAction.setVisibility((actionBtnVisible)?View.VISIBLE:View.GONE);
					    		
								// Repeats the progress decision after btnAction is set. On the
								// hide path, progressPos is already -1, and the panel stays
								// VISIBLE until the slide-out ends, so this branch sets it
								// INVISIBLE at once. On the show path the panel is already
								// VISIBLE, so nothing changes.
								if ((pbBtnResTxt!=R.string.button_action_cancel)&&
					        			(edBtnResTxt!=R.string.button_action_cancel)&&
					        			(ocr1BtnResTxt!=R.string.button_action_cancel)&&
					        			(ocr2BtnResTxt!=R.string.button_action_cancel)&&
					    				(dtBtnResTxt!=R.string.button_action_cancel)&&
					    				(actionBtnResTxt!=R.string.button_action_cancel)){
									if (progressPos == pos){
										if (layoutProgress.getVisibility()==View.VISIBLE){
															progressPos = -1;
															scroll.fullScroll(ScrollView.FOCUS_DOWN);
															layoutProgress.startAnimation(animPushDown);
														}
									}else if (layoutProgress.getVisibility()==View.VISIBLE){
										layoutProgress.setVisibility(View.INVISIBLE);
									}
					        	}else	if (layoutProgress.getVisibility()!=View.VISIBLE){
										scroll.fullScroll(ScrollView.FOCUS_DOWN);
										labelStatusInfo.setText(R.string.pull_to_refresh_refreshing_label);
										layoutProgress.startAnimation(animPushUp);
										layoutProgress.setVisibility(View.VISIBLE);
									}
							}});
			} 
		};
	}
	/**
	 * On a tablet in landscape the background is the highlight colour; otherwise it is 0, which is
	 * fully transparent. Any exception is swallowed, for example when getView() is null before the
	 * view exists.
	 */
	public void updateBackgroundColor() {
         try {
    	     int wallpaperColor = 0;
             if (PMTUtils.isTablet(getActivity())&& !PMTUtils.isPortrait(getActivity())) {
                 wallpaperColor = getResources().getColor(R.color.item_purchase_selected);
             } else {
                 wallpaperColor = 0;
             }
             getView().setBackgroundColor(wallpaperColor);
         } catch (Exception e) {
         }
  }
	@Override
	public void updateData() {
		super.updateData();
		updateData(pos);
	}
	/**
	 * Ignores reports for other packs. A non-negative percent gives a determinate bar and label,
	 * for example 42 gives "42 %". A negative value switches to an indeterminate bar with the
	 * percent hidden. It touches views, so it must be called on the main thread.
	 */
	public void updateProgress(final int refPos, int prcnt, String status){
		if (refPos!=pos) return;
		if (prcnt>=0){
          progress.setIndeterminate(false);
          progress.setProgress(prcnt);
          labelPercent.setVisibility(View.VISIBLE);
          labelPercent.setText(String.valueOf(prcnt).concat(" %"));
		}else{
          progress.setIndeterminate(true);
          labelPercent.setVisibility(View.INVISIBLE);
		}
		labelStatusInfo.setText(status);
	}
	public void updateData(final int pos) {
		// The subscription is read again on each refresh, because button looks and the install-all
		// check depend on isSubscribed.
		isSubscribed = PromtPassportUtils.isSubscribed(getContext());
	    updateBackgroundColor();
		this.pos = pos;
		//фоновое обновление (чтобы не тормозить интерфейс)
		Thread thread = new Thread(runnableUpdateUI);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
	 }
	/**
	 * Switches between loading and content; this is called from onInitUI and from the UI pass of
	 * runnableUpdateUI.
	 */
	private void visibleState(ELayoutState state) {
        switch (state) {
            case Search:
            case NoInternet:
                layoutDetails.setVisibility(View.GONE); 
            	pbUpdate.setVisibility(state == ELayoutState.Search ? View.VISIBLE : View.INVISIBLE);
                pbUpdate.setIndeterminate(state == ELayoutState.Search ? true : false); 
                break;

            case Details:
            	layoutDetails.setVisibility(View.VISIBLE);
            	// Fades the details in only when the spinner was showing, which is the switch from
            	// loading. Later refreshes update without animation.
            	if (pbUpdate.getVisibility()==View.VISIBLE){
            		Animation anim = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
            		layoutDetails.startAnimation(anim);
        		}
            	pbUpdate.setVisibility(View.GONE); 
                pbUpdate.setIndeterminate(false);
        }
	}
}
