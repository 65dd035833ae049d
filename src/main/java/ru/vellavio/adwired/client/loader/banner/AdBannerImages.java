/*
 * Holds the candidate images of one named image block as parallel lists of source, width and
 * height. It picks the image whose width best fits the screen side that matches the block's
 * orientation. Selection is lazy: getSelectedImageSource runs it on first use, and the width and
 * height getters return -1 until a choice exists.
 */
package ru.vellavio.adwired.client.loader.banner;

import android.content.Context;
import android.graphics.Point;

import java.util.ArrayList;
import java.util.Locale;

import ru.vellavio.adwired.utilites.Utilites;

public class AdBannerImages {
	
	//===========================================================================================
    //  FIELDS AND CONSTANTS
    //===========================================================================================
	
	private final static String PORTRAIT_IMAGE_BLOCK_NAME = "AWPortraitImage";
	private final static String LANDSCAPE_IMAGE_BLOCK_NAME = "AWLandscapeImage";
	
	/**
	 * Parallel lists kept equal in length by add; index i in each describes one image.
	 */
	private ArrayList<String> sources;
	private ArrayList<Integer> widths;
	private ArrayList<Integer> heights;
	private String imageBlockName;
	private Context context;
	/**
	 * Stays -1 until selectImage finds a match.
	 */
	private int selectedIndex;
	
	//===========================================================================================
    //  PUBLIC METHODS
    //===========================================================================================
	
	public AdBannerImages(Context context, String imageBlockName) {
		
		this.context = context;
		
		sources = new ArrayList<String>();
    	widths = new ArrayList<Integer>();
    	heights = new ArrayList<Integer>();
		
    	this.imageBlockName = imageBlockName;
    	selectedIndex = -1;
	}
	
	/**
	 * Matches the whole name exactly and case-sensitively, unlike selectImage; a null block name
	 * throws NullPointerException, as any switch on a null String does.
	 */
	public int getImageBlockRotation() {
		int rotationOption;
		
		switch (imageBlockName) {
			case PORTRAIT_IMAGE_BLOCK_NAME:
				rotationOption = 0;
				break;
			case LANDSCAPE_IMAGE_BLOCK_NAME:
				rotationOption = 1;
				break;
			default:
				rotationOption = -1;
				break;
		}
		
		return rotationOption;
	}
	
	/**
	 * Returns the list itself, so a caller that adds to it directly puts it out of step with
	 * widths and heights.
	 */
	public ArrayList<String> getSources() {
		return sources;
	}
	
	/**
	 * width must not be null, since selectImage unboxes each width.
	 */
	public void add (String source, Integer width, Integer height) {
		sources.add(source);
		widths.add(width);
		heights.add(height);
	}
	
	public String getSelectedImageSource() {
		// Selection is retried on each call while no image has been found.
		if (selectedIndex < 0)
			selectImage();
		
		String selectedImageSource = null;
		if (selectedIndex >= 0)
			selectedImageSource = sources.get(selectedIndex);
		
		return selectedImageSource;
	}
	
	public int getSelectedImageWidth() {
		int selectedWidth = selectedIndex >= 0 ? widths.get(selectedIndex) : -1;
		return selectedWidth;
	}
	
	public int getSelectedImageHeight() {
		int selectedHeight = selectedIndex >= 0 ? heights.get(selectedIndex) : -1;
		return selectedHeight;
	}
	
	//===========================================================================================
    //  PRIVATE METHODS
    //===========================================================================================
	
	private void selectImage() {
		// Chooses in three passes against the screen side: an exact width match, else the smallest
		// wider image, else the widest narrower one. For a 480-pixel side and widths 320, 640 and
		// 720 the second pass picks 640; with only 320 and 400 the third picks 400.
		Point displaySize = Utilites.getDisplaySize(context);
		
		int displayHorizontalSize = 0;
		// A fixed locale keeps lowercasing independent of the device language; a name containing
		// neither word leaves the side at 0, so nothing is selected.
		String lcBlockName = imageBlockName.toLowerCase(Locale.UK);
		if (lcBlockName.contains("portrait"))
			displayHorizontalSize = displaySize.x;
		else if (lcBlockName.contains("landscape"))
			displayHorizontalSize = displaySize.y;
		
		int bannerImageWidth;
		int	currentBannerImageWidth;
		selectedIndex = -1;
		
		if (displayHorizontalSize > 0) {
			for (int i = 0; i < sources.size(); i++) {
				bannerImageWidth = widths.get(i).intValue();
				if (displayHorizontalSize == bannerImageWidth) {
					selectedIndex = i;
					break;
				}
			}
			
			currentBannerImageWidth = Integer.MAX_VALUE;
			if (selectedIndex < 0) {
				for (int i = 0; i < sources.size(); i++) {
					bannerImageWidth = widths.get(i).intValue();
					if (bannerImageWidth > displayHorizontalSize && bannerImageWidth < currentBannerImageWidth) {
						currentBannerImageWidth = bannerImageWidth;
						selectedIndex = i;
					}
				}
			}
			
			currentBannerImageWidth = 0;
			if (selectedIndex < 0) {
				for (int i = 0; i < sources.size(); i++){
					bannerImageWidth = widths.get(i).intValue();
					if (bannerImageWidth < displayHorizontalSize && bannerImageWidth > currentBannerImageWidth){
						currentBannerImageWidth = bannerImageWidth;
						selectedIndex = i;
					}
				}
			}
		}
	}
}
