/*
 * Downloads a banner's XML description and turns it into an AdBanner by attaching android.sax
 * listeners to the expected element paths. loadBannerStructure gets a URL from AdBannerLoader,
 * builds an AWRoot whose constructor wires every listener, streams the response through Xml.parse,
 * then adjusts the offline flag on the filled banner. The listeners share mutable state as they
 * fire in document order: the banner being filled, its context menu list (whose last entry is the
 * menu item currently open), and the outer fields mOrientation and images, which hold the
 * orientation or image set currently open.
 */
package ru.vellavio.adwired;

import android.content.Context;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;
import android.view.Surface;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.xml.sax.Attributes;

import ru.vellavio.adwired.banner.AdBanner;
import ru.vellavio.adwired.banner.AdClosingReaction;
import ru.vellavio.adwired.banner.AdContentHandler;
import ru.vellavio.adwired.banner.AdOrientation;
import ru.vellavio.adwired.banner.AdType;
import ru.vellavio.adwired.client.loader.banner.AdBannerImages;
import ru.vellavio.adwired.client.loader.banner.AdBannerLoader;
import ru.vellavio.adwired.content.AWFileCacher;
import ru.vellavio.adwired.menu.AdMenuElement;
import ru.vellavio.adwired.menu.CallbackElement;
import ru.vellavio.adwired.menu.EmailElement;
import ru.vellavio.adwired.menu.GPSElement;
import ru.vellavio.adwired.menu.LinkElement;
import ru.vellavio.adwired.menu.PhoneElement;
import ru.vellavio.adwired.network.AWConnectionType;
import ru.vellavio.adwired.utilites.AWLog;
import ru.vellavio.adwired.utilites.Utilites;

/**
 * Internal client of the AdWired SDK. Loads the structure
 * of a banner by parsing its XML description.
 */
public final class AWClient implements IAWBannerStructureFiller {

	/**
	 * Passed to every menu element, image set and file cacher created while parsing.
	 */
	private Context mContext;
	/**
	 * Orientation block currently being parsed. Each Orientation* start tag replaces it, and it is
	 * added to the banner when that block ends. It lives on the client, so it keeps its last value
	 * between calls.
	 */
	private AdOrientation mOrientation;
	/**
	 * Image set of the Images element currently open. It is created at that element's start and
	 * handed to AdContentHandler at its end.
	 */
	private AdBannerImages images;
	protected AWClient(Context context){
		mContext = context;
	}

	/**
	 * Returns null only when the loader yields no URL. A network or parse failure is logged and
	 * the banner is still returned, holding whatever the listeners filled in before the failure.
	 */
	@Override
	public AdBanner loadBannerStructure(String bannerId) {
		URL mLink = new AdBannerLoader(mContext,bannerId).getURL();
		if (mLink==null) return null;
		// Listener wiring happens in the constructor, so it must exist before parsing starts.
		AWRoot root = new AWRoot(bannerId);
		InputStream stream = null;
		try{
			URLConnection conn = mLink.openConnection();
			stream = conn.getInputStream();
			// The stream is always decoded as UTF-8, whatever the XML header declares. A required
			// child (Type, Content) that is missing makes the parse throw, and that is caught
			// below.
			Xml.parse(stream, Xml.Encoding.UTF_8, root.getRootElement().getContentHandler());
		} catch (Exception e) {
			try {
				AWLog.getInstance().writeErrorLine(e);
			}	catch (Exception e1) {
				AWLog.getInstance().writeErrorLine(e1);
			}
		} finally {
			// Closed in finally so the connection's stream is released on both the success and the
			// failure path.
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					AWLog.getInstance().writeErrorLine(e);
				}
			}
		}
		// Offline display is forced off after parsing, overriding any OffLine value. This happens
		// for direct-interaction banners and for banners tied to 3G or Wi-Fi, so only banners
		// without these settings can keep OffLine=1.
		AdBanner banner = root.getLoadingBanner();
		if(banner.isDirectInteraction()){
			banner.setShowOffline(false);
		}
		if(banner.getConnectionType() == AWConnectionType.CONNECTION_3G ||
				banner.getConnectionType() == AWConnectionType.CONNECTION_WIFI){
			banner.setShowOffline(false);
		}
		
		return banner;
	}

/**
 * Inner class - common root of all XML-tree, also
 * used for parsing.
 */
	class AWRoot{
		/**
		 * Root of the listener tree. Every child element below is looked up from it by tag name,
		 * so a listener fires only for its exact path.
		 */
		RootElement mRoot;
		AdBanner mLoadingBanner;
		Element orientations;
		Element orientationPortrait;
		Element orientationLandscape;
		Element orientationReverseLandscape;
		Element orientationReversePortrait;
		Element interactiveRoot;
		Element content;
		Element imagesElement;
		Element imageList;
		
		/**
		 * Listeners shared by all five menu item kinds. Each acts on the last entry of the context
		 * menu, which the matching start listener has just appended.
		 */
		EndElementListener endMenuElementListener ;
		EndTextElementListener originListener;
		EndTextElementListener leftListener;
		EndTextElementListener topListener;
		EndTextElementListener widthListener;
		EndTextElementListener heightListener;
		EndTextElementListener contentListener;
		EndTextElementListener buttonNameListener;
		
			
		/**
		 * The call order matters. setMenuListeners must run before the
		 * Url/Phone/Email/Callback/GPS setters, which read interactiveRoot and the shared
		 * listeners. setContentListener, setImageListListener and setImageListener each set the
		 * element the next one builds on. Orientation elements and their listeners must exist
		 * before setCompeteListener and setOrientationsAttributes. Reordering these calls leads to
		 * a NullPointerException.
		 */
		protected AWRoot(String id){
			mRoot = new RootElement("root");
			mLoadingBanner = new AdBanner(id);
			setTypeListeners();
			setTargetingListeners();
			setClosingListenters();
			setInteractionListeners();
			setContentListener();
			setMenuListeners();
			setUrlListener();
			setPhoneListener();
			setEmailListener();
			setCallbackListener();
			setGPSListener();
			setImageListListener();
			setImageListener();
			setImageTagListener();
			setOrientationsListeners();
			initOrientationAttributes();
			setCompeteListener();
			setOrientationsAttributes();
		}
		
		protected RootElement getRootElement(){
			return mRoot;
		}
		
		protected AdBanner getLoadingBanner(){
			return mLoadingBanner;
		}
		
		
		
		/**
		 * Type is required, so a document without it fails to parse. Advanced is a flag that is
		 * true only for the exact trimmed text "1".
		 */
		private void setTypeListeners(){
			mRoot.requireChild("Type").setEndTextElementListener(new EndTextElementListener(){
				@Override
				public void end(String body) {
					mLoadingBanner.setType(AdType.parseString(body));
				}
			});
			
			mRoot.getChild("Advanced").setEndTextElementListener(new EndTextElementListener(){
				@Override
				public void end(String body) {
					mLoadingBanner.setAdvanced(body.trim().equals("1"));
				}
			});
		}

		/**
		 * Numeric targeting limits are parsed with Utilites helpers. StopTime goes through the
		 * long variant, the rest through the int variant.
		 */
		private void setTargetingListeners(){
			mRoot.getChild("ViewsMax").setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String body){
					mLoadingBanner.setMaxImpressions(Utilites.StringToInt(body));
				}
			});
		
			mRoot.getChild("PageFrequency").setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String body){
					mLoadingBanner.setRequestFrequency(Utilites.StringToInt(body));
				}
			});
			
			mRoot.getChild("TimeFrequency").setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String body){
					mLoadingBanner.setTimeFrequency(Utilites.StringToInt(body));
					}
			});
			
			mRoot.getChild("StopTime").setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String body){
					mLoadingBanner.setStopTime(Utilites.StringToLong(body));
				}
			});
			
			mRoot.getChild("ConnectionType").setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String body){
					// The trimmed text is prefixed before lookup, e.g. "WIFI" becomes
					// "CONNECTION_WIFI".
					mLoadingBanner.setConnectionType(AWConnectionType.parseString("CONNECTION_"+body.trim()));
				}
			});
			
			mRoot.getChild("OffLine").setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String body){
					mLoadingBanner.setShowOffline(body.trim().equals("1"));
				}
			});
			
			mRoot.getChild("Keywords").setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String body){
					mLoadingBanner.setKeyWords(body.trim());
				}
			});	
		}
			
		/**
		 * IsCloseable is a "1"-flag. The two delays are parsed as floats.
		 */
		private void setClosingListenters(){
			mRoot.getChild("IsCloseable").setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String body) {
					mLoadingBanner.setCloseable(body.trim().equals("1"));
				}
			});
			
			mRoot.getChild("CloseDelay").setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String body){
					mLoadingBanner.setCloseButtonAppearDelay(Utilites.StringToFloat(body));
				}
			});
			
			mRoot.getChild("AutocloseTime").setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String body){
					mLoadingBanner.setAutomaticClosingTime(Utilites.StringToFloat(body));
				}
			});
		  
			mRoot.getChild("AfterCloseType").setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String body){
					mLoadingBanner.setClosingReaction(AdClosingReaction.parseString(body));
				}
			});
			
			// These two values only take effect if AfterCloseType came earlier in the document and
			// chose the matching reaction. Both write the same reactionValue, so the two durations
			// never coexist. For example, with AfterCloseType set to permanent disable,
			// OffAfterClose=5 is stored and OffForSecond is ignored.
			mRoot.getChild("OffAfterClose").setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String body){
					if(mLoadingBanner.getClosingReaction()==AdClosingReaction.DISABLE_PERMANENT){
						mLoadingBanner.setReactionValue(Utilites.StringToInt(body));
					}
				}
			});
		   
			mRoot.getChild("OffForSecond").setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String body){
					if (mLoadingBanner.getClosingReaction()==AdClosingReaction.DISABLE_TEMPORARY){
						mLoadingBanner.setReactionValue(Utilites.StringToInt(body));
					}
				}
			});
		}
			
		/**
		 * Both are "1"-flags. DirectInteraction also disables offline display after the parse.
		 */
		private void setInteractionListeners(){
			mRoot.getChild("DirectInteraction").setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String body){
					mLoadingBanner.setDirectInteraction(body.trim().equals("1"));
				}
			});
			mRoot.getChild("FastClick").setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String body){
					mLoadingBanner.setDirectMenuAction(body.trim().equals("1"));
				}
			});
		}
		
		private void setContentListener(){
			mRoot.getChild("ClearHtml").setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String body){
					mLoadingBanner.setWrappingHtml(body.trim().equals("1"));
				}
			});
			
			mRoot.getChild("ContentAdvanced").setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String body){
					// The advanced HTML is stored as whatever the file cacher returns for it, not
					// as the raw body.
					mLoadingBanner.setAdvancedContent(AWFileCacher.getInstance(mContext)
							.cacheHtmlFile(body));
				}
			});
			
			// Content is required. Its HTML body is written to both content slots 0 and 1, and the
			// ImageLists end listener later replaces both with cached versions.
			content = mRoot.requireChild("Content"); 
			content.getChild("HTML").setEndTextElementListener(new EndTextElementListener(){
				
				@Override
				public void end(String body) {
					mLoadingBanner.setContent(0, body);
					mLoadingBanner.setContent(1, body);
					}
			});
		}
		
		/**
		 * Builds the shared menu listeners. Each menu tag's start listener appends a new element,
		 * and these listeners then fill or prune that last element.
		 */
		private void setMenuListeners(){
			interactiveRoot = mRoot.getChild("Interactive");
			// Runs when a menu tag closes. An element whose content trims to empty is removed. For
			// example, <Phone><Number> </Number></Phone> appends a PhoneElement, sets its content
			// to " ", and then discards it here.
			endMenuElementListener = new EndElementListener(){
				@Override
				public void end() {
					ArrayList<AdMenuElement> mContextMenu = mLoadingBanner.getContextMenu();
					if(mContextMenu.size()>0){
						if(mContextMenu.get(mContextMenu.size()-1).getContent().trim().equals("")){
							AWLog.getInstance().removeEmptyElement(mContextMenu.get(mContextMenu.size()-1).getName());
							mContextMenu.remove(mContextMenu.size()-1);
						}
					}
					AWLog.getInstance().contextMenuSize(mContextMenu.size());
				}
			};
			
			// The size check covers text arriving with no menu element appended. Content is stored
			// untrimmed; only the emptiness test trims.
			contentListener = new EndTextElementListener(){
				@Override
				public void end(String body){
					ArrayList<AdMenuElement> cm = mLoadingBanner.getContextMenu();
					if (cm.size()>0)
						cm.get(cm.size()-1).setContent(body);
				}
			};
			
			// Sets the button label of the item currently open and logs it both before and after
			// assignment.
			buttonNameListener = new EndTextElementListener(){
				@Override
				public void end(String body){

					AWLog.getInstance().buttonNameFromXML(body);
					ArrayList<AdMenuElement> cm = mLoadingBanner.getContextMenu();
					if (cm.size()>0){
						cm.get(cm.size()-1).setName(body);
						AWLog.getInstance().elementButtonName(cm.get(cm.size()-1).getName());
					}
				}
			};
		}
		
		/**
		 * A Url item reads its address from Link. Its own Type child is a different path from the
		 * root-level Type, so it does not touch the banner type.
		 */
		private void setUrlListener(){
			Element urlElement = interactiveRoot.getChild("Url");
			urlElement.setStartElementListener(new StartElementListener(){
					@Override
					public void start(Attributes attributes) {
						mLoadingBanner.getContextMenu().add(new LinkElement(mContext));
						AWLog.getInstance().addMenuElement("url");
					}
				  });

			urlElement.setEndElementListener(endMenuElementListener);
			urlElement.getChild("Link").setEndTextElementListener(contentListener);
			urlElement.getChild("Button").setEndTextElementListener(buttonNameListener);
			
			urlElement.getChild("Type").setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String body){
					ArrayList<AdMenuElement> cm = mLoadingBanner.getContextMenu();
					// The cast relies on the last menu entry being the LinkElement appended at
					// this Url's start. An empty Type leaves the link's type unchanged.
					if (cm.size()>0&&(Utilites.isEmptyString(body)==false)){
						((LinkElement)cm.get(cm.size()-1)).setType(body);
					}
					}

				});

		}
		
		/**
		 * A Phone item takes its content from Number.
		 */
		private void setPhoneListener(){
			Element phoneElement = interactiveRoot.getChild("Phone");
			phoneElement.setStartElementListener(new StartElementListener(){
				@Override
				public void start(Attributes attributes){
				      mLoadingBanner.getContextMenu().add(new PhoneElement(mContext));
				      AWLog.getInstance().addMenuElement("phone");
				    }
			});
			
			phoneElement.setEndElementListener(endMenuElementListener);
			phoneElement.getChild("Number").setEndTextElementListener(contentListener);
			phoneElement.getChild("Button").setEndTextElementListener(buttonNameListener);
	
		}
		
		/**
		 * An Email item takes its content from Address.
		 */
		private void setEmailListener(){
			Element emailElement = interactiveRoot.getChild("Email");
			emailElement.setStartElementListener(new StartElementListener(){
				@Override
				public void start(Attributes attributes){
					mLoadingBanner.getContextMenu().add(new EmailElement(mContext));
				    AWLog.getInstance().addMenuElement("email");
				}
			});
			
			emailElement.setEndElementListener(endMenuElementListener);
			emailElement.getChild("Address").setEndTextElementListener(contentListener);
			emailElement.getChild("Button").setEndTextElementListener(buttonNameListener);
		
		}
		
		/**
		 * A Callback item also takes Address, and it receives the banner id at creation.
		 */
		private void setCallbackListener(){
			Element callbackElement = interactiveRoot.getChild("Callback");
			callbackElement.setStartElementListener(new StartElementListener(){
				@Override
				public void start(Attributes attributes){
					mLoadingBanner.getContextMenu().add(new CallbackElement(mContext, mLoadingBanner.getId()));
					AWLog.getInstance().addMenuElement("callback");
				}
			});
			
			callbackElement.setEndElementListener(endMenuElementListener);
			callbackElement.getChild("Address").setEndTextElementListener(contentListener);
			callbackElement.getChild("Button").setEndTextElementListener(buttonNameListener);
					
		}
		
		/**
		 * A Gps item takes its content from Coordinates.
		 */
		private void setGPSListener(){
			Element gpsElement = interactiveRoot.getChild("Gps");
			gpsElement.setStartElementListener(new StartElementListener(){
				@Override
				public void start(Attributes attributes){
					mLoadingBanner.getContextMenu().add(new GPSElement(mContext));
					AWLog.getInstance().addMenuElement("gps");
				}
			});
			
			gpsElement.setEndElementListener(endMenuElementListener);
			gpsElement.getChild("Coordinates").setEndTextElementListener(contentListener);
			gpsElement.getChild("Button").setEndTextElementListener(buttonNameListener);
		}
		
		/**
		 * ImageLists closes after all its nested Images blocks have ended, so both content slots
		 * are cached only after every AdContentHandler has run on them.
		 */
		private void setImageListListener(){
			imageList = content.getChild("ImageLists");
			imageList.setEndElementListener(new EndElementListener(){
				@Override
				public void end() {
					mLoadingBanner.setContent(0,AWFileCacher.getInstance(mContext)
							.cacheHtmlFile(mLoadingBanner.getContent(0)));
					mLoadingBanner.setContent(1,AWFileCacher.getInstance(mContext)
							.cacheHtmlFile(mLoadingBanner.getContent(1)));
				}
			});
		}
		
		/**
		 * Each Images block gets a fresh AdBannerImages named by its name attribute.
		 */
		private void setImageListener(){
			imagesElement = imageList.getChild("Images");
			imagesElement.setStartElementListener(new StartElementListener(){
				@Override
				public void start(Attributes attributes) {
					images = new AdBannerImages(mContext, attributes.getValue("name"));
				}
			});
			
			
			// Hands the banner and the collected images to AdContentHandler when the block ends. A
			// failure there is logged and does not stop the parse.
			imagesElement.setEndElementListener(new EndElementListener(){

				@Override
				public void end() {
					try {
						if (images != null) {
							AdContentHandler handler = new AdContentHandler(mLoadingBanner, images);
							handler.handle();
						}
					} catch (Exception e) {
						AWLog.getInstance().writeErrorLine(e);
					}
				}
				
			});
		}
		
		/**
		 * Each Image with a non-empty src is added with its width and height attributes converted
		 * to ints. Images without a src are skipped.
		 */
		private void setImageTagListener(){
			imagesElement.getChild("Image").setStartElementListener(new StartElementListener(){
				@Override
				public void start(Attributes attributes) {
					if (Utilites.isEmptyString(attributes.getValue("src")) == false) {
						images.add(attributes.getValue("src"), Utilites.StringToInt(attributes.getValue("width")), 
								Utilites.StringToInt(attributes.getValue("height")));
					}
				}
			});
		}
		
		/**
		 * Tag names map to rotations: Normal is 0, Left is 90, Reverse is 180 and Right is 270
		 * degrees. These field names are matched to those tags as written.
		 */
		private void setOrientationsListeners(){
			orientations = mRoot.getChild("Orientations");
			orientationPortrait = orientations.getChild("OrientationNormal");
			orientationLandscape = orientations.getChild("OrientationLeft");
			orientationReverseLandscape = orientations.getChild("OrientationRight");
			orientationReversePortrait = orientations.getChild("OrientationReverse");
		
			orientationPortrait.setStartElementListener(new StartElementListener(){

				@Override
				public void start(Attributes attributes) {
					mOrientation = new AdOrientation(Surface.ROTATION_0);
				}
				
			});
			orientationLandscape.setStartElementListener(new StartElementListener(){

				@Override
				public void start(Attributes attributes) {
					mOrientation = new AdOrientation(Surface.ROTATION_90);
				}
					
			});
			
			orientationReversePortrait.setStartElementListener(new StartElementListener(){

				@Override
				public void start(Attributes attributes) {
					mOrientation = new AdOrientation(Surface.ROTATION_180);
				}
				
			});
			
			orientationReverseLandscape.setStartElementListener(new StartElementListener(){

				@Override
				public void start(Attributes attributes) {
					mOrientation = new AdOrientation(Surface.ROTATION_270);
				}
				
			});
			
		}
		
		/**
		 * These listeners are shared by all four orientation blocks and write into whichever one
		 * is currently open. The null checks cover values arriving before any orientation start
		 * tag has fired.
		 */
		private void initOrientationAttributes(){
			originListener = new EndTextElementListener(){
				@Override
				public void end(String body) {
					if (mOrientation != null) {
						AWLog.getInstance().parsingBannerOrientation(mOrientation);
						// Unlike the other flags, IsOrigin is not trimmed, so " 1" counts as
						// false.
						mOrientation.setAllow(body.equals("1"));
					}
				}
				
			};
			
			leftListener = new EndTextElementListener(){
				@Override
				public void end(String body) {
					if (mOrientation != null)
						mOrientation.setMarginLeft(Utilites.StringToInt(body));
				}	
					
			};
			
			topListener = new EndTextElementListener(){
				@Override
				public void end(String body) {
					if (mOrientation != null)
						mOrientation.setMarginTop(Utilites.StringToInt(body));
				}
				
			};
			
			widthListener = new EndTextElementListener(){
				@Override
				public void end(String body) {
					if (mOrientation != null)
						mOrientation.setBannerWidth(Utilites.StringToInt(body));
				}
					
			};
			
			heightListener = new EndTextElementListener(){
				@Override
				public void end(String body) {
					if (mOrientation != null)
						mOrientation.setBannerHeight(Utilites.StringToInt(body));
				}		
			};
		}
		
		/**
		 * Appends the finished orientation to the banner's list when that list exists. One
		 * listener serves all four orientation tags.
		 */
		private void setCompeteListener(){
			EndElementListener originComplete  = new EndElementListener(){
				@Override
				public void end() {
					if(mOrientation!=null && mLoadingBanner.getOrientations()!=null)
						mLoadingBanner.getOrientations().add(mOrientation);
				}
				
			};
			
			orientationPortrait.setEndElementListener(originComplete);
			orientationLandscape.setEndElementListener(originComplete);
			orientationReverseLandscape.setEndElementListener(originComplete);
			orientationReversePortrait.setEndElementListener(originComplete);
		}
		
		/**
		 * Every orientation tag gets the same five child paths, each bound to the matching shared
		 * listener.
		 */
		private void setOrientationsAttributes(){

			orientationPortrait.getChild("IsOrigin").setEndTextElementListener(originListener);
			orientationPortrait.getChild("Left").setEndTextElementListener(leftListener);
			orientationPortrait.getChild("Top").setEndTextElementListener(topListener);
			orientationPortrait.getChild("Width").setEndTextElementListener(widthListener);
			orientationPortrait.getChild("Height").setEndTextElementListener(heightListener);
		
			orientationLandscape.getChild("IsOrigin").setEndTextElementListener(originListener);
			orientationLandscape.getChild("Left").setEndTextElementListener(leftListener);
			orientationLandscape.getChild("Top").setEndTextElementListener(topListener);
			orientationLandscape.getChild("Width").setEndTextElementListener(widthListener);
			orientationLandscape.getChild("Height").setEndTextElementListener(heightListener);
			
			orientationReverseLandscape.getChild("IsOrigin").setEndTextElementListener(originListener);
			orientationReverseLandscape.getChild("Left").setEndTextElementListener(leftListener);
			orientationReverseLandscape.getChild("Top").setEndTextElementListener(topListener);
			orientationReverseLandscape.getChild("Width").setEndTextElementListener(widthListener);
			orientationReverseLandscape.getChild("Height").setEndTextElementListener(heightListener);

			orientationReversePortrait.getChild("IsOrigin").setEndTextElementListener(originListener);
			orientationReversePortrait.getChild("Left").setEndTextElementListener(leftListener);
			orientationReversePortrait.getChild("Top").setEndTextElementListener(topListener);
			orientationReversePortrait.getChild("Width").setEndTextElementListener(widthListener);
			orientationReversePortrait.getChild("Height").setEndTextElementListener(heightListener);
		
		}
		
	}

}
