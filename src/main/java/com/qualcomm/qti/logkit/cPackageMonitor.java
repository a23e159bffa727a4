/*
 * Keeps the service's list of log packages in step with the filesystem. The constructor starts a
 * file observer on each configured directory's logdata folder and scans that folder for existing
 * packages. It then merges in the packages recorded as deleted, sorts the list and hands it to
 * mParent.PackagesUpdated. Observer events route to OnPackagesUpdate for created or moved-in
 * entries and to OnSessionDeleted for deletions. Both handlers work under the mPackages lock and
 * then send the list again, and Clear stops every observer.
 */
package com.qualcomm.qti.logkit;

import android.os.FileObserver;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class cPackageMonitor
{
	protected List<cPackage> mPackages = new ArrayList<cPackage>();
	protected List<cConfig.cPath> mMonitorDirs = null;
	protected List<cFileObserver> mMonitors = new ArrayList<cFileObserver>();
	cService mParent = null;
	
	public cPackageMonitor(cService parent, List<cConfig.cPath> directories)
	{
		mParent = parent;
		mMonitorDirs = directories;
		
		for (int idx = 0; idx < mMonitorDirs.size(); ++idx)
		{
			String dir = mMonitorDirs.get(idx).mPath;
			// Assumes mPath ends with a slash: dir/ becomes dir/logdata/, while a path already
			// ending in /logdata/ is kept as is.
			if (!dir.endsWith("/logdata/"))
				dir += "logdata/";
			
			cFileObserver cur = new cFileObserver(dir)
			{
				@Override
				public void onEvent(int event, String dir, String filename)
				{
					if ((dir == null) || (filename == null))
						return;
					
					// Adds the trailing slash so that logDir + filename takes the same form as the
					// package locations it is compared against.
					filename = filename + "/";
					Log.i("qti-logkit.cFileObserver", "cPackageMonitor " + event + " " + dir + filename);
					// One event mask can carry several bits, so the create/move check and the
					// delete check are separate and both handlers may run.
					if (((event & FileObserver.CREATE) != 0) || ((event & FileObserver.MOVED_TO) != 0))
					{
						OnPackagesUpdate(dir, filename);
					}
					
					if ((event & FileObserver.DELETE) != 0)
					{
						OnSessionDeleted(dir, filename);
					}
				}
			};
			mMonitors.add(cur);
			// Watching begins before the scan, so a session that appears during the scan still
			// produces an event.
			cur.StartWatching();
			// The scan holds the list's lock, so an event for the same session waits for it and
			// finds the session already listed.
			synchronized(mPackages)
			{
				mPackages.addAll(cPackage.ScanForPackages(dir, mParent));
			}
		}
		synchronized(mPackages)
		{
			// Deleted packages are added once, after every directory has been scanned, so the
			// sorted list passed to the service includes them.
			mPackages.addAll(cDeletedPackages.GetDeletedPackages(mParent));
			cPackage.Sort(mPackages);
		}
		mParent.PackagesUpdated(mPackages);
	}
	
	protected void
	OnPackagesUpdate(String logDir, String sessionDir)
	{
		Log.i("qti-logkit.cPackageMonitor", "OnPackagesUpdate " + logDir + sessionDir);
		synchronized(mPackages)
		{
			cPackage oldPkg = null;
			// A match on either the package location or its lock directory counts, so events on
			// the locked_ form of a session update the same package.
			for (int idx = 0; idx < mPackages.size(); ++idx)
			{
				if (mPackages.get(idx).mLocation.equals(logDir + sessionDir) ||
						mPackages.get(idx).GetLockDir().equals(logDir + sessionDir))
				{
					oldPkg = mPackages.get(idx);
					break;
				}
			}
			if (oldPkg != null)
				oldPkg.Rescan();
			else
			{
				// An unknown locked_ directory is ignored, and no update is sent.
				if (sessionDir.contains("locked_"))
				{
					return;
				}
				
				try
				{
					cPackage newPkg = new cPackage(logDir + sessionDir, mParent);
					Log.i("qti-logkit.cPackageMonitor", "Package " + newPkg.GetTimestamp() + " added");
					mPackages.add(newPkg);
				}
				catch (Exception e)
				{
					Log.i("qti-logkit.cPackageMonitor", "cPackage Exception " + e);
					// If the package cannot be built, nothing is added and PackagesUpdated is not
					// called.
					return;
				}
			}
			
			mPackages.addAll(cDeletedPackages.GetDeletedPackages(mParent));
			cPackage.Sort(mPackages);
		}
		// Called outside the lock, and it passes the shared list object itself.
		mParent.PackagesUpdated(mPackages);
	}
	
	protected void
	OnSessionDeleted(String logDir, String sessionDir)
	{
		Log.i("qti-logkit.cPackageMonitor", "OnSessionDeleted " + logDir + sessionDir);
		synchronized(mPackages)
		{
			cPackage oldPkg = null;
			int foundAt = -1;
			
			for (int idx = 0; idx < mPackages.size(); ++idx)
			{
				if (mPackages.get(idx).mLocation.equals(logDir + sessionDir) ||
					mPackages.get(idx).GetLockDir().equals(logDir + sessionDir))
				{
					oldPkg = mPackages.get(idx);
					foundAt = idx;
					break;
				}
			}
			// No known package, or one already marked Deleted, means no notice and no update.
			if (oldPkg == null || oldPkg.mState == cPackage.eState.Deleted)
			{
				Log.i("qti-logkit.cPackageMonitor", "package already deleted, no notification");
				return;
			}
			
			//check whether this package is in the deleted set, i.e. we did the deleting
			Iterator<cPackage> pkgIterator = cDeletedPackages.GetDeletedPackages(mParent).iterator();
			while(pkgIterator.hasNext())
			{
				cPackage pkg = pkgIterator.next();
				// A package found in the deleted set is taken out of the list, and the service is
				// updated without any error notice.
				if (pkg.GetLocation().equals(logDir + sessionDir) || 
						pkg.GetLockDir().equals(logDir + sessionDir))
				{
					Log.i("qti-logkit.cPackageMonitor", "found pkg in deleted set");
					if (foundAt != -1)
					{
						mPackages.remove(foundAt);
					}
					mPackages.addAll(cDeletedPackages.GetDeletedPackages(mParent));
					cPackage.Sort(mPackages);
					mParent.PackagesUpdated(mPackages);
					return;
				}
			}
			
			// Any other package stays listed but is marked Deleted, and the user gets a
			// PackageError notification.
			oldPkg.mState = cPackage.eState.Deleted;
			String err = mParent.getResources().getString(R.string.PkgDeleted);
			mParent.SendNotify(cNotify.eNotificationTypes.PackageError, err);
		}
		mParent.PackagesUpdated(mPackages);
	}
	
	//caller must be synchronized
	protected List<cPackage>
	GetPkgsPointer()
	{
		return mPackages;
	}
	
	protected void
	DeletePackage(cPackage pkg)
	{
		synchronized(mPackages)
		{
			// Holding the list lock keeps the deletion from overlapping the event handlers that
			// read and change the packages.
			pkg.DeletePackage();
		}
	}
	
	public void Clear()
	{
		Iterator<cFileObserver> monitorIterator = mMonitors.iterator();
		while (monitorIterator.hasNext())
		{
			cFileObserver monitor = monitorIterator.next();
			monitor.StopWatching();
		}
		mMonitors.clear();
	}
	
	@Override
	protected void finalize()
	{
		Clear();
	}
}
