package com.talsafen.promtservicelib;

import java.util.ArrayList;

/**
 * A translation service as the screens see it: its directions and templates, the active pair, and
 * the calls that translate. Language ids are Slid ids; a direction id packs source and target.
 */
public interface IPromtConnector {

	public void setActiveDirection(int sCode, int tCode, boolean changeView);

	/**
	 * left is the source id, right the target id.
	 */
	public Pair<Integer, Integer> getActiveDirection();

	public String getActiveTpl();

	public void setActiveTpl(String tplId);

	public ArrayList<Integer> getDirections();

	/**
	 * Sources that translate into tCode; 0 lists every source.
	 */
	public ArrayList<Integer> getInputLangs(int tCode);

	/**
	 * Targets that sCode translates into; 0 lists every target.
	 */
	public ArrayList<Integer> getOutputLangs(int sCode);

	/**
	 * The older name of getInputLangs.
	 */
	default public ArrayList<Integer> getInputDirections(int tCode) {
		return getInputLangs(tCode);
	}

	/**
	 * The older name of getOutputLangs.
	 */
	default public ArrayList<Integer> getOutputDirections(int sCode) {
		return getOutputLangs(sCode);
	}

	/**
	 * Pairs of template name and template id for one direction.
	 */
	public ArrayList<Pair<String, String>> getTemplates(int sCode, int tCode);

	public boolean isCanceled();

	public void cancel();

	public void restart() throws PromtServiceException;

	public void close();

	/**
	 * Reloads the directions and templates from the service.
	 */
	public void syncService() throws PromtServiceException;

	public boolean isTranslateOffline();

	/**
	 * left is the translation, right is true when it is a word article.
	 */
	public Pair<String, Boolean> translateText(String text) throws PromtServiceException;

	public Pair<String, Boolean> translateSimple(String text) throws PromtServiceException;

	/**
	 * The address of the translated page.
	 */
	public String tarnslateUrl(String url) throws PromtServiceException;

	public void setListner(IPromtServiceListener listener);

	public boolean isTranslationProviderSupported();

	public String getTrProvider();

	public void setTrProvider(String trProvider);

	public String getTrTextUrl();

	public String getBaseTrTextUrl();

	public void setTrTextUrl(String trTextUrl);

	public boolean checkDirVersion(int sourceCode, int targetCode);
}
