package com.talsafen.content.engine;

import java.util.List;

public interface ILanguagePack {
	/**
	 * The ordinals are stored in the database and read back with values()[n]. Add new states only
	 * at the end, or stored rows change meaning.
	 */
	static enum EContentState 
	{
		None,					// none
		Internal,				// no content
		NotPurchased,			// not purchased
		Installed,				// installed
		NotInstalled,			// not installed
		HasUpdates,				// has updates
		Purchasing,				// purchasing in process
		Downloading,			// downloading in process
		CancelingInstall,		// canceling install in process
		CancelingUpdate,		// canceling update in process
		Updating,				// updating in process
		Uninstalling,			// uninstalling in process
		Online,
	}

	static enum ETask
	{
		All,
		Dirs,
		Phrasebooks,
		Dictionaries,
		Ocr1,
		Ocr2
	}

	public EContentState getState();
	public void	setState(EContentState state);
	
	public EContentState getPhrasebookState();
	public void	setPhrasebookState(EContentState state);
	
	public EContentState getDictionaryState();
	public void	setDictionaryState(EContentState state);
	
	public EContentState getOcr1State();
	public void	setOcr1State(EContentState state);
	
	public EContentState getOcr2State();
	public void	setOcr2State(EContentState state);
	
	public EContentState getDirsState();
	public void	setDirsState(EContentState state);
	
	public ETask	getTask();
	public void	setTask(ETask task);
	
	
	
	public List<OfflineDirectionInfo>	getOfflineDirs();
	public void	setOfflineDirs(List<OfflineDirectionInfo> offlineDirs);
	
    public List<String>	getInnerLp();
    public void	setInnerLp(List<String> langs);
}
