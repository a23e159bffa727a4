/*
 * Turns service events into messages the user can see. SendNotify maps each event type to a
 * string-array resource, and SendNotifyInternal fills that resource's notice and dialog text with
 * the caller's detail. Notify-only types go straight to the status bar. Other types show a dialog
 * when mParent.GetActivity() returns an activity; otherwise they post a status-bar notification
 * and queue the dialog in mReplayNotifications. ReplayUINotifications later shows the queued
 * dialogs and cancels their notifications.
 */
package com.qualcomm.qti.logkit;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class cNotify
{
	/**
	 * The trailing numbers match each constant's ordinal, which DisplayNotification uses as the
	 * notification id, so inserting a constant shifts the ids of every later one. Begin and End
	 * have no resource, and SendNotify drops them.
	 */
	public enum eNotificationTypes
	{
		Begin, //0
		UnableToReadConfig, //1
		UnableToReadCommand, //2
		PackageError, //3
		UnableToStartSession, //4
		LowSpace, //5
		SessionStoppedNoSpace, //6
		ContinuousLogsStoppedNoSpace, //7
		CommandFailure,//8
		ReadFailure, //9
		DateTooOld, //10
		BadIcon, //11
		AuthError, //12
		UpdatedConfig, //13
		DroppedDiagPackets, //14
		DiagTimeout, //15
		End
	}
	
	protected cService mParent;
	
	/**
	 * Holds dialogs that could not be shown because no activity was available. SendNotifyInternal
	 * fills it and ReplayUINotifications empties it.
	 */
	protected List<cMsg> mReplayNotifications = new ArrayList<cMsg>();
	
	public cNotify(cService parent)
	{
		Log.i("qti-logkit.cNotify", "cNotify initialized");
		mParent = parent;
	}
	
	protected synchronized void
	SendNotify(eNotificationTypes type, String text)
	{
		Log.i("qti-logkit.cNotify", "SendNotify " + type.name() + " " + text);
		// Stays -1 only for Begin and End, the two types with no case below, so those are silently
		// dropped.
		int resID = -1;
		boolean bNotifyOnly = false;
		switch(type)
		{
			case LowSpace:
				resID = R.array.LowSpace;
				// LowSpace and PackageError are notify-only: they never open a dialog and are
				// never queued for replay, even when an activity exists.
				bNotifyOnly = true;
				break;
			case DiagTimeout:
				resID = R.array.DiagTimeout;
				break;
			case CommandFailure:
				resID = R.array.CommandFailure;
				break;
			case ReadFailure:
				resID = R.array.ReadFailure;
				break;
			case DroppedDiagPackets:
				resID = R.array.DroppedDiagPackets;
				break;
			case UnableToReadConfig:
				resID = R.array.UnableToReadConfig;
				break;
			case UnableToReadCommand:
				resID = R.array.UnableToReadCommand;
				break;
			case PackageError:
				resID = R.array.PackageError;
				bNotifyOnly = true;
				break;
			case UnableToStartSession:
				resID = R.array.UnableToStartSession;
				break;
			case SessionStoppedNoSpace:
				resID = R.array.SessionStoppedNoSpace;
				break;
			case ContinuousLogsStoppedNoSpace:
				resID = R.array.ContinuousLogsStoppedNoSpace;
				break;
			case DateTooOld:
				resID = R.array.DateTooOld;
				break;
			case BadIcon:
				resID = R.array.BadIcon;
				break;
			case AuthError:
				resID = R.array.AuthError;
				break;
			case UpdatedConfig:
				resID = R.array.UpdatedConfig;
				break;
			default:
				break;
		}
		if (resID != -1)
		{
			SendNotifyInternal(type, resID, text, bNotifyOnly);
		}
	}
	
	protected synchronized void
	SendNotifyInternal(eNotificationTypes type, int resourceID, String text, boolean bNotifyOnly)
	{
		cActivity activity = mParent.GetActivity();
		String title;
		String notice = null;
		String dialogMsg = null;
		
		// The array must hold at least three strings: title, status-bar notice and dialog text.
		// Entries 1 and 2 may be format patterns taking one string argument.
		String[] msgData = mParent.getResources().getStringArray(resourceID);
		title = msgData[0];
		
		if (text != null && !text.isEmpty())
		{
			try
			{
				notice = String.format(msgData[1], text);
				dialogMsg = String.format(msgData[2], text);
			}
			catch (Exception e)
			{
				Log.e("qti-logkit.cNotify", "Could not format string: "
									+ notice + "\nFull: " + dialogMsg + "\nText: " + text + "\nExc " + e);
				// If formatting throws, for example on a %d placeholder given a string, the
				// unformatted texts are used so a message is still shown.
				notice = msgData[1];
				dialogMsg = msgData[2];
			}
		}
		else
		{
			notice = msgData[1];
			dialogMsg = msgData[2];
		}
		
		if (bNotifyOnly == true)
		{
			DisplayNotification(type, notice, true);
		}
		else if (activity != null)
		{
			activity.ShowErrorDialog(type, title, dialogMsg);
		}
		else
		{
			boolean bIsRecoverable = false;
			// Only UpdatedConfig gets a tap action here. Other queued types post a notification
			// that opens nothing and wait for ReplayUINotifications.
			if (type == eNotificationTypes.UpdatedConfig)
				bIsRecoverable = true;
			
			DisplayNotification(type, notice, bIsRecoverable);
			mReplayNotifications.add(new cMsg(type, title, dialogMsg));
		}
	}
	
	protected synchronized void
	DisplayNotification(eNotificationTypes type, String text, boolean bIsRecoverable)
	{
		Notification.Builder builder = new Notification.Builder(mParent); 
		builder.setSmallIcon(R.drawable.icon_mono_24);
		builder.setContentTitle("qti-logkit");
		builder.setStyle(new Notification.BigTextStyle().bigText(text));
		builder.setContentText(text);
		
		if (bIsRecoverable)
		{
			Intent newIntent = new Intent(mParent, cActivity.class);
			newIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			newIntent.setData(Uri.parse("qti-logkit://clicknotify/" + type + "/" + text));
			PendingIntent notifIntent = PendingIntent.getActivity(mParent, 0, newIntent, 0);
			builder.setContentIntent(notifIntent);
		}
		
		Notification noti = builder.build();
		noti.flags |= Notification.FLAG_AUTO_CANCEL;
		
		NotificationManager nm = (NotificationManager)mParent.getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancelling and then notifying under the type's ordinal replaces any earlier notification
		// of the same type, so each type shows at most one.
		nm.cancel(type.ordinal());
		nm.notify(type.ordinal(), noti);
	}
	
	public void
	ReplayUINotifications()
	{
		cActivity activity = mParent.GetActivity();
		// With no activity, the queue is left intact for a later call.
		if (activity == null)
		{
			return;
		}
		for (int idx = 0; idx < mReplayNotifications.size(); ++idx)
		{
			cMsg msg = mReplayNotifications.get(idx);
			activity.ShowErrorDialog(msg.mType, msg.mTitle, msg.mFullMsg);
			NotificationManager nm = (NotificationManager)mParent.getSystemService(Context.NOTIFICATION_SERVICE);
			// The dialog now shows the message, so the status-bar entry posted for that type is
			// removed.
			nm.cancel(msg.mType.ordinal());
		}
		mReplayNotifications.clear();
	}
	
	/**
	 * One queued dialog: the type plus the title and dialog text already resolved from resources.
	 */
	class cMsg
	{
		cMsg(eNotificationTypes type, String title, String fullMsg)
		{
			mType = type;
			mTitle = title;
			mFullMsg = fullMsg;
		}
		
		eNotificationTypes mType;
		String mTitle;
		String mFullMsg;
	}
}
