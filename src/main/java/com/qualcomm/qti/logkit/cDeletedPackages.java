/*
 * Records deleted log packages as a string set stored under DeletedPackages in the app's default
 * preference file. Each package is stored as its delete string and is rebuilt into a cPackage,
 * with the cService parent, when read back. Callers add entries with AddDeletedPackage, list them
 * with GetDeletedPackages and cap the record with PruneDeletedPackages. Every change rewrites the
 * whole set.
 */
package com.qualcomm.qti.logkit;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

// This module tracks what log packages were deleted, stored in the shared prefs

public class cDeletedPackages {

    // Track the deletion status of a package
    public static boolean AddDeletedPackage(cPackage pkg, cService parent) {
        Log.i("qti-logkit.cDeletedPackages", "AddDeletedPackage "+ pkg.GetTimestamp());
        Set<String> pkgset = GetDeletedPkgSet(parent);
        // nothing to do if the package is already in the list of deleted items
        Iterator<String> iterator = pkgset.iterator();
        // Duplicates are found by comparing rebuilt packages with cPackage.equals, not by
        // comparing the stored strings.
        while (iterator.hasNext()) {
            String pkgstr = iterator.next();
            try {
                cPackage p = new cPackage(parent, pkgstr);
                if (pkg.equals(p)) {
                    Log.i("qti-logkit.cDeletedPackages", "Pkg " + pkg.GetTimestamp()+" is already in deleted items");
                    return true;
                }
            } catch (Exception e) {
                // An entry that cannot be rebuilt is logged and skipped, but it stays in the
                // stored set.
                Log.i("qti-logkit.cDeletedPackages", "Exception creating pkg from str "+pkgstr, e);
            }
        }

        pkgset.add(pkg.GetDeleteString());
        // Writes the whole set back; the result is false when the preferences are unavailable or
        // the write throws.
        return SetDeletedPkgSet(parent, pkgset);
    }

    // Get all the deleted packages
    public static List<cPackage> GetDeletedPackages(cService parent) {
        Set<String> pkgset = GetDeletedPkgSet(parent);
        List<cPackage> pkglist = new ArrayList<>();

        Iterator<String> iterator = pkgset.iterator();
        while (iterator.hasNext()) {
            String pkgstr = iterator.next();
            try {
                cPackage pkg = new cPackage(parent, pkgstr);
                pkglist.add(pkg);
            } catch (Exception e) {
                // Unparseable entries are left out of the returned list, so its size can be
                // smaller than the stored set.
                Log.i("qti-logkit.cDeletedPackages", "Exception creating pkg from str "+pkgstr, e);
            }
        }

        return pkglist;
    }

    // Prune the deleted packages
    public static boolean PruneDeletedPackages(cService parent, int num) {
        List<cPackage> pkgs = GetDeletedPackages(parent);
        cPackage.Sort(pkgs);
        Log.i("qti-logkit.cDeletedPackages", "PruneDeletedPackages "+num+" "+pkgs.size());
        // Keeps the first num entries in the order cPackage.Sort leaves them, and a num at or
        // above the count keeps all of them, e.g. num 10 with 4 entries keeps 4, while num 0
        // clears the record.
        pkgs = pkgs.subList(0,num>pkgs.size()?pkgs.size():num);

        // keep only the retained entries
        Set<String> retained = new HashSet<>();
        Iterator<cPackage> iterator = pkgs.iterator();
        while (iterator.hasNext()) {
            cPackage pkg = iterator.next();
            retained.add(pkg.GetDeleteString());
        }

        // Entries that failed to rebuild are not in the retained set, so pruning also drops them
        // from storage.
        return SetDeletedPkgSet(parent, retained);
    }

    // load the shared prefs
    protected static SharedPreferences GetSharedPrefs(Context ctx) {
        SharedPreferences prefs;
        try {
            // Opens the preference file through the package context by name, so the same file is
            // used whichever context is passed in; MODE_MULTI_PROCESS makes writes from other
            // processes visible.
            Context context = ctx.createPackageContext("com.qualcomm.qti.logkit", 0);
            if(context == null) {
                Log.i("qti-logkit.cDeletedPackages","bad context");
                return null;
            }
            prefs = context.getSharedPreferences(
                    "com.qualcomm.qti.logkit_preferences", Context.MODE_MULTI_PROCESS);
            if (prefs == null) {
                Log.i("qti-logkit.cDeletedPackages","bad prefs");
            }
        } catch (Exception e) {
            Log.i("qti-logkit.cDeletedPackages","exception "+e);
            return null;
        }
        return prefs;
    }

    // get the set of deleted pkgs
    protected static Set<String> GetDeletedPkgSet(Context ctx) {
        Set<String> out = new HashSet<>();
        SharedPreferences prefs = GetSharedPrefs(ctx);
        if (prefs == null) return out;
        try {
            // The set from getStringSet is copied into a new HashSet, so callers can add to it
            // without modifying the instance held by SharedPreferences.
            out.addAll(prefs.getStringSet("DeletedPackages", out));
        } catch (Exception e) {
            Log.i("qti-logkit.cDeletedPackages","exception "+e);
        }
        return out;
    }

    // set the set of deleted pkgs
    protected static boolean SetDeletedPkgSet(Context ctx, Set<String> pkgset) {
        SharedPreferences prefs = GetSharedPrefs(ctx);
        if (prefs == null) return false;
        try {
            // The result of commit is not checked; true means only that no exception was thrown.
            prefs.edit().putStringSet("DeletedPackages", pkgset).commit();
            return true;
        } catch (Exception e) {
            Log.i("qti-logkit.cDeletedPackages","exception "+e);
        }
        return false;
    }

}
