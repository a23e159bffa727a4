/*
 * Shares one Android FileObserver per watched directory among all instances watching that path,
 * keeping a static map from each path to the set of registered instances. Every event from the
 * shared observer is passed to each instance in the set through its own onEvent, with the
 * directory given as an absolute path ending in '/'. All map and set access, event delivery
 * included, holds the map's lock.
 */
package com.qualcomm.qti.logkit;

import android.os.FileObserver;
import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public abstract class cFileObserver
{
	private static final HashMap<File, Set<cFileObserver>> mObserverLists = 
			new HashMap<File, Set<cFileObserver>>();
		
	private final File mRootPath;
	private FileObserver mObserver;
	
	public cFileObserver(String path)
	{
		mRootPath = new File(path);
	}
	
	public void StartWatching()
	{
		synchronized (mObserverLists)
		{
			Log.i("qti-logkit.cFileObserver", "StartWatching() called for " + mRootPath);			
			if(!mObserverLists.containsKey(mRootPath))
			{
				mObserverLists.put(mRootPath, new HashSet<cFileObserver>());
			}
			
			final Set<cFileObserver> fixedObservers = mObserverLists.get(mRootPath);
			
			// A later instance for the same path reuses the observer of any current member. A new
			// observer is built only when the set is empty, and its callback reads this same set
			// object, which stays in the map.
			if (fixedObservers.size() > 0)
			{
				mObserver = fixedObservers.iterator().next().mObserver;
			}
			else{
				mObserver =	new FileObserver(mRootPath.getPath())
				{
	
					@Override
					public void onEvent(int event, String path) 
					{
						synchronized(mObserverLists)
						{
							for (cFileObserver fixedObserver : fixedObservers)
							{
								fixedObserver.onEvent(event, mRootPath.getAbsolutePath() + "/", path);
							}
						}
					}
					
				};
			}

			mObserver.startWatching();
			fixedObservers.add(this);
		}
	}
	
	public void StopWatching()
	{
		synchronized(mObserverLists)
		{
			Log.i("qti-logkit.cFileObserver", "StopWatching() called for " + mRootPath);
			final Set<cFileObserver> fixedObservers = mObserverLists.get(mRootPath);
			
			if (fixedObservers == null || mObserver == null)
			{
				return;
			}
			
			fixedObservers.remove(this);
			
			// The shared observer stops only when its last instance leaves. The empty set stays in
			// the map, so the next StartWatching builds a fresh observer.
			if (fixedObservers.size() == 0)
			{
				mObserver.stopWatching();
			}
			mObserver = null;
		}
	}
	
	@Override
	protected void finalize()
	{
		StopWatching();
	}
	
	public abstract void onEvent(int event, String dir, String filename);
}
