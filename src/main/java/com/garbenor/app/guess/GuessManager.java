/*
 * Process-wide cache of guesses kept in two maps: one keyed by TV program id and backed by
 * ChatStorage, and one keyed by user id that lives only in memory. Program lookups check the map,
 * then storage. Updates write storage first and then change the cached Guess.
 */
package com.garbenor.app.guess;

import com.garbenor.app.ChatStorage;
import com.garbenor.app.TVProgramManager;

import java.util.HashMap;

public class GuessManager{

	private static GuessManager sInstance = null;
	
	private HashMap<Integer, Guess> mMapTVProgramIdToGuess;
	private HashMap<String, Guess> mMapUserIdToGuess;
		
	private GuessManager(){
		mMapTVProgramIdToGuess = new HashMap<Integer, Guess>();
		mMapUserIdToGuess = new HashMap<String, Guess>();
	}
		
	public static GuessManager getInstance(){		
		if(sInstance == null){
			sInstance = new GuessManager();
		}
		return sInstance;
	}

	public void clearUserGuessInfo(){
		mMapUserIdToGuess.clear();
	}
	
	/**
	 * A user's first save fixes the program id of their Guess, and later calls reuse that entry
	 * whatever tvProgramId they pass. A null params or score leaves that field as it was.
	 */
	public void saveUserGuessInfo(String userId, int tvProgramId, String params, String score){
		Guess g = mMapUserIdToGuess.get(userId);
		if(g == null){
			g = new Guess(tvProgramId);
			mMapUserIdToGuess.put(userId, g);
		}
		if(params != null)
			g.decodeSupportParams(params);
		if(score != null)
			g.setScore(score);
	}
	
	public Guess getUserGuess(String userId){
		return mMapUserIdToGuess.get(userId);
	}
	
	/**
	 * Differs from getGuess only when neither the map nor storage has the id: it creates an empty
	 * Guess, stores and caches it, so the result is never null.
	 */
	public Guess getOrBuildGuess(int tvProgramId){
		ChatStorage cs = ChatStorage.getInstance();
		Guess g = mMapTVProgramIdToGuess.get(tvProgramId);
		if(g == null){
			g = cs.readGuess(tvProgramId);
			if(g == null){
				g = new Guess(tvProgramId);
				cs.writeGuess(g);
			}
			mMapTVProgramIdToGuess.put(tvProgramId, g);
		}
		return g;
	}
	
	public Guess getGuess(){
		return getGuess(TVProgramManager.getInstance().getCurrentEnterTVProgramId());
	}
	
	/**
	 * May return null, and a storage miss is not cached, so the next call reads storage again.
	 */
	public Guess getGuess(int tvProgramId){
		ChatStorage cs = ChatStorage.getInstance();
		Guess g = mMapTVProgramIdToGuess.get(tvProgramId);
		if(g == null){
			g = cs.readGuess(tvProgramId);
			if(g != null)
				mMapTVProgramIdToGuess.put(tvProgramId, g);
		}
		return g;
	}
	
	public void updateGuessSupport(Guess g, String supportParams){
		ChatStorage cs = ChatStorage.getInstance();
		int tvProgramId = g.getTVProgramId();		
		cs.updateGuessSupport(tvProgramId, supportParams);		
		g.decodeSupportParams(supportParams);		
	}
	
	public void updateGuessScore(Guess g, String scoreParams){
		ChatStorage cs = ChatStorage.getInstance();
		int tvProgramId = g.getTVProgramId();
		cs.updateGuessScore(tvProgramId, scoreParams);
		g.setScore(scoreParams);
	}
	
}
