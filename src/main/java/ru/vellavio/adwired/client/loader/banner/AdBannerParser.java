/*
 * Builds an AdBanner from banner XML in one pass over pull-parser events. Start tags append
 * orientations and context-menu entries and weigh image candidates, and the text of an element is
 * kept as the latest value. End tags write that value into a banner field or into the most
 * recently appended orientation or menu element, so child tags apply to the block around them.
 * Image selection state is kept in static fields, reset at the start of each parse and after each
 * Images block. Any exception makes parse return null.
 */
package ru.vellavio.adwired.client.loader.banner;

import android.content.Context;
import android.graphics.Point;

import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;

import ru.vellavio.adwired.banner.AdBanner;
import ru.vellavio.adwired.banner.AdClosingReaction;
import ru.vellavio.adwired.banner.AdContentHandler;
import ru.vellavio.adwired.banner.AdOrientation;
import ru.vellavio.adwired.banner.AdType;
import ru.vellavio.adwired.client.loader.IAdParser;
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

public class AdBannerParser implements IAdParser {
	
	//===========================================================================================
    //   XML TAG NAME CONSTANTS
    //===========================================================================================
	
	private static final String tag = "adwired";
	
	//common
	private static final String TYPE = "Type";
	private static final String CALLBACK = "Callback";
	
	//images
	private static final String IMAGE_LISTS = "ImageLists";
	private static final String IMAGES = "Images";
	private static final String IMAGE = "Image";	
	
	//link
	private static final String URL = "Url";
	
	//phone
	private static final String PHONE = "Phone";

	//email
	private static final String EMAIL = "Email";
	
	//in-offline mode
	private static final String CONNECTION_TYPE = "ConnectionType";
	
	//advanced
	private static final String IS_ADVANCED = "Advanced";
	private static final String IS_DIRECT_INTERACTION = "DirectInteraction";
	private static final String IS_DIRECT_MENU_ACTION = "FastClick";
	private static final String ADVANCED_CONTENT = "ContentAdvanced";
	private static final String IS_SHOW_OFFLINE = "OffLine";
	private static final String IS_WRAPPING_HTML = "ClearHtml";
	
	//html-content
	private static final String HTML_CONTENT = "HTML";
	
	//screen orientations allowing
	private static final String ORIENTATION_NORMAL = "OrientationNormal";		
	private static final String ORIENTATION_REVERSE = "OrientationReverse";
	private static final String ORIENTATION_RIGHT = "OrientationRight";
	private static final String ORIENTATION_LEFT = "OrientationLeft";
	private static final String IS_ALLOWED = "IsOrigin";
	private static final String LEFT = "Left";
	private static final String TOP = "Top";
	private static final String WIDTH = "Width";
	private static final String HEIGHT = "Height";
	
	//closing reaction feature
	private static final String CLOSING_REACTION = "AfterCloseType";
	private static final String DISABLE_TEMPORARY = "OffForSecond";
	private static final String DISABLE_PERMANENT = "OffAfterClose";	
	private static final String CLOSE_BUTTON_APPEAR_DELAY = "CloseDelay";
	private static final String AUTOMATIC_CLOSING_TIME = "AutocloseTime";
	
	//loading frequency
	private static final String REQUEST_FREQUENCY = "PageFrequency";
	
	//impression limits
	private static final String TIME_FREQUENCY = "TimeFrequency";
	private static final String STOP_TIME = "StopTime";
	private static final String MAX_IMPRESSIONS = "ViewsMax";
	
	//identification and closing
	private static final String ID = "ID";
	private static final String IS_CLOSEABLE = "IsCloseable";
	
	//callback, link, keywords
	private static final String BUTTON = "Button";
	private static final String LINK = "Link";
	private static final String KEYWORDS = "Keywords";	
	
	//menu element contents
	private static final String NUMBER = "Number";
	private static final String ADDRESS = "Address";
	private static final String COORDINATES = "Coordinates";
	
	//banner-images feature 
	private static final String PORTRAIT_IMG = "portrait";
	private static final String LANDSCAPE_IMG = "landscape";
	
	//gps
	private static final String GPS = "Gps";
	
	//image block state collected while parsing
	private static String imageBlockName = null;
	private static String imageBlockSrc = null;
	private static int imageBlockWidth = 0;
	
	//===========================================================================================
    //   PUBLIC METHODS
    //===========================================================================================
	
	@Override
	public Object parse(Context context, XmlPullParser parser) {
		AdBanner parsedBanner;
		try {
			// The banner starts with an empty id; an ID element sets it, and AdBannerLoader sets
			// it again afterwards.
			parsedBanner = new AdBanner("");			
			imageBlockName = null;
			imageBlockSrc = null;
			imageBlockWidth = 0;
			int eventType = -1;
			// value holds the most recent text and is not cleared after use. An element with no
			// text of its own, such as an empty Keywords, therefore receives whatever text came
			// before it, often the whitespace between tags.
			String value = null;
			String xmlTagName = null;
			
			eventType = parser.getEventType();
			
			while (eventType != XmlPullParser.END_DOCUMENT) {
				// getName is null for TEXT events, but the name is used only in the tag cases.
				xmlTagName = parser.getName();

				switch (eventType) {
					// Orientations and menu elements are appended when their start tag is seen, so
					// the end tags of their children, which arrive later, find them as the last
					// entry.
					case XmlPullParser.START_TAG:
						//initializing banner orientations
						initializeOrientations(parsedBanner, xmlTagName);
						
						//initializing menu elements
						initializeMenuElements(context, parsedBanner, xmlTagName);
						
						//custom tag handler
						startTagHandler(context, parser, parsedBanner, xmlTagName);
						break;
					case XmlPullParser.TEXT:
						value = parser.getText();
						break;
					// Each end tag is matched against the known names with the text collected
					// last; unknown names are ignored.
					case XmlPullParser.END_TAG:
						//inspecting found tag and setting the new field value
						setBannerFields(context, parser, parsedBanner, xmlTagName, value);
						break;
				}
				eventType = parser.next();
			}
		}
		catch (Exception error) {
			AWLog.getInstance().writeErrorLine(error);
			// Any failure discards the partly built banner, and the caller receives null.
			parsedBanner = null;
		}
		
		return parsedBanner;
	}	
	
	//===========================================================================================
    //   PRIVATE METHODS
    //===========================================================================================
        
	private void startTagHandler(Context context, XmlPullParser parser, AdBanner parsedBanner, String xmlTagName) {
        // An Images tag records the block name from its name attribute, and each Image tag inside
        // it competes to become the block's chosen image.
        switch (xmlTagName){
            case IMAGES:
            	imageBlockName = parser.getAttributeValue(null, "name");
                break;
            case IMAGE:
            	Point displaySize = Utilites.getDisplaySize(context);
            	
            	int bannerImageWidth = Utilites.StringToInt(parser.getAttributeValue(null, "width"));
            	Utilites.StringToInt(parser.getAttributeValue(null, "height"));
            	String src = parser.getAttributeValue(null, "src");
            	
            	// The banner type is known here only if the top-level Type element came earlier in
            	// the document, since the type is set at its end tag.
            	if (parsedBanner.getType() != AdType.FULLSCREEN) {
	            	if (imageBlockName != null
	            		&& src != null
	            		&& bannerImageWidth > 0) {
	            		
		            	// For non-fullscreen banners the screen side comes from the block name:
		            	// width for a portrait block, height for a landscape one, and 0 for
		            	// neither, which rejects every image.
		            	int displayHorizontalSize = 0;
		            	String lcBlockName = imageBlockName.toLowerCase(Locale.UK);
		            	if (lcBlockName.contains(PORTRAIT_IMG))
		            		displayHorizontalSize = displaySize.x;
		            	else if (lcBlockName.contains(LANDSCAPE_IMG))
		            		displayHorizontalSize = displaySize.y;
		            	
		            	// Keeps the widest image that still fits the side. With a side of 720 and
		            	// images 480, 720 and 1080 in that order, 480 is kept, then replaced by
		            	// 720, and 1080 is rejected.
		            	if(displayHorizontalSize != 0
		            		&& bannerImageWidth > imageBlockWidth 
		            		&& displayHorizontalSize >= bannerImageWidth) {
		            		
		            		imageBlockWidth = bannerImageWidth;
		            		imageBlockSrc = src;            		
		            	}
	            	}
            	}
            	else {
	            	// Fullscreen banners compare every image against the screen width, whatever
	            	// the block name says, though a block name is still required.
	            	if (imageBlockName != null
	            		&& src != null
	            		&& bannerImageWidth > imageBlockWidth
	            		&& bannerImageWidth <= displaySize.x) {
	            		
	            		imageBlockWidth = bannerImageWidth;
	            		imageBlockSrc = src;            		
	            	}
            	}
                break;
        }
    }
	
	/**
	 * Each orientation tag appends a new AdOrientation with a code fixed per tag; the IsOrigin,
	 * Left, Top, Width and Height end tags that follow update that last entry.
	 */
	private void initializeOrientations(AdBanner parsedBanner, String xmlTagName) {
        switch (xmlTagName){
            case ORIENTATION_NORMAL:
                parsedBanner.getOrientations().add(new AdOrientation(0));
                break;
            case ORIENTATION_LEFT:
            	parsedBanner.getOrientations().add(new AdOrientation(3));
            	break;
            case ORIENTATION_RIGHT:
            	parsedBanner.getOrientations().add(new AdOrientation(1));
            	break;
            case ORIENTATION_REVERSE:
            	parsedBanner.getOrientations().add(new AdOrientation(2));
            	break;
        }
    }
	
	/**
	 * Each action tag appends a matching menu element; the Button, Link, Number, Address,
	 * Coordinates and nested Type end tags that follow fill in that last element.
	 */
	private void initializeMenuElements(Context context, AdBanner parsedBanner, String xmlTagName) {
		switch (xmlTagName) {
            case URL:
            	parsedBanner.getContextMenu().add(new LinkElement(context));
                break;
            case PHONE:
            	parsedBanner.getContextMenu().add(new PhoneElement(context));
                break;
            case EMAIL:
            	parsedBanner.getContextMenu().add(new EmailElement(context));
                break;
            case CALLBACK:
            	// The callback receives the banner id known at this moment, so an ID element only
            	// reaches it if it came earlier in the document.
            	parsedBanner.getContextMenu().add(new CallbackElement(context, parsedBanner.getId()));
                break;
            case GPS:
                parsedBanner.getContextMenu().add(new GPSElement(context));
                break;
        }
    }

	/**
	 * Applies one finished element's text to the banner; most cases convert the text with a
	 * Utilites helper and pass it to the matching setter.
	 */
	private void setBannerFields(Context context, XmlPullParser parser, AdBanner parsedBanner, String xmlTagName, String value) {
		switch (xmlTagName){
            case ID:
                parsedBanner.setId(value);
                break;
            case TYPE:
                // Depth is that of the closing element, with the root at 1. A Type directly under
                // the root sets the banner type, while one at depth 4 sets the type of the last
                // menu element when that element is a link.
                if (parser.getDepth() == 2)
                	parsedBanner.setType(AdType.parseString(value));
                else if (parser.getDepth() == 4) {
                	AdMenuElement menuElement = getLastMenuElement(parsedBanner);
                	if (menuElement != null && menuElement instanceof LinkElement) {
						menuElement = (LinkElement) menuElement;
						((LinkElement)menuElement).setType(value);
					}
                }
                
                break;
            case IMAGE_LISTS:
            	// Once all image blocks are done, both content slots are passed through the file
            	// cacher and the returned values are stored back.
            	parsedBanner.setContent(0, AWFileCacher.getInstance(context).cacheHtmlFile(parsedBanner.getContent(0)));  
            	parsedBanner.setContent(1, AWFileCacher.getInstance(context).cacheHtmlFile(parsedBanner.getContent(1)));
                break;
            case IMAGES:
            	// the image chosen in this block goes into the content of the block's rotation
            	if (imageBlockSrc != null) {
            		// Only the chosen candidate goes into the block, with height 0 because the
            		// image height is not kept while parsing.
            		AdBannerImages images = new AdBannerImages(context, imageBlockName);
            		images.add(imageBlockSrc, imageBlockWidth, 0);
            		new AdContentHandler(parsedBanner, images).handle();
            	}
            	// Cleared so the next Images block starts its search afresh; the block name is
            	// kept until the next Images start tag replaces it.
            	imageBlockSrc = null;
            	imageBlockWidth = 0;
            	break;
            case IMAGE:
            	break;
            case IS_ADVANCED:
				parsedBanner.setAdvanced(Utilites.StringToBoolean(value));
	            break;
            case HTML_CONTENT:
            	// One HTML element fills both content slots.
            	parsedBanner.setContent(0, value);
            	parsedBanner.setContent(1, value);
                break;
            case IS_WRAPPING_HTML:
            	// Inverted: a true ClearHtml turns wrapping off.
            	parsedBanner.setWrappingHtml(!Utilites.StringToBoolean(value));
            	break;
            case IS_DIRECT_INTERACTION:
            	parsedBanner.setDirectInteraction(Utilites.StringToBoolean(value));
            	break;
            case ADVANCED_CONTENT:
            	parsedBanner.setAdvancedContent(value);
            	break;
            case IS_SHOW_OFFLINE:
            	parsedBanner.setShowOffline(Utilites.StringToBoolean(value));
            	break;
            case IS_DIRECT_MENU_ACTION:
            	parsedBanner.setDirectMenuAction(Utilites.StringToBoolean(value));
            	break;
            case IS_CLOSEABLE:
            	parsedBanner.setCloseable(Utilites.StringToBoolean(value));
            	break;
            case CLOSE_BUTTON_APPEAR_DELAY:
            	parsedBanner.setCloseButtonAppearDelay(Utilites.StringToFloat(value));
            	break;
            case AUTOMATIC_CLOSING_TIME:
            	parsedBanner.setAutomaticClosingTime(Utilites.StringToFloat(value));
            	break;
            case CLOSING_REACTION:
            	parsedBanner.setClosingReaction(AdClosingReaction.parseString(value));
            	break;
            // AfterCloseType selects the reaction. OffForSecond and OffAfterClose both write the
            // single reaction value, so whichever comes later in the document wins.
            case DISABLE_TEMPORARY:
            	parsedBanner.setReactionValue(Utilites.StringToInt(value));
            	break;
            case DISABLE_PERMANENT:
            	parsedBanner.setReactionValue(Utilites.StringToInt(value));
            	break;
            case MAX_IMPRESSIONS:
            	parsedBanner.setMaxImpressions(Utilites.StringToInt(value));
            	break;
            case REQUEST_FREQUENCY:
            	parsedBanner.setRequestFrequency(Utilites.StringToInt(value));
            	break;
            case TIME_FREQUENCY:
            	parsedBanner.setTimeFrequency(Utilites.StringToInt(value));
            	break;
            case STOP_TIME:
            	// Parsed as a long, unlike the other numeric limits.
            	parsedBanner.setStopTime(Utilites.StringToLong(value));
            	break;
            case CONNECTION_TYPE:
            	parsedBanner.setConnectionType(AWConnectionType.parseString(value));
            	break;
            case KEYWORDS:
            	parsedBanner.setKeyWords(value);
            	break;
            case IS_ALLOWED:
            	// Orientation settings that appear before any orientation tag are dropped, because
            	// there is no last orientation to update.
            	AdOrientation lastOrientation = getLastOrientation(parsedBanner);
				if (lastOrientation != null)
					lastOrientation.setAllow(Utilites.StringToBoolean(value));
				
				break;
            case LEFT:
            	AdOrientation orientationLeft = getLastOrientation(parsedBanner);
				if (orientationLeft != null)
					orientationLeft.setMarginLeft(Utilites.StringToInt(value));
				
            	break;
            case TOP:
            	AdOrientation orientationTop = getLastOrientation(parsedBanner);
				if (orientationTop != null)
					orientationTop.setMarginTop(Utilites.StringToInt(value));
            	
            	break;
            case WIDTH:
            	AdOrientation orientationWidth = getLastOrientation(parsedBanner);
				if (orientationWidth != null)
					orientationWidth.setBannerWidth(Utilites.StringToInt(value));
            	
            	break;
            case HEIGHT:
            	AdOrientation orientationHeight = getLastOrientation(parsedBanner);
				if (orientationHeight != null)
					orientationHeight.setBannerHeight(Utilites.StringToInt(value));
            	
            	break;
            case BUTTON:
            	// Button names whatever menu element came last, of any kind, while the content
            	// tags below apply only to the element type they belong to.
            	AdMenuElement menuElementButton = getLastMenuElement(parsedBanner);
            	if (menuElementButton != null)
            		menuElementButton.setName(value);
            	
            	break;
            case LINK:
            	AdMenuElement menuElementLink = getLastMenuElement(parsedBanner);
            	if (menuElementLink != null && menuElementLink instanceof LinkElement)
                    menuElementLink.setContent(value);
            	
            	break;
            case NUMBER:
            	AdMenuElement menuElementNumber = getLastMenuElement(parsedBanner);
            	if (menuElementNumber != null && menuElementNumber instanceof PhoneElement)
            		menuElementNumber.setContent(value);
            	
            	break;
            case ADDRESS:
            	AdMenuElement menuElementAddress = getLastMenuElement(parsedBanner);
            	if (menuElementAddress != null && menuElementAddress instanceof EmailElement)
            		menuElementAddress.setContent(value);
            	
            	break;
            case COORDINATES:
            	AdMenuElement menuElementCoordinates = getLastMenuElement(parsedBanner);
            	if (menuElementCoordinates != null && menuElementCoordinates instanceof GPSElement)
            		menuElementCoordinates.setContent(value);
	            	
            	break;
        }
	}

	private AdOrientation getLastOrientation(AdBanner parsedBanner) {
		// Returns null when no orientation has been appended yet.
		int indexLast = parsedBanner.getOrientations().size() - 1;
		AdOrientation lastOrientation = indexLast >= 0 ? parsedBanner.getOrientations().get(indexLast) : null;
		return lastOrientation;
	}
	
	private AdMenuElement getLastMenuElement(AdBanner parsedBanner) {
		// Returns null while the menu is still empty.
		int indexLast = parsedBanner.getContextMenu().size() - 1;
		AdMenuElement lastMenuElement = indexLast >= 0 ? parsedBanner.getContextMenu().get(indexLast) : null;
		return lastMenuElement;
	}
}
